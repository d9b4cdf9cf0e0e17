/*
 * Serves the payroll manager screens. Most public methods read the JSON body of a ServiceContext,
 * open Jape and JDBC sessions, run native SQL over the payroll tables and pass one JSON object to
 * ctx.setJsonResponse in a finally block; on failure that object is an exception return object and
 * the EJB context, when present, is marked rollback-only. The static mapTipoFolhas turns payroll
 * type codes into labels and back for most methods. getResumoFolha totals bases and events, then
 * adds GPS figures and FGTS figures built by getDadosFGTS, geraTabelasValores, gravaTabela and
 * getValoresFGTS in that order; getFolhasParaResumo pages employees through getFuncionariosResumo
 * and preparaResumo.
 */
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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.CardEmpresaGerenciador;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import com.meldaria.util.BigDecimalUtil;
import java.sql.Timestamp;
import br.com.meldaria.pes.model.ProventosDescontosGerenciador;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.domain.pisfolha.DepPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.EmpPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.FuncPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.GeralPisFolha;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import com.meldaria.util.TimeUtils;
import java.util.Iterator;
import java.math.RoundingMode;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import java.util.Map;
import java.util.StringTokenizer;
import br.com.meldaria.pes.model.folha.domain.FGTSPK;
import br.com.meldaria.pes.model.folha.avisos.FolhaErrosAvisos;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaTeste;
import br.com.meldaria.pes.model.folha.interfaces.BaseFolha;
import br.com.meldaria.pes.model.folha.domain.FuncionarioResumo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import com.google.gson.JsonParser;
import com.meldaria.util.StringUtils;
import br.com.meldaria.pes.model.folha.PayrollItem;
import com.meldaria.util.Base64Impl;
import java.sql.SQLException;
import java.util.Date;
import br.com.meldaria.pes.model.rateio.EventoPensao;
import br.com.meldaria.pes.model.rateio.EventoPensaoHelper;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.IntegracaoContabilHelper;

