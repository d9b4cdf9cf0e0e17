/*
 * Computes one employee's payroll events into a Payroll. Employee data is loaded into the shared
 * ContextoFolha, and the formula interpreter's variables are reset to neutral values. Typed events
 * are then added first, and the movement provider is walked to evaluate a value and an index
 * formula for each movement. Every accepted amount feeds the context's bases and the running
 * totals TOTLIQU, TOTPROV and TOTDESC. Separately, closed bases with a non-zero total become
 * synthetic items. Failures are collected in erros rather than thrown, except internal failures of
 * the index conversion or evaluation.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.f1.exceptions.FalhaRecuperarAcumuladosException;
import br.com.meldaria.f1.exceptions.LockedBaseException;
import br.com.meldaria.f1.exceptions.RegrasCalculoMediasNaoEncontradasException;
import br.com.meldaria.f1.exceptions.TabelaDeFeriasVaziaException;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.MovimentoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegistroFiscalProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Yields a PayrollResult as a Callable. Its fields hold per-calculation state that the methods
 * below mutate, so an instance serves one calculation at a time.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

	/**
	 * Records an event's code, its type (1 for a proventos entry, -1 for a discount, as the loops
	 * treat it) and its final value.
	 */
	private class EventoCalculado {
		private final int codEvento;
		private final int tipo;
		private final BigDecimal valor;

		public EventoCalculado(final int codEvento, final int tipo, final BigDecimal valor) {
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
	 * Supplementary gross and net event codes; supplementary movements with either code are
	 * skipped in the movement loop.
	 */
	private Integer codEventoLiqSuplementar = 0;
	private Integer codEventoBrutoSuplementar = 0;
	/**
	 * When true during a complementary rescission, the sequence part of the typed-event key is
	 * offset by 500.
	 */
	private boolean ehRecalculo;

	private BigDecimal codEmp;

	private BigDecimal codFunc;

	private BigDecimal codUsu;

	/**
	 * Proventos sum kept only for complementary calculations; it is reset to zero after being
	 * written to the payroll.
	 */
	private BigDecimal provComplementar = BigDecimal.ZERO;

	private BigDecimal descComplementar = BigDecimal.ZERO;

	private String tipFol;

	/**
	 * Real payroll type. The vacation checks, the intermittent base filter and the recalculation
	 * key offset use it instead of tipFol.
	 */
	private String tipFolReal;
	private String nomeUsu;

	/**
	 * Epoch timestamp used as the empty value for the date variables.
	 */
	private Timestamp dataZero = new Timestamp(0);
	private Timestamp referencia;

	private ContextoFolha ctx;

	private RegraCalculoProvider regraCalculo;
	private RegistroFiscalProvider registroFiscal;
	private PeriodoAquisitivoProvider periodoAquisitivo;

	private FuncionarioProvider funcionario;

	private MovimentoProvider movimento;

	/**
	 * Typed events keyed "code:sequence", for example "15:2". A movement whose key is present is
	 * not evaluated, so the typed value wins.
	 */
	private HashMap<String, PayrollItem> lisDigitados = new HashMap<>();

	/**
	 * Ordered by event code. Each code keeps a list because typed and computed events, or several
	 * sequences, can share one code.
	 */
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<>();

	/**
	 * Errors and warnings gathered during the calculation; most formula failures add one entry and
	 * stop the movement loop.
	 */
	private ArrayList<FolhaExceptionData> erros;

	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;

	private PayrollCalcParams params;

	/**
	 * Parses the dismissal date as day/month/four-digit year. A parse failure throws out of the
	 * initialisation.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Event codes of the bases that acumulaBasesFuncionario turns into payroll items.
	 */
	private List<Integer> lisBases;

	/**
	 * Must run before the event calculation: it binds the interpreter to company, employee,
	 * reference and payroll type, and zeroes the totals that the event loop then updates.
	 */
	private void inicializaDadosFuncionarioGeral(final Payroll folha) throws Exception {

		ctx.setDtAdm(funcionario.dataAdmissao());
		// A null dismissal date clears any value left on the shared context by an earlier run.
		if (params.getDataDemis() != null) {
			this.ctx.setDtDem(new Timestamp(sdf.parse(params.getDataDemis()).getTime()));
		} else {
			this.ctx.setDtDem(null);
		}
		ctx.setVinculo(funcionario.vinculo());

		folha.setSalBaseFun(funcionario.salarioBase());

		// Only a complementary rescission gets DTDEMISSAO, and it comes from the employee
		// provider, not from params.
		if (TipoFolha.ehRescisaoComplementar(tipFol)) {
			formulaInterpreter.setVariable("DTDEMISSAO", funcionario.dataDemissao());
		}

		formulaInterpreter.setParams(codEmp, codFunc, referencia, tipFol);

		formulaInterpreter.setVariable("VlrIncorpora", BigDecimal.ZERO);

		formulaInterpreter.setVariable("MOTIVOAFA", " ");

		formulaInterpreter.setVariable("RECOMPOECOMPL", "N");

		formulaInterpreter.setVariable("DATALICGESTANTE", dataZero);
		formulaInterpreter.setVariable("DATAAFASTAMENTO", dataZero);

		formulaInterpreter.setVariable("FOLHACPL", "N");
		formulaInterpreter.setVariable("DIAFERINTERMITENTE", 0);

		formulaInterpreter.setVariable("DIASUTEISTRABREF", BigDecimal.ZERO);

		formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", BigDecimal.ZERO);

		formulaInterpreter.setVariable("DIASAFAEMPRESA", BigDecimal.ZERO);

		// Totals start as Integer zeros; the event calculation replaces them with BigDecimal sums
		// as events are added.
		formulaInterpreter.setVariable("TOTLIQU", 0);

		formulaInterpreter.setVariable("TOTDESC", 0);

		formulaInterpreter.setVariable("TOTPROV", 0);

	}

	/**
	 * Closes the rule, fiscal-record and acquisition-period providers; the movement and employee
	 * providers are not closed here.
	 */
	private void fechaResultSetsGeral() {
		regraCalculo.closeProvider();
		registroFiscal.closeProvider();
		periodoAquisitivo.closeResultSet();
	}

	/**
	 * Adds one item per base only when its total is non-zero, the base is closed and it belongs to
	 * the payroll type. For example, a closed base totalling 0 is skipped.
	 */
	private void acumulaBasesFuncionario(final Payroll folha) throws Exception {

		final Timestamp today = new Timestamp(System.currentTimeMillis());
		for (Integer codEvento : lisBases) {
			final BigDecimal total = totalizarBase(codEvento);
			if ((total.compareTo(BigDecimal.ZERO) != 0) && ctx.isBaseFechada(codEvento) && (ctx.EvtIsOfPayrollType(codEvento, ehCalculoIntermitente() ? tipFolReal : tipFol))) {
				// Synthetic base item: formula 0, sequence 0 and type 0, so later
				// proventos/discount checks ignore it; value and original value both equal the
				// total.
				final PayrollItem itm = new PayrollItem();
				itm.setCodEve(BigDecimal.valueOf(codEvento));
				itm.setCodForm(BigDecimal.ZERO);
				itm.setReflexivos("");
				itm.setIdentificacao("");
				itm.setDescEve(ctx.getNomeBase(codEvento));
				itm.setBaseLiqEve(ctx.getBaseLiqBase(codEvento));
				itm.setIndEve(BigDecimal.ZERO);
				itm.setIndOrigEve(BigDecimal.ZERO);
				itm.setSeqEve(0);
				itm.setTipoEve(0);
				itm.setValEve(total);
				itm.setVlrOriEve(total);
				itm.setDigitadoEve("N");
				itm.setCodUsuEve(codUsu);
				itm.setNomeUsuEve(nomeUsu);
				itm.setAcumulador(ctx.getAcuBase(codEvento));
				itm.setDhalterEve(today);
				itm.setProtegido(ctx.getProtegidoBase(codEvento));
				itm.setUsadoESocial(ctx.getUsadoESocialBase(codEvento));
				itm.setIncSobreMedias("N");
				itm.setIntegraCtb("S");
				folha.addEvento(itm);
			}

		}

	}

	/**
	 * Order matters: seeding totals from existing events, then typed events, then movements, each
	 * adding to the same local totals before they are written to the payroll.
	 */
	private void calculaEventosFuncionario(final Payroll folha, final HashMap<String, EventoFolhaComplementar> evtsCompOld)
			throws Exception {

		BigDecimal salLiq = BigDecimal.ZERO;
		BigDecimal salBruto = BigDecimal.ZERO;
		Number result = null;
		Number indice = null;
		BigDecimal valor = null;
		BigDecimal valorInd = null;
		BigDecimal totProv = BigDecimal.ZERO;
		BigDecimal totDesc = BigDecimal.ZERO;
		final Timestamp today = new Timestamp(System.currentTimeMillis());

		// In a complementary rescission with a readjustment percentage, events already on the
		// payroll seed the totals so formulas see them.
		if (ehCalculoRescisaoComplementar() && temPercentualDeReajusteDosEvtsRecisao()) {
			for (PayrollItem evt : folha.getEventos()) {
				// Items whose net-base flag is "N" are left out; a null flag counts as included,
				// because "N".equals(null) is false.
				if ((evt.getTipoEve() == 1) && !"N".equals(evt.getBaseLiquido())) {
					salLiq = salLiq.add(evt.getValEve());
					salBruto = salBruto.add(evt.getValEve());
					formulaInterpreter.setVariable("TOTLIQU", salLiq);
					totProv = totProv.add(evt.getValEve());
					formulaInterpreter.setVariable("TOTPROV", totProv);
				} else if ((evt.getTipoEve() == -1) && !"N".equals(evt.getBaseLiquido())) {
					salLiq = salLiq.subtract(evt.getValEve());
					totDesc = totDesc.add(evt.getValEve());
					formulaInterpreter.setVariable("TOTLIQU", salLiq);
					formulaInterpreter.setVariable("TOTDESC", totDesc);
				}
			}
		}

		// Typed events are added without evaluation; HashMap gives no defined order among them.
		for (String key : lisDigitados.keySet()) {
			final PayrollItem evtdigi = lisDigitados.get(key);
			final int cod = evtdigi.getCodEve().intValue();
			folha.addEvento(evtdigi);

			final EventoCalculado eve = new EventoCalculado(cod, evtdigi.getTipoEve(), evtdigi.getValEve());
			List<EventoCalculado> lis = lisCalculados.get(cod);
			if (lis == null) {
				lis = new ArrayList<EventoCalculado>();
			}
			lis.add(eve);
			// The put is what stores a newly created list; for an existing list it is redundant.
			lisCalculados.put(cod, lis);
			folha.setDigitado("S");

			// Caching the value under the code and the index under "I_" + code lets later formulas
			// that reference this event read the typed numbers.
			ctx.getFormulaInterpreterFolha().addFormulaCache(evtdigi.getCodEve().toString(), evtdigi.getValEve());

			ctx.getFormulaInterpreterFolha().addFormulaCache("I_" + evtdigi.getCodEve(), evtdigi.getIndEve());

			// Event code 1 also sets the payroll's base salary.
			if (evtdigi.getCodEve().equals(BigDecimal.ONE)) {
				folha.setSalBase(evtdigi.getValEve());
			}

			if ((evtdigi.getTipoEve() == 1) && !"N".equals(evtdigi.getBaseLiquido())) {
				salLiq = salLiq.add(evtdigi.getValEve());
				salBruto = salBruto.add(evtdigi.getValEve());
				formulaInterpreter.setVariable("TOTLIQU", salLiq);
				totProv = totProv.add(evtdigi.getValEve());
				formulaInterpreter.setVariable("TOTPROV", totProv);
			} else if ((evtdigi.getTipoEve() == -1) && !"N".equals(evtdigi.getBaseLiquido())) {
				salLiq = salLiq.subtract(evtdigi.getValEve());
				totDesc = totDesc.add(evtdigi.getValEve());
				formulaInterpreter.setVariable("TOTLIQU", salLiq);
				formulaInterpreter.setVariable("TOTDESC", totDesc);
			}

			BigDecimal evtDigiFlag = evtdigi.getValEve();
			// Discounts feed the bases negatively: a typed discount of 100.00 accumulates -100.00.
			// Typed events pass false where computed ones pass movimento.ehBaseLiquida().
			final BigDecimal vlrAcum = evtdigi.getTipoEve() == -1 ? evtDigiFlag.multiply(BigDecimal.valueOf(-1))
					: evtDigiFlag;
			final String avisoLocked = ctx.acumulaNasBasesDoEvento(evtdigi.getCodEve().intValue(), vlrAcum, false,
					evtdigi.getIncSobreMedias());
			// A non-null return is a locked-base warning (13), not a failure.
			if (avisoLocked != null) {
				erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
			}

		}

		// Exposes typed events to formulas only during the loop; they are cleared after it.
		formulaInterpreter.setLisDigitados(lisDigitados);

		// Skipped movements are average-type ones. Also skipped are an intermittent employee's
		// non-monthly, non-supplementary movements, except identification "199", that are
		// non-intermittent or are rules outside intermittent and rescission calculations. The last
		// group is supplementary movements with the gross or net supplementary code, or any
		// supplementary movement for an intermittent employee in an intermittent calculation.
		while (movimento.next()) {
			if (movimento.ehTipoMedia()
					|| (!movimento.ehMensal() && !movimento.ehSuplementar() && funcionario.ehIntermitente()
							&& !"199".equals(movimento.identificacao())
							&& (!movimento.ehIntermitente()
									|| (movimento.ehRegra() && !ehCalculoIntermitente() && !ehCalculoRescisao())))
					|| (movimento.ehSuplementar()
							&& ((movimento.codigo() == codEventoBrutoSuplementar.intValue())
									|| (movimento.codigo() == codEventoLiqSuplementar.intValue())
									|| (funcionario.ehIntermitente() && ehCalculoIntermitente())))) {
				continue;
			}

			final String codevento = Integer.toString(movimento.codigo());
			final String sequencia = Integer.toString(movimento.sequencia());
			final String codform = Integer.toString(movimento.codigoFormula());

			// Vacation calculations pass the movement's contribution incidence, rubric nature and
			// identification to verificaReciboFeriasINSS.
			if (TipoFolha.ehFerias1(tipFolReal) || TipoFolha.ehFerias2(tipFolReal)
					|| TipoFolha.ehFerias(tipFol)) {
				String CODINCCP = movimento.CODINCCP();
				String CODNATRUBRICA = movimento.CODNATRUBRICA();
				BigDecimal IDENTIFICACAO = movimento.IDENTIFICACAO();

				verificaReciboFeriasINSS(CODINCCP, CODNATRUBRICA, IDENTIFICACAO);
			}
			// Code 15, sequence 2 gives "15:2", or "15:502" when recalculating a complementary
			// rescission.
			final String key = codevento + ":"
					+ (movimento.sequencia()
							+ (ehRecalculo && TipoFolha.ehRescisaoComplementar(tipFolReal) ? 500 : 0));

			// A complementary calculation also skips movements that have no complement.
			if (lisDigitados.containsKey(key)
					|| (params.isCalculoComplementar() && movimento.naoTemComplemento())) {
				continue;
			}

			boolean calculoFormulaValor = true;
			// Fixed values that are not rules skip formula evaluation. They are put in both caches
			// so later formulas see them, and the index log is suppressed.
			if (movimento.ehValor() && !movimento.ehRegra()) {
				calculoFormulaValor = false;
				valor = movimento.valor();
				formulaInterpreter.addMovimentoCache(Integer.valueOf(codevento), valor, sequencia);
				formulaInterpreter.addFormulaCache(codevento, valor);
			} else {
				try {
					result = formulaInterpreter.evalFormulaIgnoringCache(codevento, movimento.ehFixoOuMensal(),
							sequencia);

				} catch (final Exception e) {

					// Any failure that is not a CalculationMustDieException records error 27 and
					// stops the whole event loop. A TabelaDeFeriasVaziaException only stops the
					// loop when the employment bond has vacations, and otherwise the code falls
					// through with a zero result.
					if (!(e instanceof CalculationMustDieException)) {
						erros.add(folExcepFac.genErroInd(27, " Evento:" + codevento + " F\u00f3rmula: " + codform, e));
						break;
					} else {
						if (e instanceof RegrasCalculoMediasNaoEncontradasException) {
							erros.add(folExcepFac.genErroInd(49, " " + e.getMessage(), e));
							break;
						} else if (e instanceof FalhaRecuperarAcumuladosException) {
							erros.add(folExcepFac.genErroInd(50, " " + e.getMessage(), e));
							break;
						} else if (e instanceof TabelaDeFeriasVaziaException) {
							if (vinculoPossuiFerias()) {
								erros.add(folExcepFac.genErroInd(55, e));
								break;
							}
							result = BigDecimal.ZERO;
						} else if (e instanceof LockedBaseException) {
							erros.add(folExcepFac.genErroGen(21,
									" Evento: " + codevento + ", " + movimento.descricao()));
							break;
						}
					}
				}

				// NaN or infinite results become zero; otherwise they are rounded to two places
				// half-even (mode 6): 10.125 becomes 10.12 and 10.135 becomes 10.14.
				if ((Double.isNaN(result.doubleValue())) || (Double.isInfinite(result.doubleValue()))) {
					valor = BigDecimal.ZERO;
				} else {
					valor = BigDecimal.valueOf(result.doubleValue()).setScale(2, 6);
				}

				// Keeps the larger of the earlier complementary value and the new one: 500.00
				// before and 450.00 now stays 500.00.
				if (params.isCalculoComplementar()) {
					final EventoFolhaComplementar eventoFolhaComplementar = evtsCompOld
							.get(codevento + ":" + sequencia);
					if ((eventoFolhaComplementar != null)
							&& (eventoFolhaComplementar.getVlrEvento().compareTo(valor) > 0)) {
						valor = eventoFolhaComplementar.getVlrEvento();
					}
				}

				// The log entry for this code receives the final value and type before all logs
				// are copied to the payroll.
				if (registraLog()) {
					final Map<String, PayrollLogItem> logs = ctx.getFormulaInterpreterFolha().getLogs();
					final PayrollLogItem logItem = logs.get(codevento);
					if (logItem != null) {
						logItem.setValue(valor);
						logItem.setTipEvt(Integer.valueOf(movimento.tipoEvento()));
					}

					folha.addLogFormAll(logs);

				}
				formulaInterpreter.createNewLogEntry(codevento);
			}

			try {
				// The index is evaluated for every movement, fixed values included; a null or zero
				// result falls back to the movement's own index.
				indice = formulaInterpreter.evalFormulaIgnoringCache("I_" + codevento, false, sequencia);

				if ((indice == null) || (indice.doubleValue() == 0)) {
					indice = movimento.indiceEvento();
				}

				if ((Double.isNaN(indice.doubleValue())) || (Double.isInfinite(indice.doubleValue()))) {
					indice = 0.0;
				}

			} catch (final Exception e) {
				// Unlike the value branch, an unclassified CalculationMustDieException here ends
				// the whole calculation with PES_E00228.
				if (!(e instanceof CalculationMustDieException)) {
					e.printStackTrace();
					erros.add(folExcepFac.genErroInd(27,
							" Evento:" + codevento + " F\u00f3rmula(INDICE): " + codform, e));
					break;
				} else {
					if (e instanceof TabelaDeFeriasVaziaException) {
						if (vinculoPossuiFerias()) {
							erros.add(folExcepFac.genErroInd(55, e));
							break;
						}
					} else if (e instanceof RegrasCalculoMediasNaoEncontradasException) {
						erros.add(folExcepFac.genErroInd(49, " " + e.getMessage(), e));
						break;
					} else if (e instanceof LockedBaseException) {
						erros.add(folExcepFac.genErroGen(21,
								" Evento: " + codevento + ", " + movimento.descricao()));
						break;
					} else {
						e.printStackTrace();
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00228",
								new Exception("Falha Interna do c\u00e1lculo para (CODEMP: " + codEmp
										+ " | CODFUNC: " + codFunc + ")"));
					}
				}
			}
			try {
				// Three places half-even: 1.0005 becomes 1.000. Any conversion failure ends the
				// calculation with PES_E01435.
				valorInd = BigDecimal.valueOf(indice.doubleValue()).setScale(3, 6);
			} catch (final Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01435",
						new Exception("Falha ao converter valor do \u00edndice do evento: " + codevento
								+ ".(CODEMP: " + codEmp + " | CODFUNC: " + codFunc + ")"));
			}
			// Index logs are recorded only when the value also came from a formula.
			if (registraLog() && calculoFormulaValor) {
				final Map<String, PayrollLogItem> logs = ctx.getFormulaInterpreterFolha().getLogs();
				final PayrollLogItem logItem = logs.get("I_" + codevento);
				if (logItem != null) {
					logItem.setValue(valorInd);
					logItem.setIsIndice(logItem.getCodForm().startsWith("I_"));
					folha.addLogIndiceAll(logs);
				}
			}
			// Only values of at least 0.001 become events; zero or negative values add nothing to
			// items, totals or lisCalculados.
			if (valor.compareTo(BigDecimal.ZERO) > 0 && valor.compareTo(BigDecimal.valueOf(0.001)) >= 0) {
				final int codEvento = movimento.codigo();

				PayrollItem itm = null;

				// In a rescission payroll an existing item with the same code and sequence is
				// reused, the last match winning, so value and index are added to it instead of
				// duplicated.
				if ("R".equals(tipFol)) {
					for (PayrollItem item : folha.getEventos()) {
						if (item.getCodEve().compareTo(BigDecimal.valueOf(codEvento)) == 0
								&& item.getSeqEve() == movimento.sequencia()) {
							itm = item;
						}
					}
				}

				if (itm != null) {
					itm.setValEve(itm.getValEve().add(valor));
					itm.setVlrOriEve(itm.getVlrOrigEve().add(valor));
					itm.setIndEve(itm.getIndEve().add(valorInd));
					itm.setIndOrigEve(itm.getIndOrigEve().add(valorInd));
					itm.setCodParcPens(itm.getCodParcPens());
					// The added amount feeds the bases as a new item's amount does.
					try {
						final String avisoLocked = ctx.acumulaNasBasesDoEvento(codEvento,
								movimento.tipoEvento() == -1 ? valor.multiply(BigDecimal.valueOf(-1)) : valor,
								movimento.ehBaseLiquida(), movimento.incidenciaEmMedias());
						if (avisoLocked != null) {
							erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
						}
					} catch (final Exception e) {
						erros.add(folExcepFac.genErroGen(21,
								" Evento: " + codevento + ", " + movimento.descricao()));
					}
				} else {
					itm = new PayrollItem();
					itm.setCodEve(BigDecimal.valueOf(codEvento));
					itm.setCodForm(BigDecimal.valueOf(movimento.codigoFormula()));
					itm.setReflexivos(movimento.reflexivos());
					itm.setIdentificacao(movimento.identificacao());
					itm.setDescEve(movimento.descricao());
					itm.setIndEve(valorInd);
					itm.setSeqEve(movimento.sequencia());
					itm.setTipoEve(movimento.tipoEvento());

					// Discounts are accumulated negatively, so a 50.00 discount feeds the bases
					// with -50.00. The accumulation happens before the value is set on the item,
					// and a failure records error 21 but still adds the item.
					final BigDecimal vlrAcum = itm.getTipoEve() == -1 ? valor.multiply(BigDecimal.valueOf(-1)) : valor;
					try {
						final String avisoLocked = ctx.acumulaNasBasesDoEvento(codEvento, vlrAcum,
								movimento.ehBaseLiquida(), movimento.incidenciaEmMedias());
						if (avisoLocked != null) {
							erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
						}
					} catch (final Exception e) {
						erros.add(folExcepFac.genErroGen(21,
								" Evento: " + codevento + ", " + movimento.descricao()));
					}

					itm.setValEve(valor);
					itm.setVlrOriEve(valor);
					itm.setIndOrigEve(valorInd);
					itm.setUnidEve(movimento.unidade());
					itm.setBaseLiqEve(movimento.baseLiquido());
					itm.setCodUsuEve(codUsu);
					itm.setNomeUsuEve(nomeUsu);
					itm.setAcumulador("N");
					itm.setDhalterEve(today);
					itm.setProtegido(movimento.protegido());
					itm.setUsadoESocial(movimento.usadoESocial());
					itm.setIncSobreMedias(movimento.incidenciaEmMedias());
					itm.setIntegraCtb(movimento.integraCtb());
					itm.setCodParcPens(movimento.codParcPens());

					// Complementary rescission items record the rescission reference and type "R"
					// as their origin.
					if (ehCalculoRescisaoComplementar()) {
						itm.setDtRefOrig(TimeUtils.buildTimestamp(folha.getRefRescisao()));
						itm.setTipFolOrig("R");
					}
					folha.addEvento(itm);
				}

				// Totals follow the movement's flags, also when the value was merged into an
				// existing item.
				if (movimento.ehProvento() && movimento.ehBaseLiquida()) {
					salLiq = salLiq.add(valor);
					salBruto = salBruto.add(valor);
					formulaInterpreter.setVariable("TOTLIQU", salLiq);
					totProv = totProv.add(valor);
					formulaInterpreter.setVariable("TOTPROV", totProv);

					// Complementary calculations track the movement sums separately; typed and
					// seeded amounts never enter these.
					if (ehCalculoComplementar()) {
						provComplementar = provComplementar.add(valor);
					}
				} else if (movimento.ehDesconto() && movimento.ehBaseLiquida()) {
					salLiq = salLiq.subtract(valor);
					totDesc = totDesc.add(valor);
					formulaInterpreter.setVariable("TOTLIQU", salLiq);
					formulaInterpreter.setVariable("TOTDESC", totDesc);

					if (ehCalculoComplementar()) {
						descComplementar = descComplementar.add(valor);
					}
				}

				// Each accepted value is appended under its code, after any typed entries for that
				// code.
				EventoCalculado eve = new EventoCalculado(codEvento, movimento.tipoEvento(), valor);
				List<EventoCalculado> lis = lisCalculados.get(codEvento);
				if (lis == null) {
					lis = new ArrayList<EventoCalculado>();
				}

				lis.add(eve);
				lisCalculados.put(codEvento, lis);

			}
		}

		// Clearing stops formulas evaluated after this method from seeing this run's typed events.
		formulaInterpreter.setLisDigitados(null);

		// Complementary payrolls use only loop sums: proventos 1000 and discounts 300 give gross
		// 1000 and net 700. The fields are then reset for the next run.
		if (ehCalculoComplementar()) {

			folha.setSalBruto(provComplementar);
			folha.setSalLiq(provComplementar.subtract(descComplementar));
			provComplementar = BigDecimal.ZERO;
			descComplementar = BigDecimal.ZERO;

		} else {
			folha.setSalLiq(salLiq);
			folha.setSalBruto(salBruto);
		}

		// Averages come from the context for this employee after all events have fed the bases.
		folha.setMedias(ctx.getMedias(codFunc));
	}

}
