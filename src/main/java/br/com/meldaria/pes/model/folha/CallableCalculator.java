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
import java.math.MathContext;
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
import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.f1.core.PayrollLogEntry;
import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.f1.exceptions.FalhaRecuperarAcumuladosException;
import br.com.meldaria.f1.exceptions.LockedBaseException;
import br.com.meldaria.f1.exceptions.RegrasCalculoMediasNaoEncontradasException;
import br.com.meldaria.f1.exceptions.TabelaDeFeriasVaziaException;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.EventosPorGrupo;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.exceptions.ComplementarSemParametrosException;
import br.com.meldaria.pes.model.folha.exceptions.FuncionarioDeFeriasException;
import br.com.meldaria.pes.model.folha.exceptions.RecalculoFeriasComCalculoNormalRescisaoException;
import br.com.meldaria.pes.model.folha.exceptions.TabelaDeFormulasVaziaException;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.sql.SQLException;
import java.util.Calendar;
import br.com.meldaria.pes.model.helpers.FeriasHelper;
import java.util.Date;
import java.util.StringTokenizer;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.jape.sql.MacroTranslator;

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
    private static final int MAX_THREADS = 10;

    @Override
    public PayrollResult call() throws Exception {
        ContextoFolha ctx = new ContextoFolha();
        ctx.makeCurrent();
        HashMap<String, Boolean> calculados = this.params.getCalculados();
        try {
            Integer intEveLiquido = 0;
            Integer intEveBruto = 0;
            // When the net and gross event codes cannot be read, both stay zero. The movement
            // filter then compares against event code 0.
            try {
                intEveLiquido = (Integer) FolhaUtils.getParameterByKey("FPCODEVELIQS");
                intEveBruto = (Integer) FolhaUtils.getParameterByKey("FPCODEVEBRUS");
            } catch (Exception e1) {}
            formulaInterpreter = ctx.getFormulaInterpreterFolha(trace);
            ctx.setTipFol(tipFol);
            ctx.setTipFolReal(tipFolReal);
            if (tipFolReal.equals("I")) {
                ctx.setIntermitente(true);
            }
            ctx.setCodEmpFolha(codEmp.intValue());
            // The recalculation flag is also forced when the batch map marks this company:employee
            // as already calculated. The key is built from the first payroll in the list. A key
            // that is missing would make booleanValue() throw.
            ctx.setRecalc(this.params.isRecalc()
                    || calculados != null && calculados.get(codEmp + ":" + payrolls.get(0).getCodFunc()).booleanValue());
            ctx.setCalcComplementar(this.params.isCalculoComplementar());
            ctx.setPercCnv(this.params.getPercCnv());
            ctx.setTipoArrd(this.params.getTipoArrd());
            ctx.setFatorArrd(this.params.getFatorArrd());
            folExcepFac.setGenericCalcInfo(codEmp, tipFol, datRef);
            boolean booFolhaComplementar = tipFol.equals("O");
            boolean booFolhaRescisaoComplementar = tipFol.equals("C");
            booFolhaIncorporacao = tipFol.equals("X");
            boolean booFolhaDecimoTerceiro = tipFol.equals("D");
            boolean booFolhaRescisao = tipFol.equals("R");
            boolean booFolhaFerias = tipFol.equals("F");
            boolean booFolhaMensal = tipFol.equals("N");
            boolean booFolhaAdiantamento = tipFol.equals("A");
            boolean booFolhaPLR = tipFol.equals("U");
            boolean booFolhaSemanal = tipFol.equals("S");
            // In a recalculation, formulas are read from history so the rerun uses the formulas
            // that were in force, except in complementary runs.
            if (recalculo && !ctx.isCalcComplementar()) {
                ctx.utilizaHistoricoFormulas();
            }
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = ctx.getSession();
                jdbc = ctx.getJdbc();
                JdbcWrapperFolha.openSession(jdbc);
                gloFolhaComplementar = booComplementar;
                codEmpCalc = codEmp;
                datRefCalc = datRef;
                ctx.setGloDataRef(datRef);
                // The previous reference is one month before datRef. The 0, -1, 0 arguments shift
                // only the month.
                datRefAnt = BibliotecaFolha.somaData(datRefCalc, 0, -1, 0);
                datRefPSaude = datRef;
                datIniMovCalc = datIniMov;
                datFimMovCalc = datFimMov;
                datPagtoCalc = datPagto;
                datRefDD = TimeUtils.buildDataDecoder(datRef);
                ultDiaDatRef = TimeUtils.getMonthEnd(datRef);
                tipFolCalc = tipFol;
                queFormulasNewMed = new NativeSql(ctx.getJdbc());
                queFormulasNewMed.appendSql("SELECT COUNT(*) FROM TFPNEWFORM");
                rsQueFormulasNewMed = queFormulasNewMed.executeQuery();
                // An empty formula table aborts the whole batch before any employee is processed.
                if (rsQueFormulasNewMed.next() && rsQueFormulasNewMed.getInt(1) == 0) {
                    erros.add(folExcepFac.genErroGen(23));
                    throw (TabelaDeFormulasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00731",
                            new TabelaDeFormulasVaziaException());
                }
                queMovimento = BibliotecaFolha.buildSQL("sql/queMovimento.sql");
                quePerAquis = new NativeSql(ctx.getJdbc());
                quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER,\n");
                quePerAquis.appendSql("ABONOPEC, NUMDIASFER, ABONOINICIO, ADIANTA13SAL,\n");
                quePerAquis.appendSql("NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA\n");
                quePerAquis.appendSql("FROM TFPFER\n");
                quePerAquis.appendSql("WHERE CODEMP=:CODEMP\n");
                quePerAquis.appendSql("AND CODFUNC=:CODFUNC\n");
                // Chooses the acquisition period. A first calculation takes the oldest period not
                // yet used and with no departure date. A recalculation that covers 30 days,
                // vacation plus cash allowance, takes the latest used period. Any other
                // recalculation matches on the exact departure date, which must then be bound.
                if (!this.params.isRecalc()) {
                    quePerAquis.appendSql("AND DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N'");
                    quePerAquis.appendSql("\nAND DTSAIDA IS NULL ) AND DTSAIDA IS NULL");
                } else if (diasFer + diasAbono == 30) {
                    quePerAquis.appendSql("AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S'");
                    quePerAquis.appendSql("\nAND DTSAIDA IS NOT NULL ) AND DTSAIDA IS NOT NULL");
                } else {
                    quePerAquis.appendSql("\nAND DTSAIDA = :DTSAIDA ");
                }
                quePerAquis.appendSql("\nORDER BY SEQUENCIA");
                quePerAquis.setReuseStatements(true);
                verificaOcorFer = new NativeSql(ctx.getJdbc());
                verificaOcorFer.appendSql("SELECT NUOCOR FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
                verificaOcorFer.appendSql(" AND DTINICOCOR > :DTFIMPERAQUIS AND HIS.AFASTAMENTO = 'F'");
                verificaOcorFer.setReuseStatements(true);
                queEventosDigitados = BibliotecaFolha.buildSQL("sql/queEventosDigitados.sql");
                queEventosDigitados.setReuseStatements(true);
                queEventosComplementar = BibliotecaFolha.buildSQL("sql/queEventosComplementar.sql");
                queEventosComplementar.setReuseStatements(true);
                queLicRemProxRef = new NativeSql(ctx.getJdbc());
                queLicRemProxRef.setReuseStatements(true);
                // The same query is kept in two dialects because subtracting a date cast differs
                // between Oracle (DATE) and SQL Server (DATETIME). DIAS is the number of
                // paid-leave days that run past the end of the month.
                if (ctx.getJdbc().isOracle()) {
                    queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATE), 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) AND (DTFINALOCOR > :FIMREF) )");
                } else {
                    queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATETIME), 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) AND (DTFINALOCOR > :FIMREF) )");
                }
                queLicRemProxRef.setNamedParameter("CODEMP", codEmp);
                queLicRemProxRef.setNamedParameter("INIREF", datRef);
                queLicRemProxRef.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(datRef));
                quePeriodoAberto = BibliotecaFolha.buildSQL("sql/quePeriodoAberto.sql");
                quePeriodoAberto.setReuseStatements(true);
                quePeriodoAberto.setNamedParameter("CODEMP", codEmpCalc);
                queUltimoPeriodo = BibliotecaFolha.buildSQL("sql/queUltimoPeriodo.sql");
                queUltimoPeriodo.setReuseStatements(true);
                queUltimoPeriodo.setNamedParameter("CODEMP", codEmpCalc);
                queFuncionario = null;
                try {
                    queFuncionario = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
                    queFuncionario.setReuseStatements(true);
                    queFuncionario.setNamedParameter("CODEMP", codEmp);
                    queFuncionario.setNamedParameter("REFERENCIA", datRef);
                    queFuncionario.setNamedParameter("TIPFOLHA", tipFolReal);
                    queFuncionario.setNamedParameter("RECALC", recalculo ? "S" : "N");
                    // Both branches bind the same value. The parameter must always be bound, even
                    // as null, because the SQL refers to it.
                    if (injectedSalbas != null) {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", injectedSalbas);
                    } else {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", null);
                    }
                    // The SQL file keeps per-database blocks in comments. Only the block for the
                    // current database is uncommented.
                    if (jdbc.isOracle()) {
                        queFuncionario.removeSQLComment("ORACLE");
                    } else {
                        queFuncionario.removeSQLComment("SQLSERVER");
                    }
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(1, e1));
                    throw e1;
                }
                // Status messages are sent only by the batch with lote 0, so parallel batches do
                // not flood observers.
                if (lote == 0) {
                    notifyObserversTextStatus("Inicializando Par\u00e2metros do C\u00e1lculo");
                }
                try {
                    inicializaParamCalc(tipFol);
                } catch (Exception e1) {
                    FolhaExceptionData fed = folExcepFac.genErroGen(2, e1);
                    erros.add(fed);
                    throw fed;
                }
                // INSS month by month is read only for complementary rescission. Every other
                // payroll type forces it off.
                if (booFolhaRescisaoComplementar) {
                    try {
                        booINSSMesAMes = (Boolean) MGECoreParameter.getParameter("mge.pes", "folha.inss.mes.a.mes");
                    } catch (Exception e1) {
                        erros.add(folExcepFac.genErroGen(3, e1));
                        throw e1;
                    }
                } else {
                    booINSSMesAMes = false;
                }
                lisNivGrat.clear();
                if (!booFolhaIncorporacao) {
                    // The payment reference month is derived from the payment date, except on
                    // automatic vacation runs. There it is set later, per employee, from the
                    // payroll's own payment date.
                    if (!indaut.equals("aut") || !tipFol.equals("F")) {
                        GregorianCalendar c = new GregorianCalendar();
                        c.setTimeInMillis(TimeUtils.getMonthStart(datPagto).getTime());
                        FolhaDateUtils.resetFullTime(c);
                        datReferenciaPagto = new Timestamp(c.getTimeInMillis());
                        if (datReferenciaPagto.compareTo(datRef) != 0) {}
                    }
                    // A demission date carried over is cleared for every type that is not a
                    // rescission, so it cannot leak into QTDANOTRAB.
                    if (!booFolhaRescisao) {
                        gloDataDemissao = null;
                    }
                } else {
                    datReferenciaPagto = datRef;
                }
                if (lote == 0) {
                    notifyObserversTextStatus("Carregando Bases de C\u00e1lculo");
                }
                List<Integer> lisBases;
                try {
                    lisBases = ctx.getLisBases();
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(4, e1));
                    throw e1;
                }
                if (lote == 0) {
                    notifyObserversTextStatus("Carregando Eventos de Incorpora\u00e7\u00e3o");
                }
                try {
                    ctx.getLisEvtsIncorpora();
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(20, e1));
                    throw e1;
                }
                String strRecompComplementar = null;
                strRecompComplementar = "N";
                BigDecimal gloPercDescontoMax = null;
                try {
                    gloPercDescontoMax = (BigDecimal) MGECoreParameter.getParameter("mge.pes",
                            "folha.percentual.desc.max");
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(6, e1));
                    throw e1;
                }
                formulaInterpreter.setVariable("RECOMPOECOMPL", strRecompComplementar);
                formulaInterpreter.setVariable("PERCDESCONTOMAX", gloPercDescontoMax);
                formulaInterpreter.setVariable("BASEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(25));
                formulaInterpreter.setVariable("EVEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(130));
                formulaInterpreter.setVariable("EVEPLR", EventosPorGrupo.getInstance().getListaEventos(134));
                try {
                    queFuncionario.setNamedParameter("CODHISTORICO",
                            MGECoreParameter.getParameter("mge.pes", "folha.cod.hist.transf"));
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(7, e1));
                    throw e1;
                }
                if (lote == 0) {
                    notifyObserversTextStatus("Carregando Prefer\u00eancia de Sindicato");
                }
                NativeSql quePrefSind = null;
                NativeSql queRegime = null;
                ResultSet rsRegime = null;
                try {
                    quePrefSind = BibliotecaFolha.buildSQL("sql/quePrefSind.sql");
                    quePrefSind.setReuseStatements(true);
                    quePrefSind.setNamedParameter("CODEMP", codEmp);
                    quePrefSind.setNamedParameter("REFERENCIA", datRef);
                    quePrefSind.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(datRef));
                    // -2 is only a placeholder union code. It forces the first employee's real
                    // union to differ and trigger the query.
                    quePrefSind.setNamedParameter("CODSIND", -2);
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(8, e1));
                    throw e1;
                }
                try {
                    queRegime = new NativeSql(ctx.getJdbc());
                    queRegime.appendSql("SELECT REGIMERETIRRFCX FROM TFPEMP WHERE CODEMP = :CODEMP");
                    queRegime.setNamedParameter("CODEMP", codEmp);
                    rsRegime = queRegime.executeQuery();
                    // A company without a row here fails when the column is read. This is logged
                    // as error 22 with the company and aborts the batch.
                    rsRegime.next();
                    formulaInterpreter.setVariable("RegimeIRRFCaixa", rsRegime.getString("REGIMERETIRRFCX"));
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(22, " Empresa: " + codEmp));
                    throw e1;
                } finally {
                    if (rsRegime != null) {
                        rsRegime.close();
                        rsRegime = null;
                    }
                    if (queRegime != null) {
                        NativeSql.releaseResources(queRegime);
                        queRegime = null;
                    }
                }
                // A failure while detecting the collective-agreement adjustment is only printed.
                // REAJUSTECCT then stays at whatever was set before.
                try {
                    reajusteCCT = hasReajusteCCT(jdbc, codEmpCalc, codFuncCalc, datRef);
                    formulaInterpreter.setVariable("REAJUSTECCT", reajusteCCT ? "S" : "N");
                    trace("REAJUSTECCT calculado com sucesso.");
                } catch (Exception e1) {
                    System.out.println("Erro ao calcular REAJUSTECCT: ");
                    e1.printStackTrace();
                }
                NativeSql queDifGratif = null;
                boolean booRegFiscalEmpresa = true;
                NativeSql queRegFiscal = null;
                if (lote == 0) {
                    notifyObserversTextStatus("Carregando o Registro Fiscal");
                }
                try {
                    queRegFiscal = BibliotecaFolha.buildSQL("sql/queRegFiscal.sql");
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(9, e1));
                    throw e1;
                }
                try {
                    // Parameter value 0 ties the fiscal record to the company. Any other value
                    // ties it to each employee's department, starting from placeholder -2, so the
                    // first employee always re-queries.
                    if (((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.regra.fiscal")).intValue() == 0) {
                        queRegFiscal.replaceSQLComment("CHAVE",
                                "INNER JOIN TFPEMP EMP ON FIS.CODREGFIS = EMP.CODREGFIS WHERE EMP.CODEMP = :CODIGO");
                        queRegFiscal.setNamedParameter("CODIGO", codEmp);
                    } else {
                        queRegFiscal.replaceSQLComment("CHAVE",
                                "INNER JOIN TFPDEP DEP ON FIS.CODREGFIS = DEP.CODREGFIS WHERE DEP.CODDEP = :CODIGO");
                        queRegFiscal.setNamedParameter("CODIGO", -2);
                        booRegFiscalEmpresa = false;
                    }
                    queRegFiscal.setReuseStatements(true);
                    queRegFiscal.setNamedParameter("REFERENCIA", datRef);
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(10, e1));
                    throw e1;
                }
                if (lote == 0) {
                    notifyObserversTextStatus("Preparando o interpretador de f\u00f3rmulas");
                }
                try {
                    formulaInterpreter.initFormula();
                    formulaInterpreter.addStaticMethods(BibliotecaFolha.class);
                    FormulaInterpreterFolha.IResolveMovimento rm = new FormulaInterpreterFolha.IResolveMovimento() {
                        // Sums every calculated event in the accumulation list of codEvento:
                        // earnings count positive, deductions negative, and type-0 events are
                        // ignored. For example, earning 1000 and deduction 200 resolve to 800.
                        @Override
                        public Number resolve(int codEvento) throws Exception {
                            Number result = BigDecimal.ZERO;
                            BigDecimal total;
                            try {
                                // This call is made only for its side effect of requiring a
                                // current context on the calling thread. A failure lands in the
                                // trace-and-rethrow below.
                                ContextoFolha.get();
                                total = BigDecimal.ZERO;
                                for (Integer cod : BibliotecaFolha.prepararListaParaAcumular(codEvento)) {
                                    List<EventoCalculado> lis = (List) CallableCalculator.this.lisCalculados.get(cod);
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
                                CallableCalculator.this.trace("Falha ao resolver movimento: " + codEvento);
                                e.printStackTrace();
                                throw e;
                            }
                            result = total;
                            return result;
                        }
                    };
                    formulaInterpreter.setResolveMovimento(rm);
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(11, e1));
                    e1.printStackTrace();
                    throw e1;
                }
                Iterator<Payroll> ite = payrolls.iterator();
                if (lote == 0) {
                    notifyObserversStage(1);
                }
                while (ite.hasNext()) {
                    Payroll folha = ite.next();
                    lisDigitados.clear();
                    int old_conv = 0;
                    // An intermittent worker on an automatic run is calculated against the first
                    // call-up not yet calculated. An employee with no call-ups is skipped without
                    // an error.
                    if ("I".equals(tipFolReal) && indaut.equals("aut")) {
                        JsonArray json = FolhaUtils.getConvocacoes(folha.getCodEmp(), folha.getCodFunc(),
                                folha.getDatRefTimestamp());
                        if (json.size() == 0) {
                            continue;
                        }
                        // usa a primeira convocação ainda não calculada
                        Iterator<JsonElement> iter = json.iterator();
                        while (iter.hasNext()) {
                            JsonObject obj = (JsonObject) iter.next();
                            String calculado = JsonUtils.getString(obj, "CALCULADO");
                            int convocacao = JsonUtils.getInt(obj, "CODCONV");
                            // old_conv is reset for each employee, so this only skips a code
                            // repeated within the same list.
                            if ("S".equals(calculado) || convocacao == old_conv) {
                                continue;
                            }
                            this.params.setCodConvocacao(BigDecimal.valueOf(convocacao));
                            old_conv = convocacao;
                            folha.setParams(this.params.toJson());
                            break;
                        }
                    }
                    folExcepFac.setCurrentPayroll(folha);
                    // Both checks below use the first payroll's employee, not the current one.
                    BigDecimal cdFunc = payrolls.get(0).getCodFunc();
                    // A vacation recalculation is refused when a monthly or rescission payroll
                    // already exists for the reference. This throws and ends the whole batch.
                    if ("F".equals(tipFol) && this.params.isRecalc() && !ctx.isCalcComplementar()
                            && FolhaUtils.isFolhaCalculada(codEmp, cdFunc, this.params.getDatRef(),
                            FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE, "'N','R'", true)) {
                        folExcepFac.genErroInd(59);
                        throw (RecalculoFeriasComCalculoNormalRescisaoException) SKError.registry(TSLevel.ERROR,
                                "PES_E01534", new RecalculoFeriasComCalculoNormalRescisaoException());
                    }
                    // A rescission is refused when the employee is on vacation in the reference or
                    // at the demission date. This also aborts the batch.
                    if ("R".equals(tipFol) && (FolhaUtils.verificaFerias(codEmp, cdFunc, this.params.getDatRef())
                            || FolhaUtils.funcionarioDeFerias(jdbc, codEmp, cdFunc,
                            TimeUtils.buildTimestamp(this.params.getDataDemis())))) {
                        folExcepFac.genErroInd(60);
                        throw (FuncionarioDeFeriasException) SKError.registry(TSLevel.ERROR, "PES_E01535",
                                new FuncionarioDeFeriasException());
                    }
                    long start_time = System.currentTimeMillis();
                    // Per-employee state is cleared so events and bases from the previous employee
                    // never feed this one's formulas.
                    lisCalculados.clear();
                    ctx.clearBasesAcum();
                    codFuncCalc = folha.getCodFunc();
                    ctx.setCodFunc(codFuncCalc);
                    trace("Lote: " + lote + " | Empresa:" + codEmpCalc + " | Funcion\u00ef\u00bf\u00bdrio:"
                            + codFuncCalc + "\t|\tTipo:" + tipFol);
                    queFuncionario.setNamedParameter("CODFUNC", codFuncCalc);
                    ctx.getLisMemVars().clear();
                    BibliotecaFolha.setCodEmpFolha(codEmp);
                    if (recalculo) {
                        if (tipFol.equals("X")) {
                            ctx.setDtCalcForHist(folha.getDtAlter());
                        } else {
                            ctx.setDtCalcForHist(BibliotecaFolha.getDtAlterBas(folha.getCodEmp(), folha.getCodFunc(),
                                    datRef, tipFol));
                        }
                    }
                    this.params.setCodEmp(codEmp);
                    this.params.setCodFunc(codFuncCalc);
                    // Incorporation runs use each payroll's own reference at midnight instead of
                    // the batch reference.
                    if ("X".equals(tipFol)) {
                        GregorianCalendar c = new GregorianCalendar();
                        c.setTimeInMillis(TimeUtils.toDate(folha.getDatRef()));
                        FolhaDateUtils.resetFullTime(c);
                        datRef = new Timestamp(c.getTimeInMillis());
                        datRefCalc = datRef;
                    }
                    BigDecimal codSind = getCodSind(codEmpCalc, codFuncCalc);
                    // The union preference row is re-read only when the union changes between
                    // employees, which saves a query per employee when all share one.
                    if (!quePrefSind.getValueParameter("CODSIND").equals(codSind)) {
                        quePrefSind.setNamedParameter("CODSIND", codSind);
                        if (rsetPrefSind != null) {
                            JdbcUtils.closeResultSet(rsetPrefSind);
                        }
                        try {
                            rsetPrefSind = quePrefSind.executeQuery();
                            rsetPrefSind.next();
                            ResultSetTypeProvider rstpSind = new ResultSetTypeProvider(rsetPrefSind);
                            formulaInterpreter.addDataProvider("quePrefSindicato", rstpSind, false);
                        } catch (Exception e1) {
                            erros.add(folExcepFac.genErroInd(0, null, e1));
                            e1.printStackTrace();
                            computeTime(start_time);
                            continue;
                        }
                    }
                    // A missing suspension setting defaults to 'S'.
                    ctx.setSuspAvosFer(rsetPrefSind.getString("SUSPCONTFER") == null ? "S"
                            : rsetPrefSind.getString("SUSPCONTFER"));
                    ctx.setSuspAvos13(rsetPrefSind.getString("SUSPCONTDEC") == null ? "S"
                            : rsetPrefSind.getString("SUSPCONTDEC"));
                    ctx.setCalcFerPerAqui(rsetPrefSind.getString("CALCFERPERAQUI"));
                    // A reduced salary found for the period overrides the injected base salary for
                    // this employee only. Otherwise the injected value, possibly null, is
                    // restored.
                    BigDecimal salarioComReducao = calcularSalarioComReducao(codEmpCalc, codFuncCalc, datRef,
                            datIniMovCalc, datFimMovCalc);
                    if (salarioComReducao != null) {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", salarioComReducao);
                    } else {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", injectedSalbas);
                    }
                    ResultSet rset = null;
                    try {
                        try {
                            rset = queFuncionario.executeQuery();
                        } catch (Exception e1) {
                            erros.add(folExcepFac.genErroInd(0, null, e1));
                            e1.printStackTrace();
                            computeTime(start_time);
                            continue;
                        }
                        if (rset.next()) {
                            folha.setStatus(null);
                            mensalAutonomo = "N".equals(tipFolReal)
                                    && BigDecimal.valueOf(90L).compareTo(rset.getBigDecimal("VINCULO")) == 0;
                            mensalIntermitente = BigDecimal.valueOf(111L)
                                    .compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0;
                            // Employees admitted after the reference month are skipped silently,
                            // with no warning, except on incorporation runs.
                            if (TimeUtils.getMonthStart(rset.getTimestamp("DTADM")).after(datRef)
                                    && !ctx.getTipFol().equals("X")) {
                                continue;
                            }
                            ctx.setDtAdm(rset.getTimestamp("DTADM"));
                            if (this.params.getDataDemis() != null) {
                                ctx.setDtDem(new Timestamp(sdf.parse(this.params.getDataDemis()).getTime()));
                            } else {
                                ctx.setDtDem(null);
                            }
                            ctx.setVinculo(rset.getBigDecimal("VINCULO"));
                            // A transfer dated after the end of the reference month produces
                            // warning 4 and skips the employee.
                            if (rset.getTimestamp("DTTRANSF") != null
                                    && rset.getTimestamp("DTTRANSF").compareTo(ultDiaDatRef) > 0) {
                                erros.add(folExcepFac.genAvisoInd(4));
                                computeTime(start_time);
                                continue;
                            }
                            // Situation 0 skips the employee with warning 2 unless logging or
                            // recalculating. On PLR and complementary payrolls it applies only
                            // when a transfer cutoff is given and the transfer is before it.
                            if (rset.getBigDecimal("SITUACAO").equals(new BigDecimal(0)) && !geraLog && !recalculo
                                    && (!booFolhaPLR && !booFolhaComplementar && !booFolhaRescisaoComplementar
                                    || this.params.getDemitidos() != null
                                    && rset.getTimestamp("DTTRANSFERENCIA").compareTo(this.params.getDemitidos()) < 0)) {
                                erros.add(folExcepFac.genAvisoInd(2));
                                computeTime(start_time);
                                continue;
                            }
                            // Types such as vacation, rescission or advance are refused with error
                            // 54 when a monthly payroll already exists, unless the run is
                            // complementary, INSS month by month, monthly, 13th, incorporation or
                            // PLR.
                            if (!ctx.isCalcComplementar() && !gloFolhaComplementar && !booINSSMesAMes && !booFolhaMensal
                                    && !booFolhaDecimoTerceiro && !booFolhaIncorporacao && !booFolhaPLR
                                    && "S".equals(rset.getString("TEMCALCMENSAL"))) {
                                erros.add(folExcepFac.genErroInd(54));
                                computeTime(start_time);
                                continue;
                            }
                            // 13th-salary payrolls skip employees in situation 9 with warning 14.
                            if ("D".equals(tipFolReal)
                                    && BigDecimal.valueOf(9L).compareTo(rset.getBigDecimal("SITUACAO")) == 0) {
                                erros.add(folExcepFac.genAvisoInd(14));
                                computeTime(start_time);
                                continue;
                            }
                            folha.setSalBaseFun(rset.getBigDecimal("SALBASE"));
                            if (booFolhaRescisaoComplementar) {
                                formulaInterpreter.setVariable("DTDEMISSAO", rset.getTimestamp("DTDEM"));
                            }
                            formulaInterpreter.setParams(codEmpCalc, codFuncCalc, datRefCalc, tipFolCalc);
                            ResultSetTypeProvider rstpFunc = null;
                            try {
                                rstpFunc = new ResultSetTypeProvider(rset);
                            } catch (Exception e1) {
                                erros.add(folExcepFac.genErroInd(3, e1));
                                computeTime(start_time);
                                continue;
                            }
                            // Every column of the employee row is exposed to formulas as a
                            // variable under the column's name.
                            for (int i = 0; i < rstpFunc.getFields().size(); i++) {
                                formulaInterpreter.setVariable(rstpFunc.getFields()
                                        .get(i).getName(), rstpFunc.getValues(null)[i]);
                            }
                            formulaInterpreter.addDataProvider("queFuncionario", rstpFunc, false);
                            QueryTypeProvider queVT = null;
                            try {
                                // The transport and meal voucher providers run their queries on
                                // demand with the current connection. That is what the true
                                // argument requests, unlike the preloaded result sets.
                                queVT = new QueryTypeProvider(ctx.getJdbc().getConnection(),
                                        NativeSql.loadSQLFromResource(BibliotecaFolha.class,
                                        "sql/queValeTransporte.sql").toString());
                                formulaInterpreter.addDataProvider("queValeTransporte", queVT, true);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                erros.add(folExcepFac.genErroInd(4, e1));
                                computeTime(start_time);
                                continue;
                            }
                            QueryTypeProvider queVA = null;
                            try {
                                queVA = new QueryTypeProvider(ctx.getJdbc().getConnection(),
                                        NativeSql.loadSQLFromResource(BibliotecaFolha.class,
                                        "sql/queValeAlimentacao.sql"));
                                formulaInterpreter.addDataProvider("queValeAlimentacao", queVA, true);
                            } catch (Exception e1) {
                                erros.add(folExcepFac.genErroInd(5, e1));
                                computeTime(start_time);
                                continue;
                            }
                            int codDep = -1;
                            // With company-level fiscal rules the fiscal record is queried once
                            // per batch. With department-level rules it is re-queried only when
                            // the department changes.
                            if (!booRegFiscalEmpresa) {
                                codDep = rset.getInt("CODDEP");
                                if (!queRegFiscal.getValueParameter("CODIGO").equals(codDep)) {
                                    queRegFiscal.setNamedParameter("CODIGO", codDep);
                                    if (rsetRegFiscal != null) {
                                        JdbcUtils.closeResultSet(rsetRegFiscal);
                                        rsetRegFiscal = null;
                                    }
                                }
                            }
                            if (rsetRegFiscal == null) {
                                rsetRegFiscal = queRegFiscal.executeQuery();
                                if (rsetRegFiscal.next()) {
                                    ResultSetTypeProvider rstpRF = null;
                                    try {
                                        rstpRF = new ResultSetTypeProvider(rsetRegFiscal);
                                        formulaInterpreter.addDataProvider("queRegFiscal", rstpRF, false);
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroGen(12, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                } else {
                                    NativeSql tempSql = null;
                                    ResultSet tempRs = null;
                                    String nomeDep = "*Departamento n\u00e3o encontrado*";
                                    try {
                                        tempSql = new NativeSql(ctx.getJdbc());
                                        tempSql.appendSql("SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = :CODDEP");
                                        tempSql.setNamedParameter("CODDEP", codDep);
                                        tempRs = tempSql.executeQuery();
                                        if (tempRs.next()) {
                                            nomeDep = tempRs.getString(1);
                                            if ("<SEM DEPARTAMENTO>".equals(nomeDep.trim())) {
                                                nomeDep = "SEM DEPARTAMENTO";
                                            }
                                        }
                                    } catch (Exception e1) {} finally {
                                        if (tempSql != null) {
                                            NativeSql.releaseResources(tempSql);
                                            tempSql = null;
                                        }
                                        if (tempRs != null) {
                                            tempRs.close();
                                            tempRs = null;
                                        }
                                    }
                                    erros.add(folExcepFac.genErroInd(56, "\nDepartamento: " + codDep + " - " + nomeDep));
                                }
                            }
                            if (!booFolhaIncorporacao) {
                                formulaInterpreter.setVariable("CALCULO", "S");
                            } else {
                                formulaInterpreter.setVariable("CALCULO", "N");
                            }
                            inicializarPlanoSaude();
                            limparMedias();
                            intFerVencObito = 0;
                            if (!booFolhaIncorporacao && !booFolhaComplementar) {
                                inicializaVarComplementar();
                            }
                            // Fixed events are copied from the previous reference only for
                            // rescission and vacation when the current payroll is not closed.
                            if (booLancarEventosFixos && (booFolhaRescisao || booFolhaFerias) && !folhaFechada()) {
                                try {
                                    copiarFixosRefAnt();
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(7, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                            }
                            if (!booFolhaIncorporacao && TipoFolha.ehRescisao(tipFol)) {
                                posicionarAfastamento();
                            }
                            formulaInterpreter.setVariable("VlrIncorpora", BigDecimal.ZERO);
                            inicializaNovasVariaveis();
                            // A complementary run that is not type 'O' restores the stored
                            // variables of the original calculation and recomputes the base salary
                            // from them.
                            if (gloFolhaComplementar && !booFolhaComplementar) {
                                try {
                                    retornaVariaveis(datRefCalc, tipFolCalc);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(8, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                try {
                                    salBas = getSalarioBase(rset, diasTrab);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(9, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                folha.setSalBase(salBas);
                                folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
                                formulaInterpreter.setVariable("SALBAS", salBas);
                                formulaInterpreter.setVariable("FOLHACPL", "S");
                            } else if (booFolhaRescisaoComplementar) {
                                try {
                                    carregaVarComplementar();
                                    folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
                                    folha.setOpcEsocialRescComp(this.params.getOpcEsocialRescComp());
                                    folha.setRefRescisao(this.params.getRefRescisao());
                                    folha.setObsRescComp(this.params.getObsRescComp());
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(8, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                formulaInterpreter.setVariable("COMPLDISSIDIO", gloDissidio);
                                salBas = rset.getBigDecimal("SALBASE");
                                folha.setSalBase(salBas);
                            } else {
                                try {
                                    atualizaVarDataAfastamento(codEmpCalc, codFuncCalc, datRefCalc);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(10, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                if (booOrgPub) {
                                    if (queDifGratif == null) {
                                        try {
                                            queDifGratif = BibliotecaFolha.buildSQL("sql/queDifGratif.sql");
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(11, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        queDifGratif.setReuseStatements(true);
                                        queDifGratif.setNamedParameter("CODEMP", codEmpCalc);
                                        queDifGratif.setNamedParameter("REFERENCIA", datRefCalc);
                                        queDifGratif.setNamedParameter("TIPREG", "G");
                                    }
                                    if (rsetDifGratif != null) {
                                        JdbcUtils.closeResultSet(rsetDifGratif);
                                    }
                                    queDifGratif.setNamedParameter("CODFUNC", codFuncCalc);
                                    queDifGratif.setNamedParameter("CODGRAT", rset.getInt("CODGRAT"));
                                    try {
                                        rsetDifGratif = queDifGratif.executeQuery();
                                        rsetDifGratif.next();
                                        ResultSetTypeProvider rstpDifGrat = new ResultSetTypeProvider(rsetDifGratif);
                                        formulaInterpreter.addDataProvider("queDifGratificacao", rstpDifGrat, false);
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(12, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                }
                                // Automatic vacation runs, and runs without a payment date, take
                                // the date from the payroll itself and write it back into its JSON
                                // params.
                                if (indaut.equals("aut") && tipFol.equals("F") || datPagto == null) {
                                    datPagto = new Timestamp(sdf.parse(folha.getDatPagto()).getTime());
                                    folha.setDatPagto(sdf.format(datPagto));
                                    this.params.setDatPagto(datPagto);
                                    folha.getParams().remove("datPagto");
                                    JsonObject jObjectAux = folha.getParams();
                                    jObjectAux.addProperty("datPagto", sdf.format(datPagto));
                                    folha.setParams(jObjectAux);
                                    datPagtoCalc = datPagto;
                                    datReferenciaPagto = TimeUtils.getMonthStart(datPagto);
                                    if (datReferenciaPagto.compareTo(datRef) != 0) {}
                                }
                                diaLicRemRef.setValue(0);
                                formulaInterpreter.setVariable("DIADIVSALBASE", 0);
                                diasTrab = BigDecimal.ZERO;
                                // Worked days come from call-ups for 'I' payrolls. They also come
                                // from the calendar with mode "T" for category 111 on monthly
                                // payrolls. Everyone else uses the regular count.
                                if ("I".equals(tipFolReal)) {
                                    diasTrab = calcularDiasTrabalhadosIntermitente(codEmp, codFuncCalc, datRef,
                                            this.params.getCodConvocacao(), rset.getTimestamp("DTADM"),
                                            rset.getInt("TIPSAL"), rset.getBigDecimal("HORASSEMANAIS"));
                                    formulaInterpreter.setVariable("DIASTRA", diasTrab);
                                    ContextoFolha.get().setIntermitente(true);
                                } else if (BigDecimal.valueOf(111L).compareTo(rset.getBigDecimal("CODCATEGESOCIAL"))
                                        == 0 && "N".equals(tipFolReal)) {
                                    diasTrab = calcularDiasTrabalhadosIntermitente(codEmp, codFuncCalc, datRef,
                                            BigDecimal.ZERO, "T", rset.getTimestamp("DTADM"), rset.getInt("TIPSAL"),
                                            rset.getBigDecimal("HORASSEMANAIS"));
                                    formulaInterpreter.setVariable("DIASTRA", diasTrab);
                                    ContextoFolha.get().setIntermitente(true);
                                } else {
                                    try {
                                        diasTrab = calcularDiasTrabalhados(datRefCalc, rset.getTimestamp("DTADM"),
                                                tipFol, rset.getInt("TIPSAL"), parcela13.charAt(0),
                                                rset.getBigDecimal("HORASSEMANAIS"));
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(13, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                }
                                try {
                                    salBas = getSalarioBase(rset, diasTrab);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(9, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                if (BigDecimal.valueOf(111L).compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0
                                        && "IN".contains(tipFolReal)) {
                                    hasConvocacoesCalculadas(codEmp, codFuncCalc, datRef,
                                            this.params.getCodConvocacao());
                                }
                                // An injected base salary overrides the computed one in formulas,
                                // while the payroll record keeps the employee's registered
                                // SALBASE.
                                if (injectedSalbas != null) {
                                    salBas = injectedSalbas;
                                }
                                folha.setSalBase(rset.getBigDecimal("SALBASE"));
                                folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
                                formulaInterpreter.setVariable("SALBAS", salBas);
                                if (!booFolhaMensal && !booFolhaAdiantamento) {
                                    formulaInterpreter.setVariable("DIASTRAPROXREF", 0);
                                } else {
                                    // Days still to be worked are taken from the month after the
                                    // reference. dataAdd with field 2 moves by months.
                                    formulaInterpreter.setVariable("DIASTRAPROXREF",
                                            BibliotecaFolha.diasASeremTrabalhados(codEmpCalc, codFuncCalc,
                                            TimeUtils.dataAdd(datRefCalc, 1, 2)));
                                }
                                inicializaVarCalc();
                                // The remaining variables are reset to neutral values for every
                                // employee. The type-specific blocks below overwrite only the ones
                                // that apply.
                                formulaInterpreter.setVariable("PAR13S",
                                        tipFol.equals("D") ? Integer.parseInt(parcela13) : 0);
                                formulaInterpreter.setVariable("INTERMITENTE", "I".equals(tipFolReal) ? "S" : "N");
                                formulaInterpreter.setVariable("FOLAUTONOMO", "T".equals(tipFolReal) ? "S" : "N");
                                formulaInterpreter.setVariable("FOLSEM", folSem);
                                formulaInterpreter.setVariable("MESESINTERAFA",
                                        mesesInterAfa(codEmp, codFuncCalc, datRefCalc));
                                formulaInterpreter.setVariable("FOLQUI", folQuinzena);
                                formulaInterpreter.setVariable("TOTLIQU", BigDecimal.ZERO);
                                formulaInterpreter.setVariable("TOTPROV", BigDecimal.ZERO);
                                formulaInterpreter.setVariable("TOTDESC", BigDecimal.ZERO);
                                formulaInterpreter.setVariable("DATAINIMOV", datIniMovCalc);
                                formulaInterpreter.setVariable("DATAFIMMOV", datFimMovCalc);
                                formulaInterpreter.setVariable("DATAPAGAMENTO", datPagto);
                                formulaInterpreter.setVariable("REFEREPAGTO", datReferenciaPagto);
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
                                formulaInterpreter.setVariable("DIASREFMESREAL",
                                        TimeUtils.getDay(TimeUtils.getMonthEnd(datRef)));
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
                                formulaInterpreter.setVariable("REFEREORIGEM", datRefOrig);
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
                                formulaInterpreter.setVariable("SEMANAINTRESC", semanaIntResc);
                                formulaInterpreter.setVariable("COMPENSASABADO", compensaSabado);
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
                                formulaInterpreter.setVariable("DIASTRANAREF",
                                        BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc, datRefCalc));
                                formulaInterpreter.setVariable("FOLAUTONOMO", "T".equals(tipFolReal) ? "S" : "N");
                                formulaInterpreter.setVariable("VLRINCIDEMEDIAS", 0);
                                formulaInterpreter.setVariable("DIVSALHOMOLOGNET",
                                        rsetPrefSind.getString("DIVHOMOLOGNET"));
                                formulaInterpreter.setVariable("BASEROE101", getVlrBaseRoe("101"));
                                formulaInterpreter.setVariable("BASEROE701", getVlrBaseRoe("701"));
                                if ("R".equals(tipFolReal)) {
                                    formulaInterpreter.setVariable("RESCISAODEFINITIVA", "S");
                                    Timestamp dataDemissao = new Timestamp(sdf.parse(this.params.getDataDemis())
                                            .getTime());
                                    int codHistoricoEstabilidade = (Integer) FolhaUtils.getParameterByKey("FPCODHISESTABIL");
                                    JsonObject dadosEstabilidade = getDadosEstabilidade(codEmpCalc, codFuncCalc,
                                            dataDemissao, codHistoricoEstabilidade);
                                    if (dadosEstabilidade.has("fimEstabilidade")) {
                                        formulaInterpreter.setVariable("DATAESTABILIDADE",
                                                JsonUtils.getTimestamp(dadosEstabilidade, "fimEstabilidade"));
                                    }
                                    if (dadosEstabilidade.has("diasEstabilidade")) {
                                        formulaInterpreter.setVariable("DIASFRACAOESTAB",
                                                JsonUtils.getInt(dadosEstabilidade, "diasEstabilidade"));
                                    }
                                    if (dadosEstabilidade.has("mesesEstabilidade")) {
                                        formulaInterpreter.setVariable("MESESESTABILIDADE",
                                                JsonUtils.getInt(dadosEstabilidade, "mesesEstabilidade"));
                                    }
                                    if (dadosEstabilidade.has("mesesDirEstabilidade")) {
                                        formulaInterpreter.setVariable("MESDIRESTABILIDADE",
                                                JsonUtils.getInt(dadosEstabilidade, "mesesDirEstabilidade"));
                                    }
                                } else {
                                    formulaInterpreter.setVariable("RESCISAODEFINITIVA", "N");
                                }
                                Integer diasSalReduzido = 0;
                                diasSalReduzido = BibliotecaFolha.diasSalReduzido(codEmpCalc, codFuncCalc, datRef);
                                formulaInterpreter.setVariable("DIASSALREDUZIDO", diasSalReduzido);
                                BigDecimal salBaseRed = BigDecimal.ZERO;
                                String opcaoCalculoSalario = this.params.getOpcaoCalculoSalario();
                                salBaseRed = BibliotecaFolha.achaSalarioBaseComReducao(codEmpCalc, codFuncCalc, datRef,
                                        diasTrab, opcaoCalculoSalario);
                                formulaInterpreter.setVariable("SALBASERED", salBaseRed);
                                int diasAjudaComp = calculaDiasAjudaCompensatoria(codEmpCalc, codFuncCalc, datRefCalc,
                                        datIniMovCalc, datFimMovCalc);
                                formulaInterpreter.setVariable("DIASSALAJUDACOMP", diasAjudaComp);
                                if (booFolhaRescisao) {
                                    Timestamp dataDemissao = new Timestamp(sdf.parse(this.params.getDataDemis())
                                            .getTime());
                                    int diasSusp = BibliotecaFolha.diasSuspensaoReducao(codEmpCalc, codFuncCalc, "S",
                                            dataDemissao);
                                    formulaInterpreter.setVariable("DIASSUSP", diasSusp);
                                    int diasRed = BibliotecaFolha.diasSuspensaoReducao(codEmpCalc, codFuncCalc, "N",
                                            dataDemissao);
                                    formulaInterpreter.setVariable("DIASRED", diasRed);
                                    BigDecimal mediaSalRed = BibliotecaFolha.mediaSalRed(codEmpCalc, codFuncCalc);
                                    formulaInterpreter.setVariable("MEDIASALRED", mediaSalRed);
                                }
                                if (booFolhaRescisao || booFolhaRescisaoComplementar) {
                                    formulaInterpreter.setVariable("CODMOTDESLIGESOCIAL",
                                            this.params.getCodMotDeslEsocial());
                                }
                                if (!booFolhaMensal && !booFolhaRescisao) {
                                    formulaInterpreter.setVariable("DSRPERDIDO", 0);
                                    formulaInterpreter.setVariable("DSRRESTITUIDO", 0);
                                    formulaInterpreter.setVariable("HRSUMULA444", 0);
                                } else {
                                    formulaInterpreter.setVariable("DSRPERDIDO",
                                            BibliotecaFolha.fDiasDescontoDSR(codEmpCalc, codFuncCalc, datRefCalc,
                                            "S".equals(rsetPrefSind.getString("FALTADESCDSR")), true));
                                    formulaInterpreter.setVariable("DSRRESTITUIDO",
                                            BibliotecaFolha.restituiDSR(codEmpCalc, codFuncCalc, datRefCalc,
                                            "S".equals(rsetPrefSind.getString("FALTADESCDSR"))));
                                    formulaInterpreter.setVariable("HRSUMULA444",
                                            BibliotecaFolha.horasSumula444(codEmpCalc, codFuncCalc, datRefCalc));
                                }
                                try {
                                    queLicRemProxRef.setNamedParameter("CODFUNC", codFuncCalc);
                                    ResultSet rs = queLicRemProxRef.executeQuery();
                                    if (rs.next()) {
                                        formulaInterpreter.setVariable("DIALICREMADI", rs.getInt("DIAS"));
                                    }
                                    rs.close();
                                    rs = null;
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(51,
                                            " Empresa: " + codEmpCalc + " Funcion\u00ef\u00bf\u00bdrio: " + codFuncCalc,
                                            e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                // Type 'O' (complementary) recalculates every month from the base
                                // date to the adjustment reference with an injected adjusted
                                // salary. Only the amount above what was already paid is kept.
                                if (booFolhaComplementar) {
                                    HashMap<String, BigDecimal> resultApiProjetadoAposDtBase = FolhaUtils.verificaFuncComApiProjetadoAposDtBase(jdbc,
                                            codEmp, codFuncCalc, this.params.getDataBaseTimestamp());
                                    BigDecimal diasApiAposDtBase = resultApiProjetadoAposDtBase.get("diasApiAposDtBase");
                                    BigDecimal diasAviso = resultApiProjetadoAposDtBase.get("diasAviso");
                                    Boolean funcApiAposDtBase = diasApiAposDtBase.compareTo(BigDecimal.valueOf(0L)) > 0;
                                    Timestamp dtbas = this.params.getDataBaseTimestamp();
                                    Timestamp dtRefReajuste = this.params.getDataReajuste();
                                    Timestamp dtRefSalBase = this.params.getDtRefSalBase();
                                    BigDecimal percCnv = this.params.getPercCnv();
                                    BigDecimal percCnvProporcional = ReajusteSalarialHelper.getPorcentagemProporcional(jdbc,
                                            dtbas, codEmpCalc, codFuncCalc, codSind);
                                    boolean usaPercCheio = "S".equals(rsetPrefSind.getString("PERCHEIOCOMP"));
                                    // A proportional factor scales the agreement percentage, for
                                    // example 10% x 0.5 = 5%.
                                    if (percCnvProporcional != null) {
                                        percCnv = percCnv.multiply(percCnvProporcional);
                                    }
                                    Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dtbas,
                                            dtRefReajuste, codEmp, codFuncCalc);
                                    Timestamp ref = dtRefSalBase;
                                    // When the advance falls on the base date and the salary
                                    // reference is that same date, the salary is read one month
                                    // earlier so the advance is not counted twice.
                                    if (dataAntecipacao != null && dtRefSalBase.compareTo(dtbas) == 0
                                            && dataAntecipacao.compareTo(dtbas) == 0) {
                                        ref = TimeUtils.dataAdd(dtbas, -1, 2);
                                    }
                                    BigDecimal salBaseAnterior = FolhaUtils.getSalarioBaseHistoricoFunc(codEmp,
                                            codFuncCalc, ref);
                                    BigDecimal salarioAntecipacao = BigDecimal.ZERO;
                                    BigDecimal valorAjustado = BigDecimal.ZERO;
                                    BigDecimal valorAntecipacao = BigDecimal.ZERO;
                                    BigDecimal percentualAjustado = percCnv;
                                    if (percCnv != null) {
                                        // The adjustment amount is previous salary × percentage /
                                        // 100. For example, 2000 × 8% = 160.
                                        valorAjustado = salBaseAnterior.multiply(percCnv.divide(BigDecimal.valueOf(100L),
                                                10, RoundingMode.HALF_EVEN));
                                        if (dataAntecipacao != null) {
                                            BigDecimal salarioMesBase = FolhaUtils.getSalarioHFU(jdbc,
                                                    TimeUtils.dataAdd(dataAntecipacao, -1, 2), codEmp, codFuncCalc);
                                            if (salarioMesBase == null) {
                                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01536",
                                                        new Exception("\u00c9 necess\u00e1rio existir registro no Hist\u00f3rico do Funcion\u00e1rio na refer\u00eancia da DATA BASE e na refer\u00eancia que foi feita a antecipa\u00e7\u00e3o"));
                                            }
                                            salarioAntecipacao = FolhaUtils.getSalarioHFU(jdbc, dataAntecipacao, codEmp,
                                                    codFuncCalc);
                                            // An advance already granted is deducted from the
                                            // adjustment, never below zero. The percentage is then
                                            // restated over the advanced salary. For example, 160
                                            // - 100 = 60, and 60 / 2100 gives about 2.857%.
                                            valorAntecipacao = salarioAntecipacao.subtract(salarioMesBase);
                                            valorAjustado = valorAjustado.subtract(valorAntecipacao);
                                            if (valorAjustado.compareTo(BigDecimal.ZERO) < 0) {
                                                valorAjustado = BigDecimal.ZERO;
                                            }
                                            percentualAjustado = valorAjustado.divide(salarioAntecipacao, 10,
                                                    RoundingMode.HALF_EVEN);
                                            percentualAjustado = percentualAjustado.multiply(BigDecimal.valueOf(100L));
                                        }
                                    }
                                    boolean ehMensalista = "1".equals(rset.getString("TIPSAL"));
                                    JsonObject confArredondamentoReajuste = ReajusteSalarialHelper.getConfArredRegra(codSind);
                                    String tipoArrd = JsonUtils.getString(confArredondamentoReajuste,
                                            ehMensalista ? "TIPOARRDMEN" : "TIPOARRD");
                                    int fatorArrd = JsonUtils.getInt(confArredondamentoReajuste,
                                            ehMensalista ? "FATORARRDMEN" : "FATORARRD");
                                    int qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtbas, dtRefReajuste);
                                    HashMap<BigDecimal, BigDecimal> sequenciaEventos = new HashMap<>();
                                    // The loop includes both ends. Months before the advance date
                                    // also receive the advance amount added to the base.
                                    for (int mes = 0; mes <= qtdMesesPraTras; mes++) {
                                        Timestamp referencia = TimeUtils.dataAdd(dtbas, mes, 2);
                                        BigDecimal salBaseComplementar = FolhaUtils.getSalarioBaseHistoricoFunc(codEmp,
                                                codFuncCalc, referencia).add(valorAjustado);
                                        salBaseComplementar = salBaseComplementar.add(dataAntecipacao != null
                                                && referencia.compareTo(dataAntecipacao) < 0 ? valorAntecipacao
                                                : BigDecimal.ZERO);
                                        // 'C' and 'B' round with the union's factor, differing
                                        // only in the mode flag passed. Any other value rounds to
                                        // cents.
                                        if ("C".equals(tipoArrd)) {
                                            salBaseComplementar = ReajusteSalarialHelper.arredondaValor(salBaseComplementar,
                                                    fatorArrd, 1).setScale(2, RoundingMode.HALF_EVEN);
                                        } else if ("B".equals(tipoArrd)) {
                                            salBaseComplementar = ReajusteSalarialHelper.arredondaValor(salBaseComplementar,
                                                    fatorArrd, 0).setScale(2, RoundingMode.HALF_EVEN);
                                        } else {
                                            salBaseComplementar = salBaseComplementar.setScale(2,
                                                    RoundingMode.HALF_EVEN);
                                        }
                                        // The adjustment reference month itself is not
                                        // recalculated here. Only earlier months produce
                                        // difference events.
                                        if (referencia.compareTo(dtRefReajuste) != 0) {
                                            NativeSql sql10 = null;
                                            NativeSql sql21 = null;
                                            ResultSet rs = null;
                                            try {
                                                sql10 = new NativeSql(ctx.getJdbc());
                                                sql10.appendSql("SELECT TIPFOLHA,DTPAGAMENTO,PARAMETROS, RECALCULA, STATUS, DTALTER FROM TFPBAS WHERE TIPFOLHA<>'A' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
                                                sql10.setReuseStatements(true);
                                                sql10.setNamedParameter("CODEMP", codEmpCalc);
                                                sql10.setNamedParameter("CODFUNC", codFuncCalc);
                                                sql10.setNamedParameter("REFERENCIA", referencia);
                                                sql21 = new NativeSql(ctx.getJdbc());
                                                sql21.setReuseStatements(true);
                                                sql21.appendSql("SELECT FOL.CODEVENTO, FOL.VLREVENTO, FOL.INDICE, FOL.SEQUENCIA, EVE.TIPEVENTO, EVE.CODEVEFLFER, EVE.CODEVEFLRES, EVE.CODEVECOMPLEMENTO, ");
                                                sql21.appendSql("(SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = EVE.CODEVECOMPLEMENTO) AS DESCREVECOMP ");
                                                sql21.appendSql("FROM TFPFOL FOL ");
                                                sql21.appendSql("INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
                                                sql21.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = :TIPFOLHA ");
                                                rs = sql10.executeQuery();
                                                while (rs.next()) {
                                                    System.out.println("[CALC. COMPLEMENTAR] Iniciando c\u00e1lculo de folha "
                                                            + rs.getString("TIPFOLHA") + " na refer\u00eancia "
                                                            + sdf.format(referencia) + " para o funcion\u00e1rio "
                                                            + codEmp.toString() + ":" + codFuncCalc.toString());
                                                    Payroll auxpayroll = new Payroll();
                                                    auxpayroll.setCodEmp(codEmpCalc);
                                                    auxpayroll.setCodFunc(codFuncCalc);
                                                    auxpayroll.setCodUsu(codUsu);
                                                    auxpayroll.setDatPagto(rs.getString("DTPAGAMENTO"));
                                                    auxpayroll.setDatRef(sdf.format(referencia));
                                                    JsonObject params = new JsonObject();
                                                    JsonParser parser = new JsonParser();
                                                    if (rs.getString("PARAMETROS") != null) {
                                                        params = parser.parse(rs.getString("PARAMETROS"))
                                                                .getAsJsonObject();
                                                    } else {
                                                        params = FolhaUtils.getVariaveisCalculoG(ctx.getJdbc(),
                                                                codEmpCalc, codFuncCalc,
                                                                TimeUtils.clearTime(referencia),
                                                                rs.getString("TIPFOLHA"));
                                                    }
                                                    if (params == null || params.isJsonNull()
                                                            || JsonUtils.isEmpty(params)) {
                                                        throw (ComplementarSemParametrosException) SKError.registry(TSLevel.ERROR,
                                                                "PES_E01537",
                                                                new ComplementarSemParametrosException(codEmpCalc,
                                                                codFuncCalc, sdf.format(referencia)));
                                                    }
                                                    auxpayroll.setParams(params);
                                                    auxpayroll.setRecalcula(rs.getString("RECALCULA"));
                                                    auxpayroll.setStatus(rs.getBigDecimal("STATUS"));
                                                    auxpayroll.setDtAlter(rs.getTimestamp("DTALTER"));
                                                    auxpayroll.setTipFolha(rs.getString("TIPFOLHA"));
                                                    ArrayList<Payroll> auxarray = new ArrayList<>(1);
                                                    auxarray.add(auxpayroll);
                                                    // this.params' payroll type is changed for the
                                                    // nested run. Nothing here restores it afterwards.
                                                    this.params.setTipFol(auxpayroll.getTipFolha());
                                                    CallableCalculator cc = null;
                                                    try {
                                                        sql21.cleanParameters();
                                                        sql21.setNamedParameter("CODEMP", codEmpCalc);
                                                        sql21.setNamedParameter("CODFUNC", codFuncCalc);
                                                        sql21.setNamedParameter("REFERENCIA", referencia);
                                                        sql21.setNamedParameter("TIPFOLHA", auxpayroll.getTipFolha());
                                                        ResultSet rs2 = null;
                                                        HashMap<String, EventoFolhaComplementar> evtsOld = new HashMap<>(30);
                                                        try {
                                                            rs2 = sql21.executeQuery();
                                                            while (rs2.next()) {
                                                                BigDecimal codEvento = rs2.getBigDecimal("CODEVENTO");
                                                                BigDecimal vlrEvento = rs2.getBigDecimal("VLREVENTO");
                                                                BigDecimal indEvento = rs2.getBigDecimal("INDICE");
                                                                int tipEvento = rs2.getInt("TIPEVENTO");
                                                                int seqEvento = rs2.getInt("SEQUENCIA");
                                                                boolean usaEventoFolha = !"S"
                                                                        .equals(rs2.getString("CODEVEFLFER"))
                                                                        && !"S".equals(rs2.getString("CODEVEFLRES"));
                                                                EventoFolhaComplementar evento = new EventoFolhaComplementar(codEvento,
                                                                        vlrEvento, indEvento, tipEvento, seqEvento);
                                                                evento.setCodEventoComplementar(rs2.getBigDecimal("CODEVECOMPLEMENTO"));
                                                                evento.setDescrEventoComplementar(rs2.getString("DESCREVECOMP"));
                                                                int sequenciaOriginal = rs2.getInt("SEQUENCIA");
                                                                // Old events are keyed by code and sequence modulo
                                                                // 100, so a sequence of 105 matches new sequence 5.
                                                                int remainder = sequenciaOriginal % 100;
                                                                evtsOld.put(rs2.getString("CODEVENTO") + ":" + remainder,
                                                                        evento);
                                                            }
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        } finally {
                                                            if (rs2 != null) {
                                                                rs2.close();
                                                            }
                                                            rs2 = null;
                                                        }
                                                        PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);
                                                        pparams.setCalculoComplementar(true);
                                                        pparams.setRecalc(true);
                                                        pparams.setInjectedSalbas(salBaseComplementar);
                                                        pparams.setCodUsu(codUsu);
                                                        pparams.setNomeUsu(nomeUsu);
                                                        pparams.setGeraLog(geraLog);
                                                        // A full-percentage union setting uses the original
                                                        // percentage. Otherwise the advance-adjusted
                                                        // percentage or the proportional one is used.
                                                        pparams.setPercCnv(usaPercCheio ? this.params.getPercCnv()
                                                                : dataAntecipacao != null ? percentualAjustado : percCnv);
                                                        pparams.setTipoArrd(tipoArrd);
                                                        pparams.setFatorArrd(fatorArrd);
                                                        String tipoResc = FolhaUtils.getStringOrEmpty(JsonUtils.getString(params,
                                                                "tipoResc"));
                                                        if (!"".equals(tipoResc)) {
                                                            BibliotecaFolha.carregarParametrosRescisao(pparams,
                                                                    tipoResc);
                                                        }
                                                        System.out.println("[CALC. COMPLEMENTAR] Callable iniciado");
                                                        cc = new CallableCalculator(auxarray, pparams, 0);
                                                        cc.setListaEventosAntigos(evtsOld);
                                                        // The nested calculation runs on the shared pool and
                                                        // is awaited synchronously. A pool of MAX_THREADS
                                                        // can run out if every thread waits on a nested task
                                                        // at once.
                                                        Future<PayrollResult> fut = executor.submit(cc);
                                                        fut.get();
                                                        System.out.println("[CALC. COMPLEMENTAR] Callable finalizado");
                                                        folha.setLog(auxpayroll.getLogs(), sdf.format(referencia));
                                                        for (PayrollItem evt : auxpayroll.getEventos()) {
                                                            EventoFolhaComplementar eventoOld = evtsOld.get(evt.getCodEve()
                                                                    .toString() + ":" + evt.getSeqEve());
                                                            // When the notice period extends past the base date,
                                                            // only events flagged as notice indemnity are kept.
                                                            if (eventoOld == null || funcApiAposDtBase
                                                                    && !evt.getIndenizacaoApi().equals("S")) {
                                                                continue;
                                                            }
                                                            BigDecimal vlr = eventoOld.getVlrEvento();
                                                            if (evt.getTipoEve() == 0) {
                                                                continue;
                                                            }
                                                            if (vlr == null) {
                                                                System.out.println("[EventoValorNulo] "
                                                                        + evt.getCodEve());
                                                            }
                                                            // Only increases produce a difference event. Its
                                                            // value is new minus old, posted under the
                                                            // complement event code when one is configured.
                                                            if (vlr != null && evt.getValEve().compareTo(vlr) > 0) {
                                                                evt.setCodOrigEve(evt.getCodEve());
                                                                if (eventoOld.getCodEventoComplementar() != null) {
                                                                    evt.setCodEve(eventoOld.getCodEventoComplementar());
                                                                    evt.setDescEve(eventoOld.getDescrEventoComplementar());
                                                                }
                                                                evt.setValEve(evt.getValEve().subtract(vlr));
                                                                if (funcApiAposDtBase
                                                                        && evt.getIndenizacaoApi().equals("S")) {
                                                                    // The indemnity difference is prorated by notice
                                                                    // days. For example, a difference of 300 with 30
                                                                    // notice days, 10 of them after the base date, gives
                                                                    // 100.
                                                                    evt.setValEve(evt.getValEve().divide(diasAviso, 10,
                                                                            RoundingMode.HALF_EVEN)
                                                                            .multiply(diasApiAposDtBase));
                                                                }
                                                                evt.setVlrOriEve(eventoOld.getVlrEvento());
                                                                evt.setIndOrigEve(eventoOld.getIndEvento());
                                                                evt.setTipFolOrig(auxpayroll.getTipFolha());
                                                                evt.setSeqOrigEve(eventoOld.getSeqEvento());
                                                                evt.setDtRefOrig(new Timestamp(sdf.parse(auxpayroll.getDatRef())
                                                                        .getTime()));
                                                                BigDecimal sequencia = BigDecimal.ZERO;
                                                                // Sequences restart at 0 for each posted code and
                                                                // rise by one each time the same code repeats across
                                                                // months.
                                                                if (sequenciaEventos.get(evt.getCodEve()) != null) {
                                                                    sequencia = sequenciaEventos.get(evt.getCodEve())
                                                                            .add(BigDecimal.ONE);
                                                                }
                                                                sequenciaEventos.put(evt.getCodEve(), sequencia);
                                                                evt.setSeqEve(sequencia.intValue());
                                                                if (evt.getTipoEve() == 1
                                                                        && evt.getBaseLiquido().equals("S")) {
                                                                    provComplementar = provComplementar.add(evt.getValEve());
                                                                }
                                                                if (evt.getTipoEve() == -1
                                                                        && evt.getBaseLiquido().equals("S")) {
                                                                    descComplementar = descComplementar.add(evt.getValEve());
                                                                }
                                                                folha.addEvento(evt);
                                                                BigDecimal vlrAcum = evt.getTipoEve() == -1
                                                                        ? evt.getValEve()
                                                                        .multiply(BigDecimal.valueOf(-1L))
                                                                        : evt.getValEve();
                                                                ctx.acumulaNasBasesDoEvento(evt.getCodEve().intValue(),
                                                                        vlrAcum, !"N".equals(evt.getBaseLiquido()),
                                                                        evt.getIncSobreMedias());
                                                            }
                                                        }
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                        throw e1;
                                                    } finally {
                                                        if (cc != null) {
                                                            cc.releaseResources();
                                                            cc = null;
                                                        }
                                                    }
                                                }
                                            } catch (ComplementarSemParametrosException e1) {
                                                e1.printStackTrace();
                                                throw e1;
                                            } catch (Exception e1) {
                                                e1.printStackTrace();
                                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00089",
                                                        new Exception("Falha ao processar folha " + codEmpCalc + "|"
                                                        + codFuncCalc + "|" + datRef
                                                        + ", durante o c\u00ef\u00bf\u00bdlculo da folha complementar"));
                                            } finally {
                                                if (rs != null) {
                                                    rs.close();
                                                }
                                                rs = null;
                                                if (sql10 != null) {
                                                    NativeSql.releaseResources(sql10);
                                                }
                                                sql10 = null;
                                                if (sql21 != null) {
                                                    NativeSql.releaseResources(sql21);
                                                }
                                                sql21 = null;
                                            }
                                        }
                                    }
                                }
                                // Vacation runs validate the acquisition period and derive DIAFER,
                                // ABONOP, DIAFERREF and DIAFERADI. Every validation failure skips
                                // only this employee.
                                if (booFolhaFerias) {
                                    float diasFerDir = 0.0F;
                                    quePerAquis.setNamedParameter("CODEMP", codEmpCalc);
                                    quePerAquis.setNamedParameter("CODFUNC", codFuncCalc);
                                    ctx.setDtSaidaFerias(iniFerias);
                                    if (recalculo) {
                                        quePerAquis.setNamedParameter("DTSAIDA", iniFerias);
                                    }
                                    quePerAquisResult = quePerAquis.executeQuery();
                                    if (!quePerAquisResult.next()) {
                                        erros.add(folExcepFac.genErroInd(30));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    PayrollCalcParams paramsAux = this.params.clone();
                                    if (!feriasCol) {
                                        paramsAux.setIndaut("ind");
                                        if (iniFerias == null) {
                                            if (quePerAquisResult.getTimestamp("DTPREVISTA") != null) {
                                                iniFerias = quePerAquisResult.getTimestamp("DTPREVISTA");
                                                paramsAux.setIniFerias(iniFerias);
                                            } else {
                                                if (!recalculo) {
                                                    erros.add(folExcepFac.genErroInd(44));
                                                    computeTime(start_time);
                                                    continue;
                                                }
                                                iniFerias = quePerAquisResult.getTimestamp("DTSAIDA");
                                                paramsAux.setIniFerias(iniFerias);
                                            }
                                        }
                                        if (quePerAquisResult.getBigDecimal("NUMDIASFER") == null) {
                                            erros.add(folExcepFac.genErroInd(45));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        // Requested days above the period's entitlement are
                                        // refused on manual first calculations only.
                                        if (diasFer > quePerAquisResult.getBigDecimal("NUMDIASFER").intValue()
                                                && !indaut.equals("aut") && !recalculo) {
                                            erros.add(folExcepFac.genErroInd(37));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        if ("aut".equals(indaut) && diasFer == 0) {
                                            diasFer = quePerAquisResult.getBigDecimal("NUMDIASFER").intValue();
                                        }
                                        paramsAux.setDiasFerias(BigDecimal.valueOf(diasFer));
                                        if (!recalculo
                                                && funcionarioDeFerias(codEmpCalc, codFuncCalc, iniFerias, diasFer)) {
                                            erros.add(folExcepFac.genErroInd(57));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        if (this.params.getDiasAbono() == null) {
                                            if (quePerAquisResult.getBigDecimal("ABONOPEC") == null) {
                                                erros.add(folExcepFac.genErroInd(46));
                                                computeTime(start_time);
                                                continue;
                                            }
                                            diasAbono = quePerAquisResult.getBigDecimal("ABONOPEC").intValue();
                                            paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
                                        }
                                    } else {
                                        Timestamp fimFeriasColetivas = null;
                                        if (this.params.getPerPrevIni() == null) {
                                            erros.add(folExcepFac.genErroInd(52));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        iniFerias = new Timestamp(sdf.parse(this.params.getPerPrevIni()).getTime());
                                        paramsAux.setIniFerias(iniFerias);
                                        if (this.params.getPerPrevFim() == null) {
                                            erros.add(folExcepFac.genErroInd(53));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        fimFeriasColetivas = new Timestamp(sdf.parse(this.params.getPerPrevFim())
                                                .getTime());
                                        int diasFeriasColetivas = 0;
                                        // Collective vacation length includes both ends, so 01/07
                                        // to 20/07 is 20 days.
                                        diasFeriasColetivas = TimeUtils.getDifference(iniFerias, fimFeriasColetivas) + 1;
                                        if (!recalculo && feriasCol) {
                                            diasFerDir = getDiasFerias(jdbc, codEmpCalc, codFuncCalc,
                                                    rsetPrefSind.getInt("CODPREF"), datRefCalc,
                                                    rset.getTimestamp("DTADM"), this.params.getIniFerias(),
                                                    TimeUtils.dataAddDay(this.params.getIniFerias(),
                                                    this.params.isFeriasCol()
                                                    ? TimeUtils.getDifference(new Timestamp(sdf.parse(this.params.getPerPrevIni())
                                                    .getTime()),
                                                    new Timestamp(sdf.parse(this.params.getPerPrevFim()).getTime()))
                                                    : this.params.getDiasFerias().intValue()),
                                                    this.params.getDiasFerias(),
                                                    quePerAquisResult.getBigDecimal("FALTPER"),
                                                    this.params.isFeriasCol(),
                                                    "S".equals(rsetPrefSind.getString("MANTEMPERAQUIS")),
                                                    rset.getString("TEMPOPARCIAL")).floatValue();
                                        } else if (datPagto.before(quePerAquisResult.getTimestamp("DTFINAQUI"))) {
                                            // Rights are accrued at 2.5 days per month, so 6
                                            // months give 15 days.
                                            diasFerDir = BibliotecaFolha.fMesDirFerias(codEmpCalc, codFuncCalc, datRef,
                                                    quePerAquisResult.getTimestamp("DTINIAQUI"),
                                                    this.params.getIniFerias(), feriasCol) * 2.5F;
                                        } else {
                                            if (quePerAquisResult.getBigDecimal("NUMDIASFER") == null) {
                                                erros.add(folExcepFac.genErroInd(45));
                                                computeTime(start_time);
                                                continue;
                                            }
                                            diasFerDir = quePerAquisResult.getBigDecimal("NUMDIASFER").intValue();
                                        }
                                        folha.setDiasFeriasDireito((int) diasFerDir);
                                        // Collective vacation takes no more than the entitlement,
                                        // rounded half up, and never grants a cash allowance.
                                        if (diasFeriasColetivas <= diasFerDir) {
                                            diasFerDir = diasFeriasColetivas;
                                        }
                                        diasFer = BigDecimal.valueOf(diasFerDir).setScale(0, RoundingMode.HALF_UP)
                                                .intValue();
                                        paramsAux.setDiasFerias(BigDecimal.valueOf(diasFeriasColetivas));
                                        diasAbono = 0;
                                        paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
                                        if (!this.params.isRecalc()) {
                                            try {
                                                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                                                dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
                                                        new Object[]{folha.getCodEmp(), folha.getCodFunc(),
                                                        folha.getIniPerAquis(),
                                                        Integer.valueOf(quePerAquisResult.getInt("SEQUENCIA"))});
                                            } catch (Exception ex) {
                                                erros.add(folExcepFac.genErroInd(58));
                                                continue;
                                            }
                                        }
                                    }
                                    if (!this.params.isAbonoIni()) {
                                        if (quePerAquisResult.getString("ABONOINICIO") == null) {
                                            erros.add(folExcepFac.genErroInd(47));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        abonoIni = quePerAquisResult.getString("ABONOINICIO");
                                        paramsAux.setAbonoIni(abonoIni.equals("S"));
                                    }
                                    if (!this.params.isAdianta13()) {
                                        if (quePerAquisResult.getString("ADIANTA13SAL") == null) {
                                            erros.add(folExcepFac.genErroInd(48));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        ad13Ferias = quePerAquisResult.getString("ADIANTA13SAL");
                                        paramsAux.setAdianta13(ad13Ferias.equals("S"));
                                    }
                                    if (quePerAquisResult.getString("FALTPER") != null) {
                                        paramsAux.setFaltas(quePerAquisResult.getBigDecimal("FALTPER"));
                                    } else {
                                        paramsAux.setFaltas(BigDecimal.ZERO);
                                    }
                                    paramsAux.setCodEmp(folha.getCodEmp());
                                    paramsAux.setCodFunc(folha.getCodFunc());
                                    folha.setParams(paramsAux.toJson());
                                    folha.setDtSaidaFerias(iniFerias);
                                    folha.setSeqFer(quePerAquisResult.getInt("SEQUENCIA"));
                                    Timestamp fimaquis = quePerAquisResult.getTimestamp("DTFINAQUI");
                                    if (fimaquis == null) {
                                        erros.add(folExcepFac.genErroInd(31));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // When the acquisition period ends on or after payment, a
                                    // collective vacation ends that period the day before it
                                    // starts.
                                    if (fimaquis.compareTo(datPagto) >= 0 && !recalculo) {
                                        if (feriasCol) {
                                            fimaquis = TimeUtils.dataAddDay(iniFerias, -1);
                                        }
                                    } else if (TimeUtils.dataAddYear(fimaquis, 1)
                                            .compareTo(TimeUtils.dataAddDay(iniFerias, diasFer)) < 0 && !feriasCol) {
                                        formulaInterpreter.setVariable("FeriasDobradas", "S");
                                        quePeriodoAberto.setNamedParameter("CODFUNC", codFuncCalc);
                                        quePeriodoAberto.setNamedParameter("DATINI", rset.getTimestamp("DTADM"));
                                        quePeriodoAberto.setNamedParameter("DATFIM", iniFerias);
                                        ResultSet resultSet = quePeriodoAberto.executeQuery();
                                        Timestamp dataLimiteParaDobrada = null;
                                        if (resultSet.next()) {
                                            dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(TimeUtils.dataAddDay(resultSet.getTimestamp("DTINIAQUI"),
                                                    -(diasFer + diasAbono)));
                                        } else {
                                            dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(TimeUtils.dataAddDay(rset.getTimestamp("DTADM"),
                                                    -(diasFer + diasAbono)));
                                        }
                                        int diasFerDobradas = TimeUtils.getDifference(dataLimiteParaDobrada, iniFerias)
                                                + (iniFerias.after(TimeUtils.dataAddYear(fimaquis, 1)) ? 1 : 0);
                                        if (diasFerDobradas > 0) {
                                            if (diasFerDobradas > diasFer) {
                                                diasFerDobradas = diasFer;
                                            }
                                        } else {
                                            diasFerDobradas = 0;
                                        }
                                        formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);
                                        resultSet.close();
                                        resultSet = null;
                                    }
                                    folha.setFimPerAquis(fimaquis);
                                    // The cash allowance may not exceed 10 days, and vacation may
                                    // not exceed 30.
                                    if (diasAbono > 10) {
                                        erros.add(folExcepFac.genErroInd(34, " Dias informados: " + diasAbono));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    formulaInterpreter.setVariable("ABONOP", diasAbono);
                                    folha.setDiasAbono(diasAbono);
                                    int diafer = diasFer;
                                    if (diafer > 30) {
                                        erros.add(folExcepFac.genErroInd(36, " " + diafer + " dias informados."));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    formulaInterpreter.setVariable("DIAFER", diafer);
                                    folha.setDiasFerias(diafer);
                                    int diaferBanco = diasFer + diasAbono;
                                    if (diaferBanco < diafer + diasAbono && !feriasCol && !recalculo) {
                                        erros.add(folExcepFac.genErroInd(37,
                                                " " + diafer + " dias informados. " + diasAbono + " dias abonados. "
                                                + diaferBanco + " dias dispon\u00ef\u00bf\u00bdveis."));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // Individual vacations shorter than 5 days are refused. Zero
                                    // is allowed.
                                    if (!feriasCol && diafer < 5 && diafer != 0) {
                                        erros.add(folExcepFac.genErroInd(41));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    if (diasAbono <= 10) {
                                        // Allowance dates either come before the vacation or
                                        // follow it. For example, vacation from day 10 for 20 days
                                        // with 10 allowance days gives an allowance from day 30 to
                                        // day 39.
                                        if (this.params.isAbonoIni()) {
                                            formulaInterpreter.setVariable("DTABOI",
                                                    TimeUtils.dataAddDay(iniFerias, -diasAbono));
                                            formulaInterpreter.setVariable("DTABOF",
                                                    TimeUtils.dataAddDay(iniFerias, -1));
                                        } else {
                                            formulaInterpreter.setVariable("DTABOI",
                                                    TimeUtils.dataAddDay(iniFerias, diasFer));
                                            formulaInterpreter.setVariable("DTABOF",
                                                    TimeUtils.dataAddDay(iniFerias, diasFer + diasAbono - 1));
                                        }
                                    }
                                    int seq = quePerAquisResult.getInt("SEQUENCIA");
                                    // The third installment must use up the remaining balance.
                                    if (seq == 3 && diaferBanco > diafer + diasAbono) {
                                        erros.add(folExcepFac.genErroInd(40,
                                                " " + diafer + " dias informados. " + diaferBanco
                                                + " dias dispon\u00ef\u00bf\u00bdveis. " + diasAbono
                                                + " dias abonados. " + (diaferBanco - (diafer + diasAbono))
                                                + " sobrando."));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    formulaInterpreter.setVariable("ABONOINI", abonoIni);
                                    folha.setAbonoIni(abonoIni.equals("S"));
                                    formulaInterpreter.setVariable("AD13FERIAS", ad13Ferias);
                                    folha.setAdiant13(ad13Ferias.equals("S"));
                                    if (quePerAquisResult.getString("NUOCOR") != null
                                            && !quePerAquisResult.getString("NUOCOR").isEmpty()
                                            && !this.params.isRecalc()) {
                                        erros.add(folExcepFac.genErroInd(38));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // The vacation days are split between the reference month and
                                    // the next. Days not counted in the period move to the next
                                    // month, and last month's uncounted days move into this one.
                                    // Both values are floored at 0.
                                    Timestamp dtfim = TimeUtils.dataAddDay(iniFerias, diafer);
                                    int diaferadi = 0;
                                    int diaferref = 0;
                                    if (dtfim.compareTo(TimeUtils.getMonthEnd(datRef)) <= 0) {
                                        diaferref = TimeUtils.getDifference(iniFerias, dtfim, true);
                                    } else if (dtfim.compareTo(TimeUtils.getMonthEnd(datRef)) > 0) {
                                        diaferref = TimeUtils.getDifference(iniFerias, TimeUtils.getMonthEnd(datRef),
                                                true) + 1;
                                        diaferadi = TimeUtils.getDifference(iniFerias, dtfim, true) - diaferref;
                                    }
                                    int diasNaoComputadosRef = BibliotecaFolha.getDiasNaoComputadosPeriodoFerias(codEmp,
                                            codFuncCalc, iniFerias, diasFer + diasAbono);
                                    int diasComputadosMesAnterior = BibliotecaFolha.getDiasNaoComputadosRefFerias(codEmp,
                                            codFuncCalc, TimeUtils.dataAdd(datRef, -1, 2));
                                    diaferref = diaferref - diasNaoComputadosRef + diasComputadosMesAnterior;
                                    if (diaferref < 0) {
                                        diaferref = 0;
                                    }
                                    diaferadi += diasNaoComputadosRef;
                                    if (diaferadi < 0) {
                                        diaferadi = 0;
                                    }
                                    formulaInterpreter.setVariable("DIAFERREF", diaferref);
                                    formulaInterpreter.setVariable("DIAFERADI", diaferadi);
                                    folha.setIniPerAquis(quePerAquisResult.getTimestamp("DTINIAQUI"));
                                    folha.setFimPerAquis(quePerAquisResult.getTimestamp("DTFINAQUI"));
                                    folha.setDiasLicRem(diaLicRemRef.getValue());
                                    folha.setIniFerias(iniFerias);
                                    if (feriasCol) {
                                        int qtdDiasFer = this.params.isFeriasCol()
                                                ? TimeUtils.getDifference(new Timestamp(sdf.parse(this.params.getPerPrevIni())
                                                .getTime()),
                                                new Timestamp(sdf.parse(this.params.getPerPrevFim()).getTime()))
                                                : this.params.getDiasFerias().intValue();
                                        qtdDiasFer++;
                                        BigDecimal diasFerDireito = BigDecimal.ZERO;
                                        if (!recalculo) {
                                            diasFerDireito = getDiasFerias(jdbc, codEmpCalc, codFuncCalc,
                                                    rsetPrefSind.getInt("CODPREF"), datRefCalc,
                                                    rset.getTimestamp("DTADM"), this.params.getIniFerias(),
                                                    TimeUtils.dataAddDay(this.params.getIniFerias(), qtdDiasFer),
                                                    this.params.getDiasFerias(),
                                                    quePerAquisResult.getBigDecimal("FALTPER"),
                                                    this.params.isFeriasCol(),
                                                    "S".equals(rsetPrefSind.getString("MANTEMPERAQUIS")),
                                                    rset.getString("TEMPOPARCIAL"));
                                        } else {
                                            diasFerDireito = BigDecimal.valueOf(BibliotecaFolha.fMesDirFerias(codEmpCalc,
                                                    codFuncCalc, datRef, quePerAquisResult.getTimestamp("DTINIAQUI"),
                                                    this.params.getIniFerias(), feriasCol) * 2.5F);
                                        }
                                        // Collective days beyond the entitlement are paid as paid
                                        // leave.
                                        if (diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue() < qtdDiasFer) {
                                            int diasLicencaRemunerada = qtdDiasFer
                                                    - diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue();
                                            formulaInterpreter.setVariable("DIALICREM", diasLicencaRemunerada);
                                        }
                                    }
                                    formulaInterpreter.setVariable("DIAFERFRAC",
                                            feriasCol ? diasFerDir : (float) diafer);
                                    quePerAquisResult.close();
                                    quePerAquisResult = null;
                                } else if (booFolhaRescisao) {
                                    formulaInterpreter.setVariable("CAUAFA", this.params.getCauAfa());
                                    formulaInterpreter.setVariable("DIAAVI", this.params.getnDiasAvisoP().intValue());
                                    formulaInterpreter.setVariable("DIASDESCUMPREAVISO",
                                            this.params.getDiasDescumprimento().intValue());
                                    formulaInterpreter.setVariable("DIAAVIEMPREGADOR",
                                            this.params.getDiasDescumprimento().intValue());
                                    formulaInterpreter.setVariable("TIPOAVISO",
                                            this.params.getTipoAvisoPrev().intValue());
                                    formulaInterpreter.setVariable("FGTSSALDO", this.params.getSaldoFgts());
                                    formulaInterpreter.setVariable("FGTSMESANT", this.params.isFgtsMesAnt() ? "S" : "N");
                                    if (this.params.getDescumprimentoAvisoPrevio() != null
                                            && !this.params.getDescumprimentoAvisoPrevio().isEmpty()) {
                                        if (this.params.getDescumprimentoAvisoPrevio().equals("EMP")) {
                                            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
                                            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "S");
                                        } else if (this.params.getDescumprimentoAvisoPrevio().equals("E")) {
                                            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "S");
                                            formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
                                        }
                                    } else {
                                        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADO", "N");
                                        formulaInterpreter.setVariable("DESCUMPAVIEMPREGADOR", "N");
                                    }
                                    Timestamp dtdem = new Timestamp(sdf.parse(this.params.getDataDemis()).getTime());
                                    formulaInterpreter.setVariable("DTDEMISSAO", dtdem);
                                    int diasNaoTrabAviso = 0;
                                    Timestamp dtDemMenos6 = new Timestamp(sdf.parse(this.params.getDataDemis())
                                            .getTime());
                                    dtDemMenos6 = TimeUtils.dataAddDay(dtDemMenos6, -6);
                                    // Notice worked with motive code "02" and an 'F' preference
                                    // counts as unworked the 6 days up to the demission date.
                                    if (BigDecimal.ONE.compareTo(this.params.getTipoAvisoPrev()) == 0
                                            && "02".equals(this.params.getCodMotDeslEsocial())
                                            && "F".equals(rsetPrefSind.getString("AVOPCPORFALTAR"))) {
                                        diasNaoTrabAviso = BibliotecaFolha.diasASeremTrabalhados(codEmpCalc,
                                                codFuncCalc, dtDemMenos6, dtdem);
                                    }
                                    formulaInterpreter.setVariable("DIASNAOTRABAVISO", diasNaoTrabAviso);
                                    if (this.params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(2L)) != 0) {
                                        formulaInterpreter.setVariable("AVISO", "N");
                                    } else {
                                        formulaInterpreter.setVariable("AVISO", "S");
                                    }
                                    if (this.params.getDataAvisoPrev() == null) {
                                        this.params.setDataAvisoPrev(sdf.format(dtdem));
                                    }
                                    // For notice types other than 1, the notice date replaces the
                                    // demission date for averages and rights.
                                    if (this.params.getDataAvisoPrev() != null
                                            && this.params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                                        dtdem = new Timestamp(sdf.parse(this.params.getDataAvisoPrev()).getTime());
                                    }
                                    ctx.getMediasCalculator().setDtDem(dtdem);
                                    int ferPro = 0;
                                    if (verificaVinculoFerias()) {
                                        try {
                                            ferPro = BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc,
                                                    rset.getTimestamp("DTADM"), dtdem, 0, 0, "RP", false);
                                            formulaInterpreter.setVariable("FERPRO", ferPro);
                                            folha.setFerProp(ferPro);
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(42, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                    }
                                    if (verificaVinculoFerias()) {
                                        try {
                                            formulaInterpreter.setVariable("FERPROGOZ",
                                                    BibliotecaFolha.ferProGoz(codEmpCalc, codFuncCalc, dtdem));
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(42, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                    }
                                    VarInt intMesesPerdidos = new VarInt();
                                    try {
                                        formulaInterpreter.setVariable("MESDIR",
                                                BibliotecaFolha.fMesDeDireito(codEmpCalc, codFuncCalc,
                                                rsetPrefSind.getString("TIPMES"), datRef, rset.getTimestamp("DTADM"),
                                                dtdem, intMesesPerdidos, true, false));
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(18, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    int ferVen = 0;
                                    if (verificaVinculoFerias()) {
                                        try {
                                            ferVen = BibliotecaFolha.fFerVen(codEmpCalc, codFuncCalc,
                                                    TimeUtils.buildTimestamp(this.params.getDataDemis()), false)
                                                    .intValue();
                                            formulaInterpreter.setVariable("FERVEN", ferVen);
                                            folha.setFerVen(ferVen);
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(20, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                    }
                                    setVariaveisAvisoPrevio(rset.getTimestamp("DTADM"),
                                            rset.getBigDecimal("DIASFERIAS"), dtdem, rset.getString("TEMPOPARCIAL"),
                                            ferPro, ferVen);
                                    // With more than one day of vacation due, the doubled days are
                                    // counted from the limit date to the demission date, both ends
                                    // included. They are capped at the period's NUMDIASFER.
                                    if (ferVen > 1) {
                                        quePeriodoAberto.setNamedParameter("DATFIM", TimeUtils.buildTimestamp(this.params.getDataDemis()));
                                        quePeriodoAberto.setNamedParameter("CODFUNC", codFuncCalc);
                                        quePeriodoAberto.setNamedParameter("DATINI", rset.getTimestamp("DTADM"));
                                        ResultSet resultSet = quePeriodoAberto.executeQuery();
                                        Timestamp dataLimiteParaDobrada = null;
                                        int numDiasFer = Integer.MAX_VALUE;
                                        if (resultSet.next()) {
                                            dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(resultSet.getTimestamp("DTINIAQUI"));
                                            numDiasFer = resultSet.getInt("NUMDIASFER");
                                        } else {
                                            dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(rset.getTimestamp("DTADM"));
                                        }
                                        int diasFerDobradas = TimeUtils.getDifference(dataLimiteParaDobrada,
                                                new Timestamp(sdf.parse(this.params.getDataDemis()).getTime())) + 1;
                                        if (diasFerDobradas > 0) {
                                            if (diasFerDobradas > numDiasFer) {
                                                diasFerDobradas = numDiasFer;
                                            }
                                        } else {
                                            diasFerDobradas = 0;
                                        }
                                        formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);
                                        if (resultSet != null) {
                                            resultSet.close();
                                            resultSet = null;
                                        }
                                    }
                                    int diasnaotranaref = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc,
                                            TimeUtils.dataAddDay(dtdem, 1));
                                    formulaInterpreter.setVariable("DIASNAOTRANAREF", diasnaotranaref);
                                    formulaInterpreter.setVariable("DIASTRANAREF",
                                            BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc, datRefCalc)
                                            - diasnaotranaref);
                                    if (BigDecimal.valueOf(111L).compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0) {
                                        calcularVariaveisIntermitenteRescisao(codEmp, codFuncCalc, datRef,
                                                formulaInterpreter);
                                    }
                                } else if (booFolhaSemanal && rset.getInt("TIPSAL") != 3) {
                                    erros.add(folExcepFac.genAvisoInd(6));
                                    computeTime(start_time);
                                    continue;
                                }
                                if (tipFol.equals("F") || tipFol.equals("D") || tipFol.equals("N")) {
                                    Timestamp datFimPeriodoDecTerc;
                                    // The 13th-salary rights run to December when the union
                                    // projects them, otherwise to the end of the month.
                                    if ("S".equals(rsetPrefSind.getString("DECTERCPROJETADEZ"))) {
                                        datFimPeriodoDecTerc = TimeUtils.encodeDate(datRefDD.getAno(), 12, 31);
                                    } else {
                                        datFimPeriodoDecTerc = TimeUtils.getMonthEnd(datRef);
                                    }
                                    VarInt intMesesPerdidos = new VarInt();
                                    try {
                                        formulaInterpreter.setVariable("MESDIR",
                                                BibliotecaFolha.fMesDeDireito(codEmpCalc, codFuncCalc,
                                                rsetPrefSind.getString("TIPMES"), datRef, rset.getTimestamp("DTADM"),
                                                datFimPeriodoDecTerc, intMesesPerdidos, false, false));
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(18, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    if (tipFol.equals("F") || tipFol.equals("D")) {
                                        booRescisaoObito = false;
                                        if (!booFolhaDecimoTerceiro) {
                                            formulaInterpreter.setVariable("MESPERDECTER", intMesesPerdidos.getValue());
                                        }
                                        try {
                                            if (!booFolhaRescisao) {
                                                formulaInterpreter.setVariable("FERPRO",
                                                        BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc,
                                                        rset.getTimestamp("DTADM"), TimeUtils.getMonthEnd(datRef), 0, 0,
                                                        "P", false));
                                            }
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(19, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        try {
                                            formulaInterpreter.setVariable("FERVEN",
                                                    BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc,
                                                    rset.getTimestamp("DTADM"), TimeUtils.getMonthEnd(datRef), 0, 0,
                                                    "RV", false));
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(20, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                    }
                                }
                                formulaInterpreter.setVariable("QTDANOTRAB",
                                        BibliotecaFolha.calculaQtdAnos(rset.getTimestamp("DTADM"),
                                        booFolhaIncorporacao && gloDataDemissao != null ? gloDataDemissao
                                        : TimeUtils.getMonthEnd(datRef)));
                                if ((booFolhaMensal || booFolhaRescisao || booFolhaAdiantamento)
                                        && (booFeriasOk || booLicRemOk)) {
                                    QueFerias queFerias;
                                    String strFeriasNaRef;
                                    try {
                                        queFerias = new QueFerias(codEmp, folha.getCodFunc(), datRef,
                                                "F".equals(tipFol) ? this.params.isRecalc() : false);
                                        strFeriasNaRef = "N";
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(15, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    String strLicRemNaRef;
                                    try {
                                        strFeriasNaRef = queFerias.getFeriasNaRef();
                                        strLicRemNaRef = "N";
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(16, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    try {
                                        strLicRemNaRef = queFerias.getLicRemNaRef();
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(17, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    try {
                                        BibliotecaFolha.diasFeriasLicRemNaReferencia(queFerias.getDtSaida(), datRefCalc,
                                                queFerias.getNumDiasFer(), queFerias.getNumDiasLicRem(),
                                                queFerias.getNumDiasFerCol(), rsetPrefSind.getInt("CODPREF"), diaFerRef,
                                                diaLicRemRef);
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(21, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    if (booFeriasOk) {
                                        formulaInterpreter.setVariable("DIAFER", queFerias.getNumDiasFer());
                                        formulaInterpreter.setVariable("QTDPARCEMPR", queFerias.getQtdParcelas());
                                        formulaInterpreter.setVariable("ABONOP", queFerias.getAbonoPec());
                                        if (StringUtils.getEmptyAsNull(strFeriasNaRef) != null) {
                                            formulaInterpreter.setVariable("DIAFERREF",
                                                    diaFerRef.getValue() < queFerias.getNumDiasFer()
                                                    ? diaFerRef.getValue() : queFerias.getNumDiasFer());
                                            if ("S".equals(strFeriasNaRef)) {
                                                formulaInterpreter.setVariable("DIAFERADI",
                                                        diaFerRef.getValue() < queFerias.getNumDiasFer()
                                                        ? queFerias.getNumDiasFer() - diaFerRef.getValue() : 0);
                                            } else {
                                                formulaInterpreter.setVariable("DIAFERADI", diaFerRef.getValue());
                                            }
                                            formulaInterpreter.setVariable("FERIASNAREF", strFeriasNaRef);
                                        }
                                    }
                                    if (booLicRemOk && StringUtils.getEmptyAsNull(strLicRemNaRef) != null) {
                                        formulaInterpreter.setVariable("LICREMNAREF", strLicRemNaRef);
                                        formulaInterpreter.setVariable("DIALICREM", queFerias.getNumDiasLicRem());
                                        if (diaLicRemRef.getValue() > 0) {
                                            formulaInterpreter.setVariable("DIALICREMREF",
                                                    diaLicRemRef.getValue() < queFerias.getNumDiasLicRem()
                                                    ? diaLicRemRef.getValue() : queFerias.getNumDiasLicRem());
                                            formulaInterpreter.setVariable("DIALICREMADI",
                                                    diaLicRemRef.getValue() < queFerias.getNumDiasLicRem()
                                                    ? queFerias.getNumDiasLicRem() - diaLicRemRef.getValue() : 0);
                                        } else {
                                            formulaInterpreter.setVariable("DIALICREMREF", queFerias.getNumDiasLicRem());
                                            formulaInterpreter.setVariable("DIALICREMADI", 0);
                                        }
                                    }
                                    if (rset.getTimestamp("DTFIMCONTRINT") != null) {
                                        Timestamp dtDemis = new Timestamp(sdf.parse(this.params.getDataDemis())
                                                .getTime());
                                        double diasFeriasIntermitente = BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc,
                                                rset.getTimestamp("DTADM"), dtDemis, 0, 0, "P", false) * 2.5;
                                        formulaInterpreter.setVariable("DIAFERINTERMITENTE", diasFeriasIntermitente);
                                    }
                                    // Allowance days inside the reference month are clipped to the
                                    // month's limits and never fall below 0.
                                    if (queFerias.getAbonoPec() > 0) {
                                        int diaAbonoRef = 0;
                                        VarTimestamp datAbonoI = new VarTimestamp();
                                        VarTimestamp datAbonoF = new VarTimestamp();
                                        try {
                                            BibliotecaFolha.dataAbonoPecuniario(rsetPrefSind.getInt("CODPREF"),
                                                    queFerias.getNumDiasFer(), queFerias.getNumDiasFerCol(),
                                                    queFerias.getAbonoPec(), queFerias.getDtSaida(),
                                                    queFerias.isAbonoInicio(), datAbonoI, datAbonoF);
                                        } catch (Exception e1) {
                                            erros.add(folExcepFac.genErroInd(22, e1));
                                            computeTime(start_time);
                                            continue;
                                        }
                                        if (datAbonoF.getValue().before(TimeUtils.getMonthStart(datRef))) {
                                            diaAbonoRef = 0;
                                        } else if (datAbonoI.getValue().compareTo(TimeUtils.getMonthEnd(datRef)) <= 0) {
                                            if (datAbonoI.getValue().compareTo(datRef) >= 0) {
                                                if (datAbonoF.getValue().compareTo(TimeUtils.getMonthEnd(datRef)) <= 0) {
                                                    diaAbonoRef = queFerias.getAbonoPec();
                                                } else {
                                                    diaAbonoRef = TimeUtils.getDifference(TimeUtils.getMonthEnd(datRef),
                                                            datAbonoI.getValue()) + 1;
                                                }
                                            } else {
                                                diaAbonoRef = TimeUtils.getDifference(datAbonoF.getValue(), datRef) + 1;
                                            }
                                        }
                                        if (diaAbonoRef < 0) {
                                            diaAbonoRef = 0;
                                        }
                                        formulaInterpreter.setVariable("DIAABONOREF", diaAbonoRef);
                                    }
                                }
                                TimeUtils.DataDecoder datAdmDD = TimeUtils.buildDataDecoder(rset.getTimestamp("DTADM"));
                                // Months in the company, minus one and with a minimum of 1.
                                int intMesesNaEmp = BibliotecaFolha.qtdeMeses(datAdmDD.getMes(), datRefDD.getMes(),
                                        datAdmDD.getAno(), datRefDD.getAno()) - 1;
                                if (intMesesNaEmp <= 0) {
                                    intMesesNaEmp = 1;
                                }
                                formulaInterpreter.setVariable("QTDMESESNAEMPRESA", intMesesNaEmp);
                                Timestamp datDemissao = null;
                                if ("R".equals(tipFol)) {
                                    if (this.params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                                        datDemissao = new Timestamp(sdf.parse(this.params.getDataAvisoPrev()).getTime());
                                    } else {
                                        datDemissao = new Timestamp(sdf.parse(this.params.getDataDemis()).getTime());
                                    }
                                }
                                try {
                                    diasUteisNaoUteisTrab(codEmpCalc, codFuncCalc, rset.getTimestamp("DTADM"), datRef,
                                            datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab,
                                            rset.getInt("DIAAPURAPONTO"), false);
                                    formulaInterpreter.setVariable("DIASUTEISTRAB", diasUteisTrab.getValue());
                                    formulaInterpreter.setVariable("DIASNAOUTEISTRAB", diasNaoUteisTrab.getValue());
                                    // Called twice: first for the full period, then for the
                                    // reference period. The last flag is true only for TIPSAL 5.
                                    diasUteisNaoUteisTrab(codEmpCalc, codFuncCalc, rset.getTimestamp("DTADM"), datRef,
                                            datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab,
                                            rset.getInt("DIAAPURAPONTO"), rset.getInt("TIPSAL") == 5);
                                    formulaInterpreter.setVariable("DIASUTEISTRABREF", diasUteisTrab.getValue());
                                    formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", diasNaoUteisTrab.getValue());
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    erros.add(folExcepFac.genErroInd(23, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                            }
                            try {
                                prepararMovimento();
                            } catch (Exception e1) {
                                erros.add(folExcepFac.genErroInd(24, e1));
                                computeTime(start_time);
                                continue;
                            }
                            // When the previous payroll is open and this is not the first, the
                            // incorporation sub-run uses the previous month.
                            folhaPassadaFechada = folhaAnteriorFechada(datRef) || primeiraFolhaFunc(datRef);
                            queMovimento.setNamedParameter("CODEMP", codEmp);
                            queMovimento.setNamedParameter("CODFUNC", codFuncCalc);
                            queMovimento.setNamedParameter("REFERENCIA", datRef);
                            queMovimento.setNamedParameter("TIPFOLHAREAL", tipFolReal);
                            // The comment placeholders in the SQL are filled per payroll kind.
                            // Autonomous workers keep only the listed movement types.
                            if (mensalAutonomo) {
                                queMovimento.replaceSQLComment("MENSALAUTONOMO1",
                                        "AND (MOV.TIPEVENTO = 1 OR (MOV.TIPMOV = 'M' AND MOV.TIPEVENTO = -1 AND EVE.IDENTIFICACAO IN (195,196,197)))");
                            } else if (!"N".equals(tipFolReal) || !mensalIntermitente) {
                                queMovimento.replaceSQLComment("MENSALAUTONOMO1", "AND MOV.TIPMOV<>'S'");
                            }
                            if (tipFolReal.equals("I")) {
                                queMovimento.replaceSQLComment("CALCULOINTERMITENTE",
                                        "AND (:TIPFOLHA = 'I' AND EVE.INTERMITENTE <> 'S')");
                                queMovimento.replaceSQLComment("UNION_INTERMITENTE", getUnionIntermitente());
                            }
                            if (tipFolReal.equals("T")) {
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO1",
                                        "AND EVE.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPMOV MOV WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC AND MOV.REFERENCIA = :REFERENCIA");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO2", "AND (");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO3",
                                        "       (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'M')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO4",
                                        "    OR (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'F')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO5",
                                        "    OR (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'S')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO6",
                                        "    OR (:TIPFOLHA = 'T' AND MOV.TIPMOV = 'M' AND EVE.IDENTIFICACAO IN (178,119,193,194,195,196,197))");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO7",
                                        "    OR (:TIPFOLHA = 'D' AND MOV.TIPMOV = 'D')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO8",
                                        "    OR (:TIPFOLHA = 'A' AND MOV.TIPMOV = 'A')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO9",
                                        "    OR (:TIPFOLHA = 'F' AND MOV.TIPMOV = 'E')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMO0",
                                        "    OR (:TIPFOLHA = 'R' AND MOV.TIPMOV IN ('M','R','F','D','S'))");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMOA",
                                        "    OR (:TIPFOLHA = 'C' AND MOV.TIPMOV = 'C')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMOB",
                                        "    OR (:TIPFOLHA = 'U' AND MOV.TIPMOV = 'U')");
                                queMovimento.replaceSQLComment("FOLHAAUTONOMOC", ") )");
                            }
                            // Inactive events are still read when they appear among the old
                            // complementary events. Only the code part before ':' is used.
                            if (listaEventosAntigos != null && !listaEventosAntigos.isEmpty()) {
                                StringBuilder builder = new StringBuilder();
                                for (String codEvento : listaEventosAntigos.keySet()) {
                                    if (StringUtils.isNotEmpty(builder)) {
                                        builder.append(",");
                                    }
                                    int index = codEvento.indexOf(":");
                                    codEvento = codEvento.substring(0, index);
                                    builder.append(codEvento);
                                }
                                queMovimento.replaceSQLComment("WHEREATIVO",
                                        "WHERE (EVE.ATIVO = 'S' OR EVE.ATIVO = 'N' AND EVE.CODEVENTO IN ("
                                        + builder.toString() + "))");
                            } else {
                                queMovimento.replaceSQLComment("WHEREATIVO", "WHERE EVE.ATIVO = 'S'");
                            }
                            if (!booFolhaIncorporacao) {
                                if (tipFolReal.equals("T")) {
                                    queMovimento.setNamedParameter("TIPFOLHA", tipFolReal);
                                } else {
                                    queMovimento.setNamedParameter("TIPFOLHA", tipFol);
                                }
                            } else if (booFolhaIncorporacao) {
                                queMovimento.setNamedParameter("TIPFOLHA", "N");
                            }
                            queMovimento.setNamedParameter("ULTDIAREF", ultDiaDatRef);
                            ResultSet rsetMov = null;
                            Timestamp today = new Timestamp(System.currentTimeMillis());
                            ResultSet rsRowSetMov = null;
                            // The movement query runs twice: once into a cached provider for
                            // formulas, and again as a live cursor for the loop. A failure
                            // building the first is only traced.
                            try {
                                rsRowSetMov = queMovimento.executeQuery();
                                QueMovimentosTypeProvider rstpQueMov = QueMovimentosTypeProvider.build(rsRowSetMov);
                                formulaInterpreter.addDataProvider("queMovimento", rstpQueMov, false);
                                formulaInterpreter.setRstpMov(rstpQueMov);
                            } catch (Exception e1) {
                                trace("Falha ao montar RowSetTypeProvider do queMovimentos.\nMensagem da exce\u00e7\u00e3o: "
                                        + e1.getMessage());
                                e1.printStackTrace();
                            } finally {
                                if (rsRowSetMov != null) {
                                    rsRowSetMov.close();
                                    rsRowSetMov = null;
                                }
                            }
                            try {
                                try {
                                    rsetMov = queMovimento.executeQuery();
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(25, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                ResultSetTypeProvider rstpMov;
                                try {
                                    rstpMov = new ResultSetTypeProvider(rsetMov);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(26, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                queEvtsDigi = null;
                                if (!ctx.isCalcComplementar()) {
                                    try {
                                        queEventosDigitados.setNamedParameter("CODEMP", codEmp);
                                        queEventosDigitados.setNamedParameter("CODFUNC", codFuncCalc);
                                        queEventosDigitados.setNamedParameter("REFERENCIA", datRef);
                                        queEventosDigitados.setNamedParameter("TIPFOLHA",
                                                tipFol.equals("F") ? tipFolReal : tipFol);
                                        queEvtsDigi = queEventosDigitados.executeQuery();
                                        while (queEvtsDigi.next()) {
                                            PayrollItem itm = new PayrollItem();
                                            itm.setCodEve(queEvtsDigi.getBigDecimal("CODEVENTO"));
                                            itm.setCodForm(queEvtsDigi.getBigDecimal("CODFORM"));
                                            itm.setReflexivos(queEvtsDigi.getString("REFLEXIVOS"));
                                            itm.setIdentificacao(queEvtsDigi.getString("IDENTIFICACAO"));
                                            itm.setDescEve(queEvtsDigi.getString("DESCREVENTO"));
                                            itm.setIndEve(queEvtsDigi.getBigDecimal("INDICE"));
                                            itm.setSeqEve(queEvtsDigi.getInt("SEQUENCIA"));
                                            itm.setTipoEve(queEvtsDigi.getInt("TIPEVENTO"));
                                            itm.setValEve(queEvtsDigi.getBigDecimal("VLREVENTO"));
                                            itm.setVlrOriEve(queEvtsDigi.getBigDecimal("VLRORIGINAL"));
                                            itm.setIndOrigEve(queEvtsDigi.getBigDecimal("INDORIGINAL"));
                                            itm.setUnidEve(queEvtsDigi.getString("UNIDADE"));
                                            itm.setBaseLiqEve(queEvtsDigi.getString("BASELIQUIDO"));
                                            itm.setDigitadoEve("S");
                                            itm.setCodUsuEve(codUsu);
                                            itm.setNomeUsuEve(nomeUsu);
                                            itm.setAcumulador("N");
                                            itm.setUsadoESocial(queEvtsDigi.getString("USADOESOCIAL"));
                                            itm.setDhalterEve(queEvtsDigi.getTimestamp("DHALTER"));
                                            itm.setIncSobreMedias(queEvtsDigi.getString("INCSOBREMEDIAS"));
                                            itm.setIntegraCtb(queEvtsDigi.getString("INTEGRACTB"));
                                            lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                                        }
                                    } catch (Exception e1) {
                                        erros.add(folExcepFac.genErroInd(33, e1));
                                        computeTime(start_time);
                                        continue;
                                    }
                                }
                                BigDecimal salLiq = BigDecimal.ZERO;
                                BigDecimal salBruto = BigDecimal.ZERO;
                                formulaInterpreter.setVariable("TOTLIQU", 0);
                                formulaInterpreter.setVariable("TOTDESC", 0);
                                formulaInterpreter.setVariable("TOTPROV", 0);
                                Number result = null;
                                Number indice = null;
                                BigDecimal valor = null;
                                BigDecimal valorInd = null;
                                BigDecimal totProv = BigDecimal.ZERO;
                                BigDecimal totDesc = BigDecimal.ZERO;
                                Payroll auxpayroll = new Payroll();
                                // Every non-incorporation run first calculates a nested
                                // incorporation payroll ('X', or 'Y' for complementary). Its
                                // events flagged in the incorporation list are summed into
                                // VLRINCORPORA.
                                if (!booFolhaIncorporacao) {
                                    auxpayroll.setCodEmp(codEmpCalc);
                                    auxpayroll.setCodFunc(codFuncCalc);
                                    auxpayroll.setCodUsu(codUsu);
                                    auxpayroll.setDatPagto(folha.getDatPagto());
                                    if (folhaPassadaFechada) {
                                        auxpayroll.setDatRef(folha.getDatRef());
                                    } else {
                                        auxpayroll.setDatRef(sdf.format(TimeUtils.getMonthStart(TimeUtils.dataAdd(new Timestamp(sdf.parse(folha.getDatRef())
                                                .getTime()), -1, 2))));
                                    }
                                    auxpayroll.setDiasTrab(folha.getDiasTrab());
                                    auxpayroll.setDigitado(folha.getDigitado());
                                    auxpayroll.setParams(folha.getParams());
                                    auxpayroll.setRecalcula(folha.getRecalcula());
                                    auxpayroll.setStatus(folha.getStatus());
                                    auxpayroll.setDtAlter(ctx.getDtCalcForHist());
                                    if (!booFolhaComplementar) {
                                        auxpayroll.setTipFolha("X");
                                    } else {
                                        auxpayroll.setTipFolha("Y");
                                    }
                                    ArrayList<Payroll> auxarray = new ArrayList<>(1);
                                    auxarray.add(auxpayroll);
                                    this.params.setTipFol(auxpayroll.getTipFolha());
                                    CallableCalculator ccincorp = null;
                                    try {
                                        ccincorp = new CallableCalculator(auxarray, this.params, 0);
                                        ccincorp.setListaEventosAntigos(listaEventosAntigos);
                                        Future<PayrollResult> fut = executor.submit(ccincorp);
                                        fut.get();
                                        if (logIncorpora) {
                                            folha.setLog(auxpayroll.getLogs());
                                        }
                                        this.params.setTipFol(tipFol);
                                        for (PayrollItem evt : auxpayroll.getEventos()) {
                                            // The flags array is indexed directly by event code,
                                            // so codes must fall within its length.
                                            if (ctx.getLisEvtsIncorpora()[evt.getCodEve().intValue()] == 1) {
                                                folha.addEventoIncorporacao(evt.getCodEve(), evt.getValEve());
                                                formulaInterpreter.setVariable("VLRINCORPORA",
                                                        ((BigDecimal) formulaInterpreter.getVariable("VLRINCORPORA"))
                                                        .add(evt.getValEve()));
                                            }
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        throw e1;
                                    } finally {
                                        this.params.setTipFol(tipFol);
                                        ccincorp.releaseResources();
                                        ccincorp = null;
                                    }
                                }
                                try {
                                    ctx.getMediasCalculator().initialize(codEmpCalc, codFuncCalc);
                                    ctx.getMediasCalculator().setDtPgto(datPagto);
                                    ctx.getMediasCalculator().setPayrollItems((ArrayList) folha.getEventos());
                                    ctx.getMediasCalculator()
                                            .setIncorporaPayrollItems((ArrayList) auxpayroll.getEventos());
                                    ctx.getMediasCalculator().setHorasSem(rset.getBigDecimal("HORASSEMANAIS"));
                                    ctx.getMediasCalculator()
                                            .setSemanasNoMes(rsetPrefSind.getBigDecimal("SEMANASPORMES"));
                                    ctx.getMediasCalculator().setSuspAvos13(ctx.getSuspAvos13().charAt(0));
                                    ctx.getMediasCalculator().setSuspAvosFer(ctx.getSuspAvosFer().charAt(0));
                                    ctx.getMediasCalculator().setCalcFerPerAqui(ctx.getCalcFerPerAqui().charAt(0));
                                } catch (RegrasCalculoMediasNaoEncontradasException ex) {
                                    // Missing averaging rules abort the remaining employees with
                                    // break.
                                    erros.add(folExcepFac.genErroInd(49, " " + ex.getMessage(), ex));
                                    break;
                                }
                                boolean intermitente = rset.getBigDecimal("CODCATEGESOCIAL")
                                        .compareTo(BigDecimal.valueOf(111L)) == 0;
                                String eventosCompPercent = null;
                                String eventosSempreRecalculam = null;
                                HashMap<String, EventoFolhaComplementar> evtsCompOld = new HashMap<>(30);
                                if (this.params.isCalculoComplementar() && !"X".equals(tipFol)) {
                                    eventosCompPercent = (String) FolhaUtils.getParameterByKey("FPEVECALCCOMP");
                                    if (eventosCompPercent == null) {
                                        eventosCompPercent = "";
                                    }
                                    String[] eventosCompArray = eventosCompPercent.trim().split(",");
                                    eventosSempreRecalculam = (String) FolhaUtils.getParameterByKey("FPEVERECAUTO");
                                    if (eventosSempreRecalculam == null) {
                                        eventosSempreRecalculam = "";
                                    }
                                    String[] eventosSempreRecalcArray = eventosSempreRecalculam.split(",");
                                    String tipSal = rset.getString("TIPSAL");
                                    boolean recalculaTodosComPercent = "S"
                                            .equals("1".equals(tipSal) ? rsetPrefSind.getString("CALCCOMPPERCMEN")
                                            : rsetPrefSind.getString("CALCCOMPPERC"));
                                    queEvtsComplementar = null;
                                    try {
                                        queEventosComplementar.setNamedParameter("CODEMP", codEmp);
                                        queEventosComplementar.setNamedParameter("CODFUNC", codFuncCalc);
                                        queEventosComplementar.setNamedParameter("REFERENCIA", datRef);
                                        queEventosComplementar.setNamedParameter("TIPFOLHA",
                                                tipFol.equals("F") ? tipFolReal : tipFol);
                                        queEvtsComplementar = queEventosComplementar.executeQuery();
                                        while (queEvtsComplementar.next()) {
                                            boolean temComplemento = "S"
                                                    .equals(queEvtsComplementar.getString("TEMCOMPLEMENTO"));
                                            boolean estaNoParametro = Arrays.asList(eventosCompArray)
                                                    .contains(queEvtsComplementar.getString("CODEVENTO"));
                                            boolean recalculaEventoSempre = Arrays.asList(eventosSempreRecalcArray)
                                                    .contains(queEvtsComplementar.getString("CODEVENTO"));
                                            // An event is recalculated when it has a complement,
                                            // is not listed, and the union does not recalculate
                                            // all events by percentage. Listed always-recalculate
                                            // events are recalculated too. Everything else is kept
                                            // as typed.
                                            boolean recalculaEvento = temComplemento && !estaNoParametro
                                                    && (!recalculaTodosComPercent || !temComplemento)
                                                    || recalculaEventoSempre;
                                            PayrollItem itm = buildEventoComplementar(queEvtsComplementar,
                                                    temComplemento, folha);
                                            EventoFolhaComplementar evento = new EventoFolhaComplementar(itm.getCodEve(),
                                                    queEvtsComplementar.getBigDecimal("VLREVENTO"), itm.getIndEve(),
                                                    itm.getTipoEve(), itm.getSeqEve());
                                            evtsCompOld.put(itm.getCodEve() + ":" + itm.getSeqEve(), evento);
                                            if (recalculaEvento) {
                                                continue;
                                            }
                                            lisDigitados.put(itm.getCodEve().toString() + ":" + itm.getSeqEve(), itm);
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        if (queEvtsComplementar != null) {
                                            queEvtsComplementar.close();
                                            queEvtsComplementar = null;
                                        }
                                    }
                                }
                                // Movements are skipped by a compound rule. Type 'G' is always
                                // skipped. Type 'S' is skipped when its event is the configured
                                // gross or net event, or when an intermittent worker is run on an
                                // 'I' payroll. Any other type except 'M' is skipped for an
                                // intermittent worker when the event is not flagged intermittent,
                                // or when it is a rescission movement outside 'I' and 'R'
                                // payrolls. The operator precedence here is load-bearing, so
                                // regroup the parentheses only with care.
                                while (rstpMov.next()) {
                                    if ("G".equals(rsetMov.getString("TIPMOV")) || !"M"
                                            .equals(rsetMov.getString("TIPMOV"))
                                            && !"S".equals(rsetMov.getString("TIPMOV")) && (intermitente
                                            && !"S".equals(rsetMov.getString("INTERMITENTE")) || intermitente
                                            && "R".equals(rsetMov.getString("TIPMOV")) && !"I".equals(tipFolReal)
                                            && !"R".equals(tipFolReal)) || "S".equals(rsetMov.getString("TIPMOV"))
                                            && (rsetMov.getInt("CODEVENTO") == intEveBruto.intValue()
                                            || rsetMov.getInt("CODEVENTO") == intEveLiquido.intValue()
                                            || intermitente && "I".equals(tipFolReal))) {
                                        continue;
                                    }
                                    String codevento = Integer.toString(rsetMov.getInt("CODEVENTO"));
                                    String sequencia = Integer.toString(rsetMov.getInt("SEQUENCIA"));
                                    String codform = Integer.toString(rsetMov.getInt("CODFORM"));
                                    rsetMov.getString("INCSOBREMEDIAS");
                                    if (codevento.equals("10042")) {
                                        System.out.println("");
                                    }
                                    // Events the user typed in win over the formula. Their stored
                                    // value is posted as is, fed to the formula cache under both
                                    // the code and "I_" + code, and added to the bases. The
                                    // formula is then not evaluated.
                                    if (lisDigitados.containsKey(codevento + ":" + sequencia)) {
                                        int cod = Integer.parseInt(codevento);
                                        PayrollItem evtdigi = lisDigitados.get(codevento + ":" + sequencia);
                                        folha.addEvento(evtdigi);
                                        EventoCalculado eve = new EventoCalculado(cod, evtdigi.getTipoEve(),
                                                evtdigi.getValEve());
                                        List<EventoCalculado> lis = lisCalculados.get(cod);
                                        if (lis == null) {
                                            lis = new ArrayList<>();
                                        }
                                        lis.add(eve);
                                        lisCalculados.put(cod, lis);
                                        folha.setDigitado("S");
                                        ctx.getFormulaInterpreterFolha().addFormulaCache(codevento, evtdigi.getValEve());
                                        ctx.getFormulaInterpreterFolha()
                                                .addFormulaCache("I_" + codevento, evtdigi.getIndEve());
                                        // An event with code 1 typed in by the user replaces the
                                        // payroll's base salary with its typed value.
                                        if (evtdigi.getCodEve().equals(BigDecimal.ONE)) {
                                            folha.setSalBase(evtdigi.getValEve());
                                        }
                                        if (evtdigi.getTipoEve() == 1 && !"N".equals(evtdigi.getBaseLiquido())) {
                                            salLiq = salLiq.add(evtdigi.getValEve());
                                            salBruto = salBruto.add(evtdigi.getValEve());
                                            formulaInterpreter.setVariable("TOTLIQU", salLiq);
                                            totProv = totProv.add(evtdigi.getValEve());
                                            formulaInterpreter.setVariable("TOTPROV", totProv);
                                        } else if (evtdigi.getTipoEve() == -1 && !"N".equals(evtdigi.getBaseLiquido())) {
                                            salLiq = salLiq.subtract(evtdigi.getValEve());
                                            totDesc = totDesc.add(evtdigi.getValEve());
                                            formulaInterpreter.setVariable("TOTLIQU", salLiq);
                                            formulaInterpreter.setVariable("TOTDESC", totDesc);
                                        }
                                        BigDecimal evtDigiFlag = evtdigi.getValEve();
                                        BigDecimal vlrAcum = evtdigi.getTipoEve() == -1
                                                ? evtDigiFlag.multiply(BigDecimal.valueOf(-1L)) : evtDigiFlag;
                                        // Typed events are accumulated with the liquid-base flag
                                        // forced to false. Calculated events use their BASELIQUIDO
                                        // column instead.
                                        String avisoLocked = ctx.acumulaNasBasesDoEvento(evtdigi.getCodEve().intValue(),
                                                vlrAcum, false, rsetMov.getString("INCSOBREMEDIAS"));
                                        if (avisoLocked != null) {
                                            erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
                                        }
                                        continue;
                                    }
                                    // In a complementary recalculation, only events with
                                    // TEMCOMPLEMENTO other than 'N' are re-evaluated. The rest are
                                    // left out of the result.
                                    if (this.params.isCalculoComplementar()
                                            && "N".equals(rsetMov.getString("TEMCOMPLEMENTO"))) {
                                        continue;
                                    }
                                    String tipmov = rsetMov.getString("TIPMOV");
                                    String unidade = rsetMov.getString("UNIDADE");
                                    // Value-unit movements that are not rescission movements are
                                    // taken straight from VLRMOV. They skip formula evaluation and
                                    // are cached so later formulas can reference them by code.
                                    if ("V".equals(unidade) && !"R".equals(tipmov)) {
                                        // Rounding mode 6 is HALF_EVEN, so 1.005 becomes 1.00 and
                                        // 1.015 becomes 1.02.
                                        valor = rsetMov.getBigDecimal("VLRMOV").setScale(2, RoundingMode.HALF_EVEN);
                                        formulaInterpreter.addMovimentoCache(Integer.valueOf(codevento), valor,
                                                sequencia);
                                        formulaInterpreter.addFormulaCache(codevento, valor);
                                        valorInd = rsetMov.getBigDecimal("INDICE").setScale(2, RoundingMode.HALF_EVEN);
                                    } else {
                                        try {
                                            // When evaluating, the formula cache is bypassed. The
                                            // boolean is true only for movement types 'F' and 'M'.
                                            result = formulaInterpreter.evalFormulaIgnoringCache(codevento,
                                                    "FM".contains(tipmov), sequencia);
                                        } catch (Exception e1) {
                                            // Only a CalculationMustDieException is tolerated
                                            // here. Any other exception logs error 27 and aborts
                                            // the whole employee loop with break, not continue.
                                            // The cases below refine that exception by its
                                            // subtype.
                                            if (!((Object) e1 instanceof CalculationMustDieException)) {
                                                erros.add(folExcepFac.genErroInd(27,
                                                        " Evento:" + codevento + " F\u00ef\u00bf\u00bdrmula: " + codform,
                                                        e1));
                                                break;
                                            }
                                            if (e1 instanceof RegrasCalculoMediasNaoEncontradasException) {
                                                erros.add(folExcepFac.genErroInd(49, " " + e1.getMessage(), e1));
                                                break;
                                            }
                                            if ((Object) e1 instanceof FalhaRecuperarAcumuladosException) {
                                                erros.add(folExcepFac.genErroInd(50, " " + e1.getMessage(), e1));
                                                break;
                                            }
                                            // An empty vacation table is fatal only when the
                                            // employee's link type carries vacation rights.
                                            // Otherwise the event evaluates to zero.
                                            if ((Object) e1 instanceof TabelaDeFeriasVaziaException) {
                                                if (verificaVinculoFerias()) {
                                                    erros.add(folExcepFac.genErroInd(55, e1));
                                                    break;
                                                }
                                            } else if (e1 instanceof LockedBaseException) {
                                                erros.add(folExcepFac.genErroGen(21,
                                                        " Evento: " + codevento + ", "
                                                        + rsetMov.getString("DESCREVENTO")));
                                                break;
                                            }
                                            result = BigDecimal.ZERO;
                                        }
                                        // NaN or infinite formula results become zero, so a
                                        // division by zero inside a formula yields no event rather
                                        // than an error.
                                        if (!Double.isNaN(result.doubleValue())
                                                && !Double.isInfinite(result.doubleValue())) {
                                            valor = BigDecimal.valueOf(result.doubleValue()).setScale(2, RoundingMode.HALF_EVEN);
                                        } else {
                                            valor = BigDecimal.ZERO;
                                        }
                                        // In a complementary recalculation, the new value never
                                        // falls below the value already paid for the same event
                                        // and sequence.
                                        if (this.params.isCalculoComplementar()) {
                                            EventoFolhaComplementar eventoFolhaComplementar = evtsCompOld.get(codevento
                                                    + ":" + sequencia);
                                            if (eventoFolhaComplementar != null
                                                    && eventoFolhaComplementar.getVlrEvento().compareTo(valor) > 0) {
                                                valor = eventoFolhaComplementar.getVlrEvento();
                                            }
                                        }
                                        // Logging goes to the payroll being built only when the
                                        // incorporation flag and logIncorpora agree, and geraLog
                                        // is on. So the nested incorporation run logs only when
                                        // asked to.
                                        if ((!booFolhaIncorporacao && !logIncorpora
                                                || booFolhaIncorporacao && logIncorpora) && geraLog) {
                                            PayrollLogItem entry = ctx.getFormulaInterpreterFolha().getCurLogEntry();
                                            entry.setValue(valor);
                                            entry.setTipEvt(rsetMov.getInt("TIPEVENTO"));
                                            entry.setDescEvt(rsetMov.getString("DESCREVENTO"));
                                            folha.addLog(PayrollLogEntry.toPayrollLogEntry(entry, true));
                                        }
                                        try {
                                            formulaInterpreter.createNewLogEntry(codevento);
                                            // The index comes from the movement row for value-unit
                                            // movements. Otherwise it comes from the "I_" formula,
                                            // falling back to the event's default INDICE_EVENTO
                                            // when the formula gives null or zero.
                                            if (!"R".equals(tipmov) && "V".equals(unidade)) {
                                                indice = rsetMov.getBigDecimal("INDICE").setScale(2, RoundingMode.HALF_EVEN);
                                            } else {
                                                indice = formulaInterpreter.evalFormulaIgnoringCache("I_" + codevento,
                                                        false, sequencia);
                                                if (indice == null || indice.doubleValue() == 0.0) {
                                                    indice = rsetMov.getBigDecimal("INDICE_EVENTO").setScale(2, RoundingMode.HALF_EVEN);
                                                }
                                            }
                                            if (Double.isNaN(indice.doubleValue())
                                                    || Double.isInfinite(indice.doubleValue())) {
                                                indice = 0.0;
                                            }
                                        } catch (Exception e1) {
                                            if (!((Object) e1 instanceof CalculationMustDieException)) {
                                                e1.printStackTrace();
                                                erros.add(folExcepFac.genErroInd(27,
                                                        " Evento:" + codevento + " F\u00ef\u00bf\u00bdrmula(INDICE): "
                                                        + codform, e1));
                                                break;
                                            }
                                            // Past this point a TabelaDeFeriasVaziaException only
                                            // matters for employees whose link type carries
                                            // vacation rights. Other CalculationMustDie subtypes
                                            // not handled here are rethrown as an internal
                                            // failure, which ends the whole batch.
                                            if (!((Object) e1 instanceof TabelaDeFeriasVaziaException)) {
                                                if (e1 instanceof RegrasCalculoMediasNaoEncontradasException) {
                                                    erros.add(folExcepFac.genErroInd(49, " " + e1.getMessage(), e1));
                                                    break;
                                                }
                                                if (e1 instanceof LockedBaseException) {
                                                    erros.add(folExcepFac.genErroGen(21,
                                                            " Evento: " + codevento + ", "
                                                            + rsetMov.getString("DESCREVENTO")));
                                                    break;
                                                }
                                                e1.printStackTrace();
                                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00228",
                                                        new Exception("Falha Interna do c\u00e1lculo para (CODEMP: "
                                                        + codEmp + " | CODFUNC: " + codFuncCalc + "):"
                                                        + System.lineSeparator() + e1.getMessage()));
                                            }
                                            if (verificaVinculoFerias()) {
                                                erros.add(folExcepFac.genErroInd(55, e1));
                                                break;
                                            }
                                        }
                                        try {
                                            // The index is kept at scale 3 while values are kept
                                            // at scale 2.
                                            valorInd = BigDecimal.valueOf(indice.doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
                                        } catch (Exception e1) {
                                            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01538",
                                                    new Exception("Falha ao converter valor do \u00ef\u00bf\u00bdndice do evento: "
                                                    + codevento + ".(CODEMP: " + codEmp + " | CODFUNC: " + codFuncCalc
                                                    + ")"));
                                        }
                                        if ((!booFolhaIncorporacao && !logIncorpora
                                                || booFolhaIncorporacao && logIncorpora) && geraLog) {
                                            PayrollLogItem entry = ctx.getFormulaInterpreterFolha().getCurLogEntry();
                                            entry.setValue(valorInd);
                                            folha.addLog(PayrollLogEntry.toPayrollLogEntry(entry, false));
                                        }
                                    }
                                    // Only positive values of at least 0.001 become events. Zero
                                    // and negative results are dropped and never reach the totals
                                    // or lisCalculados.
                                    if (valor.compareTo(BigDecimal.ZERO) > 0
                                            && valor.compareTo(BigDecimal.valueOf(0.001)) >= 0) {
                                        int codEvento = rsetMov.getInt("CODEVENTO");
                                        PayrollItem itm = null;
                                        // On rescission payrolls an event with the same code and
                                        // sequence already on the payroll is summed into, not
                                        // duplicated. If more than one item matches, the last one
                                        // wins.
                                        if ("R".equals(tipFol)) {
                                            for (PayrollItem item : folha.getEventos()) {
                                                if (item.getCodEve().compareTo(BigDecimal.valueOf(codEvento)) == 0
                                                        && item.getSeqEve() == rsetMov.getInt("SEQUENCIA")) {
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
                                        } else {
                                            itm = new PayrollItem();
                                            itm.setCodEve(BigDecimal.valueOf(codEvento));
                                            itm.setCodForm(rsetMov.getBigDecimal("CODFORM"));
                                            itm.setReflexivos(rsetMov.getString("REFLEXIVOS"));
                                            itm.setIdentificacao(rsetMov.getString("IDENTIFICACAO"));
                                            itm.setDescEve(rsetMov.getString("DESCREVENTO"));
                                            itm.setIndEve(valorInd);
                                            itm.setSeqEve(rsetMov.getInt("SEQUENCIA"));
                                            itm.setTipoEve(rsetMov.getInt("TIPEVENTO"));
                                            // Deductions are accumulated into the bases with a
                                            // negative sign. For example, a deduction of 150.00
                                            // enters the bases as -150.00.
                                            BigDecimal vlrAcum = itm.getTipoEve() == -1
                                                    ? valor.multiply(BigDecimal.valueOf(-1L)) : valor;
                                            try {
                                                String avisoLocked = ctx.acumulaNasBasesDoEvento(codEvento, vlrAcum,
                                                        !"N".equals(rsetMov.getString("BASELIQUIDO")),
                                                        rsetMov.getString("INCSOBREMEDIAS"));
                                                if (avisoLocked != null) {
                                                    erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
                                                }
                                            } catch (Exception e1) {
                                                erros.add(folExcepFac.genErroGen(21,
                                                        " Evento: " + codevento + ", "
                                                        + rsetMov.getString("DESCREVENTO")));
                                            }
                                            itm.setValEve(valor);
                                            itm.setVlrOriEve(valor);
                                            itm.setIndOrigEve(valorInd);
                                            itm.setUnidEve(rsetMov.getString("UNIDADE"));
                                            itm.setBaseLiqEve(rsetMov.getString("BASELIQUIDO"));
                                            itm.setCodUsuEve(codUsu);
                                            itm.setNomeUsuEve(nomeUsu);
                                            itm.setAcumulador("N");
                                            itm.setDhalterEve(today);
                                            itm.setProtegido(rsetMov.getString("PROTEGIDO"));
                                            itm.setUsadoESocial(rsetMov.getString("USADOESOCIAL"));
                                            itm.setIncSobreMedias(rsetMov.getString("INCSOBREMEDIAS"));
                                            itm.setIntegraCtb(rsetMov.getString("INTEGRACTB"));
                                            itm.setCodParcPens(rsetMov.getBigDecimal("CODPARCPENS"));
                                            folha.addEvento(itm);
                                        }
                                        // The net total is the sum of earnings minus the sum of
                                        // deductions, counting only events with BASELIQUIDO 'S'.
                                        // Gross adds the earnings only. For example, earnings of
                                        // 3000 and deductions of 450 give a gross of 3000 and a
                                        // net of 2550.
                                        if (rsetMov.getInt("TIPEVENTO") == 1
                                                && "S".equals(rsetMov.getString("BASELIQUIDO"))) {
                                            salLiq = salLiq.add(valor);
                                            salBruto = salBruto.add(valor);
                                            formulaInterpreter.setVariable("TOTLIQU", salLiq);
                                            totProv = totProv.add(valor);
                                            formulaInterpreter.setVariable("TOTPROV", totProv);
                                        } else if (rsetMov.getInt("TIPEVENTO") == -1
                                                && "S".equals(rsetMov.getString("BASELIQUIDO"))) {
                                            salLiq = salLiq.subtract(valor);
                                            totDesc = totDesc.add(valor);
                                            formulaInterpreter.setVariable("TOTLIQU", salLiq);
                                            formulaInterpreter.setVariable("TOTDESC", totDesc);
                                        }
                                        EventoCalculado eve = new EventoCalculado(codEvento,
                                                rsetMov.getInt("TIPEVENTO"), valor);
                                        // lisCalculados feeds the movement resolver installed on
                                        // the interpreter. Events posted later in this loop are
                                        // seen by formulas evaluated after them.
                                        List<EventoCalculado> lis = lisCalculados.get(codEvento);
                                        if (lis == null) {
                                            lis = new ArrayList<>();
                                        }
                                        lis.add(eve);
                                        lisCalculados.put(codEvento, lis);
                                    }
                                }
                                // A complementary payroll reports gross and net from the
                                // differences gathered during the monthly recalculation. Those
                                // accumulators are reset for the next employee.
                                if (booFolhaComplementar) {
                                    folha.setSalBruto(provComplementar);
                                    folha.setSalLiq(provComplementar.subtract(descComplementar));
                                    provComplementar = BigDecimal.ZERO;
                                    descComplementar = BigDecimal.ZERO;
                                } else {
                                    folha.setSalLiq(salLiq);
                                    folha.setSalBruto(salBruto);
                                }
                                folha.setMedias(ctx.getMedias(codFuncCalc));
                                rstpMov.closeResultSet();
                            } finally {
                                if (rsetMov != null) {
                                    try {
                                        rsetMov.close();
                                        rsetMov = null;
                                    } catch (Exception e1) {
                                        trace("Falha ao fechar ResultSet rsetMov: " + e1.getMessage());
                                    }
                                }
                                computeTime(start_time);
                            }
                            // Closed bases with a non-zero total are appended as type-0 events
                            // with sequence 0. They are matched against the real payroll type, or
                            // 'I' for intermittent runs.
                            for (Integer codEvento : lisBases) {
                                BigDecimal total = totalizarBase(codEvento);
                                if (total.compareTo(BigDecimal.ZERO) != 0 && ctx.isBaseFechada(codEvento)
                                        && ctx.EvtIsOfPayrollType(codEvento,
                                        "I".equals(tipFolReal) ? tipFolReal : tipFolCalc)) {
                                    PayrollItem itm = new PayrollItem();
                                    itm.setCodEve(BigDecimal.valueOf(codEvento.intValue()));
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
                            folha.setPayrollVariables(formulaInterpreter.getPayrollVariables());
                            rstpFunc.closeResultSet();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        erros.add(folExcepFac.genErroInd(0, null, e1));
                        throw e1;
                    } finally {
                        if (rset != null) {
                            rset.close();
                            rset = null;
                        }
                    }
                }
            } finally {
                // The shared result sets are closed, then the JDBC session and the Jape session,
                // whatever the outcome.
                if (rsetPrefSind != null) {
                    rsetPrefSind.close();
                    rsetPrefSind = null;
                }
                if (rsetRegFiscal != null) {
                    rsetRegFiscal.close();
                    rsetRegFiscal = null;
                }
                if (rsetDifGratif != null) {
                    rsetDifGratif.close();
                    rsetDifGratif = null;
                }
                if (quePerAquisResult != null) {
                    quePerAquisResult.close();
                    quePerAquisResult = null;
                }
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
            PayrollResult result = new PayrollResult();
            result.setErros(erros);
            result.setFolhas(payrolls);
            return result;
        } finally {
            trace("Destroying context, releasing resources");
            // The context and instance resources are released even when the batch throws.
            ctx.destroyContext();
            ctx = null;
            releaseResources();
        }
    }

	/**
	 * Gets the elapsed time from a start taken with System.currentTimeMillis(), logs it with the
	 * company:employee key and passes the same value to the observers.
	 */
	private void computeTime(long start_time) {
		long fim = System.currentTimeMillis();
		trace("[" + codEmpCalc + ":" + codFuncCalc + "] Folha Calculada em: " + (fim - start_time) + " ms");
		notifyObserversTime(fim - start_time);
	}
	

	/**
	 * Cria um item de evento complementar a partir da linha atual do ResultSet.
	 * 
	 * @param rset            ResultSet com dados do evento.
	 * @param recalculaEvento se verdadeiro, aplica o percentual ao valor do evento.
	 * @param folha           folha de pagamento em calculo.
	 */
	@SuppressWarnings("unused")
	private PayrollItem buildEventoComplementar(ResultSet rset, boolean recalculaEvento, Payroll folha)
			throws Exception {
		PayrollItem itm = new PayrollItem();

		itm.setCodEve(rset.getBigDecimal("CODEVENTO"));
		itm.setCodForm(rset.getBigDecimal("CODFORM"));
		itm.setReflexivos(rset.getString("REFLEXIVOS"));
		itm.setIdentificacao(rset.getString("IDENTIFICACAO"));

		itm.setDescEve(rset.getString("DESCREVENTO"));
		itm.setIndEve(rset.getBigDecimal("INDICE"));
		itm.setSeqEve(rset.getInt("SEQUENCIA"));
		itm.setTipoEve(rset.getInt("TIPEVENTO"));

		BigDecimal valorEvento = rset.getBigDecimal("VLREVENTO");

		if (recalculaEvento)
			valorEvento = BibliotecaFolha.addValorPercentual(valorEvento, false);
		itm.setValEve(valorEvento.setScale(2, RoundingMode.HALF_EVEN));

		itm.setVlrOriEve(rset.getBigDecimal("VLRORIGINAL"));
		itm.setIndOrigEve(rset.getBigDecimal("INDORIGINAL"));

		itm.setUnidEve(rset.getString("UNIDADE"));
		itm.setBaseLiqEve(rset.getString("BASELIQUIDO"));
		itm.setDigitadoEve(rset.getString("DIGITADO"));

		itm.setCodUsuEve(codUsu);
		itm.setNomeUsuEve(nomeUsu);

		itm.setAcumulador("N");
		itm.setUsadoESocial(rset.getString("USADOESOCIAL"));
		itm.setDhalterEve(rset.getTimestamp("DHALTER"));

		itm.setIncSobreMedias(rset.getString("INCSOBREMEDIAS"));
		itm.setIntegraCtb(rset.getString("INTEGRACTB"));
		return itm;
	}

	/**
	 * Retorna a quantidade de referencias de folha nos doze meses anteriores ao mes
	 * da ocorrencia de afastamento encontrada; zero se nao houver ocorrencia.
	 */
	@SuppressWarnings("unused")
	private BigDecimal mesesInterAfa(BigDecimal codEmp2, BigDecimal codFuncCalc2, Timestamp datRefCalc2)
			throws Exception {
		BigDecimal totalReferencia = BigDecimal.ZERO;
		Timestamp obterUltimaOcorrencia = obterUltimaOcorrencia(codEmp2, codFuncCalc2, datRefCalc2);
		if (obterUltimaOcorrencia != null) {
			// Window example: an occurrence in month M gives fimRef = first day of M-1 and initRef
			// = first day of M-12. Since fimRef is exclusive, months M-12 through M-2 are counted
			// and M-1 itself is not.
			Timestamp obterMesAnterior = TimeUtils.dataAdd(obterUltimaOcorrencia, -1, Calendar.MONTH);
			Timestamp fimRef = TimeUtils.getMonthStart(obterMesAnterior);
			Timestamp initRef = TimeUtils.dataAdd(fimRef, -11, Calendar.MONTH);
			// Returns zero with no query when no qualifying occurrence overlaps the reference
			// month.
			totalReferencia = obterTotalReferencia(codEmp2, codFuncCalc2, initRef, fimRef);
		}
		return totalReferencia;
	}

	/**
	 * This is appended after another SELECT with UNION ALL, so the count, order and types of these
	 * columns must match that SELECT exactly. Adding or moving a column here without doing the
	 * same there breaks the query.
	 */
	private String getUnionIntermitente() {
		final StringBuilder result = new StringBuilder();
		result.append("UNION ALL\r\n");
		// Multiplying by 1.0 makes each branch return a decimal numeric, so the column types agree
		// with the other branch of the union.
		result.append("SELECT :CODEMP * 1.0 AS CODEMP\r\n");
		result.append(", :CODFUNC * 1.0 AS CODFUNC\r\n");
		result.append(", :REFERENCIA AS REFERENCIA\r\n");
		result.append(", CAST('R' AS CHAR(1)) AS TIPMOV\r\n");
		result.append(", EVE.CODEVENTO * 1.0 AS CODEVENTO\r\n");
		result.append(", 0.0 AS SEQUENCIA\r\n");
		result.append(", EVE.TIPEVENTO * 1.0 AS TIPEVENTO\r\n");
		result.append(", EVE.UNIDADE\r\n");
		// Intermittent events have no movement of their own, so value, index, term and the other
		// movement columns are fixed zeros or NULL.
		result.append(", 0.0 AS VLRMOV\r\n");
		result.append(", 0.0 AS INDICE\r\n");
		result.append(", 0.0 AS PRAZO\r\n");
		result.append(", 0.0 AS CODBCO\r\n");
		result.append(", 0.0 AS NUMCHEQ\r\n");
		result.append(", NULL AS OBS\r\n");
		result.append(", EVE.CODFORM * 1.0 AS CODFORM\r\n");
		result.append(", EVE.DESCREVENTO\r\n");
		result.append(", nullvalue(EVE.SEQCALCULO,0) * 1.0 as SEQCALCULO\r\n");
		result.append(", EVE.BASELIQUIDO AS BASELIQUIDO\r\n");
		result.append(", nullvalue(EVE.INDICE,0) AS INDICE_EVENTO\r\n");
		result.append(", 0.0 AS INDICE_HORA\r\n");
		result.append(", nullvalue(EVE.VLREVENTO,0) AS VLREVENTO_EVENTO\r\n");
		result.append(", 0.0 AS NUFIN\r\n");
		result.append(", EVE.REFLEXIVOS\r\n");
		result.append(", 0.0 AS DIASUTEIS\r\n");
		result.append(", 0.0 AS DIASNAOUTEIS\r\n");
		result.append(", EVE.FOLHA AS FOLHA\r\n");
		result.append(", EVE.FERIAS AS FERIAS\r\n");
		result.append(", EVE.RESCISAO AS RESCISAO\r\n");
		result.append(", EVE.DECTERC AS DECTERC\r\n");
		result.append(", EVE.SEMANAL AS SEMANAL\r\n");
		result.append(", EVE.ADIANTAMENTO AS ADIANTAMENTO\r\n");
		result.append(", EVE.PENSAO AS PENSAO\r\n");
		result.append(", EVE.COMPLEMENTORESC AS COMPLEMENTORESC\r\n");
		result.append(", EVE.PLR AS PLR\r\n");
		result.append(", EVE.RESILICAO AS RESILICAO\r\n");
		result.append(", EVE.PROTEGIDO AS PROTEGIDO\r\n");
		result.append(", EVE.USADOESOCIAL AS USADOESOCIAL\r\n");
		result.append(", EVE.INCSOBREMEDIAS AS INCSOBREMEDIAS\r\n");
		result.append(", EVE.INTEGRACTB AS INTEGRACTB\r\n");
		result.append(", EVE.TIPOINSS AS TIPOINSS\r\n");
		result.append(", EVE.TIPOIRRF AS TIPOIRRF\r\n");
		result.append(", EVE.INTERMITENTE AS INTERMITENTE\r\n");
		result.append(", EVE.IDENTIFICACAO\r\n");
		result.append(", EVE.TEMCOMPLEMENTO\r\n");
		result.append(", NULL AS CODPARCPENS\r\n");
		// ACUMULAOUTROS is 1 when any of the listed incidence flags is 'S', otherwise 0.
		result.append(", (CASE WHEN EVE.FGTS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSDECTERCEIRO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSRESCISAO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PIS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.ISS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.CONTRIBSIND = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALLIQUIDO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALBRUTO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALMINIMO = 'S' THEN 1\r\n");
		result.append("\t\tELSE 0 END) AS ACUMULAOUTROS\r\n");
		// Only active, non-accumulator intermittent events with FOLHA = 'N' and TIPOINSS = 0 are
		// added.
		result.append("FROM TFPEVE EVE\r\n");
		result.append("WHERE EVE.INTERMITENTE = 'S'\r\n");
		result.append("AND EVE.FOLHA='N'\r\n");
		result.append("AND EVE.TIPOINSS = 0\r\n");
		result.append("AND EVE.ACUMULADOR = 'N'\r\n");
		result.append("AND EVE.ATIVO = 'S'");

		return result.toString();
	}

	private BigDecimal getVlrBaseRoe(String codCategESocial) throws Exception {
		BigDecimal vlrBase = BigDecimal.ZERO;
		String listCodCateg = codCategESocial;
		boolean possuiRegistroROE = false;

		// Category 701 widens the search to this fixed group of categories. Any other value is
		// used on its own.
		if ("701".equals(codCategESocial)) {
			listCodCateg = "701, 711, 712, 721, 722, 723, 731, 734, 738, 741";
		}

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT * FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCATEG IN (");
			// The category list is concatenated into the SQL text, not bound as a parameter, so it
			// must be a comma-separated list of numeric codes.
			sql.appendSql(listCodCateg);
			sql.appendSql(")");

			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);

			res = sql.executeQuery();

			// The first query only checks whether a ROE record exists. Without one the result is
			// zero and the movements are never read.
			possuiRegistroROE = res.next();

			// Returning here still runs the finally block, so the statement is released.
			if (!possuiRegistroROE)
				return BigDecimal.ZERO;

			res.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT SUM(MOV.VLRMOV) AS VLRBASE FROM TFPMOV MOV ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = MOV.CODEVENTO ");
			sql.appendSql("WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC ");
			// CODEMP and CODFUNC are not bound again after resetSqlBuf(); only REFERENCIA is added
			// for the second query.
			sql.appendSql("AND MOV.REFERENCIA = :REFERENCIA AND EVE.IDENTIFICACAO = 178");

			sql.setNamedParameter("REFERENCIA", datRef);

			res = sql.executeQuery();

			// SUM over no matching rows still returns one row, with a SQL NULL, so vlrBase can
			// come back null rather than zero.
			if (res.next())
				vlrBase = res.getBigDecimal("VLRBASE");

		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown unchanged.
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

	/**
	 * Retorna a quantidade de referencias distintas no historico salarial (TFPBSU)
	 * do funcionario entre initRef (inclusive) e fimRef (exclusive).
	 * 
	 * @param codEmpresa
	 * @param codFuncionario
	 * @param initRef
	 * @param fimRef
	 * @throws SQLException
	 */
	BigDecimal obterTotalReferencia(final BigDecimal codEmpresa, final BigDecimal codFuncionario, final Timestamp initRef,
			final Timestamp fimRef) throws SQLException {
		BigDecimal totalRef = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(" SELECT count(DISTINCT fol.referencia) AS TOTAL ");
			sql.appendSql(" FROM TFPBSU fol ");
			sql.appendSql(" WHERE fol.CODEMP = :CODEMP ");
			sql.appendSql(" AND fol.CODFUNC = :CODFUNC ");
			// Half-open range: initRef is included and fimRef excluded. A reference counts once
			// however many TFPBSU rows it has.
			sql.appendSql(" AND fol.REFERENCIA >= :INIREF AND fol.REFERENCIA < :FIMREF ");

			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("INIREF", initRef);
			sql.setNamedParameter("FIMREF", fimRef);

			rs = sql.executeQuery();
			if (rs.next()) {
				// COUNT always returns one row, so with no history the result is zero.
				totalRef = rs.getBigDecimal("TOTAL");
			}

		} catch (Exception e) {
			// Any failure is recorded under PES_E00733 and thrown as a SQLException that wraps the
			// original cause.
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00733", new SQLException(e.getMessage(), e));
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

	/**
	 * Retorna a data de inicio da primeira ocorrencia (TFPOCO), com motivo de
	 * afastamento 01, 03, 17, 18, 19, 20, 33 ou 35 no historico (TFPHIS), que se
	 * sobrepoe ao mes de referencia informado; null se nao houver.
	 * 
	 * @param codEmpresa
	 * @param codFuncionario
	 * @param dtReferencia
	 * @throws SQLException
	 */
	Timestamp obterUltimaOcorrencia(BigDecimal codEmpresa, BigDecimal codFuncionario, Timestamp dtReferencia)
			throws SQLException {
		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dtInitOcorrencia = null;

		try {
			sql = new NativeSql(this.jdbc);

			sql.appendSql(" SELECT oco.DTINICOCOR ");
			sql.appendSql(" FROM TFPOCO oco ");
			// The filter on his.CODMOTAFAST drops rows without a matching TFPHIS, so this LEFT
			// JOIN keeps only occurrences that have a history record.
			sql.appendSql(" LEFT JOIN TFPHIS his ON oco.CODHISTOCOR = his.CODHISTOCOR ");
			sql.appendSql(" WHERE oco.CODEMP = :CODEMP AND oco.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND his.CODMOTAFAST IN (01,03,17,18,19,20,33,35) ");
			// An occurrence qualifies if it starts in the month, ends in the month, or was running
			// at the start of the month up to the expected return date DTPREVRET.
			sql.appendSql(" AND ((oco.DTINICOCOR >= :REFERENCIA AND oco.DTINICOCOR < :FIMREFERENCIA) ");
			sql.appendSql(" OR (oco.DTFINALOCOR >= :REFERENCIA AND oco.DTFINALOCOR < :FIMREFERENCIA) ");
			sql.appendSql(" OR (:REFERENCIA >= oco.DTINICOCOR AND :REFERENCIA <= oco.DTPREVRET)) ");
			sql.appendSql(" ORDER BY oco.DTINICOCOR ");

			// The month is [dtReferencia, dtReferencia + 1 month), so dtReferencia is expected to
			// be the first day of the month.
			Timestamp dtFimRef = TimeUtils.dataAdd(dtReferencia, 1, Calendar.MONTH);

			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("REFERENCIA", dtReferencia);
			sql.setNamedParameter("FIMREFERENCIA", dtFimRef);
			rs = sql.executeQuery();

			// Ascending order means the earliest start date is returned.
			if (rs.next()) {
				dtInitOcorrencia = rs.getTimestamp("DTINICOCOR");
			}
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00734", new SQLException(e.getMessage(), e));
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

	@SuppressWarnings("unused")
	private boolean funcionarioDeFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniFerias, int diasFer)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean temFerias = false;

		try {
			// With a null start date nothing is queried and the result is false.
			if (dtIniFerias != null) {
				// The end date is inclusive: diasFer = 30 gives dtFimFerias = start + 29 days.
				Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, (diasFer - 1));

				sql = new NativeSql(ContextoFolha.get().getJdbc());
				sql.appendSql("SELECT 1 FROM TFPFER  ");
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");

				// Oracle adds days to a date with plain arithmetic; the other branch uses DATEADD.
				// Both branches test the same interval.
				if (ContextoFolha.get().getJdbc().isOracle()) {
					// Overlap holds if either end of the requested period falls inside a stored
					// vacation, or either end of a stored vacation falls inside the requested
					// period.
					sql.appendSql(
							"AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql(
							"OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql(
							"OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql(
							"OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");
				} else {
					sql.appendSql(
							"AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql(
							"OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql(
							"OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql(
							"OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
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

	private boolean hasReajusteCCT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref)
			throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" WHERE CODEMP = :CODEMP ");
			sql.appendSql(" AND CODFUNC = :CODFUNC ");
			// Equality, not a range: only an occurrence starting exactly on ref counts.
			sql.appendSql(" AND DTINICOCOR = :REF ");
			sql.appendSql(" AND REAJUSTECCT = 'S' ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REF", ref);

			rs = sql.executeQuery();

			// True only when at least one matching occurrence exists.
			if (rs.next() && rs.getInt(1) > 0)
				res = true;
		} catch (Exception e) {
			throw e;
		} finally {

			// Runs even when the query fails. A failure while closing the ResultSet is swallowed
			// so it cannot hide the original exception.
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}

		}

		return res;
	}

	private void populaVariaveisAvisoPrevio(ResultSet rsetFunc, ParamInfCRes tabInfCRes) throws Exception {
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		
		fHelper.feriasComFaltas(rsetFunc.getInt("DIASFERIAS"), tabInfCRes.getFerPro(), tabInfCRes.getFerVen(), rsetFunc.getTimestamp("DTADM"), tabInfCRes.getDtDem(),
				     faltasVen, faltasPro, rsetFunc.getString("TEMPOPARCIAL"), false);
		
		formulaInterpreter.setVariable("FALTASPRO", faltasPro.getValue());
		formulaInterpreter.setVariable("FALTASVEN", faltasVen.getValue());
		
		int intDiasAviso;
		// For notice type 1, the first 30 days are left out of the month count.
		if(tabInfCRes.getTipoAviSO() == 1) {
			intDiasAviso = tabInfCRes.getDiaAvi() - 30;
		} else {
			intDiasAviso = tabInfCRes.getDiaAvi();
		}
		
		Timestamp datInicioAviso = tabInfCRes.getDtDem();
		
		if("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
			if(tabInfCRes.isConsideraDataIniAPI()) {
				datInicioAviso = TimeUtils.dataAddDay(datInicioAviso, 1);
			}
			
			Timestamp datFimAviso = TimeUtils.dataAddDay(datInicioAviso, intDiasAviso);
			
			// After the end date has been fixed, a dismissal after the 14th moves the counting
			// start to the next month.
			if(TimeUtils.getDay(tabInfCRes.getDtDem()) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(tabInfCRes.getDtDem()), 1);
			}
			
			int intQtdeMeses = 0;
			if(datInicioAviso.compareTo(datFimAviso) <= 0) {
				intQtdeMeses = fHelper.qtdMesesEntreDatas(datInicioAviso, datFimAviso);
			}
			// An end date before the 15th does not count its final month.
			if(intQtdeMeses > 0 && TimeUtils.getDay(datFimAviso) < 15) {
				intQtdeMeses--;
			}
			
			formulaInterpreter.setVariable("MESPROPAP", intQtdeMeses);
			
			if(!fHelper.getFerias().isEmpty() && "S".equals(rsetPrefSind.getString("APIPORPERIODOAQUI"))) {
				MemFerias memFerias = fHelper.getFerias().get(0);
				Timestamp datIniAqui = TimeUtils.getMonthStart(memFerias.getDatIni());
				
				Timestamp dataFimPerAquisitivo = memFerias.getDatFim();
				Timestamp dataInicioPerAquisitivo = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0), 1);
				
				// Steps the acquisition period back one year at a time until it contains the
				// dismissal date or reaches the month of the first vacation record.
				while (TimeUtils.getMonthStart(dataFimPerAquisitivo).compareTo(datIniAqui) > 0 &&
					   (tabInfCRes.getDtDem().compareTo(dataInicioPerAquisitivo) < 0 || tabInfCRes.getDtDem().compareTo(dataFimPerAquisitivo) > 0)) {
					dataFimPerAquisitivo = BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0);
					dataInicioPerAquisitivo = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0), 1);
				}
				
				if(tabInfCRes.getDtDem().compareTo(dataInicioPerAquisitivo) >= 0 &&
				   TimeUtils.getDifference(tabInfCRes.getDtDem(), dataInicioPerAquisitivo) + 1 >= 15) {
					
					dataInicioPerAquisitivo = BibliotecaFolha.somaData(dataInicioPerAquisitivo, 0, 1, 0);
				}
				
				intQtdeMeses = 0;
				// The end is pulled back one day so that the notice end date itself is not
				// included in the monthly 15-day checks below.
				datFimAviso = TimeUtils.dataAddDay(datFimAviso, -1);
				
				while (datFimAviso.compareTo(dataInicioPerAquisitivo) > 0) {
					if (TimeUtils.getDifference(datFimAviso, dataInicioPerAquisitivo) + 1 >= 15) {
						intQtdeMeses++;
					}
					dataInicioPerAquisitivo = BibliotecaFolha.somaData(dataInicioPerAquisitivo, 0, 1, 0);
				}
			}
			formulaInterpreter.setVariable("MESPROPAPFER", intQtdeMeses);
		} else {
			int dia;
			// The same 45/75 day table as in setMesesProp; here both variables receive the same
			// value, with no reduction for vacation already taken.
			if(tabInfCRes.getDiaAvi() < 45) {
				dia = 1;
			} else if(tabInfCRes.getDiaAvi() < 75) {
				dia = 2;
			} else {
				dia = 3;
			}

			formulaInterpreter.setVariable("MESPROPAP", dia);
			formulaInterpreter.setVariable("MESPROPAPFER", dia);
		}
	}
	
	private void setVariaveisAvisoPrevio(Timestamp dtAdm, BigDecimal diasFerias, Timestamp dtDem, String tempoParcial, int ferPro,
									     int ferVen) throws Exception {
		//Faltas
		setFaltasProVen(dtAdm, diasFerias);
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		
		fHelper.feriasComFaltas(FolhaUtils.getDiasFerias(codEmpCalc, codFuncCalc).intValue(), ferPro, ferVen, dtAdm, dtDem,
								faltasVen, faltasPro, tempoParcial, false);
		
		formulaInterpreter.setVariable("FALTASPRO", faltasPro.getValue());

		setMesesProp(dtAdm);
	}

	/**
	 * Returns false only when the employee's link code appears in the comma-separated FPSEMFERIAS
	 * parameter. A null or empty parameter means every link is entitled to vacation. Each entry
	 * must parse as a BigDecimal, otherwise an exception is thrown.
	 */
	private boolean verificaVinculoFerias() throws Exception {
		Object paramSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS");
		String vinculosSemFerias = paramSemFerias == null ? null : paramSemFerias.toString();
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

		if ("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
			Timestamp datInicioAviso = null, datFimAviso = null;
		    datInicioAviso = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
    		
			datFimAviso = TimeUtils.dataAddDay(datInicioAviso, params.getnDiasAvisoP().intValue() - 1);
			Timestamp datFimAvisoReal = datFimAviso;
			
			//Valida se a data de inicio deve ser considerada pelo próximo mes
			if (TimeUtils.getDay(datInicioAviso) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(datInicioAviso), 1);
			}    		    		
			
			//Valida se a data de fim deve ser considerada pelo mes atual
			if (TimeUtils.getDay(datFimAviso) < 15) {
				datFimAviso = TimeUtils.getMonthStart(datFimAviso);
			}

			//Calcula a quantidade de meses indenizados pelo valor, verifica se a diferença de mês é maior que 15 dias
			if (datInicioAviso.before(datFimAviso)) {
				if (TimeUtils.getDifference(datInicioAviso, TimeUtils.getMonthEnd(datInicioAviso)) >= 15) {
					mesesDireito++;
				}

				// The last month is counted separately only when it differs from the first month;
				// this keeps a notice that falls within a single month from being counted twice.
				if (TimeUtils.getDifference(TimeUtils.getMonthStart(datFimAviso), datFimAviso) >= 15 && !TimeUtils.getMonthStart(datInicioAviso).equals(TimeUtils.getMonthStart(datFimAviso))) {
					mesesDireito++;
				}

				int diferencaEmMeses = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getMonthStart(datInicioAviso), TimeUtils.getMonthStart(datFimAviso));

				// Only the months strictly between the first and last are added here, because the
				// two end months were already handled above.
				if (diferencaEmMeses > 1) {
					mesesDireito += (diferencaEmMeses - 1);
				}
			}
			
			//Caso o tipo de aviso prévio seja 1 e haja ao menos 15 dias de descumprimento
			int diasDescumprimento = params.getDiasDescumprimento().intValue();
			if (params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 && diasDescumprimento >= 15) {
				int mesProp = 1;
				if (diasDescumprimento >= 30) {
					// Each full 30 days counts as one month, and a remainder of 15 or more adds
					// another. For example, 50 days gives 1 + 1 = 2, and 44 days gives 1.
					mesProp = (diasDescumprimento / 30) + ((diasDescumprimento % 30) >= 15 ? 1 : 0);
				}
				
				formulaInterpreter.setVariable("MESPROPAP", mesProp);
			} else {
				formulaInterpreter.setVariable("MESPROPAP", mesesDireito);
			}
			
			
			ResultSet rSet = null;
	        try {
	        	Timestamp dataIniAqui = null;
	        	Timestamp dataFimAqui = null;
	        	// When the open-period query finds no row, the employee's most recent acquisition
	        	// period is used instead; if that is also empty, hasResult stays false and the
	        	// period-based count is skipped, so MESPROPAP keeps the value set above.
	        	Timestamp auxData     = null;
	        	
	    		Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
	    		
	    		boolean hasResult = true;
	        	this.quePeriodoAberto.setNamedParameter("CODEMP",  codEmpCalc);
	        	this.quePeriodoAberto.setNamedParameter("CODFUNC", codFuncCalc);
	    		this.quePeriodoAberto.setNamedParameter("DATINI",  sdf.format(new Date(dtAdm.getTime())));
	    		this.quePeriodoAberto.setNamedParameter("DATFIM",  params.getDataDemis());
	    		rSet = quePeriodoAberto.executeQuery();

	    		if (!rSet.next()) {
	    			rSet.close();
	    			rSet = null;

	    			this.queUltimoPeriodo.setNamedParameter("CODFUNC", codFuncCalc);
	    			rSet = this.queUltimoPeriodo.executeQuery();

	    			if (!rSet.next()) hasResult = false;
	    		}

	    		if ("S".equals(rsetPrefSind.getString("APIPORPERIODOAQUI"))) {

	    			if (hasResult) {
    	    			dataIniAqui = rSet.getTimestamp("DTINIAQUI");
    	    			dataFimAqui = rSet.getTimestamp("DTFINAQUI");

    	    			auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
    	    			
    	    			if (dtDemis.after(dataFimAqui)) {
    	    				dataIniAqui = TimeUtils.dataAdd(dataIniAqui, 1, 1);
    	    				dataFimAqui = TimeUtils.dataAdd(dataFimAqui, 1, 1);
    	    				auxData     = TimeUtils.dataAdd(auxData, 1, 1);
    	    			}

    	    			if (dtDemis.before(dataFimAqui)) {
    	    				// Steps the acquisition period back one year at a time until the
    	    				// dismissal date falls between auxData and dataFimAqui, or until the
    	    				// period start would pass dataIniAqui.
    	    				while (TimeUtils.getMonthStart(dataFimAqui).after(dataIniAqui) && 
    	    						(dtDemis.compareTo(auxData) < 0 || dtDemis.compareTo(dataFimAqui) > 0)) {
    	    					dataFimAqui = BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0);
    	    					auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
    	    				}
    	    			}
    	    			
    	    			boolean considerouMesRescisao = false;
    	    			// The dismissal month counts as a whole month only when at least 15 days
    	    			// of it fall inside the acquisition period; the start then moves one month
    	    			// forward so the loop below does not count that month a second time.
    	    			if (dtDemis.compareTo(auxData) >= 0 && TimeUtils.getDifference(dtDemis, auxData) >= 15) {
    	    				auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
    	    				considerouMesRescisao = true;
    	    			}

    	    			mesesDireito = 0;
    	    			// Walks month by month from the acquisition start up to the real notice
    	    			// end, counting a month only when it lies after the dismissal and holds at
    	    			// least 15 days. For example, with the start on the 10th and a notice end
    	    			// 20 days later in the following month, the day count plus one is 21,
    	    			// which is at least 15, so one month is counted.
    	    			while (datFimAvisoReal.compareTo(auxData) > 0) {
    	    				if (auxData.after(dtDemis)) {

    	    					if (!considerouMesRescisao) {
    	    						considerouMesRescisao = true;
    	    						if ((TimeUtils.getDifference(auxData, dtDemis) + 1) >= 15) {
    	    							mesesDireito++;
    	    						}
    	    					}

    	    					if (TimeUtils.getDifference(datFimAvisoReal, auxData) + 1 >= 15) {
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
			// Fixed table by notice days: below 45 gives 1 month, below 75 gives 2, and 75 or more
			// gives 3.
			if(params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(45)) < 0) {
				mesesProporcionais = 1;
			} else if(params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(75)) < 0) {
				mesesProporcionais = 2;
			} else {
				mesesProporcionais = 3;
			}
		}
		
		NativeSql sqlFerGoz = null;
		ResultSet res = null;
		int mesesFerGozada = 0;
		//Diminui uma fração respectiva a meses gozados
		try {
			sqlFerGoz = BibliotecaFolha.buildSQL("sql/queDtIniAquiPeriodo.sql");
			sqlFerGoz.setNamedParameter("CODEMP", codEmp);
			sqlFerGoz.setNamedParameter("CODFUNC", codFuncCalc);
			sqlFerGoz.setNamedParameter("DTDEM", params.getDataDemis());
			res = sqlFerGoz.executeQuery();

			Timestamp dtSaida = null;
			Timestamp dtFinAqui = null;
			if(res.next()) {
				mesesFerGozada = BibliotecaFolha.getMesesFeriasGozadas(codEmp, codFuncCalc, res.getTimestamp("DTINIAQUI"));
				dtSaida = res.getTimestamp("DTSAIDA");
				dtFinAqui = res.getTimestamp("DTFINAQUI");
			}

			if ("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
				
				// Vacation months already taken are subtracted only when there is no leave start
				// date, or when leave started on or after the end of the acquisition period.
				if (dtSaida == null || (dtSaida != null && (dtSaida.after(dtFinAqui) || dtSaida.compareTo(dtFinAqui) == 0)))  {
					mesesDireito -= mesesFerGozada;
				}
				if(mesesDireito < 0) {
					mesesDireito = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesDireito);
			} else {
				// In the fixed-table mode, MESPROPAP keeps the unreduced value and only
				// MESPROPAPFER has the taken vacation months subtracted, with a minimum of zero.
				formulaInterpreter.setVariable("MESPROPAP", mesesProporcionais);
				mesesProporcionais = mesesProporcionais - mesesFerGozada;
				if(mesesProporcionais < 0) {
					mesesProporcionais = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesProporcionais);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sqlFerGoz != null) {
				NativeSql.releaseResources(sqlFerGoz);
				sqlFerGoz = null;
			}
			
			if(res != null) {
				res.close();
				res = null;
			}
		}
	}

	private void setFaltasProVen(Timestamp dtAdm, BigDecimal diasFerias) throws Exception {

		BigDecimal faltasVen  = BigDecimal.ZERO;
		BigDecimal faltasPro  = BigDecimal.ZERO;
		int ferPro = 0;

		String tempoParcial = "N";
		
		Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

		Timestamp dtIniAqui = null;		    	
		Timestamp dtFinAqui = null;
		int faltasTabela = 0, faltasPeriodo = 0;

		NativeSql sql = BibliotecaFolha.buildSQL("sql/queFerVen.sql");
		sql.setNamedParameter("CODEMP",  codEmpCalc);
		sql.setNamedParameter("CODFUNC", codFuncCalc);
		sql.setNamedParameter("DTDEM",   dtDemis);

		ResultSet rSet = sql.executeQuery();
		// Adds up the absence-based reduction over every expired acquisition period. A positive
		// FALTPER stored in the table takes priority over counting absences in the period.
		while(rSet.next()) {
			dtIniAqui = rSet.getTimestamp("DTINIAQUI");
			dtFinAqui = rSet.getTimestamp("DTFINAQUI");
			faltasTabela = rSet.getInt("FALTPER");

			faltasPeriodo = faltasTabela > 0 ? faltasTabela :
										 	   BibliotecaFolha.fFaltasPeriodo(codEmpCalc, codFuncCalc, dtIniAqui, dtFinAqui, true, false);

			int ferVen = BibliotecaFolha.fFerVen(codEmpCalc, codFuncCalc, dtDemis, false).intValue();
			faltasVen = faltasVen.add(BibliotecaFolha.fFaltasPro(ferVen, faltasPeriodo));
		}

		if (rSet != null) {
			JdbcUtils.closeResultSet(rSet);
			rSet = null;
		} 

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		sql = BibliotecaFolha.buildSQL("sql/queFerPro.sql");
		sql.setNamedParameter("CODEMP",  	codEmpCalc);
		sql.setNamedParameter("CODFUNC", 	codFuncCalc);
		sql.setNamedParameter("DTDEM",   	dtDemis);
		rSet = sql.executeQuery();
		if(rSet.next()) {
			dtIniAqui = rSet.getTimestamp("DTINIAQUI");
			dtFinAqui = rSet.getTimestamp("DTFINAQUI");
			faltasTabela = rSet.getInt("FALTPER");

		} else {
			// When there is no current period row, the proportional period starts the day after
			// the last expired period. A null dtFinAqui then throws here, and that error is
			// reported only for links that are entitled to vacation.
			try {
				dtIniAqui = TimeUtils.dataAddDay(dtFinAqui, 1);
				if (dtFinAqui.after(dtDemis)) {
					dtFinAqui = dtDemis;
				}
				faltasTabela = 0;
			} catch (Exception e) {
				if (verificaVinculoFerias()) { 
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01539", new IllegalStateException("Falha ao definir dias de f"+
																							   "ï¿½rias vencidas ou proporcionais.\nProvavelmente a tabela de f"+
																							   "ï¿½rias do funcionï¿½rio estï¿½"+
																							   " vazia.\nEste ï¿½ um estado invï¿½lido, ï¿½ necessï¿½rio verificar e co"+
																							   "rrigir o preenchimento."));
				}
			}
		}

		if (rSet != null) {
			JdbcUtils.closeResultSet(rSet);
			rSet = null;
		} 
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		int diasTrabalhadosNoUltimo = 0;
		// Links excluded by FPSEMFERIAS keep zero days, so they never get a proportional absence
		// reduction.
		if(verificaVinculoFerias()) {
			diasTrabalhadosNoUltimo = TimeUtils.getDifference(dtDemis, dtIniAqui);
		}

		// A proportional period of 14 days or fewer gives no proportional absence reduction.
		if (diasTrabalhadosNoUltimo > 14) {
			faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmpCalc, codFuncCalc, dtIniAqui, dtFinAqui, true, false);

			ferPro = BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc, dtAdm, dtDemis, 0, 0, "RP", false);
			faltasPro = faltasPro.add(BibliotecaFolha.fFaltasPro(ferPro, faltasPeriodo));
		}

		formulaInterpreter.setVariable("FALTASVEN", faltasVen);
		formulaInterpreter.setVariable("FALTASPRO", faltasPro);
	}
	
	private void inicializarPlanoSaude() {
		gloTipoEventoPSaude = 0;
	}
	
	private void limparMedias() {
		BigDecimal mediaCodEmp = BigDecimal.ZERO;
		BigDecimal mediaCodFunc = BigDecimal.ZERO;
		BigDecimal codEmpIncorpora = BigDecimal.ZERO;
		BigDecimal codFuncIncorpora = BigDecimal.ZERO;
		int anoIniIncorpora = 0;
		int anoFimIncorpora = 0;
	}
	
	private void posicionarAfastamento() throws Exception {
		ContextoFolha.get().preparaAfasts();
	}
	
	/**
	 * Results are cached per code, register type and date for the life of this instance. If no row
	 * is found, zero is cached, so the query is not repeated.
	 */
	private BigDecimal getNivelDeGratificacao(String codigo, char tipoReg, Timestamp datRef) throws Exception {
		String strAux = codigo + tipoReg + datRef.toString();
		BigDecimal result = BigDecimal.ZERO;
		if (lisNivGrat.containsKey(strAux)) {
			result = lisNivGrat.get(strAux);
		} else {
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			try {
				// Each cache miss opens its own session, which is closed in the finally block even
				// when the query fails.
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queGratNivel.sql");
				sql.setNamedParameter("CODGRAT", codigo);
				sql.setNamedParameter("TIPREG", tipoReg);
				sql.setNamedParameter("DTMOV", datRef);
				ResultSet rset = null;
				try {
					rset = sql.executeQuery();
					if (rset.next()) {
						result = rset.getBigDecimal("VLRGRAT");
					}
				} finally {
					if (rset != null) {
						JdbcUtils.closeResultSet(rset);
						rset = null;
					}
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				JapeSession.close(hnd);
			}
			lisNivGrat.put(strAux, result);
		}
		return result;
	}


	/**
	 * Reports whether the payroll for datRefAnt, the previous reference, is closed for this
	 * employee; FECHADA greater than zero means closed.
	 */
	public boolean folhaFechada()
			throws Exception
	{
		boolean result = false;
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		try
		{
			hnd = JapeSession.open();
			sql = BibliotecaFolha.buildSQL("sql/queFechada.sql");
			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", datRefAnt);

			ResultSet rset = null;
			try
			{
				rset = sql.executeQuery();

				if (rset.next())
				{
					result = rset.getInt("FECHADA") > 0;
				}
			}
			finally
			{
				if (rset != null)
				{
					JdbcUtils.closeResultSet(rset);

					rset = null;
				}
			}

		}
		finally
		{
			if (sql != null)
			{
				NativeSql.releaseResources(sql);

				sql = null;
			}

			JapeSession.close(hnd);
		}

		return result;
	}

	private int buscaUltimoDia(boolean calcResiduo, int mes, int ano) throws Exception {
		// TIPMES "C" or empty means a commercial 30-day month. Only the admission-residue case
		// uses real calendar days, and even then February counts as 30 when FEVEREIRO30 is "S".
		if (("C").equals(rsetPrefSind.getString("TIPMES")) || rsetPrefSind.getString("TIPMES").isEmpty()) {
			if (calcResiduo) {
				if (mes == 2 && "S".equals(rsetPrefSind.getString("FEVEREIRO30"))) {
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

	/**
	 * Returns the base salary for the given day count. When VINCULO is 30, the gratification level
	 * for CODNIVELREF replaces SALBASE. Scale 2 with rounding mode 4 means HALF_UP throughout.
	 */
	private BigDecimal getSalarioBase(ResultSet rset, BigDecimal dia) throws Exception {
		BigDecimal result;

		/* Sálario Base */
		if (rset.getInt("VINCULO") == 30) {
			result = getNivelDeGratificacao(rset.getString("CODNIVELREF"), 'N', datRefCalc);

		} else {
			result = rset.getBigDecimal("SALBASE");
		}

		// Calcula Salario por Hora
		if (rset.getInt("TIPSAL") == 5) {
			// For hourly pay (TIPSAL 5) on a "D" payroll, the rate is turned into a twelfth-based
			// figure: rate x (HORASSEM x 5) / (12 x dia). For example, 20 x (44 x 5) / (12 x 1) =
			// 366.67.
			if (tipFolCalc.equals("D")) {
				result = result.multiply(rset.getBigDecimal("HORASSEM").multiply(BigDecimal.valueOf(5))).
						divide(BigDecimal.valueOf(12).multiply(dia), 2, RoundingMode.HALF_UP);

			} else {
				// For any other payroll type, the hourly rate is simply multiplied by dia.
				result = result.multiply(dia);
			}
		} else {
			// TODO verificar se dia atingiu o ultimo dia do mes
			int ultimoDia = 12;

			if (!tipFolCalc.equals("D")) {
				// The period length comes from the union preference, so rsetPrefSind must already
				// be positioned on a row.
				ultimoDia = buscaUltimoDia(("S").equals(rsetPrefSind.getString("CALCRESIDUOADM")), datRefDD.getMes(), datRefDD.getAno());

			}
			// Pay is prorated only when dia is below the period length: twelfths on "D", otherwise
			// days out of 30. For example, 3000 with dia 15 gives 3000 x 0.5 = 1500.00. With dia
			// 10, 10/30.0 is a binary fraction, so setScale(2, RoundingMode.HALF_UP) fixes the result to cents.
			if (dia.intValue() < ultimoDia) {
				if (tipFolCalc.equals("D")) {
					result = result.multiply(new BigDecimal(dia.intValue() / 12.0)).setScale(2, RoundingMode.HALF_UP);

				} else {
					result = result.multiply(new BigDecimal(dia.intValue() / 30.0)).setScale(2, RoundingMode.HALF_UP);

				}
			}
		}
		return result;
	}

	private void inicializaVarComplementar() {
		formulaInterpreter.setVariable("INSSCPLN", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLD", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLR", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSMESAMES", "N");
		formulaInterpreter.setVariable("FOLHACPL", "N");
		// todo porcentagem sindicato
		formulaInterpreter.setVariable("PERCSINDICAL", BigDecimal.ZERO);
	}

	private void inicializaNovasVariaveis() {
		formulaInterpreter.setVariable("MOTIVOAFA", " ");
		formulaInterpreter.setVariable("RECOMPOECOMPL", "N");
		formulaInterpreter.setVariable("DATALICGESTANTE", dataZero);
		formulaInterpreter.setVariable("DATAAFASTAMENTO", dataZero);
		formulaInterpreter.setVariable("FOLHACPL", "N");
		formulaInterpreter.setVariable("DIAFERINTERMITENTE", 0);
		formulaInterpreter.setVariable("DIASUTEISTRABREF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("DIASAFAEMPRESA", BigDecimal.ZERO);
	}

	/**
	 * Order matters here: complementary defaults are set first, then the "R" variables are loaded
	 * for the rescission reference, and inicializaVarCalc runs last.
	 */
	private void carregaVarComplementar() throws Exception {

		inicializaVarComplementar();

		formulaInterpreter.setVariable("TIPOAVISO", 0);
		formulaInterpreter.setVariable("MESPROPAP", 0);

		Timestamp datRefRescisao = gloDataRefRescisao;

		// CARREGA VARIAVES
		retornaVariaveis(datRefRescisao, "R");

		formulaInterpreter.setVariable("REFEREORIGEM", datRefRescisao);

		// When &DIASTRA is absent, DIASTRA falls back to zero.
		diasTrab = (variaveisList.get("&DIASTRA") != null ? new BigDecimal((variaveisList.get("&DIASTRA")).toString()) : BigDecimal.ZERO);

		formulaInterpreter.setVariable("DIASTRA", diasTrab);
		formulaInterpreter.setVariable("CAUAFA", variaveisList.get("&CAUAFA"));
		formulaInterpreter.setVariable("FGTSMESANT", variaveisList.get("&FGTSMESANT"));

		formulaInterpreter.setVariable("PAR13S", 0);

		inicializaVarCalc();
	}

	private void inicializaVarCalc() {
		formulaInterpreter.setVariable("REFERE", datRefCalc);
		formulaInterpreter.setVariable("ANOATU", datRefDD.getAno());
		formulaInterpreter.setVariable("MESATU", datRefDD.getMes());
		formulaInterpreter.setVariable("DIAATU", datRefDD.getDia());
		formulaInterpreter.setVariable("DATAPAGAMENTO", datPagtoCalc);

		// A "X" payroll is exposed to formulas as "N".
		if ("X".equals(tipFolCalc)) {
			formulaInterpreter.setVariable("TIPFOL", "N");
		} else {
			formulaInterpreter.setVariable("TIPFOL", tipFolCalc);
		}

		formulaInterpreter.setVariable("REFEREPAGTO", TimeUtils.getMonthStart(datPagtoCalc));
		formulaInterpreter.setVariable("ULTDIAREFERE", TimeUtils.diasPorMes(datRefDD.getAno(), datRefDD.getMes()));
	}

	private void copiarFixosRefAnt() throws Exception {

	}

	/**
	 * Loads the stored KEY=VALUE lines for this employee, reference and payroll type into
	 * variaveisList. Keys are upper-cased, and entries from earlier calls stay unless overwritten.
	 */
	private void retornaVariaveis(Timestamp referencia, String tipFol) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			sql = BibliotecaFolha.buildSQL("sql/queTFPVCA.sql");

			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOL", tipFol);

			ResultSet rset = null;

			try {
				rset = sql.executeQuery();

				if (rset.next()) {
					String text = rset.getString("VARIAVEIS");

					if (StringUtils.getEmptyAsNull(text) != null) {
						StringTokenizer lisConf = new StringTokenizer(text, "\n\r");
						String[] item;

						while (lisConf.hasMoreElements()) {

							item = lisConf.nextToken().split("=");

							try {
								// A value of "00:00:00" is skipped, so the key keeps any earlier
								// value or stays absent.
								if ("00:00:00".equals(item[1])) {
									// horario zerado nao e carregado
								} else {
									// A value containing ":" or "/" is read as a timestamp, a
									// numeric one as BigDecimal, and anything else is kept as
									// text.
									if (item[1].contains(":") || item[1].contains("/")) {
										variaveisList.put(item[0].toUpperCase(), TimeUtils.toTimestamp(item[1]));
									} else {
										if (StringUtils.isNumeric(item[1])) {
											variaveisList.put((item[0].toUpperCase()), new BigDecimal(item[1]));
										} else {
											variaveisList.put(item[0].toUpperCase(), (item[1]));
										}
									}
								}
							} catch (Exception e) {
								// A line without "=" or with an unparsable value is traced and
								// skipped, and the rest of the lines are still loaded.
								trace("[retornaVariavel] Erro ao converter valor de variï¿½vel " + item[0].toUpperCase());
							}
						}
					}
				}

			} finally {
				if (rset != null) {
					JdbcUtils.closeResultSet(rset);

					rset = null;
				}

			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);

				sql = null;
			}

			JapeSession.close(hnd);
		}

	}

	private void diasUteisNaoUteisTrab(BigDecimal codEmp, BigDecimal codFunc, Timestamp datAdm, Timestamp datRef, Timestamp datDemissao, String tipFol, VarInt diasUteisTrab, VarInt diasNaoUteisTrab, int diaApuraPonto, boolean booRef)
			throws Exception {
		Timestamp datIni = null;
		Timestamp datFim = null;

		if (booRef) {
			datIni = TimeUtils.getMonthStart(datRef);
			datFim = TimeUtils.getMonthEnd(datRef);

		} else {

			// Obtendo data inicial da apuracao de ponto
			datIni = BibliotecaFolha.getDatIniApuraPonto(codEmp, codFunc, datRef);

			// Obtendo data final da apuracao de ponto
			datFim = BibliotecaFolha.getDatFimApuraPonto(codEmp, codFunc, datRef);

		}

		// Ajusta datInicial em caso de mes de admissao
		if (TimeUtils.getMonthStart(datAdm).compareTo(TimeUtils.getMonthStart(datRef)) == 0) {
			// In the admission month the period starts at admission. If that falls after the
			// computed end, the end moves to month end so the range stays ordered.
			datIni = datAdm;

			if (datIni.compareTo(datFim) > 0) {
				datFim = TimeUtils.getMonthEnd(datRef);

			}
		}

		// Ajusta datFim em caso de demisso
		if (tipFol.equals("R") && datDemissao != null && datDemissao.compareTo(datFim) < 0) {
			datFim = datDemissao;

		}

		// The working-day count is reused only when company, start and end all match the previous
		// call. Otherwise fDiasUteis is queried again and the cache is refreshed.
		if (codEmpDiasUteis.compareTo(codEmp) == 0 && datIniDiasUteis.compareTo(datIni) == 0 && datFimDiasUteis.compareTo(datFim) == 0) {
			diasUteisTrab.setValue(gloDiasUteisTrab);

		} else {
			diasUteisTrab.setValue(BibliotecaFolha.fDiasUteis(codEmp, datIni, datFim));
			gloDiasUteisTrab = diasUteisTrab.getValue();

			datIniDiasUteis = datIni;
			datFimDiasUteis = datFim;
		}

		// Non-working days are the inclusive calendar span minus working days. For example, 1st to
		// 30th is 29 + 1 = 30 days; with 22 working days that leaves 8.
		diasNaoUteisTrab.setValue(TimeUtils.getDifference(datFim, datIni) + 1 - diasUteisTrab.getValue());

		BibliotecaFolha.diasUteisNaoUteisFerias(codEmp, codFunc, diasUteisTrab, diasNaoUteisTrab, datIni, datFim);

		// Leave occurrences are only looked at when there are working or non-working days. Each
		// one's working and non-working days are subtracted from the totals.
		if (diasUteisTrab.getValue() > 0 || diasNaoUteisTrab.getValue() > 0) {
			// Contemplando ocorrencias de afastamento
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;

			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queOcoDiasUteis.sql");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DATINI", datIni);
				sql.setNamedParameter("DATFIM", datFim);

				ResultSet rset = null;

				try {
					rset = sql.executeQuery();

					while (rset.next()) {
						Timestamp datFimAfast;
						Timestamp datIniAfast;
						int diasUteis;

						// A leave with no end date, or one ending after the period, is capped at
						// the period end.
						if (rset.getTimestamp("DTFINALOCOR") != null && rset.getTimestamp("DTFINALOCOR").compareTo(datFim) <= 0) {
							datFimAfast = rset.getTimestamp("DTFINALOCOR");
						} else {
							datFimAfast = datFim;
						}

						// Ajusta datIniAfast em caso do afastamento
						// ser nulo ou portador de deficiencia
						datIniAfast = BibliotecaFolha.getDatInicioAfastamento(rset.getString("AFASTAMENTO"), rset.getTimestamp("DTINICOCOR"), datIni, datFim, rset.getBigDecimal("NUOCOR"));

						// Caso tenha mais de uma ocorrência em um mesmo mes, devido à relação
						// com a data datFimAfast poderá calcular dias não úteis antecipadamente
						// em um período anterior

						if (datIniAfast.compareTo(datFimAfast) <= 0) {
							// Obtem a diferenca em dias uteis do periodo de afastamento
							diasUteis = BibliotecaFolha.fDiasUteis(datIniAfast, datFimAfast);

							diasUteisTrab.setValue(diasUteisTrab.getValue() - diasUteis);
							diasNaoUteisTrab.setValue(diasNaoUteisTrab.getValue() - (TimeUtils.getDifference(datFimAfast, datIniAfast) + 1 - diasUteis));
						}

					}
				} finally {
					if (rset != null) {
						JdbcUtils.closeResultSet(rset);

						rset = null;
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

				JapeSession.close(hnd);
			}
		}

		// Overlapping leave occurrences can subtract past zero, so both counters are floored at 0.
		if (diasUteisTrab.getValue() < 0) {
			diasUteisTrab.setValue(0);

		}

		if (diasNaoUteisTrab.getValue() < 0) {
			diasNaoUteisTrab.setValue(0);

		}
	}

	/**
	 * Builds an OR of TIPMOV clauses, and the whole result is wrapped in parentheses when it is
	 * not empty.
	 */
	private String getFiltro() {
		String strFiltro = "";

		if (booLancarEventosFixos) {
			if ("R".equals(tipFol)) {
				// strEveFixo and strEveMovimento are inserted verbatim into the IN list, so they
				// must already be comma-separated SQL values.
				strFiltro = "(MOV.TIPMOV IN ('F', 'M', 'R', 'D') " + (StringUtils.getEmptyAsNull(strEveFixo) != null ? (" AND MOV.CODEVENTO IN (" + strEveFixo + ")) ") : ") ");
			} else {
				strFiltro = "(MOV.TIPMOV = 'F'" + (StringUtils.getEmptyAsNull(strEveFixo) != null ? (" AND MOV.CODEVENTO IN (" + strEveFixo + ")) ") : ") ");
			}
		}

		if (booLancarMovimentoMensal) {
			String strTipMov = "M";

			if (tipFolCalc.equals("F")) {
				strTipMov = "E";
			} else if (tipFolCalc.equals("R")) {
				// The embedded quotes make this render as IN ('R','M').
				strTipMov = "R','M";
			} else if (tipFolCalc.equals("A")) {
				strTipMov = "A";
			} else if (!tipFolCalc.equals("L")
					&& !tipFolCalc.equals("C") && tipFolCalc.equals("U")) {
				strTipMov = tipFolCalc;
			}

			if (!strFiltro.isEmpty()) {
				strFiltro += " OR ";
			}

			strFiltro += " (MOV.TIPMOV IN ('" + strTipMov + "')" + (StringUtils.getEmptyAsNull(strEveMovimento) != null ? (" AND MOV.CODEVENTO IN (" + strEveMovimento + ")) ") : ") ");
		}

		if (booLancarMovimento13os) {
			if (!strFiltro.isEmpty()) {
				strFiltro += " OR ";
			}

			strFiltro += " (MOV.TIPMOV = 'D') ";
		}

		// A "X" payroll discards every clause built above and keeps only F and M.
		if ("X".equals(tipFolCalc)) {
			strFiltro = "(MOV.TIPMOV IN ('F','M'))";
		}

		if (!strFiltro.isEmpty() && mensalAutonomo) {
			strFiltro += " OR ";
		}

		// Autonomous monthly pay adds TIPMOV S on top of whatever filter already exists.
		if (mensalAutonomo) {
			strFiltro += "MOV.TIPMOV IN ('S')";
		}

		if (!strFiltro.isEmpty()) {
			strFiltro = "(" + strFiltro + ")";
		}

		return strFiltro;
	}

	private void prepararMovimento() throws Exception {
		String strSeqInicial = Integer.valueOf(TimeUtils.getDay(datIniMovCalc)).toString();
		String strSeqFinal = Integer.valueOf(TimeUtils.getDay(datFimMovCalc)).toString();
		String strFiltroTipMov;

		String filtro = getFiltro();

		// strFiltroTipMov opens a parenthesis here. It is closed by strFiltroTipMovAux for
		// TIPMOV2, and for TIPMOV only inside the production branch.
		if (!filtro.isEmpty()) {
			strFiltroTipMov = " AND (" + filtro;

			if (booLancarFolhaSuplementar && StringUtils.getEmptyAsNull(strEveSuple) != null) {
				strFiltroTipMov += " OR (MOV.TIPMOV = 'S' AND MOV.CODEVENTO IN (" + strEveSuple + "))";
			}
		} else {
			// With no filter at all, a literal TIPMOV value is still used so the clause stays
			// syntactically complete.
			strFiltroTipMov = " AND (MOV.TIPMOV = 'SEM FILTRO'";
			filtro = "'VAZIO'";
		}

		queMovimento.setReuseStatements(true);

		if (tipFolCalc.equals("R")) {
			// A rescission reads movements from the reference date onward, not only the exact
			// reference.
			StringUtils.replaceString("MOV.REFERENCIA = :REFERENCIA", "MOV.REFERENCIA >= :REFERENCIA", queMovimento.getSqlBuf());
		}

		if (tipFolCalc.equals("X")) {
		}

		StringBuffer strFiltroTipMovAux = new StringBuffer(strFiltroTipMov + ")");

		// The second filter targets the M2 alias, so table references are renamed before
		// substitution.
		StringUtils.replaceString("TFPMOV", "M2", strFiltroTipMovAux);
		queMovimento.replaceSQLComment("FILTRO TIPMOV2", strFiltroTipMovAux.toString());

		// mostra movimento de Producao
		if (booLancarMovimentoProducao) {
			strFiltroTipMov += " OR (MOV.TIPMOV = 'P' AND MOV.SEQUENCIA >= " + strSeqInicial + " AND MOV.SEQUENCIA <= " + strSeqFinal + ")";
			strFiltroTipMov += ")";

			queMovimento.replaceSQLComment("FILTRO TIPMOV", strFiltroTipMov);
		}

		// The ordering is applied only when the folha.ordem.do.calculo parameter is positive and
		// resolves to a non-empty order.
		int ordNum = ((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.ordem.do.calculo")).intValue();

		if (ordNum > 0) {
			String ordem = BibliotecaFolha.getOrdem("M", ordNum);

			if (!ordem.isEmpty()) {
				queMovimento.replaceSQLComment("ORDEM", "ORDER BY " + ordem);
			}
		}

		// A complementary payroll is restricted to net-base events, events with a complement, and
		// identification 124.
		if (gloFolhaComplementar) {
			queMovimento.replaceSQLComment("FILTRO BASELIQUIDO", "AND (EVE.BASELIQUIDO = 'S' OR EVE.TEMCOMPLEMENTO = 'S' OR EVE.IDENTIFICACAO = 124)");
		}
	}

	private void inicializaParamCalc(String tipFol)
			throws Exception {

		// The configuration is keyed by tipFolCalc, while tipFol decides fortnight and fixed
		// events. A missing key reads as false.
		Map<String, String> mapConf = BibliotecaFolha.getConfFromTSIConf(0, "PARCALC_" + tipFolCalc);

		//redefine parametros
		booLancarMovimentoMensal = ("S".equals(mapConf.get("LANCARMOVIMENTOMENSAL")));
		booLancarFolhaSuplementar = ("S".equals(mapConf.get("LANCARFOLHASUPLEMENTAR")));
		booLancarMovimento13os = ("S".equals(mapConf.get("LANCARMOVIMENTO13OS")));
		booCalcularArredondamento = ("S".equals(mapConf.get("CALCULARARREDONDAMENTO")));
		booNaoCalcularfuncionariosdeferias = ("S".equals(mapConf.get("NAOCALCULARFUNCIONARIOSDEFERIAS")));
		booCalcularAdiantamento = ("S".equals(mapConf.get("CALCULARADIANTAMENTO")));
		booLancarMovimentoProducao = ("S".equals(mapConf.get("LANCARMOVIMENTOPRODUCAO")));
		booNaoCalculaAfastados = ("S".equals(mapConf.get("POPNAOCALCULAAFASTADOS")));

		if (tipFol.equals("R") || tipFol.equals("N")) {
			booQuinzena = ("S".equals(mapConf.get("POPQUINZENA")));
			booLancarEventosFixos = true;
		} else {
			booQuinzena = false;
			booLancarEventosFixos = false;
		}

		strEveSuple = mapConf.get("EVENTOSSUPLEMENTAR");
		strEveFixo = mapConf.get("EVENTOSFIXOS");
		strEveMovimento = mapConf.get("EVENTOSMOVIMENTO");
	}

	/**
	 * A zero or negative accumulated base is returned as zero.
	 */
	public BigDecimal totalizarBase(int codEvento) throws Exception {
		BigDecimal total = BigDecimal.ZERO;

		// Busca valor do aux
		total = ContextoFolha.get().getBase(codEvento);

		return (total.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : total);

	}
	
	
	
	/**
	 * Returns true only when the employee has a TFPBAS row with STATUS = 1 for the month before
	 * dtRef. For example, a dtRef of 15/03 checks reference 01/02.
	 */
	boolean folhaAnteriorFechada(Timestamp dtRef) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean folhaFechadaRef = false;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC" +
					" AND REFERENCIA = :REFERENCIA AND STATUS = 1");
			sql.setNamedParameter("CODEMP", this.codEmpCalc);
			sql.setNamedParameter("CODFUNC", this.codFuncCalc);
			sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH)));
			
			res = sql.executeQuery();
			if (res.next()) {
				folhaFechadaRef = true;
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
		
		return folhaFechadaRef;
	}
	
	/**
	 * Returns true when no TFPBAS row exists for this employee with a reference earlier than the
	 * first day of dtRef's month. Rows in that same month do not count.
	 */
	boolean primeiraFolhaFunc(Timestamp dtRef) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean primeiraFolha = true;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC" +
					" AND REFERENCIA < :REFERENCIA");
			sql.setNamedParameter("CODEMP", this.codEmpCalc);
			sql.setNamedParameter("CODFUNC", this.codFuncCalc);
			sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(dtRef));
			
			res = sql.executeQuery();
			if (res.next()) {
				primeiraFolha = false;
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
		
		return primeiraFolha;
	}
  
	/**
	 * Works out the worked days for the reference month and publishes them to the formula
	 * interpreter as DIASTRA. It also sets DIADIVSALBASE, TOTAFA, DIASAFA and MOTIVOAFA, and
	 * updates the vacation, paid-leave and absence flags in the fields. Requires rsetPrefSind to
	 * be positioned on a row. The result is never negative.
	 */
	private BigDecimal calcularDiasTrabalhados(Timestamp datRef, Timestamp datAdm, String tipFol, int tipSal, char par13s, BigDecimal horasSemana) throws Exception {
		int diasFerias = BibliotecaFolha.verificaFerias(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());
		int diasAbono = BibliotecaFolha.verificaAbono(codEmpCalc, codFuncCalc, 0, datRef, recalculo);

		JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmpCalc, codFuncCalc);
		BigDecimal codCategESocial = null;
		if (JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL") != null && !JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL").equals("")) {
			codCategESocial = JsonUtils.getBigDecimal(dadosFunc, "CODCATEGESOCIAL");
		}
		
		booFeriasOk = (diasFerias > 0 || diasAbono > 0);

		int diaLicRem = 0;
		// For collective vacation on an "F" payroll, paid-leave days are the part of the
		// collective period that exceeds the vacation days the employee is entitled to.
		if (this.tipFol.equals("F") && feriasCol) {
			NativeSql sql = null;
			ResultSet rSet = null;
			
			try {
				sql = new NativeSql(jdbc);
				// A first calculation reads the open vacation record. A recalculation reads the
				// most recent already-applied record instead, ordered so that the first row is the
				// latest.
				if (!recalculo) {
					sql.appendSql("SELECT NUMDIASFER AS DIASFERIAS, DTINIAQUI, DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL AND ATUALFERGOZ = 'N'");		
				}else {
					sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER AS DIASFERIAS FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S' AND DTSAIDA IS NOT NULL " +
		    			"ORDER BY DTINIAQUI DESC, SEQUENCIA DESC");
				}

                sql.setNamedParameter("CODEMP", this.codEmpCalc);
                sql.setNamedParameter("CODFUNC", this.codFuncCalc);
                
                rSet = sql.executeQuery();
                if (rSet.next()) {
                	BigDecimal diasFer = BigDecimal.ZERO;
                	if (datPagto.after(rSet.getTimestamp("DTFINAQUI"))) {
		    			diasFer = rSet.getBigDecimal("DIASFERIAS");
		    		}else {
	    				int ferpro = BibliotecaFolha.fFerPro(this.codEmpCalc, this.codFuncCalc, datAdm, TimeUtils.dataAddDay(params.getIniFerias(), -1), 0, 0, "RP", false);
	    				int ferven = BibliotecaFolha.fFerVen(this.codEmpCalc, this.codFuncCalc, TimeUtils.dataAddDay(params.getIniFerias(), -1), false).intValue();
	    				// With at least one overdue period the full 12 months count; otherwise
	    				// only the proportional months do. At 2.5 days per month, 12 months gives
	    				// 30 days and 4 months gives 10.
	    				int mesesDireito = ferven >= 1 ? 12:ferpro;
	    				diasFer = BigDecimal.valueOf(mesesDireito*2.5);
		    		}
                	if (diasFer == null) diasFer = BigDecimal.ZERO;
                	// The collective period is inclusive of both ends, so 01/12 to 20/12 gives 19
                	// + 1 = 20 days.
                	BigDecimal diasFerCol = BigDecimal.valueOf(TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime())) + 1);
                	if (diasFerCol == null) diasFerCol = BigDecimal.ZERO;
                	
                	// If the collective period fits within the entitlement, there is nothing left
                	// over, and regular paid leave is checked instead. With 20 collective days and
                	// 10 entitled, diaLicRem is 10.
                	if (diasFerCol.compareTo(diasFer) <= 0) {
                		diaLicRem = BibliotecaFolha.verificaLicRem(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());
                	}else {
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
		}else {
			diaLicRem = BibliotecaFolha.verificaLicRem(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());	
		}
		
		booLicRemOk = (diaLicRem > 0);
	    diaLicRemRef.setValue(diaLicRem);
	
		// Starts from the days already set in diasTrab. The branches below replace this value only
		// when diasTrab is zero or when eSocial category 111 applies on an "N" payroll.
		BigDecimal diaTrab = diasTrab;
		
		boolean calcResiduoAdm = "S".equals(rsetPrefSind.getString("CALCRESIDUOADM"));
		boolean calcResiduo = "S".equals(rsetPrefSind.getString("CALCRESIDUO"));
		boolean calcResiduoResc = "S".equals(rsetPrefSind.getString("CALCRESIDUORESC"));
		int ultimoDia;
		boolean booAfastaOk = false;

		if (!"X".equals(tipFol)) {
			motivoAfa.setValue("");
			booAfastaOk = BibliotecaFolha.verificaAfastamento(this.codEmpCalc, this.codFuncCalc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
		}
		
		// Admission residue applies only when admission falls in the reference month and year.
		// Termination residue applies only when dismissal does.
		if (calcResiduoAdm) {
			if (TimeUtils.getMonth(datAdm) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(datAdm) != TimeUtils.getYear(datRef)) {
				calcResiduoAdm = false;
			}
		}
		Timestamp dtDem = ContextoFolha.get().getDtDem();
		if (calcResiduoResc) {
			if (dtDem == null || (TimeUtils.getMonth(dtDem) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(dtDem) != TimeUtils.getYear(datRef))) {
				calcResiduoResc = false;
			}
		}
		
		ultimoDia = buscaUltimoDia((calcResiduoAdm || calcResiduoResc || (calcResiduo && booAfastaOk)), TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));

		// A termination dated on day 31 forces the divisor to 31, whatever buscaUltimoDia
		// returned.
		if (("R".equals(tipFol)) && (TimeUtils.getDay(TimeUtils.toTimestamp(params.getDataDemis())) == 31)) {
			ultimoDia = 31;
		}
		
		formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
		
		// Computes the days when none were supplied, except for "R" and "L" payrolls. Category 111
		// on an "N" payroll always enters here.
		if ((diasTrab.compareTo(BigDecimal.ZERO) == 0 && !tipFol.equals("R") && !tipFol.equals("L")) || ((tipFol.equals("N") && codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0))) {
			if (tipFol.equals("S")) {
				diaTrab = BigDecimal.valueOf(5);
			} else if ((!tipFol.equals("D")) && (!tipFol.equals("U"))) {
			    boolean booMesComercial = "C".equals(rsetPrefSind.getString("TIPMES"));
			    
				boolean booAdmissaoNoMes = TimeUtils.getMonthStart(datAdm).compareTo(datRef) == 0;
				
				if(codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0){
					diaTrab = diasTrab;
				}else{
					diaTrab = BigDecimal.ZERO;
	
					if (booAdmissaoNoMes) {
						int diaAdm = TimeUtils.getDay(datAdm);
						// In a commercial month, admission on day 1 counts as a full 30 days.
						// Otherwise the remaining days are inclusive: with a last day of 31 and
						// admission on day 10, the result is 31 + 1 - 10 = 22.
						if (diaAdm == 1 && booMesComercial) {
							diaTrab = BigDecimal.valueOf(30.0);
							formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
						} else {
							diaTrab = new BigDecimal((ultimoDia + 1) - diaAdm);
							formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
						}
					} else {
						
						// Fixed days by salary type: 1 and 5 use 30 or the month's last day, 2
						// uses 15, 3 uses 7 and 4 uses 1. Any other type leaves the value at zero.
						if (tipSal == 1) {
							diaTrab = BigDecimal.valueOf(booMesComercial ? 30 : ultimoDia);
						} else if (tipSal == 2) {
							diaTrab = new BigDecimal(15);
						} else if (tipSal == 3) {
							diaTrab = new BigDecimal(7);
						} else if (tipSal == 4) {
							diaTrab = new BigDecimal(1);
						} else if (tipSal == 5) {
							diaTrab = BigDecimal.valueOf(booMesComercial ? 30 : ultimoDia);
						}
					
						formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
					}
				}
				
				if (((!"X".equals(tipFol))) && ((booFeriasOk) || (booAfastaOk) || (booLicRemOk))) {
					boolean booTemResiduoAfastamento = booAfastaOk && BibliotecaFolha.temAfastamentoNaLista(motivoAfa.getValue()) && "S".equals(rsetPrefSind.getString("CALCRESIDUO"));
									
					// Vacation or paid leave decides the residue setting through CALCRESIDUOFER.
					// Otherwise the absence rule based on CALCRESIDUO and the motive list applies.
					boolean booResiduo = ((booFeriasOk) || (booLicRemOk)) && (diasFerias + diaLicRem > 0) ? "S".equals(rsetPrefSind.getString("CALCRESIDUOFER")) : booTemResiduoAfastamento;
					boolean booMesComRes = (booMesComercial) && (booResiduo) && ((tipSal == 1) || (tipSal == 5));

					int diasAfastamento = this.afastadoPeriodo.getValue();
					int diasParteEmpresa = 0;
					// DIASAFAEMPRESA may hold either a BigDecimal or an Integer, so both types are
					// accepted.
					if(formulaInterpreter.getVariable("DIASAFAEMPRESA").getClass().getName().equals("java.math.BigDecimal"))
						diasParteEmpresa = ((BigDecimal)formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
					else
						diasParteEmpresa = (Integer) formulaInterpreter.getVariable("DIASAFAEMPRESA");

					// Every non-worked day is subtracted together, and the result is clamped at
					// zero. For example, 30 days minus 10 vacation and 5 absence gives 15.
					int dias = diasFerias + diasAfastamento + diaLicRem + diasParteEmpresa;
					// A commercial-month residue outside the admission month recomputes the last
					// day first, so the subtraction starts from the real month length.
					if ((!booAdmissaoNoMes) && (booMesComRes) && (dias > 0)) {
						ultimoDia = buscaUltimoDia(booResiduo, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
						
						diaTrab = BigDecimal.valueOf(ultimoDia);
						formulaInterpreter.setVariable("DIADIVSALBASE", BigDecimal.valueOf(ultimoDia));
					}
					
					if (dias > diaTrab.intValue()) {
						diaTrab = BigDecimal.ZERO;
					}else{
						diaTrab = diaTrab.subtract(new BigDecimal(dias));
					}
				}
				
				ContextoFolha ctx = ContextoFolha.get();
				// The reference days are stored before any conversion to hours, so the context
				// keeps days even when DIASTRA ends up in hours.
				ctx.setDiasTrabRef(diaTrab);

				if(tipSal == 5 && horasSemana != null){
					diaTrab = getDiasTrabEmHoras(diaTrab, horasSemana);
				} else if (codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0 && ctx.isUsaDiaCargaHr()){
					diaTrab = ctx.getHorasTrabRef();
				}

				formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFuncCalc, datRef, TimeUtils.getMonthEnd(datRef)));
			} else {
			    VarInt mesesPerdidos = new VarInt();
				// Thirteenth-salary payrolls ("D", "U") return months of entitlement rather than
				// days. The lost months are exposed both as DIASAFA and as MESPERDECTER.
				diaTrab = mesesDeDireitoDecimoTerceiro(Character.getNumericValue(par13s), datRef, datAdm, rsetPrefSind.getString("TIPMES"), rsetPrefSind.getString("CALCRESIDUOADM"), 
						rsetPrefSind.getString("FEVEREIRO30"), rsetPrefSind.getString("DECTERCPROJETADEZ"), mesesPerdidos);
				formulaInterpreter.setVariable("DIASAFA", mesesPerdidos.getValue());
				formulaInterpreter.setVariable("MESPERDECTER", mesesPerdidos.getValue());
				formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
			}
		} else if (tipFol.equals("R")) {
			Timestamp dtdem = null;

			// For a termination, worked days run from the later of the month start and admission
			// up to the dismissal date. Absence days and company-paid days are then subtracted.
			dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

			Timestamp dtInicio = TimeUtils.getMonthStart(dtdem);
			if (dtInicio.before(datAdm)) {
				dtInicio = datAdm;
			}
			
			diaTrab = BigDecimal.valueOf(BibliotecaFolha.fDiasTrabSemFerias(this.codEmpCalc, this.codFuncCalc, dtInicio, dtdem));
			
			motivoAfa.setValue("");
			boolean temAfastamento = BibliotecaFolha.verificaAfastamento(this.codEmpCalc, this.codFuncCalc, datRef, diasAfastado, this.afastadoPeriodo, motivoAfa, true);
			
			int diasParteEmpresa = 0;
			try {
				diasParteEmpresa = (Integer) formulaInterpreter.getVariable("DIASAFAEMPRESA");
			} catch(Exception e) {
				diasParteEmpresa = ((BigDecimal) formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
			}
			
			if (temAfastamento) {
				diaTrab = diaTrab.subtract(new BigDecimal(this.afastadoPeriodo.getValue() + diasParteEmpresa));
			}

			if(tipSal == 5 && horasSemana != null){
				diaTrab = getDiasTrabEmHoras(diaTrab, horasSemana);
			}			
		}

		formulaInterpreter.setVariable("TOTAFA", this.diasAfastado.getValue());
		
		// On "D" payrolls DIASAFA keeps the lost months set above and is not overwritten with
		// absence days.
		if (!"D".equals(tipFol)) {
			formulaInterpreter.setVariable("DIASAFA", this.afastadoPeriodo.getValue());
		}
		
		formulaInterpreter.setVariable("MOTIVOAFA", motivoAfa.getValue().isEmpty() ? " " : motivoAfa.getValue());
		formulaInterpreter.setVariable("DIASTRA", diaTrab);

		ContextoFolha ctx = ContextoFolha.get();
		
		// The FGTS, RAIS and CAGED absence codes are positioned in the context only outside
		// incorporation payrolls.
		if (params.getCodAfastFGTS() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastFGTS() });
			ctx.getQuelTFPAfaF().seek(key);
		}
	
		if (params.getCodAfastRAIS() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastRAIS() });
			ctx.getQuelTFPAfaR().seek(key);
		}
	
		if (params.getCodAfastCAGED() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastCAGED() });
			ctx.getQuelTFPAfaC().seek(key);
		}

		if (diaTrab.compareTo(BigDecimal.ZERO) < 0) {
		  diaTrab = BigDecimal.ZERO;
		}

		return diaTrab;
	}

    /**
     * Sets MESESMEDIAINTERM and BASEMEDIAINTERM. These come from the distinct months and the sum
     * of net-base earnings on "N" and "R" payrolls over the last 12 months. Opens and closes its
     * own session and connection.
     */
    private void calcularVariaveisIntermitenteRescisao(BigDecimal codEmp, BigDecimal codFuncCalc, Timestamp referencia, FormulaInterpreterFolha formulaInterpreter) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        int mesesInterm = 0;
        BigDecimal baseInterm = BigDecimal.ZERO;
        
	    try {
	        hnd = JapeSession.open();
	        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfFacade.getJdbcWrapper();
	        JdbcWrapperFolha.openSession(jdbc);

	        Timestamp dataAux = TimeUtils.dataAdd(referencia, -12, Calendar.MONTH);
	        
			sql = new NativeSql(jdbc);
	        
			sql.appendSql("SELECT SUM(FOL.VLREVENTO) AS VLRTOTAL, COUNT(DISTINCT FOL.REFERENCIA) AS QTDMESES ");
			sql.appendSql("FROM TFPFOL FOL, TFPEVE EVE ");
			
			sql.appendSql("WHERE FOL.CODEMP = :CODEMP ");
			sql.appendSql("AND FOL.CODFUNC = :CODFUNC ");
			sql.appendSql("AND FOL.TIPEVENTO = 1 ");
			sql.appendSql("AND FOL.TIPFOLHA IN ('N', 'R') ");
			sql.appendSql("AND FOL.REFERENCIA >= :REFERENCIA ");
			sql.appendSql("AND EVE.CODEVENTO = FOL.CODEVENTO ");
			sql.appendSql("AND EVE.BASELIQUIDO = 'S' ");
	        
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", dataAux);
			
			res = sql.executeQuery();
			if (res.next()) {
				mesesInterm = res.getInt("QTDMESES");
				baseInterm = res.getBigDecimal("VLRTOTAL");
			}
			
			if (res != null) {
			  res.close();
			}
			
			// With twelve months found, the average uses only the last eleven
			if (mesesInterm == 12) {
		        dataAux = TimeUtils.dataAdd(referencia, -11, Calendar.MONTH);
		        sql.setNamedParameter("REFERENCIA", dataAux);
				
		        res = sql.executeQuery();
				if (res.next()) {
					mesesInterm = res.getInt("QTDMESES");
					baseInterm = res.getBigDecimal("VLRTOTAL");
				}
			}

			// SUM yields null when no rows match, so the base falls back to zero. The month count
			// is then 0.
			if (baseInterm == null) {
				baseInterm = BigDecimal.ZERO;
			}
			
			formulaInterpreter.setVariable("MESESMEDIAINTERM", mesesInterm);
			formulaInterpreter.setVariable("BASEMEDIAINTERM", baseInterm);
			
	    } catch (Exception e) {
	        e.printStackTrace();
			throw e;
	    } finally {
	        JapeSession.close(hnd);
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
    }
	
	/**
	 * Uses "T" as the fixed mode argument of the fuller overload.
	 */
	private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao, Timestamp dtAdm, int tipSal, BigDecimal horasSemana) throws Exception {
		return calcularDiasTrabalhadosIntermitente(codEmp, codFunc, datRef, codConvocacao, "T", dtAdm, tipSal, horasSemana);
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

	/**
	 * Nulls every field and closes the statements and result sets. After this the instance cannot
	 * calculate or notify observers again.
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
		// Unlike the other result sets, this one is closed but its field is left set.
		if(rsQueFormulasNewMed != null) {
			try {rsQueFormulasNewMed.close();}
			catch(Exception e) {
				trace("Falha ao fechar ResultSet rsQueFormulasNewMed: " + e.getMessage());
			}
		}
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
	 * Fun??o para retornar se o funcion?rio foi, ou n?o, admitido no m?s da folha calculada
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param ref M?s de refer?ncia
	 * @return
	 * @throws Exception
	 */
	private boolean admitidoNaReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		boolean admitidoRef = false;
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(ContextoFolha.get().getJdbc());
			sql.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();

			if(!res.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01540", new Exception("Funcion\u00ef\u00bf\u00bdrio n\u00ef\u00bf\u00bdo possui data de admiss\u00ef\u00bf\u00bdo"));
			}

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
			// Residual days apply only when the union preference asks for them and the employee
			// was admitted in the reference month. This choice changes the day count returned by
			// buscaUltimoDia.
			if("S".equals(rsetPrefSind.getString("CALCRESIDUOADM")) && admitidoNaReferencia(CODEMP, CODFUNC, REFERENCIA)) {
				residuos = true;
			}

			// The day count comes from datRef, not from the REFERENCIA parameter.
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
					funData.addProperty("SALBASE",(rs.getString("SALBASECPU") != null ? rs.getString("SALBASECPU") : ""));
					funData.addProperty("SALBASERED", (rs.getString("SALBASERED") != null ? rs.getString("SALBASERED") : ""));
					// SALBASECPU is stored under the SALBASE key so this row has the same keys as
					// the TFPFCPU history rows. The compareAndAdd call then adds it only when no
					// history row is exactly equal to it.
					funData.addProperty("DTINICIO", (rs.getTimestamp("DTINICIORED") != null ? sdf.format(rs.getTimestamp("DTINICIORED")) : ""));
					funData.addProperty("DTFIM", (rs.getTimestamp("DTFIMRED") != null ? sdf.format(rs.getTimestamp("DTFIMRED")) : ""));
					funData.addProperty("SUSPCONTRATO", (rs.getString("SUSPCONTRATO") != null ? rs.getString("SUSPCONTRATO") : ""));

					if (!"".equals(JsonUtils.getString(funData, "DTINICIO"))) {
						historicoReducoes = compareAndAdd(historicoReducoes, funData);
					}
					// Definindo o sal?rio base da TFPFUN
					salbaseTFPFUN = (rs.getBigDecimal("SALBASE") != null) ? rs.getBigDecimal("SALBASE") : BigDecimal.ZERO;
					salbaseRedTFPFUN = (rs.getBigDecimal("SALBASERED") != null) ? rs.getBigDecimal("SALBASERED") : BigDecimal.ZERO;
					salbaseCpuTFPFUN = (rs.getBigDecimal("SALBASECPU") != null) ? rs.getBigDecimal("SALBASECPU") : BigDecimal.ZERO;
					perRedCpuTFPFUN = rs.getBigDecimal("PERREDCPU");

					// A zero SALBASERED on TFPFUN means the reduced salary for a full-month
					// reduction is taken from the history row.
					if (salbaseRedTFPFUN.compareTo(BigDecimal.ZERO) == 0) usaSalRedHistorico = true;
					
					if (salbaseTFPFUN.compareTo(salbaseRedTFPFUN) == 0) {
						salbaseTFPFUN = salbaseCpuTFPFUN;
					}
				}
			} catch (Exception e) {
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

			// With no reduction found in the period, or after a failed lookup, the method returns
			// null rather than a salary.
			if (historicoReducoes.size() == 0) {
				return null;
			}
			
			BigDecimal salarioComReducao = BigDecimal.ZERO;
			BigDecimal salarioSemReducao = BigDecimal.ZERO;

			int totalDiasReducaoReferencia = 0;
			
			// Move the period end to the last day of the month as computed by buscaUltimoDia. This
			// makes a reduction that runs to the end of the period count every remaining day.
			// Field 5 is the day-of-month field from java.util.Calendar.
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

				// Suspension rows are skipped entirely. Their days are not added to
				// totalDiasReducaoReferencia, so further down they are counted among the days paid
				// at the unreduced base.
				if(!booSuspensao) {
					// Both ends are inclusive. For example, from the 1st to the 10th gives a
					// difference of 9, plus 1, which is 10 days.
					diasComReducao = TimeUtils.getDifference(inicioReducao, fimReducao);
					diasComReducao++;
					
					totalDiasReducaoReferencia += diasComReducao;
					if (diasComReducao > diasMes) {
						diasComReducao = diasMes;
					}

					// A reduction that covers the whole month replaces any amount gathered so far.
					// It does not add to it.
					if (diasComReducao == diasMes) {
						salarioSemReducao = BigDecimal.ZERO;
						salarioComReducao = salbaseRedTFPFUN;

						if (usaSalRedHistorico && salbaseRedTFPFCPU != null) {
							salarioComReducao = salbaseRedTFPFCPU;
						}
						
					} else if (diasComReducao < diasMes) {
						salarioComReducao = salarioComReducao.add((salbaseRedTFPFCPU.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(diasComReducao)));
					}
				}
			}

			// diasComReducao here still holds the value from the last non-suspended row, not a
			// total. The unreduced days, however, use the total of all rows. For example, with a
			// base of 4500, diasMes 30 and 10 reduced days, the amount is 4500/30 × 20 = 3000, and
			// option 0 then returns 1000 + 3000 = 4000.
			if (diasComReducao != diasMes && diasComReducao < diasMes) {
				diasSemReducao = diasMes - totalDiasReducaoReferencia;
				salarioSemReducao = (salbaseTFPFUN.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(diasSemReducao));
			}

			// Option "0" is the prorated sum, "1" is the base salary from TFPFUN, and "2" applies
			// the PERREDCPU percentage. Any other value leaves salario null.
			if (opcaoCalculoSalario.equals("0")) {
				salario = salarioComReducao.add(salarioSemReducao);
			} else if (opcaoCalculoSalario.equals("1")) {
				salario = salbaseTFPFUN;
			} else if (opcaoCalculoSalario.equals("2")) {
				// For example, a base of 2000 with PERREDCPU 25 gives 2000 − 20 × 25 = 1500.
				// divide(100) has no scale, so its result is exact.
				salario = salbaseTFPFUN.subtract((salbaseTFPFUN.divide(new BigDecimal(100))).multiply(perRedCpuTFPFUN));
			}		

		} catch (Exception e) {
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
		JsonArray result = null;
		
		// If both arguments are null, the result is null. A null object returns the array
		// unchanged.
		if (array == null && object == null) {
			return result;
		}
		
		if (array != null && object == null) {
			return array;
		}
		
		boolean addData = true;
		
		for (JsonElement element : array) {
			JsonObject obj = (JsonObject) element;
			// JsonObject equality compares every property, so rows that differ only in one field
			// are both kept.
			if (obj.equals(object)) {
				addData = false;
			}
		}
		
		if (array == null) {
			array = new JsonArray();
		}
		
		if (addData) {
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
		JsonArray historico = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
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
			
			while(rs.next()) {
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

	private BigDecimal getCodSind(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codSind = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODSIND FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			if (res.next()) {
				if (res.getBigDecimal("CODSIND") != null) {
					codSind = res.getBigDecimal("CODSIND");
				} else {
					// -1 marks an employee row without a union, which keeps it distinct from the
					// null returned when no employee row exists or the query fails.
					codSind = new BigDecimal(-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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

		return codSind;
	}

	/**
	 * Returns the number of compensatory-aid suspension days that fall inside the reference month.
	 * The employee record is checked first, then the history rows are added. Any error is printed
	 * and whatever was counted up to that point is returned.
	 */
	private int calculaDiasAjudaCompensatoria(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp inicio, Timestamp fim) throws Exception {

		int diasSusp = 0;
		JsonArray historicoSuspensoes = new JsonArray();
		NativeSql sqlFun = null;
		ResultSet rsFun = null;
		Timestamp inicioSuspTFPFUN = null;
		Timestamp fimSuspTFPFUN = null;

		TimeUtils.DataDecoder decoder = TimeUtils.buildDataDecoder(referencia);
		int ano = decoder.getAno();
		int mes = decoder.getMes();

		// Verifica afastamento
		VarInt diasAfa = new VarInt();
		VarInt afastadoPer = new VarInt();
		VarString motAfa = new VarString("");
		
		boolean booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, referencia, diasAfa, afastadoPer, motAfa, true);
		// Residual days apply either when the employee was admitted in this reference month and
		// CALCRESIDUOADM is 'S', or when there is a leave and CALCRESIDUO is 'S'. This flag
		// changes which day is used as the month's last day.
		boolean residuos = ("S".equals(rsetPrefSind.getString("CALCRESIDUOADM")) && admitidoNaReferencia(codEmp, codFunc, referencia)) || ("S".equals(rsetPrefSind.getString("CALCRESIDUO")) && booAfastaOk);

		// dtFim, not the given fim, is the end used to clamp suspensions and to query the history,
		// so the month's last day follows the residual rule.
		int ultimoDia = buscaUltimoDia(residuos, mes, ano);
		Timestamp dtFim = TimeUtils.encodeDate(ano, mes, ultimoDia);
		
		try {
			int diasMes = ultimoDia;
			
			sqlFun = new NativeSql(jdbc);
			sqlFun.appendSql(" SELECT DTINICIORED, DTFIMRED FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sqlFun.appendSql(" AND AJUDACOMP = 'S'");
			sqlFun.appendSql(" AND DTINICIORED <= :FIMREFERENCIA");
			sqlFun.appendSql(" AND DTFIMRED >= :INICIOREFERENCIA");
			sqlFun.setNamedParameter("CODEMP", codEmp);
			sqlFun.setNamedParameter("CODFUNC", codFunc);
			sqlFun.setNamedParameter("FIMREFERENCIA", fim);
			sqlFun.setNamedParameter("INICIOREFERENCIA", inicio);

			rsFun = sqlFun.executeQuery();

			if (rsFun.next()) {

				inicioSuspTFPFUN = rsFun.getTimestamp("DTINICIORED");
				fimSuspTFPFUN = rsFun.getTimestamp("DTFIMRED");

				// This counts days inclusively: one day is taken off the start, so a suspension
				// running from day 5 to day 10 gives 6 days. The start is clamped to the period
				// start and the end to the month's last day.
				diasSusp = TimeUtils.getDifference(TimeUtils.dataAddDay((inicioSuspTFPFUN.before(inicio) ? inicio : inicioSuspTFPFUN), -1), fimSuspTFPFUN.after(dtFim) ? dtFim : fimSuspTFPFUN);

			}

			historicoSuspensoes = getHistoricoSuspensoesByReferencia(codEmp, codFunc, inicio, dtFim);

			if ((historicoSuspensoes.size() != 0) || diasSusp != 0) {
				for (JsonElement registro : historicoSuspensoes) {
					JsonObject registroObj = registro.getAsJsonObject();
					Timestamp inicioSusp = JsonUtils.getTimestamp(registroObj, "DTINICIO");
					Timestamp fimSusp = JsonUtils.getTimestamp(registroObj, "DTFIM");

					// Se forem iguais não calcula
					if (inicioSusp.equals(inicioSuspTFPFUN) && fimSusp.equals(fimSuspTFPFUN)) {
						continue;
					}

					if (inicioSusp.before(inicio)) {
						inicioSusp = inicio;
					}

					if (fimSusp.after(dtFim)) {
						fimSusp = dtFim;
					}

					diasSusp += TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSusp, -1), fimSusp);

				}
			}

			// The total is capped at the month's day count, so overlapping suspensions can never
			// add up to more days than the month has.
			if (diasSusp > diasMes) {
				diasSusp = diasMes;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rsFun != null) {
				rsFun.close();
				rsFun = null;
			}
			if (sqlFun != null) {
				NativeSql.releaseResources(sqlFun);
				sqlFun = null;
			}
		}

		return diasSusp;

	}

	private JsonArray getHistoricoSuspensoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception {
		JsonArray historico = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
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
			while (rs.next()) {
				JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);

				historico.add(reducao);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return historico;

	}

	private JsonObject getDadosEstabilidade(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataDesligamento, Integer codHistoricoEstabilidade)
			throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		String nulo = null;

		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE,\n");
			// The first branch finds occurrences whose stability, extended by QTDMESESESTAB
			// months, reaches past the dismissal date. The second branch finds the latest
			// occurrence of the given history code that covers the dismissal date. Ordering by end
			// descending means only the longest stability is read.
			sql.appendSql("CASE WHEN OCO.DTFINALOCOR IS NULL THEN :DATINIESTAB ELSE\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "")
					+ "SNK_DATE_ADD(CASE WHEN (OCO.DTFINALOCOR > :DATINIESTAB) AND (nullvalue(HIS.QTDMESESESTAB, 0) > 0)\n");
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

			// The query uses nullvalue and SNK_DATE_ADD, which must be translated for the current
			// database dialect before it is run.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

			rs = sql.executeQuery();

			if (rs.next()) {

				Timestamp fimEstabilidade = rs.getTimestamp("DATA_FIMESTAB");
				result.addProperty("fimEstabilidade", (fimEstabilidade != null ? sdf.format(fimEstabilidade) : nulo));

				int ultimoDiaMes = 0;
				int diasEstabilidade = 0;
				int diasEstabMesRescisao = 0;

				if ((fimEstabilidade != null) && fimEstabilidade.after(dataDesligamento)) {
					// Two months are taken off the month difference and the result is floored at
					// zero; for example, with a dismissal on 10/03 and stability ending on 20/07,
					// a difference of 4 months gives 2 full months here.
					int mesesEstabilidade = (FolhaDateUtils.getDifferenceInMonths(dataDesligamento, fimEstabilidade) - 2);
					if (mesesEstabilidade < 0) {
						mesesEstabilidade = 0;
					}

					if (TimeUtils.getMonthStart(dataDesligamento).before(TimeUtils.getMonthStart(fimEstabilidade))) {
						diasEstabilidade = TimeUtils.getDay(fimEstabilidade);

						ultimoDiaMes = buscaUltimoDia(true, TimeUtils.getMonth(fimEstabilidade), TimeUtils.getYear(fimEstabilidade));

						// When the last day found by buscaUltimoDia is below the calendar day of
						// the stability end, the partial days are dropped and counted as one whole
						// month instead.
						if (diasEstabilidade > ultimoDiaMes) {
							diasEstabilidade = 0;
							mesesEstabilidade++;
						}
					} else {
						ultimoDiaMes = TimeUtils.getDay(fimEstabilidade);
					}

					// A remaining fraction of 15 days or more in the final month counts as one
					// more month of stability.
					if (diasEstabilidade >= 15) {
						mesesEstabilidade++;
					}

					int diaDesligamento = TimeUtils.getDay(dataDesligamento);

					// These are the days from the dismissal day to the end of the month, or to the
					// end of stability when it ends in the same month; for example, dismissal on
					// day 10 with a 31-day month gives 21.
					diasEstabMesRescisao = (ultimoDiaMes - diaDesligamento);

					int mesesDirEstabilidade = mesesEstabilidade;
					// The month of dismissal adds one more month of entitlement only when the
					// dismissal day is before the 15th and the days left in that month reach the
					// 15th.
					if ((diaDesligamento < 15) && ((diaDesligamento + diasEstabMesRescisao) >= 15)) {
						mesesDirEstabilidade++;
					}
					diasEstabilidade = diasEstabilidade + diasEstabMesRescisao;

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
	
	/**
	 * Computes the vacation days the employee is entitled to on the day before the vacation
	 * starts. Negative entitlement before the absence step is floored at zero.
	 */
	private BigDecimal getDiasFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, Timestamp datAdm, Timestamp datIniFerias,
			Timestamp datFimFerCol, BigDecimal numDiasFer, BigDecimal faltPer, boolean ferCol, boolean mantemPerAqui, String tempoParcial) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		BigDecimal diasFeriasDireito = BigDecimal.ZERO;

		BigDecimal qtdAnos = BigDecimal.valueOf(BibliotecaFolha.calculaQtdAnos(datAdm, datIniFerias));
		BigDecimal diasFer = FolhaUtils.getDiasFerias(codEmp, codFunc);

		BigDecimal ferPro = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RP", false));

		BigDecimal ferVen = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RV", false));

		BigDecimal diasFeriasGozadas = BigDecimal.valueOf(BibliotecaFolha.ferProGoz(codEmp, codFunc, TimeUtils.dataAddDay((ferCol ? datIniFerias : datIniFerias), -1)));

		// Vested vacation with less than one full year of service is not treated as vested.
		// Instead, the requested days plus a proportional share are used.
		boolean booFerVencMenosUmAno = (qtdAnos.compareTo(BigDecimal.ZERO) == 0) && ferVen.compareTo(BigDecimal.ZERO) > 0;

		if (booFerVencMenosUmAno) {
			ferVen = BigDecimal.ZERO;

			if (ferCol && (numDiasFer == null)) {
				// For collective vacation with no day count given, the count runs inclusively from
				// the vacation start to the end of the planned period, so the same start and end
				// gives 1.
				int val = TimeUtils.getDifference(iniFerias, TimeUtils.toTimestamp(params.getPerPrevFim())) + 1;
				numDiasFer = BigDecimal.valueOf(val);
			}

			// Each proportional month earns one twelfth of the yearly days; for example, 6 months
			// times 30/12 gives 15 days on top of the requested ones.
			diasFeriasDireito = numDiasFer.add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)));

		}

		// Any vested period is counted as exactly one full period, and the proportional part is
		// then ignored.
		if (ferVen.compareTo(BigDecimal.ZERO) > 0) {
			ferPro = BigDecimal.ZERO;
			ferVen = BigDecimal.ONE;
		}

		if (!booFerVencMenosUmAno) {
			if (ferCol) {
				diasFeriasDireito = (ferVen.multiply(diasFer)).add((ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas)));

				// For collective vacation, the yearly allowance is raised when the entitlement
				// exceeds it, so the absence reduction below uses the higher base.
				if (diasFeriasDireito.compareTo(diasFer) > 0) {
					diasFer = diasFeriasDireito;
				}

			} else {
				diasFeriasDireito = ferVen.multiply(diasFer).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas));
			}
		}

		if (diasFeriasDireito.compareTo(BigDecimal.ZERO) < 0) {
			diasFeriasDireito = BigDecimal.ZERO;
		}

		// Absences reduce the entitlement only for collective vacation. The days already taken are
		// subtracted again after that reduction.
		if (ferCol && faltPer != null && (faltPer.compareTo(BigDecimal.ZERO) > 0)) {
			diasFeriasDireito = (BigDecimal.valueOf(BibliotecaFolha.fDiasFer(diasFeriasDireito.intValue(), diasFer.intValue(), faltPer.intValue())));

			diasFeriasDireito = diasFeriasDireito.subtract(diasFeriasGozadas);
		}

		result = diasFeriasDireito;

		return result;
	}

	private void hasConvocacoesCalculadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {
			// The period runs from datRef to the end of its month, so datRef is expected to be the
			// first day of the month.
			String query = "SELECT \r\n" + "\tCOUNT(*)\r\n" + "FROM TFPFCTI FCT\r\n" + "WHERE FCT.CODEMP = :CODEMP AND FCT.CODFUNC = :CODFUNC\r\n"
					+ "  AND FCT.DTINICIO <= :DATFIM AND FCT.DTFIM >= :DATINI\r\n" + "  AND (FCT.CODCONV = :CODCONV OR :CODCONV = 0)\r\n"
					+ "  AND FCT.CALCULADO <> 'S'";

			Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datRef);
			sql.setNamedParameter("DATFIM", fimRef);
			// A call-up code of 0 matches every call-up of the employee.
			sql.setNamedParameter("CODCONV", codConvocacao);

			res = sql.executeQuery();

			BigDecimal val = BigDecimal.ONE;
			String retorno = "N";
			if (res.next()) {
				val = res.getBigDecimal(1);
				// This sets FOLHAINTERMITENTECALC to 'S' only when no uncalculated call-up
				// overlaps the month; if the query returns no row, it stays 'N'.
				retorno = (val.compareTo(BigDecimal.ZERO) == 0 ? "S" : "N");
			}
			formulaInterpreter.setVariable("FOLHAINTERMITENTECALC", retorno);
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
	}

	public void setListaEventosAntigos(HashMap<String, EventoFolhaComplementar> listaEventosAntigos) {
		// This clears the current map before replacing it, so any other holder of the old map sees
		// it emptied.
		this.listaEventosAntigos.clear();
		this.listaEventosAntigos = listaEventosAntigos;
	}

}
