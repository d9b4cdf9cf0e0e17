/*
 * Builds a day-by-day rotation of work schedules for display and writes it into the employees'
 * schedule history. distribuirHorarios turns the chosen schedules into one entry per day, with the
 * description from TFPCGH and that weekday's periods from TFPHOR; gravarFHO takes such entries
 * back, checks each day against the schedule table and the employee's admission and dismissal
 * dates, and saves one HorariosFuncionario per employee and day, stamped with the logged-in user.
 * Both run on the caller's JdbcWrapper without opening or closing it, whereas
 * getDataUltimoLancamento opens and closes its own Jape session and connection. Days travel as
 * "dd/MM/yyyy" text in the JSON and are keyed at midnight in the database.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.HorariosFuncionario;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Distribution of work schedules (TFPCGH) over days: the selected schedules take turns, one a day,
 * and each day becomes a row of the employee's schedule history (TFPFHO) holding that day's
 * schedule.
 */
public class DistribuicaoHorariosHelper {

	/**
	 * Pattern of label and DHALTER; gravarFHO parses label back with it, so producer and consumer
	 * must keep the same pattern.
	 */
	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * Last day that the employee's schedule history holds, or null when it holds none.
	 */
	public static Timestamp getDataUltimoLancamento(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// The Jape session is opened before the connection and closed after it in the finally
			// block, so resources are released in reverse order.
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(DHALTER) AS DHALTER FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			// MAX over no rows still returns one row holding null, which getTimestamp passes on as
			// the null result.
			return rs.next() ? rs.getTimestamp("DHALTER") : null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * One entry a day from datInicio to datFim, both included:
	 * {"label": "dd/MM/yyyy", "DHALTER": "dd/MM/yyyy", "horario": {"CODCARGAHOR", "DESCRCARGAHOR", "HORARIOS"}}.
	 * The schedules of cargas ({"CODCARGAHOR": n} each) take turns in their order. When the employee's
	 * history already holds one of them on datInicio (a distribution being continued), the turn goes on
	 * from that schedule; otherwise it starts with the first. No dates or no schedules give an empty array.
	 */
	public static JsonArray distribuirHorarios(JdbcWrapper jdbc, Timestamp datInicio, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp datFim, JsonArray cargas) throws Exception {
		JsonArray dias = new JsonArray();
		List<BigDecimal> codigos = new ArrayList<>();
		// Entries without CODCARGAHOR are dropped, so the rotation runs only over codes present;
		// every entry must be a JSON object or getAsJsonObject throws.
		if (cargas != null) {
			for (JsonElement carga : cargas) {
				BigDecimal codCargaHor = JsonUtils.getBigDecimal(carga.getAsJsonObject(), "CODCARGAHOR");
				if (codCargaHor != null) {
					codigos.add(codCargaHor);
				}
			}
		}
		if (datInicio == null || datFim == null || codigos.isEmpty()) {
			return dias;
		}

		// The time of day is dropped; a fim before inicio makes the loop below run zero times and
		// returns an empty array.
		LocalDate inicio = datInicio.toLocalDateTime().toLocalDate();
		LocalDate fim = datFim.toLocalDateTime().toLocalDate();

		int vez = 0;
		// Looks up the history row at midnight of the first day to see which schedule it already
		// holds.
		HorariosFuncionario existente = HorariosFuncionario.findByPK(jdbc, codEmp, codFunc, inicioDoDia(inicio));
		if (existente != null && existente.getCODCARGAHOR() != null) {
			// With cargas [10, 20, 30] and 20 already stored on datInicio, vez becomes 1 and the
			// days get 20, 30, 10, 20 and so on; a code listed twice matches at its first
			// position, and a stored code not in cargas leaves vez at 0.
			for (int i = 0; i < codigos.size(); i++) {
				if (codigos.get(i).compareTo(existente.getCODCARGAHOR()) == 0) {
					vez = i;
					break;
				}
			}
		}

		// Descriptions are cached per code so TFPCGH is read once per distinct schedule; the
		// periods are still read every day because they depend on the weekday.
		Map<BigDecimal, String> descricoes = new HashMap<>();
		for (LocalDate dia = inicio; !dia.isAfter(fim); dia = dia.plusDays(1)) {
			// The modulo cycles through the codes: with three codes, vez 0..5 picks positions 0,
			// 1, 2, 0, 1, 2.
			BigDecimal codCargaHor = codigos.get(vez % codigos.size());
			vez++;

			if (!descricoes.containsKey(codCargaHor)) {
				// A code missing from TFPCGH yields null here, which addProperty stores as JSON
				// null.
				descricoes.put(codCargaHor, getDescricao(jdbc, codCargaHor));
			}
			JsonObject horario = new JsonObject();
			horario.addProperty("CODCARGAHOR", codCargaHor);
			horario.addProperty("DESCRCARGAHOR", descricoes.get(codCargaHor));
			// The weekday comes from TimeUtils.dayOfWeek at midnight of the day and must match the
			// numbering stored in TFPHOR.DIASEM.
			horario.addProperty("HORARIOS", getHorarios(jdbc, codCargaHor, TimeUtils.dayOfWeek(inicioDoDia(dia))));

			JsonObject entrada = new JsonObject();
			entrada.addProperty("label", dia.format(DIA));
			entrada.addProperty("DHALTER", dia.format(DIA));
			entrada.add("horario", horario);
			dias.add(entrada);
		}
		return dias;
	}

	/**
	 * Writes the days of horarios (as distribuirHorarios gives them) that fall from datInicio to
	 * datFim into the schedule history of each employee of funcionarios ({"CODEMP", "CODFUNC"}), a
	 * row a day; a day that already has a row is overwritten unless manterExistentes. Returns what
	 * was left out, each {"MSG", "CODEMP", "CODFUNC", "DHALTER", "CODCARGAHOR", "NOMEFUNC"}: an
	 * unknown employee (once), a day with an unknown schedule, before admission or after dismissal.
	 */
	public static JsonArray gravarFHO(JdbcWrapper jdbc, JsonArray funcionarios, JsonArray horarios, Timestamp datInicio,
			Timestamp datFim, boolean manterExistentes) throws Exception {
		JsonArray erros = new JsonArray();
		if (funcionarios == null || horarios == null) {
			return erros;
		}
		// A null datInicio or datFim leaves that side of the range open, so every entry on that
		// side is kept.
		LocalDate inicio = datInicio == null ? null : datInicio.toLocalDateTime().toLocalDate();
		LocalDate fim = datFim == null ? null : datFim.toLocalDateTime().toLocalDate();
		// The same user is stamped on every row written by this call; it is null when no
		// authentication info is current.
		BigDecimal codUsu = getUsuarioLogado();
		// Shared across all employees, so each schedule code is checked against TFPCGH at most
		// once per call.
		Map<BigDecimal, Boolean> cargasExistentes = new HashMap<>();

		for (JsonElement f : funcionarios) {
			JsonObject func = f.getAsJsonObject();
			BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
			JsonObject dados = getDadosFuncionario(jdbc, codEmp, codFunc);
			if (dados == null) {
				// A missing employee gets this single error and none of its days are processed.
				erros.add(erro("Funcionário não encontrado.", codEmp, codFunc, null, null, null));
				continue;
			}

			for (JsonElement h : horarios) {
				JsonObject entrada = h.getAsJsonObject();
				// label must be in dd/MM/yyyy form; anything else throws DateTimeParseException
				// and stops the whole call.
				LocalDate dia = LocalDate.parse(JsonUtils.getString(entrada, "label"), DIA);
				if ((inicio != null && dia.isBefore(inicio)) || (fim != null && dia.isAfter(fim))) {
					continue;
				}
				BigDecimal codCargaHor = JsonUtils.getBigDecimal(entrada.getAsJsonObject("horario"), "CODCARGAHOR");
				Timestamp dhAlter = inicioDoDia(dia);

				String motivo = null;
				// Checks run in order and the first failing one gives the reason; the admission
				// and dismissal days themselves pass, since only days strictly before or after are
				// rejected.
				if (codCargaHor == null) {
					motivo = "Carga Horária não informada.";
				} else if (!cargasExistentes.computeIfAbsent(codCargaHor, c -> existeCarga(jdbc, c))) {
					motivo = "Carga Horária " + codCargaHor.toPlainString() + " não encontrada.";
				} else if (dados.has("DTADM") && dia.isBefore(LocalDate.parse(JsonUtils.getString(dados, "DTADM"), DIA))) {
					motivo = "Data anterior à admissão do funcionário.";
				} else if (dados.has("DTDEM") && dia.isAfter(LocalDate.parse(JsonUtils.getString(dados, "DTDEM"), DIA))) {
					motivo = "Data posterior à demissão do funcionário.";
				}
				if (motivo != null) {
					erros.add(erro(motivo, codEmp, codFunc, dia.format(DIA), codCargaHor, JsonUtils.getString(dados, "NOMEFUNC")));
					continue;
				}
				// With manterExistentes a row already stored at that midnight is left untouched;
				// otherwise saveOrUpdate overwrites its schedule and user.
				if (manterExistentes && HorariosFuncionario.existsPK(jdbc, codEmp, codFunc, dhAlter)) {
					continue;
				}
				HorariosFuncionario fho = new HorariosFuncionario(codEmp, codFunc, dhAlter);
				fho.setCODCARGAHOR(codCargaHor);
				fho.setCODUSU(codUsu);
				fho.saveOrUpdate(jdbc);
			}
		}
		return erros;
	}

	/**
	 * dia and codCargaHor may be null, e.g. for an unknown employee; addProperty then stores JSON
	 * null for those keys.
	 */
	private static JsonObject erro(String motivo, BigDecimal codEmp, BigDecimal codFunc, String dia, BigDecimal codCargaHor, String nomeFunc) {
		JsonObject erro = new JsonObject();
		erro.addProperty("MSG", motivo);
		erro.addProperty("CODEMP", codEmp);
		erro.addProperty("CODFUNC", codFunc);
		erro.addProperty("DHALTER", dia);
		erro.addProperty("CODCARGAHOR", codCargaHor);
		erro.addProperty("NOMEFUNC", nomeFunc);
		return erro;
	}

	private static Timestamp inicioDoDia(LocalDate dia) {
		// Midnight of the day in the JVM's default time zone, the key used for every history row
		// here.
		return Timestamp.valueOf(dia.atStartOfDay());
	}

	private static BigDecimal getUsuarioLogado() {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		return auth == null ? null : auth.getUserID();
	}

	/**
	 * Dates are turned into dd/MM/yyyy text so gravarFHO can parse them with DIA; a null date
	 * leaves its key out, which turns off that bound in the checks. Returns null when the employee
	 * does not exist.
	 */
	private static JsonObject getDadosFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEFUNC, DTADM, DTDEM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (!rs.next()) {
				return null;
			}
			JsonObject dados = new JsonObject();
			dados.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
			if (rs.getTimestamp("DTADM") != null) {
				dados.addProperty("DTADM", rs.getTimestamp("DTADM").toLocalDateTime().toLocalDate().format(DIA));
			}
			if (rs.getTimestamp("DTDEM") != null) {
				dados.addProperty("DTDEM", rs.getTimestamp("DTDEM").toLocalDateTime().toLocalDate().format(DIA));
			}
			return dados;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}

