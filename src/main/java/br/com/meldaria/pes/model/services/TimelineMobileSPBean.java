/*
 * Builds an employee's timeline for the mobile HR portal and writes it as the JSON response of the
 * service call. getTimeline opens a Jape session and a payroll JDBC session, checks the portal
 * session, and loads timeline items from one of two helpers. A core parameter picks the helper. It
 * then walks the items and adds detail objects for requests, payroll audits and messages. The
 * private detail methods run SQL through a shared NativeSql or call other helpers, and each
 * returns a JsonObject that is attached to its item. Any failure is turned into an exception
 * return object rather than thrown to the caller.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelper;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelperNew;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Session bean that exposes the timeline service. The private methods below exist only to fill in
 * per-item details for getTimeline.
 */
public class TimelineMobileSPBean extends BaseSPBean implements SessionBean {

    /**
     * Reads sessao.usuario, sessao.token, codEmp, codFunc, the optional SEARCH and jsonInfo from
     * the request body. The response is always set in the finally block, so callers get either a
     * success object holding "timeline" and "totalSize" or an exception object; nothing is
     * rethrown.
     */
    public void getTimeline(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            // The Jape session and the JDBC session opened here are closed in finally in reverse
            // order: the JDBC session first, then the handle.
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject sessao = requestBody.getAsJsonObject("sessao");

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            // The user code is resolved before the session check runs; it is used later only to
            // build each request's STATUSTEXT.
            BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);

            // Validates the portal session for this user, token, company and employee. Expired,
            // invalid or bad requests throw the specific exceptions caught below.
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            String search = null;
            // The search term is lowercased here, so the helpers receive it in lowercase; when
            // SEARCH is absent they receive null.
            if (requestBody.has("SEARCH")) search = requestBody.get("SEARCH").getAsString().toLowerCase();

            JsonArray list = null;
            int totalTimeLineItens;
            // When this boolean parameter is on, the helper built without the JDBC wrapper is
            // used; otherwise the helper that queries through jdbc. Both return the item array and
            // a total count, which can differ from the page size of the array.
            if (MGECoreParameter.getParameterAsBoolean("mgepes.ativa.inmemorydataset.batida.ponto")) {
                EmployeeTimelineHelperNew timeline = new EmployeeTimelineHelperNew(codEmp, codFunc);
                list = timeline.getTimeline(search, jsonInfo);
                totalTimeLineItens = timeline.getTotalTimelineItens();
            } else {
                EmployeeTimelineHelper timeline = new EmployeeTimelineHelper(jdbc, codEmp, codFunc);
                list = timeline.getTimeline(search, jsonInfo);
                totalTimeLineItens = timeline.getTotalTimelineItens();
            }

            // Enriches the items in place. Each item's TIPO picks at most one extra key, built
            // from its INFO object: REQUISICAO, FOLHA or MENSAGEM. Items of other types are
            // returned unchanged. An exception in any item aborts the whole response.
            for (JsonElement je : list) {
                JsonObject json = je.getAsJsonObject();
                TimelineItem.TimelineItemType type = TimelineItem.TimelineItemType.parse(JsonUtils.getString(json, "TIPO"));
                JsonObject origin = json.getAsJsonObject("INFO");
                if (type == TimelineItem.TimelineItemType.Requisicao) json.add("REQUISICAO", getRequisicao(jdbc, origin, codUsu));
                if (type == TimelineItem.TimelineItemType.AuditoriaFolha) json.add("FOLHA", getFolha(origin));
                if (type == TimelineItem.TimelineItemType.Mensagens) json.add("MENSAGEM", getMensagem(jdbc, origin));
            }

