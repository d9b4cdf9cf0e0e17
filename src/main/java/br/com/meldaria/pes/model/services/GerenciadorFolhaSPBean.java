package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.tree.AnalyticsTree;
import br.com.meldaria.pes.model.analytics.tree.datas.FuncTreeData;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

    // Mapeamento nos dois sentidos: código do tipo de folha -> descrição e descrição -> código
    private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

    static {
        mapTipoFolhas.put("A", "Adiantamento");
        mapTipoFolhas.put("D", "13º Salário");
        mapTipoFolhas.put("F", "Férias");
        mapTipoFolhas.put("1", "Férias Partidas 2");
        mapTipoFolhas.put("2", "Férias Partidas 3");
        mapTipoFolhas.put("L", "Resilição");
        mapTipoFolhas.put("N", "Mensal");
        mapTipoFolhas.put("P", "Pensionista");
        mapTipoFolhas.put("R", "Rescisão");
        mapTipoFolhas.put("S", "Semanal");
        mapTipoFolhas.put("C", "Rescisão Complementar");
        mapTipoFolhas.put("U", "Participação nos Lucros");
        mapTipoFolhas.put("O", "Complementar");
        mapTipoFolhas.put("M", "Suplementar");
        mapTipoFolhas.put("I", "Intermitente");

        mapTipoFolhas.put("Adiantamento", "A");
        mapTipoFolhas.put("13º Salário", "D");
        mapTipoFolhas.put("Férias", "F");
        mapTipoFolhas.put("Férias Partidas 2", "1");
        mapTipoFolhas.put("Férias Partidas 3", "2");
        mapTipoFolhas.put("Resilição", "L");
        mapTipoFolhas.put("Mensal", "N");
        mapTipoFolhas.put("Pensionista", "P");
        mapTipoFolhas.put("Rescisão", "R");
        mapTipoFolhas.put("Semanal", "S");
        mapTipoFolhas.put("Rescisão Complementar", "C");
        mapTipoFolhas.put("Participação nos Lucros", "U");
        mapTipoFolhas.put("Complementar", "O");
        mapTipoFolhas.put("Suplementar", "M");
        mapTipoFolhas.put("Intermitente", "I");
    }

    /**
     * Reads every employee row from TFPFUN into an AnalyticsTree keyed by the classifiers below.
     * Any failure is only printed, and the session is always closed.
     */
    private static void createTree() throws Exception {
        JapeSession.SessionHandle hnd = null;

        JdbcWrapper jdbc = null;

        AnalyticsTree arvore = null;

        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPFUN");
            rs = sql.executeQuery();

            // The classifier order sets the tree levels, from company through department, job,
            // eSocial category and sex down to the individual employee.
            String[] classifiers = new String[] { "CODEMP", "CODDEP", "CODCARGO", "CODCATEGESOCIAL", "SEXO", "CODFUNC" };
            arvore = new AnalyticsTree(classifiers);
            while (rs.next()) {
                FuncTreeData ftd = new FuncTreeData();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Binary and text LOB columns are left out, so the tree receives only scalar
                    // column values.
                    if (!(rs.getObject(i) instanceof Blob) && !(rs.getObject(i) instanceof Clob)) {
                        ftd.addParam(rs.getMetaData().getColumnName(i), rs.getObject(i));
                    }
                }
                arvore.insert(ftd);
            }
            rs.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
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

    /**
     * Lists payroll calculations from TFPECL, newest reference first, filtered by the optional
     * request fields codEmp, dataRef, tipoFolha and statusFolha. An empty or missing field adds no
     * condition.
     */
    public void aplicarFiltro(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        JdbcWrapper jdbc = null;;

        JsonObject calculo = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
            String statusFolha = JsonUtils.getString(requestBody, "statusFolha");

            int qtdErros = 0;
            int qtdAvisos = 0;

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPECL WHERE 1=1 ");

            if (qtdErros > 0) {
                sql.appendSql(" AND NUMERRO > 0");
            }
            if (qtdAvisos > 0) {
                sql.appendSql(" AND NUMAVISO > 0");
            }

            if (codEmp != null && !codEmp.isEmpty()) {
                sql.appendSql(" AND CODEMP = :CODEMP");
                sql.setNamedParameter("CODEMP", codEmp);
            }

            if (dataRef != null && !dataRef.isEmpty()) {
                sql.appendSql(" AND DTREF = :DTREF");
                sql.setNamedParameter("DTREF", dataRef);
            }

            // "ALL", null or empty means no type filter. Otherwise the value is compared with
            // TIPOFOL, so it must be a type code such as "N", not a description.
            if (tipoFolha != null && !tipoFolha.isEmpty() && !tipoFolha.equals("ALL")) {
                sql.appendSql(" AND TIPOFOL = :TIPOFOL");
                sql.setNamedParameter("TIPOFOL", tipoFolha);
            }

            if (statusFolha != null && !statusFolha.isEmpty()) {
                // "F" selects closed payrolls by the FECHADO flag alone, whatever their STATUSFOL.
                if (statusFolha.equals("F")) {
                    sql.appendSql(" AND FECHADO = :FECHADO");
                    sql.setNamedParameter("FECHADO", "S");
                } else {
                    if (!statusFolha.equals("ALL")) {
                        // Any other non-empty status except "ALL" matches on STATUSFOL and also
                        // restricts the result to payrolls that are still open (FECHADO = 'N').
                        sql.appendSql(" AND STATUSFOL = :STATUSFOL AND FECHADO = 'N'");
                        sql.setNamedParameter("STATUSFOL", statusFolha);
                    }
                }
            }

            sql.appendSql(" ORDER BY DTREF DESC");

            ResultSet res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                // This looks up the company once per result row to get its trade name.
                resultJson.addProperty("nomeFantasia", ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", res.getString("CODEMP"))).asString("NOMEFANTASIA"));
                // Only month and year are sent. A March reference becomes "03/" followed by the
                // four-digit year.
                resultJson.addProperty("dataRef", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("DTREF")));
                // TIPOFOL holds the code, and the map turns it into its description. A code
                // missing from the map yields null, and the property is written as null.
                resultJson.addProperty("tipoFolha", mapTipoFolhas.get(res.getString("TIPOFOL")));
                resultJson.addProperty("statusFolha", res.getString("STATUSFOL"));
                resultJson.addProperty("total", res.getBigDecimal("NUMTOTAL"));
                resultJson.addProperty("avisos", res.getBigDecimal("NUMAVISO"));
                resultJson.addProperty("erros", res.getBigDecimal("NUMERRO"));
                resultJson.addProperty("fechado", res.getString("FECHADO"));

                result.add(resultJson);
            }
            calculo = FolhaReturnObject.createSuccessReturnObject("returnCalculo", result);
        } catch (Exception e) {
            // On failure the client still receives a response object carrying the exception, and
            // the transaction is marked for rollback when an EJB context exists.
            calculo = FolhaReturnObject.createExceptionReturnObject("Não foi possível aplicar o filtro.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set here so that every path, success or failure, answers the caller
            // before the sessions are closed.
            ctx.setJsonResponse(calculo);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * The provision work is done entirely by CalculoHelper. This method only turns its result or
     * exception into the JSON response.
     */
    public void realizarProvisao(ServiceContext ctx) throws Exception {
        JsonObject resultJson = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            resultJson = CalculoHelper.realizarProvisao(requestBody);
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("No foi possvel realizar a proviso.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
        }
    }

    /**
     * Returns the vacation and 13th-salary provision totals (balance, credit, debit) for one
     * company and reference, optionally limited to one department.
     */
    public void getTotaisProvisoes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;

        JdbcWrapper jdbc = null;;

        NativeSql sql = null;
        ResultSet res = null;
        JsonObject provisao = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");

            BigDecimal codDep = null;
            // The department filter is read from the upper-case key CODDEP, unlike the camel-case
            // keys above. If the key is missing or holds JSON null, the totals cover the whole
            // company.
            if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                codDep = requestBody.get("CODDEP").getAsBigDecimal();
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            // This is an aggregate with no GROUP BY, so it returns exactly one row. When no TFPSAL
            // row matches, each SUM comes back as SQL NULL rather than 0. TIPPROVISAO 'F' feeds
            // the vacation columns and 'D' feeds the 13th-salary columns.
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.SALDO ELSE 0 END) AS SALDOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.CREDITO ELSE 0 END) AS CREDITOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.DEBITO ELSE 0 END) AS DEBITOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.SALDO ELSE 0 END) AS SALDODEC,");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.CREDITO ELSE 0 END) AS CREDITODEC, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.DEBITO ELSE 0 END) AS DEBITODEC ");
            sql.appendSql("FROM TFPSAL SAL ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA");

            if (codDep != null) {
                // CODEMP is bound once and used twice, so the department subquery only picks
                // employees from the same company as the balances.
                sql.appendSql(" AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
            }

            // The named parameters are bound after all the SQL text is appended. CODDEP is bound
            // only when the subquery that uses it was added.
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            if (codDep != null) {
                sql.setNamedParameter("CODDEP", codDep);
            }

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("SALDOFERIAS", res.getBigDecimal("SALDOFERIAS"));
                resultJson.addProperty("CREDITOFERIAS", res.getBigDecimal("CREDITOFERIAS"));
                resultJson.addProperty("DEBITOFERIAS", res.getBigDecimal("DEBITOFERIAS"));
                resultJson.addProperty("SALDODEC", res.getBigDecimal("SALDODEC"));
                resultJson.addProperty("CREDITODEC", res.getBigDecimal("CREDITODEC"));
                resultJson.addProperty("DEBITODEC", res.getBigDecimal("DEBITODEC"));

                result.add(resultJson);
            }
            // Because of the aggregate, the "provisoes" array always holds a single object.
            provisao = FolhaReturnObject.createSuccessReturnObject("provisoes", result);
        } catch (Exception e) {
            provisao = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as provisões.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(provisao);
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
