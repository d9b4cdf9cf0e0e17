package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.domain.GupyJob;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.GupyHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.helpers.model.AlteracaoCargaHorariaFuncReqData;
import br.com.meldaria.pes.model.helpers.model.AlteracaoCargaHorariaReqData;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import com.google.gson.JsonElement;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.sql.Date;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.requests.RequisicaoCarSal;
import com.meldaria.util.Base64Impl;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import br.com.meldaria.pes.model.requests.AjusteCadastral;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Repository that runs requisition and job-vacancy queries against the database.
 */
public class RequisicoesRepository extends Repository {

    /**
     * The incoming sql argument is replaced by a new statement on jdbc, and the ResultSet is
     * returned while still open. Nothing is released here, so closing the returned result is left
     * to the caller.
     */
    public ResultSet getRequisicoesAjustePonto(JdbcWrapper jdbc, NativeSql sql) throws Exception {
        sql = new NativeSql(jdbc);
        sql.appendSql("SELECT PORTALAPONTO FROM TFPEMP");
        return sql.executeQuery();
    }

    /**
     * Computes the next ID as MAX(ID)+1 over the named table. MAX over an empty table yields NULL,
     * which maps to 1, and a table whose highest ID is 41 gives 42. The table name goes into the
     * SQL text as is, and each call in this file passes a table literal.
     */
    public BigDecimal getNewId(JdbcWrapper jdbc, String table) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(ID) AS VAL FROM " + table);
            res = sql.executeQuery();
            // An aggregate without GROUP BY always returns exactly one row, so next() is called
            // without checking its result.
            res.next();
            BigDecimal max = res.getBigDecimal(1);

            return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Same MAX+1 scheme as the two-argument overload, but for any column. Both column and table
     * are formatted into the SQL text. For the call in iniciaReqAlteracaoCargaHoraria the
     * statement becomes SELECT MAX(ID) AS VAL FROM TFPREQPONTCF. The method is synchronized, so
     * calls on one repository instance run one at a time.
     */
    public synchronized BigDecimal getNewId(JdbcWrapper jdbc, String table, String column) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(String.format("SELECT MAX(%s) AS VAL FROM %s", column, table));
            res = sql.executeQuery();
            res.next();
            BigDecimal max = res.getBigDecimal(1);

