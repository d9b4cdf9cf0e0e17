package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ComprovanteRendimentosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    public void enviarComprovanteRendimentos(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00619",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "anoBase");

            ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
            JsonObject data = infoHelper.enviarComprovanteRendimentosEmail(codEmp, codFunc, "", anoBase, true,jdbc);
            result = FolhaReturnObject.createSuccessReturnObject("data", data);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# enviar o informe por e-mail.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void downloadInfoRendimentos(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00620",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "anoBase");

            ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
            JsonObject informe = infoHelper.getComprovanteRendimentos(codEmp, codFunc, anoBase,jdbc);
            result = FolhaReturnObject.createSuccessReturnObject("informe", informe);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# enviar o informe por e-mail.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void getTiposBeneficioAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray tipos = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00621",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(BEN.CODTBE), ");
            sql.appendSql("TBE.DESCRICAO, ");
            sql.appendSql("TBE.TIPO ");
            sql.appendSql("FROM TFPBEN BEN ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE");

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));
                aux.addProperty("TIPO", res.getBigDecimal("TIPO"));
                tipos.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("tiposBeneficio", tipos);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de benefício.");
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
			jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
        }
    }

    public void podeMostrarBeneficiosAdm(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00622",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            boolean podeMostrar = (boolean) FolhaUtils.getParameterByKey("FPBENADMPORTAL");

            JsonObject aux = new JsonObject();
            aux.addProperty("podeMostrarBeneficios", podeMostrar);

            result = FolhaReturnObject.createSuccessReturnObject("result", aux);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            ctx.setJsonResponse(result);
        }
    }


    public void getBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonArray beneficios = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00623",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            
            BigDecimal CODTBE = JsonUtils.getBigDecimal(requestBody, "CODTBE");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT BEN.CODBEN, ");
            builder.append("BEN.DESCRICAO ");
            builder.append("FROM TFPBEN BEN WHERE BEN.CODTBE = :CODTBE ");
            builder.append("AND NOT EXISTS (SELECT * FROM TFPBENREQADM REQ WHERE REQ.CODBEN = BEN.CODBEN AND REQ.IDREQADM = :ID)");

            sqlProvider.setNamedParameter("CODTBE", CODTBE);
            sqlProvider.setNamedParameter("ID", ID);
            sqlProvider.setSqlStatement(builder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));

                beneficios.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("beneficios", beneficios, sqlProvider);
        } catch (Exception e) {
            e.printStackTrace();;
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os benefícios.");
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }
        }
    }

    public void getBeneficiosSelecionadosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonArray beneficios = new JsonArray();
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00624",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            BigDecimal IDREQADM = JsonUtils.getBigDecimal(requestBody, "ID");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT BEN.CODBEN, ");
            builder.append("BEN.DESCRICAO ");
            builder.append("FROM TFPBENREQADM REQ ");
            builder.append("INNER JOIN TFPBEN BEN ON REQ.CODBEN = BEN.CODBEN ");
            builder.append("WHERE REQ.IDREQADM = :IDREQADM");

            sqlProvider.setNamedParameter("IDREQADM", IDREQADM);
            sqlProvider.setSqlStatement(builder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject aux = new JsonObject();
                aux.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                aux.addProperty("DESCRICAO", res.getString("DESCRICAO"));

                beneficios.add(aux);
            }

            result = FolhaReturnObject.createSuccessReturnObject("beneficiosSelecionados", beneficios, sqlProvider);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os benefícios selecionados.");
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if (res != null) {
                res.close(); res = null;
            }
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }
        }
    }

    public void addBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00625",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody,"ID");

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPBENREQADM (IDREQADM, CODBEN) VALUES (:IDREQADM, :CODBEN)");

            sql.setNamedParameter("IDREQADM", ID);

            Iterator<JsonElement> ite = registros.iterator();

            while (ite.hasNext()) {
                JsonObject ben = ite.next().getAsJsonObject();
                BigDecimal CODBEN = JsonUtils.getBigDecimal(ben, "CODBEN");
                sql.setNamedParameter("CODBEN", CODBEN);
                sql.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
        }
    }

    public void removeBeneficiosAdm(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00626",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody,"ID");

            Iterator<JsonElement> ite = registros.iterator();
            StringBuilder builder = new StringBuilder();

            boolean first = true;

            while (ite.hasNext()) {
                JsonObject ben = ite.next().getAsJsonObject();
                BigDecimal CODBEN = JsonUtils.getBigDecimal(ben, "CODBEN");

                if (!first) {
                    builder.append(",");
                }

                builder.append(CODBEN);
                first = false;
            }

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("DELETE FROM TFPBENREQADM WHERE IDREQADM = :IDREQADM AND CODBEN IN (");
            sql.appendSql(builder.toString());
            sql.appendSql(")");

            sql.setNamedParameter("IDREQADM", ID);
            sql.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
        }
    }
}