/**
 * Every service method here takes a ServiceContext and answers through ctx.setJsonResponse. The
 * context field used for setRollbackOnly is not declared in this class and is inherited, and every
 * use checks it for null first.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

    // Mapeamento nos dois sentidos: código do tipo de folha -> descrição e descrição -> código
    private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

    static {
        // Codes 1 and 2 are the second and third parts of split vacations; several queries below
        // treat F, 1 and 2 together as the vacation group, for example the FALL filter in
        // getCalculos and the zeroing of net salary in getResumoFolha.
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

        // The reverse entries must stay in step with the forward ones: getFuncionarios,
        // getResumoFolha, getReferenciasPassadas and getTodosCargosFolha receive a label such as
        // Mensal and look up its code, N, here before binding it to SQL.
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
     * Loads every TFPFUN row into an AnalyticsTree that classifies rows by CODEMP, then CODDEP,
     * CODCARGO, CODCATEGESOCIAL, SEXO and CODFUNC, in the order of the classifiers array. Each row
     * becomes one FuncTreeData whose params are its column names and values. Exceptions are
     * printed and not rethrown, and the finally block releases the statement, closes the result
     * set and closes the Jape session in that order.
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

            String[] classifiers = new String[] { "CODEMP", "CODDEP", "CODCARGO", "CODCATEGESOCIAL", "SEXO", "CODFUNC" };
            arvore = new AnalyticsTree(classifiers);
            while (rs.next()) {
                FuncTreeData ftd = new FuncTreeData();
                // BLOB and CLOB columns are skipped, so only scalar column values become params;
                // getObject is called up to three times for each column, once per instanceof test
                // and once for the value.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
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
     * Lists TFPECL rows that match the optional company, reference, payroll type and status
     * filters from the request, newest reference first. Each row is enriched with the company's
     * NOMEFANTASIA, fetched through the DWF facade, and with the payroll type label from
     * mapTipoFolhas, and the list is returned under returnCalculo.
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
            // WHERE 1=1 lets every optional condition below begin with AND whether or not an
            // earlier one was added.
            sql.appendSql("SELECT * FROM TFPECL WHERE 1=1 ");

            if (qtdErros > 0) {
                sql.appendSql(" AND NUMERRO > 0");
            }
            if (qtdAvisos > 0) {
                sql.appendSql(" AND NUMAVISO > 0");
            }

            // A missing or empty value adds no condition; for tipoFolha the value ALL also means
            // no filter.
            if (codEmp != null && !codEmp.isEmpty()) {
                sql.appendSql(" AND CODEMP = :CODEMP");
                sql.setNamedParameter("CODEMP", codEmp);
            }

            if (dataRef != null && !dataRef.isEmpty()) {
                sql.appendSql(" AND DTREF = :DTREF");
                sql.setNamedParameter("DTREF", dataRef);
            }

            if (tipoFolha != null && !tipoFolha.isEmpty() && !tipoFolha.equals("ALL")) {
                sql.appendSql(" AND TIPOFOL = :TIPOFOL");
                sql.setNamedParameter("TIPOFOL", tipoFolha);
            }

            // Status F selects closed payrolls, FECHADO = 'S'. Any other status except ALL selects
            // open payrolls, FECHADO = 'N', with exactly that STATUSFOL, so status P matches open
            // payrolls whose STATUSFOL is P.
            if (statusFolha != null && !statusFolha.isEmpty()) {
                if (statusFolha.equals("F")) {
                    sql.appendSql(" AND FECHADO = :FECHADO");
                    sql.setNamedParameter("FECHADO", "S");
                } else {
                    if (!statusFolha.equals("ALL")) {
                        sql.appendSql(" AND STATUSFOL = :STATUSFOL AND FECHADO = 'N'");
                        sql.setNamedParameter("STATUSFOL", statusFolha);
                    }
                }
            }

            // Newest references come first; rows sharing a reference have no further ordering.
            sql.appendSql(" ORDER BY DTREF DESC");

            ResultSet res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                // One facade lookup runs per row to fetch the trading name; its result is cast to
                // DynamicVO and read with asString.
                resultJson.addProperty("nomeFantasia", ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", res.getString("CODEMP"))).asString("NOMEFANTASIA"));
                // The reference is shown as month and year only, so two payrolls of the same month
                // display the same text.
                resultJson.addProperty("dataRef", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("DTREF")));
                // A TIPOFOL code missing from mapTipoFolhas gives a null label in the JSON.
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
            calculo = FolhaReturnObject.createExceptionReturnObject("Não foi possível aplicar o filtro.", e);
            // setRollbackOnly is skipped when the bean has no EJB context, and the error object is
            // returned either way.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set before the sessions are closed, so it is already in place even
            // if closing fails; the Jape session closes before the JDBC session.
            ctx.setJsonResponse(calculo);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Delegates the whole provision to CalculoHelper.realizarProvisao with the raw request body;
     * no session is opened here, and the helper's result or the error object becomes the response.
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
     * Sums TFPSAL saldo, credit and debit for one company and reference into a single row, with
     * TIPPROVISAO F in the FERIAS columns and D in the DEC columns. For example an F row with
     * saldo 100 and a D row with saldo 40 give SALDOFERIAS 100 and SALDODEC 40; rows of any other
     * type add 0 to every column.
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
            // CODDEP is read only when the key exists and is not JSON null; unlike codEmp and
            // dataRef, this key is upper case.
            if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                codDep = requestBody.get("CODDEP").getAsBigDecimal();
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.SALDO ELSE 0 END) AS SALDOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.CREDITO ELSE 0 END) AS CREDITOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'F' THEN SAL.DEBITO ELSE 0 END) AS DEBITOFERIAS, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.SALDO ELSE 0 END) AS SALDODEC,");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.CREDITO ELSE 0 END) AS CREDITODEC, ");
            sql.appendSql("SUM(CASE WHEN SAL.TIPPROVISAO = 'D' THEN SAL.DEBITO ELSE 0 END) AS DEBITODEC ");
            sql.appendSql("FROM TFPSAL SAL ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA");

            // The department filter keeps employees whose current TFPFUN.CODDEP matches, reusing
            // :CODEMP inside the subquery; TFPHFU history is not consulted here.
            if (codDep != null) {
                sql.appendSql(" AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            if (codDep != null) {
                sql.setNamedParameter("CODDEP", codDep);
            }

            res = sql.executeQuery();
            // An aggregate query without GROUP BY returns one row even when nothing matches, so
            // the array normally holds one object, whose sums are null when no TFPSAL row
            // qualified.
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
            // Statement and result set are released after both sessions are closed.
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

	/**
	 * Builds two views of one provision type for a company and reference. The first query groups
	 * by department and accounting account, and the loop nests each department's accounts under it
	 * with department totals; the second query groups the same TFPSAL rows by account only. Both
	 * arrays go into one success object under separate keys.
	 */
	public void getProvInfo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queProvisaoDepartamentos = null;
		ResultSet resProvisaoDepartamentos = null;
		NativeSql queProvisaoContas = null;
		ResultSet resProvisaoContas = null;
		JsonObject detalhesProvisao = new JsonObject();

		try {
			hnd = JapeSession.open();
			// DBUtils.openConnection supplies the JDBC wrapper here instead of the DWF facade, and
			// JdbcWrapper.closeSession closes it in the finally block.
			jdbc = DBUtils.openConnection();

			JsonArray resultProvisaoDepartamentos = new JsonArray();
			JsonArray resultProvisaoContas = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DATAREF");
			String tipProvisao = JsonUtils.getString(requestBody, "TIPPROVISAO");

			queProvisaoDepartamentos = new NativeSql(jdbc);

			queProvisaoDepartamentos.appendSql("SELECT ");
			queProvisaoDepartamentos.appendSql("FUN.CODDEP, ");
			queProvisaoDepartamentos.appendSql("DEP.DESCRDEP, ");
			queProvisaoDepartamentos.appendSql("SAL.CODCTACTB, ");
			queProvisaoDepartamentos.appendSql("PLA.DESCRCTA, ");
			queProvisaoDepartamentos.appendSql("SAL.TIPPROVISAO, ");

			// SALDOANTERIOR sums CALCSALDO.SALDO, the balance each employee had on the same
			// account and provision type at the latest earlier reference.
			queProvisaoDepartamentos.appendSql("SUM(CALCSALDO.SALDO) AS SALDOANTERIOR, ");
			// CREDITO is derived as BAIXA - DEBITO + CREDITO while DEBITO reports BAIXA; for
			// example BAIXA 30, DEBITO 10 and CREDITO 50 give CREDITO 70 and DEBITO 30.
			queProvisaoDepartamentos.appendSql("SUM(SAL.BAIXA - SAL.DEBITO + SAL.CREDITO) AS CREDITO, ");
			queProvisaoDepartamentos.appendSql("SUM(SAL.BAIXA) AS DEBITO, ");
			queProvisaoDepartamentos.appendSql("SUM(SAL.SALDO) AS SALDO ");

			queProvisaoDepartamentos.appendSql("FROM TFPSAL SAL ");
			queProvisaoDepartamentos
					.appendSql("INNER JOIN TFPFUN FUN ON SAL.CODEMP = FUN.CODEMP AND SAL.CODFUNC = FUN.CODFUNC ");
			queProvisaoDepartamentos.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			queProvisaoDepartamentos.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			// CALCSALDO takes, for each employee, provision type and account, the row whose
			// REFERENCIA is the greatest one below :REFERENCIA, found by the correlated MAX
			// subquery; the LEFT JOIN keeps accounts with no earlier row, whose SALDOANTERIOR then
			// comes back null.
			queProvisaoDepartamentos.appendSql("LEFT JOIN (SELECT S.SALDO, S.CODCTACTB, S.CODEMP, S.CODFUNC ");
			queProvisaoDepartamentos.appendSql("FROM TFPSAL S ");
			queProvisaoDepartamentos.appendSql("WHERE S.CODEMP = :CODEMP ");
			queProvisaoDepartamentos.appendSql("AND S.TIPPROVISAO = :TIPPROVISAO ");
			queProvisaoDepartamentos
					.appendSql("AND S.REFERENCIA = (SELECT MAX(S1.REFERENCIA) ");
			queProvisaoDepartamentos.appendSql("FROM TFPSAL S1 ");
			queProvisaoDepartamentos.appendSql("WHERE S1.CODEMP = S.CODEMP ");
			queProvisaoDepartamentos.appendSql("AND S1.CODFUNC = S.CODFUNC ");
			queProvisaoDepartamentos.appendSql("AND S1.TIPPROVISAO = S.TIPPROVISAO ");
			queProvisaoDepartamentos.appendSql("AND S1.CODCTACTB = S.CODCTACTB ");
			queProvisaoDepartamentos.appendSql("AND S1.REFERENCIA < :REFERENCIA)) CALCSALDO ON CALCSALDO.CODCTACTB = SAL.CODCTACTB AND CALCSALDO.CODEMP = SAL.CODEMP AND CALCSALDO.CODFUNC = SAL.CODFUNC ");
			queProvisaoDepartamentos
					.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND TIPPROVISAO = :TIPPROVISAO ");
			// Employees with VINCULO 80, 90 or 99 are left out, as are those dismissed before the
			// reference date; a null DTDEM counts as still employed.
			queProvisaoDepartamentos.appendSql(
					"AND (FUN.VINCULO NOT IN (80, 90, 99) AND ((FUN.DTDEM IS NULL) OR (FUN.DTDEM >=  :REFERENCIA))) ");
			queProvisaoDepartamentos.appendSql(
					"GROUP BY FUN.CODDEP, DEP.DESCRDEP, SAL.CODCTACTB, PLA.DESCRCTA, SAL.TIPPROVISAO ");
			// Ordering by CODDEP is required by the loop below, which opens a new department
			// object whenever CODDEP changes; unordered rows would split one department into
			// several entries.
			queProvisaoDepartamentos.appendSql("ORDER BY FUN.CODDEP");
			queProvisaoDepartamentos.setNamedParameter("CODEMP", codEmp);
			queProvisaoDepartamentos.setNamedParameter("REFERENCIA", dataRef);
			queProvisaoDepartamentos.setNamedParameter("TIPPROVISAO", tipProvisao);

			resProvisaoDepartamentos = queProvisaoDepartamentos.executeQuery();

			// The empty string means no department has been opened yet, so the first row starts
			// one without flushing anything.
			String departamentoAtual = "";

			JsonArray contasDep = null;
			JsonObject contaDep = null;

			JsonObject resultJson = new JsonObject();

			BigDecimal totalCredito = BigDecimal.ZERO;
			BigDecimal totalDebito = BigDecimal.ZERO;
			BigDecimal totalSaldoAtual = BigDecimal.ZERO;
			BigDecimal totalSaldoAnterior = BigDecimal.ZERO;

			while (resProvisaoDepartamentos.next()) {
				// Control break on CODDEP: for rows dept 1 account A, dept 1 account B, dept 2
				// account A, the third row writes dept 1's totals and its two accounts into its
				// object, appends it, and starts dept 2 with fresh totals.
				if (!departamentoAtual.equals(resProvisaoDepartamentos.getString("CODDEP"))) {
					if (!departamentoAtual.equals("")) {
						resultJson.addProperty("SALDOANTERIOR", totalSaldoAnterior);
						resultJson.addProperty("CREDITO", totalCredito);
						resultJson.addProperty("DEBITO", totalDebito);
						resultJson.addProperty("SALDO", totalSaldoAtual);

						totalCredito = BigDecimal.ZERO;
						totalDebito = BigDecimal.ZERO;
						totalSaldoAtual = BigDecimal.ZERO;
						totalSaldoAnterior = BigDecimal.ZERO;

						resultJson.add("CONTAS", contasDep);
						// Setting contasDep to null makes the check below create a new array for
						// the next department; keeping the old one would make both departments
						// share a single account list.
						contasDep = null;

						resultProvisaoDepartamentos.add(resultJson);
					}

					departamentoAtual = resProvisaoDepartamentos.getString("CODDEP");

					// The new department object is created only after the previous one was
					// appended, so resultJson always refers to the department being filled.
					resultJson = new JsonObject();
					resultJson.addProperty("CODDEP", resProvisaoDepartamentos.getString("CODDEP"));
					resultJson.addProperty("DESCRDEP", resProvisaoDepartamentos.getString("DESCRDEP"));

					if (contasDep == null)
						contasDep = new JsonArray();
				}

				// Each account row carries isOpened false for the client; the account's
				// SALDOANTERIOR is summed into the department total but not shown on the account
				// itself.
				contaDep = new JsonObject();
				contaDep.addProperty("CODCTACTB", resProvisaoDepartamentos.getString("CODCTACTB"));
				contaDep.addProperty("DESCRCTA", resProvisaoDepartamentos.getString("DESCRCTA"));
				contaDep.addProperty("TIPPROVISAO", resProvisaoDepartamentos.getString("TIPPROVISAO"));
				contaDep.addProperty("CREDITO", resProvisaoDepartamentos.getBigDecimal("CREDITO"));
				contaDep.addProperty("DEBITO", resProvisaoDepartamentos.getBigDecimal("DEBITO"));
				contaDep.addProperty("SALDO", resProvisaoDepartamentos.getBigDecimal("SALDO"));
				contaDep.addProperty("isOpened", false);

				// Incrementa totais do departamento
				totalCredito = totalCredito.add(resProvisaoDepartamentos.getBigDecimal("CREDITO"));
				// CREDITO, DEBITO and SALDO are added without a null check, while SALDOANTERIOR,
				// which the LEFT JOIN may leave null, is taken through
				// BigDecimalUtil.getValueOrZero.
				totalDebito = totalDebito.add(resProvisaoDepartamentos.getBigDecimal("DEBITO"));
				totalSaldoAtual = totalSaldoAtual.add(resProvisaoDepartamentos.getBigDecimal("SALDO"));
				totalSaldoAnterior = totalSaldoAnterior
						.add(BigDecimalUtil.getValueOrZero(resProvisaoDepartamentos.getBigDecimal("SALDOANTERIOR")));

				contasDep.add(contaDep);
			}

			// After the loop the last open department still has to be flushed; when the query
			// returned no rows, this appends one object with zero totals and no CONTAS.
			resultJson.addProperty("SALDOANTERIOR", totalSaldoAnterior);
			resultJson.addProperty("CREDITO", totalCredito);
			resultJson.addProperty("DEBITO", totalDebito);
			resultJson.addProperty("SALDO", totalSaldoAtual);

			if (contasDep != null)
				resultJson.add("CONTAS", contasDep);

			resultProvisaoDepartamentos.add(resultJson);

			// The per-account view ignores departments and the VINCULO and dismissal filters, so
			// its totals can differ from the sum of the department view; it also reports plain
			// SUM(CREDITO) and SUM(DEBITO) rather than the derived figures above.
			queProvisaoContas = new NativeSql(jdbc);

			queProvisaoContas.appendSql("SELECT ");
			queProvisaoContas.appendSql("SAL.CODCTACTB, ");
			queProvisaoContas.appendSql("PLA.DESCRCTA, ");
			queProvisaoContas.appendSql("SUM(SAL.CREDITO) AS CREDITO, ");
			queProvisaoContas.appendSql("SUM(SAL.DEBITO) AS DEBITO, ");
			queProvisaoContas.appendSql("SUM(SAL.SALDO) AS SALDO ");
			queProvisaoContas.appendSql("FROM TFPSAL SAL ");
			queProvisaoContas.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			queProvisaoContas
					.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND TIPPROVISAO = :TIPPROVISAO ");
			queProvisaoContas.appendSql("GROUP BY SAL.CODCTACTB, PLA.DESCRCTA");
			queProvisaoContas.setNamedParameter("CODEMP", codEmp);
			queProvisaoContas.setNamedParameter("REFERENCIA", dataRef);
			queProvisaoContas.setNamedParameter("TIPPROVISAO", tipProvisao);

			resProvisaoContas = queProvisaoContas.executeQuery();

			while (resProvisaoContas.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODCTACTB", resProvisaoContas.getString("CODCTACTB"));
				resultJson.addProperty("DESCRCTA", resProvisaoContas.getString("DESCRCTA"));
				resultJson.addProperty("CREDITO", resProvisaoContas.getBigDecimal("CREDITO"));
				resultJson.addProperty("DEBITO", resProvisaoContas.getBigDecimal("DEBITO"));
				resultJson.addProperty("SALDO", resProvisaoContas.getBigDecimal("SALDO"));
				resultProvisaoContas.add(resultJson);
			}

			detalhesProvisao = FolhaReturnObject.createSuccessReturnObject();
			detalhesProvisao.add("detalhesProvisaoDepartamentos", resultProvisaoDepartamentos);
			detalhesProvisao.add("detalhesProvisaoContas", resultProvisaoContas);

		} catch (Exception e) {
			detalhesProvisao = FolhaReturnObject.createExceptionReturnObject(
					"Não foi possível carregar os detalhes da provisão.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(detalhesProvisao);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

			// Both statements are released before either result set is closed.
			if (queProvisaoDepartamentos != null) {
				NativeSql.releaseResources(queProvisaoDepartamentos);
				queProvisaoDepartamentos = null;
			}

			if (queProvisaoContas != null) {
				NativeSql.releaseResources(queProvisaoContas);
				queProvisaoContas = null;
			}

			if (resProvisaoDepartamentos != null) {
				resProvisaoDepartamentos.close();
				resProvisaoDepartamentos = null;
			}

			if (resProvisaoContas != null) {
				resProvisaoContas.close();
				resProvisaoContas = null;
			}
		}
	}

	/**
	 * Lists the payroll cards of the manager screen. It may first clear stale TFPBAS statuses,
	 * runs the NUFIN and error-status repairs, then loads queFOLHAS.sql, appends a visibility
	 * filter based on the user's role and the optional filters, and runs the text through a
	 * FolhaSqlProvider built from jsonInfo; CardEmpresaGerenciador.toArray turns the rows into
	 * cards.
	 */
	public void getCalculos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject calculo = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();

			// Filtros
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String dataRef = JsonUtils.getString(requestBody, "dataRef");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			String statusFolha = JsonUtils.getString(requestBody, "statusFolha");
			// tabelateste is optional; the FPTABELASTESTE preference read below is compared by
			// identity with Boolean.TRUE, so only that instance gives S and null or any other
			// value gives N.
			String teste = JsonUtils.getString(requestBody, "tabelateste");

			// Preferência
			String parametroTeste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N";

			// validaMovFinanceiraTFPBAS runs only when company, reference and type were all sent;
			// it clears STATUS on matching TFPBAS rows without NUFIN whose status is neither 1 nor
			// 6.
			if (codEmp != null && dataRef != null && tipoFolha != null)
				validaMovFinanceiraTFPBAS(jdbc, codEmp, dataRef, tipoFolha);

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// The provider is configured from jsonInfo and the database kind, and every named
			// parameter below is registered on the provider rather than on a NativeSql, which
			// getNativeSql produces at the end.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			// Both repairs change TFPBAS and TFPBSU before the listing query runs, so the cards
			// show the corrected statuses; checkForErrorStatus clears status 4 wherever LOGFOLHA
			// holds no entry for the payroll.
			checkForDeletedNUFIN(jdbc);
			checkForErrorStatus(jdbc, dataRef);

			String sqlFile = NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFOLHAS.sql");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(sqlFile);

			// Three visibility cases: a DP user who is not a consultant and not user 0 sees only
			// companies linked through TFPPGE to their TFPUSUGRU groups; a consultant other than
			// user 0 sees every company; anyone else, user 0 included, gets WHERE 1=0 and
			// therefore no cards.
			if (!ProcessoManager.isConsultor() && ProcessoManager.isDP(jdbc)
					&& !AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO)) {
				stringBuilder.append(
						" WHERE TOTAL.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");
			} else if (!AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO)
					&& ProcessoManager.isConsultor()) {
				stringBuilder.append(" WHERE 1=1 ");
			} else {
				stringBuilder.append(" WHERE 1=0 ");
			}

			// Each branch above ends with a WHERE clause, so every later condition can start with
			// AND.
			stringBuilder.append(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("TOTAL.TIPFOLHA"));
			// Cards with no payrolls, no errors and no warnings are dropped.
			stringBuilder.append(" AND ( NUMFOLHAS > 0 OR NUMERROS > 0 OR NUMAVISOS > 0 ) ");

			if (codEmp != null && !codEmp.isEmpty()) {
				stringBuilder.append(" AND CODEMP = :CODEMP");
				sqlProvider.setNamedParameter("CODEMP", codEmp);
			}

			if (dataRef != null && !dataRef.isEmpty()) {
				stringBuilder.append(" AND ");
				stringBuilder.append("REFERENCIA = :REFERENCIA");
				sqlProvider.setNamedParameter("REFERENCIA", dataRef);
			}

			if (tipoFolha != null && !tipoFolha.isEmpty() && !tipoFolha.equals("ALL")) {
				stringBuilder.append(" AND ");

				// FALL is a grouped value covering the vacation types F, 1 and 2; TIPFOLHA is
				// still bound in that case, though the text holds no placeholder for it.
				if (tipoFolha.equals("FALL")) {
					stringBuilder.append("TIPFOLHA IN ('F','1','2')");
				} else {
					stringBuilder.append("TIPFOLHA = :TIPFOLHA");
				}

				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			}

			if (statusFolha != null && !statusFolha.isEmpty()) {
				// P keeps cards not yet closed, NUMFECHADAS = 0, whatever their error and warning
				// counts, plus any card with a reopened payroll; A keeps scheduled cards with none
				// closed, and F keeps closed cards with none reopened. Any other status adds no
				// condition.
				if (statusFolha.equals("P")) {
					stringBuilder.append(" AND ");
					stringBuilder.append(
							"(((NUMERROS > 0 OR NUMAVISOS > 0) AND NUMFECHADAS = 0) OR ((NUMERROS = 0 AND NUMAVISOS = 0) AND NUMFECHADAS = 0) OR (NUMREABERTAS > 0))");
				} else if (statusFolha.equals("A")) {
					stringBuilder.append(" AND ");
					stringBuilder.append("NUMAGENDADAS > 0 AND NUMFECHADAS = 0");
				} else if (statusFolha.equals("F")) {
					stringBuilder.append(" AND ");
					stringBuilder.append("NUMFECHADAS > 0 AND NUMREABERTAS = 0");
				}
			}

			// The TESTE filter applies when test tables are off, binding N, or when the request
			// sends tabelateste, binding that value; with test tables on and no flag, cards of
			// both kinds are listed.
			if ("N".equals(parametroTeste) || teste != null) {
				stringBuilder.append(" AND ");
				stringBuilder.append("TESTE = :TESTE");
				sqlProvider.setNamedParameter("TESTE", teste != null ? teste : parametroTeste);
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql = sqlProvider.getNativeSql(jdbc);

			// The TABELATESTE marker in the resource becomes a condition on S only when test
			// tables are on and the request asks for S; every other combination selects rows
			// marked N.
			if ("S".equals(parametroTeste) && "S".equals(teste))
				sql.replaceSQLComment("TABELATESTE", "AND TABELATESTE = 'S'");
			else
				sql.replaceSQLComment("TABELATESTE", "AND TABELATESTE = 'N'");

			res = sql.executeQuery();

			result = CardEmpresaGerenciador.toArray(res);

			calculo = FolhaReturnObject.createSuccessReturnObject("returnCalculo", result, sqlProvider);
		} catch (Exception e) {
			calculo = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os cálculos.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(calculo);
			// DBUtils.closeConnections releases the result set, statement, JDBC session and Jape
			// session in one call.
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Clears STATUS 4 on every TFPBAS row, across all companies and references, that has no
	 * LOGFOLHA entry for its company, employee, reference and payroll type. Failures are printed
	 * and swallowed so the caller carries on.
	 */
	private void checkForErrorStatus(JdbcWrapper jdbc, String referencia) {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPBAS SET STATUS = NULL WHERE STATUS = 4 AND CODFUNC NOT IN (SELECT CODFUNC FROM LOGFOLHA WHERE CODEMP=TFPBAS.CODEMP AND CODFUNC=TFPBAS.CODFUNC AND REFERENCIA=TFPBAS.REFERENCIA AND TIPFOLHA=TFPBAS.TIPFOLHA)");
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns every TSIBCO bank ordered by code, with the code as data and the text code - name as
	 * value, for a selection list.
	 */
	public void getBancos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject bancos = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT NOMEBCO, CODBCO FROM TSIBCO ORDER BY CODBCO");

			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("data", rs.getString("CODBCO"));
				resultJson.addProperty("value", rs.getString("CODBCO") + " - " + rs.getString("NOMEBCO"));
				result.add(resultJson);
			}

			bancos = FolhaReturnObject.createSuccessReturnObject("bancos", result);
		} catch (Exception e) {
			bancos = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar a lista de bancos.", e);

			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(bancos);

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
	
	/**
	 * Lists the employees of one payroll with their totals. It turns each optional multi-value
	 * filter into numbered placeholders, picks the SQL resource by payroll kind, replaces its --
	 * markers with the conditions that apply, and for each row adds provento and desconto totals
	 * from one ProventosDescontosGerenciador built up front.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionarios = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			StringBuilder strBuilder = new StringBuilder();
			List<String> codDepValues = new ArrayList<String>();
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			JsonArray departamentos = JsonUtils.getJsonArray(requestBody, "departamentos");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			String teste = JsonUtils.getString(requestBody, "tabelateste");
			BigDecimal codDepto = JsonUtils.getBigDecimal(requestBody, "codDep");
			BigDecimal seqFol = JsonUtils.getBigDecimal(requestBody, "seqFol");
			JsonArray vinculo = JsonUtils.getJsonArray(requestBody, "vinculo");
			boolean query = Boolean.parseBoolean(JsonUtils.getString(requestBody, "query"));
			String vinculos = "";

			// Without a test flag the definitive tables are read and the totals manager is built
			// for non-test data.
			if (teste == null)
				teste = "N";

			boolean isResumoFolhaPopUp = false;
			// Each department becomes its own named parameter, so two departments give the text
			// :DEPTORESUMO0,:DEPTORESUMO1 with their coddep values bound by the same index; a
			// non-empty list also marks the request as coming from the summary pop-up.
			if (departamentos != null && departamentos.size() > 0) {
				isResumoFolhaPopUp = true;

				for (JsonElement el : departamentos) {
					JsonObject departamento = (JsonObject) el;

					if (!"".equals(strBuilder.toString().trim())) {
						strBuilder.append(",");
					}

					strBuilder.append(":DEPTORESUMO").append(codDepValues.size());
					codDepValues.add(JsonUtils.getString(departamento, "coddep"));
				}
			}

			String codDeps = strBuilder.toString();

			// A value longer than one character is a label and is turned into its code, for
			// example Mensal into N; a label the map does not hold becomes null.
			if (tipoFolha.length() > 1) {
				tipoFolha = mapTipoFolhas.get(tipoFolha);
			}

			// Supplementary payrolls are M and T and intermittent ones I; both kinds read the
			// supplementary SQL resource and key their totals by sequence.
			boolean isSuplementar = ("M".equals(tipoFolha) || "Suplementar".equals(tipoFolha) || "T".equals(tipoFolha)
					|| "Autonomo".equals(tipoFolha));
			boolean isIntermitente = "I".equals(tipoFolha) || "Intermitente".equals(tipoFolha);

			// Each bond value gets a placeholder, so three values give
			// :VINCULO0,:VINCULO1,:VINCULO2; the values themselves are bound later, after the
			// marker has been replaced.
			if (vinculo != null && vinculo.size() > 0) {
				vinculo = JsonUtils.getJsonArray(requestBody, "vinculo");

				for (int i = 0; i < vinculo.size(); i++) {
					vinculos += ":VINCULO" + i;

					if (i != vinculo.size() - 1)
						vinculos += ",";
				}

				if (!"".equals(vinculos)) {
					vinculos = vinculos.replaceAll("\"", "");
				}
			}

			JsonArray banco = null;
			String bancos = "";
			// Bank codes follow the same numbered-placeholder scheme, :BANCO0, :BANCO1 and so on.
			if (JsonUtils.getJsonArray(requestBody, "banco") != null
					&& JsonUtils.getJsonArray(requestBody, "banco").size() > 0) {
				banco = JsonUtils.getJsonArray(requestBody, "banco");

				for (int i = 0; i < banco.size(); i++) {
					bancos += ":BANCO" + i;

					if (i != banco.size() - 1)
						bancos += ",";
				}

				if (!"".equals(bancos)) {
					bancos = bancos.replaceAll("\"", "");
				}
			}

			JsonArray tipoReceb = null;
			String tipoRecebs = "";
			// Receipt types use :TIPRECEB0, :TIPRECEB1 and so on in the same way.
			if (JsonUtils.getJsonArray(requestBody, "tipoReceb") != null
					&& JsonUtils.getJsonArray(requestBody, "tipoReceb").size() > 0) {
				tipoReceb = JsonUtils.getJsonArray(requestBody, "tipoReceb");

				for (int i = 0; i < tipoReceb.size(); i++) {
					tipoRecebs += ":TIPRECEB" + i;

					if (i != tipoReceb.size() - 1)
						tipoRecebs += ",";
				}

				if (!"".equals(tipoRecebs)) {
					tipoRecebs = tipoRecebs.replaceAll("\"", "'");
				}
			}

			// The totals manager is built once for the whole payroll and queried per employee in
			// the row loop; buildData has to run before any getData call.
			boolean suplementarOuIntermitente = isSuplementar || isIntermitente;
			ProventosDescontosGerenciador pdg = new ProventosDescontosGerenciador(jdbc, codEmp, referencia, tipoFolha,
					suplementarOuIntermitente, "S".equals(teste));

			pdg.buildData();

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			String sqlStr = "";

			// The SQL resources hold "--" markers that are replaced by the filters that apply
			if (!isSuplementar && !isIntermitente) {
				// Regular payrolls read TFPBASTESTE or TFPBAS as RESUMO according to the test
				// flag, and select RECALCULA only when query is true; the row loop reads RECALCULA
				// under the same condition, so the two must change together.
				sqlStr = NativeSql.loadSQLFromResource(br.com.meldaria.pes.model.folha.BibliotecaFolha.class,
						"sql/queFolhasFuncionarios.sql");
				if ("S".equals(teste)) {
					sqlStr = sqlStr.replace("--TABELA", "FROM TFPBASTESTE RESUMO ");
				} else {
					sqlStr = sqlStr.replace("--TABELA", "FROM TFPBAS RESUMO ");
				}
				if (query)
					sqlStr = sqlStr.replace("--RECALCULA", ",RESUMO.RECALCULA");
				// Only the regular resource filters by TIPFOLHA; supplementary rows are told apart
				// by sequence and by category instead.
				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			} else {
				sqlStr = NativeSql.loadSQLFromResource(br.com.meldaria.pes.model.folha.BibliotecaFolha.class,
						"sql/queFolhaFuncionariosSuplementar.sql");
				// A sequence narrows supplementary rows to one SEQFOLHA; intermittent rows are
				// then split from other supplementary rows by CODCATEGESOCIAL 111.
				if (seqFol != null) {
					sqlStr = sqlStr.replace("--SEQUENCIA", "AND RESUMO.SEQFOLHA = :SEQFOLHA");
					sqlProvider.setNamedParameter("SEQFOLHA", seqFol);
				}
				if (isIntermitente) {
					sqlStr = sqlStr.replace("--INTERMITENTE", "AND FUNC.CODCATEGESOCIAL = 111");
				} else {
					sqlStr = sqlStr.replace("--INTERMITENTE", "AND FUNC.CODCATEGESOCIAL <> 111");
				}
			}

			// Markers are replaced only when a value exists, but CODFUNC and CODDEP are bound in
			// every case, as null when absent.
			if (codFunc != null) {
				sqlStr = sqlStr.replace("--FUNCIONARIO", "AND RESUMO.CODFUNC = :CODFUNC");
			}
			sqlProvider.setNamedParameter("CODFUNC", codFunc);

			// The pop-up department list and the single codDep filter are independent, so a
			// request with both adds both conditions.
			if (isResumoFolhaPopUp) {
				sqlStr = sqlStr.replace("--DEPTORESUMO", "AND FUNC.CODDEP IN (" + codDeps + ")");
				for (int i = 0; i < codDepValues.size(); i++) {
					sqlProvider.setNamedParameter("DEPTORESUMO" + i, codDepValues.get(i));
				}
			}

			if (codDepto != null) {
				sqlStr = sqlStr.replace("--DEPARTAMENTO", "AND FUNC.CODDEP = :CODDEP");
			}
			sqlProvider.setNamedParameter("CODDEP", codDepto);

			// Each element is bound as its JSON text with double quotes removed, so both 10 and
			// "10" bind as 10, and a JSON null binds null.
			if (vinculo != null && vinculo.size() > 0 && !"".equals(vinculos)) {
				sqlStr = sqlStr.replace("--VINCULO", "AND FUNC.VINCULO IN ( " + vinculos + " )");
				for (int i = 0; i < vinculo.size(); i++) {
					String valor = vinculo.get(i).isJsonNull() ? null : vinculo.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("VINCULO" + i, valor);
				}
			}

			if (banco != null && banco.size() > 0 && !"".equals(bancos)) {
				sqlStr = sqlStr.replace("--BANCOS", "AND FUNC.CODBCO IN ( " + bancos + " )");
				for (int i = 0; i < banco.size(); i++) {
					String valor = banco.get(i).isJsonNull() ? null : banco.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("BANCO" + i, valor);
				}
			}

			if (tipoReceb != null && tipoReceb.size() > 0 && !"".equals(tipoRecebs)) {
				sqlStr = sqlStr.replace("--TIPRECEB", "AND FUNC.TIPRECEB IN ( " + tipoRecebs + " )");
				for (int i = 0; i < tipoReceb.size(); i++) {
					String valor = tipoReceb.get(i).isJsonNull() ? null
							: tipoReceb.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("TIPRECEB" + i, valor);
				}
			}

			// The statement text is handed to the provider only after every marker has been
			// replaced.
			sqlProvider.setSqlStatement(sqlStr);

			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("REFERENCIA", referencia);

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("codFunc", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("diasTrab", res.getBigDecimal("DIASTRAB"));
				resultJson.addProperty("cargo", AnalyticUtils.upperCaseFirsts(res.getString("DESCRCARGO"))); 
				resultJson.addProperty("vinculo", res.getString("VINCULO"));

				// Intermittent rows always report type I, whatever TIPFOLHA holds in the row.
				if (isIntermitente) {
					resultJson.addProperty("tipoFolhaFunc", "I");
				} else {
					resultJson.addProperty("tipoFolhaFunc", res.getString("TIPFOLHA"));
				}

				Timestamp dataPgto = res.getTimestamp("DTPAGAMENTO");

				// The payment date is formatted dd/MM/yyyy, or sent as an empty string when null;
				// DTADM and DTALTER are sent as the strings the driver returns.
				resultJson.addProperty("dtPagamento",
						(dataPgto != null ? new SimpleDateFormat("dd/MM/yyyy").format(dataPgto)
								: ""));

				resultJson.addProperty("dtAdm", res.getString("DTADM"));
				resultJson.addProperty("salBase", res.getBigDecimal("SALBASE"));
				resultJson.addProperty("salBruto", res.getBigDecimal("SALBRUTO"));
				resultJson.addProperty("salLiq", res.getBigDecimal("SALLIQ"));
				resultJson.addProperty("email", res.getString("EMAIL"));
				resultJson.addProperty("status", res.getBigDecimal("STATUS"));

				resultJson.addProperty("digitado", res.getString("DIGITADO"));

				resultJson.addProperty("dtalter", res.getString("DTALTER"));

				resultJson.addProperty("nomeUsu", res.getString("NOMEUSU"));

				resultJson.addProperty("avisosArquivados", res.getString("AVISOARQUIVADO"));

				if (query) {
					resultJson.addProperty("recalcula", res.getString("RECALCULA"));
				}

				// validado is a JSON boolean, true only for VALIDADO = 'S'.
				resultJson.addProperty("validado", ("S".equals(res.getString("VALIDADO"))));

				BigDecimal proventos = BigDecimal.ZERO;
				BigDecimal descontos = BigDecimal.ZERO;

				BigDecimal func = res.getBigDecimal("CODFUNC");

				// Regular payrolls key totals by employee and report seqFolha -1; supplementary
				// and intermittent payrolls key them by employee and SEQFOLHA, since one employee
				// can have several sequences in a reference.
				if (!isSuplementar && !isIntermitente) {
					proventos = pdg.getData(func, "P");
					descontos = pdg.getData(func, "D");
					resultJson.addProperty("seqFolha", -1);
				} else {
					BigDecimal seqFolha = res.getBigDecimal("SEQFOLHA");
					proventos = pdg.getData(func, seqFolha, "P");
					descontos = pdg.getData(func, seqFolha, "D");
					resultJson.addProperty("seqFolha", res.getInt("SEQFOLHA"));
				}

				resultJson.addProperty("provento", proventos);
				resultJson.addProperty("desconto", descontos);

				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(funcionarios);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Builds the payroll summary for one company and reference. The supplementary path reads two
	 * SQL resources that return pre-aggregated base and event totals; the regular path aggregates
	 * TFPBAS and TFPFOL rows in Java, can prorate them by service partner and also builds PIS
	 * figures. Both paths then add a GPS section and an FGTS section with the FGTS fine, and a
	 * failure outside the GPS and FGTS blocks replaces the whole response with an error object.
	 */
	public void getResumoFolha(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlBas = null;
		NativeSql sqlFol = null;
		NativeSql sqlBsu = null;
		NativeSql sqlFsu = null;
		ResultSet resultBas = null;
		ResultSet resultFol = null;
		ResultSet resultBsu = null;
		ResultSet resultFsu = null;

		// PROVENTOS, DESCONTOS and BASE are the event type values compared with TIPOEVENTO or
		// TIPEVENTO; BASE_CALCULO and VALOR_A_PAGAR are the IDENTIFICACAO values that produce
		// totalizer entries.
		final int PROVENTOS = 1;

		final int DESCONTOS = -1;

		final int BASE = 0;

		final int BASE_CALCULO = 20;

		final int VALOR_A_PAGAR = 114;

		JsonObject tfpfol = new JsonObject();
		JsonObject resumoTotalFolha = new JsonObject();

		SimpleDateFormat sdfHH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonArray resBas = new JsonArray();
			JsonArray resFolProv = new JsonArray();
			JsonArray resFolDesc = new JsonArray();
			JsonArray resFolBase = new JsonArray();
			JsonArray resFolDem = new JsonArray();
			JsonArray totalizadores = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			boolean isSuplementar = false;
			boolean isIntermitente = false;
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
			// agrupaPor 2 groups the GPS by department, 3 by service partner with every employee
			// prorated by partner days, and any other value by company.
			int agrupaPor = JsonUtils.getInt(requestBody, "agrupaPor");
			BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			JsonArray departamentos = new JsonArray();
			JsonArray tomadores = new JsonArray();
			// An empty string means no employee filter; otherwise it is a comma list of CODFUNC
			// values already checked against the filter fields of the request.
			String codFuncs = this.filtraFuncsResumo(funcs, requestBody, codEmp, referencia);
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				JsonObject dptoObj = new JsonObject();
				dptoObj.addProperty("CODDEP", codDepto);
				departamentos.add(dptoObj);
			}
			BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");
			if (codParc != null) {
				JsonObject tomadorObj = new JsonObject();
				tomadorObj.addProperty("CODPARC", codParc);
				tomadores.add(tomadorObj);
			}
			String tiposFolhaString = "";
			ArrayList<String> tiposFolha = new ArrayList<String>();
			// tipoFolha may be an array of codes or a single label. The array path doubles quotes
			// and joins the codes into tiposFolhaString, so [N, D] gives 'N','D'; the single path
			// maps the label to its code, so Mensal gives 'N'.
			if (requestBody.get("tipoFolha").isJsonArray()) {
				Iterator<JsonElement> iterator = requestBody.get("tipoFolha").getAsJsonArray().iterator();
				boolean first = true;
				while (iterator.hasNext()) {
					String tipFol = iterator.next().getAsString();
					if (!first)
						tiposFolhaString += ",";
					tiposFolhaString += "'" + tipFol.replace("'", "''") + "'";
					tiposFolha.add(tipFol);
					first = false;
				}
			} else {
				tiposFolha.add(GerenciadorFolhaSPBean.mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha")));
				tiposFolhaString = "'" + mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha")) + "'";
				// Only a single Suplementar or Intermitente label selects the supplementary path;
				// an array of codes always takes the regular path.
				if (JsonUtils.getString(requestBody, "tipoFolha").equals("Suplementar")
						|| JsonUtils.getString(requestBody, "tipoFolha").equals("Intermitente")) {
					isSuplementar = true;
					isIntermitente = JsonUtils.getString(requestBody, "tipoFolha").equals("Intermitente") ? true : false;
				}
			}
			if (isSuplementar) {
				// The supplementary resources hold comment markers that are replaced only for the
				// filters actually sent; each filter both fills its marker and binds its
				// parameter.
				sqlBsu = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queResumoFolhaSuplementar.sql");
				sqlBsu.setNamedParameter("CODEMP", codEmp);
				sqlBsu.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlBsu.replaceSQLComment("DEPARTAMENTO", " AND CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
					sqlBsu.setNamedParameter("CODDEP", codDepto);
				}
				if (codFuncs.length() > 0) {
					sqlBsu.replaceSQLComment("FUNCIONARIOS", this.buildCodFuncsCondition(codFuncs, null));
				}
				if (seqFolha != null) {
					sqlBsu.replaceSQLComment("SEQFOLHA", " AND SEQFOLHA = :SEQFOLHA ");
					sqlBsu.setNamedParameter("SEQFOLHA", seqFolha);
				}
				sqlFsu = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queResumoFolhaSuplementarEvts.sql");
				sqlFsu.setNamedParameter("CODEMP", codEmp);
				sqlFsu.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(" AND R.CODFUNC IN (");
					// An employee belongs to the department through TFPFUN.CODDEP only when no
					// TFPHFU history row exists for the reference; when one exists, the history
					// row's CODDEP decides. UNION ALL joins the two sets.
					builder.append("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					builder.append("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
					sqlFsu.replaceSQLComment("DEPARTAMENTO", builder.toString());
					sqlFsu.setNamedParameter("CODDEP", codDepto);
				}
				if (codFuncs.length() > 0) {
					sqlFsu.replaceSQLComment("FUNCIONARIOS", this.buildCodFuncsCondition(codFuncs, "R"));
				}
				if (seqFolha != null) {
					sqlFsu.replaceSQLComment("SEQFOLHA", " AND R.SEQFOLHA = :SEQFOLHA ");
					sqlFsu.setNamedParameter("SEQFOLHA", seqFolha);
				}
				if (isIntermitente) {
					// Intermittent rows are told apart by a non-null CODCONV, in the base query
					// directly and in the event query through TFPBSU.
					sqlBsu.replaceSQLComment("INTERMITENTE", "AND CODCONV IS NOT NULL");
					sqlFsu.replaceSQLComment("INTERMITENTE", "AND R.CODFUNC IN(SELECT CODFUNC FROM TFPBSU WHERE CODCONV IS NOT NULL AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA)");
				}
				resultBsu = sqlBsu.executeQuery();
				resultFsu = sqlFsu.executeQuery();
				// The base resource gives one totals row; descontos is gross minus net, so 5000
				// gross and 4100 net give 900.
				if (resultBsu.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("totalFunc", resultBsu.getDouble("TOTALFUNCIONARIOS"));
					resultJson.addProperty("diasTrab", resultBsu.getString("DIASTRABALHADOS"));
					resultJson.addProperty("totalBase", resultBsu.getBigDecimal("TOTALSALBASE"));
					resultJson.addProperty("totalBruto", resultBsu.getBigDecimal("TOTALSALBRUTO"));
					resultJson.addProperty("totalLiq", resultBsu.getBigDecimal("TOTALSALLIQ"));
					resultJson.addProperty("descontos", resultBsu.getBigDecimal("TOTALSALBRUTO").subtract(resultBsu.getBigDecimal("TOTALSALLIQ")));
					resBas.add(resultJson);
				}
				JsonObject resultJson;
				while (resultFsu.next()) {
					resultJson = new JsonObject();
					resultJson.addProperty("CODEVENTO", resultFsu.getInt("CODEVENTO"));
					resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFsu.getString("DESCRICAOEVENTO")));
					resultJson.addProperty("TOTALINDICE", resultFsu.getBigDecimal("TOTALINDICE"));
					resultJson.addProperty("UNIDADE", resultFsu.getString("UNIDADE"));
					resultJson.addProperty("TOTALEVENTO", resultFsu.getBigDecimal("TOTALEVENTO"));
					resultJson.addProperty("IMPHOLLERIT", resultFsu.getString("IMPHOLLERIT"));
					// Each event lands in at most one list: BASELIQUIDO S sends proventos and
					// descontos to their lists, base events with BASELIQUIDO N and ACUMULADOR S go
					// to bases, and the remaining N rows go to demonstrativos tagged Provento,
					// Desconto or Base. A row matching none of these is not listed.
					if (resultFsu.getInt("TIPOEVENTO") == PROVENTOS && resultFsu.getString("BASELIQUIDO").equals("S")) {
						resFolProv.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == DESCONTOS && resultFsu.getString("BASELIQUIDO").equals("S")) {
						resFolDesc.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == BASE && resultFsu.getString("BASELIQUIDO").equals("N") && resultFsu.getString("ACUMULADOR").equals("S")) {
						resFolBase.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == PROVENTOS && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Provento");
						resFolDem.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == DESCONTOS && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Desconto");
						resFolDem.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == BASE && resultFsu.getString("ACUMULADOR").equals("N") && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Base");
						resFolDem.add(resultJson);
					}
					// A row whose IDENTIFICACAO is BASE_CALCULO or VALOR_A_PAGAR also yields a
					// separate totalizer object, with PERCPISFOLHA only when the company is a
					// contributor.
					int identificacao = resultFsu.getInt("IDENTIFICACAO");
					if (identificacao == BASE_CALCULO || identificacao == VALOR_A_PAGAR) {
						resultJson = new JsonObject();
						String ehEmpresaContrib = resultFsu.getString("ISEMPRESACONTRIBUINTE");
						if (ehEmpresaContrib != null && "S".equalsIgnoreCase(ehEmpresaContrib)) {
							resultJson.addProperty("PERCPISFOLHA", resultFsu.getFloat("PERCPISFOLHA"));
						}
						resultJson.addProperty("IDENTIFICACAO", identificacao);
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFsu.getString("DESCRICAOEVENTO")));
						switch (identificacao) {
						case BASE_CALCULO:
							resultJson.addProperty("BASECALCULO", resultFsu.getBigDecimal("BASECALCULO"));
							break;
						case VALOR_A_PAGAR:
							resultJson.addProperty("VALORAPAGAR", resultFsu.getBigDecimal("VALORAPAGAR"));
							break;
						}
						totalizadores.add(resultJson);
					}
				}
				tfpfol.add("proventos", resFolProv);
				tfpfol.add("descontos", resFolDesc);
				tfpfol.add("bases", resFolBase);
				tfpfol.add("demonstrativos", resFolDem);
				tfpfol.add("totalizadores", totalizadores);
				resumoTotalFolha = FolhaReturnObject.createSuccessReturnObject();
				resumoTotalFolha.add("tfpbas", resBas);
				resumoTotalFolha.add("tfpfol", tfpfol);
			} else {
				// The TFPBAS and TFPFOL statements are built side by side so both get the same
				// payroll type list and the same department and employee filters.
				Iterator<String> tipoFolhaIterator = tiposFolha.iterator();
				sqlBas = new NativeSql(jdbc);
				sqlFol = new NativeSql(jdbc);
				sqlBas.appendSql("SELECT  BAS.REFERENCIA, BAS.CODEMP, BAS.CODFUNC, BAS.DIASTRAB, BAS.SALBASE, BAS.SALBRUTO, BAS.SALLIQ, BAS.TIPFOLHA FROM TFPBAS");
				sqlBas.appendSql(" BAS WHERE BAS.CODEMP = :CODEMP AND BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA IN (");
				// VLREVENTO is multiplied by 0.2 for events with IDENTIFICACAO 19 when the
				// employee's CODADMFGTSII, taken from TFPHFU first and TFPFUN otherwise, is 15 or
				// 23; every other row keeps factor 1.0.
				sqlFol.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.CODEVENTO, EVE.DESCREVENTO, FOL.INDICE, (FOL.VLREVENTO * (CASE WHEN nullvalue(HFU.CODADMFGTSII, FUN.CODADMFGTSII) IN ('15','23') AND EVE.IDENTIFICACAO IN (19) THEN 0.2 ELSE 1.0 END)) AS VLREVENTO, EVE.BASELIQUIDO, EVE.ACUMULADOR, ");
				sqlFol.appendSql("EVE.IMPHOLLERIT, EVE.TIPEVENTO,	EVE.UNIDADE, ");
				// BASECALCULO and VALORAPAGAR carry the event value only for identifications 20
				// and 114 of a contributor company, and 0 otherwise.
				sqlFol.appendSql("(CASE WHEN EVE.IDENTIFICACAO = 20 AND FIS.ISEMPRESACONTRIBUINTE = 'S' THEN FOL.VLREVENTO ELSE 0 END) AS BASECALCULO, ");
				sqlFol.appendSql("(CASE WHEN EVE.IDENTIFICACAO = 114 AND FIS.ISEMPRESACONTRIBUINTE = 'S' THEN FOL.VLREVENTO ELSE 0 END) AS VALORAPAGAR, ");
				sqlFol.appendSql("EVE.IDENTIFICACAO, FIS.PERCPISFOLHA, FIS.ISEMPRESACONTRIBUINTE, nullvalue(HFU.CODDEP, FUN.CODDEP) AS CODDEP, TIPFOLHA ");
				sqlFol.appendSql("FROM TFPFOL FOL ");
				sqlFol.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FOL.CODEMP AND FUN.CODFUNC = FOL.CODFUNC ");
				sqlFol.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FOL.CODEMP AND HFU.CODFUNC = FOL.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
				sqlFol.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");
				// TFPFIS is joined through the company's CODREGFIS, so every event row carries the
				// same fiscal values.
				sqlFol.appendSql("INNER JOIN TFPFIS FIS ON FIS.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) ");
				sqlFol.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.REFERENCIA = :REFERENCIA ");
				sqlFol.appendSql("AND TIPFOLHA IN ( ");
				// addedOne places the comma between codes for both statements at once, which keeps
				// their IN lists identical.
				boolean addedOne = false;
				// Adiciona os tipos de folha
				while (tipoFolhaIterator.hasNext()) {
					String next = tipoFolhaIterator.next();
					// Aspas simples duplicadas para não quebrar o literal SQL
					if (next != null) {
						next = next.replace("'", "''");
					}
					if (addedOne) {
						sqlBas.appendSql(",");
						sqlFol.appendSql(",");
					}
					sqlBas.appendSql("'");
					sqlBas.appendSql(next);
					sqlBas.appendSql("'");
					sqlFol.appendSql("'");
					sqlFol.appendSql(next);
					sqlFol.appendSql("'");
					addedOne = true;
				}
				sqlBas.appendSql(")");
				if (codDepto != null) {
					sqlBas.appendSql(" AND BAS.CODFUNC IN (");
					sqlBas.appendSql("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					sqlBas.appendSql("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
				}
				if (codFuncs.length() > 0) {
					sqlBas.appendSql(this.buildCodFuncsCondition(codFuncs, "BAS"));
				}
				sqlBas.setNamedParameter("CODEMP", codEmp);
				sqlBas.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlBas.setNamedParameter("CODDEP", codDepto);
				}
				sqlFol.appendSql(")");
				if (codDepto != null) {
					sqlFol.appendSql(" AND FOL.CODFUNC IN (");
					sqlFol.appendSql("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					sqlFol.appendSql("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
				}
				if (codFuncs.length() > 0) {
					sqlFol.appendSql(this.buildCodFuncsCondition(codFuncs, "FOL"));
				}
				// The order by employee does not affect the totals, since events are merged by
				// code in a map below.
				sqlFol.appendSql("ORDER BY FOL.CODFUNC ");
				sqlFol.setNamedParameter("CODEMP", codEmp);
				sqlFol.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlFol.setNamedParameter("CODDEP", codDepto);
				}

				resultBas = sqlBas.executeQuery();
				resultFol = sqlFol.executeQuery();
				BigDecimal totalFuncionarios = BigDecimal.ZERO;
				BigDecimal totalDiasTrab = BigDecimal.ZERO;
				BigDecimal totalSalBase = BigDecimal.ZERO;
				BigDecimal totalSalBruto = BigDecimal.ZERO;
				BigDecimal totalSalLiq = BigDecimal.ZERO;
				String tipFolha = null;
				// Percentual usado para agrupamento por CodParc...
				HashMap<BigDecimal, BigDecimal> percentValues = new HashMap<>();

				// ZERARFER and ZERARESC are read once before the loop, each counting as off when
				// the parameter lookup fails.
				boolean zeramentoFerias = this.getZeramentoFeriasResumoFolha();
				boolean zeramentoRescisao = this.getZeramentoRescisaoResumoFolha();

				// Calcula as informacoes de PIS.
				GeralPisFolha pisResumo = new GeralPisFolha();

				// Each TFPBAS row counts as one employee however it is prorated, while days and
				// salaries are scaled by percent; with agrupaPor 3 an employee with 10 of 30
				// partner days contributes 0.33 of each value.
				while (resultBas.next()) {

					BigDecimal percent = BigDecimal.ONE;
					BigDecimal codFunc = resultBas.getBigDecimal("CODFUNC");

					if (agrupaPor == 3) {
						percent = this.calculaPercentualTomador(resultBas.getBigDecimal("CODEMP"), codFunc, referencia, codParc);
						// The percentage is stored by employee so the event loop below can apply
						// the same share; that loop therefore has to run after this one.
						percentValues.put(codFunc, percent);
					}

					totalFuncionarios = totalFuncionarios.add(BigDecimal.ONE);
					totalDiasTrab = totalDiasTrab.add(percent.multiply(resultBas.getBigDecimal("DIASTRAB")));
					totalSalBase = totalSalBase.add(percent.multiply(resultBas.getBigDecimal("SALBASE")));
					totalSalBruto = totalSalBruto.add(percent.multiply(resultBas.getBigDecimal("SALBRUTO")));
					tipFolha = resultBas.getString("TIPFOLHA");
					boolean adicionaNoTotalSalLiq = true;

					// Net salary of vacation rows F, 1 and 2 is left out when ZERARFER is on, and
					// of termination rows R when ZERARESC is on; gross still counts, so descontos
					// below grows by that net amount.
					if (tipFolha != null && (tipFolha.equals("F") || tipFolha.equals("1") || tipFolha.equals("2"))) {
						if (zeramentoFerias) {
							adicionaNoTotalSalLiq = false;
						}
					}

					if (tipFolha != null && tipFolha.equals("R")) {
						if (zeramentoRescisao) {
							adicionaNoTotalSalLiq = false;
						}
					}

					if (adicionaNoTotalSalLiq) {
						totalSalLiq = totalSalLiq.add(percent.multiply(resultBas.getBigDecimal("SALLIQ")));
					}

				}

				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("totalFunc", totalFuncionarios);
				resultJson.addProperty("diasTrab", totalDiasTrab);
				resultJson.addProperty("totalBase", totalSalBase);
				resultJson.addProperty("totalBruto", totalSalBruto);
				resultJson.addProperty("totalLiq", totalSalLiq);
				resultJson.addProperty("descontos", totalSalBruto.subtract(totalSalLiq));
				resBas.add(resultJson);

				// Events are merged by CODEVENTO: the first row for a code creates the JSON object
				// and places it in one list, and later rows only add to its TOTALINDICE and
				// TOTALEVENTO. Because the lists hold the same object, the running totals show up
				// in them.
				HashMap<BigDecimal, JsonObject> eventos = new HashMap<>();
				while (resultFol.next()) {
					BigDecimal codEvento = resultFol.getBigDecimal("CODEVENTO");
					BigDecimal percent = BigDecimal.ONE;

					if (agrupaPor == 3) {
						// The share comes from the base loop, so an employee's event rows reuse
						// the percentage computed for their TFPBAS row.
						percent = percentValues.get(resultFol.getBigDecimal("CODFUNC"));
					}

					if (eventos.containsKey(codEvento)) {
						resultJson = eventos.get(codEvento);
					} else {
						resultJson = new JsonObject();
						resultJson.addProperty("CODEVENTO", resultFol.getInt("CODEVENTO"));
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFol.getString("DESCREVENTO")));
						resultJson.addProperty("IMPHOLLERIT", resultFol.getString("IMPHOLLERIT"));
						resultJson.addProperty("UNIDADE", resultFol.getString("UNIDADE"));

						int tipoEvento = resultFol.getInt("TIPEVENTO");
						String baseLiq = resultFol.getString("BASELIQUIDO");
						String acumulador = resultFol.getString("ACUMULADOR");

						if (tipoEvento == PROVENTOS && "S".equals(baseLiq)) {

							resFolProv.add(resultJson);
						} else if (tipoEvento == DESCONTOS && "S".equals(baseLiq)) {

							resFolDesc.add(resultJson);
						} else if (tipoEvento == BASE && "N".equals(baseLiq) && "S".equals(acumulador)) {
							resFolBase.add(resultJson);
						} else if (tipoEvento == PROVENTOS && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Provento");

							resFolDem.add(resultJson);
						} else if (tipoEvento == DESCONTOS && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Desconto");
							resFolDem.add(resultJson);
						} else if (tipoEvento == BASE && "N".equals(acumulador) && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Base");
							resFolDem.add(resultJson);
						}
						eventos.put(codEvento, resultJson);
					}

					// Running totals start at zero on the first row; for example rows with INDICE
					// 10 and VLREVENTO 500, then 5 and 250, give TOTALINDICE 15 and TOTALEVENTO
					// 750 at percent 1.
					BigDecimal totalIndice = JsonUtils.getBigDecimal(resultJson, "TOTALINDICE");

					if (totalIndice == null) {
						totalIndice = BigDecimal.ZERO;
					}

					BigDecimal totalEvento = JsonUtils.getBigDecimal(resultJson, "TOTALEVENTO");

					if (totalEvento == null) {
						totalEvento = BigDecimal.ZERO;
					}

					resultJson.addProperty("TOTALINDICE", totalIndice.add(resultFol.getBigDecimal("INDICE").multiply(percent)));
					resultJson.addProperty("TOTALEVENTO", totalEvento.add(resultFol.getBigDecimal("VLREVENTO").multiply(percent)));

					int identificacao = resultFol.getInt("IDENTIFICACAO");

					// Each base or amount-to-pay row is also recorded in the PIS tree by company,
					// department and employee, together with its payroll type. The totalizer
					// object is new for every row, so its BASECALCULO or VALORAPAGAR starts from
					// zero and the array gets one entry per event row.
					if (identificacao == BASE_CALCULO || identificacao == VALOR_A_PAGAR) {

						BigDecimal empresa = resultFol.getBigDecimal("CODEMP");
						EmpPisFolha emp = pisResumo.getEmpresa(empresa);
						DepPisFolha dep = emp.getDep(resultFol.getBigDecimal("CODDEP"));
						FuncPisFolha func = dep.getFunc(resultFol.getBigDecimal("CODFUNC"));
						func.setCodParc(codParc);

						resultJson = new JsonObject();
						String ehEmpresaContrib = resultFol.getString("ISEMPRESACONTRIBUINTE");
						if (ehEmpresaContrib != null && "S".equalsIgnoreCase(ehEmpresaContrib)) {
							resultJson.addProperty("PERCPISFOLHA", resultFol.getFloat("PERCPISFOLHA"));
							// Aliquota fica no nível de empregado.
							func.setAliquota(resultFol.getBigDecimal("PERCPISFOLHA"));
						}
						resultJson.addProperty("IDENTIFICACAO", identificacao);
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFol.getString("DESCREVENTO")));

						switch (identificacao) {
							case BASE_CALCULO:
								BigDecimal totalBaseCalculo = JsonUtils.getBigDecimal(resultJson, "BASECALCULO");

								if (totalBaseCalculo == null) {
									totalBaseCalculo = BigDecimal.ZERO;
								}

								BigDecimal base = resultFol.getBigDecimal("BASECALCULO").multiply(percent);
								func.add(resultFol.getString("TIPFOLHA"), base, BigDecimal.ZERO);
								resultJson.addProperty("BASECALCULO", totalBaseCalculo.add(base));
								break;
							case VALOR_A_PAGAR:
								BigDecimal totalValorPagar = JsonUtils.getBigDecimal(resultJson, "VALORAPAGAR");
								
								if (totalValorPagar == null) {
									totalValorPagar = BigDecimal.ZERO;
								}

								BigDecimal valor = resultFol.getBigDecimal("VALORAPAGAR").multiply(percent);
								func.add(resultFol.getString("TIPFOLHA"), BigDecimal.ZERO, valor);
								resultJson.addProperty("VALORAPAGAR", totalValorPagar.add(valor));
								break;
						}
						totalizadores.add(resultJson);

						// The employee is added to its department, the department to its company
						// and the company to the tree only after the amounts are set.
						dep.add(func);
						emp.add(dep);
						pisResumo.add(emp);
					}
				}
				tfpfol.add("proventos", resFolProv);
				tfpfol.add("descontos", resFolDesc);
				tfpfol.add("bases", resFolBase);
				tfpfol.add("demonstrativos", resFolDem);
				tfpfol.add("totalizadores", totalizadores);
				tfpfol.add("pisFolha",  pisResumo.toJson() );

				resumoTotalFolha = FolhaReturnObject.createSuccessReturnObject();
				resumoTotalFolha.add("tfpbas", resBas);
				resumoTotalFolha.add("tfpfol", tfpfol);
				// FPTRUNCINDEVE defaults to 2 when unset or empty and is sent to the client as an
				// int; a non-numeric value makes parseInt throw and the whole summary fail.
				String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE", true);
				if (truncIndEve == null || "".equals(truncIndEve)) {
					truncIndEve = "2";
				}
				final int fpTruncIndEve = Integer.parseInt(truncIndEve);

				resumoTotalFolha.addProperty("fpTruncIndEve", fpTruncIndEve);
			}

			/* GPS */
			JsonArray gpsResumo = new JsonArray();
			// GPS failures are printed and swallowed, leaving gpsResumo empty, so the rest of the
			// summary is still returned.
			try {
				// getConfigurations(0, 7) must hold a gps object and a fields array; without a gps
				// object the GPS section is skipped.
				JsonObject config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 7);
				if (config != null) {
					JsonObject gpsparams = JsonUtils.getJsonObject(config, "gps");
					if (gpsparams != null) {
						int grau = 0;
						JsonArray empresas = new JsonArray();
						JsonObject emp = new JsonObject();
						emp.addProperty("CODEMP", codEmp);
						empresas.add(emp);
						gpsparams.add("empresas", empresas);
						// Department grouping passes the department list and sets depGrau and grau
						// to 1; partner grouping passes the partner list; company grouping passes
						// neither.
						if (agrupaPor == 2) {
							gpsparams.add("departamentos", departamentos);
							grau = 1;
							gpsparams.addProperty("depGrau", 1);
						} else if (agrupaPor == 3) {
							gpsparams.add("tomadores", tomadores);
						}
						// The employee filter is sent as the same comma list used by the other
						// queries.
						if (funcs != null) {
							JsonObject funcsGPS = new JsonObject();
							funcsGPS.addProperty("CODEMP", codEmp);
							funcsGPS.addProperty("CODFUNCS", codFuncs);
							gpsparams.add("funcsGPS", funcsGPS);
						}
						GuiaParams params = GuiaParams.fromJson(gpsparams);
						params.sobreReceitaBruta = false;
						ProcessadorGuiaGPS gps = null;
						try {
							gps = new ProcessadorGuiaGPS();
							params.usaCompensacao = false;
							params.usaRetencao = true;
							params.inssRetido = false;
							// comNormal is true only when all nine types A, N, D, R, C, F, 1, 2
							// and L were requested, and decTerc only when D was requested without
							// that full set.
							params.comNormal = tiposFolha.contains("A") && tiposFolha.contains("N") && tiposFolha.contains("D") && tiposFolha.contains("R") && tiposFolha.contains("C") && tiposFolha.contains("F") && tiposFolha.contains("1") && tiposFolha.contains("2") && tiposFolha.contains("L");
							params.decTerc = tiposFolha.contains("D") && !params.comNormal;
							params.tipFolhaResumo = tiposFolhaString;
							params.dataRef = referencia;
							// The guide is grouped by D for department, T for partner and E for
							// company, and never by head office.
							params.groupGuiaBy = agrupaPor == 2 ? "D" : (agrupaPor == 3 ? "T" : "E");
							params.groupByMatriz = false;
							gps.setParams(params);
							gps.buildFields(config.getAsJsonArray("fields"), gpsparams.getAsJsonObject("info"));
							// processa runs with the grade chosen above; release is called in the
							// inner finally whether or not processing succeeded.
							gpsResumo = gps.processa(grau, true);
						} finally {
							if (gps != null) {
								gps.release();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* GPS */

			/* FGTS */
			JsonObject dadosFGTS = new JsonObject();
			try {
				// FGTS timings go to standard output; new BigDecimal(codEmp) requires a numeric
				// company code, and any failure leaves dadosFGTS as an empty object.
				Timestamp start = TimeUtils.getNow();
				System.out.println("[FGTS] Processing ... " + sdfHH.format(start));
				dadosFGTS = this.getDadosFGTS(jdbc, new BigDecimal(codEmp), referencia, false, isSuplementar, tiposFolha, codDepto, codFuncs);
				Timestamp end = TimeUtils.getNow();
				System.out.println("[FGTS] Done! " + sdfHH.format(end));
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* FGTS */

			resumoTotalFolha.add("gpsResumo", gpsResumo);

			if (dadosFGTS != null) {
				resumoTotalFolha.add("dadosFGTS", JsonUtils.getJsonElement(dadosFGTS, "FGTS"));
				resumoTotalFolha.add("dadosGRRF", JsonUtils.getJsonElement(dadosFGTS, "GRRF"));
				// The FGTS fine is computed outside the inner try blocks, so an exception there
				// turns the whole response into the error object.
				resumoTotalFolha.addProperty("multaFGTS", this.getMultaFGTS(new BigDecimal(codEmp), referencia, tiposFolha, codFuncs, codDepto, codParc));
			}
		} catch (Exception e) {
			resumoTotalFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o resumo da folha.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// The return in the catch still runs the finally block, which sends the error object
			// and releases every statement.
			return;
		} finally {
			ctx.setJsonResponse(resumoTotalFolha);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			if (sqlBas != null) {
				NativeSql.releaseResources(sqlBas);
				sqlBas = null;
			}
			if (sqlFol != null) {
				NativeSql.releaseResources(sqlFol);
				sqlFol = null;
			}
			if (resultBas != null) {
				resultBas.close();
				resultBas = null;
			}
			if (resultFol != null) {
				resultFol.close();
				resultFol = null;
			}
			if (sqlBsu != null) {
				NativeSql.releaseResources(sqlBsu);
				sqlBsu = null;
			}
			if (sqlFsu != null) {
				NativeSql.releaseResources(sqlFsu);
				sqlFsu = null;
			}
			if (resultBsu != null) {
				resultBsu.close();
				resultBsu = null;
			}
			if (resultFsu != null) {
				resultFsu.close();
				resultFsu = null;
			}
		}
	}
  
  /**
   * Returns the share of an employee's partner days in the reference month that belongs to
   * codParc, rounded to two decimals with HALF_EVEN; it is 1 when the employee has no TFPTOM
   * period overlapping the month. Each call opens and closes its own Jape and JDBC sessions.
   */
  private BigDecimal calculaPercentualTomador(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codParc) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    BigDecimal percent = BigDecimal.ONE;

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      // Month start and end bound both the overlap test and the clipping of each period.
      Timestamp iniRef = TimeUtils.getMonthStart(referencia);
      Timestamp fimRef = TimeUtils.getMonthEnd(referencia);

      sql = new NativeSql(jdbc);
      sql.setReuseStatements(true);

      // The four alternatives select periods that overlap the month: starting inside it, ending
      // inside it, or covering its first or its last day.
      sql.appendSql("SELECT * FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
      sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
      sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM))");

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODFUNC", codFunc);
      sql.setNamedParameter("CODPARC", codParc);
      sql.setNamedParameter("INIREF", iniRef);
      sql.setNamedParameter("FIMREF", fimRef);

      boolean temTomador = false;
      BigDecimal diasReferencia = BigDecimal.ZERO;

      res = sql.executeQuery();

      while (res.next()) {
        temTomador = true;

        Timestamp dtIni = res.getTimestamp("DTINICIO");
        Timestamp dtFim = res.getTimestamp("DTFIM");

        // Each period is clipped to the month and open ends take the month bound, then counted
        // inclusively by adding 1 to TimeUtils.getDifference; the sum over all partners is
        // diasReferencia.
        if (dtIni != null) {
          if (dtIni.before(iniRef)) {
            dtIni = iniRef;
          }
        } else {
          dtIni = iniRef;
        }

        if (dtFim != null) {
          if (dtFim.after(fimRef)) {
            dtFim = fimRef;
          }
        } else {
          dtFim = fimRef;
        }

        diasReferencia = diasReferencia.add(BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1));
      }
      res.close();

      // The buffer is reset and refilled on the same NativeSql, with reuseStatements on and the
      // named parameters already set.
      sql.resetSqlBuf();

      // With periods, the second query reads only codParc's periods; without any, the partner 0
      // query gives percent 1 for its row.
      if (temTomador) {
        sql.appendSql("SELECT ");
        sql.appendSql("	TOM.CODPARC, ");
        sql.appendSql("	PAR.NOMEPARC, ");
        sql.appendSql("	TOM.DTINICIO, ");
        sql.appendSql("	TOM.DTFIM ");
        sql.appendSql("FROM TFPTOM TOM ");
        sql.appendSql("INNER JOIN TGFPAR PAR ON PAR.CODPARC = TOM.CODPARC ");
        sql.appendSql("WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC AND TOM.CODPARC = :CODPARC ");
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)) ");
      } else {
        sql.appendSql("SELECT PAR.CODPARC, PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = 0");
      }

      res = sql.executeQuery();

      while (res.next()) {
        if (temTomador) {
          Timestamp dtIni = res.getTimestamp("DTINICIO");
          Timestamp dtFim = res.getTimestamp("DTFIM");

          if (dtIni != null) {
            if (dtIni.before(iniRef)) {
              dtIni = iniRef;
            }
          } else {
            dtIni = iniRef;
          }

          if (dtFim != null) {
            if (dtFim.after(fimRef)) {
              dtFim = fimRef;
            }
          } else {
            dtFim = fimRef;
          }

          BigDecimal diasTomador = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1);
          // For example 10 partner days over 30 in total give 0.33; diasReferencia is positive
          // here because temTomador means at least one period was counted. With several periods of
          // the same partner, each row overwrites percent, so the last one returned wins.
          percent = diasTomador.divide(diasReferencia, 2, RoundingMode.HALF_EVEN);
        } else {
          percent = BigDecimal.ONE;
        }

      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return percent;
  }

  /**
   * Sums VLREVENTO of events with IDENTIFICACAO 124 for the selected employees, payroll types and
   * reference, optionally narrowed by department and by service partner. It returns 0 without
   * querying when no employee list was given, and the SUM value, null, when nothing matches.
   */
  private BigDecimal getMultaFGTS(final BigDecimal codEmp, final Timestamp referencia, final List<String> tiposFolha, final String codFuncs, final BigDecimal codDepto, final BigDecimal codParc) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    BigDecimal multaFGTS = BigDecimal.ZERO;

    if (codFuncs == null || codFuncs.isEmpty()) {
      return BigDecimal.ZERO;
    }

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      StringBuilder builder = new StringBuilder();
      Iterator<String> ite = tiposFolha.iterator();
      boolean first = true;
      // The payroll type list is built as quoted literals joined by commas, for example 'N','F'.
      while (ite.hasNext()) {
        String tipoFolha = ite.next();
        if (!first) {
          builder.append(",");
        }
        builder.append("'");
        // quotes are doubled so the value stays inside the SQL literal
        builder.append(tipoFolha == null ? null : tipoFolha.replace("'", "''"));
        builder.append("'");
        first = false;
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT SUM(FOL.VLREVENTO) AS VALOR FROM TFPFOL FOL WHERE ");
      sql.appendSql("FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA IN (");
      sql.appendSql(builder.toString());
      sql.appendSql(") ");
      // The employee list is reformatted through normalizaCodFuncs before it goes into the IN
      // condition.
      sql.appendSql(buildCodFuncsCondition(normalizaCodFuncs(codFuncs), "FOL"));
      sql.appendSql(" AND FOL.REFERENCIA = :REFERENCIA ");
      sql.appendSql("AND (SELECT IDENTIFICACAO FROM TFPEVE WHERE CODEVENTO = FOL.CODEVENTO) = 124 ");

      if (codDepto != null) {
        // The department is taken from the TFPHFU history row of the reference when one exists,
        // otherwise from TFPFUN.
        sql.appendSql(" AND (SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
        sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
        sql.appendSql(" WHERE FUN.CODEMP = FOL.CODEMP AND FUN.CODFUNC = FOL.CODFUNC) = :CODDEP ");
      }

      if (codParc != null) {
        // A partner code of 0 keeps employees with no period for partner 0 in the month; any other
        // code keeps employees with a period for that partner.
        if (BigDecimal.ZERO.compareTo(codParc) == 0) {
          sql.appendSql(" AND FOL.CODFUNC NOT IN (");
        } else {
          sql.appendSql(" AND FOL.CODFUNC IN (");
        }
        sql.appendSql("SELECT TOM.CODFUNC FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODPARC = :CODPARC ");
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)))");
      }

      // CODDEP and CODPARC are bound even when their conditions were not added, with null values.
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODDEP", codDepto);
      sql.setNamedParameter("CODPARC", codParc);
      sql.setNamedParameter("REFERENCIA", referencia);
      sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(referencia));
      sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(referencia));
      res = sql.executeQuery();

      if (res.next()) {
        multaFGTS = res.getBigDecimal("VALOR");
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return multaFGTS;
  }

  /**
   * Turns the employees selected in the request into a comma list of CODFUNC values that belong to
   * codEmp and also pass the optional filters. It returns an empty string when funcs is null or
   * empty, when no selected employee belongs to codEmp, or when the filters exclude everyone;
   * callers add an employee condition only when the string is not empty.
   */
  private String filtraFuncsResumo(final JsonArray funcs, final JsonObject requestBody, final String codEmp, final Timestamp referencia) throws Exception {
    if (funcs == null) {
      return "";
    }
    if (funcs.size() == 0) {
      return "";
    }

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    StringBuilder resultBuilder = new StringBuilder();

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      // The filter fields use upper-case keys, unlike codEmp, and come from the same request body
      // as the employee list.
      BigDecimal codCargo = JsonUtils.getBigDecimal(requestBody, "CODCARGO");
      String codSit = JsonUtils.getString(requestBody, "SITUACAO");
      if (codSit != null && codSit.isEmpty()) {
        codSit = null;
      }
      BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");
      Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DATAREFFILTRO");
      BigDecimal codCategEsocial = JsonUtils.getBigDecimal(requestBody, "CODCATEGESOCIAL");
      BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");

      StringBuilder codFuncsBuilder = new StringBuilder();

      if (funcs != null) {
        Iterator<JsonElement> ite = funcs.iterator();
        while (ite.hasNext()) {
          JsonObject func = ite.next().getAsJsonObject();
          JsonObject funcionario = JsonUtils.getJsonObject(func, "funcionario");
          String codEmpFunc = JsonUtils.getString(funcionario, "codEmp");
          String codFunc = JsonUtils.getString(funcionario, "codFunc");
          // The company code is compared as text, so 1 and 01 do not match.
          if (codEmp.equals(codEmpFunc) && codFunc != null) {
            if (codFuncsBuilder.length() != 0) {
              codFuncsBuilder.append(",");
            }
            // Each code is parsed as a number and written plainly, so " 12 " becomes 12 and a
            // non-numeric code throws.
            codFuncsBuilder.append(new BigDecimal(codFunc.trim()).toPlainString());
          }
        }
      }

      if (codFuncsBuilder.length() == 0) {
        return resultBuilder.toString();
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("FUN.CODEMP, FUN.CODFUNC ");
      sql.appendSql("FROM TFPFUN FUN ");
      sql.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
      sql.appendSql("WHERE FUN.CODEMP = :CODEMP ");

      if (funcs != null) {
        sql.appendSql(buildCodFuncsCondition(codFuncsBuilder.toString(), "FUN"));
      }
      if (codCargo != null) {
        // A filter value of -1 matches every employee, since the OR branch then holds; other
        // values are compared with the history value of the reference, falling back to TFPFUN.
        sql.appendSql(" AND (nullvalue(HFU.CODCARGO, FUN.CODCARGO) = :CODCARGO OR :CODCARGO = -1) ");
      }
      if (codSit != null) {
        sql.appendSql(" AND (nullvalue(HFU.SITUACAO, FUN.SITUACAO) = :SITUACAO OR :SITUACAO = -1) ");
      }
      if (codSind != null) {
        sql.appendSql(" AND (nullvalue(HFU.CODSIND, FUN.CODSIND) = :CODSIND OR :CODSIND = -1) ");
      }
      // DATAREFFILTRO only switches the admission filter on; the month bounds bound below come
      // from referencia.
      if (dataRef != null) {
        sql.appendSql(" AND FUN.DTADM >= :INIREF AND FUN.DTADM <= :FIMREF ");
      }
      if (codCategEsocial != null) {
        sql.appendSql(" AND (nullvalue(HFU.CODCATEGESOCIAL, FUN.CODCATEGESOCIAL) = :CODCATEGESOCIAL OR :CODCATEGESOCIAL = -1) ");
      }
      if (codParc != null) {
        // Zero keeps employees with no service period in the month. Any other code keeps those
        // with at least one period for that partner in the month.
        if (BigDecimal.ZERO.compareTo(codParc) == 0) {
          sql.appendSql(" AND FUN.CODFUNC NOT IN (");
        } else {
          sql.appendSql(" AND FUN.CODFUNC IN (");
        }
        sql.appendSql("SELECT TOM.CODFUNC FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP ");
        if (BigDecimal.ZERO.compareTo(codParc) != 0) {
          sql.appendSql("AND TOM.CODPARC = :CODPARC ");
        }
        sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
        sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)))");
      }

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("REFERENCIA", referencia);
      sql.setNamedParameter("CODCARGO", codCargo);
      sql.setNamedParameter("SITUACAO", codSit);
      sql.setNamedParameter("CODSIND", codSind);
      sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(referencia));
      sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(referencia));
      sql.setNamedParameter("CODCATEGESOCIAL", codCategEsocial);
      sql.setNamedParameter("CODPARC", codParc);

      res = sql.executeQuery();

      boolean first = true;
      // The codes are returned as the database gives them, joined by commas with no spaces.
      while (res.next()) {
        if (!first) {
          resultBuilder.append(",");
        }
        resultBuilder.append(res.getString("CODFUNC"));
        first = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      JapeSession.close(hnd);
      jdbc.closeSession();
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }
      if (res != null) {
        res.close();
        res = null;
      }
    }

    return resultBuilder.toString();
  }

  /**
   * Rewrites a comma list of employee codes as plain numbers: " 7, ,012" becomes 7,12. Blank items
   * are skipped and a non-numeric item throws NumberFormatException.
   */
  private static String normalizaCodFuncs(final String codFuncs) {
    StringBuilder builder = new StringBuilder();
    for (String codFunc : codFuncs.split(",")) {
      String valor = codFunc.trim();
      if (valor.isEmpty()) {
        continue;
      }
      if (builder.length() != 0) {
        builder.append(",");
      }
      builder.append(new BigDecimal(valor).toPlainString());
    }
    return builder.toString();
  }
	/**
	 * Calculates the FGTS figures of each employee in the payroll reference,
	 * gathers them into tables and turns them into the final FGTS result.
	 */
	private JsonObject getDadosFGTS(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, boolean booAgrupar, boolean booSuplementar, List<String> tiposFolha, BigDecimal codDepto, String codFuncs) throws Exception
	{
		// The three maps hold, in turn, one entry per employee and FGTS kind, the aggregated FGTS
		// table and the aggregated GRRF table; geraTabelasValores fills the last two from the
		// first.
		JsonObject result = new JsonObject();
		NativeSql sqlFuncs = null, sqlProventos = null, sqlDescontos = null, sqlBases = null;
		ResultSet rsFuncs = null, rsProventos = null, rsDescontos = null, rsBases = null;
		Map<Object, Object> tabFGTS = new HashMap<Object, Object>();
		Map<Object, Object> tabVlrFGTS = new HashMap<Object, Object>();
		Map<Object, Object> tabVlrGRRF = new HashMap<Object, Object>();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp datFimRef = TimeUtils.getMonthEnd(datRef);

		// Reads the government code of the FGTS leave reason set on the employee, only when the
		// employee's dismissal date is on or before the month end.
		String queryAfast = "SELECT AFA.CODGOVERNO FROM TFPAFA AFA, TFPFUN FUN\r\n" +
			"WHERE AFA.CODAFAST = FUN.AFASTFGTS AND FUN.DTDEM <= :DATFIM\r\n" +
			"AND FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND AFA.TIPTAB = 'F'";

		// The requested types are quoted and joined, F is widened to F, 1 and 2, and trim with
		// substring drops the trailing comma; for example N and F give 'N', 'F', '1', '2'.
		String strTip = "";
		for (String tipo : tiposFolha)
			strTip += "'" + tipo.replace("'", "''") + "', ";

		strTip = strTip.replace("'F'", "'F', '1', '2'");

		strTip = strTip.trim().substring(0, strTip.length() - 2);

		String strTFPEMP_IN_BAS = " AND BAS.CODEMP IN (" + codEmp + ")";
		String strTipFol_IN_TFPBAS = " AND BAS.TIPFOLHA IN (" + strTip + ")";
		// In grouped mode the event queries accept a :TIPFOLHA of G for any requested type except
		// R and D, or else the exact type.
		String strFolhaAgrupada = "AND (((:TIPFOLHA = 'G') AND (FOL.TIPFOLHA IN (" + strTip + ")) AND (FOL.TIPFOLHA NOT IN ('R', 'D'))) OR (FOL.TIPFOLHA = :TIPFOLHA))";
		// In grouped mode N, F, 1 and 2 are reported together as G.
		String strFolha = ",CASE WHEN BAS.TIPFOLHA IN ('N','F','1','2') THEN 'G' ELSE BAS.TIPFOLHA END";
		// Vacation rows take their days from TFPFER for the vacation whose REFERENCIA is :DATINI
		// shifted by 0, 1 or 2 days for F, 1 and 2; other rows use BAS.DIASTRAB. The shift is
		// written per dialect, date plus number on Oracle and DATEADD elsewhere.
		String strDias = ",((CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN \r\n" +
				" (SELECT SUM(FER.NUMDIASFER) FROM TFPFER FER \r\n" +
				" WHERE FER.CODEMP = FUN.CODEMP AND \r\n" +
				" FER.CODFUNC = FUN.CODFUNC AND \r\n" +
				" FER.DTSAIDA IS NOT NULL AND \r\n" +
				(jdbc.isOracle() ?
						"FER.REFERENCIA = :DATINI + CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END) \r\n":
						" FER.REFERENCIA = DATEADD(DAY, CASE BAS.TIPFOLHA WHEN 'F' THEN 0 WHEN '1' THEN 1 WHEN '2' THEN 2 END, :DATINI)) \r\n") +
				" ELSE BAS.DIASTRAB END) * 1.0) AS DIASTRAB";

		try
		{
			sqlFuncs = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFuncFGTS");
			sqlProventos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenProventos");
			sqlDescontos = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenDescontos");
			sqlBases = ProcessadorGuiaGPS.getNativeSql(jdbc, "queEvenBases");

			// getResumoFolha passes booAgrupar false, so from there only the per-type DIAS
			// replacement applies.
			if (booAgrupar && !booSuplementar)
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAST(BAS.TIPFOLHA AS CHAR)", strFolha);
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.TIPFOLHA", strFolha);
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", ",(MAX(DIASTRAB) * 1.0) AS DIASTRAB");
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",BAS.DIASTRAB", "");
				ProcessadorGuiaGPS.replaceQuery(sqlProventos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
				ProcessadorGuiaGPS.replaceQuery(sqlDescontos, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
				ProcessadorGuiaGPS.replaceQuery(sqlBases, "AND FOL.TIPFOLHA = :TIPFOLHA", strFolhaAgrupada);
			}
			else
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* DIAS */", strDias);
			}

			// These replacements apply in every mode: categories read SEM CATEGORIA, company and
			// type filters are inserted, SEQFOLHA is 0, departments come from history first, and
			// the SEM MOVIMENTO marker becomes SITUACAO = 99.
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, ",CAT.DESCRCATEG AS DESCRCATEG", ",'SEM CATEGORIA' AS DESCRCATEG");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa BAS */", strTFPEMP_IN_BAS);
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Empresa FUNC */", " AND FUN.CODEMP IN (" + codEmp + ")");
			if (codDepto != null)
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Departamentos */", " AND nullvalue(HFU.CODDEP, FUN.CODDEP) IN (" + codDepto + ")");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro TIPFOL */", strTipFol_IN_TFPBAS);
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* CAMPO SEQFOLHA */", ", CAST(0.0 AS FLOAT) AS SEQFOLHA");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* GRUPO DEPARTAMENTO */", "nullvalue(HFU.CODDEP, FUN.CODDEP)");
			ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* SEM MOVIMENTO */", " AND FUN.SITUACAO = 99");
			// Both employee markers get the same list in groups of 1000 through
			// buildCodFuncsCondition.
			if (codFuncs != null && !codFuncs.isEmpty())
			{
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Funcionarios BAS */", buildCodFuncsCondition(codFuncs, "BAS"));
				ProcessadorGuiaGPS.replaceQuery(sqlFuncs, "/* Filtro Funcionarios FUNC */", buildCodFuncsCondition(codFuncs, "FUN"));
			}

			sqlFuncs.setNamedParameter("DATINI", datRef);
			sqlFuncs.setNamedParameter("DATFIM", datFimRef);
			sqlFuncs.setNamedParameter("TEMPROJETO", "N");
			// DATANTERIOR is a fixed early timestamp parsed with the dd/MM/yyyy format, and
			// TEMPROJETO, TEMTOMADOR, NUREG and DIVMULT get constant values.
			sqlFuncs.setNamedParameter("DATANTERIOR", new Timestamp(sdf.parse("01/01/1900").getTime()));
			sqlFuncs.setNamedParameter("DIVMULT", 1);
			sqlFuncs.setNamedParameter("TEMTOMADOR", "N");
			sqlFuncs.setNamedParameter("NUREG", -1);
			sqlFuncs.setNamedParameter("AGRUPAR", booAgrupar ? "S" : "N");
			sqlFuncs.setNamedParameter("REFERENCIAVAR", datRef);
			sqlFuncs.setNamedParameter("REFERENCIAVAR2", TimeUtils.dataAdd(datRef, 1, 2));
			sqlFuncs.setNamedParameter("CODEMP", codEmp);

			// The SQL buffer is translated for the database dialect before execution; each
			// per-employee base query below is translated the same way.
			MacroTranslator.translate(jdbc.getDialect(), sqlFuncs.getSqlBuf());
			rsFuncs = sqlFuncs.executeQuery();

			// booRegFisEmpresa, true when FPREGFISCAL is 0, makes getCodRegFis read the fiscal
			// register from the company instead of the department.
			boolean booRegFisEmpresa = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO) == 0;
			// The FGTS base events are the union of the lists for identifications 10, 11 and 31,
			// each appended only when not empty.
			String strEveBaseFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 10);
			String fgts13 = ProcessadorGuiaGPS.getListEventos(jdbc, 11);
			String fgtsResc = ProcessadorGuiaGPS.getListEventos(jdbc, 31);

			strEveBaseFGTS += (fgts13 != null && !("").equals(fgts13)) ? "," + fgts13 : "";
			strEveBaseFGTS += (fgtsResc != null && !("").equals(fgtsResc)) ? "," + fgtsResc : "";

			// One pass per employee and type row: it finds the leave code and the FGTS percentage,
			// reads the FGTS bases, computes normal, 13th and termination amounts and the fine,
			// and stores entries in tabFGTS under keys built from the employee key, the FGTS kind
			// and the type.
			while (rsFuncs.next())
			{
				boolean atualizouGPS = false;
				boolean booFGTSMesPosterior = false, booFGTSMesAnt = false;
				BigDecimal codFunc = rsFuncs.getBigDecimal("CODFUNC");
				BigDecimal codDep = rsFuncs.getBigDecimal("CODDEP");
				FuncionarioPK pk = new FuncionarioPK(codEmp, codFunc);
				BigDecimal percRateio = rsFuncs.getBigDecimal("PERCRATEIO");
				String tipFolha = rsFuncs.getString("TIPFOLHA");
				if (tipFolha != null)
					tipFolha = tipFolha.trim();
				BigDecimal diasRef = rsFuncs.getBigDecimal("DIASREF");
				BigDecimal diasTom = rsFuncs.getBigDecimal("DIASTOMADOR");

				// A separate leave query runs for every employee row and is closed at the end of
				// the iteration.
				NativeSql sqlAfast = new NativeSql(jdbc);
				sqlAfast.appendSql(queryAfast);
				sqlAfast.setNamedParameter("CODEMP", codEmp);
				sqlAfast.setNamedParameter("CODFUNC", codFunc);
				sqlAfast.setNamedParameter("DATFIM", datFimRef);
				ResultSet rsAfast = sqlAfast.executeQuery();
				boolean temAfast = rsAfast.next();
				boolean temAfastCodGovI = false;
				// temAfastCodGovI is a substring test of the code against the text I1,I2,I3,I4,I5.
				if (temAfast)
					if (rsAfast.getString("CODGOVERNO") != null)
						temAfastCodGovI = "I1,I2,I3,I4,I5".contains(rsAfast.getString("CODGOVERNO").trim());

				BigDecimal valorFGTSFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13Func = BigDecimal.ZERO;
				BigDecimal baseFGTS13Func = BigDecimal.ZERO;
				BigDecimal valorFGTSRescFunc = BigDecimal.ZERO;
				BigDecimal valorMultaFGTSFunc = BigDecimal.ZERO;
				BigDecimal valorFGTSCPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSCPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal baseFGTS13CPLSEFIPFunc = BigDecimal.ZERO;
				BigDecimal valorFGTSCPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal baseFGTSCPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal valorFGTS13CPLGRRFFunc = BigDecimal.ZERO;
				BigDecimal baseFGTS13CPLGRRFFunc = BigDecimal.ZERO;

				// The FGTS percentage starts at 8, is replaced by PERPAGTOFGTS of the fiscal
				// register, then by PERFGTSMENOR for VINCULO 55 or by PERFGTSCVA for categories
				// 107 and 108; each step passes the previous value to BigDecimalUtil.getValue as
				// the second argument.
				BigDecimal codRegFis = getCodRegFis(jdbc, codEmp, codDep, booRegFisEmpresa);
				BigDecimal multiplicador = BigDecimal.ONE;

				BigDecimal percFGTS = BigDecimal.valueOf(8);
				if (codRegFis != null)
				{
					JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, datRef);
					
					percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERPAGTOFGTS"), percFGTS);
					
					if (rsFuncs.getBigDecimal("VINCULO").compareTo(BigDecimal.valueOf(55)) == 0) {
						percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR"), percFGTS);
					}
					else if(rsFuncs.getBigDecimal("CODCATEGESOCIAL") != null 
							&& (rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(107)) == 0 || rsFuncs.getBigDecimal("CODCATEGESOCIAL").compareTo(BigDecimal.valueOf(108)) == 0)) {
						percFGTS = BigDecimalUtil.getValue(JsonUtils.getBigDecimal(registroFiscal, "PERFGTSCVA"), percFGTS);
					}
				}

				if (("R,C,D,F,O".contains(tipFolha) || "G".equals(tipFolha)) && temAfastCodGovI)
					multiplicador = BigDecimal.valueOf(-1);

				// The base query restricts events to the FGTS base list, or to code -1 when that
				// list is empty.
				NativeSql sqlBase = ProcessadorGuiaGPS.getNativeSql(jdbc, "queBaseFGTS");
				if (strEveBaseFGTS != null && !("").equals(strEveBaseFGTS))
					ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO IN (" + strEveBaseFGTS + ")");
				else
					ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FGTS */", "AND FOL.CODEVENTO = -1");

				ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO TIPFOLHA */", "FOL.TIPFOLHA IN (" + strTip + ")");
				ProcessadorGuiaGPS.replaceQuery(sqlBase, "/* FILTRO FOLHAS */", strTip);

				MacroTranslator.translate(jdbc.getDialect(), sqlBase.getSqlBuf());

				sqlBase.setNamedParameter("CODEMP", codEmp);
				sqlBase.setNamedParameter("CODFUNC", codFunc);
				sqlBase.setNamedParameter("PERCRATEIO", percRateio);
				sqlBase.setNamedParameter("TIPFOLHA", tipFolha);
				sqlBase.setNamedParameter("DATINI", datRef);
				sqlBase.setNamedParameter("DATFIM", datFimRef);
				sqlBase.setNamedParameter("DIASREF", diasRef);
				sqlBase.setNamedParameter("DIASTOMADOR", diasTom);

				ResultSet rsBase = sqlBase.executeQuery();
				// Rows flagged DECIMOTERCEIRO S set the 13th base and the others the normal base;
				// a later row of the same kind replaces the earlier value.
				while (rsBase.next())
				{
					if ("S".equals(rsBase.getString("DECIMOTERCEIRO")))
						baseFGTS13Func = rsBase.getBigDecimal("BASEFGTS");
					else
						baseFGTSFunc = rsBase.getBigDecimal("BASEFGTS");
				}
				if (rsBase != null)
				{
					rsBase.close();
					rsBase = null;
				}
				if (sqlBase != null)
				{
					NativeSql.releaseResources(sqlBase);
					sqlBase = null;
				}
				// The normal amount is computed when the multiplier is negative or the type is not
				// R: base times percentage over 100, truncated to two decimals, times the
				// multiplier, so 3000 at 8 gives 240.00. A null percentage is only logged.
				if (multiplicador.compareTo(BigDecimal.ZERO) < 0 || !"R".equals(tipFolha))
				{
					if (percFGTS == null)
						System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
					else
						valorFGTSFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
				}
				if (percFGTS == null)
					System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTS13Func + " PERCENTUAL:" + percFGTS);
				else
					valorFGTS13Func = FolhaUtils.trunc2(baseFGTS13Func.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
				if (multiplicador.compareTo(BigDecimal.ZERO) > 0)
				{
					if ("R".equals(tipFolha))
					{
						if (percFGTS == null)
							System.err.println("[FGTS] CODFUNC:" + rsFuncs.getString("CODFUNC") + " BASE:" + baseFGTSFunc + " PERCENTUAL:" + percFGTS);
						else
							valorFGTSRescFunc = FolhaUtils.trunc2(baseFGTSFunc.multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2).multiply(multiplicador);
					}
				}
				// O, R and C rows also read the FGTS fine from queMultaFGTS.
				if ("O,R,C".contains(tipFolha))
					valorMultaFGTSFunc = getValorMultaFGTS(jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"));
				// O rows whose leave code is I1 to I5 or L read the complementary SEFIP and GRRF
				// amounts.
				if ("O".contains(tipFolha) && temAfast && "I1,I2,I3,I4,I5,L".contains(rsAfast.getString("CODGOVERNO").trim()))
				{
					JsonObject valores = getValoresSEFIPGRRF(jdbc, codEmp, codFunc, datRef, tipFolha, rsFuncs.getBigDecimal("DIASREF"), rsFuncs.getBigDecimal("DIASTOMADOR"), rsFuncs.getBigDecimal("PERCRATEIO"), percFGTS);

					valorFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLSEFIP");
					baseFGTSCPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLSEFIP"); 
					valorFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLSEFIP");
					baseFGTS13CPLSEFIPFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLSEFIP");
					valorFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTSCPLGRRF");
					baseFGTSCPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTSCPLGRRF");
					valorFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "valorFGTS13CPLGRRF");
					baseFGTS13CPLGRRFFunc = JsonUtils.getBigDecimal(valores, "baseFGTS13CPLGRRF");
				}
				if ("O".equals(tipFolha) && temAfast)
				{
					if ("I1,I2,I3,I4,I5".contains(rsAfast.getString("CODGOVERNO").trim()))
					{
						atualizouGPS = true;

						BigDecimal baseFGTS = BigDecimal.ZERO;
						baseFGTS = baseFGTS.add(baseFGTSCPLSEFIPFunc);
						baseFGTS = baseFGTS.add(baseFGTS13CPLSEFIPFunc);

						if (baseFGTS.compareTo(BigDecimal.ZERO) > 0)
						{
	                        JsonObject fgts = new JsonObject();
	                        fgts.addProperty("PERCENTUAL", percFGTS);
	                        fgts.addProperty("VALOR", valorFGTSCPLSEFIPFunc);
	                        fgts.addProperty("BASE", baseFGTSCPLSEFIPFunc);
	                        fgts.addProperty("VALOR13", valorFGTS13CPLSEFIPFunc);
	                        fgts.addProperty("BASE13", baseFGTS13CPLSEFIPFunc);
	                        fgts.addProperty("TIPOFGTS", "N");
	                        
	                        tabFGTS.put(pk.toString() + ":" + "N" + ":" + tipFolha, fgts);	
						}

						BigDecimal baseGRRF = BigDecimal.ZERO;
						baseGRRF = baseGRRF.add(baseFGTSCPLGRRFFunc);
						baseGRRF = baseGRRF.add(baseFGTS13CPLGRRFFunc);

						if (baseGRRF.compareTo(BigDecimal.ZERO) > 0)
						{
	                        JsonObject fgts = new JsonObject();
	                        fgts.addProperty("PERCENTUAL", percFGTS);
	                        fgts.addProperty("VALOR", valorFGTSCPLGRRFFunc);
	                        fgts.addProperty("BASE", baseFGTSCPLGRRFFunc);
	                        fgts.addProperty("VALOR13", valorFGTS13CPLGRRFFunc);
	                        fgts.addProperty("BASE13", baseFGTS13CPLGRRFFunc);
	                        fgts.addProperty("TIPOFGTS", "G");
	                        
	                        tabFGTS.put(pk.toString() + ":" + "G" + ":" + tipFolha, fgts);
						}
					}
				}				

				// &FGTSMesAnt is read from the calculus variables at TimeUtils.dataAdd(datRef, 1,
				// 2) and at datRef; the first flag turns this employee's entry into kind Z, the
				// second adds an A entry.
				StringTokenizer varsPosterior = FolhaUtils.getCalculusVariables(jdbc, codEmp, codFunc, TimeUtils.dataAdd(datRef, 1, 2), "R");
				StringTokenizer varsAnterior = FolhaUtils.getCalculusVariables(jdbc, codEmp, codFunc, datRef, "R");
				booFGTSMesPosterior = "S".equals(FolhaUtils.getCalculusVariable(varsPosterior, "&FGTSMesAnt"));
				booFGTSMesAnt = "S".equals(FolhaUtils.getCalculusVariable(varsAnterior, "&FGTSMesAnt"));

				String tipoFgts = "";
				
				// Without that flag the entry holds the computed amounts, with VALORRESC only when
				// positive, and is kind G when the type is not N and the three amounts sum to zero
				// or less, N otherwise. With the flag it is kind Z, holding only VALOR, read
				// through BibliotecaFolha.fBE from the list for identification 102.
				if (!atualizouGPS)
				{
					JsonObject fgts = new JsonObject();
					if (!booFGTSMesPosterior)
					{
						fgts.addProperty("PERCENTUAL", percFGTS);
						fgts.addProperty("VALOR", valorFGTSFunc);
						fgts.addProperty("BASE", baseFGTSFunc);
						fgts.addProperty("VALOR13", valorFGTS13Func);
						fgts.addProperty("BASE13", baseFGTS13Func);
						if (BigDecimal.ZERO.compareTo(valorFGTSRescFunc) < 0)
							fgts.addProperty("VALORRESC", valorFGTSRescFunc);
						if (!"N".equals(tipFolha) && valorFGTSFunc.add(valorFGTS13Func).add(valorFGTSRescFunc).compareTo(BigDecimal.ZERO) <= 0)
							tipoFgts = "G";
						else
							tipoFgts = "N";
					}
					else
					{
						tipoFgts = "Z";
						
						String gloEveFGTS = ProcessadorGuiaGPS.getListEventos(jdbc, 102);
						fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
						
						if (!("").equals(gloEveFGTS))
							fgts.addProperty("VALOR", BibliotecaFolha.fBE(codEmp, codFunc, datRef, tipFolha, gloEveFGTS));
						else
							fgts.addProperty("VALOR", BigDecimal.ZERO);
						
						fgts.addProperty("BASE", BigDecimal.ZERO);
						fgts.addProperty("VALOR13", BigDecimal.ZERO);
						fgts.addProperty("BASE13", BigDecimal.ZERO);
						fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					}
					fgts.addProperty("TIPOFGTS", tipoFgts);
					// This key joins the employee key and kind without a colon, unlike the other
					// kinds, so its keys differ in form from theirs.
					tabFGTS.put(pk.toString() + tipoFgts + ":" + tipFolha, fgts);
				}
				// The A entry takes its base from the events of the list for identification 5 and
				// rounds base times percentage over 100 to two decimals with HALF_EVEN, where the
				// other amounts truncate; 1234.56 at 8 gives 98.76.
				if (booFGTSMesAnt)
				{
					String gloBaseGRRFMesAnt = ProcessadorGuiaGPS.getListEventos(jdbc, 5);
					JsonObject fgts = new JsonObject();
					BigDecimal base = BibliotecaFolha.fSomaEve(codEmp, codFunc, datRef, tipFolha, gloBaseGRRFMesAnt);
					fgts.addProperty("PERCENTUAL", percFGTS);
					BigDecimal fgtsValor = base != null ? base : BigDecimal.ZERO;
					fgtsValor = fgtsValor.multiply(percFGTS != null ? percFGTS : BigDecimal.ZERO);
					fgtsValor = fgtsValor.divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_EVEN);
					fgts.addProperty("VALOR", fgtsValor);
					fgts.addProperty("BASE", base);
					fgts.addProperty("VALOR13", BigDecimal.ZERO);
					fgts.addProperty("BASE13", BigDecimal.ZERO);
					fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					fgts.addProperty("TIPOFGTS", "A");

					tabFGTS.put(pk.toString() + ":" + "A" + ":" + tipFolha, fgts);
				}
				// A positive fine is stored as its own M entry with zero percentage and base.
				if (BigDecimal.ZERO.compareTo(valorMultaFGTSFunc) < 0)
				{
					JsonObject fgts = new JsonObject();
					fgts.addProperty("PERCENTUAL", BigDecimal.ZERO);
					fgts.addProperty("VALOR", valorMultaFGTSFunc);
					fgts.addProperty("BASE", BigDecimal.ZERO);
					fgts.addProperty("VALOR13", BigDecimal.ZERO);
					fgts.addProperty("BASE13", BigDecimal.ZERO);
					fgts.addProperty("VALORRESC", BigDecimal.ZERO);
					fgts.addProperty("TIPOFGTS", "M");
					tabFGTS.put(pk.toString() + ":" + "M" + ":" + tipFolha, fgts);
				}
				if (booFGTSMesPosterior || temAfastCodGovI)
				{
					valorFGTSFunc = BigDecimal.ZERO;
					baseFGTSFunc = BigDecimal.ZERO;
					valorFGTS13Func = BigDecimal.ZERO;
					baseFGTS13Func = BigDecimal.ZERO;
					valorFGTSRescFunc = BigDecimal.ZERO;				
				}
				if (rsAfast != null)
				{
					rsAfast.close();
					rsAfast = null;
				}
				if (sqlAfast != null)
				{
					NativeSql.releaseResources(sqlAfast);
					sqlAfast = null;
				}
			}
			// All employees are processed before the tables are built, since geraTabelasValores
			// aggregates across them.
			geraTabelasValores(jdbc, tabFGTS, tabVlrFGTS, tabVlrGRRF);
			result = getValoresFGTS(tabVlrFGTS, tabVlrGRRF);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (rsFuncs != null)
			{
				rsFuncs.close();
				rsFuncs = null;
			}
			if (rsProventos != null)
			{
				rsProventos.close();
				rsProventos = null;
			}
			if (rsDescontos != null)
			{
				rsDescontos.close();
				rsDescontos = null;
			}
			if (rsBases != null)
			{
				rsBases.close();
				rsBases = null;
			}
			if (sqlFuncs != null)
			{
				NativeSql.releaseResources(sqlFuncs);
				sqlFuncs = null;
			}
			if (sqlProventos != null)
			{
				NativeSql.releaseResources(sqlProventos);
				sqlProventos = null;
			}
			if (sqlDescontos != null)
			{
				NativeSql.releaseResources(sqlDescontos);
				sqlDescontos = null;
			}
			if (sqlBases != null)
			{
				NativeSql.releaseResources(sqlBases);
				sqlBases = null;
			}
		}
		return result;
	}

	/**
	 * Reads queFGTSCPL for one employee and puts each row into one of four slots, by TIPOFGTS (N
	 * for SEFIP, anything else GRRF) and by DECIMOTERCEIRO. Each slot's amount is the base times
	 * percFGTS over 100, truncated to two decimals; a null base counts as 0 and a later row for
	 * the same slot replaces the earlier one.
	 */
	private JsonObject getValoresSEFIPGRRF(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp datRef, String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio, BigDecimal percFGTS) throws Exception { 

		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			BigDecimal valorFGTSCPLSEFIP = BigDecimal.ZERO;
			BigDecimal baseFGTSCPLSEFIP = BigDecimal.ZERO;
			BigDecimal valorFGTS13CPLSEFIP = BigDecimal.ZERO;
			BigDecimal baseFGTS13CPLSEFIP = BigDecimal.ZERO;

			BigDecimal valorFGTSCPLGRRF = BigDecimal.ZERO;
			BigDecimal baseFGTSCPLGRRF = BigDecimal.ZERO;
			BigDecimal valorFGTS13CPLGRRF = BigDecimal.ZERO;
			BigDecimal baseFGTS13CPLGRRF = BigDecimal.ZERO;

			sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queFGTSCPL");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("DIASREF", diasRef);
			sql.setNamedParameter("DIASTOMADOR", diasTomador);
			sql.setNamedParameter("PERCRATEIO", percRateio);

			rs = sql.executeQuery();

			while (rs.next()) {
				boolean booDecimoTerceiro = "S".equals(rs.getString("DECIMOTERCEIRO"));
				boolean booSEFIP650 = "N".equals(rs.getString("TIPOFGTS"));
				BigDecimal base = rs.getBigDecimal("BASEFGTS");

				if (booSEFIP650) {
					if (!booDecimoTerceiro) {
						baseFGTSCPLSEFIP = (base != null ? base : BigDecimal.ZERO);
						// For example a base of 1500 at 8 gives 120.00.
						valorFGTSCPLSEFIP = FolhaUtils.trunc2(baseFGTSCPLSEFIP.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					} else {
						baseFGTS13CPLSEFIP = (base != null ? base : BigDecimal.ZERO);
						valorFGTS13CPLSEFIP = FolhaUtils.trunc2(baseFGTS13CPLSEFIP.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					}
				} else {
					if (!booDecimoTerceiro) {
						baseFGTSCPLGRRF = (base != null ? base : BigDecimal.ZERO);
						valorFGTSCPLGRRF = FolhaUtils.trunc2(baseFGTSCPLGRRF.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					} else {
						baseFGTS13CPLGRRF = (base != null ? base : BigDecimal.ZERO);
						valorFGTS13CPLGRRF = FolhaUtils.trunc2(baseFGTS13CPLGRRF.multiply(percFGTS).divide(BigDecimal.valueOf(100)),2);
					}
				}
			}

			result.addProperty("valorFGTSCPLSEFIP", valorFGTSCPLSEFIP);
			result.addProperty("baseFGTSCPLSEFIP", baseFGTSCPLSEFIP);

			result.addProperty("valorFGTS13CPLSEFIP", valorFGTS13CPLSEFIP);
			result.addProperty("baseFGTS13CPLSEFIP", baseFGTS13CPLSEFIP);

			result.addProperty("valorFGTSCPLGRRF", valorFGTSCPLGRRF);
			result.addProperty("baseFGTSCPLGRRF", baseFGTSCPLGRRF);

			result.addProperty("valorFGTS13CPLGRRF", valorFGTS13CPLGRRF);
			result.addProperty("baseFGTS13CPLGRRF", baseFGTS13CPLGRRF);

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

		return result;
	}

	/**
	 * Reads queMultaFGTS for one employee and payroll type and returns VLRMULTA of the first row,
	 * or 0 when there is no row or the value is null.
	 */
	private BigDecimal getValorMultaFGTS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef,
			String tipFolha, BigDecimal diasRef, BigDecimal diasTomador, BigDecimal percRateio) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = ProcessadorGuiaGPS.getNativeSql(jdbc, "queMultaFGTS");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("DIASREF", diasRef);
			sql.setNamedParameter("DIASTOMADOR", diasTomador);
			sql.setNamedParameter("PERCRATEIO", percRateio);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal multa = rs.getBigDecimal("VLRMULTA");
				if (multa != null) {
					result = multa;
				}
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

		return result;

	}

	/**
	 * Reads CODREGFIS from TFPEMP by company, or from TFPDEP by department when booRegFisEmpresa
	 * is false; returns null when no row exists.
	 */
	private BigDecimal getCodRegFis(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, boolean booRegFisEmpresa)
			throws Exception {

		BigDecimal result = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);

			String query = "SELECT CODREGFIS FROM TFPEMP WHERE CODEMP=:CODIGO";
			// Setting CODIGO again in the department case replaces the company code with the
			// department code before the text is appended.
			sql.setNamedParameter("CODIGO", codEmp);

			if (!booRegFisEmpresa) {
				query = "SELECT CODREGFIS FROM TFPDEP WHERE CODDEP=:CODIGO";
				sql.setNamedParameter("CODIGO", codDep);
			}

			sql.appendSql(query);

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("CODREGFIS");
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

		return result;
	}

	/**
	 * Shapes the two aggregated tables into FGTS, GRRF and TOTAL arrays of rows with data as
	 * label, value1 as base, value2 as percentage and value3 as amount. Each array ends with a
	 * Total row, and TOTAL holds the sum of the FGTS and GRRF totals.
	 */
	private JsonObject getValoresFGTS(Map<Object, Object> tabVlrFGTS, Map<Object, Object> tabVlrGRRF) throws Exception {

		JsonObject result = new JsonObject();
		BigDecimal total = BigDecimal.ZERO;

		BigDecimal totalFGTS = BigDecimal.ZERO;
		BigDecimal totalGRRF = BigDecimal.ZERO;

		JsonArray campos = new JsonArray();
		JsonObject obj;

		FGTSPK pk;
		BigDecimal percentual;

		for (Map.Entry<Object, Object> entry : tabVlrFGTS.entrySet()) {

			obj = (JsonObject) entry.getValue();
			pk = (FGTSPK) entry.getKey();

			percentual = pk.getPercentual();
			String tipFol = pk.getTipFol();
			BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");
			// FGTS amounts are recomputed from the summed base instead of summing VALOR, so base
			// 10000.00 at 8 gives 800.00; only positive amounts are listed.
			BigDecimal valor = FolhaUtils.trunc2(base.multiply(percentual).divide(BigDecimal.valueOf(100)),2);

			if (BigDecimal.ZERO.compareTo(valor) < 0) {

				String texto = "";

				// Labels depend only on the table type: D is 13th salary, R termination, and
				// everything else normal remuneration.
				if ("D".equals(tipFol)) {
					texto = "Remuneração c/13º Sal:";
				} else if ("R".equals(tipFol)) {
					texto = "Remun. s/13º "+"Rescisão:";
				} else {
					texto = "Remuneração s/13º Sal:";
				}

				totalFGTS = totalFGTS.add(valor != null ? valor : BigDecimal.ZERO);
				campos.add(getJson(texto, base, percentual, valor));
			}
		}

		campos.add(getJson("Total:", null, null, totalFGTS));
		total = total.add(totalFGTS);
		
		BigDecimal totalPosterior = BigDecimal.ZERO;
		BigDecimal totalMulta = BigDecimal.ZERO;

		result.add("FGTS", campos);

		campos = null;
		campos = new JsonArray();

		for (Map.Entry<Object, Object> entry : tabVlrGRRF.entrySet()) {

			obj = (JsonObject) entry.getValue();
			pk = (FGTSPK) entry.getKey();

			percentual = pk.getPercentual();
			String tipFol = pk.getTipFol();		
			BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR");
			BigDecimal base = JsonUtils.getBigDecimal(obj, "BASE");

			// GRRF rows use the summed VALOR directly and are listed when it is non-zero; Z and M
			// entries are kept out of the GRRF rows and the GRRF total.
			if (BigDecimal.ZERO.compareTo(valor.abs()) < 0) {
				
				if ("Z".equals(tipFol)){
					totalPosterior = totalPosterior.add(valor);
				} else if ("M".equals(tipFol)){						 
			  totalMulta = totalMulta.add(valor);
				} else {
					
				String texto = "";

				if ("D".equals(tipFol)) {
					texto = "Remuneração c/13º Sal:";
				} else if ("R".equals(tipFol)) {
					texto = "Remun. s/13º "+"Rescisão:";
				} else {
					texto = "Remuneração s/13º Sal:";
				}

				totalGRRF = totalGRRF.add(valor);
				campos.add(getJson(texto, base, percentual, valor));
				}

			}

		}


		campos.add(getJson("Total:", null, null, totalGRRF));

		result.add("GRRF", campos);
		total = total.add(totalGRRF);

		campos = null;
		campos = new JsonArray();
		campos.add(getJson("Total:", null, null, total));
		result.add("TOTAL", campos);

		return result;

	}
	
	/**
	 * Builds one display row; a null base, percentage or amount becomes a JSON null through Gson's
	 * addProperty.
	 */
	private JsonObject getJson(String data, BigDecimal value1, BigDecimal value2, BigDecimal value3) {
		
		JsonObject json = new JsonObject();
		json.addProperty("data", data);
		json.addProperty("value1", value1);
		json.addProperty("value2", value2);
		json.addProperty("value3", value3);
		return json;
		
	}

	/**
	 * Moves each tabFGTS entry into the aggregated tables by TIPOFGTS: N adds its normal,
	 * termination and 13th parts to tabVlrFGTS as N, R and D; G adds normal and 13th to tabVlrGRRF
	 * as N and D; A, Z and M go to tabVlrGRRF as X, Z and M. Zero or missing amounts are skipped
	 * and amounts enter as absolute values, so negative figures from the leave multiplier count
	 * positively.
	 */
	private void geraTabelasValores(JdbcWrapper jdbc, Map<Object, Object> tabFGTS, Map<Object, Object> tabVlrFGTS,
			Map<Object, Object> tabVlrGRRF) throws Exception {

		JsonObject obj;
		BigDecimal percentual;
		BigDecimal valor;
		BigDecimal base;

		for (Map.Entry<Object, Object> entry : tabFGTS.entrySet()) {

			obj = (JsonObject) entry.getValue();
			percentual = JsonUtils.getBigDecimal(obj, "PERCENTUAL");

			if ("N".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // NORMAL

			{

				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					gravaTabela(tabVlrFGTS, "N", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALORRESC");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					// The termination part is paired with the normal BASE, since entries hold no
					// separate termination base.
					gravaTabela(tabVlrFGTS, "R", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALOR13");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE13");
					gravaTabela(tabVlrFGTS, "D", percentual, base, valor.abs());

					valor = null;
				}

			} else if ("G".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // GRRF
			{

				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE");
					gravaTabela(tabVlrGRRF, "N", percentual, base, valor.abs());

					valor = null;
				}

				valor = JsonUtils.getBigDecimal(obj, "VALOR13");
				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {

					base = JsonUtils.getBigDecimal(obj, "BASE13");
					gravaTabela(tabVlrGRRF, "D", percentual, base, valor.abs());

					valor = null;
				}

			} else if ("A".equals(JsonUtils.getString(obj, "TIPOFGTS")))
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "X", percentual, base, valor.abs());

					valor = null;
				}
			} else if ("Z".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // Posterior
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "Z", percentual, base, valor.abs());

					valor = null;
				}
			} else if ("M".equals(JsonUtils.getString(obj, "TIPOFGTS"))) // Multa
			{
				valor = JsonUtils.getBigDecimal(obj, "VALOR");
				base = JsonUtils.getBigDecimal(obj, "BASE");

				if ((valor != null) && (valor.compareTo(BigDecimal.ZERO) != 0)) {
					gravaTabela(tabVlrGRRF, "M", percentual, base, valor.abs());

					valor = null;
				}
			}
		}
	}

	/**
	 * Adds one amount and base to the table entry keyed by FGTSPK of type and percentage, creating
	 * it when absent; which entries merge depends on FGTSPK's equality. For example two N entries
	 * at 8 with bases 1000 and 2000 and amounts 80 and 160 become one entry with base 3000 and
	 * amount 240.
	 */
	private void gravaTabela(Map<Object, Object> tabela, String tipFol, BigDecimal percentual, BigDecimal base,
			BigDecimal valor) throws Exception {

		FGTSPK pk = new FGTSPK(tipFol, percentual);
		JsonObject obj = (JsonObject) tabela.get(pk);
		BigDecimal val1 = BigDecimal.ZERO;
		BigDecimal val2 = BigDecimal.ZERO;

		if (obj == null) {
			obj = new JsonObject();
		} else {
			val1 = JsonUtils.getBigDecimal(obj, "VALOR");
			if (val1 == null) {
				val1 = BigDecimal.ZERO;
			}

			val2 = JsonUtils.getBigDecimal(obj, "BASE");
			if (val2 == null) {
				val1 = BigDecimal.ZERO;
			}
		}

		val1 = val1.add(valor);
		val2 = val2.add(base);

		obj.addProperty("VALOR", val1);
		obj.addProperty("BASE", val2);

		tabela.put(pk, obj);
	}

	/**
	 * Lists the distinct references before dataRef at which the employee has a TFPBAS or
	 * TFPBASTESTE row of the given type, newest first, each shown as MM/yyyy for both data and
	 * value. UNION removes references present in both tables.
	 */
	public void getReferenciasPassadas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject referencias = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT DISTINCT(REFERENCIA) FROM ( ");
			sql.appendSql(
					" SELECT DISTINCT(REFERENCIA) FROM TFPBAS WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA < :DATAREF ");
			sql.appendSql(" UNION ");
			sql.appendSql(
					" SELECT DISTINCT(REFERENCIA) FROM TFPBASTESTE WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA < :DATAREF ");
			sql.appendSql(") T1 ORDER BY REFERENCIA DESC");
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(requestBody, "codFunc"));
			sql.setNamedParameter("DATAREF", JsonUtils.getTimestamp(requestBody, "dataRef"));
			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(requestBody, "codEmp"));
			// tipFolha arrives as a label and is mapped to its code; an unknown label binds null,
			// and TIPFOLHA = NULL matches no row.
			sql.setNamedParameter("TIPFOLHA", mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipFolha")));

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("data", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("value", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				result.add(resultJson);
			}

			referencias = FolhaReturnObject.createSuccessReturnObject("referencias", result);

		} catch (Exception e) {
			referencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as referências passadas.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(referencias);

			JapeSession.close(hnd);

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

    /**
     * Lists the distinct post descriptions of employees in one payroll, read from TFPBASTESTE when
     * query is true and TFPBAS otherwise, ordered by description. The table name comes from that
     * fixed choice, and the type arrives as a label mapped to its code.
     */
    public void getTodosCargosFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject cargos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray result = new JsonArray();
            String tipoFolha = mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha"));
            java.sql.Timestamp date = JsonUtils.getTimestamp(requestBody, "dataRef");
            boolean query = Boolean.parseBoolean(JsonUtils.getString(requestBody, "query"));
            String tabela = query ? "TFPBASTESTE" : "TFPBAS"; 
            sql = new NativeSql(jdbc);
            sql.appendSql(
            	"SELECT\r\n" +
            	"\tDISTINCT(CAR.DESCRCARGO)\r\n" +
            	"FROM\r\n" +
            	tabela + " RESUMO\r\n" +
            	"INNER JOIN TFPFUN FUNC ON RESUMO.CODFUNC = FUNC.CODFUNC AND RESUMO.CODEMP = FUNC.CODEMP\r\n" +
            	"INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO\r\n" +
            	"WHERE\r\n" +
            	"\tRESUMO.CODEMP = :CODEMP AND\r\n" +
            	"    RESUMO.TIPFOLHA = :TIPFOLHA AND\r\n" +
            	"    RESUMO.REFERENCIA = :REFERENCIA"
            );
            sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(requestBody, "codEmp"));
            sql.setNamedParameter("TIPFOLHA", tipoFolha);
            sql.setNamedParameter("REFERENCIA", date);
            sql.appendSql(" ORDER BY CAR.DESCRCARGO");
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
                result.add(resultJson);
            }
            cargos = FolhaReturnObject.createSuccessReturnObject("cargos", result);
        } catch (Exception e) {
            cargos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os cargos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            ctx.setJsonResponse(cargos);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists grouped warnings of a payroll from queAvisosAgrupados.sql, each with its count,
     * archived count and a message from FolhaErrosAvisos: the individual text for TIPERRO 2 and
     * the generic text otherwise.
     */
    public void getAvisosAgrupados(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String teste = JsonUtils.getString(requestBody, "tabelateste");
            String parametroTeste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N";
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queAvisosAgrupados.sql");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            // The test-table condition is applied only when test tables are enabled, binding the
            // request's flag, which may be null.
            if ("S".equals(parametroTeste)) {
                sql.replaceSQLComment("TABELATESTE", " AND LFOL.TABELATESTE = :TESTE ");
                sql.setNamedParameter("TESTE", teste);
            }
			if (codDepto != null){
				sql.replaceSQLComment("DEPARTAMENTO", " AND LFOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
				sql.setNamedParameter("CODDEP", codDepto);
			}
            res = sql.executeQuery();
            FolhaErrosAvisos fea = new FolhaErrosAvisos();
            while (res.next()) {
                int codErro = res.getInt("CODERRO");
                int tipErro = res.getInt("TIPERRO");
                String mensagem = tipErro == 2 ? fea.getAvisoIndividual(codErro) : fea.getAvisoGenerico(codErro);
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("quantidade", res.getInt("QUANTIDADE"));
                resultJson.addProperty("arquivados", res.getInt("ARQUIVADOS"));
                resultJson.addProperty("coderro", codErro);
                resultJson.addProperty("tiperro", tipErro);
                resultJson.addProperty("mensagem", mensagem);
                resultJson.addProperty("codEmp", codEmp);
                resultJson.addProperty("tipFolha", tipFolha);
                // dataRef is formatted dd/MM/yyyy, so a missing date makes format throw and the
                // request return the error object.
                resultJson.addProperty("dataRef", sdf.format(dataRef));
                result.add(resultJson);
            }
            avisos = FolhaReturnObject.createSuccessReturnObject("avisos", result);
        } catch (Exception e) {
            avisos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            ctx.setJsonResponse(avisos);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the LOGFOLHA entries of one error code and type in a payroll, with the employee name
     * and the name of the user who dismissed each entry. The INNER JOIN drops entries whose
     * employee is not in TFPFUN.
     */
    public void getAvisosEspecificos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String codErro = JsonUtils.getString(requestBody, "codErro");
            String tipErro = JsonUtils.getString(requestBody, "tipErro");
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("LFOL.DTHR,");
            sql.appendSql("LFOL.REFERENCIA,");
            sql.appendSql("LFOL.TIPFOLHA,");
            sql.appendSql("LFOL.CODEMP,");
            sql.appendSql("LFOL.CODFUNC,");
            sql.appendSql("LFOL.PROBLEMA,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO,");
            sql.appendSql("LFOL.STRACE,");
            sql.appendSql("LFOL.DISMISS,");
            sql.appendSql("LFOL.CODANA,");
            sql.appendSql("LFOL.CODUSUDISMISS,");
            sql.appendSql("FUN.NOMEFUNC ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = LFOL.CODFUNC AND FUN.CODEMP = LFOL.CODEMP ");
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.TIPERRO = :TIPERRO AND LFOL.CODERRO = :CODERRO");
			if (codDepto != null){
				sql.appendSql(" AND FUN.CODDEP = :CODDEP");
			}
			sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);
			if (codDepto != null){
				sql.setNamedParameter("CODDEP", codDepto);
			}
            res = sql.executeQuery();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            while (res.next()) {
                BigDecimal codUsuDismiss = res.getBigDecimal("CODUSUDISMISS");
                // One user lookup runs per row, on the same JDBC session.
                String nomeUsuDismiss = getNomeUsuDismiss(codUsuDismiss, jdbc);
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
                resultJson.addProperty("dataRef", formatter.format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("problema", res.getString("PROBLEMA"));
                resultJson.addProperty("coderro", res.getString("CODERRO"));
                resultJson.addProperty("tiperro", res.getString("TIPERRO"));
                resultJson.addProperty("strace", res.getString("STRACE"));
                resultJson.addProperty("dismiss", res.getString("DISMISS"));
                resultJson.addProperty("codana", res.getString("CODANA"));
                resultJson.addProperty("nomeUsuDismiss", nomeUsuDismiss);
                // DTHR is formatted as a date only, so its time is not shown.
                resultJson.addProperty("dtHr", formatter.format(res.getTimestamp("DTHR")));
                resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                result.add(resultJson);
            }
            avisos = FolhaReturnObject.createSuccessReturnObject("avisos", result);
        } catch (Exception e) {
            avisos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(avisos);
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }

    /**
     * Sets DISMISS on each selected warning, stamping the current user and time, then recomputes
     * that employee's status through verificaStatusFuncionario and returns codFunc and status per
     * warning. All updates share one statement with reuseStatements on, and DISMISS, user and time
     * are bound once before the loop.
     */
    public void changeDismissAvisosSelecionados(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonArray resultArray = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray avisos = requestBody.getAsJsonArray("avisos");
            String dismiss = JsonUtils.getString(requestBody, "dismiss");
            String teste = JsonUtils.getString(requestBody, "tabelateste");
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE LOGFOLHA SET DISMISS=:DISMISS, CODUSUDISMISS=:USU, DTHR=:DTHR WHERE ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODERRO=:CODERRO AND TIPERRO=:TIPERRO");
            sql.setReuseStatements(true);
            sql.setNamedParameter("DTHR", TimeUtils.getNow());
            sql.setNamedParameter("USU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DISMISS", dismiss);
            for (int i = 0; i < avisos.size(); i++) {
                JsonObject aviso = (JsonObject) avisos.get(i);
                BigDecimal codFunc = JsonUtils.getBigDecimal(aviso, "codFunc");
                BigDecimal codEmp = JsonUtils.getBigDecimal(aviso, "codEmp");
                Timestamp dataRef = JsonUtils.getTimestamp(aviso, "dataRef");
                String tipFolha = JsonUtils.getString(aviso, "tipFolha");
                String codErro = JsonUtils.getString(aviso, "coderro");
                String tipErro = JsonUtils.getString(aviso, "tiperro");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                sql.setNamedParameter("REFERENCIA", dataRef);
                sql.setNamedParameter("CODERRO", codErro);
                sql.setNamedParameter("TIPERRO", tipErro);
                sql.executeUpdate();
                // The status is recomputed right after each update, so a later warning of the same
                // employee sees the earlier dismissals.
                BigDecimal status = verificaStatusFuncionario(jdbc, codEmp, codFunc, dataRef, tipFolha, teste);
                JsonObject obj = new JsonObject();
                obj.addProperty("codFunc", codFunc);
                obj.addProperty("status", status);
                resultArray.add(obj);
            }
            result = FolhaReturnObject.createSuccessReturnObject("results", resultArray);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns the TSIUSU name of a user: Desconhecido for a null code, an empty string for a null
     * name, and null when the user is not found or the query fails.
     */
    private String getNomeUsuDismiss(BigDecimal codUsuDismiss, JdbcWrapper jdbc) {
        if (codUsuDismiss == null) {
            return "Desconhecido";
        }
        String nomeUsuDismiss = null;
        String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODUSU", codUsuDismiss);
            rs = sql.executeQuery();
            if (rs.next()) {
                nomeUsuDismiss = rs.getString("NOMEUSU");
                nomeUsuDismiss = nomeUsuDismiss != null ? nomeUsuDismiss : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return nomeUsuDismiss;
    }

    /**
     * Recomputes one employee's payroll status from LOGFOLHA and stores it on the base record: 4
     * while any TIPERRO 2 or 3 entry is not dismissed, otherwise 0, stored and returned as null.
     * When the employee has no TIPERRO 2 or 3 entries at all, nothing is updated and null is
     * returned; any failure also returns null.
     */
    private BigDecimal verificaStatusFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef, String tipFolha, String teste) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal statusRes = BigDecimal.ZERO;
        // The parameter is compared by identity with Boolean.TRUE, as elsewhere here.
        boolean testeParametro = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
        BaseFolha base = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("CASE WHEN EXISTS (SELECT 1 FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3) AND DISMISS = 'N') ");
            sql.appendSql("THEN 4 ");
            sql.appendSql("ELSE 0 END AS STATUS ");
            sql.appendSql("FROM LOGFOLHA ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3)");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);
            res = sql.executeQuery();

            if (res.next()) {
                statusRes = res.getBigDecimal("STATUS");
                // Se 'TIPFOLHA' for 'S', 'M', 'T' ou 'I', atualiza todas as bases suplementares relacionadas
                if ("SMTI".contains(tipFolha)) {
                    // The lookup binds TIPFOLHA N, so the supplementary bases updated are those
                    // stored under type N for that employee and reference.
                    String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA";
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("CODEMP", codEmp);
                    params.put("CODFUNC", codFunc);
                    params.put("REFERENCIA", dataRef);
                    params.put("TIPFOLHA", "N");
                    List<BaseFolhaSuplementar> bases = BaseFolhaSuplementar.findByCriteria(jdbc, where, params);
                    for (BaseFolhaSuplementar folha : bases) {
                        base = BaseFolhaSuplementar.findByPK(jdbc, folha.getREFERENCIA(), folha.getCODEMP(), folha.getCODFUNC(), folha.getTIPFOLHA(), folha.getSEQFOLHA());
                        base.setSTATUS(statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
                        base.saveOrUpdate(jdbc);
                    }
                } else {
                    // The test base is used when test tables are on and teste is anything but N,
                    // null included.
                    if (testeParametro && !"N".equals(teste)) {
                        base = BaseFolhaTeste.findByPK(jdbc, tipFolha, dataRef, codEmp, codFunc);
                    } else {
                        base = BaseFolhaDomain.findByPK(jdbc, dataRef, codEmp, codFunc, tipFolha);
                    }
                    base.setSTATUS(statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
                    base.saveOrUpdate(jdbc);
                }
            }

        } catch (Exception e) {
            return null;
        } finally {
            DBUtils.closeConnections(res, sql);
        }
        return statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes;
    }

    /**
     * Service method. Builds the grouped list of warnings of the payroll.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getAdvertenciasAgrupadas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject advertencias = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            BigDecimal codDepto = null;
            // CODDEP is used only when present and not JSON null, and is bound as null when
            // absent.
            if (requestBody.has("CODDEP") && !requestBody.get("CODDEP").isJsonNull()) {
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();
            }

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("COUNT(*) AS QUANTIDADE,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            // Only TIPERRO 0 and 1 are counted here; types 2 and 3 are the ones
            // verificaStatusFuncionario checks.
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.TIPERRO IN (0,1) ");
            if (codDepto != null) {
                sql.appendSql("AND LFOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
            }
            sql.appendSql("GROUP BY CODERRO, TIPERRO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("CODDEP", codDepto);

            res = sql.executeQuery();
            FolhaErrosAvisos fea = new FolhaErrosAvisos();
            while (res.next()) {
                int codErro = res.getInt("CODERRO");
                int tipErro = res.getInt("TIPERRO");

                // TIPERRO 0 takes the individual message and any other type the generic one.
                String mensagem = tipErro == 0 ? fea.getErroIndividual(codErro) : fea.getErroGenerico(codErro);

                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("quantidade", res.getInt("QUANTIDADE"));
                resultJson.addProperty("coderro", codErro);
                resultJson.addProperty("tiperro", tipErro);
                resultJson.addProperty("mensagem", mensagem);
                resultJson.addProperty("codEmp", codEmp);
                resultJson.addProperty("tipFolha", tipFolha);
                // dataRef is echoed as the raw request string, not reformatted.
                resultJson.addProperty("dataRef", dataRef);
                result.add(resultJson);
            }

            advertencias = FolhaReturnObject.createSuccessReturnObject("advertencias", result);
        } catch (Exception e) {
            advertencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as advertências.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(advertencias);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Service method. Builds the list of specific warnings of the payroll.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getAdvertenciasEspecificas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject advertencias = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            BigDecimal codErro = JsonUtils.getBigDecimal(requestBody, "codErro");
            BigDecimal tipErro = JsonUtils.getBigDecimal(requestBody, "tipErro");

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("LFOL.DTHR,");
            sql.appendSql("LFOL.REFERENCIA,");
            sql.appendSql("LFOL.TIPFOLHA,");
            sql.appendSql("LFOL.CODEMP,");
            sql.appendSql("LFOL.CODFUNC,");
            sql.appendSql("LFOL.PROBLEMA,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO,");
            sql.appendSql("LFOL.STRACE,");
            sql.appendSql("LFOL.DISMISS,");
            sql.appendSql("LFOL.CODANA,");
            sql.appendSql("FUN.NOMEFUNC ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            // The LEFT JOIN keeps entries whose employee is missing from TFPFUN, with a null
            // NOMEFUNC.
            sql.appendSql("LEFT JOIN TFPFUN FUN ON FUN.CODFUNC = LFOL.CODFUNC AND FUN.CODEMP = LFOL.CODEMP ");
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.CODERRO = :CODERRO AND LFOL.TIPERRO = :TIPERRO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);

            res = sql.executeQuery();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                // DTHR and REFERENCIA are formatted as dates only.
                resultJson.addProperty("dthr", formatter.format(res.getTimestamp("DTHR")));
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
                resultJson.addProperty("dataRef", formatter.format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("problema", res.getString("PROBLEMA"));
                resultJson.addProperty("coderro", res.getString("CODERRO"));
                resultJson.addProperty("tiperro", res.getString("TIPERRO"));
                resultJson.addProperty("strace", res.getString("STRACE"));
                resultJson.addProperty("dismiss", res.getString("DISMISS"));
                resultJson.addProperty("codana", res.getString("CODANA"));
                resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                result.add(resultJson);
            }

            advertencias = FolhaReturnObject.createSuccessReturnObject("advertencias", result);
        } catch (Exception e) {
            advertencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as advertências.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(advertencias);
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }

    /**
     * Service method. Returns the list of departments according to the selected companies.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getDepartamentos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlBas = null;
        ResultSet res = null;
        ResultSet resBas = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sqlBas = new NativeSql(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");

            // Two queries run when at least one company is selected: the TFPBAS employees of the
            // reference, types and companies, then the distinct departments of those employees by
            // their current TFPFUN.CODDEP.
            if (empresasSelecionadas.size() > 0) {

                String[] codigoEmpresas = new String[empresasSelecionadas.size()];

                for (int i = 0; i < empresasSelecionadas.size(); i++) {
                    JsonObject obj = empresasSelecionadas.get(i).getAsJsonObject();
                    String codigoEmpresa = JsonUtils.getString(obj, "CODEMP");
                    // only numeric company codes go into the SQL text
                    codigoEmpresas[i] = codigoEmpresa == null ? null : new BigDecimal(codigoEmpresa.trim()).toPlainString();
                }
                // datRef arrives as month and year and is prefixed with day 01 before parsing.
                String dateStr = "01/" + JsonUtils.getString(requestBody, "datRef");
                Timestamp referencia = TimeUtils.toTimestamp(dateStr);
                StringBuilder folStrBldr = new StringBuilder();
                JsonArray tipFol = JsonUtils.getJsonArray(requestBody, "tipoFol");

                for (int i = 0; i < tipFol.size(); i++) {
                    // Each type is read as a single character, quoted, with quotes doubled.
                    folStrBldr.append("'" + String.valueOf(tipFol.get(i).getAsCharacter()).replace("'", "''") + "'");
                    if (i < tipFol.size() - 1) {
                        folStrBldr.append(",");
                    }
                }

                sqlBas.appendSql("SELECT CODEMP,CODFUNC FROM TFPBAS WHERE REFERENCIA = :REFERENCIA AND TIPFOLHA IN (" + folStrBldr + ") AND CODEMP IN (" + codigoEmpresas[0]);

                for (int i = 1; i < codigoEmpresas.length; i++) {
                    sqlBas.appendSql(", " + codigoEmpresas[i]);
                }
                sqlBas.appendSql(")");

                sqlBas.setNamedParameter("REFERENCIA", referencia);
                sqlBas.setNamedParameter("TIPFOLHA", tipFol);
                resBas = sqlBas.executeQuery();

                JsonArray array = new JsonArray();
                while (resBas.next()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("codFunc", resBas.getBigDecimal("CODFUNC"));
                    obj.addProperty("codEmp", resBas.getBigDecimal("CODEMP"));
                    array.add(obj);
                }
                StringBuilder empStrBldr = new StringBuilder();

                for (int i = 0; i < array.size(); i++) {
                    BigDecimal codFunc = JsonUtils.getBigDecimal(array.get(i).getAsJsonObject(), "codFunc");
                    BigDecimal codEmp = JsonUtils.getBigDecimal(array.get(i).getAsJsonObject(), "codEmp");
                    // The department query matches each (company, employee) pair found in TFPBAS,
                    // joined with OR.
                    empStrBldr.append("(FUN.CODEMP =" + codEmp + " AND FUN.CODFUNC =" + codFunc + ")");
                    if (i < array.size() - 1) {
                        empStrBldr.append(" OR ");
                    }
                }

                sql.appendSql("SELECT DISTINCT DEP.CODDEP,DEP.DESCRDEP FROM TFPFUN FUN ");
                sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
                sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
                sql.appendSql("WHERE " + empStrBldr);

                res = sql.executeQuery();

                while (res.next()) {

                    JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("coddep", res.getString("CODDEP"));
                    resultJson.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
                    result.add(resultJson);
                }

                JsonObject departamento = new JsonObject();

                departamento.add("departamentos", result);

                if (departamento != null) {
                    // Success returns a plain object with departamentos, without the success
                    // wrapper the other methods use.
                    ctx.setJsonResponse(departamento);
                }

            } else {
                JsonObject vazio = new JsonObject();
                vazio.add("departamentos", new JsonObject().getAsJsonNull());
                ctx.setJsonResponse(vazio);
            }


        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os departamentos.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlBas != null) {
                NativeSql.releaseResources(sqlBas);
                sqlBas = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            if (resBas != null) {
                resBas.close();
                resBas = null;
            }

        }
    }

    /**
     * Service method. Builds the list of business units to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getEmpresasReferenciaResumoFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String dataRef = JsonUtils.getString(requestBody, "dataRef");

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("EMP.CODEMP, ");
            sql.appendSql("EMP.NOMEFANTASIA, ");
            sql.appendSql("EMP.CGC ");
            // Companies are listed when they have at least one TFPBAS row at the reference; CGC is
            // returned unformatted as INSCRICAO.
            sql.appendSql("FROM TSIEMP EMP ");
            sql.appendSql("WHERE EMP.CODEMP IN ( ");
            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.CODEMP) ");
            sql.appendSql("FROM TFPBAS BAS ");
            sql.appendSql("WHERE REFERENCIA = :REFERENCIA) ");

            sql.setNamedParameter("REFERENCIA", dataRef);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("INSCRICAO", res.getString("CGC"));
                result.add(resultJson);
            }

            empresas = FolhaReturnObject.createSuccessReturnObject("empresas", result);
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as empresas para resumo da folha.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(empresas);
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

    /**
     * Service method. Builds the list of payroll references to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context.
     */
    public void getReferenciasResumoFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            // Returns the latest and earliest TFPBAS references, formatted dd/MM/yyyy, in one
            // object under datas.
            sql.appendSql("SELECT MAX(REFERENCIA) AS MAXIMA, MIN(REFERENCIA) AS MINIMA FROM( ");
            sql.appendSql("SELECT DISTINCT(REFERENCIA) FROM TFPBAS) T ");

            res = sql.executeQuery();
            if (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("MAXIMA", sdf.format(res.getDate("MAXIMA")));
                resultJson.addProperty("MINIMA", sdf.format(res.getDate("MINIMA")));
                result.add(resultJson);
            }

            empresas = FolhaReturnObject.createSuccessReturnObject("datas", result);
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as empresas para resumo da folha.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(empresas);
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

    /**
     * Service method. Builds the list of payroll types to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getTiposFolhaResumo(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject tiposFolha = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            JsonArray codEmps = JsonUtils.getJsonArray(requestBody, "codEmps");
            StringBuilder codEmpsString = new StringBuilder();
            // Each element must be an object with CODEMP, since it is read with getAsJsonObject.
            Iterator<JsonElement> ite = codEmps.iterator();
            boolean first = true;
            while (ite.hasNext()) {
                JsonObject empresa = ite.next().getAsJsonObject();

                if (!first) {
                    codEmpsString.append(",");
                }
                String codEmp = JsonUtils.getString(empresa, "CODEMP");
                // only numeric company codes go into the SQL text
                codEmpsString.append(codEmp == null ? null : new BigDecimal(codEmp.trim()).toPlainString());

                first = false;
            }


            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            // The two halves read the test and definitive tables with the same reference,
            // permitted-type and company conditions; UNION merges types present in both.
            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(TESTE.TIPFOLHA) ");
            sql.appendSql("FROM TFPBASTESTE TESTE ");
            sql.appendSql("WHERE TESTE.REFERENCIA = :REFERENCIA ");
            sql.appendSql(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("TESTE.TIPFOLHA"));

            if (codEmpsString.length() > 0) {
                sql.appendSql("AND TESTE.CODEMP IN (");
                sql.appendSql(codEmpsString.toString());
                sql.appendSql(") ");
            }

            sql.appendSql("UNION ");
            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.TIPFOLHA) ");
            sql.appendSql("FROM TFPBAS BAS ");
            sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
            sql.appendSql(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("BAS.TIPFOLHA"));

            if (codEmpsString.length() > 0) {
                sql.appendSql("AND BAS.CODEMP IN (");
                sql.appendSql(codEmpsString.toString());
                sql.appendSql(")");
            }

            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                // value holds the label and data the code; a code missing from the map gives a
                // null label.
                resultJson.addProperty("value", mapTipoFolhas.get(res.getString("TIPFOLHA")));
                resultJson.addProperty("data", res.getString("TIPFOLHA"));
                result.add(resultJson);

            }

            tiposFolha = FolhaReturnObject.createSuccessReturnObject("tiposDeFolha", result);

        } catch (Exception e) {

            tiposFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os tipos de folha para a empresa selecionada.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            ctx.setJsonResponse(tiposFolha);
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

	/**
	 * Returns up to one page of employee summaries per requested payroll type, 300 per page, with
	 * the company CNPJ, a terminou flag and the FPTRUNCINDEVE setting. Each page comes from
	 * getFuncionariosResumo and each employee is shaped by preparaResumo; when the test table has
	 * no rows for a type, the definitive table is read instead.
	 */
	public void getFolhasParaResumo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject info;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			info = requestBody.getAsJsonObject("jsonInfo");
			
			String outrosEventos = JsonUtils.getString(requestBody, "OUTROS_EVENTOS");
			boolean mostrarFolhasSemMovimentos = JsonUtils.getBoolean(requestBody, "MOSTRAR_FOLHAS_SEM_MOVIMENTOS");
			boolean terminou = true;
			int paginaSize = 300;
			
			// The default order is by employee name through a correlated subquery on TFPFUN.
			String order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
			if(info != null){
				// orderSelectedOption holds a value whose second ;-separated part names the order:
				// NOMEFUNC and DTADM map to subqueries, other names must look like column names,
				// and any mode other than az appends DESC.
				if(info.get("orderMode") != null && info.get("orderMode").getAsString() != null){
					order = info.get("orderSelectedOption").getAsString();
					if(order.split(";")[1].equals("NOMEFUNC")){
						order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}else if(order.split(";")[1].equals("DTADM")){
						order = "(SELECT DTADM FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}else{
						order = order.split(";")[1];
						// Apenas nomes de coluna são aceitos na ordenação
						if(!order.matches("[A-Za-z_][A-Za-z0-9_.]*"))
							order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}
					if(!info.get("orderMode").getAsString().equals("az"))
						order += " DESC";
				}
			}
			// CODEMP must be present and numeric, since getAsBigDecimal is called directly.
			BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
			ArrayList<String> tiposFolha = new ArrayList<String>();
			// TIPFOLHA may be one code or an array of codes; each is processed in turn and all
			// summaries go into the same list.
			if(requestBody.get("TIPFOLHA").isJsonArray()){
				Iterator<JsonElement> iterator = requestBody.get("TIPFOLHA").getAsJsonArray().iterator();
				while (iterator.hasNext()) {
					tiposFolha.add(iterator.next().getAsString());
				}
			}else{
				tiposFolha.add(requestBody.get("TIPFOLHA").getAsString());				
			}
			String teste = JsonUtils.getString(requestBody, "TABELATESTE");	

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DATAREF");
			JsonArray list = new JsonArray();
			
			Iterator<String> tipoFolhaIterator = tiposFolha.iterator();
			while (tipoFolhaIterator.hasNext()) {
				String tipoFolha = tipoFolhaIterator.next();
				ArrayList<FuncionarioResumo> funcionariosComFolha = getFuncionariosResumo(codEmp, 
						referencia, tipoFolha, requestBody, order, "S".equals(teste), paginaSize);
				int size = funcionariosComFolha.size();
				// terminou stays true only while every fetched page is shorter than a full page; a
				// type that returns exactly 300 rows sets it false, telling the client more may
				// follow.
				if(terminou)
					terminou = size != paginaSize;
				Iterator<FuncionarioResumo> ite = funcionariosComFolha.iterator();
				while(ite.hasNext()) {
					FuncionarioResumo func = ite.next();
					// Each employee is shaped, then released and removed from the list at once, so
					// only one employee's resources stay alive at a time.
					preparaResumo(func, jdbc, list, outrosEventos, mostrarFolhasSemMovimentos);
					func.releaseResources();
					ite.remove();
				}
				
				//Verifica se não existe folha de teste, para trazer a folha definitiva
				if(size == 0){
					// The fallback reads the definitive table with the same page number, and its
					// rows go into the same list.
					funcionariosComFolha = getFuncionariosResumo(codEmp, referencia, tipoFolha, 
							requestBody, order, false, paginaSize);
					if(terminou)
						terminou = funcionariosComFolha.size() != paginaSize;
					Iterator<FuncionarioResumo> iteFunc = funcionariosComFolha.iterator();
					while(iteFunc.hasNext()) {
						FuncionarioResumo func = iteFunc.next();
						preparaResumo(func, jdbc, list, outrosEventos, mostrarFolhasSemMovimentos);
						func.releaseResources();
						iteFunc.remove();
					}
				}
			}
			
			response = FolhaReturnObject.createSuccessReturnObject();
			response.add("FOLHAS", list);
			response.addProperty("CNPJ", getEmpresaCNPJ(jdbc, codEmp));
			response.addProperty("terminou", terminou);

			String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE", true);
		
			if (truncIndEve == null || "".equals(truncIndEve))
				truncIndEve = "2";
			
			int fpTruncIndEve = Integer.parseInt(truncIndEve);
			response.addProperty("fpTruncIndEve", fpTruncIndEve);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as folhas para resumo.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Reads the employees of one payroll type from TFPBSU (types M and I), TFPBASTESTE or TFPBAS,
	 * applies the optional filters and the employee list, orders them and keeps the rows of the
	 * requested page. Paging happens in Java: every row is read and only those numbered from
	 * (pagina - 1) × paginaSize to that plus paginaSize - 1 are kept, so page 2 of 300 keeps rows
	 * 300 to 599.
	 */
	private ArrayList<FuncionarioResumo> getFuncionariosResumo(BigDecimal codEmp, Timestamp referencia,
			String tipFolha, JsonObject requestBody, String order, boolean teste, int paginaSize) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<FuncionarioResumo> funcs = new ArrayList<FuncionarioResumo>();
		JsonArray funcionarios = new JsonArray();
		funcionarios = JsonUtils.getJsonArray(requestBody, "CODFUNC");
		
		int pagina = JsonUtils.getInt(requestBody, "paginacao");
		
		BigDecimal codDepto = JsonUtils.getBigDecimal(requestBody, "CODDEP");
		BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");
		BigDecimal codCargo = JsonUtils.getBigDecimal(requestBody, "CODCARGO");
		String codSit = JsonUtils.getString(requestBody, "CODSIT");
		if(codSit != null && codSit.isEmpty()){
			codSit = null;
		}
		
		BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");		
		Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DATAREFFILTRO");
		BigDecimal codCategEsocial = JsonUtils.getBigDecimal(requestBody, "CODCATEGESOCIAL");
		
		try {
			hnd = JapeSession.open();
	        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfFacade.getJdbcWrapper();
	        jdbc.openSession();
        
			int iniPag = (pagina - 1) * paginaSize;
			int fimPag = iniPag + paginaSize - 1;
			
			boolean intermitente = "M".equals(tipFolha) || "I".equals(tipFolha);
			
			sql = new NativeSql(jdbc);
			if(intermitente){
				sql.appendSql("SELECT * FROM TFPBSU");
			} else{
				sql.appendSql("SELECT * FROM TFPBAS");
				if(teste){
					// Appending TESTE to the table name yields TFPBASTESTE.
					sql.appendSql("TESTE");
				}
			}
			
			sql.appendSql(" BAS INNER JOIN TFPFUN FUN ON FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC");
			sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.REFERENCIA = :REFERENCIA ");
			if(intermitente){
				sql.appendSql("AND BAS.TIPFOLHA = 'N'");
			} else{
				sql.appendSql("AND BAS.TIPFOLHA = :TIPFOLHA");
			}
			// The CODDEP, CODCARGO, SITUACAO, CODSIND and CODCATEGESOCIAL filters compare the
			// history value of the reference when there is one and TFPFUN otherwise; every one but
			// CODDEP also matches everyone for -1.
			if(codDepto != null) {
				sql.appendSql(" AND (SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODDEP ");
			}
			if(codCargo != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODCARGO, FUN.CODCARGO) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODCARGO OR :CODCARGO = -1) ");
			}
			if(codSit != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.SITUACAO, FUN.SITUACAO) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :SITUACAO OR :SITUACAO = -1) ");
			}
			if(codSind != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODSIND, FUN.CODSIND) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODSIND OR :CODSIND = -1) ");
			}
			
			// DATAREFFILTRO keeps employees admitted in its own month, whose bounds are bound as
			// INIREF and FIMREF below.
			if(dataRef != null){
				sql.appendSql(" AND DTADM >= :INIREF AND DTADM <= :FIMREF ");
			}

			if(codCategEsocial != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODCATEGESOCIAL, FUN.CODCATEGESOCIAL) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODCATEGESOCIAL OR :CODCATEGESOCIAL = -1) ");
			}
			
			if (intermitente && seqFolha != null) {
				sql.appendSql(" AND BAS.SEQFOLHA = :SEQFOLHA");
			}

			if (intermitente) {
				sql.appendSql(
						"\r\n"
						+ "AND BAS.CODCONV IS NOT NULL"
						+ "\r\n"
				);
			}

			if (funcionarios != null && funcionarios.size() > 0) {
				StringBuilder builder = new StringBuilder();
				// Employee codes are split into groups of 1000 joined by OR and wrapped in an
				// extra parenthesis when more than 1000 are sent; 2500 codes give three IN lists.
				builder.append(funcionarios.size() > 1000 ? " AND (BAS.CODFUNC IN (" : " AND BAS.CODFUNC IN (");
				Iterator<JsonElement> ite = funcionarios.iterator();
				boolean first = true;
				int numFuncs = 0;
				while(ite.hasNext()) {
					// Somente valores numéricos entram na lista do IN
					String codFunc = ite.next().getAsBigDecimal().toPlainString();
					if(!first) {
						builder.append(",");
					}
					
					builder.append(codFunc);
					first = false;
					numFuncs++;
					if (numFuncs % 1000 == 0 && numFuncs < funcionarios.size()) {
						builder.append(") OR BAS.CODFUNC IN (");
						first = true;
					}
				}
				builder.append(funcionarios.size() > 1000 ? "))" : ")");
				sql.appendSql(builder.toString());
			}
			
			if (order != null) {
				sql.appendSql(" ORDER BY ");
				sql.appendSql(order);
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", referencia);
			// Every parameter is bound, null when unused, including TIPFOLHA for the TFPBSU query
			// whose text fixes type N.
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODDEP", codDepto);
			sql.setNamedParameter("SEQFOLHA", seqFolha);
			sql.setNamedParameter("CODCARGO", codCargo);
			sql.setNamedParameter("SITUACAO", codSit);
			sql.setNamedParameter("CODSIND", codSind);
			if(dataRef != null){
				sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(dataRef));
				sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(dataRef));
			}
			sql.setNamedParameter("CODCATEGESOCIAL", codCategEsocial);

			res = sql.executeQuery();
			int registro = 0;
			while(res.next()) {
				// Rows outside the page are still read from the result set, just not kept.
				if(registro >= iniPag && registro <= fimPag){
					BigDecimal codFunc = res.getBigDecimal("CODFUNC");
					BigDecimal salBase = res.getBigDecimal("SALBASE");
					BigDecimal salBruto = res.getBigDecimal("SALBRUTO");
					BigDecimal diasTrab = res.getBigDecimal("DIASTRAB");
					
					FuncionarioResumo func = new FuncionarioResumo(codEmp, codFunc, referencia, tipFolha);
					func.setSalBase(salBase);
					func.setSalBruto(salBruto);
					func.setDiasTrab(diasTrab);
					func.setTeste(teste);
					// Supplementary rows take the requested sequence, or the row's own SEQFOLHA
					// when none was requested.
					if (intermitente) {
						if(seqFolha != null) {
							func.setSeqFolha(seqFolha);
						} else {
							func.setSeqFolha(res.getBigDecimal("SEQFOLHA"));
						}
					}
					funcs.add(func);
				}
				registro++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
		
		return funcs;
	}
	
	/**
	 * Regroups the employee summaries the client sends back. Each employee is placed in its groups
	 * from getDadosAgrupamento, by company (1), department (2) or partner (3), with partner
	 * entries prorated by proporcionalizarFolha; then each group's DATA is split into subgroups by
	 * the employee's INFO.VINCULO. The result goes out under ret.
	 */
	public void agruparResumo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject actualVal = null;
		JsonObject ret = new JsonObject();
		JsonArray actualGroupInfo = null;
		JsonArray result = null;
		BigDecimal codEmpAtual = null;
		BigDecimal codFuncAtual = null;
		boolean jaCadastrado = false;
		boolean processaRegistro = true;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray rawFuncData = JsonUtils.getJsonArray(requestBody, "infoResumo");
			int selectedGroup = JsonUtils.getInt(requestBody, "agrupamento");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			
			result = new JsonArray();
			
			Iterator<JsonElement> ite = rawFuncData.iterator();
			while (ite.hasNext()) {
				actualVal = ite.next().getAsJsonObject();
				
				codEmpAtual = JsonUtils.getBigDecimal(actualVal, "CODEMP");
				codFuncAtual = JsonUtils.getBigDecimal(actualVal, "CODFUNC");
                // An employee whose group lookup throws is logged and skipped rather than failing
                // the request.
                try{
                    actualGroupInfo = getDadosAgrupamento(codEmpAtual, codFuncAtual, referencia, selectedGroup, jdbc);
                    processaRegistro = true;
                } catch(Exception e) {
                    System.out.println("Registro do funcionrio: " + codFuncAtual + " da empresa: " + codEmpAtual + ". No ser processado pois no est configurado neste agrupamento. Mensagem: " + e.getMessage());
                    processaRegistro = false;
                }
				
				if(processaRegistro){
					// Each group object of the lookup is handled in turn, so an employee with
					// periods for two partners appears in both groups.
					Iterator<JsonElement> groupIte = actualGroupInfo.iterator();
					while (groupIte.hasNext()) {
						JsonObject actualGroupJson = groupIte.next().getAsJsonObject();
						String actualCodigo = JsonUtils.getString(actualGroupJson, "CODIGO");
						BigDecimal proporcao = JsonUtils.getBigDecimal(actualGroupJson, "PERCENT");
						
						// A linear search by CODIGO merges the employee into an existing group.
						// jaCadastrado is reset for each group, so a group not yet in the result
						// is added even when an earlier group of the same employee matched.
						jaCadastrado = false;
						Iterator<JsonElement> iteResult = result.iterator();
						while (iteResult.hasNext()) {
							JsonObject resultObj = iteResult.next().getAsJsonObject();
							String codigo = JsonUtils.getString(resultObj, "CODIGO");
							JsonArray data = JsonUtils.getJsonArray(resultObj, "DATA");
							if(!codigo.equals(actualCodigo)){
								continue;
							}
							jaCadastrado = true;
							// Partner grouping adds a prorated copy; the other groupings add the
							// original entry.
							if(selectedGroup == 3){
								data.add(proporcionalizarFolha(actualVal, proporcao));
							}else{
								data.add(actualVal);
							}
							break;
						}
						
						if(!jaCadastrado){
							if(selectedGroup == 3){
								actualGroupJson.get("DATA").getAsJsonArray().add(proporcionalizarFolha(actualVal, proporcao));
							}else{
								actualGroupJson.get("DATA").getAsJsonArray().add(actualVal);
							}
							// When no group matches, the lookup's own object, with its DESC,
							// CODIGO and a DATA holding this entry, becomes a new result entry.
							result.add(actualGroupJson);
						}
					}
				}
				jaCadastrado = false;
			}
			
			// Acrescentando o agrupamento de vinculo no resultado
			JsonArray dataFunc = null;
			JsonObject dataFuncObj = null;
			JsonObject infoFunc = null;
			JsonArray dataDataVinc = null;
			JsonObject dataVincObj = null;
			BigDecimal vinculoFunAtual = null;
			JsonArray dataVinc = new JsonArray();
			boolean possuiVinc = false;
			BigDecimal vinculoData = null;
			
			// The second pass rebuilds each group's DATA as a list of {VINCULO, DATA} subgroups in
			// the order bonds first appear; entries with a null VINCULO each get their own
			// subgroup.
			Iterator<JsonElement> iteResult = result.iterator();
			while (iteResult.hasNext()) {
				JsonObject resultObj = iteResult.next().getAsJsonObject();
				dataFunc = JsonUtils.getJsonArray(resultObj, "DATA");
				
				dataVinc = new JsonArray();
				
				Iterator<JsonElement> iteDataFunc = dataFunc.iterator();
				while (iteDataFunc.hasNext()) {
					dataFuncObj = iteDataFunc.next().getAsJsonObject();
					infoFunc = JsonUtils.getJsonObject(dataFuncObj, "INFO");
					vinculoFunAtual = JsonUtils.getBigDecimal(infoFunc, "VINCULO");
					
					Iterator<JsonElement> iteDataVinc = dataVinc.iterator();
					while (iteDataVinc.hasNext()) {
						dataVincObj = iteDataVinc.next().getAsJsonObject();
						vinculoData = JsonUtils.getBigDecimal(dataVincObj, "VINCULO");
						dataDataVinc = JsonUtils.getJsonArray(dataVincObj, "DATA");

						if(vinculoFunAtual != null && vinculoData != null && vinculoData.compareTo(vinculoFunAtual) == 0){
							possuiVinc = true;
							dataDataVinc.add(dataFuncObj);
							break;
						}
					}
					
					if(!possuiVinc){
						JsonObject aux = new JsonObject();
						aux.addProperty("VINCULO", vinculoFunAtual);
						aux.add("DATA", new JsonArray());
						aux.get("DATA").getAsJsonArray().add(dataFuncObj);
						dataVinc.add(aux);					}
					
					possuiVinc = false;
				}
				// The old DATA array is replaced by the subgroup list.
				resultObj.remove("DATA");
				resultObj.add("DATA", dataVinc);
			}
			
			ret.add("ret", result);
		} catch (Exception e) {
			ret = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados para impressão do resumo.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(ret);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the entry itself when percent is 1, otherwise a deep copy with SALBASE, SALBRUTO,
	 * VALORFGTS, DESCONTOS and SALLIQ scaled by percent, and in each base of evts VLREVENTO and
	 * INDICE plus the VALOR and INDICE of its provs and descs. For example SALBRUTO 3000 at 0.33
	 * becomes 990.00; DIASTRAB is not scaled.
	 */
	private JsonObject proporcionalizarFolha(JsonObject folha, BigDecimal percent) throws Exception {
		if (percent.compareTo(BigDecimal.ONE) == 0) {
			return folha;
		}
		
		JsonObject copy = null;
		try {
			JsonParser parser = new JsonParser();
			// Reparsing the JSON text gives an independent copy, so the caller's entry stays
			// unscaled for other groups.
			copy = (JsonObject) parser.parse(folha.toString());
			
			copy.addProperty("SALBASE", JsonUtils.getBigDecimal(folha, "SALBASE").multiply(percent));
			copy.addProperty("SALBRUTO", JsonUtils.getBigDecimal(folha, "SALBRUTO").multiply(percent));
			copy.addProperty("VALORFGTS", JsonUtils.getBigDecimal(folha, "VALORFGTS").multiply(percent));
			copy.addProperty("DESCONTOS", JsonUtils.getBigDecimal(folha, "DESCONTOS").multiply(percent));
			copy.addProperty("SALLIQ", JsonUtils.getBigDecimal(folha, "SALLIQ").multiply(percent));
						
			JsonArray bases = JsonUtils.getJsonArray(copy, "evts");
			Iterator<JsonElement> ite = bases.iterator();
			while (ite.hasNext()) {
				JsonObject base = ite.next().getAsJsonObject();

				base.addProperty("VLREVENTO", JsonUtils.getBigDecimal(base, "VLREVENTO").multiply(percent));
				base.addProperty("INDICE", JsonUtils.getBigDecimal(base, "INDICE").multiply(percent));
				
				JsonArray proventos = JsonUtils.getJsonArray(base, "provs");
				JsonArray descontos = JsonUtils.getJsonArray(base, "descs");
				
				Iterator<JsonElement> iteProv = proventos.iterator();
				while (iteProv.hasNext()) {
					JsonObject provento = iteProv.next().getAsJsonObject();
					
					provento.addProperty("VALOR", JsonUtils.getBigDecimal(provento, "VALOR").multiply(percent));
					provento.addProperty("INDICE", JsonUtils.getBigDecimal(provento, "INDICE").multiply(percent));
				}
				
				Iterator<JsonElement> iteDesc = descontos.iterator();
				while (iteDesc.hasNext()) {
					JsonObject desconto = iteDesc.next().getAsJsonObject();
					
					desconto.addProperty("VALOR", JsonUtils.getBigDecimal(desconto, "VALOR").multiply(percent));
					desconto.addProperty("INDICE", JsonUtils.getBigDecimal(desconto, "INDICE").multiply(percent));
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return copy;
	}

	/**
	 * Delegates payslip generation to GerenciadorFolhaHelper.geraHolerites; no session, error
	 * handling or rollback happens here.
	 */
	public void downloadHolerites(ServiceContext ctx) throws MGEModelException {
		JsonObject result = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		result = GerenciadorFolhaHelper.geraHolerites(requestBody);

		ctx.setJsonResponse(result);
	}

	/**
	 * Sends a payslip report by e-mail to each selected employee with a registered address,
	 * through EmailHelper.enviarRelatorioEmail. Employees without an address are collected as
	 * errors, and after the loop the response is replaced by that list under erros. A missing
	 * FPCODSMTP parameter returns an SMTP error object without sending anything.
	 */
	public void enviaHoleritePorEmail(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		String docParameter = null;
		
		JsonArray erros = new JsonArray();
		try{
		
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = DBUtils.openConnection();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = requestBody.getAsJsonArray("funcs");
			
			docParameter = JsonUtils.getString(requestBody, "docParameter");
			
			JsonObject paramsJson = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			String nomeZip = JsonUtils.getString(requestBody, "nomeZip");
			String nomePDF = JsonUtils.getString(requestBody, "nomePDF");
			
			// Line breaks, slashes, backslashes, ?, %, *, :, |, dots, double quotes and angle
			// brackets in the file names are replaced with underscores.
			nomeZip = nomeZip.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
			nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
			
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			
			if(codSMTP == null){
				result.addProperty("error", "Conta *SMTP* #n\u00e3o encontrada#. Verifique se ela est\u00e1 cadastrada e se o par\u00e2metro *FPCODSMTP* aponta para a conta SMTP correta.");
				result.addProperty("errorType", "SMTP");
			}else{
				try {
					String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
	
					// A blank FPPASTAPADRAO, empty or a single space, makes subreports load from
					// ./; a failure reading it is printed and SUBREPORT_DIR is then left unset.
					if ((pastaPadrao == null) || (pastaPadrao.equals("")) || (pastaPadrao.equals(" "))) {
						paramsJson.addProperty("SUBREPORT_DIR", "./");
					} else {
						paramsJson.addProperty("SUBREPORT_DIR", pastaPadrao);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				JsonObject funcionario = null;
				BigDecimal codEmp = null;
				BigDecimal codFunc = null;
				BigDecimal seqFolha = null;
				String emailDestinatario = "";
				String nomeFunc = "";
				// The subject names the type as sent in the request and the reference as
				// dd/MM/yyyy, and is the same for every employee.
				String assunto = "Demonstrativo de Pagamento" + " (" + tipoFolha + " - " + new SimpleDateFormat("dd/MM/yyyy").format(referencia) + ")";
				
				for (JsonElement obj : funcionarios) {
					funcionario = obj.getAsJsonObject();
					// CODEMP, CODFUNC, NOMEFUNC and SEQFOLHA must be present on each employee,
					// since they are read without null checks.
					codEmp = funcionario.get("CODEMP").getAsBigDecimal();
					codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
					nomeFunc = funcionario.get("NOMEFUNC").getAsString();
					seqFolha = funcionario.get("SEQFOLHA").getAsBigDecimal();
					
					emailDestinatario = EmailHelper.getEmailDestinatario(codEmp, codFunc);
					
					if(emailDestinatario == null || "".equals(emailDestinatario)){
						JsonObject erro = new JsonObject();
						erro.addProperty("MSG", " E-mail n\u00e3o cadastrado. Holerite n\u00e3o enviado.");				
						erro.addProperty("CODEMP", codEmp);				
						erro.addProperty("CODFUNC", codFunc);				
						erro.addProperty("NOMEFUNC", nomeFunc);				
						erro.addProperty("VERIFICADO", false);				
						erros.add(erro);
					}else{
						JsonObject params = new JsonObject();
						int qtdMinutosHoje = TimeUtils.getTimeInMinutes(TimeUtils.getNow());
						// paramsJson is one object shared by all iterations; the per-employee
						// values overwrite the previous ones, and replicaParamsRelatorio's result
						// replaces it before it is attached.
						paramsJson.addProperty("PCODFUNC", codFunc);
						paramsJson.addProperty("PSEQFOLHA", seqFolha);
						paramsJson.addProperty("PCODEMP", codEmp);
						paramsJson.addProperty("PREFERENCIA", sdf.format(referencia));
						paramsJson.addProperty("PTIPFOLHA", tipoFolha);
											
						paramsJson = FolhaUtils.replicaParamsRelatorio(paramsJson);
						
						params.add("params", paramsJson);
						params.addProperty("assunto", assunto);
						params.addProperty("mensagem", criaMensagemEmailHolerite(referencia, nomeFunc, qtdMinutosHoje));
		
						/* ******************************************************************
						* Acrescentando anexo ao e-mail antes de envi\u00e1-lo.
						* ****************************************************************** */
						
						boolean enviado = EmailHelper.enviarRelatorioEmail(dwfFacade, docParameter, params, emailDestinatario);
												
						if(enviado){
							result = FolhaReturnObject.createSuccessReturnObject("success", "Email enviado com sucesso!");
						}
					}
				}
				result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
			}
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel enviar o email com o(s) holerite(s).", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			if (result != null)
				ctx.setJsonResponse(result);

			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Builds the e-mail body: a greeting with the first word of the name, the reference date, and
	 * a closing chosen by qtdMinutosHoje, day from 240 up to 719, afternoon from 720 up to 1139,
	 * night otherwise. A name without a space is used whole.
	 */
	private String criaMensagemEmailHolerite(Timestamp referencia, String nomeFunc, int qtdMinutosHoje) {
		String msgFinal = "";
		
		if(qtdMinutosHoje >= 240 && qtdMinutosHoje < 720){
			msgFinal = "<br>Tenha um \u00f3timo dia!";
			
		}else if(qtdMinutosHoje >= 720 && qtdMinutosHoje < 1140){
			msgFinal = "<br>Tenha uma \u00f3tima tarde!";
			
		}else{
			msgFinal = "<br>Tenha uma \u00f3tima noite!";
		}
		
		String mensagem = "Ol\u00e1 "+nomeFunc.substring(0, nomeFunc.indexOf(" ") > 0 ? nomeFunc.indexOf(" ") : nomeFunc.length())+" :) <br>"
				+ "O holerite da refer\u00eancia "+new SimpleDateFormat("dd/MM/yyyy").format(referencia)+" est\u00e1 em anexo."
				+ msgFinal;
		
		return mensagem;
	}
	
	/**
	 * Returns the groups an employee belongs to, as objects with DESC, CODIGO and an empty DATA.
	 * Type 1 gives the company with its formatted CGC as code, type 2 the department from history
	 * or TFPFUN, and any other type the partner periods in the month, each with PERCENT; no period
	 * gives partner 0 with PERCENT 1. A missing company or department row gives an empty array, so
	 * the employee joins no group.
	 */
	private JsonArray getDadosAgrupamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int tpAgroup, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		JsonObject resultJson = new JsonObject();
		JsonArray resultArray = new JsonArray();
		
		try{
			
			sql = new NativeSql(jdbc);
			
			if (tpAgroup == 1) {
				sql.appendSql("SELECT CGC, NOMEFANTASIA ");
				sql.appendSql("  FROM TSIEMP ");
				sql.appendSql(" WHERE CODEMP = :CODEMP ");
				
				sql.setNamedParameter("CODEMP", codEmp);
				
				rs = sql.executeQuery();
				
				if(rs.next()){
					resultJson.addProperty("DESC", rs.getString("NOMEFANTASIA"));
					resultJson.addProperty("CODIGO", StringUtils.formataCgcCpf(rs.getString("CGC")));
					resultJson.add("DATA", new JsonArray());
					resultArray.add(resultJson);
				}
			} else if (tpAgroup == 2) {
				sql.appendSql("SELECT CODDEP, DESCRDEP FROM TFPDEP WHERE CODDEP = ( ");
				sql.appendSql("SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN ");
				sql.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
				sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP) ");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", referencia);
				
				rs = sql.executeQuery();
				
				if(rs.next()){
					resultJson.addProperty("DESC", rs.getString("DESCRDEP"));
					resultJson.addProperty("CODIGO", rs.getString("CODDEP"));
					resultJson.add("DATA", new JsonArray());
					resultArray.add(resultJson);
				}
				
			} else {
				Timestamp iniRef = TimeUtils.getMonthStart(referencia);
				Timestamp fimRef = TimeUtils.getMonthEnd(referencia);
				
				sql.setReuseStatements(true);
				sql.appendSql("SELECT * FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
				sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
				sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM))");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("INIREF", iniRef);
				sql.setNamedParameter("FIMREF", fimRef);
				
				Timestamp dtIni, dtFim;
				boolean temTomador = false;
				BigDecimal diasReferencia = BigDecimal.ZERO;
				
				rs = sql.executeQuery();
				
				while (rs.next()) {
					temTomador = true;
					dtIni = rs.getTimestamp("DTINICIO");
					dtFim = rs.getTimestamp("DTFIM");
					
					if (dtIni != null) {
						if (dtIni.before(iniRef)) {
							dtIni = iniRef;
						}
					} else {
						dtIni = iniRef;
					}
					
					if (dtFim != null) {
						if (dtFim.after(fimRef)) {
							dtFim = fimRef;
						}
					} else {
						dtFim = fimRef;
					}
					
					// Days are clipped to the month and summed over all partners, as in
					// calculaPercentualTomador.
					diasReferencia = diasReferencia.add(BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1));
				}
				
				rs.close();
				sql.resetSqlBuf();
				
				// Unlike calculaPercentualTomador, this query returns every partner's periods, one
				// group object per period; two periods of the same partner give two objects with
				// the same CODIGO.
				if (temTomador) {
					sql.appendSql("SELECT ");
					sql.appendSql("\tTOM.CODPARC, ");
					sql.appendSql("\tPAR.NOMEPARC, ");
					sql.appendSql("\tTOM.DTINICIO, ");
					sql.appendSql("\tTOM.DTFIM ");
					sql.appendSql("FROM TFPTOM TOM ");
					sql.appendSql("INNER JOIN TGFPAR PAR ON PAR.CODPARC = TOM.CODPARC ");
					sql.appendSql("WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
					sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
					sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)) ");
				} else {
					sql.appendSql("SELECT PAR.CODPARC, PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = 0");
				}
				
				BigDecimal diasTomador;
				
				rs = sql.executeQuery();
				
				while(rs.next()){
					resultJson = new JsonObject();
					
					resultJson.addProperty("DESC", rs.getString("NOMEPARC"));
					resultJson.addProperty("CODIGO", rs.getString("CODPARC"));
					resultJson.add("DATA", new JsonArray());
					
					if (temTomador) {
						dtIni = rs.getTimestamp("DTINICIO");
						dtFim = rs.getTimestamp("DTFIM");
						
						if (dtIni != null) {
							if (dtIni.before(iniRef)) {
								dtIni = iniRef;
							}
						} else {
							dtIni = iniRef;
						}
						
						if (dtFim != null) {
							if (dtFim.after(fimRef)) {
								dtFim = fimRef;
							}
						} else {
							dtFim = fimRef;
						}
						
						diasTomador = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1);
						
						// PERCENT is that period's days over all partner days, two decimals with
						// HALF_EVEN, so 15 of 30 gives 0.50.
						resultJson.addProperty("PERCENT", diasTomador.divide(diasReferencia, 2, RoundingMode.HALF_EVEN));
					} else {
						resultJson.addProperty("PERCENT", BigDecimal.ONE);
					}
					
					resultArray.add(resultJson);
				}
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
				rs.close();
				rs = null;
			}
		}
		
		return resultArray;
	}

	/**
	 * Returns the current date and time as dd/MM/yyyy HH:mm for printed summaries.
	 */
	public void getDtEmissao(ServiceContext ctx) throws Exception {
		JsonObject ret = new JsonObject();
		try {
			ret.addProperty("dtAtual", TimeUtils.getNow("dd/MM/yyyy HH:mm"));
		} catch (Exception e) {
			ret = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel carregar os dados para impress\u00e3o do resumo.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(ret);
		}
	}

	/**
	 * Builds one employee's summary object. Header values come from the FuncionarioResumo,
	 * VALORFGTS from the FGTS base events, INFO from queInfoFuncResumo.sql, and evts lists
	 * calculation bases, each with the proventos and descontos that compose it; events belonging
	 * to no base gather in an Outros base with code -999. The object is appended to list only when
	 * it has non-base events, more than one base, or mostrarFolhasSemMovimentos is set.
	 */
	private void preparaResumo(FuncionarioResumo func, JdbcWrapper jdbc, JsonArray list, String outrosEventos, boolean mostrarFolhasSemMovimentos) throws Exception {
		JsonObject jo = new JsonObject();
		List<BigDecimal> basesCods = new ArrayList<BigDecimal>();
		HashMap<BigDecimal, PayrollItem> map = null;
		JsonArray bases = new JsonArray();
		BigDecimal outros = BigDecimal.valueOf(-999);
		BigDecimal descontos = BigDecimal.ZERO;
		BigDecimal proventos = BigDecimal.ZERO;

		NativeSql sqlFgts = null;
		ResultSet setFgts = null;

		JsonObject resultFuncInfo = new JsonObject();

		NativeSql sqlFunc = null;
		ResultSet setFunc = null;

		JsonArray resultEvts = null;

		NativeSql sqlEvts = null;
		ResultSet setEvts = null;

		Timestamp datRef = null;
        datRef = func.getReferencia();
        Timestamp datRefFim = null;
        datRefFim = TimeUtils.getMonthEnd(datRef);

		boolean possuiEventos = false;

		try {
			sqlFgts = new NativeSql(jdbc);
			sqlFgts.setReuseStatements(true);
			// FGTS bases are active accumulator events with identification 10, 11 or 31; with
			// outrosEventos S they must also print on the payslip.
			sqlFgts.appendSql("SELECT * FROM TFPEVE WHERE ACUMULADOR='S' AND IDENTIFICACAO IN (10,11,31) AND ATIVO='S'");
			if ("S".equals(outrosEventos)) {
				sqlFgts.appendSql(" AND IMPHOLLERIT = 'S' ");
			}

			sqlFunc = new NativeSql(jdbc);
			sqlFunc.setReuseStatements(true);
			NativeSql.releaseResources(sqlFunc);
			sqlFunc = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queInfoFuncResumo.sql");

			sqlEvts = new NativeSql(jdbc);
			sqlEvts.setReuseStatements(true);
			// For a given event, this lists the base events it composes, through TFPEBA rows whose
			// CODEVENTOCOMP is that event.
			sqlEvts.appendSql("SELECT EVE.* FROM ");
			sqlEvts.appendSql("(SELECT CODEVENTOACUM FROM TFPEBA WHERE CODEVENTOCOMP=:CODEVE ) EBA ");
			sqlEvts.appendSql("INNER JOIN TFPEVE EVE ");
			sqlEvts.appendSql("ON EBA.CODEVENTOACUM=EVE.CODEVENTO ");

			String basesInFol = "";

			map = new HashMap<BigDecimal, PayrollItem>();
            // The payroll's accumulator events, filtered by outrosEventos like the FGTS query,
            // fill map by code and the comma list basesInFol that restricts the base queries.
            List<PayrollItem> listaEventos = func.getEventos(jdbc, outrosEventos);
            for(PayrollItem evt : listaEventos){

                if("S".equals(evt.getAcumulador())){

                    if( ("S".equals(outrosEventos) && outrosEventos.equals(evt.getImprimeHolerite())) || "N".equals(outrosEventos)){
                        if(!basesInFol.equals("")){
                            basesInFol = basesInFol + ",";
                        }

                        basesInFol = basesInFol + evt.getCodEve().toString();

                        map.put(evt.getCodEve(), evt);
                    }
                }
            }

			jo.addProperty("CODFUNC", func.getCodFunc());
			jo.addProperty("CODEMP", func.getCodEmp());
			jo.addProperty("SALBASE", func.getSalBase());
			jo.addProperty("SALBRUTO", func.getSalBruto());
			jo.addProperty("DIASTRAB", func.getDiasTrab());
			jo.addProperty("TIPOFOLHA", func.getTipFolha());

			//FGTS
			try {
				BigDecimal result = BigDecimal.ZERO;

				// Without any base in the payroll the FGTS query has no IN list, but only codes
				// present in map add to the sum, which then stays 0.
				if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
					sqlFgts.appendSql(" AND CODEVENTO IN (" + basesInFol + ") ");
				}

				try {
					setFgts = sqlFgts.executeQuery();

                    while (setFgts.next()) {
						BigDecimal codEve = setFgts.getBigDecimal("CODEVENTO");
						if(map.containsKey(codEve)){
							// VALORFGTS first holds the summed FGTS base, and the INFO loop below
							// turns it into the FGTS amount.
							result = result.add(map.get(codEve).getValEve());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (setFgts != null) {
						setFgts.close();
						setFgts = null;
					}
				}
				jo.addProperty("VALORFGTS", result);
			} catch (Exception e) {
				// Any failure in the FGTS block leaves VALORFGTS at 0 without failing the
				// employee.
				jo.addProperty("VALORFGTS", 0);
			}

            sqlFunc.setNamedParameter("CODFUNC", func.getCodFunc());
            sqlFunc.setNamedParameter("CODEMP", func.getCodEmp());
            sqlFunc.setNamedParameter("REFERENCIA", func.getReferencia());
            sqlFunc.setNamedParameter("DTFIMREF", datRefFim);
            sqlFunc.setNamedParameter("DTINIREF", datRef);

			setFunc = sqlFunc.executeQuery();


            // Processa resultset
            while (setFunc.next()) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                resultFuncInfo.addProperty("CODFUNC", setFunc.getBigDecimal("CODFUNC"));
                resultFuncInfo.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(setFunc.getString("NOMEFUNC")));
    			jo.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(setFunc.getString("NOMEFUNC")));
				Date dtNasc =  setFunc.getDate("DTNASC");
				if(dtNasc != null){
					resultFuncInfo.addProperty("DTNASC", format.format(dtNasc));
				}
				else{
					resultFuncInfo.addProperty("DTNASC", "");
				}
                resultFuncInfo.addProperty("DTADM", format.format(setFunc.getDate("DTADM")));
                resultFuncInfo.addProperty("CPF", StringUtils.formataCgcCpf(setFunc.getString("CPF")));
                resultFuncInfo.addProperty("PIS", setFunc.getString("PIS"));
                resultFuncInfo.addProperty("NUMCPS", setFunc.getString("NUMCPS"));
                resultFuncInfo.addProperty("FUNCAO", AnalyticUtils.upperCaseFirsts(setFunc.getString("FUNCAO")));
                resultFuncInfo.addProperty("CARGO", setFunc.getString("CARGO"));
                resultFuncInfo.addProperty("CODDEP", setFunc.getBigDecimal("CODDEP"));
				resultFuncInfo.addProperty("DEPARTAMENTO", setFunc.getString("DEPARTAMENTO"));
                resultFuncInfo.addProperty("DESCRCATEGESOCIAL", setFunc.getString("DESCRCATEGESOCIAL"));
                resultFuncInfo.addProperty("CODCATEGESOCIAL", setFunc.getString("CODCATEGESOCIAL"));
                resultFuncInfo.addProperty("SITUACAO", setFunc.getBigDecimal("SITUACAO"));
				// SITUACAO is read as text and parsed as an int to pick the description.
				resultFuncInfo.addProperty("DESCRSITUACAO", getDescricaoSituacao(Integer.parseInt(setFunc.getString("SITUACAO"))));
                if(setFunc.getDate("DTINIOCOR") != null){
                    resultFuncInfo.addProperty("DTINIOCOR", format.format(setFunc.getDate("DTINIOCOR")));
                }

				// Dismissal date and termination type are added only for SITUACAO 0.
				if(setFunc.getBigDecimal("SITUACAO").compareTo(BigDecimal.ZERO) == 0){
					Timestamp dtDem = setFunc.getTimestamp("DTDEM");
					String dataDemissao = "";

					if(dtDem != null){
						dataDemissao = format.format(dtDem);
					}

				 	resultFuncInfo.addProperty("DTDEM", dataDemissao);
					resultFuncInfo.addProperty("DESCRTIPRESC", setFunc.getString("DESCRTIPRESC"));
            	}

                resultFuncInfo.addProperty("DEPENDIRF", setFunc.getInt("DEPENDIRF"));
				resultFuncInfo.addProperty("SALFAM", setFunc.getInt("SALFAM"));
				resultFuncInfo.addProperty("VINCULO", setFunc.getInt("VINCULO"));
				resultFuncInfo.addProperty("CONVENIO", setFunc.getInt("CONVENIO"));
                resultFuncInfo.addProperty("DEPENDIRF", setFunc.getInt("DEPENDIRF"));
				resultFuncInfo.addProperty("SALFAM", setFunc.getInt("SALFAM"));
				if(setFunc.getString("CODGOVERNO") != null){
					resultFuncInfo.addProperty("CODGOVERNO", setFunc.getString("CODGOVERNO"));
				}else{
					resultFuncInfo.addProperty("CODGOVERNO", "");
				}

				// The percentage is 8, or PERFGTSMENOR of the fiscal register for VINCULO 55; the
				// amount is then base times percentage over 100 truncated to two decimals, so a
				// base of 2500 gives 200.00.
				BigDecimal percFGTS = BigDecimal.valueOf(8);

				if(setFunc.getBigDecimal("VINCULO").compareTo(BigDecimal.valueOf(55)) == 0){

				  	boolean booRegFisEmpresa = ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO) == 0);
				  	BigDecimal codRegFis = getCodRegFis(jdbc, func.getCodEmp(), setFunc.getBigDecimal("CODDEP"), booRegFisEmpresa);
                    JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, datRef);
				  	percFGTS = JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR");
				  }

				BigDecimal vlrFgtsFunc = FolhaUtils.trunc2(JsonUtils.getBigDecimal(jo, "VALORFGTS").multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2);
				jo.addProperty("VALORFGTS", vlrFgtsFunc);
            }

            jo.add("INFO", resultFuncInfo);

			if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
				sqlEvts.appendSql("WHERE EVE.CODEVENTO IN (" + basesInFol + ") ");
			}

            // The events are fetched a second time for the base breakdown.
            listaEventos = func.getEventos(jdbc, outrosEventos);

			for(PayrollItem evt : listaEventos){
				if( ("S".equals(outrosEventos)
						&& outrosEventos.equals(evt.getImprimeHolerite())
						&& outrosEventos.equals(evt.getImprimeHolerite()))

						|| ("N".equals(outrosEventos) )
				) {
					// resultEvts is recreated for every event, so it holds only the bases related
					// to the current event.
					resultEvts = new JsonArray();
					// Total de proventos e total de descontos
					if (evt.getTipoEve() != 0) {
						// possuiEventos records that at least one non-base event was calculated.
						possuiEventos = true;
					}
					// Only events with BASELIQUIDO S count toward DESCONTOS and SALLIQ; proventos
					// 3000 and descontos 450 give SALLIQ 2550.
					if (evt.getTipoEve() == -1 && evt.getBaseLiquido().equals("S")) {
						descontos = descontos.add(evt.getValEve());
					} else if (evt.getTipoEve() == 1 && evt.getBaseLiquido().equals("S")) {
						proventos = proventos.add(evt.getValEve());
					} else if (evt.getTipoEve() == 0) {
						JsonObject evtAux = new JsonObject();
						evtAux.addProperty("CODEVENTO", evt.getCodEve());
						evtAux.addProperty("IMPHOLLERIT", evt.getImprimeHolerite());
						evtAux.addProperty("DESCREVENTO", evt.getDescEve());
						evtAux.addProperty("UNIDADE", evt.getUnidEve());
						evtAux.addProperty("VLREVENTO", evt.getValEve());
						evtAux.addProperty("INDICE", evt.getIndEve());
						evtAux.add("provs", new JsonArray());
						evtAux.add("descs", new JsonArray());
						resultEvts.add(evtAux);
					}

					// The bases each event composes are added as well; the query runs only with
					// basesInFol, since its IN condition limits it to bases present in the
					// payroll.
					if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
						sqlEvts.setNamedParameter("CODEVE", evt.getCodEve().intValueExact());

						try {
							setEvts = sqlEvts.executeQuery();

							while (setEvts.next()) {
								JsonObject evtAux = new JsonObject();
								evtAux.addProperty("CODEVENTO", setEvts.getBigDecimal("CODEVENTO"));
								evtAux.addProperty("IMPHOLLERIT", setEvts.getString("IMPHOLLERIT"));
								evtAux.addProperty("DESCREVENTO", setEvts.getString("DESCREVENTO"));
								evtAux.addProperty("UNIDADE", setEvts.getString("UNIDADE"));
								evtAux.addProperty("VLREVENTO", setEvts.getFloat("VLREVENTO"));
								evtAux.addProperty("INDICE", setEvts.getFloat("INDICE"));
								evtAux.add("provs", new JsonArray());
								evtAux.add("descs", new JsonArray());
								resultEvts.add(evtAux);
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							if (setEvts != null) {
								setEvts.close();
								setEvts = null;
							}
						}
					}

					JsonArray nBases = resultEvts;
					if (nBases.size() > 0) {
						for(int i = 0; i < nBases.size(); i++){
							JsonObject base = nBases.get(i).getAsJsonObject();
							BigDecimal codEve = JsonUtils.getBigDecimal(base, "CODEVENTO");
							// basesCods runs parallel to bases, so the index of a code there is
							// the index of its base object, and each base is added once.
							if (!basesCods.contains(codEve)) {
								basesCods.add(codEve);
								bases.add(base);
							}
							int idx = basesCods.indexOf(codEve);

							// An event goes into a base's provs or descs only when TFPEBA links
							// them; base events, of type 0, go into neither.
							if(compoeBase(jdbc, evt.getCodEve(), codEve)){
								if (evt.getTipoEve() == 1) {
									bases.get(idx).getAsJsonObject().get("provs").getAsJsonArray().add(evt.toJson());
								} else if (evt.getTipoEve() == -1) {
									bases.get(idx).getAsJsonObject().get("descs").getAsJsonArray().add(evt.toJson());
								}
							}
							// Aqui vai o total por base de cálculo para ser apresentado como resumo na tabela
								bases.get(idx).getAsJsonObject().addProperty("VLREVENTO", (map.get(codEve) != null ? map.get(codEve).getValEve() : BigDecimal.ZERO));
								// Base totals come from map, the payroll's own accumulator value,
								// rather than from the sum of the listed events; a base missing
								// from map shows 0.
								bases.get(idx).getAsJsonObject().addProperty("INDICE", (map.get(codEve) != null ? map.get(codEve).getIndEve() : BigDecimal.ZERO));
						}
					} else {
						// Evento calculados mas não atribuídos a bases
						if (!basesCods.contains(outros)) {
							// The Outros base is created once per employee with code -999 and zero
							// value.
							JsonObject base = new JsonObject();
							base.addProperty("CODEVENTO", outros);
							base.addProperty("DESCREVENTO", "Outros");
							base.addProperty("UNIDADE", "");
							base.addProperty("VLREVENTO", BigDecimal.ZERO);
							base.addProperty("INDICE", 0);
							base.add("provs", new JsonArray());
							base.add("descs", new JsonArray());
							basesCods.add(outros);
							bases.add(base);
						}
						int idx = basesCods.indexOf(outros);

						// Its VLREVENTO is a running net: proventos add and every other type
						// subtracts, so a provento of 100 and a desconto of 30 give 70.
						BigDecimal otsVal = bases.get(idx).getAsJsonObject().get("VLREVENTO").getAsBigDecimal();
						if (evt.getTipoEve() == 1) {
							bases.get(idx).getAsJsonObject().get("provs").getAsJsonArray().add(evt.toJson());
							otsVal = otsVal.add(evt.getValEve());
						} else {
							bases.get(idx).getAsJsonObject().get("descs").getAsJsonArray().add(evt.toJson());
							otsVal = otsVal.subtract(evt.getValEve());
						}
						bases.get(idx).getAsJsonObject().addProperty("VLREVENTO", otsVal);
					}
				}

			}

			jo.addProperty("DESCONTOS", descontos);
			jo.addProperty("SALLIQ", proventos.subtract(descontos));
			jo.add("evts", bases);

			// An employee with only base events and a single base is left out unless empty
			// payrolls were requested.
			if (mostrarFolhasSemMovimentos || bases.size() > 1 || possuiEventos	) {
				list.add(jo);
			}
		} finally {
            if (setEvts != null) {
                setEvts.close();
                setEvts = null;
            }

            if (sqlEvts != null) {
                NativeSql.releaseResources(sqlEvts);
                sqlEvts = null;
            }

            if (sqlFgts != null) {
                NativeSql.releaseResources(sqlFgts);
                sqlFgts = null;
            }

			if (setFgts != null) {
				setFgts.close();
				setFgts = null;
			}

			if (sqlFunc != null) {
				NativeSql.releaseResources(sqlFunc);
				sqlFunc = null;
			}

			if (setFunc != null) {
				setFunc.close();
				setFunc = null;
			}

			if(map != null){
				map.clear();
				map = null;
			}

			if(basesCods != null){
				basesCods.clear();
				basesCods = null;
			}




        }
	}

	/**
	* Retorna o descritivo da situação do funcionário
	*
	* @param codSituacao
	*            Situacao do colaborador
	*
    * @return String com a descrição
	*/
	private String getDescricaoSituacao(Integer codSituacao){
		String descrSituacao = "";
		switch(codSituacao){
			case 0:
				//DEMITIDO
				descrSituacao = "Demitido";
				break;
			case 1:
				//ATIVIDADE NORMAL
				descrSituacao = "Atividade normal";
				break;
			case 2:
				//AFASTADO SEM REMUNERAÇÃO
				descrSituacao = "Afastado sem remunera\u00e7\u00e3o";
				break;
			case 3:
				//AFASTADO POR ACIDENTE DE TRABALHO
				descrSituacao = "Afastado por acidente de trabalho";
				break;
			case 4:
				//AFASTADO P/ SERVIÇO MILITAR
				descrSituacao = "Afastado para servi\u00e7o militar";
				break;
			case 5:
				//AFASTADO POR LICENÇA GESTANTE
				descrSituacao = "Afastado por licen\u00e7a gestante";
				break;
			case 6:
				//AFASTADO POR DOENÇA MAIS DE 15 DIAS
				descrSituacao = "Afastado por doen\u00e7a acima de 15 dias";
				break;
			case 7:
				//OUTROS
				descrSituacao = "Outros";
				break;
			case 8:
				//TRANSFERIDO
				descrSituacao = "Transferido";
				break;
			case 9:
				//APOSENTADO POR INVALIDEZ
				descrSituacao = "Aposentadoria por Invalidez";
				break;
			// Codes outside 0 to 9 give an empty description.
			default:
				//VAZIO
				descrSituacao = "";
				break;
		}

		return descrSituacao;

	}

	/**
	* Retorna o CNPJ da Empresa
	*
	* @param jdbc
	*            Conexão com o banco
	* @param codEmp
	*            Código da Empresa
	*
	* @return CNPJ da empresa
	*
	* @throws Exception
	*/
	private String getEmpresaCNPJ(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception{
		// Returns the formatted CGC of the company, the last row's when several match and null
		// when none does.
		String result = null;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CGC FROM TSIEMP WHERE CODEMP=:CODEMP");
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet set = sql.executeQuery();
		while(set.next()){
			result = StringUtils.formataCgcCpf(set.getString("CGC"));
		}
		
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		
		if (set != null) {
			set.close();
			set = null;
		}
		return result;
	}

	
	/**
	 * Returns the whole BLOB as bytes or null; JDBC blob positions start at 1 and the length is
	 * cast to int.
	 */
	private static byte[] getBlobAsByte(Blob blob) throws SQLException
	{
		if(blob != null)
			return blob.getBytes(1, (int) blob.length());
	
		return null;
	}
	

	/**
	 * Returns a PNG data URI with the base64 image, or an empty string for a null BLOB.
	 */
	private static String GetImage(Blob image) throws SQLException
	{
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null){
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		}else{
			result = "";
		}
		return result;
   }

	/**
	* Verifica deletados nas tabelas TFPBAS e TFPBSU e atualiza o status do NUFIN
	*
	* @param jdbc
	*            Definicao do Jdbc.
	*
	* @throws Exception
	*/
	private void checkForDeletedNUFIN(JdbcWrapper jdbc) throws Exception {
		GerenciadorFolhaHelper.atualizaStatusBasBsu(jdbc, "TFPBAS");
		GerenciadorFolhaHelper.atualizaStatusBasBsu(jdbc, "TFPBSU");

	}

    /**
     * Sums non-accumulator events per code and event type for one company, reference and payroll
     * type, optionally limited to the listed employees, and flags each code for which TFPFOL holds
     * CODPARCPENS values. Codes come out in descending order.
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
            // Each employee gets a numbered placeholder CODFUNC_0, CODFUNC_1 and so on, bound as
            // an int; codFuncs must be present in the request.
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
                // One COUNT query runs per event code; CODPARCPENS is true or JSON null, never
                // false.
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
            // The error object carries no exception, and the return in catch still runs the
            // finally block that sends it.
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
     * Works like getEventosFol but groups by employee and event, can also be limited to listed
     * event codes, and orders employees descending.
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
            // Event codes use numbered placeholders CODEVENT_0, CODEVENT_1 and so on in the same
            // way.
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
     * Posts selected payroll events to finance: one RateioPayroll per selected employee, valued by
     * the sum of the selected events and configured by the TFPFIN setup and dates of the request.
     * FinanceiroIntegrator runs them in per-event mode and its error list becomes the response.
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
            // The configuration is loaded once and shared by every RateioPayroll.
            final FinanceiroConf conf = FinanceiroFolhaSPBean.getTFPFIN(codConfigIntegFinan, false, historico);
            conf.setDates(dataVencimento, dataNegociacao, dataEntradaSaida);
            conf.useFuncParc = useFuncParc;
            conf.useCodParcPens = useCodParcPens;

            final List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(funcs.size());
            double vlrTotal = 0;
            // The event codes are joined once and reused for every employee's sum.
            String sCodEventos = getListaCodEventos(eventos);
            for (int i = 0; i < funcs.size(); i++) {
                final JsonObject func = funcs.get(i).getAsJsonObject();
                final BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
                BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
                final BigDecimal seqFolha = JsonUtils.getBigDecimal(func, "seqFolha");
                final double valor = getSomaEventosSelecionados(sCodEventos, codEmp, codFunc, dtRef, tipFol, jdbc);
                // Without a partner on the employee entry and with useFuncParc set, the partner is
                // read from the employee's own registration.
                if (codParc == null && useFuncParc) {
                    codParc = FinanceiroFolhaSPBean.getFuncCodParc(jdbc, codEmp, codFunc);
                }
                // In single-posting mode the values are also summed as doubles into vlrTotal.
                if (gerarLancUnico) {
                    vlrTotal += valor;
                }

                RateioPayroll rateio = null;
                // Pension mode builds the allocation from EventoPensao data instead of a single
                // value, with the reference parsed again from the dataRef text.
                if (!useCodParcPens) {
                    rateio = new RateioPayroll(codFunc, codEmp, codParc, dtRef, tipFol, valor, eventos, seqFolha);
                } else if (useCodParcPens) {
                    Timestamp referencia = new Timestamp(TimeUtils.toDate(JsonUtils.getString(requestBody, "dataRef")));
                    EventoPensaoHelper evtHelperPensao = new EventoPensaoHelper();
                    List<EventoPensao> eventosPensao = evtHelperPensao.obterDadosEventoPensao(jdbc, eventos, codEmp, codFunc, tipFol, referencia);
                    rateio = new RateioPayroll(codFunc, codEmp, dtRef, tipFol, eventosPensao, seqFolha);
                }
                rateio.setConf(conf);
                rateios.add(rateio);
            }

            final JsonObject lancUnicoData = new JsonObject();
            // In single-posting mode every allocation is marked with the configuration's partner
            // and cost centre and the total, and the same data go to the integrator.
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
     * 0. When no rows match, SUM is null and getDouble returns 0.
     */
    private double getSomaEventosSelecionados(String listaEventos, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef, String tipFolha, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        double valorTotal = 0;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(nullvalue(FOL.VLREVENTO, 0)) AS VALOR");
            sql.appendSql(" FROM TFPFOL FOL");
            sql.appendSql(" WHERE FOL.CODEMP = :CODEMP");
            sql.appendSql(" AND FOL.CODFUNC = :CODFUNC");
            sql.appendSql(" AND FOL.TIPFOLHA = :TIPFOLHA");
            sql.appendSql(" AND FOL.REFERENCIA = :REFERENCIA");
            // listaEventos is inserted as text, so callers pass the list getListaCodEventos builds
            // from numeric codes.
            sql.appendSql(" AND FOL.CODEVENTO IN (" + listaEventos + ")");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);

            rs = sql.executeQuery();
            if (rs.next()) {
                valorTotal = rs.getDouble("VALOR");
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
            // For example codes 5 and "12" give 5,12; a missing or non-numeric CODEVENTO throws.
            for (int i = 0; i < eventos.size(); i++) {
                JsonObject evento = eventos.get(i).getAsJsonObject();

                lista += evento.get("CODEVENTO").getAsBigDecimal().toPlainString();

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
                    // TEXTO holds one dashboard name per line; each name is looked up in TRDCON
                    // and names without a row are skipped.
                    String[] texto = res.getString("TEXTO").split("\n"); // dashs
                    sqlTitles = new NativeSql(jdbc);
                    sqlTitles.setReuseStatements(true);
                    sqlTitles.appendSql("SELECT DESCRCONTROLE FROM TRDCON WHERE NOME = :NOME");
                    int tam = texto.length;
                    for (int i = 0; i < tam; i++) {
                        // Parameters are cleared before each reuse of the statement.
                        sqlTitles.cleanParameters();
                        sqlTitles.setNamedParameter("NOME", texto[i]);
                        resTitles = sqlTitles.executeQuery();
                        if (resTitles.next()) {
                            resultJson = new JsonObject();
                            resultJson.addProperty("DESCRCONTROLE", resTitles.getString("DESCRCONTROLE"));
                            resultJson.addProperty("TEXTO", texto[i]);
                            resultDash.add(resultJson);
                        }
                        resTitles.close();
                    }
                }
            }
            res.close();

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
            // The all-categories entry, data -1, is appended last, after the TFPCTG rows.
            JsonObject todos = new JsonObject();
            todos.addProperty("data", -1);
            todos.addProperty("value", "Todas as categorias");
            result.add(todos);
            json.add("categorias", result);
        } catch (Exception e) {
            // The exception is rethrown, and the finally block still sends json, which then lacks
            // categorias.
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

    /**
     * Lists every TFPCAR row as a data/value pair, skipping rows with a null code.
     */
    public void getCodCargos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject codCargos = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CAR.CODCARGO, CAR.DESCRCARGO FROM TFPCAR CAR");
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                if (rs.getString("CODCARGO") != null) {
                    resultJson.addProperty("data", rs.getString("CODCARGO"));
                    resultJson.addProperty("value", rs.getString("CODCARGO") + " - " + rs.getString("DESCRCARGO"));
                    result.add(resultJson);
                }
            }

            codCargos = FolhaReturnObject.createSuccessReturnObject("codCargos", result);
        } catch (Exception e) {
            codCargos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista dos cargos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(codCargos);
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

    /**
     * Lists the TFPSIN rows referenced by at least one employee, through the join on
     * TFPFUN.CODSIND; DISTINCT removes repeats.
     */
    public void getCodSinds(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject codSinds = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DISTINCT SIND.CODSIND, SIND.NOMESIND FROM TFPSIN SIND INNER JOIN TFPFUN FUN ON SIND.CODSIND = FUN.CODSIND");
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                if (rs.getString("CODSIND") != null) {
                    resultJson.addProperty("data", rs.getString("CODSIND"));
                    resultJson.addProperty("value", rs.getString("CODSIND") + " - " + rs.getString("NOMESIND"));
                    result.add(resultJson);
                }
            }

            codSinds = FolhaReturnObject.createSuccessReturnObject("codSinds", result);
        } catch (Exception e) {
            codSinds = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de sindicatos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(codSinds);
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

    /**
     * Lists the departments of the given (company, employee) pairs by their current TFPFUN.CODDEP.
     */
    public void getCodigosDeps(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray funcionarios = new JsonArray();
        JsonArray result = new JsonArray();
        StringBuilder strBldr = new StringBuilder();
        JsonObject arrayDepFiltro = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");

            // Builds an OR-joined filter with one (company, employee) pair per requested employee
            for (int i = 0; i < funcionarios.size(); i++) {
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionarios.get(i).getAsJsonObject(), "codFunc");
                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionarios.get(i).getAsJsonObject(), "codEmp");
                // The codes go into the text as BigDecimal values read with
                // JsonUtils.getBigDecimal.
                strBldr.append("(FUN.CODEMP =" + codEmp + " AND FUN.CODFUNC =" + codFunc + ")");

                if (i < funcionarios.size() - 1) {
                    strBldr.append(" OR ");
                }
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT FUN.CODDEP, DEP.DESCRDEP FROM TFPDEP DEP INNER JOIN TFPFUN FUN ON DEP.CODDEP = FUN.CODDEP ");
            sql.appendSql("WHERE ");
            sql.appendSql(strBldr.toString());

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                if (rs.getString("CODDEP") != null) {
                    resultJson.addProperty("data", rs.getString("CODDEP"));
                    resultJson.addProperty("value", rs.getString("CODDEP") + " - " + rs.getString("DESCRDEP"));
                    result.add(resultJson);
                }
            }

            arrayDepFiltro = FolhaReturnObject.createSuccessReturnObject("arrayDepFiltro", result);
        } catch (Exception e) {
            arrayDepFiltro = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de Departamentos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(arrayDepFiltro);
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

    /**
     * Delegates to IntegracaoContabilHelper.getFuncionarios with the request; exceptions
     * propagate, and the finally block sends whatever result holds, the empty object on failure.
     */
    public void getFuncionariosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getFuncionarios(jdbc, requestBody);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delegates to IntegracaoContabilHelper.getDepartamentos, without reading the request body; on
     * failure the empty object is sent and the exception propagates.
     */
    public void getDepartamentosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getDepartamentos(jdbc);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delegates to IntegracaoContabilHelper.getCargos with the request, with the same failure
     * handling as the other two helpers.
     */
    public void getCargosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getCargos(jdbc, requestBody);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void getSeqFolhaIntermitente(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            String tipoFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(SEQFOLHA) FROM TFPBSU WHERE  CODEMP = :CODEMP ");
            if ("I".equals(tipoFolha)) {
                sql.appendSql("AND CODCONV IS NOT NULL ");
            } else {
                sql.appendSql("AND CODCONV IS NULL ");
            }
            sql.appendSql("AND REFERENCIA = :REFERENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            rs = sql.executeQuery();

            JsonObject sequencia = new JsonObject();
            JsonArray sequencias = new JsonArray();
            sequencia.addProperty("data", "");
            sequencia.addProperty("value", "Todas");
            sequencias.add(sequencia);
            while (rs.next()) {
                sequencia = new JsonObject();
                BigDecimal seqFolha = rs.getBigDecimal("SEQFOLHA");
                sequencia.addProperty("data", seqFolha);
                sequencia.addProperty("value", seqFolha);
                sequencias.add(sequencia);
            }

            result = FolhaReturnObject.createSuccessReturnObject("sequencias", sequencias);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar sequências da folha!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Delegates file generation to GerenciadorFolhaHelper.arquivoSeguroDesemprego and wraps its
     * result under relatorio.
     */
    public void gerarArquivoSeguroDesemprego(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            result = FolhaReturnObject.createSuccessReturnObject("relatorio", GerenciadorFolhaHelper.arquivoSeguroDesemprego(requestBody));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha gerar arquivo de seguro desemprego!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Clears STATUS on TFPBAS rows of one payroll that have a status but no NUFIN, except status 1
     * and 6, with one update per row while the query's result set is still open.
     */
    private void validaMovFinanceiraTFPBAS(JdbcWrapper jdbc, String codemp, String dataRef, String tipoFolha) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPBAS WHERE NUFIN IS NULL AND STATUS IS NOT NULL AND CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codemp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipoFolha);

            res = sql.executeQuery();

            while (res.next()) {
                Timestamp REFERENCIA = res.getTimestamp("REFERENCIA");
                BigDecimal CODEMP = res.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = res.getBigDecimal("CODFUNC");
                String TIPFOLHA = res.getString("TIPFOLHA");
                BigDecimal STATUS = res.getBigDecimal("STATUS");

                if (!BigDecimal.ONE.equals(STATUS) && !BigDecimal.valueOf(6).equals(STATUS)) {
                    updateStatusTFPBAS(jdbc, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA);
                }
            }
        } catch (Exception e) {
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
        }
    }

    /**
     * Clears STATUS on the single TFPBAS row identified by company, employee, reference and type.
     */
    private void updateStatusTFPBAS(JdbcWrapper jdbc, Timestamp referencia, BigDecimal codEmp, BigDecimal codFunc, String tipFolha) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPBAS SET STATUS = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * True when TFPEBA holds a row linking codEvento as a component of the base codBase.
     */
    private boolean compoeBase(JdbcWrapper jdbc, BigDecimal codEvento, BigDecimal codBase) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPEBA WHERE CODEVENTOACUM = :CODEVENTOACUM AND CODEVENTOCOMP = :CODEVENTOCOMP");
            sql.setNamedParameter("CODEVENTOACUM", codBase);
            sql.setNamedParameter("CODEVENTOCOMP", codEvento);
            res = sql.executeQuery();

            return res.next();
        } catch (Exception e) {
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
        }
    }

    /**
     * Checks pending S-1200 and S-1210 events in TFPSPEN for the given employees through
     * EsocialHelper.checkTFPSPEN, with keys of the form CODEMP:CODFUNC; eventosPendentes is null
     * when nothing is pending.
     */
    public void getPendenciaseSocial(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            JsonArray pendenciasResult = null;
            List<String> pendencias;
            String codEmp = null;
            String codFunc = null;
            String chave = null;
            List<String> chaves = new ArrayList<>();

            for (JsonElement funcionario : funcionarios) {
                codEmp = funcionario.getAsJsonObject().get("CODEMP").getAsString();
                codFunc = funcionario.getAsJsonObject().get("CODFUNC").getAsString();
                chave = codEmp.toString() + ":" + codFunc.toString();
                chaves.add(chave);
            }

            pendencias = EsocialHelper.checkTFPSPEN(jdbc, chaves, referencia, new String[]{"S-1200", "S-1210"});

            if (pendencias.size() > 0) {
                String[] array = pendencias.toArray(new String[0]);
                pendenciasResult = JsonUtils.convertArrayStringToJsonArray(array);
            }

            result = FolhaReturnObject.createSuccessReturnObject("eventosPendentes", pendenciasResult);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar eventos pendentes do eSocial.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * For each employee runs the S-1200 and S-1210 precedence checks and returns only employees
     * with at least one listed event, each with eventosPendentes added to its own request object.
     * No session is opened here.
     */
    public void getPrecedenciaseSocial(ServiceContext ctx) throws Exception {
        JsonObject tiposFolha = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            JsonArray funcionariosResult = new JsonArray();
            JsonArray arrayEventos = null;
            List<String> eventosPrecedencia = new ArrayList<>();

            for (JsonElement jsonElement : funcionarios) {
                // The list is cleared and reused per employee, and converted to a new array each
                // time.
                eventosPrecedencia.clear();
                JsonObject funcionario = jsonElement.getAsJsonObject();

                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

                eventosPrecedencia.addAll(getPrecedenciaS1200(codEmp, codFunc));
                eventosPrecedencia.addAll(getPrecedenciaS1210(codEmp, codFunc));

                if (eventosPrecedencia.size() > 0) {
                    String[] array = eventosPrecedencia.toArray(new String[0]);
                    arrayEventos = JsonUtils.convertArrayStringToJsonArray(array);
                    funcionario.add("eventosPendentes", arrayEventos);
                    funcionariosResult.add(funcionario);
                }
            }

            tiposFolha = FolhaReturnObject.createSuccessReturnObject("funcPrecedencia", funcionariosResult);
        } catch (Exception e) {
            tiposFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar as precedências dos eventos eSocial S-1200 e S-1210.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(tiposFolha);
        }
    }

    /**
     * Collects eSocial event names from the EsocialHelper checks on TFPS2200, TFPS2205, TFPS2206
     * and TFPS2300 for one employee.
     */
    private List<String> getPrecedenciaS1200(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        List<String> eventos = new ArrayList<>();

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2200", "F", codEmp, codFunc)) {
            eventos.add("S-2200");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2205", "F", codEmp, codFunc)) {
            eventos.add("S-2205");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2206", "F", codEmp, codFunc)) {
            eventos.add("S-2206");
        }

        if (EsocialHelper.verificaPrecedenciaFuncionario("TFPS2300", "F", codEmp, codFunc)) {
            eventos.add("S-2300");
        }

        return eventos;
    }

    /**
     * Adds S-1200, S-2299 and S-2399 when the check on TFPS1200, TFPS2299 or TFPS2399 returns
     * false.
     */
    private List<String> getPrecedenciaS1210(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        List<String> eventos = new ArrayList<>();

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS1200", "F", codEmp, codFunc)) {
            eventos.add("S-1200");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2299", "F", codEmp, codFunc)) {
            eventos.add("S-2299");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2399", "F", codEmp, codFunc)) {
            eventos.add("S-2399");
        }

        return eventos;
    }

	/**
	 * Reports ZERARFER to the client as parZeraFer, true only for the Boolean.TRUE instance.
	 */
	public void getParametroZeramentoFeriasResumoFolha(ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();

		try {

			boolean habilitado = FolhaUtils.getParameterByKey("ZERARFER") == Boolean.TRUE;

			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty("parZeraFer", habilitado);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parmero ZERARFER", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Reports ZERARESC to the client as parZeraRes, with the same identity check.
	 */
	public void getParametroZeramentoRescisaoResumoFolha(ServiceContext ctx) throws Exception {

		JsonObject json = new JsonObject();

		try {
			boolean habilitado = FolhaUtils.getParameterByKey("ZERARESC") == Boolean.TRUE;

			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty("parZeraRes", habilitado);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parmero ZERARESC", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Same ZERARFER check for use inside getResumoFolha; lookup failures count as disabled.
	 */
	public boolean getZeramentoFeriasResumoFolha() throws Exception {
		boolean habilitado = false;
		try {
			habilitado = FolhaUtils.getParameterByKey("ZERARFER") == Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return habilitado;
	}

	/**
	 * Same ZERARESC check for use inside getResumoFolha; lookup failures count as disabled.
	 */
	public boolean getZeramentoRescisaoResumoFolha() throws Exception {
		boolean habilitado = false;
		try {
			habilitado = FolhaUtils.getParameterByKey("ZERARESC") == Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return habilitado;
	}

	/**
	 * Builds " AND (alias.CODFUNC IN (...) OR alias.CODFUNC IN (...))" with at most 1000 codes per
	 * list: 2500 codes give lists of 1000, 1000 and 500, and exactly 1000 codes give one list.
	 * Codes are inserted as given, and a null alias omits the prefix.
	 */
	private String buildCodFuncsCondition(String codfuncs, String alias) {
		StringBuilder condition = new StringBuilder();
		String[] codigos = codfuncs.split(",");

		boolean first = true;

		condition.append(" AND (");

		if (alias != null) {
			condition.append(alias);
			condition.append(".");
		}
		condition.append("CODFUNC IN (");

		int numFuncs = 0;

		// Splits the list into groups of 1000 codes joined by OR
		for (int index = 0; index < codigos.length; ++index) {
			String codFunc = codigos[index];

			if (!first) {
				condition.append(",");
			}

			condition.append(codFunc);

			first = false;
			++numFuncs;

			// The split happens after every thousandth code unless that code was the last one.
			if (((numFuncs % 1000) == 0) && (numFuncs < codigos.length)) {
				condition.append(") OR ");

				if (alias != null) {
					condition.append(alias);
					condition.append(".");
				}
				condition.append("CODFUNC IN (");
				first = true;
			}
		}

		condition.append("))");

		return condition.toString();
	}

	/**
	 * True when TFPFOL holds at least one non-null CODPARCPENS for the event in that company,
	 * reference and type; COUNT of a column ignores nulls. Failures are printed and give false.
	 */
	public boolean temCODPARCPENSNaTFPFOL(JdbcWrapper jdbc, final BigDecimal codEmp, final BigDecimal codEvento,
			final Timestamp referencia, final String tipFolha) {

		boolean temRegistro = false;
		NativeSql NqlQuery = null;
		ResultSet rsQuery = null;
		String sqlQuery = "SELECT COUNT(CODPARCPENS) AS TEM_REGISTRO FROM TFPFOL WHERE CODEMP = :CODEMP AND CODEVENTO = :CODEVENTO AND REFERENCIA = :REFERENCIA AND TIPFOLHA =:TIPFOLHA ";

		try {

			NqlQuery = new NativeSql(jdbc);

			NqlQuery.appendSql(sqlQuery);
			NqlQuery.setNamedParameter("CODEMP", codEmp);
			NqlQuery.setNamedParameter("CODEVENTO", codEvento);
			NqlQuery.setNamedParameter("REFERENCIA", referencia);
			NqlQuery.setNamedParameter("TIPFOLHA", tipFolha);
			rsQuery = NqlQuery.executeQuery();

			if (rsQuery.next()) {
				temRegistro = rsQuery.getInt("TEM_REGISTRO") > 0;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeStatements(NqlQuery, rsQuery);
		}
		return temRegistro;
	}

	/**
	 * Closes the result set, printing any failure, and then releases the statement, so a close
	 * error does not skip the release.
	 */
	private static void closeStatements(NativeSql nqlStmt, ResultSet rsQuery) {
		try {
			if (rsQuery != null) {
				rsQuery.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (nqlStmt != null) {
			NativeSql.releaseResources(nqlStmt);
		}
	}

	/**
	 * Returns the permitted payroll types from GerenciadorFolhaHelper under tiposFolhaPermitidos.
	 */
	public void getTiposFolhaPermitidos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			result = FolhaReturnObject.createSuccessReturnObject("tiposFolhaPermitidos",
					GerenciadorFolhaHelper.getTiposFolhaPermitidos());
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar tipos de folha permitidos!", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Returns FolhaConfigUtils.getLoggedConfigurations(19) under configOrdenacao;
	 * DBUtils.closeConnections closes the Jape session.
	 */
	public void getConfigOrdenacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			JsonObject configurations = FolhaConfigUtils.getLoggedConfigurations(19);
			result = FolhaReturnObject.createSuccessReturnObject("configOrdenacao", configurations);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar as configurações para ordenação!", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(hnd);
		}
	}

}
