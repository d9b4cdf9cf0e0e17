/*
 * Calculates payrolls for one company and type of payroll as a Callable that yields a
 * PayrollResult and sends status text to observers. inicializaGeral runs once per batch and needs
 * params, payrolls, codEmp, referencia and ctx already set. It fills the shared ContextoFolha,
 * creates the providers and reusable queries, and sets the formula interpreter's variables. For
 * each employee, resetaFuncionario clears the per-employee state and inicializaFuncionario binds
 * codFunc to ctx, the funcionario provider and params. Formulas read earlier results through a
 * resolver that sums the entries in lisCalculados, so that map holds only the current employee's
 * events.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.EventosPorGrupo;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EmpresaCalculo;
import br.com.meldaria.pes.model.folha.exceptions.TabelaDeFormulasVaziaException;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.CalculoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosComplementarProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosDigitadosProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosFormulasProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.InMemoryCalculoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.MovimentoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegistroFiscalProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
	/**
	 * One computed event amount; when movements are resolved, tipo works as a sign: -1 subtracts
	 * the value, 1 adds it, and any other tipo is left out of the sum.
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
			return tipo;
		}

		public BigDecimal getValor() {
			return valor;
		}
	}

	/**
	 * Passed to ctx.getFormulaInterpreterFolha, which sets the interpreter's trace mode.
	 */
	private boolean trace = false;
	private long start_time;
	/**
	 * Status messages are sent only while lote is 0, so each message appears once per calculation
	 * and not for every batch.
	 */
	private int lote;

	private int fpTruncIndEve;

	/**
	 * Stays 0 until inicializaGeral reads FPCODEVELIQS and FPCODEVEBRUS.
	 */
	private Integer codEventoLiqSuplementar = 0;
	private Integer codEventoBrutoSuplementar = 0;
	private boolean ehRecalculo;
	private boolean registroFiscalNaEmpresa;
	private boolean temAnosAnterioresComplementar = false;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal injectedSalbas;
	private String tipFol;
	private String tipFolReal;
	private String indaut;
	private String vinculosSemFerias;
	private NativeSql queLicRemProxRef = null;
	private NativeSql quePeriodoAberto = null;
	private NativeSql queUltimoPeriodo = null;
	private Timestamp referenciaPagamento;
	private Timestamp dataPagamento;
	private Timestamp referencia;
	private ContextoFolha ctx;
	private RegistroFiscalProvider registroFiscal;
	private PeriodoAquisitivoProvider periodoAquisitivo;
	private EventosDigitadosProvider eventosDigitados;
	private EventosFormulasProvider eventosFormulas;
	private EventosComplementarProvider eventosComplementar;
	private FuncionarioProvider funcionario;
	private MovimentoProvider movimento;
	private Map<String, BigDecimal> lisNivGrat = new HashMap<String, BigDecimal>();
	private HashMap<String, PayrollItem> lisDigitados = new HashMap<String, PayrollItem>();
	/**
	 * Keyed by event code, with every computed entry for that code. TreeMap keeps the codes in
	 * ascending order. resetaFuncionario clears it and the movement resolver reads it.
	 */
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
	private ArrayList<Payroll> payrolls;
	private ArrayList<FolhaExceptionData> erros;
	private JdbcWrapper jdbc = null;
	private TimeUtils.DataDecoder datRefDD;
	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;
	private PayrollCalcParams params;
	/**
	 * verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi points params back at this object for
	 * every employee.
	 */
	private PayrollCalcParams paramsOriginal;
	private List<Integer> lisBases;
	private String payrollKey;

	/**
	 * Must run between employees: otherwise the resolver would add the previous employee's
	 * computed events, and memory variables or accumulated bases would carry over.
	 */
	private void resetaFuncionario() {
		lisCalculados.clear();
		lisDigitados.clear();

		ctx.clearBasesAcum();
		ctx.getLisMemVars().clear();
		ctx.setMinutosTrabRef(BigDecimal.ZERO);

		temAnosAnterioresComplementar = false;
	}

	/**
	 * Returns true, skipping configSuspensaoAvos and processaSalarioBaseReducao, when
	 * executaQuePrefSindicato returns true. codFunc is pushed to ctx, funcionario and params
	 * before the date and incorporation setup that follows.
	 */
	private boolean inicializaFuncionario(Payroll folha) throws Exception {
		BibliotecaFolha.setCodEmpFolha(codEmp);
		codFunc = folha.getCodFunc();
		ctx.setCodFunc(codFunc);
		trace("Lote: " + lote + " | Empresa:" + codEmp + " | Funcionario:" + codFunc + "\t|\tTipo:" + tipFol);

		funcionario.setCodFunc(codFunc);
		params.setCodEmp(codEmp);
		params.setCodFunc(codFunc);

		inicializaDtCalcForHist(folha);

		inicializaReferenciaIncorporacao(folha);
		if (executaQuePrefSindicato()) {
			return true;
		}
		configSuspensaoAvos();
		processaSalarioBaseReducao();

		return false;
	}

	/**
	 * Returns true when the employee result set cannot be opened. It records error 0, logs the
	 * elapsed time and swallows the exception, so the caller must check the flag. Returns false on
	 * success.
	 */
	private boolean executaQueFuncionario() throws Exception {
		try {
			funcionario.initResultSet();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroInd(0, null, e));
			e.printStackTrace();
			computeTime(start_time);
			return true;
		}
		return false;
	}

	/**
	 * Both branches assign paramsOriginal to params, so the two fields then share one object and
	 * setnDiasAvisoP also changes paramsOriginal. Only automatic rescission ("R" with "aut")
	 * recomputes the notice days.
	 */
	private void verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi(Payroll folha)
			throws NumberFormatException, ParseException, Exception {

		if ("R".equals(tipFol) && "aut".equals(indaut)) {
			params = paramsOriginal;

			// The notice date must be in dd/MM/yyyy or parse throws ParseException.
			// Integer.valueOf throws NumberFormatException when the notice type or rescission type
			// is not numeric.
			Timestamp dataAvisoPrevParse = new Timestamp(
					new SimpleDateFormat("dd/MM/yyyy").parse(params.getDataAvisoPrev()).getTime());
			BigDecimal diasAviso = FolhaUtils.buscaDtAdmECalculaDiasAvisoPrevio(folha.getCodEmp(), folha.getCodFunc(),
					dataAvisoPrevParse, Integer.valueOf(params.getTipoAvisoPrev().toString()),
					Integer.valueOf(params.getTipoResc()));
			params.setnDiasAvisoP(diasAviso);

		} else {
			params = paramsOriginal;
		}
	}

	/**
	 * Returns false at once unless the calculation is both intermittent and collective. It returns
	 * true when the employee has no convocations in the reference month. Otherwise it returns
	 * false, and before that stores the first convocation that has no TFPBSU row of type 'N' into
	 * params and into folha's serialized params.
	 */
	private boolean validaConvocacaoIntermitente(Payroll folha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			if (!this.ehCalculoIntermitente() || !this.ehCalculoColetivo()) {
				return false;
			}

			JsonArray convocacoes = FolhaUtils.getConvocacoes(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp());
			if (convocacoes.size() == 0) {
				return true;
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("\tSELECT COUNT(*) AS CALCULADA FROM TFPBSU ");
			sql.appendSql("\t\tWHERE CODEMP = :CODEMP ");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC ");
			sql.appendSql(" \tAND TIPFOLHA = 'N' ");
			sql.appendSql(" \tAND CODCONV = :CODCONV ");
			sql.appendSql(" \tAND REFERENCIA = :DTREFERENCIA ");

			// The loop stops at the first convocation not yet calculated. If all of them are
			// calculated, params are left unchanged.
			boolean isConvCalculada = true;
			Iterator<JsonElement> iter = convocacoes.iterator();
			while (iter.hasNext() && isConvCalculada) {
				JsonObject obj = (JsonObject) iter.next();

				int convocacao = JsonUtils.getInt(obj, "CODCONV");
				Timestamp dtInicioConvocacao = JsonUtils.getTimestamp(obj, "DTINICIO");

				// The same statement is reused for each convocation, so the old bindings are
				// cleared before all four parameters are bound again.
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", folha.getCodEmp());
				sql.setNamedParameter("CODFUNC", folha.getCodFunc());
				sql.setNamedParameter("DTREFERENCIA", folha.getDatRefTimestamp());
				sql.setNamedParameter("CODCONV", convocacao);
				res = sql.executeQuery();
				// COUNT(*) yields one row. A count of zero means this convocation has not been
				// calculated for this reference.
				if (res.next() && BigDecimal.ZERO.equals(res.getBigDecimal("CALCULADA"))) {
					this.params.setCodConvocacao(BigDecimal.valueOf(convocacao));
					this.params.setInicioConvocacao(dtInicioConvocacao);
					folha.setParams(this.params.toJson());
					isConvCalculada = false;
				}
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

		return false;
	}

	/**
	 * For codEvento, prepararListaParaAcumular gives the codes to add up, and every entry of each
	 * code is added or subtracted by its tipo. Example: code 10 with entries (tipo 1, 100) and
	 * (tipo -1, 30) resolves to 70. Codes with no entries add zero. Setup failures record error 11
	 * and are rethrown.
	 */
	private void inicializaFormulaInterpreter() throws Exception {
		if (lote == 0) {
			notifyObserversTextStatus("Preparando o interpretador de formulas");
		}
		try {
			formulaInterpreter.initFormula();
			formulaInterpreter.addStaticMethods(BibliotecaFolha.class);
			formulaInterpreter.setDescricaoEventos(eventosFormulas.getEventosFormulasMap());
			FormulaInterpreterFolha.IResolveMovimento rm = new FormulaInterpreterFolha.IResolveMovimento() {
				@Override
				public Number resolve(int codEvento) throws Exception {
					BigDecimal result = BigDecimal.ZERO;
					BigDecimal total;
					try {
						total = BigDecimal.ZERO;
						for (Integer cod : BibliotecaFolha.prepararListaParaAcumular(codEvento)) {
							List<EventoCalculado> lis = lisCalculados.get(cod);

							if (lis != null) {
								for (EventoCalculado eve : lis) {
									BigDecimal valor = eve.getValor();
									if (eve.getTipo() == -1) {
										total = total.subtract(valor);
									} else if (eve.getTipo() == 1) {
										total = total.add(valor);
									}
								}
							}
						}
					} catch (Exception e) {
						trace("Falha ao resolver movimento: " + codEvento);
						e.printStackTrace();
						throw e;
					}
					result = total;
					return result;
				}
			};
			formulaInterpreter.setResolveMovimento(rm);
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(11, e));
			e.printStackTrace();
			throw e;
		}
	}

	private void inicializaRegistroFiscal() throws Exception {
		// Parameter folha.regra.fiscal set to 0 makes the fiscal register company-level. Any other
		// value turns that off.
		registroFiscalNaEmpresa = ((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.regra.fiscal")).intValue() == 0;

		if (lote == 0) {
			notifyObserversTextStatus("Carregando o Registro Fiscal");
		}

		// The previous provider is released before it is replaced, so calling this again for a new
		// batch does not keep the old statements open.
		InMemoryCalculoProvider.releaseResources(registroFiscal);
		registroFiscal = new RegistroFiscalProvider(payrollKey, codEmp, referencia, registroFiscalNaEmpresa);
		try {
			registroFiscal.initNativeSql();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(9, e));
			throw e;
		}
	}

	/**
	 * Uses the current codFunc field. A failure only prints the stack trace, so REAJUSTECCT keeps
	 * whatever value it had before, or none.
	 */
	private void inicializaReajusteCCT() {
		try {
			boolean reajusteCCT = hasReajusteCCT(jdbc, codEmp, codFunc, referencia);
			formulaInterpreter.setVariable("REAJUSTECCT", (reajusteCCT ? "S" : "N"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the company is not found, RegimeIRRFCaixa is not set.
	 */
	private void inicializaRegimeIRRFCaixa() throws Exception {
		EmpresaCalculo emp = FolhaUtils.getEmpresa(codEmp);
		if (emp != null) {
			formulaInterpreter.setVariable("RegimeIRRFCaixa", emp.getRegimeRetIRRFCx());
		}
	}

	/**
	 * Records error 6 and rethrows when the parameter cannot be read. The value becomes
	 * PERCDESCONTOMAX.
	 */
	private BigDecimal inicializaDescontoMaximoEmFolha() throws Exception {
		try {
			return (BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.percentual.desc.max");
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(6, e));
			throw e;
		}
	}

	private void inicializaEventosIncorporacao() throws Exception {
		if (lote == 0) {
			notifyObserversTextStatus("Carregando Eventos de Incorporacao");
		}
		try {
			// Called to load the incorporation events into the context. The returned list is not
			// used here.
			ctx.getLisEvtsIncorpora();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(20, e));
			throw e;
		}
	}

	private void inicializaBases() throws Exception {
		if (lote == 0) {
			notifyObserversTextStatus("Carregando Bases de Calculo");
		}
		try {
			// Kept in lisBases. A failure records error 4 and is rethrown.
			lisBases = ctx.getLisBases();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(4, e));
			throw e;
		}
	}

	/**
	 * Incorporation pays on the reference itself. Other types use the month start of
	 * dataPagamento, except a collective vacation calculation, which leaves referenciaPagamento
	 * unchanged.
	 */
	private void inicializaDataPagamento() {
		if (ehCalculoIncorporacao()) {
			referenciaPagamento = referencia;
		} else if (!ehCalculoColetivo() || !ehCalculoFerias()) {
			referenciaPagamento = TimeUtils.getMonthStart(dataPagamento);
		}
	}

	/**
	 * Each step releases its former provider or query before building a new one. All of them use
	 * codEmp, referencia and ehRecalculo as they stand at this point.
	 */
	private void inicializaConsultasGeral() throws Exception {
		inicializaQuePerAquis();
		inicializaQueEventosDigitados();
		inicializaQueEventosComplementar();
		inicializaQueLicRemProxRef();
		inicializaQuePeriodoAberto();
		inicializaQueUltimoPeriodo();
		inicializaQueFuncionario();
		inicializaQueEventosFormulas();
	}

	private void inicializaQueUltimoPeriodo() throws Exception {
		queUltimoPeriodo = BibliotecaFolha.buildSQL("sql/queUltimoPeriodo.sql");
		// Statements are reused between executions. Only CODEMP is bound here.
		queUltimoPeriodo.setReuseStatements(true);
		queUltimoPeriodo.setNamedParameter("CODEMP", codEmp);
	}

	private void inicializaQuePeriodoAberto() throws Exception {
		quePeriodoAberto = BibliotecaFolha.buildSQL("sql/quePeriodoAberto.sql");
		quePeriodoAberto.setReuseStatements(true);
		quePeriodoAberto.setNamedParameter("CODEMP", codEmp);
	}

	/**
	 * DIAS is how many days an occurrence with history code 8 that starts inside the reference
	 * month runs past the month's last day. Example: a month ending on day 30 and an occurrence
	 * ending 5 days later gives 5. The cast is DATE on Oracle and DATETIME elsewhere. CODFUNC is
	 * not bound here.
	 */
	private void inicializaQueLicRemProxRef() {
		queLicRemProxRef = new NativeSql(ctx.getJdbc());
		queLicRemProxRef.setReuseStatements(true);
		if (ctx.getJdbc().isOracle()) {
			queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATE)"
					+ ", 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC "
					+ "AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) "
					+ "AND (DTFINALOCOR > :FIMREF) )");
		} else {
			queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATETIME)"
					+ ", 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC "
					+ "AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) "
					+ "AND (DTFINALOCOR > :FIMREF) )");
		}
		queLicRemProxRef.setNamedParameter("CODEMP", codEmp);
		queLicRemProxRef.setNamedParameter("INIREF", referencia);
		// FIMREF is the last day of the reference month, not of the following month.
		queLicRemProxRef.setNamedParameter("FIMREF", ultimoDiaReferencia());
	}

	private void inicializaQueEventosComplementar() throws Exception {
		CalculoProvider.releaseResources(eventosComplementar);
		eventosComplementar = new EventosComplementarProvider();
		eventosComplementar.initNativeSql();
	}

	private void inicializaQueEventosDigitados() throws Exception {
		CalculoProvider.releaseResources(eventosDigitados);
		eventosDigitados = new EventosDigitadosProvider();
		eventosDigitados.initNativeSql();
	}

	private void inicializaQuePerAquis() {
		CalculoProvider.releaseResources(periodoAquisitivo);
		periodoAquisitivo = new PeriodoAquisitivoProvider(ehRecalculo);
	}

	/**
	 * Needs params already set, because the RPA separation flag comes from params.isSeparaSeqRPA.
	 */
	private void inicializaQueMovimento() throws Exception {
		CalculoProvider.releaseResources(movimento);
		movimento = new MovimentoProvider(tipFol, tipFolReal);
		movimento.setSeparaRPA(params.isSeparaSeqRPA());
		movimento.initNativeSql();
	}

	/**
	 * Uses jdbc.isOracle, so jdbc must be set. A failure records error 1 and is rethrown.
	 */
	private void inicializaQueFuncionario() throws Exception {
		try {
			CalculoProvider.releaseResources(funcionario);
			funcionario = new FuncionarioProvider(jdbc.isOracle(), ehRecalculo, codEmp, referencia, tipFolReal,
					injectedSalbas);
			funcionario.initNativeSql();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(1, e));
			throw e;
		}
	}

	private void inicializaQueEventosFormulas() throws Exception {
		CalculoProvider.releaseResources(eventosFormulas);
		eventosFormulas = new EventosFormulasProvider();
		eventosFormulas.initNativeSql();
	}

	/**
	 * When TFPNEWFORM has no rows, records error 23 and throws TabelaDeFormulasVaziaException
	 * registered as PES_E01440, which stops the calculation.
	 */
	private void validaFormulasTFPNEWFORM() throws Exception {
		NativeSql queFormulasNewForm = null;
		ResultSet rsQueFormulasNewForm = null;
		try {
			queFormulasNewForm = new NativeSql(ctx.getJdbc());
			queFormulasNewForm.appendSql("SELECT COUNT(*) FROM TFPNEWFORM");
			rsQueFormulasNewForm = queFormulasNewForm.executeQuery();
			if (rsQueFormulasNewForm.next()) {
				if (rsQueFormulasNewForm.getInt(1) == 0) {
					erros.add(folExcepFac.genErroGen(23));
					throw (TabelaDeFormulasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E01440",
							new TabelaDeFormulasVaziaException());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (queFormulasNewForm != null) {
				NativeSql.releaseResources(queFormulasNewForm);
				queFormulasNewForm = null;
			}
			if (rsQueFormulasNewForm != null) {
				try {
					rsQueFormulasNewForm.close();
				} catch (Exception e) {
					// A failure to close is only traced, so it cannot hide the exception from the
					// try block.
					trace("Falha ao fechar ResultSet rsQueFormulasNewMed: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * The order matters: the interpreter and context flags come first, the queries and providers
	 * next, then the interpreter variables. inicializaFormulaInterpreter runs last because it
	 * reads eventosFormulas, which inicializaConsultasGeral creates.
	 */
	private void inicializaGeral() throws Exception {
		HashMap<String, Boolean> calculados = params.getCalculados();
		// The casts throw ClassCastException if these parameters are not stored as Integer.
		codEventoLiqSuplementar = (Integer) FolhaUtils.getParameterByKey("FPCODEVELIQS");
		codEventoBrutoSuplementar = (Integer) FolhaUtils.getParameterByKey("FPCODEVEBRUS");
		vinculosSemFerias = MGECoreParameter.getParameterAsString("com.cod.viculos.empregaticios.sem.ferias");
		formulaInterpreter = ctx.getFormulaInterpreterFolha(trace);
		ctx.setTipFol(tipFol);
		ctx.setTipFolReal(tipFolReal);
		if (ehCalculoIntermitente()) {
			ctx.setIntermitente(true);
		}
		ctx.setCodEmpFolha(codEmp.intValue());
		// Recalculation is on when params ask for it, or when calculados maps "codEmp:codFunc" of
		// the first payroll (for example "1:25") to true. payrolls must not be empty.
		ctx.setRecalc((params.isRecalc()
				|| (calculados != null && calculados.get(codEmp + ":" + payrolls.get(0).getCodFunc()))));
		ctx.setCalcComplementar(params.isCalculoComplementar());
		ctx.setPercCnv(params.getPercCnv());
		ctx.setTipoArrd(params.getTipoArrd());
		ctx.setFatorArrd(params.getFatorArrd());
		folExcepFac.setGenericCalcInfo(codEmp, tipFol, referencia);
		// Stored formula history is used only for a recalculation that is not a complementary
		// calculation.
		if (ehRecalculo && !ctx.isCalcComplementar()) {
			ctx.utilizaHistoricoFormulas();
		}
		ctx.setGloDataRef(referencia);
		// Builds a decoder of the reference date and keeps it in datRefDD.
		datRefDD = TimeUtils.buildDataDecoder(referencia);
		inicializaConsultasGeral();
		lisNivGrat.clear();
		inicializaDataPagamento();
		inicializaBases();
		inicializaEventosIncorporacao();
		formulaInterpreter.setVariable("RECOMPOECOMPL", "N");
		formulaInterpreter.setVariable("PERCDESCONTOMAX", inicializaDescontoMaximoEmFolha());
		// Groups 25, 130 and 134 of EventosPorGrupo become the PLR base, IRRF and event lists the
		// formulas see.
		formulaInterpreter.setVariable("BASEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(25));
		formulaInterpreter.setVariable("EVEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(130));
		formulaInterpreter.setVariable("EVEPLR", EventosPorGrupo.getInstance().getListaEventos(134));
		inicializaRegimeIRRFCaixa();
		inicializaReajusteCCT();
		inicializaRegistroFiscal();
		inicializaFormulaInterpreter();
		// Read once per batch into fpTruncIndEve.
		fpTruncIndEve = MGECoreParameter.getParameterAsInt("br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual");
	}

	private Timestamp ultimoDiaReferencia() {
		return ultimoDiaReferencia(false);
	}

	/**
	 * With atual false, returns the month end of referencia itself.
	 */
	private Timestamp ultimoDiaReferencia(boolean atual) {
		if (atual) {
			// ultimo dia do mes seguinte a referencia
			return TimeUtils.getMonthEnd(TimeUtils.dataAdd(referencia, 1, 2));
		}

		return TimeUtils.getMonthEnd(referencia);
	}

	/**
	 * These type checks, like the others in this class, test tipFol and not tipFolReal.
	 */
	private boolean ehCalculoPLR() {
		return TipoFolha.ehPLR(tipFol);
	}

	private boolean ehCalculoAdiantamento() {
		return TipoFolha.ehAdiantamento(tipFol);
	}

	private boolean ehCalculoSemanal() {
		return TipoFolha.ehSemanal(tipFol);
	}

	private boolean ehCalculoRescisaoComplementar() {
		return TipoFolha.ehRescisaoComplementar(tipFol);
	}
}
