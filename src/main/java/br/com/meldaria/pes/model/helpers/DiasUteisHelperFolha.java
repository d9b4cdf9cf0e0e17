/*
 * Counts the days an employee is entitled to a benefit in the period that follows a reference
 * date. diasTrabProximaReferencia first resolves the period. It comes from the stored benefit
 * calculation row or from fallbacks, and it can start at the admission date. It then builds a
 * day-to-worked map from the work schedule, sets to false the days covered by occurrences and,
 * depending on schedule flags, holidays, and counts what stays true. Schedule maps are keyed by
 * weekday or, for rotating schedules, by day of month; the final map is always keyed by day of
 * month. Only getDatasRef uses the jdbc field; getBenefitData and getdtAdmissao receive the
 * wrapper opened in diasTrabProximaReferencia.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds one JdbcWrapper supplied by the caller and no other state between calls.
 */
public class DiasUteisHelperFolha {

	private JdbcWrapper jdbc;

	public DiasUteisHelperFolha(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Returns how many days of the resolved period remain true. The schedule fills mapaMes first,
	 * then occurrences and holidays only ever write false, so a day set false once stays false.
	 * Opens its own JdbcWrapper, which shadows the field, and closes it in finally; codCbe comes
	 * from ContextoFolha.
	 */
	public int diasTrabProximaReferencia(int intCodEmp, int intCodFunc, Timestamp dataRef,int intCodBen) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		ContextoFolha ctx = ContextoFolha.get();
		int qtdDiasTrab = 0;
		String tipoBeneficio = null;
		BigDecimal codEmp = new BigDecimal(intCodEmp);
		BigDecimal codFunc = new BigDecimal(intCodFunc);
		BigDecimal codBen = new BigDecimal(intCodBen);
		BigDecimal codCbe = new BigDecimal(ctx.getCurrentCodCbe());
		BigDecimal codCargaHor = BigDecimal.ZERO;
		boolean desconsideraHCMenorSeisHs = false;
		// Defaults to true, so holidays are still set false when the schedule query returns no
		// row.
		boolean isMarcarDiasFeriado = true;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = BibliotecaFolha.buildSQL("sql/queCargaHorariaFunc.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				codCargaHor = rs.getBigDecimal("CODCARGAHOR");
				if(rs.getInt("TPJORNADA") == 2) System.out.println("");
				if (rs.getInt("TPJORNADA") != 2) { //Caso n?o seja Hora/dia
					// Holidays are set false only when COMPRAVAVTFERIADO is exactly "N"; any other
					// value, including null, leaves them as the schedule set them.
					isMarcarDiasFeriado =  "N".equals(rs.getString("COMPRAVAVTFERIADO")) ? true : false;
				}else {
					// For TPJORNADA 2 holidays are never set false.
					isMarcarDiasFeriado = false;
				}
			}

			Map<BigDecimal, Boolean> mapaMes = new HashMap<BigDecimal, Boolean>();
			// dataRef advanced by TimeUtils.dataAdd with field code 2; the admission date becomes
			// the period start only when its month start equals this value.
			Timestamp datRefMaisUm = TimeUtils.dataAdd(dataRef, 1, 2);

			Map<String, Timestamp> diasIniFimRef = getDatasRef(intCodBen, codCbe, dataRef, getdtAdmissao(jdbc, codEmp, codFunc, datRefMaisUm));
			Timestamp dtIni = diasIniFimRef.get("dtIni");
			Timestamp dtFim = diasIniFimRef.get("dtFim");

			Map<BigDecimal, Boolean> mapaSemana = new HashMap<BigDecimal, Boolean>();

			Map<String, Object> beneficio = getBenefitData(jdbc, codBen);
			// Precondition: the benefit row must exist. With none the map is empty, this cast
			// yields null and unboxing it to boolean throws NullPointerException.
			desconsideraHCMenorSeisHs = (Boolean) beneficio.get("DESCHRCARGA"); 
			tipoBeneficio = (String) beneficio.get("TIPOBENEFICIO");
						
			mapaSemana.putAll( gerarCargaHorariaSemanal(codEmp, codFunc, dtIni, dtFim, desconsideraHCMenorSeisHs, tipoBeneficio) );

			// Inclusive on both ends, e.g. a period from the 1st to the 30th gives 30 iterations.
			// Keys are day numbers only, so a later date with the same day number replaces the
			// earlier one's value.
			for (Timestamp data = dtIni; data.before(dtFim) || data.equals(dtFim); data = TimeUtils.dataAddDay(data, 1) ) {
				int diaSemana = FolhaDateUtils.getDayOfWeek(data);
				int diaMes = TimeUtils.getDayOfMonth(data);

				// Com 7 entradas o mapa e indexado pelo dia da semana; caso contrario (escala), pelo dia do mes
				Boolean diaTrabalhado;
				// The size stays 7 while every key the schedule produces lies in 1..7; a rotating
				// pattern that reaches day 8 or later adds keys and switches the lookup to day of
				// month.
				if (mapaSemana.size() == 7) {
					diaTrabalhado = Boolean.TRUE.equals(mapaSemana.get(new BigDecimal(diaSemana)));
				} else {
					// Boolean.TRUE.equals makes a day absent from the schedule map count as not
					// worked.
					diaTrabalhado = Boolean.TRUE.equals(mapaSemana.get(new BigDecimal(diaMes)));
				}
				mapaMes.put(new BigDecimal(diaMes), diaTrabalhado);
			}
			
		    // Occurrences and holidays both only store false, so running them in either order
		    // gives the same count.
		    marcarDiasFeriasAfastamento(codEmp, codFunc, dtIni, dtFim, mapaMes, codBen);
		    
		    if(isMarcarDiasFeriado) {
		    		marcarDiasFeriados(codEmp, codFunc, dtIni, dtFim, mapaMes);
		    }
		
			
			// Unboxing is safe here because every put above stores a non-null Boolean.
			for (Map.Entry<BigDecimal, Boolean> pair : mapaMes.entrySet()) {
				if (pair.getValue()) {
					qtdDiasTrab++;
				}
			}
			
			return qtdDiasTrab;

		} finally {
			// Closes the wrapper opened above together with the schedule statement and result set.
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}

	

