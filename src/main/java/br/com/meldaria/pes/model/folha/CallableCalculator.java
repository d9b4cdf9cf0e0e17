package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kept only for existing callers; the class is marked deprecated.
 */
@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {
    

    private static boolean benchmarks = true;

    /**
     * Holds a single calculated event with its type and value; grouped in lisCalculados, which is
     * a TreeMap, so keys are iterated in ascending integer order.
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

    private static final String LICENCAGESTANTE = "G";
    private static final String LICENCAGESTANTECIDADA = "W";
    private static final String ACIDENTETRABALHO = "A";
    private static final String DOENCA = "D";
    private static final String SERVMILITAR = "M";
    private static final String FOLAUTONOMO = "T";
    private static final String FOLINTERMITENTE_STRING = "I";

    /**
     * Threads are named with an increasing counter shared across the factory, e.g.
     * CallableCalculatorThread-0, -1, -2, so they can be told apart in thread dumps and logs.
     */
    public static class CallableCalculatorThreadFactory implements ThreadFactory {
        private AtomicInteger threadNum = new AtomicInteger(0);

        public Thread newThread(Runnable r) {
            return new Thread(r, "CallableCalculatorThread-" + threadNum.getAndIncrement());
        }
    }

    private static final ThreadFactory tFactory = new CallableCalculatorThreadFactory();
    /**
     * One pool of 10 threads is shared by every instance; at most 10 calculators run at once and
     * the rest queue. The pool is static and never shut down here.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(10, tFactory);
    private boolean trace = false;
    private int intFerVencObito = 0;

    private int folSem = 0;
    private int folQuinzena = 0;
    private int gloTipoEventoPSaude;
    private int gloDiaApuracaoPonto = 1;
    private int gloDiasUteisTrab = 0;

    private int lote;
    private int diasAbono;
    private int diasFer;

    private boolean gloFolhaComplementar;
    private boolean booINSSMesAMes;
    private boolean booRescisaoObito;
    private boolean booLancarEventosFixos = true;
    private boolean booLancarFolhaSuplementar = false;
    private boolean booLancarMovimentoProducao = false;
    private boolean booLancarMovimentoMensal = true;
    private boolean booLancarMovimento13os = false;
    private boolean booCalcularArredondamento = true;
    private boolean booNaoCalcularfuncionariosdeferias = false;
    private boolean booCalcularAdiantamento = false;
    private boolean booNaoCalculaAfastados = false;
    private boolean booQuinzena = false;
    private boolean booOrgPub = false;
    private boolean booLicRemOk;
    private boolean booFeriasOk;
    private boolean booComplementar;
    private boolean geraLog;
    private boolean logIncorpora;
    private boolean feriasCol;
    private boolean recalculo;
    private boolean folhaPassadaFechada;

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
    private BigDecimal injectedSalbas;

    private String tipFolCalc;
    private String gloDissidio = "N";
    private String strEveSuple;
    private String strEveFixo;
    private String strEveMovimento;
    private String tipFol;
    private String tipFolReal;
    private String nomeUsu;
    private String abonoIni;
    private String ad13Ferias;
    private String parcela13;
    private String indaut;
    private String compensaSabado;
    private String semanaIntResc;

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
    private NativeSql queUltimoPeriodo = null;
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
     * Epoch zero is kept as a sentinel Timestamp rather than null.
     */
    private Timestamp dataZero = new Timestamp(0L);
    private Timestamp datFimDiasUteis = null;
    private Timestamp datIniDiasUteis = null;
    private Timestamp datIniMov;
    private Timestamp datFimMov;
    private Timestamp datRef;
    private Timestamp datPagto;
    private Timestamp datRefOrig;
    private Timestamp iniFerias;

    private VarString motivoAfa = new VarString(" ");
    private VarInt diaFerRef = new VarInt();
    private VarInt diaLicRemRef = new VarInt();
    private VarInt diasLicencaRemunerada = new VarInt();
    private VarInt diasUteisTrab = new VarInt();
    private VarInt diasNaoUteisTrab = new VarInt();
    private VarInt diasAfastado = new VarInt();
    private VarInt afastadoPeriodo = new VarInt();

    private boolean reajusteCCT = false;
    private boolean booFolhaIncorporacao = false;

    private Map<String, BigDecimal> lisNivGrat = new HashMap<String, BigDecimal>();
    private HashMap<String, PayrollItem> lisDigitados = new HashMap<String, PayrollItem>();
    private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<String, EventoFolhaComplementar>(30);
    private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap<Integer, List<EventoCalculado>>();
    private ArrayList<Payroll> payrolls;
    private ArrayList<FolhaExceptionData> erros;
    private ArrayList<StatusObserver> observers;
    private JdbcWrapper jdbc = null;
    private TimeUtils.DataDecoder datRefDD;
    private FormulaInterpreterFolha formulaInterpreter;
    private FolhaExceptionFactory folExcepFac;
    private PayrollCalcParams params;
    /**
     * SimpleDateFormat is not thread-safe; this instance belongs to one calculator and must not be
     * shared across the pool threads.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private HashMap<String, Object> variaveisList = new HashMap<String, Object>();

    private BigDecimal provComplementar = BigDecimal.ZERO;
    private BigDecimal descComplementar = BigDecimal.ZERO;


    private boolean mensalAutonomo = false;
    private boolean mensalIntermitente = false;

    /**
     * The batch number is stored as given. tipFol must be non-null, since it is compared with
     * equals right away.
     */
    public CallableCalculator(ArrayList<Payroll> payrolls, PayrollCalcParams params, int lote) throws Exception {

        this.tipFol = params.getTipFol();
        this.tipFolReal = tipFol;

        // The original folha type stays in tipFolReal; "1" and "2" are both treated as "F" from
        // here on, so later checks on tipFol can't tell them apart.
        if (this.tipFol.equals("1") || this.tipFol.equals("2")) {
            this.tipFol = "F";

        }

        // "T" and "I" are folded into "N" for the calculation flow; code that needs to tell those
        // folhas apart must read tipFolReal, not tipFol.
        if (this.tipFol.equals("T") || this.tipFol.equals("I")) {
            this.tipFol = "N";
        }

        this.datIniMov = params.getDatIniMov();
        this.datFimMov = params.getDatFimMov();
        this.datPagto = params.getDatPagto();

        // Fails fast on a null or empty list, since codEmp below is read from the first payroll
        // and every later step assumes at least one folha.
        if (payrolls == null || payrolls.size() == 0)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00088",
                    new IllegalArgumentException(
                            "Não é possível iniciar um CallableCalculator sem folhas. Array de folhas vazio ou nulo"));

        // The company code comes from the first payroll only; the batch is assumed to share one
        // codEmp.
        this.codEmp = payrolls.get(0).getCodEmp();

        this.payrolls = payrolls;

        this.datRef = params.getDatRef();
        this.datRefOrig = params.getDatRefOrig();


        // diasAbono and diasFer stay 0 when the params give no value; iniFerias stays null.
        if (params.getDiasAbono() != null)
            this.diasAbono = params.getDiasAbono().intValue();
        // Boolean params are stored as "S"/"N" flags, matching the string style of the other
        // options.
        this.abonoIni = params.isAbonoIni() ? "S" : "N";
        this.ad13Ferias = params.isAdianta13() ? "S" : "N";

        if (params.getDiasFerias() != null)
            this.diasFer = params.getDiasFerias().intValue();
        if (params.getIniFerias() != null)
            this.iniFerias = params.getIniFerias();

        this.lote = lote;
        this.codUsu = params.getCodUsu();
        this.nomeUsu = params.getNomeUsu();
        // Errors are collected per calculator instead of being thrown, with room for 20 before the
        // list grows.
        this.erros = new ArrayList<FolhaExceptionData>(20);
        this.observers = new ArrayList<StatusObserver>();
        this.geraLog = params.getGeraLog();
        this.logIncorpora = params.isLogIncorpora();
        this.trace = params.isLogCompleto();
        this.recalculo = params.isRecalc();
        this.folExcepFac = new FolhaExceptionFactory();
        this.params = params;

        // Defaults: parcela13 becomes "0", compensaSabado and semanaIntResc become "N" when
        // absent, so later code can compare strings without null checks.
        if (params.getParcelas() != null) {
            this.parcela13 = params.getParcelas();
        } else {
            this.parcela13 = "0";
        }

        if (params.getCompensaSabado() != null) {
            this.compensaSabado = params.getCompensaSabado();
        } else {
            this.compensaSabado = "N";
        }

        if (params.getSemanaIntResc() != null) {
            this.semanaIntResc = params.getSemanaIntResc();
        } else {
            this.semanaIntResc = "N";
        }

        this.indaut = params.getIndaut();

        this.feriasCol = params.isFeriasCol();
        this.injectedSalbas = params.getInjectedSalbas();
        // The rescission reference is converted through TimeUtils.buildTimestamp; what a null
        // refRescisao yields depends on that helper.
        this.gloDataRefRescisao = TimeUtils.buildTimestamp(params.getRefRescisao());
    }

}
