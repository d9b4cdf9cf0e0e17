package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.rateio.EventoPensao;
import br.com.meldaria.pes.model.rateio.EventoPensaoHelper;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Service bean for the payroll screens. Each public method reads a JSON request body, opens its
 * own session and connection, and writes the response from its finally block.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

    /**
     * Lists the non-accumulator events of one payroll, meaning one company, one reference and one
     * payroll type, with totals summed across the chosen employees.
     */
    public void getEventosFol(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject eventos = new JsonObject();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
            JsonArray codFuncs = JsonUtils.getJsonArray(requestBody, "codFuncs");
            sql = new NativeSql(jdbc);                        
            sql.appendSql("SELECT");
            sql.appendSql(" FOL.CODEVENTO");
            sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = FOL.CODEVENTO) AS EVENTO");
            sql.appendSql(", SUM(FOL.VLREVENTO) AS VLREVENTO");
            sql.appendSql(", FOL.TIPEVENTO");
            sql.appendSql(" FROM TFPFOL FOL");
            sql.appendSql(" INNER JOIN TFPEVE EVE ON FOL.CODEVENTO =  EVE.CODEVENTO");
            sql.appendSql(" WHERE FOL.REFERENCIA = :REFERENCIA");
            sql.appendSql(" AND  FOL.CODEMP = :CODEMP");
            sql.appendSql(" AND  FOL.TIPFOLHA = :TIPFOLHA");
            sql.appendSql(" AND  EVE.ACUMULADOR  = 'N'");
            // Builds one named parameter per employee. For three codes the clause becomes "IN (
            // :CODFUNC_0, :CODFUNC_1, :CODFUNC_2 )". With an empty array the filter is left out
            // and every employee in the company and reference is summed.
            if (codFuncs.size() > 0) {
                sql.appendSql(" AND  FOL.CODFUNC IN ( :CODFUNC_0");
                if (codFuncs.size() > 1) {
                    for (int i = 1; i < codFuncs.size(); i++) {
                        sql.appendSql(", :CODFUNC_" + i);
                        sql.setNamedParameter("CODFUNC_" + i, codFuncs.get(i).getAsInt());
                    }
                }                
                // Index 0 is bound after the loop, but it belongs to the placeholder that was
                // opened first. Every placeholder name must get exactly one value.
                sql.setNamedParameter("CODFUNC_0", codFuncs.get(0).getAsInt());
                sql.appendSql(" )");
            }
            // Values are summed across all the selected employees for each event and event type.
            // An event that has more than one TIPEVENTO appears once per type.
            sql.appendSql(" GROUP BY FOL.CODEVENTO, FOL.TIPEVENTO ORDER BY FOL.CODEVENTO DESC");
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipoFolha);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
                resultJson.addProperty("EVENTO", res.getString("EVENTO"));
                resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
                resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
                // This runs one extra lookup per result row on the same connection. The flag is
                // either true or JSON null, never false.
                if (temCODPARCPENSNaTFPFOL(jdbc, codEmp, res.getBigDecimal("CODEVENTO"), dataRef, tipoFolha)) {
                    resultJson.addProperty("CODPARCPENS", true);
                } else {
                    resultJson.add("CODPARCPENS", null);
                }
                result.add(resultJson);
            }
            eventos = FolhaReturnObject.createSuccessReturnObject();
            eventos.add("eventos", result);
        } catch (Exception e) {
            // The finally block still runs after this return, so the caller receives this
            // exception object as the response instead of the partial list.
            eventos = FolhaReturnObject.createExceptionReturnObject("Falha ao carregar a lista de eventos");
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(eventos);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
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
        }
    }

    /**
     * Same as getEventosFol, but it groups by employee and event, so each row carries CODFUNC. It
     * can also be narrowed to specific event codes.
     */
    public void getEventosFolByFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject eventos = new JsonObject();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
            JsonArray codFuncs = JsonUtils.getJsonArray(requestBody, "codFuncs");
            JsonArray codEventos = JsonUtils.getJsonArray(requestBody, "codEventos");
            sql = new NativeSql(jdbc);                        
            sql.appendSql("SELECT");
            sql.appendSql(" FOL.CODFUNC");
            sql.appendSql(", FOL.CODEVENTO");
            sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = FOL.CODEVENTO) AS EVENTO");
            sql.appendSql(", SUM(FOL.VLREVENTO) AS VLREVENTO");
            sql.appendSql(" FROM TFPFOL FOL");
            sql.appendSql(" INNER JOIN TFPEVE EVE ON FOL.CODEVENTO =  EVE.CODEVENTO");
            sql.appendSql(" WHERE FOL.REFERENCIA = :REFERENCIA");
            sql.appendSql(" AND  FOL.CODEMP = :CODEMP");
            sql.appendSql(" AND  FOL.TIPFOLHA = :TIPFOLHA");
            sql.appendSql(" AND  EVE.ACUMULADOR  = 'N'");
            if (codFuncs.size() > 0) {
                sql.appendSql(" AND  FOL.CODFUNC IN ( :CODFUNC_0");
                if (codFuncs.size() > 1) {
                    for (int i = 1; i < codFuncs.size(); i++) {
                        sql.appendSql(", :CODFUNC_" + i);
                        sql.setNamedParameter("CODFUNC_" + i, codFuncs.get(i).getAsInt());
                    }
                }                
                sql.setNamedParameter("CODFUNC_0", codFuncs.get(0).getAsInt());
                sql.appendSql(" )");
            }
            // An empty codEventos array adds no event filter. Each code becomes its own CODEVENT_n
            // parameter, in the same way as the employee list above.
            if (codEventos.size() > 0) {
                sql.appendSql(" AND  FOL.CODEVENTO IN ( :CODEVENT_0");
                if (codEventos.size() > 1) {
                    for (int i = 1; i < codEventos.size(); i++) {
                        sql.appendSql(", :CODEVENT_" + i);
                        sql.setNamedParameter("CODEVENT_" + i, codEventos.get(i).getAsInt());
                    }
                }                
                sql.setNamedParameter("CODEVENT_0", codEventos.get(0).getAsInt());
                sql.appendSql(" )");
            }
            // Rows come ordered by employee code, highest first. The order of events within one
            // employee is not fixed.
            sql.appendSql(" GROUP BY FOL.CODFUNC,FOL.CODEVENTO ORDER BY FOL.CODFUNC DESC");
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipoFolha);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
                resultJson.addProperty("EVENTO", res.getString("EVENTO"));
                resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                if (temCODPARCPENSNaTFPFOL(jdbc, codEmp, res.getBigDecimal("CODEVENTO"), dataRef, tipoFolha)) {
                    resultJson.addProperty("CODPARCPENS", true);
                } else {
                    resultJson.add("CODPARCPENS", null);
                }
                result.add(resultJson);
            }
            eventos = FolhaReturnObject.createSuccessReturnObject();
            eventos.add("eventos", result);
        } catch (Exception e) {
            eventos = FolhaReturnObject.createExceptionReturnObject("Falha ao carregar a lista de eventos");
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(eventos);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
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
        }
    }

    /**
     * Builds one RateioPayroll per selected employee from the chosen events and passes them all to
     * FinanceiroIntegrator. The response holds the errors it returns.
     */
    public void realizaIntegracaoFinanceiraPorEventos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray eventos = JsonUtils.getJsonArray(requestBody, "eventos");
            BigDecimal codConfigIntegFinan = JsonUtils.getBigDecimal(requestBody, "configInt");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFol = JsonUtils.getString(requestBody, "tipoFolha");
            String historico = JsonUtils.getString(requestBody, "historico");
            String dataNegociacao = JsonUtils.getString(requestBody, "dataNegociacao");
            String dataVencimento = JsonUtils.getString(requestBody, "dataVencimento");
            String dataEntradaSaida = JsonUtils.getString(requestBody, "dataEntradaSaida");
            boolean useFuncParc = JsonUtils.getBoolean(requestBody, "useFuncParc");
            boolean useCodParcPens = JsonUtils.getBoolean(requestBody, "useCodParcPens");
            boolean gerarLancUnico = JsonUtils.getBoolean(requestBody, "gerarLancUnico");

            // Obter dados
            final JsonArray funcs = requestBody.get("FUNCSSELECIONADOS").getAsJsonArray();
            final FinanceiroConf conf = FinanceiroFolhaSPBean.getTFPFIN(codConfigIntegFinan, false, historico);
            conf.setDates(dataVencimento, dataNegociacao, dataEntradaSaida);
            conf.useFuncParc = useFuncParc;
            conf.useCodParcPens = useCodParcPens;

            final List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(funcs.size());
            float vlrTotal = 0;
            // The event list is built once and reused for every employee's sum.
            String sCodEventos = getListaCodEventos(eventos);
            for (int i = 0; i < funcs.size(); i++) {
                final JsonObject func = funcs.get(i).getAsJsonObject();
                final BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
                BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
                final BigDecimal seqFolha = JsonUtils.getBigDecimal(func, "seqFolha");
                // This amount covers only the selected events, not the whole payroll of the
                // employee.
                final float valor = getSomaEventosSelecionados(sCodEventos, codEmp, codFunc, dtRef, tipFol, jdbc);
                // The employee's own partner is looked up only when the request did not send one
                // and useFuncParc is set.
                if (codParc == null && useFuncParc) {
                    codParc = FinanceiroFolhaSPBean.getFuncCodParc(jdbc, codEmp, codFunc);
                }
                // The running total grows only in single-entry mode. Otherwise vlrTotal stays 0.
                if (gerarLancUnico) {
                    vlrTotal += valor;
                }

                RateioPayroll rateio = null;
                // In pension mode the value and partner come from the pension event data instead
                // of the summed amount and codParc.
                if (!useCodParcPens) {
                    rateio = new RateioPayroll(codFunc, codEmp, codParc, dtRef, tipFol, valor, eventos, seqFolha);
                } else if (useCodParcPens) {
                    // The reference is parsed again from the request string to build the Timestamp
                    // passed to the pension helper.
                    Timestamp referencia = new Timestamp(TimeUtils.toDate(JsonUtils.getString(requestBody, "dataRef")));
                    EventoPensaoHelper evtHelperPensao = new EventoPensaoHelper();
                    List<EventoPensao> eventosPensao = evtHelperPensao.obterDadosEventoPensao(jdbc, eventos, codEmp, codFunc, tipFol, referencia);
                    rateio = new RateioPayroll(codFunc, codEmp, dtRef, tipFol, eventosPensao, seqFolha);
                }
                // Every rateio shares the same configuration object, including the dates and flags
                // set above.
                rateio.setConf(conf);
                rateios.add(rateio);
            }

            final JsonObject lancUnicoData = new JsonObject();
            // Each rateio receives the same grand total and the configuration's partner and cost
            // center. For example, employees with 1000 and 500 both end up carrying 1500.
            if (gerarLancUnico) {
                for (RateioPayroll rat : rateios) {
                    rat.setAsLancUnico(conf.codParc, vlrTotal, conf.codCenCus, historico);
                }
                lancUnicoData.addProperty("codCenCus", conf.codCenCus);
                lancUnicoData.addProperty("codParc", conf.codParc);
                lancUnicoData.addProperty("salLiqTotal", vlrTotal);
                lancUnicoData.addProperty("historico", historico);
            }
            final FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, gerarLancUnico, lancUnicoData, conf);

            // Integrar finaceiro por eventos
            integrator.setIntegracaoPorEvento(true);
            final JsonArray erros = integrator.start();

            resultJson.add("erros", erros);
        } catch (Exception e) {
            // This return still lets the finally block send this object as the response.
            resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao realizar integração financeira por eventos!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the sum of the listed events for one employee in one payroll. Null values count as
     * 0. When no rows match, SUM is null and getFloat returns 0.
     */
    private float getSomaEventosSelecionados(String listaEventos, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef, String tipFolha, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        float valorTotal = 0;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(nullvalue(FOL.VLREVENTO, 0)) AS VALOR");
            sql.appendSql(" FROM TFPFOL FOL");
            sql.appendSql(" WHERE FOL.CODEMP = :CODEMP");
            sql.appendSql(" AND FOL.CODFUNC = :CODFUNC");
            sql.appendSql(" AND FOL.TIPFOLHA = :TIPFOLHA");
            sql.appendSql(" AND FOL.REFERENCIA = :REFERENCIA");
            // The list is joined into the SQL text instead of being bound. Only the numeric text
            // produced by getListaCodEventos should be passed here.
            sql.appendSql(" AND FOL.CODEVENTO IN (" + listaEventos + ")");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);

            rs = sql.executeQuery();
            if (rs.next()) {
                // The result is read as a float, so cents are subject to float rounding before
                // being added into vlrTotal.
                valorTotal = rs.getFloat("VALOR");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                rs = null;
            }
        }

        return valorTotal;
    }

    // Monta a lista de códigos de evento separados por vírgula; cada código é lido como número antes de entrar no SQL
    private String getListaCodEventos(JsonArray eventos) throws Exception {
        String lista = "";
        try {
            for (int i = 0; i < eventos.size(); i++) {
                JsonObject evento = eventos.get(i).getAsJsonObject();

                // Reading the code as a BigDecimal makes non-numeric content throw before it can
                // reach SQL. toPlainString avoids exponent notation, so codes 10 and 25 give
                // "10,25".
                lista += evento.get("CODEVENTO").getAsBigDecimal().toPlainString();

                // A comma is added only between items, with none at the end.
                if (i < eventos.size() - 1) {
                    lista += ",";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return lista;
    }

    // Busca os dashboards listados no parâmetro FPLINKDASHBOARD e suas descrições
    public void getDashboard(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        ResultSet resTitles = null;
        NativeSql sql = null;
        NativeSql sqlTitles = null;
        JsonObject resultJson = null;
        JsonArray resultDash = new JsonArray();
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            String key = "FPLINKDASHBOARD";
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE MODULO = 'F' AND CHAVE = :KEY");
            sql.setNamedParameter("KEY", key);
            res = sql.executeQuery();
            if (res.next()) {
                if (res.getString("TEXTO") != null && !res.getString("TEXTO").equals("")) {
                    // Each line of the parameter text is one dashboard name. The order of the
                    // lines is kept in the result.
                    String[] texto = res.getString("TEXTO").split("\n"); // dashs
                    sqlTitles = new NativeSql(jdbc);
                    // One prepared statement is reused for every name. cleanParameters clears the
                    // previous NOME binding before each execution.
                    sqlTitles.setReuseStatements(true);
                    sqlTitles.appendSql("SELECT DESCRCONTROLE FROM TRDCON WHERE NOME = :NOME");
                    int tam = texto.length;
                    for (int i = 0; i < tam; i++) {
                        sqlTitles.cleanParameters();
                        sqlTitles.setNamedParameter("NOME", texto[i]);
                        resTitles = sqlTitles.executeQuery();
                        // Names with no matching TRDCON row are silently left out of the list.
                        if (resTitles.next()) {
                            resultJson = new JsonObject();
                            resultJson.addProperty("DESCRCONTROLE", resTitles.getString("DESCRCONTROLE"));
                            resultJson.addProperty("TEXTO", texto[i]);
                            resultDash.add(resultJson);
                        }
                        // Each per-name result set is closed inside the loop, so only the last one
                        // can still be open when the finally block runs.
                        resTitles.close();
                    }
                }
            }
            res.close();

            // An absent or empty parameter still succeeds, with an empty dashboards array.
            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("dashboards", resultDash);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar relação dos dashboards!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlTitles != null) {
                NativeSql.releaseResources(sqlTitles);
                sqlTitles = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                res = null;
            }
            if (resTitles != null) {
                try {
                    resTitles.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                resTitles = null;
            }

        }

    }

    /**
     * Lista as categorias do eSocial cadastradas em TFPCTG, acrescidas da opção "Todas as categorias" (data -1).
     */
    public void getCategoriaEsocial(ServiceContext ctx) throws Exception {
        // inicialização de variaveis
        JapeSession.SessionHandle hnd = null;
        NativeSql sql = null;
        ResultSet res = null;
        JdbcWrapper jdbc = null;
        JsonObject json = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonArray result = new JsonArray();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCATEGESOCIAL, DESCRCATEGESOCIAL FROM TFPCTG");
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("data", res.getBigDecimal("CODCATEGESOCIAL"));
                resultJson.addProperty("value", res.getString("CODCATEGESOCIAL") + " - " + res.getString("DESCRCATEGESOCIAL"));
                result.add(resultJson);
            }
            JsonObject todos = new JsonObject();
            // The "all categories" option uses -1 as its data value and is always appended after
            // the categories from the table.
            todos.addProperty("data", -1);
            todos.addProperty("value", "Todas as categorias");
            result.add(todos);
            json.add("categorias", result);
        } catch (Exception e) {
            // Unlike the other methods, this one rethrows the error. The finally block still sets
            // whatever json held at the time, which is empty if the failure came before the list
            // was added.
            throw e;
        } finally {
            ctx.setJsonResponse(json);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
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

}
