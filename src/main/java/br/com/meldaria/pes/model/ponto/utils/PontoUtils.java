/*
 * Static helpers for time-clock processing. diaPonto takes one day's punch JSON, in the shape
 * getBatidasFuncionario builds, and finds the employee's schedule for that date. It derives the
 * scheduled minutes, adds up worked minutes from entry/exit pairs, and writes balance, extra,
 * excess and lateness figures back into that same object. The remaining methods run single JDBC
 * queries on the caller's connection: duplicate request cleanup, closing-record checks, employee
 * status, punch exemption and punch counts. getParameterByKeyAndJsonKey and getBatidasFuncionario
 * open and close their own sessions. Two thread-local date formatters are shared by all methods.
 */
package br.com.meldaria.pes.model.ponto.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import br.com.meldaria.pes.model.folha.domain.ponto.AlteracaoCargaHoraria;
import br.com.meldaria.pes.model.folha.domain.ponto.ConfiguracoesPonto;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PontoUtils {
	
	/**
	 * Each thread gets its own formatter because SimpleDateFormat keeps mutable state. "H:mm" has
	 * no leading zero on the hour, so 8:05 formats as "8:05". diaPonto later strips the colon,
	 * which yields the HMM integer 805.
	 */
	private static ThreadLocal<SimpleDateFormat> sdfHmm = ThreadLocal.withInitial(() -> new SimpleDateFormat("H:mm"));
	/**
	 * Day pattern used for the per-day map keys, the "data" value in getBatidasFuncionario, and
	 * parsing of the string overload of ponFechamento.
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy"));
	
	/**
	 * Mutates and returns the same object it receives. Each punch found under ENTRADAn/SAIDAn, or
	 * else under lowercase entradan/saidan, is removed and re-added under the lowercase key as an
	 * "H:mm" string. The balance keys are then written. The schedule lookup, vacation, holiday and
	 * notice rules only set the scheduled minutes. Tolerances from the TOLERANCIA object decide
	 * how the balance is split between normal, extra and excess minutes.
	 */
	public static JsonObject diaPonto(JdbcWrapper jdbc, JsonObject batidas) throws Exception {
		JsonObject result = batidas;
		// All three limits default to zero when TOLERANCIA or a key is absent. With hrExtraAte at
		// zero, any positive balance lands in the last branch: a balance of 30 gives extraDia 0
		// and excedentesDia 30.
		BigDecimal limMinTolAtr = BigDecimal.ZERO;
		BigDecimal limMinHExtra = BigDecimal.ZERO;
		BigDecimal hrExtraAte = BigDecimal.ZERO;

		int qtdBatidas = JsonUtils.getInt(batidas, "QTDBATIDAS");

		JsonObject tolerancia = JsonUtils.getJsonObject(batidas, "TOLERANCIA");

		Timestamp dtMov = JsonUtils.getTimestamp(batidas, "data");

		BigDecimal codEmp = JsonUtils.getBigDecimal(batidas, "CODEMP");
		BigDecimal codFunc = JsonUtils.getBigDecimal(batidas, "CODFUNC");
		BigDecimal atestadoDia = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(batidas, "atestadoDia"));
		BigDecimal extra = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(batidas, "extraDia"));
		BigDecimal excedente = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(batidas, "excedenteDia"));
		BigDecimal atraso = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(batidas, "atrasoDia"));

		if (tolerancia != null) {
			if (JsonUtils.getBigDecimal(tolerancia, "LIMMINTOLATR") != null) {
				limMinTolAtr = JsonUtils.getBigDecimal(tolerancia, "LIMMINTOLATR");
			}
			if (JsonUtils.getBigDecimal(tolerancia, "LIMMINHEXTRA") != null) {
				limMinHExtra = JsonUtils.getBigDecimal(tolerancia, "LIMMINHEXTRA");
			}
			if (JsonUtils.getBigDecimal(tolerancia, "HREXTRAATE") != null) {
				hrExtraAte = JsonUtils.getBigDecimal(tolerancia, "HREXTRAATE");
				// The value read on the line above is overwritten here. HREXTRAATE is read as an
				// int and divided by 100 with integer division, so its last two digits are dropped
				// before FolhaTimeUtils.getMinutos converts what is left.
				hrExtraAte = BigDecimal.valueOf(
						FolhaTimeUtils.getMinutos(BigDecimal.valueOf(JsonUtils.getInt(tolerancia, "HREXTRAATE") / 100)));
			}
		}

		BigDecimal minutosTrabalhadosDia = BigDecimal.ZERO;

		// When a schedule change exists for this date, its schedule code is used. The day index is
		// then computed from the change's DTFIM instead of the movement date.
		AlteracaoCargaHoraria troca = AlteracaoCargaHoraria.findByPK(jdbc, codEmp, codFunc, dtMov);
		BigDecimal codCargHor = BigDecimal.ZERO;
		Timestamp dataConsiderada = dtMov;
		if (troca != null) {
			codCargHor = troca.getCODCARGAHOR();
			dataConsiderada = troca.getDTFIM();
		} else {
			codCargHor = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, dtMov);
		}

		// With no schedule, zeros are returned early. The punch keys are left untouched and
		// atrasoDia keeps whatever value the input held.
		if (codCargHor == null) {
			result.addProperty("ehBatidaImpar", false);

			result.addProperty("extraDia", 0);
			result.addProperty("excedentesDia", 0);
			result.addProperty("normaisDia", 0);

			result.addProperty("saldoMinutosDia", 0);
			result.addProperty("cargaHorariaDia", 0);
			result.addProperty("saldoDia", 0);
			result.addProperty("saldo", 0);
			result.addProperty("atrasou", false);

			return result;
		}

		JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCargHor);

		if (cgh == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01553",
					new Exception("Erro ao buscar informações da carga horária: " + codCargHor));
		}

		int diaSem = 0;
		// A rotating schedule ("S") takes its day index from CargaHorariaUtils.getDiaEscala. Any
		// other schedule uses the calendar day of the week.
		if ("S".equals(JsonUtils.getString(cgh, "ESCALONAR"))) {
			diaSem = CargaHorariaUtils.getDiaEscala(jdbc, codEmp, codFunc, dataConsiderada, cgh);
		} else {
			diaSem = FolhaDateUtils.getDayOfWeek(dataConsiderada);
		}

		BigDecimal cargaHorariaDia = BigDecimal.ZERO;

		JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
		BigDecimal codCidade = JsonUtils.getBigDecimal(dadosFunc, "CODCIDTRAB");

		// Scheduled minutes stay at zero on vacation days. They also stay at zero on holidays in
		// the work city, unless the schedule is rotating, in which case holidays are ignored.
		if (!FolhaUtils.verificaFerias(codEmp, codFunc, dtMov, false, true)
				&& (!FeriadoUtilFolha.isFeriado(dtMov, codCidade) || "S".equals(JsonUtils.getString(cgh, "ESCALONAR")))) {
			cargaHorariaDia = CargaHorariaUtils.getCargaHorariaDiaEmMinutos(jdbc, diaSem, codCargHor);
		}

		AvisoPrevio aviso = AvisoPrevio.getAtivo(jdbc, codEmp, codFunc);

		if (aviso != null) {

			if ("E".equals(aviso.getINICIATIVA()) && BigDecimal.ONE.compareTo(aviso.getTIPAVISO()) == 0
					&& "A".equals(aviso.getTIPREDUCAO())) {
				// For INICIATIVA "E", TIPAVISO 1 and TIPREDUCAO "A": with DTFIMAVISO on the 20th,
				// the limit is the 13th. Movement dates strictly after it, from the 14th on, get
				// no scheduled load.
				Timestamp dtLimiteAviso = TimeUtils.dataAddDay(aviso.getDTFIMAVISO(), -7);
				if (dtMov.after(dtLimiteAviso)) {
					cargaHorariaDia = BigDecimal.ZERO;
				}

			} else if ("E".equals(aviso.getINICIATIVA()) && BigDecimal.ONE.compareTo(aviso.getTIPAVISO()) == 0
					&& "J".equals(aviso.getTIPREDUCAO())) {
				Timestamp dtLimiteAviso = aviso.getDTAVISO();
				if (dtMov.after(dtLimiteAviso)) {
					// For TIPREDUCAO "J", each day after DTAVISO loses 120 minutes of load. For
					// example, 480 becomes 360, and a 90-minute day drops below zero and is
					// clamped just below.
					cargaHorariaDia = cargaHorariaDia.subtract(BigDecimal.valueOf(2 * 60));
				}
			}
		}

		// cargaHorarioa negativa não faz sentido
		if (cargaHorariaDia.compareTo(BigDecimal.ZERO) < 0) {
			cargaHorariaDia = BigDecimal.ZERO;
		}

		// cont counts every punch found, including an entry with no matching exit, so an odd total
		// signals a missing mark.
		int cont = 0;
		for (int i = 1; i <= qtdBatidas; i++) {
			String entrada = null;
			String saida = null;

			if (batidas.has("ENTRADA" + String.valueOf(i))) {
				entrada = sdfHmm.get().format(JsonUtils.getTimestamp(batidas, "ENTRADA" + String.valueOf(i)));
				batidas.remove("ENTRADA" + String.valueOf(i));
				cont++;
			} else if (batidas.has("entrada" + String.valueOf(i))
					&& JsonUtils.getString(batidas, "entrada" + String.valueOf(i)) != null) {
				entrada = sdfHmm.get().format(JsonUtils.getTimestamp(batidas, "entrada" + String.valueOf(i)));
				batidas.remove("entrada" + String.valueOf(i));
				cont++;
			}

			if (batidas.has("SAIDA" + String.valueOf(i))) {
				saida = sdfHmm.get().format(JsonUtils.getTimestamp(batidas, "SAIDA" + String.valueOf(i)));
				batidas.remove("SAIDA" + String.valueOf(i));
				cont++;
			} else if (batidas.has("saida" + String.valueOf(i))
					&& JsonUtils.getString(batidas, "saida" + String.valueOf(i)) != null) {
				saida = sdfHmm.get().format(JsonUtils.getTimestamp(batidas, "saida" + String.valueOf(i)));
				batidas.remove("saida" + String.valueOf(i));
				cont++;
			}

			if (entrada != null) {
				result.addProperty("entrada" + String.valueOf(i), entrada);
			}

			if (saida != null) {
				result.addProperty("saida" + String.valueOf(i), saida);
			}

			// Only complete pairs add worked minutes. For example, "8:05" and "12:00" become 805
			// and 1200 and are passed as HMM integers.
			if (entrada != null && saida != null) {
				entrada = entrada.replace(":", "");
				saida = saida.replace(":", "");

				BigDecimal periodo = getMinutosTrabalhados(
						BigDecimal.valueOf(Integer.valueOf(entrada).intValue()),
						BigDecimal.valueOf(Integer.valueOf(saida).intValue()));

				minutosTrabalhadosDia = minutosTrabalhadosDia.add(periodo);
			}
		}

		result.addProperty("ehBatidaImpar", cont % 2 != 0);

		// Raw balance is worked minus scheduled. For example, 470 worked against 480 scheduled
		// gives -10.
		BigDecimal saldoMinutosDia = minutosTrabalhadosDia.subtract(cargaHorariaDia);

		// Stored figures take precedence. If any of extra, excedente or atraso is positive, the
		// balance becomes extra+excedente-atraso, e.g. 30+0-10=20, and the punch-based balance is
		// discarded.
		if (extra.compareTo(BigDecimal.ZERO) > 0 || excedente.compareTo(BigDecimal.ZERO) > 0
				|| atraso.compareTo(BigDecimal.ZERO) > 0) {
			saldoMinutosDia = extra.add(excedente).subtract(atraso);
		}

		// Lateness is taken before the medical-certificate minutes and the tolerance are applied.
		// A -10 balance reports atrasoDia 10 even if the tolerance later zeroes the balance.
		BigDecimal atrasoDia = BigDecimal.ZERO;
		if (saldoMinutosDia.compareTo(BigDecimal.ZERO) < 0)
			atrasoDia = saldoMinutosDia.multiply(BigDecimal.valueOf(-1));

		// Certificate minutes offset a deficit. getValueOrZero above already turned a missing
		// value into zero.
		if (atestadoDia != null) {
			saldoMinutosDia = saldoMinutosDia.add(atestadoDia);
		}

		// Four bands. A deficit no larger than limMinTolAtr becomes 0. A non-negative balance up
		// to limMinHExtra becomes 0. Up to hrExtraAte, it is all extra. Above that it is split:
		// with a limit of 120, a balance of 150 gives extraDia 120 and excedentesDia 30, and
		// saldoMinutosDia stays 150. In the first two bands extraDia is not written, so the
		// input's extraDia value remains.
		if (saldoMinutosDia.compareTo(BigDecimal.ZERO) < 0) {
			if (saldoMinutosDia.abs().compareTo(limMinTolAtr) <= 0) {
				saldoMinutosDia = BigDecimal.ZERO;
			}
		} else if (saldoMinutosDia.compareTo(limMinHExtra) <= 0) {
			saldoMinutosDia = BigDecimal.ZERO;
		} else if (saldoMinutosDia.compareTo(hrExtraAte) <= 0) {
			result.addProperty("extraDia", saldoMinutosDia);
		} else {
			result.addProperty("extraDia", hrExtraAte);
			result.addProperty("excedentesDia", saldoMinutosDia.subtract(hrExtraAte));
		}
		// A zero balance, whether exact or tolerated, reports the scheduled load as normal
		// minutes. Any other balance reports the actual worked minutes.
		if (saldoMinutosDia.equals(BigDecimal.ZERO))
			result.addProperty("normaisDia", cargaHorariaDia);
		else
			result.addProperty("normaisDia", minutosTrabalhadosDia);

		result.addProperty("saldoMinutosDia", saldoMinutosDia);
		result.addProperty("cargaHorariaDia", cargaHorariaDia);
		// intValue drops any fraction before the minutes are turned into the hour string. saldoDia
		// and saldo carry the same text.
		String saldoHoras = FolhaTimeUtils.converterMinutosEmHoras(saldoMinutosDia.intValue());
		result.addProperty("saldoDia", saldoHoras);
		result.addProperty("saldo", saldoHoras);
		result.addProperty("atrasoDia", atrasoDia);
		// True only when a deficit survived the lateness tolerance.
		result.addProperty("atrasou", saldoMinutosDia.compareTo(BigDecimal.ZERO) < 0);

		return result;
	}

	/**
	 * Converts the span between two HMM values into minutes, choosing a path by the size of the
	 * span from FolhaTimeUtils.getQtdHorasNoPeriodo. Up to 59 it is used as is. From 60 to 99 it
	 * goes straight to getMinutos. At 100 or more it is first divided by 100.
	 */
	public static BigDecimal getMinutosTrabalhados(BigDecimal entrada, BigDecimal saida) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		BigDecimal b = FolhaTimeUtils.getQtdHorasNoPeriodo(entrada, saida);

		if (b.intValue() <= 99) {
			if (b.intValue() <= 59) {
				result = b;
			} else {
				result = BigDecimal.valueOf(FolhaTimeUtils.getMinutos(b));
			}
		} else {
			// Division by 100 always has an exact decimal result, so this divide never throws. For
			// example, 230 becomes 2.3.
			b = b.divide(BigDecimal.valueOf(100));
			result = BigDecimal.valueOf(FolhaTimeUtils.getMinutos(b));
		}
		return result;
	}

	/**
	 * Selects every TFPREQ row of ORIGEMTIPO 'P' whose ORIGEMID occurs more than once and deletes
	 * each through FeriasMaisHelper. All copies are deleted, none is kept. Failures are printed
	 * and swallowed, so the caller never sees an exception.
	 */
	public static void deletaRequisicoesPontoRepetidas(JdbcWrapper jdbc) {
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			String query = "SELECT ID FROM TFPREQ WHERE ORIGEMID IN (SELECT ORIGEMID FROM (SELECT COUNT(*) TOT, ORIGEMID, ORIGEMTIPO FROM TFPREQ WHERE ORIGEMTIPO = 'P' GROUP BY ORIGEMID, ORIGEMTIPO ) T WHERE T.TOT > 1) AND ORIGEMTIPO = 'P'";

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ORIGEM", "P");
			rs = sql.executeQuery();

			FeriasMaisHelper ferias = new FeriasMaisHelper(jdbc);
			while (rs.next()) {
				ferias.deletarRequisicao(rs.getBigDecimal("ID"));
			}

		} catch (Exception e) {
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();

			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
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
	 * Opens its own session and connection and reads the first TFPPONCONFIG row whose CHAVE
	 * matches. It parses that row's JSON column and returns the boolean under jsonKey. A missing
	 * row or key yields false. Null or empty keys raise PES_E01554. Any query or parse failure is
	 * wrapped as an IllegalStateException registered as PES_E01555.
	 */
	public static Object getParameterByKeyAndJsonKey(String parametroKey, String jsonKey)
			throws IllegalStateException, Exception {
		if (parametroKey == null || parametroKey.isEmpty() || jsonKey == null || jsonKey.isEmpty())
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01554", new IllegalArgumentException(
					"Chave do (parâmetro ou json) fornecidas para recuperação do valor é inválida(nula ou vazia)"));

		final String sql = "SELECT * FROM TFPPONCONFIG WHERE CHAVE = :KEY";

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ResultSet rs = null;
		// Stays false when no configuration row matches.
		Object retorno = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			nSql = new NativeSql(jdbc);

			nSql.appendSql(sql);
			nSql.setNamedParameter("KEY", parametroKey);

			rs = nSql.executeQuery();

			if (rs.next()) {
				JsonObject json = JsonUtils.convertStringToJsonObject(rs.getString("JSON"));

				if (json.has(jsonKey)) {
					retorno = JsonUtils.getBoolean(json, jsonKey);
				} else {
					retorno = false;
				}
			}
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01555",
					new IllegalStateException("Falha ao recuperar parâmetro: " + e.getMessage()));
		} finally {

			if (nSql != null) {
				NativeSql.releaseResources(nSql);
				nSql = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

			JdbcWrapper.closeSession(jdbc);

			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
		}

		return retorno;
	}

	/**
	 * Both strings must be dd/MM/yyyy; a ParseException from either propagates.
	 */
	public static boolean ponFechamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String datIni,
			String datFim) throws Exception {
		return ponFechamento(jdbc, codEmp, codFunc, new Timestamp(sdf.get().parse(datIni).getTime()),
				new Timestamp(sdf.get().parse(datFim).getTime()));
	}

	/**
	 * True when TFPPONFECHAMENTO has at least one row for the employee with DTMOV in the half-open
	 * range [datIni, datFim). The query runs only when the SERVIDORW configuration exists and has
	 * a url that is neither empty nor "localhost:8080"; otherwise it returns false at once.
	 */
	public static boolean ponFechamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni,
			Timestamp datFim) throws Exception {
		boolean result = false;

		NativeSql sql = null;
		ResultSet rs = null;
		try {

			ConfiguracoesPonto cp = ConfiguracoesPonto.findByPK(jdbc, "SERVIDORW");
			if (cp == null)
				return result;
			JsonObject json = cp.getJson();

			if (json == null)
				return result;
			if (!json.has("url"))
				return result;

			String url = JsonUtils.getString(json, "url");

			if (url == null || "".equals(url) || "localhost:8080".equals(url))
				return result;

			final String query = "SELECT COUNT(1) AS COUNT FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DTINICIO AND DTMOV<:DTFIM";

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTINICIO", datIni);
			sql.setNamedParameter("DTFIM", datFim);

			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal count = rs.getBigDecimal("COUNT");
				result = count.compareTo(BigDecimal.ZERO) > 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Same check with no date range, counting all of the employee's closing rows. Unlike the
	 * ranged overload, a url of "localhost:8080" does not skip the query here.
	 */
	public static boolean ponFechamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean result = false;

		NativeSql sql = null;
		ResultSet rs = null;
		try {

			ConfiguracoesPonto cp = ConfiguracoesPonto.findByPK(jdbc, "SERVIDORW");
			if (cp == null)
				return result;
			JsonObject json = cp.getJson();

			if (json == null)
				return result;
			if (!json.has("url"))
				return result;

			String url = JsonUtils.getString(json, "url");

			if (url == null || "".equals(url))
				return result;

			final String query = "SELECT COUNT(1) AS COUNT FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			rs = sql.executeQuery();

			if (rs.next()) {
				BigDecimal count = rs.getBigDecimal("COUNT");
				result = count.compareTo(BigDecimal.ZERO) > 0;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns the SITUACAO of the first matching row, skipping rows with VINCULO 99, or null when
	 * none matches.
	 */
	public static String getSituacaoFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		String situacao = null;
		final String query = "SELECT SITUACAO FROM TFPFUN WHERE (CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND VINCULO<>99)";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				situacao = rs.getString("SITUACAO");
			} else {
				return null;
			}

			return situacao;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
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
	 * Returns false only when DISPENSAPONTO is exactly "S". A missing row or a null column both
	 * count as needing to punch.
	 */
	public static boolean getFuncBatePonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		final String query = "SELECT DISPENSAPONTO FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next() && rs.getString(1) != null && rs.getString(1).equals("S")) {
				return false;
			}

			return true;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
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
	 * COUNT(HORA) skips rows whose HORA is null. Only marks typed E, S or untyped are counted.
	 * DTMOV is matched by equality, so the timestamp passed must equal the stored value, time
	 * included.
	 */
	public static int getQtdBatidaNaData(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data)
			throws Exception {

		int qtdBatidas = 0;
		final String query = "SELECT COUNT(HORA) AS QTD_BATIDAS FROM TFPAFDT WHERE (TIPMARCACAO IN('E','S') OR TIPMARCACAO IS NULL) AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV ";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", data);

			rs = sql.executeQuery();

			if (rs.next()) {
				qtdBatidas = rs.getInt("QTD_BATIDAS");
			} else {
				return qtdBatidas;
			}

			return qtdBatidas;
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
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
	 * True when any row read has a positive QTD.
	 */
	public static boolean temConteudo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		boolean result = false;

		// The UNION part sits inside a named SQL comment and is enabled only when ponFechamento is
		// true. Every result row is read: any positive count means content.
		final String query = "SELECT COUNT(1) AS QTD FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DATINI AND DTMOV <:DATFIM\n"
				+ "/*PONFECHAMENTO\n" + "UNION\n"
				+ "SELECT COUNT(1) AS QTD FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DATINI AND DTMOV<:DATFIM\n"
				+ "PONFECHAMENTO*/";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// The ranged ponFechamento runs its own query on the same connection first. The
			// comment block must be removed before execution, because the statement text is fixed
			// at executeQuery.
			if (ponFechamento(jdbc, codEmp, codFunc, dtInicio, dtFim)) {
				sql.removeSQLComment("PONFECHAMENTO");
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", dtInicio);
			sql.setNamedParameter("DATFIM", dtFim);
			rs = sql.executeQuery();

			while (rs.next()) {
				if (rs.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) > 0) {
					result = true;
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
	 * Opens its own session and connection and reads TFPRPO rows for [dtInicio, dtFim) after both
	 * bounds pass through resetFullTime. Each day becomes one JSON object with the keys diaPonto
	 * reads. Errors are printed and rethrown, and everything is closed in finally.
	 */
	public static JsonArray getBatidasFuncionario(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray array = new JsonArray();
		JsonObject obj = null;

		// Matches the ENTRADA1..SAIDA8 columns. The value is passed on as QTDBATIDAS, so diaPonto
		// scans the same eight pairs.
		int qtdBatidas = 8;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			HashMap<String, JsonObject> mapaBatidas = new HashMap<String, JsonObject>();

			String query = "";

			JsonObject tolerancia = FolhaUtils.getRegrasPonto(jdbc, codEmp, codFunc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(dtInicio));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(dtFim));

			query = "SELECT DTMOV, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, "
					+ "ENTRADA5, SAIDA5, ENTRADA6, SAIDA6, ENTRADA7, SAIDA7, ENTRADA8, SAIDA8, "
					+ "ATESTADO, ATRASOS, EXTRA, EXCEDENTE " + "FROM TFPRPO "
					+ "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV >= :DTINICIO AND DTMOV < :DTFIM "
					+ "ORDER BY DTMOV";

			sql.appendSql(query);

			res = sql.executeQuery();

			BigDecimal atestadoDia = null;
			BigDecimal atrasoDia = null;
			BigDecimal extraDia = null;
			BigDecimal excedenteDia = null;

			while (res.next()) {

				// Days are keyed by dd/MM/yyyy, so when two rows fall on the same calendar day
				// only the first in DTMOV order is kept.
				if (mapaBatidas.containsKey(sdf.get().format(res.getTimestamp("DTMOV"))))
					continue;

				obj = new JsonObject();
				for (int i = 1; i <= qtdBatidas; i++) {

					// Non-null clock columns are combined with the row's date by
					// FolhaTimeUtils.getTimestamp and stored as "H:mm" text.
					if (res.getString("ENTRADA" + String.valueOf(i)) != null
							&& res.getString("ENTRADA" + String.valueOf(i)) != "") {
						obj.addProperty("ENTRADA" + String.valueOf(i),
								sdfHmm.get().format(FolhaTimeUtils.getTimestamp(res.getBigDecimal("ENTRADA" + String.valueOf(i)),
										res.getTimestamp("DTMOV"))));
					}
					if (res.getString("SAIDA" + String.valueOf(i)) != null
							&& res.getString("SAIDA" + String.valueOf(i)) != "") {
						obj.addProperty("SAIDA" + String.valueOf(i),
								sdfHmm.get().format(FolhaTimeUtils.getTimestamp(res.getBigDecimal("SAIDA" + String.valueOf(i)),
										res.getTimestamp("DTMOV"))));
					}
				}

				// Nulls become zero, so diaPonto's stored-figure override applies only when one of
				// these columns is positive.
				atestadoDia = BigDecimalUtil.getValueOrZero(res.getBigDecimal("ATESTADO"));
				atrasoDia = BigDecimalUtil.getValueOrZero(res.getBigDecimal("ATRASOS"));
				extraDia = BigDecimalUtil.getValueOrZero(res.getBigDecimal("EXTRA"));
				excedenteDia = BigDecimalUtil.getValueOrZero(res.getBigDecimal("EXCEDENTE"));

				obj.addProperty("CODEMP", codEmp);
				obj.addProperty("CODFUNC", codFunc);
				obj.addProperty("data", sdf.get().format(res.getTimestamp("DTMOV")));
				obj.addProperty("QTDBATIDAS", qtdBatidas);
				// The same tolerance object is added to every day's JSON.
				obj.add("TOLERANCIA", tolerancia);

				obj.addProperty("atestadoDia", atestadoDia);
				obj.addProperty("atrasoDia", atrasoDia);
				obj.addProperty("extraDia", extraDia);
				obj.addProperty("excedenteDia", excedenteDia);

				mapaBatidas.put(sdf.get().format(res.getTimestamp("DTMOV")), obj);
			}

			// HashMap iteration order is unspecified, so the array is not guaranteed to follow the
			// query's ORDER BY. Callers needing chronological order must sort.
			Iterator<Map.Entry<String, JsonObject>> it = mapaBatidas.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, JsonObject> pair = it.next();
				array.add(pair.getValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}

		return array;
	}
}
