package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {

	private static boolean benchmarks = true;
	private boolean trace = false;
	private ResultSet rsetPrefSind = null;

	private JdbcWrapper jdbc = null;
	
	private String tipFol;
	
	private Timestamp datRef;
	
	private ArrayList<StatusObserver> observers;
	
	private class EventoCalculado {
		private final int codEvento;
		private final int tipo;
		private final BigDecimal valor;

		public EventoCalculado(int codEvento, int tipo, BigDecimal valor) {
			this.codEvento = codEvento;
			this.tipo = tipo;
			this.valor = valor;
		}

		public int getTipo() {
			return tipo;
		}

		public BigDecimal getValor() {
			return valor;
		}
	}

	private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, 
			BigDecimal codConvocacao, String strCalculado, Timestamp dtAdm, int tipSal, BigDecimal horasSemana) throws Exception {
		
		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			// Each convocation is clipped to the reference month before counting, e.g. a
			// convocation from the 25th of the previous month to the 5th yields 5 days (5 - 1 +
			// 1). The CODCONV = 0 and CALCULADO = 'T' branches turn those filters off.
			String query = new StringBuilder()
					.append("SELECT SUM(")
					.append(((jdbc.isSQLServer()) ? jdbc.getUserName() + "." : ""))
					.append("SNK_DATE_DIFF(CASE WHEN FCT.DTFIM > :DATFIM THEN CAST(:DATFIM AS DATE) ELSE FCT.DTFIM END,\r\n")
					.append("           CASE WHEN FCT.DTINICIO < :DATINI THEN CAST(:DATINI AS DATE) ELSE FCT.DTINICIO END) + 1) AS DIASTRAB\r\n")
					.append("  ,CASE WHEN FCT.DTINICIO < :DATINI THEN CAST(:DATINI AS DATE) ELSE FCT.DTINICIO END AS DTINICIO\r\n")
					.append("  ,CASE WHEN FCT.DTFIM > :DATFIM THEN CAST(:DATFIM AS DATE) ELSE FCT.DTFIM END AS DTFIM\r\n")
					.append("  ,FCT.USADIACARGAHR\r\n")
					.append("  ,FCT.PONTOJORNADA\r\n")
					.append("FROM TFPFCTI FCT\r\n")
					.append("WHERE FCT.CODEMP = :CODEMP\r\n")
					.append("  AND FCT.CODFUNC = :CODFUNC\r\n")
					.append("  AND FCT.DTINICIO <= :DATFIM\r\n")
					.append("  AND FCT.DTFIM >= :DATINI\r\n")
					.append("  AND ((FCT.CODCONV = :CODCONV) OR (:CODCONV = 0))\r\n")
					.append("  AND ((FCT.CALCULADO = :CALCULADO) OR (:CALCULADO = 'T'))\r\n")
					.append("GROUP BY\r\n")
					.append("  FCT.DTINICIO, FCT.DTFIM, FCT.USADIACARGAHR, FCT.PONTOJORNADA\r\n")
					.append("ORDER BY FCT.DTINICIO")
					.toString();

			// The query window runs from datRef to the month end, so datRef is expected to be the
			// first day of the month.
			Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
			
			Timestamp dtIniConv = null;
			Timestamp dtFimConv = null;

			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datRef);
			sql.setNamedParameter("DATFIM", fimRef);
			sql.setNamedParameter("CODCONV", codConvocacao);
			sql.setNamedParameter("CALCULADO", strCalculado);
			
			rs = sql.executeQuery();
			
			BigDecimal dias = BigDecimal.ZERO;
			BigDecimal horas = BigDecimal.ZERO;
			boolean usaDiaCargaHr = false;
			boolean pontoJornada = false;

			while (rs.next()) {

				dtIniConv = rs.getTimestamp("DTINICIO");
				dtFimConv = rs.getTimestamp("DTFIM");

				// Only an exact "S" counts as true; null or any other value is false.
				usaDiaCargaHr = (rs.getString("USADIACARGAHR") != null && rs.getString("USADIACARGAHR").equals("S"));
				pontoJornada = ("S".equals(rs.getString("PONTOJORNADA")));
				
				BigDecimal qtd = null;
				
				if(usaDiaCargaHr) {
					// With the daily workload flag the days come from the schedule instead of the
					// calendar span returned by the query.
					qtd = BigDecimal.valueOf(BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, dtIniConv, dtFimConv, "S", "S"));
				}
				else {
					qtd = rs.getBigDecimal("DIASTRAB");
				}
				
				// A null count is skipped so one empty row does not make the total null.
				if(qtd != null) {
					dias = dias.add(qtd);
				}

			}
			
			BigDecimal minutosTrabRef = ContextoFolha.get().getMinutosTrabRef();
			
			if(minutosTrabRef != null) {
				// Minutes are turned into hours with two decimals, e.g. 13230 minutes become
				// 220.50 hours.
				minutosTrabRef = minutosTrabRef.divide(BigDecimal.valueOf(60L), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN);
				horas = horas.add(minutosTrabRef);
			}
		
			boolean calcResiduoAdm = "S".equals(rsetPrefSind.getString("CALCRESIDUOADM"));
			
			// rsetPrefSind must already be positioned on a row; it is read here without a next()
			// call.
			int ultimoDia = buscaUltimoDia(calcResiduoAdm, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
			
			// Na rescisão com demissão no dia 31, o divisor do salário base passa a ser 31
			if ("R".equals(tipFol) && TimeUtils.getDay(TimeUtils.toTimestamp(params.getDataDemis())) == 31) {
				ultimoDia = 31;
			}			
			
			formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
			
			JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmpCalc, codFuncCalc);
			
			BigDecimal codCategESocial = null;
			
			// An empty string is treated like a missing category, so only a non-empty value is
			// parsed as a number.
			if(JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL") != null && ! JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL").equals("")) {
				codCategESocial = JsonUtils.getBigDecimal(dadosFunc, "CODCATEGESOCIAL");
			}
			
			// Calcula as horas normais para a categoria 111 do eSocial: no período da convocação quando houver
			// convocação, ponto por jornada e uso da carga horária do dia; senão, no mês de referência
			if(codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0) {
				// dtIniConv and dtFimConv are null when the query returned nothing, but this
				// branch needs both flags true, which only a returned row can set.
				if(BigDecimal.ZERO.compareTo(codConvocacao) != 0 && pontoJornada && usaDiaCargaHr) {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, dtIniConv, dtFimConv));
				}
				else {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, datRef, fimRef));					
				}
				
				if(pontoJornada && usaDiaCargaHr) {
					// For category 111 with point-by-shift and daily workload, the hours from the
					// point records replace the minutes-based hours set earlier.
					horas = (BigDecimal) formulaInterpreter.getVariable("HRSNORMAIS");
				}
			}
			
			// With tipSal 5 the result is expressed in hours instead of days, so dias carries
			// hours from here on.
			if(usaDiaCargaHr) {
				if(tipSal == 5) {
					dias = horas;
				}				
			}
			else {
				//CASO A PESSOA ESTEJA SEM JORNADA PARA EXERCER O CARGO NO PERÍODO, CALCULAR O TIPO DE EXIBIÇÃO DA VARIÁVEL DE ACORDO COM O TIPSAL
				
				if(tipSal == 5 && horasSemana != null) {
					dias = getDiasTrabEmHoras(dias, horasSemana);	
				}
				
			}
			
			ContextoFolha.get().setHorasTrabRef(horas);
			ContextoFolha.get().setDiasTrabRef(dias);
			ContextoFolha.get().setUsaDiaCargaHr(usaDiaCargaHr);

			result = dias;

		} 
		catch (Exception e) {
			throw e;
		} finally {

			// Resources are released even when the query fails; the exception is rethrown
			// unchanged.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}

		}

		return result;

	}
	
	/**
	 * Opens its own session and connection instead of using the jdbc field, so both are closed in
	 * the finally block.
	 */
	private BigDecimal calculaHrsNormais(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni, Timestamp dtFim) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		BigDecimal horasNormais = BigDecimal.ZERO;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(NORMAL) AS HRSNORMAIS ");
			sql.appendSql("FROM TFPRPO ");
			sql.appendSql("WHERE CODEMP  = :CODEMP ");
			sql.appendSql("  AND CODFUNC = :CODFUNC ");
			sql.appendSql("  AND DTMOV BETWEEN :DTINICIO AND :DTFIM ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);

			res = sql.executeQuery();

			if(res.next()) {
				// The sum is in minutes; a null SUM when there are no rows is read by getInt as 0,
				// giving zero hours.
				horasNormais = FolhaTimeUtils.converterMinutosEmHorasBigDecimal(res.getInt("HRSNORMAIS"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			JapeSession.close(hnd);
			// If getting the wrapper failed, jdbc is still null here and this call throws, hiding
			// the original exception.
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
		
		return horasNormais;
	}

	/**
	 * Converts days worked into hours from the weekly hours. For link 55 the weeks come from the
	 * month length, e.g. a 30-day month with 44 weekly hours gives 4.2857 * 44 / 30 = 6.2857 hours
	 * a day; others use the preference weeks over a fixed 30 days.
	 */
	private BigDecimal getDiasTrabEmHoras(BigDecimal diaTrab, BigDecimal horasSemana) throws Exception {
		
		double numSemanas = 0;
		double vlrReal = 0;
		
		final int ultimoDiaMes = TimeUtils.getDay(TimeUtils.getMonthEnd(datRef));
		
		try {
			numSemanas = rsetPrefSind.getDouble("SEMANASPORMES");
			
			if(ContextoFolha.get().getVinculo().compareTo(BigDecimal.valueOf(55L)) == 0) {
						
				switch (ultimoDiaMes) {
				case 28:
					numSemanas = 4.0000;
					break;
				case 29:
					numSemanas = 4.1428;
					break;
				case 30:
					numSemanas = 4.2857;
					break;					
				case 31:
					numSemanas = 4.4285;
					break;

				// Month lengths outside 28 to 31 do not occur, so the preference value is kept.
				default:
					
					break;
				}
							
				vlrReal = (numSemanas * horasSemana.doubleValue()) / ultimoDiaMes;
				
			}
			else {
				vlrReal = (numSemanas * horasSemana.doubleValue()) / 30d;
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return BigDecimal.valueOf(vlrReal * diaTrab.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
		
	}

	/**
	 * Returns the start date of the latest matching leave, with the time cleared, or the zero
	 * timestamp when none is found.
	 */
	private Timestamp pegaDataAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipoAfastamento) throws Exception {

		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		
		try {
			
			hnd = JapeSession.open();
			
			sql = BibliotecaFolha.buildSQL("sql/queOcoAfastMedias.sql");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATFIM", datRef);
			sql.setNamedParameter("MOTIVOAFA", tipoAfastamento);
			
			ResultSet rset = null;
			
			try {

				Timestamp result;

				rset = sql.executeQuery();

				if (rset.next() && rset.getTimestamp("DTINICOCOR") != null) {
					result = TimeUtils.clearTime(rset.getTimestamp("DTINICOCOR"));
				} else {
					result = TimeUtils.getTimeOrZero(null);
				}

				return result;

			} finally {

				if (rset != null) {
					JdbcUtils.closeResultSet(rset);
					rset = null;
				}

			}
		}
		finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			JapeSession.close(hnd);

		}
		
	}

	private FormulaInterpreterFolha formulaInterpreter;

	/**
	 * Leave reasons are checked in a fixed priority: M, then G and W together, then A, then D. The
	 * first one found sets the variables, and any reason not found leaves its date at zero.
	 */
	private void atualizaVarDataAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {

		Timestamp datFinal = TimeUtils.getFinalPeriodo(TimeUtils.getMonthEnd(datRef), TimeUtils.TipoPeriodo.DIA);

		int intTotalDiasAfa = 0;
		VarInt diasAfastado = new VarInt();
		VarInt afastadoPeriodo = new VarInt();
		VarString motAfastamento = new VarString("M");

			if (BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false)) {
				formulaInterpreter.setVariable("DATAAFASTAMENTO", pegaDataAfastamento(codEmp, codFunc, datFinal, "M"));
			} else {

				// The same VarString holder is reused, so its value must be set before each check.
				motAfastamento.setValue("G");
				BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);
				intTotalDiasAfa = afastadoPeriodo.getValue();

				motAfastamento.setValue("W");
				BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);
				intTotalDiasAfa += afastadoPeriodo.getValue();

				if (intTotalDiasAfa > 0) {
					formulaInterpreter.setVariable("DATALICGESTANTE", pegaDataAfastamento(codEmp, codFunc, datFinal, "G"));
					// Maternity leave takes the place of the general leave date, which is reset to
					// zero.
					formulaInterpreter.setVariable("DATAAFASTAMENTO", TimeUtils.getTimeOrZero(null));
				} else {
					formulaInterpreter.setVariable("DATALICGESTANTE", TimeUtils.getTimeOrZero(null));

					motAfastamento.setValue("A");
					BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);

					if (afastadoPeriodo.getValue() > 0) {
						formulaInterpreter.setVariable("DATAAFASTAMENTO", pegaDataAfastamento(codEmp, codFunc, datFinal, "A"));
					} else {

						motAfastamento.setValue("D");
						BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);
						if (afastadoPeriodo.getValue() > 0) {
							formulaInterpreter.setVariable("DATAAFASTAMENTO", pegaDataAfastamento(codEmp, codFunc, datFinal, "D"));
						} else {
							formulaInterpreter.setVariable("DATAAFASTAMENTO", TimeUtils.getTimeOrZero(null));
						}

					}

				}

			}

	}

	private PayrollCalcParams params;

	private BigDecimal codEmp;
	private BigDecimal codEmpCalc;
	private BigDecimal codFuncCalc;

	private VarInt afastadoPeriodo = new VarInt();

	private void trace(String trace) {
		if (this.trace) {
			System.out.println("[CallableCalculator][" + Thread.currentThread().getName() + "] " + trace);
		}
	}

	private void benchmark(String trace) {
		if (benchmarks)
			System.out.println("[CallableCalculator][" + Thread.currentThread().getName() + "] " + trace);
	}

	@Override
	public void attach(StatusObserver observer) {
		observers.add(observer);

	}

	@Override
	public void detach(StatusObserver observer) {
		observers.remove(observer);

	}

	@Override
	public void notifyObserversTime(long ms) {
		for (StatusObserver o : observers) {
			o.updateTime(ms);
		}

	}

	@Override
	public void notifyObserversTextStatus(String newStatus) {
		for (StatusObserver o : observers) {
			o.updateTextStatus(newStatus);
		}

	}
	
	/**
	 * Counts the months that earn the 13th salary. In the admission year the count starts at the
	 * admission month, moving to the next month when fewer than 15 days were worked in it.
	 */
	private BigDecimal mesesDeDireitoDecimoTerceiro(int par13s, Timestamp datRef, Timestamp datAdm, String tipmes, String calcresiduoadm, String fevereiro30, String dectercprojetadez, VarInt mesesPerdidos) throws Exception {

		int mesinit = 1;
		TimeUtils.getYear(datRef);
		int fimmes = 0;
		int meses = 12;
		
		if (TimeUtils.getYear(datRef) == TimeUtils.getYear(datAdm)) {

			mesinit = TimeUtils.getMonth(datAdm); // Pega mes de referencia da admissao

			int diainit = TimeUtils.getDay(datAdm);
			// The month is 30 days long unless it is February without the 30-day rule, the month
			// type is not "C", or admission residue is counted; in those cases the real last day
			// is used.
			fimmes = (mesinit == 2 && fevereiro30.equals("N") || !"C".equals(tipmes) || "S".equals(calcresiduoadm)) ? TimeUtils.getLastDayOfMonth(datAdm) : 30;

			if (fimmes - diainit + 1 < 15) {
				mesinit++;
			}

			// When projected to December, the count runs through month 12, e.g. admission in March
			// gives 12 - 3 + 1 = 10; otherwise it runs only up to the reference month.
			meses = ("S".equals(dectercprojetadez)) ? 12 - mesinit + 1 : TimeUtils.getMonth(datRef) + 1 - mesinit;

		}

		NativeSql sql = null;
		ResultSet rs = null;
		NativeSql codAntSql = null;
		ResultSet res = null;

		try {

				// Verifica afastamentos do trabalhador e subtrai do total de meses
				VarInt afastadoPeriodo = new VarInt();
				BibliotecaFolha.verificaAfastamento13o(codEmp, codFuncCalc, datRef, datAdm, ContextoFolha.get().getDtDem(), afastadoPeriodo, "MESDIR", false);

				// The lost months reported back are capped at 12, and the months left never go
				// below zero.
				if (afastadoPeriodo.getValue() > 12) {
					mesesPerdidos.setValue(12);
				} else {
					mesesPerdidos.setValue(afastadoPeriodo.getValue());
				}

				if (afastadoPeriodo.getValue() < meses) {
					meses = meses - afastadoPeriodo.getValue();
				} else {
					meses = 0;
				}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (codAntSql != null) {
				NativeSql.releaseResources(codAntSql);
				codAntSql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}

		}
		
		return BigDecimal.valueOf(meses);

	}
}
