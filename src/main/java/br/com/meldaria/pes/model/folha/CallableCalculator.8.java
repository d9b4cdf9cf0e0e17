/*
 * Computes payroll values for one employee as a Callable yielding PayrollResult, and reports
 * progress to registered StatusObserver instances. Queries, result sets and calculation state are
 * held in fields that several methods share. The salary-with-reduction calculation reads reduction
 * periods from TFPFCPU, merges in the reduction stored on the employee's TFPFUN record, and
 * prorates reduced and full salary by day across the month. It reads the current row of
 * rsetPrefSind and the params, jdbc and datRef fields, so these must be set first.
 * releaseResources tears all of this down, and the object can't be used afterwards.
 */
package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {

	private boolean trace = false;

	/**
	 * Read in calcularSalarioComReducao through its CALCRESIDUOADM column, so it must already sit
	 * on a current row when that method runs.
	 */
	private ResultSet rsetPrefSind = null;
	private ResultSet rsetRegFiscal = null;
	private ResultSet rsetDifGratif = null;
	private ResultSet quePerAquisResult = null;
	private ResultSet queEvtsDigi = null;
	private ResultSet queEvtsComplementar = null;
	private ResultSet verificaOcorFerResult = null;
	private ResultSet rsetIncorpora = null;
	private ResultSet rsQueFormulasNewMed = null;
	
	private BigDecimal codEmpCalc;
	private BigDecimal codFuncCalc;
	private BigDecimal diasTrab = BigDecimal.ZERO;
	private BigDecimal salBas;
	private BigDecimal codEmpDiasUteis = BigDecimal.ZERO;
	private BigDecimal codEmp;
	private BigDecimal codUsu;
	
	private String tipFolCalc;
	private String gloDissidio = "N";		
	private String strEveSuple;
	private String strEveFixo;
	private String strEveMovimento;
	private String tipFol;
	
	private NativeSql insMovPlanoSaude = null;
	private NativeSql queMovimento = null;
	private NativeSql queFuncionario = null;
	private NativeSql quePerAquis = null;
	private NativeSql queEventosDigitados = null;
	private NativeSql queEventosComplementar = null;
	private NativeSql verificaOcorFer = null;
	private NativeSql queEvtsIncorpora = null;
	private NativeSql queLicRemProxRef = null;
	private NativeSql quePeriodoAberto = null;
	private NativeSql queFormulasNewMed = null;
	
	private Timestamp datRefCalc;
	private Timestamp datRefAnt;
	private Timestamp gloDataDemissao;
	private Timestamp datReferenciaPagto;
	private Timestamp gloDataRefRescisao;
	private Timestamp datRefPSaude;
	private Timestamp ultDiaDatRef;
	private Timestamp datPagtoCalc;
	private Timestamp datIniMovCalc;
	private Timestamp datFimMovCalc;
	/**
	 * Epoch instant (milliseconds zero), kept as a fixed date value.
	 */
	private Timestamp dataZero = new Timestamp(0);
	private Timestamp datFimDiasUteis = null;
	private Timestamp datIniDiasUteis = null;		
	private Timestamp datIniMov;
	private Timestamp datFimMov;
	private Timestamp datRef;
	private Timestamp datPagto;
	private Timestamp datRefOrig;
	
	private VarString motivoAfa = new VarString(" ");
	private VarInt diaFerRef = new VarInt();
	private VarInt diaLicRemRef = new VarInt();
	private VarInt diasUteisTrab = new VarInt();
	private VarInt diasNaoUteisTrab = new VarInt();
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();

	private Map<String, BigDecimal> lisNivGrat = new HashMap<String, BigDecimal>();
	/**
	 * TreeMap keeps the integer keys in ascending order, so iterating it visits the
	 * calculated-event lists sorted by key.
	 */
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
	
	private ArrayList<FolhaExceptionData> erros;
	/**
	 * Walked by the three notify and reset methods, which throw if this is still null or has been
	 * nulled by releaseResources.
	 */
	private ArrayList<StatusObserver> observers;
	private JdbcWrapper jdbc = null;
	private TimeUtils.DataDecoder datRefDD;
	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;	
	private PayrollCalcParams params;
	
	/**
	 * calcularSalarioComReducao declares its own local formatter with time of day, which hides
	 * this field inside that method.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Ends the object's life: scalars are nulled, collections are emptied and then dropped, each
	 * NativeSql goes back through NativeSql.releaseResources, and open result sets are closed. A
	 * failed close is only traced, so one bad ResultSet does not stop the others from being
	 * released. Any later call to the observer methods fails because observers is null.
	 */
	public void releaseResources() {
		afastadoPeriodo = null;
		codEmp = null;
		codEmpCalc = null;
		codEmpDiasUteis = null;
		codFuncCalc = null;
		codUsu = null;
		dataZero = null;
		datFimDiasUteis = null;
		datFimMov = null;
		datFimMovCalc = null;
		datIniDiasUteis = null;
		datIniMov = null;
		datIniMovCalc = null;
		datPagto = null;
		datPagtoCalc = null;
		datRef = null;
		datRefAnt = null;
		datRefCalc = null;
		datRefDD = null;
		datReferenciaPagto = null;
		datRefOrig = null;
		datRefPSaude = null;
		diaFerRef = null;
		diaLicRemRef = null;
		diasAfastado = null;
		diasNaoUteisTrab = null;
		diasTrab = null;
		diasUteisTrab = null;
		formulaInterpreter = null;
		gloDataDemissao = null;
		gloDataRefRescisao = null;
		gloDissidio = null;
		jdbc = null;
		motivoAfa = null;
		salBas = null;
		strEveFixo = null;
		strEveMovimento = null;
		strEveSuple = null;
		tipFol = null;
		tipFolCalc = null;
		ultDiaDatRef = null;
		
		// Clearing before nulling empties the collection for any other holder of the same
		// instance, not only this object.
		if (erros != null) {
			erros.clear();
			erros = null;
		}
		if (lisCalculados != null) {
			lisCalculados.clear();
			lisCalculados = null;
		}
		if (lisNivGrat != null) {
			lisNivGrat.clear();
			lisNivGrat = null;
		}
		if (observers != null) {
			observers.clear();
			observers = null;
		}
		if (insMovPlanoSaude != null) {
			NativeSql.releaseResources(insMovPlanoSaude);
			insMovPlanoSaude = null;
		}
		if (queMovimento != null) {
			NativeSql.releaseResources(queMovimento);
			queMovimento = null;
		}
		if (queFuncionario != null) {
			NativeSql.releaseResources(queFuncionario);
			queFuncionario = null;
		}
		if (quePerAquis != null) {
			NativeSql.releaseResources(quePerAquis);
			quePerAquis = null;
		}
		if (queEventosDigitados != null) {
			NativeSql.releaseResources(queEventosDigitados);
			queEventosDigitados = null;
		}
		if (queEventosComplementar != null) {
			NativeSql.releaseResources(queEventosComplementar);
			queEventosComplementar = null;
		}
		if (verificaOcorFer != null) {
			NativeSql.releaseResources(verificaOcorFer);
			verificaOcorFer = null;
		}
		if (queEvtsIncorpora != null) {
			NativeSql.releaseResources(queEvtsIncorpora);
			queEvtsIncorpora = null;
		}
		if (queLicRemProxRef != null) {
			NativeSql.releaseResources(queLicRemProxRef);
			queLicRemProxRef = null;
		}
		if (quePeriodoAberto != null) {
			NativeSql.releaseResources(quePeriodoAberto);
			quePeriodoAberto = null;
		}
		if (queFormulasNewMed != null) {
			NativeSql.releaseResources(queFormulasNewMed);
			queFormulasNewMed = null;
		}
		if (rsetDifGratif != null) {
			try { rsetDifGratif.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet rsetDifGratif: " + e.getMessage());
			}
			rsetDifGratif = null;
		}
		if (rsetPrefSind != null) {
			try { rsetPrefSind.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet rsetPrefSind: " + e.getMessage());
			}
			rsetPrefSind = null;
		}
		if (rsetRegFiscal != null) {
			try { rsetRegFiscal.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet rsetRegFiscal: " + e.getMessage());
			}
			rsetRegFiscal = null;
		}
		if (quePerAquisResult != null) {
			try { quePerAquisResult.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet quePerAquisResult: " + e.getMessage());
			}
			quePerAquisResult = null;
		}
		if (queEvtsDigi != null) {
			try { queEvtsDigi.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet queEvtsDigi: " + e.getMessage());
			}
			queEvtsDigi = null;
		}
		if (queEvtsComplementar != null) {
			try { queEvtsComplementar.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet queEvtsComplementar: " + e.getMessage());
			}
			queEvtsComplementar = null;
		}
		if (verificaOcorFerResult != null) {
			try { verificaOcorFerResult.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet verificaOcorFerResult");
			}
			verificaOcorFerResult = null;
		}
		if (rsetIncorpora != null) {
			try { rsetIncorpora.close(); }
			catch (Exception e) {
				trace("Falha ao fechar ResultSet rsetIncorpora: " + e.getMessage());
			}
			rsetIncorpora = null;
		}
		if(rsQueFormulasNewMed != null) {
			try {rsQueFormulasNewMed.close();}
			catch(Exception e) {
				trace("Falha ao fechar ResultSet rsQueFormulasNewMed: " + e.getMessage());
			}
		}
		// The finally block drops folExcepFac even when destroy throws; if the factory was never
		// set, the resulting exception is caught here as well.
		try	{
			folExcepFac.destroy();
		} catch (Exception e) {
			trace("Falha ao destruir FolhaExceptionFactory");
		} finally {
			folExcepFac = null;
		}
	}
	
	@Override
	public void notifyObserversQtd(int qtd) {
		Iterator<StatusObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateQtd(qtd);
		}
		ite = null;
	}
	
	@Override
	public void notifyObserversStage(int stage) {
		Iterator<StatusObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().updateStage(stage);
		}
		ite = null;
	}
	
	@Override
	public void resetObserversCount() {
		Iterator<StatusObserver> ite = observers.iterator();
		while (ite.hasNext()) {
			ite.next().resetCounter();
		}
		ite = null;
	}
	
	/**
	 * Names threads "CallableCalculatorThread-0", "-1" and so on. AtomicInteger.getAndIncrement
	 * gives each concurrent newThread call a distinct number. As with any new Thread, daemon
	 * status and priority come from the creating thread.
	 */
	public static class CallableCalculatorThreadFactory implements ThreadFactory {
		private AtomicInteger threadNum = new AtomicInteger(0);
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "CallableCalculatorThread-" + threadNum.getAndIncrement());
		}
	}
	
	/**
	 * Fun??o para retornar se o funcion?rio foi, ou n?o, admitido no m?s da folha calculada
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param ref M?s de refer?ncia
	 * @return
	 * @throws Exception
	 */
	private boolean admitidoNaReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		// Stays false unless the admission date is read and falls inside the month.
		boolean admitidoRef = false;
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			// Uses the connection from ContextoFolha rather than the jdbc field, so this check
			// works without that field.
			sql = new NativeSql(ContextoFolha.get().getJdbc());
			sql.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();

			// The registered error is caught by the method's own catch below, so a missing
			// employee row prints a trace and yields false instead of propagating.
			if(!res.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01540", new Exception("Funcion\u00ef\u00bf\u00bdrio n\u00ef\u00bf\u00bdo possui data de admiss\u00ef\u00bf\u00bdo"));
			}

			// Admission must be strictly after ref and before the day following
			// TimeUtils.getMonthEnd(ref). For example, with ref 01/03 00:00 and a month end of
			// 31/03, the bound is 01/04, so an admission on 15/03 returns true.
			Timestamp dtadm = res.getTimestamp("DTADM");
			
			//A admiss?o deve ser depois do in?cio do m?s de refer?ncia e antes do in?cio do pr?ximo m?s
			admitidoRef = (dtadm.after(ref) && dtadm.before(TimeUtils.dataAddDay(TimeUtils.getMonthEnd(ref), 1)));
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null) {
				res.close();
				res = null;
			}
		}
		
		return admitidoRef;
	}
	
	/**
	 * M?todo para calcular o sal?rio base quando funcion?rio tem jornada com redu??o<br><br>
	 * @param CODEMP
	 * @param CODFUNC
	 * @param REFERENCIA
	 * @param inicio
	 * @param fim
	 * @return
	 * @throws Exception
	 */
	private BigDecimal calcularSalarioComReducao(BigDecimal CODEMP, BigDecimal CODFUNC,
			Timestamp REFERENCIA, Timestamp inicio, Timestamp fim) throws Exception {
		// Stays null unless an option branch assigns it, so null comes back for an unknown option
		// or when any step throws.
		BigDecimal salario = null;
		JsonArray historicoReducoes = new JsonArray();
		int diasComReducao = 0;
		int diasSemReducao = 0;
		
		NativeSql sqlFun = null;
		ResultSet rs = null;

		SimpleDateFormat sdf = null;
		
		try {
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Timestamp dtFim = TimeUtils.clearTime(fim);

			// O c?lculo pode ser feito de tr?s formas:
			// 0 - Com redu??o
			// 1 - Pelo sal?rio base da ficha
			// 2 - Pelo sal?rio Cpu com base reduzida e percentual de redu??o da folha
			String opcaoCalculoSalario = params.getOpcaoCalculoSalario();
			
			boolean residuos = false;
			// Needs both the union preference flag on the current rsetPrefSind row and an
			// admission inside REFERENCIA's month.
			if("S".equals(rsetPrefSind.getString("CALCRESIDUOADM")) && admitidoNaReferencia(CODEMP, CODFUNC, REFERENCIA)) {
				residuos = true;
			}

			// Month and year come from the datRef field, not from the REFERENCIA parameter. The
			// result becomes both the last day used for dtFim and the daily divisor diasMes.
			int ultimoDia = buscaUltimoDia(residuos, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
			int diasMes = ultimoDia;
			
			// Sal?rio base da TFPFUN
			BigDecimal salbaseTFPFUN = null;
			BigDecimal salbaseRedTFPFUN = null;
			
			// Dados da TFPFUN nos campos SALBASECPU e PERREDCPU
			BigDecimal salbaseCpuTFPFUN = null;
			BigDecimal perRedCpuTFPFUN = null;
			
			boolean usaSalRedHistorico = false;
						
			try {
				historicoReducoes = getHistoricoReducoesByReferencia(CODEMP, CODFUNC, inicio, dtFim);

				JsonObject funData = new JsonObject();

				sqlFun = new NativeSql(jdbc);
				sqlFun.appendSql("SELECT SALBASE, SALBASERED, SALBASECPU, DTINICIORED, DTFIMRED, PERREDCPU, SUSPCONTRATO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sqlFun.setNamedParameter("CODEMP", CODEMP);
				sqlFun.setNamedParameter("CODFUNC", CODFUNC);

				rs = sqlFun.executeQuery();

				if (rs.next()) {
					// The keys mirror the columns selected from TFPFCPU (SALBASE taken from
					// SALBASECPU), so compareAndAdd can compare the current reduction with the
					// history rows and skip it when an equal entry exists.
					funData.addProperty("SALBASE",(rs.getString("SALBASECPU") != null ? rs.getString("SALBASECPU") : ""));
					funData.addProperty("SALBASERED", (rs.getString("SALBASERED") != null ? rs.getString("SALBASERED") : ""));
					funData.addProperty("DTINICIO", (rs.getTimestamp("DTINICIORED") != null ? sdf.format(rs.getTimestamp("DTINICIORED")) : ""));
					funData.addProperty("DTFIM", (rs.getTimestamp("DTFIMRED") != null ? sdf.format(rs.getTimestamp("DTFIMRED")) : ""));
					funData.addProperty("SUSPCONTRATO", (rs.getString("SUSPCONTRATO") != null ? rs.getString("SUSPCONTRATO") : ""));

					// The current reduction joins the history only when it has a start date.
					if (!"".equals(JsonUtils.getString(funData, "DTINICIO"))) {
						historicoReducoes = compareAndAdd(historicoReducoes, funData);
					}
					// Definindo o sal?rio base da TFPFUN
					salbaseTFPFUN = (rs.getBigDecimal("SALBASE") != null) ? rs.getBigDecimal("SALBASE") : BigDecimal.ZERO;
					salbaseRedTFPFUN = (rs.getBigDecimal("SALBASERED") != null) ? rs.getBigDecimal("SALBASERED") : BigDecimal.ZERO;
					salbaseCpuTFPFUN = (rs.getBigDecimal("SALBASECPU") != null) ? rs.getBigDecimal("SALBASECPU") : BigDecimal.ZERO;
					perRedCpuTFPFUN = rs.getBigDecimal("PERREDCPU");

					// A zero or missing SALBASERED makes a full-month reduction take its reduced
					// salary from the history entry.
					if (salbaseRedTFPFUN.compareTo(BigDecimal.ZERO) == 0) usaSalRedHistorico = true;
					
					// Equal base and reduced salaries switch the full salary to SALBASECPU, e.g.
					// SALBASE 2000, SALBASERED 2000, SALBASECPU 2500 gives 2500.
					if (salbaseTFPFUN.compareTo(salbaseRedTFPFUN) == 0) {
						salbaseTFPFUN = salbaseCpuTFPFUN;
					}
				}
			} catch (Exception e) {
				// A failed query leaves any history collected so far and null TFPFUN values; a
				// later null dereference then ends in the outer catch.
				e.printStackTrace();
			} finally {
				if (sqlFun != null) {
					NativeSql.releaseResources(sqlFun);
					sqlFun = null;
				}

				if (rs != null) {
					rs.close();
					rs = null;
				}
			}

			// No overlapping reduction at all is signalled by null.
			if (historicoReducoes.size() == 0) {
				return null;
			}
			
			BigDecimal salarioComReducao = BigDecimal.ZERO;
			BigDecimal salarioSemReducao = BigDecimal.ZERO;

			int totalDiasReducaoReferencia = 0;
			
			// Moves the end to day ultimoDia, so the clamp below uses the last counted day of the
			// month.
			if(TimeUtils.getDay(dtFim) != ultimoDia) {
				dtFim = new Timestamp(TimeUtils.set(dtFim.getTime(), ultimoDia, 5));
			}

			// O loop sempre feito para saber quantos dias de cada sal?rio devem ser pagos
			for (JsonElement element : historicoReducoes) {

				JsonObject reducao = element.getAsJsonObject();

				Timestamp inicioReducao = JsonUtils.getTimestamp(reducao, "DTINICIO");
				Timestamp fimReducao = JsonUtils.getTimestamp(reducao, "DTFIM");
				
				BigDecimal salbaseRedTFPFCPU = (JsonUtils.getBigDecimal(reducao, "SALBASERED") != null) ? JsonUtils.getBigDecimal(reducao, "SALBASERED") : BigDecimal.ZERO;
				
				boolean booSuspensao = "S".equals(JsonUtils.getString(reducao, "SUSPCONTRATO"));

				// Limita o per?odo da redu??o ao per?odo calculado
				if (inicioReducao.before(inicio) || TimeUtils.getDifference(inicioReducao, inicio) == 0) {
					inicioReducao = inicio;
				}

				if (fimReducao.after(dtFim) || TimeUtils.getDifference(fimReducao, dtFim) == 0) {
					fimReducao = dtFim;
				}

				// Suspension entries add nothing to the reduced-day total, so their days stay
				// among the days paid at full salary.
				if(!booSuspensao) {
					// Inclusive count: 01/03 to 10/03 differs by 9 days, and the increment makes
					// it 10.
					diasComReducao = TimeUtils.getDifference(inicioReducao, fimReducao);
					diasComReducao++;
					
					// Summed before the cap, and later subtracted from diasMes to get the days
					// without reduction.
					totalDiasReducaoReferencia += diasComReducao;
					if (diasComReducao > diasMes) {
						diasComReducao = diasMes;
					}

					// A reduction covering the whole month replaces the accumulated amount rather
					// than adding to it.
					if (diasComReducao == diasMes) {
						salarioSemReducao = BigDecimal.ZERO;
						salarioComReducao = salbaseRedTFPFUN;

						if (usaSalRedHistorico && salbaseRedTFPFCPU != null) {
							salarioComReducao = salbaseRedTFPFCPU;
						}
						
					} else if (diasComReducao < diasMes) {
						// Prorates at scale 5 with HALF_EVEN. For example, SALBASERED 1500 in a
						// 30-day month for 10 days gives 1500/30 = 50.00000 × 10 = 500.00000.
						salarioComReducao = salarioComReducao.add((salbaseRedTFPFCPU.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(diasComReducao)));
					}
				}
			}

			// diasComReducao holds the value from the last non-suspension entry processed, or 0 if
			// there was none. For example, 30 days with 10 reduced and a full salary of 3000 gives
			// 100 × 20 = 2000, so option "0" returns 500 + 2000 = 2500.
			if (diasComReducao != diasMes && diasComReducao < diasMes) {
				diasSemReducao = diasMes - totalDiasReducaoReferencia;
				salarioSemReducao = (salbaseTFPFUN.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(diasSemReducao));
			}

			if (opcaoCalculoSalario.equals("0")) {
				salario = salarioComReducao.add(salarioSemReducao);
			} else if (opcaoCalculoSalario.equals("1")) {
				// Option "1" ignores the day split and returns the full salary.
				salario = salbaseTFPFUN;
			} else if (opcaoCalculoSalario.equals("2")) {
				// Subtracts a percentage of the full salary: 3000 with PERREDCPU 25 gives 3000 −
				// 30 × 25 = 2250. Dividing by 100 always terminates, so the exact divide does not
				// throw.
				salario = salbaseTFPFUN.subtract((salbaseTFPFUN.divide(new BigDecimal(100))).multiply(perRedCpuTFPFUN));
			}		

		} catch (Exception e) {
			// Any failure is printed, and whatever salario holds is returned, normally null.
			e.printStackTrace();
		}
		
		return salario;
	}
	
	/**
	 * Adiciona o objeto ao array quando ainda n?o houver um elemento igual nele
	 * 
	 * @param array
	 * @param object
	 * @return array com o objeto adicionado, se necess?rio
	 */
	private JsonArray compareAndAdd(JsonArray array, JsonObject object) throws Exception{
		// Returns null when both arguments are null, and the array unchanged when only the object
		// is null.
		JsonArray result = null;
		
		if (array == null && object == null) {
			return result;
		}
		
		if (array != null && object == null) {
			return array;
		}
		
		boolean addData = true;
		
		// Uses Gson's member-by-member JsonObject equality, so only an entry with identical keys
		// and values counts as a duplicate.
		for (JsonElement element : array) {
			JsonObject obj = (JsonObject) element;
			if (obj.equals(object)) {
				addData = false;
			}
		}
		
		if (array == null) {
			array = new JsonArray();
		}
		
		if (addData) {
			// Adds to the caller's array in place and returns that same instance.
			array.add(object);
		}
		
		result = array;
		
		return result;
	}
	
	/**
	 * M?todo para retornar o hist?rico de redu??es de jornada de um funcion?rio dentro de um range de refer?ncia
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param inicioReferencia
	 * @param fimReferencia
	 * @return historico Redu??es daquele funcion?rio no per?odo
	 */
	private JsonArray getHistoricoReducoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception {
		// Returned empty when nothing overlaps or the query fails; rows read before a failure are
		// kept.
		JsonArray historico = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM, SUSPCONTRATO FROM TFPFCPU");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			// Together with the next condition this selects every period overlapping the range,
			// bounds included. For example, a reduction from 15/02 to 10/03 matches a range from
			// 01/03 to 31/03.
			sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
			sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
			// Rows with STATUS 'H' are left out of the history.
			sql.appendSql(" AND STATUS <> 'H'");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
			sql.setNamedParameter("FIMREFERENCIA", fimReferencia);
			rs = sql.executeQuery();
			
			while(rs.next()) {
				// Each row becomes one JsonObject built by JsonUtils from the selected columns, in
				// the shape calcularSalarioComReducao reads.
				JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);
				historico.add(reducao);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
		
		return historico;
	}
	
}