	private static boolean existeCarga(JdbcWrapper jdbc, BigDecimal codCargaHor) {
		try {
			return getDescricao(jdbc, codCargaHor) != null;
		} catch (Exception e) {
			// Wrapped so the check can run inside computeIfAbsent; the database error stays as the
			// cause.
			throw new IllegalStateException(e);
		}
	}

	private static String getDescricao(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR = :CODCARGAHOR");
			sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			rs = sql.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// null means the schedule does not exist, so a schedule with a null description
			// returns "" and still counts as existing in existeCarga.
			return rs.getString("DESCRCARGAHOR") == null ? "" : rs.getString("DESCRCARGAHOR");
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}

	/** The day's working periods of the schedule, "(08:00, 12:00)(13:00, 17:00)", or "Descanso". */
	private static String getHorarios(JdbcWrapper jdbc, BigDecimal codCargaHor, Integer diaSem) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuilder horarios = new StringBuilder();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ENTRADA, SAIDA, DESCANSOSEM FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM ORDER BY ENTRADA");
			sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			sql.setNamedParameter("DIASEM", new BigDecimal(diaSem));
			rs = sql.executeQuery();
			while (rs.next()) {
				// Skips weekly rest rows (DESCANSOSEM 'S') and rows lacking an entry or exit;
				// ORDER BY ENTRADA keeps the periods in time order.
				if ("S".equals(rs.getString("DESCANSOSEM")) || rs.getString("ENTRADA") == null || rs.getString("SAIDA") == null) {
					continue;
				}
				horarios.append("(").append(FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(rs.getInt("ENTRADA"))))
						.append(", ").append(FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(rs.getInt("SAIDA")))).append(")");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
		// A day with no working period left, including one with no TFPHOR row at all, shows
		// "Descanso".
		return horarios.length() == 0 ? "Descanso" : horarios.toString();
	}
}