	/**
	 * Reads DESCHRCARGA as a boolean, true only for "S", plus the TFPTBE type code of the benefit.
	 * When CODBEN has no row the map is returned empty. Releases its statement but leaves the
	 * caller's wrapper open.
	 */
	private Map<String, Object> getBenefitData(JdbcWrapper jdbc, BigDecimal codBen) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		Map<String, Object> result = new HashMap<>();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql(" BEN.DESCHRCARGA ");
			sql.appendSql(" ,(SELECT TIPO FROM TFPTBE TBE WHERE TBE.CODTBE = BEN.CODTBE) AS TIPOBENEFICIO ");
			sql.appendSql(	" FROM TFPBEN BEN WHERE BEN.CODBEN =:CODBEN ");
			sql.setNamedParameter("CODBEN", codBen);
			rs = sql.executeQuery();
			if (rs.next()) {
				String val = rs.getString("DESCHRCARGA");
				result.put("DESCHRCARGA", "S".equals(val));
				result.put("TIPOBENEFICIO", rs.getString("TIPOBENEFICIO"));
 			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	/**
	 * Retorna a data de admiss?o do funcion?rio somente caso ele tenha sido
	 * admitido no m?s posterior ? refer?ncia (m?s do benef?cio), desconsiderando
	 * qualquer m?s posterior
	 */
	private Timestamp getdtAdmissao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref)
			throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp result = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				// Returns DTADM only when its month start equals ref exactly; any other admission
				// yields null, and getDatasRef keeps its computed start.
				if (TimeUtils.getMonthStart(rs.getTimestamp(1)).equals(ref)) {
					result = rs.getTimestamp(1);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			NativeSql.releaseResources(sql);
			sql = null;

			// rs is still null if the query threw; the resulting NullPointerException is caught
			// here, so the original exception is the one that propagates.
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}

		}
		return result;
	}

	/**
	 * Resolves dtIni and dtFim from the TFPCBE row for this benefit, reference and codCbe, filling
	 * a missing bound from the other. A non-null admission date replaces only the start.
	 */
	private Map<String, Timestamp> getDatasRef(int intCodBen, BigDecimal codCbe, Timestamp dataRef, Timestamp admissao)
			throws Exception {
		Map<String, Timestamp> diasRef = new HashMap<>();

		String query = "SELECT DTINIAPUBEN, DTFIMAPUBEN FROM TFPCBE WHERE CODBEN = :CODBEN AND REFERENCIA = :REFERENCIA AND CODCBE = :CODCBE";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODBEN", intCodBen);
			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("CODCBE", codCbe);
		
			rs = sql.executeQuery();
			Timestamp dtIni;
			Timestamp dtFim;
			if (rs.next()) {
				dtIni = rs.getTimestamp("DTINIAPUBEN");
				dtFim = rs.getTimestamp("DTFIMAPUBEN");

				// Neither bound stored: the start is dataRef advanced one dataAdd step, and the
				// end is dataRef advanced two steps less one day, so the range covers exactly one
				// step.
				if (dtIni == null && dtFim == null) {
					dtIni = TimeUtils.dataAdd(dataRef, 1, 2);
					dtFim = TimeUtils.dataAdd(dataRef, 2, 2);
					dtFim = TimeUtils.dataAddDay(dtFim, -1);
				} else {
					if (dtFim == null) {
						// Only the start stored: the end is the start advanced one step less one
						// day, giving a period of one full step beginning at dtIni.
						dtFim = TimeUtils.dataAdd(dtIni, 1, 2);
						dtFim = TimeUtils.dataAddDay(dtFim, -1);
					} else if (dtIni == null) {
						// Only the end stored: the start is the end moved back one step plus one
						// day, mirroring the case above.
						dtIni = TimeUtils.dataAdd(dtFim, -1, 2);
						dtIni = TimeUtils.dataAddDay(dtIni, 1);
					}
				}
			} else {
				// No TFPCBE row: the start is computed as in the both-null case, and the end comes
				// from TimeUtils.getMonthEnd of that start.
				dtIni = TimeUtils.dataAdd(dataRef, 1, 2);
				dtFim = TimeUtils.getMonthEnd(dtIni);
			}

			if (admissao != null) {
				diasRef.put("dtIni", admissao);
			} else {
				diasRef.put("dtIni", dtIni);
			}
			diasRef.put("dtFim", dtFim);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return diasRef;
	}

	/**
	 * Builds the schedule map. It starts with keys 1..7 all true, so with no schedule detail rows
	 * every weekday counts as worked. Each detail row either drives a rotating pattern over the
	 * period keyed by day of month, or sets one entry keyed by DIASEM. Opens and closes its own
	 * JdbcWrapper.
	 */
	private Map<BigDecimal, Boolean> gerarCargaHorariaSemanal(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni,
			Timestamp dtFim, Boolean desconsideraHCMenorSeisHs, String tipoBeneficio) throws Exception {
		Map<BigDecimal, Boolean> mapCH = new HashMap<BigDecimal, Boolean>();
		for (int i = 1; i <= 7; i++) {
			mapCH.put(new BigDecimal(i), Boolean.TRUE);
		}
		ResultSet rsCargaHor = null;
		ResultSet rsMapa = null;

		BigDecimal codCargaHor = new BigDecimal(0);
		BigDecimal diasTrab = new BigDecimal(0);
		BigDecimal diasFolga = new BigDecimal(0);

		JdbcWrapper jdbc = null;
		NativeSql nsql = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nsql = BibliotecaFolha.buildSQL("sql/queCargaHorariaFunc.sql");
			nsql.setNamedParameter("CODEMP", codEmp);
			nsql.setNamedParameter("CODFUNC", codFunc);
			rsCargaHor = nsql.executeQuery();
			if (rsCargaHor.next()) {
				codCargaHor = rsCargaHor.getBigDecimal("CODCARGAHOR");
				diasTrab = rsCargaHor.getBigDecimal("DIASTRAB");
				diasFolga = rsCargaHor.getBigDecimal("DIASFOLGA");
			}

			// The first statement is released before nsql is reassigned, since the finally block
			// only releases the statement nsql holds last.
			NativeSql.releaseResources(nsql);

			nsql = BibliotecaFolha.buildSQL("sql/queCargaHorariaDetalhes.sql");
			nsql.setNamedParameter("CODCARGAHOR", codCargaHor);

			rsMapa = nsql.executeQuery();
			while (rsMapa.next()) {
				// The rotating pattern applies only when ESCALONAR is "S", ESPECIAL is "SIM",
				// DESCANSOSEM is "N" and ENTRADA1 is not negative (null counts as zero). A null
				// ESCALONAR, ESPECIAL or DESCANSOSEM throws NullPointerException here.
				if (rsMapa.getString("ESCALONAR").equals("S") && (BigDecimalUtil.getValueOrZero(rsMapa.getBigDecimal("ENTRADA1"))).compareTo(BigDecimal.ZERO) >= 0 && rsMapa.getString("ESPECIAL").equals("SIM") && rsMapa.getString("DESCANSOSEM").equals("N")) {

					// dtIni is this method's own reference, so advancing it leaves the caller's
					// start unchanged. Example: DIASTRAB 2 and DIASFOLGA 1 from the 1st mark 1 and
					// 2 true, 3 false, then 4 and 5 true. Once dtIni passes dtFim, later matching
					// rows skip this loop.
					while (dtIni.compareTo(dtFim) <= 0) {
						for (int j = 0; j < diasTrab.intValue(); j++) {
							mapCH.put(BigDecimal.valueOf(TimeUtils.getDayOfMonth(dtIni)), Boolean.TRUE);
							dtIni = TimeUtils.dataAddDay(dtIni, 1);
						}
						
						for (int j = 0; j < diasFolga.intValue(); j++) {
							if (dtIni.compareTo(dtFim) <= 0) {
								mapCH.put(BigDecimal.valueOf(TimeUtils.getDayOfMonth(dtIni)), Boolean.FALSE);								
								dtIni = TimeUtils.dataAddDay(dtIni, 1);
							}
						}
					}	// while
				} // if
				else {
					
					Boolean diaTrabalhadoNormal = false;
					// A weekly rest day (DESCANSOSEM "S") or a negative ENTRADA1 marks the weekday
					// as not worked.
					if (
							"S".equals(rsMapa.getString("DESCANSOSEM"))
							|| (BigDecimalUtil.getValueOrZero(rsMapa.getBigDecimal("ENTRADA1"))).compareTo(BigDecimal.ZERO) < 0) {
						diaTrabalhadoNormal = false;
					} else {
						// For benefit types "0" or "1" with DESCHRCARGA set, a day whose summed
						// periods fall below 600 is not counted. 600 means 6:00 in the HHMM form
						// that getQtdHorasNoPeriodo returns.
						if(ehVRouVA(tipoBeneficio) && desconsideraHCMenorSeisHs && horasPeriodoMenorValor(BigDecimal.valueOf(600),rsMapa.getBigDecimal("ENTRADA1"), rsMapa.getBigDecimal("SAIDA1"), rsMapa.getBigDecimal("ENTRADA2"), rsMapa.getBigDecimal("SAIDA2"),
								rsMapa.getBigDecimal("ENTRADA3"), rsMapa.getBigDecimal("SAIDA3"),rsMapa.getBigDecimal("ENTRADA4"), rsMapa.getBigDecimal("SAIDA4")) ) {
								//QDE de horas menor que 6:00
							diaTrabalhadoNormal = false; 
						}
						else {
							diaTrabalhadoNormal = true;
						}
							
						
					}

					// Each row overwrites the default true for its DIASEM key; weekdays without a
					// row stay true.
					mapCH.put(rsMapa.getBigDecimal("DIASEM"), diaTrabalhadoNormal);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsCargaHor);
			JdbcUtils.closeResultSet(rsMapa);
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbc);
		}
		return mapCH;
	}

	/**
	 * Verifica se a quantidade total de horas trabalhadas em um dia 
	 * ? menor que o valor passado como parametro
	 * @return  true caso seja menor e false se for igual ou maior.
	 * */
	private static Boolean horasPeriodoMenorValor(BigDecimal valorComparar, BigDecimal in1, BigDecimal out1, BigDecimal in2, BigDecimal out2,
			BigDecimal in3, BigDecimal out3, BigDecimal in4, BigDecimal out4) throws Exception {
		// The total is a plain sum of HHMM values, e.g. 0800–1200 plus 1300–1700 gives 400 + 400 =
		// 800, which is not below 600, so the result is false.
		BigDecimal total = BigDecimal.ZERO;
		// Calcula o saldo do periodo de acordo com os horarios de entrada e saida
		BigDecimal totalInOut1 = getQtdHorasNoPeriodo(BigDecimalUtil.getValueOrZero(in1),
				BigDecimalUtil.getValueOrZero(out1));
		BigDecimal totalInOut2 = getQtdHorasNoPeriodo(BigDecimalUtil.getValueOrZero(in2),
				BigDecimalUtil.getValueOrZero(out2));
		BigDecimal totalInOut3 = getQtdHorasNoPeriodo(BigDecimalUtil.getValueOrZero(in3),
				BigDecimalUtil.getValueOrZero(out3));
		BigDecimal totalInOut4 = getQtdHorasNoPeriodo(BigDecimalUtil.getValueOrZero(in4),
				BigDecimalUtil.getValueOrZero(out4));

		// Calcula o total de horas normais do dia
		total = total.add(totalInOut1);
		total = total.add(totalInOut2);
		total = total.add(totalInOut3);
		total = total.add(totalInOut4);
		if (total.compareTo(valorComparar) < 0) {
			return true;// Retorna true caso a quantidade de horas trabalhadas seja menor que o valor atribuido ao parametro.
		}
		return false;
	}

	/**
	 * True only for the type codes "0" and "1"; null or any other code gives false.
	 */
	private static Boolean ehVRouVA(String tipoBeneficio) {		
		return tipoBeneficio != null 
			&& ("0".equals(tipoBeneficio) || "1".equals(tipoBeneficio) );
	}

	/**
	 * Turns two HHMM times into their span, also as an HHMM number. When both times are zero the
	 * period counts as empty and zero is returned.
	 */
	private static BigDecimal getQtdHorasNoPeriodo(BigDecimal entrada, BigDecimal saida) throws Exception {
		try {
			if (!(BigDecimal.ZERO.compareTo(saida) == 0 && BigDecimal.ZERO.compareTo(entrada) == 0)) {
				BigDecimal horasMin;
				int addDia = 0;
				// An exit earlier than the entry means the period crosses midnight, so the exit is
				// moved one day ahead. Example: 2200 to 0600 spans 8 hours and returns 800.
				if (entrada.compareTo(saida) > 0) {
					addDia = 1;
				}
				// convertendo as horas de entrada e sa?da para horas e minutos
				BigDecimal hEnt = entrada.divide(BigDecimalUtil.CEM_VALUE);
				DecimalFormat decimalFormatter = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
				// The split on "," relies on the comma set on the formatter.
				String horaEnt = decimalFormatter.format(hEnt).substring(0,
						decimalFormatter.format(hEnt).indexOf(","));
				String minEnt = decimalFormatter.format(hEnt)
						.substring(decimalFormatter.format(hEnt).toString().indexOf(",") + 1);
				BigDecimal hSai = saida.divide(BigDecimalUtil.CEM_VALUE);
				String horaSai = decimalFormatter.format(hSai).substring(0,
						decimalFormatter.format(hSai).indexOf(","));
				String minSai = decimalFormatter.format(hSai)
						.substring(decimalFormatter.format(hSai).toString().indexOf(",") + 1);

				// Convertendo Entrada em um objeto de Calendar
				String dataIni = "01/01/1900" + " " + horaEnt + ":" + minEnt + ":" + "00";
				Timestamp tIni = TimeUtils.buildTimestamp(dataIni);
				Calendar calEnt = Calendar.getInstance();
				calEnt.setTimeInMillis(tIni.getTime());

				// Convertendo Saida em um objeto de Calendar
				String dataFin = "01/01/1900" + " " + horaSai + ":" + minSai + ":" + "00";
				Timestamp tFin = TimeUtils.buildTimestamp(dataFin);
				Calendar calSai = Calendar.getInstance();
				calSai.setTimeInMillis(tFin.getTime());
				calSai.add(Calendar.DAY_OF_MONTH, addDia);

				// Pegando a diferen?a entra as horas e minutos da hora de entrada
				// e saida
				Date dataEnt = calEnt.getTime();
				Date dataSai = calSai.getTime();
				// Example: 0830 to 1715 is 8 h 45 min, which becomes "08" + "45" and parses to
				// 845.
				int tempoRestante = (int) (dataSai.getTime() - dataEnt.getTime());
				int horas = tempoRestante / (1000 * 60 * 60);
				int minutos = ((tempoRestante % (1000 * 60 * 60)) / (1000 * 60));
				minutos = minutos % 60;
				if (minutos < 0) {
					minutos *= -1;
				}

				// formata??o da string
				String totalDiferencaHoras = null;
				if (minutos == 0) {
					totalDiferencaHoras = String.format("%02d", horas) + "00";
				} else {
					totalDiferencaHoras = String.format("%02d", horas) + String.format("%02d", minutos);
				}

				horasMin = BigDecimal.valueOf(Integer.parseInt(totalDiferencaHoras));
				return horasMin;

			} else {
				return BigDecimal.ZERO;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sets to false every day of each occurrence returned by queOcorrenciasPeriodo, but only days
	 * inside dataInicio..dataFinal. Keys are day of month, as in mapaMes.
	 */
	private void marcarDiasFeriasAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataInicio,
			Timestamp dataFinal, Map<BigDecimal, Boolean> mapa, BigDecimal codBen) throws Exception {

		ResultSet rs = null;
		NativeSql nsql = null;

		Calendar cDataIni = Calendar.getInstance();
		cDataIni.setTime(dataInicio);

		Calendar cDataFim = Calendar.getInstance();
		cDataFim.setTime(dataFinal);

		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

		try {

			nsql = BibliotecaFolha.buildSQL("sql/queOcorrenciasPeriodo.sql");
			nsql.setNamedParameter("CODEMP", codEmp);
			nsql.setNamedParameter("CODFUNC", codFunc);
			nsql.setNamedParameter("CODBEN", codBen);
			nsql.setNamedParameter("DATINI", dataInicio);
			nsql.setNamedParameter("DATFIM", dataFinal);

			rs = nsql.executeQuery();

			while (rs.next()) {
				Calendar cIni = Calendar.getInstance();
				cIni.setTime(rs.getTimestamp("DTINICIO"));

				Calendar cFim = Calendar.getInstance();
				cFim.setTime(rs.getTimestamp("DTFIM"));

				cFim.add(Calendar.DAY_OF_MONTH, 1); // Para incluir o dia do fim
													// do intervalo

				while (cIni.before(cFim)) {
					// Example: an occurrence from the 10th to the 12th walks 10, 11 and 12. Days
					// outside the period are stepped over without being written.
					int dia = cIni.get(Calendar.DAY_OF_MONTH);

					// The bounds compare full Calendar instants, including the time of day each
					// timestamp carries.
					if (!cIni.before(cDataIni) && !cIni.after(cDataFim)) {
						mapa.put(new BigDecimal(dia), Boolean.FALSE);
					}

					cIni.add(Calendar.DAY_OF_MONTH, 1);
				}

			}

		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nsql);
			nsql = null;
			rs = null;
		}
	}

	/**
	 * Every key in the holiday map is stored as false in mapaMes; a day not yet present is added
	 * as false.
	 */
	private void marcarDiasFeriados(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataInicio, Timestamp dataFinal,
			Map<BigDecimal, Boolean> mapaMes) throws Exception {
		try {
			Map<BigDecimal, Boolean> mapaFeriado = buildFeriadoSindical(codEmp, codFunc, dataInicio, dataFinal);
			for (Map.Entry<BigDecimal, Boolean> pair : mapaFeriado.entrySet()) {
				mapaMes.put(pair.getKey(), Boolean.FALSE);
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/***********************************/
	/*** FERIADO ***********************/
	/***********************************/

	private Map<BigDecimal, Boolean> buildFeriadoSindical(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataIni,
			Timestamp dataFim) throws Exception {

		Map<BigDecimal, Boolean> mapFeriado = new HashMap<BigDecimal, Boolean>();
		// Tratamento para marcar os feriados cuja ocorrencia se repete ano a
		// ano.

		FuncionarioCargoFolha funci = buildFuncionarioCargo(codEmp, codFunc);
		ParametroCidadeFolha parCidade = null;
		// BigDecimal.equals also compares scale, so only an unscaled zero work city falls back to
		// the company parameters; a null work city goes to buscaParametrosCidade.
		if (BigDecimal.ZERO.equals(funci.getCodCidTrab())) {
			parCidade = buscaParametrosEmpresa(codEmp);
		} else {
			parCidade = buscaParametrosCidade(funci.getCodCidTrab());
		}

		// Preenche um hash map com todos os dias que s?o feriado global
		// (pais, estado e cidade) no periodo
		List<FeriadoInfoFolha> listaFeriadoGlobal = buildListFeriadoGlobalInfo(parCidade.getPais(), parCidade.getEstado(), parCidade.getCidade(), dataIni, dataFim);
		
		// Values are always false; marcarDiasFeriados uses only the key set.
		for (FeriadoInfoFolha f : listaFeriadoGlobal) {
			mapFeriado.put(f.getDia(), Boolean.FALSE);
		}
		// Preenche um hash map com todos os dias que s?o feriado para este
		// funcionario
		List<FeriadoInfoFolha> listaFeriadoInfo = buildListFeriadoInfo(parCidade.getEstado(), parCidade.getCidade(), funci,
				dataIni, dataFim);
		
		for (FeriadoInfoFolha f : listaFeriadoInfo) {
			mapFeriado.put(f.getDia(), Boolean.FALSE);
		}

		// Tratamento de feriado recorrente (Que se repete todo ano no mesmo dia)
		Timestamp datRecorrenteIni = preparaDataRecorrente(dataIni);
		Timestamp datRecorrenteFim = preparaDataRecorrente(dataFim);

		List<Timestamp[]> periodosRecorrentes = new ArrayList<Timestamp[]>();
		// A period running from mid-December into mid-January becomes a reversed 1900 range. It is
		// therefore split into the start through 31 December 23:59:59, and 1 January 00:00 through
		// the end.
		if (datRecorrenteFim.before(datRecorrenteIni)) {
			// Periodo que cruza a virada do ano: consulta ate 31/12 e a partir de 01/01
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(datRecorrenteIni.getTime());
			c.set(Calendar.MONTH, Calendar.DECEMBER);
			c.set(Calendar.DAY_OF_MONTH, 31);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 0);
			periodosRecorrentes.add(new Timestamp[] { datRecorrenteIni, new Timestamp(c.getTimeInMillis()) });
			// Reuses the same calendar; MILLISECOND was already zeroed, so the second range starts
			// exactly at midnight on 1 January 1900.
			c.set(Calendar.MONTH, Calendar.JANUARY);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			periodosRecorrentes.add(new Timestamp[] { new Timestamp(c.getTimeInMillis()), datRecorrenteFim });
		} else {
			periodosRecorrentes.add(new Timestamp[] { datRecorrenteIni, datRecorrenteFim });
		}

		for (Timestamp[] periodo : periodosRecorrentes) {
			List<FeriadoInfoFolha> listaFeriadoGlobalRecorrente = buildListFeriadoGlobalInfo(parCidade.getPais(), parCidade.getEstado(), parCidade.getCidade(), periodo[0], periodo[1]);
			
			for (FeriadoInfoFolha f : listaFeriadoGlobalRecorrente) {
				mapFeriado.put(f.getDia(), Boolean.FALSE);
			}
			List<FeriadoInfoFolha> listaFeriadoRecorrente = buildListFeriadoInfo(parCidade.getEstado(), parCidade.getCidade(), funci,
					periodo[0], periodo[1]);
			
			for (FeriadoInfoFolha f : listaFeriadoRecorrente) {
				mapFeriado.put(f.getDia(), Boolean.FALSE);
			}
		}
		return mapFeriado;
	}

	/**
	 * Returns the holidays for the country, state and city in the range, each keyed by the day of
	 * month of DTFERIADO. Any exception is caught and the rows read so far are returned instead of
	 * an error.
	 */
	private List<FeriadoInfoFolha> buildListFeriadoGlobalInfo(BigDecimal pais, BigDecimal estado,
			BigDecimal cidade, Timestamp dtFeriadoIni, Timestamp dtFeriadoFim) {
		NativeSql nsql = null;
		List<FeriadoInfoFolha> retorno = new ArrayList<FeriadoInfoFolha>();
		ResultSet rs = null;
		try {
			nsql = BibliotecaFolha.buildSQL("sql/queFeriadoGlobal.sql");

			nsql.setNamedParameter("DTFERIADOINI", dtFeriadoIni);
			nsql.setNamedParameter("DTFERIADOFIM", dtFeriadoFim);
			nsql.setNamedParameter("CODPAIS", pais);
			nsql.setNamedParameter("CODUF", estado);
			nsql.setNamedParameter("CODCID", cidade);

			rs = nsql.executeQuery();

			while (rs.next()) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(rs.getTimestamp("DTFERIADO").getTime());
				FeriadoInfoFolha fi = new FeriadoInfoFolha(new BigDecimal(c.get(Calendar.DAY_OF_MONTH)),
						rs.getTimestamp("DTFERIADO"), rs.getString("DESCRFERIADO"));
				retorno.add(fi);
			}
		} catch (Exception e) {
			return retorno;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nsql);
			nsql = null;
		}
		return retorno;

	}

	/**
	 * Replaces only the year, keeping month, day and time of day.
	 */
	private Timestamp preparaDataRecorrente(Timestamp data) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(data.getTime());
		c.set(Calendar.YEAR, 1900);// Ano invariavel caso o feriado seja
									// recorrente (Que se repete todo ano)
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Same lookup as buildListFeriadoGlobalInfo, filtered by state, city and the fields of funci.
	 * Errors likewise return the rows read so far.
	 */
	private List<FeriadoInfoFolha> buildListFeriadoInfo(BigDecimal estado, BigDecimal cidade,
			FuncionarioCargoFolha funci, Timestamp dtFeriadoIni, Timestamp dtFeriadoFim) {
		NativeSql nsql = null;
		List<FeriadoInfoFolha> retorno = new ArrayList<FeriadoInfoFolha>();
		ResultSet rs = null;
		try {
			nsql = BibliotecaFolha.buildSQL("sql/queFeriadoPorFuncionario.sql");

			nsql.setNamedParameter("DTFERIADOINI", dtFeriadoIni);
			nsql.setNamedParameter("DTFERIADOFIM", dtFeriadoFim);
			nsql.setNamedParameter("CODUF", estado);
			nsql.setNamedParameter("CODCID", cidade);
			nsql.setNamedParameter("CODEMP", funci.getCodEmp());
			nsql.setNamedParameter("CODSIND", funci.getCodSind());
			nsql.setNamedParameter("CODDEP", funci.getCodDep());
			nsql.setNamedParameter("CODCARGO", funci.getCodCargo());
			nsql.setNamedParameter("CODFUNC", funci.getCodFunc());

			rs = nsql.executeQuery();

			while (rs.next()) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(rs.getTimestamp("DTFERIADO").getTime());
				FeriadoInfoFolha fi = new FeriadoInfoFolha(new BigDecimal(c.get(Calendar.DAY_OF_MONTH)),
						rs.getTimestamp("DTFERIADO"), rs.getString("DESCRFERIADO"));
				retorno.add(fi);
			}
		} catch (Exception e) {
			return retorno;
		} finally {
			JdbcUtils.closeResultSet(rs);

			NativeSql.releaseResources(nsql);
			nsql = null;
		}
		return retorno;

	}

	/**
	 * When the company has no row, the object from the no-argument constructor is returned.
	 */
	private ParametroCidadeFolha buscaParametrosEmpresa(BigDecimal codEmp) throws Exception {
		NativeSql nsql = null;
		ParametroCidadeFolha retorno = new ParametroCidadeFolha();
		ResultSet rs = null;

		try {
			nsql = BibliotecaFolha.buildSQL("sql/queParamCidEmpresa.sql");
			nsql.setNamedParameter("CODEMP", codEmp);

			rs = nsql.executeQuery();
			if (rs.next()) {
				retorno = new ParametroCidadeFolha(rs.getBigDecimal("PAIS"), rs.getBigDecimal("ESTADO"), rs.getBigDecimal("CIDADE"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nsql);
			nsql = null;
		}
		return retorno;
	}

	/**
	 * When codCid has no row, the object from the no-argument constructor is returned.
	 */
	private ParametroCidadeFolha buscaParametrosCidade(BigDecimal codCid) throws Exception {
		NativeSql nsql = null;
		ParametroCidadeFolha retorno = new ParametroCidadeFolha();
		ResultSet rs = null;

		try {
			nsql = BibliotecaFolha.buildSQL("sql/queParamCidade.sql");
			nsql.setNamedParameter("CODCID", codCid);

			rs = nsql.executeQuery();
			if (rs.next()) {
				retorno = new ParametroCidadeFolha(rs.getBigDecimal("PAIS"), rs.getBigDecimal("ESTADO"), rs.getBigDecimal("CIDADE"));

			}

		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nsql);
			nsql = null;
		}
		return retorno;
	}

	/**
	 * Always passes "CBOCARGO" to removeSQLComment, because the flag is fixed to true. With no
	 * row, only codEmp and codFunc are set on the result, so callers see its other fields unset.
	 */
	private FuncionarioCargoFolha buildFuncionarioCargo(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql nsql = null;
		FuncionarioCargoFolha retorno = new FuncionarioCargoFolha(codEmp, codFunc);
		boolean dmTFP_gloUtilizaCBOCargo = true;

		ResultSet rs = null;

		try {
			nsql = BibliotecaFolha.buildSQL("sql/queFuncionarioCargo.sql");

			nsql.removeSQLComment(dmTFP_gloUtilizaCBOCargo ? "CBOCARGO" : "CBOFUNCAO");

			nsql.setNamedParameter("CODEMP", codEmp);
			nsql.setNamedParameter("CODFUNC", codFunc);

			rs = nsql.executeQuery();
			if (rs.next()) {
				retorno.setCodSind(rs.getBigDecimal("CODSIND"));
				retorno.setCodCidTrab(rs.getBigDecimal("CODCIDTRAB"));
				retorno.setCodDep(rs.getBigDecimal("CODDEP"));
				retorno.setCodCargo(rs.getBigDecimal("CODCARGO"));
				retorno.setTipHoraNoturna(rs.getString("TIPHORANOTURNA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);

			NativeSql.releaseResources(nsql);
			nsql = null;
		}
		return retorno;
	}

}
