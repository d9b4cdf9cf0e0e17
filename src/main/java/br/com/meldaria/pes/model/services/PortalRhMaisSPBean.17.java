package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.domain.QuemNotifica;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.NoTelegramIdException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
    private JsonObject result;

    private void criaRequisicoesAjustePonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String dia, JsonArray ajustes, BigDecimal codUsu) throws Exception {
        RequestHelper helper = new RequestHelper(jdbc);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        NativeSql sql = null;
        ResultSet res = null;
        int qtdAjusteEnviar = 0;

        try {
            sql = new NativeSql(jdbc);

            for (JsonElement je : ajustes) {
                JsonObject ajuste = je.getAsJsonObject();
                BigDecimal nuAjuste = JsonUtils.getBigDecimal(ajuste, "nuAjuste");
                if (nuAjuste != null) {
                    if (JsonUtils.getBoolean(ajuste, "editado")) {
                        sql.resetSqlBuf();
                        sql.appendSql("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'P' AND ORIGEMID = :ORIGEMID");
                        sql.setNamedParameter("ORIGEMID", nuAjuste);
                        res = sql.executeQuery();
                        if (res.next()) {
                            helper.updateRequestStatus(0, res.getBigDecimal("ID"));
                        } else
                            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00609", new Exception("#Falha# ao atualizar requisi\u00e7\u00e3o de ajuste de ponto com nuajuste = " + nuAjuste));
                    }
                } else {
                    sql.resetSqlBuf();
                    sql.appendSql("SELECT MAX(NUAJUSTE) AS NUAJUSTE FROM TFPAPO " +
                            "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHAJUSTADA = :DHAJUSTADA");
                    sql.setReuseStatements(true);
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);

                    StringBuffer dhAjustada = new StringBuffer(dia);
                    dhAjustada.append(" ");
                    dhAjustada.append(JsonUtils.getString(ajuste, "horario"));
                    dhAjustada.append(":00.0");
                    java.util.Date dhAjuste = sdf.parse(dhAjustada.toString());
                    Timestamp dataTimestamp = new Timestamp(dhAjuste.getTime());
                    sql.setNamedParameter("DHAJUSTADA", dataTimestamp);
                    res = sql.executeQuery();

                    if (res.next()) {
                        nuAjuste = res.getBigDecimal("NUAJUSTE");
                        RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, nuAjuste, ProcessoManager.RequestType.AjustePonto);
                        data.obs = JsonUtils.getString(ajuste, "observacao");
                        //Data limite de aprovacao = ultimo dia do mes do registro do ponto
                        Timestamp ultimoDia = FolhaDateUtils.ultimoDiaMes(dataTimestamp);
                        data.dtLimit = new Date(ultimoDia.getTime());

                        helper.createRequest(data, codUsu);
                        helper.sendNotification(data, codUsu);

                        QuemNotifica obj = helper.getQuemNotifica(data, codUsu);

                        //Contabiliza os ajustes de ponto cujo gestor deve ser notificado
                        if(obj.isNotifyLeader())
                           qtdAjusteEnviar++;
                    } else {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00450", new Exception("Erro ao recuperar informa\u00e7\u00f5es do ajuste"));
                    }
                }
                if (res != null) {
                    res.close();
                }
            }

            //Notifica os gestores pelo Telegram quando houver ajustes a enviar
            if(qtdAjusteEnviar > 0) {
                sendTelegramNotification(jdbc, codUsu, helper, qtdAjusteEnviar);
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
                res.close();
                res = null;
            }
            qtdAjusteEnviar = 0;
        }
    }

    private void sendTelegramNotification(JdbcWrapper jdbc, BigDecimal codUsu, RequestHelper helper,  int qtdAjusteEnviar) throws Exception{
        JsonArray infoLideres = FolhaUtils.getCodEmpCodFuncLiderPorCodUsuLiderado(jdbc, codUsu);
        for(JsonElement infoLider : infoLideres){
            JsonObject info = infoLider.getAsJsonObject();
            BigDecimal codEmpLider = JsonUtils.getBigDecimal(info, "CODEMP");
            BigDecimal codFuncLider = JsonUtils.getBigDecimal(info, "CODFUNC");
            String nomeFuncLiderado = helper.getNomeLiderado(codUsu);
            String descrAjustePonto = (qtdAjusteEnviar == 1) ?  " Ajuste de Ponto" : " Ajustes de Ponto";
            try{
                LambdaHelper.sendTelegramNotification(codEmpLider, codFuncLider, "Hey... <b>"+nomeFuncLiderado+"</b> acabou de solicitar "+qtdAjusteEnviar+" <b>"+descrAjustePonto+"</b>[ponto]");
            }catch(NoTelegramIdException no){}
        }
    }

    public void getRelatoriosFunc(ServiceContext ctx) throws Exception {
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

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPRELATFUNC'");
            rs = sql.executeQuery();
            if (rs.next() && rs.getString("TEXTO") != null && !rs.getString("TEXTO").equals("")) {

                String[] codsRelat = rs.getString("TEXTO").split(",");

                for (i = 0; i < codsRelat.length; i++) {
                    relat = new JsonObject();
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                    sql = new NativeSql(jdbc);
                    sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                    sql.setNamedParameter("NURFE", new BigDecimal(codsRelat[i].replace("F", "")));
                    rs = sql.executeQuery();
                    if (rs.next()) {
                        if (codsRelat[i].contains("F")) {
                            relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                            relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                            data.add(relat);
                        }

                    }

                }
            }

            result.add("relatorios", data);

            JsonObject dt = new JsonObject();
            dt.addProperty("dhAtual", TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
            result.add("refAtual", dt);


        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios.", e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            JapeSession.close(hnd);
        }
    }

    public void getRelatorioFun(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;


        JsonObject result = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

            JsonObject parameters = new JsonObject();
            parameters.addProperty("CODEMP", CODEMP);
            parameters.addProperty("CODFUNC", CODFUNC);
            parameters.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(REFERENCIA));
            try {
                String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
                if (pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
                    parameters.addProperty("SUBREPORT_DIR", pastaPadrao);

                } else {
                    parameters.addProperty("SUBREPORT_DIR", "./");
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
            String pdf = RelatoriosHelper.getPdfRelatorio(parameters, nurfe);

            result.addProperty("pdf", pdf);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }


    public void getDependentes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlReq = null;
        ResultSet resReq = null;
        ResultSet res = null;
        JsonObject dependentes = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            sql = new NativeSql(jdbc);
            sqlReq = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPDPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEMP", CODEMP);

            sqlReq.appendSql("SELECT * FROM TFPREQDPD DPD WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND EXISTS ");
            sqlReq.appendSql("(SELECT * FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMID = DPD.ID AND STATUS IN (1,0) AND ORIGEMTIPO = 'D')");
            sqlReq.setNamedParameter("CODFUNC", CODFUNC);
            sqlReq.setNamedParameter("CODEMP", CODEMP);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

            res = sql.executeQuery();
            resReq = sqlReq.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
                json.addProperty("cpf", res.getString("CPF"));
                json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
                json.addProperty("dtNasc", format.format(res.getDate("DTNASC")));
                json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
                json.addProperty("sexo", res.getString("SEXO"));
                json.addProperty("dependIRF", res.getString("DEPENDIRF"));
                json.addProperty("nomeMae", res.getString("NOMEMAE"));
                json.addProperty("convenio", res.getString("CONVENIO"));
                json.addProperty("salFam", res.getString("SALFAM"));
                json.addProperty("pensionista", res.getString("PENSIONISTA"));
                json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
                json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));

                boolean salFam = res.getString("SALFAM").equals("S");
                boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

                json.addProperty("enabled", (salFam || dpdIRF));
                json.addProperty("incapazTrab", res.getString("INCTRAB"));
                json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
                json.addProperty("adotivo", res.getString("ADOTIVO"));
                json.addProperty("decnascvivo", res.getString("DNV"));
                json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
                json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
                json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
                json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
                String dtLimitIrf = (res.getDate("DTLIMIRF") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
                String dtLimitSalFam = (res.getDate("DTLIMSALFAM") == null) ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));
                json.addProperty("dtLimitIRF", dtLimitIrf);
                json.addProperty("dtLimitSalFam", dtLimitSalFam);
                json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
                json.addProperty("auxCreche", res.getString("AUXCRE"));
                json.addProperty("semAtestCreche", res.getString("SEMATESTCRECHE"));
                result.add(json);
            }

            while (resReq.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("name", AnalyticUtils.upperCaseFirsts(resReq.getString("NOME")));
                json.addProperty("cpf", resReq.getString("CPF"));
                json.addProperty("grauParent", resReq.getBigDecimal("GRAUPARENT"));
                json.addProperty("dtNasc", format.format(resReq.getDate("DTNASC")));
                json.addProperty("sexo", resReq.getString("SEXO"));
                json.addProperty("dependIRF", resReq.getString("DEPENDIRF"));
                json.addProperty("nomeMae", resReq.getString("NOMEMAE"));
                json.addProperty("convenio", resReq.getString("CONVENIO"));
                json.addProperty("salFam", resReq.getString("SALFAM"));
                json.addProperty("pensionista", resReq.getString("PENSIONISTA"));
                json.addProperty("percPensao", resReq.getFloat("PERCPENSAO"));
                json.addProperty("vlrPensao", resReq.getFloat("VLRPENSAO"));

                boolean salFam = resReq.getString("SALFAM").equals("S");
                boolean dpdIRF = resReq.getString("DEPENDIRF").equals("S");

                json.addProperty("enabled", (salFam || dpdIRF));
                json.addProperty("incapazTrab", resReq.getString("INCTRAB"));
                json.addProperty("repasseSalFam", resReq.getString("REPSALPENSIONISTA"));
                json.addProperty("adotivo", resReq.getString("ADOTIVO"));
                json.addProperty("decnascvivo", resReq.getString("DNV"));
                json.addProperty("depNacionalidade", resReq.getInt("NACIONALIDADE"));
                json.addProperty("percentHomologNet", resReq.getFloat("PERCHOMOLOGNET"));
                json.addProperty("percentHomologNetFGTS", resReq.getFloat("PERCHNETFGTS"));
                json.addProperty("percentRepasse", resReq.getFloat("PERCREPASSEPENSIONISTA"));
                String dtLimitIrf = (resReq.getDate("DTLIMIRF") == null) ? null : TimeUtils.formataDDMMYYYY(resReq.getDate("DTLIMIRF"));
                String dtLimitSalFam = (resReq.getDate("DTLIMSALFAM") == null) ? null : TimeUtils.formataDDMMYYYY(resReq.getDate("DTLIMSALFAM"));
                json.addProperty("dtLimitIRF", dtLimitIrf);
                json.addProperty("dtLimitSalFam", dtLimitSalFam);
                json.addProperty("idadeEscolar", resReq.getString("IDADEESCOLAR"));

                //Marca o dependente como vindo de uma requisicao pendente
                json.addProperty("isReq", true);
                json.addProperty("auxCreche", resReq.getString("AUXCRE"));
                json.addProperty("semAtestCreche", resReq.getString("SEMATESTCRECHE"));

                result.add(json);
            }

            dependentes = FolhaReturnObject.createSuccessReturnObject("dependentes", result);
        } catch (Exception e) {
            dependentes = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dependentes.",e);
            if (context != null) context.setRollbackOnly();
            return;
        } finally {
            ctx.setJsonResponse(dependentes);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlReq != null) {
                NativeSql.releaseResources(sqlReq);
                sqlReq = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            if (resReq != null) {
                resReq.close();
                resReq = null;
            }
        }
    }
}
