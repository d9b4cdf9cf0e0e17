/*
 * Runs the payroll-to-finance integration in two service calls that share one request shape. One
 * call builds the postings, and the other builds a preview of them. Each call opens its own
 * JapeSession and JDBC connection, reads the request, and loads a FinanceiroConf through
 * getTFPFIN. Request values for dates, nature code and history then override parts of that
 * configuration. Each selected employee becomes a RateioPayroll carrying that configuration.
 * integra hands these objects to FinanceiroIntegrator. resumoIntegracaoFinanceira adds names and
 * descriptions through getDataFuncionarios, which in turn reads each employee's latest TFPRTF
 * split rows through getDadosRateios.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroHelper;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

public class FinanceiroFolhaSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads the request from its "answer" object, posts the net pay of each listed employee, and
	 * answers with the integrator's "erros" array. On any exception the response becomes the error
	 * return object, and the bean context, when present, is marked for rollback. The finally block
	 * always writes the response and closes the connection and the session.
	 */
	public void integra(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

		BigDecimal codTFPFIN = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody().get("answer").getAsJsonObject();
			JsonArray funcs = requestBody.get("FUNCSSELECIONADOS").getAsJsonArray();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String tipFol = JsonUtils.getString(requestBody, "TIPFOLHA");
			// This check runs before the value is read, so an absent CODTFPFIN key fails with the
			// configuration-missing error before any parsing; the null check further down covers a
			// key that is present.
			if (!requestBody.has("CODTFPFIN")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01083",
						new IllegalStateException(
								"No existem configuraes financeiras. Por favor #realize o cadastro# das configuraes antes de integrar o financeiro."));
			}
			codTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String dtVenc = JsonUtils.getString(requestBody, "DTVENCIMENTO");
			String dtSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
			String dtNeg = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
			boolean useFuncParc = JsonUtils.getBoolean(requestBody, "USAFUNCPARC");
			boolean lancUnico = JsonUtils.getBoolean(requestBody, "LANCUNICO");
			boolean adiantaMov = JsonUtils.getBoolean(requestBody, "ADIANTAMOV");
			BigDecimal codParcUnico = JsonUtils.getBigDecimal(requestBody, "CODPARC");
			BigDecimal codCenCus = JsonUtils.getBigDecimal(requestBody, "CODCENCUS");
			// An absent cost centre becomes zero, and only the single-posting branch below uses
			// this value.
			if (codCenCus == null)
				codCenCus = BigDecimal.ZERO;
			BigDecimal codNatureza = JsonUtils.getBigDecimal(requestBody, "CODNAT");
			int sequenciaMov = JsonUtils.getInt(requestBody, "SEQMOV");
			String historico = JsonUtils.getString(requestBody, "HISTORICO");

			if (codTFPFIN == null) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01083",
						new IllegalStateException(
								"No existem configuraes financeiras. Por favor #realize o cadastro# das configuraes antes de integrar o financeiro."));
			}
			// getTFPFIN opens its own session and connection, so the configuration read does not
			// use the jdbc opened above. The request dates and CODNAT are applied afterwards, so
			// they take precedence over what the TFPFIN row holds.
			FinanceiroConf conf = getTFPFIN(codTFPFIN, useFuncParc, historico);
			conf.setDates(dtVenc, dtNeg, dtSaida);
			if (codNatureza != null) {
				conf.codNat = codNatureza;
			}

			FinanceiroHelper helper = new FinanceiroHelper();

			// Every RateioPayroll in this list shares the same conf instance, so a change to conf
			// after this point reaches all of them.
			List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(funcs.size());

			BigDecimal salLiqTotal = BigDecimal.ZERO;

			for (int i = 0; i < funcs.size(); i++) {
				JsonObject func = funcs.get(i).getAsJsonObject();

				BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
				BigDecimal seqFolha = JsonUtils.getBigDecimal(func, "SEQFOLHA");
				BigDecimal salLiq = BigDecimal.ZERO;
				// Without ADIANTAMOV the net pay comes from the request's SALLIQ. With it, the
				// helper computes the amount from the database for the employee, the reference
				// date and SEQMOV, and the request value is ignored.
				if (!adiantaMov) {
					salLiq = func.get("SALLIQ").getAsBigDecimal();
				} else {
					salLiq = helper.getValorAdiantaMovimentoBig(jdbc, codEmp, codFunc, dtRef, sequenciaMov);
				}
				// The employee's partner is looked up in TFPFUN only when the request gave none
				// and USAFUNCPARC is set; otherwise a missing CODPARC stays null.
				if (codParc == null && useFuncParc) {
					codParc = getFuncCodParc(jdbc, codEmp, codFunc);
				}

				// The total is summed in BigDecimal and converted once, below, so no rounding is
				// added per employee.
				if (lancUnico) {
					salLiqTotal = salLiqTotal.add(salLiq);
				}

				// The net pay is narrowed to double here, since RateioPayroll takes a double.
				RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, codParc, dtRef, tipFol, salLiq.doubleValue(),
						seqFolha);
				rateio.setEhAdiantaMov(adiantaMov, sequenciaMov);
				rateio.setConf(conf);
				rateios.add(rateio);
			}

			JsonObject lancUnicoData = new JsonObject();
			// In single-posting mode every rateio is given the same partner, total, cost centre
			// and history. For example, employees with 1500.10 and 2300.25 give a total of
			// 3800.35, and each rateio receives 3800.35 as a double. The same values are also
			// passed to the integrator as JSON.
			if (lancUnico) {
				for (RateioPayroll rat : rateios)
					rat.setAsLancUnico(codParcUnico, salLiqTotal.doubleValue(), codCenCus, historico);
				lancUnicoData.addProperty("codCenCus", codCenCus);
				lancUnicoData.addProperty("codParc", codParcUnico);
				lancUnicoData.addProperty("salLiqTotal", salLiqTotal);
				lancUnicoData.addProperty("historico", historico);
			}

			// The integrator receives the full list, the mode flag, the single-posting data (an
			// empty object when the mode is off) and the shared configuration. Its start() result
			// is returned to the caller unchanged.
			FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, lancUnico, lancUnicoData, conf);

			JsonArray erros = integrator.start();

			response.add("erros", erros);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject(
					"#No foi possvel# realizar a integrao financeira para o(s) funcionrio(s) selecionado(s).", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(response);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Builds a preview of the integration from the request's "integracaoJson" object without
	 * posting anything, and answers with a "funcionarios" array. Error handling, rollback marking
	 * and cleanup follow the same pattern as integra.
	 */
	public void resumoIntegracaoFinanceira(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

		BigDecimal codTFPFIN = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody().get("integracaoJson").getAsJsonObject();
			JsonArray funcs = requestBody.get("FUNCSSELECIONADOS").getAsJsonArray();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String tipFol = JsonUtils.getString(requestBody, "TIPFOLHA");
			if (!requestBody.has("CODTFPFIN")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01084",
						new IllegalStateException(
								"No existem configuraes financeiras. Por favor #realize o cadastro# das configuraes antes de integrar o financeiro."));
			}
			// Unlike integra, the value is read directly from the JSON element, so a CODTFPFIN
			// that is present but not numeric throws here and ends in the error response.
			codTFPFIN = requestBody.get("CODTFPFIN").getAsBigDecimal();
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String dtVenc = JsonUtils.getString(requestBody, "DTVENCIMENTO");
			String dtSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
			String dtNeg = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
			boolean useFuncParc = JsonUtils.getBoolean(requestBody, "USAFUNCPARC");
			boolean lancUnico = JsonUtils.getBoolean(requestBody, "LANCUNICO");
			boolean adiantaMov = JsonUtils.getBoolean(requestBody, "ADIANTAMOV");
			int sequenciaMov = JsonUtils.getInt(requestBody, "SEQMOV");

			BigDecimal codCenCus = JsonUtils.getBigDecimal(requestBody, "CODCENCUS");
			BigDecimal codNatureza = JsonUtils.getBigDecimal(requestBody, "CODNAT");
			String historico = JsonUtils.getString(requestBody, "HISTORICO");

			if (codTFPFIN == null) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01084",
						new IllegalStateException(
								"No existem configuraes financeiras. Por favor #realize o cadastro# das configuraes antes de integrar o financeiro."));
			}
			if (codCenCus == null)
				codCenCus = BigDecimal.ZERO;
			FinanceiroConf conf = getTFPFIN(codTFPFIN, useFuncParc, historico);
			conf.setDates(dtVenc, dtNeg, dtSaida);
			if (codNatureza != null) {
				conf.codNat = codNatureza;
			}

			FinanceiroHelper helper = new FinanceiroHelper();

			List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(funcs.size());

			JsonArray dadosFuncionarios = new JsonArray();

			// The net pay here is a double. Without ADIANTAMOV it is taken from SALLIQ; with it,
			// the helper supplies it. In single-posting mode this loop builds nothing, and the
			// loop below builds the entries instead.
			for (int i = 0; i < funcs.size(); i++) {
				JsonObject func = funcs.get(i).getAsJsonObject();

				BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
				BigDecimal seqFolha = JsonUtils.getBigDecimal(func, "SEQFOLHA");
				double salLiq = 0d;
				if (!adiantaMov) {
					salLiq = func.get("SALLIQ").getAsDouble();
				} else {
					salLiq = helper.getValorAdiantaMovimento(jdbc, codEmp, codFunc, dtRef, sequenciaMov);
				}

				JsonObject dadosFunc = new JsonObject();
				dadosFunc.addProperty("CODFUNC", codFunc);
				dadosFunc.addProperty("CODEMP", codEmp);

				if (!lancUnico) {

					// Partner resolution is the same as in integra, but it happens only in
					// per-employee mode; the single-posting loop keeps whatever CODPARC the
					// request had.
					if (codParc == null && useFuncParc) {
						codParc = getFuncCodParc(jdbc, codEmp, codFunc);
					}
					dadosFunc.addProperty("CODPARC", codParc);

					dadosFunc.addProperty("SALLIQ", salLiq);

					RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, codParc, dtRef, tipFol, salLiq, seqFolha);
					rateio.setConf(conf);
					rateios.add(rateio);

					// The preview entry stores the rateio's string form. Its cost centre, nature,
					// operation type and project come from the shared conf, so they are the same
					// for every employee.
					dadosFunc.addProperty("RATEIO", rateio.toString());
					dadosFunc.addProperty("CODCENCUS", conf.codCenCus);
					dadosFunc.addProperty("CODNAT", conf.codNat);
					dadosFunc.addProperty("CODTIPOPER", conf.codTipoPer);
					dadosFunc.addProperty("CODPROJ", conf.codProj);

					dadosFuncionarios.add(dadosFunc);
				}
			}
			if (lancUnico) {
				// Each employee is read from the request again and gets an entry with its own net
				// pay and the request cost centre, which defaults to zero. No CODPARC, CODNAT,
				// CODTIPOPER or CODPROJ is added, so the summary query binds those keys as read
				// from entries that lack them.
				for (int i = 0; i < funcs.size(); i++) {
					JsonObject func = funcs.get(i).getAsJsonObject();

					BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
					BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
					BigDecimal seqFolha = JsonUtils.getBigDecimal(func, "SEQFOLHA");
					double salLiq = 0d;
					if (!adiantaMov) {
						salLiq = func.get("SALLIQ").getAsDouble();
					} else {
						salLiq = helper.getValorAdiantaMovimento(jdbc, codEmp, codFunc, dtRef, sequenciaMov);
					}

					RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, codParc, dtRef, tipFol, salLiq, seqFolha);
					rateio.setConf(conf);
					rateios.add(rateio);

					JsonObject dadosFunc = new JsonObject();
					dadosFunc.addProperty("CODFUNC", codFunc);
					dadosFunc.addProperty("CODEMP", codEmp);
					dadosFunc.addProperty("SALLIQ", salLiq);
					dadosFunc.addProperty("RATEIO", rateio.toString());
					dadosFunc.addProperty("CODCENCUS", codCenCus);

					dadosFuncionarios.add(dadosFunc);
				}
			}

			// The summary keeps only employees that getDataFuncionarios finds in TFPFUN.
			JsonArray dataFuncs = getDataFuncionarios(dadosFuncionarios, jdbc);

			response.add("funcionarios", dataFuncs);

		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject(
					"#No foi possvel# criar o resumo da Integrao Financeira", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(response);
			// The connection and the session are closed here.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Runs one parameterised query per entry. It fetches the employee name from TFPFUN and the
	 * company, cost centre, nature, operation and project descriptions from scalar subqueries.
	 * Each subquery uses MAX, so it yields a single value, or null when no row matches. An entry
	 * whose employee and company have no TFPFUN row is dropped from the result.
	 */
	private JsonArray getDataFuncionarios(JsonArray funcsSelecionados, JdbcWrapper jdbc) throws Exception {
		JsonArray dataFuncs = new JsonArray();

		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// The query text is built once, and each loop pass only rebinds parameters, so the
			// statement is reused across employees.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT NOMEFUNC");
			sql.appendSql(", (SELECT MAX(NOMEFANTASIA) FROM TSIEMP WHERE CODEMP = FUNC.CODEMP) AS NOMEFANTASIA");
			sql.appendSql(", (SELECT MAX(DESCRCENCUS) FROM TSICUS WHERE CODCENCUS = :CODCENCUS) AS DESCRCENCUS");
			sql.appendSql(", (SELECT MAX(DESCRNAT) FROM TGFNAT WHERE CODNAT = :CODNAT) AS DESCRNAT");
			// An operation description is found only for TGFTOP rows with CALCICMS = 'B'; for any
			// other row the column is null.
			sql.appendSql(
					", (SELECT MAX(DESCROPER) FROM TGFTOP WHERE CODTIPOPER = :CODTIPOPER AND CALCICMS = 'B') AS DESCROPER");
			sql.appendSql(", (SELECT MAX(IDENTIFICACAO) FROM TCSPRJ WHERE CODPROJ = :CODPROJ) AS IDENTIFICACAO");

			sql.appendSql(" FROM TFPFUN FUNC");
			sql.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

			for (JsonElement json : funcsSelecionados) {
				JsonObject func = json.getAsJsonObject();
				BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				BigDecimal codParc = JsonUtils.getBigDecimal(func, "CODPARC");
				BigDecimal salLiq = JsonUtils.getBigDecimal(func, "SALLIQ");
				BigDecimal codCenSus = JsonUtils.getBigDecimal(func, "CODCENCUS");
				BigDecimal codNat = JsonUtils.getBigDecimal(func, "CODNAT");
				BigDecimal codTipOper = JsonUtils.getBigDecimal(func, "CODTIPOPER");
				BigDecimal codProj = JsonUtils.getBigDecimal(func, "CODPROJ");

				// Parameters are cleared before each bind so that nothing from the previous
				// employee is carried over.
				sql.cleanParameters();

				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP", codEmp);

				sql.setNamedParameter("CODCENCUS", codCenSus);
				sql.setNamedParameter("CODNAT", codNat);
				sql.setNamedParameter("CODTIPOPER", codTipOper);
				sql.setNamedParameter("CODPROJ", codProj);

				res = sql.executeQuery();

				if (res.next()) {
					JsonObject funcionario = new JsonObject();

					funcionario.addProperty("CODFUNC", codFunc);
					funcionario.addProperty("CODEMP", codEmp);
					funcionario.addProperty("CODPARC", codParc);
					funcionario.addProperty("SALLIQ", salLiq);
					funcionario.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					funcionario.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));

					funcionario.addProperty("CODCENCUS", codCenSus);
					funcionario.addProperty("DESCRCENCUS", res.getString("DESCRCENCUS"));

					funcionario.addProperty("CODNAT", codNat);
					funcionario.addProperty("DESCRNAT", res.getString("DESCRNAT"));

					funcionario.addProperty("CODTIPOPER", codTipOper);
					funcionario.addProperty("DESCROPER", res.getString("DESCROPER"));

					funcionario.addProperty("CODPROJ", codProj);
					funcionario.addProperty("IDENTIFICACAO", res.getString("IDENTIFICACAO"));

					// The split rows are valued from the SALLIQ of this entry, so the same amount
					// shown for the employee is the base of each share.
					funcionario.add("RATEIOS", getDadosRateios(codEmp, codFunc, jdbc, salLiq));

					dataFuncs.add(funcionario);
				}

				// Each pass closes its own result set before the next executeQuery. The finally
				// block only catches a set left open by an exception.
				if (res != null) {
					res.close();
					res = null;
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

		return dataFuncs;
	}

	/**
	 * Returns the cost-centre and project split rows of one employee from TFPRTF, each with its
	 * description and its share of salLiq.
	 */
	private JsonArray getDadosRateios(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc, BigDecimal salLiq)
			throws Exception {
		JsonArray rateios = new JsonArray();

		ResultSet res = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TFPRTF.*");
			sql.appendSql(", (SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = TFPRTF.CODCENCUS) AS DESCRCENCUS");
			sql.appendSql(", (SELECT IDENTIFICACAO FROM TCSPRJ WHERE CODPROJ = TFPRTF.CODPROJ) AS IDENTIFICACAO");

			sql.appendSql(" FROM TFPRTF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.appendSql(" ORDER BY DHALTER DESC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();

			// The rows arrive newest first, and lastDate holds the first DHALTER seen. The loop
			// stops at the first row dated earlier than that, so DHALTER values T2, T2, T1 yield
			// the two T2 rows. A row with an equal timestamp is kept.
			Timestamp lastDate = null;

			// only the rows of the most recent DHALTER are taken
			while (res.next()) {
				if (lastDate == null) {
					lastDate = res.getTimestamp("DHALTER");
				} else {
					Timestamp auxStp = res.getTimestamp("DHALTER");
					if (auxStp.before(lastDate)) {
						break;
					}
				}

				JsonObject rateio = new JsonObject();

				rateio.addProperty("CODCENCUS", res.getBigDecimal("CODCENCUS"));
				rateio.addProperty("DESCRCENCUS", res.getString("DESCRCENCUS"));
				rateio.addProperty("CODPROJ", res.getBigDecimal("CODPROJ"));
				rateio.addProperty("IDENTIFICACAO", res.getString("IDENTIFICACAO"));

				// PERCRATEIO is sent as a float for display, while the amount is computed from the
				// same column read as BigDecimal.
				rateio.addProperty("PERCRATEIO", res.getFloat("PERCRATEIO"));

				BigDecimal percRateio = res.getBigDecimal("PERCRATEIO");
				// Dividing by 100 always terminates in decimal, so divide without a rounding mode
				// cannot throw here. For example, salLiq 2000 and PERCRATEIO 25 give 25 / 100 =
				// 0.25, and 2000 × 0.25 = 500.00.
				BigDecimal vlrRateio = salLiq.multiply(percRateio.divide(new BigDecimal(100)));
				rateio.addProperty("VALOR", vlrRateio);

				rateios.add(rateio);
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
		return rateios;
	}

	/**
	 * Gets the configurations for payroll financial integration.
	 * 
	 * @param cod The primary key of table TFPFIN.
	 * @throws Exception
	 */
	public static FinanceiroConf getTFPFIN(BigDecimal cod, boolean useFuncParc, String historico) throws Exception {
		// Fills a FinanceiroConf from the TFPFIN row with the given key, using a session and
		// connection of its own that are closed before it returns. If no row matches, the object
		// is returned as its constructor left it, with no user, codes, useFuncParc or history set.
		// The zero cost-centre default is applied only when a row is found.
		FinanceiroConf conf = new FinanceiroConf();

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPFIN WHERE CODTFPFIN=:COD");
			sql.setNamedParameter("COD", cod);

			res = sql.executeQuery();

			if (res.next()) {
				// The user is taken from the current authentication, so this must run on a thread
				// where one is set.
				conf.codUsu = AuthenticationInfo.getCurrent().getUserID();
				conf.codParc = res.getBigDecimal("CODPARC");
				conf.codNat = res.getBigDecimal("CODNAT");
				conf.codProj = res.getBigDecimal("CODPROJ");
				conf.codTipTit = res.getBigDecimal("CODTIPTIT");
				conf.codCenCus = res.getBigDecimal("CODCENCUS");
				conf.useFuncParc = useFuncParc;
				conf.tipoMarCch = res.getString("TIPOMARCCH");
				conf.historico = historico;

				// The operation type and the bank account are set through conf methods that take
				// the jdbc, so both calls must happen before the finally block closes it.
				conf.setTipoPer(jdbc, res.getBigDecimal("CODTIPOPER"));
				conf.setTabCoint(jdbc, res.getBigDecimal("CODCTABCOINT"));
				if (conf.codCenCus == null) {
					conf.codCenCus = BigDecimal.ZERO;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);
		}

		return conf;
	}

	/**
	 * Gets the default business partner of an employee
	 * 
	 * @param codEmp The primary key of company
	 * @param codFunc The primary key of employee
	 * @throws Exception
	 */
	public static BigDecimal getFuncCodParc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		// Uses the caller's connection and leaves it open, releasing only the statement and result
		// set. It returns the CODPARC of the first matching TFPFUN row, which may be null, and
		// returns null when no row matches.
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPARC FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();

			if (res.next()) {
				return res.getBigDecimal("CODPARC");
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

		return null;
	}

	/**
	 * Looks up CODPARCPENS in TFPFOL for one company, employee, reference, payroll type and event.
	 * The reference is bound as the given String. It returns the first row's value, or null when
	 * there is none, and leaves the caller's connection open.
	 */
	public static BigDecimal getcodParcPensFromTFPFOL(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codEvento, String dataRef, String tipFolha) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CODPARCPENS FROM TFPFOL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEVENTO=:CODEVENTO");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODEVENTO", codEvento);
			res = sql.executeQuery();

			if (res.next()) {
				return res.getBigDecimal("CODPARCPENS");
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

		return null;
	}

	/**
	 * Returns NOMEPARC of the TGFPAR row with the given partner code, or null when no row matches,
	 * using the caller's connection without closing it.
	 */
	public static String getDescrParceiroFromTGFPAR(JdbcWrapper jdbc, BigDecimal codParc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEPARC FROM TGFPAR WHERE CODPARC=:CODPARC");
			sql.setNamedParameter("CODPARC", codParc);
			res = sql.executeQuery();

			if (res.next()) {
				return res.getString("NOMEPARC");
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

		return null;
	}
}
