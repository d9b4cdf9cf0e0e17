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

/**
 * Repository that runs requisition and job-vacancy queries against the database.
 */
public class RequisicoesRepository extends Repository {

    /**
     * The sql argument is replaced before use, so whatever the caller passes is ignored. The
     * returned ResultSet stays open and the caller must release it together with the statement.
     */
    public ResultSet getRequisicoesAjustePonto(JdbcWrapper jdbc, NativeSql sql) throws Exception {
        sql = new NativeSql(jdbc);
        sql.appendSql("SELECT PORTALAPONTO FROM TFPEMP");
        return sql.executeQuery();
    }

    /**
     * Returns MAX(ID) + 1 for the given table, or 1 when the table has no rows. Unlike the
     * three-argument overload this one is not synchronized and prints the stack trace before
     * rethrowing.
     */
    public BigDecimal getNewId(JdbcWrapper jdbc, String table) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(ID) AS VAL FROM " + table);
            res = sql.executeQuery();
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
     * The synchronized modifier serializes callers within this repository instance only, so two
     * sessions or another class computing MAX+1 on the same table can still hand out the same
     * value; the unique key on the column is what finally rejects a duplicate.
     */
    public synchronized BigDecimal getNewId(JdbcWrapper jdbc, String table, String column) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            // Column and table are concatenated into the SQL text rather than bound, so both must
            // be fixed identifiers chosen by the calling code.
            sql.appendSql(String.format("SELECT MAX(%s) AS VAL FROM %s", column, table));
            res = sql.executeQuery();
            res.next();
            BigDecimal max = res.getBigDecimal(1);

