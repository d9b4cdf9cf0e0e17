/*
 * Calculates one employee's payroll inputs as a Callable that returns a PayrollResult: days and
 * hours worked under intermittent convocations, normal hours from time records, months of right to
 * the 13th salary, and the dates of current leaves. Data is read through NativeSql queries on the
 * jdbc connection and written into the formula interpreter's variables (DIADIVSALBASE, HRSNORMAIS,
 * DATAAFASTAMENTO, DATALICGESTANTE) and into the shared ContextoFolha. Fields such as jdbc,
 * regraCalculo, params, formulaInterpreter and folExcepFac must be set before these methods run.
 * releaseResources sets them to null, so no other method may be called afterwards.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarString;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.CalculoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosComplementarProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosDigitadosProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.InMemoryCalculoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.MovimentoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegistroFiscalProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;



/**
 * Being a Callable lets the calculation run on an executor. StatusSubject lets attached observers
 * receive its elapsed time and text status.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
	private boolean trace = false;
	private long start_time;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal diasTrab = BigDecimal.ZERO;
	@SuppressWarnings("unused")
	private BigDecimal salBas;
	private BigDecimal codUsu;
	private String tipFol;
	/**
	 * These cached queries are held across calls and are released only in releaseResources.
	 */
	private NativeSql queLicRemProxRef = null;
	private NativeSql quePeriodoAberto = null;
	private Timestamp referenciaPagamento;
	private Timestamp referenciaRescisao;
	private Timestamp datIniMovCalc, datFimMovCalc;
	private Timestamp dataZero = new Timestamp(0);
	private Timestamp referenciaOrigem;
	private Timestamp dataPagamento;
	private Timestamp referencia;
	/**
	 * These mutable holders act as out parameters and are filled in by the library calls they are
	 * passed to.
	 */
	private VarString motivoAfa = new VarString(" ");
	private VarInt diaFerRef = new VarInt();
	private VarInt diaLicRemRef = new VarInt();
	private VarInt diasUteisTrab = new VarInt();
	private VarInt diasNaoUteisTrab = new VarInt();
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();
	private RegraCalculoProvider regraCalculo;
	private RegistroFiscalProvider registroFiscal;
	private PeriodoAquisitivoProvider periodoAquisitivo;
	private EventosDigitadosProvider eventosDigitados;
	private EventosComplementarProvider eventosComplementar;
	private FuncionarioProvider funcionario;
	private MovimentoProvider movimento;
	private Map<String, BigDecimal> lisNivGrat = new HashMap<String, BigDecimal>();
	/**
	 * The TreeMap keeps the lists of calculated events ordered by their integer key.
	 */
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
	/**
	 * Failures are collected here as error records and are not thrown; atualizaVarDataAfastamento
	 * adds to this list.
	 */
	private ArrayList<FolhaExceptionData> erros;
	private ArrayList<StatusObserver> observers;
	private JdbcWrapper jdbc = null;
	private TimeUtils.DataDecoder datRefDD;
	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;
	private PayrollCalcParams params;
	
	

	/**
	 * Sums the days of every convocation period that overlaps the month starting at datRef,
	 * clipping each period to that month. A codConvocacao of zero matches all convocations, and a
	 * strCalculado of 'T' matches any CALCULADO flag. For a period running from the 20th to the
	 * 10th of the next month, only the 20th up to the month end is counted.
	 */
	private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef,
			BigDecimal codConvocacao, String strCalculado, Timestamp dtAdm, int tipSal, BigDecimal horasSemana)
			throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			String query = new StringBuilder()
					.append("SELECT SUM(")
					.append(jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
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
			// datRef is bound unchanged as the start of the window, and its month end is the close
			// of the window.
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
			// Rows are ordered by start date, so after the loop the flags and dtIniConv/dtFimConv
			// hold the values of the latest-starting period. If no row is returned they stay false
			// and null.
			while (rs.next()) {
				dtIniConv = rs.getTimestamp("DTINICIO");
				dtFimConv = rs.getTimestamp("DTFIM");
				usaDiaCargaHr = rs.getString("USADIACARGAHR") != null && rs.getString("USADIACARGAHR").equals("S");
				pontoJornada = "S".equals(rs.getString("PONTOJORNADA"));
				BigDecimal qtd = null;
				// When USADIACARGAHR is 'S', the library's count of days to be worked in the
				// clipped period replaces the query's plain day difference. A null count adds
				// nothing.
				if (usaDiaCargaHr) {
					qtd = BigDecimal.valueOf(BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, dtIniConv, dtFimConv, "S", "S"));
				} else {
					qtd = rs.getBigDecimal("DIASTRAB");
				}
				if (qtd != null) {
					dias = dias.add(qtd);
				}
			}	
			// Hours start from the context's reference minutes, converted to hours, when those
			// minutes are present; otherwise they stay zero.
			BigDecimal minutosTrabRef = ContextoFolha.get().getMinutosTrabRef();
			if (minutosTrabRef != null) {
				minutosTrabRef = FolhaTimeUtils.converterMinutosEmHorasBigDecimal(minutosTrabRef.intValue());
				horas = horas.add(minutosTrabRef);
			}
			boolean calcResiduoAdm = regraCalculo.calculaResiduoAdmissao();
			int ultimoDia = buscaUltimoDia(calcResiduoAdm, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
			// On a termination whose dismissal falls on day 31, the salary divisor is forced to 31
			// whatever buscaUltimoDia returned.
			if (this.ehCalculoRescisao() && TimeUtils.getDay(TimeUtils.toTimestamp(params.getDataDemis())) == 31) {
				ultimoDia = 31;
			}
			formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
			JsonObject dadosFunc = FolhaUtils.getDadosFunc(this.codEmp, this.codFunc);
			BigDecimal codCategESocial = null;
			if (JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL") != null
					&& !JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL").equals("")) {
				codCategESocial = JsonUtils.getBigDecimal(dadosFunc, "CODCATEGESOCIAL");
			}
			// Only e-Social category 111 gets HRSNORMAIS. It uses the last convocation's own dates
			// when a specific convocation is asked for and both flags are set; otherwise it uses
			// the whole month.
			if (codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0) {
				if (BigDecimal.ZERO.compareTo(codConvocacao) != 0 && pontoJornada && usaDiaCargaHr) {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, dtIniConv, dtFimConv));
				} else {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, datRef, fimRef));
				}

				// With both flags set, the hours read from time records replace the reference
				// hours built above.
				if(pontoJornada && usaDiaCargaHr) {
				horas = (BigDecimal) formulaInterpreter.getVariable("HRSNORMAIS");
				}

			}
			// For salary type 5 the result is expressed in hours. It is taken directly when
			// USADIACARGAHR applies, and otherwise converted from days using the weekly hours, but
			// only when horasSemana is not null. Other salary types return days unchanged.
			if (usaDiaCargaHr) {
				if (tipSal == 5) {
					dias = horas;
				}
			} else {
				if (tipSal == 5 && horasSemana != null) {
					dias = getDiasTrabEmHoras(dias, horasSemana);
				}
			}
			// The context receives the same figures the method returns, so later steps can read
			// them without recalculating.
			ContextoFolha.get().setHorasTrabRef(horas);
			ContextoFolha.get().setDiasTrabRef(dias);
			ContextoFolha.get().setUsaDiaCargaHr(usaDiaCargaHr);
			result = dias;
		} catch (Exception e) {
			throw e;
		} finally {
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
	 * Adds up the NORMAL minutes of the time records dated from dtIni to dtFim (BETWEEN includes
	 * both ends) and converts them to hours. When no rows match, SUM is SQL NULL and getInt reads
	 * it as 0, giving the conversion of zero minutes.
	 */
	private BigDecimal calculaHrsNormais(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni, Timestamp dtFim) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal horasNormais = BigDecimal.ZERO;
		try {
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
			if (res.next()) {
				horasNormais = FolhaTimeUtils.converterMinutosEmHorasBigDecimal(res.getInt("HRSNORMAIS"));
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
		return horasNormais;
	}

	/**
	 * Daily hours are weeks per month times weekly hours divided by month days, and that figure is
	 * multiplied by the days and rounded to 2 places HALF_EVEN. Worked example for vínculo 55: in
	 * a 30-day month with 20 weekly hours and 10 days, 4.2857*20/30 = 2.85713, and times 10 that
	 * is 28.57. The arithmetic runs in double before the BigDecimal rounding.
	 */
	private BigDecimal getDiasTrabEmHoras(BigDecimal diaTrab,BigDecimal horasSemana) throws Exception{
		double numSemanas = 0d;
		double vlrReal = 0d;
		int ultimoDiaMes = TimeUtils.getDay(this.ultimoDiaReferencia());
		try {
			numSemanas = regraCalculo.semanasPorMes().doubleValue();
			// Vínculo 55 takes a fixed week count for the month length and divides by the actual
			// month length. Any other vínculo uses the rule's weeks per month over a fixed 30. A
			// month length outside 28 to 31 keeps the rule's value.
			if(ContextoFolha.get().getVinculo().compareTo(BigDecimal.valueOf(55)) == 0){
				switch (ultimoDiaMes) {
				case 28:
					    numSemanas = 4;
					break;
				case 29:
				    numSemanas = 4.1428d;
	                break;
				case 30:
	                 numSemanas = 4.2857d;
				    break;
				case 31:
					numSemanas = 4.4285d;
				    break;
				}
			    vlrReal = (numSemanas * horasSemana.doubleValue())/ultimoDiaMes;
			}else{
				vlrReal = (numSemanas * horasSemana.doubleValue())/30;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return BigDecimal.valueOf((vlrReal * diaTrab.doubleValue())).setScale(2,RoundingMode.HALF_EVEN);
		
	}

	/**
	 * Immutable record of one calculated event: its code, type and value, as held in the
	 * lisCalculados lists.
	 */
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
			return this.tipo;
		}

		public BigDecimal getValor() {
			return this.valor;
		}
	}

	/**
	 * Runs the afastamento query for one leave motive up to datRef and returns the start date of
	 * the first row with its time cleared. With no row or a null start date, it falls back to
	 * TimeUtils.getTimeOrZero(null).
	 */
	private Timestamp pegaDataAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipoAfastamento)
			throws Exception {
		NativeSql sql = null;
		ResultSet resultSet = null;
		try {
			sql = BibliotecaFolha.buildSQL("sql/queOcoAfastMedias.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATFIM", datRef);
			sql.setNamedParameter("MOTIVOAFA", tipoAfastamento);
			resultSet = sql.executeQuery();
			if (resultSet.next() && resultSet.getTimestamp("DTINICOCOR") != null) {
				return TimeUtils.clearTime(resultSet.getTimestamp("DTINICOCOR"));
			} else {
				return TimeUtils.getTimeOrZero(null);
			}
		} finally {
			if (resultSet != null) {
				JdbcUtils.closeResultSet(resultSet);
				resultSet = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}
	

	/**
	 * Checks leave motives in priority order at the last moment of datRef's month: M first, then G
	 * and W together, then A, then D. The first motive found sets DATAAFASTAMENTO, or
	 * DATALICGESTANTE for G/W. Returns true only when an exception was caught, after logging error
	 * 10 and computing the elapsed time.
	 */
	private boolean atualizaVarDataAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		try {
			Timestamp datFinal = TimeUtils.getFinalPeriodo(TimeUtils.getMonthEnd(datRef), TimeUtils.TipoPeriodo.DIA);
			int intTotalDiasAfa = 0;
			// These locals shadow the fields of the same names, so these checks leave the
			// instance's holders untouched.
			VarInt diasAfastado = new VarInt();
			VarInt afastadoPeriodo = new VarInt();
			VarString motAfastamento = new VarString("M");
			if (BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false)) {
				formulaInterpreter.setVariable("DATAAFASTAMENTO", pegaDataAfastamento(codEmp, codFunc, datFinal, "M"));
			} else {
				motAfastamento.setValue("G");
				// Every call reuses the same holders, so afastadoPeriodo is read right after each
				// call, before the next call overwrites it.
				BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);
				intTotalDiasAfa = afastadoPeriodo.getValue();
				motAfastamento.setValue("W");
				BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false);
				intTotalDiasAfa += afastadoPeriodo.getValue();
				if (intTotalDiasAfa > 0) {
					formulaInterpreter.setVariable("DATALICGESTANTE", pegaDataAfastamento(codEmp, codFunc, datFinal, "G"));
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
		} catch (Exception e) {
			this.erros.add(folExcepFac.genErroInd(10, e));
			computeTime(this.start_time);
			return true;
		}
		return false;
	}

	/**
	 * Prints with the current thread's name, and only when the trace flag is on.
	 */
	private void trace(String trace) {
		if (this.trace) {
			System.out.println("[CallableCalculator][" + Thread.currentThread().getName() + "] " + trace);
		}
	}

	/**
	 * observers has no value at its declaration, so it must be assigned before attach, detach or
	 * either notify method runs. After releaseResources it is null.
	 */
	@Override
	public void attach(StatusObserver observer) {
		observers.add(observer);
	}

	@Override
	public void detach(StatusObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObserversTime(long time) {
		for (StatusObserver o : observers) {
			o.updateTime(time);
		}
	}

	@Override
	public void notifyObserversTextStatus(String status) {
		for (StatusObserver o : observers) {
			o.updateTextStatus(status);
		}
	}

	/**
	 * Counts months of right to the 13th salary. A full 12 is used unless the employee was
	 * admitted in datRef's year, and months lost to leaves are then subtracted, never going below
	 * zero. The mesesPerdidos holder gets the leave months, capped at 12.
	 */
	private BigDecimal mesesDeDireitoDecimoTerceiro(int par13s, Timestamp datRef, Timestamp datAdm, String tipmes, String calcresiduoadm,
			String fevereiro30, String dectercprojetadez, VarInt mesesPerdidos) throws Exception {
		int mesinit = 1;
		int diainit;
		int fimmes = 0;
		int meses = 12;
		if (TimeUtils.getYear(datRef) == TimeUtils.getYear(datAdm)) {
			mesinit = TimeUtils.getMonth(datAdm);
			diainit = TimeUtils.getDay(datAdm);
			// The admission month's length is its real last day for February with fevereiro30 'N',
			// when tipmes is not 'C', or when residue is calculated; otherwise it is 30.
			// fevereiro30 is read only for a February admission.
			if ((mesinit == 2 && fevereiro30.equals("N")) || !"C".equals(tipmes) ||
					"S".equals(calcresiduoadm)) {
				fimmes = TimeUtils.getLastDayOfMonth(datAdm);
			} else {
				fimmes = 30;
			}
			// The admission month counts only if at least 15 days remain in it. Worked example:
			// admission on the 20th of March with a 30-day month gives 11 days, so counting starts
			// in April. Projected to December that is 13-4 = 9 months, and with datRef in November
			// (month 11) it is 11+1-4 = 8 months.
			if (fimmes - diainit + 1 < 15.0) {
				mesinit++;
			}

			if ("S".equals(dectercprojetadez)) {
				meses = 13 - mesinit;
			} else {
				meses = TimeUtils.getMonth(datRef) + 1 - mesinit;
			}
		}
		NativeSql sql = null;
		NativeSql codAntSql = null;
		ResultSet res = null;
		try {
			VarInt afastadoPeriodo = new VarInt();
			// Leave months are counted from admission to datRef, with the dismissal date taken
			// from the context.
			BibliotecaFolha.verificaAfastamento13o(codEmp, codFunc, datRef, datAdm, ContextoFolha.get().getDtDem(), afastadoPeriodo, "MESDIR", false);
			if (afastadoPeriodo.getValue() > 12) {
				mesesPerdidos.setValue(12);
			} else {
				mesesPerdidos.setValue(afastadoPeriodo.getValue());
			}
			if (afastadoPeriodo.getValue() < meses) {
				meses -= afastadoPeriodo.getValue();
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

	/**
	 * Clears the lists and sets every held reference to null, and releases the cached queries, the
	 * providers and the exception factory. Each provider group and the factory are released in
	 * their own try, so one failure does not stop the rest. Errors are printed or traced rather
	 * than thrown.
	 */
	public void releaseResources() {
		afastadoPeriodo = null;
		codEmp = null;
		codFunc = null;
		codUsu = null;
		dataZero = null;
		datFimMovCalc = null;
		datIniMovCalc = null;
		dataPagamento = null;
		referencia = null;
		datRefDD = null;
		referenciaPagamento = null; 
		referenciaOrigem = null;
		diaFerRef = null;
		diaLicRemRef = null;
		diasAfastado = null;
		diasNaoUteisTrab = null;
		diasTrab = null;
		diasUteisTrab = null;
		formulaInterpreter = null;
		referenciaRescisao = null;
		jdbc = null;
		motivoAfa = null;
		salBas = null;
		tipFol = null;
		if (this.erros != null) {
			this.erros.clear();
			this.erros = null;
		}
		if (this.lisCalculados != null) {
			this.lisCalculados.clear();
			this.lisCalculados = null;
		}
		if (this.lisNivGrat != null) {
			this.lisNivGrat.clear();
			this.lisNivGrat = null;
		}
		if (this.observers != null) {
			this.observers.clear();
			this.observers = null;
		}
		if (this.queLicRemProxRef != null) {
			NativeSql.releaseResources(queLicRemProxRef);
			this.queLicRemProxRef = null;
		}
		if (this.quePeriodoAberto != null) {
			NativeSql.releaseResources(quePeriodoAberto);
			this.quePeriodoAberto = null;
		}
		
		try {
			CalculoProvider.releaseResources(this.periodoAquisitivo, this.eventosDigitados, this.eventosComplementar, this.funcionario, this.movimento);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			InMemoryCalculoProvider.releaseResources(this.regraCalculo, this.registroFiscal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.folExcepFac.destroy();
		} catch (Exception e) {
			trace("Falha ao destruir FolhaExceptionFactory");
		} finally {
			// The factory reference is cleared even when destroy fails.
			this.folExcepFac = null;
		}
	}
}
