/*
 * Builds employee and call-up data from tables TFPFUN and TFPFCTI, flags a call-up's e-mail as
 * sent, and turns the rows of TFPHOR into an HTML text of working hours for a span of dates. The
 * instance methods run on a JdbcWrapper supplied and owned by the caller. processarHorarioTrabalho
 * first asks trabalhaPorEscala which of two text builders to use. The static methods instead open
 * their own JapeSession and DWF JdbcWrapper, and all three work on TFPFCTI rows of one employee
 * within the calendar month of a given start timestamp.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvocacaoTrabalhoIntermitenteHelper {

	/**
	 * SimpleDateFormat keeps mutable parse state, so this single shared instance is only used
	 * through parseData, which locks on it; date strings passed to the hour builders must follow
	 * day/month/four-digit-year.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Throws ParseException when the text does not start with a date in the pattern; the formatter
	 * is lenient by default, so an out-of-range day rolls into the next month instead of failing.
	 */
	private static Date parseData(String data) throws ParseException {
		synchronized (sdf) {
			return sdf.parse(data);
		}
	}

	/**
	 * Returns an empty JsonObject when no TFPFUN row matches CODEMP and CODFUNC; otherwise the
	 * keys NOMEFUNC, EMAIL, NOMEFANTASIA, DTINICIO, DTFIM, DTPREVPGTO, DESCRDEP and DESCRFUNCAO
	 * are filled from the single query's first row.
	 */
	public JsonObject buscarDadosFuncIntermitentePorConvocacao(BigDecimal codConv, BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject dadosFuncionario = new JsonObject();

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FUN.NOMEFUNC AS NOMEFUNC, FUN.EMAIL AS EMAIL");
			sql.appendSql(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
			// Each TFPFCTI column comes from its own scalar subquery, so a call-up key that
			// matches several rows makes the database reject the query, and a key that matches
			// none yields null dates.
			sql.appendSql(", (SELECT DTINICIO FROM TFPFCTI WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AS DTINICIO");
			sql.appendSql(", (SELECT DTFIM FROM TFPFCTI WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AS DTFIM");
			sql.appendSql(", (SELECT DTPREVPGTO FROM TFPFCTI WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AS DTPREVPGTO");
			sql.appendSql(", (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DESCRDEP");
			sql.appendSql(", (SELECT DESCRFUNCAO FROM TFPFCO WHERE CODFUNCAO = FUN.CODFUNCAO) AS DESCRFUNCAO");
			sql.appendSql(" FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

			// A named parameter is bound once and fills every place where it appears in the text,
			// so CODEMP and CODFUNC serve the outer query and all subqueries.
			sql.setNamedParameter("CODCONV", codConv);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				dadosFuncionario.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
				dadosFuncionario.addProperty("EMAIL", rs.getString("EMAIL"));
				dadosFuncionario.addProperty("NOMEFANTASIA", rs.getString("NOMEFANTASIA"));
				dadosFuncionario.addProperty("DTINICIO", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTINICIO")));
				dadosFuncionario.addProperty("DTFIM", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTFIM")));
				dadosFuncionario.addProperty("DTPREVPGTO", "".equals(rs.getString("DTPREVPGTO")) ? "" : TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTPREVPGTO")));
				// Gson stores a null string as JSON null, so only DESCRFUNCAO is turned into an
				// empty string when missing.
				dadosFuncionario.addProperty("DESCRDEP", rs.getString("DESCRDEP"));
				dadosFuncionario.addProperty("DESCRFUNCAO", rs.getString("DESCRFUNCAO") != null ? rs.getString("DESCRFUNCAO") : "");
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

		return dadosFuncionario;
	}

	/**
	 * Sets EMAILENV to 'S' on the call-up row with the given key; the affected row count is not
	 * checked, so a key with no row completes without error.
	 */
	public void atualizarStatusEmailConvocacao(BigDecimal codConv, BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("UPDATE TFPFCTI SET EMAILENV = 'S' WHERE CODCONV = :CODCONV AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODCONV", codConv);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			sql.executeUpdate();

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
	 * Returns an empty string when no employee row matches, or null when the row exists but
	 * NOMEFUNC is null.
	 */
	public String buscarNomeFuncionario(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		String nomeFunc = "";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				nomeFunc = rs.getString("NOMEFUNC");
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
		return nomeFunc;
	}

	/**
	 * Both builders receive the same date strings; exceptions from the lookup or the builders are
	 * printed and rethrown unchanged.
	 */
	public String processarHorarioTrabalho(BigDecimal codEmp, BigDecimal codFunc,
										   String dataInicio, String dataFim, JdbcWrapper jdbc) throws Exception {
		String descr = "";
		try {
			boolean trabalhaPorEscala = trabalhaPorEscala(codEmp, codFunc, jdbc);
			if (trabalhaPorEscala) {
				descr = processarEscala(codEmp, codFunc, dataInicio, dataFim, jdbc);
			} else {
				descr = processarCargaHoraria(codEmp, codFunc, dataInicio, dataFim, jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return descr;
	}

	/**
	 * Starts from a fixed heading, replaced by the work/rest pattern of the employee's TFPCGH row
	 * when both counts are present, then appends one HTML line per weekday with its entry and exit
	 * times, without weekday names.
	 */
	private String processarEscala(BigDecimal codEmp, BigDecimal codFunc,
								   String strInicio, String strFim, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		NativeSql sqlHorarios = null;
		ResultSet rs = null;
		ResultSet rsHorarios = null;
		String strHorarioEscala = "Escala de Trabalho<br/>";

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CGH.DIASTRAB AS DIASTRAB ,CGH.DIASFOLGA AS DIASFOLGA");
			sql.appendSql(" FROM TFPCGH CGH INNER JOIN TFPFUN FUN ON FUN.CODCARGAHOR = CGH.CODCARGAHOR");
			sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal diasTrab = rs.getBigDecimal("DIASTRAB");
				BigDecimal diasFolga = rs.getBigDecimal("DIASFOLGA");

				if (diasTrab != null && diasFolga != null) {
					// The heading is replaced, not extended, so the leading break is dropped;
					// DIASTRAB 12 and DIASFOLGA 36 give "Escala 12 x 36".
					strHorarioEscala = "Escala " + diasTrab + " x " + diasFolga;
				}
			}

			if (!"".equals(strHorarioEscala)) {
				sqlHorarios = new NativeSql(jdbc);

				sqlHorarios.appendSql("SELECT DIASEM, ENTRADA, SAIDA");
				sqlHorarios.appendSql(" FROM TFPHOR HOR");
				sqlHorarios.appendSql(" INNER JOIN TFPFUN FUN ON FUN.CODCARGAHOR = HOR.CODCARGAHOR");
				// Rows flagged as weekly rest and rows lacking an entry or exit time are left out,
				// so entrada and saida are never null in the loop below.
				sqlHorarios.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND DESCANSOSEM = 'N'");
				sqlHorarios.appendSql(" AND (DIASEM BETWEEN :INICIO AND :FIM OR (:INICIO > :FIM AND (DIASEM >= :INICIO OR DIASEM <= :FIM)))");
				sqlHorarios.appendSql(" AND ENTRADA IS NOT NULL AND SAIDA IS NOT NULL");

				sqlHorarios.setNamedParameter("CODEMP", codEmp);
				sqlHorarios.setNamedParameter("CODFUNC", codFunc);

				Timestamp dataInicio = new Timestamp(parseData(strInicio).getTime());
				Timestamp dataFim = new Timestamp(parseData(strFim).getTime());

				// When the difference between the two dates plus one reaches 7, every weekday from
				// 1 to 7 is requested; otherwise the weekdays of the two end dates bound the
				// range, so start weekday 2 and end weekday 4 match weekdays 2, 3 and 4.
				if ((TimeUtils.getDifference(dataInicio, dataFim) + 1) >= 7) {
					sqlHorarios.setNamedParameter("INICIO", 1);
					sqlHorarios.setNamedParameter("FIM", 7);
				} else {
					// For a short span that wraps past the end of the week, the start weekday is
					// greater than the end weekday, so the query matches from the start weekday
					// to 7 and from 1 to the end weekday.
					sqlHorarios.setNamedParameter("INICIO", TimeUtils.dayOfWeek(dataInicio));
					sqlHorarios.setNamedParameter("FIM", TimeUtils.dayOfWeek(dataFim));
				}

				rsHorarios = sqlHorarios.executeQuery();

				BigDecimal diaSem = null;
				BigDecimal entrada = null;
				BigDecimal saida = null;
				// Starting at -1, which no weekday in the range 1 to 7 can equal, makes the first
				// row always open a new line.
				BigDecimal diaSemAnterior = new BigDecimal(-1);

				while (rsHorarios.next()) {
					diaSem = rsHorarios.getBigDecimal("DIASEM");

					// Grouping depends on rows of one weekday arriving next to each other, since
					// the query has no ORDER BY; two intervals on the same weekday give "<br/> Das
					// X as Y, das Z as W".
					if (diaSem.intValue() != diaSemAnterior.intValue()) {
						entrada = rsHorarios.getBigDecimal("ENTRADA");
						saida = rsHorarios.getBigDecimal("SAIDA");

						strHorarioEscala += "<br/> Das " + FolhaTimeUtils.formatarStringParaHoras(entrada.intValue());
						strHorarioEscala += " as " + FolhaTimeUtils.formatarStringParaHoras(saida.intValue());

						diaSemAnterior = diaSem;
					} else {
						entrada = rsHorarios.getBigDecimal("ENTRADA");
						saida = rsHorarios.getBigDecimal("SAIDA");

						strHorarioEscala += ", das " + FolhaTimeUtils.formatarStringParaHoras(entrada.intValue());
						strHorarioEscala += " as " + FolhaTimeUtils.formatarStringParaHoras(saida.intValue());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both statements and both result sets are released here whether or not the second
			// query ran.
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

			if (sqlHorarios != null) {
				NativeSql.releaseResources(sqlHorarios);
				sqlHorarios = null;
			}

			if (rsHorarios != null) {
				try {
					rsHorarios.close();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				rsHorarios = null;
			}
		}

		return strHorarioEscala;
	}

	/**
	 * Uses the same weekday query as processarEscala, but each new weekday line starts with the
	 * value TimeUtils.getDayOfWeek returns for the weekday number and is followed by its
	 * intervals.
	 */
	private String processarCargaHoraria(BigDecimal codEmp, BigDecimal codFunc,
										 String strInicio, String strFim, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		String strCargaHoraria = "Horário de Trabalho:<br/> ";

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DIASEM, ENTRADA, SAIDA");
			sql.appendSql(" FROM TFPHOR HOR");
			sql.appendSql(" INNER JOIN TFPFUN FUN ON FUN.CODCARGAHOR = HOR.CODCARGAHOR");
			sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND DESCANSOSEM = 'N'");
			sql.appendSql(" AND (DIASEM BETWEEN :INICIO AND :FIM OR (:INICIO > :FIM AND (DIASEM >= :INICIO OR DIASEM <= :FIM)))");
			sql.appendSql(" AND ENTRADA IS NOT NULL AND SAIDA IS NOT NULL");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			Timestamp dataInicio = new Timestamp(parseData(strInicio).getTime());
			Timestamp dataFim = new Timestamp(parseData(strFim).getTime());

			// The same span rule as in processarEscala: a span of 7 or more days asks for weekdays
			// 1 to 7, a shorter one for the weekdays of its two end dates.
			if ((TimeUtils.getDifference(dataInicio, dataFim) + 1) >= 7) {
				sql.setNamedParameter("INICIO", 1);
				sql.setNamedParameter("FIM", 7);
			} else {
				sql.setNamedParameter("INICIO", TimeUtils.dayOfWeek(dataInicio));
				sql.setNamedParameter("FIM", TimeUtils.dayOfWeek(dataFim));
			}

			rs = sql.executeQuery();

			BigDecimal entrada = null;
			BigDecimal saida = null;
			BigDecimal diaSem = null;
			BigDecimal diaSemAnterior = new BigDecimal(-1);

			while (rs.next()) {
				diaSem = rs.getBigDecimal("DIASEM");

				// A weekday number different from the previous row opens a new line; a repeated
				// number appends another interval after a comma on the same line.
				if (diaSem.intValue() != diaSemAnterior.intValue()) {
					strCargaHoraria += "<br/>" + TimeUtils.getDayOfWeek(diaSem.intValue()) + "<b/>";

					entrada = rs.getBigDecimal("ENTRADA");
					saida = rs.getBigDecimal("SAIDA");

					strCargaHoraria += " das " + FolhaTimeUtils.formatarStringParaHoras(entrada.intValue());
					strCargaHoraria += " as " + FolhaTimeUtils.formatarStringParaHoras(saida.intValue());

					diaSemAnterior = diaSem;
				} else {
					entrada = rs.getBigDecimal("ENTRADA");
					saida = rs.getBigDecimal("SAIDA");

					strCargaHoraria += ", das " + FolhaTimeUtils.formatarStringParaHoras(entrada.intValue());
					strCargaHoraria += " as " + FolhaTimeUtils.formatarStringParaHoras(saida.intValue());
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
				try {
					rs.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				rs = null;
			}
		}

		return strCargaHoraria;
	}

	/**
	 * Only the first joined row is read; the result is true just when ESCALONAR is exactly "S",
	 * and false when no row exists, the value is null or it is anything else.
	 */
	private boolean trabalhaPorEscala(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;

		boolean trabalhaPorEscala = false;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ESCALONAR");
			sql.appendSql(" FROM TFPCGH CGH INNER JOIN TFPFUN FUN ON CGH.CODCARGAHOR = FUN.CODCARGAHOR");
			sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next() && rs.getString("ESCALONAR") != null && "S".equals(rs.getString("ESCALONAR"))) {
				trabalhaPorEscala = true;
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
		return trabalhaPorEscala;
	}

	/**
	 * Returns true when no TFPFCTI row of this employee starts on or after the first instant of
	 * dtIni's month and strictly before dtIni itself, so a row starting earlier on the same day as
	 * dtIni already makes the result false.
	 */
	public static boolean isFirstConvocacaoReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		boolean isFirst = false;

		try {
			// The session and the wrapper are opened here and closed in the finally block, so
			// callers need no open connection of their own.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Timestamp ref = TimeUtils.getMonthStart(dtIni);

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO >= :REFERENCIA AND DTINICIO < :DTINI");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", ref);
			sql.setNamedParameter("DTINI", dtIni);

			res = sql.executeQuery();

			isFirst = !res.next();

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

		return isFirst;
	}

	/**
	 * Reads PONTOJORNADA from the earliest row in the same window that isFirstConvocacaoReferencia
	 * checks, ordered by DTINICIO; returns null when the window is empty or that row's column is
	 * null.
	 */
	public static String getPontoJornadaPrimeiraConvocacaoRef(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		String pontoJornada = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Timestamp ref = TimeUtils.getMonthStart(dtIni);

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT PONTOJORNADA FROM TFPFCTI WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO >= :REFERENCIA AND DTINICIO < :DTINI ORDER BY DTINICIO");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", ref);
			sql.setNamedParameter("DTINI", dtIni);

			res = sql.executeQuery();

			// Only the first ordered row counts, so later rows of the month never affect the value
			// returned.
			if (res.next()) {
				pontoJornada = res.getString("PONTOJORNADA");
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

		return pontoJornada;
	}

	/**
	 * Writes the given PONTOJORNADA to every row of this employee whose DTINICIO falls in dtIni's
	 * month, including rows that start before dtIni.
	 */
	public static void atualizaPontoJornadaConvocacoesSeguintes(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni, String pontoJornada) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Timestamp iniRef = TimeUtils.getMonthStart(dtIni);
			// The upper bound is one day after the value TimeUtils.getMonthEnd returns for dtIni,
			// and the comparison below is strict, so no row of the next month is matched once that
			// day is reached.
			Timestamp iniProxRef = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(dtIni), 1);

			sql = new NativeSql(jdbc);

			sql.appendSql("UPDATE TFPFCTI SET PONTOJORNADA = :PONTOJORNADA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND DTINICIO >= :INIREF AND DTINICIO < :INIPROXREF");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("PONTOJORNADA", pontoJornada);
			sql.setNamedParameter("INIREF", iniRef);
			sql.setNamedParameter("INIPROXREF", iniProxRef);

			// No affected row count is checked, so a month without rows completes without error.
			sql.executeUpdate();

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
		}

	}
}