            result = FolhaReturnObject.createSuccessReturnObject("timeline", list);
            result.addProperty("totalSize", totalTimeLineItens);

        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if(context != null) context.setRollbackOnly();
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if(context != null) context.setRollbackOnly();
            return;
        } catch (PortalRHRequisicaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if(context != null) context.setRollbackOnly();
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if(context != null) context.setRollbackOnly();
            return;
        } finally {
            if (jdbc != null) jdbc.closeSession();
            if (hnd != null) JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Builds the REQUISICAO object from the item's INFO. ORIGEMTIPO selects which detail section
     * is added, and ORIGEMID is the id of the request row that section reads. STATUSTEXT is always
     * added, using INFO.ID rather than ORIGEMID, together with the portal user code.
     */
    private JsonObject getRequisicao(JdbcWrapper jdbc, JsonObject info, BigDecimal codUsu) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        RequestHelper helper = null;

        try {
            ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(JsonUtils.getString(info, "ORIGEMTIPO"));
            BigDecimal reqID = JsonUtils.getBigDecimal(info, "ORIGEMID");
            helper = new RequestHelper(jdbc);
            json.addProperty("TIPO", type.toString());

            // One NativeSql serves the detail query for this item and is released in finally even
            // when a detail method throws. The adjustment of weekly hours uses jdbc directly
            // instead.
            sql = new NativeSql(jdbc);
            if (type == ProcessoManager.RequestType.Beneficio) json.add("BENEFICIO", getBenefitDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.Dependente) json.add("DEPENDENTES", getRelativeDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.AjustePonto) json.add("AJUSTEPONTO", getAdjustDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.Ferias) json.add("FERIAS", getVacationDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.Afastamento) json.add("AFASTAMENTO", getAbsenceDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.DadosCadastrais) json.add("DADOSCADASTRAIS", getEmployeeDataDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.Endereco) json.add("ENDERECO", getAdressDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.HorasExtras) json.add("HORASEXTRAS", getHorasExtrasDetails(sql, reqID));
            if (type == ProcessoManager.RequestType.AlteracaoTempCargaHoraria) json.add("ALTEMPCARGAHOR", getAlteracaoCargaHorDetails(jdbc, reqID));
            json.addProperty("STATUSTEXT", helper.getRequestStatusText(JsonUtils.getBigDecimal(info, "ID"), codUsu));
        } catch (Exception e) {
            throw e;
        } finally {
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return json;

    }

    /**
     * The payroll reference, payroll type, company and employee all come from the item's INFO, not
     * from the request body. A null result from getPayrollData is what the FOLHA key receives.
     */
    private JsonObject getFolha(JsonObject info) throws Exception {

        String ref = JsonUtils.getString(info, "REFERENCIA");
        String tipFol = JsonUtils.getString(info, "TIPO");
        BigDecimal codEmp = JsonUtils.getBigDecimal(info, "CODEMP");
        BigDecimal codFun = JsonUtils.getBigDecimal(info, "CODFUNC");
        return getPayrollData(codEmp, codFun, ref, tipFol);
    }

    /**
     * Only copies CODMENSAGEM from INFO; no query is made.
     */
    private JsonObject getMensagem(JdbcWrapper jdbc, JsonObject info) {

        JsonObject json = new JsonObject();
        json.addProperty("CODMENSAGEM", JsonUtils.getBigDecimal(info, "CODMENSAGEM"));
        return json;
    }

    /**
     * Runs two queries on the same NativeSql. The first loads the benefit and its table
     * description and must return a row. The second only checks whether any dependent rows exist
     * for the request.
     */
    private JsonObject getBenefitDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        sql.appendSql("SELECT BEN.CODBEN, TBE.CODTBE, BEN.DESCRICAO AS BENDESC, TBE.DESCRICAO AS TBEDESC, BEN.DETALHES ");
        sql.appendSql("FROM TFPREQBEN REQ ");
        sql.appendSql("INNER JOIN TFPBEN BEN ON REQ.CODBEN=BEN.CODBEN ");
        sql.appendSql("INNER JOIN TFPTBE TBE ON REQ.CODTBE=TBE.CODTBE ");
        sql.appendSql("WHERE REQ.ID=:REQID ");
        sql.setNamedParameter("REQID", reqID);
        ResultSet res = sql.executeQuery();
        if (!res.next()) {
            // No matching request, benefit or table row is registered as error PES_E00445 and
            // thrown, which fails the whole timeline.
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00445", new Exception("Erro ao recuperar informações da requisição"));
        }

        JsonObject result = new JsonObject();
        result.addProperty("codBen", res.getString("CODBEN"));
        result.addProperty("codTbe", res.getString("CODTBE"));
        result.addProperty("detalhes", res.getString("DETALHES"));
        result.addProperty("descricao", res.getString("BENDESC"));
        result.addProperty("TBEDESC", res.getString("TBEDESC"));
        // The SQL buffer must be reset before the second query, or the new text would be appended
        // to the first statement.
        sql.resetSqlBuf();

        sql.appendSql("SELECT ID FROM TFPREQBENDPD WHERE REQBENID = :REQID");
        sql.setNamedParameter("REQID", reqID);
        closeRS(res);
        res = sql.executeQuery();
        // titOuDep is "D" when at least one dependent row is linked to the request, and "T" when
        // there are none.
        if (res.next()) { //TITULAR X DEPENDENTE
            result.addProperty("titOuDep", "D");
        } else { //APENAS TITULAR;
            result.addProperty("titOuDep", "T");
        }
        closeRS(res);

        return result;
    }

    /**
     * Collects every dependent row whose ID equals the request id into "list". Zero rows give an
     * empty list, not an error.
     */
    private JsonObject getRelativeDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        sql.appendSql("SELECT * FROM TFPREQDPD WHERE ID=:REQID");
        sql.setNamedParameter("REQID", reqID);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        JsonArray list = new JsonArray();
        ResultSet res = sql.executeQuery();
        while (res.next()) {

            JsonObject dep = new JsonObject();

            dep.addProperty("nome", res.getString("NOME"));
            dep.addProperty("name", res.getString("NOME"));
            dep.addProperty("grauParent", res.getInt("GRAUPARENT"));
            dep.addProperty("sexo", res.getString("SEXO"));
            dep.addProperty("cpf", res.getString("CPF"));
            dep.addProperty("dtNasc", sdf.format(res.getDate("DTNASC")));
            dep.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
            dep.addProperty("sexo", res.getString("SEXO"));
            dep.addProperty("dependIRF", res.getString("DEPENDIRF"));
            dep.addProperty("nomeMae", res.getString("NOMEMAE"));
            dep.addProperty("convenio", res.getString("CONVENIO"));
            dep.addProperty("salFam", res.getString("SALFAM"));
            dep.addProperty("pensionista", res.getString("PENSIONISTA"));
            dep.addProperty("percPensao", res.getFloat("PERCPENSAO"));
            dep.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));

            // enabled is true when either flag is "S". For example, SALFAM "S" and DEPENDIRF "N"
            // gives true; "N" and "N" gives false.
            boolean salFam = res.getString("SALFAM").equals("S");
            boolean dpdIRF = res.getString("DEPENDIRF").equals("S");

            dep.addProperty("enabled", salFam || dpdIRF);
            dep.addProperty("incapazTrab", res.getString("INCTRAB"));
            dep.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
            dep.addProperty("adotivo", res.getString("ADOTIVO"));
            dep.addProperty("decnascvivo", res.getString("DNV"));
            dep.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
            dep.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
            dep.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
            dep.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));

            // Empty limit dates stay null, so the property is written as JSON null rather than as
            // a formatted date.
            String dtLimitIrf = (res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF")));
            String dtLimitSalFam = (res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM")));

            dep.addProperty("dtLimitIRF", dtLimitIrf);
            dep.addProperty("dtLimitSalFam", dtLimitSalFam);
            dep.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));

            list.add(dep);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        closeRS(res);

        return result;

    }

    /**
     * Reads the time-clock adjustment whose NUAJUSTE equals the request id. Only the first row is
     * used, and no row raises PES_E00646. MOTIVO carries the CODHISTOCOR code as an int.
     */
    private JsonObject getAdjustDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        sql.appendSql("SELECT DHAJUSTADA, CAMPOAJUSTADO, TIPO, OBSERVACAO, CODHISTOCOR FROM TFPAPO WHERE NUAJUSTE=:REQID");
        sql.setNamedParameter("REQID", reqID);
        ResultSet res = sql.executeQuery();
        if (!res.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00646", new Exception("Erro ao recuperar informações da requisição de ajuste de ponto, nenhum registro encontrado"));
        }

        JsonObject result = new JsonObject();
        result.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
        result.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));
        result.addProperty("TIPO", res.getString("TIPO"));
        result.addProperty("MOTIVO", res.getInt("CODHISTOCOR"));
        result.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));

        closeRS(res);

        return result;
    }

    /**
     * Loads the overtime request, formats its date as day/month/year, and converts the stored
     * minutes into an hours value through FolhaTimeUtils. No row raises PES_E00647.
     */
    private JsonObject getHorasExtrasDetails(NativeSql sql, BigDecimal id) throws Exception {

        sql.appendSql("SELECT * FROM TFPREQHORAEXTRA WHERE ID=:ID");
        sql.setNamedParameter("ID", id);
        ResultSet res = sql.executeQuery();
        if (!res.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00647", new Exception("Erro ao recuperar informações da requisição de Horas Extras, nenhum registro encontrado."));
        }

        JsonObject result = new JsonObject();
        result.addProperty("DTHORAEXTRA", TimeUtils.formataDDMMYYYY(res.getDate("DTHORAEXTRA")));
        result.addProperty("HORAS", FolhaTimeUtils.converterMinutosEmHoras(res.getInt("QTDMINUTOS")));
        closeRS(res);
        return result;

    }

    /**
     * Delegates to RequestHelper with the raw JDBC wrapper. The shared NativeSql is not used here.
     */
    private JsonObject getAlteracaoCargaHorDetails(JdbcWrapper jdbc, BigDecimal id) throws Exception {
        RequestHelper helper = new RequestHelper(jdbc);
        return helper.getAlteracaoTempCargaHorariaGP(id);
    }

    /**
     * Returns the vacation request fields from the first matching row, with the planned start
     * formatted as day/month/year. No row raises PES_E00648.
     */
    private JsonObject getVacationDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        sql.appendSql("SELECT * FROM TFPSFE WHERE ID=:REQID");
        sql.setNamedParameter("REQID", reqID);
        ResultSet res = sql.executeQuery();
        if (!res.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00648", new Exception("Erro ao recuperar informações da requisição de férias, nenhum registro encontrado"));
        }

        JsonObject result = new JsonObject();

        result.addProperty("NUSOLICIT", res.getInt("NUSOLICIT"));
        result.addProperty("PREVINICIO", TimeUtils.formataDDMMYYYY(res.getDate("PREVINICIO")));
        result.addProperty("DIASSOLICITADOS", res.getInt("DIASSOLICITADOS"));
        result.addProperty("DIASABONOPEC", res.getInt("DIASABONOPEC"));
        result.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));

        closeRS(res);
        return result;

    }

    /**
     * Joins the absence request with its occurrence history and formats dates with hours and
     * minutes. A second query attaches the first linked medical certificate, if any, under
     * ATESTADO. No request row raises PES_E00448.
     */
    @SuppressWarnings("unused")
	private JsonObject getAbsenceDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        sql.appendSql("SELECT HIS.CODHISTOCOR, HIS.ANEXOOBRIGATORIO, HIS.DESCRHISTOCOR, HIS.AFASTAMENTO, REQ.DTINICOCOR, REQ.DTPREVRET, REQ.DTFINALCOR, REQ.EHAFASTAMENTO, REQ.RECORRENTE ");
        sql.appendSql("FROM TFPREQAFAS REQ INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR=REQ.CODHISTOCOR WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);
        ResultSet res = sql.executeQuery();

        if (!res.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00448", new Exception("Erro ao recuperar informações da requisição"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
        result.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
        result.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
        result.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
        result.addProperty("RECORRENTE", res.getString("RECORRENTE"));

        // The start timestamp is formatted without a null check. The end and expected return dates
        // below are added only when the column is not null.
        java.sql.Timestamp init = res.getTimestamp("DTINICOCOR");
        String inicio = sdf.format(init);
        result.addProperty("DTINICOCOR", inicio);

        result.addProperty("EHAFASTAMENTO", res.getString("EHAFASTAMENTO"));

        if(res.getDate("DTFINALCOR") != null) {
            java.sql.Timestamp fim = res.getTimestamp("DTFINALCOR");
            String f = sdf.format(fim);
            result.addProperty("DTFINALCOR", f);
        }
        if(res.getDate("DTPREVRET") != null) {
            java.sql.Timestamp prev = res.getTimestamp("DTPREVRET");
            String p = sdf.format(prev);
            result.addProperty("DTPREVRET", p);
        }
        closeRS(res);

        // The buffer is reset so the certificate query replaces the absence query instead of
        // extending it.
        sql.resetSqlBuf();

        sql.appendSql("SELECT IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE FROM TFPREQATT WHERE NUREQAFAS =:ID ");
        sql.setNamedParameter("ID", reqID);
        res = sql.executeQuery();

        if(res.next()) {
            JsonObject atestado = new JsonObject();
            atestado.addProperty("IDEOC", res.getString("IDEOC"));
            atestado.addProperty("CODCID", res.getString("CODCID"));
            atestado.addProperty("DIASAFASTAMENTO", res.getString("DIASAFASTAMENTO"));
            atestado.addProperty("EMITENTE", res.getString("EMITENTE"));
            atestado.addProperty("NROC", res.getString("NROC"));
            atestado.addProperty("UFOC", res.getString("UFOC"));
            atestado.addProperty("ESPECIALIDADE", res.getString("ESPECIALIDADE"));

            result.add("ATESTADO", atestado);
        }


        closeRS(res);
        return result;

    }

    /**
     * Null-tolerant close used after each query. Assigning null only changes the local parameter.
     */
    private void closeRS(ResultSet res) throws SQLException {
        if (res != null) {
            res.close();
            res = null;
        }
    }

    /**
     * Describes a single-field registration change. CAMPO selects a display label and how the old
     * value (ORG) and new value (VALOR) are rendered. A field outside the four handled leaves only
     * VALOR, as an empty string.
     */
    private JsonObject getEmployeeDataDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        sql.appendSql("SELECT ACD.*, FUN.NOMEFUNC, FUN.EMAIL, FUN.ESTADOCIVIL, FUN.NIVESC FROM TFPACD ACD INNER JOIN TFPFUN FUN ON FUN.CODEMP=ACD.CODEMP AND FUN.CODFUNC=ACD.CODFUNC");
        sql.appendSql(" WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);
        ResultSet res = sql.executeQuery();

        if (!res.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00448", new Exception("Erro ao recuperar informações da requisição"));
        }

        JsonObject result = new JsonObject();
        String field = res.getString("CAMPO");
        String valor = "";
        if (field.equals("NOMEFUNC")) {
            result.addProperty("CAMPO", "Nome");
            result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
            valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));

        } else if(field.equals("EMAIL")) {
            result.addProperty("CAMPO", "E-Mail");
            result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
            valor = res.getString("VALOR").toLowerCase();

        } else if (field.equals("ESTADOCIVIL")) {
            result.addProperty("CAMPO", "Estado Civil");
            // Marital status and education are stored as codes. The old value is read as an int,
            // but the new value is parsed from text, so a non-numeric VALOR throws
            // NumberFormatException and fails the request.
            int aux = res.getInt("VALORANTIGO");
            result.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
            aux = Integer.parseInt(res.getString("VALOR"));
            valor = PortalRhMaisHelper.getEstadoCivil(aux);

        } else if (field.equals("NIVESC")) {
            result.addProperty("CAMPO", "Escolaridade");
            int aux = res.getInt("VALORANTIGO");
            result.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
            aux = Integer.parseInt(res.getString("VALOR"));
            valor = PortalRhMaisHelper.getNivelEsc(aux);
        }

        result.addProperty("VALOR", valor);

        closeRS(res);
        return result;
    }

    /**
     * Returns only the address parts that the change request fills. Codes are sent together with
     * descriptions looked up by PortalRhMaisHelper. A blank street number or postal code is
     * skipped, while an empty complement is still added.
     */
    private JsonObject getAdressDetails(NativeSql sql, BigDecimal reqID) throws Exception {

        String query = "SELECT AEN.*, FUN.CODEND AS ENDFUN, FUN.NUMEND AS NUMFUN, FUN.COMPLEMENTO AS COMPFUN, FUN.CODBAI AS BAIFUN, FUN.CODCID AS CIDFUN, FUN.CEP AS CEPFUN FROM TFPAEN AEN, TFPFUN FUN WHERE AEN.ID = :ID AND AEN.CODEMP = FUN.CODEMP AND AEN.CODFUNC = FUN.CODFUNC";
        sql.appendSql(query);
        sql.setNamedParameter("ID", reqID);

        ResultSet rs = sql.executeQuery();
        JsonObject result = new JsonObject();

        if(rs.next()) {

            BigDecimal codEnd = rs.getBigDecimal("CODEND");
            String numEnd = rs.getString("NUMEND");
            String complemento = rs.getString("COMPLEMENTO");
            BigDecimal codBai = rs.getBigDecimal("CODBAI");
            BigDecimal codCid = rs.getBigDecimal("CODCID");
            String cep = rs.getString("CEP");

            if(codEnd != null) {
                String endString = PortalRhMaisHelper.getDescEndereco(codEnd);

                result.addProperty("DESCREND", endString);
                result.addProperty("CODEND", codEnd);
            }
            if(numEnd != null && !numEnd.equals("")) result.addProperty("NUMEND", numEnd);
            if(complemento != null) result.addProperty("COMPLEMENTO", complemento);

            if(codBai != null) {
                String bairroString = PortalRhMaisHelper.getDescBairro(codBai);

                result.addProperty("DESCBAI", bairroString);
                result.addProperty("CODBAI", codBai);
            }
            if(codCid != null) {
                String cidadeString = PortalRhMaisHelper.getDescCidade(codCid);

                result.addProperty("DESCCID", cidadeString);
                result.addProperty("CODCID", codCid);
            }
            if(cep != null && !cep.equals("")) result.addProperty("CEP", cep);

            return result;
        }
        // Reached only when the joined query returns no row; error PES_E00649 is registered and
        // thrown.
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00649", new Exception("Erro ao recuperar informações da requisição de alteração de endereço."));

    }

    /**
     * Returns null, not an error, in three cases: the reference cannot be parsed as a date, no
     * payroll is found, or the first payroll found blocks portal display. Otherwise only the first
     * payroll recovered is turned into JSON.
     */
    private JsonObject getPayrollData(BigDecimal codEmp, BigDecimal codFunc, String ref, String tipFol) throws Exception {

        Timestamp dtRef;

        try {
            dtRef = new Timestamp(TimeUtils.toDate(ref));
        } catch (Exception e) {
            return null;
        }

        PayrollPersister payrollP = new PayrollPersister();
        List<Payroll> folhas = payrollP.recover(codEmp, codFunc, dtRef, tipFol);

        if(folhas.size() == 0) return null;
        if(folhas.get(0).isBloqueiaPortal()) return null;

        return folhas.get(0).toJson();
    }

}
