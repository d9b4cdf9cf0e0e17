package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

    public void getOcorrenciaFerias(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        JsonObject ocorrencia = new JsonObject();
        JsonObject resultJson = new JsonObject();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s");

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
            String DTSAIDA = JsonUtils.getString(requestBody, "DTSAIDA");
            // The date must match the pattern "yyyy-MM-dd HH:mm:ss.s". A parse failure lands in
            // the catch block. A missing DTSAIDA binds null, and an equality with null matches no
            // row.
            Timestamp DTSAIDATS = (DTSAIDA != null) ? new Timestamp(sdf.parse(DTSAIDA).getTime()) : null;

            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            sql = new NativeSql(jdbc);

            if ("F".equals(TIPFOLHA)) {
                sql.appendSql("SELECT * ");
                sql.appendSql("FROM TFPOCO OCO ");
                sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR ");
                sql.appendSql("WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC ");
                // The lookup uses the lowest CODHISTOCOR whose AFASTAMENTO is 'F', so only that
                // single history code is matched, even when several exist.
                sql.appendSql("AND OCO.CODHISTOCOR = (SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE AFASTAMENTO = 'F') ");
                sql.appendSql("AND OCO.DTINICOCOR = :DTSAIDA ");

                sql.setNamedParameter("CODEMP", CODEMP);
                sql.setNamedParameter("CODFUNC", CODFUNC);
                sql.setNamedParameter("DTSAIDA", DTSAIDATS);

                res = sql.executeQuery();

                // Only the first matching row is read. With no match, an empty "ocorrencia" object
                // is still returned as success.
                if (res.next()) {
                    ocorrencia.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                    ocorrencia.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                    ocorrencia.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
                    ocorrencia.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
                }
            }


            resultJson = FolhaReturnObject.createSuccessReturnObject("ocorrencia", ocorrencia);
        } catch (Exception e) {
            // Errors are only printed. The response is then the empty JSON object built before the
            // try, not an error object.
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            // If getting the wrapper fails, jdbc is still null here, and this call throws before
            // the response is set and the resources are released.
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            // The result set is closed after the NativeSql resources are released. The other
            // methods here close it first.
            if (res != null) {
                res.close();
                res = null;
            }
        }

    }

    public void isMotivoRescisaoValid(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            String motivDesligeSocial = JsonUtils.getString(requestBody, "MOTIVDESLESOCIAL");
            String codCategSocial = null;
            boolean isValid = true;

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT t.CODCATEGESOCIAL FROM TFPFUN t  ");
            sql.appendSql("WHERE t.CODEMP = :CODEMP AND t.CODFUNC = :CODFUNC");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            res = sql.executeQuery();
            if (res.next())
                codCategSocial = res.getString("CODCATEGESOCIAL");
            // The category rules run only when both the motive and the category are non-empty. If
            // the employee row is missing, or either value is null or empty, the answer stays
            // valid (true).
            if (motivDesligeSocial != null && !motivDesligeSocial.isEmpty() && codCategSocial != null
                    && !codCategSocial.isEmpty()) {
                // Category 104 rejects motives 11, 12, 13, 15, 16, 18, 26, 28, 30, 31 and 35. The
                // branches form an else-if chain, so only the first matching rule applies, and any
                // match sets isValid to false.
                if ("104".equals(codCategSocial) && Arrays
                        .asList(new String[] { "11", "12", "13", "15", "16", "18", "26", "28", "30", "31", "35" })
                        .contains(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "301", "302", "303", "306", "307", "309" })
                        .<String>contains(codCategSocial)
                        && Arrays.<String>asList(new String[] { "19", "20", "22", "25", "29" })
                        .<String>contains(motivDesligeSocial))
                    isValid = false;
                else if (!"104".equals(codCategSocial) && "34".equals(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "101", "301", "302", "312" })
                        .<String>contains(codCategSocial) && "38".equals(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "301", "306", "309" })
                        .<String>contains(codCategSocial) && "39".equals(motivDesligeSocial))
                    isValid = false;
                else if (!"103".equals(codCategSocial)
                        && Arrays.<String>asList(new String[] { "41", "42" }).<String>contains(motivDesligeSocial))
                    isValid = false;
            }
            result.addProperty("isValid", Boolean.valueOf(isValid));
        } catch (Exception e) {
            // On failure the response carries the exception object in place of the isValid flag.
            result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar código CODCATEGESOCIAL do funcionário", e);
        } finally {
            ctx.setJsonResponse(result);
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void podeEditarEventos(ServiceContext ctx) throws Exception {
        boolean result = true;
        JsonObject resultJson = new JsonObject();

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp datRef = JsonUtils.getTimestamp(requestBody, "referencia");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUFIN, NUMLOTECTB FROM TFPBAS\n");
            sql.appendSql("WHERE CODEMP=:CODEMP\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\n");
            sql.appendSql("AND REFERENCIA=:REFERENCIA\n");
            sql.appendSql("AND TIPFOLHA=:TIPFOLHA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);

            res = sql.executeQuery();

            // Events are editable only while the payroll has not been sent to finance or accounting
            if (res.next()) {
                // An empty string counts as a value here. Only SQL NULL in both columns keeps
                // editing allowed.
                result = res.getString("NUFIN") == null && res.getString("NUMLOTECTB") == null;
            }


        } catch (Exception e) {
            // Errors are swallowed. The finally block still reports success with podeEditar at its
            // current value, true unless the row was already read.
            e.printStackTrace();
        } finally {

            JsonObject response = new JsonObject();
            response.addProperty("podeEditar", result);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

            ctx.setJsonResponse(resultJson);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void getBasesOrigemComplementar(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject result = null;
        JsonArray bases = new JsonArray();

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
            BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT FOL.CODEVENTO, EVE.DESCREVENTO, FOL.VLREVENTO FROM TFPFOL FOL ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
            sql.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = :TIPFOLHA ");
            // Only events flagged COMPLEMENTAR = 'S' with TIPEVENTO 0 are listed.
            sql.appendSql("AND EVE.COMPLEMENTAR = 'S' AND EVE.TIPEVENTO = 0");

            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            // CODEVENTO is bound, but the query text has no :CODEVENTO placeholder, so the event
            // code does not filter the bases.
            sql.setNamedParameter("CODEVENTO", CODEVENTO);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject base = new JsonObject();

                base.addProperty("CODIGO", res.getBigDecimal("CODEVENTO"));
                base.addProperty("DESC", res.getString("DESCREVENTO"));
                base.addProperty("VALOR", res.getBigDecimal("VLREVENTO"));

                bases.add(base);
            }
            result = FolhaReturnObject.createSuccessReturnObject("bases", bases);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as bases desse evento.", e);
        } finally {
            ctx.setJsonResponse(result);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    public void foiIntegradoFinan(ServiceContext ctx) throws Exception {

        boolean result = false;
        JsonObject resultJson = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");

            result = CalculoHelper.getIntegrado(codEmp, codFunc, dataRef, tipFolha);

        } catch (Exception e) {
            e.printStackTrace();
            // Even after rethrowing, the finally block still writes a success response with
            // integrado=false.
            throw e;
        } finally {

            JsonObject response = new JsonObject();
            response.addProperty("integrado", result);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

            ctx.setJsonResponse(resultJson);
        }
    }

    public void isAutonomo(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        boolean autonomo = false;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = null;
            BigDecimal codFunc = null;

            // Each key is read only when present, so a missing CODEMP or CODFUNC skips the lookup
            // and answers false instead of failing.
            if (requestBody.has("CODEMP")) {
                codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            }

            if (requestBody.has("CODFUNC")) {
                codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            }

            JsonObject dados = null;

            if (codEmp != null && codFunc != null) {
                dados = FolhaUtils.getDadosFunc(codEmp, codFunc);
            }

            // Employment bond 90 marks an autonomous worker
            if (dados != null) {
                // The comparison throws NullPointerException if VINCULO is absent from the data,
                // and the catch turns that into an error response.
                autonomo = BigDecimal.valueOf(90).compareTo(JsonUtils.getBigDecimal(dados, "VINCULO")) == 0;
            }

            result.addProperty("funcionarioAutonomo", autonomo);
        } catch (Exception e) {
            // The message mentions intermittent workers, but the check is the VINCULO 90 test
            // above.
            result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar se o funcionário é intermitente.", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Static helper that runs on the caller's connection and does not open or close it. For each
     * active ('A') schedule entry whose PREVINICIO falls within [dataRef, dataRefMaisUm], both
     * ends inclusive, it copies PREVINICIO into the matching Ferias record's DTPREVISTA.
     */
    public static void atualizaDtPrevista(Timestamp dataRef, Timestamp dataRefMaisUm, JdbcWrapper jdbc)
            throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT \tSFE.CODEMP, \tSFE.CODFUNC, \tSFE.DTINIAQUI, \tSEQFER, \tPREVINICIO FROM \tTFPSFE SFE INNER JOIN TFPFER FER ON \t(FER.CODEMP = SFE.CODEMP \tAND FER.CODFUNC = SFE.CODFUNC \tAND FER.DTINIAQUI = SFE.DTINIAQUI \tAND SFE.SEQFER = FER.SEQUENCIA) WHERE \tSFE.PREVINICIO >= :REFERENCIA \tAND SFE.PREVINICIO <= :REFERENCIAMAISUM \tAND SFE.STATUS = 'A'");

            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("REFERENCIAMAISUM", dataRefMaisUm);
            rs = sql.executeQuery();

            while (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
                Timestamp dtIniAqui = rs.getTimestamp("DTINIAQUI");
                BigDecimal seqFer = rs.getBigDecimal("SEQFER");
                Timestamp prevInicio = rs.getTimestamp("PREVINICIO");

                // The key comes from the join with TFPFER (sequence = SEQFER). A null result here
                // would throw on the next line and abort the loop, leaving rows updated earlier
                // already written.
                Ferias ferias = Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, seqFer);

                ferias.setDTPREVISTA(prevInicio);
                ferias.updateByPK(jdbc);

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

    }

    public void getFuncionariosFolhaRef(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");

            result.add("funcsResc", CalculoHelper.getFuncionariosCalculoRef(jdbc, codEmp, tipFolha, referencia));

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar funcionários", e);
            e.printStackTrace();
            // The error object is still placed on the response in finally, even though the
            // exception is rethrown.
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void getCalculoPosterior(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            response = CalculoHelper.getCalculoPosterior(jdbc, codEmp, codFunc, dataRef);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block runs anyway, so a success wrapper with an empty response is
            // written despite the rethrow.
            throw e;
        } finally {
            // The connection is closed before the response is built. The response only uses data
            // already in memory.
            DBUtils.closeConnections(jdbc, hnd);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

            ctx.setJsonResponse(resultJson);
        }
    }

    public void downloadLogs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            result = CalculoHelper.downloadArquivoLogCalculo(requestBody);
            // The helper's result is wrapped under "result". The wrapping happens only when the
            // download did not throw.
            result = FolhaReturnObject.createSuccessReturnObject("result", result);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao baixar o log do calculo.", e);
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    public void realizarProvisao(ServiceContext ctx) throws Exception {
        JsonObject resultJson = null;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // The helper manages its own session and connection. No JapeSession is opened here.
            resultJson = CalculoHelper.realizarProvisao(requestBody);
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível realizar a provisão.", e);

            // On failure the container transaction is marked for rollback so partial provisions
            // are not committed. The null check covers a bean with no session context.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
        }
    }

}
