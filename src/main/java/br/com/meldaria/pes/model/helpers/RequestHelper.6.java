package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * Builds JSON payloads for vacation, benefit and admission requests by
 * querying their data and mapping the result rows to properties.
 */
public class RequestHelper {
    /**
     * Shared connection for the three data queries; the vacation balance lookup does not use it
     * and opens its own session instead.
     */
    private final JdbcWrapper jdbc;

    /**
     * Loads one vacation request as JSON. reqID is the generic request id; it is first mapped to
     * the origin id, and the vacation row is then read by that id. If no row matches, it throws
     * PES_E01156 and returns nothing.
     */
    private JsonObject getFeriasData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        // TFPSFE is keyed by the origin id, not the request id, so the lookup has to happen before
        // the query is built.
        BigDecimal reqOrigemID = getOrigemId(reqID);
        // Two formats: dates only for the period fields, and date plus minutes for the moment of
        // the request, e.g. "05/03/2024" versus "05/03/2024 14:30".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        JsonObject returnJson = null;

        try {
            sql = new NativeSql(this.jdbc);

            // Clears any parameters and SQL text left on the statement before the query is built.
            sql.cleanParameters();
            sql.resetSqlBuf();
            sql.appendSql("SELECT ");
            sql.appendSql("SFE.*, ");
            // A scalar subquery, so the company flag comes back with the row and needs no second
            // round trip; it is NULL when the company has no TFPEMP row.
            sql.appendSql("(SELECT EMP.PERMABONOPEC FROM TFPEMP EMP WHERE EMP.CODEMP = SFE.CODEMP) AS PERMABONOPEC ");
            sql.appendSql("FROM TFPSFE SFE ");
            sql.appendSql("WHERE SFE.ID = :ID");
            sql.setNamedParameter("ID", reqOrigemID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();

                returnJson.addProperty("ORIGEMID", res.getBigDecimal("ID"));
                returnJson.addProperty("NUSOLICIT", res.getBigDecimal("NUSOLICIT"));
                // DHSOLICIT, PREVINICIO and DTINIAQUI are formatted with no null check, so a NULL
                // in any of them throws while the JSON is being built.
                returnJson.addProperty("DHSOLICIT", sdf2.format(res.getTimestamp("DHSOLICIT")));
                returnJson.addProperty("PREVINICIO", sdf.format(res.getTimestamp("PREVINICIO")));
                returnJson.addProperty("DIASSOLICITADOS", res.getBigDecimal("DIASSOLICITADOS"));
                returnJson.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));
                returnJson.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                returnJson.addProperty("DTINIAQUI", sdf.format(res.getTimestamp("DTINIAQUI")));
                returnJson.addProperty("DIASABONOPEC", res.getBigDecimal("DIASABONOPEC"));
                returnJson.addProperty("PERMABONOPEC", res.getString("PERMABONOPEC"));
                // The balance is computed from the CODEMP, CODFUNC and DTINIAQUI of the current
                // row, so it has to run while the cursor is still on that row.
                returnJson.addProperty("SALDOFERIAS", getSaldoFeriasDisponivel(res));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01156", new Exception("Solicitação de férias não encontrada"));
            }

        } catch (Exception e) {
            // The stack trace is printed here and the same exception is rethrown, so callers still
            // see the original failure.
            e.printStackTrace();
            throw (e);
        } finally {
            // Runs on success and on failure, so the statement and result set are closed even
            // after the not-found exception.
            closeStatements(sql, res);
        }

        return returnJson;
    }

    /**
     * Returns the available vacation days for the employee and acquisition period on the current
     * row. The helper runs inside its own Jape session and a fresh connection, not this.jdbc, so
     * it is isolated from the caller's statement.
     */
    private int getSaldoFeriasDisponivel(ResultSet res) throws Exception {
        int saldoTotal = 0;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Opens the payroll session on the new connection before FeriasMaisHelper uses it.
            JdbcWrapperFolha.openSession(jdbc);

            SolicitacaoFerias reqFerias = new SolicitacaoFerias();
            reqFerias.setCodEmp(res.getBigDecimal("CODEMP"));
            reqFerias.setCodFunc(res.getBigDecimal("CODFUNC"));
            reqFerias.setDtIniAqui(res.getTimestamp("DTINIAQUI"));

            FeriasMaisHelper helperFerias = new FeriasMaisHelper(jdbc);

            saldoTotal = helperFerias.getSaldoDiasDisponivel(reqFerias);

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            // Closing happens in reverse order of opening: the connection session first, then the
            // Jape session. Each close is guarded, so a failure part way through opening still
            // releases whatever was acquired.
            if (jdbc != null) {
                jdbc.closeSession();
            }

            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }

        return saldoTotal;
    }

    /**
     * Loads one benefit request as JSON. The request must have ORIGEMTIPO 'B'; a request of any
     * other type, or an unknown id, throws PES_E00160.
     */
    private JsonObject getBeneficioData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = null;

        try {
            sql = new NativeSql(this.jdbc);

            // These are inner joins, so the row is dropped, and the request reported as not found,
            // whenever the benefit type, the benefit, its event or the company is missing.
            sql.appendSql("SELECT BEN.*, TBE.DESCRICAO AS TBE_DESC, TPB.DESCRICAO AS BEN_DESC, EVE.DESCREVENTO, EMP.NOMEFANTASIA, REQ.ORIGEMID ");
            // The name is looked up from the employee on the request (REQ.CODFUNC), which is
            // returned as the "liderado".
            sql.appendSql(" ,(SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = REQ.CODFUNC AND FUN.CODEMP = REQ.CODEMP) AS NOMEFUNCLIDERADO ");
            // COUNT always yields a row, so QTDVALES is 0, not NULL, when the benefit has no
            // vouchers.
            sql.appendSql(" ,(SELECT COUNT(VALE.REQBENID) FROM TFPREQBENVALE VALE WHERE VALE.REQBENID = REQ.ORIGEMID) AS QTDVALES  ");
            sql.appendSql("FROM TFPREQBEN BEN ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=BEN.ID ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE=BEN.CODTBE ");
            sql.appendSql("INNER JOIN TFPBEN TPB ON TPB.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=TPB.CODEVENTO ");
            sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=BEN.CODEMP ");
            sql.appendSql("WHERE REQ.ORIGEMTIPO='B' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();
                returnJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                // CODFUNC comes from BEN.*; the key is renamed so it is not confused with the
                // requester.
                returnJson.addProperty("CODFUNCLIDERADO", res.getBigDecimal("CODFUNC"));
                returnJson.addProperty("TBE_DESC", AnalyticUtils.upperCaseFirsts(res.getString("TBE_DESC")));
                returnJson.addProperty("BEN_DESC", AnalyticUtils.upperCaseFirsts(res.getString("BEN_DESC")));
                returnJson.addProperty("EVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
                returnJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                returnJson.addProperty("NOMEFUNCLIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNCLIDERADO")));
                returnJson.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
                returnJson.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                returnJson.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
                returnJson.addProperty("QTDVALES", res.getBigDecimal("QTDVALES"));
                // Dependents are looked up by the origin id, the benefit row's id, not by reqID.
                returnJson.add("deps", getBeneficioDpdRequest(res.getBigDecimal("ORIGEMID")));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Requisição não encontrada"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            closeStatements(sql, res);
        }

        return returnJson;
    }

    /**
     * Loads one admission request as JSON. The request must have ORIGEMTIPO 'A'; otherwise, or
     * when the id is unknown, it throws PES_E00160 with the same message as the benefit lookup.
     */
    private JsonObject getAdmissaoData(BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = null;

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            sql = new NativeSql(this.jdbc);

            sql.appendSql("SELECT ADM.* ");
            sql.appendSql(", REQ.ORIGEMID ");
            // Every description is fetched by a scalar subquery rather than a join, so a missing
            // lookup row yields NULL for that name instead of dropping the admission. A subquery
            // that matched more than one row would make the query fail.
            sql.appendSql(", (SELECT NOMEEND FROM TSIEND IEND WHERE ADM.CODEND = IEND.CODEND) AS NOMEEND ");
            sql.appendSql(", (SELECT NOMEBAI FROM TSIBAI BAI WHERE BAI.CODBAI = ADM.CODBAI) AS NOMEBAI ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID CID WHERE CID.CODCID = ADM.CODCID) AS NOMECID ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID CID2 WHERE CID2.CODCID = ADM.CIDNASC) AS CIDNASCNOME ");
            sql.appendSql(", (SELECT DESCRFUNCAO FROM TFPFCO FCO WHERE FCO.CODFUNCAO = ADM.CODFUNCAO) AS DESCRFUNCAO ");
            sql.appendSql(", (SELECT DESCRCARGO FROM TFPCAR CAR WHERE CAR.CODCARGO = ADM.CODCARGO) AS DESCRCARGO ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS WHERE UFS.CODUF = ADM.UFCPS) AS NOMEUFCPS ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS2 WHERE UFS2.CODUF = ADM.UFRG) AS NOMEUFRG ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS3 WHERE UFS3.CODUF = ADM.UFPPORTE) AS NOMEUFPPORTE  ");
            sql.appendSql(", (SELECT UF FROM TSIUFS UFS4 WHERE UFS4.CODUF = ADM.UFCNH) AS NOMEUFCNH  ");
            sql.appendSql(", (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = ADM.CODSIND) AS NOMESIND ");
            sql.appendSql(", (SELECT DESCRTAB FROM TFPTTB WHERE TIPOTAB = ADM.TIPTAB) AS DESCRTAB ");
            sql.appendSql(", (SELECT NOMECID FROM TSICID WHERE CODCID = ADM.CODCIDTRAB) AS CIDADETRABALHO ");
            sql.appendSql(", (SELECT DESCRGRUPOCTBZ FROM TFPGCB WHERE CODGRUPOCTBZ = ADM.CODGRUPOCTBZ) AS DESCRGRUPOCTBZ ");
            sql.appendSql("FROM TFPREQADM ADM ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=ADM.ID ");
            sql.appendSql("WHERE REQ.ORIGEMTIPO='A' AND REQ.ID=:ID ");
            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            if (res.next()) {
                returnJson = new JsonObject();
                returnJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                returnJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                returnJson.addProperty("CPF", res.getString("CPF"));
                returnJson.addProperty("PIS", res.getString("PIS"));
                // Optional dates are checked for null before formatting and are sent as JSON null
                // when absent; the other fields are mapped without checks.
                returnJson.addProperty("DTCADPIS", res.getTimestamp("DTCADPIS") != null ? sdf.format(res.getTimestamp("DTCADPIS")) : null);
                returnJson.addProperty("SEXO", res.getString("SEXO"));
                // getInt returns 0 for SQL NULL, so an unset code is indistinguishable from a code
                // of 0 in the output.
                returnJson.addProperty("ESTADOCIVIL", res.getInt("ESTADOCIVIL"));
                returnJson.addProperty("NIVESC", res.getInt("NIVESC"));
                returnJson.addProperty("RACAFUNCIONARIO", res.getInt("RACAFUNCIONARIO"));
                returnJson.addProperty("NACIONALIDADE", res.getInt("NACIONALIDADE"));
                returnJson.addProperty("CIDNASC", res.getInt("CIDNASC"));
                returnJson.addProperty("DTNASC", res.getTimestamp("DTNASC") != null ? sdf.format(res.getTimestamp("DTNASC")) : null);

                returnJson.addProperty("CODEND", res.getInt("CODEND"));
                returnJson.addProperty("NUMEND", res.getString("NUMEND"));
                returnJson.addProperty("COMPLEMENTO", res.getString("COMPLEMENTO"));
                returnJson.addProperty("CODBAI", res.getInt("CODBAI"));
                returnJson.addProperty("CODCID", res.getInt("CODCID"));
                returnJson.addProperty("CEP", res.getString("CEP"));
                returnJson.addProperty("TELEFONE", res.getString("TELEFONE"));
                returnJson.addProperty("CELULAR", res.getString("CELULAR"));
                returnJson.addProperty("EMAIL", res.getString("EMAIL"));

                returnJson.addProperty("NUMCPS", res.getString("NUMCPS"));
                returnJson.addProperty("UFCPS", res.getInt("UFCPS"));
                returnJson.addProperty("DTCPS", res.getTimestamp("DTCPS") != null ? sdf.format(res.getTimestamp("DTCPS")) : null);
                returnJson.addProperty("SERIECPS", res.getString("SERIECPS"));
                returnJson.addProperty("IDENTIDADE", res.getString("IDENTIDADE"));
                returnJson.addProperty("DTRG", res.getTimestamp("DTRG") != null ? sdf.format(res.getTimestamp("DTRG")) : null);
                returnJson.addProperty("ORGAORG", res.getString("ORGAORG"));
                returnJson.addProperty("COMPLEMENTORG", res.getString("COMPLEMENTORG"));
                returnJson.addProperty("UFRG", res.getInt("UFRG"));
                returnJson.addProperty("NROCNH", res.getString("NROCNH"));
                returnJson.addProperty("PRIMEIRACNH", res.getTimestamp("PRIMEIRACNH") != null ? sdf.format(res.getTimestamp("PRIMEIRACNH")) : null);
                returnJson.addProperty("VENCIMENTOCNH", res.getTimestamp("VENCIMENTOCNH") != null ? sdf.format(res.getTimestamp("VENCIMENTOCNH")) : null);
                returnJson.addProperty("CATEGORIACNH", res.getString("CATEGORIACNH"));
                returnJson.addProperty("ORGAOCNH", res.getString("ORGAOCNH"));
                returnJson.addProperty("DTEXPCNH", res.getTimestamp("DTEXPCNH") != null ? sdf.format(res.getTimestamp("DTEXPCNH")) : null);
                returnJson.addProperty("UFCNH", res.getInt("UFCNH"));
                returnJson.addProperty("RNE", res.getString("RNE"));
                returnJson.addProperty("ORGAORNE", res.getString("ORGAORNE"));
                returnJson.addProperty("DTEXPRNE", res.getTimestamp("DTEXPRNE") != null ? sdf.format(res.getTimestamp("DTEXPRNE")) : null);
                returnJson.addProperty("TITELEITORAL", res.getString("TITELEITORAL"));
                returnJson.addProperty("ZONAELEITORAL", res.getBigDecimal("ZONAELEITORAL"));
                returnJson.addProperty("SECAOELEITORAL", res.getBigDecimal("SECAOELEITORAL"));
                returnJson.addProperty("NRORESERVISTA", res.getString("NRORESERVISTA"));
                returnJson.addProperty("NROPASSAPORTE", res.getString("NROPASSAPORTE"));
                returnJson.addProperty("EMISSORPPORTE", res.getString("EMISSORPPORTE"));
                returnJson.addProperty("UFPPORTE", res.getInt("UFPPORTE"));
                returnJson.addProperty("DTEMIPPORTE", res.getTimestamp("DTEMIPPORTE") != null ? sdf.format(res.getTimestamp("DTEMIPPORTE")) : null);
                returnJson.addProperty("DTVALPPORTE", res.getTimestamp("DTVALPPORTE") != null ? sdf.format(res.getTimestamp("DTVALPPORTE")) : null);

                returnJson.addProperty("DEFICIENTEFISICO", res.getString("DEFICIENTEFISICO"));
                returnJson.addProperty("TIPDEFICIENCIA", res.getInt("TIPDEFICIENCIA"));
                returnJson.addProperty("OBSDEFICIENCIA", res.getString("OBSDEFICIENCIA"));

                returnJson.addProperty("INFOCOTA", res.getString("INFOCOTA"));
                returnJson.addProperty("DTCHEGPAIS", res.getTimestamp("DTCHEGPAIS") != null ? sdf.format(res.getTimestamp("DTCHEGPAIS")) : null);
                returnJson.addProperty("CASADOBR", res.getString("CASADOBR"));
                returnJson.addProperty("FILHOSBR", res.getString("FILHOSBR"));
                returnJson.addProperty("CLASSTRABESTRANG", res.getInt("CLASSTRABESTRANG"));
                returnJson.addProperty("VINCULO", res.getInt("VINCULO"));
                returnJson.addProperty("DTADM", res.getTimestamp("DTADM") != null ? sdf.format(res.getTimestamp("DTADM")) : null);
                returnJson.addProperty("INDADMISSAO", res.getInt("INDADMISSAO"));
                // Both REGIME and REGIMETRAB carry the same column value, so either key can be
                // read.
                returnJson.addProperty("REGIME", res.getInt("REGIMETRAB"));
                returnJson.addProperty("REGIMETRAB", res.getInt("REGIMETRAB"));
                returnJson.addProperty("REGIMEJOR", res.getInt("REGIMEJOR"));
                returnJson.addProperty("PRIMEMPREGO", res.getString("PRIMEMPREGO"));
                returnJson.addProperty("DTOPTFGTS", res.getTimestamp("DTOPTFGTS") != null ? sdf.format(res.getTimestamp("DTOPTFGTS")) : null);
                returnJson.addProperty("OPTFGTS", res.getInt("OPTFGTS"));
                returnJson.addProperty("NOVOEMPREGO", res.getString("NOVOEMPREGO"));
                returnJson.addProperty("CADINI", res.getString("CADINI"));
                returnJson.addProperty("CODCATEGESOCIAL", res.getInt("CODCATEGESOCIAL"));
                returnJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                returnJson.addProperty("TIPSAL", res.getString("TIPSAL"));
                // getDouble turns NULL into 0.0 and converts the decimal salary to double, so the
                // value may be rounded.
                returnJson.addProperty("SALBASE", res.getDouble("SALBASE"));
                returnJson.addProperty("HORASSEM", res.getInt("HORASSEM"));
                returnJson.addProperty("CODFUNCAO", res.getInt("CODFUNCAO"));
                returnJson.addProperty("CODCARGO", res.getInt("CODCARGO"));
                returnJson.addProperty("MEI", res.getString("MEI"));
                returnJson.addProperty("DTTERMINO", res.getTimestamp("DTTERMINO") != null ? sdf.format(res.getTimestamp("DTTERMINO")) : null);
                returnJson.addProperty("NOMEEND", res.getString("NOMEEND"));

                returnJson.addProperty("NOMEBAI", res.getString("NOMEBAI"));
                returnJson.addProperty("NOMECID", res.getString("NOMECID"));
                returnJson.addProperty("CIDNASCNOME", res.getString("CIDNASCNOME"));
                returnJson.addProperty("DESCRFUNCAO", res.getString("DESCRFUNCAO"));
                returnJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                returnJson.addProperty("NOMEUFCPS", res.getString("NOMEUFCPS"));
                returnJson.addProperty("NOMEUFRG", res.getString("NOMEUFRG"));
                returnJson.addProperty("NOMEUFPPORTE", res.getString("NOMEUFPPORTE"));
                returnJson.addProperty("NOMEUFCNH", res.getString("NOMEUFCNH"));

                returnJson.addProperty("NOVATOFINALIZOU", res.getString("NOVATOFINALIZOU"));

                returnJson.addProperty("NOMESIND", res.getString("NOMESIND"));
                returnJson.addProperty("PERCINSAL", res.getBigDecimal("PERCINSAL"));
                returnJson.addProperty("PERCPERIC", res.getBigDecimal("PERCPERIC"));
                returnJson.addProperty("PERCADIANTAMENTO", res.getBigDecimal("PERCADIANTAMENTO"));
                returnJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
                returnJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
                returnJson.addProperty("DISPPEREXP", res.getString("DISPPEREXP"));
                returnJson.addProperty("DTVENCEXP1", res.getTimestamp("DTVENCEXP1") != null ? sdf.format(res.getTimestamp("DTVENCEXP1")) : null);
                returnJson.addProperty("DTVENCEXP2", res.getTimestamp("DTVENCEXP2") != null ? sdf.format(res.getTimestamp("DTVENCEXP2")) : null);
                returnJson.addProperty("CODADMFGTSII", res.getString("CODADMFGTSII"));
                returnJson.addProperty("CODADMFGTS", res.getString("CODADMFGTS"));
                returnJson.addProperty("CIDADETRABALHO", res.getString("CIDADETRABALHO"));
                returnJson.addProperty("DESCRGRUPOCTBZ", res.getString("DESCRGRUPOCTBZ"));

                // Dependents are queried by the request id here, unlike benefits, which use the
                // origin id.
                returnJson.add("DEPENDENTES", getAdmissaoDataDependentes(reqID));
                // ADICIONAIS is stored as JSON text and is embedded as an array rather than as a
                // string.
                returnJson.add("ADICIONAIS", JsonUtils.convertStringToJsonArray(res.getString("ADICIONAIS")));
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00160", new Exception("Requisição não encontrada"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (e);
        } finally {
            closeStatements(sql, res);
        }

        return returnJson;
    }

}
