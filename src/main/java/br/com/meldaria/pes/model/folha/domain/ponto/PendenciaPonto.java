/*
 * Builds the list of employees with time-clock pending issues and the detail of one employee's
 * issues, from a shared SQL template whose placeholders are filled per database and per period.
 * filterAll and getPendencia each turn result rows into PendenciaPonto instances and call
 * defineFaltaIntervalo. That method loads the employee's punches and, through getCargaHoraria, the
 * shift schedule, and sets breakAlert when a break between punches is shorter than the gap between
 * scheduled shifts. Instances must carry a JdbcWrapper plus codEmp and codFunc before those
 * instance queries run; toJson then exposes the flags alongside the employee data.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.ponto.PontoMaisHelper;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendenciaPonto {

	/**
	 * Shared template only; each static entry point clones it before formatting, because
	 * SimpleDateFormat keeps mutable parsing state and is not safe to share across threads.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	public BigDecimal codEmp;
	public BigDecimal codFunc;
	public BigDecimal codSind;
	public BigDecimal codDep;
	public String nomefunc;
	public String nomefantasia;
	public String sindicato;
	public String departamento;
	public String cargo;
	public String sexo;
	/**
	 * True when the query's IMPAR column is 1, i.e. the template's parity case flagged an odd
	 * punch count.
	 */
	public boolean hasBatidasImpares;
	/**
	 * Set only inside defineFaltaIntervalo and never cleared there, so once true it stays true for
	 * the instance; exported as "semIntervalo".
	 */
	public boolean breakAlert;
	public int batidas;
	/**
	 * Used by every instance query, so the lightweight constructor is enough for
	 * defineFaltaIntervalo, getCargaHoraria and getDescCargaHoraria.
	 */
	private JdbcWrapper jdbc;

	public PendenciaPonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.jdbc = jdbc;
	}

	/**
	 * Row constructor used by filterAll and getPendencia; the IMPAR flag and breakAlert are filled
	 * in afterwards.
	 */
	public PendenciaPonto(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codSind, BigDecimal codDep, String nomefunc, String nomefantasia,
			String sindicato, String departamento, String cargo, String sexo, int batidas, JdbcWrapper jdbc) {

		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.codSind = codSind;
		this.codDep = codDep;
		this.nomefunc = nomefunc;
		this.nomefantasia = nomefantasia;
		this.sindicato = sindicato;
		this.departamento = departamento;
		this.cargo = cargo;
		this.sexo = sexo;
		this.batidas = batidas;
		this.jdbc = jdbc;
	}

	/**
	 * Returns a success object whose "funcionarios" array holds one entry per result row. Date
	 * parameters are written into the caller's params map, so it must be mutable whenever
	 * listaPeriodos is non-empty. where is appended after " AND " unless it is empty.
	 * filtroAdicional wraps the whole query, while filtroAdicionalErroFechamento is injected
	 * inside the template.
	 */
	public static JsonObject filterAll(JdbcWrapper jdbc, JsonObject jsonInfo, String where, Map<String, Object> params, JsonArray listaPeriodos, String filtroAdicional, String filtroAdicionalErroFechamento)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		// Local clone so concurrent calls do not share the static formatter.
		SimpleDateFormat sdf = (SimpleDateFormat) PendenciaPonto.sdf.clone();
		try {
			// The provider receives the final SQL text only at the end, after every placeholder
			// and optional wrapper is applied.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
			StringBuilder query = new StringBuilder();
				
				if (listaPeriodos.size() > 0) {
					// One-based counter that suffixes parameter names, so periods become
					// DTINI1/DTFIM1, DTINI2/DTFIM2 and do not overwrite each other in params.
					int controleParam = 1;
					// one query per period, joined with UNION
					for (JsonElement item : listaPeriodos) {
						JsonObject periodo = item.getAsJsonObject();
						String aux = NativeSql.loadSQLFromResource(QueryTypeProvider.class, "ponto/sql/quePendenciasPonto.sql");
						String dateAux = " AND DTMOV >= :DTINI" + controleParam + " ";
						String dtConfirmaRelPonto = " AND DTINI = :DTINI" + controleParam + " ";
						String dtIniAux = sdf.format(JsonUtils.getTimestamp(periodo, "DATINI"));
						// The date is formatted to dd/MM/yyyy and parsed back before its time is
						// reset, so only the calendar day of DATINI reaches the query.
						params.put("DTINI" + controleParam, FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIniAux)));

						dateAux += " AND DTMOV <= :DTFIM" + controleParam + " ";
						dtConfirmaRelPonto += " AND DTFIM = :DTFIM" + controleParam + " ";
						// The upper bound is the day before DATFIM, e.g. DATFIM 01/02 gives DTFIM
						// 31/01; the perFim value reported per row later is the unshifted DATFIM.
						String dtFimAux = sdf.format(TimeUtils.dataAddDay(JsonUtils.getTimestamp(periodo, "DATFIM"), -1));
						params.put("DTFIM" + controleParam, FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFimAux)));

						dateAux += ")";
						// The date filter ends with ")" to close a parenthesis left open in the
						// template; the no-period branch replaces the placeholder with ")" alone
						// for the same reason.
						aux = aux.replace("--DATE-FILTER", dateAux);
						aux = aux.replace("--DATE-REL-PONTO", dtConfirmaRelPonto);
						
						if (filtroAdicionalErroFechamento != null && !filtroAdicionalErroFechamento.isEmpty()) {
							aux = aux.replace("--FUNCS-ERRO-FECHAMENTO", filtroAdicionalErroFechamento);
						} else {
							aux = aux.replace("--FUNCS-ERRO-FECHAMENTO", "");
						}

						// Oracle needs the MOD function where other databases accept the %
						// operator; both fill the even-count case of the template's parity CASE.
						if (jdbc.isOracle()) {
							aux = aux.replace("--MOD", "WHEN MOD (COUNT (1), 2) = 0 THEN 0");
						} else {
							aux = aux.replace("--MOD", "WHEN COUNT (1) % 2 = 0 THEN 0");
						}
						query.append(aux);
						

						// The extra condition is repeated inside every period's SELECT, so each
						// branch of the UNION is filtered the same way.
						if (!"".equals(where)) {
							query.append(" AND ");
							query.append(where);
						}

						// UNION goes between periods only: with three periods it follows the first
						// and second but not the third.
						if (listaPeriodos.size() > 1 && controleParam < listaPeriodos.size()) {
							query.append(" UNION ");
						}
						controleParam++;
					}

					// Wrapping the UNION as a derived table lets filtroAdicional refer to the
					// combined result columns rather than one branch.
					if (filtroAdicional != null && !filtroAdicional.isEmpty()) {
						StringBuilder queryWithFilter = new StringBuilder();
						String sqlFiltro = "SELECT * FROM ( " + query.toString() + " ) SEL WHERE " + filtroAdicional;

						queryWithFilter.append(sqlFiltro);
						query = queryWithFilter;
					}

					// Every map entry, including caller-supplied ones, becomes a named parameter
					// of the provider.
					if (params != null && params.size() > 0) {
						for (String param : params.keySet()) {
							sqlProvider.setNamedParameter(param, params.get(param));
						}
					}
				} else {

					// Without periods the template runs with no date bounds and no relatorio-date
					// condition.
					String aux = NativeSql.loadSQLFromResource(QueryTypeProvider.class, "ponto/sql/quePendenciasPonto.sql");
					aux = aux.replace("--DATE-FILTER", ")");
					aux = aux.replace("--DATE-REL-PONTO", "");
					
					if (filtroAdicionalErroFechamento != null && !filtroAdicionalErroFechamento.isEmpty()) {
						aux = aux.replace("--FUNCS-ERRO-FECHAMENTO", filtroAdicionalErroFechamento);
					} else {
						aux = aux.replace("--FUNCS-ERRO-FECHAMENTO", "");
					}

					if (jdbc.isOracle()) {
						aux = aux.replace("--MOD", "WHEN MOD (COUNT (1), 2) = 0 THEN 0");
					} else {
						aux = aux.replace("--MOD", "WHEN COUNT (1) % 2 = 0 THEN 0");
					}
					
					query.append(aux);

					if (!"".equals(where)) {
						query.append(" AND ");
						query.append(where);
					}
					if (params != null && params.size() > 0) {
						for (String param : params.keySet()) {
							sqlProvider.setNamedParameter(param, params.get(param));
						}
					}
					
					if (filtroAdicional != null && !filtroAdicional.isEmpty()) {
						StringBuilder queryWithFilter = new StringBuilder();
						String sqlFiltro = "SELECT * FROM ( " + query.toString() + " ) SEL WHERE " + filtroAdicional;

						queryWithFilter.append(sqlFiltro);
						query = queryWithFilter;
					}
				}
			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray list = new JsonArray();
			while (res.next()) {

				PendenciaPonto ponto = new PendenciaPonto(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), res.getBigDecimal("CODSIND"),
						res.getBigDecimal("CODDEP"), res.getString("NOMEFUNC"), res.getString("NOMEFANTASIA"), res.getString("SINDICATO"),
						res.getString("DESCRDEP"), res.getString("CARGO"), res.getString("SEXO"), res.getInt("BATIDAS"), jdbc);

				// A zero apuration day is treated as day 1 when matching against each period's
				// DIA.
				BigDecimal diaApuracao = res.getBigDecimal("DIAAPURAPONTO");
				diaApuracao = diaApuracao.equals(BigDecimal.ZERO) ? BigDecimal.ONE : diaApuracao;

				String dtIni = null;
				String dtFim = null;
				// No break, so when several periods match the last one wins; a period with
				// ehPontoAuto matches every row. If none matches, dtIni and dtFim stay null and
				// defineFaltaIntervalo then runs without date bounds.
				for (JsonElement item : listaPeriodos) {
					JsonObject periodo = item.getAsJsonObject();
					if (periodo.get("ehPontoAuto").getAsBoolean() || periodo.get("DIA").getAsBigDecimal().equals(diaApuracao)) {
						dtIni = sdf.format(JsonUtils.getTimestamp(periodo, "DATINI"));
						dtFim = sdf.format(JsonUtils.getTimestamp(periodo, "DATFIM"));
					}
				}

				ponto.hasBatidasImpares = res.getInt("IMPAR") == 1;
				ponto.batidas = res.getInt("BATIDAS");
				// Issues further queries per row on the same connection while the outer result set
				// is still open.
				ponto.defineFaltaIntervalo(dtIni, dtFim);

				JsonObject obj = ponto.toJson();
				obj.addProperty("perIni", dtIni);
				obj.addProperty("perFim", dtFim);
				obj.addProperty("relPonto", res.getInt("RELATORIO_PONTO"));
				obj.addProperty("temPontoFechado", res.getInt("TEM_PONTO_FECHADO") >= 1);
				obj.addProperty("chAtiva", "S".equals(res.getString("CARGAHORATIVA")));
				// Falls back to the fixed text "(Data não informada)" when the seen timestamp is
				// null.
				if (res.getTimestamp("RELATORIO_VISTO") != null) {
					obj.addProperty("dhVisto", sdf.format(res.getTimestamp("RELATORIO_VISTO")));
				} else {
					obj.addProperty("dhVisto", "(Data não informada)");
				}
				list.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("funcionarios", list, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on failure alike; the NativeSql is released first and the result
			// set closed after.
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
	 * Returns null when the employee has no row for the range; otherwise the base JSON plus the
	 * schedule description, the punch extract and the closed-period flag.
	 */
	public static JsonObject getPendencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String dtIni, String dtFim) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			String aux = NativeSql.loadSQLFromResource(QueryTypeProvider.class, "ponto/sql/quePendenciasPonto.sql");
			SimpleDateFormat sdf = (SimpleDateFormat) PendenciaPonto.sdf.clone();
			// Both bounds are taken as given here; unlike filterAll, the end date is not shifted
			// back a day.
			aux = aux.replace("--DATE-FILTER", " AND DTMOV >= :DTINI AND DTMOV <= :DTFIM)");
			aux = aux.replace("--FUNCS-ERRO-FECHAMENTO", "");
			
			if (jdbc.isOracle()) {
				aux = aux.replace("--MOD", "WHEN MOD (COUNT (*), 2) = 0 THEN 0");
			} else {
				aux = aux.replace("--MOD", "WHEN COUNT (*) % 2 = 0 THEN 0");
			}

			
			sql = new NativeSql(jdbc);
			sql.appendSql(aux);
			// Narrows the template to the single requested employee; only the first result row is
			// used.
			sql.appendSql(" AND FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			res = sql.executeQuery();

			if (res.next()) {
				PendenciaPonto ponto = new PendenciaPonto(res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), res.getBigDecimal("CODSIND"),
						res.getBigDecimal("CODDEP"), res.getString("NOMEFUNC"), res.getString("NOMEFANTASIA"), res.getString("SINDICATO"),
						res.getString("DESCRDEP"), res.getString("CARGO"), res.getString("SEXO"), res.getInt("BATIDAS"), jdbc);

				ponto.hasBatidasImpares = res.getInt("IMPAR") == 1;
				ponto.batidas = res.getInt("BATIDAS");
				ponto.defineFaltaIntervalo(dtIni, dtFim);

				// The schedule is looked up as of dtFim, parsed with the dd/MM/yyyy pattern, so
				// dtFim must be in that form.
				BigDecimal codCarga = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, new Timestamp(sdf.parse(dtFim).getTime()));
				JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCarga);
				// A missing schedule detail or a null QTDTURNO aborts with a registered error
				// instead of returning partial data.
				if (cgh == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01086",
							new Exception("Carga Horária Histórica não configurada no cadastro do funcionário ou cadastro de Carga Horária incompleto!"));
				}

				if (JsonUtils.getBigDecimal(cgh, "QTDTURNO") == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01087", new Exception("Cadastro de Carga Horária: " + codCarga + " incompleto!"));
				}

				// The turn count from the schedule detail decides how many time slots getHorarios
				// returns.
				JsonArray cargaHoraria = CargaHorariaUtils.getHorarios(jdbc, codCarga, JsonUtils.getInt(cgh, "QTDTURNO"));
				JsonObject carg = new JsonObject();
				carg.addProperty("DESCRICAO", JsonUtils.getString(cgh, "DESCRCARGAHOR"));
				carg.addProperty("TURNOS", JsonUtils.getBigDecimal(cgh, "QTDTURNO"));
				carg.addProperty("ESCALONAR", JsonUtils.getBoolean(cgh, "ESCALONAR"));
				carg.add("carga", cargaHoraria);

				JsonObject result = ponto.toJson();
				result.add("cargaHoraria", carg);
				result.add("batidasList", PontoMaisHelper.getExtratoPorFuncionarioPendenciaPonto(codEmp, codFunc, dtIni, dtFim, jdbc));
				result.addProperty("temPontoFechado", res.getInt("TEM_PONTO_FECHADO") >= 1);
				return result;
			}
			return null;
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
	 * Checks each punch day against that weekday's schedule and sets breakAlert; either date bound
	 * may be null to leave that side open.
	 */
	public void defineFaltaIntervalo(String dtIni, String dtFim) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
			// Each bound adds its condition and parameter together, so a null bound leaves no
			// unbound parameter behind.
			if (dtIni != null) {
				sql.appendSql(" AND DTMOV >= :DTINI ");
				sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
			}
			if (dtFim != null) {
				sql.appendSql(" AND DTMOV <= :DTFIM ");
				sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			}
			// NOT LIKE with no wildcard acts as "not equal to D"; a NULL TIPMARCACAO is kept
			// explicitly, since NOT LIKE alone would drop it.
			sql.appendSql("AND (TIPMARCACAO IS NULL OR TIPMARCACAO NOT LIKE 'D')");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			// Punches keyed by dd/MM/yyyy day; within a day the HORA values keep the order the
			// result set returns them, and later pairing depends on that order.
			Map<String, List<BigDecimal>> batidas = new HashMap<>();
			while (res.next()) {
				String dtMov = TimeUtils.formataDDMMYYYY(res.getDate("DTMOV"));
				if (!batidas.containsKey(dtMov)) {
					batidas.put(dtMov, new ArrayList<>());
				}
				batidas.get(dtMov).add(res.getBigDecimal("HORA"));
			}

			// Uses the employee's most recent schedule for every day, regardless of the dates
			// being checked.
			Map<Integer, List<Turno>> carga = getCargaHoraria();

			for (Map.Entry<String, List<BigDecimal>> entry : batidas.entrySet()) {

				String key = entry.getKey();
				List<BigDecimal> value = entry.getValue();
				java.sql.Date dateRef = new java.sql.Date(TimeUtils.toDate(key));
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateRef);
				// Calendar weekdays run 1 for Sunday to 7 for Saturday, and this value is looked
				// up directly against DIASEM keys.
				int dayOfWeak = cal.get(Calendar.DAY_OF_WEEK);
				// only days with at most two shifts are checked
				if (!carga.containsKey(dayOfWeak)) {
					continue;
				}
				if (carga.get(dayOfWeak).size() > 2) {
					continue;
				}

				List<Turno> turnos = carga.get(dayOfWeak);
				// Exactly two punches on a day scheduled with two shifts means no break was
				// punched; the alert is set and the remaining days are not checked.
				if (value.size() == 2 && turnos.size() > 1) {
					breakAlert = true;
					return;
				}

				// expected break lengths between consecutive shifts
				List<Long> intervalos = new ArrayList<>();
				for (int i = 1; i < turnos.size(); i++) {
					Timestamp ext = turnos.get(i - 1).saida;
					Timestamp ret = turnos.get(i).entrada;
					// A shift missing an exit or entry time yields no expected break, so the
					// interval list is shorter and later punches may go unchecked.
					if (ext == null || ret == null) {
						System.err.println("Erro ao calcular invervalo. [CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | DIASEM: " + dayOfWeak + " | TURNO: " + i + "]");
						continue;
					}
					long intervalo = TimeUtils.getDifferenceInMinutes(ext, ret);
					intervalos.add(intervalo);
				}

				// Index into intervalos: each even punch index from 2 on consumes one expected
				// break in order.
				int aux = 0;
				for (int i = 0; i < value.size(); i++) {
					// Only punch pairs (1,2), (3,4) and so on are break candidates; index 0 is the
					// first entry and odd indexes are exits.
					if (i == 0 || i % 2 != 0 || aux >= intervalos.size()) {
						continue;
					}
					Timestamp ext = FolhaTimeUtils.bigDecimalToTimestamp(value.get(i));
					Timestamp ret = FolhaTimeUtils.bigDecimalToTimestamp(value.get(i - 1));
					long intervalo = TimeUtils.getDifferenceInMinutes(ext, ret);
					long targetInterv = intervalos.get(aux);
					// With shifts 08:00-12:00 and 13:00-17:00 the expected break is 60 minutes;
					// punches 08:00, 12:00, 12:30, 17:00 pair 12:00 with 12:30, and a 30-minute
					// gap below 60 sets the alert.
					if (intervalo < targetInterv) {
						breakAlert = true;
					}
					aux++;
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
	 * Maps weekday number to that day's shifts, from the schedule linked by the employee's latest
	 * history record, i.e. the one with the greatest DHALTER.
	 */
	public Map<Integer, List<Turno>> getCargaHoraria() throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT HOR.ENTRADA, HOR.SAIDA, HOR.DESCANSOSEM, HOR.DIASEM, HOR.VALENTRADA, HOR.VALSAIDA");
			sql.appendSql(" FROM TFPHOR HOR INNER JOIN TFPFHO FHO ON HOR.CODCARGAHOR=FHO.CODCARGAHOR");
			sql.appendSql(
					" WHERE FHO.CODEMP=:CODEMP AND FHO.CODFUNC=:CODFUNC AND FHO.DHALTER = (SELECT MAX(HO.DHALTER) FROM TFPFHO HO WHERE HO.CODEMP=:CODEMP AND HO.CODFUNC=:CODFUNC)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();

			// Shifts of a day keep the result-set order, which defineFaltaIntervalo reads as first
			// shift then second shift.
			Map<Integer, List<Turno>> cargaHoraria = new HashMap<>();

			while (res.next()) {
				int diaSem = res.getInt("DIASEM");
				Turno turno = new Turno();
				turno.ehDescanso = "S".equals(res.getString("DESCANSOSEM"));
				turno.validaEntrada = "S".equals(res.getString("VALENTRADA"));
				turno.validaSaida = "S".equals(res.getString("VALSAIDA"));
				if (res.getBigDecimal("ENTRADA") != null) {
					turno.entrada = FolhaTimeUtils.bigDecimalToTimestamp(res.getBigDecimal("ENTRADA"));
				}
				if (res.getBigDecimal("SAIDA") != null) {
					turno.saida = FolhaTimeUtils.bigDecimalToTimestamp(res.getBigDecimal("SAIDA"));
				}
				// A shift with both times gets its length formatted by converterMinutosEmHoras,
				// e.g. 08:00 to 12:00 gives 240 minutes; otherwise carga stays null.
				if (turno.entrada != null && turno.saida != null) {
					long diff = TimeUtils.getDifferenceInMinutes(turno.entrada, turno.saida);
					turno.carga = FolhaTimeUtils.converterMinutosEmHoras((int) diff);
				}
				if (!cargaHoraria.containsKey(diaSem)) {
					cargaHoraria.put(diaSem, new ArrayList<>());
				}
				cargaHoraria.get(diaSem).add(turno);
			}

			return cargaHoraria;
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
	 * Same latest-history join as getCargaHoraria, but returns only the schedule description.
	 */
	public String getDescCargaHoraria() throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CGH.DESCRCARGAHOR");
			sql.appendSql(" FROM TFPCGH CGH INNER JOIN TFPFHO FHO ON CGH.CODCARGAHOR=FHO.CODCARGAHOR");
			sql.appendSql(
					" WHERE FHO.CODEMP=:CODEMP AND FHO.CODFUNC=:CODFUNC AND FHO.DHALTER = (SELECT MAX(HO.DHALTER) FROM TFPFHO HO WHERE HO.CODEMP=:CODEMP AND HO.CODFUNC=:CODFUNC)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				return res.getString("DESCRCARGAHOR");
			}
			// An empty string, not null, signals that the employee has no schedule history.
			return "";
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
	 * Serializes employee data and both flags; the break flag is published under "semIntervalo".
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("codEmp", codEmp);
		json.addProperty("codFunc", codFunc);
		json.addProperty("codSind", codSind);
		json.addProperty("codDep", codDep);
		json.addProperty("nomefunc", nomefunc);
		json.addProperty("nomefantasia", nomefantasia);
		json.addProperty("sindicato", sindicato);
		json.addProperty("departamento", departamento);
		json.addProperty("cargo", cargo);
		json.addProperty("sexo", sexo);
		json.addProperty("batidasImpares", hasBatidasImpares);
		json.addProperty("semIntervalo", breakAlert);
		json.addProperty("batidas", batidas);
		return json;
	}

	/**
	 * Inner class, so instances belong to a PendenciaPonto; getCargaHoraria creates them.
	 */
	class Turno {
		public Timestamp entrada;
		public Timestamp saida;
		public boolean ehDescanso;
		public boolean validaEntrada;
		public boolean validaSaida;
		public String carga;

		/**
		 * Times are rendered as HH:mm and left null when absent.
		 */
		public JsonObject toJson() {
			JsonObject json = new JsonObject();
			json.addProperty("ENTRADATURNO", formataHHMM(entrada));
			json.addProperty("SAIDATURNO", formataHHMM(saida));
			json.addProperty("DESCANSOSEMANAL", ehDescanso);
			json.addProperty("VALIDAENTRADA", validaEntrada);
			json.addProperty("VALIDASAIDA", validaSaida);
			json.addProperty("TOTALCARGA", carga);
			return json;
		}
	}

	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat is shared; null input gives
	 * null.
	 */
	private static String formataHHMM(Object data) {
		SimpleDateFormat frmData = new SimpleDateFormat("HH:mm");
		return (data != null) ? frmData.format(data) : null;
	}

}
