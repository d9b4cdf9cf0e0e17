/*
 * Reads and updates payroll records for an employee: status and leave fields on TFPFUN, Ferias
 * rows on TFPFER, occurrences on TFPOCO with their TFPHIS history codes, and attachments on
 * TFPANXOCO. Some static methods open their own JapeSession and JDBC session from the DWF facade
 * and close both in finally. The others run on a JdbcWrapper passed in or held by the instance,
 * and never open or close its session. Each statement is built in a NativeSql, bound by named
 * parameters, run, and released in finally. atualizaFerias and perdeFerias call methods that run
 * on their own session, separate from the caller's jdbc.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.model.FuncGestIntermitente;
import br.com.meldaria.pes.model.helpers.model.FuncGestIntermitenteSelecionado;
import br.com.meldaria.pes.model.requests.CargoSalario;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OcorrenciaHelper {
	/**
	 * Used only by the instance methods. None of them opens or closes its session, so that session
	 * stays owned by whoever built this helper.
	 */
	private JdbcWrapper jdbc;

	public OcorrenciaHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * Runs only when the rule row found for the month of dtFinal has SUSPCONTFER other than "N".
	 * It then takes the employee's latest TFPFER row with ATUALFERGOZ 'N' and asks FeriasHelper
	 * how many months between dtIni and dtFinal count as unpaid. When that count is positive,
	 * DTFINAQUI is pushed back by that many months.
	 */
	public static void verificarSuspensaoContrato(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni, Timestamp dtFinal)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		String suspendeFerias = "N";

		// The rule lookup and the payroll context both work on the first day of dtFinal's month,
		// not on dtFinal itself.
		Timestamp dtRef = TimeUtils.getMonthStart(dtFinal);
		Timestamp dtIniAqui = null;
		Timestamp dtFimAqui = null;
		int mesesSemRemuneracao = 0;

		ContextoFolha ctx = new ContextoFolha();
		ctx.setGloDataRef(dtRef);

		try {
			// makeCurrent is inside the try, so the destroyContext in finally always runs after
			// it, even when opening the session fails.
			ctx.makeCurrent();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/quePrefSind.sql");

			sql.setNamedParameter("CODEMP"       , codEmp);
			sql.setNamedParameter("REFERENCIA"   , dtRef);
			sql.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(dtRef));
			// CODSIND is fixed at -2 for this lookup, whatever the employee's own union is.
			sql.setNamedParameter("CODSIND"      , -2);

			res = sql.executeQuery();

			// A missing rule row is an error (PES_E01005) rather than being treated as "N", so
			// nothing is changed for the employee.
			if (res.next()) {
				suspendeFerias = res.getString("SUSPCONTFER");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01005", new Exception("Regra para cálculo não encontrada!"));
			}

			// Closing, resetting the buffer and clearing parameters lets the same NativeSql be
			// reused. Without cleanParameters, REFERENCIA, FIMREFERENCIA and CODSIND would still
			// be bound for the next statements.
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			// Only the exact value "N" returns early. A null SUSPCONTFER falls into the else
			// branch, and the finally block still runs on this return.
			if ("N".equals(suspendeFerias)) {
				return;
			} else {
				sql.appendSql("SELECT  ");
				sql.appendSql("	FER.DTINIAQUI, ");
				sql.appendSql("	FER.DTFINAQUI, ");
				sql.appendSql("	FUN.DIASFERIAS ");
				sql.appendSql("FROM TFPFER FER ");
				sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC ");
				// DESC ordering makes res.next() pick the row with the newest DTINIAQUI. If there
				// is no such row, mesesSemRemuneracao stays 0 and no update follows.
				sql.appendSql("WHERE FER.CODEMP = :CODEMP AND FER.CODFUNC = :CODFUNC AND FER.ATUALFERGOZ = 'N' ORDER BY FER.DTINIAQUI DESC ");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();

				if (res.next()) {
					dtIniAqui = res.getTimestamp("DTINIAQUI");
					dtFimAqui = res.getTimestamp("DTFINAQUI");
					FeriasHelper fHelper = new FeriasHelper(codEmp);
					fHelper.setCodFunc(codFunc);

					// getBigDecimal is tested for null because getInt reads SQL NULL as 0. A
					// missing DIASFERIAS therefore becomes 30, not 0.
					int intDiasFerAno = res.getBigDecimal("DIASFERIAS") == null ? 30 : res.getInt("DIASFERIAS");

					mesesSemRemuneracao = fHelper.feriasComOcorrenciaDiasMeses(intDiasFerAno, dtFimAqui, dtIni, dtFinal, 'S',
							false, false);
				}
			}
			if (mesesSemRemuneracao > 0) {
				sql.resetSqlBuf();
				sql.cleanParameters();

				// The new end is start plus (12 + unpaid months) minus one day. Example: a start
				// on the 1st of a month with 2 unpaid months ends on the last day of the 14th
				// month.
				Timestamp dtFinAlterada = TimeUtils.dataAddDay(TimeUtils.dataAdd(dtIniAqui, (12+mesesSemRemuneracao), Calendar.MONTH), -1);

				sql.appendSql(
						"UPDATE TFPFER SET DTFINAQUI = :DTFINAQUI WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTFINAQUI", dtFinAlterada);
				sql.setNamedParameter("DTINIAQUI", dtIniAqui);
				sql.executeUpdate();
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

			if (ctx != null) {
				ctx.destroyContext();
			}
		}
	}

	/**
	 * Opens its own session, reads one TFPHIS row by CODHISTOCOR and returns the raw value of
	 * column field. The result is null when no row matches. An unknown column name makes getObject
	 * throw, and that exception is rethrown.
	 */
	public static Object getFieldByPK(BigDecimal codHistOcor, String field) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		Object result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPHIS WHERE CODHISTOCOR = :CODHISTOCOR");

			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			res = sql.executeQuery();

			if (res.next()) {
				result = res.getObject(field);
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

		return result;
	}

	/**
	 * For each selected employee, runs a query that returns the employee only when CODCATEGESOCIAL
	 * is 111, the dialog occurrence's CODMOTAFAST is one of the listed codes, and no TFPFCTI row
	 * starts on or after the dialog start date. Each returned employee becomes one entry in the
	 * result list.
	 */
	public List<FuncGestIntermitenteSelecionado> validaLicencaMaternidadeFunIntermitente(final FuncGestIntermitente funcGestIntermitente) {
		ResultSet res = null;
		NativeSql sql = null;
		List<FuncGestIntermitenteSelecionado> pendencias = new ArrayList<FuncGestIntermitenteSelecionado>();
		for (FuncGestIntermitenteSelecionado funcionario : funcGestIntermitente.getSelectedUsers()) {
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT DISTINCT fun.CODFUNC, fun.NOMEFUNC, fun.CODEMP ");
				sql.appendSql("FROM TFPFUN fun ");
				// CODMOTAFAST is a bound value, not a column. If it is outside the list, the query
				// returns nothing for every employee and the list comes back empty.
				sql.appendSql(" WHERE fun.CODCATEGESOCIAL = 111 ");
				sql.appendSql(" AND :CODMOTAFAST IN (17, 18, 19, 20, 33, 35) ");
				sql.appendSql(" AND fun.CODFUNC NOT IN (SELECT fcti.CODFUNC FROM TFPFCTI fcti WHERE fcti.CODFUNC = fun.CODFUNC AND fcti.CODEMP = fun.CODEMP AND fcti.DTINICIO >= :DTINITOCO)");
				sql.appendSql(" AND fun.CODEMP = :CODEMP ");
				sql.appendSql(" AND fun.CODFUNC = :CODFUNC ");
				sql.appendSql(" ORDER BY fun.CODFUNC ");
				sql.setNamedParameter("CODMOTAFAST", funcGestIntermitente.getOcorrencia().getCODMOTAFAST());
				// CODEMP and CODFUNC arrive as strings. A non-numeric value throws inside the try,
				// so that employee is logged and skipped, not reported as a pendência.
				sql.setNamedParameter("CODEMP", new BigDecimal(funcionario.getCODEMP()));
				sql.setNamedParameter("CODFUNC", new BigDecimal(funcionario.getCODFUNC()));
				sql.setNamedParameter("DTINITOCO", TimeUtils.toTimestamp(funcGestIntermitente.getDialogConfirm().getDtIni()));
				res = sql.executeQuery();

				if (res.next()) {
					FuncGestIntermitenteSelecionado pendencia = new FuncGestIntermitenteSelecionado();
					pendencia.setCODEMP(res.getBigDecimal("CODEMP").toString());
					pendencia.setCODFUNC(res.getBigDecimal("CODFUNC").toString());
					pendencia.setNOMEFUNC(res.getString("NOMEFUNC"));
					pendencias.add(pendencia);
				}
			} catch (Exception e) {
				System.err.println(String.format("Erro ao executar query. Erro: %s", e.getMessage()));
			} finally {
				// Resources are released on every loop pass, so each employee's statement is
				// closed before the next one is built.
				closeStatements(res, sql);
			}
		}
		return pendencias;
	}

	/**
	 * Same check as the method above, but the motive code and the start date come from the
	 * employee's own TFPOCO occurrences joined to TFPHIS, not from the dialog. One matching
	 * occurrence is enough, and DISTINCT collapses several into a single row.
	 */
	public List<FuncGestIntermitenteSelecionado> validaLicencaMaternidadeFunIntermitenteFromCalculo(final FuncGestIntermitente funcGestIntermitente) {
		ResultSet res = null;
		NativeSql sql = null;
		List<FuncGestIntermitenteSelecionado> pendencias = new ArrayList<FuncGestIntermitenteSelecionado>();
		for (FuncGestIntermitenteSelecionado funcionario : funcGestIntermitente.getSelectedUsers()) {
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT DISTINCT fun.CODFUNC, fun.NOMEFUNC, fun.CODEMP ");
				sql.appendSql(" FROM TFPOCO oco ");
				sql.appendSql(" LEFT JOIN TFPFUN fun ON oco.CODFUNC = fun.CODFUNC AND oco.CODEMP = fun.CODEMP ");
				sql.appendSql(" LEFT JOIN TFPHIS his ON oco.CODHISTOCOR = his.CODHISTOCOR ");
				sql.appendSql(" WHERE fun.CODCATEGESOCIAL = 111 ");
				sql.appendSql(" AND his.CODMOTAFAST IN (17, 18, 19, 20, 33, 35) ");
				sql.appendSql(" AND fun.CODFUNC NOT IN (SELECT fcti.CODFUNC FROM TFPFCTI fcti WHERE fcti.CODFUNC = fun.CODFUNC AND fcti.CODEMP = fun.CODEMP AND fcti.DTINICIO >= oco.DTINICOCOR)");
				sql.appendSql(" AND fun.CODEMP = :CODEMP ");
				sql.appendSql(" AND fun.CODFUNC = :CODFUNC ");
				sql.appendSql(" ORDER BY fun.CODFUNC ");
				sql.setNamedParameter("CODEMP", new BigDecimal(funcionario.getCODEMP()));
				sql.setNamedParameter("CODFUNC", new BigDecimal(funcionario.getCODFUNC()));
				res = sql.executeQuery();

				if (res.next()) {
					FuncGestIntermitenteSelecionado pendencia = new FuncGestIntermitenteSelecionado();
					pendencia.setCODEMP(res.getBigDecimal("CODEMP").toString());
					pendencia.setCODFUNC(res.getBigDecimal("CODFUNC").toString());
					pendencia.setNOMEFUNC(res.getString("NOMEFUNC"));
					pendencias.add(pendencia);
				}
			} catch (Exception e) {
				System.err.println(String.format("Erro ao executar query. Erro: %s", e.getMessage()));
			} finally {
				closeStatements(res, sql);
			}
		}
		return pendencias;
	}

	/**
	 * Releases the NativeSql first and then the ResultSet. A failure while closing is only
	 * printed, so cleanup never throws out of a finally block.
	 */
	private void closeStatements(ResultSet res, NativeSql sql) {
		if (sql != null) {
			NativeSql.releaseResources(sql);
		}

		if (res != null) {
			try {
				res.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets SITUACAO to 1 only when it is currently neither 0 nor 1. Employees already at 0 or 1
	 * are left untouched, and zero affected rows is not treated as an error.
	 */
	public void retonaSituacaoFunc(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("UPDATE TFPFUN SET SITUACAO=1 WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SITUACAO NOT IN (0,1)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Sets CAUSAAFAST, AFASTFGTS, DTAFASTAMENTO and AFASTRAIS to NULL for the one employee and
	 * leaves the other columns as they are.
	 */
	public void limpaDadosAfastamento(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(" UPDATE TFPFUN SET CAUSAAFAST = NULL, AFASTFGTS = NULL, DTAFASTAMENTO = NULL, AFASTRAIS = NULL ");
			sql.appendSql(" WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Writes newSit as given, with no check of its value. A false result from executeUpdate is
	 * raised as PES_E00150, and the log line prints only after a successful update.
	 */
	public void afastaFunc(BigDecimal newSit, BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("UPDATE TFPFUN SET SITUACAO=:SITUACAO WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");

		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("SITUACAO", newSit);

		if (!sql.executeUpdate()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00150", new Exception("Erro ao atualizar status do funcionario"));
		}

		System.out.println("Funcionário (func: "+codFunc+", emp: "+codEmp+") afastado");
	}

	/**
	 * Maps a one-letter code to a SITUACAO number. "G" and "W" both map to 5. Any other letter, or
	 * null, gives null.
	 */
	private BigDecimal getNewSituacao(String situacao) {
		if ("S".equals(situacao)) {
			return new BigDecimal(2);
		} else if ("A".equals(situacao)) {
			return new BigDecimal(3);
		} else if ("M".equals(situacao)) {
			return new BigDecimal(4);
		} else if ("G".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("W".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("D".equals(situacao)) {
			return new BigDecimal(6);
		} else if ("Y".equals(situacao)) {
			return new BigDecimal(9);
		}

		return null;
	}

	/**
	 * ALTCAR and ALTSAL are checked independently, so zero, one or both occurrences are created.
	 * When both are set, the cargo occurrence is created before the salário one.
	 */
	public static void lancaOcorrenciaCarSal(JdbcWrapper jdbc, JsonObject alteracaoCarSal) throws Exception {
		boolean alterouCar = JsonUtils.getBoolean(alteracaoCarSal, "ALTCAR");
		boolean alterouSal = JsonUtils.getBoolean(alteracaoCarSal, "ALTSAL");

		if (alterouCar) {
			CargoSalario.criarOcorrenciaCargo(null, alteracaoCarSal, jdbc);
		}

		if (alterouSal) {
			CargoSalario.criarOcorrenciaSalario(null, alteracaoCarSal, jdbc);
		}
	}

	/**
	 * Returns true only when three things hold: codHist's QUITAFERLICREM is "S", the history
	 * linked to occurrence nuOcor has AFASTAMENTO "K", and TimeUtils.getDifference(dtFim, dtIni)
	 * is at least 30. The flag is read through getFieldByPK on its own session, while the
	 * AFASTAMENTO query runs on the given jdbc.
	 */
	public static boolean perdeFerias(JdbcWrapper jdbc, BigDecimal codHist, Timestamp dtIni, Timestamp dtFim,
			BigDecimal nuOcor) throws Exception {
		Boolean perdeFerias = false;
		Boolean quitaFerLicRem = "S".equals((String) getFieldByPK(codHist, "QUITAFERLICREM"));

		if (quitaFerLicRem) {

			NativeSql sql = null;
			ResultSet res = null;
			// Starts as "" so that a missing occurrence or history row simply fails the "K" test
			// below.
			String afastamento = "";

			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT HIS.AFASTAMENTO \r\n" + "FROM TFPHIS HIS \r\n"
						+ "WHERE HIS.CODHISTOCOR = (SELECT CODHISTOCOR FROM TFPOCO WHERE NUOCOR = :NUOCOR)");

				sql.setNamedParameter("NUOCOR", nuOcor);
				res = sql.executeQuery();

				if (res.next()) {
					afastamento = res.getString("AFASTAMENTO");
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
			}

			if ("K".equals(afastamento) && TimeUtils.getDifference(dtFim, dtIni) >= 30) {
				perdeFerias = true;
			}

		}

		return perdeFerias;
	}

	/**
	 * Finds the TFPFER row whose DTINIAQUI..DTFINAQUI span contains dtIniOco, preferring the
	 * highest SEQUENCIA and then the latest DTINIAQUI. That row is closed at dtFimOco with
	 * ATUALFERGOZ "S". A new SEQUENCIA 1 row is then inserted, starting one day after dtFimOco and
	 * ending one year after it. Only the codes are taken from ferias.
	 */
	public static void quitaFerias(JdbcWrapper jdbc, Ferias ferias, Timestamp dtIniOco, Timestamp dtFimOco)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		BigDecimal codFunc = ferias.getCODFUNC();
		BigDecimal codEmp = ferias.getCODEMP();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQUENCIA, DTINIAQUI ");
			sql.appendSql("FROM TFPFER ");
			sql.appendSql("WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP ");
			sql.appendSql("AND DTINIAQUI <= :DTINIOCO AND DTFINAQUI >= :DTINIOCO ");
			sql.appendSql("ORDER BY SEQUENCIA DESC, DTINIAQUI DESC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIOCO", dtIniOco);

			res = sql.executeQuery();

			if (res.next()) {
				BigDecimal sequencia = res.getBigDecimal("SEQUENCIA");
				Timestamp dtIniAqui = res.getTimestamp("DTINIAQUI");

				Ferias feriasUpdate = Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, sequencia);

				if (feriasUpdate != null) {
					feriasUpdate.setDTFINAQUI(dtFimOco);
					// REFERENCIA becomes the first day of dtFimOco's month.
					feriasUpdate.setREFERENCIA(TimeUtils.getMonthStart(dtFimOco));
					feriasUpdate.setATUALFERGOZ("S");
					feriasUpdate.setDTALTER(TimeUtils.getNow());

					feriasUpdate.updateByPK(jdbc);

					// Both new dates are counted from dtFimOco, not from the old DTFINAQUI. The
					// new row's end therefore sits exactly one year after the old row's new end.
					Timestamp dtIniAquiNova = new Timestamp(TimeUtils.add(dtFimOco.getTime(), 1, Calendar.DATE));
					Timestamp dtFinAquiNova = new Timestamp(TimeUtils.add(dtFimOco.getTime(), 1, Calendar.YEAR));

					Ferias feriasInsert = new Ferias(codEmp, codFunc, dtIniAquiNova, BigDecimal.ONE);
					feriasInsert.setDTFINAQUI(dtFinAquiNova);
					feriasInsert.setDTALTER(TimeUtils.getNow());
					// Counters on the new row start at zero rather than being copied from the
					// closed row.
					feriasInsert.setQTDPARCELAS(BigDecimal.ZERO);
					feriasInsert.setNUMDIASLICREM(BigDecimal.ZERO);
					feriasInsert.setNUMDIASFERCOL(BigDecimal.ZERO);
					feriasInsert.setABONOPEC(BigDecimal.ZERO);
					feriasInsert.setFALTPER(BigDecimal.ZERO);

					feriasInsert.insert(jdbc);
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
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Builds the SET list from whichever dates are non-null. The comma is added only when both are
	 * present, so a single date still gives a valid list. NUOCOR is bound as the string it arrives
	 * as.
	 */
	public static void atualizaOcorrenciaFerias(JdbcWrapper jdbc, String nuoCorFerias, Timestamp dtIniOco,
			Timestamp dtFimOco) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPOCO SET ");

			if (dtIniOco != null) {
				sql.appendSql("DTINICOCOR = :DTINICOCOR ");
				sql.setNamedParameter("DTINICOCOR", dtIniOco);
			}
			if (dtIniOco != null && dtFimOco != null) {
				sql.appendSql(" , ");
			}

			if (dtFimOco != null) {
				sql.appendSql("DTFINALOCOR = :DTFINALOCOR ");
				sql.setNamedParameter("DTFINALOCOR", dtFimOco);
			}

			sql.appendSql(" WHERE NUOCOR = :NUOCOR ");

			sql.setNamedParameter("NUOCOR", nuoCorFerias);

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
	 * Counts occurrences of this employee with AFASTAMENTO "G" and CODMOTAFAST 35 whose start and
	 * end both enclose dtIniOco, with both bounds inclusive. Returns true when the count is
	 * greater than zero.
	 */
	public static Boolean buscaOcorrenciaDeProrrogacaoLicGest(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp,
			Timestamp dtIniOco) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		Integer total = 0;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("  count(TFPOCO.NUOCOR) as TOTAL ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" INNER JOIN TFPHIS ON TFPHIS.CODHISTOCOR = TFPOCO.CODHISTOCOR ");
			sql.appendSql(" WHERE TFPOCO.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND TFPOCO.CODEMP = :CODEMP ");
			sql.appendSql(" AND TFPOCO.DTINICOCOR <= :DTINICOCOR ");
			sql.appendSql(" AND TFPOCO.DTFINALOCOR >= :DTINICOCOR ");
			sql.appendSql(" AND TFPHIS.AFASTAMENTO = 'G' ");
			sql.appendSql(" AND TFPHIS.CODMOTAFAST = 35 ");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICOCOR", dtIniOco);

			res = sql.executeQuery();

			if (res.next()) {
				total = res.getInt("TOTAL");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
		return total > 0;
	}

	/**
	 * Returns the NUOCOR of the employee's AFASTAMENTO "F" occurrence with the latest DTFINALOCOR,
	 * or null when there is none.
	 */
	public static String buscaUltimaOcorrenciaFerias(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		String nuoCor = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("  TFPOCO.NUOCOR ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" INNER JOIN TFPHIS ON TFPHIS.CODHISTOCOR = TFPOCO.CODHISTOCOR ");
			sql.appendSql(" WHERE TFPOCO.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND TFPOCO.CODEMP = :CODEMP ");
			sql.appendSql(" AND TFPHIS.AFASTAMENTO = 'F' ORDER BY DTFINALOCOR DESC ");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			if (res.next()) {
				nuoCor = res.getString("NUOCOR");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
		return nuoCor;
	}

	/**
	 * Renumbers the SEQUENCIA 2 row of feriasUpdate's period to the given sequencia, inside a
	 * session of its own. Only CODEMP, CODFUNC and DTINIAQUI are read from feriasUpdate, so other
	 * fields set on the object are not written here.
	 */
	public static void atualizaSequenciaFerias(Ferias feriasUpdate, BigDecimal sequencia) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql("UPDATE TFPFER SET SEQUENCIA = :SEQUENCIANEW "
					+ "WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA ");

			sql.setNamedParameter("SEQUENCIANEW", sequencia);
			sql.setNamedParameter("CODEMP", feriasUpdate.getCODEMP());
			sql.setNamedParameter("CODFUNC", feriasUpdate.getCODFUNC());
			sql.setNamedParameter("DTINIAQUI", feriasUpdate.getDTINIAQUI());
			// The old value is fixed at 2, so this only moves a sequence-2 row, whatever SEQUENCIA
			// feriasUpdate itself carries.
			sql.setNamedParameter("SEQUENCIA", 2);

			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Splits the TFPFER row found by nuoCor into two. The row keeps the days from DTSAIDA to
	 * dtIniOco, and a new SEQUENCIA 2 row with the same DTINIAQUI gets the remainder. Both rows
	 * are tagged with nuoCorLicenGest and ATUALFERGOZ "N".
	 */
	public static void atualizaFerias(JdbcWrapper jdbc, String nuoCor, BigDecimal nuoCorLicenGest, Timestamp dtIniOco)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			Ferias feriasUpdate = Ferias.findByNuocor(jdbc, nuoCor);

			if (feriasUpdate != null) {

				//Desloca a sequencia 2 existente para a sequencia 3
				if (feriasUpdate.getNUMDIASFER().compareTo(BigDecimal.valueOf(20)) <= 0) {
					// Only when NUMDIASFER is 20 or less is an existing sequence-2 row moved to 3
					// and tagged. NUOCORLICGEST is written by the explicit update below, because
					// atualizaSequenciaFerias changes only SEQUENCIA.
					Ferias feriasSequencia2 = Ferias.findByPK(jdbc, feriasUpdate.getCODEMP(),
							feriasUpdate.getCODFUNC(), feriasUpdate.getDTINIAQUI(), BigDecimal.valueOf(2));
					if (feriasSequencia2 != null) {
						feriasSequencia2.setNUOCORLICGEST(nuoCorLicenGest);
						atualizaSequenciaFerias(feriasSequencia2, BigDecimal.valueOf(3));

						sql = new NativeSql(jdbc);
						sql.appendSql("UPDATE TFPFER SET NUOCORLICGEST = :NUOCORLICGEST "
								+ "WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA ");
						sql.setNamedParameter("NUOCORLICGEST", nuoCorLicenGest);
						sql.setNamedParameter("CODEMP", feriasSequencia2.getCODEMP());
						sql.setNamedParameter("CODFUNC", feriasSequencia2.getCODFUNC());
						sql.setNamedParameter("DTINIAQUI", feriasSequencia2.getDTINIAQUI());
						sql.setNamedParameter("SEQUENCIA", 3);
						sql.executeUpdate();
					}
				}

				// Math.abs makes the order of the two dates irrelevant. The millisecond-to-day
				// conversion truncates, and the +1 counts both ends. Example: 9 whole days apart
				// gives 10 days.
				long diffInMillies = Math.abs(feriasUpdate.getDTSAIDA().getTime() - dtIniOco.getTime());
				long diffDays = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS) + 1;

				BigDecimal numDiasFerOriginal = feriasUpdate.getNUMDIASFER();
				BigDecimal numDiasFerDiff = BigDecimal.valueOf(diffDays);

				feriasUpdate.setNUMDIASFER(numDiasFerDiff);
				feriasUpdate.setDTALTER(TimeUtils.getNow());
				feriasUpdate.setATUALFERGOZ("N");
				feriasUpdate.setNUOCORLICGEST(nuoCorLicenGest);

				feriasUpdate.updateByPK(jdbc);

				//Inserir nova sequencia
				Ferias feriasInsert = new Ferias(feriasUpdate.getCODEMP(), feriasUpdate.getCODFUNC(),
						feriasUpdate.getDTINIAQUI(), BigDecimal.valueOf(2));
				feriasInsert.setDTFINAQUI(feriasUpdate.getDTFINAQUI());
				feriasInsert.setDTALTER(TimeUtils.getNow());
				feriasInsert.setATUALFERGOZ("N");
				feriasInsert.setDIGITADO("S");
				// The remainder keeps the total unchanged. Example: 20 original days with 10 kept
				// leaves 10 days on the new SEQUENCIA 2 row.
				feriasInsert.setNUMDIASFER(numDiasFerOriginal.subtract(numDiasFerDiff));
				feriasInsert.setNUOCORLICGEST(nuoCorLicenGest);

				feriasInsert.insert(jdbc);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Returns false straight away unless codMotAfast is 17, 18 or 35; a null codMotAfast also
	 * returns false. Otherwise it returns true if any TFPFER row of this employee has
	 * NUOCORLICGEST equal to nuOcor.
	 */
	public static boolean isLicencaGestanteFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal nuOcor, Integer codMotAfast) throws Exception {
		List<Integer> afastamentos = new ArrayList<Integer>();
		afastamentos.add(17);
		afastamentos.add(18);
		afastamentos.add(35);

		if (!afastamentos.contains(codMotAfast)) {
			return false;
		}

		String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND NUOCORLICGEST=:NUOCOR";

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CODEMP", codEmp);
		params.put("CODFUNC", codFunc);
		params.put("NUOCOR", nuOcor);

		return Ferias.findByCriteria(jdbc, where, params).size() > 0;
	}

	/**
	 * Creates a TFPOCO row described as "Ferias" for the given period and returns its new NUOCOR.
	 * Everything runs on a session opened and closed here.
	 */
	public static BigDecimal novaOcorrenciaDeFerias(BigDecimal CODEMP, BigDecimal CODFUNC,
			Timestamp DTINIOCOR, Timestamp DTFINALOCOR) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sql2 = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			//Pega código de ocorrência
			BigDecimal codHistOcor = null;
			sql2 = new NativeSql(jdbc);
			// The lowest CODHISTOCOR with AFASTAMENTO "F" is used. With no such history, MIN
			// yields a single NULL row, and the occurrence is inserted with a null CODHISTOCOR.
			sql2.appendSql("SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE AFASTAMENTO = 'F'");
			ResultSet rSet = sql2.executeQuery();
			if (rSet.next())
				codHistOcor = rSet.getBigDecimal("CODHISTOCOR");

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPOCO (NUOCOR, CODEMP, CODFUNC, DTINICOCOR, DTFINALOCOR, CODHISTOCOR, DESCROCOR)");
			sql.appendSql("VALUES (:NUOCOR, :CODEMP, :CODFUNC, :DTINICOCOR, :DTFINALOCOR, :CODHISTOCOR, :DESCROCOR)");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTINICOCOR", DTINIOCOR);
			sql.setNamedParameter("DTFINALOCOR", DTFINALOCOR);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DESCROCOR", "Ferias");

			// The key comes from FolhaUtils.getNewId and is bound just before the insert, so the
			// returned value is the one that was written.
			BigDecimal nuocor = FolhaUtils.getNewId(jdbc, "TFPOCO", "NUOCOR");
			sql.setNamedParameter("NUOCOR", nuocor);
			
			sql.executeUpdate();

			return nuocor;
		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (sql2 != null) {
				NativeSql.releaseResources(sql2);
				sql2 = null;
			}
			
		}
	}

	/**
	 * Sets both DTPREVISTA and DTSAIDA to dtPrevista on the SEQUENCIA 2 row tagged with the given
	 * occurrence, then reads that row back and returns it.
	 */
	public static Ferias atualizaDataFeriasByNuoCorLicGest(BigDecimal nuoCorLicenGestante, Timestamp dtPrevista)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFER SET "
					+ "DTPREVISTA = :DTPREVISTA, DTSAIDA = :DTPREVISTA "
					+ "WHERE NUOCORLICGEST = :NUOCORLICGEST "
					+ "AND SEQUENCIA = :SEQUENCIA ");
			sql.setNamedParameter("DTPREVISTA", dtPrevista);
			sql.setNamedParameter("NUOCORLICGEST", nuoCorLicenGestante);
			sql.setNamedParameter("SEQUENCIA", 2);

			// A false result from executeUpdate is raised as PES_E01573 with the occurrence number
			// in the message. In that case the read-back below is never reached.
			if (!sql.executeUpdate()) {
				throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01573", new RuntimeException("Erro ao atualizar Registro de férias: Registro não localizado com Ocorrência: " + nuoCorLicenGestante));
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NUOCORLICGEST", nuoCorLicenGestante);
			params.put("SEQUENCIA", 2);
			List<Ferias> ferias = Ferias.findByCriteria(jdbc, " NUOCORLICGEST = :NUOCORLICGEST AND SEQUENCIA = :SEQUENCIA ", params);
			// When several rows match, the first one returned by findByCriteria is used.
			return ferias.get(0);
		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Inserts each attachment in anexos under the one NUOCOR and returns a JSON array of failures.
	 * An empty array means every file was saved.
	 */
	public static JsonArray gravaAnexoBanco(JsonArray anexos, BigDecimal nuocor, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		JsonArray result = new JsonArray();
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPANXOCO(NUOCOR, ANEXO, FILETYPE, FILENAME) VALUES "
					+ "(:NUOCOR, :ANEXO, :FILETYPE, :FILENAME)");
			// Statement reuse lets the single prepared INSERT run once per file. NUOCOR is bound
			// once before the loop, and only the other three parameters change on each pass.
			sql.setReuseStatements(true);

			sql.setNamedParameter("NUOCOR", nuocor);
			String fileName;
			for (JsonElement jsonElement : anexos) {
				JsonObject json = jsonElement.getAsJsonObject();

				// Reset on each pass, so an error entry never shows the previous file's name. A
				// missing "name" leaves it null and fails at the length check.
				fileName = null;
				try {
					fileName = JsonUtils.getString(json, "name");
					String fileType = JsonUtils.getString(json, "type");
					String base64Data = JsonUtils.getString(json, "data");

					// Names longer than 80 characters are cut to their first 79. Example: a
					// 100-character name is stored with characters 0 through 78.
					if(fileName.length() > 80) {
						fileName = fileName.substring(0, 79);
					}

					// The "data" field is Base64-decoded to raw bytes before binding. Bad input
					// throws here and is recorded in the result for that file only.
					byte[] data = Base64Impl.decode(base64Data);

					sql.setNamedParameter("ANEXO", data);
					sql.setNamedParameter("FILETYPE", fileType);
					sql.setNamedParameter("FILENAME", fileName);

					sql.executeUpdate();
				} catch(Exception e) {
					JsonObject erro = new JsonObject();
					erro.addProperty("NUOCOR", nuocor);
					erro.addProperty("FILENAME", fileName);
					erro.addProperty("erro", e.getLocalizedMessage());

					result.add(erro);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return result;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

}