            return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }
    /**
     * Finds the next SEQUENCIA for the pair (DTINI, TIPTROCA) in TFPPONTCF. It starts at 1 and,
     * when rows already exist for that pair, uses their maximum plus one: a pair that already has
     * sequences 1 and 2 gets 3. DTINI is matched exactly, including any time part it carries.
     */
    private synchronized BigDecimal getSeq(JdbcWrapper jdbc, Timestamp DTINI, BigDecimal tipTroca) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal seq = BigDecimal.ONE;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(SEQUENCIA) FROM TFPPONTCF WHERE DTINI =:DTINI AND TIPTROCA =:TIPTROCA");
            sql.setNamedParameter("DTINI", DTINI);
            sql.setNamedParameter("TIPTROCA", tipTroca);
            rs = sql.executeQuery();
            // MAX returns a single row even when nothing matches, holding NULL in that case; the
            // NULL branch keeps the default of 1.
            if (rs.next() && rs.getBigDecimal(1) != null) {
                seq = rs.getBigDecimal(1).add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // A failure while closing the result set is printed and swallowed, so releasing the
            // statement below still runs.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return seq;
    }

    /**
     * Inserts the TFPREQPONTCF row for a temporary working-hours change of one employee. It
     * returns the RequestData that ties the new row ID to that employee, so a request can be
     * opened on it. The ID and the sequence are both read before the insert, each as a maximum
     * plus one.
     */
    public RequestHelper.RequestData iniciaReqAlteracaoCargaHoraria(
        JdbcWrapper jdbc,
        AlteracaoCargaHorariaReqData cargaHorariaReqData,
        RequestHelper helper
    ) throws Exception {
        NativeSql sql = null;
        // Next ID is MAX(ID)+1 over TFPREQPONTCF; a table whose top ID is 10 gives 11, and an
        // empty table gives 1.
        BigDecimal maxReqIdCode = getNewId(jdbc, "TFPREQPONTCF", "ID");
        // DTINI is converted to a Timestamp once and reused for both the sequence lookup and the
        // insert, so both see the identical value.
        Timestamp dtInicial = new Timestamp(cargaHorariaReqData.getDTINI().getTime());
        BigDecimal sequencia = getSeq(jdbc, dtInicial, cargaHorariaReqData.getTIPTROCA());

        BigDecimal codemp = cargaHorariaReqData.getCODEMP();
        // Only one employee record comes from getFUNCS here. Its CODFUNC is used both in the
        // insert and in the returned RequestData.
        AlteracaoCargaHorariaFuncReqData data = cargaHorariaReqData.getFUNCS();
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPREQPONTCF (ID, CODEMP, CODFUNC, DTINI, DTFIM," +
                    " TIPTROCA, CODCARGAHOR, OBSERVACAO, CODUSU, DTALTER, SEQUENCIA) " +
                    " VALUES (:ID, :CODEMP, :CODFUNC, :DTINI, :DTFIM, :TIPTROCA," +
                    " :CODCARGAHOR, :OBSERVACAO, :CODUSU, :DTALTER, :SEQUENCIA)");

            sql.setNamedParameter("ID", maxReqIdCode);
            sql.setNamedParameter("CODEMP", codemp);
            sql.setNamedParameter("CODFUNC", data.getCODFUNC());
            sql.setNamedParameter("DTINI", dtInicial);
            // DTFIM is optional. A missing end date is stored as NULL, which avoids calling
            // getTime() on null.
            sql.setNamedParameter("DTFIM", cargaHorariaReqData.getDTFIM() != null ? new Timestamp(cargaHorariaReqData.getDTFIM().getTime()) : null);
            sql.setNamedParameter("TIPTROCA", cargaHorariaReqData.getTIPTROCA());
            sql.setNamedParameter("CODCARGAHOR", cargaHorariaReqData.getCODCARGAHOR());
            sql.setNamedParameter("OBSERVACAO", cargaHorariaReqData.getOBSERVACAO());
            // The authenticated user is recorded as author, and TimeUtils.getNow() as the change
            // time.
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("SEQUENCIA", sequencia);

            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
        }
        // AlteracaoTempCargaHoraria marks the returned data as a temporary working-hours request.
        // maxReqIdCode is the TFPREQPONTCF row just inserted.
        return new RequestHelper.RequestData(codemp, data.getCODFUNC(), maxReqIdCode, ProcessoManager.RequestType.AlteracaoTempCargaHoraria);
    }

    /**
     * Returns the company's REFERENCIA as day/month/year text, with a two-digit day and month and
     * a four-digit year. Returns null when CODEMP has no TFPEMP row.
     */
    public String getReferenciaEmpresa(JdbcWrapper jdbc, BigDecimal CODEMP) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", CODEMP);
            res = sql.executeQuery();
            if (!res.next()) {
                return null;
            }

            return new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA"));
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
        }
    }

    /**
     * Writes one job advert row into TRSANU from the vacancy JSON, on a session opened here from
     * the DWF facade and closed in finally. vagaData must carry DESCRVAGA, NUVAGAS, RESUMO,
     * SALMIN, SALMAX and NIVESC. A missing key makes get() return null, and the getAs call then
     * throws before anything is written.
     */
    public void insertTRSANU(JsonObject vagaData, BigDecimal codAnuncio) throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TRSANU (CODANUNCIO, DESCRVAGA, NUVAGAS, RESUMO, FAIXASALARIALINICIAL, FAIXASALARIALFINAL, GRAUINSTR)");
            sql.appendSql("VALUES (:CODANUCIO, :DESCRVAGA, :NUVAGAS, :RESUMO, :FAIXASALARIALINICIAL, :FAIXASALARIALFINAL, :GRAUINSTR)");

            // Binding is by name, so this key must match the VALUES placeholder exactly, including
            // its spelling CODANUCIO.
            sql.setNamedParameter("CODANUCIO", codAnuncio);
            sql.setNamedParameter("DESCRVAGA", vagaData.get("DESCRVAGA").getAsString());
            sql.setNamedParameter("NUVAGAS", vagaData.get("NUVAGAS").getAsBigDecimal());
            sql.setNamedParameter("RESUMO", vagaData.get("RESUMO").getAsString());
            // JSON keys and columns differ here: SALMIN and SALMAX feed the initial and final
            // salary range, and NIVESC feeds GRAUINSTR.
            sql.setNamedParameter("FAIXASALARIALINICIAL", vagaData.get("SALMIN").getAsBigDecimal());
            sql.setNamedParameter("FAIXASALARIALFINAL", vagaData.get("SALMAX").getAsBigDecimal());
            sql.setNamedParameter("GRAUINSTR", vagaData.get("NIVESC").getAsBigDecimal());

            // executeUpdate reports false when the write did not happen; that case becomes the
            // registered PES_E00153 error.
            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00153",
                        new Exception("Erro ao salvar vaga")
                );
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * Copies the employee's CODDEP, CODCARGO, VINCULO and CODCARGAHOR from TFPFUN into vagaData.
     * These are the keys insertTRSREQ reads through JsonUtils. When the employee is not found,
     * vagaData is left unchanged and no error is raised.
     */
    public void getVagaFuncInfo(BigDecimal codEmp, BigDecimal codFunc, JsonObject vagaData) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODDEP, CODCARGO, VINCULO, CODCARGAHOR FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();
            // Company plus employee code identify one TFPFUN row, so at most one row is read.
            if (res.next()) {
                vagaData.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                vagaData.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                vagaData.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                vagaData.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                res = null;
            }
            // The session opened at the start is closed after the statement and result are
            // released.
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * Creates the hiring requisition row in TRSREQ from vagaData, then publishes the job through
     * the helper's createJob, both on a session opened here. The external job is created only
     * after the insert reported success. An exception thrown by createJob propagates after the row
     * has already been written.
     */
    public void insertTRSREQ(JsonObject vagaData, BigDecimal codAnuncio, BigDecimal codEmp) throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TRSREQ (NUREQUISICAO, DESCRREQUISICAO, CODEMP, CODDEP, CODCARGO, CODUSUREQUISITANTE, DTREQUISICAO, TIPVAGA, QTDVAGAS, VINCULO, CODCARGAHOR)");
            sql.appendSql("VALUES (:NUREQUISICAO, :DESCRREQUISICAO, :CODEMP, :CODDEP, :CODCARGO, :CODUSUREQUISITANTE, :DTREQUISICAO, :TIPVAGA, :QTDVAGAS, :VINCULO, :CODCARGAHOR)");

            // The requisition number comes from FolhaUtils.getNewId on TRSREQ.NUREQUISICAO, read
            // on the same session that performs the insert.
            sql.setNamedParameter("NUREQUISICAO", FolhaUtils.getNewId(jdbc, "TRSREQ", "NUREQUISICAO"));
            sql.setNamedParameter("DESCRREQUISICAO", vagaData.get("DESCRVAGA").getAsString());
            sql.setNamedParameter("CODEMP", codEmp);

            // CODDEP, CODCARGO, VINCULO and CODCARGAHOR are the keys getVagaFuncInfo adds to
            // vagaData, so calling that method first fills them in.
            sql.setNamedParameter("CODDEP", JsonUtils.getBigDecimal(vagaData, "CODDEP"));
            sql.setNamedParameter("CODCARGO", JsonUtils.getBigDecimal(vagaData, "CODCARGO"));
            sql.setNamedParameter("CODUSUREQUISITANTE", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DTREQUISICAO", TimeUtils.getNow());
            sql.setNamedParameter("TIPVAGA", JsonUtils.getString(vagaData, "TIPVAGA"));
            sql.setNamedParameter("QTDVAGAS", vagaData.get("NUVAGAS").getAsBigDecimal());
            sql.setNamedParameter("VINCULO", JsonUtils.getBigDecimal(vagaData, "VINCULO"));
            sql.setNamedParameter("CODCARGAHOR", JsonUtils.getBigDecimal(vagaData, "CODCARGAHOR"));

            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00153",
                        new Exception("Erro ao salvar vaga")
                );
            }

            // The job is built from the advert code and the same vagaData. The company code is
            // attached as the custom field codEmp through intValue(), so any fractional part would
            // be dropped.
            GupyJob job = GupyJob.fromJson(codAnuncio, vagaData);
            job.addCustomField("codEmp", codEmp.intValue());
            new GupyHelper().createJob(job);
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * Reads the list of occurrence-history codes stored in the TSIPAR parameter FPHISTLOTACAO,
     * then loads those codes from TFPHIS as data/value pairs sorted by code. A missing parameter
     * row and a NULL value both raise the same registered PES_E00960 error.
     */
    public JsonArray getHistoricoOcorrenciasCargo(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        String listaCodHistOcorrencia = "";
        try {
            sql = new NativeSql(jdbc); // Obtendo as ocorrencias para altercao de cargo
            sql.setReuseStatements(true);
            // LIKE with no wildcard in the pattern matches the key exactly.
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE LIKE 'FPHISTLOTACAO'");

            res = sql.executeQuery();
            if (!res.next()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00960",
                        new Exception("Não existem ocorrências configuradas para alteração de cargo! (FPHISTLOTACAO)")
                );
            }

            // The value is read as text and spliced into the IN list below, so it must be one code
            // or a comma-separated list of codes. For example, 12,15 produces IN (12,15).
            listaCodHistOcorrencia = res.getString("INTEIRO");

            if (listaCodHistOcorrencia == null) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00960",
                        new Exception("Não existem ocorrências configuradas para alteração de cargo! (FPHISTLOTACAO)")
                );
            }
            // The first result set is closed here because res is reassigned below, and finally
            // only sees the last value.
            res.close();
            sql.resetSqlBuf();

            sql = new NativeSql(jdbc);
            sql.appendSql
                    (" SELECT CODHISTOCOR, DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR IN " +
                            "(" + listaCodHistOcorrencia + ") ORDER BY CODHISTOCOR");

            res = sql.executeQuery();

            JsonArray result = new JsonArray();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("data", res.getString("CODHISTOCOR"));
                // value joins the code and the description after upperCaseFirsts: code 12 gives
                // data '12' and value '12 - ' followed by that description.
                resultJson.addProperty("value", res.getString("CODHISTOCOR") + " - " + AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
                result.add(resultJson);
            }

            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Looks up status, company and employee of a TFPREQ request by ID. Returns null when the ID
     * does not exist, so callers must check before reading keys. The company is exposed under the
     * key codEmpAtual.
     */
    public JsonObject getInfoTFPREQ(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        JsonObject info = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT STATUS, CODFUNC, CODEMP FROM TFPREQ WHERE ID = :ID");
            sql.setNamedParameter("ID", reqID);
            res = sql.executeQuery();
            if (res.next()) {
                info = new JsonObject();
                info.addProperty("status", res.getBigDecimal("STATUS"));
                info.addProperty("codEmpAtual", res.getBigDecimal("CODEMP"));
                info.addProperty("codFunc", res.getBigDecimal("CODFUNC"));
            }

            return info;
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }


	/**
	 * Copia os dados da TFPACU de um colaborador para o colaborador de mesmo nome
	 * na empresa de destino.
	 * 
	 * @param jdbc
	 * @param codEmpAtual
	 * @param codFunc
	 * @param ano
	 * @param reqID
	 * @param codEmpDest
	 * @throws Exception
	 */
	public void insertTFPACU(JdbcWrapper jdbc, BigDecimal codEmpAtual, BigDecimal codFunc, int ano, BigDecimal reqID,
			BigDecimal codEmpDest) throws Exception {
		NativeSql sql = null, sqlSelect = null;
		ResultSet rs = null, rsSelect = null;
		try {
			sqlSelect = new NativeSql(jdbc);
			// Each TFPACU row of the source employee for the given year is copied, with its own
			// INSERT per row.
			sqlSelect.appendSql("SELECT * FROM TFPACU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ANO = :ANO ");
			sqlSelect.setNamedParameter("CODEMP", codEmpAtual);
			sqlSelect.setNamedParameter("CODFUNC", codFunc);
			sqlSelect.setNamedParameter("ANO", ano);

			rsSelect = sqlSelect.executeQuery();

			while (rsSelect.next()) {
				sql = new NativeSql(jdbc);
				sql.appendSql(
						"INSERT INTO TFPACU (CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, ANO, TIPEVENTO, VLRJANEIRO, VLRFEVEREIRO, VLRMARCO, VLRABRIL, VLRMAIO, VLRJUNHO, VLRJULHO, VLRAGOSTO, VLRSETEMBRO, VLROUTUBRO, VLRNOVEMBRO, VLRDEZEMBRO, INDJANEIRO, INDFEVEREIRO, INDMARCO, INDABRIL, INDMAIO, INDJUNHO, INDJULHO, INDAGOSTO, INDSETEMBRO, INDOUTUBRO, INDNOVEMBRO, INDDEZEMBRO ) ");
				// The target employee is found by name. The subquery takes the employee of request
				// reqID, reads that employee's NOMEFUNC, and picks the highest CODFUNC with the
				// same name in the destination company. If no such employee exists there, the
				// CODFUNC value is NULL.
				sql.appendSql(
						"VALUES (:CODEMPDEST, (SELECT MAX(CODFUNC) FROM TFPFUN WHERE NOMEFUNC = (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC = (SELECT CODFUNC FROM TFPREQ WHERE ID = :ID)) AND CODEMP = :CODEMPDEST), :CODEVENTO, :SEQUENCIA, :ANO, :TIPEVENTO, :VLRJANEIRO, :VLRFEVEREIRO, :VLRMARCO, :VLRABRIL, :VLRMAIO, :VLRJUNHO, :VLRJULHO, :VLRAGOSTO, :VLRSETEMBRO, :VLROUTUBRO, :VLRNOVEMBRO, :VLRDEZEMBRO, :INDJANEIRO, :INDFEVEREIRO, :INDMARCO, :INDABRIL, :INDMAIO, :INDJUNHO, :INDJULHO, :INDAGOSTO, :INDSETEMBRO, :INDOUTUBRO, :INDNOVEMBRO, :INDDEZEMBRO)");
				sql.setNamedParameter("ID", reqID);
				sql.setNamedParameter("CODEMPDEST", codEmpDest);
				// Event, sequence, event type and the twelve monthly value and index columns are
				// carried over unchanged; only company and employee change.
				sql.setNamedParameter("SEQUENCIA", rsSelect.getBigDecimal("SEQUENCIA"));
				sql.setNamedParameter("ANO", ano);
				sql.setNamedParameter("CODEVENTO", rsSelect.getBigDecimal("CODEVENTO"));
				sql.setNamedParameter("TIPEVENTO", rsSelect.getBigDecimal("TIPEVENTO"));
				sql.setNamedParameter("VLRJANEIRO", rsSelect.getBigDecimal("VLRJANEIRO"));
				sql.setNamedParameter("VLRFEVEREIRO", rsSelect.getBigDecimal("VLRFEVEREIRO"));
				sql.setNamedParameter("VLRMARCO", rsSelect.getBigDecimal("VLRMARCO"));
				sql.setNamedParameter("VLRABRIL", rsSelect.getBigDecimal("VLRABRIL"));
				sql.setNamedParameter("VLRMAIO", rsSelect.getBigDecimal("VLRMAIO"));
				sql.setNamedParameter("VLRJUNHO", rsSelect.getBigDecimal("VLRJUNHO"));
				sql.setNamedParameter("VLRJULHO", rsSelect.getBigDecimal("VLRJULHO"));
				sql.setNamedParameter("VLRAGOSTO", rsSelect.getBigDecimal("VLRAGOSTO"));
				sql.setNamedParameter("VLRSETEMBRO", rsSelect.getBigDecimal("VLRSETEMBRO"));
				sql.setNamedParameter("VLROUTUBRO", rsSelect.getBigDecimal("VLROUTUBRO"));
				sql.setNamedParameter("VLRNOVEMBRO", rsSelect.getBigDecimal("VLRNOVEMBRO"));
				sql.setNamedParameter("VLRDEZEMBRO", rsSelect.getBigDecimal("VLRDEZEMBRO"));
				sql.setNamedParameter("INDJANEIRO", rsSelect.getBigDecimal("INDJANEIRO"));
				sql.setNamedParameter("INDFEVEREIRO", rsSelect.getBigDecimal("INDFEVEREIRO"));
				sql.setNamedParameter("INDMARCO", rsSelect.getBigDecimal("INDMARCO"));
				sql.setNamedParameter("INDABRIL", rsSelect.getBigDecimal("INDABRIL"));
				sql.setNamedParameter("INDMAIO", rsSelect.getBigDecimal("INDMAIO"));
				sql.setNamedParameter("INDJUNHO", rsSelect.getBigDecimal("INDJUNHO"));
				sql.setNamedParameter("INDJULHO", rsSelect.getBigDecimal("INDJULHO"));
				sql.setNamedParameter("INDAGOSTO", rsSelect.getBigDecimal("INDAGOSTO"));
				sql.setNamedParameter("INDSETEMBRO", rsSelect.getBigDecimal("INDSETEMBRO"));
				sql.setNamedParameter("INDOUTUBRO", rsSelect.getBigDecimal("INDOUTUBRO"));
				sql.setNamedParameter("INDNOVEMBRO", rsSelect.getBigDecimal("INDNOVEMBRO"));
				sql.setNamedParameter("INDDEZEMBRO", rsSelect.getBigDecimal("INDDEZEMBRO"));
				sql.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlSelect != null) {
				NativeSql.releaseResources(sqlSelect);
				sqlSelect = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (rsSelect != null) {
				rsSelect.close();
				rsSelect = null;
			}
		}
	}

	/**
	 * Busca informações da tabela TFPTBE
	 * 
	 * @param jdbc
	 * @return JsonArray
	 * @throws Exception
	 */

	public JsonArray getInfoTFPTBE(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			// Returns every TFPTBE row, with no filter and no ordering.
			sql.appendSql("SELECT * FROM TFPTBE");
			res = sql.executeQuery();

			JsonArray tips = new JsonArray();
			while (res.next()) {
				JsonObject jo = new JsonObject();
				jo.addProperty("TIPO", res.getString("TIPO"));
				jo.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
				jo.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				// The TIPO column is emitted twice, as TIPO and as TIPOBEN, so a consumer reading
				// either key sees the same value.
				jo.addProperty("TIPOBEN", res.getString("TIPO"));

				tips.add(jo);
			}
			return tips;

		} catch (Exception e) {
			throw e;
		} finally {
			this.closeStatements(sql, res);
		}
	}

	/**
	 * Busca categorias e descrições de categorias relacionado aos trabalhadores
	 * 
	 * @param jdbc
	 * @return JsonArray
	 * @throws Exception
	 */

	public JsonArray getCategsESocial(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODCATEGESOCIAL, DESCRCATEGESOCIAL FROM TFPCTG");

			rs = sql.executeQuery();
			JsonArray array = new JsonArray();

			JsonObject aux = null;

			while (rs.next()) {
				aux = new JsonObject();

				// The code is read with getInt, so it is emitted as a JSON number, and by JDBC
				// rules a NULL code becomes 0.
				aux.addProperty("data", rs.getInt("CODCATEGESOCIAL"));
				aux.addProperty("value", rs.getString("DESCRCATEGESOCIAL"));

				array.add(aux);

			}
			return array;

		} catch (Exception e) {

			throw e;
		} finally {
			closeStatements(sql, rs);
		}
	}

	/**
	 * Busca o histórico de afastamentos dos últimos 60 dias do funcionário com o
	 * código repassado
	 * 
	 * @param jdbc
	 * @param codFunc
	 * @param codEmp
	 * @return
	 * @throws Exception
	 */
	public JsonArray getHistoricAttachment(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			StringBuilder sqlQuery = new StringBuilder();
			sqlQuery.append("SELECT ");
			// The query uses CONVERTPTBRDATE, DIFFDAYS and DBDATE, which are not standard SQL. It
			// is executed through a FolhaSqlProvider built with jdbc.isOracle().
			sqlQuery.append("\tCONVERTPTBRDATE(OCO.DTINICOCOR) AS DT_INICIO, ");
			sqlQuery.append("\tCONVERTPTBRDATE(OCO.DTFINALOCOR) AS DT_FIM, ");
			// The +1 makes the day count inclusive: if DIFFDAYS gives 2 for a leave spanning days
			// 10 to 12, the reported value is 3.
			sqlQuery.append("\t(DIFFDAYS([OCO.DTFINALOCOR], [OCO.DTINICOCOR]) +1) AS DIAS_AFASTADOS, ");
			sqlQuery.append("\tOCO.CODHISTOCOR AS COD_OCORRENCIA, ");
			sqlQuery.append("\tHIS.CODMOTAFAST AS COD_MOT_ESOCIAL, ");
			sqlQuery.append("\tANEXO.NUOCOR AS ATESTADO_ANEXADO, ");
			sqlQuery.append("\tOCO.RECORRENTE, ");
			sqlQuery.append("\tOCO.NUOCOR AS NUM_OCOR, ");
			sqlQuery.append("\tOCO.NUREINCID AS NUM_OCOR_RECOR ");
			sqlQuery.append("FROM TFPOCO OCO ");
			sqlQuery.append("INNER JOIN TFPHIS HIS ON (OCO.CODHISTOCOR = HIS.CODHISTOCOR) ");
			// The LEFT JOIN keeps leaves without an attachment. ATESTADO_ANEXADO is then NULL, and
			// addProperty stores a JSON null for it.
			sqlQuery.append("LEFT JOIN TFPANXOCO ANEXO ON (ANEXO.NUOCOR = OCO.NUOCOR) ");
			sqlQuery.append("WHERE ");
			// Only history reasons coded 01 and 03 are listed, and only occurrences starting
			// within the last 60 days of the database date. Rows come oldest first by start date.
			sqlQuery.append("\tHIS.CODMOTAFAST IN (01, 03) ");
			sqlQuery.append("\tAND OCO.DTINICOCOR >= (DBDATE() - 60) ");
			sqlQuery.append("\tAND OCO.CODFUNC = :CODFUNC ");
			sqlQuery.append("\tAND OCO.CODEMP = :CODEMP ");
			sqlQuery.append("ORDER BY OCO.DTINICOCOR ");

			// The provider is built only to translate and run this statement; it is not returned
			// to the caller.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setOracle(jdbc.isOracle())
					.build();
			sqlProvider.setSqlStatement(sqlQuery.toString());

			sqlProvider.setNamedParameter("CODFUNC", codFunc);
			sqlProvider.setNamedParameter("CODEMP", codEmp);

			JsonArray historic = new JsonArray();
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject jsonHistoric = new JsonObject();
				jsonHistoric.addProperty("DT_INICIO", res.getString("DT_INICIO"));
				jsonHistoric.addProperty("DT_FIM", res.getString("DT_FIM"));
				jsonHistoric.addProperty("DIAS_AFASTADOS", res.getBigDecimal("DIAS_AFASTADOS"));
				jsonHistoric.addProperty("COD_OCORRENCIA", res.getBigDecimal("COD_OCORRENCIA"));
				jsonHistoric.addProperty("COD_MOT_ESOCIAL", res.getString("COD_MOT_ESOCIAL"));
				jsonHistoric.addProperty("ATESTADO_ANEXADO", res.getBigDecimal("ATESTADO_ANEXADO"));
				jsonHistoric.addProperty("RECORRENTE", res.getString("RECORRENTE"));
				jsonHistoric.addProperty("NUM_OCOR", res.getBigDecimal("NUM_OCOR"));
				jsonHistoric.addProperty("NUM_OCOR_RECOR", res.getBigDecimal("NUM_OCOR_RECOR"));

				historic.add(jsonHistoric);
			}

			return historic;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Monta a consulta que traz informações dos funcionários de uma requisição
	 * de transformação de funcionário em sócio.
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @return
	 */

	public FolhaSqlProvider providerFuncsFromTrans(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo) {
		StringBuilder sqlQuery = new StringBuilder();

		sqlQuery.append("SELECT TRN.CODEMP, TRN.CODFUNC, FUN.NOMEFUNC, FUN.CODDEP, CAR.DESCRCARGO, FUN.SEXO, ");
		// ORGDEP is the department description, fetched through a correlated subquery on the
		// employee's CODDEP.
		sqlQuery.append("(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP=FUN.CODDEP) AS ORGDEP ");
		sqlQuery.append("FROM TFPREQTRANS TRN ");
		sqlQuery.append("INNER JOIN TFPFUN FUN ON FUN.CODFUNC=TRN.CODFUNC AND FUN.CODEMP=TRN.CODEMP ");
		sqlQuery.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
		// reqId is a TFPREQ ID. The subquery maps it to ORIGEMID, the TFPREQTRANS ID, which may
		// cover several employees, and every one of them is listed.
		sqlQuery.append("WHERE ID=(SELECT ORIGEMID FROM TFPREQ WHERE ID=:ID) ");

		// The provider carries jsonInfo and is returned without being executed, so a caller can
		// hand it to getFuncsFromTransReqData or run it later.
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		sqlProvider.setSqlStatement(sqlQuery.toString());
		sqlProvider.setNamedParameter("ID", reqId);

		return sqlProvider;
	}

	/**
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @param provider
	 * @return
	 */
	public JsonArray getFuncsFromTransReqData(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo,
			FolhaSqlProvider provider) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			JsonArray funcs = new JsonArray();

			// A caller-supplied provider takes precedence. reqId and jsonInfo are used only when
			// one must be built here.
			if (provider != null)
				sql = provider.getNativeSql(jdbc);
			else
				sql = providerFuncsFromTrans(jdbc, reqId, jsonInfo).getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", res.getString("DESCRCARGO"));
				json.addProperty("ORGDEP", res.getString("ORGDEP"));

				funcs.add(json);

			}

			return funcs;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Monta a consulta que traz informações dos funcionários de uma requisição
	 * de afastamento, incluindo os afastamentos dos últimos 60 dias.
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @return
	 */
	public FolhaSqlProvider providerFuncsFromAfast(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo)
			throws Exception{

		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append(
				"SELECT FAS.CODEMP, FAS.CODFUNC, FUN.NOMEFUNC, FUN.CODDEP, CAR.DESCRCARGO, FUN.SEXO, EMP.NOMEFANTASIA, DEP.DESCRDEP, ");
		// AFASTAMENTO_60_DIAS is built by AGG_STRING with ' e ' as separator. It combines one
		// label per distinct reason, 01 or 03, found in the employee's occurrences of the last 60
		// days. With no such occurrence the subquery yields NULL.
		sqlQuery.append("(SELECT ");
		sqlQuery.append("\tAGG_STRING( ");
		sqlQuery.append("\t(CASE WHEN X.CODMOTAFAST = 01 ");
		sqlQuery.append("\t\tTHEN 'Acidente/Doen\u00e7a de Trabalho' ");
		sqlQuery.append("\t\tELSE 'Acidente/Doen\u00e7a n\u00e3o relacionada ao Trabalho' ");
		sqlQuery.append("\tEND), ");
		sqlQuery.append("\t' e ') ");
		// WITHIN GROUP is appended only for Oracle; other databases get the AGG_STRING call
		// without it.
		if (jdbc.isOracle())
			sqlQuery.append("\tWITHIN GROUP (ORDER BY X.CODMOTAFAST) ");
		sqlQuery.append("FROM ");
		sqlQuery.append("\t( ");
		sqlQuery.append("\tSELECT ");
		sqlQuery.append("\t\tDISTINCT HIS2.CODMOTAFAST, ");
		sqlQuery.append("\t\tOCO2.CODEMP, ");
		sqlQuery.append("\t\tOCO2.CODFUNC ");
		sqlQuery.append("\tFROM ");
		sqlQuery.append("\t\tTFPOCO OCO2 ");
		sqlQuery.append("\tINNER JOIN TFPHIS HIS2 ON ");
		sqlQuery.append("\t\tHIS2.CODHISTOCOR = OCO2.CODHISTOCOR ");
		sqlQuery.append("\tWHERE ");
		sqlQuery.append("\t\tHIS2.CODMOTAFAST IN (01, 03) ");
		// Unlike getHistoricAttachment, this window is bounded on both sides: start dates from 60
		// days before the database date up to that date.
		sqlQuery.append("\t\tAND OCO2.DTINICOCOR BETWEEN DBDATE() - 60 AND DBDATE() ) X ");
		sqlQuery.append("WHERE X.CODEMP = FAS.CODEMP AND X.CODFUNC = FAS.CODFUNC) AS AFASTAMENTO_60_DIAS ");
		sqlQuery.append("FROM TFPREQAFAS FAS ");
		sqlQuery.append("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = FAS.CODFUNC AND FUN.CODEMP = FAS.CODEMP ");
		sqlQuery.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
		sqlQuery.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FAS.CODEMP ");
		// The join also matches company and employee. One TFPREQAFAS ID can hold several employees
		// (see iniciaAfastamento), yet only the row of the request's own employee is returned.
		sqlQuery.append(
				"INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = FAS.ID AND REQ.CODEMP = FAS.CODEMP AND REQ.CODFUNC = FAS.CODFUNC ");
		sqlQuery.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
		sqlQuery.append("WHERE REQ.ID = :ID ");

		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		sqlProvider.setSqlStatement(sqlQuery.toString());
		sqlProvider.setNamedParameter("ID", reqId);

		return sqlProvider;
	}

	/**
	 * 
	 * @param jdbc
	 * @param reqId
	 * @param jsonInfo
	 * @param provider
	 * @return
	 */
	public JsonArray getFuncsFromAfasReqData(JdbcWrapper jdbc, BigDecimal reqId, JsonObject jsonInfo,
			FolhaSqlProvider provider) throws Exception{

		NativeSql sql = null;
		ResultSet res = null;

		try {
			JsonArray funcs = new JsonArray();

			// The provider is built here only when the caller passes none; otherwise reqId and
			// jsonInfo are ignored.
			if (provider != null)
				sql = provider.getNativeSql(jdbc);
			else
				sql = providerFuncsFromAfast(jdbc, reqId, jsonInfo).getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("CARGO", res.getString("DESCRCARGO"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				// The aggregated labels are exposed under AFASTAMENTO60DIAS, without the
				// underscores of the SQL alias.
				json.addProperty("AFASTAMENTO60DIAS", res.getString("AFASTAMENTO_60_DIAS"));

				funcs.add(json);

			}

			return funcs;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Returns {codFunc: "..."} with the employee code as text, or an empty object when the request
	 * ID is unknown.
	 */
	public JsonObject getFuncReqFromID(JdbcWrapper jdbc, BigDecimal IDReq) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = new JsonObject();
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC FROM TFPREQ WHERE ID = :ID ");
			sql.setNamedParameter("ID", IDReq);

			res = sql.executeQuery();

			if (res.next())
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));

			return resultJson;

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

    /**
     * Tells whether the admission request behind TFPREQ reqId has any TFPBENREQADM benefit rows.
     * The subquery maps the request to its ORIGEMID, and a count of 1 or more means true.
     */
    public boolean solicitouBeneficiosAdm(JdbcWrapper jdbc, BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        boolean solicitouBeneficiosAdm = false;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPBENREQADM WHERE IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");
            sql.setNamedParameter("ID", reqId);
            res = sql.executeQuery();
            if (res.next()) {
                BigDecimal count = res.getBigDecimal("QTD");
                if (count != null)
                    solicitouBeneficiosAdm = count.compareTo(BigDecimal.ZERO) > 0;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return solicitouBeneficiosAdm;
    }

    /**
     * Lists TFPTPR types as data/value pairs ordered by the first column, CODTPR, with
     * descriptions passed through upperCaseFirsts.
     */
    public JsonArray carregaTiposRescisao(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT CODTPR, DESCRTIPRESC FROM TFPTPR ORDER BY 1 ");
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("data", res.getString("CODTPR"));
                resultJson.addProperty("value", AnalyticUtils.upperCaseFirsts(res.getString("DESCRTIPRESC")));
                result.add(resultJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return result;
    }

    // Nome do funcionario vinculado ao usuario, ou o nome do usuario quando nao ha vinculo
    public String getNomeLider(JdbcWrapper jdbc, BigDecimal codLider) throws Exception {
        // Returns an empty string when the user code does not exist. When the user row exists but
        // its linked TFPFUN row does not, the subquery yields NULL, and null is returned.
        String nome = "";
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ( ");
            sql.appendSql("    CASE WHEN USU.CODEMP IS NOT NULL AND USU.CODFUNC IS NOT NULL ");
            sql.appendSql("    THEN (");
            sql.appendSql("        SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP=USU.CODEMP ");
            sql.appendSql("                                              AND FUN.CODFUNC=USU.CODFUNC ");
            sql.appendSql("    ) ELSE USU.NOMEUSU END ");
            sql.appendSql(") AS NOME ");
            sql.appendSql("FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU");
            sql.setNamedParameter("CODUSU", codLider);
            res = sql.executeQuery();
            if (res.next()) {
                nome = res.getString("NOME");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return nome;
    }

    /**
     * Lists the company's employees that can be chosen for a transfer, leaving out those already
     * picked in selects. For each row it marks whether the logged user is the immediate leader
     * and, if not, names the leader. Returns a success object with the rows under FUNCS, together
     * with the provider.
     */
    public JsonObject transfGetEmployees(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, JsonArray selects) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        String codFuncs = "";
        // With selects holding CODFUNC 5 and 9 the list becomes '5,9', and the filter below
        // becomes ' AND FUN.CODFUNC NOT IN (5,9)'. With no selects no filter is added.
        for (JsonElement jsonE : selects) {
            JsonObject json = jsonE.getAsJsonObject();
            if (!codFuncs.equals("")) {
                codFuncs += ",";
            }
            // Aceita apenas codigos numericos, pois o valor entra direto no SQL
            String codFunc = json.get("CODFUNC").getAsString();
            if (!codFunc.isEmpty()) {
                // Parsing through BigDecimal and toPlainString normalises the text: ' 007 '
                // becomes '7' and '1E2' becomes '100'. Any non-number throws NumberFormatException
                // before the SQL is built.
                codFunc = new BigDecimal(codFunc.trim()).toPlainString();
            }
            codFuncs += codFunc;
        }
        if (!codFuncs.equals("")) {
            codFuncs = " AND FUN.CODFUNC NOT IN (" + codFuncs + ")";
        }
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("SELECT FUN.CODEMP, FUN.CODDEP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.SITUACAO, FUN.ADERIMP927, FUN.VINCULO, FUN.DTADM, FUN.CODADMFGTSII, FUN.CODGRUPOCTBZ, ");
        sqlB.append("FUN.DTDEM, FUN.CODSIND, FUN.CODCATEGESOCIAL, FUN.TIPSAL, FUN.CODFUNCAO, FUN.CODTOMADOR, FUN.TRABOUTRAEMP, FUN.EMAIL, FUN.CODBCO, FUN.CODCID, ");
        sqlB.append("FUN.DISPENSAPONTO, FUN.CODCARGAHOR, FUN.REGIME, FUN.MEI, FUN.SALBASE, FUN.CODPARC, FUN.MATRICULA, FUN.CODADMFGTS, DEP.DESCRDEP, CAR.DESCRCARGO, ");
        // CODLIDER is the highest TCSRUS.CODUSU linked with VINCULO 'S' to this employee's user
        // account. An employee with several such leaders reports only the one with the largest
        // code.
        sqlB.append("( SELECT MAX(RUS.CODUSU) FROM TCSRUS RUS ");
        sqlB.append("    INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSUREL ");
        sqlB.append("    WHERE USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC AND RUS.VINCULO = 'S'");
        sqlB.append(") AS CODLIDER, ");
        // TEMFOLHA is 'S' when TFPBAS has a row for the employee at or after the company's current
        // REFERENCIA in TFPEMP.
        sqlB.append("(CASE WHEN EXISTS (SELECT 1 FROM TFPBAS WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND REFERENCIA >= ");
        sqlB.append("(SELECT REFERENCIA FROM TFPEMP WHERE CODEMP=:CODEMP)) THEN 'S' ELSE 'N' END) AS TEMFOLHA ");
        sqlB.append("FROM TFPFUN FUN INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        // Employees appearing in a TFPREQ of origin 'T' with STATUS below 2 are excluded: the
        // count of such requests must be 0.
        sqlB.append("WHERE 0=( ");
        sqlB.append("    SELECT COUNT(1) FROM TFPREQ REQ ");
        sqlB.append("    INNER JOIN TFPREQTRANS TRN ON REQ.ORIGEMID=TRN.ID ");
        sqlB.append("    WHERE REQ.ORIGEMTIPO='T' AND REQ.STATUS < 2 ");
        sqlB.append("    AND TRN.CODEMP=FUN.CODEMP AND TRN.CODFUNC=FUN.CODFUNC ");
        sqlB.append(") AND ");
        // codFuncs is appended as plain text after the fixed filters, so it must start with its
        // own AND, which the loop above supplies.
        sqlB.append("FUN.CODEMP=:CODEMP AND FUN.SITUACAO NOT IN (0,8) AND FUN.CODCATEGESOCIAL NOT IN (901) AND FUN.VINCULO NOT IN (2) " + codFuncs);
        sqlProvider.setSqlStatement(sqlB.toString());
        sqlProvider.setNamedParameter("CODEMP", codEmp);
        // The logged user's code is read once before the loop and compared with each row's leader
        // to set IMEDIATO.
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        try {

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                BigDecimal codLider = res.getBigDecimal("CODLIDER");
                // compareTo is used rather than equals, so 5 and 5.0 count as the same user.
                boolean imediato = codUsu != null && codLider != null && codUsu.compareTo(codLider) == 0;

                String nomeLider = "";
                // The leader's name is looked up only for rows led by someone other than the
                // logged user. This calls the BigDecimal overload of getNomeLider, with one query
                // per such row.
                if (codLider != null && !imediato)
                    nomeLider = getNomeLider(jdbc, codLider);

                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                json.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                json.addProperty("IMEDIATO", imediato);
                json.addProperty("NOMELIDER", nomeLider);
                json.addProperty("TEMFOLHA", "S".equals(res.getString("TEMFOLHA")));

                result.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return FolhaReturnObject.createSuccessReturnObject("FUNCS", result, sqlProvider);
    }

    /**
     * Loads only the chosen employees, by code, for the transfer screen. Rows get the same leader
     * and IMEDIATO fields as transfGetEmployees, but there is no TEMFOLHA and no eligibility
     * filter.
     */
    public JsonObject getSelectedTrnsEmployees(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, JsonArray selecteds) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        JsonArray result = new JsonArray();
        String codFuncs = "";
        NativeSql sql = null;
        ResultSet res = null;
        for (JsonElement jsonE : selecteds) {
            JsonObject json = jsonE.getAsJsonObject();
            if (!codFuncs.equals("")) {
                codFuncs += ",";
            }
            // Aceita apenas codigos numericos, pois o valor entra direto no SQL
            String codFunc = json.get("CODFUNC").getAsString();
            if (!codFunc.isEmpty()) {
                codFunc = new BigDecimal(codFunc.trim()).toPlainString();
            }
            codFuncs += codFunc;
        }
        if (!codFuncs.equals("")) {
            codFuncs = "(" + codFuncs + ")";
        } else {
            // An empty selection becomes IN (-1), so the SQL stays valid and matches only an
            // employee coded -1, if any.
            codFuncs = "(-1)";
        }
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("SELECT FUN.CODEMP, FUN.CODDEP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.SITUACAO, CAR.DESCRCARGO, DEP.DESCRDEP, ");
        sqlB.append("( SELECT MAX(RUS.CODUSU) FROM TCSRUS RUS ");
        sqlB.append("    INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSUREL ");
        sqlB.append("    WHERE USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC AND RUS.VINCULO = 'S'");
        sqlB.append(") AS CODLIDER ");
        sqlB.append("FROM TFPFUN FUN INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
        sqlB.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        sqlB.append("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC IN " + codFuncs);
        sqlProvider.setSqlStatement(sqlB.toString());
        sqlProvider.setNamedParameter("CODEMP", codEmp);
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        try {

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                BigDecimal codLider = res.getBigDecimal("CODLIDER");
                boolean imediato = codUsu != null && codLider != null && codUsu.compareTo(codLider) == 0;

                String nomeLider = "";
                if (codLider != null && !imediato)
                    nomeLider = getNomeLider(jdbc, codLider);

                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                json.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                json.addProperty("IMEDIATO", imediato);
                json.addProperty("NOMELIDER", nomeLider);
                result.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return FolhaReturnObject.createSuccessReturnObject("FUNCS", result, sqlProvider);
    }

    /**
     * Linear search for codUsu among the immediate subordinates' user codes, by string equality,
     * so '12' and '12.0' do not match. A null codUsu yields false, since equals(null) is false.
     */
    private boolean ehUsuarioImediato(String codUsu, String[] listaCodUsu) {
        //De alguem no topo da arvore isso causa um NPE
        if(listaCodUsu == null) {
            return false;
        }
        for (int i = 0; i < listaCodUsu.length; i++) {
            if (listaCodUsu[i].equals(codUsu)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the employees visible to the logged user from the resource
     * sql/queRelacaoFuncDpReq.sql. Its comment markers are filled with the immediate subordinates,
     * the leader list and optional filters. Each row is then enriched with leader code, leader
     * names and subordinate flag from extra queries and the ReportaParaHierarquia tree. Returns
     * the rows under FUNCIONARIOS with the provider.
     */
    public JsonObject getTodosFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo, String codLider, String[] codUsusImediato, String codUsuLiderList, boolean filtrarPonto, boolean ehHoraExtra) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        // A non-empty result switches on the group-permission clause inserted further down.
        JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
        String permissaoEmpresaGrupo = "";
        String filtrarPontoQuery = "";
        JsonArray result = new JsonArray();
        // The default '0' keeps the IN list filled when no immediate subordinates are passed.
        String lideradosDiretos = "0";

        if (codUsusImediato != null &&  codUsusImediato.length > 0) {
            StringBuilder strBuilder = new StringBuilder();
            // With codUsusImediato {3, 8, 15} the text becomes '3, 8, 15'.
            for (int i = 0; i < codUsusImediato.length; i++) {
                strBuilder.append(codUsusImediato[i]);

                if (i < codUsusImediato.length -1 ) {
                    strBuilder.append(", ");
                }
            }

            lideradosDiretos = strBuilder.toString();
        }

        //Evitando que as listas usadas nas clausulas IN fiquem vazias
        if (codUsuLiderList.isEmpty()) {
            // '0.1' is not a whole number, so no whole-number user code can equal it, and the
            // clause stays valid while selecting nothing.
            codUsuLiderList = "0.1";
        }

        if (lideradosDiretos.isEmpty()) {
            lideradosDiretos = "0.1";
        }

        NativeSql sql = null;
        ResultSet res = null;
        try {

            sql = new NativeSql(jdbc);
            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queRelacaoFuncDpReq.sql"));

            if (empresasGrupoDecisores.size() > 0) {
                // The inserted text carries its own --LIDERADOSDIRETO marker, which is why this
                // replacement happens before the LIDERADOSDIRETO replacement below.
                permissaoEmpresaGrupo = "(FUN.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) OR USU.CODUSU IN ( ";
                permissaoEmpresaGrupo += "--LIDERADOSDIRETO ";
                permissaoEmpresaGrupo += ")) AND ";
                sql.replaceSQLComment("PERMISSAOEMPRESAGRUPO", permissaoEmpresaGrupo);
            }

            sql.replaceSQLComment("LIDERADOSDIRETO", lideradosDiretos);
            sql.replaceSQLComment("LISTALIDERES", codUsuLiderList);

            if (ehHoraExtra) {
                // In overtime mode, employees whose category code is 901 or 103 are left out.
                sql.replaceSQLComment("EHHORAEXTRA", " AND FUN.CODCATEGESOCIAL NOT IN (901 , 103)");
            }

            if (filtrarPonto) {
                filtrarPontoQuery = "FUN.DISPENSAPONTO = 'N' AND ";
                sql.replaceSQLComment("FILTRAPONTO", filtrarPontoQuery);
            }

            // The filled-in text of sql is moved into the provider, and execution goes through the
            // provider; sql serves only as the template.
            sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
            // CODUSU is bound on the provider unconditionally. Only the group-permission clause
            // uses it, when that clause was inserted.
            sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            res = sqlProvider.getNativeSql(jdbc).executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // Marca se o liderado e subordinado imediato do lider
                if (ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato)) {
                    resultJson.addProperty("IMEDIATO", true);
                } else {
                    resultJson.addProperty("IMEDIATO", false);
                }

                // Employees without a user account return NULL CODUSULIDERADO and get empty leader
                // fields and POSSUILIDERADO false.
                if (res.getString("CODUSULIDERADO") != null) {
                    // Three lookups per row with a user: the leader code from TCSRUS, the joined
                    // leader names through the private String overload of getNomeLider, and the
                    // hierarchy tree node.
                    String codUsuLider = getCodLider(jdbc, res.getString("CODUSULIDERADO"));
                    resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
                    resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                    resultJson.addProperty("CODLIDER", codUsuLider);

                    // POSSUILIDERADO is written only when true. A user in the tree with no
                    // subordinates, or one absent from the tree, gets no such key at all.
                    if (ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO")) != null) {
                        if (!ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO")).getLiderados().isEmpty()) {
                            resultJson.addProperty("POSSUILIDERADO", true);
                        }
                    }

                } else {
                    resultJson.addProperty("NOMELIDER", "");
                    resultJson.addProperty("CODLIDER", "");
                    resultJson.addProperty("CODUSULIDERADO", "");
                    resultJson.addProperty("POSSUILIDERADO", false);
                }

                resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
                resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
                resultJson.addProperty("LOGIN", res.getString("LOGIN"));
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                // SimpleDateFormat.format throws on null, so DTADM must be filled; REFERENCIAATUAL
                // and DTDEM go through TimeUtils helpers instead.
                resultJson.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
                resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
                resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("USAAVISOANOTRAB", res.getString("USAAVISOANOTRAB"));
                resultJson.addProperty("COMPLETAUMANO", res.getInt("COMPLETAUMANO"));
                resultJson.addProperty("TEMAVISO", "S".equals(res.getString("TEMAVISO")));
                // SALBASE, EMAIL and REMUMINIMA are replaced by empty strings when NULL, so the
                // client always receives text for them.
                if (res.getString("SALBASE") != null) {
                    resultJson.addProperty("SALBASE", res.getString("SALBASE"));
                } else {
                    resultJson.addProperty("SALBASE", "");
                }

                if (res.getString("EMAIL") != null) {
                    resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                } else {
                    resultJson.addProperty("EMAIL", "");
                }

                if (res.getString("REMUMINIMA") != null) {
                    resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
                } else {
                    resultJson.addProperty("REMUMINIMA", "");
                }

                // DTDEM goes through TimeUtils.formataDDMMYY here, while getLideradosPorLider uses
                // formataDDMMYYYY for the same key.
                resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYY(res.getDate("DTDEM")));
                result.add(resultJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", result, sqlProvider);
    }

  /**
   * Lists the subordinates named in the comma list liderados for one leader from the resource
   * sql/queUsuarioFuncReq.sql, skipping employees with an open dismissal request. Each row reports
   * whether it leads others, whether it is an immediate subordinate, and the leader names. Returns
   * the rows under FUNCIONARIOS with the provider.
   */
  public JsonObject getLideradosPorLider(JdbcWrapper jdbc, JsonObject jsonInfo, String codUsuLider, String liderados, String[] codUsusImediato, boolean filtrarPonto, boolean ehHoraExtra) throws Exception {
    FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
    // Each piece goes to Integer.parseInt, so liderados must hold bare integer codes separated by
    // commas with no spaces: '4,7' gives two entries, while '4, 7' throws.
    String[] lideradosArray = liderados.split(",");
    // The leaders list starts with '0', so the IN clause built from it is never empty.
    List<String> lideresList = new ArrayList<>(Arrays.asList("0"));

    for (String codL : lideradosArray) {
      // Each code must exist in the hierarchy tree, because getLiderados is called directly on the
      // node that get() returns.
      boolean isLeader = !ReportaParaHierarquia.Singleton().getUsuariosArvore().get(Integer.parseInt(codL)).getLiderados().isEmpty();
      if (isLeader) {
        lideresList.add(codL);
      }
    }

    List<String> lideradosDiretosList = new ArrayList<>(Arrays.asList("0"));

    if (codUsusImediato != null && codUsusImediato.length > 0) {
      // Arrays.asList gives a fixed-size view backed by codUsusImediato; it is only read below.
      lideradosDiretosList = Arrays.asList(codUsusImediato);
    }
    
    NativeSql sql = null;
    ResultSet res = null;
    JsonArray result = new JsonArray();

    String filtrarPontoQuery = "";

    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queUsuarioFuncReq.sql"));
      
      if(ehHoraExtra) {
    	  sql.replaceSQLComment("EHHORAEXTRA", " AND FUN.CODCATEGESOCIAL NOT IN (901 , 103)"); //Especial para hora extra
      }

      if (filtrarPonto) {

        filtrarPontoQuery = " AND FUN.DISPENSAPONTO = 'N'";
        sql.replaceSQLComment("FILTRAPONTO", filtrarPontoQuery);
      }

      // buildINClauseByValues turns each list into an IN condition on USU.CODUSU, which then
      // replaces the matching comment marker of the resource SQL.
      String lideradosDiretoBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", lideradosDiretosList);
      String listaLideresBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", lideresList);
      String lideradosBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", Arrays.asList(lideradosArray));

      sql.replaceSQLComment("LIDERADOSDIRETO", lideradosDiretoBuild);
      sql.replaceSQLComment("LISTALIDERES", listaLideresBuild);
      sql.replaceSQLComment("LIDERADOS", lideradosBuild);

      sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
      res = sqlProvider.getNativeSql(jdbc).executeQuery();

      while (res.next()) {

        // A RequestHelper is created per row to check for an open dismissal request. Rows that
        // have one are skipped, so the result can be shorter than the query output.
        RequestHelper helper = new RequestHelper(jdbc);
        if (helper.haveRequest(ProcessoManager.RequestType.Rescisao, res.getBigDecimal("CODFUNCLIDERADO"), res.getBigDecimal("CODEMP"))) {
          continue;
        }

        JsonObject resultJson = new JsonObject();

        // The row's user must be present in the hierarchy tree, since hasLiderado is called on the
        // node without a null check.
        boolean temLiderado = ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO")).hasLiderado();

        resultJson.addProperty("IMEDIATO", ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato));
        resultJson.addProperty("POSSUILIDERADO", temLiderado);
        // CODLIDER is the caller's codUsuLider for every row, while NOMELIDER is still looked up
        // per row from TCSRUS.
        resultJson.addProperty("CODLIDER", codUsuLider);
        resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
        resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
        resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
        resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
        resultJson.addProperty("LOGIN", res.getString("LOGIN"));
        resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
        resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
        resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
        resultJson.addProperty("CODDEP", res.getString("CODDEP"));
        resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
        resultJson.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
        resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
        resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
        resultJson.addProperty("SEXO", res.getString("SEXO"));
        resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
        resultJson.addProperty("USAAVISOANOTRAB", res.getString("USAAVISOANOTRAB"));
        resultJson.addProperty("COMPLETAUMANO", res.getInt("COMPLETAUMANO"));
        resultJson.addProperty("TEMAVISO", "S".equals(res.getString("TEMAVISO")));
        if (res.getString("SALBASE") != null) {
          resultJson.addProperty("SALBASE", res.getString("SALBASE"));
        } else {
          resultJson.addProperty("SALBASE", "");
        }
        
        if(res.getString("EMAIL") != null){
            resultJson.addProperty("EMAIL", res.getString("EMAIL"));
        } else {
          resultJson.addProperty("EMAIL", "");
        }

        if(res.getString("REMUMINIMA") != null){
            resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
        } else {
          resultJson.addProperty("REMUMINIMA", "");
        } 

        resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(res.getDate("DTDEM")));
        result.add(resultJson);

      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", result, sqlProvider);

  }

  /**
   * Returns the user code of a leader linked with VINCULO 'S' to the given user, or an empty
   * string when there is none. With several leaders, only the first row returned is used.
   */
  private String getCodLider(JdbcWrapper jdbc, String codUsuLiderado) throws Exception {

    NativeSql sql = null;
    ResultSet res = null;

    try {
      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT CODUSU FROM TCSRUS WHERE CODUSUREL = :CODUSUREL AND VINCULO = 'S'");
      sql.setNamedParameter("CODUSUREL", codUsuLiderado);
      res = sql.executeQuery();

      if (!res.next()) {
        return "";
      }

      return res.getString("CODUSU");

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }


  }

  /**
   * Joins the employee names of all leaders linked with VINCULO 'S' to the given user, separated
   * by ' e '. Two leaders give 'NAME1 e NAME2', and none gives ''. A leader without a linked
   * employee drops out through the inner joins.
   */
  private String getNomeLider(JdbcWrapper jdbc, String codLiderado) throws Exception {

    NativeSql sql = null;
    ResultSet res = null;
    String nomeLider = "";


    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(" SELECT ");
      sql.appendSql(" FUN.NOMEFUNC AS NOMELIDER ");
      sql.appendSql(" FROM TCSRUS REL ");
      sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = REL.CODUSU ");
      sql.appendSql(" INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP");
      sql.appendSql(" WHERE REL.CODUSUREL = :CODUSU AND REL.VINCULO = 'S'");
      sql.setNamedParameter("CODUSU", codLiderado);
      res = sql.executeQuery();

      // The names are gathered into an array first, so the loop below knows the count and can skip
      // the separator after the last name.
      JsonArray result = new JsonArray();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("NOMELIDER", res.getString("NOMELIDER"));
        result.add(resultJson);
      }

      for (int i=0;i<result.size();i++) {
        nomeLider = nomeLider + result.get(i).getAsJsonObject().get("NOMELIDER").getAsString();
        if (i != result.size() - 1){
          nomeLider = nomeLider + " e ";
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }
      return nomeLider;
  }

  /**
   * Returns the distinct leader user codes of TCSRUS with VINCULO 'S' as a comma list such as
   * '3,8,15'. With none it returns an empty string, which getTodosFuncionarios replaces by '0.1'
   * when given it.
   */
  public String getCodUsuLideres(JdbcWrapper jdbc) throws Exception {

    StringBuilder codUsuLideresList = new StringBuilder();

    NativeSql sql = null;
    ResultSet res = null;


    try {
      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT DISTINCT (CODUSU) FROM TCSRUS " + "WHERE VINCULO = 'S'");
      res = sql.executeQuery();

      // A comma is appended only after next() confirms another row, so no trailing separator is
      // produced.
      boolean next = res.next();
      while (next) {
        codUsuLideresList.append(res.getString("CODUSU"));
        next = res.next();
        if (next) {
          codUsuLideresList.append(',');
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return codUsuLideresList.toString();
  }

  /**
   * Lists active companies with their settings and, unless ignoraTFPFUN is set, the number of
   * qualifying employees of each. Unless listAll is set, the list is narrowed to the leader's team
   * companies and to the user's permission groups.
   */
  public JsonArray getEmpresasAtivas(JdbcWrapper jdbc, boolean listAll, boolean ignoraTFPFUN) throws Exception {
    String validComps = "";
    NativeSql sql = null;
    ResultSet res = null;
    JsonArray result = new JsonArray();

    try {

      // The leader restriction is computed only when both flags are false. It yields an 'AND
      // TSI.CODEMP IN (...)' fragment or an empty string.
      if (!listAll && !ignoraTFPFUN) {
        validComps = getEmpresasOuDepsPorLider(jdbc, true);
      }

      boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);

      JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

      // User code 0 is refused with the registered PES_E00155 error.
      if (isSup) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00155", new Exception("Você não pertence ao DP."));
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, TFP.TIPLOTACAO, TFP.CODEMPLOTACAO, TFP.REFERENCIA, TSI.CODEMPMATRIZ, TFP.INAPTAPINEXIST ");

      // The employee count, the TFPFUN join, its filters and the QTDFUNC output all hang on
      // ignoraTFPFUN, so these four blocks must stay in step.
      if (!ignoraTFPFUN) {
        sql.appendSql(", COUNT(FUN.CODFUNC) AS QTDFUNC ");
      }

      sql.appendSql("FROM TSIEMP TSI ");
      sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");

      // The inner join drops companies without any employee passing the filters below, so such
      // companies do not appear with a zero count.
      if (!ignoraTFPFUN) {
        sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
      }

      sql.appendSql("WHERE TFP.ATIVO = 'S' ");

      if (!ignoraTFPFUN) {
        sql.appendSql(" AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");
      }

      // isSup is always false here, since that case threw above, so the condition depends only on
      // listAll and the group list.
      if (!listAll && !isSup && empresasGrupoDecisores.size() > 0) {
        sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

      }

      // The leader fragment sits between the WHERE conditions and GROUP BY and carries its own
      // leading AND.
      sql.appendSql(validComps);

      sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, TFP.TIPLOTACAO, TFP.CODEMPLOTACAO,  TFP.REFERENCIA, TSI.CODEMPMATRIZ, TFP.INAPTAPINEXIST ");
      sql.appendSql("ORDER BY TSI.CODEMP ");

      // CODUSU is bound unconditionally, but only the group clause uses it.
      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
        resultJson.addProperty("TIPLOTACAO", res.getString("TIPLOTACAO"));
        resultJson.addProperty("CODEMPLOTACAO", res.getString("CODEMPLOTACAO"));

        if (!ignoraTFPFUN) {
          resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));
        }

        // INSCRICAO is the company CGC formatted by StringUtils.formataCgcCpf.
        resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
        resultJson.addProperty("REFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
        resultJson.addProperty("CODEMPMATRIZ", res.getBigDecimal("CODEMPMATRIZ"));
        // INAPTAPINEXIST becomes a boolean, true for 'S' in either letter case.
        resultJson.addProperty("INAPTAPINEXIST", ("S".equalsIgnoreCase(res.getString("INAPTAPINEXIST"))));

        result.add(resultJson);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return result;
  }

  /**
   * Same company listing as getEmpresasAtivas with employees counted, but not narrowed for
   * leaders. The inner join with TFPBEN keeps only companies that have benefit rows.
   */
  public JsonArray loadEmpresasWithBeneficios(JdbcWrapper jdbc) throws Exception {
    NativeSql sql = null;
    ResultSet res = null;

    JsonArray result = new JsonArray();

    try {

      boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);

      JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

      if (isSup) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00155", new Exception("Você não pertence ao DP."));
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC ");

      sql.appendSql("FROM TSIEMP TSI ");
      sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
      sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
      sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODEMP = TFP.CODEMP ");

      sql.appendSql("WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");

      if (!isSup && empresasGrupoDecisores.size() > 0) {
        sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

      }

      sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
      sql.appendSql("ORDER BY TSI.CODEMP ");

      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

        resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));
        resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
        result.add(resultJson);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return result;
  }

  /**
   * Lists the TFPBEN benefits of one benefit table code, with event description and company name
   * resolved by subqueries.
   */
  public JsonArray getBeneficios(JdbcWrapper jdbc, BigDecimal codTbe) throws Exception {
    NativeSql sql = null;
    ResultSet res = null;

    JsonArray bens = new JsonArray();

    try {

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT BEN.CODTBE, BEN.CODBEN, BEN.DESCRICAO, BEN.VLRPARTEEMPRESA, BEN.CODEVENTO, BEN.CODEMP, ");
      sql.appendSql("(SELECT DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO = BEN.CODEVENTO) AS DESCREVENTO, ");
      sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = BEN.CODEMP) AS NOMEFANTASIA ");
      sql.appendSql("FROM TFPBEN BEN WHERE CODTBE=:CODTBE");

      sql.setNamedParameter("CODTBE", codTbe);

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject jo = new JsonObject();
        jo.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
        jo.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
        jo.addProperty("DESCRICAO", res.getString("DESCRICAO"));
        // getFloat returns a float, so a NULL company share becomes 0, and the value is held at
        // float precision.
        jo.addProperty("VLRPARTEEMPRESA", res.getFloat("VLRPARTEEMPRESA"));
        jo.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
        jo.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
        jo.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
        jo.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
        bens.add(jo);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return bens;
  }

    /*
	 * Metodo para obter Funcionarios da empresa, desabilitados os demitidos
	 */
	public JsonObject getFuncionarios(JdbcWrapper jdbc, BigDecimal codEmp, JsonObject jsonInfo) throws Exception {
		
		// jsonInfo is applied through the provider, which is returned with the rows so the caller
		// can reuse it.
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
				.setJsonInfo(jsonInfo)
				.useAsSubSelect()
				.setOracle(jdbc.isOracle())
				.build();
		
		StringBuilder _sql_ = new StringBuilder();
		
		_sql_.append("SELECT FUNC.CODEMP, FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.SEXO, FUNC.DTNASC, FUNC.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUNC.CODDEP, ");
		// DEPENDENTES counts the employee's TFPDPD rows through a correlated subquery.
		_sql_.append("(SELECT COUNT(*) FROM TFPDPD DPD WHERE DPD.CODEMP=FUNC.CODEMP AND DPD.CODFUNC=FUNC.CODFUNC) AS DEPENDENTES ");
		_sql_.append("FROM TFPFUN FUNC ");
		_sql_.append("INNER JOIN TFPDEP DEPT ON FUNC.CODDEP = DEPT.CODDEP ");
		_sql_.append("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
		_sql_.append("WHERE FUNC.CODEMP=:CODEMP AND FUNC.SITUACAO = 1 AND FUNC.VINCULO <> 99 ");
		
		sqlProvider.setSqlStatement(_sql_.toString());		
		sqlProvider.setNamedParameter("CODEMP", codEmp);
        
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray funcs = new JsonArray();
		
		SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				
				json.addProperty("SEXO", res.getString("SEXO"));
				
				// A missing birth date is shown as '-'. DTADM has no such fallback and must be
				// filled.
				if(res.getDate("DTNASC") != null) {
					json.addProperty("DTNASC", dateF.format(res.getDate("DTNASC")));
				} else {
					json.addProperty("DTNASC", "-");
				}
				
				json.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
				
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				
				json.addProperty("DEPENDENTES", res.getInt("DEPENDENTES"));
				
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				
				funcs.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return FolhaReturnObject.createSuccessReturnObject("FUNCS", funcs, sqlProvider);
	}
	
	/**
	 * Maps each TFPDPD dependant of the employee to a JSON object whose keys mix camelCase names
	 * with column names. Some columns are emitted twice: CONVENIO as convenio and isConvenio,
	 * SALFAM as salFam and isSalFam, PENSIONISTA as pensionista and PENSIONISTA.
	 */
	public JsonArray getDependentes(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("DPD.* ");
			sql.appendSql("FROM TFPDPD DPD WHERE DPD.CODFUNC=:CODFUNC AND DPD.CODEMP=:CODEMP");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				
				// The limit dates are optional and become JSON null, while dtNasc is passed
				// straight to formataDDMMYYYY.
				String dtLimitIrf = res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
				String dtLimitSalFam = res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));
				
				json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
				json.addProperty("cpf", res.getString("CPF"));
				json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
				json.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("sexo", res.getString("SEXO"));
				json.addProperty("dependIRF", res.getString("DEPENDIRF"));
				json.addProperty("nomeMae", res.getString("NOMEMAE"));
				json.addProperty("convenio", res.getString("CONVENIO"));
				json.addProperty("isConvenio", res.getString("CONVENIO"));
				json.addProperty("salFam", res.getString("SALFAM"));
				json.addProperty("isSalFam", res.getString("SALFAM"));
				json.addProperty("pensionista", res.getString("PENSIONISTA"));
				json.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));
				// pensionistaType is the boolean form of PENSIONISTA, true only for 'S'.
				json.addProperty("pensionistaType", "S".equals(res.getString("PENSIONISTA")));
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
				json.addProperty("semAtestado", res.getString("SEMATESTADO"));
				json.addProperty("dtLimitIRF", dtLimitIrf);
				json.addProperty("dtLimitSalFam", dtLimitSalFam);
				json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
				
				// equals is called on the column values, so SALFAM and DEPENDIRF must be non-NULL.
				// enabled is true when either one is 'S'.
				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");
				
				json.addProperty("enabled", salFam || dpdIRF);
				json.addProperty("incapazTrab", res.getString("INCTRAB"));
				json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
				json.addProperty("adotivo", res.getString("ADOTIVO"));
				json.addProperty("decnascvivo", res.getString("DNV"));
				json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
				json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
				json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
				json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
				json.addProperty("codFuncPens", res.getBigDecimal("CODFUNCPENS"));
				
				json.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
				json.addProperty("CODCID", res.getBigDecimal("CODCID"));
				json.addProperty("NROREG", res.getString("NROREG"));
				json.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
				json.addProperty("NROFOLHAREG", res.getBigDecimal("NROFOLHAREG"));
				json.addProperty("MOTIVOINICIO", res.getBigDecimal("MOTIVOINICIO"));
				json.addProperty("MOTIVOFIM", res.getBigDecimal("MOTIVOFIM"));
				json.addProperty("DTINICDEPEND", res.getDate("DTINICDEPEND") == null 
						? null 
				          : TimeUtils.formataDDMMYYYY(res.getDate("DTINICDEPEND")));
				json.addProperty("DTFIMDEPEND", res.getDate("DTFIMDEPEND") == null 
						 ? null 
						  : TimeUtils.formataDDMMYYYY(res.getDate("DTFIMDEPEND")));
				json.addProperty("CARTORIO", res.getString("CARTORIO"));
				json.addProperty("TIPOPENSAO", res.getString("TIPOPENSAO"));
				json.addProperty("ISAUXCRE", res.getString("AUXCRE"));
				json.addProperty("DTLIMAUXCRE", res.getDate("DTLIMAUXCRE") == null 
						 ? null 
						  : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMAUXCRE")));
				json.addProperty("SEMATESTCRECHE", res.getString("SEMATESTCRECHE"));
				
				result.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}
	
	/**
	 * Lists departments whose ATIVO and ANALITICO are both 'S', as CODDEP/DESCRDEP pairs, with no
	 * company filter.
	 */
	public JsonArray transLoadDepartamentosDestino(JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT * FROM TFPDEP WHERE ATIVO = 'S' AND ANALITICO = 'S'");
			
			res = sql.executeQuery();

			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
	
	/**
	 * Lists departments whose ANALITICO is 'S'. Unless listAll is set, they are narrowed to the
	 * departments of the logged leader's team through getEmpresasOuDepsPorLider.
	 */
	public JsonArray admLoadDepartamentos(JdbcWrapper jdbc, BigDecimal codEmp, boolean listAll) throws Exception {
		JsonArray result = new JsonArray();
		
		String validDeps = "";
		
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			if(!listAll) validDeps = getEmpresasOuDepsPorLider(jdbc, false);
			
			sql.appendSql("SELECT DISTINCT DEP.CODDEP, DEP.DESCRDEP ");
			sql.appendSql("FROM TFPDEP DEP ");
			sql.appendSql("WHERE DEP.ANALITICO ='S' ");
			
			// validDeps is either empty or already starts with its own "AND"
			sql.appendSql(validDeps);
			
			sql.appendSql("GROUP BY DEP.CODDEP, DEP.DESCRDEP");
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
	/**
	 * Builds the SQL fragment limiting company or department lists to the logged leader's team.
	 * Only for a user that ProcessoManager reports as not isDP and as isLeader, it collects the
	 * subordinates from the hierarchy tree and queries their companies, or their employees'
	 * departments. It returns 'AND TSI.CODEMP IN (...)' or 'AND DEP.CODDEP IN (...)', and an empty
	 * string in any other case or when nothing is found.
	 */
	private String getEmpresasOuDepsPorLider(JdbcWrapper jdbc, boolean isEmp) throws Exception {
		String validData = "";
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			if(!ProcessoManager.isDP(jdbc) && ProcessoManager.isLeader(jdbc)) {
				String leaderUsus = "";
				sql = new NativeSql(jdbc);
				int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();
				ArrayList<UsuarioNode> AllLiderados = new ArrayList<>();
				// getAllLiderados fills AllLiderados from the logged user's node in the shared
				// tree.
				ReportaParaHierarquia.Singleton().getUsuariosArvore().get(codUsu).getAllLiderados(AllLiderados);
				
	            for (UsuarioNode node : AllLiderados) {
	            	// Subordinates 4, 9 and 12 give the user list '4,9,12'.
	            	if(!leaderUsus.equals("")) leaderUsus += ",";
	            	leaderUsus += node.getCodUsu();
				}
				
	            if(isEmp) {
	            	sql.appendSql("SELECT DISTINCT CODEMP AS DATA FROM TSIUSU WHERE CODUSU IN (" + leaderUsus + ") AND CODEMP IS NOT NULL");
	            }else {
	        		sql.appendSql("SELECT DISTINCT FUN.CODDEP AS DATA FROM TSIUSU USU INNER JOIN TFPFUN FUN ");
	            	sql.appendSql("ON FUN.CODEMP=USU.CODEMP AND FUN.CODFUNC=USU.CODFUNC ");
	            	sql.appendSql("WHERE USU.CODUSU IN (" + leaderUsus + ") ");
	            }
				res = sql.executeQuery();
				while(res.next()) {
					if(!validData.equals(""))validData += ",";
					validData += res.getString("DATA");
				}
	            
	            // For example, companies 1 and 3 give 'AND TSI.CODEMP IN (1,3)'. The fragment
	            // starts with AND because callers append it after existing WHERE conditions.
	            if(!validData.equals("")) {
	            	if(isEmp) validData = "AND TSI.CODEMP IN (" + validData + ")" ;
	            	else validData = "AND DEP.CODDEP IN (" + validData + ")" ;
	            }
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return validData;
	}
	
	/**
	 * Lists TFPHIS occurrence types, with reason descriptions from TFPMTA and from TFPAFA entries
	 * of table type 'C'. ehAfastamento true selects rows whose AFASTAMENTO is anything but 'N';
	 * false selects exactly 'N'.
	 */
	public JsonArray getTiposAfastamento(JdbcWrapper jdbc, boolean ehAfastamento) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			// TRIM removes surrounding spaces from the stored reason code before it is returned.
			sql.appendSql("SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TRIM(CODMOTAFAST) AS CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
			sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
			sql.appendSql("(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
			sql.appendSql("FROM TFPHIS HIS WHERE ");
			// A NULL AFASTAMENTO satisfies neither comparison, so such rows appear in neither
			// list.
			if(ehAfastamento)
				sql.appendSql(" AFASTAMENTO <> 'N' ");
			else
				sql.appendSql(" AFASTAMENTO = 'N' ");
			
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
				
				json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
				json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
				json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
				
				json.addProperty("DESCESOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL")));
				json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));
				result.add(json);					
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		return result;
	}
	
	/**
	 * Returns the entries of funcs that have at least one TFPFBE row, keeping the caller's own
	 * JSON objects in the query's row order. An empty funcs array runs the query without WHERE,
	 * but matches nothing against the empty input, so the result is empty.
	 */
	public JsonArray hasBenefits(JdbcWrapper jdbc, JsonArray funcs) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT CODEMP, CODFUNC FROM TFPFBE\r\n");
			
			boolean aux = false;
			
			if(funcs.size() > 0)
				sql.appendSql("WHERE\r\n");
			
			for (JsonElement jsonE : funcs) {
				JsonObject json = jsonE.getAsJsonObject();

				// getAsBigDecimal turns both codes into numbers before they are spliced into the
				// SQL text, so a non-numeric code throws here.
				BigDecimal codEmp = json.get("CODEMP").getAsBigDecimal();
				BigDecimal codFun = json.get("CODFUNC").getAsBigDecimal();
				
				if(aux)sql.appendSql("OR ");
				
				// One condition per employee, joined by OR: two entries give (CODFUNC=5 AND
				// CODEMP=1) OR (CODFUNC=9 AND CODEMP=1).
				sql.appendSql("(CODFUNC=" + codFun + " AND CODEMP=" + codEmp + ")\r\n");
				
				aux = true;
			}
			
			sql.appendSql("\r\nGROUP BY CODEMP, CODFUNC");
			
			res = sql.executeQuery();
			while(res.next()) {
				BigDecimal codEmp = res.getBigDecimal("CODEMP");
				BigDecimal codFun = res.getBigDecimal("CODFUNC");
				
				for (JsonElement jsonE : funcs) {
					JsonObject json = jsonE.getAsJsonObject();

					BigDecimal fcodEmp = json.get("CODEMP").getAsBigDecimal();
					BigDecimal fcodFun = json.get("CODFUNC").getAsBigDecimal();
					
					if(fcodEmp.equals(codEmp) && fcodFun.equals(codFun)) {
						result.add(json);
						// The break stops at the first match, so each result row adds at most one
						// entry.
						break;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
    /**
     * Starts from RequestHelper's status text for the request. When the status code sid is 2 or
     * more, the text is replaced by the latest timeline comment written with no user (CODUSU
     * NULL), if such a comment exists.
     */
    private String getRequestViewStatus(JdbcWrapper jdbc, int sid, BigDecimal reqId, 
  		  ProcessoManager.RequestType type, BigDecimal timelineId) throws Exception{
    	String status = new RequestHelper(jdbc).getRequestStatusText(reqId);
  	  
    	NativeSql sql = null;
  	  ResultSet res = null;
  	  try {
		if(sid >= 2 ) {
			  sql = new NativeSql(jdbc);
			  // The comment picked is the one with the highest ID among the user-less comments of
			  // that timeline.
			  sql.appendSql("SELECT * FROM TFPCOMMENT WHERE IDTIMELINE=:ID AND ID=(SELECT MAX(ID) FROM TFPCOMMENT WHERE IDTIMELINE=:ID AND CODUSU IS NULL)");
			  sql.setNamedParameter("ID", timelineId);
			  res = sql.executeQuery();
			  
			  if(res.next()) {
				  status = res.getString("TEXTO");
			  }		  
		  }
  	  } catch (Exception e) {
		e.printStackTrace();
		throw e;
  	  }finally {
		closeStatements(sql, res);
	  }
  	  
  	  return status;
    }
	/**
	 * Identifies who made the request: the TSIUSU user stored on TFPREQ, named from the linked
	 * employee when the user has one. If no user joins, it falls back to the request's own
	 * employee and reports CODUSU 0. Returns an empty object when neither lookup finds a row.
	 */
	private JsonObject getRequisitante(JdbcWrapper jdbc, BigDecimal reqId) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		JsonObject req = new JsonObject();

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT USU.CODUSU, USU.NOMEUSU AS NOMETSIUSU, USU.CODFUNC, USU.CODEMP, ");
			sql.appendSql("(CASE ");
			sql.appendSql(
					"  WHEN USU.CODFUNC IS NOT NULL THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC=USU.CODFUNC AND FUN.CODEMP=USU.CODEMP) ");
			sql.appendSql("  ELSE USU.NOMEUSU END");
			sql.appendSql(") AS NOMEUSU ");
			sql.appendSql("FROM TSIUSU USU INNER JOIN TFPREQ REQ ");
			sql.appendSql("ON REQ.CODUSU=USU.CODUSU WHERE REQ.ID=:REQID");
			sql.setNamedParameter("REQID", reqId);
			res = sql.executeQuery();

			if (!res.next()) {

				// No user linked to the request: fall back to the request's employee
				sql.resetSqlBuf();
				sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC FROM TFPFUN FUN ");
				sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.CODEMP = FUN.CODEMP AND REQ.CODFUNC = FUN.CODFUNC ");
				sql.appendSql("WHERE REQ.ID=:REQID ");

				res.close();
				res = sql.executeQuery();

				if (res.next()) {
					req.addProperty("NOMETSIUSU", res.getString("NOMEFUNC"));
					req.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
					// CODUSU 0 marks that the requester came from the employee fallback, not from
					// a user account.
					req.addProperty("CODUSU", 0);
					req.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					req.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				}
			} else {
				req.addProperty("NOMETSIUSU", res.getString("NOMETSIUSU"));
				req.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
				req.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
				req.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				req.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return req;
	}

	/**
	 * Assembles the request view: TFPREQ dates, note and attachment flag, the employee name when
	 * company and employee are set, the status code and timeline ID, the display status, whether
	 * the logged user may act, and the requester under madeBy.
	 */
	public JsonObject getRequestViewInfo(JdbcWrapper jdbc, BigDecimal reqId, ProcessoManager.RequestType type) throws Exception {
		RequestHelper helper = new RequestHelper(jdbc);
		JsonObject data = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(
					"SELECT REQ.*, (SELECT COUNT(*) FROM TFPANX ANX WHERE ANX.REQID=REQ.ID) AS ANEXOS FROM TFPREQ REQ WHERE ID=:ID ");
			sql.setNamedParameter("ID", reqId);
			res = sql.executeQuery();

			// next() is not checked, so the request must exist; reading columns without a current
			// row throws SQLException.
			res.next();

			// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form rather than
			// dd/MM/yyyy, and both dates must be non-NULL.
			data.addProperty("DTCRIACAO", res.getTimestamp("DTCRIACAO").toString());
			data.addProperty("DHALTER", res.getTimestamp("DHALTER").toString());
			data.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
			data.addProperty("hasAnexos", res.getInt("ANEXOS") != 0);

			BigDecimal codFunc = res.getBigDecimal("CODFUNC");
			BigDecimal codEmp = res.getBigDecimal("CODEMP");

			data.addProperty("CODFUNC", codFunc);
			data.addProperty("CODEMP", codEmp);

			// The first statement and result set are released here because both variables are
			// reassigned for the name query.
			NativeSql.releaseResources(sql);
			res.close();

			if (codEmp != null && codFunc != null) {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();
				res.next();
				data.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				data.addProperty("CODEMP", codEmp);
				data.addProperty("CODFUNC", codFunc);
			}

			int status = helper.getRequestStatus(reqId);
			BigDecimal timelineId = helper.getTimelineId(reqId);
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			data.addProperty("TIMELINEID", timelineId);
			data.addProperty("STATUSID", status);
			// The status code read just above is passed on; from 2 upwards the text may be
			// replaced by the last user-less comment.
			data.addProperty("STATUS", getRequestViewStatus(jdbc, status, reqId, type, timelineId));
			data.addProperty("takeAction", helper.canTakeAction(reqId, codUsu));
			data.add("madeBy", getRequisitante(jdbc, reqId));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return data;
	}

	/**
	 * Lists employees of all companies that have at least one TFPFBE benefit row, through a
	 * provider that carries jsonInfo and is returned with the rows.
	 */
	public JsonObject loadFuncsBeneficioAsDP(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
				.useAsSubSelect().setOracle(jdbc.isOracle()).build();

		try {

			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ( ");
			query.append("    SELECT  FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.DTNASC, ");
			query.append("            FUN.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUN.CODDEP, EMP.NOMEFANTASIA, ");
			query.append(
					"    (SELECT COUNT(*) FROM TFPFBE FBE WHERE FUN.CODEMP=FBE.CODEMP AND FUN.CODFUNC=FBE.CODFUNC) AS QTDBEN ");
			query.append("    FROM TFPFUN FUN ");
			query.append("    INNER JOIN TFPDEP DEPT ON FUN.CODDEP = DEPT.CODDEP ");
			query.append("    INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
			query.append("    INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
			// The outer SELECT over the derived table exists because the QTDBEN alias cannot be
			// used in the WHERE of the SELECT that defines it.
			query.append(") A1 WHERE QTDBEN >= 1 ");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray list = new JsonArray();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM")));
				json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTNASC")));
				json.addProperty("QTDBEN", res.getInt("QTDBEN"));

				list.add(json);
			}

			return FolhaReturnObject.createSuccessReturnObject("result", list, sqlProvider);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Lists one employee's benefits with benefit and event descriptions. The inner joins drop any
	 * TFPFBE row whose benefit or event is missing. The result is wrapped under beneficios without
	 * a provider.
	 */
	public JsonObject getBeneficiosFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FBE.*, BEN.DESCRICAO, EVE.DESCREVENTO FROM TFPFBE FBE ");
			sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN=FBE.CODBEN ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON BEN.CODEVENTO=EVE.CODEVENTO ");
			sql.appendSql("WHERE FBE.CODEMP=:CODEMP AND FBE.CODFUNC=:CODFUNC ");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();
			JsonArray list = new JsonArray();

			while (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
				json.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
				json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
				list.add(json);
			}

			return FolhaReturnObject.createSuccessReturnObject("beneficios", list);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Creates a benefit request for one employee: a TFPREQBEN row, then optional TFPREQBENDPD
	 * dependant rows and TFPREQBENVALE line rows, all keyed by the new TFPREQBEN ID. Returns null
	 * without writing when haveRequest finds an open benefit request for the employee matching the
	 * criteria built from codTbe and codBen.
	 */
	public RequestHelper.RequestData iniciaBeneficio(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		JsonObject benData = requestBody.getAsJsonObject("BENEFICIO");

		BigDecimal codEmp = requestBody.getAsJsonObject("EMPRESA").get("CODEMP").getAsBigDecimal();
		BigDecimal codFunc = benData.getAsJsonObject("selFunc").get("CODFUNC").getAsBigDecimal();
		BigDecimal codTbe = benData.getAsJsonObject("selBeneficio").get("CODTBE").getAsBigDecimal();
		BigDecimal codBen = benData.getAsJsonObject("selBeneficio").get("CODBEN").getAsBigDecimal();

		RequestHelper.RequestCriteria requestCriteria = helper.getCriteriaBen(codTbe, codBen,
				ProcessoManager.RequestType.Beneficio);

		if (helper.haveRequest(ProcessoManager.RequestType.Beneficio, codFunc, codEmp, requestCriteria)) {
			return null;
		}

		NativeSql sql = null;
		ResultSet res = null;
		// The initial 1 is overwritten by getNewId before any insert.
		BigDecimal reqBen = BigDecimal.ONE;

		try {

			// Uses the two-argument getNewId, MAX(ID)+1 over TFPREQBEN.
			reqBen = getNewId(jdbc, "TFPREQBEN");

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, ID)");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :ID)");

			sql.setNamedParameter("CODTBE", codTbe);
			sql.setNamedParameter("CODBEN", codBen);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ID", reqBen);

			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00165",
						new Exception("Erro ao salvar requisição"));
			}

			if (requestBody.has("DEPENDENTES") && requestBody.getAsJsonArray("DEPENDENTES").size() > 0) {
				// The first statement is released and a reusable one is prepared once for all
				// dependants. cleanParameters clears the previous dependant's values on each pass.
				NativeSql.releaseResources(sql);

				sql = new NativeSql(jdbc);
				sql.setReuseStatements(true);

				sql.appendSql("INSERT INTO TFPREQBENDPD (CPF, DTNASC, GRAUPARENT, NOME, REQBENID, SEQUENCIA, ID)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:CPF, :DTNASC, :GRAUPARENT, :NOME, :REQBENID, :SEQUENCIA, :ID)");

				JsonArray deps = requestBody.getAsJsonArray("DEPENDENTES");

				for (JsonElement jsonElement : deps) {

					JsonObject json = jsonElement.getAsJsonObject();
					sql.cleanParameters();

					// dtNasc is text parsed by TimeUtils.toDate into the millisecond value that
					// the java.sql.Date constructor takes.
					Date dtNasc = new Date(TimeUtils.toDate(JsonUtils.getString(json, "dtNasc")));
					BigDecimal sequencia = JsonUtils.getBigDecimal(json, "sequencia");

					sql.setNamedParameter("CPF", JsonUtils.getString(json, "cpf"));
					sql.setNamedParameter("DTNASC", dtNasc);
					sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(json, "grauParent"));
					sql.setNamedParameter("NOME", JsonUtils.getString(json, "name"));
					sql.setNamedParameter("REQBENID", reqBen);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					// Each dependant takes MAX(ID)+1 just before its own insert, so IDs rise by
					// one per row: after an existing maximum of 20, three dependants get 21, 22
					// and 23.
					sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBENDPD"));

					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00166",
								new Exception("Erro ao inserir dependente " + JsonUtils.getString(json, "name")));
					}

				}
			}

			if (benData.has("linhasVinculo") && JsonUtils.getJsonArray(benData, "linhasVinculo").size() > 0) {

				// The reference date and the working-days flag are read once and applied to every
				// line.
				Timestamp referencia = JsonUtils.getTimestamp(benData, "dataRefVinculoVale");
				String consideraDiasUteis = JsonUtils.getString(benData, "consideraDiasUteis");

				NativeSql.releaseResources(sql);
				sql = new NativeSql(jdbc);
				sql.setReuseStatements(true);

				sql.appendSql(
						"INSERT INTO TFPREQBENVALE (ID, REQBENID, CODLINHA, VLRTARIFA, REFERENCIA, QTDDIAS, PASSESDIA, TIPOVALE)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:ID, :REQBENID, :CODLINHA, :VLRTARIFA, :REFERENCIA, :QTDDIAS, :PASSESDIA, :TIPOVALE)");

				JsonArray valesArray = JsonUtils.getJsonArray(benData, "linhasVinculo");

				for (JsonElement je : valesArray) {
					JsonObject json = je.getAsJsonObject();
					sql.cleanParameters();

					sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBENVALE"));
					sql.setNamedParameter("REQBENID", reqBen);
					sql.setNamedParameter("CODLINHA", JsonUtils.getBigDecimal(json, "CODLINHA"));
					sql.setNamedParameter("VLRTARIFA", JsonUtils.getBigDecimal(json, "VLRTARIFA"));
					sql.setNamedParameter("REFERENCIA", referencia);
					// QTDDIAS is taken from the line only when consideraDiasUteis is 'S';
					// otherwise 0 is stored.
					sql.setNamedParameter("QTDDIAS", "S".equals(consideraDiasUteis) ? JsonUtils.getBigDecimal(json, "QTDDIAS") : BigDecimal.ZERO);
					sql.setNamedParameter("PASSESDIA", JsonUtils.getBigDecimal(json, "PASSESDIA"));
					sql.setNamedParameter("TIPOVALE", JsonUtils.getString(json, "TIPO"));

					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00166",
								new Exception("Erro ao inserir dependente " + JsonUtils.getString(json, "name")));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// DBUtils.closeConnections releases the result set and statement in place of
			// closeStatements.
			DBUtils.closeConnections(res, sql);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, reqBen, ProcessoManager.RequestType.Beneficio);
	}

	/**
	 * Returns null for a missing key or a JSON null, so the column is written as NULL rather than
	 * 0. A non-numeric value throws from getAsFloat.
	 */
	private Float getFloat(JsonObject json, String key) {
		if (json.get(key) != null && !json.get(key).isJsonNull())
			return json.get(key).getAsFloat();
		return null;
	}

    /**
     * Stores a dependants-change request as TFPREQDPD rows, one per dependant to add (action C),
     * update (U) or delete (D), all under one new ID. Returns that ID with the employee.
     */
    public RequestHelper.RequestData iniciaAddDepend(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
        JsonObject json;
        BigDecimal codFunc = requestBody.get("CODFUNC").getAsBigDecimal();
        BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
        
        JsonObject deps = requestBody.getAsJsonObject("DEPENDENTES");
        JsonArray add = deps.getAsJsonArray("add");
        JsonArray updates = deps.getAsJsonArray("updates");
        JsonArray delete = deps.getAsJsonArray("delete");
        
        List<JsonObject> dpds = new ArrayList<>();
        
        // Each array is optional: getAsJsonArray returns null when the key is absent, hence the
        // null checks.
        if (add != null && !add.isJsonNull() && add.size() > 0) {
            for (JsonElement jsonE : add) {
                json = jsonE.getAsJsonObject();
                json.addProperty("action", "C");
                dpds.add(json);
            }
            // verificaCPFDependente sees only the added dependants, because it runs before updates
            // and deletes are appended to the list.
            RequestHelper.verificaCPFDependente(jdbc, dpds, codEmp);
        }
        
        if (updates != null && !updates.isJsonNull() && updates.size() > 0) {
            for (JsonElement jsonE : updates) {
                json = jsonE.getAsJsonObject();
                json.addProperty("action", "U");
                dpds.add(json);
            }
        }
        
        if (delete != null && !delete.isJsonNull() && delete.size() > 0) {
            for (JsonElement jsonE : delete) {
                json = jsonE.getAsJsonObject();
                json.addProperty("action", "D");
                dpds.add(json);
            }
        }
        
        BigDecimal id = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            //Geração de ID
            sql.appendSql("SELECT MAX(ID) AS MAXID FROM TFPREQDPD");
            res = sql.executeQuery();
            
            if (res.next())
                id = res.getBigDecimal("MAXID");
            if (id == null)
                id = BigDecimal.ZERO;
            // With an existing maximum of 41 the ID is 42; an empty table gives 1.
            id = id.add(BigDecimal.ONE);
            
            res.close();
            sql.resetSqlBuf();
            
            //Inserção das informações na tabela TFPREQDPD
            sql.appendSql(" INSERT INTO TFPREQDPD (ID, CODEMP, CODFUNC, NOME, GRAUPARENT, DTNASC, SEXO, CPF, DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, DNV, ADOTIVO, NACIONALIDADE, INCTRAB, REPSALPENSIONISTA, PERCHOMOLOGNET, PERCHNETFGTS, PERCREPASSEPENSIONISTA, ACTION, SEQUENCIA, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR, CODFUNCPENS, SEMATESTADO, ");
            sql.appendSql(" TIPOPENSAO, CODPARC, CODCID, CARTORIO, NROREG, NROLIVROREG, NROFOLHAREG, DTINICDEPEND, DTFIMDEPEND, MOTIVOINICIO, MOTIVOFIM, ");
            sql.appendSql(" AUXCRE, DTLIMAUXCRE, SEMATESTCRECHE)");
            sql.appendSql(" VALUES ");
            sql.appendSql(" (:ID, :CODEMP, :CODFUNC, :NOME, :GRAUPARENT, :DTNASC, :SEXO, :CPF, :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :DNV, :ADOTIVO, :NACIONALIDADE, :INCTRAB, :REPSALPENSIONISTA, :PERCHOMOLOGNET, :PERCHNETFGTS, :PERCREPASSEPENSIONISTA, :ACTION, :SEQUENCIA, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR, :CODFUNCPENS, :SEMATESTADO, ");
            sql.appendSql(" :TIPOPENSAO, :CODPARC, :CODCID, :CARTORIO, :NROREG, :NROLIVROREG, :NROFOLHAREG, :DTINICDEPEND, :DTFIMDEPEND, :MOTIVOINICIO, :MOTIVOFIM,");
            sql.appendSql(" :AUXCRE, :DTLIMAUXCRE, :SEMATESTCRECHE) ");
            sql.setReuseStatements(true);
        
            for (JsonObject depJson : dpds) {
                sql.cleanParameters();
                
                // All rows of this request share the same ID and differ by ACTION and SEQUENCIA.
                sql.setNamedParameter("ID", id);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("NOME", JsonUtils.getString(depJson, "name"));
                sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(depJson, "grauParent"));
                sql.setNamedParameter("DTNASC", FolhaDateUtils.resetFullTime(JsonUtils.getTimestamp(depJson, "dtNasc")));
                sql.setNamedParameter("SEXO", JsonUtils.getString(depJson, "sexo"));
                sql.setNamedParameter("CPF", JsonUtils.getString(depJson, "cpf"));
                // Boolean JSON flags are stored as 'S' or 'N'.
                sql.setNamedParameter("DEPENDIRF", (JsonUtils.getBoolean(depJson, "isDependIRF") ? "S" : "N"));
                sql.setNamedParameter("NOMEMAE", JsonUtils.getString(depJson, "nomeMae"));
                sql.setNamedParameter("CONVENIO", (JsonUtils.getBoolean(depJson, "isConvenio") ? "S" : "N"));
                sql.setNamedParameter("SALFAM", (JsonUtils.getBoolean(depJson, "isSalFam") ? "S" : "N"));
                sql.setNamedParameter("PENSIONISTA", (JsonUtils.getBoolean(depJson, "PENSIONISTA") ? "S" : "N"));
                sql.setNamedParameter("PERCPENSAO", getFloat(depJson, "percPensao"));
                sql.setNamedParameter("VLRPENSAO", getFloat(depJson, "vlrPensao"));
                sql.setNamedParameter("PERCHOMOLOGNET", getFloat(depJson, "percentHomologNet"));
                sql.setNamedParameter("PERCHNETFGTS", getFloat(depJson, "percentHomologNetFGTS"));
                sql.setNamedParameter("PERCREPASSEPENSIONISTA", getFloat(depJson, "percentRepasse"));
                sql.setNamedParameter("DNV", JsonUtils.getString(depJson, "decnascvivo"));
                sql.setNamedParameter("IDADEESCOLAR", (JsonUtils.getBoolean(depJson, "idadeEscolar") ? "S" : "N"));
                Timestamp DTLIMSALFAM = JsonUtils.getTimestamp(depJson, "dtLimitSalFam");
                sql.setNamedParameter("DTLIMSALFAM", (DTLIMSALFAM != null) ? FolhaDateUtils.resetFullTime(DTLIMSALFAM) : null);
                Timestamp DTLIMIRF = JsonUtils.getTimestamp(depJson, "dtLimitIRF");
                sql.setNamedParameter("DTLIMIRF", (DTLIMIRF != null) ? FolhaDateUtils.resetFullTime(DTLIMIRF) : null);
                sql.setNamedParameter("CODFUNCPENS", JsonUtils.getBigDecimal(depJson, "codFuncPens"));
                
                // semAtestado is honoured only when isSalFam is true; otherwise it is forced to
                // 'N'.
                String semAtestado = "N";
                
                if (JsonUtils.getBoolean(depJson, "isSalFam"))
                    semAtestado = (JsonUtils.getBoolean(depJson, "semAtestado") ? "S" : "N");
                
                sql.setNamedParameter("SEMATESTADO", semAtestado);
                
                // Nationality codes below 10 are replaced by 10: 15 stays 15, while 3 becomes 10.
                if (JsonUtils.getInt(depJson, "depNacionalidade") >= 10) {
                    sql.setNamedParameter("NACIONALIDADE", Integer.valueOf(JsonUtils.getInt(depJson, "depNacionalidade")));
                } else {
                    sql.setNamedParameter("NACIONALIDADE", Integer.valueOf(10));
                }
                
                if (JsonUtils.getBoolean(depJson, "incapazTrab")) {
                    sql.setNamedParameter("INCTRAB", "S");
                }
                else {
                    sql.setNamedParameter("INCTRAB", "N");
                }
                
                if (JsonUtils.getBoolean(depJson, "repasseSalFam")) {
                    sql.setNamedParameter("REPSALPENSIONISTA", "S");
                }
                else {
                    sql.setNamedParameter("REPSALPENSIONISTA", "N");
                }
                
                if (JsonUtils.getBoolean(depJson, "adotivo")) {
                    sql.setNamedParameter("ADOTIVO", "S");
                }
                else
                    sql.setNamedParameter("ADOTIVO", "N");
                
                sql.setNamedParameter("ACTION", JsonUtils.getString(depJson, "action"));
                sql.setNamedParameter("SEQUENCIA", Integer.valueOf(JsonUtils.getInt(depJson, "sequencia")));
                
                // Each optional registry field is bound as NULL when its key is missing or JSON
                // null, checked before JsonUtils is called.
                if (!depJson.has("CODCID") || depJson.get("CODCID").isJsonNull()) {
                    sql.setNamedParameter("CODCID", null);
                } else {
                    sql.setNamedParameter("CODCID", JsonUtils.getBigDecimal(depJson, "CODCID"));
                }
                if (!depJson.has("CARTORIO") || depJson.get("CARTORIO").isJsonNull()) {
                    sql.setNamedParameter("CARTORIO", null);
                } else {
                    sql.setNamedParameter("CARTORIO", JsonUtils.getString(depJson, "CARTORIO"));
                }
                if (!depJson.has("NROREG") || depJson.get("NROREG").isJsonNull()) {
                    sql.setNamedParameter("NROREG", null);
                } else {
                    sql.setNamedParameter("NROREG", JsonUtils.getString(depJson, "NROREG"));
                }
                if (!depJson.has("NROLIVROREG") || depJson.get("NROLIVROREG").isJsonNull()) {
                    sql.setNamedParameter("NROLIVROREG", null);
                } else {
                    sql.setNamedParameter("NROLIVROREG", JsonUtils.getString(depJson, "NROLIVROREG"));
                }
                if (!depJson.has("NROFOLHAREG") || depJson.get("NROFOLHAREG").isJsonNull()) {
                    sql.setNamedParameter("NROFOLHAREG", null);
                } else {
                	sql.setNamedParameter("NROFOLHAREG", JsonUtils.getBigDecimal(depJson, "NROFOLHAREG"));
                }
                if (!depJson.has("DTINICDEPEND") || depJson.get("DTINICDEPEND").isJsonNull()) {
                    sql.setNamedParameter("DTINICDEPEND", null);
                } else {
                    Timestamp DTINICDEPEND = JsonUtils.getTimestamp(depJson, "DTINICDEPEND");
                    sql.setNamedParameter("DTINICDEPEND", (DTINICDEPEND != null) ? FolhaDateUtils.resetFullTime(DTINICDEPEND) : null);
                }
                if (!depJson.has("DTFIMDEPEND") || depJson.get("DTFIMDEPEND").isJsonNull()) {
                    sql.setNamedParameter("DTFIMDEPEND", null);
                } else {
                    Timestamp DTFIMDEPEND = JsonUtils.getTimestamp(depJson, "DTFIMDEPEND");
                    sql.setNamedParameter("DTFIMDEPEND", (DTFIMDEPEND != null) ? FolhaDateUtils.resetFullTime(DTFIMDEPEND) : null);
                }
                if (!depJson.has("MOTIVOINICIO") || depJson.get("MOTIVOINICIO").isJsonNull()) {
                    sql.setNamedParameter("MOTIVOINICIO", null);
                } else {
                    sql.setNamedParameter("MOTIVOINICIO", JsonUtils.getBigDecimal(depJson, "MOTIVOINICIO"));
                }
                if (!depJson.has("MOTIVOFIM") || depJson.get("MOTIVOFIM").isJsonNull()) {
                    sql.setNamedParameter("MOTIVOFIM", null);
                } else {
                    sql.setNamedParameter("MOTIVOFIM", JsonUtils.getBigDecimal(depJson, "MOTIVOFIM"));
                }
                
                sql.setNamedParameter("CODPARC", JsonUtils.getBigDecimal(depJson, "CODPARC"));
                sql.setNamedParameter("TIPOPENSAO", JsonUtils.getString(depJson, "TIPOPENSAO"));
                sql.setNamedParameter("AUXCRE", (JsonUtils.getBoolean(depJson, "ISAUXCRE")?"S":"N"));
                Timestamp DTLIMAUXCRE = JsonUtils.getTimestamp(depJson, "DTLIMAUXCRE");
				sql.setNamedParameter("DTLIMAUXCRE", (DTLIMAUXCRE != null) ? FolhaDateUtils.resetFullTime(DTLIMAUXCRE) : null);
                sql.setNamedParameter("SEMATESTCRECHE", (JsonUtils.getBoolean(depJson, "SEMATESTCRECHE")?"S":"N"));
                
                // A false update raises PES_E00167 with an empty message and ends the loop.
                if (!sql.executeUpdate())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00167", new Exception());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        
        return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Dependente);
    }

    /**
     * Creates the TFPREQRESC row of a dismissal request and returns its ID with the employee.
     * Returns null without writing when the employee already has an open dismissal request.
     */
    public RequestHelper.RequestData iniciaRescisao(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper) throws Exception {
        BigDecimal diasAviso = BigDecimal.ZERO;
        Timestamp dataIniAv = null;
        
        JsonObject rescData = requestBody.getAsJsonObject("RESCISAO");
        BigDecimal codEmp = rescData.get("codEmp").getAsBigDecimal();
        BigDecimal codFunc = rescData.get("codFunc").getAsBigDecimal();
        String iniciativa = rescData.get("iniciativa").getAsString();
        BigDecimal codTpr = rescData.get("tipoRescisao").getAsBigDecimal();
        // The dismissal date DTDEM is taken from the JSON key dtLimite.
        Timestamp dtDemissao = JsonUtils.getTimestamp(rescData, "dtLimite");
        BigDecimal tipAviso = rescData.get("tipoAviso").getAsBigDecimal();
        BigDecimal indCumpriAv = rescData.get("indCumpriAv").getAsBigDecimal();
        
        // diasAviso and dataIniAv are optional: an absent key or an empty string keeps 0 and null.
        if (rescData.has("diasAviso") && !rescData.get("diasAviso").getAsString().equals(""))
            diasAviso = rescData.get("diasAviso").getAsBigDecimal();
        if (rescData.has("dataIniAv") && !rescData.get("dataIniAv").getAsString().equals(""))
            dataIniAv = JsonUtils.getTimestamp(rescData, "dataIniAv");
        
        if (helper.haveRequest(ProcessoManager.RequestType.Rescisao, codFunc, codEmp))
            return null;
        
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal reqResc = BigDecimal.ONE;
        
        try {
            reqResc = getNewId(jdbc, "TFPREQRESC");
            
            sql = new NativeSql(jdbc);
            //Adiciona informacoes na tabela TFPREQRESC
            sql.appendSql("INSERT INTO TFPREQRESC (CODEMP, CODFUNC, INICIATIVA, CODTPR, DTDEM, TIPAVISO, DTAVISO, DIASAVISO, INDCUMPRPARC, ID)");
            sql.appendSql(" VALUES ");
            sql.appendSql("(:CODEMP, :CODFUNC, :INICIATIVA, :CODTPR, :DTDEM, :TIPAVISO, :DTAVISO, :DIASAVISO, :INDCUMPRPARC, :ID)");
            
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIATIVA", iniciativa);
            sql.setNamedParameter("CODTPR", codTpr);
            sql.setNamedParameter("DTDEM", dtDemissao);
            sql.setNamedParameter("TIPAVISO", tipAviso);
            sql.setNamedParameter("DTAVISO", dataIniAv);
            sql.setNamedParameter("DIASAVISO", diasAviso);
            sql.setNamedParameter("INDCUMPRPARC", indCumpriAv);
            sql.setNamedParameter("ID", reqResc);
            
            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        
        return new RequestHelper.RequestData(codEmp, codFunc, reqResc, ProcessoManager.RequestType.Rescisao);
    }

    /**
     * Returns the four TFPMTD reason codes listed in the IN clause as data/value pairs, with value
     * built as 'code - description'.
     */
    public JsonArray getInfoMotivoEsocial(JdbcWrapper conn) throws Exception {
        JsonArray res = new JsonArray();
        JsonObject objetoAtual = null;
        NativeSql sql = null;
        ResultSet rs = null;
        
        try {
            sql = new NativeSql(conn);
            
            sql.appendSql("SELECT CODMOTDESLIG, ");
            sql.appendSql("   DESCRMOTDESLIG ");
            sql.appendSql("   FROM TFPMTD ");
            sql.appendSql(" WHERE CODMOTDESLIG IN (11, 12, 13, 43) ");
            
            rs = sql.executeQuery();
            
            while (rs.next()) {
                objetoAtual = new JsonObject();
                objetoAtual.addProperty("data", String.valueOf(rs.getInt("CODMOTDESLIG")));
                objetoAtual.addProperty("value", rs.getInt("CODMOTDESLIG") + " - " + rs.getString("DESCRMOTDESLIG"));
                res.add(objetoAtual);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The statement is released and rs is closed directly. A failure to close, including
            // rs still being null, is swallowed.
            NativeSql.releaseResources(sql);
            
            sql = null;
            
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        
        return res;
    }

    /**
     * Lists TFPAFA reasons of table type tipo. For types R, F and C only the fixed codes shown are
     * kept; any other type returns all of its rows.
     */
    public JsonArray getInfoAfastamento(JdbcWrapper jdbc, String tipo) throws Exception {
        JsonArray res = new JsonArray();
        JsonObject objetoAtual = null;
        NativeSql sql = null;
        ResultSet rs = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            sql.appendSql("SELECT ");
            sql.appendSql("   DESCRAFAST, ");
            sql.appendSql("   CODAFAST ");
            sql.appendSql(" FROM ");
            sql.appendSql("  TFPAFA ");
            sql.appendSql(" WHERE ");
            sql.appendSql("  TIPTAB = :TIPO ");
            if("R".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('6','7') ");
            else if("F".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('59','390','39') ");
            else if("C".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('73','72') ");
            // ORDER BY 1 sorts by DESCRAFAST, the first selected column.
            sql.appendSql(" ORDER BY 1");
            
            sql.setNamedParameter("TIPO", tipo);
                        
            rs = sql.executeQuery();
            
            while (rs.next()) {
                objetoAtual = new JsonObject();
                objetoAtual.addProperty("data", rs.getString("CODAFAST"));
                objetoAtual.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
                
                res.add(objetoAtual);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            
            sql = null;
            
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        
        return res;
    }

	/**
	 * Creates a transfer request: one TFPREQTRANS row per selected employee, all under one new ID
	 * and carrying destination and transfer details. When benefits are chosen, it also writes one
	 * TFPREQBEN row per employee and benefit under a new REQGROUP, stored back on the transfer as
	 * CODBENGRU. Before each employee is inserted, calculations and the destination company are
	 * checked.
	 */
	public RequestHelper.RequestData iniciaTransferencia(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonObject data = requestBody.getAsJsonObject("DATA");
		BigDecimal depDest = JsonUtils.getBigDecimal(data.getAsJsonObject("depDestination"), "CODDEP");
		BigDecimal empDest = JsonUtils.getBigDecimal(data.getAsJsonObject("trnsDestEmp"), "CODEMP");
		String dtAdm = JsonUtils.getString(data, "dtAdm");
		String causa = JsonUtils.getString(data, "causa");
		String fgts = JsonUtils.getString(data, "fgts");
		String cnpj = JsonUtils.getString(data, "cnpj");
		String rais = JsonUtils.getString(data, "rais");
		String motEsocial = JsonUtils.getString(data, "motEsocial");
		JsonArray funcs = data.getAsJsonArray("selFuncs");
		JsonArray beneficios = data.getAsJsonArray("beneficios");
		String motExpatriacao = JsonUtils.getString(data, "motExpatriacao");
		boolean comOnus = data.get("trnsComOnus").getAsBoolean();

		// The ID is MAX(ID)+1 over TFPREQTRANS, and an empty table gives 1.
		BigDecimal codOrig = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) MAX FROM TFPREQTRANS");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			// The same NativeSql object is reset and reused for the insert instead of being
			// replaced.
			sql.resetSqlBuf();
			NativeSql.releaseResources(sql);
			res.close();
			res = null;

			codOrig = codOrig.add(BigDecimal.ONE);

			sql.appendSql(
					"INSERT INTO TFPREQTRANS (ID, CODFUNC, CODEMP, CODEMPDEST, CODDEPDEST, COMONUS, DTADM, CAUSAAFAST, AFASTFGTS, AFASTRAIS, CODMOTDESLIGTRANSF, MOTEXPATRIADO, CNPJDESTTRANSF) ");
			sql.appendSql("VALUES ");
			sql.appendSql(
					"(:ID, :CODFUNC, :CODEMP, :CODEMPDEST, :CODDEPDEST, :COMONUS, :DTADM, :CAUSAAFAST, :AFASTFGTS, :AFASTRAIS, :CODMOTDESLIGTRANSF, :MOTEXPATRIADO, :CNPJDESTTRANSF)");

			// Shared values are bound once before the loop. Only CODFUNC and CODEMP change per
			// employee, so all rows get the same ID.
			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);

			sql.setNamedParameter("CODEMPDEST", empDest);
			sql.setNamedParameter("CODDEPDEST", depDest);
			sql.setNamedParameter("CAUSAAFAST", causa);
			sql.setNamedParameter("AFASTFGTS", fgts);
			sql.setNamedParameter("CNPJDESTTRANSF", cnpj);
			sql.setNamedParameter("AFASTRAIS", rais);
			sql.setNamedParameter("CODMOTDESLIGTRANSF", motEsocial);
			sql.setNamedParameter("COMONUS", comOnus ? "S" : "N");
			// dtAdm is parsed twice: as a java.sql.Date for DTADM, and as a Timestamp used as the
			// reference for the calculation check.
			sql.setNamedParameter("DTADM", new Date(TimeUtils.toDate(dtAdm)));
			sql.setNamedParameter("MOTEXPATRIADO", motExpatriacao);

			Timestamp referencia = JsonUtils.getTimestamp(data, "dtAdm");

			// Company and employee are reported only when exactly one employee was selected. With
			// several, the returned RequestData has null company and employee.
			if(funcs.size() == 1) {
				codEmp = JsonUtils.getBigDecimal(funcs.get(0).getAsJsonObject(), "CODEMP");
				codFunc = JsonUtils.getBigDecimal(funcs.get(0).getAsJsonObject(), "CODFUNC");
			}
			
			RequestHelper helper = new RequestHelper(jdbc);

			for (JsonElement jsonE : funcs) {
				JsonObject json = jsonE.getAsJsonObject();

				BigDecimal codFuncionario = JsonUtils.getBigDecimal(json, "CODFUNC");
				BigDecimal codEmpresa = JsonUtils.getBigDecimal(json, "CODEMP");

				sql.setNamedParameter("CODFUNC", codFuncionario);
				sql.setNamedParameter("CODEMP", codEmpresa);
				
				// An existing monthly ('N') calculation at or after the reference stops the whole
				// call with PES_E01463.
				boolean existeCalculo = helper.verificarExistenciaCalculo(codEmpresa, codFuncionario, "N", referencia, jdbc);

				if(existeCalculo){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01463", new Exception("Não foi possível criar requisição. Existe cálculo mensal na referência atual ou referências posteriores. Para criar a requisição é necessária a exclusão do(s) cálculo(s). "));
				}

				// validaEmpresaInapta receives the source company, the destination company and
				// motEsocial.
				helper.validaEmpresaInapta(codEmpresa, empDest, motEsocial, jdbc);

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00169", new Exception("Erro ao adicionar coisas"));
				}

			}

			if (beneficios != null && beneficios.size() != 0) {

				sql.resetSqlBuf();
				sql.cleanParameters();

				BigDecimal reqGru = null;
				// REQGROUP is MAX+1 over TFPREQBEN and is shared by every benefit row this
				// transfer creates.
				sql.appendSql("SELECT MAX(REQGROUP) AS MAX FROM TFPREQBEN");

				res = sql.executeQuery();

				if (res.next()) {
					reqGru = res.getBigDecimal("MAX");
				}

				if (reqGru == null) {
					reqGru = BigDecimal.ZERO;
				}

				reqGru = reqGru.add(BigDecimal.ONE);

				NativeSql.releaseResources(sql);
				res.close();

				sql.resetSqlBuf();
				sql.cleanParameters();

				sql.appendSql("INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, REQGROUP, ID)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :REQGROUP, :ID)");
				sql.setReuseStatements(true);

				// The nested loops create one row per employee and benefit: 2 employees and 3
				// benefits give 6 TFPREQBEN rows, each with its own MAX(ID)+1 ID.
				for (JsonElement jsonE : funcs) {
					JsonObject json = jsonE.getAsJsonObject();

					BigDecimal benCodEmp = json.get("CODEMP").getAsBigDecimal();
					BigDecimal benCodFun = json.get("CODFUNC").getAsBigDecimal();

					for (JsonElement benJsonE : beneficios) {
						JsonObject benJson = benJsonE.getAsJsonObject();

						BigDecimal codTbe = benJson.get("CODTBE").getAsBigDecimal();
						BigDecimal codBen = benJson.get("CODBEN").getAsBigDecimal();

						sql.setNamedParameter("CODTBE", codTbe);
						sql.setNamedParameter("CODBEN", codBen);
						sql.setNamedParameter("CODEMP", benCodEmp);
						sql.setNamedParameter("CODFUNC", benCodFun);
						sql.setNamedParameter("REQGROUP", reqGru);
						sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBEN"));

						if (!sql.executeUpdate()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
						}
					}

				}

				NativeSql.releaseResources(sql);
				sql.resetSqlBuf();
				sql.cleanParameters();

				// The transfer rows are linked to the benefit group by storing REQGROUP in
				// CODBENGRU for the shared transfer ID.
				sql.appendSql("UPDATE TFPREQTRANS SET CODBENGRU=:CODBENGRU WHERE ID=:ID");
				sql.setNamedParameter("ID", codOrig);
				sql.setNamedParameter("CODBENGRU", reqGru);

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.Transferencia);
	}

	/**
	 * Creates the TFPREQACS row of a position and salary change, storing new and previous position
	 * and salary, each with its history code and description. Returns the new ID with the
	 * employee.
	 */
	public RequestHelper.RequestData iniciaCargoSalario(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonObject cargoSalario = requestBody.getAsJsonObject("CARGOSALARIO");

		BigDecimal codEmp = JsonUtils.getBigDecimal(cargoSalario, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(cargoSalario, "codFunc");
		// The new salary is read from the key salarioArredondado.
		BigDecimal salario = JsonUtils.getBigDecimal(cargoSalario, "salarioArredondado");
		BigDecimal salarioAntigo = JsonUtils.getBigDecimal(cargoSalario, "salarioAntigo");
		BigDecimal codHistOcorSal = JsonUtils.getBigDecimal(cargoSalario, "codHistOcorSal");
		String descrHistOcorSal = JsonUtils.getString(cargoSalario, "descrHistOcorSal");

		BigDecimal codCargo = JsonUtils.getBigDecimal(cargoSalario, "cargo");
		BigDecimal codCargoAntigo = JsonUtils.getBigDecimal(cargoSalario, "cargoAntigo");
		BigDecimal codHistOcorCar = JsonUtils.getBigDecimal(cargoSalario, "codHistOcorCar");
		String descrHistOcorCar = JsonUtils.getString(cargoSalario, "descrHistOcorCar");

		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQACS");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			// Same MAX+1 rule as the other creation methods: a top ID of 7 gives 8.
			codOrig = codOrig.add(BigDecimal.ONE);

			NativeSql.releaseResources(sql);
			res.close();

			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQACS (ID, CODFUNC, CODEMP, CARGO, CARGOANTIGO, CODHISTOCORCAR, DESCRHISTOCORCAR, SALARIO, SALARIOANTIGO, CODHISTOCORSAL, DESCRHISTOCORSAL) ");
			sql.appendSql("VALUES ");
			sql.appendSql(
					"(:ID, :CODFUNC, :CODEMP, :CARGO, :CARGOANTIGO, :CODHISTOCORCAR, :DESCRHISTOCORCAR, :SALARIO, :SALARIOANTIGO, :CODHISTOCORSAL, :DESCRHISTOCORSAL)");

			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CARGO", codCargo);
			sql.setNamedParameter("CARGOANTIGO", codCargoAntigo);
			sql.setNamedParameter("CODHISTOCORCAR", codHistOcorCar);
			sql.setNamedParameter("DESCRHISTOCORCAR", descrHistOcorCar);
			sql.setNamedParameter("SALARIO", salario);
			sql.setNamedParameter("SALARIOANTIGO", salarioAntigo);
			sql.setNamedParameter("CODHISTOCORSAL", codHistOcorSal);
			sql.setNamedParameter("DESCRHISTOCORSAL", descrHistOcorSal);

			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.CargoSalario);
	}

	/**
	 * Creates benefit-removal rows in TFPEXBEN for one employee, one per listed benefit, all
	 * sharing one new ID. Returns null without writing if any listed benefit already has a row.
	 */
	public RequestHelper.RequestData iniciaExclusaoBeneficio(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonArray beneficios = requestBody.getAsJsonArray("BENEFICIOS");
		JsonObject func = requestBody.getAsJsonObject("FUNCIONARIO");
		BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
		BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPEXBEN WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND CODBEN=:CODBEN");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			// No request is created when any of the benefits already has an exclusion record
			for (JsonElement je : beneficios) {
				JsonObject json = je.getAsJsonObject();
				sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(json, "CODBEN"));
				res = sql.executeQuery();

				// isBeforeFirst is true only when the result has rows, so this detects an existing
				// record without moving the cursor.
				if (res.isBeforeFirst()) {
					res.close();
					return null;
				}
			}

			res.close();
			res = null;

			BigDecimal id = BigDecimal.ONE;
			sql.resetSqlBuf();
			sql.appendSql("SELECT MAX(ID) AS ID FROM TFPEXBEN");

			res = sql.executeQuery();

			// MAX(ID)+1, keeping 1 when the table is empty or MAX is NULL.
			if (res.next() && res.getBigDecimal("ID") != null) {
				id = res.getBigDecimal("ID").add(BigDecimal.ONE);
			}

			res.close();
			res = null;

			sql.resetSqlBuf();
			sql.appendSql("INSERT INTO TFPEXBEN (ID, CODFUNC, CODEMP, CODBEN) VALUES ");
			sql.appendSql("(:ID, :CODFUNC, :CODEMP, :CODBEN)");
			// The inserts rely on the CODEMP and CODFUNC values bound before the existence check,
			// which are not set again. Each benefit changes only CODBEN.
			sql.setNamedParameter("ID", id);

			for (JsonElement je : beneficios) {
				JsonObject json = je.getAsJsonObject();
				sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(json, "CODBEN"));

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00961", new Exception("Erro ao salvar requisição"));
				}
			}

			return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.ExclusaoBenefico);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	/**
	 * Inserts one TFPREQATT certificate row per employee in funcsComAtestado, linked to the leave
	 * request nuReqAfas. Each row takes the table maximum plus one, then counts up by one.
	 * Optional fields become NULL when absent, and the numeric state code UFOC is replaced by its
	 * TSIUFS abbreviation through a second reusable statement.
	 */
	private void saveReqAtestado(JdbcWrapper jdbc, JsonArray funcsComAtestado, BigDecimal nuReqAfas) throws Exception {
		ResultSet res = null;
		ResultSet resOc = null;
		BigDecimal id = BigDecimal.ZERO;
		NativeSql sql = null;
		NativeSql sqlUF = null;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQATT");
			res = sql.executeQuery();

			if (res.next()) {
				id = res.getBigDecimal("MAX");

				if (id == null) {
					id = BigDecimal.ZERO;
				}
			}

			// With an existing maximum of 7 and three employees, the rows get IDs 8, 9 and 10.
			id = id.add(BigDecimal.ONE);
			res.close();
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQATT (ID, CODEMP, CODFUNC, NUREQAFAS, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
			sql.appendSql(
					" VALUES(:ID, :CODEMP, :CODFUNC, :NUREQAFAS, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");
			
			sqlUF = new NativeSql(jdbc);
			sqlUF.setReuseStatements(true);
			
			sqlUF.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");

			for (JsonElement funcComAtestado : funcsComAtestado) {
				JsonObject func = funcComAtestado.getAsJsonObject();
				sql.cleanParameters();

				sql.setNamedParameter("ID", id);
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(func, "CODEMP"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(func, "CODFUNC"));
				sql.setNamedParameter("NUREQAFAS", nuReqAfas);

				// Each entry must hold an ATESTADO object; the optional fields inside it are
				// checked one by one.
				JsonObject atestado = JsonUtils.getJsonObject(func, "ATESTADO");
				
				
				if (atestado.has("IDEOC") && !atestado.get("IDEOC").isJsonNull()) {
					sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
				} else {
					sql.setNamedParameter("IDEOC", null);
				}

				if (atestado.has("CODCID") && !atestado.get("CODCID").isJsonNull()) {
					sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
				} else {
					sql.setNamedParameter("CODCID", null);
				}

				if (atestado.has("DIASAFASTAMENTO") && !atestado.get("DIASAFASTAMENTO").isJsonNull()) {
	                sql.setNamedParameter("DIASAFASTAMENTO", JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
	            } else {
	                sql.setNamedParameter("DIASAFASTAMENTO", null);
	            }
				
				if (atestado.has("EMITENTE") && !atestado.get("EMITENTE").isJsonNull()) {
	                sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
	            } else {
	                sql.setNamedParameter("EMITENTE", null);
	            }
				
				if (atestado.has("NROC") && !atestado.get("NROC").isJsonNull()) {
	                sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
	            } else {
	                sql.setNamedParameter("NROC", null);
	            }
				
				// An unknown state code, or an empty abbreviation, stores NULL in UFOC.
				if(atestado.has("UFOC") && atestado.get("UFOC") != null) {
					sqlUF.cleanParameters();
					int uFOC = JsonUtils.getInt(atestado, "UFOC");
					sqlUF.setNamedParameter("CODUF", uFOC);
					
					String UF = null;
					
					resOc = sqlUF.executeQuery();
					
					if(resOc.next()) {
						UF = resOc.getString("UF");
					}
					
					if(UF != null && !UF.isEmpty()) {
						sql.setNamedParameter("UFOC", UF);
					}else {
						sql.setNamedParameter("UFOC", null);
					}
					// Each lookup result is closed here; finally only sees the last one assigned.
					resOc.close();
				} else {
	                sql.setNamedParameter("UFOC", null);
	            }
				
				if (atestado.has("ESPECIALIDADE") && !atestado.get("ESPECIALIDADE").isJsonNull()) {
	                sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
	            } else {
	                sql.setNamedParameter("ESPECIALIDADE", null);
	            }
				
				sql.executeUpdate();
				id = id.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
			closeStatements(sqlUF, resOc);
		}
		}

	/**
	 * Creates a leave request: one TFPREQAFAS row per selected employee under one new ID, with the
	 * history type, start, end, expected return and description. Certificates are then stored
	 * through saveReqAtestado under the same ID. Any selected employee with an open leave request
	 * stops the whole call with PES_E00963.
	 */
	public RequestHelper.RequestData iniciaAfastamento(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper) 
			throws Exception {
		final JsonObject afastmento      = requestBody.getAsJsonObject("AFASTAMENTO");
		final JsonArray  selFuncs        = afastmento.getAsJsonArray("selFuncs");
		final JsonObject selTipo         = afastmento.getAsJsonObject("selTipo");
		final BigDecimal codHist         = selTipo.get("CODHISTOCOR").getAsBigDecimal();
		
		String dtIni = "";
		if (afastmento.get("dtIni") != null) {
			// Date and time are joined with a space when horInicio is present, such as the date
			// text followed by ' 08:00'; otherwise the date alone is used.
			dtIni = afastmento.get("dtIni").getAsString() + ((afastmento.get("horInicio") != null) ? (" " + afastmento.get("horInicio").getAsString()) : (""));
		}
		
		String dtFim = "";
		if (afastmento.get("dtFim") != null) {
			dtFim = afastmento.get("dtFim").getAsString() + ((afastmento.get("horFim") != null) ? (" " + afastmento.get("horFim").getAsString()) : (""));
		} 
		
		String dtPrev    = "";
		if (afastmento.get("dtPrev") != null) {
			dtPrev = afastmento.get("dtPrev").getAsString();
		}
		final String desc         = afastmento.get("desc").getAsString().trim();
		final String ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean() ? "S" : "N";

		
		BigDecimal codOrig    = BigDecimal.ZERO;
		NativeSql sql         = null;
		ResultSet res         = null;
		BigDecimal  reqCodEmp  = null;
		BigDecimal  reqCodFunc = null;
		
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(ID) AS MAX ");
			sql.appendSql("FROM TFPREQAFAS");
			
			res = sql.executeQuery();
			
			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null)
					codOrig = BigDecimal.ZERO;
			} 
			
			codOrig = codOrig.add(BigDecimal.ONE);
			
			res.close();
			NativeSql.releaseResources(sql);

			// Empty strings in dtPrev and dtFim are turned into null, so they are stored as NULL.
			if (dtPrev.equals("") || dtPrev.isEmpty()) {
				dtPrev = null;
			}

			if (dtFim.equals("") || dtFim.isEmpty()) {
				dtFim = null;
			}
			
			// A start later than the end is rejected with PES_E00962; an open-ended leave skips
			// the check.
			if (dtFim != null && TimeUtils.buildTimestamp(dtIni).after(TimeUtils.buildTimestamp(dtFim))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00962", new Exception("Data de Inicio posterior a Data Fim"));
			}
			
			sql.resetSqlBuf();
			
			sql.appendSql("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALCOR, DTPREVRET, RECORRENTE, DESCRICAO, EHAFASTAMENTO) VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALCOR, :DTPREVRET, :RECORRENTE, :DESCRICAO, :EHAFASTAMENTO)");
			sql.setReuseStatements(true);
			
			sql.setNamedParameter("ID",            codOrig);
			sql.setNamedParameter("CODHISTOCOR",   codHist);
			sql.setNamedParameter("DTINICOCOR",    TimeUtils.buildTimestamp(dtIni));
			sql.setNamedParameter("DTFINALCOR",    TimeUtils.buildTimestamp(dtFim));
			// DTPREVRET is bound as the raw text, not as a Timestamp.
			sql.setNamedParameter("DTPREVRET",     dtPrev);
			sql.setNamedParameter("RECORRENTE",    "N");
			sql.setNamedParameter("DESCRICAO",     desc);
			sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);
			
			List<JsonObject> errors = new ArrayList<JsonObject>();
			
			if (selFuncs.size() == 1) {
				JsonObject jsonE = selFuncs.get(0).getAsJsonObject();
				reqCodEmp  = JsonUtils.getBigDecimal(jsonE, "CODEMP");
				// The employee code is read from CODFUNCLIDERADO, the key the leader lists
				// produce.
				reqCodFunc = JsonUtils.getBigDecimal(jsonE, "CODFUNCLIDERADO");
			}
			
			for (JsonElement jsonE : selFuncs) {
				JsonObject json = jsonE.getAsJsonObject();
				
				BigDecimal codFunc = json.get("CODFUNCLIDERADO").getAsBigDecimal();
				BigDecimal codEmp  = json.get("CODEMP").getAsBigDecimal();

				//Caso o funcionario esteja em uma requisição em aberto
				if(helper.haveRequest(ProcessoManager.RequestType.Afastamento, codFunc, codEmp)) {
					errors.add(json);					
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00963", new IllegalStateException("O funcionário já possui solicitação de afastamento em aberto."));
				}
				
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP",  codEmp);
				if (!sql.executeUpdate())
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00171", new Exception("Erro ao criar requisição"));
			}
			
			if (afastmento.has("atestado") && !afastmento.get("atestado").isJsonNull()) {
				JsonArray funcsComAtestado = JsonUtils.getJsonArray(afastmento, "atestado");
				
				if (funcsComAtestado.size() > 0) {
					// saveReqAtestado receives codOrig, so the certificates point to this leave
					// request's ID.
					saveReqAtestado(jdbc, funcsComAtestado, codOrig);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		
		return new RequestHelper.RequestData(reqCodEmp, reqCodFunc, codOrig, ProcessoManager.RequestType.Afastamento);
	}
	
	
	/**
	 * Describes the TFPFUN fields a form must show: mandatory TSICOL columns plus additional
	 * TDDCAM fields whose description is not already among them. Each is returned as desc, name,
	 * type, len, hasMax and an empty value.
	 */
	public JsonArray getColunasAdicionais(JdbcWrapper jdbc) throws Exception {
		NativeSql sql       = null;
		ResultSet rs        = null;
		
		try {		
			JsonArray colunas = new JsonArray();
			JsonObject colunaAtual = null;
			
			sql = new NativeSql(jdbc);
		
			sql.appendSql("SELECT ");
			sql.appendSql("CODCOLUNA, ");
			sql.appendSql("NOMECOLUNA, ");
			sql.appendSql("TIPO, ");
			sql.appendSql("TAMCAMPO ");
			sql.appendSql("FROM TSICOL ");
			sql.appendSql("WHERE NUTABSIS=(SELECT NUTABSIS ");
			sql.appendSql("FROM TSITAB ");
			sql.appendSql("WHERE NOMETAB = 'TFPFUN') ");
			sql.appendSql("AND OBRIGATORIO <> 'N' ");
			// UNION also drops rows that are identical in both parts.
			sql.appendSql("UNION ");
			sql.appendSql("SELECT ");
			sql.appendSql("NOMECAMPO, ");
			sql.appendSql("DESCRCAMPO, ");
			sql.appendSql("TIPCAMPO, ");
			sql.appendSql("TAMANHO ");
			sql.appendSql("FROM TDDCAM ");
			sql.appendSql("WHERE ADICIONAL = 'S' ");
			sql.appendSql("AND NOMETAB = 'TFPFUN' ");
			sql.appendSql("AND DESCRCAMPO NOT IN(SELECT NOMECOLUNA ");
			sql.appendSql("FROM TSICOL ");
			sql.appendSql("WHERE OBRIGATORIO<>'N' ");
			sql.appendSql("AND NUTABSIS=(SELECT NUTABSIS ");
			sql.appendSql("FROM TSITAB ");
			sql.appendSql("WHERE NOMETAB='TFPFUN'))");

			rs = sql.executeQuery();

			while (rs.next()) {
				colunaAtual = new JsonObject();
				
				colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
				colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));
				
				// Type 'G' is reported as 'number', and other type codes pass through. TIPO must
				// be non-NULL for equals to be called on it.
				if (rs.getString("TIPO").equals("G"))
					colunaAtual.addProperty("type", "number");
				else
					colunaAtual.addProperty("type", rs.getString("TIPO"));

				// Without a size, len defaults to '1' and hasMax is false.
				if (rs.getString("TAMCAMPO") != null) {
					colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
					colunaAtual.addProperty("hasMax", true);
				} else {
					colunaAtual.addProperty("len", "1");
					colunaAtual.addProperty("hasMax", false);
				}

				colunaAtual.addProperty("value", "");
				
				colunas.add(colunaAtual);
			}
			
			return colunas;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}
	}
	
	
	
	/**
	 * Loads the admission form data from TFPREQADM for a TFPREQ request ID, mapping columns to the
	 * form's field names and dates to dd/MM/yyyy. Optional dates are left out of the result when
	 * NULL. A request without admission data raises PES_E00967.
	 */
	public JsonObject getReqAdmForm(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		NativeSql sql       = null;
		ResultSet res       = null;
		JsonObject result   = new JsonObject();
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ADM.*, ");
			sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = ADM.CODEMP) AS NOMEFANTASIA ");
			sql.appendSql("FROM TFPREQADM ADM WHERE ID = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");
			
			sql.setNamedParameter("ID", ID);

			res = sql.executeQuery();
			if (res.next()) {
				// CODREQADM echoes the TFPREQ ID passed in, not the TFPREQADM ID.
				result.addProperty("CODREQADM", ID);
				result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				result.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				result.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				
				//Dados Gerais
				result.addProperty("nome"                 , res.getString("NOMEFUNC"));
				result.addProperty("cpf"                  , res.getString("CPF"));
				result.addProperty("pis"                  , res.getString("PIS"));
				if (res.getTimestamp("DTCADPIS") != null)
					result.addProperty("dtPis", sdf.format(res.getTimestamp("DTCADPIS")));
				result.addProperty("sexo"                 , res.getString("SEXO"));
				result.addProperty("estadoCivil"          , res.getBigDecimal("ESTADOCIVIL"));
				result.addProperty("escolaridade"         , res.getBigDecimal("NIVESC"));
				result.addProperty("raca"                 , res.getString("RACAFUNCIONARIO"));
				result.addProperty("nacionalidade"        , res.getBigDecimal("NACIONALIDADE"));
				result.addProperty("nomeMae"              , res.getString("NOMEMAE"));
				result.addProperty("nomePai"              , res.getString("NOMEPAI"));
				result.addProperty("cidadeNascimento"     , res.getBigDecimal("CIDNASC"));
				if (res.getTimestamp("DTNASC") != null)
					result.addProperty("dataNascimento", sdf.format(res.getTimestamp("DTNASC")));
				result.addProperty("ufNascimento"         , res.getBigDecimal("UFNASC"));
				
				//Endereço
				result.addProperty("codEndereco", res.getBigDecimal("CODEND"));
				result.addProperty("numEndereco", res.getString("NUMEND"));
				result.addProperty("complementoEndereco", res.getString("COMPLEMENTO"));
				result.addProperty("bairroEndereco", res.getBigDecimal("CODBAI"));
				result.addProperty("cidadeEndereco", res.getBigDecimal("CODCID"));
				result.addProperty("cepEndereco", res.getString("CEP"));
				result.addProperty("ufEndereco", res.getBigDecimal("UFENDERECO"));
				
				//Hab. de Contato
				result.addProperty("telefone"       , res.getString("TELEFONE"));
				result.addProperty("celular"        , res.getString("CELULAR"));
				result.addProperty("email"          , res.getString("EMAIL"));
				
				// Hab. Civis
				result.addProperty("numcps"         , res.getBigDecimal("NUMCPS"));
				result.addProperty("ufcps"          , res.getBigDecimal("UFCPS"));
				if (res.getTimestamp("DTCPS") != null)
					result.addProperty("dtcps", sdf.format(res.getTimestamp("DTCPS")));
				result.addProperty("seriecps"       , res.getString("SERIECPS"));
				// RG
				result.addProperty("identidade"     , res.getString("IDENTIDADE"));
				if (res.getTimestamp("DTRG") != null)
					result.addProperty("dtrg", sdf.format(res.getTimestamp("DTRG")));
				result.addProperty("orgaorg"        , res.getString("ORGAORG"));
				result.addProperty("complementorg"  , res.getString("COMPLEMENTORG"));
				result.addProperty("ufrg"           , res.getBigDecimal("UFRG"));
				
				//Hab. de Habilitação
				result.addProperty("nrocnh"         , res.getString("NROCNH"));
				if (res.getTimestamp("PRIMEIRACNH") != null)
					result.addProperty("primeiracnh", sdf.format(res.getTimestamp("PRIMEIRACNH")));
				if (res.getTimestamp("VENCIMENTOCNH") != null)
					result.addProperty("vencimentocnh", sdf.format(res.getTimestamp("VENCIMENTOCNH")));
				result.addProperty("categoriacnh"   , res.getString("CATEGORIACNH"));
				result.addProperty("orgaocnh"       , res.getString("ORGAOCNH"));
				if (res.getTimestamp("DTEXPCNH") != null)
					result.addProperty("dtexpcnh", sdf.format(res.getTimestamp("DTEXPCNH")));
				result.addProperty("ufcnh", res.getBigDecimal("UFCNH"));
				
				//Hab. de Documentos
				result.addProperty("rne"            , res.getString("RNE"));
				result.addProperty("orgaorne"       , res.getString("ORGAORNE"));
				if (res.getTimestamp("DTEXPRNE") != null)
					result.addProperty("dtexprne", sdf.format(res.getTimestamp("DTEXPRNE")));
				result.addProperty("nrotitulo"      , res.getString("TITELEITORAL"));
				result.addProperty("zonaeleitoral"  , res.getBigDecimal("ZONAELEITORAL"));
				result.addProperty("secaoeleitoral" , res.getBigDecimal("SECAOELEITORAL"));
				result.addProperty("reservista"     , res.getString("NRORESERVISTA"));
				result.addProperty("nropassaporte"  , res.getString("NROPASSAPORTE"));
				result.addProperty("emissorpporte"  , res.getString("EMISSORPPORTE"));
				result.addProperty("ufpporte"       , res.getBigDecimal("UFPPORTE"));
				if (res.getTimestamp("DTEMIPPORTE") != null)
					result.addProperty("dtemipporte", sdf.format(res.getTimestamp("DTEMIPPORTE")));
				if (res.getTimestamp("DTVALPPORTE") != null)
					result.addProperty("dtvalpporte", sdf.format(res.getTimestamp("DTVALPPORTE")));
				
				//Info. Deficiente
				result.addProperty("deficientefisico"   , "S".equals(res.getString("DEFICIENTEFISICO")));
				result.addProperty("obsdeficiencia"     , res.getString("OBSDEFICIENCIA"));
				
				//Hab. de Trabalhador Estrangeiro
				result.addProperty("infocota"   , "S".equals(res.getString("INFOCOTA")));
				if (res.getTimestamp("DTCHEGPAIS") != null)
					result.addProperty("dataChegada", sdf.format(res.getTimestamp("DTCHEGPAIS")));
				result.addProperty("casadoBrasileiro"   , "S".equals(res.getString("CASADOBR")));
				result.addProperty("filhoBrasileiro"   , "S".equals(res.getString("FILHOSBR")));
				result.addProperty("classificacaoTrabEstrangeiro"     , res.getBigDecimal("CLASSTRABESTRANG"));
				
				//Hab. de Admissão
				result.addProperty("vinculo"             , res.getString("VINCULO"));
				if (res.getTimestamp("DTADM") != null)
					result.addProperty("dataAdmissao", sdf.format(res.getTimestamp("DTADM")));
				result.addProperty("codadmfgts"         , res.getString("CODADMFGTS"));
				result.addProperty("codadmfgts2"        , res.getString("CODADMFGTSII"));
				result.addProperty("indicativoAdmissao" , res.getBigDecimal("INDADMISSAO"));
				result.addProperty("regimePrevidenciario"       , res.getBigDecimal("REGIME"));
				result.addProperty("regimeTrabalhista"          , res.getBigDecimal("REGIMETRAB"));
				result.addProperty("regimeDeJornada"            , res.getBigDecimal("REGIMEJOR"));
				result.addProperty("tipoAdmissao"        , res.getString("PRIMEMPREGO"));
				if (res.getTimestamp("DTOPTFGTS") != null)
					result.addProperty("dataOptFgts", sdf.format(res.getTimestamp("DTOPTFGTS")));
				result.addProperty("opcaoFGTS"           , res.getBigDecimal("OPTFGTS"));
				result.addProperty("codSind"            , res.getBigDecimal("CODSIND"));
				result.addProperty("cadini"          , "S".equals(res.getString("CADINI")));
				result.addProperty("codCategESocial"   , res.getBigDecimal("CODCATEGESOCIAL"));
				result.addProperty("codCateg"          , res.getBigDecimal("CODCATEG"));
				result.addProperty("tipoSalario"   , res.getString("TIPSAL"));
				result.addProperty("salBase"            , res.getBigDecimal("SALBASE"));
				result.addProperty("horasSemanais"           , res.getBigDecimal("HORASSEM"));
				result.addProperty("codFuncao"         , res.getBigDecimal("CODFUNCAO"));
				result.addProperty("codCargo"        , res.getBigDecimal("CODCARGO"));
				result.addProperty("mei"          , "S".equals(res.getString("MEI")));
				if (res.getTimestamp("DTTERMINO") != null)
					result.addProperty("dataFimContrato", sdf.format(res.getTimestamp("DTTERMINO")));
				result.addProperty("codPais"            , res.getBigDecimal("CODPAIS"));
				
				//Outros
				result.addProperty("observacao"         , res.getString("OBSERVACAO"));
				result.addProperty("impacto"            , res.getString("IMPACTO"));
				
				// eintegracao is added only when it holds a value.
				String eintegracao = res.getString("EINTEGRACAO");
				if (eintegracao != null)
					result.addProperty("eintegracao", eintegracao);
				
				return result;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00967", new Exception("#Não foi possível# carregar formulário de requisição de admissão"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	
	/**
	 * Lists active events with ACUMULADOR 'N' and TIPEVENTO other than 0 that are not yet linked
	 * in TFPINC to this employee and sequence, ordered by code.
	 */
	public JsonArray getEventos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
		NativeSql sql       = null;
		ResultSet res       = null;
		JsonArray result    = new JsonArray();
		
		try {
			JsonObject resultJson = null;
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO");
			sql.appendSql(" FROM TFPEVE");
			sql.appendSql(" WHERE ATIVO = 'S' AND ACUMULADOR = 'N' AND TIPEVENTO <> 0");
			sql.appendSql(" AND CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA)");
			sql.appendSql(" ORDER BY CODEVENTO");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();
			
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				
				result.add(resultJson);
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	


	/**
	 * Returns {NOMEFANTASIA: ...} for the company, or an empty object when it does not exist.
	 */
	public JsonObject getEmpresa(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sqlEmp       = null;
		ResultSet resEmp       = null;
		
		try {
			sqlEmp = new NativeSql(jdbc);
			sqlEmp.appendSql("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP");
			sqlEmp.setNamedParameter("CODEMP", codEmp);
			
			JsonObject resultEmp = new JsonObject();
			
			resEmp = sqlEmp.executeQuery();

			if(resEmp.next()) {
				resultEmp.addProperty("NOMEFANTASIA", resEmp.getString("NOMEFANTASIA"));
			}
			
			return resultEmp;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sqlEmp, resEmp);
		}
	}

	/**
	 * Lists the TFPINC events of the employee and sequence whose ORIGPENS is NULL, with
	 * description and type from TFPEVE.
	 */
	public JsonArray getIncidenciasPensaoDependente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODEVENTO");
			sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS DESCREVENTO");
			sql.appendSql(", (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS TIPEVENTO");
			sql.appendSql(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
			sql.appendSql(" FROM TFPINC INC");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND ORIGPENS IS NULL ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();

			JsonObject resultJson = null;
			result = new JsonArray();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				result.add(resultJson);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return result;
	}

	/**
	 * Inserts one TFPINC row per event in adicionar for the employee and sequence. When tipo is
	 * given, ORIGPENS is added to both the column list and the values and filled with tipo.
	 */
	public void insertTFPINC(JdbcWrapper jdbc, JsonArray adicionar, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal sequencia, String tipo) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO, DTALTER ");
			// The column list and the VALUES list branch on the same condition, so their counts
			// always match.
			if (tipo == null)
				sql.appendSql(" )");
			else
				sql.appendSql(" ,ORIGPENS)");
			sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODEVENTO, :DTALTER ");
			if (tipo == null)
				sql.appendSql(" )");
			else
				sql.appendSql(" , :ORIGPENS)");

			Iterator<JsonElement> it = adicionar.iterator();
			if (it.hasNext()) {
				while (it.hasNext()) {
					JsonObject evento = (JsonObject) it.next();
					BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

					sql.cleanParameters();
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					sql.setNamedParameter("CODEVENTO", codEvento);
					// Each row gets its own current time as DTALTER.
					sql.setNamedParameter("DTALTER", TimeUtils.getNow());

					if (tipo != null) {
						sql.setNamedParameter("ORIGPENS", tipo);
					}

					sql.executeUpdate();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Deletes the listed events of the employee and sequence. With tipo null only rows without
	 * ORIGPENS are touched; otherwise only rows whose ORIGPENS equals tipo, mirroring
	 * insertTFPINC.
	 */
	public void deleteTFPINC(JdbcWrapper jdbc, JsonArray excluir, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal sequencia, String tipo) throws Exception {
		NativeSql sqlDelete = null;
		try {
			sqlDelete = new NativeSql(jdbc);
			sqlDelete.setReuseStatements(true);
			sqlDelete.appendSql(
					"DELETE FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODEVENTO = :CODEVENTO ");
			// A comparison with NULL never matches in SQL, hence IS NULL for the case without a
			// type.
			if (tipo != null)
				sqlDelete.appendSql(" AND ORIGPENS = :ORIGPENS ");
			else
				sqlDelete.appendSql(" AND ORIGPENS IS NULL ");

			Iterator<JsonElement> del = excluir.iterator();
			if (del.hasNext()) {
				while (del.hasNext()) {
					JsonObject evento = (JsonObject) del.next();
					BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");
					sqlDelete.cleanParameters();
					sqlDelete.setNamedParameter("CODEMP", codEmp);
					sqlDelete.setNamedParameter("CODFUNC", codFunc);
					sqlDelete.setNamedParameter("SEQUENCIA", sequencia);
					sqlDelete.setNamedParameter("CODEVENTO", codEvento);

					if (tipo != null) {
						sqlDelete.setNamedParameter("ORIGPENS", tipo);
					}

					sqlDelete.executeUpdate();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlDelete != null) {
				NativeSql.releaseResources(sqlDelete);
				sqlDelete = null;
			}
		}
	}

	/**
	 * Reads the whole blob. JDBC blob positions start at 1, and the length is cast to int, so the
	 * size must fit in an int.
	 */
	private static byte[] getBlobAsByte(Blob blob) throws SQLException {
		if (blob != null) {
			return blob.getBytes(1, (int) blob.length());
		}
		return null;
	}

	/**
	 * Wraps the bytes in a data URL with a PNG media type and Base64 content; an empty string
	 * stands for no image.
	 */
	private static String getImage(Blob image) throws SQLException {
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null) {
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		} else
			result = "";

		return result;
	}

	/**
	 * Reloads each given employee's details and photo for the certificate screen, running one
	 * reused query per entry. Employees not found are skipped, so the result can be shorter than
	 * the input.
	 */
	public JsonArray getFuncsParaAtestado(JdbcWrapper jdbc, JsonArray funcionarios) throws Exception {

		ResultSet res = null;
		NativeSql sql = null;

		JsonArray result = new JsonArray();

		try {

			SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yyyy");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Montagem da query.
			sql.appendSql(
					"SELECT FUNC.CODEMP, FUNC.CODFUNC, FUNC.IMAGEM, FUNC.NOMEFUNC, FUNC.SEXO, FUNC.DTNASC, FUNC.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUNC.CODDEP");
			sql.appendSql(
					", (SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP) AS NOMEFANTASIA");
			sql.appendSql(" FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPDEP DEPT ON FUNC.CODDEP = DEPT.CODDEP ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP=:CODEMP AND FUNC.CODFUNC = :CODFUNC");

			for (JsonElement je : funcionarios) {

				sql.cleanParameters();

				JsonObject func = je.getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				BigDecimal codFunc = null;
				// Entries from the leader lists carry CODFUNCLIDERADO, while others carry CODFUNC;
				// the former wins when present.
				if (JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO") == null)
					codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				else
					codFunc = JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();

				if (res.next()) {
					JsonObject resultJson = new JsonObject();

					resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					resultJson.addProperty("SEXO", res.getString("SEXO"));

					if (res.getDate("DTNASC") != null)
						resultJson.addProperty("DTNASC", dateF.format(res.getDate("DTNASC")));
					else
						resultJson.addProperty("DTNASC", "-");

					resultJson.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
					resultJson.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
					resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
					resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
					resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
					// The IMAGEM blob becomes a data URL through getImage, or an empty string when
					// there is none.
					resultJson.addProperty("IMAGEM", getImage(res.getBlob("IMAGEM")));
					resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));

					result.add(resultJson);
				}

				// Each result is closed before the next pass reuses the statement.
				res.close();

			}

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	/**
	 * Stores a request to remove a subordinate from a leader in TFPREQEXCLIDERADO with status 'P'.
	 * It records the subordinate's employee and user, the CODLIDER from the JSON, and the logged
	 * user as USULIDER.
	 */
	public RequestHelper.RequestData iniciaExclusaoLiderado(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		NativeSql sql = null;

		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal id = BigDecimal.ZERO;

		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Próximo ID da tabela de requisições de exclusão.
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQEXCLIDERADO");

			res = sql.executeQuery();

			if (res.next() && res.getBigDecimal("MAX") != null) {
				// The ID is 0 plus MAX+1: a top ID of 5 gives 6, while an empty table leaves it at
				// 0. getInt drops any fractional part.
				id = id.add(new BigDecimal((res.getInt("MAX") + 1)));
			}

			sql.resetSqlBuf();

			// Montagem da query.
			JsonObject func = JsonUtils.getJsonObject(requestBody, "func");

			codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
			codFunc = JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO");

			BigDecimal codLider = JsonUtils.getBigDecimal(func, "CODLIDER");
			String motivo = JsonUtils.getString(requestBody, "motivo");
			String status = "P";
			BigDecimal codUsuLiderado = JsonUtils.getBigDecimal(func, "CODUSULIDERADO");
			BigDecimal codUsuLider = AuthenticationInfo.getCurrent().getUserID();

			sql.appendSql(
					"INSERT INTO TFPREQEXCLIDERADO (ID, CODEMP, CODFUNCLIDERADO, USULIDERADO, CODLIDER, USULIDER, MOTIVO, STATUS)");
			sql.appendSql(" VALUES(:ID, :CODEMP, :CODFUNCLIDERADO, :USULIDERADO, :CODLIDER, :USULIDER, :MOTIVO, :STATUS)");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNCLIDERADO", codFunc);
			sql.setNamedParameter("USULIDERADO", codUsuLiderado);
			sql.setNamedParameter("CODLIDER", codLider);
			sql.setNamedParameter("USULIDER", codUsuLider);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", status);

			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}

		return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.ExclusaoLiderado);
	}

	/**
	 * Tells whether reqID is the highest-ID request with STATUS 2 for this employee and origin
	 * type, matching the type by its toString().
	 */
	public boolean verificaUltimaReqAprovada(JdbcWrapper jdbc, BigDecimal reqID, BigDecimal codEmp, BigDecimal codFunc,
			ProcessoManager.RequestType tipo) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean ehUltimaReqAprovada = false;
		String query = "SELECT MAX(ID) AS ULTIMO_ID FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMTIPO = :TIPO AND STATUS = 2";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPO", tipo.toString());

			rs = sql.executeQuery();
			if (rs.next()) {
				// equals is false when MAX is NULL, that is, when the employee has no such
				// request.
				if (reqID.equals(rs.getBigDecimal("ULTIMO_ID"))) {
					ehUltimaReqAprovada = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}

		return ehUltimaReqAprovada;
	}

	/**
	 * Returns the user's NOMEUSU, raising PES_E00971 when the user does not exist.
	 */
	private String getNomeUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		StringBuilder nome = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODUSU", codUsu);
			rs = sql.executeQuery();
			if (rs.next()) {
				nome.append(rs.getString("NOMEUSU"));
			} else
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00971",
						new SQLException("Erro ao buscar usuário logado para aprovar solicitação."));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}

		return nome.toString();
	}

	/**
	 * Sets the request to STATUS -2 and PRIORIDADE -1, with a note naming the logged user, the
	 * change time and the user code. Returns whether a row changed, which needs ID, company and
	 * employee to match.
	 */
	public boolean cancelarTFPREQ(JdbcWrapper jdbc, BigDecimal id, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codUsuLogado) throws Exception {
		boolean cancelado = false;
		String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;

		try {

			// Primeiro montamos a observação com o nome do usuário logado.
			String nomeUsuLogado = getNomeUsuario(jdbc, codUsuLogado);
			StringBuilder obs = new StringBuilder();
			obs.append("Solicitação cancelada por ");
			obs.append(nomeUsuLogado);
			obs.append(" (Departamento Pessoal).");
			String mensagem = obs.toString();

			// Atualiza a tabela TFPREQ.
			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("OBS", mensagem);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsuLogado);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			cancelado = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return cancelado;
	}

	/**
	 * Reverts a position and salary change on TFPFUN to the previous values held in the request,
	 * then deletes the occurrences tied to each reverted field. Only fields with a previous value
	 * are touched. Any failure is replaced by the registered PES_E00972 error.
	 */
	public boolean voltaCargoSalario(RequisicaoCarSal requisicao, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		StringBuilder query = new StringBuilder();
		boolean aprovado = false;

		try {

			BigDecimal cargoAntigo = requisicao.getCargoAntigo();
			BigDecimal salarioAntigo = requisicao.getSalarioAntigo();

			sql = new NativeSql(jdbc);
			query.append("UPDATE TFPFUN SET ");

			if (cargoAntigo != null) {
				query.append("CODCARGO = :CARGO, ");
				// Parameters are bound before the SQL text is appended, so the SET list grows only
				// with the columns that have a previous value.
				sql.setNamedParameter("CARGO", cargoAntigo);
			}

			if (salarioAntigo != null) {
				query.append("SALBASE = :SALBASE, ");
				sql.setNamedParameter("SALBASE", salarioAntigo);
			}

			// CODUSU closes the SET list, so each trailing comma above is followed by a column.
			// With both old values the statement reads SET CODCARGO = :CARGO, SALBASE = :SALBASE,
			// CODUSU = :CODUSU.
			query.append("CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.appendSql(query.toString());

			sql.setNamedParameter("CODEMP", requisicao.getCodEmp());
			sql.setNamedParameter("CODFUNC", requisicao.getCodFunc());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			aprovado = sql.executeUpdate();
			if (!aprovado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00973",
						new SQLException("Erro ao atualizar dados do funcionário."));
			}

			// Occurrence deletion follows the update, one call per field that was reverted.
			if (cargoAntigo != null) {
				aprovado = deletaOcorrenciaCargo(requisicao, jdbc);
				if (!aprovado) {
					throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00974",
							new SQLException("Erro ao excluir ocorrência de alteração de cargo."));
				}
			}

			if (salarioAntigo != null) {
				aprovado = deletaOcorrenciaSalario(requisicao, jdbc);
				if (!aprovado) {
					throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00975",
							new SQLException("Erro ao excluir ocorrência de alteração de salário."));
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00972", new Exception(
					"Não foi possível realizar as alterações de persistência de exclusão da requisição de cargo/salário."));

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return aprovado;
	}

	/**
	 * Finds the TFPOCO occurrence of the employee with the position history code whose start and
	 * end both equal the request reference, then deletes it by NUOCOR. Returns whether a row was
	 * deleted; any error becomes PES_E00976.
	 */
	private boolean deletaOcorrenciaCargo(RequisicaoCarSal req, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean deletou = false;
		BigDecimal nuOcor = null;

		try {

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql(
					"SELECT NUOCOR FROM TFPOCO WHERE CODEMP =:CODEMP AND CODFUNC =:CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR AND DTFINALOCOR = :DTFINALOCOR");

			sql.setNamedParameter("CODEMP", req.getCodEmp());
			sql.setNamedParameter("CODFUNC", req.getCodFunc());
			sql.setNamedParameter("CODHISTOCOR", req.getCodHistOcorCar());
			sql.setNamedParameter("DTINICOCOR", req.getReferencia());
			sql.setNamedParameter("DTFINALOCOR", req.getReferencia());

			res = sql.executeQuery();

			if (res.next()) {
				// When nothing matches, NUOCOR stays null; the DELETE then compares with NULL,
				// matches no row, and false is returned.
				nuOcor = res.getBigDecimal("NUOCOR");
			}

			sql.resetSqlBuf();

			sql.appendSql(" DELETE FROM TFPOCO WHERE NUOCOR =:NUOCOR ");

			sql.setReuseStatements(true);
			sql.setNamedParameter("NUOCOR", nuOcor);

			deletou = sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00976",
					new Exception("Não foi possível deletar ocorrência de alteração de cargo."));
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return deletou;
	}

	/**
	 * Same lookup and delete as deletaOcorrenciaCargo, but with the salary history code and
	 * PES_E00977 on error.
	 */
	private boolean deletaOcorrenciaSalario(RequisicaoCarSal req, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean deletou = false;
		BigDecimal nuOcor = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(
					"SELECT NUOCOR FROM TFPOCO WHERE CODEMP =:CODEMP AND CODFUNC =:CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR AND DTFINALOCOR = :DTFINALOCOR");

			sql.setNamedParameter("CODEMP", req.getCodEmp());
			sql.setNamedParameter("CODFUNC", req.getCodFunc());
			sql.setNamedParameter("CODHISTOCOR", req.getCodHistOcorSal());
			sql.setNamedParameter("DTINICOCOR", req.getReferencia());
			sql.setNamedParameter("DTFINALOCOR", req.getReferencia());

			res = sql.executeQuery();
			if (res.next()) {
				nuOcor = res.getBigDecimal("NUOCOR");
			}
			sql.resetSqlBuf();
			sql.appendSql(" DELETE FROM TFPOCO WHERE NUOCOR =:NUOCOR ");
			sql.setReuseStatements(true);
			sql.setNamedParameter("NUOCOR", nuOcor);
			deletou = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00977",
					new Exception("Não foi possível deletar ocorrência de alteração de salário."));
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return deletou;
	}

	/**
	 * Sets the TFPACD row's STATUS to 'C' and returns whether the update changed a row. Exceptions
	 * are printed and not rethrown, so the caller sees false rather than an error.
	 */
	public boolean cancelarTFPACD(JdbcWrapper jdbc, BigDecimal origemID) throws Exception {
		boolean cancelado = false;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPACD SET STATUS = 'C' WHERE ID = :ID");

			sql.setNamedParameter("ID", origemID);
			cancelado = sql.executeUpdate();

			if (!cancelado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00464",
						new SQLException("Erro ao modificar status do registro de ajuste cadastral (TFPACD)."));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return cancelado;
	}

	/**
	 * Restores one TFPFUN field to the old value held in the AjusteCadastral. Only NOMEFUNC,
	 * EMAIL, ESTADOCIVIL and NIVESC are accepted, since the column name is written into the SQL
	 * text. Errors, including the invalid-field one, come out as PES_E00981.
	 */
	public boolean voltaValorAntigoDadosCadastrais(AjusteCadastral ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		StringBuilder query = new StringBuilder();

		boolean aprovado = false;

		try {
			String campo = ajuste.getCampo();

			if (!"NOMEFUNC".equals(campo) && !"EMAIL".equals(campo) && !"ESTADOCIVIL".equals(campo)
					&& !"NIVESC".equals(campo)) {
				throw new IllegalArgumentException("Campo de ajuste cadastral inválido.");
			}

			query.append("UPDATE TFPFUN SET ");
			query.append(campo);
			query.append(" = :VALOR, CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			if (campo.equals("NOMEFUNC") || campo.equals("EMAIL")) {
				sql.setNamedParameter("VALOR", ajuste.getValorAntigo());
			} else if (campo.equals("ESTADOCIVIL") || campo.equals("NIVESC")) {
				// ESTADOCIVIL and NIVESC are numeric, so the old value text is parsed as a
				// BigDecimal: '3' becomes 3.
				sql.setNamedParameter("VALOR", new BigDecimal(ajuste.getValorAntigo()));
			}
			aprovado = sql.executeUpdate();
			if (!aprovado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00463", new SQLException(
						"Erro ao atualizar dados do funcionário ao cancelar req. de dados cadastrais."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00981", new Exception(
					"Não foi possível realizar as alterações de persistência de exclusão da requisição."));
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return aprovado;
	}

	/**
	 * Deletes the employee's TFPAVI row for the given notice date, after
	 * FolhaDateUtils.resetFullTime normalises the timestamp.
	 */
	public void deleteAvisoPrevio(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataAviso, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAVI WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTAVISO = :DTAVISO");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTAVISO", FolhaDateUtils.resetFullTime(dataAviso));

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Sets the employee's SITUACAO to '1' and clears DTAVISOPREVIO.
	 */
	public void updateStatusFuncionario(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET SITUACAO = :SITUACAO, DTAVISOPREVIO = :DTAVISOPREVIO "
					+ "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("SITUACAO", "1");
			sql.setNamedParameter("DTAVISOPREVIO", null);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Sets STATUS -2 on request reqID, provided its ORIGEMTIPO is 'R'; only ID and origin type
	 * select the row.
	 */
	public void updateStatusRequisicao(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataCriacao, JdbcWrapper jdbc,
			BigDecimal reqID) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPREQ SET STATUS = :STATUS");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID = :ID");
			sql.appendSql(" AND ORIGEMTIPO = :ORIGEMTIPO");

			sql.setNamedParameter("STATUS", -2);
			sql.setNamedParameter("ID", reqID);
			sql.setNamedParameter("ORIGEMTIPO", "R");
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Método que irá verificar se um funcionário tem algum cálculo do tipo RESCISÃO
	 * feito na tabela informada
	 */
	public void verificaExistenciaCalculo(BigDecimal codEmp, BigDecimal codFunc, String tabela, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS BAS");
			sql.appendSql(" FROM ");
			// Counts rows of the given table with TIPFOLHA 'R' for the employee, throwing
			// PES_E00982 when there is at least one. The table name is placed into the SQL text as
			// given.
			sql.appendSql(tabela);
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", "R");

			res = sql.executeQuery();
			if (res.next()) {
				int bas = res.getInt("BAS");
				if (bas > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00982", new Exception(
							"Não é possível cancelar requisição quando existe cálculo de rescisão. Para cancelar a requisição é necessário apagar o cálculo. "));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Returns a TFPAVI notice date of the employee behind request reqID, or null. With several
	 * notice rows, the first one returned is used.
	 */
	public Timestamp getDataAviso(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		Timestamp dataAviso = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DTAVISO FROM TFPAVI AVI");
			sql.appendSql(" INNER JOIN TFPREQ REQ ON AVI.CODEMP = REQ.CODEMP AND AVI.CODFUNC = REQ.CODFUNC");
			sql.appendSql(" WHERE REQ.ID = :ID");

			sql.setNamedParameter("ID", reqID);
			res = sql.executeQuery();

			if (res.next()) {
				dataAviso = res.getTimestamp("DTAVISO");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
		return dataAviso;
	}

	/**
	 * Finds the ORIGEMID of the origin 'R' request the employee has at exactly dataCriacao;
	 * returns null when none matches.
	 */
	public BigDecimal getOrigemID(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataCriacao, JdbcWrapper jdbc)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		BigDecimal origemID = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT ORIGEMID FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTCRIACAO = :DTCRIACAO AND ORIGEMTIPO = 'R'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTCRIACAO", dataCriacao);
			res = sql.executeQuery();

			if (res.next()) {
				origemID = res.getBigDecimal("ORIGEMID");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}

		return origemID;
	}

	/**
	 * Lists employees whose stability period reaches the dismissal date. For each company key of
	 * codEmpresas with its comma list of employee codes, it reads occurrences with an end date and
	 * a stability length in months, and adds those months to the end date. Rows where the result
	 * falls on or after dataDemissaoStr are kept.
	 */
	public JsonArray getInfoEstabilidade(JdbcWrapper jdbc, String dataDemissaoStr, JsonObject codEmpresas)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();

		try {

			// The flag only decides whether a UNION ALL separator precedes the next block.
			Boolean primeiraEmpresa = true;
			String query = "";

			GregorianCalendar gregoriancalendar = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// dataDemissaoStr is parsed with the same dd/MM/yyyy pattern used to format the
			// results.
			Date dataDemissao = new Date((sdf.parse(dataDemissaoStr)).getTime());

			// Setup query
			for (Map.Entry<String, JsonElement> empresa : codEmpresas.entrySet()) {
				String codEmpresa = empresa.getKey();
				String codFuncionarios = empresa.getValue().getAsString();

				// Os códigos entram direto na query: aceita apenas listas numéricas
				if (!codEmpresa.matches("[\\d\\s.-]*") || !codFuncionarios.matches("[\\d\\s,.-]*"))
					throw new IllegalArgumentException("Código de empresa ou funcionário inválido.");

				// Each company adds one SELECT block joined by UNION ALL: {"1":"5,7","2":"9"}
				// produces two blocks.
				if (!primeiraEmpresa)
					query += " UNION ALL ";

				query += " SELECT * FROM ";
				query += " (SELECT TFPFUN.CODFUNC, TFPFUN.NOMEFUNC, TFPOCO.DTFINALOCOR, TFPHIS.DESCRHISTOCOR, TFPHIS.QTDMESESESTAB   ";
				query += " FROM TFPOCO, TFPHIS, TFPFUN ";
				query += " WHERE TFPOCO.CODHISTOCOR = TFPHIS.CODHISTOCOR   ";
				query += " AND TFPOCO.CODFUNC = TFPFUN.CODFUNC ";
				query += " AND TFPOCO.CODEMP = TFPFUN.CODEMP ";
				query += " AND TFPOCO.CODFUNC IN (" + codFuncionarios + ") ";
				query += " AND TFPOCO.CODEMP = " + codEmpresa + " ";
				query += " AND TFPOCO.DTFINALOCOR IS NOT NULL ";
				query += " AND TFPHIS.QTDMESESESTAB IS NOT NULL ) t";
				primeiraEmpresa = false;
			}

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				String nomeFuncionario = res.getString("NOMEFUNC");
				String descricaoOcorrencia = res.getString("DESCRHISTOCOR");
				Date dataFinalOcorrencia = res.getDate("DTFINALOCOR");
				Integer mesesEstabilidade = res.getInt("QTDMESESESTAB");
				String dataFinalEstabilidade = "";

				// An occurrence ending on day 10 of month 1 with 5 months of stability gives day
				// 10 of month 6.
				gregoriancalendar.setTime(dataFinalOcorrencia);
				gregoriancalendar.add(GregorianCalendar.MONTH, mesesEstabilidade);
				dataFinalEstabilidade = sdf.format(gregoriancalendar.getTime());

				// The after-or-equals test counts the final stability day as still covering the
				// dismissal date.
				if (gregoriancalendar.getTime().after(dataDemissao) || gregoriancalendar.getTime().equals(dataDemissao)) {
					resultJson.addProperty("nomeFuncionario", nomeFuncionario);
					resultJson.addProperty("descricaoOcorrencia", descricaoOcorrencia);
					resultJson.addProperty("dataFinalEstabilidade", dataFinalEstabilidade);
					result.add(resultJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return result;
	}

	/**
	 * Creates a pending ('P') overtime request row with date, minutes and reason, and returns its
	 * new ID, MAX(ID)+1 over TFPREQHORAEXTRA.
	 */
	public BigDecimal insertTFPREQHORAEXTRA(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtHorasExtras, String motivo, BigDecimal minutos) throws Exception {
		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQHORAEXTRA");
			res = sql.executeQuery();
			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");
				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			codOrig = codOrig.add(BigDecimal.ONE);
			NativeSql.releaseResources(sql);
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQHORAEXTRA (ID, CODEMP, CODFUNC, DTHORAEXTRA, QTDMINUTOS, MOTIVO, STATUS ) ");
			sql.appendSql("VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :DTHORAEXTRA, :QTDMINUTOS, :MOTIVO, :STATUS)");

			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTHORAEXTRA", dtHorasExtras);
			sql.setNamedParameter("QTDMINUTOS", minutos);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", "P");

			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return codOrig;
	}

	/**
	 * Inserts a new TFPTTB code with category 'P' and the current time, refusing with PES_E01465
	 * when the check query finds the code.
	 */
	public void insertTFPTTB(JdbcWrapper jdbc, String TIPOTAB, String DESCRTAB) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			NativeSql sqlVerifica = null;
			sqlVerifica = new NativeSql(jdbc);

			sqlVerifica.appendSql("SELECT TIPOTAB FROM TFPTTB WHERE TIPOTAB = :TIPOTAB");
			sqlVerifica.setNamedParameter("TIPOTAB", TIPOTAB);

			rs = sqlVerifica.executeQuery();
			if ((rs.next() && rs.getString("TIPOTAB") != null) || (rs.next() && rs.getString("TIPOTAB") != "")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01465", new Exception("Letra já existe!"));
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPTTB(TIPOTAB, DESCRTAB, CATEGTAB, DTALTER) ");
			sql.appendSql("VALUES (:TIPOTAB, :DESCRTAB, 'P', :DTALTER)");

			sql.setNamedParameter("TIPOTAB", TIPOTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			rs.close();
		}
	}

	/**
	 * Returns true when at least one TFPTTB row has the given code.
	 */
	public boolean existeRegTFPTTB(JdbcWrapper jdbc, String tipoTab) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPTTB WHERE TIPOTAB= :TIPOTAB ");
			sql.setNamedParameter("TIPOTAB", tipoTab);
			res = sql.executeQuery();

			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * With OPERACAO 'EDIT' it updates the description of a code. With 'INC' it inserts the code
	 * after existeRegTFPTTB confirms it is new, raising PES_E01466 otherwise. Both statements use
	 * the same two parameters, bound after the branch.
	 */
	public void updateOrInsetTFPTTB(JdbcWrapper jdbc, String OPERACAO, String TIPOTAB, String DESCRTAB)	throws Exception {
		NativeSql sql = null;
		boolean existeTIPOTAB = false;
		try {
			sql = new NativeSql(jdbc);

			if ("EDIT".equals(OPERACAO)) {
				sql.appendSql("UPDATE TFPTTB SET DESCRTAB = :DESCRTAB WHERE TIPOTAB = :TIPOTAB");
			} else if ("INC".equals(OPERACAO)) {
				existeTIPOTAB = existeRegTFPTTB(jdbc, TIPOTAB);
				if (existeTIPOTAB) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01466",
							new Exception("Esse registro já existe na tabela"));
				}
				sql.appendSql("INSERT INTO TFPTTB (TIPOTAB, DESCRTAB)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:TIPOTAB, :DESCRTAB)");
			}
			sql.setNamedParameter("TIPOTAB", TIPOTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

    /**
     * Returns each distinct TFPTTB code as {TIPOTAB: ...}.
     */
    public JsonArray getItensTFPTTB(JdbcWrapper jdbc) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        JsonArray itens = new JsonArray();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(TIPOTAB) FROM TFPTTB ");

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject item = new JsonObject();
                item.addProperty("TIPOTAB", res.getString("TIPOTAB"));
                itens.add(item);
            }

            return itens;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Builds, without running, the provider for TFPLIN lines, optionally filtered by type and
     * excluding the comma-separated line codes already chosen. Each excluded code gets its own
     * named parameter.
     */
    public FolhaSqlProvider providerInfoTFPLIN(JdbcWrapper jdbc, JsonObject jsonInfo, String tipoBen,
            String codLinhasPorVirgula) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
                .useAsSubSelect().setOracle(jdbc.isOracle()).build();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("SELECT * FROM TFPLIN ");

        // "0" = alimentacao, "2" = transporte
        if ("0".equals(tipoBen)) {
            stringBuilder.append(" WHERE TIPO = 'A' ");
        } else if ("2".equals(tipoBen)) {
            stringBuilder.append(" WHERE TIPO = 'T' ");
        }

        List<BigDecimal> codLinhas = new ArrayList<BigDecimal>();
        if (codLinhasPorVirgula != null) {
            for (String codLinha : codLinhasPorVirgula.split(",")) {
                String valor = codLinha.trim();
                // Blank pieces are skipped, and the rest must be numeric: ' 4, ,9' yields 4 and 9,
                // while 'x' throws.
                if (!valor.isEmpty()) {
                    codLinhas.add(new BigDecimal(valor));
                }
            }

            if (!codLinhas.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < codLinhas.size(); i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    // The placeholders are numbered, so codes 4 and 9 give :CODLINHA0, :CODLINHA1,
                    // bound in the same order below.
                    placeholders.append(":CODLINHA").append(i);
                }
                // Joined with AND when one of the WHERE branches above was taken, and opens the
                // WHERE clause itself otherwise.
                stringBuilder.append((("0".equals(tipoBen) || "2".equals(tipoBen)) ? " AND" : " WHERE")
                        + " CODLINHA NOT IN (" + placeholders.toString() + ") ");
            }
        }

        // Results are ordered by CODLINHA through the provider.
        sqlProvider.setOrderCondition("CODLINHA");
        sqlProvider.setSqlStatement(stringBuilder.toString());

        for (int i = 0; i < codLinhas.size(); i++) {
            sqlProvider.setNamedParameter("CODLINHA" + i, codLinhas.get(i));
        }

        return sqlProvider;
    }

    /**
     * Maps each TFPLIN row to the line shape that iniciaBeneficio reads: CODLINHA, description,
     * fare and type, with QTDDIAS and PASSESDIA set to 0 and MANTEMPROXIMAREF false.
     */
    public JsonArray getInfoTFPLIN(JdbcWrapper jdbc, JsonObject jsonInfo, String tipoBen, String codLinhasPorVirgula,
            FolhaSqlProvider sqlProvider) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            if (sqlProvider != null) {
                sql = sqlProvider.getNativeSql(jdbc);
            } else {
                sql = providerInfoTFPLIN(jdbc, jsonInfo, tipoBen, codLinhasPorVirgula).getNativeSql(jdbc);
            }

            res = sql.executeQuery();

            JsonArray vales = new JsonArray();
            while (res.next()) {
                JsonObject jo = new JsonObject();
                jo.addProperty("CODLINHA", res.getBigDecimal("CODLINHA"));
                jo.addProperty("DESCRLINHA", res.getString("DESCRLINHA"));
                jo.addProperty("VLRTARIFA", res.getBigDecimal("VLRTARIFA"));
                jo.addProperty("QTDDIAS", 0);
                jo.addProperty("PASSESDIA", 0);
                jo.addProperty("TIPO", res.getString("TIPO"));
                jo.addProperty("MANTEMPROXIMAREF", false);
                vales.add(jo);
            }

            return vales;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Deletes a dependant, clearing TFPDBE, TFPDFB and TFPHDP before TFPDPD. Only the final delete
     * decides between the success and the failure return object.
     */
    public JsonObject excluirDependente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia)
            throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            sql.appendSql("DELETE FROM TFPDBE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.executeUpdate();

            sql.resetSqlBuf();
            // The bound parameters carry over after resetSqlBuf, so each following DELETE uses the
            // same company, employee and sequence.
            sql.appendSql("DELETE FROM TFPDFB WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPHDP WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");

            if (sql.executeUpdate()) {
                return FolhaReturnObject.createSuccessReturnObject();
            } else {
                return FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir Dependente.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Checks TFPS2200_DEPENDENTE for a row with this CPF whose upper-cased name contains nmDep,
     * returning true when one exists.
     */
    public boolean validarDependenteFoiEnviadoEsocial(JdbcWrapper jdbc, String nmDep, String cpfDep) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT COUNT(1) FROM TFPS2200_DEPENDENTE WHERE UPPER(NMDEP) LIKE :NMDEP AND CPFDEP = :CPFDEP");
            // nmDep 'ana' becomes the pattern '%ANA%', so partial names match too.
            sql.setNamedParameter("NMDEP", "%" + nmDep.toUpperCase() + "%");
            sql.setNamedParameter("CPFDEP", cpfDep);

            rs = sql.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    /**
     * Sums the count of TFPPEN rows for this dependant's name and CPF with the count of the
     * employee's TFPVPS rows whose SEQUENCIA is not 0. Returns true when the sum is above 0. UNION
     * merges equal counts, so 3 and 3 sum to 3, which leaves the zero test unchanged.
     */
    public boolean validarHouveMovsEmPlanosDoDependente(JdbcWrapper jdbc, String nmDep, String cpfDep,
            BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(
                    "SELECT SUM(VALOR) FROM (SELECT COUNT(1) AS VALOR FROM TFPPEN WHERE NOMEDEPEND = :NOMEDEPEND AND CPF = :CPF ");
            sql.appendSql("UNION ");
            sql.appendSql(
                    "SELECT COUNT(1) AS VALOR FROM TFPVPS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA <> 0) COUNTS ");
            sql.setNamedParameter("NOMEDEPEND", nmDep);
            sql.setNamedParameter("CPF", cpfDep);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    /**
     * True when the employee has any TFPINC row, across all sequences.
     */
    public boolean validarTemIncidenciaFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT COUNT(1) FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    /**
     * Returns the latest DTINIAQUI among the employee's TFPFER rows, or null when there are none;
     * only the date is returned.
     */
    public static Timestamp getMaxDtIniAqui(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        Timestamp result = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DTINIAQUI,\r\n");
            sql.appendSql("SUM(NUMDIASFER) AS NUMDIASFER,\r\n");
            sql.appendSql("SUM(ABONOPEC) AS ABONOPEC\r\n");
            sql.appendSql("FROM TFPFER\r\n");
            sql.appendSql(
                    "WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC)\r\n");
            sql.appendSql("AND CODEMP=:CODEMP\r\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\r\n");
            sql.appendSql("GROUP BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getTimestamp("DTINIAQUI");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Returns one object per DTINIAQUI of the employee, oldest first, holding the summed
     * NUMDIASFER and ABONOPEC and the highest SEQUENCIA, each built by
     * JsonUtils.buildJsonObjectFromResultSet.
     */
    public static JsonArray getMaxValsFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonArray result = new JsonArray();

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\r\n");
            sql.appendSql("\tFER.DTINIAQUI,\r\n");
            sql.appendSql("\tSUM(FER.NUMDIASFER) AS NUMDIASFER,\r\n");
            sql.appendSql("\tSUM(FER.ABONOPEC) AS ABONOPEC,\r\n");
            sql.appendSql(" MAX(SEQUENCIA) AS SEQUENCIA\r\n");
            sql.appendSql("FROM TFPFER FER\r\n");
            sql.appendSql("WHERE FER.CODEMP=:CODEMP\r\n");
            sql.appendSql("AND FER.CODFUNC=:CODFUNC\r\n");
            sql.appendSql("GROUP BY DTINIAQUI\r\n");
            sql.appendSql("ORDER BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                JsonObject json = JsonUtils.buildJsonObjectFromResultSet(rs);
                result.add(json);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Returns DTINIAQUI, SEQUENCIA and two S/N flags per TFPFER row, oldest first. QUITADO is 'S'
     * only when NUOCOR is set, DTSAIDA is NULL, ATUALFERGOZ is 'S' and NUMDIASFER is 0. CALCULADO
     * is 'S' when REFERENCIA is filled.
     */
    public static JsonArray retornaStatusFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\r\n");
            sql.appendSql("FER.DTINIAQUI,\r\n");
            sql.appendSql("FER.SEQUENCIA,\r\n");
            sql.appendSql("\tCASE WHEN FER.NUOCOR IS NULL THEN 'N'\r\n");
            sql.appendSql(
                    "\tWHEN DTSAIDA IS NULL AND ATUALFERGOZ =  'S' AND NUMDIASFER = 0 THEN 'S' ELSE 'N' END AS QUITADO,\r\n");
            sql.appendSql(
                    "\tCASE WHEN REFERENCIA IS NOT NULL THEN 'S' ELSE 'N' END AS CALCULADO\r\n");
            sql.appendSql("FROM TFPFER FER\r\n");
            sql.appendSql("WHERE FER.CODEMP=:CODEMP\r\n");
            sql.appendSql("AND FER.CODFUNC=:CODFUNC\r\n");
            sql.appendSql("ORDER BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                JsonObject json = JsonUtils.buildJsonObjectFromResultSet(rs);
                result.add(json);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Builds, without running, the provider listing the company's employees with PRIMEMPREGO 'A'
     * or 'T' whose DTTRANSFERENCIA and CODEMPORIG are both filled.
     */
    public FolhaSqlProvider providerDesfazerTransLoadFuncionario(JdbcWrapper jdbc, JsonObject jsonInfo,
            BigDecimal codEmp) {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
                .useAsSubSelect().setOracle(jdbc.isOracle()).build();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("SELECT ");
        stringBuilder.append("  FUN.NOMEFUNC ");
        stringBuilder.append(", FUN.CODFUNC ");
        stringBuilder.append(", FUN.CODEMP ");
        stringBuilder.append(", EMP.NOMEFANTASIA AS NOMEEMPRESA ");
        stringBuilder.append(", FUN.IMAGEM ");
        stringBuilder.append(", FUN.SITUACAO ");
        stringBuilder.append(", FUN.SEXO ");
        stringBuilder.append(", FUN.DTADM ");
        stringBuilder.append(", FUN.EMAIL ");
        stringBuilder.append(", FUN.CODCARGO ");
        stringBuilder.append(", CAR.DESCRCARGO ");
        stringBuilder.append(", DEP.CODDEP ");
        stringBuilder.append(", DEP.DESCRDEP ");
        stringBuilder.append("FROM  TFPFUN FUN ");
        stringBuilder.append("INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
        stringBuilder.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
        stringBuilder.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        stringBuilder.append("WHERE FUN.CODEMP = :CODEMP AND (FUN.PRIMEMPREGO = 'A' OR FUN.PRIMEMPREGO = 'T') ");
        stringBuilder.append("AND DTTRANSFERENCIA IS NOT NULL AND CODEMPORIG IS NOT NULL ");

        sqlProvider.setSqlStatement(stringBuilder.toString());

        sqlProvider.setNamedParameter("CODEMP", codEmp);

        return sqlProvider;
    }

    /**
     * Runs the given provider, or one built from jsonInfo and codEmp, and maps each employee.
     * DTADM must be filled for the dd/MM/yyyy formatting.
     */
    public JsonArray desfazerTransLoadFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp,
            FolhaSqlProvider sqlProvider) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        JsonArray arrayFuncs = new JsonArray();

        try {
            if (sqlProvider != null) {
                sql = sqlProvider.getNativeSql(jdbc);
            } else {
                sql = providerDesfazerTransLoadFuncionario(jdbc, jsonInfo, codEmp).getNativeSql(jdbc);
            }

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("CODFUNC", res.getString("CODFUNC"));
                json.addProperty("CODEMP", res.getString("CODEMP"));
                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                json.addProperty("CODEMP", res.getString("CODEMP"));
                json.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                json.addProperty("CODDEP", res.getString("CODDEP"));
                json.addProperty("DEPARTAMENTO", res.getString("DESCRDEP"));
                json.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));

                arrayFuncs.add(json);
            }

            return arrayFuncs;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * True when the employee has any row in TFPBAS or TFPFOL for this company. The outer DISTINCT
     * over UNION ALL leaves at most one row holding 1, so the loop runs at most once.
     */
    public static boolean verificaSeFuncTemFolhaNaEmpresaDestino(JdbcWrapper jdbc, BigDecimal codEmp,
            BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        boolean existeRegistro = false;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DISTINCT EXISTEREGISTRO FROM (" +
                    "  SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPBAS t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                    +
                    "  UNION ALL" +
                    "  SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPFOL t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                    +
                    "  ) x");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                existeRegistro = rs.getInt("EXISTEREGISTRO") == 1 ? true : false;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return existeRegistro;
    }

    /**
     * True when TFPAFDT has any row for the employee in this company. DISTINCT leaves at most one
     * row holding 1.
     */
    public static boolean verificaSeFuncTemPontoNaEmpresaDestino(JdbcWrapper jdbc, BigDecimal codEmp,
            BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        boolean existeRegistro = false;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(
                    "SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPAFDT t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                existeRegistro = rs.getInt("EXISTEREGISTRO") == 1 ? true : false;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return existeRegistro;
    }
}
