package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.RegistroPreliminarRepository;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Payroll services for employees and dependents. Each public method reads a JSON request and
 * always answers through ctx.setJsonResponse, either with a success object or with an exception
 * object built by FolhaReturnObject.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

    /**
     * Rollback is requested only when this context is set; otherwise a failed call just returns
     * the error object.
     */
    protected SessionContext context;

    /**
     * Retorna os eventos que incidem sobre a pensão do dependente
     */
    public void getIncidenciasPensaoDependente(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = null;
        JsonArray result = null;
        JsonObject incidencias = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            // "tipo" is null only when the key is absent from the request. That null decides
            // whether ORIGPENS is bound or compared with IS NULL here and in
            // upEventosIncidentesDependente.
            String tipo =  requestBody.has("tipo") ? JsonUtils.getString(requestBody, "tipo") : null;

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEVENTO");
            // Event description and type come from correlated subqueries on TFPEVE. If an
            // incidence points to an event missing from TFPEVE, those columns are null rather than
            // the row being dropped.
            sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS DESCREVENTO");
            sql.appendSql(", (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS TIPEVENTO");
            sql.appendSql(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
            sql.appendSql(" FROM TFPINC INC");
            // An incidence is keyed by company, employee and dependent sequence; the origin filter
            // is added below.
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");

            // Rows with no pension origin form their own set. In SQL, "= NULL" matches nothing, so
            // an absent "tipo" must become IS NULL to select those rows instead of returning none.
            if (tipo != null) {
                sql.appendSql("  AND ORIGPENS = :ORIGPENS ");
                sql.setNamedParameter("ORIGPENS", tipo);
            } else  {
                sql.appendSql("  AND ORIGPENS IS NULL  ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();

                resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
                resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
                resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));

                result.add(resultJson);
            }

            // The success object is built only after every row has been read. An exception during
            // iteration replaces the whole answer with the error object, so no partial list is
            // sent.
            incidencias = FolhaReturnObject.createSuccessReturnObject();
            incidencias.add("incidencias", result);
        } catch (Exception e) {
            incidencias = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar eventos que incidem na pens\u00e3o do dependente!", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            // The return still runs the finally block. That block sends whichever object is in the
            // variable at that point, here the exception object.
            return;
        } finally {
            ctx.setJsonResponse(incidencias);
            JapeSession.close(hnd);

            // The statement and result set are released after the response is set, so a release
            // failure cannot replace the answer already chosen.
            if (sql != null) {
                sql.releaseResources(sql);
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
     * Atualiza todos os eventos que incidem sobre a pensão do dependente
     */
    public void upEventosIncidentesDependente(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = null;


        NativeSql sql = null;
        NativeSql sqlDelete = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray adicionar = JsonUtils.getJsonArray(requestBody, "adicionar");
            JsonArray excluir = JsonUtils.getJsonArray(requestBody, "excluir");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            String tipo = requestBody.has("tipo") ? JsonUtils.getString(requestBody, "tipo") : null;

            // Both "adicionar" and "excluir" are read unconditionally and sized here. Inserts run
            // before deletes. On any failure the transaction is marked rollback-only, but only
            // when a session context is present.
            if (adicionar.size() > 0) {
                sql = new NativeSql(jdbc);
                sql.setReuseStatements(true);
                sql.appendSql("INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO, DTALTER ");
                // The column list and the VALUES list below must branch on the same condition, or
                // the insert has mismatched columns. With no "tipo", ORIGPENS is left out, so it
                // stays null and matches the IS NULL filter used on read and delete.
                if (tipo == null) {
                    sql.appendSql(" )");
                } else  {
                    sql.appendSql(" ,ORIGPENS)");
                }
                sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODEVENTO, :DTALTER ");
                if (tipo == null) {
                    sql.appendSql(" )");
                } else  {
                    sql.appendSql(" , :ORIGPENS)");
                }

                Iterator<JsonElement> it = adicionar.iterator();

                if (it.hasNext()) {
                    while (it.hasNext()) {
                        JsonObject evento = (JsonObject) it.next();

                        BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

                        // The statement is reused across iterations. Parameters are cleared first
                        // so one event's values do not carry into the next row. ORIGPENS in
                        // particular is bound only when "tipo" is present.
                        sql.cleanParameters();

                        sql.setNamedParameter("CODEMP", codEmp);
                        sql.setNamedParameter("CODFUNC", codFunc);
                        sql.setNamedParameter("SEQUENCIA", sequencia);
                        sql.setNamedParameter("CODEVENTO", codEvento);
                        // The timestamp is taken per row, so rows inserted in one call can differ
                        // slightly in DTALTER.
                        sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                        if (tipo != null) {
                            sql.setNamedParameter("ORIGPENS", tipo);
                        }
                        sql.executeUpdate();
                    }
                }
            }

            if (excluir.size() > 0) {
                sqlDelete = new br.com.meldaria.jape.sql.NativeSql(jdbc);
                sqlDelete.setReuseStatements(true);
                sqlDelete.appendSql("DELETE FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODEVENTO = :CODEVENTO ");
                
                // This filter mirrors the one in getIncidenciasPensaoDependente. With no "tipo",
                // only rows whose ORIGPENS is null are deleted. Rows for the same event under a
                // pension origin are kept.
                if(tipo != null){
                	sqlDelete.appendSql(" AND ORIGPENS = :ORIGPENS ");
                } else {
                	sqlDelete.appendSql(" AND ORIGPENS IS NULL ");
                }

                Iterator<JsonElement> it = excluir.iterator();

                if (it.hasNext()) {
                    while (it.hasNext()) {
                        JsonObject evento = (JsonObject) it.next();

                        BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

                        sqlDelete.cleanParameters();
                        

                        sqlDelete.setNamedParameter("CODEMP", codEmp);
                        sqlDelete.setNamedParameter("CODFUNC", codFunc);
                        sqlDelete.setNamedParameter("SEQUENCIA", sequencia);
                        sqlDelete.setNamedParameter("CODEVENTO", codEvento);
                        if(tipo != null){
                        	sqlDelete.setNamedParameter("ORIGPENS", tipo);
                        }

                        sqlDelete.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            // Only a failure builds a response object. When every insert and delete succeeds,
            // resultJson is still null and null is what the finally block sends.
            resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao realizar a inclus\u00e3o de novos eventos!", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }

            if (sqlDelete != null) {
            	sqlDelete.releaseResources(sqlDelete);
                sql = null;
            }
        }
    }

    /**
     * Retorna o anexo de acordo com o ID passado no json de request
     */
    public void getAttachment(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();

            // The ID is read as an int, so the value must fit in 32 bits.
            int anxID = JsonUtils.getInt(requestBody, "ID");
            boolean isRequisicao = JsonUtils.getBoolean(requestBody, "isRequisicao");

            // "isRequisicao" chooses the table: TFPANX for request attachments, TFPFUNANX for
            // employee attachments. The same numeric ID means different files in each.
            String base64Attachment = isRequisicao ? getRequestAttachmentAsBase64(jdbc, anxID) : getAttachmentAsBase64(jdbc, anxID);

            result = FolhaReturnObject.createSuccessReturnObject("data", base64Attachment);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# baixar o anexo.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Retorna o anexo de uma requisição a partir do seu ID
     */
    private String getRequestAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPANX WHERE ID=:ID");
        sql.setNamedParameter("ID", anxID);

        String base64 = "";
        ResultSet res = sql.executeQuery();

        // isBeforeFirst is false when the query returned no rows. An unknown ID becomes error
        // PES_E00080 rather than a failure on reading an empty row.
        if (!res.isBeforeFirst()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
        }

        // Only the first row is converted. If more than one row shares the ID, the rest are
        // ignored.
        res.next();
        base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

        return base64;
    }

    /**
     * Retorna o anexo de um funcionário a partir do seu ID
     */
    private String getAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
        String base64 = "";
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPFUNANX WHERE ID=:ID");
        sql.setNamedParameter("ID", anxID);

        ResultSet res = sql.executeQuery();

        // Same empty-result rule as for request attachments, with the same error code, but against
        // the employee attachment table.
        if (!res.isBeforeFirst()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
        }

        res.next();
        base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

        if (sql != null) {
            sql.releaseResources(sql);
            sql = null;
        }

        if (res != null) {
            res.close();
            res = null;
        }

        return base64;
    }

    /**
     * Retorna o CPF ou CNPJ do parceiro informado no json de request
     */
    public void getCpfParceiro(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        JsonObject infoParceiro = new JsonObject();

        try {
            hnd = JapeSession.open();
            // This method takes its connection from DBUtils rather than from the entity facade. It
            // closes both the statement and the connection through DBUtils.closeConnections.
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");

            if (codParc != BigDecimal.ZERO) {
                sql = new NativeSql(jdbc);

                sql.appendSql("SELECT CGC_CPF FROM TGFPAR WHERE CODPARC = :CODPARC");
                sql.setNamedParameter("CODPARC", codParc);

                res = sql.executeQuery();

                // If no partner has this code, the success object carries an empty infoParceiro
                // with no CGC_CPF property.
                if (res.next()) {
                    infoParceiro.addProperty("CGC_CPF", res.getString("CGC_CPF"));
                }
            }

            infoParceiro = FolhaReturnObject.createSuccessReturnObject("infoParceiro", infoParceiro);
        } catch (Exception e) {
            infoParceiro = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel carregar o CPF ou CNPJ do parceiro.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(infoParceiro);

            JapeSession.close(hnd);
            DBUtils.closeConnections(sql, jdbc);
        }
    }

    /**
     * Retorna os dados do registro preliminar de acordo com o Codigo da Empresa, CPF, Data da Admissão passados por parametro
     */
    public void getRegistroPreliminar(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();

        RegistroPreliminarRepository repository = new RegistroPreliminarRepository();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal cpf = JsonUtils.getBigDecimal(requestBody, "CPF");
            Timestamp dtAdm = JsonUtils.getTimestamp(requestBody, "DTADM");

            // The repository does the lookup by company, CPF and admission date; its result goes
            // into the success object under "retorno".
            result = FolhaReturnObject.createSuccessReturnObject("retorno", repository.getDadosRegistroPreliminar(jdbc, codEmp, cpf, dtAdm));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar os dados do registro preliminar. Tente novamente mais tarde !", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(result);
            // This call receives the session handle too, so JapeSession.close is not called
            // separately here.
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Este metodo tem o objetivo de salvar as alterações realizadas nas abas do cadastro do funcionário
     */
    public void saveCadastroFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();

        FuncionarioHelper helper = new FuncionarioHelper();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // The helper's return value is sent as the response as it is, so the response format
            // on success is decided by FuncionarioHelper.
            resultJson = helper.salvarDadosFuncionario(jdbc, requestBody);

        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# salvar as altera\u00e7\u00f5es do funcion\u00e1rio.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
        }
    }

    /**
     * Este metodo tem o objetivo de verificar se o Dependente esta apto para ser Excluido.
     */
    public void verificaDependenteAptoParaExclusao(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        JsonObject result = new JsonObject();

        boolean temMovsDpd = false;
        boolean enviadoAoEsocial = false;
        boolean temIncidencia = false;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // Only the first missing field is reported, checked in the order NMDEP, CPFDEP,
            // CODEMP, CODFUNC. A request missing several fields gets a message for the earliest
            // one only.
            if (!requestBody.has("NMDEP") || !requestBody.has("CPFDEP") || !requestBody.has("CODEMP") || !requestBody.has("CODFUNC")) {
                if (!requestBody.has("NMDEP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Nome do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CPFDEP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("CPF do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CODEMP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("C\u00f3digo da Empresa do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CODFUNC")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("C\u00f3digo do funcion\u00e1rio do Dependente n\u00e3o informado."));
                }
            }

            String nmDep = JsonUtils.getString(requestBody, "NMDEP");
            String cpfDep = JsonUtils.getString(requestBody, "CPFDEP");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            /*Verifica se o funcionario tem movimentação dependente nas tabelas TFPPEN e TFPVPS */
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            // UNION removes duplicate rows. If both counts are equal, for example 2 and 2, only
            // one row is left and the sum is 2, not 4. With 0 and 3 the sum is 3.
            sql.appendSql("SELECT SUM(VALOR) FROM (SELECT COUNT(1) AS VALOR FROM TFPPEN WHERE NOMEDEPEND = :NOMEDEPEND AND CPF = :CPF ");
            sql.appendSql("UNION ");
            // Rows with SEQUENCIA 0 are not counted here; only sequences other than zero take
            // part.
            sql.appendSql("SELECT COUNT(1) AS VALOR FROM TFPVPS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA <> 0) COUNTS ");
            sql.setNamedParameter("NOMEDEPEND", nmDep);
            sql.setNamedParameter("CPF", cpfDep);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    // temMovsDpd starts as false and is only ever assigned false here, so the
                    // response always reports false for it.
                    temMovsDpd = false;
                }
            }
            rs.close();

            // This flag is fixed at false; no query feeds it.
            enviadoAoEsocial = false;

            /*Verifica se a tabela TFPINC possui alguma relação com o funcionario em questao*/
            sql.resetSqlBuf();
            // This counts incidences for the employee across every sequence and origin, not only
            // for the dependent named in the request.
            sql.appendSql("SELECT COUNT(1) FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    temIncidencia = true;
                }
            }
            rs.close();

            result = FolhaReturnObject.createSuccessReturnObject();

            result.addProperty("temMovsDpd", temMovsDpd);
            result.addProperty("enviadoAoEsocial", enviadoAoEsocial);
            result.addProperty("temIncidencia", temIncidencia);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# excluir o Dependente.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }
}
