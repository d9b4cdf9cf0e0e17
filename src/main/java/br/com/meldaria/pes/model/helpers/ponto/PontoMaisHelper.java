/*
 * Builds an employee's day-by-day time-clock statement for a date range as a JsonArray. The public
 * method reads either the closed-day table or the raw punch table for that employee. Each row
 * becomes a day object through diaPontoPendencias, then gets its minute totals as hour strings and
 * a rest-day flag from the workload schedule, and is stored in a map keyed by its midnight date.
 * fillEmptyPointsPendenciaPonto then walks every calendar day of the range, taking the stored day
 * or building a null-filled placeholder. The static qtdBatidas is read only by that fill step.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe responsável por gerenciar e manipular informações do extrato ponto do
 * funcionário.
 */
public class PontoMaisHelper {

	// Quantidade de batidas usada ao preencher os dias sem registro
	private static int qtdBatidas = 4;

	/**
	 * Returns one object per day from inicio up to but excluding fim, both given as dd/MM/yyyy.
	 * The query uses DTMOV<:DTFIM, and the fill step receives fim minus one day, so a fim seven
	 * days after inicio yields seven entries. Days with no row still appear, as placeholders. Any
	 * failure is printed and rethrown after the result set and statement are released.
	 */
	public static JsonArray getExtratoPorFuncionarioPendenciaPonto(BigDecimal codEmp, BigDecimal codFunc, String inicio, String fim, JdbcWrapper jdbc) throws Exception {
		
		JsonArray extrato = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		Map<Timestamp, JsonObject> mapaPontos = new HashMap<Timestamp, JsonObject>();
		SimpleDateFormat sdfHmm = new SimpleDateFormat("H:mm");
		
		try {
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

			// Both helper calls run before ponFechamento and the query, so whatever they do for
			// this employee happens before any row is read.
			helper.criaTFPRPO(codEmp, codFunc);
			helper.criaPONFECHAMENTO(codEmp, codFunc);

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String query = "";
			// The flag picks the source. Closed days hold their punches as JSON text in BATIDAS,
			// while open days hold them in numbered ENTRADA/SAIDA columns. The closed query
			// aliases ATRASO and FALTA to ATRASOS and FALTAS so the column reads below work for
			// both.
			boolean fechamento = PontoUtils.ponFechamento(jdbc, codEmp, codFunc, inicio, fim);

			if (fechamento) {
				query = 
						"SELECT DTMOV, BATIDAS, PREVISTO, NORMAL, ATRASO AS ATRASOS, FALTA AS FALTAS, EXTRA, EXCEDENTE, "
								+ "DOMFER, NOTURNA, EXTRANOT, EXCEDENTENOT, DOMFERNOT, ATESTADO, LICENCA, COMPENSACAO, "
								+ "FERIAS, FERIADO, AFASTAMENTO, BONIFICADO, SOBREAVISO, TEMSOBREAVISO, SATRABALHADO, TRABALHADO "
								+ "FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DTINICIO AND DTMOV<:DTFIM "
								+ "ORDER BY DTMOV";
			} else {
				query = 
						"SELECT DTMOV, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, "
						+ "ENTRADA5, SAIDA5, ENTRADA6, SAIDA6,  ENTRADA7, SAIDA7, ENTRADA8, SAIDA8, "
						+ "PREVISTO, NORMAL, ATRASOS, FALTAS, EXTRA, EXCEDENTE, DOMFER, NOTURNA, EXTRANOT, "
						+ "EXCEDENTENOT, DOMFERNOT, ATESTADO, LICENCA, COMPENSACAO, FERIAS, SOBREAVISO, TEMSOBREAVISO, "
						+ "FERIADO, AFASTAMENTO, BONIFICADO, TRABALHADO FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DTINICIO AND DTMOV<:DTFIM "
						+ "ORDER BY DTMOV";
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// Both bounds are reset to midnight, so the range starts at the beginning of inicio's
			// day and stops before fim's day begins.
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(inicio)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(fim)));

			rs = sql.executeQuery();

			JsonObject obj = null;
			// This local value of 8 shadows the static field and matches the eight ENTRADA/SAIDA
			// column pairs. It drives the column loop and is sent to PontoUtils.diaPonto as
			// QTDBATIDAS.
			int qtdBatidas = 8;

			// The rule set is read once per call, and the same object is attached as TOLERANCIA to
			// every day's input.
			JsonObject tolerancia = FolhaUtils.getRegrasPonto(jdbc, codEmp, codFunc);
			
			while (rs.next()) {

				JsonObject diaPonto = null;

				if (fechamento) {
					// In closed mode the punches come ready-made from the stored JSON text. A null
					// result is replaced with an empty object below, so the day is still produced.
					obj = JsonUtils.convertStringToJsonObject(rs.getString("BATIDAS"));
				} else {
					obj = new JsonObject();

					for (int i = 1; i <= qtdBatidas; i++) {
						// A slot is added only when its column has a value, so days with fewer
						// punches simply lack the higher keys. The stored number is turned into a
						// timestamp on the DTMOV day and formatted as H:mm, which has no leading
						// zero, giving text like 8:05.
						if(rs.getString("ENTRADA" + String.valueOf(i)) != null && rs.getString("ENTRADA" + String.valueOf(i)) != "") {
							obj.addProperty("ENTRADA" + String.valueOf(i), 
								sdfHmm.format(FolhaTimeUtils.getTimestamp(rs.getBigDecimal("ENTRADA" + String.valueOf(i)), rs.getTimestamp("DTMOV"))));							
						}
						if(rs.getString("SAIDA" + String.valueOf(i)) != null && rs.getString("SAIDA" + String.valueOf(i)) != "") {
							obj.addProperty("SAIDA" + String.valueOf(i), 
								sdfHmm.format(FolhaTimeUtils.getTimestamp(rs.getBigDecimal("SAIDA" + String.valueOf(i)), rs.getTimestamp("DTMOV"))));
						}
					}
				}

				// A null ATESTADO column becomes zero before it is passed to diaPonto as
				// atestadoDia.
				BigDecimal atestadoDia = (rs.getBigDecimal("ATESTADO") != null) ? rs.getBigDecimal("ATESTADO") : BigDecimal.ZERO;

				if (obj == null)
					obj = new JsonObject();

				if (obj != null) {
					obj.addProperty("CODEMP", codEmp);
					obj.addProperty("CODFUNC", codFunc);
					// The date text must stay in dd/MM/yyyy, because it is parsed back with the
					// same formatter to build the map key later in this loop.
					obj.addProperty("data", sdf.format(rs.getTimestamp("DTMOV")));
					obj.addProperty("QTDBATIDAS", qtdBatidas);
					obj.add("TOLERANCIA", tolerancia);
					obj.addProperty("atestadoDia", atestadoDia);
					// The input object carries the punches plus context keys. diaPontoPendencias
					// strips those keys from the returned day again.
					diaPonto = diaPontoPendencias(jdbc, obj);
				}

		/*
		 * Conversao para horas dos campos que já vem em minutos
		 */
		String previstoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("PREVISTO"));
		// rs.getInt returns 0 for a SQL NULL, so a missing total converts the same way as a zero
		// total.
		String normalString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("NORMAL"));
		String atrasosString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("ATRASOS"));
		String faltasString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("FALTAS"));
		String extraString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("EXTRA"));
		String excedenteString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("EXCEDENTE"));
		String dsrFerString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("DOMFER"));
		String noturnaString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("NOTURNA"));
		String extraNotString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("EXTRANOT"));
		String excedenteNotString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("EXCEDENTENOT"));
		String dsrFerNotString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("DOMFERNOT"));
		String atestadoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("ATESTADO"));
		String licencaString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("LICENCA"));
		String compensacaoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("COMPENSACAO"));
		String feriasString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("FERIAS"));
		String feriadoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("FERIADO"));
		String afastamentoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("AFASTAMENTO"));
		String bonificadoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("BONIFICADO"));
		String trabalhadoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("TRABALHADO"));
		String sobreavisoString = FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("SOBREAVISO"));
		// SATRABALHADO exists only in the closed query, so open days get an empty string here
		// instead of a converted value.
		String saTrabalhadoString = (fechamento) ? FolhaTimeUtils.converterMinutosEmHoras(rs.getInt("SATRABALHADO")) : "";

			// A total whose converted text is 0:00 is stored as JSON null. The empty SAtrabalhado
			// string of open days does not match 0:00, so it stays an empty string rather than
			// null.
			diaPonto.addProperty("previsto", 		previstoString.equals("0:00") 	? null : previstoString);
			diaPonto.addProperty("normal", 			normalString.equals("0:00") 	? null : normalString);
			diaPonto.addProperty("atraso", 			atrasosString.equals("0:00") 	? null : atrasosString);
			diaPonto.addProperty("faltas", 			faltasString.equals("0:00") 	? null : faltasString);
			diaPonto.addProperty("extra", 			extraString.equals("0:00") 		? null : extraString);
			diaPonto.addProperty("excedente", 		excedenteString.equals("0:00") 	? null : excedenteString);
			diaPonto.addProperty("dsrFer", 			dsrFerString.equals("0:00") 	? null : dsrFerString);
			diaPonto.addProperty("noturna", 		noturnaString.equals("0:00") 	? null : noturnaString);
			diaPonto.addProperty("extraNot", 		extraNotString.equals("0:00") 	? null : extraNotString);
			diaPonto.addProperty("excedenteNot", 	excedenteNotString.equals("0:00") ? null : excedenteNotString);
			diaPonto.addProperty("dsrFerNot", 		dsrFerNotString.equals("0:00") 	? null : dsrFerNotString);
			diaPonto.addProperty("atestado",		atestadoString.equals("0:00") 	? null : atestadoString);
			diaPonto.addProperty("licenca",			licencaString.equals("0:00") 	? null : licencaString);
			diaPonto.addProperty("compensacao",		compensacaoString.equals("0:00") ? null : compensacaoString);
			diaPonto.addProperty("ferias",			feriasString.equals("0:00") 	? null : feriasString);
			diaPonto.addProperty("feriado", 		feriadoString.equals("0:00") 	? null : feriadoString);
			diaPonto.addProperty("afastamento",		afastamentoString.equals("0:00") ? null : afastamentoString);
			diaPonto.addProperty("bonificado",		bonificadoString.equals("0:00") ? null : bonificadoString);
			diaPonto.addProperty("trabalhado",		trabalhadoString.equals("0:00") ? null : trabalhadoString);
			diaPonto.addProperty("horasSA", 		sobreavisoString.equals("0:00") ? null : sobreavisoString);
			diaPonto.addProperty("SAtrabalhado",	saTrabalhadoString.equals("0:00") ? null : saTrabalhadoString);

				// The workload code is looked up for this exact date. When none exists, the
				// recorded day simply gets no descansoSem key, whereas the placeholder path throws
				// in that case.
				BigDecimal codCargaHor = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, rs.getTimestamp("DTMOV"));

				// Encontrar dias de descanso no mapa de cargas historica realizando uma busca
				// dia a dia
				if (codCargaHor != null) {
					JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCargaHor);
					int qtdTurnos = JsonUtils.getInt(cgh, "QTDTURNO");

					// For scaled workloads the scale position of the date is stored, and position
					// 0 marks a rest day. Other workloads look up the weekday's schedule, and a
					// missing schedule counts as a working day.
					if ("S".equals(JsonUtils.getString(cgh, "ESCALONAR"))) {
						int dia = CargaHorariaUtils.getDiaEscala(jdbc, codEmp, codFunc, rs.getTimestamp("DTMOV"), cgh);
						diaPonto.addProperty("seqPreMarkEscala", dia);
						diaPonto.addProperty("descansoSem", (dia == 0));

					} else {
						int dia = TimeUtils.dayOfWeek(rs.getTimestamp("DTMOV"));
						JsonObject hor = CargaHorariaUtils.getHorario(jdbc, codCargaHor, dia, qtdTurnos);

						boolean descanso = false;
						if (hor != null) {
							descanso = JsonUtils.getBoolean(hor, "DESCANSOSEMANAL");
						}
						diaPonto.addProperty("descansoSem", descanso);
					}
				}

				// Indexa o dia pela data para montar o extrato em ordem
				mapaPontos.put(new Timestamp(sdf.parse(JsonUtils.getString(diaPonto, "data")).getTime()), diaPonto);
			}

			// fim is moved back one day, because the fill loop includes its end date while the
			// query excluded fim. inicio is passed unchanged and must therefore already be in
			// dd/MM/yyyy.
			extrato = fillEmptyPointsPendenciaPonto(mapaPontos, inicio, sdf.format(TimeUtils.dataAddDay(new Timestamp(sdf.parse(fim).getTime()), -1)), jdbc, codEmp, codFunc);
			mapaPontos = null;
		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged, so callers receive the
			// original error. The finally block still closes the resources.
			e.printStackTrace();
			throw e;
		} finally {
			mapaPontos = null;

			// Closing the result set has its own try, so a failure there is only printed and does
			// not stop the statement from being released.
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

		return extrato;
	}
	
	/**
	 * Responsável por completar o vetor para uma data preenchendo os valores nulos.
	 * 
	 * @param mapa Vetor indexado pela data, contendo o objeto com as informações do ponto.
	 * @param inicio Data inicial.
	 * @param fim Data final.
	 * @param jdbc Conexão com a base.
	 * @param codEmp Código da empresa.
	 * @param codFunc Código do funcionário.
	 * @return JsonArray Vetor com as informações do ponto.
	 * @throws Exception
	 */
	private static JsonArray fillEmptyPointsPendenciaPonto(Map<Timestamp, JsonObject> mapa, String inicio, String fim, JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc)
			throws Exception {

		JsonArray extrato = new JsonArray();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			Date start = sdf.parse(inicio);

			GregorianCalendar calStart = new GregorianCalendar();
			calStart.setTime(start);

			Date end = sdf.parse(fim);
			GregorianCalendar calEnd = new GregorianCalendar();
			calEnd.setTime(end);

			// The loop is inclusive at both ends. Inputs inicio = day 1 and fim = day 7 produce
			// seven iterations.
			while (calStart.compareTo(calEnd) <= 0) {
				Timestamp key = new Timestamp(calStart.getTimeInMillis());

				// Lookup depends on Timestamp equality down to the millisecond. It matches only
				// because both the map keys and the loop dates come from parsing dd/MM/yyyy text,
				// which gives local midnight.
				if (mapa.containsKey(key)) {
					extrato.add(mapa.get(key));
				} else {
					String nula = null;

					String data = sdf.format(key);

					JsonObject diaPonto = new JsonObject();

					diaPonto.addProperty("data", data);

					// Placeholders use lowercase entrada/saida keys and the static count of 4.
					// Recorded days from the raw table use uppercase keys for up to 8 pairs.
					for (int i = 1; i <= qtdBatidas; i++) {
						diaPonto.addProperty("entrada" + String.valueOf(i), nula);
						diaPonto.addProperty("saida" + String.valueOf(i), nula);
					}

					// A placeholder holds fewer keys than a recorded day. For example, atraso,
					// extraNot, horasSA and SAtrabalhado are not set here.
					diaPonto.addProperty("atrasou", false);

					diaPonto.addProperty("previsto", nula);
					diaPonto.addProperty("normal", nula);
					diaPonto.addProperty("faltas", nula);
					diaPonto.addProperty("extra", nula);
					diaPonto.addProperty("excedente", nula);
					diaPonto.addProperty("dsrFer", nula);
					diaPonto.addProperty("noturna", nula);
					diaPonto.addProperty("excedenteNot", nula);
					diaPonto.addProperty("dsrFerNot", nula);
					diaPonto.addProperty("atestado", nula);
					diaPonto.addProperty("licenca", nula);
					diaPonto.addProperty("compensacao", nula);
					diaPonto.addProperty("ferias", nula);
					diaPonto.addProperty("feriado", nula);
					diaPonto.addProperty("afastamento", nula);
					diaPonto.addProperty("bonificado", nula);
					diaPonto.addProperty("trabalhado", nula);

					// verificar se é dia de descanso
					BigDecimal codCargaHor = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, key);

					// A missing workload on any empty day aborts the whole statement with the
					// registered error PES_E00633, rather than skipping that day.
					if (codCargaHor == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00633", new Exception(
								"Carga Horária não cadastrada para o funcionário. Verifique em: #Configuração Funcionários# > #Carga Horária Histórica#"));
					}

					JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCargaHor);

					// A workload code without detail data fails the same way, under PES_E00634.
					if (cgh == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00634", new Exception(
								"Erro ao carregar informações de #Carga Horária#. Verifique o cadastro: #" + codCargaHor + "# em: #Carga Horária#"));
					}
					int qtdTurnos = JsonUtils.getInt(cgh, "QTDTURNO");

					// Rest-day detection follows the same two paths as for recorded days: scale
					// position 0 in scaled workloads, or the weekday schedule's DESCANSOSEMANAL
					// flag otherwise.
					if ("S".equals(JsonUtils.getString(cgh, "ESCALONAR"))) {
						int dia = CargaHorariaUtils.getDiaEscala(jdbc, codEmp, codFunc, key, cgh);
						diaPonto.addProperty("seqPreMarkEscala", dia);
						diaPonto.addProperty("descansoSem", (dia == 0));

					} else {
						int dia = TimeUtils.dayOfWeek(key);
						JsonObject hor = CargaHorariaUtils.getHorario(jdbc, codCargaHor, dia, qtdTurnos);
						boolean descanso = false;
						if (hor != null) {
							descanso = JsonUtils.getBoolean(hor, "DESCANSOSEMANAL");
						}
						diaPonto.addProperty("descansoSem", descanso);
					}

					extrato.add(diaPonto);
				}

				// Advancing the calendar by one DATE unit keeps the day at local midnight, so the
				// next key can still match the map.
				calStart.add(Calendar.DATE, 1);
			}
		} catch (Exception e) {
			// The exception is rethrown as is, so the caller's handler prints it and passes it on.
			throw e;
		}

		return extrato;
	}
	
	/**
	 * Gerencia as informações do dia do extrato ponto do funcionário.
	 * 
	 * @param jdbc Conexão com a base.
	 * @param obj JsonObject responsável por armazenar as informações do JsonObject.
	 * @return JsonObject Objeto contendo informações do dia do ponto.
	 * @throws Exception
	 */
	private static JsonObject diaPontoPendencias(JdbcWrapper jdbc, JsonObject obj) throws Exception {
		JsonObject result = null;
		
		// PontoUtils.diaPonto computes the day from the punches and context in obj. The removals
		// below rely on it keeping those input keys in its result.
		result = PontoUtils.diaPonto(jdbc, obj);
		
		// These keys were only input for the calculation: the tolerance rules, company, employee
		// and punch count.
		result.remove("TOLERANCIA");
		result.remove("CODEMP");
		result.remove("CODFUNC");
		result.remove("QTDBATIDAS");
		
		// The per-day calculation fields are removed as well, so the statement carries only the
		// totals that the caller adds from the table columns.
		result.remove("extraDia");
		result.remove("excedentesDia");
		result.remove("normaisDia");
		result.remove("cargarHorariaDia");
		result.remove("saldoMinutosDia");
		
		return result;
	}
}
