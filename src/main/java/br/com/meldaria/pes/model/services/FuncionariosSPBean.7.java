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
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.UsuarioHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FuncionariosSPBean extends BaseSPBean implements SessionBean {
    protected SessionContext context;

    public void getRelatoriosFunc(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject relat = null;
        JsonArray data = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        int i = 0;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPRELATFUNC'");
            rs = sql.executeQuery();
            if(rs.next()){
                if((rs.getString("TEXTO") != null) && !rs.getString("TEXTO").equals("")){
                    String codsRelat[] = rs.getString("TEXTO").split(",");
                    for(i=0;i<codsRelat.length; i++){
                        relat = new JsonObject();
                        if(sql != null) {
                            NativeSql.releaseResources(sql);
                            sql = null;
                        }
                        if(rs != null) {
                            rs.close();
                            rs = null;
                        }
                        sql = new NativeSql(jdbc);
                        sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                        if (codsRelat[i] != null && !codsRelat[i].isEmpty()) {
                            codsRelat[i] = codsRelat[i].trim();
                            sql.setNamedParameter("NURFE", new BigDecimal(codsRelat[i].replace("F", "")));
                            rs = sql.executeQuery();
                            if (rs.next()) {
                                relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                                relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                                data.add(relat);
                            }
                        }
                    }
                }
            }
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(rs != null) {
                rs.close();
                rs = null;
            }
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPRELPADFUNC'");
            rs = sql.executeQuery();
            if(rs.next()){
                relat = new JsonObject();
                BigDecimal nurfe = rs.getBigDecimal("INTEIRO");
                if(sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                sql.setNamedParameter("NURFE", nurfe);
                rs = sql.executeQuery();
                if(rs.next()) {
                    relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                    relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                    data.add(relat);
                }
            }
            result.add("relatorios",data);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatrios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(rs != null) {
                rs.close();
                rs = null;
            }
            JapeSession.close(hnd);
        }
    }

    public void getRelatorioFun(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            String pdf = getRelatorioParaRelatorios(nurfe,CODEMP,CODFUNC);
            result.addProperty("pdf",pdf);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    public void getRelatorioAssinado(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ANEXO, FILENAME FROM TFPDOCSIGN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND ID=:ID");
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("ID",nurfe);
            rs = sql.executeQuery();
            if(rs.next()){
                result.addProperty("descricao", rs.getString("FILENAME"));
                result.addProperty("pdf",FileUtils.GetBase64(rs.getBlob("ANEXO"), "application/pdf"));
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            if(rs != null) {
                rs.close();
                rs = null;
            }
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void criarUsuarioPortalRH(ServiceContext ctx){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            String host = JsonUtils.getString(requestBody, "host");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codfunc");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            UsuarioHelper helperW = new UsuarioHelper(jdbc);
            try {
                if (!helperW.temUsuarioW(codEmp,codFunc)) {
                    helperW.criarNovoUsuarioW(codEmp, codFunc);
                } else {
                    helperW.validaInformacoesUsuarioW(codEmp,codFunc);
                }
            } catch(Exception e) {
                throw e;
            }
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            String senha = helper.criarNovoUsuario(cpf, false);
            result = helper.enviarEmailCriacaoUsuario(cpf,senha,host);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void removerUsuarioPortalRH(ServiceContext ctx){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            helper.removerUsuarioExistente(cpf);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    public void temAcessoAoPortalRH(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            JsonObject json = new JsonObject();
            json.addProperty("temAcessoAoPortal", helper.temAcessoAoPortalRH(cpf));
            result = FolhaReturnObject.createSuccessReturnObject("temAcessoAoPortal", json);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    private String formatDate(Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (data == null) {
            return "";
        }
        return sdf.format(data);
    }
    private static String GetImage(Blob image) throws SQLException {
        String result = "";
        byte[] imagem = getBlobAsByte(image);
        if (imagem != null && imagem.length > 0) {
            result = "data:image/" + "png;base64," + Base64Impl.encode(imagem);
        }
        return result;
    }
    private static byte[] getBlobAsByte(Blob blob) throws SQLException {
        if (blob != null) {
            byte[] blobAsBytes = blob.getBytes(1,(int) blob.length());
            return blobAsBytes;
        }
        return null;
    }

    public void getPopUpPdfAvisoPrevio(ServiceContext ctx) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisoPrevio = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA , TPR.CODAFASTCAGED");
            sql.appendSql(" FROM TFPFUN FUN INNER JOIN TFPAVI AVI ON FUN.CODFUNC =  AVI.CODFUNC AND FUN.CODEMP = AVI.CODEMP");
            sql.appendSql(" INNER JOIN TFPTPR TPR ON AVI.CODTPR = TPR.CODTPR");
            sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codfunc);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("tipoAvisoPrev",res.getInt("TIPAVISO"));
                resultJson.addProperty("iniciativa",res.getString("INICIATIVA"));
                resultJson.addProperty("codAfast",res.getString("CODAFASTCAGED"));
                result.add(resultJson);
            }
            avisoPrevio = FolhaReturnObject.createSuccessReturnObject("avisoPrevio", result);

        } catch (Exception e) {
            avisoPrevio = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar documento.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(avisoPrevio);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null){
                res.close();
            }
        }

    }

    public void getRelatorioFerias(ServiceContext ctx) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonArray feriasList = new JsonArray();
        JsonObject dataFerias = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("\tREFERENCIA, ");
            sql.appendSql(" SEQUENCIA, ");
            sql.appendSql("\tNUMDIASFER, ");
            sql.appendSql("\tDTSAIDA, ");
            sql.appendSql("\tDTPREVISTA ");
            sql.appendSql("FROM ");
            sql.appendSql("\tTFPFER ");
            sql.appendSql("WHERE ");
            sql.appendSql("\tCODFUNC=:CODFUNC ");
            sql.appendSql("\tAND CODEMP=:CODEMP");
            sql.appendSql("\tAND (REFERENCIA IS NOT NULL OR APROVADO='S') ");
            sql.appendSql("\tAND ((DTSAIDA IS NULL AND nullValue(ATUALFERGOZ,'N')='N') OR DTSAIDA IS NOT NULL) ");
            sql.appendSql("ORDER BY ");
            sql.appendSql("\tDTPREVISTA DESC");

            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODFUNC",codFunc);
            rs = sql.executeQuery();

            while (rs.next()) {
                Timestamp referencia = rs.getTimestamp("REFERENCIA");
                BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
                BigDecimal numDiasFer = rs.getBigDecimal("NUMDIASFER");
                Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
                Timestamp dtPrevista = rs.getTimestamp("DTPREVISTA");

                if (dtSaida == null && dtPrevista == null && numDiasFer == null) {
                    rs.close();
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01504",
                            new IllegalArgumentException("Data de Saída ou Data Prevista e Quantidade de dias de férias precisam estar com valores para gerar este relatório."));
                }

                Timestamp dtRetorno = TimeUtils.dataAddDay((dtSaida != null ? dtSaida : dtPrevista), numDiasFer.intValue());
                Timestamp dtFimSaida = TimeUtils.dataAddDay(dtRetorno, -1);

                JsonObject json = new JsonObject();
                json.addProperty("REFERENCIA",referencia == null ? "" : sdf.format(referencia));
                json.addProperty("SEQUENCIA",sequencia);
                json.addProperty("NUMDIASFER",numDiasFer);
                json.addProperty("DTSAIDA",dtSaida == null ? "" : sdf.format(dtSaida));
                json.addProperty("DTPREVISTA",dtPrevista == null ? "" : sdf.format(dtPrevista));
                json.addProperty("DTRETORNO",dtRetorno == null ? "" : sdf.format(dtRetorno));
                json.addProperty("DTFIMSAIDA",dtRetorno == null ? "" : sdf.format(dtFimSaida));
                feriasList.add(json);
            }

            dataFerias = FolhaReturnObject.createSuccessReturnObject();
            dataFerias.add("feriasList",feriasList);
        } catch(Exception e) {
            dataFerias = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar relatórios.",e);
            if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(dataFerias);
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
    }

}
