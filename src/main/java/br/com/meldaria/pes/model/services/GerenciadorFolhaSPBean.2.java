package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.CardEmpresaGerenciador;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

/**
 * Session bean for payroll management services.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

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

			// The previous balance is the SALDO of each employee and account at the latest
			// REFERENCIA strictly before the requested one. If an employee has no earlier row, the
			// value is null.
			queProvisaoDepartamentos.appendSql("SUM(CALCSALDO.SALDO) AS SALDOANTERIOR, ");
			// CREDITO here is BAIXA - DEBITO + CREDITO, while DEBITO is just BAIXA. This differs
			// from the per-account query below, which sums the raw CREDITO and DEBITO columns. For
			// example, BAIXA=10, DEBITO=3, CREDITO=5 gives CREDITO 12 and DEBITO 10 here, but 5
			// and 3 below.
			queProvisaoDepartamentos.appendSql("SUM(SAL.BAIXA - SAL.DEBITO + SAL.CREDITO) AS CREDITO, ");
			queProvisaoDepartamentos.appendSql("SUM(SAL.BAIXA) AS DEBITO, ");
			queProvisaoDepartamentos.appendSql("SUM(SAL.SALDO) AS SALDO ");

			queProvisaoDepartamentos.appendSql("FROM TFPSAL SAL ");
			queProvisaoDepartamentos
					.appendSql("INNER JOIN TFPFUN FUN ON SAL.CODEMP = FUN.CODEMP AND SAL.CODFUNC = FUN.CODFUNC ");
			queProvisaoDepartamentos.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			queProvisaoDepartamentos.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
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
			// Employees with VINCULO 80, 90 or 99 are excluded, as are those dismissed before the
			// reference date. A dismissal on or after REFERENCIA still counts.
			queProvisaoDepartamentos.appendSql(
					"AND (FUN.VINCULO NOT IN (80, 90, 99) AND ((FUN.DTDEM IS NULL) OR (FUN.DTDEM >=  :REFERENCIA))) ");
			queProvisaoDepartamentos.appendSql(
					"GROUP BY FUN.CODDEP, DEP.DESCRDEP, SAL.CODCTACTB, PLA.DESCRCTA, SAL.TIPPROVISAO ");
			queProvisaoDepartamentos.appendSql("ORDER BY FUN.CODDEP");
			queProvisaoDepartamentos.setNamedParameter("CODEMP", codEmp);
			queProvisaoDepartamentos.setNamedParameter("REFERENCIA", dataRef);
			queProvisaoDepartamentos.setNamedParameter("TIPPROVISAO", tipProvisao);

			resProvisaoDepartamentos = queProvisaoDepartamentos.executeQuery();

			String departamentoAtual = "";

			JsonArray contasDep = null;
			JsonObject contaDep = null;

			JsonObject resultJson = new JsonObject();

			BigDecimal totalCredito = BigDecimal.ZERO;
			BigDecimal totalDebito = BigDecimal.ZERO;
			BigDecimal totalSaldoAtual = BigDecimal.ZERO;
			BigDecimal totalSaldoAnterior = BigDecimal.ZERO;

			// Rows arrive ordered by CODDEP, so a change of CODDEP closes the previous department.
			// Each department becomes one JSON object holding its account rows and the summed
			// totals. Dropping the ORDER BY would split one department into several objects.
			while (resProvisaoDepartamentos.next()) {
				if (!departamentoAtual.equals(resProvisaoDepartamentos.getString("CODDEP"))) {
					// The empty string means no department is open yet. On the first row there is
					// nothing to flush, so the zeroed totals are not emitted as a department.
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
						// Setting this to null makes the check below create a fresh array for the
						// next department. Without the reset, accounts from one department would
						// be appended to the previous one.
						contasDep = null;

						resultProvisaoDepartamentos.add(resultJson);
					}

					departamentoAtual = resProvisaoDepartamentos.getString("CODDEP");

					resultJson = new JsonObject();
					resultJson.addProperty("CODDEP", resProvisaoDepartamentos.getString("CODDEP"));
					resultJson.addProperty("DESCRDEP", resProvisaoDepartamentos.getString("DESCRDEP"));

					if (contasDep == null)
						contasDep = new JsonArray();
				}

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
				totalDebito = totalDebito.add(resProvisaoDepartamentos.getBigDecimal("DEBITO"));
				totalSaldoAtual = totalSaldoAtual.add(resProvisaoDepartamentos.getBigDecimal("SALDO"));
				// SALDOANTERIOR comes from a LEFT JOIN and is null when no earlier reference
				// exists, so it is treated as zero. The other sums are added directly, and a null
				// CREDITO, DEBITO or SALDO would throw and turn the response into the error
				// object.
				totalSaldoAnterior = totalSaldoAnterior
						.add(BigDecimalUtil.getValueOrZero(resProvisaoDepartamentos.getBigDecimal("SALDOANTERIOR")));

				contasDep.add(contaDep);
			}

			// This flushes the last department, which the loop never closes. With no rows at all,
			// this still adds one object holding only zero totals and no CODDEP or CONTAS.
			resultJson.addProperty("SALDOANTERIOR", totalSaldoAnterior);
			resultJson.addProperty("CREDITO", totalCredito);
			resultJson.addProperty("DEBITO", totalDebito);
			resultJson.addProperty("SALDO", totalSaldoAtual);

			if (contasDep != null)
				resultJson.add("CONTAS", contasDep);

			resultProvisaoDepartamentos.add(resultJson);

			queProvisaoContas = new NativeSql(jdbc);

			queProvisaoContas.appendSql("SELECT ");
			queProvisaoContas.appendSql("SAL.CODCTACTB, ");
			queProvisaoContas.appendSql("PLA.DESCRCTA, ");
			queProvisaoContas.appendSql("SUM(SAL.CREDITO) AS CREDITO, ");
			queProvisaoContas.appendSql("SUM(SAL.DEBITO) AS DEBITO, ");
			queProvisaoContas.appendSql("SUM(SAL.SALDO) AS SALDO ");
			queProvisaoContas.appendSql("FROM TFPSAL SAL ");
			queProvisaoContas.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			// This query has no employee filters, so its per-account totals can include employees
			// that the department view left out.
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
			// Errors are returned as a JSON error object rather than rethrown, so the transaction
			// is marked for rollback explicitly.
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The response is set in finally, so the caller always gets either the success object
			// or the error object.
			ctx.setJsonResponse(detalhesProvisao);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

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
			String teste = JsonUtils.getString(requestBody, "tabelateste");

			// Preferência
			String parametroTeste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N";

			// The movement validation runs only when company, reference and payroll type are all
			// present.
			if (codEmp != null && dataRef != null && tipoFolha != null)
				validaMovFinanceiraTFPBAS(jdbc, codEmp, dataRef, tipoFolha);

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			// These run before the query so the statuses it reads are already corrected. Both
			// swallow their own exceptions.
			checkForDeletedNUFIN(jdbc);
			checkForErrorStatus(jdbc, dataRef);

			String sqlFile = NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFOLHAS.sql");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(sqlFile);

			// The user ID must not be zero for any rows to be returned. A DP user who is not a
			// consultant sees only companies in the groups linked to CODUSU. A consultant sees all
			// companies, and everyone else gets WHERE 1=0. The CODUSU parameter is set below even
			// when the clause does not use it.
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

			stringBuilder.append(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("TOTAL.TIPFOLHA"));
			// This only lists payrolls that have at least one sheet, error or warning.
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

				// "FALL" expands to the fixed list F, 1 and 2, and the TIPFOLHA parameter is still
				// set but unused. "ALL" or an empty value skips the filter entirely.
				if (tipoFolha.equals("FALL")) {
					stringBuilder.append("TIPFOLHA IN ('F','1','2')");
				} else {
					stringBuilder.append("TIPFOLHA = :TIPFOLHA");
				}

				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			}

			if (statusFolha != null && !statusFolha.isEmpty()) {
				// P matches open payrolls: nothing closed, or something reopened. A matches
				// scheduled payrolls that are not closed. F matches closed payrolls with nothing
				// reopened. Any other value adds no filter.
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

			// The TESTE filter is added when the preference is off or the request sends
			// tabelateste. The request value wins, and otherwise "N" is used.
			if ("N".equals(parametroTeste) || teste != null) {
				stringBuilder.append(" AND ");
				stringBuilder.append("TESTE = :TESTE");
				sqlProvider.setNamedParameter("TESTE", teste != null ? teste : parametroTeste);
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql = sqlProvider.getNativeSql(jdbc);

			// Test tables are selected only when both the preference and the request say "S". In
			// every other case the TABELATESTE placeholder becomes 'N'.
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
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * This clears status 4 from TFPBAS rows whose employee has no matching LOGFOLHA entry for the
	 * same company, reference and payroll type. It runs over every company and reference, and the
	 * referencia parameter is not used. Failures are only printed, so the caller goes on.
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
	 * This returns one entry per bank, ordered by code, where data is CODBCO and value is "CODBCO
	 * - NOMEBCO".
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
			// The wrapper comes from the DWF facade and its session is opened here. The finally
			// block closes it again with JdbcWrapper.closeSession.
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

}
