package br.com.meldaria.pes.model.helpers;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.model.AlteracaoTempCargaHorariaReq;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the detail of a portal request (TFPREQ) from the table for its type. Every query runs on
 * the wrapper passed to this helper, and every statement and result set is closed in a finally
 * block through closeStatements.
 */
public class RequestHelper {
    private final JdbcWrapper jdbc;

    /**
     * Only the first row of the join is read, even when several TFPREQPONTCF rows match;
     * getAlteracaoTempCargaHorariaList returns all of them. No match raises PES_E01149.
     */
    public JsonObject getAlteracaoTempCargaHoraria(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" PONTCF.ID, PONTCF.CODEMP, PONTCF.CODFUNC, PONTCF.DTINI, PONTCF.DTFIM,  PONTCF.TIPTROCA, PONTCF.SEQUENCIA, PONTCF.CODCARGAHOR, PONTCF.OBSERVACAO,  PONTCF.CODUSU, PONTCF.DTALTER ");
            sql.appendSql(" FROM TFPREQPONTCF PONTCF ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=PONTCF.ID ");
            // ORIGEMTIPO 'G' restricts the match to requests whose ORIGEMID points at a
            // TFPREQPONTCF row, so an ID of another request type finds nothing.
            sql.appendSql(" WHERE REQ.ORIGEMTIPO='G' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if(!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01149",
                        new Exception("Não foi possível recuperar as informações da requisição de Alteração de Carga Horária"));

            result.addProperty("CODEMP",    res.getBigDecimal("CODEMP"));
            result.addProperty("CODFUNC",   res.getBigDecimal("CODFUNC"));

            final Date dtIni = res.getDate("DTINI");
            final Date dtFim = res.getDate("DTFIM");

            // A missing start or end date becomes an empty string rather than a missing key, so
            // callers can always read DTINI and DTFIM.
            if(dtIni != null)
                result.addProperty("DTINI", TimeUtils.formataDDMMYYYY(dtIni));
            else
                result.addProperty("DTINI", "");

