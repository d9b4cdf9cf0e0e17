/*
 * Serves the payroll-to-accounting integration: endpoints build summaries for regular and
 * provision lots, persist a prepared summary, run validations, and keep per-user form settings.
 * Each public method reads the JSON body from the ServiceContext and opens its own Jape session
 * and JDBC connection. It then delegates to IntegracaoContabilHelper, IntegradorContabilFolha or
 * FolhaConfigUtils, writes a JSON response in finally, and marks the inherited context
 * rollback-only on failure. The integra path works differently. validaEventos checks that every
 * payroll event is configured, and getFuncData gathers per-employee entries through the private
 * TFPFUN, TFPEMP, TSIPAR, TFPCTB, TFPCTF and TFPSAL lookups. Only if no error was recorded are two
 * lot numbers taken from getNumlote and handed to CTBIntegrator.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.contabil.CTBError;
import br.com.meldaria.pes.model.contabil.CTBFuncionario;
import br.com.meldaria.pes.model.contabil.CTBIntegrator;
import br.com.meldaria.pes.model.contabil.FuncionarioContabilFolha;
import br.com.meldaria.pes.model.contabil.IntegradorContabilFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.IntegracaoContabilHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Every public method returns its outcome to the client through ctx.setJsonResponse, as a success
 * object or an exception object. The inherited context field is marked rollback-only in each catch
 * whenever it is present, so database work done before the failure is not committed with the
 * transaction.
 */
