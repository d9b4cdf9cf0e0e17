/*
 * Calculates the payrolls of one batch of employees and returns them, filled with events, totals
 * and formula variables, together with the errors and warnings gathered on the way. call() creates
 * a ContextoFolha for the thread and prepares the shared queries and the formula interpreter once.
 * Then, for each payroll, it resets per-employee state, loads the employee through providers, sets
 * variables chosen by the payroll type, evaluates each movement event in calculaEventosFuncionario
 * and adds the closed bases. Most helpers record an error and return true, which makes the loop
 * skip that payroll. Incorporation and complementary recalculation run nested instances on a
 * shared static pool and wait for them.
 */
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
import java.math.MathContext;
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
import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.f1.exceptions.FalhaRecuperarAcumuladosException;
import br.com.meldaria.f1.exceptions.LockedBaseException;
import br.com.meldaria.f1.exceptions.RegrasCalculoMediasNaoEncontradasException;
import br.com.meldaria.f1.exceptions.TabelaDeFeriasVaziaException;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.VarTimestamp;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Future;
import br.com.meldaria.pes.model.folha.reviewed.exceptions.VarFerVenException;
import br.com.meldaria.pes.model.folha.reviewed.exceptions.VarFeriasColetivasException;
import br.com.meldaria.f1.core.PayrollLogEntry;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.exceptions.ComplementarSemParametrosException;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import java.util.HashSet;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.folha.domain.FuncionarioCalculo;
import br.com.meldaria.pes.model.folha.reviewed.providers.InMemoryCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import java.util.GregorianCalendar;
import br.com.meldaria.pes.model.EventosPorGrupo;
import br.com.meldaria.pes.model.folha.domain.EmpresaCalculo;
import br.com.meldaria.pes.model.folha.exceptions.TabelaDeFormulasVaziaException;
import br.com.meldaria.pes.model.folha.reviewed.providers.CalculoProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import br.com.meldaria.pes.model.folha.VarBigDecimal;
import br.com.meldaria.pes.model.helpers.FeriasHelper;
import com.meldaria.util.JdbcUtils;
import java.sql.SQLException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import java.util.Calendar;
import java.util.StringTokenizer;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.jape.sql.MacroTranslator;

