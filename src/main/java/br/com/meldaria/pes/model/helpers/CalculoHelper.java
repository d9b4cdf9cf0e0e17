/*
 * Prepares, runs and stores payroll calculations, and serves the lookups, deletions, provision
 * recalculations and log downloads around them, all as static methods. executaCalculo checks the
 * formula table and cache and reads the request. It then picks one preparation method that turns
 * the selected employees into Payroll objects; the collective ones drop employees whose payroll
 * getValidado or getIntegrado reports as validated or integrated. It fills a PayrollCalcParams and
 * passes both to servicoDeCalculo, once or once per sequence when RPA sequences are split. Methods
 * that run SQL without a JdbcWrapper argument open a JapeSession and connection of their own and
 * close them in finally. Those given a JdbcWrapper run their SQL on the caller's connection and
 * release only their own statement and result set.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollCalculator;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.PayrollProvisioner;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.PayrollAnalyser;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.domain.SequenciasMaximasAutonomo;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.TabelaDeFormulasVaziaException;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.DateUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpSession;

public class CalculoHelper {

	/**
	 * Private so the class, whose members are all static, cannot be instantiated.
	 */
	private CalculoHelper() {
	}

	/**
	 * Boxes the int sequence into a BigDecimal and delegates; unboxing a null seqFolha throws
	 * NullPointerException before any query runs.
	 */
	public static boolean getValidado(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, Integer seqFolha, boolean suplementar) throws Exception {
		return getValidado(codEmp, codFunc, tipFolha, referencia, BigDecimal.valueOf(seqFolha), suplementar);
	}

	/**
	 * Reads the VALIDADO column for one employee, payroll type and reference: from TFPBSU, also
	 * filtered by SEQFOLHA, when suplementar is true, or from TFPBAS otherwise. Only the first row
	 * is read, and the result is true only when that column holds exactly "S", so a missing row, a
	 * null column or any other value yields false. Errors are printed and rethrown, and the
	 * finally block closes the result set, statement, connection and session either way.
	 */
	public static boolean getValidado(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, BigDecimal seqFolha, boolean suplementar) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean validado = false;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);

			// The table name and the optional SEQFOLHA filter are concatenated into the SQL, while
			// every value is bound as a named parameter; the preparation methods in this class
			// pass -1 as the sequence.
			sql.appendSql("SELECT VALIDADO FROM " + (suplementar ? "TFPBSU" : "TFPBAS") + " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA" + (suplementar ? " AND SEQFOLHA=:SEQFOLHA" : ""));
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("SEQFOLHA", seqFolha);
			res = sql.executeQuery();

			if (res.next()) {
				validado = "S".equals(res.getString("VALIDADO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
		return validado;
	}

	/**
	 * Counts the vacation days that fall inside the month of departure. When the month end moved
	 * back by diasFerias days is still after the departure, every day fits and diasFerias is
	 * returned; otherwise the result is TimeUtils.getDifference between the departure and the
	 * month end. Example: departure on day 10 of a 30-day month with 15 days gives day 15, which
	 * is after day 10, so 15 is returned; departure on day 25 gives day 15, not after day 25, so
	 * the difference up to the month end is used.
	 */
	public static int getDiasDentroDoMes(Timestamp dataSaidaFerias, int diasFerias) {

		int diasFeriasDentroMes = 0;

		Timestamp fimDoMes = TimeUtils.getMonthEnd(dataSaidaFerias);

		if (TimeUtils.dataAddDay(fimDoMes, -diasFerias).after(dataSaidaFerias)) {
			diasFeriasDentroMes = diasFerias;

		} else {
			diasFeriasDentroMes = TimeUtils.getDifference(dataSaidaFerias, fimDoMes);

		}
		return diasFeriasDentroMes;
	}

	/**
	 * Finds the month, as TimeUtils.getMonth numbers it, of the employee's first vacation whose
	 * departure lies between the two period bounds (both inclusive) and that lasts more than 14
	 * days. Rows come in ascending departure order, so the earliest qualifying vacation wins and
	 * the loop stops there; 0 is returned when none qualifies. A null NUMDIASFER reads as 0
	 * through getInt and is therefore passed over.
	 */
	public static int getMesReferenciaFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioPeriodoMedias, Timestamp fimPeriodoMedias) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		Integer numDiasFerias = 0;
		Timestamp mesInicioFerias = null;
		try {
			int mesReferenciaFerias = 0;
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT FER.DTSAIDA,FER.NUMDIASFER ");
			sql.appendSql(" FROM TFPFER FER ");
			sql.appendSql(" WHERE  FER.DTSAIDA >= :INICIOREFERENCIA ");
			sql.appendSql(" AND  FER.DTSAIDA <= :FIMREFERENCIA");
			sql.appendSql(" AND  FER.CODEMP = :CODEMP");
			sql.appendSql(" AND  FER.CODFUNC = :CODFUNC");
			sql.appendSql(" ORDER BY DTSAIDA ASC");

			sql.setNamedParameter("INICIOREFERENCIA", inicioPeriodoMedias);
			sql.setNamedParameter("FIMREFERENCIA", fimPeriodoMedias);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			while (res.next()) {
				numDiasFerias = res.getInt("NUMDIASFER");
				mesInicioFerias = res.getTimestamp("DTSAIDA");

				// Strictly greater: a 14-day vacation is passed over, while a 15-day one sets the
				// month.
				if (numDiasFerias > 14) {
					mesReferenciaFerias = TimeUtils.getMonth(mesInicioFerias);
					break;
				}

			}
			return mesReferenciaFerias;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Reports whether the employee's payroll for the reference and type carries a NUFIN value:
	 * true only for a non-null, non-empty NUFIN on the first matching row, false when no row
	 * matches. Supplementary type codes are looked up in TFPBSU with TIPFOLHA fixed to "N", all
	 * others in TFPBAS with the type as given. Errors are printed and rethrown, and the
	 * connections close in finally.
	 */
	public static boolean getIntegrado(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipFol) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean integrado = false;
		boolean suplementar = false;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			if (tipFol != null) {
				suplementar = "SMIT".contains(tipFol);
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT NUFIN FROM " + (suplementar ? "TFPBSU" : "TFPBAS") + " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOLHA", suplementar ? "N" : tipFol);
			res = sql.executeQuery();

			if (res.next()) {
				integrado = (res.getString("NUFIN") != null) && (!res.getString("NUFIN").isEmpty());
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
		return integrado;
	}

	/**
	 * Only for types F and 1, counts the employee's F, 1 and 2 payrolls already in the reference
	 * and returns "1" when there is exactly one and "2" when there are two. With none, more than
	 * two, or any other input type, tipoFol comes back unchanged. Example: an employee with one F
	 * payroll in the month who asks for F gets "1". The table is TFPBASTESTE when the
	 * FPTABELASTESTE parameter is "S" and TFPBAS otherwise, and dataRef is bound as the string it
	 * was given.
	 */
	public static String getTipoFolhaFeriasCalculo(BigDecimal codEmp, BigDecimal codFunc, String dataRef, String tipoFol) throws Exception {
		String tipoFolAtualizado = tipoFol;

		if ("F".equals(tipoFol) || "1".equals(tipoFol)) {//se tipo folha for F ou 1 deve verificar a posição da folha

			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql temFerias = null;
			ResultSet resultSet = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();

				temFerias = new NativeSql(jdbc);
				temFerias.appendSql("SELECT COUNT(TIPFOLHA) AS SEQUENCIA FROM ");
				if (FolhaUtils.getParameterByKey("FPTABELASTESTE").equals("S")) {
					temFerias.appendSql("TFPBASTESTE");
				} else {
					temFerias.appendSql("TFPBAS");
				}
				temFerias.appendSql(" WHERE CODEMP = :CODEMP" + " AND CODFUNC = :CODFUNC" + " AND REFERENCIA = :REFERENCIA" + " AND TIPFOLHA IN ('F','1','2')");

				temFerias.setNamedParameter("CODEMP", codEmp);
				temFerias.setNamedParameter("CODFUNC", codFunc);
				temFerias.setNamedParameter("REFERENCIA", dataRef);

				resultSet = temFerias.executeQuery();

				if (resultSet.next()) {
					if (resultSet.getInt("SEQUENCIA") == 1) {
						tipoFolAtualizado = "1";
					} else if (resultSet.getInt("SEQUENCIA") == 2) {
						tipoFolAtualizado = "2";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(resultSet, temFerias, jdbc, hnd);
			}
		}

		return tipoFolAtualizado;

	}

	/**
	 * Builds one Payroll per entry of funcionariosSugeridos.funcSugeridoSelecionadoFerias whose
	 * payroll for the reference is neither validated nor integrated. Other entries are left out
	 * without notice, so the list can come back empty. Each payroll takes its payment date and
	 * acquisition period from the suggestion entry. Its params are a copy of the request params
	 * with the employee keys and indaut "ind". Entries are read with the keys codEmp and codfunc,
	 * the second one in lower case.
	 */
	public static ArrayList<Payroll> preparaFeriasColetivo(JsonObject requestBody, String dataRef, BigDecimal diasTrab, String tipoFol, AuthenticationInfo curuser) throws Exception {
		ArrayList<Payroll> payrolls = new ArrayList<>(500);

		JsonObject params = JsonUtils.getJsonObject(requestBody, "params");

		Payroll aux;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		String iniPerAqui;
		String fimPerAqui;
		JsonObject funcionariosSugeridos = JsonUtils.getJsonObject(requestBody, "funcionariosSugeridos");
		JsonArray funcionariosSugeridosFerias = JsonUtils.getJsonArray(funcionariosSugeridos, "funcSugeridoSelecionadoFerias");
		Iterator<JsonElement> ite;
		try {
			ite = funcionariosSugeridosFerias.iterator();
			while (ite.hasNext()) {
				JsonObject elementAux = ite.next().getAsJsonObject();
				BigDecimal CODEMP = JsonUtils.getBigDecimal(elementAux, "codEmp");
				BigDecimal CODFUNC = JsonUtils.getBigDecimal(elementAux, "codfunc");

				// Vacation payrolls are checked as type F in TFPBAS with sequence -1, whatever
				// tipoFol the caller passed in.
				boolean validado = getValidado(CODEMP, CODFUNC, "F", TimeUtils.buildTimestamp(dataRef), BigDecimal.valueOf(-1L), false);
				boolean integrado = getIntegrado(CODEMP, CODFUNC, TimeUtils.buildTimestamp(dataRef), "F");

				if (!validado && !integrado) {

					aux = new Payroll();
					aux.setDatPagto(JsonUtils.getString(elementAux, "dtPagamentoSugerida"));
					aux.setDatRef(dataRef);
					aux.setDiasTrab(diasTrab);
					aux.setTipFolha(tipoFol);
					aux.setCodEmp(CODEMP);
					aux.setCodFunc(CODFUNC);

					iniPerAqui = JsonUtils.getString(elementAux, "dtIniAqui");
					fimPerAqui = JsonUtils.getString(elementAux, "dtFimAqui");
					// Acquisition dates must be dd/MM/yyyy text; a value that does not parse
					// throws ParseException, which the catch prints and rethrows, aborting the
					// whole batch.
					aux.setIniPerAquis(new Timestamp(sdf.parse(iniPerAqui).getTime()));
					aux.setFimPerAquis(new Timestamp(sdf.parse(fimPerAqui).getTime()));

					// Each payroll gets its own params object so the employee keys added below do
					// not leak into the shared request params; only top-level entries are copied,
					// so nested JSON values stay shared with the request.
					JsonObject auxobj = new JsonObject();
					for (Map.Entry<String, JsonElement> e : params.entrySet()) {
						auxobj.add(e.getKey(), e.getValue());
					}
					// addProperty replaces any codEmp, codFunc or indaut already copied from
					// params, so these three keys describe this payroll and not the request.
					auxobj.addProperty("codEmp", CODEMP);
					auxobj.addProperty("codFunc", CODFUNC);
					auxobj.addProperty("indaut", "ind");
					aux.setParams(auxobj);
					// Without an authenticated user, as in a job run, the user code is zero, the
					// same value executaCalculo puts into PayrollCalcParams.
					if (curuser == null) {
						aux.setCodUsu(BigDecimal.ZERO);
					} else {
						aux.setCodUsu(curuser.getUserID());
					}
					payrolls.add(aux);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return payrolls;
	}

	/**
	 * Builds the payrolls of a collective vacation. Employees come from
	 * funcionariosFeriasColetivas.funcionariosFeriasColetivas (keys CODEMP and CODFUNC), or from
	 * the top-level funcs array when that one is empty. Each employee is skipped when the F
	 * payroll is validated or integrated. Each payroll's payment date is two working days before
	 * the collective start params.perPrevIni. Its acquisition period comes from the employee's
	 * vacation record found by the reused query.
	 */
	public static ArrayList<Payroll> preparaFeriasColetivas(JsonObject requestBody, String dataRef, BigDecimal diasTrab, String tipoFol, AuthenticationInfo curuser) throws Exception {
		ArrayList<Payroll> payrolls = new ArrayList<>(500);

		JsonObject params = JsonUtils.getJsonObject(requestBody, "params");
		Payroll aux;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp dtPgamento;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JsonObject auxObject = JsonUtils.getJsonObject(requestBody, "funcionariosFeriasColetivas");
			JsonArray funcionariosFeriasColetivas = JsonUtils.getJsonArray(auxObject, "funcionariosFeriasColetivas");

			if (funcionariosFeriasColetivas.size() == 0) {
				funcionariosFeriasColetivas = JsonUtils.getJsonArray(requestBody, "funcs");
			}

			JsonObject elementAux;
			Iterator<JsonElement> ite = funcionariosFeriasColetivas.iterator();

			// perPrevIni is read once for the batch but parsed as dd/MM/yyyy per employee below,
			// because subtraiDiasUteis also receives the employee's company and code.
			String inicioFeriasColetivas = JsonUtils.getString(params, "perPrevIni");

			BigDecimal codEmpFuncionario;
			BigDecimal codFuncFuncionario;
			ResultSet rSet;
			sql = new NativeSql(jdbc);

			// Built once and re-executed for every employee through setReuseStatements, with only
			// the parameters changing. It picks records with ATUALFERGOZ 'N' and no DTSAIDA for
			// employees whose VINCULO is not 80 or 99; without ORDER BY, the first row the
			// database returns supplies the period.
			sql.appendSql("SELECT FER.DTINIAQUI, FER.DTFINAQUI FROM TFPFUN FUN INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP INNER JOIN TFPFER FER ON (FER.CODEMP = FUN.CODEMP AND FER.CODFUNC = FUN.CODFUNC)");
			sql.appendSql(" WHERE FUN.CODEMP =:CODEMP  AND FUN.CODFUNC = :CODFUNC AND FUN.VINCULO NOT IN (80, 99)");
			sql.appendSql(" AND FER.ATUALFERGOZ = 'N' AND FER.DTSAIDA IS NULL");
			sql.setReuseStatements(true);

			while (ite.hasNext()) {

				elementAux = ite.next().getAsJsonObject();
				codEmpFuncionario = JsonUtils.getBigDecimal(elementAux, "CODEMP");
				codFuncFuncionario = JsonUtils.getBigDecimal(elementAux, "CODFUNC");

				boolean validado = getValidado(codEmpFuncionario, codFuncFuncionario, "F", TimeUtils.buildTimestamp(dataRef), BigDecimal.valueOf(-1L), false);
				boolean integrado = getIntegrado(codEmpFuncionario, codFuncFuncionario, TimeUtils.buildTimestamp(dataRef), "F");

				if (!validado && !integrado) {

					aux = new Payroll();
					aux.setDatRef(dataRef);
					aux.setDiasTrab(diasTrab);
					aux.setTipFolha(tipoFol);
					aux.setCodEmp(codEmpFuncionario);
					aux.setCodFunc(codFuncFuncionario);

					dtPgamento = FeriadoUtilFolha.subtraiDiasUteis(new Timestamp((sdf.parse(inicioFeriasColetivas).getTime())), 2, codEmpFuncionario, codFuncFuncionario, true);
					aux.setDatPagto(sdf.format(dtPgamento));

					sql.setNamedParameter("CODEMP", codEmpFuncionario);
					sql.setNamedParameter("CODFUNC", codFuncFuncionario);
					rSet = sql.executeQuery();

					// No matching record leaves the acquisition period unset on this payroll.
					if (rSet.next()) {
						aux.setIniPerAquis(rSet.getTimestamp("DTINIAQUI"));
						aux.setFimPerAquis(rSet.getTimestamp("DTFINAQUI"));

					}

					// Closed on each pass because the same statement runs again for the next
					// employee.
					rSet.close();

					JsonObject auxobj = new JsonObject();
					for (Map.Entry<String, JsonElement> e : params.entrySet()) {
						auxobj.add(e.getKey(), e.getValue());
					}

					auxobj.addProperty("codEmp", codEmpFuncionario);
					auxobj.addProperty("codFunc", codFuncFuncionario);
					auxobj.addProperty("indaut", "ind");
					aux.setParams(auxobj);

					if (curuser == null) {
						aux.setCodUsu(BigDecimal.ZERO);
					} else {
						aux.setCodUsu(curuser.getUserID());
					}

					payrolls.add(aux);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Released in reverse order of acquisition: statement, connection session, then the
			// JapeSession.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return payrolls;
	}

	/**
	 * Builds the payrolls of a collective calculation from the top-level funcs array (keys CODEMP
	 * and CODFUNC), carrying the caller's type, payment date and working days. The supplementary
	 * flag comes from params.suplementar and is false when absent; it sets the table getValidado
	 * reads and the flag stored on each payroll. Employees whose payroll is validated or
	 * integrated are skipped, and a missing or empty funcs array throws PES_E00280 instead.
	 */
	public static ArrayList<Payroll> preparaCalculoColetivo(JsonObject requestBody, String dataRef, BigDecimal diasTrab, String tipoFol, String dataPgto, AuthenticationInfo curuser) throws Exception {
		ArrayList<Payroll> payrolls = new ArrayList<>(500);

		JsonObject params = JsonUtils.getJsonObject(requestBody, "params");
		String indaut = JsonUtils.getString(params, "indaut");

		JsonObject auxobj;
		Payroll aux;
		JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");

		if ((funcs != null) && (funcs.size() != 0)) {

			JsonObject func;
			BigDecimal CODEMP;
			BigDecimal CODFUNC;
			boolean SUPLEMENTAR = false;
			if (params.has("suplementar")) {
				SUPLEMENTAR = JsonUtils.getBoolean(params, "suplementar");
			}

			Iterator<JsonElement> ite = funcs.iterator();
			while (ite.hasNext()) {
				func = ite.next().getAsJsonObject();
				CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
				CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");

				// Here the supplementary flag picks the table for the validated check, while
				// getIntegrado decides from tipoFol alone.
				boolean validado = getValidado(CODEMP, CODFUNC, tipoFol, TimeUtils.buildTimestamp(dataRef), BigDecimal.valueOf(-1L), SUPLEMENTAR);
				boolean integrado = getIntegrado(CODEMP, CODFUNC, TimeUtils.buildTimestamp(dataRef), tipoFol);

				if (!validado && !integrado) {

					aux = new Payroll();
					aux.setDatPagto(dataPgto);
					aux.setDatRef(dataRef);
					aux.setDiasTrab(diasTrab);
					aux.setTipFolha(tipoFol);
					aux.setCodEmp(CODEMP);
					aux.setCodFunc(CODFUNC);
					aux.setSuplementar(SUPLEMENTAR);

					auxobj = new JsonObject();
					for (Map.Entry<String, JsonElement> e : params.entrySet()) {
						auxobj.add(e.getKey(), e.getValue());
					}
					auxobj.addProperty("codEmp", CODEMP);
					auxobj.addProperty("codFunc", CODFUNC);
					// A collective run started as "auto-colet" marks each payroll "auto-ind";
					// every other mode, "aut" included, marks it "ind".
					auxobj.addProperty("indaut", "auto-colet".equals(indaut) ? "auto-ind" : "ind");
					aux.setParams(auxobj);
					if (curuser == null) {
						aux.setCodUsu(BigDecimal.ZERO);
					} else {
						aux.setCodUsu(curuser.getUserID());
					}
					payrolls.add(aux);

				}

			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "PES_E00280", new Exception("Nenhum funcion\u00E1rio foi selecionado!"));
		}
		return payrolls;
	}

	/**
	 * Builds a one-element list for the given employee without the validated or integrated checks
	 * the collective paths make. The payroll is supplementary when params.suplementar is true, and
	 * also whenever params.tipoFol is "I". That test reads the raw request value, not the tipoFol
	 * argument, which executaCalculo may already have changed to "1" or "2".
	 */
	public static ArrayList<Payroll> preparaCalculoIndividual(JsonObject requestBody, BigDecimal codEmp, BigDecimal codFunc, String dataRef, BigDecimal diasTrab, String tipoFol, String dataPgto, AuthenticationInfo curuser) throws Exception {
		ArrayList<Payroll> payrolls = new ArrayList<>(1);

		JsonObject params = JsonUtils.getJsonObject(requestBody, "params");
		Payroll aux = new Payroll();
		JsonObject auxobj;
		try {
			aux.setDatPagto(dataPgto);
			aux.setDatRef(dataRef);
			aux.setDiasTrab(diasTrab);
			aux.setTipFolha(tipoFol);
			aux.setCodEmp(codEmp);
			aux.setCodFunc(codFunc);

			if (params.has("suplementar")) {
				aux.setSuplementar(JsonUtils.getBoolean(params, "suplementar"));

			} else {
				aux.setSuplementar(false);
			}

			if ("I".equals(JsonUtils.getString(params, "tipoFol"))) {
				aux.setSuplementar(true);
			}

			auxobj = new JsonObject();
			for (Map.Entry<String, JsonElement> e : params.entrySet()) {
				auxobj.add(e.getKey(), e.getValue());
			}
			auxobj.addProperty("codEmp", codEmp);
			auxobj.addProperty("codFunc", codFunc);
			auxobj.addProperty("indaut", "ind");
			aux.setParams(auxobj);
			// The payroll is already in the list when the user code is set below; the list holds
			// the same object, so the change shows through it.
			payrolls.add(aux);

			if (curuser == null) {
				aux.setCodUsu(BigDecimal.ZERO);
			} else {
				aux.setCodUsu(curuser.getUserID());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// Clearing the local reference does not touch the element already held by the returned
		// list.
		aux = null;
		return payrolls;
	}

	/**
	 * Builds the payrolls of a calculation suggestion: ehSugestaoDeCalculo selects
	 * funcsSugeridosCalcMensal, otherwise funcsSugeridosCalcAdiantamento, each read as an array
	 * under an object of the same name. Entries use the keys codEmp and codfunc, and employees
	 * whose payroll of type tipoFol is integrated or validated are skipped.
	 */
	public static ArrayList<Payroll> preparaCalculoSugerido(JsonObject requestBody, String dataRef, BigDecimal diasTrab, String tipoFol, String dataPgto, boolean ehSugestaoDeCalculo, AuthenticationInfo curuser) throws Exception {
		ArrayList<Payroll> payrolls = new ArrayList<>(500);

		JsonObject params = JsonUtils.getJsonObject(requestBody, "params");

		Payroll aux;
		Iterator<JsonElement> ite = null;
		BigDecimal CODEMP;
		BigDecimal CODFUNC;
		JsonObject elementAux;
		JsonObject auxObject;
		try {
			if (ehSugestaoDeCalculo) {
				auxObject = JsonUtils.getJsonObject(requestBody, "funcsSugeridosCalcMensal");
				JsonArray funcionariosSugeridosCalcMensal = JsonUtils.getJsonArray(auxObject, "funcsSugeridosCalcMensal");
				ite = funcionariosSugeridosCalcMensal.iterator();
			} else {
				auxObject = JsonUtils.getJsonObject(requestBody, "funcsSugeridosCalcAdiantamento");
				JsonArray funcionariosSugeridosCalcAdiantamento = JsonUtils.getJsonArray(auxObject, "funcsSugeridosCalcAdiantamento");
				ite = funcionariosSugeridosCalcAdiantamento.iterator();
			}
			while (ite.hasNext()) {
				elementAux = ite.next().getAsJsonObject();
				CODEMP = JsonUtils.getBigDecimal(elementAux, "codEmp");
				CODFUNC = JsonUtils.getBigDecimal(elementAux, "codfunc");

				// Both checks run for every employee, and either one being true excludes it;
				// validated is looked up with sequence -1 in TFPBAS.
				boolean integrado = getIntegrado(CODEMP, CODFUNC, TimeUtils.buildTimestamp(dataRef), tipoFol);
				boolean validado = getValidado(CODEMP, CODFUNC, tipoFol, TimeUtils.buildTimestamp(dataRef), BigDecimal.valueOf(-1L), false);

				if ((!validado) && (!integrado)) {

					aux = new Payroll();
					aux.setDatPagto(dataPgto);
					aux.setDatRef(dataRef);
					aux.setDiasTrab(diasTrab);
					aux.setTipFolha(tipoFol);
					aux.setCodEmp(CODEMP);
					aux.setCodFunc(CODFUNC);

					JsonObject auxobj = new JsonObject();
					for (Map.Entry<String, JsonElement> e : params.entrySet()) {
						auxobj.add(e.getKey(), e.getValue());
					}
					auxobj.addProperty("codEmp", CODEMP);
					auxobj.addProperty("codFunc", CODFUNC);
					auxobj.addProperty("indaut", "ind");
					aux.setParams(auxobj);

					if (curuser == null) {
						aux.setCodUsu(BigDecimal.ZERO);
					} else {
						aux.setCodUsu(curuser.getUserID());
					}

					payrolls.add(aux);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return payrolls;
	}

	/**
	 * Returns the feriasCol flag from the calculation parameters that
	 * FolhaUtils.getParametrosFolhaW finds for this employee, reference and type, or false when it
	 * finds none. executaCalculo calls it on the individual path and applies the flag only to
	 * recalculations.
	 */
	public static boolean ehRecalculoFeriasColetiva(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipoFol) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		boolean feriasCol = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject calcParams = FolhaUtils.getParametrosFolhaW(jdbc, codEmp, codFunc, referencia, tipoFol);

			if (calcParams != null) {
				feriasCol = JsonUtils.getBoolean(calcParams, "feriasCol");
			}

		} catch (Exception e) {
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return feriasCol;
	}

	private static void validaFormulasNoCache() throws Exception {
		/*cada evento ativo de tipo diferente de 0 deve ter sua fórmula no cache; caso contrário o cache é recarregado.*/
		StringBuilder codEventos = new StringBuilder();
		boolean first = true;
		String[] strArray;
		String codForm = null;
		// Joins the codes of the cached formulas into one comma-separated string. An id without an
		// underscore is used whole; otherwise the second underscore-separated part is taken, so
		// "a_b" and "a_b_c" both give "b".
		for (IFormulaProvider.Formula f : PayrollFormulaManager.getInstance().getFormulas()) {
			strArray = f.getId().split("_");
			if (strArray.length == 1) {
				codForm = strArray[0];
			} else {
				codForm = strArray[1];
			}
			if (!first) {
				codEventos.append(",");
			}
			codEventos.append(codForm);
			first = false;
		}
		NativeSql sql = null;
		ResultSet res = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE TIPEVENTO <> 0 AND ATIVO = 'S'");
			res = sql.executeQuery();
			String eventos = codEventos.toString();
			boolean hasToUpdate = false;
			// Each active event code is tested with String.contains against the joined string; the
			// first one not found ends the scan and makes PayrollFormulaManager reload its
			// instance.
			while (res.next()) {
				if (!eventos.contains(res.getString("CODEVENTO"))) {
					hasToUpdate = true;
					break;
				}
			}
			if (hasToUpdate) {
				PayrollFormulaManager.refreshInstance();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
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
	 * Refuses a new calculation over a closed payroll: when the first TFPBAS row for the employee,
	 * reference and type has STATUS "1", PES_E00738 is thrown. The whole check is skipped when any
	 * argument is null, as happens in collective runs without codEmp and codFunc in params.
	 */
	private static void validaFolhaFechada(BigDecimal codEmp, BigDecimal codFunc, String dataRef, String tipFolha) throws Exception {
		if (codEmp != null && codFunc != null && dataRef != null && tipFolha != null) {
			Timestamp ref = TimeUtils.buildTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.buildTimestamp(dataRef)));
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet res = null;

			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT STATUS");
				sql.appendSql(" FROM TFPBAS");
				sql.appendSql(" WHERE     CODEMP = :CODEMP");
				sql.appendSql("       AND CODFUNC = :CODFUNC");
				sql.appendSql("       AND REFERENCIA = :REFERENCIA");
				sql.appendSql("       AND TIPFOLHA = :TIPFOLHA");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", ref);
				sql.setNamedParameter("TIPFOLHA", tipFolha);

				res = sql.executeQuery();

				if (res.next() && "1".equals(res.getString("STATUS"))) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00738", new Exception("Funcion\u00E1rio n\u00E3o p\u00F4de ser calculado pois j\u00E1 existe folha calculada e fechada nesta refer\u00EAncia para o mesmo. Realize a reabertura e exclus\u00E3o do c\u00E1lculo existente para realizar um novo c\u00E1lculo deste funcion\u00E1rio!!!"));
				}

			} catch (Exception e) {
				throw e;
			} finally {
				if (res != null) {
					res.close();
					res = null;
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

	/**
	 * Runs one calculation batch and turns it into the response JSON. A new PayrollCalculator is
	 * built from payrolls, folhaParams and key, overwriting the calculadora argument. Java passes
	 * references by value, so neither it nor the payroll_errors list built here reaches the
	 * caller's variables. After calculation, non-supplementary runs may be analysed. The batch is
	 * then either persisted with the first payroll returned, or returned unpersisted, or replaced
	 * by the first error of an individual run.
	 */
	private static JsonObject servicoDeCalculo(PayrollCalcParams folhaParams, JsonObject params, PayrollCalculator calculadora, ArrayList<Payroll> payrolls, ArrayList<FolhaExceptionData> payroll_errors, String key, String tipoFol, String indaut, boolean ehRecalculo, boolean geraLog) throws Exception {
		System.out.println("Serviço de cálculo!...");
		JsonObject resultJson = new JsonObject();
		long start = System.currentTimeMillis();

		calculadora = new PayrollCalculator(payrolls, folhaParams, key);
		// start runs the calculation; the list from the result replaces payrolls, so everything
		// below works on the calculated folhas.
		PayrollResult payroll_result = calculadora.start();
		payrolls = payroll_result.getFolhas();
		//Se não for cálculo de suplementar
		String suplementar = JsonUtils.getString(params, "suplementar");
		// A run counts as supplementary when params.suplementar reads as "S" or "true"; the RPA
		// split in executaCalculo sets it to true, so each sequence skips the analysis and error
		// collection below.
		Boolean isNotSuplementar = !"S".equals(suplementar) && !"true".equals(suplementar);

		if (isNotSuplementar) {
			// The FPANALISECALC parameter turns the PayrollAnalyser off only when it is present
			// and not "S"; a missing value means the analysis runs.
			String analisar = (String) FolhaUtils.getParameterByKey("FPANALISECALC", true);
			if (analisar == null) {
				analisar = "S";
			}
			if ("S".equals(analisar)) {
				PayrollAnalyser pa = new PayrollAnalyser(payrolls);
				pa.setParams(folhaParams);
				pa.attach(calculadora);
				pa.start();
			}
			payroll_errors = new ArrayList<>(payroll_result.getErros().size());
			payroll_errors.addAll(payroll_result.getErros());
		}

		boolean temErro = false;

		// Only an individual ("ind") run inspects errors, and only those of the first payroll: an
		// error of type 0 or 1 sets temErro, while other types are ignored.
		if ("ind".equals(indaut) && (!payrolls.get(0).getErros().isEmpty())) {
			ArrayList<FolhaExceptionData> erros = payrolls.get(0).getErros();
			for (FolhaExceptionData erro : erros) {
				if (erro.getErrorType() == 0 || erro.getErrorType() == 1) {
					temErro = true;
					break;
				}
			}
		}

		// Persistence happens for "aut" and "auto-colet" runs and for a recalculation without log;
		// every other combination, including a recalculation with geraLog, returns the result
		// without writing it.
		if ("aut".equals(indaut) || "auto-colet".equals(indaut) || (ehRecalculo && !geraLog)) {
			// cálculo automático ou recálculo sem log: persiste as folhas calculadas
			if ("auto-colet".equals(indaut)) {
				Iterator<Payroll> ite = payrolls.iterator();
				// Before persisting, an "auto-colet" run stores every payroll as type "N",
				// whatever type it was calculated with.
				while (ite.hasNext()) {
					Payroll folha = ite.next();
					folha.setTipFolha("N");
				}
			}
			try {
				PayrollPersister persister = new PayrollPersister();
				persister.attach(calculadora);
				persister.persist(payrolls, true, ehRecalculo);

				// The response carries only the first payroll's JSON even when the batch holds
				// many.
				JsonObject payroll = payrolls.get(0).toJson();

				System.out.println(resultJson);

				// For an individual recalculation, the payroll is read back through
				// persister.recover with the keys taken from the calculated JSON, and the first
				// recovered payroll becomes the result. A failure here is only printed; the null
				// test below puts the calculated JSON back when the result is null.
				if ("ind".equals(indaut) && ehRecalculo) {
					try {
						BigDecimal codEmpPayroll = JsonUtils.getBigDecimal(payroll, "CODEMP");
						BigDecimal codFuncPayroll = JsonUtils.getBigDecimal(payroll, "CODFUNC");
						Timestamp datRef = JsonUtils.getTimestamp(payroll, "DTREF");
						String tipFol = JsonUtils.getString(payroll, "TIPFOLHA");
						int seqFolha = JsonUtils.getInt(payroll, "SEQFOLHA");

						resultJson = persister.recover(codEmpPayroll, codFuncPayroll, datRef, tipFol, seqFolha).get(0).toJson();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (resultJson == null) {
						resultJson = payroll;
					}

				} else {
					resultJson = payroll;
				}
				resultJson = FolhaReturnObject.createSuccessReturnObject("folha", resultJson);
			} catch (Exception e) {
				// Any failure between persisting and building the response is wrapped, with its
				// cause, into PES_E00281.
				throw SKError.registry(TSLevel.ERROR, "PES_E00281", new Exception("Não foi possível persistir as folhas de pagamento!", e));
			}
		} else {
			// caso contrário devemos retornar o objeto da folha do funcionário para o front-end
			if (("ind".equals(indaut) || "auto-ind".equals(indaut)) && temErro) { //se for cálculo individual e houver erro deve criar o retorno customizado para o usuário
				if (!payrolls.get(0).getErros().isEmpty()) {
					// The response becomes an exception object with the problem text of the first
					// error instead of the calculated payroll.
					resultJson = FolhaReturnObject.createExceptionReturnObject(payrolls.get(0).getErro(0).getProblem());
				}
			} else {                          //caso contrário retorna o JsonObject da folha
				resultJson = payrolls.get(0).toJson();
				resultJson = FolhaReturnObject.createSuccessReturnObject("folha", resultJson);
			}
		}

		System.out.println("Tempo Geral de Cálculo: " + payrolls.size() + " folhas em " + (System.currentTimeMillis() - start) + " ms");

		return resultJson;
	}

	/**
	 * Entry point for a calculation request. The formula checks and the holiday reset run before
	 * the try, so their exceptions reach the caller as thrown, and the finally below does not run
	 * for them. Any exception after that is caught and returned as an exception object. The
	 * request is then normalised and one preparation path builds the payrolls. PayrollCalcParams
	 * is filled and servicoDeCalculo runs.
	 */
	public static JsonObject executaCalculo(JsonObject requestBody) throws Exception {
		JsonObject resultJson = new JsonObject();
		String key = "";
		boolean feriasCol = false;
		ArrayList<Payroll> payrolls = null;
		ArrayList<FolhaExceptionData> payroll_errors = null;
		PayrollCalculator calculadora = null;
		NativeSql select = null;
		AuthenticationInfo curuser = AuthenticationInfo.getCurrentOrNull();
		JsonObject params;
		String indaut;
		BigDecimal codEmp, codFunc;
		String dataRef, dataPgto, tipoFol;
		Timestamp dtRef, dtPgto;
		BigDecimal diasTrab;

		// Order matters: an empty TFPNEWFORM aborts the request before the formula cache is
		// inspected or reloaded.
		validaFormulasTFPNEWFORM();
		validaFormulasNoCache();
		FeriadoUtilFolha.resetaFeriados();

		try {
			boolean separaSequenciaRPA = JsonUtils.getBoolean(requestBody, "separaSeq");
			params = JsonUtils.getJsonObject(requestBody, "params");
			indaut = JsonUtils.getString(params, "indaut");
			boolean geraLog = JsonUtils.getBoolean(params, "geralog");
			boolean logIncorpora = JsonUtils.getBoolean(params, "logIncorpora");
			boolean logCompleto = JsonUtils.getBoolean(params, "logCompleto");

			boolean ehRecalculo = JsonUtils.getBoolean(params, "recalculo");

			key = JsonUtils.getString(requestBody, "key");

			// Without a client key, a key is built from the user id, or "0" for jobs, followed by
			// the current millis. The finally block marks the end of whatever key ended up here.
			if ((key == null) || ("".equals(key))) {
				if (curuser == null) {
					key = BigDecimal.ZERO.toString() + System.currentTimeMillis();
				} else {
					key = curuser.getUserID().toString() + System.currentTimeMillis();
				}
			}

			boolean sobrescreve = JsonUtils.getBoolean(params, "sobrescreve");
			boolean ehSugestaoDeCalculo = JsonUtils.getBoolean(params, "ehSugestaoDeCalculo");
			boolean ehSugestaoDeCalculoAdiantamento = JsonUtils.getBoolean(params, "ehSugestaoDeCalculoAdiantamento");

			String opcaoCalculoSalario = JsonUtils.getString(params, "opcaoCalculoSalario");
			if (opcaoCalculoSalario == null) {
				opcaoCalculoSalario = "0";
			}

			codEmp = JsonUtils.getBigDecimal(params, "codEmp");
			codFunc = JsonUtils.getBigDecimal(params, "codFunc");
			dataRef = JsonUtils.getString(params, "dataRef");

			// Forces the reference to the first of its month by replacing its first two
			// characters, so dataRef must start with a two-digit day: "15/MM/yyyy" becomes
			// "01/MM/yyyy". A missing dataRef throws NullPointerException here, inside the try.
			dataRef = "01" + dataRef.substring(2);

			dataPgto = JsonUtils.getString(params, "dataPgto");
			tipoFol = JsonUtils.getString(params, "tipoFol");
			// The closed-payroll check uses the type as sent, before the vacation type adjustment
			// below.
			validaFolhaFechada(codEmp, codFunc, dataRef, tipoFol);

			// Only a first calculation may turn F or 1 into "1" or "2"; a recalculation keeps the
			// type it was sent with.
			if (!ehRecalculo) {
				tipoFol = getTipoFolhaFeriasCalculo(codEmp, codFunc, dataRef, tipoFol);
			}

			// dtRef is the first-of-month reference as a Timestamp after
			// FolhaDateUtils.resetFullTime has been applied to the calendar.
			GregorianCalendar c = new GregorianCalendar();
			c.setTimeInMillis(TimeUtils.toDate(dataRef));
			FolhaDateUtils.resetFullTime(c);
			dtRef = new Timestamp(c.getTimeInMillis());

			// Permissions are checked only for an authenticated user, so job runs without one skip
			// the check; a denied type throws PES_E01462, which the catch returns as an exception
			// object.
			if (curuser != null) {
				if (!PermissoesHelper.hasPermission(requestBody, tipoFol)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01462", new NoPermissionException());
				}
			}
			// An automatic run of type F gets no payment date, while every other run converts
			// dataPgto. tipoFol is the adjusted type here, so an F already turned into "1" or "2"
			// above does convert it.
			if (("aut".equals(indaut)) && ("F".equals(tipoFol))) {
				dtPgto = null;
			} else {
				c = new GregorianCalendar();
				c.setTimeInMillis(TimeUtils.toDate(dataPgto));
				FolhaDateUtils.resetFullTime(c);
				dtPgto = new Timestamp(c.getTimeInMillis());
			}
			// diasTrab falls back to zero when absent, JSON null or not a number; a numeric string
			// such as "20" also gives zero, since isNumber is false for strings.
			if ((params.get("diasTrab") == null) || (params.get("diasTrab").isJsonNull()) || (!params.getAsJsonPrimitive("diasTrab").isNumber())) {
				diasTrab = BigDecimal.ZERO;
			} else {
				diasTrab = params.getAsJsonPrimitive("diasTrab").getAsBigDecimal();
			}

			// calculados stays null unless the "aut" collective path fills it from
			// FolhaUtils.getRecalculo. Automatic runs that are not suggestions prepare
			// collectively: vacation types choose between preparaFeriasColetivo and
			// preparaFeriasColetivas by params.feriasCol, other types use preparaCalculoColetivo.
			// Suggestions that are not recalculations use preparaCalculoSugerido. Everything else,
			// a suggestion sent as a recalculation included, takes the individual path.
			HashMap<String, Boolean> calculados = null;

			//gera preparacao do objeto do calculo
			if ((("aut".equals(indaut)) || ("auto-colet".equals(indaut))) && (!ehSugestaoDeCalculo) && (!ehSugestaoDeCalculoAdiantamento)) {
				//essa chamada é realizada somente por tarefas automaticas ou calculo automatico coletivo.
				if (TipoFolha.ehFerias(tipoFol)) {
					if (!JsonUtils.getBoolean(params, "feriasCol")) {
						payrolls = preparaFeriasColetivo(requestBody, dataRef, diasTrab, tipoFol, curuser);
					} else {
						payrolls = preparaFeriasColetivas(requestBody, dataRef, diasTrab, tipoFol, curuser);
					}
				} else {
					if (!"auto-colet".equals(indaut)) {
						calculados = FolhaUtils.getRecalculo(requestBody, tipoFol, TimeUtils.buildTimestamp(dataRef));
					}
					payrolls = preparaCalculoColetivo(requestBody, dataRef, diasTrab, tipoFol, dataPgto, curuser);
				}
			} else {
				if (((ehSugestaoDeCalculo) || (ehSugestaoDeCalculoAdiantamento)) && !ehRecalculo) {
					// sugestão de cálculo mensal ou de adiantamento
					if (ehSugestaoDeCalculo || ehSugestaoDeCalculoAdiantamento) {
						payrolls = preparaCalculoSugerido(requestBody, dataRef, diasTrab, tipoFol, dataPgto, ehSugestaoDeCalculo, curuser);
					}
				} else {
					// cálculo individual ou recálculo
					feriasCol = ehRecalculoFeriasColetiva(codEmp, codFunc, dtRef, tipoFol);
					// feriasCol, looked up just above with the first-of-month dtRef, only reaches
					// the params later when this run is a recalculation.
					payrolls = preparaCalculoIndividual(requestBody, codEmp, codFunc, dataRef, diasTrab, tipoFol, dataPgto, curuser);
				}
			}

			// An empty list, when every selected employee was skipped, raises PES_E00737, which
			// the catch returns as an exception object.
			if (payrolls.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00737", new Exception("Nenhuma folha para calcular."));
			}
			// De acordo com a chamada adiciona ao objeto as configurações corretas
			PayrollCalcParams folhaParams = PayrollCalcParams.fromJson(params);

			folhaParams.setCalculados(calculados);
			folhaParams.setTipFol(tipoFol);
			folhaParams.setDatRef(dtRef);
			folhaParams.setDatPagto(dtPgto);
			folhaParams.setCodUsu(curuser == null ? BigDecimal.ZERO : curuser.getUserID());
			folhaParams.setNomeUsu(curuser == null ? "Job" : curuser.getName());
			folhaParams.setGeraLog(geraLog);
			folhaParams.setLogIncorpora(logIncorpora);
			folhaParams.setLogCompleto(logCompleto);
			folhaParams.setRecalc(ehRecalculo);
			folhaParams.setIndaut(indaut);
			folhaParams.setSobrescreve(sobrescreve);
			folhaParams.setSugestaoCalculo(ehSugestaoDeCalculo);
			folhaParams.setSugestaoCalculoAdiantamento(ehSugestaoDeCalculoAdiantamento);
			folhaParams.setOpcaoCalculoSalario(opcaoCalculoSalario);

			// The flag from ehRecalculoFeriasColetiva is applied only to recalculations and only
			// when true, so a false lookup leaves whatever fromJson set.
			if (ehRecalculo && feriasCol) {
				folhaParams.setFeriasCol(feriasCol);
			}

			// Optional list under evtsRescComp.evtsRescComp; each entry becomes a PayrollItem
			// added to the params, with its value taken from newValue.
			JsonObject evtsRescComp = JsonUtils.getJsonObject(requestBody, "evtsRescComp");
			if (evtsRescComp != null && !evtsRescComp.isJsonNull()) {
				JsonArray evtsRescCompArray = JsonUtils.getJsonArray(evtsRescComp, "evtsRescComp");
				if (evtsRescCompArray != null && !evtsRescCompArray.isJsonNull()) {
					for (JsonElement e : evtsRescCompArray) {
						JsonObject aux = e.getAsJsonObject();
						PayrollItem item = new PayrollItem();
						item.setCodEve(JsonUtils.getBigDecimal(aux, "CODEVENTO"));
						item.setCodForm(JsonUtils.getBigDecimal(aux, "CODFORM"));
						item.setReflexivos(JsonUtils.getString(aux, "REFLEXIVOS"));
						item.setIdentificacao(JsonUtils.getString(aux, "IDENTIFICACAO"));
						item.setSeqEve(JsonUtils.getInt(aux, "SEQUENCIA"));
						item.setTipoEve(JsonUtils.getInt(aux, "TIPEVENTO"));
						item.setUnidEve(JsonUtils.getString(aux, "UNIDADE"));
						item.setValEve(JsonUtils.getBigDecimal(aux, "newValue"));
						item.setIndEve(JsonUtils.getBigDecimal(aux, "INDICE"));
						item.setDescEve(JsonUtils.getString(aux, "DESCREVENTO"));
						item.setBaseLiqEve(JsonUtils.getString(aux, "BASELIQUIDO"));
						item.setProtegido(JsonUtils.getString(aux, "PROTEGIDO"));
						item.setUsadoESocial(JsonUtils.getString(aux, "USADOESOCIAL"));
						folhaParams.addEvtsRescComp(item);
					}
				}
			}

			// Only an "auto-colet" run with separaSeq is split. Each sequence from 0 up to the
			// highest one found in TFPMOV is calculated separately as type "T" with that sequence.
			// Each pass covers the payrolls whose own highest sequence reaches it. Example:
			// employee A with highest 2 and B with 0 give runs for 0 (A and B), 1 (A) and 2 (A).
			// resultJson keeps only the last run's response. When TFPMOV has no rows, seqMax is
			// -1, no run happens and the empty object from the start is returned.
			if (separaSequenciaRPA && "auto-colet".equals(indaut)) {

				// The reference here is read again from params.dataRef as a timestamp, not taken
				// from the first-of-month dataRef built above.
				Timestamp dataReferencia = JsonUtils.getTimestamp(params, "dataRef");
				SequenciasMaximasAutonomo seqsMaxima = getSequenciaMaxPorFunc(payrolls, dataReferencia);
				HashMap<String, Integer> seqMaxFuncs = seqsMaxima.getSeqMaxFuncs();
				int seqMax = seqsMaxima.getSeqMax();

				for (int seq = 0; seq <= seqMax; seq++) {
					ArrayList<Payroll> payrollsTemp = filtrarPayrollsAutonomoPorSequencia(payrolls, seq, seqMaxFuncs, seqMax);

					folhaParams.setSeqFolha(BigDecimal.valueOf(seq));
					folhaParams.setTipFol("T");
					// Written into the shared params on each pass so servicoDeCalculo treats the
					// run as supplementary; the change stays in params after the loop.
					params.addProperty("suplementar", true);
					folhaParams.setSeparaSeqRPA(true);

					resultJson = servicoDeCalculo(folhaParams, params, calculadora, payrollsTemp, payroll_errors, key, tipoFol, indaut, ehRecalculo, geraLog);
				}
			} else {
				resultJson = servicoDeCalculo(folhaParams, params, calculadora, payrolls, payroll_errors, key, tipoFol, indaut, ehRecalculo, geraLog);
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			// Runs on success and on failure: the calculation is marked as ended, and one under a
			// key built here, which no client can poll or acknowledge, is released. One under the
			// client's key stays readable until the client acknowledges its end. Errors are
			// returned as an exception object, not thrown.
			PayrollCalculator.finalizaCalculo(key);
			// servicoDeCalculo never assigns this method's calculadora, so this lookup is the only
			// way it becomes non-null before releaseResources.
			if (key != null && !key.equals(JsonUtils.getString(requestBody, "key"))) {
				calculadora = PayrollCalculator.getCalculo(key);
			}
			if (calculadora != null) {
				calculadora.releaseResources();
			}
			params = null;
			indaut = null;
			codEmp = null;
			codFunc = null;
			diasTrab = null;
			curuser = null;
			dataRef = null;
			dataPgto = null;
			tipoFol = null;
			dtRef = null;
			dtPgto = null;

			if (payrolls != null) {
				payrolls.clear();
				payrolls = null;
			}

			if (payroll_errors != null) {
				payroll_errors.clear();
				payroll_errors = null;
			}
			calculadora = null;

			if (select != null) {
				NativeSql.releaseResources(select);
				select = null;
			}
		}
		return resultJson;
	}

	/**
	 * Finds, for each payroll's employee, the highest TFPMOV sequence in the reference, plus the
	 * highest across all of them. The employee conditions are written into the SQL as one OR chain
	 * of CODEMP/CODFUNC pairs from the BigDecimal codes, while the reference is bound. Employees
	 * without rows are absent from the map, and seqMax stays -1 when no row comes back.
	 */
	public static SequenciasMaximasAutonomo getSequenciaMaxPorFunc(ArrayList<Payroll> payrolls, Timestamp dataReferencia) throws Exception {
		// Percorre a lista de payrolls para contabilizar a sequência máxima de cada funcionario
		HashMap<String, Integer> seqMaxFuncs = new HashMap<String, Integer>();
		int seqMax = -1;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sequenciaSql = null;
		ResultSet seqRes = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			StringBuilder builder = new StringBuilder();

			sequenciaSql = new NativeSql(jdbc);
			builder.append("SELECT CODEMP, CODFUNC, MAX(SEQUENCIA) AS MAXSEQUENCIA FROM TFPMOV WHERE REFERENCIA = :REFERENCIA AND (");

			// Example: two payrolls give "... AND ((CODEMP = 1 AND CODFUNC = 5) OR (CODEMP = 1 AND
			// CODFUNC = 7)) GROUP BY CODEMP, CODFUNC".
			for (int i = 0; i < payrolls.size(); i++) {
				Payroll item = payrolls.get(i);
				String codemp = item.getCodEmp().toString();
				String codfunc = item.getCodFunc().toString();

				if (i > 0) {
					builder.append(" OR ");
				}
				builder.append("(CODEMP = ");
				builder.append(codemp);
				builder.append(" AND CODFUNC = ");
				builder.append(codfunc);
				builder.append(")");
			}
			builder.append(") GROUP BY CODEMP, CODFUNC");

			sequenciaSql.setNamedParameter("REFERENCIA", dataReferencia);
			sequenciaSql.appendSql(builder.toString());

			seqRes = sequenciaSql.executeQuery();
			while (seqRes.next()) {
				String codemp = seqRes.getString("CODEMP");
				String codfunc = seqRes.getString("CODFUNC");
				// A null MAXSEQUENCIA reads as 0 through getInt.
				Integer sequencia = seqRes.getInt("MAXSEQUENCIA");

				// Keys are "codemp-codfunc" built from the column text;
				// filtrarPayrollsAutonomoPorSequencia looks them up through BigDecimal.toString,
				// so both renderings of a code must agree.
				seqMaxFuncs.put(codemp + "-" + codfunc, sequencia);

				if (seqMax < sequencia) {
					seqMax = sequencia;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sequenciaSql != null) {
				NativeSql.releaseResources(sequenciaSql);
				sequenciaSql = null;
			}
			if (seqRes != null) {
				seqRes.close();
				seqRes = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
		}
		return new SequenciasMaximasAutonomo(seqMaxFuncs, seqMax);
	}

	/**
	 * Keeps, in their original order, the payrolls whose employee's highest sequence is at least
	 * sequencia; seqMax is not used. The map value is unboxed into an int, so every payroll's
	 * employee must have an entry in seqMaxFuncs.
	 */
	public static ArrayList<Payroll> filtrarPayrollsAutonomoPorSequencia(ArrayList<Payroll> payrolls, int sequencia, HashMap<String, Integer> seqMaxFuncs, int seqMax) {
		ArrayList<Payroll> payrollsFiltrada = new ArrayList<>();

		for (Payroll item : payrolls) {
			BigDecimal codemp = item.getCodEmp();
			BigDecimal codfunc = item.getCodFunc();

			int sequenciaMaximaFunc = seqMaxFuncs.get(codemp.toString() + "-" + codfunc.toString());

			if (sequencia <= sequenciaMaximaFunc) {
				payrollsFiltrada.add(item);
			}
		}
		return payrollsFiltrada;
	}

	/**
	 * Maps each month from referencia back to dtBas to the employee key that applies to it,
	 * following transfers. Months from referencia down to the later of dtBas and the transfer date
	 * go to codEmp/codFunc. When a transfer after dtBas exists, the method recurses into the
	 * origin employee, continuing from the month before the transfer. Example: dtBas in month 1, a
	 * transfer in month 4 and referencia in month 6 put months 6, 5 and 4 under the current key,
	 * and months 3 to 1 under the origin if it has no later transfer of its own.
	 */
	public static void buscaFuncionariosTransferidos(HashMap<Timestamp, FuncionarioPK> funcs, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtBas, Timestamp referencia) throws Exception {
		JsonObject func = buscaFuncionarioOrigem(codEmp, codFunc, dtBas);
		Timestamp dataComparacao = dtBas; // dt que é usada para comparar e verificar os meses. Começa com data base mas pode ser trocado pela data de transferencia

		if (func != null) {
			// The transfer date is rebuilt from its dd/MM/yyyy text, so only its day reaches the
			// comparison with dtBas.
			Timestamp dtTransferencia = TimeUtils.buildTimestamp(JsonUtils.getString(func, "DTTRANSFERENCIA"));
			// caso a data de transferencia seja maior setá-la como referencia de comparação
			if (dtTransferencia.compareTo(dtBas) > 0) {
				dataComparacao = dtTransferencia;
			}
		}

		// Inclusive loop in steps of one calendar month; on exit referencia lies below
		// dataComparacao, which is where the recursion resumes.
		while (referencia.compareTo(dataComparacao) >= 0) {
			funcs.put(referencia, new FuncionarioPK(codEmp, codFunc));
			referencia = TimeUtils.dataAdd(referencia, -1, Calendar.MONTH);
		}
		// Recursion stops once no transfer later than dtBas is found; a transfer on dtBas itself
		// counts as none, because the comparison above is strict.
		if (dataComparacao.compareTo(dtBas) != 0) {
			buscaFuncionariosTransferidos(funcs, JsonUtils.getBigDecimal(func, "CODEMP"), JsonUtils.getBigDecimal(func, "CODFUNC"), dtBas, referencia);
		}
	}

	/**
	 * Returns the origin company and employee codes and the transfer date, as dd/MM/yyyy text,
	 * recorded on the employee. Returns null when the origin is incomplete or the transfer date is
	 * before dtBas. Only the first row is read.
	 */
	public static JsonObject buscaFuncionarioOrigem(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtBas) throws Exception {
		JsonObject func = null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT CODFUNCORIG, CODEMPORIG, DTTRANSFERENCIA FROM TFPFUN FUN ");
			builder.append("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP AND DTTRANSFERENCIA >= :DTBAS ");
			builder.append("AND CODFUNCORIG IS NOT NULL AND CODEMPORIG IS NOT NULL AND DTTRANSFERENCIA IS NOT NULL ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTBAS", dtBas);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				func = new JsonObject();
				func.addProperty("CODEMP", res.getBigDecimal("CODEMPORIG"));
				func.addProperty("CODFUNC", res.getBigDecimal("CODFUNCORIG"));
				// Formatting to text keeps only the day; buscaFuncionariosTransferidos parses it
				// back with TimeUtils.buildTimestamp.
				func.addProperty("DTTRANSFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTTRANSFERENCIA")));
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
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return func;
	}

	/**
	 * Reads the description of the matching occurrence, takes the text after "/ Salário Mínimo: "
	 * up to the end of that line, and parses it as a BigDecimal with the pattern #,###,##0.00.
	 * Returns null when no occurrence matches, and zero when the description has no such marker,
	 * since the text then stays "0".
	 */
	public static BigDecimal buscaSalMinClasseDaOcoDeReajuste(BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia, String processo) throws Exception {
		BigDecimal salMin = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT DESCROCOR FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.PROCESSOCNV = :PROCESSO AND OCO.SEQUENCIACNV = :SEQUENCIA AND OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC ");

			sql.setNamedParameter("PROCESSO", processo);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				String descricaoOcorrencia = res.getString("DESCROCOR");
				String salMinClasse = "0";

				// The lookbehind anchors the match right after the marker, and .* runs to the end
				// of that line, so any text after the amount on the same line is part of the
				// match.
				Pattern pattern = Pattern.compile("(?<=/ Salário Mínimo: ).*(?=)");
				Matcher matcher = pattern.matcher(descricaoOcorrencia);

				if (matcher.find()) {
					salMinClasse = matcher.group(0);
				}

				// Separators come from the JVM default locale, and parsing stops at the first
				// character it cannot use: under a locale with comma decimals, "1.234,56" gives
				// 1234.56. Text that starts without a number throws ParseException.
				DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
				decFormat.setParseBigDecimal(true);
				salMin = (BigDecimal) decFormat.parse(salMinClasse);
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
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return salMin;
	}

	/**
	 * Returns selected fields of the convention identified by process, sequence and union, or null
	 * when none matches. Dates are formatted as dd/MM/yyyy text, and the two
	 * difference-calculation dates may be null.
	 */
	public static JsonObject buscaConvencao(BigDecimal codSind, BigDecimal sequencia, String processo) throws Exception {
		JsonObject cnv = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT * FROM TFPCNV CNV WHERE CNV.PROCESSO = :PROCESSO AND CNV.SEQUENCIA = :SEQUENCIA AND CNV.CODSIND = :CODSIND ");

			sql.setNamedParameter("PROCESSO", processo);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("CODSIND", codSind);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				cnv = new JsonObject();
				cnv.addProperty("ANO", res.getBigDecimal("ANO"));
				cnv.addProperty("DTREAJUSTE", simpleDateFormat.format(res.getDate("DTREAJUSTE")));
				cnv.addProperty("DTASSINATURA", simpleDateFormat.format(res.getDate("DTASSINATURA")));
				cnv.addProperty("DTCALCDIFERENCASINI", (res.getDate("DTCALCDIFERENCASINI") != null) ? simpleDateFormat.format(res.getDate("DTCALCDIFERENCASINI")) : null);
				cnv.addProperty("DTCALCDIFERENCASFIM", (res.getDate("DTCALCDIFERENCASFIM") != null) ? simpleDateFormat.format(res.getDate("DTCALCDIFERENCASFIM")) : null);
				// se o valor do teto da convenção (VALORAPLICADOTETO) não estiver setado e o limite (VALORLIMITETETO) estiver preenchido deve calcular o teto a partir do percentual (PERCCNV)
				if ((res.getBigDecimal("VALORAPLICADOTETO") == null) && (res.getBigDecimal("VALORLIMITETETO") != null)) {
					// Example: VALORLIMITETETO 5000 with PERCCNV 10 gives 5000 × (10 / 100) =
					// 500.0. Dividing by 100 always has an exact decimal result, so divide needs
					// no rounding mode here.
					cnv.addProperty("VALORAPLICADOTETO", res.getBigDecimal("VALORLIMITETETO").multiply(res.getBigDecimal("PERCCNV").divide(BigDecimal.valueOf(100L))));
				} else {
					cnv.addProperty("VALORAPLICADOTETO", res.getBigDecimal("VALORAPLICADOTETO"));
				}
				cnv.addProperty("VALORLIMITETETO", res.getBigDecimal("VALORLIMITETETO"));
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
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return cnv;
	}

	/**
	 * Finds conventions of the same union with the same signature date and a lower year that have
	 * at least one occurrence for this employee. It returns the one with the highest year, as
	 * strings. Returns null when none qualifies.
	 */
	public static JsonObject buscaConvencaoAnterior(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codSind, BigDecimal ano, Timestamp dtAssinatura) throws Exception {
		JsonObject cnv = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT PROCESSO, SEQUENCIA, ANO FROM TFPCNV CNV ");
			builder.append(" WHERE CNV.DTASSINATURA = :DTASSINATURA AND CNV.CODSIND = :CODSIND AND ANO < :ANO ");
			builder.append(" AND (SELECT COUNT(1) FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.CODSIND = CNV.CODSIND AND OCO.SEQUENCIACNV = CNV.SEQUENCIA AND OCO.PROCESSOCNV = CNV.PROCESSO AND OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC) > 0 ");
			builder.append(" ORDER BY ANO DESC ");

			sql.setNamedParameter("DTASSINATURA", dtAssinatura);
			sql.setNamedParameter("CODSIND", codSind);
			sql.setNamedParameter("ANO", ano);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				cnv = new JsonObject();
				cnv.addProperty("PROCESSO", res.getString("PROCESSO"));
				cnv.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
				cnv.addProperty("ANO", res.getString("ANO"));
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
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return cnv;
	}

	/**
	 * Deletes the listed payrolls that are neither validated nor integrated, and reports the
	 * outcome. For types that depend on the monthly calculation, a payroll is also kept when the
	 * employee has an N or R payroll in the same reference. The result holds resultado "sucesso",
	 * the deleted employee codes, temValidInteg when any payroll was skipped as validated or
	 * integrated, and temFolhaMensal when some were kept for having a monthly payroll. An empty
	 * list returns an empty object.
	 */
	public static JsonObject excluiFolhas(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dateRef, ArrayList<Payroll> payrollList, String tipoFolha, boolean tabelaTeste, boolean excluiAvisoPrevio) throws Exception {
		JsonObject resultJson = new JsonObject();
		String funcionarios = "";

		ArrayList<Payroll> payrollsValidadas = new ArrayList<>();
		ArrayList<Payroll> payrollsDelecao = new ArrayList<>();
		ArrayList<Payroll> folhasSemCalculoMensal = new ArrayList<>();

		Boolean validInteg = false;
		try {
			PayrollPersister persister = new PayrollPersister(tabelaTeste, excluiAvisoPrevio);

			BigDecimal codFunc;
			int seqFolha;

			boolean suplementar = "SMIT".contains(tipoFolha);

			// Decides below whether the checked list is narrowed to employees without a monthly
			// payroll before deletion.
			boolean tipoFolhaDependenteCalculoMensal = isTipoFolhaDependenteCalculoMensal(tipoFolha);

			if (payrollList.size() > 0) {

				Iterator<Payroll> iterator = payrollList.iterator();

				while (iterator.hasNext()) {

					Payroll payroll = iterator.next();

					codFunc = payroll.getCodFunc();
					seqFolha = payroll.getSeqFolha();

					// Supplementary payrolls are checked in TFPBSU under type "N" with their own
					// sequence, others in TFPBAS under their type; the int sequence goes through
					// the Integer overload of getValidado.
					if (getValidado(codEmp, codFunc, suplementar ? "N" : tipoFolha, dateRef, seqFolha, suplementar) || getIntegrado(codEmp, codFunc, dateRef, tipoFolha)) {
						validInteg = true;
					} else {
						if (tipoFolhaDependenteCalculoMensal) {
							// Codes are joined with ", ", as in "10, 12", to form the IN list of
							// getFolhasSemCalculoMensal.
							if (funcionarios.isEmpty()) {
								funcionarios += codFunc;
							} else {
								funcionarios += ", " + codFunc;
							}
						}
						payrollsValidadas.add(payroll);
					}

				}

				if (tipoFolhaDependenteCalculoMensal) {

					if (!funcionarios.isEmpty()) {
						folhasSemCalculoMensal = getFolhasSemCalculoMensal(jdbc, funcionarios, dateRef, codEmp, payrollsValidadas);
					}
				}

				try {

					// For dependent types only payrolls without a monthly payroll are deleted;
					// when nothing passed the checks, the empty list created at the start is used
					// and nothing is deleted.
					if (tipoFolhaDependenteCalculoMensal) {
						payrollsDelecao = folhasSemCalculoMensal;
					} else {
						payrollsDelecao = payrollsValidadas;
					}

					persister.deleteAllPayrolls(payrollsDelecao);

					// criar o json de sucesso
					JsonArray delFuncs = new JsonArray();

					Iterator<Payroll> iteratorSucesso = payrollsDelecao.iterator();

					while (iteratorSucesso.hasNext()) {
						Payroll folha = iteratorSucesso.next();
						delFuncs.add(new JsonPrimitive(folha.getCodFunc()));
					}

					resultJson.addProperty("resultado", "sucesso");
					resultJson.add("deletedFuncs", delFuncs);
					resultJson.addProperty("temValidInteg", validInteg);
					// Example: three payrolls pass the checks and one of them has no monthly
					// payroll, so one is deleted and temFolhaMensal is true because 3 differs from
					// 1.
					resultJson.addProperty("temFolhaMensal", tipoFolhaDependenteCalculoMensal && (payrollsValidadas.size() != folhasSemCalculoMensal.size()));
				} catch (SQLException e) {
					e.printStackTrace();
					throw SKError.registry(TSLevel.ERROR, "PES_E00283", new Exception("Erro no SQL ao Excluir Folha do Funcion\u00E1rio.</br> #Motivo:# " + e.getMessage()));
				} catch (Exception e) {
					e.printStackTrace();
					throw SKError.registry(TSLevel.ERROR, "PES_E00284", new Exception("N\u00E3o foi poss\u00EDvel excluir a folha do funcion\u00E1rio.</br> #Motivo:# " + e.getMessage()));
				}

			} // Fim do IF
		} catch (Exception e) {
			throw e;
		} // Fim do TRY-CATCH FINAL
		return resultJson;
	}

	/**
	 * Wraps one employee into the array form the overload below reads, which uses only each
	 * entry's CODFUNC.
	 */
	public static boolean existeReqRescisao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JsonArray array = new JsonArray();
		JsonObject object = new JsonObject();
		object.addProperty("CODEMP", codEmp);
		object.addProperty("CODFUNC", codFunc);
		array.add(object);
		return existeReqRescisao(jdbc, codEmp, array);
	}

	/**
	 * True when TFPREQ has at least one row for the company with ORIGEMTIPO 'R' and STATUS 2,
	 * limited to the listed employees when funcs holds any. A null or empty funcs checks the whole
	 * company. Runs on the caller's connection, which is left open.
	 */
	public static boolean existeReqRescisao(JdbcWrapper jdbc, BigDecimal codEmp, JsonArray funcs) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = false;
		List<BigDecimal> funcsList = new ArrayList<>();
		try {
			if (funcs != null) {
				for (JsonElement jsonElement : funcs) {
					JsonObject object = jsonElement.getAsJsonObject();
					funcsList.add(JsonUtils.getBigDecimal(object, "CODFUNC"));
				}
			}
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPREQ WHERE CODEMP = :CODEMP AND ORIGEMTIPO = 'R' AND STATUS = 2 ");
			if (funcsList.size() > 0) {
				// The codes are placed into the SQL text by SQLUtils.buildINClauseByValues rather
				// than bound by name.
				sql.appendSql("AND " + SQLUtils.buildINClauseByValues("CODFUNC", funcsList, 1000, false));
			}
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();

			result = rs.next();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	/**
	 * Lists the events of the employee's type 'R' payroll in the reference that have
	 * TEMCOMPLEMENTO 'S' and COMPLEMENTORESC 'N', joined with their event definitions. They are
	 * mapped into PayrollItem much as executaCalculo maps evtsRescComp, with the value from
	 * VLREVENTO plus INCSOBREMEDIAS and ACUMULADOR. Returns an empty list when none match, and
	 * dtReferencia is bound as the given string.
	 */
	public static List<PayrollItem> findEventosFolhaRescisaoNaReferencia(BigDecimal codEmp, BigDecimal codFunc, String dtReferencia) throws Exception {

		List<PayrollItem> evts = new ArrayList();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();
			sql = new NativeSql(jdbc);
			builder.append("SELECT FOL.CODEVENTO, EVE.CODFORM, EVE.REFLEXIVOS, EVE.IDENTIFICACAO, FOL.SEQUENCIA, FOL.TIPEVENTO, EVE.ACUMULADOR, ");
			builder.append("\tFOL.UNIDADE, FOL.INDICE, EVE.DESCREVENTO, EVE.BASELIQUIDO, FOL.PROTEGIDO, FOL.USADOESOCIAL, FOL.VLREVENTO, EVE.INCSOBREMEDIAS FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = 'R' AND TEMCOMPLEMENTO = 'S' AND COMPLEMENTORESC = 'N' ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtReferencia);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			while (res.next()) {
				PayrollItem item = new PayrollItem();
				item.setCodEve(res.getBigDecimal("CODEVENTO"));
				item.setCodForm(res.getBigDecimal("CODFORM"));
				item.setReflexivos(res.getString("REFLEXIVOS"));
				item.setIdentificacao(res.getString("IDENTIFICACAO"));
				item.setSeqEve(res.getInt("SEQUENCIA"));
				item.setTipoEve(res.getInt("TIPEVENTO"));
				item.setUnidEve(res.getString("UNIDADE"));
				item.setIndEve(res.getBigDecimal("INDICE"));
				item.setDescEve(res.getString("DESCREVENTO"));
				item.setBaseLiqEve(res.getString("BASELIQUIDO"));
				item.setProtegido(res.getString("PROTEGIDO"));
				item.setUsadoESocial(res.getString("USADOESOCIAL"));
				item.setValEve(res.getBigDecimal("VLREVENTO"));
				item.setIncSobreMedias(res.getString("INCSOBREMEDIAS"));
				item.setAcumulador(res.getString("ACUMULADOR"));

				evts.add(item);

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
		}
		return evts;
	}

	/**
	 * Looks for a TFPFCPU entry overlapping the reference period, ending on or after dtIniRef and
	 * starting before dtFimRef, joined with the employee's TFPBAS row for reference dtIniRef. From
	 * the first row it returns SALBASE, DIASTRAB, SUSPCONTRATO as true only for "S", and DIAS from
	 * DateUtils.diffDatesDays between the entry start and dtFimRef. Returns null when nothing
	 * matches. Without ORDER BY, the row chosen among several is up to the database.
	 */
	public static JsonObject funcTemSuspOuReducaoNaRef(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniRef, Timestamp dtFimRef) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT BAS.SALBASE, DIASTRAB,SUSPCONTRATO, DTINICIO FROM TFPFCPU CPU  ");
			builder.append("INNER JOIN TFPBAS BAS ");
			builder.append("ON BAS.CODFUNC = CPU.CODFUNC AND BAS.CODEMP = CPU.CODEMP  ");
			// CAST to DATE makes the overlap test ignore the time of day stored on the TFPFCPU and
			// TFPBAS columns.
			builder.append("WHERE CAST(CPU.DTFIM AS DATE) >= :DTINIREF AND CAST(CPU.DTINICIO AS DATE) < :DTFIMREF AND CPU.CODEMP = :CODEMP AND CPU.CODFUNC = :CODFUNC ");
			builder.append("AND CAST(BAS.REFERENCIA AS DATE) = :BASREFERENCIA ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIREF", dtIniRef);
			sql.setNamedParameter("DTFIMREF", dtFimRef);
			sql.setNamedParameter("BASREFERENCIA", dtIniRef);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				result = new JsonObject();
				result.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				result.addProperty("DIASTRAB", res.getBigDecimal("DIASTRAB"));
				result.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO").equals("S"));
				result.addProperty("DIAS", DateUtils.diffDatesDays(res.getTimestamp("DTINICIO"), dtFimRef));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * Returns the event's CODEVEFLFER, CODEVEFLRES, CODEVECOMPLEMENTO and INDENIZACAOAPI, the
	 * description of its complement event (null when it has none) and its TIPEVENTO. Returns null
	 * when the event code is unknown. A null TIPEVENTO reads as 0 through getInt.
	 */
	public static JsonObject buscaDadosEvento(BigDecimal codEvento) throws Exception {
		JsonObject evento = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuilder builder = new StringBuilder();

			sql = new NativeSql(jdbc);
			builder.append("SELECT EVE.CODEVEFLFER, EVE.CODEVEFLRES, EVE.CODEVECOMPLEMENTO, EVE.INDENIZACAOAPI, ");
			builder.append(" (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = EVE.CODEVECOMPLEMENTO) AS DESCREVECOMP, EVE.TIPEVENTO FROM TFPEVE EVE WHERE CODEVENTO = :CODEVENTO ");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.appendSql(builder.toString());

			res = sql.executeQuery();

			if (res.next()) {
				evento = new JsonObject();
				evento.addProperty("CODEVEFLFER", res.getString("CODEVEFLFER"));
				evento.addProperty("CODEVEFLRES", res.getString("CODEVEFLRES"));
				evento.addProperty("CODEVECOMPLEMENTO", res.getString("CODEVECOMPLEMENTO"));
				evento.addProperty("INDENIZACAOAPI", res.getString("INDENIZACAOAPI"));
				evento.addProperty("DESCREVECOMP", res.getString("DESCREVECOMP"));
				evento.addProperty("TIPEVENTO", res.getInt("TIPEVENTO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
		return evento;
	}

	/**
	 * Throws PES_E01633 with TabelaDeFormulasVaziaException when TFPNEWFORM has no rows;
	 * executaCalculo calls it first, outside its try, so the error reaches the caller as thrown.
	 */
	private static void validaFormulasTFPNEWFORM() throws Exception {

		NativeSql queFormulasNewForm = null;
		ResultSet rsQueFormulasNewForm = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			queFormulasNewForm = new NativeSql(jdbc);
			queFormulasNewForm.appendSql("SELECT COUNT(*) FROM TFPNEWFORM");
			rsQueFormulasNewForm = queFormulasNewForm.executeQuery();
			if (rsQueFormulasNewForm.next()) {
				int totalFormula = rsQueFormulasNewForm.getInt(1);

				if (totalFormula == 0) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01633", new TabelaDeFormulasVaziaException());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(rsQueFormulasNewForm, queFormulasNewForm, jdbc, hnd);
		}
	}

	/**
	 * Narrows payrollList to the payrolls whose employee has no N or R row in TFPBAS for the
	 * company and reference. funcionarios is spliced into the SQL as the IN list, so it must be a
	 * non-empty comma-separated list of numbers. Matching goes through contains and so
	 * BigDecimal.equals, which also compares scale, so database and payroll codes must share it.
	 * Runs on the caller's connection.
	 */
	private static ArrayList<Payroll> getFolhasSemCalculoMensal(JdbcWrapper jdbc, String funcionarios, Timestamp dtReferencia, BigDecimal codemp, ArrayList<Payroll> payrollList) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		ArrayList<Payroll> result = new ArrayList<Payroll>();
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBAS WHERE CODEMP=:CODEMP AND TIPFOLHA IN ('N','R') AND REFERENCIA=:REFERENCIA AND CODFUNC IN(" + funcionarios + ")");
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("REFERENCIA", dtReferencia);

			rs = sql.executeQuery();

			ArrayList<BigDecimal> temFolhaMensal = new ArrayList<BigDecimal>();
			while (rs.next()) {
				temFolhaMensal.add(rs.getBigDecimal("CODFUNC"));
			}

			Payroll folha;
			Iterator<Payroll> iterator = payrollList.iterator();
			while (iterator.hasNext()) {
				folha = iterator.next();
				if (!temFolhaMensal.contains(folha.getCodFunc())) {
					result.add(folha);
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
	 * Returns a {CODFUNC, CODEMP} object for each employee with a payroll of the given type in the
	 * reference, or an empty array; the CODFUNC key is the one existeReqRescisao reads. Runs on
	 * the caller's connection.
	 */
	public static JsonArray getFuncionariosCalculoRef(JdbcWrapper jdbc, BigDecimal codEmp, String tipFolha, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray funcs = null;
		try {
			funcs = new JsonArray();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC FROM TFPBAS WHERE CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject funcionario = new JsonObject();
				funcionario.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
				funcionario.addProperty("CODEMP", codEmp);
				funcs.add(funcionario);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return funcs;
	}

	private static boolean isTipoFolhaDependenteCalculoMensal(String tipoFolha) {
		boolean ferias = "F12".contains(tipoFolha);
		boolean adiantamento = "A".contains(tipoFolha);
		boolean suplementar = "SMT".contains(tipoFolha);
		boolean intermitente = "I".contains(tipoFolha);

		return (suplementar || ferias || adiantamento || intermitente); // Se for tipos de folhas suplementar, Ferias, Adiantamentos ou Intermitente. Não permite que este seja excluído só os funcionários que possuem folha mensal.
	}

	/**
	 * Finds the latest later payroll of the employee: an N payroll in the same or a later
	 * reference, any other TFPBAS type in a strictly later one, or a TFPBSU row in a later one,
	 * labelled type 'M'. Rows are sorted by reference descending and only the first is used. The
	 * result holds folhaPosterior (that row as JSON, or JSON null) and existeCalculoPosterior.
	 */
	public static JsonObject getCalculoPosterior(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = null;
		JsonObject folhaPosterior = null;
		boolean existeCalculoPosterior = false;

		try {
			String query = "SELECT TIPFOLHA, REFERENCIA FROM TFPBAS BAS" +
					" WHERE BAS.CODEMP = :CODEMP" +
					" AND BAS.CODFUNC = :CODFUNC" +
					" AND ((TIPFOLHA = 'N' AND BAS.REFERENCIA >= :REFERENCIA) OR (TIPFOLHA <> 'N' AND BAS.REFERENCIA > :REFERENCIA))" +
					" UNION " +
					"SELECT 'M' AS TIPFOLHA, REFERENCIA FROM TFPBSU BSU WHERE BSU.CODEMP = :CODEMP AND BSU.CODFUNC = :CODFUNC AND BSU.REFERENCIA > :REFERENCIA" +
					" ORDER BY REFERENCIA DESC";

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			if (res.next()) {
				existeCalculoPosterior = true;
				// buildJsonObjectFromResultSet turns the current row, with its TIPFOLHA and
				// REFERENCIA, into the folhaPosterior object.
				folhaPosterior = JsonUtils.buildJsonObjectFromResultSet(res);
			}

			result = new JsonObject();
			result.add("folhaPosterior", folhaPosterior);
			result.addProperty("existeCalculoPosterior", existeCalculoPosterior);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql);
		}

		return result;
	}

	/**
	 * Builds the calculation log download for the records in registros and keeps the file in the
	 * HTTP session; the returned object carries its attribute key as chave. Any failure is
	 * rethrown as a generic exception with the cause attached.
	 */
	public static JsonObject downloadArquivoLogCalculo(final JsonObject requestBody) throws Exception {
		JsonObject result = new JsonObject();
		try {

			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			JsonObject empresa = JsonUtils.getJsonObject(requestBody, "empresa");
			JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");

			// More than one record gives a zip with one text file each; exactly one gives a single
			// text file, and none makes get(0) throw, which the catch wraps.
			if (registros.size() > 1) {
				result = geraArquivosZipados(registros, tipoFolha, empresa, funcionario);
			} else {
				result = geraArquivoUnico(registros.get(0).getAsJsonObject(), tipoFolha, empresa, funcionario);
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();

			throw new Exception("Erro no processamento dos dados e criação do arquivo de log", e);
		}
	}

	/**
	 * Names follow LOGCALC_<reference formatted with "MMYYYY">_<type>.txt, so two records with the
	 * same reference and type get the same name.
	 */
	private static String getNomeArquivo(final JsonObject registroLog, final String tipoFolha) {
		String referencia = StringUtils.formatTimestamp(JsonUtils.getTimestamp(registroLog, "referencia"), "MMYYYY");

		return "LOGCALC_" + referencia + "_" + tipoFolha + ".txt";
	}

	/**
	 * Writes each record's log text as an entry of an in-memory zip and stores the archive in the
	 * session as application/zip. Once zos is closed in the finally the archive in byteArray is
	 * complete; ByteArrayOutputStream keeps working after close, so toByteArray afterwards returns
	 * all bytes.
	 */
	private static JsonObject geraArquivosZipados(final JsonArray registros, final String tipoFolha, final JsonObject empresa, final JsonObject funcionario) throws Exception {
		JsonObject result = new JsonObject();
		String nomeArquivo = "LogsCalculoFolha.zip";
		ByteArrayInputStream inputStream = null;
		ByteArrayOutputStream byteArray = null;
		ZipOutputStream zos = null;

		try {

			byteArray = new ByteArrayOutputStream();
			zos = new ZipOutputStream(byteArray);
			StringBuilder stringBuilder;

			for (JsonElement registro : registros) {
				JsonObject registroLog = registro.getAsJsonObject();
				JsonArray logs = JsonUtils.getJsonArray(registroLog, "logs");

				stringBuilder = new StringBuilder();

				escreveArquivo(stringBuilder, empresa, funcionario, logs);

				try {
					// getBytes uses the platform default charset, which decides how accented
					// characters in the log are encoded.
					inputStream = new ByteArrayInputStream((stringBuilder.toString()).getBytes());
					ZipUtils.putZipEntry(zos, getNomeArquivo(registroLog, tipoFolha), (InputStream) inputStream);
				} finally {
					EnvironmentUtil.close(inputStream);
				}
			}
		} finally {
			EnvironmentUtil.close(byteArray);
			EnvironmentUtil.close(zos);
		}

		SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo, "application/zip", byteArray.toByteArray());
		HttpSession httpSession = ServiceContext.getCurrent().getHttpRequest().getSession();
		// The key is the file name plus a UIDGenerator id, so repeated downloads of the same name
		// land in distinct session attributes.
		String chave = nomeArquivo + UIDGenerator.getNextID();
		httpSession.setAttribute(chave, sessionFile);

		result.addProperty("chave", chave);

		return result;
	}

	private static JsonObject geraArquivoUnico(final JsonObject registroLog, final String tipoFolha, final JsonObject empresa, final JsonObject funcionario) throws Exception {
		JsonObject result = new JsonObject();
		JsonArray logs = JsonUtils.getJsonArray(registroLog, "logs");
		StringBuilder stringBuilder;

		stringBuilder = new StringBuilder();

		escreveArquivo(stringBuilder, empresa, funcionario, logs);

		String nomeArquivo = getNomeArquivo(registroLog, tipoFolha);
		SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo, "text/plain", (stringBuilder.toString()).getBytes());
		HttpSession httpSession = ServiceContext.getCurrent().getHttpRequest().getSession();
		String chave = nomeArquivo + UIDGenerator.getNextID();

		httpSession.setAttribute(chave, sessionFile);

		result.addProperty("chave", chave);

		return result;
	}

	/**
	 * Writes a header with the current time and the company and employee code and name, then for
	 * each log entry a separator line, the formula block, and an index block when the entry's
	 * indice object is present and not empty.
	 */
	private static void escreveArquivo(final StringBuilder stringBuilder, final JsonObject empresa, final JsonObject funcionario, final JsonArray logs) throws Exception {
		stringBuilder.append("Inicio......: " + TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
		stringBuilder.append("\nEmpresa.....: " + JsonUtils.getBigDecimal(empresa, "codigo") + " - " + JsonUtils.getString(empresa, "nome"));
		stringBuilder.append("\nFuncionário.: " + JsonUtils.getBigDecimal(funcionario, "codigo") + " - " + JsonUtils.getString(funcionario, "nome"));
		stringBuilder.append("\n");

		for (JsonElement elementLog : logs) {
			JsonObject log = elementLog.getAsJsonObject();
			JsonObject formula = log.getAsJsonObject("formula");

			stringBuilder.append("\n----------------------------------------");

			escreveFormulas(stringBuilder, formula);

			if (!JsonUtils.isEmpty(JsonUtils.getJsonObject(log, "indice"))) {
				stringBuilder.append("\n--------");
				escreveFormulas(stringBuilder, log.getAsJsonObject("indice"));
			}
		}
	}

	/**
	 * Writes one formula as "CODFORM: FORMULA", then its function calls and variables, then
	 * "CODFORM = VALUE"; a formula 10 with value 5 ends with the line "10 = 5".
	 */
	private static void escreveFormulas(final StringBuilder stringBuilder, JsonObject object) throws Exception {
		stringBuilder.append("\n");

		stringBuilder.append(JsonUtils.getString(object, "CODFORM") + ": " + JsonUtils.getString(object, "FORMULA"));

		escreveFuncoes(stringBuilder, object.getAsJsonArray("FUNCOES"));

		escreveVariaveis(stringBuilder, object.getAsJsonArray("VARIAVEIS"));

		stringBuilder.append("\n");

		stringBuilder.append(JsonUtils.getString(object, "CODFORM") + " = " + JsonUtils.getString(object, "VALUE"));
	}

	/**
	 * Writes each function call on its own line as NAME(arguments) = RESULT, putting ", " after
	 * every argument except the last, which gets the closing parenthesis. Example: F with
	 * arguments a and b and result 3 gives "F(a, b) = 3". Any failure is rethrown with a
	 * log-specific message.
	 */
	private static void escreveFuncoes(final StringBuilder stringBuilder, JsonArray funcoes) throws Exception {
		try {
			stringBuilder.append("\n");

			for (JsonElement jsonElement : funcoes) {
				JsonObject funcao = jsonElement.getAsJsonObject();
				JsonArray argumentos = funcao.getAsJsonArray("ARGUMENTS");

				stringBuilder.append("\n");
				// primeira parte -- funcao + (
				stringBuilder.append(JsonUtils.getString(funcao, "NAME") + "(");

				// segunda parte -- argumentos
				int count = 0;
				String ARGUMENTS = "";
				for (JsonElement element : argumentos) {
					count++;

					JsonObject argumento = element.getAsJsonObject();
					ARGUMENTS += JsonUtils.getString(argumento, "ARG");

					if (count < argumentos.size()) {
						ARGUMENTS += ", ";
					} else {
						ARGUMENTS += ")";
					}
				}
				stringBuilder.append(ARGUMENTS + " = " + JsonUtils.getString(funcao, "RESULT"));
			}

			stringBuilder.append("\n");
		} catch (Exception e) {
			e.printStackTrace();

			throw new Exception("Erro ao registrar as funções no arquivo de log", e);
		}
	}

	/**
	 * Writes each variable as NAME = VALUE on its own line, then one newline; failures are
	 * rethrown with a log-specific message.
	 */
	private static void escreveVariaveis(final StringBuilder stringBuilder, JsonArray variaveis) throws Exception {
		try {
			for (JsonElement jsonElement : variaveis) {
				JsonObject variavel = jsonElement.getAsJsonObject();

				stringBuilder.append("\n");

				stringBuilder.append(JsonUtils.getString(variavel, "NAME") + " = " + JsonUtils.getString(variavel, "VALUE"));
			}

			stringBuilder.append("\n");
		} catch (Exception e) {
			e.printStackTrace();

			throw new Exception("Erro ao registrar as variáveis no arquivo de log.", e);
		}
	}

	/**
	 * Recalculates provisions for the employees in funcs at the reference dtRef, using their N
	 * payroll unless tipoFolha is R. Per employee, one aggregate query over TFPSAL decides.
	 * Provisions in a later reference skip the employee, and provisions of both kinds already
	 * carrying a NUMLOTE in the reference also skip it. One kind with a lot leaves only the other
	 * kind regenerated. The kept payrolls are provisioned and persisted together on this
	 * connection, and a single employee's response also carries the provision JSON.
	 */
	public static JsonObject realizarProvisao(JsonObject requestBody) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject returnJson = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dtRef");
			// Any type other than R, including a null one, is treated as N.
			if (!"R".equals(tipoFolha)) {
				tipoFolha = "N";
			}
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// One statement reused for every employee. NUMEROLOTE is the highest lot over all rows
			// at or after the reference, and QTDREFMAIOR counts rows in later references. The last
			// two sums count rows of the reference that already have a lot, for TIPPROVISAO 'F'
			// and 'D'.
			sql.appendSql("SELECT MAX(NUMLOTE) AS NUMEROLOTE, SUM(CASE WHEN REFERENCIA > :REFERENCIA THEN 1 ELSE 0 END) AS QTDREFMAIOR, " +
					"SUM(CASE WHEN NUMLOTE IS NOT NULL AND REFERENCIA =:REFERENCIA AND TIPPROVISAO = 'F' THEN 1 ELSE 0 END) AS QTDPROVFERIASCOMLOT, " +
					"SUM(CASE WHEN NUMLOTE IS NOT NULL AND REFERENCIA =:REFERENCIA AND TIPPROVISAO = 'D' THEN 1 ELSE 0 END) AS QTDPROVDECOMLOT " +
					"FROM TFPSAL WHERE " +
					"CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA >= :REFERENCIA");

			PayrollPersister persister = new PayrollPersister();
			BigDecimal codEmp, codFunc;
			ArrayList<Payroll> payrolls = new ArrayList<Payroll>();
			Iterator<JsonElement> iterator = funcs.iterator();
			JsonObject func;
			boolean existemlotesIntegradosFerias;
			boolean existemlotesIntegradosDecimoTerceiro;
			boolean provisoesCalculadasPosteriormente;

			boolean provisaoMultiplosFuncionarios = provisaoMultiplosFuncionarios(funcs);

			while (iterator.hasNext()) {
				func = iterator.next().getAsJsonObject();
				codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				// Parameters are cleared before rebinding because the same statement runs for each
				// employee.
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", referencia);
				res = sql.executeQuery();
				if (res.next()) {
					// An aggregate without GROUP BY returns one row even when TFPSAL holds nothing
					// for the employee; the sums are then null, read as 0, and every flag is
					// false.
					provisoesCalculadasPosteriormente = res.getInt("QTDREFMAIOR") > 0;
					existemlotesIntegradosFerias = res.getInt("QTDPROVFERIASCOMLOT") > 0;
					existemlotesIntegradosDecimoTerceiro = res.getInt("QTDPROVDECOMLOT") > 0;
					BigDecimal numLoteIntegrado = res.getBigDecimal("NUMEROLOTE");

					// Called for every employee; the exception object or msgAviso it writes
					// replaces or extends what earlier employees produced, so with several
					// employees the last message written stands.
					returnJson = obterMensagensRetorno(
							returnJson,
							provisoesCalculadasPosteriormente,
							numLoteIntegrado,
							provisaoMultiplosFuncionarios,
							existemlotesIntegradosFerias,
							existemlotesIntegradosDecimoTerceiro);

					if (deveCalcularProvisao(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro) && !provisoesCalculadasPosteriormente) {
						// Only the first payroll persister.recover returns is provisioned.
						Payroll payroll = persister.recover(codEmp, codFunc, referencia, tipoFolha).get(0);

						// Example: a lot on F rows and none on D rows turns ferias generation off
						// here, so only the decimo-terceiro provision is regenerated; the opposite
						// case below turns that one off instead.
						if (somenteProvisoesDeDecimoTerceiroSeraoRecalculadas(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro)) {
							payroll.getProvision().setGeraProvisaoFerias(false);
						}

						if (somenteProvisoesDeFeriasSeraoRecalculadas(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro)) {
							payroll.getProvision().setGeraProvisaoDecimoTerceiro(false);
						}

						payrolls.add(payroll);
					}
				}
			}
			// When every employee was skipped nothing is provisioned or persisted, and the
			// response holds only the messages.
			if (!payrolls.isEmpty()) {
				PayrollProvisioner provisioner = new PayrollProvisioner();
				provisioner.provision(payrolls);
				persister.persistirProvisao(payrolls, jdbc, true);
				if (!provisaoMultiplosFuncionarios) {
					// For a single employee, the provision of its payroll is added under
					// PROVISION, next to any message already in the object.
					returnJson.add("PROVISION", payrolls.get(0).getProvision().toJson());
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			if (res != null) {
				res.close();
				res = null;
			}
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return returnJson;
	}

	/**
	 * More than one entry in funcs switches messages to the plural wording and leaves PROVISION
	 * out of the response.
	 */
	private static boolean provisaoMultiplosFuncionarios(JsonArray funcs) {
		return funcs.size() > 1;
	}

	/**
	 * False only when both kinds already have lots in the reference, in which case nothing is
	 * recalculated for that employee.
	 */
	private static boolean deveCalcularProvisao(boolean existemlotesIntegradosFerias, boolean existemlotesIntegradosDecimoTerceiro) {
		return !existemlotesIntegradosFerias || !existemlotesIntegradosDecimoTerceiro;
	}

	/**
	 * True when only the D kind has a lot, so only the ferias kind is regenerated.
	 */
	private static boolean somenteProvisoesDeFeriasSeraoRecalculadas(boolean existemlotesIntegradosFerias, boolean existemlotesIntegradosDecimoTerceiro) {
		return !existemlotesIntegradosFerias && existemlotesIntegradosDecimoTerceiro;
	}

	/**
	 * True when only the F kind has a lot, so only the decimo-terceiro kind is regenerated.
	 */
	private static boolean somenteProvisoesDeDecimoTerceiroSeraoRecalculadas(boolean existemlotesIntegradosFerias, boolean existemlotesIntegradosDecimoTerceiro) {
		return existemlotesIntegradosFerias && !existemlotesIntegradosDecimoTerceiro;
	}

	/**
	 * Builds one employee's message in a fixed order. The later-provision error comes first. The
	 * both-with-lots error follows and replaces it when both apply. A msgAviso is then added to
	 * whatever object returnJson holds when only one kind has a lot. The lot number quoted is
	 * NUMEROLOTE, the highest over both kinds and later references.
	 */
	private static JsonObject obterMensagensRetorno(JsonObject returnJson,
													boolean provisoesCalculadasPosteriormente,
													BigDecimal numLoteIntegrado,
													boolean provisaoMultiplosFuncionarios,
													boolean existemlotesIntegradosFerias,
													boolean existemlotesIntegradosDecimoTerceiro) {
		if (provisoesCalculadasPosteriormente) {
			if (provisaoMultiplosFuncionarios) {
				returnJson = FolhaReturnObject.createExceptionReturnObject(
						"Existem funcionários com provisões calculadas em referências posteriores, para estes não será realizado o recálculo. Se necessário, acesse a tela Saldos de Provisão, exclua os valores de referências posteriores à esta e volte a realizar o recálculo. ");
			} else {
				returnJson = FolhaReturnObject.createExceptionReturnObject(
						"Existem provisões calculadas em referências posteriores, portanto não será realizado o recálculo. Se necessário, acesse a tela Saldos de Provisão, exclua os valores de referências posteriores à esta e volte a realizar o recálculo. ");
			}
		}

		if (!deveCalcularProvisao(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro)) {
			if (provisaoMultiplosFuncionarios) {
				returnJson = FolhaReturnObject.createExceptionReturnObject("Existem funcionários com provisões integradas com a contabilidade, para estes não será realizado o recálculo. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			} else {
				returnJson = FolhaReturnObject.createExceptionReturnObject("Existem provisões integradas com a contabilidade, portanto não será realizado o recálculo. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			}
		}

		if (somenteProvisoesDeDecimoTerceiroSeraoRecalculadas(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro)) {
			if (provisaoMultiplosFuncionarios) {
				returnJson.addProperty("msgAviso",
						"Provisões de décimo terceiro recalculadas com sucesso, mas existem funcionários com provisões integradas de férias com a contabilidade, para estes não será realizado o recálculo de férias. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			} else {
				returnJson.addProperty("msgAviso", "Provisões de décimo terceiro recalculadas com sucesso, mas existem provisões de férias integradas com a contabilidade, portanto não será realizado o recálculo de férias. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			}
		}

		if (somenteProvisoesDeFeriasSeraoRecalculadas(existemlotesIntegradosFerias, existemlotesIntegradosDecimoTerceiro)) {
			if (provisaoMultiplosFuncionarios) {
				returnJson.addProperty("msgAviso",
						"Provisões de férias recalculadas com sucesso, mas existem funcionários com provisões integradas de décimo terceiro com a contabilidade, para estes não será realizado o recálculo de décimo terceiro. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			} else {
				returnJson.addProperty("msgAviso", "Provisões de férias recalculadas com sucesso, mas existem provisões de décimo terceiro integradas com a contabilidade, portanto não será realizado o recálculo de décimo terceiro. Número(s) do(s) Lote(s) vinculados: " + numLoteIntegrado);
			}
		}

		return returnJson;
	}

}