public class ContabilFolhaSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    public ContabilFolhaSPBean() {
    }

    /**
     * Builds the accounting summary for a payroll lot. First it reads the filters and rejects a
     * lot already posted for the reference (PES_E00748). Next it loads the employees that still
     * have unposted entries for the filters and the FOLHAS payroll types, and rejects an empty
     * result (PES_E00749). Finally IntegradorContabilFolha.iniciar produces the object returned
     * under "resumo".
     */
    public void criarResumo(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();

        try {
            // The Jape session and the connection are opened before any validation, and
            // DBUtils.closeConnections in finally releases both, also when a check below throws.
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal nuLote = JsonUtils.getBigDecimal(requestBody, "NULOTE");
            String folhas = JsonUtils.getString(requestBody, "FOLHAS");
            JsonArray departamentos = JsonUtils.getJsonArray(requestBody, "DEPARTAMENTOS");
            JsonArray cargos = JsonUtils.getJsonArray(requestBody, "CARGOS");
            JsonArray vinculos = JsonUtils.getJsonArray(requestBody, "VINCULOS");
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            // COMPHIST must be present with all five keys. Gson's get returns null for a missing
            // key, so getAsString then throws and the request ends in the catch with the generic
            // message. A flag is true only for the exact string "S"; "s", "N" or anything else
            // counts as false.
            JsonObject compHistorico = JsonUtils.getJsonObject(requestBody, "COMPHIST");
            boolean booHistPadrao = "S".equals(compHistorico.get("HISTPADRAO").getAsString());
            boolean booReferencia = "S".equals(compHistorico.get("REFERENCIACOMP").getAsString());
            boolean booDescrEvento = "S".equals(compHistorico.get("DESCREVENTO").getAsString());
            boolean booNomeFunc = "S".equals(compHistorico.get("NOMEFUNC").getAsString());
            boolean booCodDeptoCodFunc = "S".equals(compHistorico.get("CODDEPTOCODFUNC").getAsString());
            // An empty string stands for "no criterion sent". A missing key and a JSON null both
            // leave it empty, so setCriterioContabilizacao always receives a non-null value.
            String contabilizarPor = "";

            if (requestBody.has("CONTABILIZARPOR") && !requestBody.get("CONTABILIZARPOR").isJsonNull()) {
                contabilizarPor = requestBody.get("CONTABILIZARPOR").getAsString();
            }

            // Checked before the employee load, so an already posted lot fails before the heavier
            // filtered query runs.
            boolean realizado = contabilHelper.verificaLancamento(codEmp, nuLote, referencia, jdbc);
            if (realizado) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00748", new Exception("Lote contábil já lançado para esta referência!"));
            }

            List<FuncionarioContabilFolha> funcionariosData = contabilHelper.getFuncionariosDataIntegracaoContabil(
                    codEmp, departamentos, cargos, vinculos, funcionarios, referencia, folhas, jdbc);

            // An empty list covers two cases with one message: every matching entry is already
            // posted, or the filters match nothing at all.
            if (funcionariosData.size() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00749", new Exception("Todos os lançamentos já foram contabilizados ou não existe lançamentos para o filtro selecionado."));
            }

            IntegradorContabilFolha integrator = new IntegradorContabilFolha(funcionariosData, nuLote, referencia, codEmp);
            // The history flags and the criterion are set before iniciar, which runs last and
            // supplies the "resumo" value.
            integrator.setParametrosHistContabil(booHistPadrao, booReferencia, booDescrEvento, booNomeFunc, booCodDeptoCodFunc);
            integrator.setCriterioContabilizacao(contabilizarPor);
            response = FolhaReturnObject.createSuccessReturnObject("resumo", integrator.iniciar());
        } catch (Exception e) {
            // An exception with no message, such as the NullPointerException from a missing
            // COMPHIST key, gets a fixed text naming the method, so the client never receives a
            // null message here.
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage() == null ? "Erro no método 'criarResumo'" : e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Same flow as criarResumo, for the provision types selected by PROVISIONARFERIAS and
     * PROVISIONAR13. At least one must be "S" (PES_E00750). The employee load receives the fixed
     * value "prov" where criarResumo passes the client's FOLHAS string. The summary comes from
     * criarResumoProvisoes after setTiposProvisoes. Unlike criarResumo, a null exception message
     * is passed through unchanged.
     */
    public void criarResumoIntegracaoProvisoes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal nuLote = JsonUtils.getBigDecimal(requestBody, "NULOTE");
            JsonArray departamentos = JsonUtils.getJsonArray(requestBody, "DEPARTAMENTOS");
            JsonArray cargos = JsonUtils.getJsonArray(requestBody, "CARGOS");
            JsonArray vinculos = JsonUtils.getJsonArray(requestBody, "VINCULOS");
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            boolean provisionarFerias = "S".equals(JsonUtils.getString(requestBody, "PROVISIONARFERIAS"));
            boolean provisionar13 = "S".equals(JsonUtils.getString(requestBody, "PROVISIONAR13"));
            // Checked before COMPHIST is read and before the lot lookup, so a request with neither
            // type fails without any query.
            if (!provisionarFerias && !provisionar13) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00750", new Exception("Seleciona ao menos um tipo de provisão!"));
            }

            JsonObject compHistorico = JsonUtils.getJsonObject(requestBody, "COMPHIST");
            boolean booHistPadrao = "S".equals(compHistorico.get("HISTPADRAO").getAsString());
            boolean booReferencia = "S".equals(compHistorico.get("REFERENCIACOMP").getAsString());
            boolean booDescrEvento = "S".equals(compHistorico.get("DESCREVENTO").getAsString());
            boolean booNomeFunc = "S".equals(compHistorico.get("NOMEFUNC").getAsString());
            boolean booCodDeptoCodFunc = "S".equals(compHistorico.get("CODDEPTOCODFUNC").getAsString());
            String contabilizarPor = "";
            if (requestBody.has("CONTABILIZARPOR") && !requestBody.get("CONTABILIZARPOR").isJsonNull()) {
                contabilizarPor = requestBody.get("CONTABILIZARPOR").getAsString();
            }

            boolean lancado = contabilHelper.verificaLancamento(codEmp, nuLote, referencia, jdbc);
            if (lancado) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00751", new Exception("Lote contábil já lançado para esta referência!"));
            }

            List<FuncionarioContabilFolha> funcionariosData = contabilHelper.getFuncionariosDataIntegracaoContabil(
                    codEmp, departamentos, cargos, vinculos, funcionarios, referencia, "prov", jdbc);
            if (funcionariosData.size() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00752", new Exception("Todos os lançamentos já foram contabilizados ou não existe lançamentos para o filtro selecionado."));
            }

            IntegradorContabilFolha integrator = new IntegradorContabilFolha(funcionariosData, nuLote, referencia, codEmp);
            integrator.setParametrosHistContabil(booHistPadrao, booReferencia, booDescrEvento, booNomeFunc, booCodDeptoCodFunc);
            integrator.setCriterioContabilizacao(contabilizarPor);
            // The provision types must be set before criarResumoProvisoes, whose result becomes
            // the "resumo" property.
            integrator.setTiposProvisoes(provisionarFerias, provisionar13);
            response = FolhaReturnObject.createSuccessReturnObject("resumo", integrator.criarResumoProvisoes());
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Writes a summary prepared earlier. CONTAS is mandatory (PES_E00753 otherwise). CODEMP,
     * NULOTE, DTMOV, REFERENCIA, TOTLOTE and ULTIMOLANC go into the six-argument
     * IntegradorContabilFolha constructor, and persistir(contas) is called with the accounts. When
     * FUNCSINTEGRACAOCONTABIL is sent, the listed employees' TFPBAS rows are then set to status 6.
     * On success the response stays an empty JSON object; on failure it carries the exception.
     */
    public void persistir(ServiceContext ctx) throws Exception {
        JsonObject response = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            // Uses the DWF facade's JdbcWrapper with an explicit openSession instead of
            // DBUtils.openConnection; the TFPBAS update below runs on this wrapper, and
            // JdbcWrapper.closeSession releases it in finally.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            if (requestBody.has("CONTAS") && !requestBody.get("CONTAS").isJsonNull()) {
                JsonArray contas = requestBody.get("CONTAS").getAsJsonArray();
                BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                BigDecimal nuLote = JsonUtils.getBigDecimal(requestBody, "NULOTE");
                Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
                Timestamp dtMov = JsonUtils.getTimestamp(requestBody, "DTMOV");
                BigDecimal totalLote = JsonUtils.getBigDecimal(requestBody, "TOTLOTE");
                BigDecimal ultimoLanc = JsonUtils.getBigDecimal(requestBody, "ULTIMOLANC");
                IntegradorContabilFolha integrator = new IntegradorContabilFolha(codEmp, nuLote, dtMov, referencia, totalLote, ultimoLanc);
                integrator.persistir(contas);
                // The status update runs only after integrator.persistir returned normally. If
                // persistir throws, control goes straight to the catch and no update statement is
                // built.
                if (requestBody.has("FUNCSINTEGRACAOCONTABIL")) {
                    JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCSINTEGRACAOCONTABIL");
                    sql = new NativeSql(jdbc);
                    sql.setReuseStatements(true);
                    // One statement is reused for every employee: CODEMP and REFERENCIA are bound
                    // once here, CODFUNC and TIPFOLHA per element. Rows whose STATUS is 1 are
                    // never changed by it. Example: elements {codFunc 10, tipFolha "N"} and
                    // {codFunc 11, tipFolha "F"} run two updates that share the same company and
                    // reference.
                    sql.appendSql("UPDATE TFPBAS SET STATUS = 6 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA AND STATUS <> 1");
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("REFERENCIA", referencia);

                    for(JsonElement funcionario : funcionarios) {
                        JsonObject funcionarioJson = funcionario.getAsJsonObject();
                        // Element keys are camelCase (codFunc, tipFolha), unlike the upper-case
                        // keys at the top level of the request.
                        sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(funcionarioJson, "codFunc"));
                        sql.setNamedParameter("TIPFOLHA", JsonUtils.getString(funcionarioJson, "tipFolha"));
                        sql.executeUpdate();
                    }
                    // Returning here does not skip finally: the statement and sessions are still
                    // released, and the empty response object is still written.
                    return;
                }

            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00753", new Exception("Não existem dados para integrar com a contabilidade!"));
            }
        } catch (Exception e) {
            // The error object replaces the empty response; the return below still passes through
            // finally, which writes it.
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }

            return;
        } finally {
            // Release order: the statement first, then the JDBC session, then the Jape session.
            // The response is written last, after all resources are closed.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(response);
        }

    }

    /**
     * Delegates to IntegracaoContabilHelper.validaConfiguracaoContabil for the company, the FOLHAS
     * payroll types and the reference. The array it returns is sent under "eventos"; an empty
     * array means the helper reported no event.
     */
    public void validaConfiguracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            String folhas = JsonUtils.getString(requestBody, "FOLHAS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();
            JsonArray eventosInconsistentes = contabilHelper.validaConfiguracaoContabil(jdbc, folhas, referencia, codEmp);
            response = FolhaReturnObject.createSuccessReturnObject("eventos", eventosInconsistentes);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }

    }

    /**
     * Delegates to the helper's validacoesContabilidade and returns its array under
     * "inconsistencias". Here the connections are closed before the response is set, the reverse
     * of the sibling methods. The response object is already built at that point, so the client
     * receives the same content.
     */
    public void validacoesContabilidade(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            String folhas = JsonUtils.getString(requestBody, "FOLHAS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();
            JsonArray inconsistencias = contabilHelper.validacoesContabilidade(jdbc, folhas, referencia, codEmp);
            response = FolhaReturnObject.createSuccessReturnObject("inconsistencias", inconsistencias);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(response);
        }

    }

    /**
     * Returns a success object with a boolean "folhaAberta" computed by verificaReferenciaAberta
     * for the company and reference. On error the property is absent and the exception object is
     * returned in its place.
     */
    public void validaReferenciaAberta(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();
            boolean folhaAberta = contabilHelper.verificaReferenciaAberta(codEmp, referencia, jdbc);
            response = FolhaReturnObject.createSuccessReturnObject();
            response.addProperty("folhaAberta", folhaAberta);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }

    }

    /**
     * Passes the EVENTOS array to the helper's atualizaEventosInconsistentes on a DWF-facade
     * wrapper opened through JdbcWrapperFolha.openSession. A failure marks the transaction
     * rollback-only. Success returns a plain success object with no payload.
     */
    public void atualizaEventosInconsistentes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray eventosInconsistentes = JsonUtils.getJsonArray(requestBody, "EVENTOS");
            IntegracaoContabilHelper contabilHelper = new IntegracaoContabilHelper();
            contabilHelper.atualizaEventosInconsistentes(eventosInconsistentes, jdbc);
            response = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Loads the calling user's saved form settings. TIPO "provisao" selects configuration set 15.
     * Any other value, including a missing TIPO, selects 16. The user id comes from
     * AuthenticationInfo.getCurrent, not from the request.
     */
    public void getConfiguracoesFormulario(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JsonObject config = null;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String tipo = JsonUtils.getString(requestBody, "TIPO");
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            // The literal is on the left, so a null tipo goes to the else branch instead of
            // throwing.
            if ("provisao".equals(tipo)) {
                config = FolhaConfigUtils.getConfigurations(codUsu, 15);
            } else {
                config = FolhaConfigUtils.getConfigurations(codUsu, 16);
            }

            result = FolhaReturnObject.createSuccessReturnObject("config", config);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar Configurações", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Saves DATA for the calling user under set 15 for "provisao" and 16 otherwise, the same
     * choice getConfiguracoesFormulario makes, so a save and a later load agree. On success the
     * response is an empty JSON object, not a success wrapper.
     */
    public void setConfiguracoesFormulario(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String tipo = JsonUtils.getString(requestBody, "TIPO");
            JsonObject data = JsonUtils.getJsonObject(requestBody, "DATA");
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            if ("provisao".equals(tipo)) {
                FolhaConfigUtils.saveConfiguration(data, 15, codUsu);
            } else {
                FolhaConfigUtils.saveConfiguration(data, 16, codUsu);
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar Configurações", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Direct integration path. DTMOV is parsed as dd/MM/yyyy, and validaEventos aborts if any
     * payroll event lacks TFPCTB configuration. getFuncData then collects per-employee entries and
     * errors. Only when no error was recorded is a regular lot and a provision lot allocated and
     * CTBIntegrator.start run. Otherwise nothing is integrated, and the response carries the
     * errors under "erros" instead of "SUCESS".
     */
    public void integra(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // The response starts as a success object, so "SUCESS" or "erros" are added to it; it is
        // replaced only when an exception is caught.
        JsonObject response = FolhaReturnObject.createSuccessReturnObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // A new SimpleDateFormat per call, since instances are not safe to share between
            // threads. A day/month/year string parses to midnight of that day in the JVM default
            // time zone; a string that cannot be parsed throws ParseException, which lands in the
            // catch.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            JsonObject requestBody = ctx.getJsonRequestBody();
            // These keys are read with plain get. If LIST, CODEMP, DTREF, TIPFOL or DTMOV is
            // missing, get returns null, the following getAs call throws, and the catch builds the
            // error response.
            JsonArray codFuncs = requestBody.get("LIST").getAsJsonArray();
            BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
            String ref = requestBody.get("DTREF").getAsString();
            String tipFol = requestBody.get("TIPFOL").getAsString();
            String dtMovAux = requestBody.get("DTMOV").getAsString();
            Timestamp dtMov = new Timestamp(sdf.parse(dtMovAux).getTime());
            // validaEventos opens and closes its own sessions, so this check does not depend on
            // the wrapper opened above.
            this.validaEventos(ref, tipFol, codEmp);
            // tipFol is passed twice and fills both the tipFolha and the tipFol parameters of
            // getFuncData.
            CTBIntegraData data = this.getFuncData(codFuncs, codEmp, ref, tipFol, dtMov, tipFol);
            // Any recorded error, even one event of one employee, blocks the whole integration;
            // the errors are returned so they can be fixed together.
            if (!data.erros.temErros()) {
                // Both numbers are read from TCBLOT independently. With lots 1, 2 and 4 taken, the
                // regular lot is 3 and the provision lot is 5, because provision mode skips the
                // first free number.
                BigDecimal nuLote = getNumlote(false);
                BigDecimal nuLoteProvisao = getNumlote(true);
                // lastLaunch is the total count of event entries numbered in getFuncData, passed
                // along with the employees.
                CTBIntegrator integrator = new CTBIntegrator(data.funcs, data.lastLaunch);
                integrator.start(nuLote, nuLoteProvisao, codEmp, ref, dtMov);
                response.addProperty("SUCESS", true);
            } else {
                response.add("erros", data.erros.toJsonArray());
            }
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }

    }

    /**
     * Fails with PES_E00134 when the payroll for this reference, payroll type and company contains
     * an active event of TIPEVENTO 1 or -1 with BASELIQUIDO 'S' whose code has no row in TFPCTB.
     * It works on its own Jape and JDBC sessions, closed in finally.
     */
    private void validaEventos(String ref, String tipFol, BigDecimal codEmp) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FOL.CODEVENTO FROM TFPFOL FOL ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=FOL.CODEVENTO ");
            // Same event filter as the per-employee query in getFuncData, so every event that
            // query can return has at least one TFPCTB row by the time it runs.
            sql.appendSql("WHERE EVE.TIPEVENTO IN (1, -1) AND EVE.BASELIQUIDO='S' AND EVE.ATIVO='S' ");
            sql.appendSql("      AND FOL.REFERENCIA=:REFERENCIA AND FOL.TIPFOLHA=:TIPFOLHA AND FOL.CODEMP=:CODEMP");
            // The subquery matches the event code only, not group or fiscal regime, so any TFPCTB
            // row for the event passes this check.
            sql.appendSql("      AND FOL.CODEVENTO NOT IN (SELECT CTB.CODEVENTO FROM TFPCTB CTB)");
            sql.appendSql("GROUP BY FOL.CODEVENTO");
            sql.setNamedParameter("REFERENCIA", TimeUtils.toTimestamp(ref));
            sql.setNamedParameter("TIPFOLHA", tipFol);
            sql.setNamedParameter("CODEMP", codEmp);
            res = sql.executeQuery();
            // isBeforeFirst is true only when the result has at least one row, so a single
            // unconfigured event is enough to fail; the codes themselves are not read.
            boolean hasError = res.isBeforeFirst();
            if (hasError) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00134", new Exception("Existem eventos não configurados!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Builds one CTBFuncionario per employee in codFuncs that has matching payroll events. Each
     * event entry's accounts and histories come from getContabConfig, and for payroll type "N"
     * provision entries come from getContabConfigProv. Missing accounts and employees without
     * events are collected in CTBError instead of aborting. Missing company, employee or parameter
     * rows, and forbidden zero histories, throw. It also numbers the entries consecutively across
     * employees and returns the employees, the errors and the last event number.
     */
    private CTBIntegraData getFuncData(JsonArray codFuncs, BigDecimal codEmp, String ref, String tipFolha, Timestamp dtMov, String tipFol) throws Exception {
        List<CTBFuncionario> funcs = new ArrayList();
        CTBError erros = new CTBError();
        boolean aceitaHistZero = true;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlProvisoes = null;
        ResultSet set = null;
        ResultSet res = null;
        List<ContabilFolhaSPBean.CtbConfiguration> confCtb = null;
        int i = 0;
        int lastStop = 1;
        int lastStopProv = 1;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            // The company must have a TCBEMP row (PES_E00135); its ACEITARHISTZERO decides below
            // whether zero or missing history codes are allowed.
            sql.appendSql("SELECT ACEITARHISTZERO FROM TCBEMP WHERE CODEMP=:CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            set = sql.executeQuery();
            if (!set.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00135", new Exception("Empresa não cadastrada na TCBEMP"));
            }

            // Only the exact value "S" allows zero histories; any other stored value makes them an
            // error.
            aceitaHistZero = set.getString("ACEITARHISTZERO").equals("S");
            // The first statement is released before sql is reassigned, so it is not left open
            // when the variable points to the event query.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            sql = new NativeSql(jdbc);
            // Statement reuse lets the event query be prepared once and run per employee with only
            // CODFUNC rebound; CODEMP, REFERENCIA and TIPFOLHA stay bound for the whole loop.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT DISTINCT ");
            sql.appendSql("FOL.CODFUNC, FOL.CODEVENTO, FOL.VLREVENTO, FOL.INDICE, FOL.TIPEVENTO , FOL.TIPFOLHA ");
            sql.appendSql("FROM TFPFOL FOL ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=FOL.CODEVENTO ");
            sql.appendSql("WHERE EVE.TIPEVENTO IN (1, -1) AND EVE.BASELIQUIDO='S' AND EVE.ATIVO='S'");
            sql.appendSql("      AND FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC ");
            sql.appendSql("      AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", TimeUtils.buildTimestamp(ref));
            sql.setNamedParameter("TIPFOLHA", tipFol);
            // The exception parameter and the company's fiscal regime do not depend on the
            // employee, so they are read once, outside the loop.
            Integer paramExc = this.getParametroExcecoes(jdbc);
            Integer regFiscalEmp = this.getRegFiscalEmp(jdbc, codEmp);

            for (JsonElement jsonE : codFuncs) {
                BigDecimal codFunc = jsonE.getAsJsonObject().get("CODFUNC").getAsBigDecimal();
                // Both lookups throw (PES_E00755, PES_E00756) when the employee has no TFPFUN row.
                // That aborts the whole call rather than adding an entry to erros.
                Integer depFunc = this.getDepFuncionario(jdbc, codEmp, codFunc);
                Integer grpContabFunc = this.getGrpContabFuncionario(jdbc, codEmp, codFunc);
                sql.setNamedParameter("CODFUNC", codFunc);
                res = sql.executeQuery();
                // An employee with no matching payroll events gets no CTBFuncionario. The "Folha
                // sem eventos" error then blocks the integration in integra.
                if (res.isBeforeFirst()) {
                    CTBFuncionario func = new CTBFuncionario(codFunc, codEmp, ref, tipFolha, dtMov);

                    while(res.next()) {
                        // CODEVENTO is read as int and converted back to BigDecimal for the
                        // lookup. VLREVENTO and INDICE are passed unchanged and end up in the
                        // credito and debito fields of every returned configuration.
                        confCtb = this.getContabConfig(jdbc, paramExc, depFunc, grpContabFunc, regFiscalEmp, BigDecimal.valueOf(res.getInt("CODEVENTO")), tipFolha, res.getBigDecimal("VLREVENTO"), res.getBigDecimal("INDICE"));

                        for(i = 0; i < confCtb.size(); ++i) {
                            // With aceitaHistZero false, a configuration whose credit or debit
                            // history is null or numerically zero aborts the call with PES_E00136.
                            // With it true, histories are not checked at all.
                            if (!aceitaHistZero && (confCtb.get(i).getHistCredito() == null || confCtb.get(i).getHistDebito() == null || confCtb.get(i).getHistCredito().compareTo(BigDecimal.ZERO) == 0 || confCtb.get(i).getHistDebito().compareTo(BigDecimal.ZERO) == 0)) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00136", new Exception("Histórico de crédito e débito não podem ser zero"));
                            }

                            // Only configurations with both accounts present and non-zero produce
                            // an event entry. Otherwise an error naming the event is recorded and
                            // the loop goes on, so every missing account is reported in one run.
                            if (this.temContaCreditoDebito(confCtb.get(i))) {
                                func.addEvento(res.getBigDecimal("CODEVENTO"), res.getBigDecimal("TIPEVENTO"), confCtb.get(i).getContaDebito(), confCtb.get(i).getContaCredito(), confCtb.get(i).getCredito(), confCtb.get(i).getDebito(), confCtb.get(i).getHistCredito(), confCtb.get(i).getHistDebito());
                            } else {
                                erros.add(codEmp, codFunc, res.getBigDecimal("CODEVENTO"), "Evento sem conta de crédito ou débito cadastrado: " + res.getBigDecimal("CODEVENTO"));
                            }

                            // destroy runs after the values were passed to func.addEvento or used
                            // for the error, clearing the configuration once it is no longer read.
                            confCtb.get(i).destroy();
                        }

                        System.gc();
                    }

                    // Provision entries are requested only when the payroll type is exactly "N";
                    // for any other type getContabConfigProv is not called.
                    if ("N".equals(tipFol)) {
                        confCtb = this.getContabConfigProv(jdbc, paramExc, depFunc, grpContabFunc, regFiscalEmp, tipFolha, codEmp, codFunc, TimeUtils.buildTimestamp(ref));

                        for(i = 0; i < confCtb.size(); ++i) {
                            // Unlike events, provision configurations are added without the
                            // account or history checks applied above.
                            func.addProvisao(confCtb.get(i).getCredito(), confCtb.get(i).getDebito(), confCtb.get(i).getContaCredito(), confCtb.get(i).getContaDebito(), confCtb.get(i).getHistCredito(), confCtb.get(i).getHistDebito());
                            confCtb.get(i).destroy();
                        }
                    }

                    // Entries get two independent consecutive sequences across employees, both
                    // starting at 1. Example: the first employee with 3 events and 2 provisions
                    // gets strInterval 1 and strIntervalProv 1. The next employee starts at 4 and
                    // 3. lastStop always ends one past the last event number assigned.
                    func.strInterval = lastStop;
                    lastStop += func.eventos.size();
                    func.strIntervalProv = lastStopProv;
                    lastStopProv += func.provisoes.size();
                    funcs.add(func);
                } else {
                    erros.add(codEmp, codFunc, "Folha sem eventos");
                }
            }

            // lastStop - 1 is the highest event number assigned, equal to the total event entries;
            // with no employee added it is 0.
            return new ContabilFolhaSPBean.CTBIntegraData(funcs, erros, lastStop - 1);
        } catch (Exception e) {
            throw e;
        } finally {
            // Each result set close is guarded on its own, so a failure there is only printed and
            // the statements and sessions below are still released.
            try {
                set.close();
                set = null;
            } catch (Exception e2) {
                set = null;
                e2.printStackTrace();
            }

            try {
                res.close();
                res = null;
            } catch (Exception e3) {
                res = null;
                e3.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (sqlProvisoes != null) {
                NativeSql.releaseResources(sqlProvisoes);
                sqlProvisoes = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * For one event, lists each TFPCTB row matching the employee's accounting group, the company's
     * fiscal regime and the event code. When a TFPCTF row for the same group, regime, sequence and
     * accounting type exists, its accounts and histories replace those of TFPCTB. Amounts are not
     * looked up: the event value goes into credito and the event index into debito of every item.
     * The list is empty when TFPCTB has no row.
     */
    private List<ContabilFolhaSPBean.CtbConfiguration> getContabConfig(JdbcWrapper jdbc, Integer paramValue, Integer codDep, Integer grupoCtbz, Integer regFiscal, BigDecimal codEvento, String tipFolha, BigDecimal vlrEvento, BigDecimal unidade) throws Exception {
        NativeSql sqlCtb = null;
        NativeSql sqlCtf = null;
        ContabilFolhaSPBean.CtbConfiguration ctbData = null;
        List<ContabilFolhaSPBean.CtbConfiguration> res = new ArrayList();
        ResultSet rs = null;
        ResultSet rsCtf = null;

        try {
            sqlCtb = new NativeSql(jdbc);
            sqlCtf = new NativeSql(jdbc);
            sqlCtb.appendSql("SELECT CTB.SEQUENCIA,");
            sqlCtb.appendSql("       CTB.TIPCONTABIL,");
            sqlCtb.appendSql("       CTB.CONTACREDITO,");
            sqlCtb.appendSql("       CTB.HISTORICOCREDITO,");
            sqlCtb.appendSql("       CTB.CONTADEBITO,");
            sqlCtb.appendSql("       CTB.HISTORICODEBITO");
            sqlCtb.appendSql("  FROM TFPCTB CTB");
            sqlCtb.appendSql(" WHERE     CTB.CODGRUPOCTBZ = :CODGRUPOCTBZ");
            sqlCtb.appendSql("       AND CTB.CODREGFIS = :CODREGFIS");
            sqlCtb.appendSql("       AND CTB.CODEVENTO = :CODEVENTO");
            sqlCtb.setNamedParameter("CODGRUPOCTBZ", grupoCtbz);
            sqlCtb.setNamedParameter("CODREGFIS", regFiscal);
            sqlCtb.setNamedParameter("CODEVENTO", codEvento);
            sqlCtf.appendSql("SELECT CONTACREDITO,");
            sqlCtf.appendSql("       HISTORICOCREDITO,");
            sqlCtf.appendSql("       CONTADEBITO,");
            sqlCtf.appendSql("       HISTORICODEBITO");
            sqlCtf.appendSql("  FROM TFPCTF");
            sqlCtf.appendSql(" WHERE     CODREGFIS = :CODREGFIS");
            sqlCtf.appendSql("       AND CODGRUPOCTBZ = :CODGRUPOCTBZ");
            sqlCtf.appendSql("       AND SEQUENCIA = :SEQUENCIA");
            sqlCtf.appendSql("       AND TIPCONTABIL = :TIPCONTABIL");
            sqlCtf.setReuseStatements(true);
            // The FPEXCECAOCTB value picks the extra TFPCTF key. 0 matches override rows by
            // payroll type; any other value matches them by the employee's department. The clause
            // is appended once, so the choice holds for every configuration row of this call.
            if (paramValue == 0) {
                sqlCtf.appendSql("       AND TIPFOLHA = :TIPFOLHA");
                sqlCtf.setNamedParameter("TIPFOLHA", tipFolha);
            } else {
                sqlCtf.appendSql("       AND CODDEP = :CODDEP");
                sqlCtf.setNamedParameter("CODDEP", codDep);
            }

            sqlCtf.setNamedParameter("CODGRUPOCTBZ", grupoCtbz);
            sqlCtf.setNamedParameter("CODREGFIS", regFiscal);
            rs = sqlCtb.executeQuery();

            while(rs.next()) {
                // Only SEQUENCIA and TIPCONTABIL change per configuration row; the remaining
                // parameters were bound once above and the statement is reused.
                sqlCtf.setNamedParameter("SEQUENCIA", rs.getInt("SEQUENCIA"));
                sqlCtf.setNamedParameter("TIPCONTABIL", rs.getString("TIPCONTABIL"));
                rsCtf = sqlCtf.executeQuery();
                ctbData = new ContabilFolhaSPBean.CtbConfiguration();
                ctbData.setCredito(vlrEvento);
                ctbData.setDebito(unidade);
                // The four values come as a group from one table, never mixed. A TFPCTF row with a
                // null account therefore yields a null account, which getFuncData records as an
                // error, even if TFPCTB has one.
                if (rsCtf.next()) {
                    ctbData.setContaCredito(rsCtf.getBigDecimal("CONTACREDITO"));
                    ctbData.setContaDebito(rsCtf.getBigDecimal("CONTADEBITO"));
                    ctbData.setHistCredito(rsCtf.getBigDecimal("HISTORICOCREDITO"));
                    ctbData.setHistDebito(rsCtf.getBigDecimal("HISTORICODEBITO"));
                } else {
                    ctbData.setContaCredito(rs.getBigDecimal("CONTACREDITO"));
                    ctbData.setContaDebito(rs.getBigDecimal("CONTADEBITO"));
                    ctbData.setHistCredito(rs.getBigDecimal("HISTORICOCREDITO"));
                    ctbData.setHistDebito(rs.getBigDecimal("HISTORICODEBITO"));
                }

                res.add(ctbData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sqlCtb != null) {
                NativeSql.releaseResources(sqlCtb);
                sqlCtb = null;
            }

            if (sqlCtf != null) {
                NativeSql.releaseResources(sqlCtf);
                sqlCtf = null;
            }

        }

        return res;
    }

    /**
     * Provision counterpart of getContabConfig. It takes TFPCTB rows of accounting type 'F' or 'D'
     * that have a FORMULAID. These are joined to the employee's TFPSAL rows for the reference
     * whose CODCTACTB equals the configuration's credit account. The same TFPCTF override and
     * department or payroll-type key apply. Credit and debit amounts come from TFPSAL, not from a
     * payroll event. DISTINCT collapses identical joined rows.
     */
    private List<ContabilFolhaSPBean.CtbConfiguration> getContabConfigProv(JdbcWrapper jdbc, Integer paramValue, Integer codDep, Integer grupoCtbz, Integer regFiscal, String tipFolha, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
        NativeSql sqlCtb = null;
        NativeSql sqlCtf = null;
        ContabilFolhaSPBean.CtbConfiguration ctbData = null;
        List<ContabilFolhaSPBean.CtbConfiguration> res = new ArrayList();
        ResultSet rs = null;
        ResultSet rsCtf = null;

        try {
            sqlCtb = new NativeSql(jdbc);
            sqlCtf = new NativeSql(jdbc);
            sqlCtb.appendSql("SELECT DISTINCT CTB.CONTACREDITO,");
            sqlCtb.appendSql("                CTB.HISTORICOCREDITO,");
            sqlCtb.appendSql("                CTB.CONTADEBITO,");
            sqlCtb.appendSql("                CTB.HISTORICODEBITO,");
            sqlCtb.appendSql("                CTB.TIPCONTABIL,");
            sqlCtb.appendSql("                CTB.SEQUENCIA,");
            sqlCtb.appendSql("                SAL.CREDITO,");
            sqlCtb.appendSql("                SAL.DEBITO");
            sqlCtb.appendSql("  FROM TFPCTB CTB");
            sqlCtb.appendSql("       INNER JOIN");
            sqlCtb.appendSql("       TFPSAL SAL");
            sqlCtb.appendSql("          ON     SAL.CODEMP = :CODEMP");
            sqlCtb.appendSql("             AND SAL.CODFUNC = :CODFUNC");
            sqlCtb.appendSql("             AND SAL.REFERENCIA = :REFERENCIA");
            sqlCtb.appendSql("             AND SAL.CODCTACTB = CTB.CONTACREDITO");
            sqlCtb.appendSql(" WHERE     CTB.CODREGFIS = :CODREGFIS");
            // Only configurations of accounting type 'F' or 'D' take part in provisions.
            sqlCtb.appendSql("       AND CTB.TIPCONTABIL IN ('F', 'D')");
            sqlCtb.appendSql("       AND CTB.CODGRUPOCTBZ = :CODGRUPOCTBZ");
            sqlCtb.appendSql("       AND CTB.FORMULAID IS NOT NULL");
            sqlCtb.setNamedParameter("CODGRUPOCTBZ", grupoCtbz);
            sqlCtb.setNamedParameter("CODREGFIS", regFiscal);
            sqlCtb.setNamedParameter("CODEMP", codEmp);
            sqlCtb.setNamedParameter("CODFUNC", codFunc);
            sqlCtb.setNamedParameter("REFERENCIA", ref);
            sqlCtf.appendSql("SELECT CONTACREDITO,");
            sqlCtf.appendSql("       HISTORICOCREDITO,");
            sqlCtf.appendSql("       CONTADEBITO,");
            sqlCtf.appendSql("       HISTORICODEBITO");
            sqlCtf.appendSql("  FROM TFPCTF");
            sqlCtf.appendSql(" WHERE     CODREGFIS = :CODREGFIS");
            sqlCtf.appendSql("       AND CODGRUPOCTBZ = :CODGRUPOCTBZ");
            sqlCtf.appendSql("       AND SEQUENCIA = :SEQUENCIA");
            sqlCtf.appendSql("       AND TIPCONTABIL = :TIPCONTABIL");
            sqlCtf.setReuseStatements(true);
            if (paramValue == 0) {
                sqlCtf.appendSql("       AND TIPFOLHA = :TIPFOLHA");
                sqlCtf.setNamedParameter("TIPFOLHA", tipFolha);
            } else {
                sqlCtf.appendSql("       AND CODDEP = :CODDEP");
                sqlCtf.setNamedParameter("CODDEP", codDep);
            }

            sqlCtf.setNamedParameter("CODGRUPOCTBZ", grupoCtbz);
            sqlCtf.setNamedParameter("CODREGFIS", regFiscal);
            rs = sqlCtb.executeQuery();

            while(rs.next()) {
                sqlCtf.setNamedParameter("SEQUENCIA", rs.getInt("SEQUENCIA"));
                sqlCtf.setNamedParameter("TIPCONTABIL", rs.getString("TIPCONTABIL"));
                rsCtf = sqlCtf.executeQuery();
                ctbData = new ContabilFolhaSPBean.CtbConfiguration();
                // Here the amounts are the TFPSAL balance columns, so each item carries real
                // credit and debit values rather than an event value and index.
                ctbData.setCredito(rs.getBigDecimal("CREDITO"));
                ctbData.setDebito(rs.getBigDecimal("DEBITO"));
                if (rsCtf.next()) {
                    ctbData.setContaCredito(rsCtf.getBigDecimal("CONTACREDITO"));
                    ctbData.setContaDebito(rsCtf.getBigDecimal("CONTADEBITO"));
                    ctbData.setHistCredito(rsCtf.getBigDecimal("HISTORICOCREDITO"));
                    ctbData.setHistDebito(rsCtf.getBigDecimal("HISTORICODEBITO"));
                } else {
                    ctbData.setContaCredito(rs.getBigDecimal("CONTACREDITO"));
                    ctbData.setContaDebito(rs.getBigDecimal("CONTADEBITO"));
                    ctbData.setHistCredito(rs.getBigDecimal("HISTORICOCREDITO"));
                    ctbData.setHistDebito(rs.getBigDecimal("HISTORICODEBITO"));
                }

                res.add(ctbData);
            }

            return res;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sqlCtb != null) {
                NativeSql.releaseResources(sqlCtb);
                sqlCtb = null;
            }

            if (sqlCtf != null) {
                NativeSql.releaseResources(sqlCtf);
                sqlCtf = null;
            }

        }
    }

    /**
     * Reads the integer of the TSIPAR key FPEXCECAOCTB. A missing row fails with PES_E00754. A
     * NULL INTEIRO yields 0, since ResultSet.getInt maps SQL NULL to 0, and 0 selects the
     * payroll-type override key.
     */
    private Integer getParametroExcecoes(JdbcWrapper jdbc) throws Exception {
        Integer res = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPEXCECAOCTB'");
            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getInt("INTEIRO");
                return res;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00754", new Exception("Parâmetro 'FPEXCECAOCTB' não encontrado."));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }
    }

    /**
     * Returns the employee's CODDEP from TFPFUN, used only when FPEXCECAOCTB is non-zero. A NULL
     * department becomes 0. A missing employee fails with PES_E00755.
     */
    private Integer getDepFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        Integer res = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODDEP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getInt("CODDEP");
                return res;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00755", new Exception("Funcionário não encontrado."));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }
    }

    /**
     * Returns the employee's CODGRUPOCTBZ from TFPFUN. A NULL group becomes 0, so configurations
     * are then searched under group 0. A missing employee fails with PES_E00756. This runs as a
     * separate query on the same row as getDepFuncionario.
     */
    private Integer getGrpContabFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        Integer res = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getInt("CODGRUPOCTBZ");
                return res;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00756", new Exception("Funcionário não encontrado."));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }
    }

    /**
     * Returns the company's CODREGFIS from TFPEMP, which filters both TFPCTB and TFPCTF. A NULL
     * value becomes 0. A missing company fails with PES_E00757.
     */
    private Integer getRegFiscalEmp(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        Integer res = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if (rs.next()) {
                res = rs.getInt("CODREGFIS");
                return res;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00757", new Exception("Empresa não encontrada."));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }
    }

    /**
     * Scans the distinct NUMLOTE values of TCBLOT in ascending order, expecting 1, 2, 3 and so on.
     * Regular mode returns the first number not present; provision mode skips that number and
     * returns the next free one. Examples: with an empty table, 1 and 2; with lots 1, 2, 3, 4 and
     * 5; with lots 1, 2, 4, 5, 7, 3 and 6. It opens its own sessions, so each call reads the table
     * separately.
     */
    private BigDecimal getNumlote(boolean isProvisao) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal numLote = BigDecimal.ONE;
        boolean foundOne = false;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(NUMLOTE) FROM TCBLOT ORDER BY NUMLOTE");
            res = sql.executeQuery();

            // Retorna o primeiro número de lote livre; para provisão, a primeira lacuna é pulada
            while(res.next()) {
                // A row that differs from the expected number means numLote is free.
                if (!res.getBigDecimal("NUMLOTE").equals(numLote)) {
                    // Trace with lots 1, 2, 4, 5, 7: at row 4 the expected number is 3, so
                    // foundOne is set. numLote becomes 4, matches the row and moves to 5. Row 5
                    // then matches normally, giving 6, and at row 7 the next gap returns 6.
                    if (isProvisao && !foundOne) {
                        foundOne = true;
                        // Advances past the skipped gap and compares the current row against the
                        // new number before moving to the next row.
                        numLote = numLote.add(BigDecimal.ONE);
                        if (res.getBigDecimal("NUMLOTE").equals(numLote)) {
                            numLote = numLote.add(BigDecimal.ONE);
                        }
                        continue;
                    }
                    // Regular mode returns at the first gap; provision mode reaches this line only
                    // at a gap after the skipped one.
                    return numLote;
                }

                // A matching row means that number is taken, so the expected number moves on by
                // one.
                numLote = numLote.add(BigDecimal.ONE);
            }

            // Without a gap inside the table, the first free number is one past the highest lot.
            // Provision mode, having skipped nothing yet, takes the one after it: lots 1, 2, 3
            // give 4 for regular and 5 for provision.
            return isProvisao && !foundOne ? numLote.add(BigDecimal.ONE) : numLote;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Both accounts must be non-null and non-zero; compareTo is used, so 0 and 0.00 both count as
     * zero.
     */
    private boolean temContaCreditoDebito(ContabilFolhaSPBean.CtbConfiguration config) {
        return config.getContaCredito() != null && config.getContaCredito().compareTo(BigDecimal.ZERO) != 0 && config.getContaDebito() != null && config.getContaDebito().compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * Result of getFuncData: the employees with entries, the errors collected on the way, and the
     * highest event number assigned.
     */
    private static class CTBIntegraData {
        public List<CTBFuncionario> funcs;
        public CTBError erros;
        /**
         * Equals the total number of event entries, since event numbering starts at 1 and has no
         * gaps.
         */
        public int lastLaunch;

        public CTBIntegraData(List<CTBFuncionario> funcs, CTBError erros, int lastLaunch) {
            this.funcs = funcs;
            this.erros = erros;
            this.lastLaunch = lastLaunch;
        }
    }

    /**
     * One accounting configuration row as read by getContabConfig or getContabConfigProv. It holds
     * the credit and debit accounts, their history codes, and two amounts. For events, credito
     * holds the event value and debito the event index; for provisions, both come from TFPSAL. As
     * a non-static inner class, each instance keeps a reference to its enclosing bean.
     */
    private class CtbConfiguration {
        BigDecimal credito;
        BigDecimal debito;
        BigDecimal contaCredito;
        BigDecimal contaDebito;
        BigDecimal histCredito;
        BigDecimal histDebito;

        public CtbConfiguration() {
        }

        public BigDecimal getCredito() {
            return this.credito;
        }

        public void setCredito(BigDecimal credito) {
            this.credito = credito;
        }

        public BigDecimal getDebito() {
            return this.debito;
        }

        public void setDebito(BigDecimal debito) {
            this.debito = debito;
        }

        public BigDecimal getContaCredito() {
            return this.contaCredito;
        }

        public void setContaCredito(BigDecimal contaCredito) {
            this.contaCredito = contaCredito;
        }

        public BigDecimal getContaDebito() {
            return this.contaDebito;
        }

        public void setContaDebito(BigDecimal contaDebito) {
            this.contaDebito = contaDebito;
        }

        public BigDecimal getHistCredito() {
            return this.histCredito;
        }

        public void setHistCredito(BigDecimal histCredito) {
            this.histCredito = histCredito;
        }

        public BigDecimal getHistDebito() {
            return this.histDebito;
        }

        public void setHistDebito(BigDecimal histDebito) {
            this.histDebito = histDebito;
        }

        /**
         * Clears all six fields; getFuncData calls it after copying the values into the
         * CTBFuncionario, and the instance is not read afterwards.
         */
        public void destroy() {
            this.setContaCredito(null);
            this.setContaDebito(null);
            this.setCredito(null);
            this.setDebito(null);
            this.setHistCredito(null);
            this.setHistDebito(null);
        }
    }
}
