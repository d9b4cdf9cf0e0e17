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
import br.com.meldaria.pes.model.helpers.FaleComORhHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    public void lerMensagem(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonObject result = new JsonObject();
        JsonObject readObj = new JsonObject();
        JsonObject mensagem = null;
        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00544",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            if (requestBody.get("mensagem").isJsonNull()) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00545",
                        new Exception("Corpo de mensagem do JSON vazio!")
                );
            }
            readObj = requestBody.getAsJsonObject("mensagem");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal id = JsonUtils.getBigDecimal(readObj, "id");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);
                FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
                mensagem = helper.helperLerMensagemPortalRH(id);
            }
            result = FolhaReturnObject.createSuccessReturnObject("mensagem", mensagem);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# ler a mensagem.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            ctx.setJsonResponse(result);
        }
    }

    public void getSerapacaoAno(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject anos = new JsonObject();
        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00546",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT REF");
                sql.appendSql(" FROM AD_TFPGOAL");
                sql.appendSql(" WHERE AVALIADOR = :CODUSU");
                sql.appendSql(" ORDER BY REF DESC");
                sql.setNamedParameter("CODUSU", codUsu);
                rs = sql.executeQuery();

                while (rs.next()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("ano", rs.getBigDecimal("REF"));
                    result.add(item);
                }

                anos = FolhaReturnObject.createSuccessReturnObject("anos", result);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            anos = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(anos);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    public void getSeparacaoCiclosAno(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00547",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DISTINCT GOAL.CICLO,");
                sql.appendSql(" GOAL.REF,");
                sql.appendSql(" CICLO_DET.PERINI,");
                sql.appendSql(" CICLO_DET.PERFIN");
                sql.appendSql(" FROM   AD_TFPGOAL GOAL");
                sql.appendSql(" INNER JOIN AD_TFPCICLODET CICLO_DET ON GOAL.REF = CICLO_DET.REF");
                sql.appendSql(" AND GOAL.CICLO = CICLO_DET.CICLO");
                sql.appendSql(" WHERE  GOAL.AVALIADOR = :CODUSU");
                sql.appendSql(" AND GOAL.REF = :REF");
                sql.appendSql(" ORDER  BY GOAL.CICLO ASC");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo = rs.getBigDecimal("CICLO");
                    BigDecimal ref = rs.getBigDecimal("REF");
                    Timestamp perIni = rs.getTimestamp("PERINI");
                    Timestamp perFin = rs.getTimestamp("PERFIN");
                    JsonObject item = new JsonObject();
                    item.addProperty("ref", ref);
                    if (perIni != null) {
                        item.addProperty("perIni", perIni.toString());
                    } else {
                        item.addProperty("perIni", "");
                    }
                    if (perFin != null) {
                        item.addProperty("perFin", perFin.toString());
                    } else {
                        item.addProperty("perFin", "");
                    }
                    item.addProperty("ciclo", ciclo);
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    private static String getImage(java.sql.Blob image) throws SQLException {
        String result = "";
        byte[] imagem = getBlobAsByte(image);
        if (imagem != null && imagem.length > 0) {
            result = "data:image/png;base64," + Base64Impl.encode(imagem);
        }
        return result;
    }

    private static byte[] getBlobAsByte(Blob blob) throws SQLException {
        if (blob != null) {
            return blob.getBytes(1, (int) blob.length());
        }
        return null;
    }

    public void getListaUsuariosAvalCiclo(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00548",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "ciclo");
            boolean usarImagem = JsonUtils.getBoolean(requestBody, "usarImagem");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT GOAL.REF,");
                sql.appendSql(" GOAL.CICLO,");
                sql.appendSql(" GOAL.AVALIADO,");
                sql.appendSql(" GOAL.STATUS,");
                sql.appendSql(" GOAL.TIPO,");
                sql.appendSql(" USU.NOMEUSU,");
                sql.appendSql(" (SELECT IMAGEM FROM TFPFUN FUN WHERE FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC AND USU.CODUSU = GOAL.AVALIADO) AS IMAGEM");
                sql.appendSql(" FROM   AD_TFPGOAL GOAL");
                sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = GOAL.AVALIADO");
                sql.appendSql(" WHERE  GOAL.AVALIADOR = :CODUSU");
                sql.appendSql(" AND GOAL.REF = :REF");
                sql.appendSql(" AND GOAL.CICLO = :CICLO");
                sql.appendSql(" ORDER  BY USU.NOMEUSU ASC");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo_ = rs.getBigDecimal("CICLO");
                    BigDecimal ref = rs.getBigDecimal("REF");
                    BigDecimal avaliado = rs.getBigDecimal("AVALIADO");
                    String status = rs.getString("STATUS");
                    String nomeUsu = rs.getString("NOMEUSU");
                    JsonObject item = new JsonObject();
                    item.addProperty("ref", ref);
                    item.addProperty("ciclo", ciclo_);
                    item.addProperty("avaliado", avaliado);
                    if (status != null && !"".equals(status)) {
                        item.addProperty("status", status);
                    } else {
                        item.addProperty("status", "");
                    }
                    item.addProperty("nomeUsu", nomeUsu);
                    item.addProperty("tipo", rs.getString("TIPO"));
                    if (usarImagem) {
                        item.addProperty("imagem", getImage(rs.getBlob("IMAGEM")));
                    }
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);

            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    public void getListaCriteriosAval(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;


        JsonArray resultJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;


        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = null;


            if (requestBody.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(
                        TSLevel.ERROR,
                        "PES_E00549",
                        new PortalRHSessaoInvalidaException("Sessão inválida!")
                );
            }
            sessao = requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "ano");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "ciclo");
            BigDecimal avaliado = JsonUtils.getBigDecimal(requestBody, "avaliado");


            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT DET.REF,");
                sql.appendSql(" DET.CICLO,");
                sql.appendSql(" DET.AVALIADO AS COD_USU,");
                sql.appendSql(" USU.NOMEUSU AS NOME_USU,");
                sql.appendSql(" DET.NOTA,");
                sql.appendSql(" DET.COMENTARIOS,");
                sql.appendSql(" DET.CRITERIO AS COD_CRITERIO,");
                sql.appendSql(" CVC.CRITERIO AS TITLE_CRITERIO,");
                sql.appendSql(" CVC.DESCRICAO AS DESCR_CRITERIO");
                sql.appendSql(" FROM AD_TFPGOALDET DET");
                sql.appendSql(" INNER JOIN AD_TFPCVC CVC ON CVC.NRO = DET.CRITERIO");
                sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = DET.AVALIADO");
                sql.appendSql(" WHERE  DET.REF = :REF");
                sql.appendSql(" AND DET.CICLO = :CICLO");
                sql.appendSql(" AND DET.AVALIADO = :AVALIADO");
                sql.appendSql(" AND DET.AVALIADOR = :CODUSU");
                sql.setNamedParameter("CODUSU", codUsu);
                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                sql.setNamedParameter("AVALIADO", avaliado);
                rs = sql.executeQuery();
                while (rs.next()) {
                    BigDecimal ciclo_ = rs.getBigDecimal("CICLO");
                    BigDecimal avaliado_ = rs.getBigDecimal("COD_USU");
                    String nomeUsu = rs.getString("NOME_USU");
                    BigDecimal nota = rs.getBigDecimal("NOTA");
                    String comentarios = rs.getString("COMENTARIOS");
                    BigDecimal codCriterio = rs.getBigDecimal("COD_CRITERIO");
                    String tituloCriterio = rs.getString("TITLE_CRITERIO");
                    String descricao = rs.getString("DESCR_CRITERIO");
                    JsonObject item = new JsonObject();
                    item.addProperty("ciclo", ciclo_);
                    item.addProperty("avaliado", avaliado_);
                    item.addProperty("nomeUsu", nomeUsu);
                    item.addProperty("codCriterio", codCriterio);
                    if (nota != null) {
                        item.addProperty("nota", nota);
                    } else {
                        item.addProperty("nota", "");
                    }
                    if (comentarios != null && !"".equals(comentarios)) {
                        item.addProperty("comentarios", comentarios);
                    } else {
                        item.addProperty("comentarios", "");
                    }
                    if (tituloCriterio != null && !"".equals(tituloCriterio)) {
                        item.addProperty("tituloCriterio", tituloCriterio);
                    } else {
                        item.addProperty("tituloCriterio", "");
                    }
                    if (descricao != null && !"".equals(descricao)) {
                        item.addProperty("descricao", descricao);
                    } else {
                        item.addProperty("descricao", "");
                    }
                    resultJson.add(item);
                }
                result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }


            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }
}
