package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.QueFerias;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarString;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.exceptions.FuncionarioDeFeriasException;
import br.com.meldaria.pes.model.folha.exceptions.RecalculoFeriasComCalculoNormalRescisaoException;
import br.com.meldaria.pes.model.folha.exceptions.ReciboFeriasEventosINSSException;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosComplementarProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosDigitadosProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.EventosFormulasProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.MovimentoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegistroFiscalProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

	private static final String LICENCAGESTANTE = "G";
	private static final String LICENCAGESTANTECIDADA = "W";
	private static final String ACIDENTETRABALHO = "A";
	private static final String DOENCA = "D";
	private static final String SERVMILITAR = "M";
	
	/**
	 * Threads are named with this suffix plus a counter, for example
	 * "CallableCalculatorThread-Reviewed - 0".
	 */
	private static final ThreadFactory tFactory = new CallableCalculatorThreadFactory("Reviewed");
	/**
	 * A single pool of 10 threads is shared by all instances, so at most 10 batches are calculated
	 * at the same time.
	 */
	private static final ExecutorService executor = ThreadPoolFactory
			.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
				@Override
				public ExecutorService create() {
					return Executors.newFixedThreadPool(10, tFactory);
				}
			});
	private boolean trace = false;
	
	private long start_time;
	
	private int lote;
	private int fpTruncIndEve;
	private int diasAbono;
	private int diasFer;
	
	private Integer codEventoLiqSuplementar = 0;
	private Integer codEventoBrutoSuplementar = 0;
	
	private Integer seqFolha;
	
	private boolean possuiLicencaRemuneradaNaReferencia;
	private boolean possuiFeriasNaReferencia;
	private boolean geraLog;
	private boolean logIncorpora;
	private boolean ehFeriasColetivas;
	private boolean ehRecalculo;
	private boolean registroFiscalNaEmpresa;
	private boolean temAnosAnterioresComplementar = false;
	
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal diasTrab = BigDecimal.ZERO;
	private BigDecimal salBas;
	private BigDecimal codUsu;
	private BigDecimal injectedSalbas;
	private BigDecimal codSind;
	private BigDecimal provComplementar = BigDecimal.ZERO;
	private BigDecimal descComplementar = BigDecimal.ZERO;
	
	private String tipFol;
	private String tipFolReal;
	private String nomeUsu;
	private String abonoIni;
	private String ad13Ferias;
	private String parcela13;
	private String indaut;
	private String vinculosSemFerias;
	
	private NativeSql queLicRemProxRef = null;
	private NativeSql quePeriodoAberto = null;
	private NativeSql queUltimoPeriodo = null;
	
	private Timestamp referenciaPagamento;
	private Timestamp referenciaRescisao;
	private Timestamp datIniMovCalc;
	private Timestamp datFimMovCalc;
	/**
	 * Epoch timestamp used as the empty-date value.
	 */
	private Timestamp dataZero = new Timestamp(0);
	private Timestamp referenciaOrigem;
	private Timestamp dataPagamento;
	private Timestamp iniFerias;
	private Timestamp referencia;
	
	private VarString motivoAfa = new VarString(" ");

	private VarInt diaFerRef = new VarInt();
	private VarInt diaLicRemRef = new VarInt();
	private VarInt diasUteisTrab = new VarInt();
	private VarInt diasNaoUteisTrab = new VarInt();
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();
	
	private ContextoFolha ctx;
	private RegraCalculoProvider regraCalculo;
	
	private RegistroFiscalProvider registroFiscal;
	private PeriodoAquisitivoProvider periodoAquisitivo;
	private EventosDigitadosProvider eventosDigitados;
	private EventosFormulasProvider eventosFormulas;
	private EventosComplementarProvider eventosComplementar;
	private FuncionarioProvider funcionario;
	private MovimentoProvider movimento;
	
	private Map<String, BigDecimal> lisNivGrat = new HashMap<>();
	private HashMap<String, PayrollItem> lisDigitados = new HashMap<>();
	private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<>(30);
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
	
	private ArrayList<Payroll> payrolls;
	private ArrayList<FolhaExceptionData> erros;
	private ArrayList<StatusObserver> observers;
	
	private JdbcWrapper jdbc = null;
	
	private TimeUtils.DataDecoder datRefDD;
	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;
	private PayrollCalcParams params;
	private PayrollCalcParams paramsOriginal;
	
	/**
	 * Each instance keeps its own formatter; SimpleDateFormat is not thread-safe and must not be
	 * shared between calculator threads.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	private HashMap<String, Object> variaveisList = new HashMap<String, Object>();
	private List<Integer> lisBases;
	private String payrollKey;

	public CallableCalculatorReviewed(final ArrayList<Payroll> payrolls,
			final PayrollCalcParams params, final int lote) throws Exception {
		this(payrolls, params, lote, null);
	}

	public CallableCalculatorReviewed(final ArrayList<Payroll> payrolls,
			final PayrollCalcParams params, final int lote,
			final String payrollKey) throws Exception {

		// Codigos do tipo folha devem ter a mesma base, 1 e 2
		tipFol = params.getTipFol();
		// tipFolReal keeps the payroll type as requested, while tipFol is normalized below, so
		// checks that must tell the variants apart have to use tipFolReal.
		tipFolReal = tipFol;

		// Both vacation variants collapse to "F", so every vacation rule keyed on tipFol treats
		// them alike.
		if (TipoFolha.ehFerias1(tipFol) || TipoFolha.ehFerias2(tipFol)) {
			tipFol = "F";
		}

		// Autonomous and intermittent payrolls are calculated as the normal type "N" from here on.
		if (TipoFolha.ehAutonomo(tipFol) || TipoFolha.ehIntermitente(tipFol)) {
			tipFol = "N";
		}

		// Verificando valores obrigatórios nos parametros
		datIniMovCalc = params.getDatIniMov();
		datFimMovCalc = params.getDatFimMov();
		dataPagamento = params.getDatPagto();

		// A calculator needs at least one payroll, because the company code is read from the first
		// one and applies to the whole batch.
		if ((payrolls == null) || (payrolls.isEmpty())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00088",
					new IllegalArgumentException("Não é possível iniciar um CallableCalculator sem folhas. Array de folhas vazio ou nulo"));
		}

		// Every payroll in the batch is assumed to share this company code.
		codEmp = payrolls.get(0).getCodEmp();

		this.payrolls = payrolls;

		referencia = params.getDatRef();
		referenciaOrigem = params.getDatRefOrig();

		if (params.getDiasAbono() != null) {
			diasAbono = params.getDiasAbono().intValue();
		}

		abonoIni = (params.isAbonoIni()) ? "S" : "N";
		ad13Ferias = (params.isAdianta13()) ? "S" : "N";

		if (params.getDiasFerias() != null) {
			diasFer = params.getDiasFerias().intValue();
		}

		if (params.getIniFerias() != null) {
			iniFerias = params.getIniFerias();
		}

		this.lote = lote;
		codUsu = params.getCodUsu();
		nomeUsu = params.getNomeUsu();
		erros = new ArrayList<FolhaExceptionData>(20);
		observers = new ArrayList<StatusObserver>();

		geraLog = params.getGeraLog();
		logIncorpora = params.isLogIncorpora();
		trace = params.isLogCompleto();
		ehRecalculo = params.isRecalc();

		folExcepFac = new FolhaExceptionFactory();
		
		this.params = params;
		// Both fields point to the same params object, so a change made through one is seen
		// through the other.
		this.paramsOriginal = params;

		if (params.getParcelas() != null) {
			parcela13 = params.getParcelas();
		} else {
			// When no installment is given, the 13th-salary installment defaults to "0".
			parcela13 = "0";
		}

		indaut = params.getIndaut();
		ehFeriasColetivas = params.isFeriasCol();
		injectedSalbas = params.getInjectedSalbas();
		// The termination reference is built from params; later checks rely on it being set even
		// for non-termination payrolls.
		referenciaRescisao = TimeUtils.buildTimestamp(params.getRefRescisao());
		
		if (params.getSeqFolha() != null) {
			seqFolha = params.getSeqFolha().intValue();
		}
		
		this.payrollKey = payrollKey;
	}

	/**
	 * Ponto inicial para execução do cálculo das folhas do lote.
	 */
	@Override
	public PayrollResult call() throws Exception {
		
		// The context is made current before the session opens, because the JDBC wrapper is taken
		// from it.
		this.ctx = new ContextoFolha();
		this.ctx.makeCurrent();
		
		JapeSession.SessionHandle hnd = null;
		
		// The outer try makes sure the context is destroyed and resources are released even if
		// building the result fails.
		try {
			try {
			
				hnd = JapeSession.open();
				
				this.jdbc = this.ctx.getJdbc();
				this.jdbc.openSession();
				
				// inicializo as variavies que nao mudam por funcionario
				inicializaGeral();
	
				final Iterator<Payroll> ite = this.payrolls.iterator();
	
				// Only batch 0 reports the start stage, so observers receive it once and not once
				// per batch.
				if (this.lote == 0) {
					notifyObserversStage(1);
				}
	
				// O loop chama o next dentro do bloco do while
				while (ite.hasNext()) {
					final Payroll folha = ite.next();
					
					// Notice-period data has to be replaced before the intermittent-call check,
					// which reads the payroll.
					verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi(folha);
					
					if (validaConvocacaoIntermitente(folha)) {
						continue;
					}
					// Errors raised from here on are attributed to this payroll.
					this.folExcepFac.setCurrentPayroll(folha);
	
					// These two checks throw instead of recording a warning. The exception is
					// caught outside the loop, so the payrolls still left in the batch are not
					// calculated.
					verificaFolhaCalculadaFerias();
					
					verificaFolhaFeriasRescisao();
					
					
					// The timer is restarted for each employee, and every early exit calls
					// computeTime with it.
					this.start_time = System.currentTimeMillis();
	
					// State from the previous employee is cleared before the next one is loaded,
					// because the same fields are reused.
					resetaFuncionario();
	
					if (inicializaFuncionario(folha)) {
						continue;
					}
	
					try {
	
						if (executaQueFuncionario()) {
							continue;
						}
	
						// When the employee query returns no row, nothing is calculated, but the
						// finally block still stores params and closes the result set.
						if (this.funcionario.next()) {
	
							// The status is cleared only after the employee has been found.
							folha.setStatus(null);
	
							if (ehCalculoAutonomo()) {
								folha.clearEventos();
							}
	
							if (funcionarioAdmitidoReferenciaFutura()) {
								continue;
							}
							if (funcionarioTransferido()){
								continue;
							}
							if (funcionarioDemitido()) {
								continue;
							}
							if (existeCalculoNaReferencia()) {
								continue;
							}
							if (funcionarioEstaAposentado()) {
								continue;
							}
							if (funcionaroIntermitenteComPendencia()) {
								continue;
							}
	
							// The steps that follow depend on employee data, so this
							// initialization must stay ahead of them.
							inicializaDadosFuncionarioGeral(folha);
							
							preencheVariavelCalculo();
	
							if (inicializaProviderFuncionario()) {
								continue;
							}
	
							if (inicializaProviderValeTransporte()) {
								continue;
							}
	
							if (inicializaProviderValeAlimentacao()) {
								continue;
							}
	
							if (inicializaProviderRegistroFiscal()) {
								continue;
							}
							
							inicializaVarComplementarOutrasFolhas();
							
							posicionarAfastamento();
	
							// A complementary termination skips the whole regular variable setup
							// and goes straight to the movement query.
							if (ehCalculoRescisaoComplementar()) {
	
								if (preencheVariaveisRescisaoComplementar(folha)) {
									continue;
								}
								
								if (temPercentualDeReajusteDosEvtsRecisao()) {
									aplicaPercentualNosEvtsRecisaoNaMesmaRefERecompoeBase(folha);
								}
							} else {
	
								if (atualizaVarDataAfastamento(codEmp, codFunc, referencia)) {
									continue;
								}
	
								inicializaDataPagamentoFeriasAut(folha);
	
								if (processaDiasTrabalhados()) {
									continue;
								}
	
								if (getSalarioBase(diasTrab)) {
									continue;
								}
	
								// This check matches tipFolReal "I" or "N" through substring
								// containment.
								if (funcionario.ehIntermitente() && "IN".contains(tipFolReal)) {
									hasConvocacoesCalculadas(codEmp, codFunc, referencia, params.getCodConvocacao());
								}
	
								// An injected salary replaces the computed salBas only for the
								// formula variable. The payroll base salary still comes from the
								// employee provider.
								if (injectedSalbas != null) {
									salBas = injectedSalbas;
								}
	
								folha.setSalBase(funcionario.salarioBase());
								// Worked days are rounded half-even to whole days: 15.5 becomes 16
								// and 14.5 becomes 14.
								folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
								
								formulaInterpreter.setVariable("SALBAS", salBas);
	
								processaDiasTrabProxRef();
	
								inicializaVarCalc();
								inicializaVariaveisGeral();
								preencheDadosInstabilidadeRescisao();
								preencheVariaveisMPCovid();
								preencheVariaveisSuspensaoContrato();
								inicializaCodMotDesligEsocial();
								
								preencheVariaveisDSR();
								
								if (preencheDiaLicencaRemunerada()) {
									continue;
								}
	
								if (ehCalculoComplementar()) {
									processaCalculoComplementar(folha);
								} else if (ehCalculoFerias()) {
									if (preencheVariaveisCalculoFerias(folha)) {
										continue;
									}
								} else if (ehCalculoRescisao()) {
									if (preencheVariaveisCalculoRescisao(folha)) {
										continue;
									}
								} else if (ehCalculoSemanal()) {
									if (funcionario.naoEhSemanarista()) {
										this.erros.add(this.folExcepFac.genAvisoInd(6));
										computeTime(this.start_time);
										continue;
									}
								}
	
								// Vacation, 13th-salary and monthly payrolls all need the month
								// and vacation-period variables.
								if (ehCalculoFerias() || ehCalculoDecimoTerceiro() || ehCalculoMensal()) {
	
									if (preencheVariaviesMesDecTerc()) {
										continue;
									}
	
									if (preencheVariaviesFerVenFerPro()) {
										continue;
									}
								}
	
								preencheVariavelQtdAnoTrab();
	
								// Vacation and paid-leave data from other payrolls is loaded only
								// when the flags set earlier show some inside the reference.
								if ((ehCalculoMensal() || ehCalculoRescisao() || ehCalculoAdiantamento()) && (possuiFeriasNaReferencia || possuiLicencaRemuneradaNaReferencia)) {
									if (preencheVariaveisFeriasOutrasFolhas(folha)) {
										continue;
									}
								}
	
								preencheVariavelQtdMesesNaEmpresa();
	
								if (preencheVariaveisDiasUteisNaoUteisTrab()) {
									continue;
								}
							}
	
							inicializaQueMovimento();
	
							if (prepararMovimento()) {
								continue;
							}
							
							inicializaProviderQueMovimento();
	
	
							try {
								try {
									// A failure opening the movement result set skips this
									// employee. The finally block below still closes it and
									// records the time.
									this.movimento.initResultSet();
								} catch (final Exception e) {
									this.erros.add(this.folExcepFac.genErroInd(25, e));
									computeTime(this.start_time);
									continue;
								}
	
								if (processaEventosDigitados()) {
									continue;
								}
								
								final Payroll auxpayroll = new Payroll();
								
								processaCalculoIncorporacao(folha, auxpayroll);
	
								// A true result here ends the whole batch with break, not only
								// this employee.
								if (preencheVariaveisMedias(folha, auxpayroll)) {
									break;
								}
								
								final HashMap<String, EventoFolhaComplementar> evtsCompOld = preparaEventosComplementar();
	
								calculaEventosFuncionario(folha, evtsCompOld);
							} catch (final Exception e) {
								e.printStackTrace();
							} finally {
								this.movimento.closeResultSet();
								computeTime(this.start_time);
							}
							
							acumulaBasesFuncionario(folha);
	
							folha.setPayrollVariables(this.formulaInterpreter.getPayrollVariables());
							folha.setFpTruncIndEve(this.fpTruncIndEve);
	
						}//if que verificar se o  recordset está vazio
					} finally {
						// Params are stored on every payroll except vacation payrolls, including
						// ones skipped with continue inside the try.
						if (!ehCalculoFerias()) {
							folha.setParams(this.params.toJson());
						}
	
						this.funcionario.closeResultSet();
						// The employee cache is dropped after each payroll so cached data does not
						// carry over to the next one.
						FolhaUtils.removeCacheFuncionario(codEmp, codFunc);
					}
	
				}// while de folhas
	
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				
				// Shared result sets are closed before the JDBC session and the Jape session, in
				// that order.
				fechaResultSetsGeral();
				
				JdbcWrapper.closeSession(this.jdbc);
				
				JapeSession.close(hnd);
			}
	
			final PayrollResult result = new PayrollResult();
			result.setErros(this.erros);
			result.setFolhas(this.payrolls);
	
			return result;
		} finally {
			this.trace("Destroying context, releasing resources");
			
			this.ctx.destroyContext();
			this.ctx = null;
			
			releaseResources();
		}
	}
	
	
	private void verificaFolhaFeriasRescisao() throws Exception, ParseException, FuncionarioDeFeriasException {
		if (TipoFolha.ehRescisao(tipFol)) {
			// A termination is refused when the employee is on vacation in the reference or on the
			// dismissal date.
			if(FolhaUtils.verificaFerias(codEmp, codFunc, referencia)
					|| FolhaUtils.funcionarioDeFerias(jdbc, codEmp, codFunc, TimeUtils.buildTimestamp(params.getDataDemis()))) {
				folExcepFac.genErroInd(60);
				throw (FuncionarioDeFeriasException) SKError.registry(TSLevel.ERROR, "PES_E01433", new FuncionarioDeFeriasException());
			}
		}
	}

	private void verificaFolhaCalculadaFerias() throws Exception, ParseException, RecalculoFeriasComCalculoNormalRescisaoException {
		// Recalculating vacation is refused once a normal or termination payroll ("'N','R'") has
		// been calculated for the reference.
		if(TipoFolha.ehFerias(tipFol) && ehRecalculo && FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,
				MGECoreParameter.getParameterAsBoolean("br.com.meldaria.folha.utiliza.tabelas.teste.calculo"), "'N','R'", true)) {
			folExcepFac.genErroInd(59);
			throw (RecalculoFeriasComCalculoNormalRescisaoException) SKError.registry(TSLevel.ERROR, "PES_E01434", new RecalculoFeriasComCalculoNormalRescisaoException());
		}
	}
	
	/**
	 * Throws only when all three values are present and either the incidence and nature pair
	 * matches or the identification equals 101. A null in any of them never throws.
	 */
	private void verificaReciboFeriasINSS(String CODINCCP, String CODNATRUBRICA, BigDecimal IDENTIFICACAO) throws Exception, ParseException, ReciboFeriasEventosINSSException {
		
		if((CODINCCP != null && CODNATRUBRICA != null && IDENTIFICACAO != null) && 
				((CODINCCP.equals("31") && CODNATRUBRICA.equals("9201")) || IDENTIFICACAO.compareTo(new BigDecimal(101)) == 0)) {
			folExcepFac.genErroInd(62);
			throw new ReciboFeriasEventosINSSException();
		}
	}

	/**
	 * Popula os parametros necessarios para a execução da query de movimento e chama a criação do preparedStatement.
	 */
	private boolean prepararMovimento() throws Exception {
		// Every filter must be set before prepararQuery, because the query is built from them. A
		// failure records error 24 and skips the employee.
		try {
			this.movimento.setCodEmp(codEmp);
			this.movimento.setCodFunc(codFunc);
			this.movimento.setReferencia(referencia);
			this.movimento.setTipFol(tipFol);
			this.movimento.setTipFolReal(tipFolReal);
			this.movimento.setDatIniMovCalc(datIniMovCalc);
			this.movimento.setDatFimMovCalc(datFimMovCalc);
			this.movimento.setFuncionarioProvider(funcionario);
			this.movimento.setListaEventosAntigos(listaEventosAntigos);
			this.movimento.setSeqFolha(seqFolha);
			this.movimento.setSeparaRPA(params.isSeparaSeqRPA());
			this.movimento.prepararQuery();
		} catch (final Exception e) {
			this.erros.add(this.folExcepFac.genErroInd(24, e));
			computeTime(this.start_time);
			return true;
		}
		return false;
	}

	private boolean preencheVariaveisFeriasOutrasFolhas(final Payroll folha) throws Exception {

		final QueFerias queFerias;
		try {
			// The recalculation flag is passed only when this is a vacation payroll.
			queFerias = new QueFerias(codEmp, folha.getCodFunc(), referencia, ehCalculoFerias() && this.params.isRecalc());
		} catch (final Exception e) {
			this.erros.add(this.folExcepFac.genErroInd(15, e));
			computeTime(this.start_time);
			return true;
		}

		// Each read has its own error code (15, 16, 17), so the recorded error shows which step
		// failed.
		final String strFeriasNaRef;
		try {
			strFeriasNaRef = queFerias.getFeriasNaRef();
		} catch (final Exception e) {
			this.erros.add(this.folExcepFac.genErroInd(16, e));
			computeTime(this.start_time);
			return true;
		}

		final String strLicRemNaRef;
		try {
			strLicRemNaRef = queFerias.getLicRemNaRef();
		} catch (final Exception e) {
			this.erros.add(this.folExcepFac.genErroInd(17, e));
			computeTime(this.start_time);
			return true;
		}

		// Vacation and leave days are filled before the vacation and leave variables that use
		// them.
		if (preencheDiasFeriasLicRem(queFerias)) {
			return true;
		}

		preencheVariaveisFerias(queFerias, strFeriasNaRef);
		
		preencheVariaveisLicencaRemunerada(queFerias, strLicRemNaRef);
		
		preencheVariavelDiaFerIntermitente();

		if (preencheVariaveisAbonoPec(queFerias)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Incorporation payrolls set CALCULO to "N"; every other type sets "S".
	 */
	private void preencheVariavelCalculo() {
		if (ehCalculoIncorporacao()) {
			this.formulaInterpreter.setVariable("CALCULO", "N");
		} else {
			this.formulaInterpreter.setVariable("CALCULO", "S");
		}
	}
	
	/**
	 * Holds one calculated event value together with whether it is a discount or an earning.
	 */
	private class EventoCalculado {
		private final int codEvento;
		private final int tipo; //desconto ou provento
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
	public static class CallableCalculatorThreadFactory implements ThreadFactory {
		private AtomicInteger threadNum = new AtomicInteger(0);
		private String sufixName;

		public CallableCalculatorThreadFactory(final String sufixName) {
			this.sufixName = sufixName;
		}

		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(r, "CallableCalculatorThread-" + sufixName + " - " + threadNum.getAndIncrement());

			return t;
		}
	}

	/**
	 * Checks the normalized tipFol, not the requested type.
	 */
	private boolean ehCalculoComplementar() {
		return TipoFolha.ehComplementar(tipFol);
	}
}
