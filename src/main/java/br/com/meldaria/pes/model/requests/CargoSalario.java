/*
 * Approves or rejects a request to change an employee's post and/or base salary. Approval looks up
 * the request's ORIGEMID in TFPREQ, updates the TFPFUN row with whichever of post, salary and
 * dtAlter are present, and writes one TFPOCO occurrence per changed item. It then sets the
 * TFPREQACS row to 'A'. Rejection only sets that row to 'R'. Both entry points open a JapeSession
 * and a payroll JDBC session, share them across every step, and close them in finally.
 * setPersistenceOptions must run before persistRequest for dtAlter to reach TFPFUN; the two public
 * static occurrence builders also accept a JSON of employee fields instead of a request.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class CargoSalario implements Request {

	/**
	 * Used only to print the reference date, as day/month/year, in the duplicate-history error
	 * messages of both occurrence builders.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Stays null unless setPersistenceOptions supplies it; while null, aprovarRequisicao leaves
	 * DTESOCIAL2206 out of the update.
	 */
	private Timestamp dtAlter = null;

	/**
	 * Both approval steps share one JDBC session, and the status step runs only after the employee
	 * update and its occurrences succeed. A false result from either step becomes a registered
	 * error. Every exception is printed and rethrown unchanged.
	 */
	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		boolean aprovado = false;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// From here on, the id passed to both approval steps is the request's ORIGEMID, not
			// the incoming reqID.
			BigDecimal nuReq = getIdReq(reqID, jdbc);

			// Aprovar requisicao de alteracao de cargo e valor de salario
			aprovado = aprovarRequisicao(nuReq, jdbc);
			if (!aprovado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01237", new Exception("Erro ao aprovar a requisição."));
			}

			// Modificar status da requisição
			aprovado = aprovarTFPREQACS(nuReq, jdbc);
			if (!aprovado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01238",
						new Exception("Erro ao alterar status da requisição."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Rejection writes only the TFPREQACS status; TFPFUN and TFPOCO are untouched. Any failure,
	 * including a TFPREQ row that is not found, is wrapped in one PES_E01239 error that carries
	 * the original cause.
	 */
	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			BigDecimal nuAjuste = getIdReq(reqID, jdbc);
			rejeitarAjuste(nuAjuste, jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "PES_E01239", new Exception(
					"Não foi possível rejeitar a requisição de alteração de cargo e/ou salário.", e));
		} finally {

			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	/**
	 * A null options object keeps the current dtAlter; otherwise dtAlter takes whatever
	 * JsonUtils.getTimestamp reads under "dtAlter".
	 */
	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {
		if (persistenceOptions != null) {
			dtAlter = JsonUtils.getTimestamp(persistenceOptions, "dtAlter");
		}
	}

	// ************************
	// ************************
	// **** Métodos Privados */
	// ************************
	// ************************

	private BigDecimal getIdReq(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {
		// The zero default is replaced by the first row's ORIGEMID, which may be null. When no row
		// matches, PES_E00462 is raised.
		BigDecimal nuAjuste = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", reqId);
			rs = sql.executeQuery();
			if (rs.next()) {
				nuAjuste = rs.getBigDecimal("ORIGEMID");

			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00462",
						new IllegalStateException("Erro ao buscar requisição."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing the result set is best effort: a failure is printed, and the statement
			// resources are still released below.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return nuAjuste;
	}

	/**
	 * Builds a single UPDATE whose SET list holds only the columns that have values. CODUSU always
	 * comes last, so each optional part can end in ", ". For example, with only a salary present
	 * the text is "UPDATE TFPFUN SET SALBASE = :SALBASE, CODUSU = :CODUSU WHERE CODEMP = :CODEMP
	 * AND CODFUNC = :CODFUNC". With neither post nor salary present, only CODUSU (and
	 * DTESOCIAL2206 when dtAlter is set) is written, and no occurrence is created.
	 */
	private boolean aprovarRequisicao(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		StringBuilder query = new StringBuilder();
		boolean aprovado = false;
		try {
			RequisicaoCarSal requisicao = new RequisicaoCarSal(reqId, jdbc);

			BigDecimal cargo = requisicao.getCargo();
			BigDecimal salario = requisicao.getSalario();

			sql = new NativeSql(jdbc);
			query.append("UPDATE TFPFUN SET ");
			if (cargo != null) {
				query.append("CODCARGO = :CARGO, ");
				sql.setNamedParameter("CARGO", cargo);
			}
			if (salario != null) {
				query.append("SALBASE = :SALBASE, ");
				sql.setNamedParameter("SALBASE", salario);
			}
			
			if (dtAlter != null) {
				query.append("DTESOCIAL2206 = :DTESOCIAL2206, ");
				sql.setNamedParameter("DTESOCIAL2206", dtAlter);
			}
			
			// CODUSU records the approving user, taken from the current authentication rather than
			// from the request.
			query.append("CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", requisicao.getCodEmp());
			sql.setNamedParameter("CODFUNC", requisicao.getCodFunc());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// A false update result raises PES_E01240 before any occurrence is inserted.
			aprovado = sql.executeUpdate();
			if (!aprovado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01240",
						new SQLException("Erro ao atualizar dados do funcionário."));
			}

			// Passing null as the JSON makes each builder read every value from the request
			// object. The post occurrence is always inserted before the salary one.
			if (cargo != null) {
				aprovado = criarOcorrenciaCargo(requisicao, null, jdbc);
				if (!aprovado) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01241",
							new SQLException("Erro ao criar ocorrência de alteração de cargo."));
				}
			}

			if (salario != null) {
				aprovado = criarOcorrenciaSalario(requisicao, null, jdbc);
				if (!aprovado) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01242",
							new SQLException("Erro ao criar ocorrência de alteração de salário."));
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
		}

		return aprovado;
	}

	/**
	 * Cria ocorrencia de acordo com os dados do cargo do funcionário
	 * 
	 * 
	 * @param req {@link RequisicaoCarSal} Requisição com dados do cargo e salário
	 *            do funcionário
	 * 
	 * @return boolean sucesso da operação
	 * 
	 * @throws Exception
	 */
	public static boolean criarOcorrenciaCargo(RequisicaoCarSal req, JsonObject jsonFunc, JdbcWrapper jdbc)
			throws Exception {

		// These zero values and the epoch timestamp are kept only when both req and jsonFunc are
		// null. When both are given, req wins. On the JSON path, the reference date is the current
		// time rather than a stored reference.
		BigDecimal codEmp = new BigDecimal(0);
		BigDecimal codFunc = new BigDecimal(0);
		BigDecimal codHistOcor = new BigDecimal(0);
		Timestamp dtReferencia = new Timestamp(0);
		BigDecimal cargo = new BigDecimal(0);
		BigDecimal cargoAnt = new BigDecimal(0);

		if (req != null) {
			codEmp = req.getCodEmp();
			codFunc = req.getCodFunc();
			codHistOcor = req.getCodHistOcorCar();
			dtReferencia = req.getReferencia();
			cargo = req.getCargo();
			cargoAnt = req.getCargoAntigo();
		}else if(jsonFunc != null) {
			codEmp = JsonUtils.getBigDecimal(jsonFunc, "CODEMP");
			codFunc = JsonUtils.getBigDecimal(jsonFunc, "CODFUNC");
			codHistOcor = JsonUtils.getBigDecimal(jsonFunc, "CODHISTOCORCAR");
			dtReferencia = TimeUtils.getNow();
			cargo = JsonUtils.getBigDecimal(jsonFunc, "CODCARGO");
			cargoAnt = JsonUtils.getBigDecimal(jsonFunc, "CODCARGOANT");
		}

		String exceptionMessage = "Não foi possível criar ocorrência de alteração de cargo.";

		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal nuOcorMaximo = null;
		boolean criou = false;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// ****************************************************
			// ********** Buscar Numero Unico Ocorrência **********
			// ****************************************************
			sql.appendSql("SELECT MAX(NUOCOR) AS MAXNUOCOR FROM TFPOCO");

			res = sql.executeQuery();
			if (res.next()) {
				nuOcorMaximo = res.getBigDecimal("MAXNUOCOR");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E01245",
						new Exception("Não foi possível carregar ocorrência máxima!"));
			}

			// ****************************************************
			// ********** Criar ocorrência de cargo **********
			// ****************************************************

			/*
			 * Obter Descrição Cargo
			 */

			sql.resetSqlBuf();
			sql.appendSql(" INSERT INTO TFPOCO (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, CODUSU, DIGITADO, NUOCOR ) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :CODUSU, :DIGITADO, :NUOCOR) ");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DTINICOCOR", dtReferencia);
			sql.setNamedParameter("DTFINALOCOR", dtReferencia);
			// Each post name comes from getCargoName, which returns an empty string for a code
			// that has no matching row.
			sql.setNamedParameter("DESCROCOR",
					"Alteração de cargo: " + getCargoName(jdbc, cargoAnt) + " para CUBO" + getCargoName(jdbc, cargo));
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DIGITADO", "N");
			// The next number is MAX(NUOCOR) + 1, read earlier in this same call: for example, a
			// maximum of 57 gives 58. On an empty TFPOCO, MAX returns one row holding NULL, and
			// the first occurrence gets 1.
			sql.setNamedParameter("NUOCOR", (nuOcorMaximo == null ? BigDecimal.ZERO : nuOcorMaximo).add(BigDecimal.valueOf(1)));
			criou = sql.executeUpdate();

		} catch (SQLIntegrityConstraintViolationException e) {
			String msg = null;
			msg = "Não é possível lançar uma ocorrência com o Histórico: " + codHistOcor
					+ " \nporque já existe uma ocorrência com o mesmo código de histórico na referência: "
					+ sdf.format(dtReferencia) + ".";
			throw SKError.registry(TSLevel.ERROR, "PES_E01243", new Exception(exceptionMessage + " - " + msg));

		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "PES_E01244", new Exception(exceptionMessage, e));
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return criou;
	}

	private static String getCargoName(JdbcWrapper jdbc, BigDecimal cargo) throws Exception {
		// FPUTILIZACBO, cast to Integer, picks the source: 0 reads DESCRCARGO from TFPCAR, and any
		// other value reads DESCRFUNCAO from TFPFCO under the alias DESCRCARGO. This way the
		// column read below has the same name in both cases. Only the first matching row is used.
		NativeSql sql = null;
		ResultSet rs = null;
		String result = "";

		try {
			sql = new NativeSql(jdbc);
			if (((Integer) FolhaUtils.getParameterByKey("FPUTILIZACBO")).intValue() == 0) {
				sql.appendSql("SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = :CODCARGO");
			} else {
				sql.appendSql("SELECT DESCRFUNCAO AS DESCRCARGO FROM TFPFCO WHERE CODFUNCAO = :CODCARGO");
			}
			sql.setNamedParameter("CODCARGO", cargo);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getString("DESCRCARGO");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception ex) {
				rs = null;
			}
		}

		return result;
	}

	/**
	 * Cria ocorrencia de acordo com os dados do salário do funcionário
	 * 
	 * 
	 * @param req {@link RequisicaoCarSal} Requisição com dados do cargo e salário
	 *            do funcionário
	 * 
	 * @return boolean sucesso da operação
	 * 
	 * @throws Exception
	 */
	public static boolean criarOcorrenciaSalario(RequisicaoCarSal req, JsonObject jsonFunc, JdbcWrapper jdbc)
			throws Exception {

		// On the request path, the description prefix comes from the request. On the JSON path,
		// the prefix is empty, the reference date is the company's REFERENCIA read through
		// FolhaUtils, and both salaries are parsed with formatToBigDecimal.
		BigDecimal codEmp = new BigDecimal(0);
		BigDecimal codFunc = new BigDecimal(0);
		BigDecimal codHistOcor = new BigDecimal(0);
		Timestamp dtReferencia = new Timestamp(0);
		String descrOcor = new String();
		BigDecimal salario = new BigDecimal(0);
		BigDecimal salarioAnt = new BigDecimal(0);

		if (req != null) {
			codEmp = req.getCodEmp();
			codFunc = req.getCodFunc();
			codHistOcor = req.getCodHistOcorSal();
			dtReferencia = req.getReferencia();
			descrOcor = req.getDescrHistOcorSal();
			salario = req.getSalario();
			salarioAnt = req.getSalarioAntigo();
		}else if(jsonFunc != null) {
			codEmp = JsonUtils.getBigDecimal(jsonFunc, "CODEMP");
			codFunc = JsonUtils.getBigDecimal(jsonFunc, "CODFUNC");
			codHistOcor = JsonUtils.getBigDecimal(jsonFunc, "CODHISTOCORSAL");
			dtReferencia = (Timestamp) FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "REFERENCIA");
			descrOcor = "";
			salario = JsonUtils.formatToBigDecimal(jsonFunc, "SALBASE");
			salarioAnt = JsonUtils.formatToBigDecimal(jsonFunc, "SALBASEANT");
	
		}

		String exceptionMessage = "Não foi possível criar ocorrência de alteração de salário.";

		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal nuOcorMaximo = null;
		// Built before the try, so a failure while formatting is not wrapped as PES_E01247. For
		// example, an old salary of 1500 and a new one of 1800 give " (Anterior: 1,500.00/Mensal
		// Novo: 1,800.00/Mensal)" under an English default locale; the separators follow the
		// default locale.
		String complementoDescrOcorrencia = " (Anterior: " + formataValorComVirgulaEPonto(salarioAnt) + "/Mensal Novo: "
				+ formataValorComVirgulaEPonto(salario) + "/Mensal)";
		boolean criou = false;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// ****************************************************
			// ********** Buscar Numero Unico Ocorrência **********
			// ****************************************************
			sql.appendSql("SELECT MAX(NUOCOR) AS MAXNUOCOR FROM TFPOCO");

			res = sql.executeQuery();
			if (res.next()) {
				nuOcorMaximo = res.getBigDecimal("MAXNUOCOR");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E01248",
						new Exception("Não foi possível carregar ocorrência máxima!"));
			}

			// ****************************************************
			// ********** Criar ocorrência salário **********
			// ****************************************************

			sql.resetSqlBuf();
			sql.appendSql(" INSERT INTO TFPOCO (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, CODUSU, DIGITADO, NUOCOR ) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :CODUSU, :DIGITADO, :NUOCOR) ");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DTINICOCOR", dtReferencia);
			sql.setNamedParameter("DTFINALOCOR", dtReferencia);
			sql.setNamedParameter("DESCROCOR", descrOcor + complementoDescrOcorrencia);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DIGITADO", "N");
			// Same rule as for the post change: the new NUOCOR is the maximum read above plus one,
			// for example 120 gives 121. An empty table yields a NULL maximum, and the first
			// occurrence gets 1.
			sql.setNamedParameter("NUOCOR", (nuOcorMaximo == null ? BigDecimal.ZERO : nuOcorMaximo).add(BigDecimal.valueOf(1)));
			criou = sql.executeUpdate();

		} catch (SQLIntegrityConstraintViolationException e) {
			String msg = "Não é possível lançar uma ocorrência com o Histórico: " + codHistOcor
					+ " \nporque já existe uma ocorrência com o mesmo código de histórico na referência: "
					+ sdf.format(dtReferencia) + ".";
			throw SKError.registry(TSLevel.ERROR, "PES_E01246", new Exception(exceptionMessage + " Motivo: " + msg));

		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "PES_E01247", new Exception(exceptionMessage, e));
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return criou;
	}

	/**
	 * Sets STATUS 'R' on the TFPREQACS row whose ID is the request's ORIGEMID. A false update
	 * result raises PES_E01249, which rejectRequest then wraps again.
	 */
	private void rejeitarAjuste(BigDecimal id, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		String query = "UPDATE \tTFPREQACS SET STATUS = 'R' WHERE ID = :ID";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			boolean rejeitado = sql.executeUpdate();
			if (!rejeitado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01249",
						new SQLException("Erro ao rejeitar requisição de cargo e salário."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Sets STATUS 'A' on the TFPREQACS row whose ID is the request's ORIGEMID. On a false result
	 * it throws a plain SQLException instead of a registered error, so the exception propagates to
	 * persistRequest.
	 */
	private boolean aprovarTFPREQACS(BigDecimal id, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		String query = "UPDATE TFPREQACS SET STATUS = 'A' WHERE ID = :ID";
		boolean atualizado = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);

			atualizado = sql.executeUpdate();

			if (!atualizado) {
				throw new SQLException(
						"Erro ao modificar status da requisição de alteração de cargo e salário.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return atualizado;
	}

	/**
	 * Always prints two decimals, grouped by thousands. For example, 0.5 gives "0.50", and
	 * 1234567.891 gives "1,234,567.89" under an English default locale. The formatter is created
	 * on each call.
	 */
	private static String formataValorComVirgulaEPonto(BigDecimal valor) {
		DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
		return decFormat.format(valor);
	}

	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {

	}

}