/**
 * One instance serves one batch. call() rewrites the fields payroll by payroll without any
 * synchronization, and releaseResources nulls them when call() ends. As a StatusSubject it sends
 * stage, text status, per-payroll time and counts to the attached observers. Only the instance
 * created with lote 0 sends the stage and text messages, while every instance reports elapsed time
 * through computeTime.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

	private static final String LICENCAGESTANTE = "G";
	private static final String LICENCAGESTANTECIDADA = "W";
	private static final String ACIDENTETRABALHO = "A";
	private static final String DOENCA = "D";
	private static final String SERVMILITAR = "M";
	
	/**
	 * Shared by every instance. Each pool thread is named "CallableCalculatorThread-Reviewed - n",
	 * with n counting from zero, which lets trace lines printed by trace() be matched to a thread.
	 */
	private static final ThreadFactory tFactory = new CallableCalculatorThreadFactory("Reviewed");
	/**
	 * Static fixed pool of ten threads, created through ThreadPoolFactory and shared by all
	 * instances. The nested calculators for incorporation and for complementary recalculation are
	 * submitted here, and the submitting thread blocks on Future.get until each one finishes.
	 * shutdownThreadPool stops it for every instance at once.
	 */
	private static final ExecutorService executor = ThreadPoolFactory
			.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
				@Override
				public ExecutorService create() {
					return Executors.newFixedThreadPool(10, tFactory);
				}
			});
	/**
	 * Taken from params.isLogCompleto in the constructor. When false, trace() prints nothing. It
	 * is also passed to ctx.getFormulaInterpreterFolha in inicializaGeral, so the same flag
	 * governs the interpreter that is built there.
	 */
	private boolean trace = false;
	
	/**
	 * Reset to the current time just before each payroll's per-employee steps. computeTime
	 * measures from it, so every early exit that calls computeTime reports the time spent on that
	 * payroll alone and not on the whole batch.
	 */
	private long start_time;
	
	/**
	 * Batch index given by the caller. Only batch 0 notifies observers of the stage and of the
	 * text status messages, so batches running in parallel do not repeat them. Nested calculators
	 * are always created with 0.
	 */
	private int lote;
	/**
	 * Read from a parameter at the end of inicializaGeral and copied onto every calculated
	 * payroll. Nothing in this class uses it while calculating; it only travels with the result.
	 */
	private int fpTruncIndEve;
	/**
	 * Abono and vacation days start from params. Vacation helpers overwrite them: collective
	 * vacation sets diasAbono to 0 and diasFer to the rounded days of right, and the individual
	 * path may take both from the acquisitive period.
	 */
	private int diasAbono;
	private int diasFer;
	
	/**
	 * Event codes read from the FPCODEVELIQS and FPCODEVEBRUS parameters in inicializaGeral.
	 * calculaEventosFuncionario skips supplementary movement rows with either code. Both hold 0
	 * until inicializaGeral runs.
	 */
	private Integer codEventoLiqSuplementar = 0;
	private Integer codEventoBrutoSuplementar = 0;
	
	/**
	 * Payroll sequence from params, or null when params give none. It is handed unchanged to the
	 * movement provider before its query is prepared.
	 */
	private Integer seqFolha;
	
	/**
	 * Set by calcularDiasTrabalhados from the paid-leave days and the vacation or abono days found
	 * in the reference. For monthly, dismissal and advance payrolls either flag makes call() bring
	 * in the vacation data of other payrolls through preencheVariaveisFeriasOutrasFolhas.
	 */
	private boolean possuiLicencaRemuneradaNaReferencia;
	private boolean possuiFeriasNaReferencia;
	/**
	 * registraLog combines geraLog and logIncorpora to decide whether formula logs are copied onto
	 * the payroll. geraLog also stops funcionarioDemitido from skipping dismissed employees.
	 */
	private boolean geraLog;
	private boolean logIncorpora;
	/**
	 * Collective vacation flag from params. It switches the vacation days from the employee's
	 * request to the collective period, and it relaxes the minimum-days and available-days checks
	 * of the vacation path.
	 */
	private boolean ehFeriasColetivas;
	/**
	 * Recalculation flag from params. Besides the checks that test it directly, it is passed to
	 * the employee and acquisitive-period providers when they are built, so their queries already
	 * know whether a recalculation is running.
	 */
	private boolean ehRecalculo;
	/**
	 * True when the folha.regra.fiscal parameter is 0. In that case the fiscal register is loaded
	 * for the company as a whole, and the department code stays -1 instead of following each
	 * employee's department.
	 */
	private boolean registroFiscalNaEmpresa;
	/**
	 * Marks a complementary calculation on a multi-year convention when this is not the employee's
	 * first year. resetaFuncionario clears it for each employee before processaCalculoComplementar
	 * can set it again.
	 */
	private boolean temAnosAnterioresComplementar = false;
	
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Days worked in the reference, or hours for hourly staff and months for thirteenth salary.
	 * processaDiasTrabalhados resets it to zero and then fills it with the intermittent count or
	 * with calcularDiasTrabalhados.
	 */
	private BigDecimal diasTrab = BigDecimal.ZERO;
	private BigDecimal salBas;
	private BigDecimal codUsu;
	/**
	 * Salary base forced by the caller, as nested complementary calculations do. When present, it
	 * replaces the salary that getSalarioBase computed, and it is also passed to
	 * FuncionarioProvider.
	 */
	private BigDecimal injectedSalbas;
	/**
	 * Union code taken from the employee for each payroll in executaQuePrefSindicato, or -1 when
	 * the employee has none. It selects the calculation rule and the convention data used by
	 * complementary calculations.
	 */
	private BigDecimal codSind;
	/**
	 * Running totals of proceeds and discounts of a complementary calculation, fed by
	 * processaCalculoComplementar and calculaEventosFuncionario. calculaEventosFuncionario writes
	 * them to the payroll as gross and net and then sets both back to zero.
	 */
	private BigDecimal provComplementar = BigDecimal.ZERO;
	private BigDecimal descComplementar = BigDecimal.ZERO;
	
	/**
	 * tipFol is the normalized payroll type used by most checks and queries. tipFolReal keeps the
	 * type received, so the vacation variants and the autonomous and intermittent calculations can
	 * still be told apart.
	 */
	private String tipFol;
	private String tipFolReal;
	private String nomeUsu;
	private String abonoIni;
	private String ad13Ferias;
	private String parcela13;
	/**
	 * Calculation mode from params. The value "aut" marks a collective run (ehCalculoColetivo),
	 * which changes how the vacation start, the payment date and intermittent convocations are
	 * found.
	 */
	private String indaut;
	/**
	 * Comma-separated employment bond codes whose employees have no vacation. Read once in
	 * inicializaGeral and parsed again by vinculoPossuiFerias on each call.
	 */
	private String vinculosSemFerias;
	
	/**
	 * Queries prepared once per batch in inicializaConsultasGeral, with the company already bound
	 * and, for the paid-leave query, the reference too. For each employee only the employee and
	 * date parameters are set before each run.
	 */
	private NativeSql queLicRemProxRef = null;
	private NativeSql quePeriodoAberto = null;
	private NativeSql queUltimoPeriodo = null;
	
	private Timestamp referenciaPagamento;
	private Timestamp referenciaRescisao;
	private Timestamp datIniMovCalc;
	private Timestamp datFimMovCalc;
	/**
	 * Epoch timestamp written into date variables to stand for no date, so formulas read a date
	 * value rather than an unset variable.
	 */
	private Timestamp dataZero = new Timestamp(0);
	private Timestamp referenciaOrigem;
	private Timestamp dataPagamento;
	private Timestamp iniFerias;
	private Timestamp referencia;
	
	/**
	 * Out-parameter filled by BibliotecaFolha.verificaAfastamento with the leave motive.
	 * calcularDiasTrabalhados sets it back to a blank before each check.
	 */
	private VarString motivoAfa = new VarString(" ");

	/**
	 * Mutable int holders passed as out-parameters to library calls. diaFerRef and diaLicRemRef
	 * hold the vacation and paid-leave days inside the reference, diasUteisTrab and
	 * diasNaoUteisTrab the working and non-working days, and diasAfastado and afastadoPeriodo the
	 * leave totals.
	 */
	private VarInt diaFerRef = new VarInt();
	private VarInt diaLicRemRef = new VarInt();
	private VarInt diasUteisTrab = new VarInt();
	private VarInt diasNaoUteisTrab = new VarInt();
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();
	
	/**
	 * Calculation context created at the start of call() and made current for the thread, so
	 * helpers that reach ContextoFolha.get() see this batch's bases, interpreter and flags. The
	 * outer finally of call() destroys and clears it.
	 */
	private ContextoFolha ctx;
	/**
	 * Rebuilt for each employee by executaQuePrefSindicato, because the rule depends on the
	 * employee's union. Its provider is released before each rebuild and again in
	 * releaseResources.
	 */
	private RegraCalculoProvider regraCalculo;
	
	/**
	 * Most providers are built once per batch in inicializaConsultasGeral or
	 * inicializaRegistroFiscal. The movement provider is the exception: inicializaQueMovimento
	 * rebuilds it for each employee. Each provider is released before it is replaced.
	 */
	private RegistroFiscalProvider registroFiscal;
	private PeriodoAquisitivoProvider periodoAquisitivo;
	private EventosDigitadosProvider eventosDigitados;
	private EventosFormulasProvider eventosFormulas;
	private EventosComplementarProvider eventosComplementar;
	private FuncionarioProvider funcionario;
	private MovimentoProvider movimento;
	
	/**
	 * Cache of gratification values for getNivelDeGratificacao, keyed by code, register type and
	 * date. It is cleared once per batch, so employees on the same level share one query.
	 */
	private Map<String, BigDecimal> lisNivGrat = new HashMap<>();
	/**
	 * Typed events of the current employee, plus complementary events that keep their stored
	 * value, keyed "event:sequence". Movement rows whose key is present here are not recalculated.
	 * resetaFuncionario clears it for each employee.
	 */
	private HashMap<String, PayrollItem> lisDigitados = new HashMap<>();
	/**
	 * Events of the payroll being recomputed, keyed "event:sequence", handed to the movement
	 * provider. Nested calculators receive their map through setListaEventosAntigos.
	 */
	private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<>(30);
	/**
	 * Every event value typed or calculated for the current employee, grouped by event code in
	 * ascending order. The movement resolver set up in inicializaFormulaInterpreter sums these
	 * lists with their sign when a formula asks for a group of events. Cleared for each employee.
	 */
	private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
	
	private ArrayList<Payroll> payrolls;
	private ArrayList<FolhaExceptionData> erros;
	private ArrayList<StatusObserver> observers;
	
	/**
	 * Session obtained from the context in call(), opened there and closed in its finally. Most
	 * queries of this class run on it.
	 */
	private JdbcWrapper jdbc = null;
	
	/**
	 * Decoded year, month and day of the batch reference, used by the month-length, salary and
	 * thirteenth-salary rules.
	 */
	private TimeUtils.DataDecoder datRefDD;
	private FormulaInterpreterFolha formulaInterpreter;
	private FolhaExceptionFactory folExcepFac;
	/**
	 * Both fields start as the same object, so a change made through one is seen through the
	 * other. verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi reassigns params from
	 * paramsOriginal at each payroll.
	 */
	private PayrollCalcParams params;
	private PayrollCalcParams paramsOriginal;
	
	/**
	 * Per-instance dd/MM/yyyy formatter for the string dates carried by params and payrolls.
	 * Parsing a date written in another layout throws ParseException.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Variables read from the stored TFPVCA text by carregaTFPVCA, keyed by the upper-cased name
	 * exactly as written there, for example "&DIASTRA".
	 */
	private HashMap<String, Object> variaveisList = new HashMap<String, Object>();
	/**
	 * Event codes of the calculation bases, loaded once per batch by inicializaBases and walked by
	 * acumulaBasesFuncionario after each employee's events are done.
	 */
	private List<Integer> lisBases;
	/**
	 * Key passed to the rule and fiscal-register providers and to nested calculators. It is null
	 * when the three-argument constructor is used.
	 */
	private String payrollKey;

	/**
	 * Same as the full constructor, with no payroll key.
	 */
	public CallableCalculatorReviewed(final ArrayList<Payroll> payrolls,
			final PayrollCalcParams params, final int lote) throws Exception {
		this(payrolls, params, lote, null);
	}

	/**
	 * Copies what the batch needs from params; no database work happens until call(). params must
	 * not be null, since it is read before the payroll check below.
	 */
	public CallableCalculatorReviewed(final ArrayList<Payroll> payrolls,
			final PayrollCalcParams params, final int lote,
			final String payrollKey) throws Exception {

		// Codigos do tipo folha devem ter a mesma base, 1 e 2
		tipFol = params.getTipFol();
		tipFolReal = tipFol;

		// Both vacation variants become "F", and autonomous and intermittent become "N", so checks
		// on tipFol treat them as vacation or monthly payrolls. tipFolReal keeps the original type
		// for the checks that need the exact one.
		if (TipoFolha.ehFerias1(tipFol) || TipoFolha.ehFerias2(tipFol)) {
			tipFol = "F";
		}

		if (TipoFolha.ehAutonomo(tipFol) || TipoFolha.ehIntermitente(tipFol)) {
			tipFol = "N";
		}

		// Verificando valores obrigatórios nos parametros
		datIniMovCalc = params.getDatIniMov();
		datFimMovCalc = params.getDatFimMov();
		dataPagamento = params.getDatPagto();

		// A batch must hold at least one payroll. The error is registered through SKError before
		// it is thrown to the caller.
		if ((payrolls == null) || (payrolls.isEmpty())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00088",
					new IllegalArgumentException("Não é possível iniciar um CallableCalculator sem folhas. Array de folhas vazio ou nulo"));
		}

		// The company comes from the first payroll only, so every payroll in the batch is
		// calculated for that company.
		codEmp = payrolls.get(0).getCodEmp();

		this.payrolls = payrolls;

		referencia = params.getDatRef();
		referenciaOrigem = params.getDatRefOrig();

		if (params.getDiasAbono() != null) {
			diasAbono = params.getDiasAbono().intValue();
		}

		// Stored as "S" or "N" because they are written straight into the ABONOINI and AD13FERIAS
		// formula variables.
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
		this.paramsOriginal = params;

		// Defaults to "0". Its first character is the thirteenth-salary installment, parsed for
		// PAR13S and passed to the months-of-right calculation.
		if (params.getParcelas() != null) {
			parcela13 = params.getParcelas();
		} else {
			parcela13 = "0";
		}

		indaut = params.getIndaut();
		ehFeriasColetivas = params.isFeriasCol();
		injectedSalbas = params.getInjectedSalbas();
		// Built from the rescission reference string of params. It is the reference whose stored
		// variables a rescission complementary calculation reloads.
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
		
		// The context must be current before inicializaGeral runs, because helpers and providers
		// reach it through ContextoFolha.get() on this thread.
		this.ctx = new ContextoFolha();
		this.ctx.makeCurrent();
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			try {
			
				// The Jape session and the JDBC session opened here are closed by the inner
				// finally, after the shared queries, even when the loop ends with an exception.
				hnd = JapeSession.open();
				
				this.jdbc = this.ctx.getJdbc();
				this.jdbc.openSession();
				
				// inicializo as variavies que nao mudam por funcionario
				inicializaGeral();
	
				final Iterator<Payroll> ite = this.payrolls.iterator();
	
				if (this.lote == 0) {
					notifyObserversStage(1);
				}
	
				// O loop chama o next dentro do bloco do while
				while (ite.hasNext()) {
					final Payroll folha = ite.next();
					
					// First step for each payroll: params points back at the original object and,
					// for an automatic rescission, the notice days are recomputed.
					verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi(folha);
					
					// True only for a collective intermittent run with no convocation in the
					// reference; such a payroll is skipped without an error.
					if (validaConvocacaoIntermitente(folha)) {
						continue;
					}
					// Errors generated from here on identify this payroll.
					this.folExcepFac.setCurrentPayroll(folha);
	
					// These two checks throw instead of returning true. They sit outside the
					// per-employee try, so the exception reaches the outer catch, the loop ends
					// and the result holds only what was done so far.
					verificaFolhaCalculadaFerias();
					
					verificaFolhaFeriasRescisao();
					
					
					this.start_time = System.currentTimeMillis();
	
					// Clears the previous employee's calculated events, typed events, accumulated
					// bases and memory variables before any new value is set.
					resetaFuncionario();
	
					if (inicializaFuncionario(folha)) {
						continue;
					}
	
					try {
	
						// Inside this try every continue still runs the finally below, which
						// stores params on the payroll and closes the employee query. A helper
						// that returns true has already recorded its error or warning and timed
						// the payroll, except the future-admission skip, which records nothing.
						if (executaQueFuncionario()) {
							continue;
						}
	
						// When the employee query returns no row nothing is calculated and no
						// error is added, but the finally still runs.
						if (this.funcionario.next()) {
	
							folha.setStatus(null);
	
							// Autonomous payrolls drop the events they arrived with before being
							// recalculated.
							if (ehCalculoAutonomo()) {
								folha.clearEventos();
							}
	
							// Guards run in a fixed order and each one that returns true skips the
							// payroll. Every guard except the future-admission one records a
							// warning or error first.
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
	
							// Must run before the providers are attached, because it sets the
							// interpreter's employee parameters and resets per-employee variables
							// that the later steps overwrite.
							inicializaDadosFuncionarioGeral(folha);
							
							preencheVariavelCalculo();
	
							// The employee, transport-voucher, meal-voucher and fiscal-register
							// providers are attached to the interpreter in this order; a failure
							// in the first three records an error and skips the payroll.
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
							
							// INSS complementary variables are zeroed only when this is neither
							// incorporation nor complementary, so complementary values set
							// elsewhere are kept.
							inicializaVarComplementarOutrasFolhas();
							
							posicionarAfastamento();
	
							// Rescission complementary payrolls take their days and variables from
							// the stored rescission instead of recounting days, salary and
							// vacation.
							if (ehCalculoRescisaoComplementar()) {
	
								if (preencheVariaveisRescisaoComplementar(folha)) {
									continue;
								}
								
								// When params give a readjustment percentage for rescission
								// events, the rescission events of that reference are added to the
								// payroll with the percentage applied and fed into the bases
								// before any formula runs.
								if (temPercentualDeReajusteDosEvtsRecisao()) {
									aplicaPercentualNosEvtsRecisaoNaMesmaRefERecompoeBase(folha);
								}
							} else {
	
								// Regular path. Days worked must exist before the salary base and
								// SALBAS, and the general defaults must come before the
								// type-specific variables that overwrite them.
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
	
								// For intermittent employees whose real type is contained in "IN",
								// this sets FOLHAINTERMITENTECALC; its boolean result is not used
								// here.
								if (funcionario.ehIntermitente() && "IN".contains(tipFolReal)) {
									hasConvocacoesCalculadas(codEmp, codFunc, referencia, params.getCodConvocacao());
								}
	
								// An injected salary replaces the proportional salary that
								// getSalarioBase computed. The payroll's own salary base still
								// comes from the employee record on the next line.
								if (injectedSalbas != null) {
									salBas = injectedSalbas;
								}
	
								folha.setSalBase(funcionario.salarioBase());
								// Rounded HALF_EVEN to whole days: 15.5 becomes 16 and 14.5
								// becomes 14.
								folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
								
								formulaInterpreter.setVariable("SALBAS", salBas);
	
								processaDiasTrabProxRef();
	
								// inicializaVariaveisGeral writes defaults for many variables,
								// including vacation and notice ones, so the calls after it can
								// override those defaults. Calling it later would wipe the
								// type-specific values.
								inicializaVarCalc();
								inicializaVariaveisGeral();
								preencheDadosInstabilidadeRescisao();
								preencheVariaveisMPCovid();
								preencheVariaveisSuspensaoContrato();
								inicializaCodMotDesligEsocial();
								
								preencheVariaveisDSR();
								
								// Overrides DIALICREMADI with the paid leave that starts in this
								// month and ends after it.
								if (preencheDiaLicencaRemunerada()) {
									continue;
								}
	
								// Only one of these branches applies. A weekly payroll for an
								// employee who is not weekly is skipped with warning 6.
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
	
								// Months of right and proportional or expired vacation are set for
								// vacation, thirteenth and monthly payrolls.
								if (ehCalculoFerias() || ehCalculoDecimoTerceiro() || ehCalculoMensal()) {
	
									if (preencheVariaviesMesDecTerc()) {
										continue;
									}
	
									if (preencheVariaviesFerVenFerPro()) {
										continue;
									}
								}
	
								preencheVariavelQtdAnoTrab();
	
								// Vacation or paid leave found by calcularDiasTrabalhados brings
								// the vacation payroll's days into these payroll types.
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
	
							// A fresh movement provider is built for each employee, the previous
							// one being released first. It must be prepared and then attached to
							// the interpreter before its result set is opened.
							inicializaQueMovimento();
	
							if (prepararMovimento()) {
								continue;
							}
							
							inicializaProviderQueMovimento();
	
	
							try {
								try {
									// Opening the movement rows can fail with error 25, which
									// skips the payroll; the finally closes the result set in
									// every case.
									this.movimento.initResultSet();
								} catch (final Exception e) {
									this.erros.add(this.folExcepFac.genErroInd(25, e));
									computeTime(this.start_time);
									continue;
								}
	
								// Typed events are loaded before incorporation and formulas run,
								// so both can see them.
								if (processaEventosDigitados()) {
									continue;
								}
								
								final Payroll auxpayroll = new Payroll();
								
								// Runs the incorporation calculation into auxpayroll first; its
								// events become VLRINCORPORA and are handed to the averages
								// calculator.
								processaCalculoIncorporacao(folha, auxpayroll);
	
								// Configures the averages calculator with this payroll's events
								// and the incorporation events; on a true result the loop over
								// payrolls ends through break.
								if (preencheVariaveisMedias(folha, auxpayroll)) {
									break;
								}
								
								// Complementary events are read after the typed events, so the
								// ones that keep their stored value join lisDigitados too.
								final HashMap<String, EventoFolhaComplementar> evtsCompOld = preparaEventosComplementar();
	
								calculaEventosFuncionario(folha, evtsCompOld);
							} catch (final Exception e) {
								e.printStackTrace();
							} finally {
								this.movimento.closeResultSet();
								computeTime(this.start_time);
							}
							
							// Bases are totalled only after every event has been accumulated into
							// them.
							acumulaBasesFuncionario(folha);
	
							// Copies the interpreter's variables as they stand after this
							// employee's events.
							folha.setPayrollVariables(this.formulaInterpreter.getPayrollVariables());
							folha.setFpTruncIndEve(this.fpTruncIndEve);
	
						}//if que verificar se o  recordset está vazio
					} catch (final Exception e) {
						// A failure that no step recorded is recorded on this payroll, so it is not
						// returned as calculated. The batch still stops at the catch outside the loop.
						this.erros.add(this.folExcepFac.genErroInd(63, " " + e.getMessage(), e));
						throw e;
					} finally {
						// Vacation payrolls keep the parameters set by
						// inicializaVariaveisFeriasGeral. The other types get the current params
						// as JSON, including the changes made for this employee.
						if (!ehCalculoFerias()) {
							folha.setParams(this.params.toJson());
						}
	
						this.funcionario.closeResultSet();
						// Employee data cached by FolhaUtils is dropped, so the next payroll reads
						// fresh data.
						FolhaUtils.removeCacheFuncionario(codEmp, codFunc);
					}
	
				}// while de folhas
	
			} catch(Exception e) {
				// Any failure that escaped the loop or inicializaGeral is printed, and the result
				// is still returned with the payrolls and errors collected so far.
				e.printStackTrace();
			} finally {
				
				// Shared queries are closed before the JDBC and Jape sessions they run on.
				fechaResultSetsGeral();
				
				JdbcWrapper.closeSession(this.jdbc);
				
				JapeSession.close(hnd);
			}
	
			final PayrollResult result = new PayrollResult();
			result.setErros(this.erros);
			result.setFolhas(this.payrolls);
	
			return result;
		} finally {
			// Runs after the result is built, on success and on failure: the context is destroyed
			// and releaseResources nulls most fields.
			this.trace("Destroying context, releasing resources");
			
			this.ctx.destroyContext();
			this.ctx = null;
			
			releaseResources();
		}
	}
	
	
	/**
	 * Thrown rather than recorded, so a rescission where the employee is on vacation at the
	 * reference or at the dismissal date ends the batch through the outer catch of call().
	 */
	private void verificaFolhaFeriasRescisao() throws Exception, ParseException, FuncionarioDeFeriasException {
		if (TipoFolha.ehRescisao(tipFol)) {
			if(FolhaUtils.verificaFerias(codEmp, codFunc, referencia)
					|| FolhaUtils.funcionarioDeFerias(jdbc, codEmp, codFunc, TimeUtils.buildTimestamp(params.getDataDemis()))) {
				folExcepFac.genErroInd(60);
				throw (FuncionarioDeFeriasException) SKError.registry(TSLevel.ERROR, "PES_E01433", new FuncionarioDeFeriasException());
			}
		}
	}

	/**
	 * For a vacation recalculation, a normal or rescission payroll already calculated in the
	 * reference ends the batch with an exception. The parameter chooses whether the test
	 * calculation tables are checked.
	 */
	private void verificaFolhaCalculadaFerias() throws Exception, ParseException, RecalculoFeriasComCalculoNormalRescisaoException {
		if(TipoFolha.ehFerias(tipFol) && ehRecalculo && FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,
				MGECoreParameter.getParameterAsBoolean("br.com.meldaria.folha.utiliza.tabelas.teste.calculo"), "'N','R'", true)) {
			folExcepFac.genErroInd(59);
			throw (RecalculoFeriasComCalculoNormalRescisaoException) SKError.registry(TSLevel.ERROR, "PES_E01434", new RecalculoFeriasComCalculoNormalRescisaoException());
		}
	}
	
	/**
	 * Checked for each movement row of a vacation payroll. The exception leaves
	 * calculaEventosFuncionario when all three values are present and either CODINCCP is "31" with
	 * CODNATRUBRICA "9201" or the identification is 101.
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
		// Binds every filter the movement query uses, then builds its statement. A failure records
		// error 24 and skips the payroll.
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
		// Reads vacation and paid-leave data of the reference; the recalc flag is passed only for
		// a vacation recalculation. Each step has its own error (15, 16, 17) and skips the
		// payroll.
		try {
			queFerias = new QueFerias(codEmp, folha.getCodFunc(), referencia, ehCalculoFerias() && this.params.isRecalc());
		} catch (final Exception e) {
			this.erros.add(this.folExcepFac.genErroInd(15, e));
			computeTime(this.start_time);
			return true;
		}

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

		// Must run before the fillers below, which read diaFerRef and diaLicRemRef.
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
	 * Formulas see "N" during incorporation and "S" otherwise.
	 */
	private void preencheVariavelCalculo() {
		if (ehCalculoIncorporacao()) {
			this.formulaInterpreter.setVariable("CALCULO", "N");
		} else {
			this.formulaInterpreter.setVariable("CALCULO", "S");
		}
	}
	
	/**
	 * Immutable value of one typed or calculated event with its sign. tipo 1 adds and -1 subtracts
	 * when the movement resolver sums a group; any other tipo is ignored.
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
	/**
	 * Names threads with the given suffix and a counter starting at zero; each thread otherwise
	 * keeps the defaults of Thread's constructor.
	 */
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

	private boolean ehCalculoComplementar() {
		return TipoFolha.ehComplementar(tipFol);
	}

	/**
	 * Sets the admission date, dismissal date and bond on the context and resets per-employee
	 * variables, so the previous employee's values do not reach this one.
	 */
	private void inicializaDadosFuncionarioGeral(final Payroll folha) throws Exception {

		ctx.setDtAdm(funcionario.dataAdmissao());
		if (params.getDataDemis() != null) {
			// A dismissal date in params must be dd/MM/yyyy; without one, the context's dismissal
			// date is cleared.
			this.ctx.setDtDem(new Timestamp(sdf.parse(params.getDataDemis()).getTime()));
		} else {
			this.ctx.setDtDem(null);
		}
		ctx.setVinculo(funcionario.vinculo());

		folha.setSalBaseFun(funcionario.salarioBase());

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

		formulaInterpreter.setVariable("TOTLIQU", 0);

		formulaInterpreter.setVariable("TOTDESC", 0);

		formulaInterpreter.setVariable("TOTPROV", 0);

	}

	private void fechaResultSetsGeral() {
		regraCalculo.closeProvider();
		registroFiscal.closeProvider();
		periodoAquisitivo.closeResultSet();
	}

	/**
	 * For each base the total is clamped at zero by totalizarBase. A synthetic item is added only
	 * when the total is nonzero, the base is closed and it belongs to the payroll type, using
	 * tipFolReal for intermittent payrolls. A base totalling -50 becomes 0 and is left out.
	 */
	private void acumulaBasesFuncionario(final Payroll folha) throws Exception {

		final Timestamp today = new Timestamp(System.currentTimeMillis());
		for (Integer codEvento : lisBases) {
			final BigDecimal total = totalizarBase(codEvento);
			if ((total.compareTo(BigDecimal.ZERO) != 0) && ctx.isBaseFechada(codEvento) && (ctx.EvtIsOfPayrollType(codEvento, ehCalculoIntermitente() ? tipFolReal : tipFol))) {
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
	 * Builds the employee's events in three passes: rescission events already on the payroll when
	 * a percentage was applied, then typed events, then each movement row with its formula. Every
	 * kept value goes to the payroll, lisCalculados and the bases, and TOTPROV, TOTDESC and
	 * TOTLIQU are updated after each event so later formulas read current totals.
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

		// The rescission events placed on the payroll by
		// aplicaPercentualNosEvtsRecisaoNaMesmaRefERecompoeBase start the totals; their bases were
		// already fed there.
		if (ehCalculoRescisaoComplementar() && temPercentualDeReajusteDosEvtsRecisao()) {
			for (PayrollItem evt : folha.getEventos()) {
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

		// Typed events are added before any formula runs, with their value and index cached under
		// the event code and "I_" plus the code, so formulas that refer to them read the typed
		// values.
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
			lisCalculados.put(cod, lis);
			folha.setDigitado("S");

			ctx.getFormulaInterpreterFolha().addFormulaCache(evtdigi.getCodEve().toString(), evtdigi.getValEve());

			ctx.getFormulaInterpreterFolha().addFormulaCache("I_" + evtdigi.getCodEve(), evtdigi.getIndEve());

			// A typed event with code 1 also sets the payroll's salary base to its value.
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

			// Bases receive discounts as negative amounts, so a typed discount of 80 accumulates
			// -80. A non-null return is a locked-base message, recorded as warning 13.
			BigDecimal evtDigiFlag = evtdigi.getValEve();
			final BigDecimal vlrAcum = evtdigi.getTipoEve() == -1 ? evtDigiFlag.multiply(BigDecimal.valueOf(-1))
					: evtDigiFlag;
			final String avisoLocked = ctx.acumulaNasBasesDoEvento(evtdigi.getCodEve().intValue(), vlrAcum, false,
					evtdigi.getIncSobreMedias());
			if (avisoLocked != null) {
				erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
			}

		}

		// Lets formulas see the typed events while the movement rows are evaluated; it is set back
		// to null after the loop.
		formulaInterpreter.setLisDigitados(lisDigitados);

		// Skipped rows: average-type rows; for an intermittent employee, rows neither monthly nor
		// supplementary, whose identification is not "199", and that are not intermittent or are
		// rules outside intermittent and rescission payrolls; supplementary rows with the
		// supplementary gross or net code, or any supplementary row for an intermittent employee
		// in an intermittent payroll.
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

			if (TipoFolha.ehFerias1(tipFolReal) || TipoFolha.ehFerias2(tipFolReal)
					|| TipoFolha.ehFerias(tipFol)) {
				String CODINCCP = movimento.CODINCCP();
				String CODNATRUBRICA = movimento.CODNATRUBRICA();
				BigDecimal IDENTIFICACAO = movimento.IDENTIFICACAO();

				verificaReciboFeriasINSS(CODINCCP, CODNATRUBRICA, IDENTIFICACAO);
			}
			// Key matched against lisDigitados. A rescission complementary recalculation adds 500
			// to the sequence, so event 101 with sequence 1 looks up "101:501".
			final String key = codevento + ":"
					+ (movimento.sequencia()
							+ (ehRecalculo && TipoFolha.ehRescisaoComplementar(tipFolReal) ? 500 : 0));

			// Typed events win over the movement row, and a complementary calculation skips rows
			// without a complement event.
			if (lisDigitados.containsKey(key)
					|| (params.isCalculoComplementar() && movimento.naoTemComplemento())) {
				continue;
			}

			boolean calculoFormulaValor = true;
			// A value row without a rule keeps its stored value, which is cached for formulas. No
			// formula is evaluated, so no formula log is recorded for it.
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

				// NaN or infinite results become zero. Others are rounded to two places HALF_EVEN,
				// so 10.125 becomes 10.12 and 10.135 becomes 10.14.
				if ((Double.isNaN(result.doubleValue())) || (Double.isInfinite(result.doubleValue()))) {
					valor = BigDecimal.ZERO;
				} else {
					valor = BigDecimal.valueOf(result.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
				}

				// In a complementary calculation a new value below the stored one keeps the stored
				// value: stored 500 and new 480 give 500.
				if (params.isCalculoComplementar()) {
					final EventoFolhaComplementar eventoFolhaComplementar = evtsCompOld
							.get(codevento + ":" + sequencia);
					if ((eventoFolhaComplementar != null)
							&& (eventoFolhaComplementar.getVlrEvento().compareTo(valor) > 0)) {
						valor = eventoFolhaComplementar.getVlrEvento();
					}
				}

				// When logging applies, this event's formula log receives the final value and
				// event type, and all logs collected so far are copied onto the payroll.
				if (registraLog()) {
					final Map<String, PayrollLogItem> logs = ctx.getFormulaInterpreterFolha().getLogs();
					final PayrollLogItem logItem = logs.get(codevento);
					if (logItem != null) {
						logItem.setValue(valor);
						logItem.setTipEvt(Integer.valueOf(movimento.tipoEvento()));
					}

					folha.addLogFormAll(logs);

				}
				// A new log entry for this event code is started whether or not logs are kept.
				formulaInterpreter.createNewLogEntry(codevento);
			}

			try {
				// The index formula is "I_" plus the event code. A null or zero result falls back
				// to the movement's own index, and NaN or infinity becomes zero.
				indice = formulaInterpreter.evalFormulaIgnoringCache("I_" + codevento, false, sequencia);

				if ((indice == null) || (indice.doubleValue() == 0)) {
					indice = movimento.indiceEvento();
				}

				if ((Double.isNaN(indice.doubleValue())) || (Double.isInfinite(indice.doubleValue()))) {
					indice = 0.0;
				}

			} catch (final Exception e) {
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
						// Any other CalculationMustDieException while evaluating the index aborts
						// the employee with an internal failure naming the company and employee.
						e.printStackTrace();
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00228",
								new Exception("Falha Interna do c\u00e1lculo para (CODEMP: " + codEmp
										+ " | CODFUNC: " + codFunc + ")"));
					}
				}
			}
			try {
				// Index kept with three decimals HALF_EVEN, so 7.3335 becomes 7.334.
				valorInd = BigDecimal.valueOf(indice.doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
			} catch (final Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01435",
						new Exception("Falha ao converter valor do \u00edndice do evento: " + codevento
								+ ".(CODEMP: " + codEmp + " | CODFUNC: " + codFunc + ")"));
			}
			// Index logs are copied only for events whose value came from a formula.
			if (registraLog() && calculoFormulaValor) {
				final Map<String, PayrollLogItem> logs = ctx.getFormulaInterpreterFolha().getLogs();
				final PayrollLogItem logItem = logs.get("I_" + codevento);
				if (logItem != null) {
					logItem.setValue(valorInd);
					logItem.setIsIndice(logItem.getCodForm().startsWith("I_"));
					folha.addLogIndiceAll(logs);
				}
			}
			// Only values of at least 0.001 are kept. Zero or negative results add no item, no
			// base amount and no total.
			if (valor.compareTo(BigDecimal.ZERO) > 0 && valor.compareTo(BigDecimal.valueOf(0.001)) >= 0) {
				final int codEvento = movimento.codigo();

				PayrollItem itm = null;

				// In a rescission payroll, a row whose event and sequence are already on the
				// payroll is added to that item, the last match found, instead of creating a
				// second item.
				if ("R".equals(tipFol)) {
					for (PayrollItem item : folha.getEventos()) {
						if (item.getCodEve().compareTo(BigDecimal.valueOf(codEvento)) == 0
								&& item.getSeqEve() == movimento.sequencia()) {
							itm = item;
						}
					}
				}

				if (itm != null) {
					// Value, original value and both indexes of the existing item grow by this
					// row's amounts.
					itm.setValEve(itm.getValEve().add(valor));
					itm.setVlrOriEve(itm.getVlrOrigEve().add(valor));
					itm.setIndEve(itm.getIndEve().add(valorInd));
					itm.setIndOrigEve(itm.getIndOrigEve().add(valorInd));
					itm.setCodParcPens(itm.getCodParcPens());
					// The added amount feeds the bases as a new item's amount does.
					try {
						// The added amount is accumulated with its sign, so discounts lower the
						// bases; a locked base gives warning 13 and an exception gives error 21.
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
					// A new item takes its descriptive fields from the movement row and its value
					// and index from the evaluation. The base accumulation happens before the
					// value is set, with warning 13 for a locked base and error 21 for an
					// exception.
					itm = new PayrollItem();
					itm.setCodEve(BigDecimal.valueOf(codEvento));
					itm.setCodForm(BigDecimal.valueOf(movimento.codigoFormula()));
					itm.setReflexivos(movimento.reflexivos());
					itm.setIdentificacao(movimento.identificacao());
					itm.setDescEve(movimento.descricao());
					itm.setIndEve(valorInd);
					itm.setSeqEve(movimento.sequencia());
					itm.setTipoEve(movimento.tipoEvento());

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

					// Rescission complementary items record the original rescission reference and
					// type "R".
					if (ehCalculoRescisaoComplementar()) {
						itm.setDtRefOrig(TimeUtils.buildTimestamp(folha.getRefRescisao()));
						itm.setTipFolOrig("R");
					}
					folha.addEvento(itm);
				}

				// Only base-liquid rows change the totals; in a complementary calculation they
				// also feed the complementary accumulators.
				if (movimento.ehProvento() && movimento.ehBaseLiquida()) {
					salLiq = salLiq.add(valor);
					salBruto = salBruto.add(valor);
					formulaInterpreter.setVariable("TOTLIQU", salLiq);
					totProv = totProv.add(valor);
					formulaInterpreter.setVariable("TOTPROV", totProv);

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

				// Recorded so later formulas that sum event groups through the movement resolver
				// include this value.
				EventoCalculado eve = new EventoCalculado(codEvento, movimento.tipoEvento(), valor);
				List<EventoCalculado> lis = lisCalculados.get(codEvento);
				if (lis == null) {
					lis = new ArrayList<EventoCalculado>();
				}

				lis.add(eve);
				lisCalculados.put(codEvento, lis);

			}
		}

		formulaInterpreter.setLisDigitados(null);

		// Complementary payrolls report only the differences: proceeds 300 and discounts 45 give
		// gross 300 and net 255. The accumulators then return to zero for the next employee.
		if (ehCalculoComplementar()) {

			folha.setSalBruto(provComplementar);
			folha.setSalLiq(provComplementar.subtract(descComplementar));
			provComplementar = BigDecimal.ZERO;
			descComplementar = BigDecimal.ZERO;

		} else {
			folha.setSalLiq(salLiq);
			folha.setSalBruto(salBruto);
		}

		// Averages computed by the context for this employee are attached to the payroll.
		folha.setMedias(ctx.getMedias(codFunc));
	}

    private boolean registraLog() {
        // Logs are kept only when geraLog is set and logIncorpora matches the calculation: a
        // normal calculation logs when logIncorpora is false, an incorporation when it is true.
        return (!ehCalculoIncorporacao() && !logIncorpora || ehCalculoIncorporacao() && logIncorpora) && geraLog;
    }

    private HashMap<String, EventoFolhaComplementar> preparaEventosComplementar() throws Exception {
        HashMap<String, EventoFolhaComplementar> evtsCompOld = new HashMap(30);
        // Only for a complementary calculation that is neither incorporation nor suspension or
        // reduction. Every stored complementary event goes into the returned map keyed
        // "event:sequence", used to keep the larger of old and new values; events not chosen for
        // recalculation also go into lisDigitados and keep their stored value.
        if (this.params.isCalculoComplementar() && !this.ehCalculoIncorporacao() && !this.params.isFuncTemSuspOuReducao()) {
            String eventosCompPercent = (String)FolhaUtils.getParameterByKey("FPEVECALCCOMP");
            if (eventosCompPercent == null) {
                eventosCompPercent = "";
            }

            String[] eventosCompArray = eventosCompPercent.trim().split(",");
            String eventosSempreRecalculam = (String)FolhaUtils.getParameterByKey("FPEVERECAUTO");
            if (eventosSempreRecalculam == null) {
                eventosSempreRecalculam = "";
            }

            String[] eventosSempreRecalcArray = eventosSempreRecalculam.split(",");
            String tipSal = this.funcionario.tipoSalario();
            // The rule flag read depends on whether the salary type is "1". When that flag is "S",
            // events with a complement are not recalculated unless they are listed in
            // FPEVERECAUTO.
            boolean recalculaTodosComPercent = "S".equals("1".equals(tipSal) ? this.regraCalculo.aplicaPercentualComplementarMensalista() : this.regraCalculo.aplicaPercentualComplementarNaoMensalista());

            try {
                this.eventosComplementar.setCodEmp(this.codEmp);
                this.eventosComplementar.setCodFunc(this.codFunc);
                this.eventosComplementar.setReferencia(this.referencia);
                this.eventosComplementar.setTipFolha(this.ehCalculoFerias() ? this.tipFolReal : this.tipFol);
                this.eventosComplementar.initResultSet();

                while(this.eventosComplementar.next()) {
                    boolean temComplemento = this.eventosComplementar.temComplemento();
                    boolean estaNoParametro = Arrays.asList(eventosCompArray).contains(this.eventosComplementar.codEvento());
                    boolean recalculaEventoSempre = Arrays.asList(eventosSempreRecalcArray).contains(this.eventosComplementar.codEvento());
                    // Since temComplemento is already true in the first part, this reduces to:
                    // recalculate when the event has a complement, is not in FPEVECALCCOMP and the
                    // rule flag is not "S", or whenever the event is in FPEVERECAUTO.
                    boolean recalculaEvento = temComplemento && !estaNoParametro && (!recalculaTodosComPercent || !temComplemento) || recalculaEventoSempre;
                    PayrollItem itm = this.eventosComplementar.buildEventoComplementar();
                    itm.setCodUsuEve(this.codUsu);
                    itm.setNomeUsuEve(this.nomeUsu);
                    itm.setAcumulador("N");
                    EventoFolhaComplementar evento = new EventoFolhaComplementar(itm.getCodEve(), this.eventosComplementar.valorEvento(), itm.getIndEve(), itm.getTipoEve(), itm.getSeqEve());
                    evtsCompOld.put(itm.getCodEve() + ":" + itm.getSeqEve(), evento);
                    if (!recalculaEvento) {
                        this.lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The complementary query is closed even when reading fails.
                this.eventosComplementar.closeResultSet();
            }
        }

        return evtsCompOld;
    }

    private boolean ehCalculoIncorporacao() {
        return TipoFolha.ehIncorporacao(this.tipFol);
    }

    private void processaCalculoIncorporacao(Payroll folha, Payroll auxpayroll) throws Exception {
        // For any calculation other than incorporation, builds an auxiliary payroll and, unless
        // ignorarIncorporacao says to skip, calculates it as type "Y" for complementary or "X"
        // otherwise on the shared pool, waiting for the result.
        if (!this.ehCalculoIncorporacao()) {
            auxpayroll.setCodEmp(this.codEmp);
            auxpayroll.setCodFunc(this.codFunc);
            auxpayroll.setCodUsu(this.codUsu);
            auxpayroll.setDatPagto(folha.getDatPagto());
            // The incorporation uses this reference when the previous month's payroll is closed or
            // this is the employee's first payroll; otherwise it uses the start of the previous
            // month.
            boolean folhaPassadaFechada = this.folhaAnteriorFechada(this.referencia) || this.primeiraFolhaFunc(this.referencia);
            if (folhaPassadaFechada) {
                auxpayroll.setDatRef(folha.getDatRef());
            } else {
                auxpayroll.setDatRef(this.sdf.format(TimeUtils.getMonthStart(TimeUtils.dataAdd(new Timestamp(this.sdf.parse(folha.getDatRef()).getTime()), -1, 2))));
            }

            auxpayroll.setDiasTrab(folha.getDiasTrab());
            auxpayroll.setDigitado(folha.getDigitado());
            auxpayroll.setParams(folha.getParams());
            auxpayroll.setRecalcula(folha.getRecalcula());
            auxpayroll.setStatus(folha.getStatus());
            auxpayroll.setDtAlter(this.ctx.getDtCalcForHist());
            if (!this.ignorarIncorporacao(auxpayroll.getDatRef())) {
                if (this.ehCalculoComplementar()) {
                    auxpayroll.setTipFolha("Y");
                } else {
                    auxpayroll.setTipFolha("X");
                }

                ArrayList<Payroll> auxarray = new ArrayList(1);
                auxarray.add(auxpayroll);
                // The shared params object carries the incorporation type because the nested
                // constructor reads tipFol from it; it is set back to this batch's tipFol after
                // the nested run.
                this.params.setTipFol(auxpayroll.getTipFolha());
                CallableCalculatorReviewed ccincorp = null;

                try {
                    ccincorp = new CallableCalculatorReviewed(auxarray, this.params, 0, this.payrollKey);
                    ccincorp.setListaEventosAntigos(this.listaEventosAntigos);
                    Future<PayrollResult> fut = executor.submit(ccincorp);
                    fut.get();
                    if (this.logIncorpora) {
                        folha.setLog(auxpayroll.getLogs());
                    }

                    this.params.setTipFol(this.tipFol);
                    folha.setEventosInc(auxpayroll.getEventos());

                    for (PayrollItem evt : auxpayroll.getEventos()) {
                        // Events flagged with 1 in the incorporation array, indexed by event code,
                        // are recorded on the payroll and summed into VLRINCORPORA.
                        if (this.ctx.getLisEvtsIncorpora()[evt.getCodEve().intValue()] == 1) {
                            folha.addEventoIncorporacao(evt.getCodEve(), evt.getValEve());
                            this.formulaInterpreter.setVariable("VLRINCORPORA", ((BigDecimal)this.formulaInterpreter.getVariable("VLRINCORPORA")).add(evt.getValEve()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    // The nested calculator's resources are released whether or not it failed.
                    if (ccincorp != null) {
                        ccincorp.releaseResources();
                        ccincorp = null;
                    }

                }

            }
        }
    }

    // The incorporation is skipped unless some event flagged for averages applies to the employee.
    private boolean ignorarIncorporacao(String referenciaIncorporacao) {
        // Returns false as soon as a row with averages flag 'C' applies: an insalubrity event with
        // a positive insalubrity percentage, a periculosity event with a positive periculosity
        // percentage, or any other event that is a rule for some payroll type or has movement in
        // the incorporation reference. Running out of rows returns true.
        NativeSql sql = null;
        ResultSet res = null;
        boolean possuiPericulosidade = false;
        boolean possuiInsalubridade = false;
        BigDecimal codNatRubricaInsalubridade = BigDecimal.valueOf(1202L);
        BigDecimal codNatRubricaPericulosidade = BigDecimal.valueOf(1203L);

        try {
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT PERCINSAL, PERCPERIC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", this.codEmp);
            sql.setNamedParameter("CODFUNC", this.codFunc);
            res = sql.executeQuery();
            // Null or zero percentages count as not having the additional.
            if (res.next()) {
                BigDecimal percPeric = res.getBigDecimal("PERCPERIC");
                BigDecimal percInsal = res.getBigDecimal("PERCINSAL");
                possuiPericulosidade = percPeric != null && BigDecimal.ZERO.compareTo(percPeric) < 0;
                possuiInsalubridade = percInsal != null && BigDecimal.ZERO.compareTo(percInsal) < 0;
            }

            // The first statement is released before the second query is built on a new NativeSql.
            res.close();
            NativeSql.releaseResources(sql);
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT  ");
            sql.appendSql("\tEVE.CODEVENTO,  ");
            sql.appendSql("\tEVE.CODNATRUBRICA, ");
            sql.appendSql("\t(CASE WHEN EVE.FOLHA = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.FERIAS = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.RESCISAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.DECTERC = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.COMPLEMENTORESC = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.PLR = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.SEMANAL = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.ADIANTAMENTO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.RESILICAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.PENSAO = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.COMPLEMENTAR = 'S' THEN 'S' ");
            sql.appendSql("\t\t  WHEN EVE.INTERMITENTE = 'S' THEN 'S' ");
            sql.appendSql("\t\t  ELSE 'N' END) AS EHREGRA, ");
            sql.appendSql("\t(CASE WHEN (SELECT COUNT(*) FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODEVENTO = EVE.CODEVENTO) > 0 THEN 'S' ELSE 'N' END) AS TEMMOVIMENTO ");
            sql.appendSql("FROM TFPEVE EVE WHERE EVE.INCSOBREMEDIAS = 'C' ");
            sql.setNamedParameter("CODEMP", this.codEmp);
            sql.setNamedParameter("CODFUNC", this.codFunc);
            sql.setNamedParameter("REFERENCIA", referenciaIncorporacao);
            res = sql.executeQuery();

            boolean ehRegra;
            boolean temMovimento;
            boolean ehEventoInsalubridade;
            boolean ehEventoPericulosidade;
            // CODNATRUBRICA values 1202 and 1203, held in the insalubrity and periculosity
            // variables, mark those events; such a row without the matching percentage, or any
            // other row that is neither a rule nor has movement, is passed over.
            do {
                if (!res.next()) {
                    return true;
                }

                BigDecimal codNatRubrica = BigDecimalUtil.getValueOrZero(res.getBigDecimal("CODNATRUBRICA"));
                ehRegra = "S".equals(res.getString("EHREGRA"));
                temMovimento = "S".equals(res.getString("TEMMOVIMENTO"));
                ehEventoInsalubridade = codNatRubrica.compareTo(codNatRubricaInsalubridade) == 0;
                ehEventoPericulosidade = codNatRubrica.compareTo(codNatRubricaPericulosidade) == 0;
                if (ehEventoInsalubridade && possuiInsalubridade) {
                    return false;
                }
                if (ehEventoPericulosidade && possuiPericulosidade) {
                    return false;
                }
            } while(ehEventoInsalubridade || ehEventoPericulosidade || !ehRegra && !temMovimento);

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are wrapped in a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    private boolean preencheVariaveisMedias(Payroll folha, Payroll auxpayroll) throws Exception {
        try {
            // Configures the context's averages calculator with this payroll's events, the
            // incorporation events and the rule's weekly and suspension settings; the rule strings
            // are read by their first character. Only a missing averages rule is handled, as error
            // 49.
            this.ctx.getMediasCalculator().initialize(this.codEmp, this.codFunc);
            this.ctx.getMediasCalculator().setDtPgto(this.dataPagamento);
            this.ctx.getMediasCalculator().setPayrollItems((ArrayList) folha.getEventos());
            this.ctx.getMediasCalculator().setIncorporaPayrollItems((ArrayList) auxpayroll.getEventos());
            this.ctx.getMediasCalculator().setHorasSem(this.funcionario.horasSemanais());
            this.ctx.getMediasCalculator().setSemanasNoMes(this.regraCalculo.semanasPorMes());
            this.ctx.getMediasCalculator().setSuspAvos13(this.regraCalculo.suspencaoAvosDecimoTerceiro().charAt(0));
            this.ctx.getMediasCalculator().setSuspAvosFer(this.regraCalculo.suspencaoAvosFerias().charAt(0));
            this.ctx.getMediasCalculator().setCalcFerPerAqui(this.regraCalculo.feriasPorPeriodoAquisitivo().charAt(0));
            return false;
        } catch (RegrasCalculoMediasNaoEncontradasException ex) {
            this.erros.add(this.folExcepFac.genErroInd(49, " " + ex.getMessage(), ex));
            return true;
        }
    }

    private boolean processaEventosDigitados() throws ParseException {
        // Skipped for complementary calculations, whose kept events come from
        // preparaEventosComplementar. Vacation payrolls query with tipFolReal so each vacation
        // variant reads its own typed events.
        if (this.ctx.isCalcComplementar()) {
            return false;
        } else {
            try {
                this.eventosDigitados.setCodEmp(this.codEmp);
                this.eventosDigitados.setCodFunc(this.codFunc);
                this.eventosDigitados.setReferencia(this.referencia);
                this.eventosDigitados.setTipFolha(this.ehCalculoFerias() ? this.tipFolReal : this.tipFol);
                this.eventosDigitados.initResultSet();

                while(this.eventosDigitados.next()) {
                    PayrollItem itm = this.eventosDigitados.getPayrollItem();
                    itm.setDigitadoEve("S");
                    itm.setCodUsuEve(this.codUsu);
                    itm.setNomeUsuEve(this.nomeUsu);
                    itm.setAcumulador("N");
                    // The stored sequence is mapped to the calculation sequence of this payroll
                    // type before the key is built, so it matches the keys of movement rows.
                    itm.setSeqEve(FolhaUtils.getSequenciaFol(BigDecimal.valueOf(itm.getSeqEve()), this.tipFol, false).intValue());
                    this.lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                }

                return false;
            } catch (Exception e) {
                this.erros.add(this.folExcepFac.genErroInd(33, e));
                this.computeTime(this.start_time);
                return true;
            }
        }
    }

    private void inicializaProviderQueMovimento() {
        // Failures here are traced and printed but do not stop the payroll.
        try {
            this.movimento.setSeparaRPA(this.params.isSeparaSeqRPA());
            this.movimento.addToInterpreter(this.formulaInterpreter);
        } catch (Exception e) {
            this.trace("Falha ao montar RowSetTypeProvider do queMovimentos.\nMensagem da exceção: " + e.getMessage());
            e.printStackTrace();
        }

    }

    private boolean preencheVariaveisAbonoPec(QueFerias queFerias) throws ParseException {
        // Counts the abono days inside the reference month into DIAABONOREF: none when the abono
        // ends before the month, all when it lies wholly inside, from the abono start to month end
        // when it runs past, or from the month start to the abono end when it began earlier.
        // Negative counts become zero.
        if (this.possuiAbonoPec(queFerias)) {
            int diaAbonoRef = 0;
            VarTimestamp datAbonoI = new VarTimestamp();
            VarTimestamp datAbonoF = new VarTimestamp();

            try {
                // The abono dates come back through the two VarTimestamp holders; a failure
                // records error 22 and skips the payroll.
                BibliotecaFolha.dataAbonoPecuniario(this.regraCalculo.codRegCalc(), queFerias.getNumDiasFer(), queFerias.getNumDiasFerCol(), queFerias.getAbonoPec(), queFerias.getDtSaida(), queFerias.isAbonoInicio(), datAbonoI, datAbonoF);
            } catch (Exception e) {
                this.erros.add(this.folExcepFac.genErroInd(22, e));
                this.computeTime(this.start_time);
                return true;
            }

            Timestamp finalReferencia = this.ultimoDiaReferencia();
            if (datAbonoF.getValue().before(TimeUtils.getMonthStart(this.referencia))) {
                diaAbonoRef = 0;
            } else if (datAbonoI.getValue().compareTo(finalReferencia) <= 0) {
                if (datAbonoI.getValue().compareTo(this.referencia) >= 0) {
                    if (datAbonoF.getValue().compareTo(finalReferencia) <= 0) {
                        diaAbonoRef = queFerias.getAbonoPec();
                    } else {
                        diaAbonoRef = TimeUtils.getDifference(finalReferencia, datAbonoI.getValue()) + 1;
                    }
                } else {
                    diaAbonoRef = TimeUtils.getDifference(datAbonoF.getValue(), this.referencia) + 1;
                }
            }

            if (diaAbonoRef < 0) {
                diaAbonoRef = 0;
            }

            this.formulaInterpreter.setVariable("DIAABONOREF", diaAbonoRef);
        }

        return false;
    }

    private void preencheVariavelDiaFerIntermitente() throws Exception {
        if (this.funcionario.temDtFimContratoIntermitente()) {
            String dataDemisParam = this.params.getDataDemis();
            // With no dismissal date, the zero date is formatted and parsed with dd/MM/yyyy.
            Timestamp dtDemis = new Timestamp(this.sdf.parse(StringUtils.isNotEmpty(dataDemisParam) ? dataDemisParam : this.sdf.format(TimeUtils.getZeroDate())).getTime());
            // Vacation days of an intermittent contract are the proportional months times 2.5, so
            // 4 months give 10.0. Without a dismissal date the zero date goes through the
            // dd/MM/yyyy format and back.
            double diasFeriasIntermitente = BibliotecaFolha.fFerPro(this.codEmp, this.codFunc, this.funcionario.dataAdmissao(), dtDemis, 0, 0, "P", false) * 2.5;
            this.formulaInterpreter.setVariable("DIAFERINTERMITENTE", diasFeriasIntermitente);
        }

    }

    private void preencheVariaveisLicencaRemunerada(QueFerias queFerias, String strLicRemNaRef) {
        // Only when paid leave falls in the reference and its flag text is not empty. DIALICREMREF
        // is the smaller of the reference days and the total, DIALICREMADI the rest: 10 reference
        // days of a 15-day leave give 10 and 5, and with no reference days the whole leave goes to
        // the reference.
        if (this.possuiLicencaRemuneradaNaReferencia && StringUtils.getEmptyAsNull(strLicRemNaRef) != null) {
            this.formulaInterpreter.setVariable("LICREMNAREF", strLicRemNaRef);
            this.formulaInterpreter.setVariable("DIALICREM", queFerias.getNumDiasLicRem());
            if (this.diaLicRemRef.getValue() > 0) {
                this.formulaInterpreter.setVariable("DIALICREMREF", this.diaLicRemRef.getValue() < queFerias.getNumDiasLicRem() ? this.diaLicRemRef.getValue() : queFerias.getNumDiasLicRem());
                this.formulaInterpreter.setVariable("DIALICREMADI", this.diaLicRemRef.getValue() < queFerias.getNumDiasLicRem() ? queFerias.getNumDiasLicRem() - this.diaLicRemRef.getValue() : 0);
            } else {
                this.formulaInterpreter.setVariable("DIALICREMREF", queFerias.getNumDiasLicRem());
                this.formulaInterpreter.setVariable("DIALICREMADI", 0);
            }
        }

    }

    private void preencheVariaveisFerias(QueFerias queFerias, String strFeriasNaRef) {
        // DIAFERREF is the smaller of the reference days and the total days. When FERIASNAREF is
        // "S", DIAFERADI is what is left, so 12 of 30 days leaves 18; otherwise DIAFERADI equals
        // the reference days.
        if (this.possuiFeriasNaReferencia) {
            this.formulaInterpreter.setVariable("DIAFER", queFerias.getNumDiasFer());
            this.formulaInterpreter.setVariable("QTDPARCEMPR", queFerias.getQtdParcelas());
            this.formulaInterpreter.setVariable("ABONOP", queFerias.getAbonoPec());
            if (StringUtils.getEmptyAsNull(strFeriasNaRef) != null) {
                this.formulaInterpreter.setVariable("DIAFERREF", this.diaFerRef.getValue() < queFerias.getNumDiasFer() ? this.diaFerRef.getValue() : queFerias.getNumDiasFer());
                if ("S".equals(strFeriasNaRef)) {
                    this.formulaInterpreter.setVariable("DIAFERADI", this.diaFerRef.getValue() < queFerias.getNumDiasFer() ? queFerias.getNumDiasFer() - this.diaFerRef.getValue() : 0);
                } else {
                    this.formulaInterpreter.setVariable("DIAFERADI", this.diaFerRef.getValue());
                }

                this.formulaInterpreter.setVariable("FERIASNAREF", strFeriasNaRef);
            }
        }

    }

    private boolean possuiAbonoPec(QueFerias queFerias) {
        return queFerias.getAbonoPec() > 0;
    }

    /*
     * metodo que preenche os dias de ferias e de licenca remunerada
     * que caem na referencia (diaFerRef e diaLicRemRef).
     */
    private boolean preencheDiasFeriasLicRem(QueFerias queFerias) throws ParseException {
        try {
            // Fills diaFerRef and diaLicRemRef through the VarInt holders; a failure records error
            // 21 and skips the payroll.
            BibliotecaFolha.diasFeriasLicRemNaReferencia(queFerias.getDtSaida(), referencia, queFerias.getNumDiasFer(), queFerias.getNumDiasLicRem(), queFerias.getNumDiasFerCol(), regraCalculo.codRegCalc(), diaFerRef, diaLicRemRef);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(21, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /*
     * metodo que preenche FERPRO e FERVEN
     */
    private boolean preencheVariaviesFerVenFerPro() throws ParseException {
        try {
            // Dismissal payrolls set FERPRO in their own branch, so here it is set only for other
            // types; FERVEN always uses the "RV" count.
            if (!ehCalculoRescisao()) {
                formulaInterpreter.setVariable("FERPRO", BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), ultimoDiaReferencia(), 0, 0, "P", false));
            }
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(19, e));
            computeTime(start_time);
            return true;
        }
        try {

            formulaInterpreter.setVariable("FERVEN", BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), ultimoDiaReferencia(), 0, 0, "RV", false));
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(20, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /*
     * metodo que preenche MESDIR
     */
    private boolean preencheVariaviesMesDecTerc() throws Exception {
        Timestamp datFimPeriodoDecTerc;
        // With the December projection rule the period ends on 31 December of the reference year;
        // otherwise on the last day of the reference month.
        if (regraCalculo.projetaDecimoTerceiroDezembro()) {
            datFimPeriodoDecTerc = TimeUtils.encodeDate(datRefDD.getAno(), 12, 31);
        } else {
            datFimPeriodoDecTerc = ultimoDiaReferencia();

        }
        VarInt intMesesPerdidos = new VarInt();
        try {
            formulaInterpreter.setVariable("MESDIR", BibliotecaFolha.fMesDeDireito(codEmp, codFunc, regraCalculo.tipMes(), referencia, funcionario.dataAdmissao(), datFimPeriodoDecTerc, intMesesPerdidos, false, false));
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(18, e));
            computeTime(start_time);
            return true;
        }
        // Months lost, returned through intMesesPerdidos, are exposed only to vacation payrolls.
        if (ehCalculoFerias()) {
            formulaInterpreter.setVariable("MESPERDECTER", intMesesPerdidos.getValue());
        }
        return false;
    }

    /**
     * preenche QTDANOTRAB
     */
    private void preencheVariavelQtdAnoTrab() throws Exception {

        // Whole years from admission to the end of the reference month.
        formulaInterpreter.setVariable("QTDANOTRAB", BibliotecaFolha.calculaQtdAnos(funcionario.dataAdmissao(), ultimoDiaReferencia()));

    }

    /**
     * variavel de VALIDACAO de meses trabalhados na empresa
     */
    private void preencheVariavelQtdMesesNaEmpresa() throws Exception {
        /*
         * Calculo da quantidade de meses que o funcionario esta na empresa.
         */
        long intMesesNaEmp = TimeUtils.getDifferenceInMonths(funcionario.dataAdmissao(), TimeUtils.getMonthEnd(referencia));
        // At least 1, so an employee admitted in the reference month counts as one month.
        if (intMesesNaEmp <= 0)
            intMesesNaEmp = 1;

        formulaInterpreter.setVariable("QTDMESESNAEMPRESA", intMesesNaEmp);
    }

    private boolean preencheVariaveisDiasUteisNaoUteisTrab() throws ParseException {
        Timestamp datDemissao = null;
        // In a dismissal, working days stop at the notice date, except for notice type 1, which
        // stops at the dismissal date.
        if (ehCalculoRescisao()) {
            if (params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                datDemissao = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
            } else {
                datDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
            }
        }
        try {
            // The first count uses the timekeeping period. The second counts the calendar month
            // only for hourly employees; for the others it repeats the timekeeping count, so the
            // REF variables equal the first ones.
            diasUteisNaoUteisTrab(codEmp, codFunc, funcionario.dataAdmissao(), referencia, datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab, false);
            formulaInterpreter.setVariable("DIASUTEISTRAB", diasUteisTrab.getValue());
            formulaInterpreter.setVariable("DIASNAOUTEISTRAB", diasNaoUteisTrab.getValue());

            //variaveis da referencia.
            diasUteisNaoUteisTrab(codEmp, codFunc, funcionario.dataAdmissao(), referencia, datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab, funcionario.ehHorista());
            formulaInterpreter.setVariable("DIASUTEISTRABREF", diasUteisTrab.getValue());
            formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", diasNaoUteisTrab.getValue());

        } catch (Exception e) {
            e.printStackTrace();
            erros.add(folExcepFac.genErroInd(23, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    private boolean ehCalculoFerias() {
        return TipoFolha.ehFerias(tipFol);
    }

    private boolean ehCalculoDecimoTerceiro() {
        return TipoFolha.ehDecimoTerceiro(tipFol);
    }

    private boolean preencheVariaveisCalculoRescisao(Payroll folha) throws Exception {
        //Preenchendo variaveis gerais.
        inicializaVariaveisRescisaoGeral();

        // Order matters: general rescission variables, notice flag, dismissal date, then the
        // variables that may use the notice date as dismissal. Each failing step records its error
        // and skips.
        preencheVariavelAviso();

        Timestamp dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
        formulaInterpreter.setVariable("DTDEMISSAO", dtdem);

        preencheVariavelDiasNaoTrabAviso(dtdem);
        // A missing notice date is filled in params with the dismissal date, so later readers of
        // getDataAvisoPrev find a value.
        if (params.getDataAvisoPrev() == null)
            params.setDataAvisoPrev(sdf.format(dtdem));
        /*
         * Quando o aviso previo nao eh do tipo 1, a data do aviso previo
         * passa a ser usada como data de demissao nos calculos seguintes.
         */
        if (params.getDataAvisoPrev() != null && params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0)
            dtdem = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
        // The averages calculator uses the possibly replaced date.
        ctx.getMediasCalculator().setDtDem(dtdem);

        if (preencheVariaveisFeriasProporcionaisRescisao(folha, dtdem)) return true;

        if (preencheMesesDireitoRescisao(dtdem)) return true;

        //Preenchendo FERVEN
        int ferVen = 0;
        // VarFerVenException means the error is already recorded, so the payroll is skipped; other
        // failures propagate.
        try {
            ferVen = preencheVariavelFerVen(folha, ferVen);
        } catch (VarFerVenException ex) {
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        // Notice months, absences and double vacation all derive from the same dismissal date.
        preencheVariaveisAvisoPrevio(funcionario.dataAdmissao(), funcionario.diasFerias(), dtdem, funcionario.tempoParcial());

        processaFeriasDobradasRescisao();

        preencheVariaveisDiasTraNaoTraRef(dtdem);

        // Intermittent employees also get the averages of their recent months.
        if (funcionario.ehIntermitente())
            calcularVariaveisIntermitenteRescisao(codEmp, codFunc, referencia, formulaInterpreter);

        return false;
    }

    private void preencheVariaveisDiasTraNaoTraRef(Timestamp dtdem) throws Exception {
        // Days still to work after the dismissal day form DIASNAOTRANAREF; the month's days to
        // work minus those form DIASTRANAREF, so 22 in the month with 8 after dismissal gives 14.
        int diasnaotranaref = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, TimeUtils.dataAddDay(dtdem, 1));
        formulaInterpreter.setVariable("DIASNAOTRANAREF", diasnaotranaref);
        formulaInterpreter.setVariable("DIASTRANAREF", BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, referencia) - diasnaotranaref);
    }

    private void processaFeriasDobradasRescisao() throws Exception {
        // Reuses the batch query, binding the dismissal date, employee and admission date before
        // running it.
        quePeriodoAberto.setNamedParameter("DATFIM", TimeUtils.buildTimestamp(params.getDataDemis()));
        quePeriodoAberto.setNamedParameter("CODFUNC", codFunc);
        quePeriodoAberto.setNamedParameter("DATINI", funcionario.dataAdmissao());
        ResultSet resultSet = null;
        try {
            resultSet = quePeriodoAberto.executeQuery();

            Timestamp dataLimiteParaDobrada = null;
            int numDiasFer = 0;
            // Only the first row of quePeriodoAberto is used. quePeriodoAberto is prepared by
            // inicializaQuePeriodoAberto, which call() runs before the payrolls.
            if (resultSet.next()) {

                numDiasFer = resultSet.getInt("NUMDIASFER");
                //Sem data limite de gozo, o limite eh um ano apos o fim do periodo aquisitivo.
                dataLimiteParaDobrada = resultSet.getTimestamp("DTLIMGOZFER");
                if (dataLimiteParaDobrada == null)
                    dataLimiteParaDobrada = TimeUtils.dataAddYear(resultSet.getTimestamp("DTFINAQUI"), 1);

            } else {
                //Se nao ha nenhum periodo aquisitivo, entao so ocorre ferias dobradas se a data de demissao for no ultimo ano
                dataLimiteParaDobrada = TimeUtils.dataAddDay(TimeUtils.dataAddYear(funcionario.dataAdmissao(), 2), -1);
            }
            /*
             * Tendo a data de limite para ocorrencia de ferias dobradas,
             * precisa-se ver se o ultimo dia de ferias foi logo antes ou depois da data limite.
             * coloquei o menos um, pq vou contar um dia a menos, dia atual
             */
            Timestamp dataReferenciaCalculo = TimeUtils.dataAddDay(new Timestamp(sdf.parse(params.getDataDemis()).getTime()), numDiasFer - 1);
            // Days between the last vacation day and the limit, signed by whether the limit falls
            // before it, then clamped to between 0 and the vacation days, so 45 past the limit
            // with 30 days gives 30.
            int diasFerDobradas = TimeUtils.getDifference(dataReferenciaCalculo, dataLimiteParaDobrada, dataLimiteParaDobrada.before(dataReferenciaCalculo));

            if (diasFerDobradas > 0) {
                //Se os dias de ferias excedrem o periodo que se tem ferias dobradas, logo as ferias
                //dobradas sao todas as ferias gozadas.

                if (diasFerDobradas > numDiasFer)
                    diasFerDobradas = numDiasFer;
            } else
                diasFerDobradas = 0;
            formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (resultSet != null)
                resultSet.close();
            resultSet = null;
        }
    }

    /**
     * Preenche a variavel FERVEN
     * Se a regra que manda trazer agora as ferias de periodo aquisitivo
     * entao, ha de se trazer ferias vencidas ate a demissao corretas
     */
    private int preencheVariavelFerVen(Payroll folha, int ferVen) throws Exception {
        //So calcula se tem ferias.
        if (vinculoPossuiFerias()) {
            // With the per-acquisitive-period rule, expired vacation comes from the periods up to
            // dismissal; otherwise from the "RV" count from admission. Bonds without vacation
            // leave FERVEN untouched and return the value received.
            try {
                if (regraCalculo.getFerProPerAqui())
                    ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.buildTimestamp(params.getDataDemis()), false).intValue();
                else
                    ferVen = BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), TimeUtils.buildTimestamp(params.getDataDemis()), 0, 0, "RV", false);
                formulaInterpreter.setVariable("FERVEN", ferVen);
                folha.setFerVen(ferVen);
            } catch (Exception e) {
                erros.add(folExcepFac.genErroInd(20, e));
                computeTime(start_time);
                throw (VarFerVenException) SKError.registry(TSLevel.ERROR, "PES_E01436", new VarFerVenException());
            }
        }
        return ferVen;
    }

    private void inicializaVariaveisRescisaoGeral() {
        // Notice, FGTS and absence-cause values come straight from params; the integer getters
        // must not return null.
        formulaInterpreter.setVariable("CAUAFA", params.getCauAfa());//Causa de Afastamento.
        formulaInterpreter.setVariable("DIAAVI", params.getnDiasAvisoP().intValue());
        formulaInterpreter.setVariable("DIASDESCUMPREAVISO", params.getDiasDescumprimento().intValue());
        formulaInterpreter.setVariable("DIAAVIEMPREGADOR", params.getNDiasAvisoInd().intValue());
        formulaInterpreter.setVariable("TIPOAVISO", params.getTipoAvisoPrev().intValue());
        formulaInterpreter.setVariable("FGTSSALDO", params.getSaldoFgts());
        formulaInterpreter.setVariable("FGTSMESANT", params.isFgtsMesAnt() ? "S" : "N");
        // Non-compliance "EMP" marks the employer and "E" the employee; any other non-empty value
        // leaves the defaults set by inicializaVariaveisGeral.
        if (params.getDescumprimentoAvisoPrevio() != null && !params.getDescumprimentoAvisoPrevio().isEmpty()) {
            if (params.getDescumprimentoAvisoPrevio().equals("EMP")) {
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "S");
            } else if (params.getDescumprimentoAvisoPrevio().equals("E")) {
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "S");
                formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
            }

        } else {
            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
        }
    }

    private boolean preencheMesesDireitoRescisao(Timestamp dtdem) throws ParseException {
        try {
            VarInt intMesesPerdidos = new VarInt();
            // Same months-of-right function as monthly payrolls, ending at the given dismissal
            // date, with the rescission flag set.
            formulaInterpreter.setVariable("MESDIR", BibliotecaFolha.fMesDeDireito(codEmp, codFunc, regraCalculo.tipMes(), referencia, funcionario.dataAdmissao(), dtdem, intMesesPerdidos, true, false));

        } catch (Exception e) {

            erros.add(folExcepFac.genErroInd(18, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    private boolean preencheVariaveisFeriasProporcionaisRescisao(Payroll folha, Timestamp dtdem) throws Exception {

        // Only bonds with vacation get FERPRO and FERPROGOZ; either failure records error 42 and
        // skips.
        if (vinculoPossuiFerias()) {
            int ferPro = 0;
            try {
                ferPro = BibliotecaFolha.fFerPro(codEmp, codFunc, funcionario.dataAdmissao(), dtdem, 0, 0, "RP", false);
                formulaInterpreter.setVariable("FERPRO", ferPro);

                folha.setFerProp(ferPro);

            } catch (Exception e) {
                erros.add(folExcepFac.genErroInd(42, e));
                computeTime(start_time);
                return true;
            }
            try {

                formulaInterpreter.setVariable("FERPROGOZ", BibliotecaFolha.ferProGoz(codEmp, codFunc, dtdem));
            } catch (Exception e) {
                erros.add(folExcepFac.genErroInd(42, e));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    private void preencheVariavelAviso() {
        if (ehAvisoPrevioIndenizado())
            formulaInterpreter.setVariable("AVISO", "S");
        else
            formulaInterpreter.setVariable("AVISO", "N");
    }

    private boolean ehAvisoPrevioIndenizado() {
        // Notice type 2 sets AVISO to "S"; every other type sets "N".
        return params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(2L)) == 0;
    }

    private void preencheVariavelDiasNaoTrabAviso(Timestamp dtdem) throws Exception {
        int diasNaoTrabAviso = 0;
        /*
         * Sao contados sempre os ultimos 7 dias ate a demissao.
         */
        Timestamp dtDemMenos6 = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
        // The window covers seven days: a dismissal on the 20th gives the 14th through the 20th.
        dtDemMenos6 = TimeUtils.dataAddDay(dtDemMenos6, -6);
        // Somente para aviso do tipo 1 com motivo eSocial 02 e quando a regra pede a falta dos sete dias.
        if (BigDecimal.ONE.compareTo(params.getTipoAvisoPrev()) == 0 &&
                "02".equals(params.getCodMotDeslEsocial())){
            // Days are counted only when the rule allows the seven-day absence; otherwise
            // DIASNAOTRABAVISO stays 0.
            if (regraCalculo.opcaoFaltaSeteDias())
                diasNaoTrabAviso = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, dtDemMenos6, dtdem);
        }
        formulaInterpreter.setVariable("DIASNAOTRABAVISO", diasNaoTrabAviso);
    }

    /**
     * metodo que inicializa variaves comuns a todos os calculos de ferias
     */
    private boolean preencheVariaveisCalculoFerias(Payroll folha) throws Exception {

        try {
            float diasFerDir = 0;
            // Positions the acquisitive-period provider with the requested days and abono before
            // binding employee and start date and opening its rows; no period records error 30.
            ctx.setDtSaidaFerias(iniFerias);

            periodoAquisitivo.setDiasFerias(diasFer);

            periodoAquisitivo.setDiasAbono(diasAbono);

            periodoAquisitivo.initNativeSql();

            periodoAquisitivo.setCodEmp(codEmp);
            periodoAquisitivo.setCodFunc(codFunc);

            periodoAquisitivo.setIniFerias(iniFerias);

            periodoAquisitivo.initResultSet();

            if (!periodoAquisitivo.next()) {
                erros.add(folExcepFac.genErroInd(30));
                computeTime(start_time);
                return true;
            }
            Timestamp fimaquis = periodoAquisitivo.dtFinAqui();
            folha.setIniPerAquis(periodoAquisitivo.dtIniAqui());
            folha.setFimPerAquis(fimaquis);
            // paramsAux is a clone that collects the values found for this vacation and is later
            // stored on the payroll as its parameters.
            PayrollCalcParams paramsAux = params.clone();

            // Collective vacation derives the days of right from the collective period; an
            // individual one validates start, days and abono against the period. Either can skip
            // the payroll.
            if (ehFeriasColetivas) {
                diasFerDir = preencheVariaveisFeriasColetivas(folha, paramsAux);

            } else if (preencheVariaveisColetivoFerias(paramsAux)) {
                return true;
            }
            if (inicializaVariaveisFeriasGeral(folha, paramsAux)) {
                return true;
            }

            if (fimaquis == null) {
                erros.add(folExcepFac.genErroInd(31));
                computeTime(start_time);
                return true;
            }

            //Alguns calculos de ferias podem se projetar para alem do periodo aquisitivo.
            if (fimaquis.compareTo(dataPagamento) >= 0 && !ehRecalculo) {
                // A collective vacation projected past the acquisitive period ends that period the
                // day before the vacation starts.
                if(ehFeriasColetivas) {
                    fimaquis = TimeUtils.dataAddDay(iniFerias, -1);
                }
            } else if (ehFeriasDobradas(fimaquis)) {
                // Otherwise, vacation ending more than a year after the acquisitive period gets
                // DIASFERDOBRADAS.
                preencheVariaveisFeriasDobradas(fimaquis);
            }

            folha.setFimPerAquis(fimaquis);

            int diafer = diasFer;

            // Checks run in order: abono at most 10 days, vacation at most 30, at least 5 days for
            // an individual vacation, and no existing occurrence unless recalculating.
            if (preencheVariavelAbonoP(folha)) return true;

            if (preencheVariavelDiaFer(folha, diafer)) return true;

            int diaferBanco = diasFer + diasAbono;

            if (naoTemDiasDisponiveisFerias(diafer, diaferBanco)) return true;

            if (menosCincoDiasFerias(diafer)) return true;

            if (sobrouDiasDisponiveisFerias(diafer, diaferBanco)) return true;

            if (jaPossuiOcorrenciaFerias())
                return true;

            // Once validated, abono dates, flags, the reference split and the fraction are set,
            // and the payroll receives the paid-leave days and start date.
            preencheVariaveisDtaBoiBof();

            preencheVariavelAbonoIni(folha);
            preencheVariavelAd13Ferias(folha);
            preencheVariaveisDiaFerRefAdi(diafer);

            preencheVariavelDiaFerFrac(diasFerDir, diafer);

            folha.setDiasLicRem(diaLicRemRef.getValue());
            folha.setIniFerias(iniFerias);
        } catch (VarFeriasColetivasException ex) {
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // The acquisitive-period rows are closed even when an earlier step returned or threw.
            periodoAquisitivo.closeResultSet();
        }
        return false;
    }

    private void preencheVariaveisDiaFerRefAdi(int diafer) throws Exception {
        // Vacation end is start plus the days. When it stays in the month all days fall in the
        // reference; otherwise the days up to month end are in the reference and the rest are
        // advance, so thirty days from the 20th of a 31-day month give 12 and 18 when counting
        // days between dates.
        Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);

        int diaferadi = 0;
        int diaferref = 0;
        Timestamp finalReferencia = ultimoDiaReferencia();
        // Se a data de inicio esta na referencia e a data de fim saiu, pegamos a diferenca ate
        // o final do mes

        if (dtfim.compareTo(finalReferencia) <= 0) {
            diaferref = TimeUtils.getDifference(iniFerias, dtfim, true);
        } else if (dtfim.compareTo(finalReferencia) > 0) {
            diaferref = TimeUtils.getDifference(iniFerias, finalReferencia, true) + 1;

            diaferadi = TimeUtils.getDifference(iniFerias, dtfim, true) - diaferref;
        }
        if (diaferref < 0)
            diaferref = 0;
        if (diaferadi < 0)
            diaferadi = 0;
        formulaInterpreter.setVariable("DIAFERREF", diaferref);
        formulaInterpreter.setVariable("DIAFERADI", diaferadi);
    }

    private boolean sobrouDiasDisponiveisFerias(int diafer, int diaferBanco) throws Exception {
        int seq = periodoAquisitivo.sequencia();
        if (seq == 3) {
            if (diaferBanco > diafer + diasAbono) {
                erros.add(folExcepFac.genErroInd(40, " " + diafer + " dias informados. " + diaferBanco + " dias dispon\u00e9veis. " + diasAbono + " dias abonados. " + (diaferBanco - (diafer + diasAbono)) + " sobrando."));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    private void preencheVariavelAd13Ferias(Payroll folha) {
        formulaInterpreter.setVariable("AD13FERIAS", ad13Ferias);
        folha.setAdiant13("S".equals(ad13Ferias));
    }

    private void preencheVariavelAbonoIni(Payroll folha) {
        formulaInterpreter.setVariable("ABONOINI", abonoIni);
        folha.setAbonoIni("S".equals(abonoIni));
    }

    private boolean jaPossuiOcorrenciaFerias() throws Exception {
        if(periodoAquisitivo.temOcorrencia() && !params.isRecalc()) {
            erros.add(folExcepFac.genErroInd(38));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    private void preencheVariaveisDtaBoiBof() {
        // Only for at most 10 abono days. With abono at the start it ends the day before the
        // vacation; otherwise it begins after the vacation days and lasts the abono days.
        if(diasAbono <= 10) {
            if(params.isAbonoIni()) {
                formulaInterpreter.setVariable("DTABOI", TimeUtils.dataAddDay(iniFerias, -diasAbono));
                formulaInterpreter.setVariable("DTABOF", TimeUtils.dataAddDay(iniFerias, -1));
            }else {
                formulaInterpreter.setVariable("DTABOI", TimeUtils.dataAddDay(iniFerias, diasFer));
                formulaInterpreter.setVariable("DTABOF", TimeUtils.dataAddDay(iniFerias, diasFer + diasAbono - 1));
            }
        }
    }

    private boolean menosCincoDiasFerias(int diafer) throws ParseException {
        // An individual vacation of fewer than 5 days records error 41 and skips.
        if(!ehFeriasColetivas && diafer < 5){
            erros.add(folExcepFac.genErroInd(41));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    private boolean naoTemDiasDisponiveisFerias(int diafer, int diaferBanco) throws ParseException {
        if(diaferBanco < diafer + diasAbono && !ehFeriasColetivas && !ehRecalculo) {
            erros.add(folExcepFac.genErroInd(37, " " + diafer + " dias informados. " + diasAbono + " dias abonados. " + diaferBanco + " dias disponíveis."));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    private boolean preencheVariavelDiaFer(Payroll folha, int diafer) throws ParseException {
        // More than 30 days records error 36 and skips.
        if(diafer <= 30) {
            formulaInterpreter.setVariable("DIAFER", diafer);
            folha.setDiasFerias(diafer);
            return false;
        }else {
            erros.add(folExcepFac.genErroInd(36, " " + diafer + " dias informados."));
            computeTime(start_time);
            return true;
        }
    }

    private boolean preencheVariavelAbonoP(Payroll folha) throws ParseException {
        // More than 10 abono days records error 34 and skips.
        if(diasAbono <= 10) {
            formulaInterpreter.setVariable("ABONOP", diasAbono);
            folha.setDiasAbono(diasAbono);
            return false;
        }else {
            erros.add(folExcepFac.genErroInd(34, " Dias informados: " + diasAbono));
            computeTime(start_time);
            return true;
        }
    }

    private void preencheVariavelDiaFerFrac(float diasFerDir, int diafer) throws Exception {
        if(ehFeriasColetivas) {
            // The collective period counts both ends. When the rounded days of right fall short of
            // it the rest becomes paid leave: a 20-day period with 12.5 days of right, rounded
            // HALF_UP to 13, gives DIALICREM 7.
            int qtdDiasFer = TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime()));
            qtdDiasFer ++;

            BigDecimal diasFerDireito = BigDecimal.ZERO;

            if(!ehRecalculo) {
                diasFerDireito = getDiasFerias(
                        jdbc,
                        codEmp,
                        codFunc,
                        regraCalculo.codRegCalc(),
                        referencia,
                        funcionario.dataAdmissao(),
                        params.getIniFerias(),
                        TimeUtils.dataAddDay(params.getIniFerias(), qtdDiasFer),
                        params.getDiasFerias(),
                        periodoAquisitivo.faltasPeriodo(),
                        ehFeriasColetivas,
                        regraCalculo.mantemPeriodoAquisitivo(),
                        funcionario.tempoParcial());
            } else {
                // A recalculation recomputes the right as months of right times 2.5.
                diasFerDireito = BigDecimal.valueOf(
                        BibliotecaFolha.fMesDirFerias(
                                codEmp,
                                codFunc,
                                referencia,
                                periodoAquisitivo.dtIniAqui(),
                                params.getIniFerias(),
                                ehFeriasColetivas
                        ) * 2.5f
                );
            }

            if(diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue() < qtdDiasFer) {
                int diasLicencaRemunerada = qtdDiasFer - diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue();
                formulaInterpreter.setVariable("DIALICREM", diasLicencaRemunerada);
            }
        }
        // Collective vacation reports its days of right as the fraction; an individual one reports
        // the days taken.
        formulaInterpreter.setVariable("DIAFERFRAC", ehFeriasColetivas ? diasFerDir: diafer);
    }

    private void preencheVariaveisFeriasDobradas(Timestamp fimaquis) throws Exception {
        formulaInterpreter.setVariable("FeriasDobradas", "S");
        try {
            // The limit comes from the acquisitive period, or from fFeriasDobradas on the period
            // start moved back by the vacation and abono days; the count is clamped as in
            // dismissal.
            Timestamp dataLimiteParaDobrada = periodoAquisitivo.dtLimGozFer();
            Timestamp dataReferenciaCalculo = TimeUtils.dataAddDay(iniFerias, diasFer - 1);

            if(dataLimiteParaDobrada == null) {
                dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(
                        TimeUtils.dataAddDay(
                                periodoAquisitivo.dtIniAqui(),
                                -(diasFer + diasAbono)
                        )
                );
            }

            int diasFerDobradas = TimeUtils.getDifference(dataReferenciaCalculo, dataLimiteParaDobrada, dataLimiteParaDobrada.before(dataReferenciaCalculo));

            if(diasFerDobradas > 0) {
                if(diasFerDobradas > diasFer)
                    diasFerDobradas = diasFer;
            }else {
                diasFerDobradas = 0;
            }

            formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private boolean inicializaVariaveisFeriasGeral(Payroll folha, PayrollCalcParams paramsAux) throws Exception {
        // When params do not set abono at start or the thirteenth advance, the acquisitive period
        // must provide them (errors 47 and 48); the value found goes both to the field and to
        // paramsAux.
        if(!params.isAbonoIni()) {
            if(periodoAquisitivo.abonoIni() == null) {
                erros.add(folExcepFac.genErroInd(47));
                computeTime(start_time);
                return true;
            }else{
                abonoIni = periodoAquisitivo.abonoIni();
                paramsAux.setAbonoIni("S".equals(abonoIni));
            }
        }
        if(!params.isAdianta13()) {
            if(periodoAquisitivo.adianta13Sal() == null) {
                erros.add(folExcepFac.genErroInd(48));
                computeTime(start_time);
                return true;
            }else{
                ad13Ferias = periodoAquisitivo.adianta13Sal();
                paramsAux.setAdianta13("S".equals(ad13Ferias));
            }
        }

        // Absences default to zero when the period has none.
        if(periodoAquisitivo.faltasPeriodo() != null) {
            paramsAux.setFaltas(periodoAquisitivo.faltasPeriodo());
        }else{
            paramsAux.setFaltas(BigDecimal.ZERO);
        }

        paramsAux.setCodEmp(folha.getCodEmp());
        paramsAux.setCodFunc(folha.getCodFunc());

        // These parameters stay on the payroll because the finally of call() does not overwrite
        // them for vacation payrolls.
        folha.setParams(paramsAux.toJson());

        folha.setDtSaidaFerias(iniFerias);
        folha.setSeqFer(periodoAquisitivo.sequencia());

        return false;
    }

    private boolean ehFeriasDobradas(Timestamp fimaquis) {
        // Double vacation when the last vacation day is more than one year after the end of the
        // acquisitive period, for individual vacation only.
        return TimeUtils.dataAddYear(fimaquis, 1).compareTo(TimeUtils.dataAddDay(iniFerias, diasFer - 1)) < 0 && !ehFeriasColetivas;
    }

    private float preencheVariaveisFeriasColetivas(Payroll folha, PayrollCalcParams paramsAux) throws Exception {
        Timestamp fimFeriasColetivas = null;
        float diasFerDir = 0;

        // Collective vacation needs both planned dates (errors 52 and 53); the planned start
        // replaces iniFerias.
        if(params.getPerPrevIni() != null) {
            iniFerias = new Timestamp(sdf.parse(params.getPerPrevIni()).getTime());
            paramsAux.setIniFerias(iniFerias);

            if(params.getPerPrevFim() != null) {
                fimFeriasColetivas = new Timestamp(sdf.parse(params.getPerPrevFim()).getTime());
            }else {
                erros.add(folExcepFac.genErroInd(53));
                computeTime(start_time);
                throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
            }
        }else {
            erros.add(folExcepFac.genErroInd(52));
            computeTime(start_time);
            throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
        }

        int diasFeriasColetivas = 0;
        // Both ends count, so the 1st to the 21st gives 21 days.
        diasFeriasColetivas = TimeUtils.getDifference(iniFerias, fimFeriasColetivas) + 1;

        // Days of right come from getDiasFerias for a new calculation, from months of right times
        // 2.5 when payment is before the period ends, and otherwise from the period's stored days,
        // with error 45 when missing.
        if(!ehRecalculo && ehFeriasColetivas) {
            diasFerDir = getDiasFerias(
                    jdbc,
                    codEmp,
                    codFunc,
                    regraCalculo.codRegCalc(),
                    referencia,
                    funcionario.dataAdmissao(),
                    params.getIniFerias(),
                    TimeUtils.dataAddDay(
                            params.getIniFerias(),
                            TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime()))
                    ),
                    params.getDiasFerias(),
                    periodoAquisitivo.faltasPeriodo(),
                    ehFeriasColetivas,
                    regraCalculo.mantemPeriodoAquisitivo(),
                    funcionario.tempoParcial()).floatValue();

        }else if(dataPagamento.before(periodoAquisitivo.dtFinAqui())) {
            diasFerDir = BibliotecaFolha.fMesDirFerias(codEmp, codFunc, referencia, periodoAquisitivo.dtIniAqui(), params.getIniFerias(), ehFeriasColetivas) * 2.5f;
        }else {
            if(periodoAquisitivo.diasFerias() == null) {
                erros.add(folExcepFac.genErroInd(45));
                computeTime(start_time);
                throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
            }else {
                diasFerDir = periodoAquisitivo.diasFerias().intValue();
            }
        }
        folha.setDiasFeriasDireito((int) diasFerDir);

        // The right is capped by the collective days, and HALF_UP rounding gives diasFer: 17.5
        // gives 18, and 30 against a 21-day collective gives 21.
        if (diasFeriasColetivas <= diasFerDir) {
            diasFerDir = diasFeriasColetivas;
        }

        diasFer = BigDecimal.valueOf(diasFerDir).setScale(0, RoundingMode.HALF_UP).intValue();
        paramsAux.setDiasFerias(BigDecimal.valueOf(diasFeriasColetivas));

        // Collective vacation has no abono.
        diasAbono = 0;
        paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
        return diasFerDir;
    }

    private boolean preencheVariaveisColetivoFerias(PayrollCalcParams paramsAux) throws Exception {
        // Individual path: the start comes from params, else from the planned date, else for a
        // recalculation from the actual exit date; with none of these, error 44.
        paramsAux.setIndaut("ind");

        if(iniFerias == null) {
            if(periodoAquisitivo.dtPrevista() != null) {
                iniFerias = periodoAquisitivo.dtPrevista();
                paramsAux.setIniFerias(iniFerias);
            }else {
                if(!ehRecalculo) {
                    erros.add(folExcepFac.genErroInd(44));
                    computeTime(start_time);
                    return true;
                }else {
                    iniFerias = periodoAquisitivo.dtSaida();
                    paramsAux.setIniFerias(iniFerias);
                }
            }
        }

        if(periodoAquisitivo.diasFerias() != null) {
            // Requested days above the period's days record error 37 unless collective or
            // recalculating; collective runs, or zero requested days, take the period's days.
            if(diasFer > periodoAquisitivo.diasFerias().intValue() && !ehCalculoColetivo() && !ehRecalculo) {
                erros.add(folExcepFac.genErroInd(37));
                computeTime(start_time);
                return true;
            }

            if(ehCalculoColetivo() || diasFer == 0)
                diasFer = periodoAquisitivo.diasFerias().intValue();

            paramsAux.setDiasFerias(BigDecimal.valueOf(diasFer));

            // A new calculation overlapping existing vacation records error 57.
            if (!ehRecalculo)
                if(funcionarioDeFerias(codEmp, codFunc, iniFerias, diasFer)){
                    erros.add(folExcepFac.genErroInd(57));
                    computeTime(start_time);
                    return true;
                }

            // Abono days come from the period when params give none; missing there records error
            // 46.
            if(params.getDiasAbono() == null) {
                if(periodoAquisitivo.diasAbono() == null) {
                    erros.add(folExcepFac.genErroInd(46));
                    computeTime(start_time);
                    return true;
                }else {
                    diasAbono = periodoAquisitivo.diasAbono().intValue();
                    paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
                }
            }

        }else {
            erros.add(folExcepFac.genErroInd(45));
            computeTime(start_time);
            return true;
        }

        return false;
    }

    private boolean ehCalculoColetivo() {
        return "aut".equals(indaut);
    }

    private void processaCalculoComplementar(Payroll folha) throws Exception {

		 	// The convention chosen in params is stored on the payroll before its data is loaded.
		 	folha.setSequenciaCnv(params.getSequenciaCnv());
			folha.setProcessoCnv(params.getProcessoCnv());
	    	
			JsonObject convencao = CalculoHelper.buscaConvencao(codSind, folha.getSequenciaCnv(), folha.getProcessoCnv());
			// A previous convention for the employee marks a multi-year convention, which changes
			// how the raise is computed below.
			JsonObject cnvAnterior = CalculoHelper.buscaConvencaoAnterior(codEmp, codFunc, codSind, JsonUtils.getBigDecimal(convencao, "ANO"), JsonUtils.getTimestamp(convencao, "DTASSINATURA"));
			folha.setCnvMultiplosAnos(cnvAnterior != null);
			Timestamp dtCalcDiferencasIni = JsonUtils.getTimestamp(convencao, "DTCALCDIFERENCASINI");
			Timestamp dtCalcDiferencasFim = JsonUtils.getTimestamp(convencao, "DTCALCDIFERENCASFIM");
			 BigDecimal valorLimiteTeto = JsonUtils.getBigDecimal(convencao, "VALORLIMITETETO");
		 	 BigDecimal valorAplicadoDoTeto = JsonUtils.getBigDecimal(convencao, "VALORAPLICADOTETO");
		 	 BigDecimal salMinClasse = CalculoHelper.buscaSalMinClasseDaOcoDeReajuste(codEmp, codFunc, folha.getSequenciaCnv(), folha.getProcessoCnv());	 	 
			// busca API projetado após a data base feito pra calcular a proporção tbm
			 HashMap<String, BigDecimal> resultApiProjetadoAposDtBase = FolhaUtils.verificaFuncComApiProjetadoAposDtBase(jdbc, codEmp, codFunc, params.getDataBaseTimestamp());
			 BigDecimal diasApiAposDtBase = BigDecimalUtil.getValueOrZero( resultApiProjetadoAposDtBase.get("diasApiAposDtBase"));
			 BigDecimal diasAviso = BigDecimalUtil.getValueOrZero( resultApiProjetadoAposDtBase.get("diasAviso"));
			 // Positive notice days projected after the base date switch on proportional handling
			 // of notice indemnities.
			 Boolean funcApiAposDtBase =  diasApiAposDtBase.compareTo(BigDecimal.valueOf(0)) > 0 ? true : false;
			Timestamp dtbas = params.getDataBaseTimestamp();
	    	Timestamp dtRefReajuste = params.getDataReajuste(); 
			Timestamp dtRefSalBase = params.getDtRefSalBase();
			BigDecimal percCnv = params.getPercCnv();

			// Unless the rule uses the full period, the convention percentage is scaled by the
			// proportional factor: 6 with a factor of 0.5 gives 3.
			BigDecimal percCnvProporcional = ReajusteSalarialHelper.getPorcentagemProporcional( jdbc,  dtbas , codEmp,codFunc, codSind);

			boolean usaPercCheio = regraCalculo.usaPeriodoCheioComplementar(); 
			if (usaPercCheio == false && percCnvProporcional != null) {
				percCnv = percCnv.multiply(percCnvProporcional);
			}

			//trata quando tem antecipação de mesma data base
			Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dtbas, dtRefReajuste, codEmp, codFunc);
			Timestamp refe = dtRefSalBase;

			if (dataAntecipacao != null) {

				// When both the salary reference and an anticipation fall on the base date, the
				// salary is taken from the month before.
				if (dtRefSalBase.compareTo(dtbas) == 0 && dataAntecipacao.compareTo(dtbas) == 0) {
					refe = TimeUtils.dataAdd(dtbas, -1, 2);
				}

			}
			// With notice projected after the base date, the previous salary is read one month
			// earlier still.
			BigDecimal salBaseAnterior = FolhaUtils.getSalarioBaseHistoricoFunc(codEmp, codFunc,  funcApiAposDtBase ? TimeUtils.dataAdd(refe, -1, 2):refe );
			BigDecimal salarioAntecipacao = BigDecimal.ZERO;
			BigDecimal valorAjustado = BigDecimal.ZERO;
			BigDecimal valorAntecipacao = BigDecimal.ZERO;
			BigDecimal percentualAjustado = percCnv;
			boolean ehMaiorTeto = (valorLimiteTeto != null) && salBaseAnterior.compareTo(valorLimiteTeto) > 0;

			// Raise amount: single-year conventions take the previous salary times the percentage,
			// so 2000 at 5 gives 100; multi-year ones raise the salary stored for the previous
			// convention and subtract the previous salary, so 1900 at 5 gives 1995 minus 2000,
			// which is -5.
			if (percCnv != null) {
				
					if (folha.getCnvMultiplosAnos()) 
						{
						BigDecimal salBaseTFPBAS = FolhaUtils.getSalarioTFPBAS(codEmp, codFunc, JsonUtils.getString(cnvAnterior, "PROCESSO"), JsonUtils.getBigDecimal(cnvAnterior, "SEQUENCIA"));
						valorAjustado =  salBaseTFPBAS.multiply(percCnv.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_EVEN)).add(salBaseTFPBAS).subtract(salBaseAnterior);
					} else {
						valorAjustado = salBaseAnterior.multiply(percCnv.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
					}
					// aplica o límite teto se existir
					if(ehMaiorTeto){
						// Above the ceiling the raise is the convention's fixed amount times the
						// proportional factor.
						valorAjustado = valorAplicadoDoTeto.multiply(percCnvProporcional);
					}

					// salario resultante menor que o minimo
					boolean ehMenorSalMin = salBaseAnterior.add(valorAjustado).compareTo( salMinClasse) < 0;
					// When the raised salary stays below the class minimum, the raise becomes the
					// gap to it, not below zero, and the percentage is recomputed: 1500 plus 60
					// under a minimum of 1600 becomes a raise of 100, about 6.67 percent.
					if(ehMenorSalMin){
						valorAjustado = salMinClasse.subtract(salBaseAnterior);
						valorAjustado = BigDecimalUtil.max(valorAjustado, BigDecimal.ZERO);
						percentualAjustado = valorAjustado.divide(salBaseAnterior,10, RoundingMode.HALF_EVEN);
						percentualAjustado = percentualAjustado.multiply(BigDecimal.valueOf(100));
					}
					
					// An earlier anticipation is deducted: a raise of 100 where the anticipation
					// took 2000 to 2050 leaves 50, and the percentage becomes 50 over 2050 times
					// 100. Both history rows must exist.
					if(dataAntecipacao != null){
						BigDecimal salarioMesBase = FolhaUtils.getSalarioHFU(jdbc, TimeUtils.dataAdd(dataAntecipacao, -1, 2), codEmp, codFunc);

						if(salarioMesBase == null){
							throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01438", new Exception("É necessário existir registro no Histórico do Funcionário na referência da DATA BASE e na referência que foi feita a antecipação"));
						}
						salarioAntecipacao = FolhaUtils.getSalarioHFU(jdbc, dataAntecipacao, codEmp, codFunc);
						valorAntecipacao = salarioAntecipacao.subtract(salarioMesBase);
						valorAjustado = valorAjustado.subtract(valorAntecipacao);

						valorAjustado = BigDecimalUtil.max(valorAjustado, BigDecimal.ZERO);
						percentualAjustado = valorAjustado.divide(salarioAntecipacao, 10, RoundingMode.HALF_EVEN);
						percentualAjustado = percentualAjustado.multiply(BigDecimal.valueOf(100));
					}

			}
			
		boolean ehMensalista = funcionario.ehMensalista();
			
			JsonObject confArredondamentoReajuste = ReajusteSalarialHelper.getConfArredRegra(codSind);
			// Rounding type and factor come from the union's settings, with separate keys for
			// monthly-paid employees.
			String tipoArrd = JsonUtils.getString(confArredondamentoReajuste, ehMensalista ? "TIPOARRDMEN" : "TIPOARRD");
			int fatorArrd = JsonUtils.getInt(confArredondamentoReajuste, ehMensalista ? "FATORARRDMEN" : "FATORARRD");

			// processa alterações retroativas para calculos complementares 
			int qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtbas, dtRefReajuste) - 1; 
			
		
		
			// Months back default to the months between base date and readjustment minus one, so a
			// base date three months earlier gives 2 and three references. A differences window
			// replaces that count, and it is capped at 11, so at most twelve references.
			if (dtCalcDiferencasIni != null) {
				 qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtCalcDiferencasIni, dtCalcDiferencasFim);
			}
			if (qtdMesesPraTras >= 12) {
				qtdMesesPraTras = 11;
			}
			HashMap<BigDecimal, BigDecimal> sequenciaEventos = new HashMap<>();
			int mes = 0;
			// For a multi-year convention past the employee's first year, stored complementary
			// events are deleted, the other events of the 'O' payroll are reloaded into payroll
			// and bases, and their base-liquid proceeds and discounts start the complementary
			// totals.
			temAnosAnterioresComplementar = ReajusteSalarialHelper.ehConvencaoMultiplosAnos(codSind.toString(), folha.getSequenciaCnv(),  folha.getProcessoCnv()) &&
				!ReajusteSalarialHelper.ehPrimeiroAnoFunc(codEmp, codFunc, codSind.toString(), folha.getSequenciaCnv(), folha.getProcessoCnv());
			if (temAnosAnterioresComplementar) {

				// remove eventos existentes
				removerEventosExistentesRegraComplementar();
				// acumula todos os eventos da folha atual nas bases de todos os eventos
				acumularEventosPassadosNasBases(folha, sequenciaEventos);

				// calcula valores das variaveis 
				for (PayrollItem evt : folha.getEventos()) {
					if (evt.getTipoEve() == 1 && !"N".equals(evt.getBaseLiquido())) {
						if (ehCalculoComplementar()) {
							provComplementar = provComplementar.add(evt.getValEve());
						}
					} else if (evt.getTipoEve() == -1 && !"N".equals(evt.getBaseLiquido())) {
						if (ehCalculoComplementar()) { 
							descComplementar = descComplementar.add(evt.getValEve());
						}
					}
				}
			}

			// Transfers found between the base date and the reference map each month to the
			// company and employee of that time.
			HashMap<Timestamp, FuncionarioPK> funcionariosTransferidos = new HashMap<Timestamp, FuncionarioPK>();
			// Função para pegar o histórico das transferências. 
			CalculoHelper.buscaFuncionariosTransferidos(funcionariosTransferidos, codEmp,  codFunc, dtbas, referencia);
			// processa alterações retroativas para calculos complementares 
			while (mes <= qtdMesesPraTras) {
		
			    // Each month from the base date, or from the differences start, is recomputed with
			    // the employee key of that month.
			    BigDecimal codFuncComplementar = codFunc , codEmpComplementar = codEmp;
			    Timestamp referenciaComplementar = TimeUtils.dataAdd(dtbas, mes, 2);
	
			    if (dtCalcDiferencasIni != null) {
			    	referenciaComplementar = TimeUtils.dataAdd(dtCalcDiferencasIni, mes, 2);
				}
	
			    // Only months before the readjustment reference are recomputed; mes still advances
			    // for the others.
			    if (referenciaComplementar.compareTo(dtRefReajuste) < 0) {
					if(funcionariosTransferidos.size() > 0){
						FuncionarioPK funcTransferido = funcionariosTransferidos.get(referenciaComplementar);
	
						if (funcTransferido != null) {
							codFuncComplementar = funcTransferido.getCodFunc();
							codEmpComplementar= funcTransferido.getCodEmp();
						}
					}

					// With notice projected after the base date, the first month recomputed is the
					// one before the base date.
					if(funcApiAposDtBase &&  mes == 0)
					{
						referenciaComplementar =  TimeUtils.dataAdd(dtbas, mes - 1, 2);
					}
	
					BigDecimal diasTrabalhados = BigDecimal.valueOf(30);
					JsonObject funcTemSuspOuReducao = CalculoHelper.funcTemSuspOuReducaoNaRef(codEmpComplementar, codFuncComplementar, referenciaComplementar, TimeUtils.dataAdd(referenciaComplementar, 1, 2));
	
			        // Salary of that month plus the raise; the anticipation amount is added for
			        // months before the anticipation.
			        BigDecimal salBaseComplementar = FolhaUtils.getSalarioBaseHistoricoFunc(codEmpComplementar, codFuncComplementar, 
			        		funcApiAposDtBase ? TimeUtils.dataAdd(refe, -1, 2) : referenciaComplementar).add(valorAjustado); 
	
			        boolean calcResiduoAdm =regraCalculo.calculaResiduoAdmissao();
			        boolean calcResiduo =regraCalculo.calculaResiduoAfastamento();
			        boolean calcResiduoResc =regraCalculo.calculaResiduoRescisao();
			        boolean booAfastaOk = false;
			        Timestamp datAdm = funcionario.dataAdmissao();
	
	
			        // Divisor of the proration below, taken from the current reference and rule.
			        int ultimoDia =calculaUltimoDia(referencia, tipFol, datAdm, calcResiduoAdm, calcResiduo, calcResiduoResc, booAfastaOk);
			        salBaseComplementar = salBaseComplementar.add(dataAntecipacao != null && referenciaComplementar.compareTo(dataAntecipacao) < 0 ? valorAntecipacao: BigDecimal.ZERO);
	
					 // CALCULO PROPORCIONAL DO SALBASE PARA O CÁLCULO COMPLEMENTAR
	
					if(funcTemSuspOuReducao != null){
						// During suspension or reduction the month's salary is prorated by days
						// worked: 3000 with 15 of 30 days gives 1500, then raise and anticipation
						// are added. Zero days give zero.
						BigDecimal salBase = BigDecimal.ZERO;
						if(JsonUtils.getBigDecimal(funcTemSuspOuReducao, "SALBASE") != null) {
							salBase = JsonUtils.getBigDecimal(funcTemSuspOuReducao, "SALBASE");
						}
			            if(JsonUtils.getBigDecimal(funcTemSuspOuReducao, "DIASTRAB") != null) {
							diasTrabalhados = JsonUtils.getBigDecimal(funcTemSuspOuReducao, "DIASTRAB");
						}
	
						if(diasTrabalhados.compareTo(BigDecimal.ZERO) != 0){
							salBase = salBase.multiply(diasTrabalhados).divide(BigDecimal.valueOf(ultimoDia), 10, RoundingMode.HALF_EVEN);
						}
						else
						{
							salBase = BigDecimal.ZERO;
						}
	
			        	salBaseComplementar = salBase.add(valorAjustado).add(dataAntecipacao != null && referenciaComplementar.compareTo(dataAntecipacao) < 0 ? valorAntecipacao : BigDecimal.ZERO);
			        }
	
					// Types "C" and "B" round by the union factor with modes 1 and 0 and then keep
					// two places; any other type keeps two places HALF_EVEN.
					if ("C".equals(tipoArrd)) {
						salBaseComplementar = ReajusteSalarialHelper
								.arredondaValor(salBaseComplementar, fatorArrd, 1).setScale(
										2, RoundingMode.HALF_EVEN);
					} else if ("B".equals(tipoArrd)) {
						salBaseComplementar = ReajusteSalarialHelper
								.arredondaValor(salBaseComplementar, fatorArrd, 0).setScale(
										2, RoundingMode.HALF_EVEN);
					} else {
						salBaseComplementar = salBaseComplementar.setScale(2,RoundingMode.HALF_EVEN);
					}
	
					
				    // Each month overwrites this, so the payroll ends with the last month's
				    // salary.
				    folha.setSalBaseComplementar(salBaseComplementar);
	
					 // RECALCULA AS FOLHAS DA REFERÊNCIA E SOMA A DIFERENÇA DOS EVENTOS NA FOLHA ATUAL
	
					if(referenciaComplementar.compareTo(dtRefReajuste) != 0)
		            {
		    
			    		String ref = sdf.format(referenciaComplementar);
			    	
			    		NativeSql sql = null;
			    		NativeSql sql2 =null ; 
					   ResultSet rs = null;
		    	       
		    	        try {
		    				sql = new NativeSql(ctx.getJdbc());
		    				// Every payroll of that month except type 'A' is recalculated in turn.
		    				sql.appendSql("SELECT SALBASE,TIPFOLHA,DTPAGAMENTO,PARAMETROS, RECALCULA, STATUS, DTALTER FROM TFPBAS WHERE TIPFOLHA<>'A' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
		    				sql.setReuseStatements(true);
	
		    				sql.setNamedParameter("CODEMP", codEmpComplementar);
		    				sql.setNamedParameter("CODFUNC", codFuncComplementar);
		    				sql.setNamedParameter("REFERENCIA", ref);
		    			
		    				
	
			    		sql2 = new NativeSql( ctx.getJdbc());
				    	
				    	sql2.setReuseStatements(true);

					    // Reads the stored events of each recomputed payroll with their complement
					    // event and its description.
					    sql2.appendSql("SELECT FOL.CODEVENTO ");
					    sql2.appendSql(",FOL.VLREVENTO ");
					    sql2.appendSql(",FOL.INDICE ");
					    sql2.appendSql(",FOL.SEQUENCIA ");
					    sql2.appendSql(",EVE.TIPEVENTO ");
					    sql2.appendSql(",EVE.CODEVEFLFER ");
					    sql2.appendSql(",EVE.CODEVEFLRES ");
					    sql2.appendSql(",EVE.CODEVECOMPLEMENTO ");
					    sql2.appendSql(",EVE.INDENIZACAOAPI ");
					    sql2.appendSql(",(SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = EVE.CODEVECOMPLEMENTO) AS DESCREVECOMP ");
					    sql2.appendSql("FROM TFPFOL FOL ");
					    sql2.appendSql("INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
					    sql2.appendSql("WHERE FOL.CODEMP = :CODEMP ");
					    sql2.appendSql("AND FOL.CODFUNC = :CODFUNC ");
					    sql2.appendSql("AND FOL.REFERENCIA = :REFERENCIA ");
					    sql2.appendSql("AND FOL.TIPFOLHA = :TIPFOLHA ");
	
		    	
		    	        
	
		    				rs = sql.executeQuery();
		    				
		    				while (rs.next()) {
		    					System.out.println("[CALC. COMPLEMENTAR] Iniciando cálculo de folha " +rs.getString("TIPFOLHA") +  " na referência "+ ref + " para o funcionário "+ codEmpComplementar.toString()+ ":" +codFuncComplementar.toString());
				        
								Payroll auxpayroll = new Payroll();
								auxpayroll.setCodEmp(codEmpComplementar);
				        		auxpayroll.setCodFunc(codFuncComplementar);
				        		auxpayroll.setCodUsu(codUsu);
				        		
				        		String dtPagto = rs.getString("DTPAGAMENTO");
				        		auxpayroll.setDatPagto(dtPagto);
				        		
				        		auxpayroll.setDatRef(ref);
				        		
				        		JsonObject params = new JsonObject();
			        		
				        		JsonParser parser = new JsonParser();
				        		
				        		// Parameters come from the stored JSON or, when absent, are
				        		// rebuilt from the calculation variables; none at all ends with
				        		// ComplementarSemParametrosException.
				        		if (rs.getString("PARAMETROS") != null) {
										params = parser.parse(rs.getString("PARAMETROS")).getAsJsonObject();
								} else {
		        			// PARÂMETROS			
			        				params = FolhaUtils.getVariaveisCalculoG(ctx.getJdbc(), codEmpComplementar, codFuncComplementar, TimeUtils.clearTime( TimeUtils.buildTimestamp(ref)), rs.getString("TIPFOLHA"));
		        		
								}
		        	
		
				        		if(params == null || params.isJsonNull() || JsonUtils.isEmpty(params)){
				        			throw (ComplementarSemParametrosException) SKError.registry(TSLevel.ERROR, "PES_E01607", new ComplementarSemParametrosException( codEmpComplementar, codFuncComplementar, ref ));
				        		}						
						
				        		auxpayroll.setParams(params);						
				        	
				        		auxpayroll.setRecalcula(rs.getString("RECALCULA"));
				        		auxpayroll.setStatus(rs.getBigDecimal("STATUS"));
				        		auxpayroll.setDtAlter(rs.getTimestamp("DTALTER"));
		    	        	
		    	        		auxpayroll.setTipFolha(rs.getString("TIPFOLHA"));
		    	        	
		    	        	    
		    	        	
		    	        		ArrayList<Payroll> auxarray = new ArrayList<Payroll>(1);
		    	        	
		    	        		auxarray.add(auxpayroll);
				        	
		    	   	
				        		// The shared params object carries the type of the payroll being
				        		// recomputed.
				        		this.params.setTipFol(auxpayroll.getTipFolha());
	
				        		CallableCalculatorReviewed cc = null;
		    	   	         
							try
							{
								sql2.cleanParameters();
								sql2.setNamedParameter("CODEMP", codEmpComplementar);
								sql2.setNamedParameter("CODFUNC", codFuncComplementar);
								sql2.setNamedParameter("REFERENCIA", ref);
								sql2.setNamedParameter("TIPFOLHA", auxpayroll.getTipFolha());

								ResultSet rs2 = null;
								HashMap<String, EventoFolhaComplementar> evtsOld = new HashMap<>(30);
								try
									{
										rs2 = sql2.executeQuery();

										while (rs2.next()) {
											BigDecimal codEvento = rs2.getBigDecimal("CODEVENTO");
											BigDecimal vlrEvento = rs2.getBigDecimal("VLREVENTO");
											BigDecimal indEvento = rs2.getBigDecimal("INDICE");
											int tipEvento = rs2.getInt("TIPEVENTO");
											// Stored sequences are mapped to calculation sequences
											// so the keys match the nested calculator's items.
											int seqEvento = FolhaUtils.getSequenciaFol(BigDecimalUtil.getValueOrZero(rs2.getBigDecimal("SEQUENCIA")), auxpayroll.getTipFolha(), false).intValue();

											EventoFolhaComplementar evento = new EventoFolhaComplementar(codEvento, vlrEvento, indEvento, tipEvento, seqEvento);
											evento.setCodEventoComplementar(rs2.getBigDecimal("CODEVECOMPLEMENTO"));
											evento.setDescrEventoComplementar(rs2.getString("DESCREVECOMP"));
											// APIPROJETADO
											evento.setIndenizacaoApi("S".equals(rs2.getString("INDENIZACAOAPI")));
									
		
											evtsOld.put(evento.getCodEvento() + ":" + evento.getSeqEvento(), evento);

											// Events whose CODEVEFLFER is "S" are not turned into
											// difference items.
											evento.setUsaEventoFolha(!"S".equals(rs2.getString("CODEVEFLFER")));
										}

									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										if (rs2 != null) {
											rs2.close();
										}
										rs2 = null;
									}

								HashSet<BigDecimal> codsEvtsOld = new HashSet<>(30);
								for ( Map.Entry<String, EventoFolhaComplementar> evt : evtsOld.entrySet() ) 
									codsEvtsOld.add( evt.getValue().getCodEvento() );

								// When the stored payroll has neither event 1 nor 9010 and the
								// month has suspension or reduction, zero-valued old entries with
								// sequence 0 are added for the events of FPEVTSUSREDCOMP and for 1
								// and 9010, so any value the nested run gives them counts as a
								// difference.
								if( !codsEvtsOld.contains( BigDecimal.valueOf(1) ) && !codsEvtsOld.contains( BigDecimal.valueOf(9010) ) && funcTemSuspOuReducao != null)
								{
									List<String> evtsSuspRedComplementar = new ArrayList<String>();

									String paramEvtsSuspRedComplementar = MGECoreParameter.getParameterAsString("FPEVTSUSREDCOMP");

									if( paramEvtsSuspRedComplementar != null && !paramEvtsSuspRedComplementar.isEmpty() )
										evtsSuspRedComplementar = new ArrayList<String>(Arrays.asList(paramEvtsSuspRedComplementar.split("\\s*,\\s*")));//atualiza event default
									
									if( !evtsOld.containsKey("1") )
										evtsSuspRedComplementar.add("1");
									if( !evtsOld.containsKey("9010") )
										evtsSuspRedComplementar.add("9010");
									
									for( String codEvento : evtsSuspRedComplementar ) {
										codEvento = codEvento.trim();

										JsonObject evtData = CalculoHelper.buscaDadosEvento(new BigDecimal(codEvento));

										evtsOld.put(
											codEvento + ":" + "0"
											, new EventoFolhaComplementar(
												new BigDecimal(codEvento)
												, BigDecimal.valueOf(0)
												, BigDecimal.valueOf(0)
												, JsonUtils.getInt(evtData, "TIPEVENTO")
												, 0
											)
										);
									}

								}	

								// The nested run is a complementary recalculation with the month's
								// salary injected, the adjusted percentage and rounding, the
								// month's employee key and this rule's union.
								PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);
								pparams.setCalculoComplementar(true);
								pparams.setRecalc(true);
								pparams.setInjectedSalbas(salBaseComplementar);
		    	        
								pparams.setCodUsu(codUsu);
								pparams.setNomeUsu(nomeUsu);
								pparams.setGeraLog(geraLog);
					
								pparams.setPercCnv(percentualAjustado);
								pparams.setTipoArrd(tipoArrd);
								pparams.setFatorArrd(fatorArrd);
							
							  pparams.setCodEmp(codEmpComplementar);
					          pparams.setCodFunc(codFuncComplementar);
					          pparams.setInjectedCodSind(regraCalculo.getCodSind());
					          
					          if (funcTemSuspOuReducao != null) {
					            pparams.setFuncTemSuspOuReducao(true);
					          }
							  
								// A stored rescission type reloads its rescission parameters.
								String tipoResc = FolhaUtils.getStringOrEmpty(JsonUtils.getString(params, "tipoResc"));
								if (!"".equals(tipoResc)) {									
										BibliotecaFolha.carregarParametrosRescisao(pparams, tipoResc);
									}

							

		    	   	           //########################################################
		    	   	           //############## INICIA CALCULO DA FOLHA
		    	   	           //########################################################
		    	   			  
		    	   	            System.out.println("[CALC. COMPLEMENTAR] Callable iniciado");
		    	   				// The nested calculator compares against the stored events and
		    	   				// runs on the shared pool while this thread waits.
		    	   				cc = new CallableCalculatorReviewed(auxarray, pparams, 0, payrollKey);
		    	   				cc.setListaEventosAntigos(evtsOld);
		    	   				Future<PayrollResult> fut = executor.submit(cc);
			    	   	          
			    	   	        fut.get();

			    	   	        System.out.println("[CALC. COMPLEMENTAR] Callable finalizado");
			
		    	        		// Logs of the nested run are copied with the month's reference.
		    	        		for (PayrollLogEntry entry : auxpayroll.getLogs()) {
		    	        			folha.addLog(entry,ref);
		    	        		}
			        		
		    	        		//Verifica a diferença entre os eventos antigos que ja foram calculados e os novos valores
		    	        		//calcula delta de eventos (historicos - novos) e soma-os nas bases (os proventos) e nos
		    	        		//seus respectivos eventos de estorno (os descontos)
		    	        		for (PayrollItem evt : auxpayroll.getEventos()) {
		    	        			
		    	        			EventoFolhaComplementar eventoOld = evtsOld.get(evt.getCodEve().toString() + ":" + evt.getSeqEve());
		    	        			
		    	        			//cria eventos com sequencia maior apenas se existir na folha
		    	        			if( eventoOld == null || !eventoOld.isUsaEventoFolha() || (funcApiAposDtBase && !eventoOld.isIndenizacaoApi()) )
		    	        			{
		    	        				continue;
		    	        			}
		    	        		
		    	        			BigDecimal vlr =  eventoOld.getVlrEvento();
		    	        		
		    	        			// Events of type 0 produce no difference.
		    	        			if (evt.getTipoEve() == 0) {
		    	        				continue;
		    	        			}

		    	        			if (vlr == null) 
		    	        				System.out.println("[EventoValorNulo] " + evt.getCodEve());
					    	   
		    	        			// Only increases become items: stored 2000 and new 2100 give
		    	        			// 100. The item takes the complement event's code and
		    	        			// description when one exists and there is no suspension, and
		    	        			// records the stored value, index, type, sequence and
		    	        			// reference as its origin.
		    	        			if (vlr != null && evt.getValEve().compareTo(vlr) > 0 ) {
			    						evt.setCodOrigEve(evt.getCodEve());

			    						if(eventoOld.getCodEventoComplementar() != null && !(funcTemSuspOuReducao != null) )
			    						{
			    							evt.setCodEve(eventoOld.getCodEventoComplementar());
			    							evt.setDescEve(eventoOld.getDescrEventoComplementar());
			    						}

			    						evt.setValEve(evt.getValEve().subtract(vlr)); 
			    						// Notice indemnities projected after the base date keep
			    						// only the share of those days: 100 over 30 notice days
			    						// times 10 days gives about 33.33.
			    						if(funcApiAposDtBase && eventoOld.isIndenizacaoApi())
			    						{
			    							evt.setValEve(evt.getValEve().divide(diasAviso,10, RoundingMode.HALF_EVEN).multiply(diasApiAposDtBase));
			    						}
						    	        	
			    						evt.setVlrOriEve(eventoOld.getVlrEvento());
			    						evt.setIndOrigEve(eventoOld.getIndEvento());
			    						evt.setTipFolOrig(auxpayroll.getTipFolha());
			    						evt.setSeqOrigEve(eventoOld.getSeqEvento());
			    						evt.setDtRefOrig(new Timestamp(sdf.parse(auxpayroll.getDatRef()).getTime()));
							    	        
			    					//seta novo sequência de evento se necessário
			    					BigDecimal sequencia = BigDecimal.ZERO;
			    					// Sequences per event code start at 0 and rise by 1 for each
			    					// new difference, continuing from those already on the
			    					// payroll, so an event already at 2 gets 3.
			    					if(sequenciaEventos.get(evt.getCodEve()) != null)
			    					{
			    						sequencia = sequenciaEventos.get(evt.getCodEve()).add( BigDecimal.ONE );
			    					}
			    					sequenciaEventos.put(evt.getCodEve(), sequencia);
			    					evt.setSeqEve(sequencia.intValue());
				 
					
		    						// Base-liquid differences feed the complementary totals, and
		    						// every difference feeds the bases, discounts as negative
		    						// amounts.
		    						if (evt.getTipoEve() == 1 && evt.getBaseLiquido().equals("S")) {
		    							provComplementar = provComplementar.add(evt.getValEve());								
		    						}
		    					
		    						if (evt.getTipoEve() == -1 && evt.getBaseLiquido().equals("S")) {
		    							descComplementar = descComplementar.add(evt.getValEve());
		    						}
		    						folha.addEvento(evt);
		    						
		    						BigDecimal vlrAcum = (evt.getTipoEve() == -1) ? evt.getValEve().multiply(BigDecimal.valueOf(-1)) : evt.getValEve();
		    						ctx.acumulaNasBasesDoEvento(evt.getCodEve().intValue(), vlrAcum,!"N".equals(evt.getBaseLiquido()), evt.getIncSobreMedias());
			    	        		}
		    	        			
		    	        		}
			        		} catch (Exception e) {
			        			// A failure in one stored payroll is printed and the next one is
			        			// processed.
			        			e.printStackTrace();
			        			
			        		}finally{
			        			if (cc != null) {
			        				cc.releaseResources();
			        				cc = null;
			        				}
	    	             		}
		    	   	     }
		    	   	} catch (ComplementarSemParametrosException e) {
		    			e.printStackTrace();
						throw e;
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00089", new Exception("Falha ao processar folha " + codEmp + "|" + codFunc + "|" + referencia + ", durante o cálculo da folha complementar"));
		    		} finally {
		    	        	
		    	        	// Each month closes its own statements before the next month builds
		    	        	// new ones.
		    	        	if (rs != null) rs.close(); rs = null;
		    	            if (sql != null) NativeSql.releaseResources(sql); sql = null;
		    	            if (sql2 != null) NativeSql.releaseResources(sql2); sql2 = null;
		    	   	}
		        }

		    }

	        mes++;
		}
	}

	/**
	 * Loads the non-complementary events of the reference's 'O' payroll, adds them to the payroll,
	 * feeds the bases with value times type (skipping type 0) and records the last sequence seen
	 * per event code for numbering new items.
	 */
	private void acumularEventosPassadosNasBases(Payroll folha, HashMap<BigDecimal, BigDecimal> sequenciaEventos)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FOL.CODEVENTO, FOL.VLREVENTO, EVE.BASELIQUIDO, EVE.INCSOBREMEDIAS, EVE.TIPEVENTO, ");
			sql.appendSql("EVE.CODFORM, EVE.REFLEXIVOS, EVE.IDENTIFICACAO, EVE.DESCREVENTO, FOL.INDICE, FOL.SEQUENCIA, EVE.ACUMULADOR, ");
			sql.appendSql("FOL.VLRORIGINAL, FOL.INDORIGINAL, EVE.UNIDADE, FOL.DIGITADO, EVE.USADOESOCIAL, EVE.INTEGRACTB, FOL.REFERENCIAORIG, FOL.CODEVENTOORIG ");
			sql.appendSql("FROM TFPFOL FOL ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");
			sql.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = 'O' AND EVE.COMPLEMENTAR = 'N'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			while (res.next()) {
				int codEvento = res.getInt("CODEVENTO");
				BigDecimal valor = res.getBigDecimal("VLREVENTO");
				String baseLiquido = res.getString("BASELIQUIDO");
				String incSobreMedias = res.getString("INCSOBREMEDIAS");
				int tipEvento = res.getInt("TIPEVENTO");
				int sequencia = res.getInt("SEQUENCIA");

				PayrollItem itm = new PayrollItem();

				itm.setCodEve(BigDecimal.valueOf(codEvento));
				itm.setCodForm(res.getBigDecimal("CODFORM"));
				itm.setReflexivos(res.getString("REFLEXIVOS"));
				itm.setIdentificacao(res.getString("IDENTIFICACAO"));
				itm.setDescEve(res.getString("DESCREVENTO"));
				itm.setAcumulador(res.getString("ACUMULADOR"));
				itm.setIndEve(res.getBigDecimal("INDICE") != null ? res.getBigDecimal("INDICE") : BigDecimal.ZERO);
				itm.setSeqEve(sequencia);
				itm.setTipoEve(tipEvento);
				itm.setValEve(valor.setScale(2, RoundingMode.HALF_EVEN));
				itm.setVlrOriEve(res.getBigDecimal("VLRORIGINAL"));
				itm.setIndOrigEve(res.getBigDecimal("INDORIGINAL"));
				itm.setDtRefOrig(res.getTimestamp("REFERENCIAORIG"));
				itm.setCodOrigEve(res.getBigDecimal("CODEVENTOORIG"));
				itm.setUnidEve(res.getString("UNIDADE"));
				itm.setBaseLiqEve(baseLiquido);
				itm.setDigitadoEve(res.getString("DIGITADO"));
				itm.setUsadoESocial(res.getString("USADOESOCIAL"));
				itm.setDhalterEve(TimeUtils.getNow());
				itm.setIncSobreMedias(incSobreMedias);
				itm.setIntegraCtb(res.getString("INTEGRACTB"));

				if (tipEvento != 0) {
					ctx.acumulaNasBasesDoEvento(codEvento, valor.multiply(BigDecimal.valueOf(tipEvento)),
							!"N".equals(baseLiquido), incSobreMedias);
				}

				folha.addEvento(itm);
				sequenciaEventos.put(BigDecimal.valueOf(codEvento), BigDecimal.valueOf(sequencia));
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
	}

	private void removerEventosExistentesRegraComplementar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			// Runs the delete in its own Jape session and transaction block, on a JDBC wrapper
			// from the entity facade rather than this batch's session; only 'O' rows whose event
			// is complementary are removed.
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					NativeSql sql = null;

					try {

						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();

						sql = new NativeSql(jdbc);
						sql.appendSql("DELETE FROM TFPFOL WHERE TFPFOL.TIPFOLHA = 'O' AND TFPFOL.CODEMP = :CODEMP "
								+ "AND TFPFOL.CODFUNC = :CODFUNC AND TFPFOL.REFERENCIA = :REFERENCIA AND "
								+ "(SELECT EVE.COMPLEMENTAR FROM TFPEVE EVE WHERE EVE.CODEVENTO = TFPFOL.CODEVENTO) = 'S'");

						sql.setNamedParameter("CODEMP", codEmp);
						sql.setNamedParameter("CODFUNC", codFunc);
						sql.setNamedParameter("REFERENCIA", referencia);

						sql.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (sql != null) {
							NativeSql.releaseResources(sql);
							sql = null;
						}
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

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

	private PayrollItem buildEventoSalarioBaseSuspensao(Timestamp referenciaComplementar, BigDecimal diasSuspensao,
			BigDecimal salBase, BigDecimal salBaseProporcionalizado) {
		PayrollItem payrollItem = new PayrollItem();

		payrollItem.setCodEve(BigDecimal.valueOf(1L));
		payrollItem.setCodOrigEve(BigDecimal.valueOf(1L));
		payrollItem.setCodForm(BigDecimal.valueOf(1L));

		payrollItem.setTipoEve(1);
		payrollItem.setDescEve("SALARIO BASE");
		payrollItem.setSeqEve(1);
		payrollItem.setSeqOrigEve(0);
		payrollItem.setIndEve(diasSuspensao);
		payrollItem.setValEve(salBaseProporcionalizado);
		payrollItem.setUnidEve("D");
		payrollItem.setVlrOriEve(salBase);
		payrollItem.setIndOrigEve(diasSuspensao);
		payrollItem.setDtRefOrig(referenciaComplementar);
		payrollItem.setTipFolOrig("N");
		payrollItem.setDigitadoEve("N");
		payrollItem.setBaseLiqEve("S");
		payrollItem.setAcumulador("N");
		payrollItem.setProtegido("N");
		payrollItem.setUsadoESocial("S");
		payrollItem.setIncSobreMedias("N");
		payrollItem.setIntegraCtb("S");
		payrollItem.setIdentificacao("0");

		return payrollItem;
	}

	/*
	 * Com o intuito de calcular a folha para suspensão ou reducao de jornada,
	 * mas a critério da regra de suspensão ele calcula regra complementar, para
	 * saber se a remuneração superou o limite salarial da suspensão/reducao
	 * salarial.
	 */
	private HashMap<String, EventoFolhaComplementar> calculaFolhaMensalFuncSuspOuReducao(JsonObject params,
			BigDecimal codEmp, BigDecimal codFunc, String tipoArrd, int fatorArrd,
			Payroll auxpayroll, BigDecimal percCnv, BigDecimal salBaseSemRedSalarial) throws Exception {

		ArrayList<Payroll> auxarray = new ArrayList<Payroll>(1);

		auxarray.add(auxpayroll);

		HashMap<String, EventoFolhaComplementar> evtsOldAux = new HashMap<String, EventoFolhaComplementar>(30);
		HashMap<String, EventoFolhaComplementar> evtsOld = new HashMap<String, EventoFolhaComplementar>(30);

		List<String> evtsSuspRedComplementar = new ArrayList<String>(Arrays.asList("1", "9010"));

		String paramEvtsSuspRedComplementar = MGECoreParameter.getParameterAsString("FPEVTSUSREDCOMP");

		if (paramEvtsSuspRedComplementar != null && !paramEvtsSuspRedComplementar.isEmpty()) {
			evtsSuspRedComplementar = Arrays.asList(paramEvtsSuspRedComplementar.split("\\s*,\\s*"));
		}

		for (String codEvento : evtsSuspRedComplementar) {
			codEvento = codEvento.trim();
			JsonObject evtData = CalculoHelper.buscaDadosEvento(new BigDecimal(codEvento));
			evtsOldAux.put(codEvento + ":0", new EventoFolhaComplementar(new BigDecimal(codEvento),
					BigDecimal.valueOf(0), BigDecimal.valueOf(0), JsonUtils.getInt(evtData, "TIPEVENTO"), 0));
		}

		PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);

		pparams.setCalculoComplementar(true);
		pparams.setRecalc(true);
		pparams.setInjectedSalbas(salBaseSemRedSalarial);

		pparams.setCodUsu(codUsu);
		pparams.setNomeUsu(nomeUsu);
		pparams.setGeraLog(geraLog);
		pparams.setPercCnv(percCnv);
		pparams.setTipoArrd(tipoArrd);
		pparams.setFatorArrd(fatorArrd);
		pparams.setCodEmp(codEmp);
		pparams.setCodFunc(codFunc);
		pparams.setInjectedCodSind(regraCalculo.getCodSind());
		pparams.setFuncTemSuspOuReducao(true);

		String tipoResc = FolhaUtils.getStringOrEmpty(JsonUtils.getString(params, "tipoResc"));

		if (!("".equals(tipoResc))) {
			BibliotecaFolha.carregarParametrosRescisao(pparams, tipoResc);
		}

		System.out.println("[CALC. COMPLEMENTAR] Callable iniciado");
		CallableCalculatorReviewed cc = new CallableCalculatorReviewed(auxarray, pparams, 0);

		cc.setListaEventosAntigos(evtsOldAux);

		Future<PayrollResult> fut = executor.submit(cc);

		fut.get();

		for (PayrollItem evt : auxpayroll.getEventos()) {
			JsonObject evtData = CalculoHelper.buscaDadosEvento(evt.getCodEve());
			EventoFolhaComplementar evento = new EventoFolhaComplementar(evt.getCodEve(), evt.getValEve(),
					evt.getIndEve(), evt.getTipoEve(), evt.getSeqEve());
			evento.setCodEventoComplementar(JsonUtils.getBigDecimal(evtData, "CODEVECOMPLEMENTO"));
			evento.setDescrEventoComplementar(JsonUtils.getString(evtData, "DESCREVECOMP"));
			evento.setIndenizacaoApi("S".equals(JsonUtils.getString(evtData, "INDENIZACAOAPI")));

			int remainder = evt.getSeqEve() % 100;

			evtsOld.put(evt.getCodEve() + ":" + remainder, evento);
		}

		return evtsOld;
	}

	private boolean preencheDiaLicencaRemunerada() throws Exception {
		ResultSet rs = null;

		try {
			// The batch query is already bound to company and reference; only the employee is
			// added, and the first matching leave sets DIALICREMADI. Failure records error 51 and
			// skips.
			queLicRemProxRef.setNamedParameter("CODFUNC", codFunc);

			rs = queLicRemProxRef.executeQuery();

			if (rs.next()) {
				formulaInterpreter.setVariable("DIALICREMADI", rs.getInt("DIAS"));
			}
		} catch (Exception e) {
			erros.add(folExcepFac.genErroInd(51, " Empresa: " + codEmp + " Funcionario: " + codFunc, e));
			computeTime(start_time);

			return true;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return false;
	}

	private void preencheVariaveisDSR() throws Exception {
		// Monthly and dismissal payrolls compute lost and restored DSR and the HRSUMULA444 hours;
		// other types get zero.
		if (ehCalculoMensal() || ehCalculoRescisao()) {
			formulaInterpreter.setVariable("DSRPERDIDO", BibliotecaFolha.fDiasDescontoDSR(codEmp, codFunc, referencia,
					regraCalculo.consideraFaltasDescontoDSR(), true));
			formulaInterpreter.setVariable("DSRRESTITUIDO",
					BibliotecaFolha.restituiDSR(codEmp, codFunc, referencia, regraCalculo.consideraFaltasDescontoDSR()));
			formulaInterpreter.setVariable("HRSUMULA444", BibliotecaFolha.horasSumula444(codEmp, codFunc, referencia));
		} else {
			formulaInterpreter.setVariable("DSRPERDIDO", 0);
			formulaInterpreter.setVariable("DSRRESTITUIDO", 0);
			formulaInterpreter.setVariable("HRSUMULA444", 0);
		}
	}

	private void inicializaCodMotDesligEsocial() {
		// Set only for rescission and rescission complementary payrolls.
		if (ehCalculoRescisao() || ehCalculoRescisaoComplementar()) {
			formulaInterpreter.setVariable("CODMOTDESLIGESOCIAL", params.getCodMotDeslEsocial());
		}
	}

	private void preencheVariaveisSuspensaoContrato() throws Exception {
		// Suspension days use "S" and reduction days "N", both counted up to the dismissal date.
		if (ehCalculoRescisao()) {
			Timestamp dataDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
			int diasSusp = BibliotecaFolha.diasSuspensaoReducao(codEmp, codFunc, "S", dataDemissao);
			formulaInterpreter.setVariable("DIASSUSP", diasSusp);
			int diasRed = BibliotecaFolha.diasSuspensaoReducao(codEmp, codFunc, "N", dataDemissao);
			formulaInterpreter.setVariable("DIASRED", diasRed);
			BigDecimal mediaSalRed = BibliotecaFolha.mediaSalRed(codEmp, codFunc);
			formulaInterpreter.setVariable("MEDIASALRED", mediaSalRed);
		}
	}

	private void preencheVariaveisMPCovid() throws Exception {
		Integer diasSalReduzido = 0;
		// Set for every payroll type; SALBASERED uses diasTrab, so this must follow the day count.
		diasSalReduzido = BibliotecaFolha.diasSalReduzido(codEmp, codFunc, referencia);
		formulaInterpreter.setVariable("DIASSALREDUZIDO", diasSalReduzido);

		String opcaoCalculoSalario = params.getOpcaoCalculoSalario();

		BigDecimal salBaseRed = BibliotecaFolha.achaSalarioBaseComReducao(codEmp, codFunc, referencia, diasTrab,
				opcaoCalculoSalario);
		formulaInterpreter.setVariable("SALBASERED", salBaseRed);

		int diasAjudaComp = calculaDiasAjudaCompensatoria(codEmp, codFunc, referencia, datIniMovCalc, datFimMovCalc);

		formulaInterpreter.setVariable("DIASSALAJUDACOMP", diasAjudaComp);	
	}

	private void preencheDadosInstabilidadeRescisao() throws Exception {
		// Stability variables are set only for keys present in the result; otherwise the defaults
		// of inicializaVariaveisGeral remain.
		if (ehCalculoRescisao()) {

			formulaInterpreter.setVariable("RESCISAODEFINITIVA", "S");
			Timestamp dataDemissao = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

			int codHistoricoEstabilidade = MGECoreParameter
					.getParameterAsInt("br.com.meldaria.folha.codigo.historico.para.estabilidade");

			JsonObject dadosEstabilidade = getDadosEstabilidade(codEmp, codFunc, dataDemissao,
					codHistoricoEstabilidade);

			if (dadosEstabilidade.has("fimEstabilidade"))
				formulaInterpreter.setVariable("DATAESTABILIDADE",
						JsonUtils.getTimestamp(dadosEstabilidade, "fimEstabilidade"));

			if (dadosEstabilidade.has("diasEstabilidade"))
				formulaInterpreter.setVariable("DIASFRACAOESTAB",
						JsonUtils.getInt(dadosEstabilidade, "diasEstabilidade"));

			if (dadosEstabilidade.has("mesesEstabilidade"))
				formulaInterpreter.setVariable("MESESESTABILIDADE",
						JsonUtils.getInt(dadosEstabilidade, "mesesEstabilidade"));

			if (dadosEstabilidade.has("mesesDirEstabilidade"))
				formulaInterpreter.setVariable("MESDIRESTABILIDADE",
						JsonUtils.getInt(dadosEstabilidade, "mesesDirEstabilidade"));
		} else {
			formulaInterpreter.setVariable("RESCISAODEFINITIVA", "N");
		}

	}

    private void inicializaVariaveisGeral() throws Exception {
        // PAR13S is the installment only for thirteenth payrolls, so parcela13 must then hold an
        // integer.
        formulaInterpreter.setVariable("PAR13S", ehCalculoDecimoTerceiro() ? Integer.parseInt(parcela13) : 0);
        formulaInterpreter.setVariable("INTERMITENTE", (ehCalculoIntermitente() ? "S" : "N"));
        formulaInterpreter.setVariable("FOLAUTONOMO", (ehCalculoAutonomo() ? "S" : "N"));
        formulaInterpreter.setVariable("FOLSEM", 0);
        // References counted before the month preceding a leave; see
        // preencheVariavelmesesInterAfa.
        formulaInterpreter.setVariable("MESESINTERAFA", preencheVariavelmesesInterAfa(this.codEmp, this.codFunc, this.referencia));
        formulaInterpreter.setVariable("FOLQUI", 0);
        formulaInterpreter.setVariable("TOTLIQU", BigDecimal.ZERO);
        formulaInterpreter.setVariable("TOTPROV", BigDecimal.ZERO);
        formulaInterpreter.setVariable("TOTDESC", BigDecimal.ZERO);
        formulaInterpreter.setVariable("DATAINIMOV", datIniMovCalc);
        formulaInterpreter.setVariable("DATAFIMMOV", datFimMovCalc);
        formulaInterpreter.setVariable("DATAPAGAMENTO", dataPagamento);
        formulaInterpreter.setVariable("REFEREPAGTO", referenciaPagamento);
        formulaInterpreter.setVariable("DIAFERADI", 0);
        formulaInterpreter.setVariable("DIAABONOREF", 0);
        formulaInterpreter.setVariable("ABONOP", 0);
        formulaInterpreter.setVariable("ABONOINI", " ");
        formulaInterpreter.setVariable("AD13FERIAS", " ");
        formulaInterpreter.setVariable("DTABOI", dataZero);
        formulaInterpreter.setVariable("DTABOF", dataZero);
        formulaInterpreter.setVariable("DIAFER", 0);
        formulaInterpreter.setVariable("DIAFERFRAC", 0);
        formulaInterpreter.setVariable("DIAFERREF", 0);
        formulaInterpreter.setVariable("CAUAFA", 0);
        formulaInterpreter.setVariable("FERPRO", 0);
        formulaInterpreter.setVariable("FERPRODIFCOL", 0);
        // Days in the reference month, such as 28 for a non-leap February.
        formulaInterpreter.setVariable("DIASREFMESREAL", TimeUtils.getDay(ultimoDiaReferencia()));
        formulaInterpreter.setVariable("FERVEN", 0);
        formulaInterpreter.setVariable("INSSMESAMES", "N");
        formulaInterpreter.setVariable("FOLHACPL", "N");
        formulaInterpreter.setVariable("FALTASPRO", 0);
        formulaInterpreter.setVariable("FALTASVEN", 0);
        formulaInterpreter.setVariable("FERIASADIANTADA", "N");
        formulaInterpreter.setVariable("DIAAVI", 0);
        formulaInterpreter.setVariable("MESDIR", 0);
        formulaInterpreter.setVariable("AVISO", " ");
        formulaInterpreter.setVariable("DTDEMISSAO", dataZero);
        formulaInterpreter.setVariable("FGTSSALDO", 0);
        formulaInterpreter.setVariable("FGTSMESANT", " ");
        formulaInterpreter.setVariable("FERIASDOBRADAS", "N");
        formulaInterpreter.setVariable("DIASFERDOBRADAS", 0);
        formulaInterpreter.setVariable("FERIASNAREF", " ");
        formulaInterpreter.setVariable("LICREMNAREF", " ");
        formulaInterpreter.setVariable("QTDPARCEMPR", 0);
        formulaInterpreter.setVariable("FERPROGOZ", 0);
        formulaInterpreter.setVariable("DIALICREM", diaLicRemRef.getValue());
        formulaInterpreter.setVariable("DIALICREMREF", diaLicRemRef.getValue());
        formulaInterpreter.setVariable("DIALICREMADI", 0);
        formulaInterpreter.setVariable("REFEREORIGEM", referenciaOrigem);
        formulaInterpreter.setVariable("TIPOAVISO", 0);
        formulaInterpreter.setVariable("MESPROPAP", 0);
        formulaInterpreter.setVariable("MESPROPAPFER", 0);
        formulaInterpreter.setVariable("MESMEDIAF", 0);
        formulaInterpreter.setVariable("BASMEDIAF", 0);
        formulaInterpreter.setVariable("MESMEDIAFV", 0);
        formulaInterpreter.setVariable("BASMEDIAFV", 0);
        formulaInterpreter.setVariable("MESMEDIAFP", 0);
        formulaInterpreter.setVariable("BASMEDIAFP", 0);
        formulaInterpreter.setVariable("MESMEDIAD", 0);
        formulaInterpreter.setVariable("BASMEDIAD", 0);
        formulaInterpreter.setVariable("MESMEDIAR", 0);
        formulaInterpreter.setVariable("BASMEDIAR", 0);
        formulaInterpreter.setVariable("MESMEDIAN", 0);
        formulaInterpreter.setVariable("BASMEDIAN", 0);
        formulaInterpreter.setVariable("SEMANAINTRESC", this.params.getSemanaIntResc() != null ? this.params.getSemanaIntResc() : "N");
        formulaInterpreter.setVariable("COMPENSASABADO", this.params.getCompensaSabado() != null ? this.params.getCompensaSabado() : "N");
        formulaInterpreter.setVariable("SEMREMUNERAPRO", 0);
        formulaInterpreter.setVariable("SEMREMUNERAVEN", 0);
        formulaInterpreter.setVariable("DIAAVIEMPREGADOR", 0);
        formulaInterpreter.setVariable("DATAESTABILIDADE", dataZero);
        formulaInterpreter.setVariable("MESESESTABILIDADE", 0);
        formulaInterpreter.setVariable("DIASFRACAOESTAB", 0);
        formulaInterpreter.setVariable("MESDIRESTABILIDADE", 0);
        formulaInterpreter.setVariable("DIASDESCUMPREAVISO", 0);
        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
        formulaInterpreter.setVariable("DIASNAOTRANAREF", 0);
        formulaInterpreter.setVariable("DIASTRANAREF", BibliotecaFolha.diasASeremTrabalhados(this.codEmp, this.codFunc, this.referencia));
        formulaInterpreter.setVariable("VLRINCIDEMEDIAS", 0);
        formulaInterpreter.setVariable("DIVSALHOMOLOGNET", regraCalculo.divisorSalarioHomolognet());

        // Bases of the employee's ROE registers for category 101 and for the 701 group.
        formulaInterpreter.setVariable("BASEROE101", getVlrBaseRoe("101"));
        formulaInterpreter.setVariable("BASEROE701", getVlrBaseRoe("701"));
    }

    /**
     * Verifica se o cálculo é Rescisao
     *
     * @return boolean
     */
    private boolean ehCalculoRescisao() {
        return TipoFolha.ehRescisao(tipFolReal);
    }

    /**
     * Verifica se a folha é autonomo
     *
     * @return boolean
     */
    private boolean ehCalculoAutonomo() {
        return TipoFolha.ehAutonomo(tipFolReal);
    }

    /**
     * Processa a variável DIASTRAPROXREF
     *
     * @throws Exception
     */
    private void processaDiasTrabProxRef() throws Exception {
        formulaInterpreter.setVariable("DIASTRAPROXREF", 0);
        // Monthly and advance payrolls get the days to work of the next month.
        if (ehCalculoMensal() || ehCalculoAdiantamento()) {
            formulaInterpreter.setVariable("DIASTRAPROXREF", BibliotecaFolha.diasASeremTrabalhados(this.codEmp, this.codFunc, TimeUtils.dataAdd(referencia, 1, 2)));
        }
    }

    /**
     * Processa a variável DIASTRA.
     *
     * @return
     * @throws Exception
     */
    private boolean processaDiasTrabalhados() throws Exception {
        try {
            // Inicializando a variável dias licença remunerada zerada
            diaLicRemRef.setValue(0);
            formulaInterpreter.setVariable("DIADIVSALBASE", 0);

            diasTrab = BigDecimal.ZERO;

            // Intermittent payrolls, and monthly ones of intermittent employees, count convocation
            // days, over all convocations in the monthly case; the others use
            // calcularDiasTrabalhados, which sets DIASTRA itself. Failure records error 13.
            if (ehCalculoIntermitente() || (funcionario.ehIntermitente() && ehCalculoMensal())) {
                BigDecimal codConvocacao = BigDecimal.ZERO;
                if (ehCalculoIntermitente()) {
                    codConvocacao = params.getCodConvocacao();
                }
                diasTrab = (calcularDiasTrabalhadosIntermitente(codEmp, codFunc, referencia, codConvocacao, funcionario.dataAdmissao(), Integer.valueOf(funcionario.tipoSalario()), funcionario.horasSemanais()));
                formulaInterpreter.setVariable("DIASTRA", diasTrab);
                ContextoFolha.get().setIntermitente(true);
            } else {
                diasTrab = calcularDiasTrabalhados(referencia, tipFol, parcela13.charAt(0));
            }
            return false;
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(13, e));
            computeTime(start_time);
            return true;
        }
    }

    /**
     * Verifica se o cálculo é mensal
     *
     * @return boolean
     */
    private boolean ehCalculoMensal() {
        return TipoFolha.ehMensal(tipFolReal);
    }

    /**
     * Verifica se o cálculo é intermitente
     *
     * @return boolean
     */
    private boolean ehCalculoIntermitente() {
        return TipoFolha.ehIntermitente(tipFolReal);
    }

    /**
     * Inicializa variaveis de data pagamento
     *
     * @throws ParseException
     */
    private void inicializaDataPagamentoFeriasAut(Payroll folha) throws ParseException {
        // Collective vacation, or a batch without payment date, takes the payroll's own date,
        // writes it back to params and to the payroll's JSON, and derives the payment reference
        // month.
        if (ehCalculoColetivo() && ehCalculoFerias() || dataPagamento == null) {
            dataPagamento = new Timestamp(sdf.parse(folha.getDatPagto()).getTime());
            params.setDatPagto(dataPagamento);
            folha.getParams().remove("datPagto");
            JsonObject jObjectAux = folha.getParams();
            jObjectAux.addProperty("datPagto", sdf.format(dataPagamento));
            folha.setParams(jObjectAux);
            referenciaPagamento = TimeUtils.getMonthStart(dataPagamento);
        }
    }

    /**
     * Inicializa o provider do registro fiscal
     *
     * @throws Exception
     */
    private boolean inicializaProviderRegistroFiscal() throws Exception {
        // With a company-level register the department stays -1; otherwise the provider is closed
        // when the department changes, so it reloads.
        BigDecimal codDep = BigDecimal.ONE.negate();
        if (!registroFiscalNaEmpresa) {
            codDep = funcionario.codigoDepartamento();
            if (!registroFiscal.isCodDep(codDep)) {
                registroFiscal.setCodDep(codDep);
                registroFiscal.closeProvider();
            }
        }
        registroFiscal.initializeTypeProvider();
        // No register for the department records error 56 with the department's name, but the
        // payroll continues.
        if (registroFiscal.next()) {
            try {
                registroFiscal.addToInterpreter(formulaInterpreter);
            } catch (Exception e) {
                erros.add(folExcepFac.genErroGen(12, e));
                computeTime(start_time);
                return true;
            }
        } else {
            NativeSql temp = null;
            ResultSet rsTemp = null;

            String nomeDep = "*Departamento não encontrado*";

            try {
                temp = new NativeSql(ctx.getJdbc());
                temp.appendSql("SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = :CODDEP");
                temp.setNamedParameter("CODDEP", codDep);
                rsTemp = temp.executeQuery();
                if (rsTemp.next()) {
                    nomeDep = rsTemp.getString(1);
                    // The placeholder department name is shown without its angle brackets.
                    if ("<SEM DEPARTAMENTO>".equals(nomeDep.trim())) {
                        nomeDep = "SEM DEPARTAMENTO";
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                if (temp != null) {
                    NativeSql.releaseResources(temp);
                    temp = null;
                }
                if (rsTemp != null) {
                    rsTemp.close();
                    rsTemp = null;
                }
            }

            erros.add(folExcepFac.genErroInd(56, "\n" + "Departamento: " + codDep + " - " + nomeDep));
        }
        return false;
    }

    /**
     * inicializa o provider do vale alimentação
     *
     * @throws ParseException
     */
    private boolean inicializaProviderValeAlimentacao() throws ParseException {
        QueryTypeProvider queVA = null;
        try {
            // A new provider over the SQL resource is added for each employee; failure records
            // error 5 for meal vouchers or 4 for transport.
            queVA = new QueryTypeProvider(ctx.getJdbc().getConnection(), NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queValeAlimentacao.sql"));
            formulaInterpreter.addDataProvider("queValeAlimentacao", queVA, true);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(5, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * inicializa o provider do vale transporte
     *
     * @throws ParseException
     */
    private boolean inicializaProviderValeTransporte() throws ParseException {
        QueryTypeProvider queVT = null;
        try {
            queVT = new QueryTypeProvider(ctx.getJdbc().getConnection(), NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queValeTransporte.sql"));
            formulaInterpreter.addDataProvider("queValeTransporte", queVT, true);
        } catch (Exception e) {
            e.printStackTrace();
            erros.add(folExcepFac.genErroInd(4, e));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * inicializa o provider de funcionário
     *
     * @throws ParseException
     */
    private boolean inicializaProviderFuncionario() throws ParseException {
        try {
            funcionario.addToInterpreter(formulaInterpreter);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(3, e));
            computeTime(start_time);
            return true;

        }
        return false;
    }

    /**
     * Verifica se o funcionário está aposentado
     *
     * @return boolean
     * @throws Exception
     */
    private boolean funcionarioEstaAposentado() throws Exception {
        // Retired employees are skipped with warning 14 in thirteenth-salary payrolls.
        if (TipoFolha.ehDecimoTerceiro(tipFolReal) && funcionario.estaAposentado()) {
            erros.add(folExcepFac.genAvisoInd(14));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Verifica se funcionário intermitente se existe referências pendentes de cálculo, e caso seja verdadeiro, adiciona um
     * erro.
     *
     * @throws Exception
     */
    private boolean funcionaroIntermitenteComPendencia() throws Exception {
        // For intermittent payrolls whose convocation started before this month, months without a
        // calculated payroll are listed in error 61 as MM/yyyy.
        if (funcionario.ehIntermitente() && ehCalculoIntermitente() && convocacaoIncluiRefAnteriores()) {
            List<String> referenciasPendentes = getRefAntIntermitenteSemCalculo();
            if (referenciasPendentes.size() > 0) {
                erros.add(folExcepFac.genErroInd(61, "<br><strong>(" + StringUtils.join(referenciasPendentes.toArray(), ", ") + ")</strong>"));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Verifica se existe referências anteriores sem calculo para o funcionário intermitente
     *
     * @return
     * @throws Exception
     */
    private List<String> getRefAntIntermitenteSemCalculo() throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT REFERENCIA FROM TFPBSU  ");
            sql.appendSql("  \tWHERE CODEMP = :CODEMP ");
            sql.appendSql("  \tAND CODFUNC = :CODFUNC ");
            sql.appendSql("  \tAND REFERENCIA < :REFERENCIA ");
            sql.appendSql("  \tAND TIPFOLHA IN ('N')  ");
            sql.appendSql("  \tAND CODCONV = :CODCONV ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", this.referencia);
            sql.setNamedParameter("CODCONV", params.getCodConvocacao());
            rs = sql.executeQuery();

            List<String> referenciasSemCalculo = new ArrayList<String>();
            // Every month from the convocation start to the reference is compared with the months
            // that have an 'N' payroll for that convocation.
            List<Timestamp> referenciasAnteriores = FolhaUtils.getReferenciasAnteriores(params.getInicioConvocacao(), this.referencia);
            List<Timestamp> referenciasCalculadas = new ArrayList<Timestamp>();

            while (rs.next()) {
                referenciasCalculadas.add(TimeUtils.getMonthStart(rs.getTimestamp("REFERENCIA")));
            }

            for (Timestamp referencia : referenciasAnteriores) {
                if (!referenciasCalculadas.contains(referencia)) {
                    referenciasSemCalculo.add(new SimpleDateFormat("MM/yyyy").format(referencia));
                }
            }

            return referenciasSemCalculo;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Verifica se o inicio da convocação é menor que a referencia atual
     *
     * @return
     */
    private boolean convocacaoIncluiRefAnteriores() {
        // Without a convocation start, nothing earlier is included.
        if (params.getInicioConvocacao() == null) {
            return false;
        }
        return TimeUtils.getMonthStart(params.getInicioConvocacao()).before(TimeUtils.getMonthStart(referencia));
    }


    /**
     * Retorna verdadeiro se o cálculo atual não é cálculo complementar e se o cálculo mensal não foi feito.
     *
     * @return boolean
     * @throws Exception
     */
    private boolean existeCalculoNaReferencia() throws Exception {
        // Payroll types other than monthly, thirteenth, incorporation and PLR, outside
        // complementary calculations, are refused with error 54 when
        // funcionario.temCalculoMensal() is true.
        if (!ctx.isCalcComplementar() && !ehCalculoMensal() && !ehCalculoDecimoTerceiro() && !ehCalculoIncorporacao() && !ehCalculoPLR()) {
            if (funcionario.temCalculoMensal()) {
                erros.add(folExcepFac.genErroInd(54));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Retorna verdadeiro se a admissão do funcionário é maior que a referência atual (apenas não verifica incorporação)
     *
     * @return boolean
     * @throws Exception
     */
    private boolean funcionarioAdmitidoReferenciaFutura() throws Exception {
        // Compares the admission month start with the reference; incorporation returns false.
        return TimeUtils.getMonthStart(funcionario.dataAdmissao()).after(referencia) && !ehCalculoIncorporacao();
    }

    /**
     * Essa função retorna verdadeiro se o empregado foi demitido
     *
     * @return boolean
     */
    private boolean funcionarioDemitido() throws Exception {
        // Dismissed employees are skipped with warning 2 unless logging or recalculating. PLR and
        // complementary types skip only those whose transfer date precedes the demitidos
        // parameter, and without it they are calculated.
        if (funcionario.estaDemitido() && !geraLog && !ehRecalculo) {
            if (ehCalculoPLR() || ehCalculoComplementar() || ehCalculoRescisaoComplementar()) {

                // Nesses cálculos só são ignorados os demitidos antes da data
                // informada no parâmetro de demitidos.
                if (params.getDemitidos() != null && funcionario.dataTransferencia().compareTo(params.getDemitidos()) < 0) {
                    erros.add(folExcepFac.genAvisoInd(2));
                    computeTime(start_time);
                    return true;
                }

            } else {
                erros.add(folExcepFac.genAvisoInd(2));
                computeTime(start_time);
                return true;
            }
        }
        return false;
    }

    /**
     * Essa função retorna verdadeiro se o empregado está transferido
     *
     * @return boolean
     */
    private boolean funcionarioTransferido() throws Exception {
        // A transfer occurrence after the reference month ends gives warning 4.
        if (funcionario.dataTransferenciaOco() != null && funcionario.dataTransferenciaOco().compareTo(ultimoDiaReferencia()) > 0) {
            erros.add(folExcepFac.genAvisoInd(4));
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Salário base de redução: não realiza processamento.
     *
     * @throws Exception
     */
    private void processaSalarioBaseReducao() throws Exception {
    }

    /**
     * Configura a suspensão de avos para férias e 13° salário
     *
     * @throws Exception
     */
    private void configSuspensaoAvos() throws Exception {
        // Suspension and per-period rules are copied onto the context for the library functions.
        ctx.setSuspAvosFer(regraCalculo.suspencaoAvosFerias());
        ctx.setSuspAvos13(regraCalculo.suspencaoAvosDecimoTerceiro());
        ctx.setCalcFerPerAqui(regraCalculo.feriasPorPeriodoAquisitivo());
    }

    /**
     * Executa a query do sindicato
     *
     * @throws Exception
     */
    private boolean executaQuePrefSindicato() throws Exception {
        // Without a union -1 is used; when the employee is not found, the previous codSind
        // remains.
        FuncionarioCalculo func = FolhaUtils.getFuncionario(codEmp, codFunc);
        if (func != null) {
            if (func.getCodSind() != null) {
                codSind = func.getCodSind();
            } else {
                codSind = new BigDecimal(-1);
            }
        }

        // Caso a regra de cálculo seja atualizada.
        InMemoryCalculoProvider.releaseResources(regraCalculo);

        // Montando o RegraCalculoProvider na mão para que possa ir o código do
        // sindicato.
        regraCalculo = new RegraCalculoProvider(payrollKey, codEmp, referencia, codSind);
        // Rule initialization failure records error 8 and throws, ending the batch; positioning
        // failure records error 0 and skips the payroll.
        try {
            regraCalculo.initNativeSql();
            regraCalculo.initializeTypeProvider();
        } catch (Exception e) {
            erros.add(folExcepFac.genErroGen(8, e));
            throw e;
        }

        try {
            regraCalculo.reset();
            regraCalculo.next();
            regraCalculo.addToInterpreter(formulaInterpreter);
        } catch (Exception e) {
            erros.add(folExcepFac.genErroInd(0, null, e));
            e.printStackTrace();
            computeTime(start_time);
            return true;
        }
        return false;
    }

    /**
     * Inicializa a referência para incorporação
     *
     * @throws Exception
     */
    private void inicializaReferenciaIncorporacao(Payroll folha) throws Exception {

        // Incorporation payrolls use the payroll's own reference, at midnight, as the batch
        // reference.
        if ("X".equals(tipFol)) {
            GregorianCalendar c = new GregorianCalendar();
            c.setTimeInMillis(TimeUtils.toDate(folha.getDatRef()));
            FolhaDateUtils.resetFullTime(c);
            referencia = new Timestamp(c.getTimeInMillis());
        }

    }

    /**
     * Inicializa o DTCALC para recalculos
     *
     * @throws Exception
     */
    private void inicializaDtCalcForHist(Payroll folha) throws Exception {
        // Recalculation dates its history: incorporation uses the payroll's change date, other
        // types the stored payroll's change date.
        if (ehRecalculo) {
            if (ehCalculoIncorporacao()) {
                // Não cria uma base de cálculo fictícia
                // Como é extremamente difícil rastear o recalculo da incorporação o
                // melhor é ficar com base recalculada para um demonstrativo geral
                ctx.setDtCalcForHist(folha.getDtAlter());
            } else {
                ctx.setDtCalcForHist(BibliotecaFolha.getDtAlterBas(folha.getCodEmp(), folha.getCodFunc(), referencia, tipFol));
            }
        }
    }

	private void resetaFuncionario() {
		// Also resets the context's worked minutes and the multi-year flag.
		lisCalculados.clear();
		lisDigitados.clear();

		ctx.clearBasesAcum();
		ctx.getLisMemVars().clear();
		ctx.setMinutosTrabRef(BigDecimal.ZERO);

		temAnosAnterioresComplementar = false;
	}

	private boolean inicializaFuncionario(Payroll folha) throws Exception {
		// Order: library company, employee key on context, provider and params, history date,
		// incorporation reference, rule and union, then suspension rules. Only the rule step can
		// skip the payroll.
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

	private boolean executaQueFuncionario() throws Exception {
		try {
			// Failure opening the employee query records error 0 and skips.
			funcionario.initResultSet();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroInd(0, null, e));
			e.printStackTrace();
			computeTime(start_time);
			return true;
		}
		return false;
	}

	private void verificaSeFuncTemAvsPrvESubstituiPelosDadosDaTfpavi(Payroll folha)
			throws NumberFormatException, ParseException, Exception {

		// An automatic rescission recomputes notice days from admission, notice date, notice type
		// and rescission type into params; the notice date must be dd/MM/yyyy.
		if ("R".equals(tipFol) && "aut".equals(indaut)) {
			params = paramsOriginal;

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

	private boolean validaConvocacaoIntermitente(Payroll folha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			// Only collective intermittent runs are checked.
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

			// The first convocation without an 'N' payroll in the reference is placed in params
			// and in the payroll's JSON; when all are calculated the payroll still proceeds.
			boolean isConvCalculada = true;
			Iterator<JsonElement> iter = convocacoes.iterator();
			while (iter.hasNext() && isConvCalculada) {
				JsonObject obj = (JsonObject) iter.next();

				int convocacao = JsonUtils.getInt(obj, "CODCONV");
				Timestamp dtInicioConvocacao = JsonUtils.getTimestamp(obj, "DTINICIO");

				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", folha.getCodEmp());
				sql.setNamedParameter("CODFUNC", folha.getCodFunc());
				sql.setNamedParameter("DTREFERENCIA", folha.getDatRefTimestamp());
				sql.setNamedParameter("CODCONV", convocacao);
				res = sql.executeQuery();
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

	private void inicializaFormulaInterpreter() throws Exception {
		if (lote == 0) {
			notifyObserversTextStatus("Preparando o interpretador de formulas");
		}
		try {
			formulaInterpreter.initFormula();
			formulaInterpreter.addStaticMethods(BibliotecaFolha.class);
			formulaInterpreter.setDescricaoEventos(eventosFormulas.getEventosFormulasMap());
			// Sums, for the codes returned by prepararListaParaAcumular, every value in
			// lisCalculados with its sign: proceeds of 1000 and a discount of 80 give 920.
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
			// Failures while setting up the interpreter record error 11 and end the batch.
			formulaInterpreter.setResolveMovimento(rm);
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(11, e));
			e.printStackTrace();
			throw e;
		}
	}

	private void inicializaRegistroFiscal() throws Exception {
		// The parameter is read as a BigDecimal.
		registroFiscalNaEmpresa = ((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.regra.fiscal")).intValue() == 0;

		if (lote == 0) {
			notifyObserversTextStatus("Carregando o Registro Fiscal");
		}

		InMemoryCalculoProvider.releaseResources(registroFiscal);
		registroFiscal = new RegistroFiscalProvider(payrollKey, codEmp, referencia, registroFiscalNaEmpresa);
		try {
			registroFiscal.initNativeSql();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(9, e));
			throw e;
		}
	}

	private void inicializaReajusteCCT() {
		try {
			// A failure is printed and REAJUSTECCT stays unset.
			boolean reajusteCCT = hasReajusteCCT(jdbc, codEmp, codFunc, referencia);
			formulaInterpreter.setVariable("REAJUSTECCT", (reajusteCCT ? "S" : "N"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void inicializaRegimeIRRFCaixa() throws Exception {
		EmpresaCalculo emp = FolhaUtils.getEmpresa(codEmp);
		// Set only when the company record exists.
		if (emp != null) {
			formulaInterpreter.setVariable("RegimeIRRFCaixa", emp.getRegimeRetIRRFCx());
		}
	}

	private BigDecimal inicializaDescontoMaximoEmFolha() throws Exception {
		try {
			// Failure records error 6 and ends the batch.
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
			// Called for its loading effect; error 20 ends the batch.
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
			// Error 4 ends the batch.
			lisBases = ctx.getLisBases();
		} catch (Exception e) {
			erros.add(folExcepFac.genErroGen(4, e));
			throw e;
		}
	}

	private void inicializaDataPagamento() {
		// Incorporation pays in the reference itself; collective vacation leaves this to
		// inicializaDataPagamentoFeriasAut; others use the month of the payment date.
		if (ehCalculoIncorporacao()) {
			referenciaPagamento = referencia;
		} else if (!ehCalculoColetivo() || !ehCalculoFerias()) {
			referenciaPagamento = TimeUtils.getMonthStart(dataPagamento);
		}
	}

	private void inicializaConsultasGeral() throws Exception {
		// The employee provider needs the session opened in call().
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
		queUltimoPeriodo.setReuseStatements(true);
		queUltimoPeriodo.setNamedParameter("CODEMP", codEmp);
	}

	private void inicializaQuePeriodoAberto() throws Exception {
		quePeriodoAberto = BibliotecaFolha.buildSQL("sql/quePeriodoAberto.sql");
		quePeriodoAberto.setReuseStatements(true);
		quePeriodoAberto.setNamedParameter("CODEMP", codEmp);
	}

	private void inicializaQueLicRemProxRef() {
		queLicRemProxRef = new NativeSql(ctx.getJdbc());
		queLicRemProxRef.setReuseStatements(true);
		// The cast differs by database dialect; DIAS is the days between the leave end and the
		// reference end.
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

	private void inicializaQueMovimento() throws Exception {
		CalculoProvider.releaseResources(movimento);
		movimento = new MovimentoProvider(tipFol, tipFolReal);
		movimento.setSeparaRPA(params.isSeparaSeqRPA());
		movimento.initNativeSql();
	}

	private void inicializaQueFuncionario() throws Exception {
		try {
			CalculoProvider.releaseResources(funcionario);
			// The employee provider takes dialect, recalc flag, company, reference, real type and
			// injected salary.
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
					trace("Falha ao fechar ResultSet rsQueFormulasNewMed: " + e.getMessage());
				}
			}
		}
	}

	private void inicializaGeral() throws Exception {
		HashMap<String, Boolean> calculados = params.getCalculados();
		// Parameter values are cast to Integer.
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
		// Recalculation when params say so or the calculados map marks the first payroll's
		// employee.
		ctx.setRecalc((params.isRecalc()
				|| (calculados != null && calculados.get(codEmp + ":" + payrolls.get(0).getCodFunc()))));
		ctx.setCalcComplementar(params.isCalculoComplementar());
		ctx.setPercCnv(params.getPercCnv());
		ctx.setTipoArrd(params.getTipoArrd());
		ctx.setFatorArrd(params.getFatorArrd());
		folExcepFac.setGenericCalcInfo(codEmp, tipFol, referencia);
		// A recalculation outside complementary calculations uses the formula history.
		if (ehRecalculo && !ctx.isCalcComplementar()) {
			ctx.utilizaHistoricoFormulas();
		}
		ctx.setGloDataRef(referencia);
		datRefDD = TimeUtils.buildDataDecoder(referencia);
		inicializaConsultasGeral();
		lisNivGrat.clear();
		inicializaDataPagamento();
		inicializaBases();
		inicializaEventosIncorporacao();
		formulaInterpreter.setVariable("RECOMPOECOMPL", "N");
		formulaInterpreter.setVariable("PERCDESCONTOMAX", inicializaDescontoMaximoEmFolha());
		// Event lists of groups 25, 130 and 134 are exposed as BASEIRRFPLR, EVEIRRFPLR and EVEPLR.
		formulaInterpreter.setVariable("BASEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(25));
		formulaInterpreter.setVariable("EVEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(130));
		formulaInterpreter.setVariable("EVEPLR", EventosPorGrupo.getInstance().getListaEventos(134));
		inicializaRegimeIRRFCaixa();
		inicializaReajusteCCT();
		inicializaRegistroFiscal();
		// The interpreter is initialized last, with the event descriptions and the movement
		// resolver.
		inicializaFormulaInterpreter();
		fpTruncIndEve = MGECoreParameter.getParameterAsInt("br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual");
	}

	private Timestamp ultimoDiaReferencia() {
		return ultimoDiaReferencia(false);
	}

	private Timestamp ultimoDiaReferencia(boolean atual) {
		// With atual true, the last day of the following month; otherwise of the reference month.
		if (atual) {
			// ultimo dia do mes seguinte a referencia
			return TimeUtils.getMonthEnd(TimeUtils.dataAdd(referencia, 1, 2));
		}

		return TimeUtils.getMonthEnd(referencia);
	}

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
	

	private void computeTime(long start_time) {
		// Prints the elapsed time when tracing and sends it to the observers.
		long fim = System.currentTimeMillis();
		trace("[" + codEmp + ":" + codFunc + "] Folha Calculada em: " + (fim - start_time) + " ms");
		notifyObserversTime(fim - start_time);
	}
	

	private BigDecimal preencheVariavelmesesInterAfa(BigDecimal codEmp2, BigDecimal codFunc2, Timestamp datRefCalc2)
			throws Exception {
		BigDecimal totalReferencia = BigDecimal.ZERO;
		// Window of prior payrolls: for a leave starting in June, from the June before through
		// April, since the end reference, May, is excluded.
		Timestamp dataUltimaOcorrencia = obterUltimaOcorrencia(codEmp2, codFunc2, datRefCalc2);
		if (dataUltimaOcorrencia != null) {
			Timestamp obterMesAnterior = TimeUtils.dataAdd(dataUltimaOcorrencia, -1, 2);
			Timestamp fimRef = TimeUtils.getMonthStart(obterMesAnterior);
			Timestamp initRef = TimeUtils.dataAdd(fimRef, -11, 2);
			totalReferencia = obterTotalReferencia(codEmp2, codFunc2, initRef, fimRef);
		}
		return totalReferencia;
	}

	

	private BigDecimal getVlrBaseRoe(String codCategESocial) throws Exception {
		BigDecimal vlrBase = BigDecimal.ZERO;
	
		String listCodCateg = codCategESocial;
		boolean possuiRegistroROE = false;
		// Category 701 expands to its group, spliced into the IN list.
		if ("701".equals(codCategESocial)) {
			listCodCateg = "701, 711, 712, 721, 722, 723, 731, 734, 738, 741";
		}
		
		NativeSql sql = null;
	    ResultSet res = null;

	    try {
	        sql = new NativeSql(jdbc);
	        sql.setReuseStatements(true);
	        sql.appendSql("SELECT * FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCATEG IN (");
	        sql.appendSql(listCodCateg);
	        sql.appendSql(")");

	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);

	        res = sql.executeQuery();
	        
	        // No ROE register gives zero; otherwise the month's movement values of events with
	        // identification 178 are summed.
	        possuiRegistroROE = res.next();
	        if (!possuiRegistroROE) {
	        	return BigDecimal.ZERO;
	        } else {
	        	res.close();
	        	sql.resetSqlBuf();
	        	
	        	sql.appendSql("SELECT SUM(MOV.VLRMOV) AS VLRBASE FROM TFPMOV MOV ");
	        	sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = MOV.CODEVENTO ");
	        	sql.appendSql("WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC ");
	        	sql.appendSql("AND MOV.REFERENCIA = :REFERENCIA AND EVE.IDENTIFICACAO = 178");

	        	sql.setNamedParameter("REFERENCIA", referencia);
	        	res = sql.executeQuery();
	        	if (res.next()) {
	        		vlrBase = res.getBigDecimal("VLRBASE");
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
		return vlrBase;
	}

	BigDecimal obterTotalReferencia(BigDecimal codEmpresa, BigDecimal codFuncionario, final Timestamp initRef,
			final Timestamp fimRef) throws SQLException {

		BigDecimal totalRef = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);
			// Distinct references with summary payrolls inside the window.
			sql.appendSql(" SELECT count(DISTINCT fol.referencia) AS TOTAL FROM TFPBSU fol " + " WHERE fol.CODEMP = :CODEMP "
					+ " AND fol.CODFUNC = :CODFUNC " + " AND fol.REFERENCIA >= :INIREF" + " AND fol.REFERENCIA < :FIMREF ");
			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("INIREF", initRef);
			sql.setNamedParameter("FIMREF", fimRef);

			rs = sql.executeQuery();

			if (rs.next()) {
				totalRef = rs.getBigDecimal("TOTAL");
			}
			
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01441", new SQLException(e.getMessage(), e));
		} finally {

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

		return totalRef;
	}

	Timestamp obterUltimaOcorrencia(BigDecimal codEmpresa, BigDecimal codFuncionario, Timestamp dtReferencia) throws SQLException {

		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dtInitOcorrencia = null;

		try {

			sql = new NativeSql(jdbc);

			// Occurrences with the listed leave motives that start or end in the month, or cover
			// its first day through the planned return; the earliest start is returned, or null.
			sql.appendSql(" SELECT oco.DTINICOCOR FROM TFPOCO oco "
					+ " LEFT JOIN TFPHIS his ON oco.CODHISTOCOR = his.CODHISTOCOR "
					+ " WHERE oco.CODEMP = :CODEMP AND oco.CODFUNC = :CODFUNC " + " AND his.CODMOTAFAST IN (01,03,17,18,19,20,33,35) "
					+ " AND ((oco.DTINICOCOR >= :REFERENCIA AND oco.DTINICOCOR < :FIMREFERENCIA) "
					+ " OR (oco.DTFINALOCOR >= :REFERENCIA AND oco.DTFINALOCOR < :FIMREFERENCIA) "
					+ " OR (:REFERENCIA >= oco.DTINICOCOR AND :REFERENCIA <= oco.DTPREVRET)) "
					+ "ORDER BY oco.DTINICOCOR ");
			Timestamp dtFimRef = TimeUtils.dataAdd(dtReferencia, 1, 2);
			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("REFERENCIA", dtReferencia);
			sql.setNamedParameter("FIMREFERENCIA", dtFimRef);

			rs = sql.executeQuery();

			if (rs.next()) {
				
				dtInitOcorrencia = rs.getTimestamp("DTINICOCOR");
			}
			
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01442", new SQLException(e.getMessage(), e));
		} finally {

			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return dtInitOcorrencia;
	}

	private boolean funcionarioDeFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniFerias, int diasFer) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		boolean temFerias = false;

		try {

			// A null start returns false. Checks overlap of the requested days with any recorded
			// vacation, both ends included, with date arithmetic written per dialect.
			if (dtIniFerias != null) {

				Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, diasFer - 1);
				sql = new NativeSql(ContextoFolha.get().getJdbc());
				sql.appendSql("SELECT 1 FROM TFPFER  ");
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");

				if (ContextoFolha.get().getJdbc().isOracle()) {

					sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql("OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");

				} else {

					sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql("OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
				}

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTINIFERIAS", dtIniFerias);
				sql.setNamedParameter("DTFIMFERIAS", dtFimFerias);

				res = sql.executeQuery();
				
				temFerias = res.next();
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
		return temFerias;
	}

	private boolean hasReajusteCCT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {

		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" WHERE CODEMP = :CODEMP ");
			sql.appendSql(" AND CODFUNC = :CODFUNC ");
			// Only an occurrence starting exactly on the reference with REAJUSTECCT 'S' counts.
			sql.appendSql(" AND DTINICOCOR = :REF ");
			sql.appendSql(" AND REAJUSTECCT = 'S' ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REF", ref);

			rs = sql.executeQuery();

			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					res = true;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return res;
	}

	private void preencheVariaveisAvisoPrevio(Timestamp dtAdm, BigDecimal diasFerias, Timestamp dtDem, String tempoParcial) throws Exception {

		// Absences set FALTASVEN and FALTASPRO first, then the notice months are computed.
		setFaltasProVen(dtAdm, diasFerias);
		// Preencher os meses proporcionais
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		fHelper.feriasComFaltas(FolhaUtils.getDiasFerias(codEmp, codFunc).intValue(), 0, 0, dtAdm, dtDem, faltasVen, faltasPro, tempoParcial, false);

		setMesesProp(dtAdm);

	}

	private boolean vinculoPossuiFerias() throws Exception {
		// A null or empty list means every bond has vacation. Items are parsed as numbers, so the
		// list must be plain codes such as "3,7" without spaces, and bond 7 would then return
		// false.
		if (vinculosSemFerias == null) {
			return true;
		}
		if (vinculosSemFerias.length() == 0) {
			return true;
		}
		String[] vinculos = vinculosSemFerias.split(",");
		for (int i = 0; i < vinculos.length; i++) {
			BigDecimal vinc = new BigDecimal(vinculos[i]);
			if (vinc.compareTo(ContextoFolha.get().getVinculo()) == 0) {
				return false;
			}
		}
		return true;
	}

	private void setMesesProp(Timestamp dtAdm) throws Exception {
		int mesesDireito = 0;
		int mesesProporcionais = 0;
		// a demissão foi evento que alterou o aviso prévio, ocorrendo reflexo
		// no aviso.
		if (regraCalculo.apuraReflexoDataDemissao()) {
			// With notice reflection, months count over the notice window; a start after day 14
			// moves to the next month and an end before day 15 to the start of its month. A 30-day
			// notice from the 10th of a 31-day month ends on the next 8th, moved to the 1st; only
			// the first month counts, giving 1.
			Timestamp datInicioAviso = null;
			Timestamp datFimAviso = null;
			datInicioAviso = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
			int numDias = params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 ? params.getNDiasAvisoInd().intValue()
					: params.getnDiasAvisoP().intValue();
			datFimAviso = numDias > 0 ? TimeUtils.dataAddDay(datInicioAviso, numDias - 1) : datInicioAviso;
			// armazena a data fim real do aviso prévio, pois datFimAviso é
			// ajustada a seguir
			Timestamp datFimAvisoReal = datFimAviso;
			if (TimeUtils.getDay(datInicioAviso) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(datInicioAviso), 1);
			}
			if (TimeUtils.getDay(datFimAviso) < 15) {
				datFimAviso = TimeUtils.getMonthStart(datFimAviso);
			}
			if (datInicioAviso.before(datFimAviso)) {
				if (TimeUtils.getDifference(datInicioAviso, TimeUtils.getMonthEnd(datInicioAviso)) >= 14) {
					mesesDireito++;
				}
				if (TimeUtils.getDifference(TimeUtils.getMonthStart(datFimAviso), datFimAviso) >= 14
						&& !TimeUtils.getMonthStart(datInicioAviso).equals(TimeUtils.getMonthStart(datFimAviso))) {
					mesesDireito++;
				}
				int diferencaEmMeses = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getMonthStart(datInicioAviso),
						TimeUtils.getMonthStart(datFimAviso));
				if (diferencaEmMeses > 1) {
					mesesDireito += (diferencaEmMeses - 1);
				}
			}
			int diasDescumprimento = params.getDiasDescumprimento().intValue();
			// Notice type 1 with at least 15 days of non-compliance gives MESPROPAP as whole
			// 30-day blocks plus one for a remainder of 15 or more: 45 days give 2, 40 give 1, 20
			// give 1.
			if (params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 && diasDescumprimento >= 15) {
				int mesProp = 1;
				if (diasDescumprimento >= 30) {
					mesProp = (diasDescumprimento / 30) + ((diasDescumprimento % 30 >= 15) ? 1 : 0);
				}
				formulaInterpreter.setVariable("MESPROPAP", mesProp);
			} else {
				formulaInterpreter.setVariable("MESPROPAP", mesesDireito);
			}
			ResultSet rSet = null;
			try {
				Timestamp dataIniAqui = null;
				Timestamp dataFimAqui = null;
				Timestamp auxData = null;
				Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
				boolean hasResult = true;
				// Posiciona no período aquisitivo aberto ou, se não houver, no último
				quePeriodoAberto.setNamedParameter("CODEMP", codEmp);
				quePeriodoAberto.setNamedParameter("CODFUNC", codFunc);
				quePeriodoAberto.setNamedParameter("DATINI", sdf.format(new java.util.Date(dtAdm.getTime())));
				quePeriodoAberto.setNamedParameter("DATFIM", params.getDataDemis());
				rSet = quePeriodoAberto.executeQuery();
				// When no open period exists the last one is used; without either, no per-period
				// count is done.
				if (!rSet.next()) {
					rSet.close();
					rSet = null;
					queUltimoPeriodo.setNamedParameter("CODFUNC", codFunc);
					rSet = queUltimoPeriodo.executeQuery();
					if (!rSet.next()) {
						hasResult = false;
					}
				}
				// Per-period rule: the period moves forward a year when dismissal is past its end,
				// then its end walks back month by month until dismissal falls in its last month.
				if (regraCalculo.consideraReflexoFeriasPerAquisitivo()) {
					// Obtem as datas do período aquisitivo
					if (hasResult) {
						// Identifica o período aquisitivo correspondente à data
						// de demissão
						dataIniAqui = rSet.getTimestamp("DTINIAQUI");
						dataFimAqui = rSet.getTimestamp("DTFINAQUI");
						auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
						if (dtDemis.after(dataFimAqui)) {
							dataIniAqui = TimeUtils.dataAdd(dataIniAqui, 1, 1);
							dataFimAqui = TimeUtils.dataAdd(dataFimAqui, 1, 1);
							auxData = TimeUtils.dataAdd(auxData, 1, 1);
						}
						if (dtDemis.before(dataFimAqui)) {
							while (TimeUtils.getMonthStart(dataFimAqui).after(dataIniAqui) && (dtDemis.compareTo(auxData) < 0 || dtDemis.compareTo(dataFimAqui) > 0)) {
								dataFimAqui = BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0);
								auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
							}
						}
						boolean considerouMesRescisao = false;
						// The dismissal month counts when at least 15 days remain in it; then each
						// later month up to the real notice end counts when its part of the notice
						// is 15 days or more.
						if (dtDemis.compareTo(auxData) >= 0 && TimeUtils.getDifference(dtDemis, auxData) >= 15) {
							auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
							considerouMesRescisao = true;
						}
						mesesDireito = 0;
						while (datFimAvisoReal.compareTo(auxData) > 0) {
							if (auxData.after(dtDemis)) {
								if (!considerouMesRescisao) {
									considerouMesRescisao = true;
									if ((TimeUtils.getDifference(auxData, dtDemis) + 1) >= 15) {
										mesesDireito++;
									}
								}
								if ((TimeUtils.getDifference(datFimAvisoReal, auxData) + 1) >= 15) {
									mesesDireito++;
								}
							}
							auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
						}
					}
					if (rSet != null) {
						JdbcUtils.closeResultSet(rSet);
						rSet = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
			}
		} else {
			// Without reflection, months follow the notice days: under 45 gives 1, under 75 gives
			// 2, otherwise 3; notice type 1 over 30 days uses the indemnified days.
			BigDecimal diasAviso = params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) == 0
					&& params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(30)) > 0 ? params.getNDiasAvisoInd() : params.getnDiasAvisoP();
			if (diasAviso.compareTo(BigDecimal.valueOf(45)) < 0) {
				mesesProporcionais = 1;
			} else if (diasAviso.compareTo(BigDecimal.valueOf(75)) < 0) {
				mesesProporcionais = 2;
			} else {
				mesesProporcionais = 3;
			}
		}
		NativeSql sqlFerGoz = null;
		ResultSet res = null;
		int mesesFerGozada = 0;
		try {

			sqlFerGoz = BibliotecaFolha.buildSQL("sql/queDtIniAquiPeriodo.sql");
			sqlFerGoz.setNamedParameter("CODEMP", codEmp);
			sqlFerGoz.setNamedParameter("CODFUNC", codFunc);
			sqlFerGoz.setNamedParameter("DTDEM", params.getDataDemis());
			res = sqlFerGoz.executeQuery();

			Timestamp dtSaida = null;
			Timestamp dtFinAqui = null;

			if (res.next()) {

				mesesFerGozada = BibliotecaFolha.getMesesFeriasGozadas(codEmp, codFunc, res.getTimestamp("DTINIAQUI"));
				dtSaida = res.getTimestamp("DTSAIDA");
				dtFinAqui = res.getTimestamp("DTFINAQUI");
			}

			// With reflection, months already enjoyed in the current period are removed when there
			// is no exit or it is not before the period end, floored at 0.
			if (regraCalculo.apuraReflexoDataDemissao()) {

				if (dtSaida == null || (dtSaida != null && (dtSaida.after(dtFinAqui) || dtSaida.compareTo(dtFinAqui) == 0))) {
					mesesDireito = mesesDireito - mesesFerGozada;
				}
				if (mesesDireito < 0) {
					mesesDireito = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesDireito);
			} else {
				formulaInterpreter.setVariable("MESPROPAP", mesesProporcionais);
				formulaInterpreter.setVariable("MESPROPAPFER", mesesProporcionais);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sqlFerGoz != null) {
				NativeSql.releaseResources(sqlFerGoz);
				sqlFerGoz = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

	}

    private void setFaltasProVen(Timestamp dtAdm, BigDecimal diasFerias) throws Exception {

        BigDecimal faltasVen = BigDecimal.ZERO;
        BigDecimal faltasPro = BigDecimal.ZERO;

        int ferPro = 0;
        String tempoParcial = "N";

        java.sql.Timestamp dtDemis = new java.sql.Timestamp(sdf.parse(params.getDataDemis()).getTime());
        java.sql.Timestamp dtIniAqui = null;
        java.sql.Timestamp dtFinAqui = null;

        int faltasTabela = 0;
        int faltasPeriodo = 0;

        //Cálculo férias vencidas
        NativeSql sql = null;
        ResultSet rSet = null;
        try {
            sql = BibliotecaFolha.buildSQL("sql/queFerVen.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTDEM", dtDemis);

            rSet = sql.executeQuery();

            // Each expired period adds its absences, taken from the table when positive and
            // counted otherwise.
            while (rSet.next()) {
                dtIniAqui = rSet.getTimestamp("DTINIAQUI");
                dtFinAqui = rSet.getTimestamp("DTFINAQUI");
                faltasTabela = rSet.getInt("FALTPER");

                faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmp, codFunc, dtIniAqui, dtFinAqui, true, false);
                int ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, dtDemis, false).intValue();
                faltasVen = faltasVen.add(BibliotecaFolha.fFaltasVen(ferVen, faltasPeriodo));
            }

            formulaInterpreter.setVariable("FALTASVEN", faltasVen);

        } catch (Exception e){
            e.printStackTrace();
            throw e; // se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        } finally {
            DBUtils.closeConnections(rSet, sql);
        }

        //_____________________________________________________
        // Cálculo proporcional.
        // O período de férias proporcional deve ser lido na tabela de férias, mas em último caso usaremos
        // a regra de 14 dias ou mais para definir se haverá férias ou não.
        try  {
            // The proportional period comes from the table; without it, it starts the day after
            // the last expired period and ends no later than dismissal. With no expired period
            // either, bonds with vacation get an error.
            sql = BibliotecaFolha.buildSQL("sql/queFerPro.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTDEM", dtDemis);

            rSet = sql.executeQuery();

            if (rSet.next()) {
                dtIniAqui = rSet.getTimestamp("DTINIAQUI");
                dtFinAqui = rSet.getTimestamp("DTFINAQUI");
                faltasTabela = rSet.getInt("FALTPER");
            } else {
                try {
                    dtIniAqui = TimeUtils.dataAddDay(dtFinAqui,1);

                    if (dtFinAqui.after(dtDemis)){
                        dtFinAqui = dtDemis;
                    }
                    faltasTabela = 0;
                } catch (Exception e) {
                    if (vinculoPossuiFerias()) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                                "PES_E01657",
                                new IllegalStateException("Falha ao definir dias de férias vencidas ou proporcionais.\n" +
                                        "Provavelmente a tabela de férias do funcionário está vazia.\n" +
                                        "Este é um estado inválido, é necessário verificar e corrigir o preenchimento.")
                        );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(rSet, sql);
        }

        int diasTrabalhadosNoUltimo = 0;

        if (vinculoPossuiFerias())
        {
            diasTrabalhadosNoUltimo = TimeUtils.getDifference(dtDemis, dtIniAqui);
        }

        // Proportional absences count only when more than 14 days passed in the proportional
        // period.
        if (diasTrabalhadosNoUltimo > 14) {

            faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmp, codFunc, dtIniAqui, dtFinAqui, true, false);
            ferPro = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, dtDemis, 0, 0, "RP", false);
            faltasPro = faltasPro.add(BibliotecaFolha.fFaltasPro(ferPro, faltasPeriodo));

        }

        formulaInterpreter.setVariable("FALTASPRO", faltasPro);
    }

    private void posicionarAfastamento() throws Exception
    {
        // Dismissal payrolls outside incorporation prepare the context's leave data.
        if (!ehCalculoIncorporacao())
        {
            if (TipoFolha.ehRescisao(tipFol))
            {
                ContextoFolha.get().preparaAfasts();
            }
        }
    }

    private BigDecimal getNivelDeGratificacao( String codigo, char tipoReg, Timestamp datRef ) throws Exception {
        // gravo os resultados em um mapa, para evitar consultas duplicadas.
        String strAux = codigo + tipoReg + datRef.toString();
        BigDecimal result = BigDecimal.ZERO;

        // A missing row caches zero too, so it is not queried again.
        if (lisNivGrat.containsKey(strAux)) {
            result = lisNivGrat.get(strAux);

        } else {
            NativeSql sql = null;
            ResultSet rset = null;

            try {

                sql = BibliotecaFolha.buildSQL("sql/queGratNivel.sql");

                sql.setNamedParameter("CODGRAT", codigo);
                sql.setNamedParameter("TIPREG", tipoReg);
                sql.setNamedParameter("DTMOV", datRef);
                rset = sql.executeQuery();

                if (rset.next()) {
                    result = rset.getBigDecimal("VLRGRAT");

                }

            } finally {
                if (rset != null) {
                    JdbcUtils.closeResultSet(rset);
                    rset = null;
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
            }

            lisNivGrat.put(strAux, result);
        }

        return result;
    }

    private int buscaUltimoDia(boolean calcResiduo, int mes, int ano) throws Exception {
        // Corrige o último dia de acordo com a regra para meses comerciais.
        if (regraCalculo.ehMesComercial()) {
            if (calcResiduo) {
                if (mes == 2 && regraCalculo.ehFevereiro30()) {
                    return 30;
                } else {
                    return TimeUtils.diasPorMes(ano, mes);
                }
            } else {
                return 30;
            }
        } else {
            return TimeUtils.diasPorMes(ano, mes);
        }
    }

    private boolean getSalarioBase(BigDecimal dia) throws Exception
    {

        BigDecimal result;

        try
        {
            // Salary from the gratification level for the single legal regime, else from the
            // employee record.
            if (funcionario.ehRegimeJuridicoUnico())
            {
                result = getNivelDeGratificacao(funcionario.codNivelReferencia(), 'N', referencia);
            }
            else
            {
                result = funcionario.salarioBase();
            }

            // Hourly pay multiplies by days, already hours. For thirteenth it multiplies weekly
            // hours by 5, divides by 12 and then by months: 10 an hour at 44 hours gives 183.33 a
            // month.
            if (funcionario.ehHorista())
            {
                if (ehCalculoDecimoTerceiro())
                {
                    result = result.multiply(funcionario.horasSemanais().multiply(BigDecimal.valueOf(5)))
                            .divide(BigDecimal.valueOf(12), 2, BigDecimal.ROUND_HALF_UP).multiply(dia);
                }
                else
                {
                    result = result.multiply(dia);
                }
            }
            else
            {
                int ultimoDia = 12;

                if (!ehCalculoDecimoTerceiro())
                {
                    ultimoDia = buscaUltimoDia(regraCalculo.calculaResiduoAdmissao(),
                            datRefDD.getMes(), datRefDD.getAno());
                }

                // Others are prorated when the count is below the month's last day: 3000 with 15
                // days over 30 gives 1500; thirteenth divides by 12, so 8 months give 2000.
                if (dia.intValue() < ultimoDia)
                {
                    double divisor = 30D;
                    if (ehCalculoDecimoTerceiro())
                    {
                        divisor = 12D;
                    }

                    result = result.multiply(BigDecimal.valueOf((double) dia.intValue() / divisor)).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        catch (Exception ex)
        {
            erros.add(folExcepFac.genErroInd(9,ex));
            computeTime(start_time);
            return true;
        }
        salBas = result;
        return false;
    }

    private void inicializaVarComplementarOutrasFolhas ()
    {
        // quando não é cálculo complementar nem de incorporação, as variáveis são inicializadas.
        if (!ehCalculoIncorporacao() && !ehCalculoComplementar())
        {
            // Zeroed only outside complementary and incorporation calculations.
            formulaInterpreter.setVariable("INSSCPLN", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLF", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLD", BigDecimal.ZERO);
            formulaInterpreter.setVariable("INSSCPLR", BigDecimal.ZERO);

            formulaInterpreter.setVariable("INSSMESAMES", "N");
            formulaInterpreter.setVariable("FOLHACPL", "N");

            formulaInterpreter.setVariable("PERCSINDICAL", BigDecimal.ZERO);
        }
    }

    private boolean preencheVariaveisRescisaoComplementar(Payroll folha) throws Exception {

        formulaInterpreter.setVariable("TIPOAVISO", 0);
        formulaInterpreter.setVariable("MESPROPAP", 0);

        // Loads the variables stored with the rescission; failure records error 8 and skips.
        if (carregaTFPVCA(referenciaRescisao, "R")) { return true; }

        formulaInterpreter.setVariable("REFEREORIGEM", referenciaRescisao);

        // Days worked come from "&DIASTRA", or zero when it is absent.
        diasTrab = variaveisList.get("&DIASTRA") != null ? new BigDecimal(variaveisList.get("&DIASTRA").toString()) : BigDecimal.ZERO;

        formulaInterpreter.setVariable("DIASTRA", diasTrab);
        formulaInterpreter.setVariable("CAUAFA", variaveisList.get("&CAUAFA"));
        formulaInterpreter.setVariable("FGTSMESANT", variaveisList.get("&FGTSMESANT"));
        formulaInterpreter.setVariable("PAR13S", 0);

        inicializaVarCalc();

        folha.setDiasTrab(diasTrab.setScale(0,RoundingMode.HALF_EVEN));
        folha.setOpcEsocialRescComp(params.getOpcEsocialRescComp());
        folha.setRefRescisao(params.getRefRescisao());
        folha.setObsRescComp(params.getObsRescComp());

        formulaInterpreter.setVariable("COMPLDISSIDIO", "N");

        salBas = funcionario.salarioBase();
        folha.setSalBase(salBas);
        return false;
    }

    private void inicializaVarCalc ()
    {
        // Date and type variables; incorporation presents itself as type "N".
        formulaInterpreter.setVariable("REFERE", referencia);
        formulaInterpreter.setVariable("ANOATU", datRefDD.getAno());
        formulaInterpreter.setVariable("MESATU", datRefDD.getMes());
        formulaInterpreter.setVariable("DIAATU", datRefDD.getDia());
        formulaInterpreter.setVariable("DATAPAGAMENTO", dataPagamento);

        // para indicar que este é o cálculo de incorporação de gratificação usamos o tipo 'N' como diferencial
        if (ehCalculoIncorporacao())
        {
            formulaInterpreter.setVariable("TIPFOL", "N");
        }
        else
        {
            formulaInterpreter.setVariable("TIPFOL", tipFol);
        }

        formulaInterpreter.setVariable("REFEREPAGTO",
                TimeUtils.getMonthStart(dataPagamento));
        formulaInterpreter.setVariable("ULTDIAREFERE",
                TimeUtils.diasPorMes(datRefDD.getAno(), datRefDD.getMes()));
    }

    private boolean carregaTFPVCA (Timestamp referencia, String tipFol) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        try
        {
            sql = BibliotecaFolha.buildSQL("sql/queTFPVCA.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOL", tipFol);

            res = sql.executeQuery();

            if (res.next())
            {
                String text = res.getString("VARIAVEIS");

                if (StringUtils.getEmptyAsNull(text) != null)
                {
                    StringTokenizer lisConf = new StringTokenizer(text, "\n\r");

                    while (lisConf.hasMoreElements())
                    {
                        // Lines are "NAME=value": "00:00:00" is skipped, values with ':' or '/'
                        // become timestamps, numeric ones BigDecimal, others strings, so
                        // "&DIASTRA=30" stores 30. Lines that fail, including those without '=',
                        // are only traced.
                        String[] item = lisConf.nextToken().split("=");

                        try
                        {
                            if ("00:00:00".equals(item[1]))
                            {
                                continue;
                            }
                            else if (item[1].contains(":") || item[1].contains("/"))
                            {
                                variaveisList.put(item[0].toUpperCase(), TimeUtils.toTimestamp(item[1]));
                            }
                            else if (StringUtils.isNumeric(item[1]))
                            {
                                variaveisList.put(item[0].toUpperCase(), new BigDecimal(item[1]));
                            }
                            else
                            {
                                variaveisList.put(item[0].toUpperCase(), item[1]);
                            }
                        }
                        catch (Exception e)
                        {
                            // variáveis cujo valor não pode ser convertido são ignoradas.
                            trace("[retornaVariavel] Erro ao converter valor de variavel " + item[0].toUpperCase());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            erros.add(folExcepFac.genErroInd(8,e));
            computeTime(start_time);
            return true;
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                JdbcUtils.closeResultSet(res);
                res = null;
            }
        }

        return false;
    }

    private void diasUteisNaoUteisTrab(BigDecimal codEmp, BigDecimal codFunc,
                                       Timestamp datAdm, Timestamp datRef, Timestamp datDemissao, String tipFol,
                                       VarInt diasUteisTrab, VarInt diasNaoUteisTrab, boolean booRef) throws Exception {

        Timestamp datIni = null;
        Timestamp datFim = null;

        // The month or the timekeeping period; an admission in the month starts the count there,
        // and a dismissal payroll stops at dismissal.
        if (booRef) {
            datIni = TimeUtils.getMonthStart(datRef);
            datFim = TimeUtils.getMonthEnd(datRef);
        } else {
            datIni = BibliotecaFolha.getDatIniApuraPonto(codEmp, codFunc, datRef);
            datFim = BibliotecaFolha.getDatFimApuraPonto(codEmp, codFunc, datRef);
        }
        if (TimeUtils.getMonthStart(datAdm).compareTo(TimeUtils.getMonthStart(datRef)) == 0) {
            datIni = datAdm;
            if (datIni.compareTo(datFim) > 0) {
                datFim = TimeUtils.getMonthEnd(datRef);
            }
        }

        if ("R".equals(tipFol)) {
            if (datDemissao != null) {
                if (datDemissao.compareTo(datFim) < 0) {
                    datFim = datDemissao;
                }
            }
        }

        // Non-working days are the period length minus working days: 30 days with 22 working give
        // 8. Vacation days are then adjusted by the library.
        diasUteisTrab.setValue(BibliotecaFolha.fDiasUteis(codEmp, datIni, datFim));
        diasNaoUteisTrab.setValue(
                (TimeUtils.getDifference(datFim, datIni) + 1) - diasUteisTrab.getValue());

        BibliotecaFolha.diasUteisNaoUteisFerias(codEmp, codFunc, diasUteisTrab, diasNaoUteisTrab, datIni, datFim);


        // Leave occurrences are only subtracted when there are working or non-working days left to reduce.
        if (diasUteisTrab.getValue() > 0 || diasNaoUteisTrab.getValue() > 0) {

            // Leave occurrences are read only when some working or non-working day is left, and
            // each leave is clipped to the period before its days are subtracted.
            NativeSql sql = null;
            ResultSet rset = null;

            try {

                sql = BibliotecaFolha.buildSQL("sql/queOcoDiasUteis.sql");

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DATINI", datIni);
                sql.setNamedParameter("DATFIM", datFim);

                rset = sql.executeQuery();

                while (rset.next()) {
                      /*
                    Quando uma ocorrência de afastamento tiver uma data de retorno, mas este for maior que nossa data posicionada,
                        o período do afastamento será calculado, preferencialmente, da sua data inicial até a nossa data atual
                    */
                    Timestamp datFimAfast;
                    // A leave ending after the period, or with no end, counts up to the period
                    // end.
                    if (rset.getTimestamp("DTFINALOCOR") != null && rset.getTimestamp("DTFINALOCOR").compareTo(datFim) <= 0) {
                        datFimAfast = rset.getTimestamp("DTFINALOCOR");
                    } else {
                        datFimAfast = datFim;
                    }

                    // as regras de afastamento governam a data de início.
                    Timestamp datIniAfast = BibliotecaFolha.getDatInicioAfastamento(
                            rset.getString("AFASTAMENTO"),
                            rset.getTimestamp("DTINICOCOR"),
                            datIni, datFim, rset.getBigDecimal("NUOCOR"));

                    // afastamentos que acabaram antes do início da folha não nos importam.
                    if (datIniAfast.compareTo(datFimAfast) <= 0) {
                        // Each leave's working and non-working days are subtracted from the
                        // totals.
                        int diasUteis = BibliotecaFolha.fDiasUteis(datIniAfast, datFimAfast);
                        diasUteisTrab.setValue(diasUteisTrab.getValue() - diasUteis);
                        diasNaoUteisTrab.setValue(diasNaoUteisTrab.getValue() - ((TimeUtils.getDifference(datFimAfast, datIniAfast) + 1) - diasUteis));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw e; // se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
            } finally {
                if (rset != null) {
                    JdbcUtils.closeResultSet(rset);
                    rset = null;
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
            }
        }

        if (diasUteisTrab.getValue() < 0) diasUteisTrab.setValue(0);
        if (diasNaoUteisTrab.getValue() < 0) diasNaoUteisTrab.setValue(0);
    }

    public BigDecimal totalizarBase(int codEvento) throws Exception
    {
        BigDecimal total = ContextoFolha.get().getBase(codEvento);
        // Negative totals count as zero.
        return total.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : total;
    }

    boolean folhaAnteriorFechada (Timestamp dtRef) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        boolean folhaFechadaRef = false;

        try
        {
            sql = new NativeSql(jdbc);
            // True when the previous month has a payroll with status 1.
            sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP "
                    + "AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND STATUS = 1");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(TimeUtils.dataAdd(dtRef,-1, Calendar.MONTH)));

            res = sql.executeQuery();

            if (res.next())
            {
                folhaFechadaRef = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e; // Se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }
        return folhaFechadaRef;
    }

    boolean primeiraFolhaFunc (Timestamp dtRef) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        boolean primeiraFolha = true;
        
        try
        {
            sql = new NativeSql(jdbc);
            // False when any earlier payroll exists.
            sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP "
                    + "AND CODFUNC = :CODFUNC AND REFERENCIA < :REFERENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(dtRef));

            res = sql.executeQuery();

            if (res.next())
            {
                primeiraFolha = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e; // Se chegou aqui algo bem errado foi feito (ou a tabela realmente falhou).
        }
        finally
        {
            if (sql != null)
            {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null)
            {
                res.close();
                res = null;
            }
        }

        return primeiraFolha;
    }

    private BigDecimal calcularDiasTrabalhados(Timestamp datRef, String tipFol, char par13s) throws Exception {
        Timestamp datAdm = funcionario.dataAdmissao();
        // Vacation or abono days in the reference set possuiFeriasNaReferencia.
        int diasFerias = BibliotecaFolha.verificaFerias(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
        int diasAbono = BibliotecaFolha.verificaAbono(codEmp, codFunc, 0, datRef, ehRecalculo);
        this.possuiFeriasNaReferencia = diasFerias > 0 || diasAbono > 0;

        int diaLicRem = 0;
        // Collective vacation reads the open period, or the latest enjoyed one when recalculating,
        // to find paid leave beyond the days of right.
        if (this.ehCalculoFerias() && this.ehFeriasColetivas) {
            NativeSql sql = null;
            ResultSet rSet = null;

            try {
                sql = new NativeSql(jdbc);
                if (!this.ehRecalculo) {
                    sql.appendSql("SELECT NUMDIASFER AS DIASFERIAS, DTINIAQUI, DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL AND ATUALFERGOZ = 'N'");
                } else {
                    sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER AS DIASFERIAS FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S' AND DTSAIDA IS NOT NULL ORDER BY DTINIAQUI DESC, SEQUENCIA DESC");
                }

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);

                rSet = sql.executeQuery();

                if (rSet.next()) {
                    BigDecimal diasFer = BigDecimal.ZERO;

                    // Days of right: stored days after the period ends; otherwise 12 months when
                    // expired vacation exists, or the proportional months, times 2.5, so 7 months
                    // give 17.5.
                    if (dataPagamento.after(rSet.getTimestamp("DTFINAQUI"))) {
                        diasFer = rSet.getBigDecimal("DIASFERIAS");
                    } else {
                        int ferpro = BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(params.getIniFerias(), -1), 0, 0, "RP", false);
                        int ferven = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.dataAddDay(params.getIniFerias(), -1), false).intValue();
                        int mesesDireito = (ferven >= 1) ? 12 : ferpro;
                        diasFer = BigDecimal.valueOf(mesesDireito * 2.5);
                    }

                    if (diasFer == null) {
                        diasFer = BigDecimal.ZERO;
                    }

                    BigDecimal diasFerCol = BigDecimal.valueOf((double) (TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime())) + 1));
                    if (diasFerCol == null) {
                        diasFerCol = BigDecimal.ZERO;
                    }

                    // A collective period longer than the right becomes paid leave: 20 days
                    // against 17.5 gives 2 after truncation.
                    if (diasFerCol.compareTo(diasFer) <= 0) {
                        diaLicRem = BibliotecaFolha.verificaLicRem(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
                    } else {
                        diaLicRem = diasFerCol.subtract(diasFer).intValue();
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

                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }

            }
        } else {
            diaLicRem = BibliotecaFolha.verificaLicRem(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
        }

        this.possuiLicencaRemuneradaNaReferencia = diaLicRem > 0;
        this.diaLicRemRef.setValue(diaLicRem);
        BigDecimal diaTrab = this.diasTrab;
        boolean calcResiduoAdm = regraCalculo.calculaResiduoAdmissao();
        boolean calcResiduo = regraCalculo.calculaResiduoAfastamento();
        boolean calcResiduoResc = regraCalculo.calculaResiduoRescisao();
        boolean booAfastaOk = false;
        // Leave is checked except for incorporation and for complementary with suspension.
        if (!"X".equals(tipFol) && (!params.isCalculoComplementar() || !params.isFuncTemSuspOuReducao())) {
            this.motivoAfa.setValue(" ");
            booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
        }

        int ultimoDia = this.calculaUltimoDia(datRef, tipFol, datAdm, calcResiduoAdm, calcResiduo, calcResiduoResc, booAfastaOk);
        this.formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
        // diasTrab is zero here, since processaDiasTrabalhados reset it, so this branch covers
        // every type except "R" and "L", plus intermittent "N".
        if (this.diasTrab.compareTo(BigDecimal.ZERO) == 0 && !tipFol.equals("R") && !tipFol.equals("L") || tipFol.equals("N") && this.funcionario.ehIntermitente()) {
            // Weekly payrolls count 5 days; types "D" and "U" count months through
            // mesesDeDireitoDecimoTerceiro.
            if (tipFol.equals("S")) {
                diaTrab = BigDecimal.valueOf(5L);
            } else if (!tipFol.equals("D") && !tipFol.equals("U")) {
                boolean booMesComercial = regraCalculo.ehMesComercial();
                boolean booAdmissaoNoMes = TimeUtils.getMonthStart(datAdm).compareTo(datRef) == 0;
                if (this.funcionario.ehIntermitente()) {
                    diaTrab = this.diasTrab;
                } else {
                    diaTrab = BigDecimal.ZERO;
                    // Admitted this month: day 1 in a commercial month gives 30, otherwise last
                    // day plus one minus admission day, so admission on the 11th of a 30-day month
                    // gives 20.
                    if (booAdmissaoNoMes) {
                        int diaAdm = TimeUtils.getDay(datAdm);
                        if (diaAdm == 1 && booMesComercial) {
                            diaTrab = BigDecimal.valueOf(30.0D);
                            this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
                        } else {
                            diaTrab = new BigDecimal(ultimoDia + 1 - diaAdm);
                            this.formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
                        }
                    } else {
                        // Otherwise by salary type: month length, 15, 7, 1, or month length for
                        // hourly staff.
                        if (this.funcionario.ehMensalista()) {
                            diaTrab = BigDecimal.valueOf((long) ultimoDia);
                        } else if (this.funcionario.ehQuinzenal()) {
                            diaTrab = new BigDecimal(15);
                        } else if (this.funcionario.ehSemanal()) {
                            diaTrab = new BigDecimal(7);
                        } else if (this.funcionario.ehDiarista()) {
                            diaTrab = new BigDecimal(1);
                        } else if (this.funcionario.ehHorista()) {
                            diaTrab = BigDecimal.valueOf((long) ultimoDia);
                        }

                        this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
                    }
                }

                // Vacation, leave, paid leave and company-paid leave days are subtracted, after a
                // full-month residual rule resets the base to the month length. 30 minus 10
                // vacation and 5 leave gives 15; more absence than days gives 0.
                if (!this.ehCalculoIncorporacao() && (this.possuiFeriasNaReferencia || booAfastaOk || this.possuiLicencaRemuneradaNaReferencia)) {
                    boolean booTemResiduoAfastamento = booAfastaOk && BibliotecaFolha.temAfastamentoNaLista(this.motivoAfa.getValue()) && regraCalculo.calculaResiduoAfastamento();
                    boolean booResiduo = (this.possuiFeriasNaReferencia || this.possuiLicencaRemuneradaNaReferencia) && diasFerias + diaLicRem > 0 ? regraCalculo.calculaResiduoFerias() : booTemResiduoAfastamento;
                    boolean booMesComRes = booMesComercial && booResiduo && (this.funcionario.ehMensalista() || this.funcionario.ehHorista());
                    int diasAfastamento = this.afastadoPeriodo.getValue();
                    int diasParteEmpresa = 0;
                    if (this.formulaInterpreter.getVariable("DIASAFAEMPRESA")  instanceof BigDecimal) {
                        diasParteEmpresa = ((BigDecimal)this.formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
                    } else {
                        diasParteEmpresa = (Integer)this.formulaInterpreter.getVariable("DIASAFAEMPRESA");
                    }

                    int dias = diasFerias + diasAfastamento + diaLicRem + diasParteEmpresa;
                    if (!booAdmissaoNoMes && booMesComRes && dias > 0) {
                        ultimoDia = this.buscaUltimoDia(booResiduo, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
                        diaTrab = BigDecimal.valueOf(ultimoDia);
                        this.formulaInterpreter.setVariable("DIADIVSALBASE", BigDecimal.valueOf(ultimoDia));
                    }

                    if (dias > diaTrab.intValue()) {
                        diaTrab = BigDecimal.ZERO;
                    } else {
                        diaTrab = diaTrab.subtract(new BigDecimal(dias));
                    }
                }

                // The context keeps the days; hourly employees convert days to hours, intermittent
                // ones with daily hours use the context's hours.
                this.ctx.setDiasTrabRef(diaTrab);
                if (this.funcionario.ehHorista() && this.funcionario.horasSemanais() != null) {
                    diaTrab = this.getDiasTrabEmHoras(diaTrab, this.funcionario.horasSemanais());
                } else if (this.funcionario.ehIntermitente() && this.ctx.isUsaDiaCargaHr()) {
                    diaTrab = this.ctx.getHorasTrabRef();
                }

                this.formulaInterpreter.setVariable("HRSNORMAIS", this.calculaHrsNormais(this.codEmp, this.codFunc, datRef, TimeUtils.getMonthEnd(datRef)));
            } else {
                VarInt mesesPerdidos = new VarInt();
                // Thirteenth-salary months, with lost months in DIASAFA and MESPERDECTER.
                diaTrab = this.mesesDeDireitoDecimoTerceiro(Character.getNumericValue(par13s), datRef, datAdm, regraCalculo.tipMes(), regraCalculo.residuoAdmissao(), regraCalculo.fevereiro30(), regraCalculo.decimoTerceiroProjetaDezembro(), mesesPerdidos);
                this.formulaInterpreter.setVariable("DIASAFA", mesesPerdidos.getValue());
                this.formulaInterpreter.setVariable("MESPERDECTER", mesesPerdidos.getValue());
                this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
            }
        } else if (tipFol.equals("R")) {

            Timestamp dtdem = null;
            dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

            Timestamp dtInicio = TimeUtils.getMonthStart(dtdem);
            if (dtInicio.before(datAdm)) {
                dtInicio = datAdm;
            }

            // Dismissal counts from the month start, or admission, to dismissal through
            // fDiasTrabSemFerias, then subtracts leave and company-paid leave days.
            diaTrab = BigDecimal.valueOf((long) BibliotecaFolha.fDiasTrabSemFerias(codEmp, codFunc, dtInicio, dtdem));

            if (this.funcionario.ehIntermitente() && this.hasConvocacoesCalculadas(codEmp, codFunc, datRef, BigDecimal.ZERO)) {
                diaTrab = BigDecimal.ZERO;
            }

            boolean temAfastamento = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
            int diasParteEmpresa = 0;

            try {
                diasParteEmpresa = (Integer)this.formulaInterpreter.getVariable("DIASAFAEMPRESA");
            } catch (Exception e) {
                diasParteEmpresa = ((BigDecimal)this.formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
            }

            if (temAfastamento) {
                diaTrab = diaTrab.subtract(new BigDecimal(this.afastadoPeriodo.getValue() + diasParteEmpresa));
            }

            if (this.funcionario.ehHorista() && this.funcionario.horasSemanais() != null) {
                diaTrab = this.getDiasTrabEmHoras(diaTrab, this.funcionario.horasSemanais());
            }
        }

        this.formulaInterpreter.setVariable("TOTAFA", this.diasAfastado.getValue());
        if (!"D".equals(tipFol)) {
            this.formulaInterpreter.setVariable("DIASAFA", this.afastadoPeriodo.getValue());
        }

        this.formulaInterpreter.setVariable("MOTIVOAFA", this.motivoAfa.getValue().isEmpty() ? " " : this.motivoAfa.getValue());
        this.formulaInterpreter.setVariable("DIASTRA", diaTrab);
        // Leave codes from params position the context's FGTS, RAIS and CAGED tables.
        EntityPrimaryKey key;
        if (!TipoFolha.ehIncorporacao(this.tipFol)) {
            if (this.params.getCodAfastFGTS() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastFGTS()});
                this.ctx.getQuelTFPAfaF().seek(key);
            }

            if (this.params.getCodAfastRAIS() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastRAIS()});
                this.ctx.getQuelTFPAfaR().seek(key);
            }

            if (this.params.getCodAfastCAGED() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastCAGED()});
                this.ctx.getQuelTFPAfaC().seek(key);
            }
        }

        // Floored at zero.
        if (diaTrab.compareTo(BigDecimal.ZERO) < 0) {
            diaTrab = BigDecimal.ZERO;
        }

        return diaTrab;
    }

    private int calculaUltimoDia(Timestamp datRef, String tipFol, Timestamp datAdm, boolean calcResiduoAdm, boolean calcResiduo, boolean calcResiduoResc, boolean booAfastaOk) throws Exception {
        // Residual admission and rescission rules apply only in the month of admission or
        // dismissal.
        if (calcResiduoAdm && (TimeUtils.getMonth(datAdm) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(datAdm) != TimeUtils.getYear(datRef))) {
            calcResiduoAdm = false;
        }

        Timestamp dtDem = ContextoFolha.get().getDtDem();
        if (calcResiduoResc && (dtDem == null || TimeUtils.getMonth(dtDem) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(dtDem) != TimeUtils.getYear(datRef))) {
            calcResiduoResc = false;
        }

        // Minor apprentices paid by the hour use the calendar month; a rescission with dismissal
        // on the 31st uses 31.
        int ultimoDia = this.funcionario.ehMenorAprendiz() && this.funcionario.ehHorista() ? TimeUtils.getLastDayOfMonth(datRef) : this.buscaUltimoDia(calcResiduoAdm || calcResiduoResc || calcResiduo && booAfastaOk, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
        if ("R".equals(tipFol) && TimeUtils.getDay(TimeUtils.toTimestamp(this.params.getDataDemis())) == 31) {
            ultimoDia = 31;
        }

        return ultimoDia;
    }

    /**
     * Metodo para calcular as variaveis de medias dos colaboradores Intermitentes
     */
    private void calcularVariaveisIntermitenteRescisao(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, FormulaInterpreterFolha formulaInterpreter) throws Exception {
        NativeSql sqlFOL = null;
        NativeSql sqlFSU = null;

        ResultSet resFOL = null;
        ResultSet resFSU = null;

        BigDecimal mesesInterm = BigDecimal.ZERO;
        BigDecimal baseInterm = BigDecimal.ZERO;
        BigDecimal mesesIntermResc = BigDecimal.ZERO;
        BigDecimal baseIntermResc = BigDecimal.ZERO;

        try {
            sqlFSU = new NativeSql(jdbc);
            sqlFSU.appendSql("SELECT SUM(FSU.VLREVENTO) AS VLRTOTAL ");
            sqlFSU.appendSql("FROM TFPFSU FSU, TFPEVE EVE ");
            sqlFSU.appendSql("WHERE FSU.CODEMP = :CODEMP ");
            sqlFSU.appendSql("AND FSU.CODFUNC = :CODFUNC ");
            sqlFSU.appendSql("AND FSU.TIPEVENTO = 1 ");
            sqlFSU.appendSql("AND FSU.TIPFOLHA IN ('N', 'R') ");
            sqlFSU.appendSql("AND FSU.REFERENCIA = :REFERENCIA ");
            sqlFSU.appendSql("AND EVE.CODEVENTO = FSU.CODEVENTO ");
            sqlFSU.appendSql("AND EVE.BASELIQUIDO = 'S' ");
            sqlFSU.setNamedParameter("CODEMP", codEmp);
            sqlFSU.setNamedParameter("CODFUNC", codFunc);
            sqlFSU.setNamedParameter("REFERENCIA", referencia);
            resFSU = sqlFSU.executeQuery();
            // Base-liquid proceeds of this month; a positive sum counts this month and shortens
            // the window to 11 earlier months, otherwise 12.
            if (resFSU.next()) {
                baseIntermResc = BigDecimalUtil.getValueOrZero(resFSU.getBigDecimal("VLRTOTAL"));
            }

            Timestamp dataAux;
            if (baseIntermResc.compareTo(BigDecimal.ZERO) > 0) {
                mesesIntermResc = BigDecimal.ONE;
                dataAux = TimeUtils.dataAdd(referencia, -11, 2);
            } else {
                dataAux = TimeUtils.dataAdd(referencia, -12, 2);
            }

            sqlFOL = new NativeSql(jdbc);
            sqlFOL.appendSql("SELECT SUM(FOL.VLREVENTO) AS VLRTOTAL, COUNT(DISTINCT FOL.REFERENCIA) AS QTDMESES ");
            sqlFOL.appendSql("FROM TFPFOL FOL, TFPEVE EVE ");
            sqlFOL.appendSql("WHERE FOL.CODEMP = :CODEMP ");
            sqlFOL.appendSql("AND FOL.CODFUNC = :CODFUNC ");
            sqlFOL.appendSql("AND FOL.TIPEVENTO = 1 ");
            sqlFOL.appendSql("AND FOL.TIPFOLHA IN ('N', 'R') ");
            sqlFOL.appendSql("AND FOL.REFERENCIA >= :DATAAUX ");
            sqlFOL.appendSql("AND FOL.REFERENCIA < :REFERENCIA ");
            sqlFOL.appendSql("AND EVE.CODEVENTO = FOL.CODEVENTO ");
            sqlFOL.appendSql("AND EVE.BASELIQUIDO = 'S' ");
            sqlFOL.setNamedParameter("CODEMP", codEmp);
            sqlFOL.setNamedParameter("CODFUNC", codFunc);
            sqlFOL.setNamedParameter("DATAAUX", dataAux);
            sqlFOL.setNamedParameter("REFERENCIA", referencia);
            resFOL = sqlFOL.executeQuery();
            if (resFOL.next()) {
                mesesInterm = BigDecimalUtil.getValueOrZero(resFOL.getBigDecimal("QTDMESES"));
                baseInterm = BigDecimalUtil.getValueOrZero(resFOL.getBigDecimal("VLRTOTAL"));
            }

            // Months and bases add this month: 800 now and 4000 over 5 earlier months give 6 and
            // 4800.
            mesesInterm = mesesInterm.add(mesesIntermResc);
            baseInterm = baseInterm.add(baseIntermResc);
            formulaInterpreter.setVariable("MESESMEDIAINTERM", mesesInterm);
            formulaInterpreter.setVariable("BASEMEDIAINTERM", baseInterm);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(resFOL, sqlFOL);
            DBUtils.closeConnections(resFSU, sqlFSU);
        }

    }

    private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao, Timestamp dtAdm, int tipSal, BigDecimal horasSemana) throws Exception {
        // Counts every convocation regardless of calculated status.
        return this.calcularDiasTrabalhadosIntermitente(codEmp, codFunc, datRef, codConvocacao, "T", dtAdm, tipSal, horasSemana);
    }
	
	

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
			// Sums each convocation's days clipped to the month; with daily hours, the days to
			// work in the span are counted instead.
			while (rs.next()) {
				dtIniConv = rs.getTimestamp("DTINICIO");
				dtFimConv = rs.getTimestamp("DTFIM");
				usaDiaCargaHr = rs.getString("USADIACARGAHR") != null && rs.getString("USADIACARGAHR").equals("S");
				pontoJornada = "S".equals(rs.getString("PONTOJORNADA"));
				BigDecimal qtd = null;
				if (usaDiaCargaHr) {
					qtd = BigDecimal.valueOf(BibliotecaFolha.diasASeremTrabalhados(codEmp, codFunc, dtIniConv, dtFimConv, "S", "S"));
				} else {
					qtd = rs.getBigDecimal("DIASTRAB");
				}
				if (qtd != null) {
					dias = dias.add(qtd);
				}
			}	
			BigDecimal minutosTrabRef = ContextoFolha.get().getMinutosTrabRef();
			if (minutosTrabRef != null) {
				minutosTrabRef = FolhaTimeUtils.converterMinutosEmHorasBigDecimal(minutosTrabRef.intValue());
				horas = horas.add(minutosTrabRef);
			}
			boolean calcResiduoAdm = regraCalculo.calculaResiduoAdmissao();
			int ultimoDia = buscaUltimoDia(calcResiduoAdm, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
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
			// For category 111, HRSNORMAIS comes from timekeeping, over the convocation when it
			// uses timekeeping with daily hours, and those hours then replace the hour total.
			if (codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0) {
				if (BigDecimal.ZERO.compareTo(codConvocacao) != 0 && pontoJornada && usaDiaCargaHr) {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, dtIniConv, dtFimConv));
				} else {
					formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFunc, datRef, fimRef));
				}

				if(pontoJornada && usaDiaCargaHr) {
				horas = (BigDecimal) formulaInterpreter.getVariable("HRSNORMAIS");
				}

			}
			// Salary type 5 reports hours instead of days.
			if (usaDiaCargaHr) {
				if (tipSal == 5) {
					dias = horas;
				}
			} else {
				if (tipSal == 5 && horasSemana != null) {
					dias = getDiasTrabEmHoras(dias, horasSemana);
				}
			}
			// The context keeps hours, days and the daily-hours flag for later steps.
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
				// Minutes are summed in the database and converted to hours.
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

	private BigDecimal getDiasTrabEmHoras(BigDecimal diaTrab,BigDecimal horasSemana) throws Exception{
		double numSemanas = 0d;
		double vlrReal = 0d;
		int ultimoDiaMes = TimeUtils.getDay(this.ultimoDiaReferencia());
		try {
			// Hours per day are weekly hours times weeks per month over 30: 44 hours with 5 weeks
			// give about 7.33, so 30 days give 220.00. For bond 55 the weeks follow the month
			// length and the divisor is that length.
			numSemanas = regraCalculo.semanasPorMes().doubleValue();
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
			// Returns the start of the first matching leave with its time cleared, or the zero
			// time.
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
	

	private boolean atualizaVarDataAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		try {
			Timestamp datFinal = TimeUtils.getFinalPeriodo(TimeUtils.getMonthEnd(datRef), TimeUtils.TipoPeriodo.DIA);
			int intTotalDiasAfa = 0;
			VarInt diasAfastado = new VarInt();
			VarInt afastadoPeriodo = new VarInt();
			VarString motAfastamento = new VarString("M");
			// Checks in order: motive "M" sets DATAAFASTAMENTO; else "G" and "W" days set
			// DATALICGESTANTE; else "A", then "D", set DATAAFASTAMENTO; anything left unset gets
			// the zero time.
			if (BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datFinal, diasAfastado, afastadoPeriodo, motAfastamento, false)) {
				formulaInterpreter.setVariable("DATAAFASTAMENTO", pegaDataAfastamento(codEmp, codFunc, datFinal, "M"));
			} else {
				motAfastamento.setValue("G");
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

	private void trace(String trace) {
		if (this.trace) {
			// The thread name is printed so parallel batches can be told apart.
			System.out.println("[CallableCalculator][" + Thread.currentThread().getName() + "] " + trace);
		}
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

	private BigDecimal mesesDeDireitoDecimoTerceiro(int par13s, Timestamp datRef, Timestamp datAdm, String tipmes, String calcresiduoadm,
			String fevereiro30, String dectercprojetadez, VarInt mesesPerdidos) throws Exception {
		int mesinit = 1;
		int diainit;
		int fimmes = 0;
		int meses = 12;
		// Admission in the reference year starts the count at the admission month, or the next one
		// when fewer than 15 days remain: admission on the 20th of a 31-day month counts from the
		// next month.
		if (TimeUtils.getYear(datRef) == TimeUtils.getYear(datAdm)) {
			mesinit = TimeUtils.getMonth(datAdm);
			diainit = TimeUtils.getDay(datAdm);
			if ((mesinit == 2 && fevereiro30.equals("N")) || !"C".equals(tipmes) ||
					"S".equals(calcresiduoadm)) {
				fimmes = TimeUtils.getLastDayOfMonth(datAdm);
			} else {
				fimmes = 30;
			}
			if (fimmes - diainit + 1 < 15.0) {
				mesinit++;
			}

			// Projection counts to December, so a start in May gives 8; otherwise through the
			// reference month.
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
			BibliotecaFolha.verificaAfastamento13o(codEmp, codFunc, datRef, datAdm, ContextoFolha.get().getDtDem(), afastadoPeriodo, "MESDIR", false);
			// Months on leave, capped at 12 for mesesPerdidos, are subtracted, down to zero.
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

	public void releaseResources() {
		// Fields are nulled so the instance holds nothing after call(); the providers and
		// exception factory are released in separate try blocks, so one failing release does not
		// stop the others.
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
			this.folExcepFac = null;
		}
	}

    @Override
    public void notifyObserversQtd(int qtd){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().updateQtd(qtd);
        }
        ite = null;

        return;
    }

    @Override
    public void notifyObserversStage(int stage){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().updateStage(stage);
        }
        ite = null;

        return;
    }

    @Override
    public void resetObserversCount(){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().resetCounter();
        }
        ite = null;

        return;
    }

    public static void shutdownThreadPool(){
        // Stops the pool for all instances; later submissions are rejected by the executor.
        if(executor != null){
            executor.shutdownNow();
        }
    }

    private boolean admitidoNaReferencia() throws Exception{
        Timestamp dtAdm = this.funcionario.dataAdmissao();

        // True when admission falls in the reference month.
        return (TimeUtils.getMonthStart(dtAdm).compareTo(this.referencia) == 0);
    }

    private BigDecimal calcularSalarioComReducao(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, Timestamp inicio, Timestamp fim) throws Exception{
        BigDecimal salario = null;
        JsonArray historicoReducoes = new JsonArray();
        int diasComReducao = 0;
        int diasSemReducao = 0;

        try{
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Timestamp dtFim = TimeUtils.clearTime(fim);
            String opcaoCalculoSalario = this.params.getOpcaoCalculoSalario();
            boolean residuos = regraCalculo.calculaResiduoAdmissao() && admitidoNaReferencia(CODEMP, CODFUNC, REFERENCIA);

            int ultimoDia = buscaUltimoDia(residuos, TimeUtils.getMonth(this.referencia), TimeUtils.getYear(this.referencia));
            int diasMes = ultimoDia;
            BigDecimal salbaseTFPFUN = null, salbaseRedTFPFUN = null, salbaseCpuTFPFUN = null, perRedCpuTFPFUN = null;
            boolean usaSalRedHistorico = false;

            try{
                historicoReducoes = this.getHistoricoReducoesByReferencia(CODEMP, CODFUNC, inicio, dtFim);

                FuncionarioCalculo func = FolhaUtils.getFuncionario(CODEMP, CODFUNC);
                if(func != null){
                    JsonObject funData = new JsonObject();

                    funData.addProperty("SALBASE", (func.getSalBaseCPU() != null ? func.getSalBaseCPU().toString() : ""));
                    funData.addProperty("SALBASERED", (func.getSalBaseRed() != null ? func.getSalBaseRed().toString() : ""));
                    funData.addProperty("DTINICIO", (func.getDtInicioRed() != null ? sdf.format(func.getDtInicioRed()) : ""));
                    funData.addProperty("DTFIM", (func.getDtFimRed() != null ? sdf.format(func.getDtFimRed()) : ""));
                    funData.addProperty("SUSPCONTRATO", (func.getSuspContrato() != null ? func.getSuspContrato() : ""));

                    if(func.getDtInicioRed() != null){
                        historicoReducoes = this.compareAndAdd(historicoReducoes, funData);
                    }

                    salbaseTFPFUN = func.getSalBase() != null ? func.getSalBase() : BigDecimal.ZERO;
                    salbaseRedTFPFUN = func.getSalBaseRed() != null ? func.getSalBaseRed() : BigDecimal.ZERO;
                    salbaseCpuTFPFUN = func.getSalBaseCPU() != null ? func.getSalBaseCPU() : BigDecimal.ZERO;
                    perRedCpuTFPFUN = func.getPerRedCPU();

                    if(salbaseRedTFPFUN.compareTo(BigDecimal.ZERO) == 0){
                        usaSalRedHistorico = true;
                    }

                    if(salbaseTFPFUN.compareTo(salbaseRedTFPFUN) == 0){
                        salbaseTFPFUN = salbaseCpuTFPFUN;
                    }

                }

            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }

            if(historicoReducoes.size() == 0){
                return salario;
            }

            BigDecimal salarioComReducao = BigDecimal.ZERO;
            BigDecimal salarioSemReducao = BigDecimal.ZERO;
            int totalDiasReducaoReferencia = 0;

            if(TimeUtils.getDay(dtFim) != ultimoDia){
                // 5 = Calendar.DAY_OF_MONTH
                dtFim = new Timestamp(TimeUtils.set(dtFim.getTime(), ultimoDia, 5));
            }

            for(JsonElement element : historicoReducoes){
                JsonObject reducao = element.getAsJsonObject();
                Timestamp inicioReducao = JsonUtils.getTimestamp(reducao, "DTINICIO");
                Timestamp fimReducao = JsonUtils.getTimestamp(reducao, "DTFIM");
                BigDecimal salbaseRedTFPFCPU = JsonUtils.getBigDecimal(reducao, "SALBASERED") != null ? JsonUtils.getBigDecimal(reducao, "SALBASERED") : BigDecimal.ZERO;
                boolean booSuspensao = "S".equals(JsonUtils.getString(reducao, "SUSPCONTRATO"));

                if(inicioReducao.before(inicio) || TimeUtils.getDifference(inicioReducao, inicio) == 0){
                    inicioReducao = inicio;
                }

                if(fimReducao.after(dtFim) || TimeUtils.getDifference(fimReducao, dtFim) == 0){
                    fimReducao = dtFim;
                }

                if(!booSuspensao){
                    diasComReducao = TimeUtils.getDifference(inicioReducao, fimReducao);
                    diasComReducao = ++diasComReducao;
                    totalDiasReducaoReferencia += diasComReducao;

                    if(diasComReducao > diasMes){
                        diasComReducao = diasMes;
                    }

                    if(diasComReducao == diasMes){//Calcular o salário todo
                        salarioSemReducao = BigDecimal.ZERO;
                        salarioComReducao = salbaseRedTFPFUN;

                        if(usaSalRedHistorico && salbaseRedTFPFCPU != null){
                            salarioComReducao = salbaseRedTFPFCPU;
                        }

                        continue;
                    }else if(diasComReducao < diasMes){
                        salarioComReducao = salarioComReducao.add(salbaseRedTFPFCPU.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN).multiply(new BigDecimal(diasComReducao)));
                    }

                }

            }

            if((diasComReducao != diasMes) && (diasComReducao < diasMes)){
                diasSemReducao = diasMes - totalDiasReducaoReferencia;
                salarioSemReducao = salbaseTFPFUN.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN).multiply(new BigDecimal(diasSemReducao));
            }

            if(opcaoCalculoSalario.equals("0")){
                salario = salarioComReducao.add(salarioSemReducao);
            }else if(opcaoCalculoSalario.equals("1")){
                salario = salbaseTFPFUN;
            }else if(opcaoCalculoSalario.equals("2")){
                salario = salbaseTFPFUN.subtract(salbaseTFPFUN.divide(new BigDecimal(100)).multiply(perRedCpuTFPFUN));
            }

        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return salario;
    }

    private JsonArray compareAndAdd(JsonArray array, JsonObject object){
        JsonArray result = null;
        boolean addData = true;
        
        if(array == null && object == null){
            return result;
        }

        if(array != null && object == null){
            return array;
        }

        for(JsonElement element : array){
            JsonObject obj = (JsonObject)element;

            // addData turns false once any element in the array equals the object.
            addData = addData && !obj.equals(object);
        }

        if(array == null){
            array = new JsonArray();
        }

        if(addData){
            array.add(object);
        }

        result = array;

        return result;
    }

    private JsonArray getHistoricoReducoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception{
        JsonArray historico = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        
        try{
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM, SUSPCONTRATO FROM TFPFCPU");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
            sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
            sql.appendSql(" AND STATUS <> 'H'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
            sql.setNamedParameter("FIMREFERENCIA", fimReferencia);

            rs = sql.executeQuery();

            while(rs.next()){
                JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);
                historico.add(reducao);
            }
        }catch(Exception e){
            // Query errors are printed and passed on to the caller.
            e.printStackTrace();
            throw e;
        }finally{
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if(rs != null){
                rs.close();
                rs = null;
            }
        }

        return historico;
    }

    private int calculaDiasAjudaCompensatoria(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp inicio, Timestamp fim) throws Exception{
        int diasSusp = 0;
        JsonArray historicoSuspensoes = new JsonArray();
        NativeSql sqlFun = null;
        ResultSet rsFun = null;
        Timestamp inicioSuspTFPFUN = null;
        Timestamp fimSuspTFPFUN = null;

        TimeUtils.DataDecoder decoder = TimeUtils.buildDataDecoder(referencia);
        int ano = decoder.getAno();
        int mes = decoder.getMes();

        VarInt diasAfa = new VarInt();
        VarInt afastadoPer = new VarInt();
        VarString motAfa = new VarString("");
        boolean booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, referencia, diasAfa, afastadoPer, motAfa, true);

        // Residual days apply with admission in the month, or with leave when the rule says so.
        boolean residuos = (regraCalculo.calculaResiduoAdmissao() && admitidoNaReferencia()) 
            || (regraCalculo.calculaResiduoAfastamento() && booAfastaOk);

        int ultimoDia = buscaUltimoDia(residuos, mes, ano);
        Timestamp dtFim = TimeUtils.encodeDate(ano, mes, ultimoDia);

        try{
            int diasMes = ultimoDia;

            sqlFun = new NativeSql(this.jdbc);
            sqlFun.appendSql(" SELECT DTINICIORED, DTFIMRED FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sqlFun.appendSql(" AND AJUDACOMP = 'S'");
            sqlFun.appendSql(" AND DTINICIORED <= :FIMREFERENCIA");
            sqlFun.appendSql(" AND DTFIMRED >= :INICIOREFERENCIA");

            sqlFun.setNamedParameter("CODEMP", codEmp);
            sqlFun.setNamedParameter("CODFUNC", codFunc);
            sqlFun.setNamedParameter("FIMREFERENCIA", fim);
            sqlFun.setNamedParameter("INICIOREFERENCIA", inicio);

            rsFun = sqlFun.executeQuery();

            if(rsFun.next()){
                inicioSuspTFPFUN = rsFun.getTimestamp("DTINICIORED");
                fimSuspTFPFUN = rsFun.getTimestamp("DTFIMRED");

                // Days count both ends, clipped to the reference: aid from the 10th to the 20th
                // gives 11.
                diasSusp = TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSuspTFPFUN.before(inicio) ? inicio : inicioSuspTFPFUN, -1), fimSuspTFPFUN.after(dtFim) ? dtFim : fimSuspTFPFUN);
            }

            historicoSuspensoes = this.getHistoricoSuspensoesByReferencia(codEmp, codFunc, inicio, dtFim);

            if(historicoSuspensoes.size() == 0 && diasSusp == 0){
                return diasSusp;
            }

            for(JsonElement registro : historicoSuspensoes){
                JsonObject registroObj = registro.getAsJsonObject();
                Timestamp inicioSusp = JsonUtils.getTimestamp(registroObj, "DTINICIO");
                Timestamp fimSusp = JsonUtils.getTimestamp(registroObj, "DTFIM");

                // History rows matching the employee record's own period are skipped so it is not
                // counted twice; the total is capped at the month's days.
                if(inicioSusp.equals(inicioSuspTFPFUN) && fimSusp.equals(fimSuspTFPFUN)){
                    continue;
                }

                if(inicioSusp.before(inicio)){
                    inicioSusp = inicio;
                }

                if(fimSusp.after(dtFim)){
                    fimSusp = dtFim;
                }

                diasSusp += TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSusp, -1), fimSusp);
            }

            if(diasSusp > diasMes){
                diasSusp = diasMes;
            }

        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            if(rsFun != null){
                rsFun.close();
                rsFun = null;
            }

            if(sqlFun != null){
                NativeSql.releaseResources(sqlFun);
                sqlFun = null;
            }
        }      

        return diasSusp;
    }

    private JsonArray getHistoricoSuspensoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception{
        JsonArray historico = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        
        try{
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM FROM TFPFCPU");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
            sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
            sql.appendSql(" AND AJUDACOMP = 'S'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
            sql.setNamedParameter("FIMREFERENCIA", fimReferencia);

            rs = sql.executeQuery();

            while(rs.next()){
                JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);
                historico.add(reducao);
            }
        }catch(Exception e){
            // Errors are printed and an empty or partial list is returned.
            e.printStackTrace();
        }finally{
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if(rs != null){
                rs.close();
                rs = null;
            }
        }

        return historico;
    }

	private JsonObject getDadosEstabilidade(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataDesligamento, Integer codHistoricoEstabilidade) throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		String nulo = null;
		try {
			// Calcula data final de estabilidade
			sql = new NativeSql(jdbc);
			// Stability ends come from occurrences whose history indemnifies stability, extended
			// by its months, and from the latest occurrence of the parameter history covering
			// dismissal; the latest end is read first.
			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE,\n");

			sql.appendSql("CASE WHEN OCO.DTFINALOCOR IS NULL THEN :DATINIESTAB ELSE\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(CASE WHEN (OCO.DTFINALOCOR > :DATINIESTAB) AND (nullvalue(HIS.QTDMESESESTAB, 0) > 0)\n");
			sql.appendSql(" THEN :DATINIESTAB ELSE OCO.DTFINALOCOR END,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) END AS DATA_FIMESTAB,\n");

			sql.appendSql(" nullvalue(HIS.QTDMESESESTAB, 0) AS QTDMESESESTAB\n");
			sql.appendSql("FROM TFPOCO OCO, TFPHIS HIS\n");
			sql.appendSql("WHERE OCO.CODEMP=:CODEMP\n");
			sql.appendSql("AND OCO.CODFUNC = :CODFUNC\n");
			sql.appendSql("AND ((OCO.DTFINALOCOR IS NULL) OR\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(OCO.DTFINALOCOR,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) > :DATINIESTAB)\n");
			sql.appendSql("AND HIS.CODHISTOCOR = OCO.CODHISTOCOR\n");
			sql.appendSql("AND HIS.INDENIZAESTAB = 'S'\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE, OCO.DTFINALOCOR AS DATA_FIMESTAB,\n");
			sql.appendSql("0 AS QTDMESESESTAB\n");
			sql.appendSql("FROM TFPOCO OCO\n");
			sql.appendSql("WHERE OCO.CODHISTOCOR=:CODHISTOCOR\n");
			sql.appendSql("AND OCO.CODEMP=:CODEMP\n");
			sql.appendSql("AND OCO.CODFUNC=:CODFUNC\n");
			sql.appendSql("AND OCO.DTINICOCOR = (SELECT MAX(O1.DTINICOCOR)\n");
			sql.appendSql(" FROM TFPOCO O1\n");
			sql.appendSql(" WHERE O1.CODHISTOCOR=OCO.CODHISTOCOR\n");
			sql.appendSql(" AND O1.CODEMP=OCO.CODEMP\n");
			sql.appendSql(" AND O1.CODFUNC=OCO.CODFUNC\n");
			sql.appendSql(" AND O1.DTINICOCOR<=:DATINIESTAB AND O1.DTFINALOCOR>=:DATINIESTAB)\n");
			sql.appendSql(" ORDER BY DATA_FIMESTAB DESC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINIESTAB", dataDesligamento);
			sql.setNamedParameter("CODHISTOCOR", codHistoricoEstabilidade);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();
			if (rs.next()) {
				Timestamp fimEstabilidade = rs.getTimestamp("DATA_FIMESTAB");
				result.addProperty("fimEstabilidade", fimEstabilidade != null ? sdf.format(fimEstabilidade) : nulo);
				int ultimoDiaMes = 0;
				int diasEstabilidade = 0;
				int diasEstabMesRescisao = 0;
				// Verifica se o fim da estabilidade é futuro
				if (fimEstabilidade != null && fimEstabilidade.after(dataDesligamento)) {
					/***
					 * Entende-se como mês de estabilidade todo mes que a data de desligamento seja
					 * anterior à fim da estabilidade, sendo assim, mes trabalhados (enquanto
					 * empregado) que forem > 14 dias sera integral, < 15dias nao sera mes devido.
					 ***/
					// Calcula quantidade de meses de estabilidade
					int mesesEstabilidade = FolhaDateUtils.getDifferenceInMonths(dataDesligamento, fimEstabilidade) - 2;
					// Months between dismissal and end minus two, not below zero; stability days
					// in the end month reaching 15 add a month.
					if (mesesEstabilidade < 0)
						mesesEstabilidade = 0;
					// Calcula quantidade de dias de estabilidade
					if (TimeUtils.getMonthStart(dataDesligamento).before(TimeUtils.getMonthStart(fimEstabilidade))) {
						diasEstabilidade = TimeUtils.getDay(fimEstabilidade);
						ultimoDiaMes = buscaUltimoDia(true, TimeUtils.getMonth(fimEstabilidade), TimeUtils.getYear(fimEstabilidade));
						if (diasEstabilidade > ultimoDiaMes) {
							diasEstabilidade = 0;
							mesesEstabilidade++;
						}
					} else {
						ultimoDiaMes = TimeUtils.getDay(fimEstabilidade);
					}
					if (diasEstabilidade >= 15) {
						mesesEstabilidade++;
					}
					// Calcula meses / dias de estabilidade dentro do mês da rescisão
					int diaDesligamento = TimeUtils.getDay(dataDesligamento);
					// Remaining days of the month used for the count; a dismissal before the 15th
					// that reaches 15 with them adds a month of right.
					diasEstabMesRescisao = ultimoDiaMes - diaDesligamento;
					int mesesDirEstabilidade = mesesEstabilidade;
					if (diaDesligamento < 15) {
						if (diaDesligamento + diasEstabMesRescisao >= 15) {
							mesesDirEstabilidade++;
						}
					}
					diasEstabilidade += diasEstabMesRescisao;
					result.addProperty("diasEstabilidade", diasEstabilidade);
					result.addProperty("mesesEstabilidade", mesesEstabilidade);
					result.addProperty("mesesDirEstabilidade", mesesDirEstabilidade);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	private BigDecimal getDiasFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, Timestamp datAdm, Timestamp datIniFerias, Timestamp datFimFerCol, BigDecimal numDiasFer, BigDecimal faltPer, boolean ferCol, boolean mantemPerAqui, String tempoParcial) throws Exception {
		// Days of right: expired vacation counts as one full period, otherwise proportional months
		// times days over 12, minus days already enjoyed, so 6 months with 30 days give 15, less 5
		// enjoyed gives 10. Collective vacation with absences applies the absence scale.
		BigDecimal result = BigDecimal.ZERO;
		BigDecimal diasFeriasDireito = BigDecimal.ZERO;
		BigDecimal qtdAnos = BigDecimal.valueOf(BibliotecaFolha.calculaQtdAnos(datAdm, datIniFerias));
		BigDecimal diasFer = FolhaUtils.getDiasFerias(codEmp, codFunc);
		BigDecimal ferPro = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RP", false));
		BigDecimal ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.dataAddDay(datIniFerias, -1), false);
		BigDecimal diasFeriasGozadas = BigDecimal.valueOf(BibliotecaFolha.ferProGoz(codEmp, codFunc, TimeUtils.dataAddDay(datIniFerias, -1)));
		boolean booFerVencMenosUmAno = qtdAnos.compareTo(BigDecimal.ZERO) == 0 && ferVen.compareTo(BigDecimal.ZERO) > 0;

		if (booFerVencMenosUmAno) {
			ferVen = BigDecimal.ZERO;
			if (ferCol && numDiasFer == null) {
				int val = TimeUtils.getDifference(iniFerias, TimeUtils.toTimestamp(params.getPerPrevFim())) + 1;
				numDiasFer = BigDecimal.valueOf(val);
			}
			diasFeriasDireito = numDiasFer.add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)));
		}
		if (ferVen.compareTo(BigDecimal.ZERO) > 0) {
			ferPro = BigDecimal.ZERO;
			ferVen = BigDecimal.ONE;
		}
		if (!booFerVencMenosUmAno) {
			if (ferCol) {
				diasFeriasDireito = ((ferVen.multiply(diasFer)).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas)));
				if (diasFeriasDireito.compareTo(diasFer) > 0) {
					diasFer = diasFeriasDireito;
				}	
			} else {
				diasFeriasDireito = ((ferVen.multiply(diasFer)).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas)));
			}
		}
		if (diasFeriasDireito.compareTo(BigDecimal.ZERO) < 0) {
			diasFeriasDireito = BigDecimal.ZERO;
		}
		if (ferCol) {
			if (faltPer != null && faltPer.compareTo(BigDecimal.ZERO) > 0) {
				diasFeriasDireito = BigDecimal.valueOf(BibliotecaFolha.fDiasFer(diasFeriasDireito.intValue(), diasFer.intValue(), faltPer.intValue()));
				diasFeriasDireito = diasFeriasDireito.subtract(diasFeriasGozadas);
			}
		}
		result = diasFeriasDireito;
		return result;
	}
	
	private boolean hasConvocacoesCalculadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao) throws Exception {
	    // Counts convocations in the month without an 'N' payroll; zero means all calculated,
	    // exposed as FOLHAINTERMITENTECALC. Convocation 0 covers all.
	    NativeSql sql = null;
        ResultSet res = null;
        boolean convocacoesCalculadas = false;
        try {
            sql = new NativeSql(jdbc);
            final Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
            sql.appendSql(" SELECT COUNT(1) QTD_REF_SEM_CALC ");
            sql.appendSql(" FROM TFPFCTI ");
            sql.appendSql(" 	WHERE CODEMP = :CODEMP ");
            sql.appendSql(" 	AND CODFUNC = :CODFUNC ");
            sql.appendSql(" 	AND DTINICIO <= :DATFIM ");
            sql.appendSql(" 	AND DTFIM >= :DATINI ");
            sql.appendSql(" 	AND (CODCONV = :CODCONV OR :CODCONV=0) ");
            sql.appendSql(" AND NOT EXISTS ");
            sql.appendSql("		(SELECT 1 FROM TFPBSU ");
            sql.appendSql("			WHERE CODEMP = :CODEMP ");
            sql.appendSql("			AND CODFUNC = :CODFUNC ");
            sql.appendSql(" 		AND TIPFOLHA = 'N' ");
            sql.appendSql(" 		AND CODCONV = TFPFCTI.CODCONV ");
            sql.appendSql(" 		AND REFERENCIA = :DTREFERENCIA) ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINI", datRef);
            sql.setNamedParameter("DTREFERENCIA", datRef);
            sql.setNamedParameter("DATFIM", fimRef);
            sql.setNamedParameter("CODCONV", codConvocacao);
            res = sql.executeQuery();
            if (res.next()) {
            	 convocacoesCalculadas = BigDecimal.ZERO.compareTo(res.getBigDecimal("QTD_REF_SEM_CALC")) == 0;
            }
            formulaInterpreter.setVariable("FOLHAINTERMITENTECALC", convocacoesCalculadas ? "S" : "N");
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
        return convocacoesCalculadas;
	}

	public void setListaEventosAntigos(HashMap<String, EventoFolhaComplementar> listaEventosAntigos) {
		// Clears this instance's current map, then adopts the given one, so a nested calculator
		// works on the caller's map.
		this.listaEventosAntigos.clear();
		this.listaEventosAntigos = listaEventosAntigos;
	}
	
	private boolean admitidoNaReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		boolean admitidoRef = false;
		try {
			FuncionarioCalculo func = FolhaUtils.getFuncionario(codEmp, codFunc);
			if (func == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01444", new Exception("Funcionário não possui data de admissão"));
			}
			Timestamp dtadm = func.getDtADM();
			admitidoRef = (dtadm.after(ref) && dtadm.before(TimeUtils.dataAddDay(TimeUtils.getMonthEnd(ref), 1)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return admitidoRef;
	}
	
	private boolean temPercentualDeReajusteDosEvtsRecisao() {
		// A percentage in params enables the rescission-event adjustment.
		return params.getPercRjsEvtsComp() != null;
	}
	
	private void aplicaPercentualNosEvtsRecisaoNaMesmaRefERecompoeBase(Payroll folha) throws Exception {
		List<PayrollItem> eventos = CalculoHelper.findEventosFolhaRescisaoNaReferencia(codEmp, codFunc, folha.getRefRescisao());
		for (PayrollItem evt : eventos) {
			// Each rescission event's signed value times the percentage over 100 becomes its
			// value: a discount of 200 at 10 gives -20.
			BigDecimal vlrAcum = (evt.getTipoEve() == -1) ? evt.getValEve().multiply(BigDecimal.valueOf(-1)) : evt.getValEve();
			vlrAcum = vlrAcum.multiply(params.getPercRjsEvtsComp().divide(BigDecimal.valueOf(100L)));
			evt.setValEve(vlrAcum);
			folha.addEvento(evt);
			ctx.acumulaNasBasesDoEvento(evt.getCodEve().intValue(), vlrAcum, ("N".equals(evt.getBaseLiquido()) ? false : true), evt.getIncSobreMedias());
		}
	}
}
