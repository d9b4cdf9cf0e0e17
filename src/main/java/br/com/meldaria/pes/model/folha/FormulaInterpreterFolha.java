/*
 * Wraps a FormulaInterpreter for payroll formulas. The constructors register the VEVENTO, VLRMOV
 * and VREFLEX closures and install this object as pre-processor, so formula text is rewritten from
 * &E/&I/&F/&R tokens into calls of those closures before it is evaluated. initFormula must run
 * before any event is evaluated: it sets the formula provider and loads the event table into a
 * row-set provider that the eval methods seek by event code, alongside the movement provider given
 * through setRstpMov. A nested VEVENTO call re-enters evalVEvento, then restores the caller's row
 * positions and log entry. Movement values are cached per context, and the cache is cleared
 * whenever context parameters change.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.FormulaInterpreter;
import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.IFormulaPreProcesser;
import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.f1.core.ISimpleTypeProvider;
import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.IFormulaRequestNotifier;
import br.com.meldaria.pes.model.RowSetTypeProvider;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import groovy.lang.Closure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaInterpreterFolha implements IFormulaPreProcesser {

	/**
	 * Callback that VLRMOV uses to fetch a movement value by numeric event id; while none is set,
	 * every VLRMOV call fails with PES_E00132.
	 */
	public interface IResolveMovimento {
		Number resolve(int idEvento) throws Exception;
	}

	/**
	 * Matches tokens such as &E150, &I45, &F7 or &R9, optionally followed by a dotted suffix;
	 * preProcess rewrites only those whose text after the two-character prefix is all digits.
	 */
	private static final Regex regexEventoOrIndice = Regex
			.compile("&(E|I|F|R)\\w+(\\.\\w+)?", 34);

	private static final Regex regexOtherThanDigits = Regex.compile("\\D+", 34);
	public final static List<IFormulaProvider.Formula> listaFormulas = new ArrayList<IFormulaProvider.Formula>();
	public static final List<IFormulaProvider.Formula> listaIndices = new ArrayList<IFormulaProvider.Formula>();

	private FormulaInterpreter fi;
	private IFormulaRequestNotifier formulaRequestNotifier;
	private IResolveMovimento resolvedorMovimentos;

	/**
	 * Keyed by the raw event id object passed to VLRMOV or addMovimentoCache; cleared by
	 * setParams, changeContextParameters and release so values from one context are not reused in
	 * the next.
	 */
	private Map<Object, Number> cacheEventosDeMovimento = new HashMap<Object, Number>();

	private RowSetTypeProvider queEventosTypeProvider;

	private QueMovimentosTypeProvider queMovimentosTypeProvider;

	private HashMap<String, Object> varList =  new HashMap<String, Object>();

	/**
	 * Keyed "eventId:sequence"; a present key makes evalVEvento read the stored formula value
	 * instead of recomputing the movement. setLisDigitados keeps it non-null.
	 */
	private HashMap<String, PayrollItem> lisDigitados = new HashMap<String, PayrollItem>();

	/**
	 * Enables trace; the other two constructors differ only in taking the trace flag and, in the
	 * last one, the isBenef flag for FormulaInterpreter.
	 */
	public FormulaInterpreterFolha() {
		fi = new FormulaInterpreter("Folha");
		fi.setTraceEnabled(true);
		// Makes the interpreter pass formula text through preProcess, which emits the VEVENTO and
		// VREFLEX calls registered below, so both steps are needed together.
		fi.setPreProcesser(this);
		// registra variavel para função VEVENTO
		fi.setVariable("VEVENTO", new EventoClosure());
		// registra variavel para função VLRMOV
		fi.setVariable("VLRMOV", new VlrMovClosure());
		fi.setVariable("VREFLEX", new ReflexivoClosure());
	}
	public FormulaInterpreterFolha(boolean trace) {
		fi = new FormulaInterpreter("Folha");
		fi.setTraceEnabled(trace);
		fi.setPreProcesser(this);
		// registra variavel para função VEVENTO
		fi.setVariable("VEVENTO", new EventoClosure());
		// registra variavel para função VLRMOV
		fi.setVariable("VLRMOV", new VlrMovClosure());
		fi.setVariable("VREFLEX", new ReflexivoClosure());
	}
	public FormulaInterpreterFolha(boolean trace, boolean isBenef) {
		fi = new FormulaInterpreter("Folha", isBenef);
		fi.setTraceEnabled(trace);
		fi.setPreProcesser(this);
		// registra variavel para função VEVENTO
		fi.setVariable("VEVENTO", new EventoClosure());
		// registra variavel para função VLRMOV
		fi.setVariable("VLRMOV", new VlrMovClosure());
		fi.setVariable("VREFLEX", new ReflexivoClosure());
	}

	public void setResolveMovimento(IResolveMovimento rm) {
		this.resolvedorMovimentos = rm;
	}

	/**
	 * Must run before evaluating event formulas, because posicionaQueEvento seeks in
	 * queEventosTypeProvider, which stays null until loadAllEventos fills it.
	 */
	public void initFormula() throws Exception {
		IFormulaProvider formulaProvider = PayrollFormulaManager.getInstance();
		fi.setFormulaProvider(formulaProvider);

		queEventosTypeProvider = loadAllEventos();
		fi.addDataProvider("queEventos", queEventosTypeProvider, false);

		ContextoFolha.get().prepLisEveAcum();
	}

	@SuppressWarnings("deprecation")
	private RowSetTypeProvider loadAllEventos() throws Exception {
		JdbcWrapper jdbc = null;
		PreparedStatement pstm = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			String sqlFormula = //
					"SELECT CODEVENTO, TIPEVENTO, VLREVENTO, INDICE, DESCREVENTO, UNIDADE" + //
							" , SEQCALCULO, ACUMULADOR, FOLHA, FERIAS, RESCISAO, DECTERC, SEMANAL, ADIANTAMENTO" + //
							" , PENSAO, RESILICAO, COMPLEMENTORESC, CODFORM, BASELIQUIDO, PROTEGIDO, REFLEXIVOS" + //
							" , COMPLEMENTAR, PLR " + //
							" FROM TFPEVE " + //
							" ORDER BY CODEVENTO";
			Connection conn = jdbc.getConnection();
			pstm = conn.prepareStatement(sqlFormula, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = pstm.executeQuery();
			// Rows are keyed by CODEVENTO so posicionaQueEvento can seek them with a one-column
			// EntityPrimaryKey holding the event number.
			queEventosTypeProvider = RowSetTypeProvider.build(rs, new String[] { "CODEVENTO" });
			rs.close();
			rs = null;

		} catch (Exception e) {
			// Any failure is registered as PES_E00130 and rethrown as IllegalStateException; the
			// finally block still closes the statement and the session.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00130", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeStatement(pstm);
			JdbcWrapper.closeSession(jdbc);
		}
		return queEventosTypeProvider;

	}

	public void setFormulaProvider(IFormulaProvider formulaProvider) {
		fi.setFormulaProvider(formulaProvider);
	}

	/**
	 * Registra a variável no interpretador e guarda uma cópia textual em varList.
	 */
	public void setVariable(String name, Object value) {
		addVariableToMap(name, value);
		fi.setVariable(name, value);
	}

	public Object getVariable(String name) {
		return fi.getVariable(name);
	}

	/**
	 * Retorna as variáveis registradas via setVariable, já formatadas como texto.
	 */
	public HashMap<String, Object> getPayrollVariables(){
		return this.varList;
	}

	/**
	 * Ids not starting with "F" are treated as event codes, and both providers are positioned,
	 * passing true to update the movement sequence. Only CalculationMustDieException propagates;
	 * any other exception is swallowed and BigDecimal.ZERO is returned.
	 */
	public Number evalFormulaIgnoringCache(String formulaId, boolean mov, String sequencia) throws Exception {
		Number result = BigDecimal.ZERO;
		try {
			if (!formulaId.startsWith("F")) {
				posicionaQueEvento(formulaId);
				posicionaQueMovimento(formulaId, true, sequencia);
			}
			result = fi.evalFormulaIgnoringCache(formulaId, mov);
		} catch (Exception e) {
			if (e instanceof CalculationMustDieException) {
				result = 0;
				throw e;
			}
		}
		return result;
	}

	/**
	 * Strips the "I_" prefix so "I_45" seeks event 45; any other non-numeric id makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void posicionaQueEvento(String formulaId) {
		if (formulaId.startsWith("I_")) {
			formulaId = formulaId.substring(2);
		}

		EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { Integer.parseInt(formulaId) });
		queEventosTypeProvider.seek(key);
	}

	public void setRstpMov(QueMovimentosTypeProvider rstpMov) {
		this.queMovimentosTypeProvider = rstpMov;
	}

	private void posicionaQueMovimento(String formulaId, boolean atualizaSeq, String sequencia) {
		queMovimentosTypeProvider.position(formulaId, atualizaSeq, sequencia);
	}

	private ArrayList<Integer> getQueMovimentoSequencias(String formulaId) {
		return queMovimentosTypeProvider.getQueMovimentoSequencias(formulaId);
	}

	@SuppressWarnings("deprecation")
	public Number evalEventoMedia(String formulaId, BigDecimal indice, int sequencia) throws Exception {
		Number result = BigDecimal.ZERO;
		try {
				queEventosTypeProvider.getCurrentRowIndex();
				String movimentoIndex = queMovimentosTypeProvider.getCurrentRowIndex();

				if (!formulaId.startsWith("F")) {
					posicionaQueMovimento(formulaId, true, Integer.toString(sequencia));
				}

				queMovimentosTypeProvider.setIndiceBackup();
				queMovimentosTypeProvider.setIndice(indice);

				boolean oldRegistraLog = fi.registraLog;
				fi.registraLog = false;

				boolean oldRegistraCache = fi.registraCache;
				fi.registraCache = false;

				try {
					result = fi.evalFormulaIgnoringCache(formulaId, false);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					queMovimentosTypeProvider.loadIndiceBackup();
					fi.registraLog = oldRegistraLog;
					fi.registraCache = oldRegistraCache;
					queMovimentosTypeProvider.position(movimentoIndex);
			}

		} catch (Exception e) {
			if (e instanceof CalculationMustDieException) {
				result = 0;
				throw e;
			}
		}
		return result;
	}

	/**
	 * Ids starting with "F_" or "B_" skip row positioning. Any error other than
	 * CalculationMustDieException is printed and zero is returned, so a failing formula counts
	 * as 0 and does not stop the calculation.
	 */
	public Number evalFormula(String formulaId, boolean mov, String sequencia) throws Exception {
		Number result = BigDecimal.ZERO;
		try {
			if (!formulaId.startsWith("F_") && !formulaId.startsWith("B_")) {
				posicionaQueEvento(formulaId);
				// Passes false for the sequence update, whereas evalFormulaIgnoringCache passes
				// true.
				posicionaQueMovimento(formulaId, false, sequencia);
			}

			result = fi.evalFormula(formulaId, mov);
		} catch (Exception e) {
				if (e instanceof CalculationMustDieException) {
					throw e;
				}
				result = 0;
				e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Any exception yields null, so a failed evaluation cannot be told apart from a formula whose
	 * result is null.
	 */
	public Object evalFormulaAndReturnAsObject(String formulaId) throws Exception {
		Object result = null;
		try {
			result = fi.evalFormulaAndReturnAsObject(formulaId);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Unlike evalFormula, no row positioning is done and every exception propagates.
	 */
	public Number evalFormulaBeneficio(String formulaId, boolean mov) throws Exception {
		Number result = BigDecimal.ZERO;
		try {
			result = fi.evalFormula(formulaId, mov);
		} catch (Exception e) {
			result = 0;
			throw e;
		}
		return result;
	}

	/**
	 * Sums the value over each movement sequence returned for the id, choosing one of three paths
	 * per sequence: formula or base evaluation, movement or rule evaluation, or zero with a log
	 * note that the event is not in the payroll. Example: sequences yielding 10.50 and 4.25 return
	 * 14.75. An empty sequence list skips the loop and returns zero. On any exception the company
	 * and employee codes are printed and the exception is rethrown.
	 */
	public Number evalVEvento(String formulaId) throws Exception {
		Number result = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		try {
			ArrayList<Integer> sequencias = getQueMovimentoSequencias(formulaId);

			for (int i = 0; i < sequencias.size(); i++) {
				Integer sequencia = sequencias.get(i);
				if (!formulaId.startsWith("F_")) {
					posicionaQueEvento(formulaId);
					posicionaQueMovimento(formulaId, false, sequencia.toString());
				}

				// && binds tighter than ||, so this reads: an "F_" id, or a numeric id that is one
				// of ContextoFolha's bases.
				if (formulaId.startsWith("F_") || StringUtils.isNumeric(formulaId) && ContextoFolha.get().getLisBases().contains(Integer.valueOf(formulaId))) {
					try {
						if (formulaId.startsWith("F_")) {
							result = fi.evalFormulaVEvento(formulaId, true);
						} else if (ContextoFolha.get().getEvtInfo(Integer.parseInt(formulaId.replace("F_", ""))).isRegraDeCalculo(ContextoFolha.get().getTipFol()) || ContextoFolha.get().getTipFol().equals("X")) {
							result = fi.evalFormulaVEvento(formulaId, true, false);
						}else {
							// base que não é regra de cálculo para o tipo de folha
							result = BigDecimal.ZERO;
						}

					} catch (Exception e) {
						System.out.println("[aaaaaaaaaaaaaaaaaaaaaaaaa] "+formulaId.replace("F_", ""));
						throw e;
					}
				}else if(queMovimentosTypeProvider.ehRegraOuMov(formulaId)) {
					if(queMovimentosTypeProvider.ehMov(formulaId)) {
						// Builds a key such as "150:2" for event 150 in sequence 2, the form
						// lisDigitados is looked up by.
						String key = formulaId + ":" + sequencia.toString();
						boolean temEventoDigitado = lisDigitados.get(key) != null;

						if (temEventoDigitado) {
							// For an entered value, the value already recorded for the formula is
							// used, with zero when none is recorded.
							result = BigDecimalUtil.getValueOrZero(BigDecimalUtil.getBigDecimal(getFormulaValue(formulaId)));
						} else {
							// Logging and caching are turned off so the per-sequence evaluation
							// does not overwrite the formula's log entry or cached value; both
							// flags are set back to their saved values afterwards.
							boolean registraLog = fi.registraLog;
							boolean registraCache = fi.registraCache;
							fi.registraLog = false;
							fi.registraCache = false;

							result = evalFormulaIgnoringCache(formulaId, true, sequencia.toString());

							fi.registraLog = registraLog;
							fi.registraCache = registraCache;
						}
					} else {
						result = fi.evalFormulaVEvento(formulaId, false);
					}
				}else {
					result = BigDecimal.ZERO;
					fi.createPayrollLogItem(formulaId,"'Evento não está presente na folha e não foi processado'", false);
				}

				// Going through toString keeps the result's exact decimal text instead of
				// converting through double.
				total =  total.add(new BigDecimal(result.toString()));
			}

			return total;

		} catch (Exception e) {
			total =  BigDecimal.ZERO;
			System.out.println("CODEMP: " + ContextoFolha.get().getCodEmpFolha() + " | " + "CODFUNC: " + ContextoFolha.get().getCodFunc());
			e.printStackTrace();
			throw e;
		}
	}

	public void setSimpleTypeProvider(ISimpleTypeProvider simpleTypeProvider) {
		fi.setSimpleTypeProvider(simpleTypeProvider);

	}

	public void addDataProvider(String domain, IComplexTypeProvider dp, boolean isVolatile) {
		fi.addDataProvider(domain, dp, isVolatile);
	}

	@SuppressWarnings("boxing")
	public void setParams(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipoFolha) {
		fi.changeContextParameters(new String[] { "PCODEMP", "PCODFUNC", "PREFERENCIA", "PTIPFOL" }, new Object[] { codEmp, codFunc, referencia, tipoFolha });
		this.cacheEventosDeMovimento.clear();
	}

	public void changeContextParameters(Map<String, Object> contextParameters) {
		fi.changeContextParameters(contextParameters);
		this.cacheEventosDeMovimento.clear();
	}

	public void addFormulaCache(String formulaid, BigDecimal valor) {
		fi.addFormulaCache(formulaid, valor);
	}

	/**
	 * Rewrites in two passes. Each match is replaced in the buffer by a placeholder ${i} and its
	 * replacement is queued; the second pass substitutes the queued text. Example: "&E150 + &F7"
	 * becomes "${0} + ${1}", then "VEVENTO('150') + VEVENTO('F_7')". A token with a non-digit
	 * tail, like "&E150.x", is queued unchanged and restored as is.
	 */
	public StringBuffer preProcess(StringBuffer formula) throws Exception {
		RegexMatcher mEventoIndice = regexEventoOrIndice.matcher(formula);

		int i = 0;

		List<String> itensToReplace = new ArrayList<String>();
		while (mEventoIndice.find()) {
			String var = mEventoIndice.group(0);

			String toReplace = var;
			String eventNbr = var.substring(2);

			if (!regexOtherThanDigits.matcher(eventNbr).find()) {
				if (var.startsWith("&E"))
					toReplace = "VEVENTO('" + eventNbr + "')";
				else if (var.startsWith("&I"))
					toReplace = "VEVENTO('I_" + eventNbr + "')";
				else if (var.startsWith("&F"))
					toReplace = "VEVENTO('F_" + eventNbr + "')";
				else if (var.startsWith("&R"))
					toReplace = "VREFLEX('" + eventNbr + "')";
			}

			// Placeholders never match the pattern, so tokens kept unchanged are not found again
			// after the reset below; without them the loop would rematch those tokens forever.
			formula.replace(mEventoIndice.start(), mEventoIndice.end(), "${" + i + "}");
			itensToReplace.add(toReplace);
			// The buffer changed length, so the matcher restarts from the beginning instead of
			// continuing at stale offsets.
			mEventoIndice.reset();
			i++;
		}

		if (!itensToReplace.isEmpty()) {
			i = 0;
			for (String toReplace : itensToReplace) {
				StringUtils.replaceString("${" + i++ + "}", toReplace, formula);
			}
		}

		return formula;
	}

	/**
	 * Implementa a função VEVENTO usada nas fórmulas.
	 */
	private class EventoClosure extends Closure<Number> {
		public EventoClosure() {
			super(null);
		}

		@Override
		public Number call(Object codEvento) {
			int oldQueEve = queEventosTypeProvider.getCurrentRowIndex();
			String oldQueMov = queMovimentosTypeProvider.getCurrentRowIndex();

			String codFormLog = fi.getCurLog().getCodForm();

			String idEvento = codEvento.toString();

			boolean ehFormulaAuxiliar = idEvento.contains("F");

			Number v = 0;
			try {
				v = evalVEvento(idEvento);
				BigDecimal value = BigDecimal.valueOf(v.doubleValue()).setScale(ehFormulaAuxiliar ? 3 : 2, RoundingMode.HALF_EVEN);

				fi.getCurLog().setValue(value);
				v = value;

				if (formulaRequestNotifier != null)
					formulaRequestNotifier.onRequest(idEvento, v);
				return v;
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00131", new IllegalStateException(e));
			} finally {
				queEventosTypeProvider.goToRecord(oldQueEve);
				queMovimentosTypeProvider.position(oldQueMov);
				fi.setCurLog(codFormLog);
				fi.getCurLog().addVariable(new PayrollLogItem.LogVarInfo((ehFormulaAuxiliar ? "&" : "&E") + idEvento, v.toString()));
			}
		}

	}

	/**
	 * Implementa a função VREFLEX usada nas fórmulas.
	 */
	private class ReflexivoClosure extends Closure<Number> {
		public ReflexivoClosure() {
			super(null);
		}

		@Override
		public Number call(Object idEvento) {

			try {
				Number v = fi.getFormulaValue(idEvento.toString());

				if (v == null)
					v = BigDecimal.ZERO;

				fi.getCurLog().addVariable(new PayrollLogItem.LogVarInfo("&R" + idEvento.toString(), v.toString()));
				return v;
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00131", new IllegalStateException(e));
			}
		}

	}

	/**
	 * Implementa a função VLRMOV usada nas fórmulas.
	 */
	private class VlrMovClosure extends Closure<Number> {
		public VlrMovClosure() {
			super(null);
		}

		@Override
		public Number call(Object idEvento) {

			try {
				if (resolvedorMovimentos == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00132", new IllegalStateException("Implementação de '" + IResolveMovimento.class.getName() + "' deve ser informado para eventos de movimento."));
				} else {
					if (ContextoFolha.get().getLisBases().contains(((Number)idEvento).intValue()))
						return ContextoFolha.get().getBase(((Number)idEvento).intValue());
					else if (cacheEventosDeMovimento.containsKey(idEvento))
						return cacheEventosDeMovimento.get(idEvento);
					else {
						Number n = resolvedorMovimentos.resolve(((Number) idEvento).intValue());
						fi.getCurLog().addVariable(new PayrollLogItem.LogVarInfo("VLRMOV(" + idEvento.toString() + ")", n.toString()));

						cacheEventosDeMovimento.put(idEvento, n);
						return n;
					}

				}
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00131", new IllegalStateException(e));
			}

		}

	}

	public FormulaInterpreter.CompiledScript compileScript(IFormulaProvider.Formula f) throws Exception {
		return fi.compileScript(f);
	}

	/**
	 * Accumulates per id: adding 10 and then 5 for the same id stores 15.
	 */
	public void addMovimentoCache(Object idEvento, BigDecimal valorEvento, String sequencia) {
		if (this.cacheEventosDeMovimento.get(idEvento) != null){
			BigDecimal valor = new BigDecimal(this.cacheEventosDeMovimento.get(idEvento).toString());
			valor = valor.add(valorEvento);

			this.cacheEventosDeMovimento.put(idEvento, valor);
		}else {
			this.cacheEventosDeMovimento.put(idEvento, valorEvento);
		}
	}

	public void addStaticMethods(Class<?> staticClass) {
		fi.addStaticMethods(staticClass);

	}

	public void setFormulaRequestNotifier(IFormulaRequestNotifier iNotifierFormulaRequest) {
		this.formulaRequestNotifier = iNotifierFormulaRequest;
	}

	public void createNewLogEntry(String formulaId) {
		fi.createNewLogEntry(formulaId);
	}

	public PayrollLogItem getCurLogEntry() {
		return fi.getCurLog();
	}

	public Map<String, PayrollLogItem> getLogs() {
		return fi.getLogs();
	}

	public FormulaInterpreter.CompiledFormula getCompiledFormula(String id) {
		return fi.getCompiledFormula(id);
	}

	/**
	 * Leaves fi null, so any later call that delegates to the interpreter throws
	 * NullPointerException; the instance cannot be reused after this.
	 */
	public void release() {
		cacheEventosDeMovimento.clear();
		varList.clear();

		resolvedorMovimentos = null;
		fi.release();
		fi = null;

	}

	/**
	 * Holds a formula's id, source text, volatile flag and change timestamp, all set once in the
	 * constructor.
	 */
	public static class FormulaFolha implements IFormulaProvider.Formula {
		private static final long serialVersionUID = 1L;

		private String id;
		private String text;
		private Timestamp dtAlter;
		private boolean isVolatile;

		public FormulaFolha(String id, String text, boolean isVolatile, Timestamp dtAlter) {
			this.id = id;
			this.text = text;
			this.isVolatile = isVolatile;
			this.dtAlter = dtAlter;
		}

		@Override
		public String getId() {
			return this.id;
		}

		public String getSourceText() {
			return this.text;
		}

		public boolean isVolatile() {

			return this.isVolatile;
		}

		public Timestamp getDtAlter() {
			return this.dtAlter;
		}
	}

	/**
	 * Retorna o valor calculado da fórmula informada.
	 *
	 * @param codEvento Formula Id de um evento Ex.: 499
	 */
	public Number getFormulaValue (String codEvento) {
		return fi.getFormulaValue(codEvento);
	}

	/**
	 * Adiciona uma variável, formatada como texto, a um map interno.
	 * @param name Nome da variável
	 * @param value valor da variável
	 */
	private void addVariableToMap(String name, Object value) {
		// A null value is stored as an empty string; Timestamp and java.sql.Date go through
		// TimeUtils.formataDDMMYYYY, and everything else through string concatenation.
		String vlr = "";
		if(value != null) {
			if(value instanceof Timestamp || value instanceof Date) {
				vlr = TimeUtils.formataDDMMYYYY(value);
			}else {
				vlr = value+"";
			}
		}
		// The name is upper-cased, so "pcodemp" and "PCODEMP" share one entry.
		varList.put(name.toUpperCase(), vlr);
	}

	public void setTrace(boolean trace) {
		fi.setTraceEnabled(trace);
	}

	public void setDescricaoEventos(Map<String, String> descricaoEventos) {
		fi.setDescricaoEventos(descricaoEventos);
	}
	/**
	 * A null argument installs a fresh empty map, so evalVEvento's lookup never hits a null map;
	 * otherwise the caller's map is kept by reference and later changes to it are seen here.
	 */
	public void setLisDigitados(HashMap<String, PayrollItem> lisDigitados) {
		if (lisDigitados == null) {
			this.lisDigitados = new HashMap<String, PayrollItem>();
		} else {
			this.lisDigitados = lisDigitados;
		}
	}
}