            if(dtFim != null)
                result.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(dtFim));
            else
                result.addProperty("DTFIM", "");

            result.addProperty("DTALTER",   TimeUtils.formataDDMMYYYY(res.getDate("DTALTER")));
            result.addProperty("TIPTROCA",  res.getBigDecimal("TIPTROCA"));
            result.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
            result.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
            result.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
            // This is the TFPREQPONTCF key, sent as text, while other methods send ORIGEMID as a
            // number.
            result.addProperty("ORIGEMID", res.getString("ID"));
            result.addProperty("CODUSU", res.getBigDecimal("CODUSU"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Recupera todos os registros da tabela TFPREQPONTCF ligados à requisição de
     * Alteração de Carga Horária, e não apenas um deles.
     * @param reqId ID da requisição.
     * @return Retorna todos os dados da requisição de alteração de carga horária.
     * @throws Exception Devido à manipulação de banco dados.
     */
    public List<AlteracaoTempCargaHorariaReq> getAlteracaoTempCargaHorariaList(BigDecimal reqId) throws Exception {
        List<AlteracaoTempCargaHorariaReq> alteracaoTempCargaHorariaReq = new ArrayList<>();

        NativeSql sql = null;
        ResultSet res = null;

        try{
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" PONTCF.CODEMP, PONTCF.CODFUNC, PONTCF.DTINI, PONTCF.DTFIM,  PONTCF.TIPTROCA, PONTCF.SEQUENCIA, PONTCF.CODCARGAHOR, PONTCF.OBSERVACAO,  PONTCF.CODUSU ");
            sql.appendSql(" FROM TFPREQPONTCF PONTCF ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=PONTCF.ID ");
            sql.appendSql(" WHERE REQ.ORIGEMTIPO='G' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            // No matching row gives an empty list and no error, unlike the single-row method.
            while(res.next()) {
                final AlteracaoTempCargaHorariaReq altReq = new AlteracaoTempCargaHorariaReq();

                altReq.setCODEMP(res.getBigDecimal("CODEMP"));
                altReq.setCODFUNC(res.getBigDecimal("CODFUNC"));
                // Dates are read as timestamps here, keeping the time of day that the JSON method
                // drops by formatting as dd/MM/yyyy.
                altReq.setDTINI(res.getTimestamp("DTINI"));
                altReq.setDTFIM(res.getTimestamp("DTFIM"));
                altReq.setTIPTROCA(res.getBigDecimal("TIPTROCA"));
                altReq.setSEQUENCIA(res.getBigDecimal("SEQUENCIA"));
                altReq.setCODCARGAHOR(res.getBigDecimal("CODCARGAHOR"));
                altReq.setOBSERVACAO(res.getString("OBSERVACAO"));
                altReq.setCODUSU(res.getBigDecimal("CODUSU"));

                alteracaoTempCargaHorariaReq.add(altReq);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return alteracaoTempCargaHorariaReq;
    }

    private JsonObject getHorasExtrasData(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        // The origin id is resolved before the try, so an error in that lookup is neither printed
        // nor wrapped by the handler below.
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT");
            sql.appendSql(" REQ.CODEMP");
            sql.appendSql(", REQ.CODFUNC");
            sql.appendSql(", REQ.DTHORAEXTRA");
            sql.appendSql(", REQ.QTDMINUTOS");
            sql.appendSql(", REQ.MOTIVO");
            // The name subselects yield NULL when no employee or company matches, and the row is
            // still returned.
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNC AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNC");
            sql.appendSql(", (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE REQ.CODEMP = EMP.CODEMP) AS NOMEFANTASIA");
            sql.appendSql(" FROM TFPREQHORAEXTRA REQ ");
            sql.appendSql(" WHERE REQ.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01150",
                        new Exception("Não foi possível recuperar as informações da requisição de horas extras"));
            }

            String nomeFunc = res.getString("NOMEFUNC");
            String nomeFantasia = res.getString("NOMEFANTASIA");

            result.addProperty("ORIGEMID", origemId);
            result.addProperty("MOTIVO", res.getString("MOTIVO"));
            result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            result.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
            result.addProperty("DTHORAEXTRA", TimeUtils.formataDDMMYYYY(res.getDate("DTHORAEXTRA")));
            // A NULL QTDMINUTOS is read by getInt as 0 before it is converted to hours.
            result.addProperty("HORAS", FolhaTimeUtils.converterMinutosEmHoras(res.getInt("QTDMINUTOS")));

            // Empty or NULL names leave the key out of the JSON, so callers must check that it
            // exists.
            if (nomeFunc != null && !"".equals(nomeFunc))
                result.addProperty("NOMEFUNC", nomeFunc);

            if (nomeFantasia != null && !"".equals(nomeFantasia))
                result.addProperty("NOMEFANTASIA", nomeFantasia);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    private JsonObject getExclusaoLideradoData(BigDecimal reqId) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT");
            sql.appendSql(" REQ.CODEMP");
            sql.appendSql(", REQ.CODFUNCLIDERADO");
            sql.appendSql(", REQ.CODLIDER");
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNCLIDERADO AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNC");
            sql.appendSql(", (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE REQ.CODEMP = EMP.CODEMP) AS NOMEFANTASIA");
            // The leader's name comes from the employee linked to the leader's user (USU.CODFUNC,
            // USU.CODEMP), not from CODLIDER itself.
            sql.appendSql(", (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = USU.CODEMP) AS NOMELIDER");
            // The inner join needs CODLIDER to match a TSIUSU user. A request without such a user
            // is reported as not found, with PES_E01151.
            sql.appendSql(" FROM TFPREQEXCLIDERADO REQ INNER JOIN TSIUSU USU ON REQ.CODLIDER = USU.CODUSU");
            sql.appendSql(" WHERE ID = :ID");
            sql.setNamedParameter("ID", origemId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01151",
                        new Exception("Não foi possível recuperar as informações da requisição de exclusão de liderdo!"));
            }

            final BigDecimal codEmp = res.getBigDecimal("CODEMP");
            final BigDecimal codFuncLiderado = res.getBigDecimal("CODFUNCLIDERADO");
            final BigDecimal codLider = res.getBigDecimal("CODLIDER");
            final String nomeFunc = res.getString("NOMEFUNC");
            final String nomeFantasia = res.getString("NOMEFANTASIA");
            final String nomeLider = res.getString("NOMELIDER");

            // Each field is added only when present, so any of these keys may be missing from the
            // result.
            if (codEmp != null)
                result.addProperty("CODEMP", codEmp);

            if (codFuncLiderado != null)
                result.addProperty("CODFUNCLIDERADO", codFuncLiderado);

            if (codLider != null)
                result.addProperty("CODLIDER", codLider);

            if (nomeFunc != null && !nomeFunc.equals(""))
                result.addProperty("NOMEFUNC", nomeFunc);

            if (nomeFantasia != null && !nomeFantasia.equals(""))
                result.addProperty("NOMEFANTASIA", nomeFantasia);

            if (nomeLider != null && !nomeLider.equals(""))
                result.addProperty("NOMELIDER", res.getString("NOMELIDER"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }
    
    private JsonObject getEnderecoData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject result = new JsonObject();
        BigDecimal origemId = getOrigemId(reqId);

        try {
        	sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("AEN.* ");
            // The join with TFPFUN returns nothing when the employee on the request no longer
            // exists, and that case raises PES_E01152.
            sql.appendSql("FROM TFPAEN AEN, ");
            sql.appendSql("TFPFUN FUN ");
            sql.appendSql("WHERE AEN.ID = :ID AND AEN.CODEMP = FUN.CODEMP AND AEN.CODFUNC = FUN.CODFUNC");
            sql.setNamedParameter("ID", origemId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01152",
                        new Exception("Erro ao recuperar informações da requisição de alteração de endereço."));
            }

            final BigDecimal codEnd = res.getBigDecimal("CODEND");
            final String numEnd = res.getString("NUMEND");
            final String complemento = res.getString("COMPLEMENTO");
            final BigDecimal codBai = res.getBigDecimal("CODBAI");
            final BigDecimal codCid = res.getBigDecimal("CODCID");
            final String cep = res.getString("CEP");

            if (codEnd != null){
            	// The street text is written under both DESCREND and LOGRADOURO, because different
            	// consumers read different keys. The same is done for the district and the city
            	// below.
            	String endString = PortalRhMaisHelper.getDescEndereco(codEnd);
            	result.addProperty("DESCREND", endString);
            	result.addProperty("LOGRADOURO", endString);
                result.addProperty("CODEND", codEnd);
            }

            if (numEnd != null && !numEnd.equals("")){
                result.addProperty("NUMEND", numEnd);
                result.addProperty("NUMERO", numEnd);
            }

            // An empty complement is kept, while an empty number or CEP is left out.
            if (complemento != null)
                result.addProperty("COMPLEMENTO", complemento);

            if (codBai != null){
            	String bairroString = PortalRhMaisHelper.getDescBairro(codBai);
                result.addProperty("DESCBAI", bairroString);
                result.addProperty("BAIRRO", bairroString);
                result.addProperty("CODBAI", codBai);
            }

            if (codCid != null){
            	String cidadeString = PortalRhMaisHelper.getDescCidade(codCid);
                result.addProperty("DESCCID", cidadeString);
                result.addProperty("NOMECID", cidadeString);
                result.addProperty("CODCID", codCid);
            }

            if (cep != null  && !cep.equals(""))
                result.addProperty("CEP", cep);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    private JsonObject getDadosCadastraisData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject json = null;
        BigDecimal origemId = getOrigemId(reqId);

        try {
            sql = new NativeSql(this.jdbc);
            // The reset calls run on a new NativeSql, so the statement starts with no parameters
            // and an empty buffer.
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ACD.*, FUN.NOMEFUNC, FUN.EMAIL, FUN.ESTADOCIVIL, FUN.NIVESC ");
            sql.appendSql("FROM TFPACD ACD ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = ACD.CODEMP AND FUN.CODFUNC = ACD.CODFUNC ");
            sql.appendSql("WHERE ACD.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01153",
                        new Exception("Solicitação de alteração cadastral não encontrada."));
            }

            // CAMPO selects how the old and new values are labelled and formatted. Any other field
            // gives an object with only VALOR set to an empty string.
            String field = res.getString("CAMPO");
            String valor = "";

            json = new JsonObject();

            if (field.equals("NOMEFUNC")) {
                json.addProperty("CAMPO", "Nome");
                // Names and the old e-mail get the first letter of each word capitalised, while
                // the new e-mail is lower-cased.
                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));
            } else if (field.equals("EMAIL")) {
                json.addProperty("CAMPO", "E-Mail");
                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                valor = res.getString("VALOR").toLowerCase();
            } else if (field.equals("ESTADOCIVIL")) {
                json.addProperty("CAMPO", "Estado Civil");
                // The old value is read as an int, so NULL becomes 0. The new value is parsed from
                // text, so a non-numeric value throws NumberFormatException.
                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getEstadoCivil(aux);
            } else if (field.equals("NIVESC")) {
                json.addProperty("CAMPO", "Escolaridade");
                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getNivelEsc(aux);
            }

            json.addProperty("VALOR", valor);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return json;
    }

    private JsonObject getAjustePontoData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        // For this request type the origin id is an NUAJUSTE value, not an ID column.
        final BigDecimal origemId = getOrigemId(reqId);

        // The format is created on each call, so no instance is shared between threads. Example:
        // 05/03/2024 14:30.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        JsonObject json = null;

        try {
            sql = new NativeSql(this.jdbc);
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("APO.*, HIS.CODHISTOCOR, HIS.DESCRHISTOCOR AS DESCROCOR, FUN.NOMEFUNC, FUN.CODUSU AS CODUSULIDERADO ");
            sql.appendSql("FROM TFPAPO APO ");
            // Both inner joins must match: an occurrence code missing from TFPHIS, or an employee
            // missing from TFPFUN, raises PES_E01154.
            sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = APO.CODHISTOCOR ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = APO.CODFUNC AND FUN.CODEMP = APO.CODEMP ");
            sql.appendSql("WHERE APO.NUAJUSTE = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01154",
                        new Exception("Solicitação de ajuste de ponto não encontrada"));
            }

            json = new JsonObject();

            json.addProperty("ORIGEMID", origemId);
            json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
            json.addProperty("CODUSULIDERADO", res.getBigDecimal("CODUSULIDERADO"));
            json.addProperty("NUAJUSTE", res.getBigDecimal("NUAJUSTE"));
            json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
            // DHSOLICIT is formatted with the time of day, while DHAJUSTADA is passed on as the
            // raw string from the database.
            json.addProperty("DHSOLICIT", sdf.format(res.getTimestamp("DHSOLICIT")));
            json.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
            json.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
            json.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));
            // The same occurrence code is sent twice: as text under CODMOTIVO and as a number
            // under CODHISTOCOR.
            json.addProperty("CODMOTIVO", res.getString("CODHISTOCOR"));
            json.addProperty("DESCROCOR", res.getString("DESCROCOR"));
            json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
            json.addProperty("TIPO", res.getString("TIPO"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return json;
    }

    private JsonObject getCargoSalarioData(BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        final BigDecimal origemId = getOrigemId(reqId);

        JsonObject json = null;

        try {
            sql = new NativeSql(this.jdbc);
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("ACS.*, ");
            // The job descriptions come from subselects, so a code that is missing from TFPCAR
            // gives a NULL description but still returns the row.
            sql.appendSql("(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = ACS.CARGO) AS DESCRCARGO, ");
            sql.appendSql("(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = ACS.CARGOANTIGO) AS DESCRCARGOANTIGO ");
            sql.appendSql("FROM TFPREQACS ACS ");
            sql.appendSql("WHERE ACS.ID = :ID");
            sql.setNamedParameter("ID", origemId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01155",
                        new Exception("Solicitação de alteração de cargo e/ou salário não encontrada."));
            }

            json = new JsonObject();

            // Unlike the other methods, the key is sent as ID rather than ORIGEMID.
            json.addProperty("ID", res.getBigDecimal("ID"));
            json.addProperty("CARGO", res.getBigDecimal("CARGO"));
            json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
            json.addProperty("CARGOANTIGO", res.getBigDecimal("CARGOANTIGO"));
            json.addProperty("DESCRCARGOANTIGO", res.getString("DESCRCARGOANTIGO"));
            json.addProperty("CODHISTOCORCAR", res.getBigDecimal("CODHISTOCORCAR"));
            json.addProperty("DESCRHISTOCORCAR", res.getString("DESCRHISTOCORCAR"));
            json.addProperty("SALARIO", res.getBigDecimal("SALARIO"));
            json.addProperty("SALARIOANTIGO", res.getBigDecimal("SALARIOANTIGO"));
            json.addProperty("CODHISTOCORSAL", res.getBigDecimal("CODHISTOCORSAL"));
            json.addProperty("DESCRHISTOCORSAL", res.getString("DESCRHISTOCORSAL"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return json;
    }
}