            // An empty table yields a single row with a null MAX, so numbering starts at 1; with
            // MAX(ID) = 41 the result is 42.
            return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }
    /**
     * Sequence numbers are counted per pair of start date and exchange type in TFPPONTCF, not per
     * table; an unseen pair starts at 1, and MAX = 3 for the pair gives 4.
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
            // Both the empty result and the null MAX leave the default of 1 in place.
            if (rs.next() && rs.getBigDecimal(1) != null) {
                seq = rs.getBigDecimal(1).add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            throw e;
        } finally {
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

    public RequestHelper.RequestData iniciaReqAlteracaoCargaHoraria(
        JdbcWrapper jdbc,
        AlteracaoCargaHorariaReqData cargaHorariaReqData,
        RequestHelper helper
    ) throws Exception {
        NativeSql sql = null;
        // The ID and the sequence are both read before the insert and outside the try, so a
        // failure here throws before any statement is opened.
        BigDecimal maxReqIdCode = getNewId(jdbc, "TFPREQPONTCF", "ID");
        // DTINI must be non-null; DTFIM below is optional and stored as null when absent.
        Timestamp dtInicial = new Timestamp(cargaHorariaReqData.getDTINI().getTime());
        BigDecimal sequencia = getSeq(jdbc, dtInicial, cargaHorariaReqData.getTIPTROCA());

        BigDecimal codemp = cargaHorariaReqData.getCODEMP();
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
            sql.setNamedParameter("DTFIM", cargaHorariaReqData.getDTFIM() != null ? new Timestamp(cargaHorariaReqData.getDTFIM().getTime()) : null);
            sql.setNamedParameter("TIPTROCA", cargaHorariaReqData.getTIPTROCA());
            sql.setNamedParameter("CODCARGAHOR", cargaHorariaReqData.getCODCARGAHOR());
            sql.setNamedParameter("OBSERVACAO", cargaHorariaReqData.getOBSERVACAO());
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("SEQUENCIA", sequencia);

            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
        }
        // The returned request carries the same ID that was inserted, linking the process to the
        // TFPREQPONTCF row.
        return new RequestHelper.RequestData(codemp, data.getCODFUNC(), maxReqIdCode, ProcessoManager.RequestType.AlteracaoTempCargaHoraria);
    }

    public String getReferenciaEmpresa(JdbcWrapper jdbc, BigDecimal CODEMP) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", CODEMP);
            res = sql.executeQuery();
            // A missing company yields null instead of an error.
            if (!res.next()) {
                return null;
            }

            // A null REFERENCIA column reaches SimpleDateFormat.format, which throws rather than
            // returning null.
            return new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA"));
        } catch (Exception e) {
            throw e;
        } finally {
            // The result set is not passed here, so only the statement is released.
            closeStatements(sql, null);
        }
    }

    /**
     * Opens and closes its own session instead of using a caller's wrapper, so this insert is not
     * part of any caller transaction.
     */
    public void insertTRSANU(JsonObject vagaData, BigDecimal codAnuncio) throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TRSANU (CODANUNCIO, DESCRVAGA, NUVAGAS, RESUMO, FAIXASALARIALINICIAL, FAIXASALARIALFINAL, GRAUINSTR)");
            // The bind name CODANUCIO must match the setNamedParameter key below exactly; renaming
            // one without the other leaves the parameter unbound.
            sql.appendSql("VALUES (:CODANUCIO, :DESCRVAGA, :NUVAGAS, :RESUMO, :FAIXASALARIALINICIAL, :FAIXASALARIALFINAL, :GRAUINSTR)");

            sql.setNamedParameter("CODANUCIO", codAnuncio);
            // Every key read with vagaData.get must be present; an absent key makes get return
            // null and the chained call throws NullPointerException.
            sql.setNamedParameter("DESCRVAGA", vagaData.get("DESCRVAGA").getAsString());
            sql.setNamedParameter("NUVAGAS", vagaData.get("NUVAGAS").getAsBigDecimal());
            sql.setNamedParameter("RESUMO", vagaData.get("RESUMO").getAsString());
            sql.setNamedParameter("FAIXASALARIALINICIAL", vagaData.get("SALMIN").getAsBigDecimal());
            sql.setNamedParameter("FAIXASALARIALFINAL", vagaData.get("SALMAX").getAsBigDecimal());
            sql.setNamedParameter("GRAUINSTR", vagaData.get("NIVESC").getAsBigDecimal());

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
     * Fills vagaData in place with the employee's department, position, bond and workload; when no
     * employee matches, vagaData is left unchanged, and the later insert then binds those fields
     * as whatever JsonUtils returns for absent keys.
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
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * The requisition row is written before the external job is created, so a failure in createJob
     * still propagates as an exception after the insert has executed in this separate session.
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

            // Uses the FolhaUtils id generator, not this class's synchronized overload.
            sql.setNamedParameter("NUREQUISICAO", FolhaUtils.getNewId(jdbc, "TRSREQ", "NUREQUISICAO"));
            sql.setNamedParameter("DESCRREQUISICAO", vagaData.get("DESCRVAGA").getAsString());
            sql.setNamedParameter("CODEMP", codEmp);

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

            GupyJob job = GupyJob.fromJson(codAnuncio, vagaData);
            // intValue drops any fractional part and wraps values outside the int range.
            job.addCustomField("codEmp", codEmp.intValue());
            new GupyHelper().createJob(job);
        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, null);
            DBUtils.closeConnections(jdbc);
        }
    }

    public JsonArray getHistoricoOcorrenciasCargo(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        String listaCodHistOcorrencia = "";
        try {
            sql = new NativeSql(jdbc); // Obtendo as ocorrencias para altercao de cargo
            // The first query only reads a parameter; its buffer is reset and a new NativeSql is
            // built for the second query, so the first statement object is replaced before the
            // finally block runs.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE LIKE 'FPHISTLOTACAO'");

            res = sql.executeQuery();
            if (!res.next()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00960",
                        new Exception("Não existem ocorrências configuradas para alteração de cargo! (FPHISTLOTACAO)")
                );
            }

            // INTEIRO is read as text because it is pasted verbatim inside IN ( ... ); it must be
            // a comma-separated list of codes, since an empty or malformed value produces invalid
            // SQL.
            listaCodHistOcorrencia = res.getString("INTEIRO");

            // A row with a null value is treated the same as a missing parameter row.
            if (listaCodHistOcorrencia == null) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00960",
                        new Exception("Não existem ocorrências configuradas para alteração de cargo! (FPHISTLOTACAO)")
                );
            }
            res.close();
            sql.resetSqlBuf();

            sql = new NativeSql(jdbc);
            sql.appendSql
                    (" SELECT CODHISTOCOR, DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR IN " +
                            "(" + listaCodHistOcorrencia + ") ORDER BY CODHISTOCOR");

            res = sql.executeQuery();

            JsonArray result = new JsonArray();

            // Each entry has the code under data and "code - Description" under value, for example
            // 12 - Mudança De Cargo.
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("data", res.getString("CODHISTOCOR"));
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
     * Returns null when no requisition has this ID; the company is exposed under codEmpAtual
     * rather than its column name.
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

}
