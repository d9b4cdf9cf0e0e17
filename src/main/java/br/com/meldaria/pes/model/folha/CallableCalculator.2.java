/*
 * Computes one batch of Payroll objects by evaluating per-event formulas, and returns them in a
 * PayrollResult together with every FolhaExceptionData collected. call() binds a ContextoFolha to
 * the running thread, prepares reusable NativeSql queries and loads batch-wide values into the
 * FormulaInterpreterFolha. A failure in that setup records a generic error and ends the call. It
 * then handles each payroll in turn: employee row, tipFol-specific interpreter variables, movement
 * rows evaluated into PayrollItems, then totals of closed bases. Evaluated values are kept in
 * lisCalculados for a resolver callback, and incorporation and complementary figures come from
 * nested calculators run on a shared thread pool.
 */
package br.com.meldaria.pes.model.folha;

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
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.EventosPorGrupo;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.exceptions.ComplementarSemParametrosException;
import br.com.meldaria.pes.model.folha.exceptions.FuncionarioDeFeriasException;
import br.com.meldaria.pes.model.folha.exceptions.RecalculoFeriasComCalculoNormalRescisaoException;
import br.com.meldaria.pes.model.folha.exceptions.TabelaDeFormulasVaziaException;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One instance works on one batch: it runs as a Callable and notifies StatusSubject observers of
 * its progress. Its fields hold the state of the employee currently being calculated, so an
 * instance must only run call() on one thread at a time. call() always ends by destroying its
 * context and calling releaseResources, whatever the outcome.
 */
@Deprecated
/**
 * Task que executa o cálculo de um lote de funcionários.
 *
 */
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {
    private static final int MAX_THREADS = 10;
    /**
     * A single fixed pool of MAX_THREADS threads is shared by every instance. call() submits
     * nested CallableCalculator runs here, one for incorporation ('X' or 'Y') and one for each
     * stored sheet of an earlier month in a complementary ('O') calculation. It then blocks on
     * Future.get() until each nested run finishes, so the nested runs for one employee execute one
     * after another.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREADS, tFactory);
    /**
     * Handed to getFormulaInterpreterFolha when call() obtains the interpreter from the context.
     */
    private boolean trace = false;
    /**
     * Reset to 0 for each employee in the general preparation; call() does not read it.
     */
    private int intFerVencObito = 0;
    /**
     * folSem and folQuinzena are exported unchanged as FOLSEM and FOLQUI for every employee in the
     * general branch; call() only reads them.
     */
    private int folSem = 0;
    private int folQuinzena = 0;
    /**
     * Batch number. call() sends status text and the stage-1 notification only when it is 0, so
     * among the calculators only the one holding batch 0 reports progress.
     */
    private int lote;
    /**
     * Requested abono and diasFer counts for the batch. Their sum chooses the quePerAquis variant
     * on recalculation: exactly 30 selects the latest taken period. The 'F' branch may replace
     * them for an employee with NUMDIASFER, ABONOPEC or the rounded collective entitlement, and
     * the replaced value then stays in the field for the next payroll.
     */
    private int diasAbono;
    private int diasFer;
    /**
     * Copied from booComplementar when the session opens. Together with a tipFol other than 'O',
     * it selects the retornaVariaveis path instead of the general branch.
     */
    private boolean gloFolhaComplementar;
    /**
     * Read from the folha.inss.mes.a.mes parameter only for tipFol 'C' and forced to false
     * otherwise. When true, it lifts the TEMCALCMENSAL rejection applied to each employee.
     */
    private boolean booINSSMesAMes;
    private boolean booRescisaoObito;
    /**
     * When true, 'R' and 'F' payrolls copy fixed events of the previous reference through
     * copiarFixosRefAnt, as long as folhaFechada() returns false.
     */
    private boolean booLancarEventosFixos = true;
    /**
     * Enables the per-employee gratification difference query, registered on the interpreter as
     * the queDifGratificacao provider in the general branch.
     */
    private boolean booOrgPub = false;
    /**
     * booLicRemOk and booFeriasOk gate the QueFerias step for tipFol 'N', 'R' and 'A'. Either flag
     * runs the step. booFeriasOk then fills the DIAFER, DIAFERREF, DIAFERADI and ABONOP variables,
     * and booLicRemOk the DIALICREM ones.
     */
    private boolean booLicRemOk;
    private boolean booFeriasOk;
    private boolean booComplementar;
    /**
     * geraLog and logIncorpora together decide which run logs formula evaluations. With
     * logIncorpora false only the main run logs; with it true only the incorporation run logs, and
     * the main payroll then receives that run's logs.
     */
    private boolean geraLog;
    private boolean logIncorpora;
    /**
     * Selects the collective path of the 'F' branch. On that path the dates come from
     * params.getPerPrevIni/Fim, abono is forced to 0, and any shortfall of entitlement becomes
     * DIALICREM days.
     */
    private boolean feriasCol;
    /**
     * Recalculation flag used for historical formulas, DTSAIDA binding and several 'F' and skip
     * checks. Other checks read this.params.isRecalc() instead; the two are separate values.
     */
    private boolean recalculo;
    /**
     * Computed for each employee. When true, the incorporation run uses the payroll's own
     * reference. Otherwise it uses the month start of TimeUtils.dataAdd(reference, -1, 2).
     */
    private boolean folhaPassadaFechada;
    /**
     * Result sets are kept in fields so the outer finally can close any that are still open.
     * rsetPrefSind and rsetRegFiscal are also kept across employees and reused until the syndicate
     * code or the department changes. The others are reopened per employee or per period.
     */
    private ResultSet rsetPrefSind = null;
    private ResultSet rsetRegFiscal = null;
    private ResultSet rsetDifGratif = null;
    private ResultSet quePerAquisResult = null;
    private ResultSet queEvtsDigi = null;
    private ResultSet queEvtsComplementar = null;
    private ResultSet rsQueFormulasNewMed = null;
    /**
     * Company and employee of the payroll being calculated. codFuncCalc is replaced at the start
     * of each payroll and is the value most helper calls receive.
     */
    private BigDecimal codEmpCalc;
    private BigDecimal codFuncCalc;
    /**
     * Worked days of the current employee. The general branch resets them to zero, computes them
     * with one of three day-count helpers, and stores them on the payroll rounded HALF_EVEN: 15.5
     * becomes 16 and 14.5 becomes 14.
     */
    private BigDecimal diasTrab = BigDecimal.ZERO;
    private BigDecimal salBas;
    private BigDecimal codEmp;
    private BigDecimal codUsu;
    /**
     * When non-null, this replaces salBas after getSalarioBase in the general branch. It is also
     * bound as INJECTEDSALBAS, except for an employee for whom calcularSalarioComReducao returns a
     * value.
     */
    private BigDecimal injectedSalbas;
    private String tipFolCalc;
    /**
     * Exported as COMPLDISSIDIO for tipFol 'C'; it starts as "N".
     */
    private String gloDissidio = "N";
    /**
     * tipFol sets the branch flags and most decisions. tipFolReal is tested for the 'I', 'T', 'N',
     * 'R' and 'D' distinctions, is bound into the employee and movement queries, and replaces
     * tipFol in the typed and complementary event queries when tipFol is 'F'.
     */
    private String tipFol;
    private String tipFolReal;
    private String nomeUsu;
    private String abonoIni;
    private String ad13Ferias;
    /**
     * Its first character goes to calcularDiasTrabalhados. For tipFol 'D' its integer value
     * becomes PAR13S.
     */
    private String parcela13;
    /**
     * Compared with "aut". With a real 'I' it turns on the convocation lookup. With 'F' it makes
     * each payroll supply its own payment date, relaxes the check of requested days against
     * NUMDIASFER, and lets diasFer 0 take NUMDIASFER.
     */
    private String indaut;
    private String compensaSabado;
    private String semanaIntResc;
    /**
     * Queries built once per call and reused for every employee with setReuseStatements. The
     * per-employee keys, such as CODFUNC, are rebound before each execution.
     */
    private NativeSql queMovimento = null;
    private NativeSql queFuncionario = null;
    private NativeSql quePerAquis = null;
    private NativeSql queEventosDigitados = null;
    private NativeSql queEventosComplementar = null;
    private NativeSql verificaOcorFer = null;
    private NativeSql queLicRemProxRef = null;
    private NativeSql quePeriodoAberto = null;
    private NativeSql queUltimoPeriodo = null;
    private NativeSql queFormulasNewMed = null;
    private Timestamp datRefCalc;
    private Timestamp datRefAnt;
    private Timestamp gloDataDemissao;
    private Timestamp datReferenciaPagto;
    private Timestamp datRefPSaude;
    private Timestamp ultDiaDatRef;
    private Timestamp datPagtoCalc;
    private Timestamp datIniMovCalc;
    private Timestamp datFimMovCalc;
    /**
     * Epoch timestamp used as the neutral default for date variables such as DTABOI, DTABOF,
     * DTDEMISSAO and DATAESTABILIDADE.
     */
    private Timestamp dataZero = new Timestamp(0L);
    private Timestamp datIniMov;
    private Timestamp datFimMov;
    private Timestamp datRef;
    private Timestamp datPagto;
    private Timestamp datRefOrig;
    private Timestamp iniFerias;
    /**
     * Mutable int holders passed to BibliotecaFolha helpers, which write their results into them.
     * diaFerRef and diaLicRemRef are filled by diasFeriasLicRemNaReferencia. diasUteisTrab and
     * diasNaoUteisTrab are overwritten by each diasUteisNaoUteisTrab call.
     */
    private VarInt diaFerRef = new VarInt();
    private VarInt diaLicRemRef = new VarInt();
    private VarInt diasLicencaRemunerada = new VarInt();
    private VarInt diasUteisTrab = new VarInt();
    private VarInt diasNaoUteisTrab = new VarInt();
    private boolean reajusteCCT = false;
    private boolean booFolhaIncorporacao = false;
    /**
     * Cleared once when call() starts.
     */
    private Map<String, BigDecimal> lisNivGrat = new HashMap();
    /**
     * Items keyed "CODEVENTO:SEQUENCIA", for example "10:0". The map is cleared for each payroll,
     * then filled with typed events and with complementary events that are not to be recalculated.
     * A movement row whose key is present takes that item as it is and skips its formulas.
     */
    private HashMap<String, PayrollItem> lisDigitados = new HashMap();
    /**
     * Earlier events handed in through setListaEventosAntigos, keyed by event code and SEQUENCIA
     * modulo 100. When the map is not empty, the movement query also admits inactive events whose
     * codes appear in these keys. The same map is passed on to the incorporation run.
     */
    private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<>(30);
    /**
     * Evaluated or typed events of the current employee, grouped by event code. It is cleared at
     * the start of each payroll and summed by the resolver registered on the interpreter. A
     * formula therefore only sees events already handled in the current employee's movement order.
     */
    private TreeMap<Integer, List<EventoCalculado>> lisCalculados = new TreeMap();
    /**
     * The batch. Each Payroll is filled in place, and this same list is returned in the
     * PayrollResult.
     */
    private ArrayList<Payroll> payrolls;
    /**
     * Errors and warnings for the whole batch, appended in order. They are returned with the
     * payrolls even when some payrolls were skipped.
     */
    private ArrayList<FolhaExceptionData> erros;
    private JdbcWrapper jdbc = null;
    /**
     * Decoder of datRef, built when the session opens. Its year gives the 31 December end used
     * with DECTERCPROJETADEZ, and its month feeds QTDMESESNAEMPRESA.
     */
    private TimeUtils.DataDecoder datRefDD;
    private FormulaInterpreterFolha formulaInterpreter;
    /**
     * Creates the error and warning objects. setGenericCalcInfo at the start and setCurrentPayroll
     * per payroll attach company, tipFol, reference and payroll to them.
     */
    private FolhaExceptionFactory folExcepFac;
    /**
     * Batch parameters. The incorporation step passes this same object to its nested calculator
     * after changing its tipFol. Several steps also write into it: codEmp, codFunc, codConvocacao,
     * datPagto, dataAvisoPrev and tipFol.
     */
    private PayrollCalcParams params;
    /**
     * Every date string read from or written to params and Payroll objects uses this dd/MM/yyyy
     * formatter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Running sums of the differences added by the complementary month loop, for base-liquid
     * provisions and discounts. They become the 'O' payroll's gross and net figures and are reset
     * right after.
     */
    private BigDecimal provComplementar = BigDecimal.ZERO;
    private BigDecimal descComplementar = BigDecimal.ZERO;
    /**
     * Recomputed from each employee row. mensalAutonomo holds when tipFolReal is 'N' and VINCULO
     * is 90; mensalIntermitente holds when CODCATEGESOCIAL is 111. Together they choose the
     * MENSALAUTONOMO1 filter of the movement query.
     */
    private boolean mensalAutonomo = false;
    private boolean mensalIntermitente = false;

    @Override
    public PayrollResult call() throws Exception {
        // The context is bound to the current thread before anything else. Code reached from here,
        // such as the movement resolver and the intermittent day-count branches, reaches it
        // through ContextoFolha.get().
        ContextoFolha ctx = new ContextoFolha();
        ctx.makeCurrent();
        // Map from "CODEMP:CODFUNC" keys to an already-calculated flag. Below, it is checked only
        // for the first payroll of the batch.
        HashMap<String, Boolean> calculados = this.params.getCalculados();
        try {
            // Gross and net event codes, later used to drop 'S' movement rows. Any parameter
            // lookup that throws is ignored and leaves its code at 0.
            Integer intEveLiquido = 0;
            Integer intEveBruto = 0;
            try {
                intEveLiquido = (Integer) FolhaUtils.getParameterByKey("FPCODEVELIQS");
                intEveBruto = (Integer) FolhaUtils.getParameterByKey("FPCODEVEBRUS");
            } catch (Exception e1) {}
            // Taken from the context. The variables set on it during this setup phase are not set
            // again per employee.
            formulaInterpreter = ctx.getFormulaInterpreterFolha(trace);
            ctx.setTipFol(tipFol);
            ctx.setTipFolReal(tipFolReal);
            // A real tipFol 'I' marks the whole context as intermittent. The general branch sets
            // the same flag per employee for CODCATEGESOCIAL 111.
            if (tipFolReal.equals("I")) {
                ctx.setIntermitente(true);
            }
            ctx.setCodEmpFolha(codEmp.intValue());
            // Recalculation holds when params say so, or when the calculados map flags the batch's
            // first payroll. The key joins company and employee: company 1 and employee 25 give
            // "1:25".
            ctx.setRecalc(this.params.isRecalc()
                    || calculados != null && calculados.get(codEmp + ":" + payrolls.get(0).getCodFunc()).booleanValue());
            ctx.setCalcComplementar(this.params.isCalculoComplementar());
            ctx.setPercCnv(this.params.getPercCnv());
            ctx.setTipoArrd(this.params.getTipoArrd());
            ctx.setFatorArrd(this.params.getFatorArrd());
            // From here on, every error the factory creates carries company, tipFol and reference.
            folExcepFac.setGenericCalcInfo(codEmp, tipFol, datRef);
            // One flag per tipFol letter. All of them test the same value against different
            // letters, so at most one is true.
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
            // On recalculation the context switches to historical formulas, except for a
            // complementary calculation, which keeps the default ones.
            if (recalculo && !ctx.isCalcComplementar()) {
                ctx.utilizaHistoricoFormulas();
            }
            // The Jape session and the JDBC wrapper opened here are closed in the finally of this
            // try, even when an exception escapes.
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = ctx.getSession();
                jdbc = ctx.getJdbc();
                JdbcWrapperFolha.openSession(jdbc);
                // Batch-level values are copied into the *Calc fields that helper calls receive.
                // datRefCalc later moves together with datRef for 'X' payrolls.
                gloFolhaComplementar = booComplementar;
                codEmpCalc = codEmp;
                datRefCalc = datRef;
                ctx.setGloDataRef(datRef);
                datRefAnt = BibliotecaFolha.somaData(datRefCalc, 0, -1, 0);
                datRefPSaude = datRef;
                datIniMovCalc = datIniMov;
                datFimMovCalc = datFimMov;
                datPagtoCalc = datPagto;
                datRefDD = TimeUtils.buildDataDecoder(datRef);
                // Last day of the reference month. It bounds the transfer-date check and is bound
                // as ULTDIAREF in the movement query.
                ultDiaDatRef = TimeUtils.getMonthEnd(datRef);
                tipFolCalc = tipFol;
                // An empty TFPNEWFORM table records generic error 23 and throws. That ends the
                // call before any employee is processed and without a PayrollResult.
                queFormulasNewMed = new NativeSql(ctx.getJdbc());
                queFormulasNewMed.appendSql("SELECT COUNT(*) FROM TFPNEWFORM");
                rsQueFormulasNewMed = queFormulasNewMed.executeQuery();
                if (rsQueFormulasNewMed.next() && rsQueFormulasNewMed.getInt(1) == 0) {
                    erros.add(folExcepFac.genErroGen(23));
                    throw (TabelaDeFormulasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00731",
                            new TabelaDeFormulasVaziaException());
                }
                // Movement query loaded from a SQL resource. Its CODEMP, CODFUNC, reference and
                // TIPFOLHA parameters and several comment markers are filled per employee before
                // execution.
                queMovimento = BibliotecaFolha.buildSQL("sql/queMovimento.sql");
                // Acquisition-period query on TFPFER. Without recalculation it targets the
                // earliest DTFINAQUI with ATUALFERGOZ 'N' and no DTSAIDA. On recalculation with
                // diasFer + diasAbono == 30 (for example 20 + 10) it targets the latest taken
                // period. With any other sum, such as 15 + 0, it filters on :DTSAIDA, which the
                // 'F' branch binds from iniFerias when recalculo is set. Rows are ordered by
                // SEQUENCIA and only the first is read.
                quePerAquis = new NativeSql(ctx.getJdbc());
                quePerAquis.appendSql("SELECT DTINIAQUI, DTFINAQUI, DTPREVISTA, FALTPER,\n");
                quePerAquis.appendSql("ABONOPEC, NUMDIASFER, ABONOINICIO, ADIANTA13SAL,\n");
                quePerAquis.appendSql("NUOCOR, REFERENCIA, SEQUENCIA, DTSAIDA\n");
                quePerAquis.appendSql("FROM TFPFER\n");
                quePerAquis.appendSql("WHERE CODEMP=:CODEMP\n");
                quePerAquis.appendSql("AND CODFUNC=:CODFUNC\n");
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
                // Selects the employee's occurrences that start after :DTFIMPERAQUIS and whose
                // history has AFASTAMENTO 'F'.
                verificaOcorFer = new NativeSql(ctx.getJdbc());
                verificaOcorFer.appendSql("SELECT NUOCOR FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
                verificaOcorFer.appendSql(" AND DTINICOCOR > :DTFIMPERAQUIS AND HIS.AFASTAMENTO = 'F'");
                verificaOcorFer.setReuseStatements(true);
                // Typed-event and complementary-event queries, reused for each employee with
                // CODEMP, CODFUNC, reference and TIPFOLHA rebound each time.
                queEventosDigitados = BibliotecaFolha.buildSQL("sql/queEventosDigitados.sql");
                queEventosDigitados.setReuseStatements(true);
                queEventosComplementar = BibliotecaFolha.buildSQL("sql/queEventosComplementar.sql");
                queEventosComplementar.setReuseStatements(true);
                // For occurrences with CODHISTOCOR 8 that start inside the reference month and end
                // after its last day, this computes DTFINALOCOR minus the month end; the result
                // becomes DIALICREMADI. Only the cast differs between Oracle DATE and the other
                // engine's DATETIME. The month bounds are bound once for the batch and CODFUNC per
                // employee.
                queLicRemProxRef = new NativeSql(ctx.getJdbc());
                queLicRemProxRef.setReuseStatements(true);
                if (ctx.getJdbc().isOracle()) {
                    queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATE), 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) AND (DTFINALOCOR > :FIMREF) )");
                } else {
                    queLicRemProxRef.appendSql("SELECT NULLVALUE(DTFINALOCOR - CAST(:FIMREF AS DATETIME), 0) AS DIAS FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = 8 AND ( (DTINICOCOR >= :INIREF AND DTINICOCOR <= :FIMREF) AND (DTFINALOCOR > :FIMREF) )");
                }
                queLicRemProxRef.setNamedParameter("CODEMP", codEmp);
                queLicRemProxRef.setNamedParameter("INIREF", datRef);
                queLicRemProxRef.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(datRef));
                // Open-period and last-period queries, bound to the company now. quePeriodoAberto
                // receives CODFUNC, DATINI and DATFIM at each use in the doubled-day calculations.
                quePeriodoAberto = BibliotecaFolha.buildSQL("sql/quePeriodoAberto.sql");
                quePeriodoAberto.setReuseStatements(true);
                quePeriodoAberto.setNamedParameter("CODEMP", codEmpCalc);
                queUltimoPeriodo = BibliotecaFolha.buildSQL("sql/queUltimoPeriodo.sql");
                queUltimoPeriodo.setReuseStatements(true);
                queUltimoPeriodo.setNamedParameter("CODEMP", codEmpCalc);
                // Employee query for the batch. Company, reference, real tipFol, recalculation
                // flag ("S" or "N") and INJECTEDSALBAS are bound once; CODFUNC and a per-employee
                // INJECTEDSALBAS are bound later. The marker named after the detected database is
                // passed to removeSQLComment. Any failure records generic error 1 and is rethrown,
                // ending the call.
                queFuncionario = null;
                try {
                    queFuncionario = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
                    queFuncionario.setReuseStatements(true);
                    queFuncionario.setNamedParameter("CODEMP", codEmp);
                    queFuncionario.setNamedParameter("REFERENCIA", datRef);
                    queFuncionario.setNamedParameter("TIPFOLHA", tipFolReal);
                    queFuncionario.setNamedParameter("RECALC", recalculo ? "S" : "N");
                    if (injectedSalbas != null) {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", injectedSalbas);
                    } else {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", null);
                    }
                    if (jdbc.isOracle()) {
                        queFuncionario.removeSQLComment("ORACLE");
                    } else {
                        queFuncionario.removeSQLComment("SQLSERVER");
                    }
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(1, e1));
                    throw e1;
                }
                // Status text is sent only by the calculator whose lote is 0.
                if (lote == 0) {
                    notifyObserversTextStatus("Inicializando Par\u00e2metros do C\u00e1lculo");
                }
                // A failure is wrapped as generic error 2, and that FolhaExceptionData is both
                // recorded and thrown.
                try {
                    inicializaParamCalc(tipFol);
                } catch (Exception e1) {
                    FolhaExceptionData fed = folExcepFac.genErroGen(2, e1);
                    erros.add(fed);
                    throw fed;
                }
                // Only a 'C' calculation reads this parameter. A failed read records generic error
                // 3 and ends the call.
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
                // datReferenciaPagto is the first day of datPagto's month with the time cleared.
                // The exception is 'F' with indaut "aut", where the general branch later derives
                // it from each payroll's own payment date. For 'X' it is simply datRef. Outside
                // 'X', gloDataDemissao is cleared unless tipFol is 'R'; 'X' keeps it for
                // QTDANOTRAB.
                if (!booFolhaIncorporacao) {
                    if (!indaut.equals("aut") || !tipFol.equals("F")) {
                        GregorianCalendar c = new GregorianCalendar();
                        c.setTimeInMillis(TimeUtils.getMonthStart(datPagto).getTime());
                        FolhaDateUtils.resetFullTime(c);
                        datReferenciaPagto = new Timestamp(c.getTimeInMillis());
                        if (datReferenciaPagto.compareTo(datRef) != 0) {}
                    }
                    if (!booFolhaRescisao) {
                        gloDataDemissao = null;
                    }
                } else {
                    datReferenciaPagto = datRef;
                }
                if (lote == 0) {
                    notifyObserversTextStatus("Carregando Bases de C\u00e1lculo");
                }
                // Accumulation bases, loaded once. After each employee every base in this list is
                // totalled and, when it is closed, emitted as an item.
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
                // Incorporation flags, loaded into the context here; a failure records generic
                // error 20 and ends the call. The array is later indexed by event code, where 1
                // marks an event whose incorporated value is added.
                try {
                    ctx.getLisEvtsIncorpora();
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(20, e1));
                    throw e1;
                }
                // RECOMPOECOMPL is always exported as "N".
                String strRecompComplementar = null;
                strRecompComplementar = "N";
                // The folha.percentual.desc.max parameter becomes PERCDESCONTOMAX. A failed read
                // records generic error 6 and ends the call.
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
                // Event lists of groups 25, 130 and 134 from EventosPorGrupo are exported as
                // BASEIRRFPLR, EVEIRRFPLR and EVEPLR.
                formulaInterpreter.setVariable("BASEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(25));
                formulaInterpreter.setVariable("EVEIRRFPLR", EventosPorGrupo.getInstance().getListaEventos(130));
                formulaInterpreter.setVariable("EVEPLR", EventosPorGrupo.getInstance().getListaEventos(134));
                // The folha.cod.hist.transf parameter is bound once into the employee query as
                // CODHISTORICO; a failure records generic error 7.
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
                // Syndicate preference query, bound with company and the reference month bounds.
                // CODSIND starts at -2 and is rebound per employee. The query runs again only when
                // the employee's code differs from the bound value, so consecutive employees of
                // one syndicate share the same rsetPrefSind row.
                NativeSql quePrefSind = null;
                NativeSql queRegime = null;
                ResultSet rsRegime = null;
                try {
                    quePrefSind = BibliotecaFolha.buildSQL("sql/quePrefSind.sql");
                    quePrefSind.setReuseStatements(true);
                    quePrefSind.setNamedParameter("CODEMP", codEmp);
                    quePrefSind.setNamedParameter("REFERENCIA", datRef);
                    quePrefSind.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(datRef));
                    quePrefSind.setNamedParameter("CODSIND", -2);
                } catch (Exception e1) {
                    erros.add(folExcepFac.genErroGen(8, e1));
                    throw e1;
                }
                // Reads REGIMERETIRRFCX of the company into RegimeIRRFCaixa. If the company has no
                // row, next() returns false and the column read throws. That records generic error
                // 22 with the company code and ends the call. The finally closes the result set
                // and releases the statement in both cases.
                try {
                    queRegime = new NativeSql(ctx.getJdbc());
                    queRegime.appendSql("SELECT REGIMERETIRRFCX FROM TFPEMP WHERE CODEMP = :CODEMP");
                    queRegime.setNamedParameter("CODEMP", codEmp);
                    rsRegime = queRegime.executeQuery();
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
                // REAJUSTECCT becomes "S" or "N". Unlike the other setup steps, a failure here is
                // only printed: the batch continues and the variable is left unset by this step.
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
                // The folha.regra.fiscal parameter chooses the fiscal registry lookup. With 0 it
                // joins through TFPEMP, with the company as CODIGO. With any other value it joins
                // through TFPDEP with -2 bound and clears booRegFiscalEmpresa, so the department
                // is bound per employee. Errors 9 and 10 end the call.
                try {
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
                // Interpreter setup runs in this order: initFormula, then the static methods of
                // BibliotecaFolha become callable from formulas, then the movement resolver is
                // installed. Any failure records generic error 11 and ends the call.
                try {
                    formulaInterpreter.initFormula();
                    formulaInterpreter.addStaticMethods(BibliotecaFolha.class);
                    // Resolver used when a formula asks for another event's movement value. It
                    // expands codEvento through prepararListaParaAcumular and sums the
                    // lisCalculados entries under each resulting code, adding type 1, subtracting
                    // type -1 and ignoring other types. For example, entries of 100 (type 1) and
                    // 30 (type -1) give 70. Codes not yet handled for this employee contribute
                    // nothing.
                    FormulaInterpreterFolha.IResolveMovimento rm = new FormulaInterpreterFolha.IResolveMovimento() {
                        @Override
                        public Number resolve(int codEvento) throws Exception {
                            Number result = BigDecimal.ZERO;
                            BigDecimal total;
                            try {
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
                                // The failure is traced, printed and rethrown to the formula
                                // evaluation that asked for the value.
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
                // Stage 1 is announced once, before the first payroll, and only by batch 0.
                Iterator<Payroll> ite = payrolls.iterator();
                if (lote == 0) {
                    notifyObserversStage(1);
                }
                // Main loop over the batch. A continue drops the current payroll after its error
                // or warning is recorded and moves on to the next one. The break taken when medias
                // rules are missing leaves this loop and skips the remaining payrolls. A thrown
                // exception ends the call.
                while (ite.hasNext()) {
                    Payroll folha = ite.next();
                    // Typed items belong to one employee, so the map is emptied first.
                    lisDigitados.clear();
                    int old_conv = 0;
                    // For a real 'I' calculation with indaut "aut", the employee's convocations
                    // decide whether it is calculated at all. With none, the payroll is skipped
                    // and no error is recorded.
                    if ("I".equals(tipFolReal) && indaut.equals("aut")) {
                        JsonArray json = FolhaUtils.getConvocacoes(folha.getCodEmp(), folha.getCodFunc(),
                                folha.getDatRefTimestamp());
                        if (json.size() == 0) {
                            continue;
                        }
                        // usa a primeira convocação ainda não calculada
                        Iterator<JsonElement> iter = json.iterator();
                        // old_conv starts at 0 for each payroll, so besides entries marked
                        // CALCULADO 'S' it only excludes a CODCONV of 0. The chosen code goes into
                        // params and the payroll's params JSON is regenerated from it. If every
                        // entry is calculated, params keep the convocation they already held.
                        while (iter.hasNext()) {
                            JsonObject obj = (JsonObject) iter.next();
                            String calculado = JsonUtils.getString(obj, "CALCULADO");
                            int convocacao = JsonUtils.getInt(obj, "CODCONV");
                            if ("S".equals(calculado) || convocacao == old_conv) {
                                continue;
                            }
                            this.params.setCodConvocacao(BigDecimal.valueOf(convocacao));
                            old_conv = convocacao;
                            folha.setParams(this.params.toJson());
                            break;
                        }
                    }
                    // Individual errors from here on refer to this payroll.
                    folExcepFac.setCurrentPayroll(folha);
                    // Both checks below use the employee of the first payroll in the list and
                    // params' reference. They throw instead of continuing, so a failure ends the
                    // whole call.
                    BigDecimal cdFunc = payrolls.get(0).getCodFunc();
                    // An 'F' recalculation outside a complementary run is refused with individual
                    // error 59 when a 'N' or 'R' sheet of the employee is already calculated for
                    // that reference. The FPTABELASTESTE parameter is passed to the check.
                    if ("F".equals(tipFol) && this.params.isRecalc() && !ctx.isCalcComplementar()
                            && FolhaUtils.isFolhaCalculada(codEmp, cdFunc, this.params.getDatRef(),
                            FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE, "'N','R'", true)) {
                        folExcepFac.genErroInd(59);
                        throw (RecalculoFeriasComCalculoNormalRescisaoException) SKError.registry(TSLevel.ERROR,
                                "PES_E01534", new RecalculoFeriasComCalculoNormalRescisaoException());
                    }
                    // An 'R' calculation is refused with individual error 60 when verificaFerias
                    // for the reference, or funcionarioDeFerias on the DataDemis date, returns
                    // true.
                    if ("R".equals(tipFol) && (FolhaUtils.verificaFerias(codEmp, cdFunc, this.params.getDatRef())
                            || FolhaUtils.funcionarioDeFerias(jdbc, codEmp, cdFunc,
                            TimeUtils.buildTimestamp(this.params.getDataDemis())))) {
                        folExcepFac.genErroInd(60);
                        throw (FuncionarioDeFeriasException) SKError.registry(TSLevel.ERROR, "PES_E01535",
                                new FuncionarioDeFeriasException());
                    }
                    // Start time for computeTime, which records the payroll's timing on its exit
                    // paths.
                    long start_time = System.currentTimeMillis();
                    // Per-employee reset of evaluated events, accumulated bases, the context's
                    // current employee and its memory variables. Nothing from the previous payroll
                    // reaches this one's formulas through them.
                    lisCalculados.clear();
                    ctx.clearBasesAcum();
                    codFuncCalc = folha.getCodFunc();
                    ctx.setCodFunc(codFuncCalc);
                    trace("Lote: " + lote + " | Empresa:" + codEmpCalc + " | Funcion\u00ef\u00bf\u00bdrio:"
                            + codFuncCalc + "\t|\tTipo:" + tipFol);
                    queFuncionario.setNamedParameter("CODFUNC", codFuncCalc);
                    ctx.getLisMemVars().clear();
                    BibliotecaFolha.setCodEmpFolha(codEmp);
                    // On recalculation, the historical-formula date is the payroll's DTALTER for
                    // 'X'. For other types it is the stored date returned by getDtAlterBas.
                    if (recalculo) {
                        if (tipFol.equals("X")) {
                            ctx.setDtCalcForHist(folha.getDtAlter());
                        } else {
                            ctx.setDtCalcForHist(BibliotecaFolha.getDtAlterBas(folha.getCodEmp(), folha.getCodFunc(),
                                    datRef, tipFol));
                        }
                    }
                    // params now name this employee, and nested calculators built from params
                    // later in this iteration inherit that.
                    this.params.setCodEmp(codEmp);
                    this.params.setCodFunc(codFuncCalc);
                    // For 'X' the reference comes from the payroll itself, with the time cleared.
                    // datRef and datRefCalc keep that value for the following payrolls.
                    if ("X".equals(tipFol)) {
                        GregorianCalendar c = new GregorianCalendar();
                        c.setTimeInMillis(TimeUtils.toDate(folha.getDatRef()));
                        FolhaDateUtils.resetFullTime(c);
                        datRef = new Timestamp(c.getTimeInMillis());
                        datRefCalc = datRef;
                    }
                    // The syndicate preference is re-queried only when the code changed. On
                    // failure the step records individual error 0, times the payroll and skips it.
                    BigDecimal codSind = getCodSind(codEmpCalc, codFuncCalc);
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
                    // A missing SUSPCONTFER or SUSPCONTDEC defaults to "S"; CALCFERPERAQUI is
                    // taken as stored. The medias calculator later reads the first character of
                    // each.
                    ctx.setSuspAvosFer(rsetPrefSind.getString("SUSPCONTFER") == null ? "S"
                            : rsetPrefSind.getString("SUSPCONTFER"));
                    ctx.setSuspAvos13(rsetPrefSind.getString("SUSPCONTDEC") == null ? "S"
                            : rsetPrefSind.getString("SUSPCONTDEC"));
                    ctx.setCalcFerPerAqui(rsetPrefSind.getString("CALCFERPERAQUI"));
                    // A reduced salary for the movement period replaces INJECTEDSALBAS for this
                    // employee. Otherwise the batch value is bound again, so a reduction found for
                    // a previous employee is not reused.
                    BigDecimal salarioComReducao = calcularSalarioComReducao(codEmpCalc, codFuncCalc, datRef,
                            datIniMovCalc, datFimMovCalc);
                    if (salarioComReducao != null) {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", salarioComReducao);
                    } else {
                        queFuncionario.setNamedParameter("INJECTEDSALBAS", injectedSalbas);
                    }
                    // Employee row. If the query fails, the payroll is skipped with individual
                    // error 0. If it returns no row, nothing is added for this payroll and no
                    // error is recorded.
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
                            // The status is cleared before any check, so a payroll skipped below
                            // also ends with a null status.
                            folha.setStatus(null);
                            mensalAutonomo = "N".equals(tipFolReal)
                                    && BigDecimal.valueOf(90L).compareTo(rset.getBigDecimal("VINCULO")) == 0;
                            mensalIntermitente = BigDecimal.valueOf(111L)
                                    .compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0;
                            // Employees admitted in a month after the reference are skipped
                            // silently, except for 'X'. The month start of DTADM is compared, so
                            // an admission on any day of the reference month itself passes.
                            if (TimeUtils.getMonthStart(rset.getTimestamp("DTADM")).after(datRef)
                                    && !ctx.getTipFol().equals("X")) {
                                continue;
                            }
                            ctx.setDtAdm(rset.getTimestamp("DTADM"));
                            // The DataDemis string from params, parsed with dd/MM/yyyy, becomes
                            // the context's dismissal date; without it the context gets null.
                            if (this.params.getDataDemis() != null) {
                                ctx.setDtDem(new Timestamp(sdf.parse(this.params.getDataDemis()).getTime()));
                            } else {
                                ctx.setDtDem(null);
                            }
                            ctx.setVinculo(rset.getBigDecimal("VINCULO"));
                            // A DTTRANSF dated after the last day of the reference month records
                            // warning 4 and skips the payroll.
                            if (rset.getTimestamp("DTTRANSF") != null
                                    && rset.getTimestamp("DTTRANSF").compareTo(ultDiaDatRef) > 0) {
                                erros.add(folExcepFac.genAvisoInd(4));
                                computeTime(start_time);
                                continue;
                            }
                            // SITUACAO 0 without log generation or recalculation records warning 2
                            // and skips the payroll in two cases. Either tipFol is none of 'U',
                            // 'O' or 'C', or a demitidos cut-off is set and DTTRANSFERENCIA is
                            // earlier than it. Because && binds tighter than ||, these are the two
                            // alternatives.
                            if (rset.getBigDecimal("SITUACAO").equals(new BigDecimal(0)) && !geraLog && !recalculo
                                    && (!booFolhaPLR && !booFolhaComplementar && !booFolhaRescisaoComplementar
                                    || this.params.getDemitidos() != null
                                    && rset.getTimestamp("DTTRANSFERENCIA").compareTo(this.params.getDemitidos()) < 0)) {
                                erros.add(folExcepFac.genAvisoInd(2));
                                computeTime(start_time);
                                continue;
                            }
                            // TEMCALCMENSAL 'S' blocks the calculation with individual error 54.
                            // Complementary runs (context or booComplementar), INSS
                            // month-by-month, and tipFol 'N', 'D', 'X' and 'U' are exempt.
                            if (!ctx.isCalcComplementar() && !gloFolhaComplementar && !booINSSMesAMes && !booFolhaMensal
                                    && !booFolhaDecimoTerceiro && !booFolhaIncorporacao && !booFolhaPLR
                                    && "S".equals(rset.getString("TEMCALCMENSAL"))) {
                                erros.add(folExcepFac.genErroInd(54));
                                computeTime(start_time);
                                continue;
                            }
                            // A real 'D' calculation for SITUACAO 9 records warning 14 and skips
                            // the payroll.
                            if ("D".equals(tipFolReal)
                                    && BigDecimal.valueOf(9L).compareTo(rset.getBigDecimal("SITUACAO")) == 0) {
                                erros.add(folExcepFac.genAvisoInd(14));
                                computeTime(start_time);
                                continue;
                            }
                            // The stored SALBASE is recorded on the payroll. salBas, which may be
                            // reduced or injected, is what formulas see as SALBAS.
                            folha.setSalBaseFun(rset.getBigDecimal("SALBASE"));
                            if (booFolhaRescisaoComplementar) {
                                formulaInterpreter.setVariable("DTDEMISSAO", rset.getTimestamp("DTDEM"));
                            }
                            // Every column of the employee row becomes an interpreter variable of
                            // the same name, taken in field order. The row is then also registered
                            // as the queFuncionario provider.
                            formulaInterpreter.setParams(codEmpCalc, codFuncCalc, datRefCalc, tipFolCalc);
                            ResultSetTypeProvider rstpFunc = null;
                            try {
                                rstpFunc = new ResultSetTypeProvider(rset);
                            } catch (Exception e1) {
                                erros.add(folExcepFac.genErroInd(3, e1));
                                computeTime(start_time);
                                continue;
                            }
                            for (int i = 0; i < rstpFunc.getFields().size(); i++) {
                                formulaInterpreter.setVariable(((IComplexTypeProvider.IField) rstpFunc.getFields()
                                        .get(i)).getName(), rstpFunc.getValues(null)[i]);
                            }
                            formulaInterpreter.addDataProvider("queFuncionario", rstpFunc, false);
                            // The queValeTransporte and queValeAlimentacao providers are rebuilt
                            // for each employee, on the context connection, from their SQL
                            // resources. A failure records individual error 4 or 5 and skips the
                            // payroll.
                            QueryTypeProvider queVT = null;
                            try {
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
                            // With department-based fiscal rules, the employee's CODDEP is
                            // compared with the bound CODIGO. A change closes the cached
                            // rsetRegFiscal, so it is executed again. With company-based rules,
                            // the set opened for the first employee is kept for all.
                            int codDep = -1;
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
                                    // With no fiscal registry row, individual error 56 is recorded
                                    // with the department code and its TFPDEP description, and the
                                    // payroll continues. The description stays "*Departamento não
                                    // encontrado*" when TFPDEP has no row, and "<SEM
                                    // DEPARTAMENTO>" is reported without the angle brackets.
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
                            // CALCULO is "N" only for the incorporation run.
                            if (!booFolhaIncorporacao) {
                                formulaInterpreter.setVariable("CALCULO", "S");
                            } else {
                                formulaInterpreter.setVariable("CALCULO", "N");
                            }
                            // inicializarPlanoSaude and limparMedias run for each employee. Except
                            // for 'X' and 'O', inicializaVarComplementar also runs before the
                            // branch steps.
                            inicializarPlanoSaude();
                            limparMedias();
                            intFerVencObito = 0;
                            if (!booFolhaIncorporacao && !booFolhaComplementar) {
                                inicializaVarComplementar();
                            }
                            // Fixed events of the previous reference are copied for 'R' and 'F'
                            // only while folhaFechada() is false; a failure records individual
                            // error 7.
                            if (booLancarEventosFixos && (booFolhaRescisao || booFolhaFerias) && !folhaFechada()) {
                                try {
                                    copiarFixosRefAnt();
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(7, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                            }
                            // posicionarAfastamento runs when TipoFolha.ehRescisao accepts tipFol,
                            // and never for 'X'.
                            if (!booFolhaIncorporacao && TipoFolha.ehRescisao(tipFol)) {
                                posicionarAfastamento();
                            }
                            // VlrIncorpora starts at zero, and inicializaNovasVariaveis runs
                            // before the three exclusive branches that follow: complementary
                            // through booComplementar (not 'O'), 'C', or the general branch for
                            // everything else.
                            formulaInterpreter.setVariable("VlrIncorpora", BigDecimal.ZERO);
                            inicializaNovasVariaveis();
                            // With booComplementar and a tipFol other than 'O', the stored
                            // variables of the reference are restored. Only salBas, worked days,
                            // SALBAS and FOLHACPL "S" are set; the defaults block and the tipFol
                            // branches of the general path do not run. Errors 8 and 9 skip the
                            // payroll.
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
                                // General branch, used for every payroll the two branches above do
                                // not handle. It starts with atualizaVarDataAfastamento; a failure
                                // records individual error 10.
                                try {
                                    atualizaVarDataAfastamento(codEmpCalc, codFuncCalc, datRefCalc);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(10, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                // With booOrgPub, the gratification difference query is built on
                                // first use in this call, with company, reference and TIPREG 'G'
                                // bound once. CODFUNC and the row's CODGRAT are rebound for each
                                // employee, and the previous result set is closed first. Errors 11
                                // and 12 skip the payroll.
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
                                // For 'F' with indaut "aut", or when the batch has no payment
                                // date, the payroll's own payment date becomes datPagto. It is
                                // written back to the payroll, to params and into the payroll's
                                // params JSON (removed and re-added under "datPagto").
                                // datReferenciaPagto becomes its month start.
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
                                // Per-employee resets before the day count: diaLicRemRef,
                                // DIADIVSALBASE and diasTrab.
                                diaLicRemRef.setValue(0);
                                formulaInterpreter.setVariable("DIADIVSALBASE", 0);
                                diasTrab = BigDecimal.ZERO;
                                // Worked days are counted in one of three ways. A real 'I' sheet
                                // uses the convocation held in params. CODCATEGESOCIAL 111 on a
                                // real 'N' sheet uses the eight-argument variant with convocation
                                // zero and "T". All others use calcularDiasTrabalhados. The first
                                // two also export DIASTRA and mark the context intermittent; their
                                // exceptions are not caught here, so they reach the outer handler
                                // and end the call.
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
                                // salBas is derived from the employee row and the worked days; a
                                // failure records individual error 9 and skips the payroll.
                                try {
                                    salBas = getSalarioBase(rset, diasTrab);
                                } catch (Exception e1) {
                                    erros.add(folExcepFac.genErroInd(9, e1));
                                    computeTime(start_time);
                                    continue;
                                }
                                // For CODCATEGESOCIAL 111 on a real 'I' or 'N' sheet,
                                // hasConvocacoesCalculadas is called with the current convocation.
                                if (BigDecimal.valueOf(111L).compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0
                                        && "IN".contains(tipFolReal)) {
                                    hasConvocacoesCalculadas(codEmp, codFuncCalc, datRef,
                                            this.params.getCodConvocacao());
                                }
                                // An injected salary replaces the derived salBas. The payroll
                                // still records the stored SALBASE, and diasTrab rounded
                                // HALF_EVEN.
                                if (injectedSalbas != null) {
                                    salBas = injectedSalbas;
                                }
                                folha.setSalBase(rset.getBigDecimal("SALBASE"));
                                folha.setDiasTrab(diasTrab.setScale(0, RoundingMode.HALF_EVEN));
                                formulaInterpreter.setVariable("SALBAS", salBas);
                                // DIASTRAPROXREF is computed only for 'N' and 'A'. It counts the
                                // days to be worked at the reference given by
                                // TimeUtils.dataAdd(datRefCalc, 1, 2); other types export 0.
                                if (!booFolhaMensal && !booFolhaAdiantamento) {
                                    formulaInterpreter.setVariable("DIASTRAPROXREF", 0);
                                } else {
                                    formulaInterpreter.setVariable("DIASTRAPROXREF",
                                            BibliotecaFolha.diasASeremTrabalhados(codEmpCalc, codFuncCalc,
                                            TimeUtils.dataAdd(datRefCalc, 1, 2)));
                                }
                                // Defaults for every employee-dependent variable that the tipFol
                                // branches may set, so the previous employee's values never reach
                                // this one's formulas. The branches below overwrite only what
                                // applies to them. For example, an 'F' run keeps DIAAVI at 0 and
                                // an 'R' run keeps DIAFER at 0.
                                inicializaVarCalc();
                                // PAR13S carries the parcela number only for 'D'.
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
                                // Number of days in the reference month: 30 when the month ends on
                                // day 30.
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
                                // DIALICREM and DIALICREMREF start from diaLicRemRef, which was
                                // just set to 0.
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
                                // DIASTRANAREF counts the days to be worked in the whole
                                // reference. The 'R' branch later subtracts the days after dtdem.
                                formulaInterpreter.setVariable("DIASTRANAREF",
                                        BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc, datRefCalc));
                                formulaInterpreter.setVariable("FOLAUTONOMO", "T".equals(tipFolReal) ? "S" : "N");
                                formulaInterpreter.setVariable("VLRINCIDEMEDIAS", 0);
                                // DIVSALHOMOLOGNET comes from rsetPrefSind, and BASEROE101 and
                                // BASEROE701 from getVlrBaseRoe.
                                formulaInterpreter.setVariable("DIVSALHOMOLOGNET",
                                        rsetPrefSind.getString("DIVHOMOLOGNET"));
                                formulaInterpreter.setVariable("BASEROE101", getVlrBaseRoe("101"));
                                formulaInterpreter.setVariable("BASEROE701", getVlrBaseRoe("701"));
                                // For a real 'R' sheet, the stability data of the DataDemis date
                                // fills DATAESTABILIDADE, DIASFRACAOESTAB, MESESESTABILIDADE and
                                // MESDIRESTABILIDADE. Each key missing from the JSON keeps its
                                // default. The history code comes from the FPCODHISESTABIL
                                // parameter and is cast to Integer.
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
                                // Reduction figures for this employee: DIASSALREDUZIDO, SALBASERED
                                // from achaSalarioBaseComReducao (with the worked days and params'
                                // calculation option), and DIASSALAJUDACOMP for the movement
                                // period.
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
                                // For 'R', the DataDemis date drives DIASSUSP (flag "S") and
                                // DIASRED (flag "N") through the same helper, plus MEDIASALRED.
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
                                // CODMOTDESLIGESOCIAL is exported from params for 'R' and 'C'.
                                if (booFolhaRescisao || booFolhaRescisaoComplementar) {
                                    formulaInterpreter.setVariable("CODMOTDESLIGESOCIAL",
                                            this.params.getCodMotDeslEsocial());
                                }
                                // DSR figures exist only for 'N' and 'R'. FALTADESCDSR 'S' in
                                // rsetPrefSind switches both DSR helpers. Other types export 0 for
                                // DSRPERDIDO, DSRRESTITUIDO and HRSUMULA444.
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
                                // The licRem query's day count becomes DIALICREMADI; without a
                                // matching occurrence the default 0 stays. A query failure records
                                // individual error 51 with company and employee and skips the
                                // payroll.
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
                                // Complementary 'O' calculation. For each month from the base date
                                // up to the readjustment reference, it recalculates the stored
                                // sheets in nested runs with an adjusted salary. Per event it
                                // keeps only the increase over the stored value, adding it to this
                                // payroll, to the context bases and to the provComplementar and
                                // descComplementar sums.
                                if (booFolhaComplementar) {
                                    // API days after the base date, and notice days.
                                    // funcApiAposDtBase holds when the former is positive; only
                                    // events marked as API indemnity are then carried, prorated.
                                    HashMap<String, BigDecimal> resultApiProjetadoAposDtBase = FolhaUtils.verificaFuncComApiProjetadoAposDtBase(jdbc,
                                            codEmp, codFuncCalc, this.params.getDataBaseTimestamp());
                                    BigDecimal diasApiAposDtBase = resultApiProjetadoAposDtBase.get("diasApiAposDtBase");
                                    BigDecimal diasAviso = resultApiProjetadoAposDtBase.get("diasAviso");
                                    Boolean funcApiAposDtBase = diasApiAposDtBase.compareTo(BigDecimal.valueOf(0L)) > 0;
                                    Timestamp dtbas = this.params.getDataBaseTimestamp();
                                    Timestamp dtRefReajuste = this.params.getDataReajuste();
                                    Timestamp dtRefSalBase = this.params.getDtRefSalBase();
                                    BigDecimal percCnv = this.params.getPercCnv();
                                    // A proportional factor, when found, multiplies the convention
                                    // percentage: 5 with a factor of 0.5 gives 2.5. usaPercCheio
                                    // reads PERCHEIOCOMP and later picks the unmultiplied params
                                    // value for the nested runs.
                                    BigDecimal percCnvProporcional = ReajusteSalarialHelper.getPorcentagemProporcional(jdbc,
                                            dtbas, codEmpCalc, codFuncCalc, codSind);
                                    boolean usaPercCheio = "S".equals(rsetPrefSind.getString("PERCHEIOCOMP"));
                                    if (percCnvProporcional != null) {
                                        percCnv = percCnv.multiply(percCnvProporcional);
                                    }
                                    Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dtbas,
                                            dtRefReajuste, codEmp, codFuncCalc);
                                    // When an advance exists and both dtRefSalBase and the advance
                                    // fall on the base date, the previous salary is read at
                                    // TimeUtils.dataAdd(dtbas, -1, 2) instead of at dtRefSalBase.
                                    Timestamp ref = dtRefSalBase;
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
                                    // valorAjustado is the raise applied to the previous salary,
                                    // for example 2000 × 5/100 = 100. With an advance, the amount
                                    // already advanced (salary at the advance date minus salary
                                    // one dataAdd step before it) is deducted, floored at zero.
                                    // percentualAjustado is the remaining raise over the advanced
                                    // salary: 2000 advanced to 2040 leaves 60, and 60 / 2040 × 100
                                    // ≈ 2.94. A missing earlier salary throws PES_E01536. Without
                                    // percCnv the raise stays zero.
                                    if (percCnv != null) {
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
                                    // Readjustment rounding of the syndicate: TIPSAL "1" reads
                                    // TIPOARRDMEN and FATORARRDMEN, other TIPSAL values read
                                    // TIPOARRD and FATORARRD.
                                    boolean ehMensalista = "1".equals(rset.getString("TIPSAL"));
                                    JsonObject confArredondamentoReajuste = ReajusteSalarialHelper.getConfArredRegra(codSind);
                                    String tipoArrd = JsonUtils.getString(confArredondamentoReajuste,
                                            ehMensalista ? "TIPOARRDMEN" : "TIPOARRD");
                                    int fatorArrd = JsonUtils.getInt(confArredondamentoReajuste,
                                            ehMensalista ? "FATORARRDMEN" : "FATORARRD");
                                    // One pass per month from the base date to the readjustment
                                    // reference, both included: a difference of 2 gives passes 0,
                                    // 1 and 2.
                                    int qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtbas, dtRefReajuste);
                                    HashMap<BigDecimal, BigDecimal> sequenciaEventos = new HashMap<>();
                                    for (int mes = 0; mes <= qtdMesesPraTras; mes++) {
                                        // The adjusted salary is the stored salary of that
                                        // reference plus valorAjustado, plus valorAntecipacao for
                                        // references before the advance date. With the numbers
                                        // above, a month before the advance gives 2000 + 60 + 40 =
                                        // 2100, and a month after it 2040 + 60 = 2100.
                                        Timestamp referencia = TimeUtils.dataAdd(dtbas, mes, 2);
                                        BigDecimal salBaseComplementar = FolhaUtils.getSalarioBaseHistoricoFunc(codEmp,
                                                codFuncCalc, referencia).add(valorAjustado);
                                        salBaseComplementar = salBaseComplementar.add(dataAntecipacao != null
                                                && referencia.compareTo(dataAntecipacao) < 0 ? valorAntecipacao
                                                : BigDecimal.ZERO);
                                        // Rounding rules 'C' and 'B' call arredondaValor with the
                                        // factor and mode 1 or 0 before fixing two decimals
                                        // HALF_EVEN; any other rule only fixes two decimals.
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
                                        // The readjustment reference itself is skipped; only the
                                        // earlier months go through nested runs.
                                        if (referencia.compareTo(dtRefReajuste) != 0) {
                                            NativeSql sql10 = null;
                                            NativeSql sql21 = null;
                                            ResultSet rs = null;
                                            try {
                                                sql10 = new NativeSql(ctx.getJdbc());
                                                // sql10 lists the stored sheets of the month except
                                                // TIPFOLHA 'A'. sql21 reads each sheet's TFPFOL
                                                // events with the complement event code and its
                                                // description.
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
                                                // Each stored sheet of the month is rebuilt as a
                                                // one-item Payroll with its stored payment date,
                                                // status, DTALTER and TIPFOLHA, and gets its own
                                                // nested run.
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
                                                    // Calculation parameters come from the PARAMETROS
                                                    // JSON, or from getVariaveisCalculoG when the column
                                                    // is null. Null or empty parameters throw
                                                    // ComplementarSemParametrosException, which the
                                                    // handler below rethrows unwrapped.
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
                                                    // params take the stored sheet's TIPFOLHA while the
                                                    // nested run is prepared.
                                                    this.params.setTipFol(auxpayroll.getTipFolha());
                                                    CallableCalculator cc = null;
                                                    try {
                                                        sql21.cleanParameters();
                                                        sql21.setNamedParameter("CODEMP", codEmpCalc);
                                                        sql21.setNamedParameter("CODFUNC", codFuncCalc);
                                                        sql21.setNamedParameter("REFERENCIA", referencia);
                                                        sql21.setNamedParameter("TIPFOLHA", auxpayroll.getTipFolha());
                                                        ResultSet rs2 = null;
                                                        // Stored events keyed by code and SEQUENCIA modulo
                                                        // 100: code 10 with sequence 203 gives "10:3". Read
                                                        // failures are only printed, leaving the map with
                                                        // whatever was read before the failure.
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
                                                        // Nested parameters: complementary and recalculation
                                                        // on, the adjusted salary injected, the same user
                                                        // and log flag. The percentage is the unmultiplied
                                                        // params value when PERCHEIOCOMP is 'S', the
                                                        // adjusted percentage when an advance exists, and
                                                        // the multiplied one otherwise. A non-empty tipoResc
                                                        // also loads rescission parameters.
                                                        PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);
                                                        pparams.setCalculoComplementar(true);
                                                        pparams.setRecalc(true);
                                                        pparams.setInjectedSalbas(salBaseComplementar);
                                                        pparams.setCodUsu(codUsu);
                                                        pparams.setNomeUsu(nomeUsu);
                                                        pparams.setGeraLog(geraLog);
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
                                                        // The nested run gets the stored events as its
                                                        // old-event list, runs on the shared executor and is
                                                        // waited on. Its logs are attached to this payroll
                                                        // under that month's reference, and its resources
                                                        // are released in finally.
                                                        cc = new CallableCalculator(auxarray, pparams, 0);
                                                        cc.setListaEventosAntigos(evtsOld);
                                                        Future<PayrollResult> fut = executor.submit(cc);
                                                        fut.get();
                                                        System.out.println("[CALC. COMPLEMENTAR] Callable finalizado");
                                                        folha.setLog(auxpayroll.getLogs(), sdf.format(referencia));
                                                        // Each recalculated event is matched to a stored one
                                                        // by "code:sequence". Dropped are: unmatched events;
                                                        // events not marked as API indemnity when
                                                        // funcApiAposDtBase holds; base items (type 0); and
                                                        // events whose new value does not exceed the stored
                                                        // one.
                                                        for (PayrollItem evt : auxpayroll.getEventos()) {
                                                            EventoFolhaComplementar eventoOld = evtsOld.get(evt.getCodEve()
                                                                    .toString() + ":" + evt.getSeqEve());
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
                                                            // The carried value is the increase: 1300 against a
                                                            // stored 1000 gives 300. It is filed under the
                                                            // complement event code and description when one is
                                                            // configured, keeping the original code as origin.
                                                            // For API indemnity it is prorated: 300 / 30 notice
                                                            // days × 12 API days = 120.
                                                            if (vlr != null && evt.getValEve().compareTo(vlr) > 0) {
                                                                evt.setCodOrigEve(evt.getCodEve());
                                                                if (eventoOld.getCodEventoComplementar() != null) {
                                                                    evt.setCodEve(eventoOld.getCodEventoComplementar());
                                                                    evt.setDescEve(eventoOld.getDescrEventoComplementar());
                                                                }
                                                                evt.setValEve(evt.getValEve().subtract(vlr));
                                                                if (funcApiAposDtBase
                                                                        && evt.getIndenizacaoApi().equals("S")) {
                                                                    evt.setValEve(evt.getValEve().divide(diasAviso, 10,
                                                                            RoundingMode.HALF_EVEN)
                                                                            .multiply(diasApiAposDtBase));
                                                                }
                                                                // The stored event's value, index and sequence, the
                                                                // sheet's TIPFOLHA and the month's reference travel
                                                                // with the difference as its origin data.
                                                                evt.setVlrOriEve(eventoOld.getVlrEvento());
                                                                evt.setIndOrigEve(eventoOld.getIndEvento());
                                                                evt.setTipFolOrig(auxpayroll.getTipFolha());
                                                                evt.setSeqOrigEve(eventoOld.getSeqEvento());
                                                                evt.setDtRefOrig(new Timestamp(sdf.parse(auxpayroll.getDatRef())
                                                                        .getTime()));
                                                                // Sequences are renumbered per event code across all
                                                                // months of this payroll: the first difference of a
                                                                // code gets 0, the next 1, and so on.
                                                                BigDecimal sequencia = BigDecimal.ZERO;
                                                                if (sequenciaEventos.get(evt.getCodEve()) != null) {
                                                                    sequencia = sequenciaEventos.get(evt.getCodEve())
                                                                            .add(BigDecimal.ONE);
                                                                }
                                                                sequenciaEventos.put(evt.getCodEve(), sequencia);
                                                                evt.setSeqEve(sequencia.intValue());
                                                                // Base-liquid provisions and discounts feed
                                                                // provComplementar and descComplementar, which later
                                                                // become this payroll's gross and net figures.
                                                                if (evt.getTipoEve() == 1
                                                                        && evt.getBaseLiquido().equals("S")) {
                                                                    provComplementar = provComplementar.add(evt.getValEve());
                                                                }
                                                                if (evt.getTipoEve() == -1
                                                                        && evt.getBaseLiquido().equals("S")) {
                                                                    descComplementar = descComplementar.add(evt.getValEve());
                                                                }
                                                                folha.addEvento(evt);
                                                                // The difference is accumulated into the context
                                                                // bases, with discounts negated, so closed bases
                                                                // include it.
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
                                                // The result set and both statements are released
                                                // after each month.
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
                                // 'F' branch. It reads the acquisition period, settles diasFer,
                                // abono and their dates, and writes the resulting parameters back
                                // to the payroll. A missing period records individual error 30.
                                if (booFolhaFerias) {
                                    float diasFerDir = 0.0F;
                                    // CODEMP and CODFUNC are rebound for each employee. DTSAIDA is
                                    // bound only when recalculo is set.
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
                                    // paramsAux is a clone of params that collects the values
                                    // settled here and is then serialized into the payroll's
                                    // params; this branch calls no setter on this.params.
                                    PayrollCalcParams paramsAux = this.params.clone();
                                    // Individual path. The start date falls back to DTPREVISTA,
                                    // and on recalculation to DTSAIDA (error 44 otherwise).
                                    // NUMDIASFER must exist (error 45). Requested days may not
                                    // exceed it unless indaut is "aut" or this is a recalculation
                                    // (error 37). "aut" with 0 days takes NUMDIASFER.
                                    // funcionarioDeFerias returning true gives error 57. Without
                                    // an abono in params, ABONOPEC is required (error 46).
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
                                        // Collective path. Start and end come from params, with
                                        // errors 52 and 53 when missing. The span counts both
                                        // ends, so a getDifference of 19 gives 20 days.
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
                                        diasFeriasColetivas = TimeUtils.getDifference(iniFerias, fimFeriasColetivas) + 1;
                                        // Entitlement outside recalculation comes from
                                        // getDiasFerias. On recalculation it is fMesDirFerias ×
                                        // 2.5 while the payment date is before DTFINAQUI (for
                                        // example 8 × 2.5 = 20), and NUMDIASFER otherwise (error
                                        // 45 if missing).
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
                                        // The payroll records the entitlement truncated to an int.
                                        // The days used are capped at the collective span and
                                        // rounded HALF_UP, so 17.5 becomes 18. Abono is forced to
                                        // 0 and paramsAux receive the full collective span.
                                        folha.setDiasFeriasDireito((int) diasFerDir);
                                        if (diasFeriasColetivas <= diasFerDir) {
                                            diasFerDir = diasFeriasColetivas;
                                        }
                                        diasFer = BigDecimal.valueOf(diasFerDir).setScale(0, RoundingMode.HALF_UP)
                                                .intValue();
                                        paramsAux.setDiasFerias(BigDecimal.valueOf(diasFeriasColetivas));
                                        diasAbono = 0;
                                        paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
                                        // Outside recalculation, the ProgramacaoFerias entity for
                                        // the payroll's period and the row's SEQUENCIA must exist;
                                        // a lookup failure records individual error 58 and skips
                                        // the payroll.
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
                                    // ABONOINICIO and ADIANTA13SAL are read from the period when
                                    // params do not set them, with errors 47 and 48 when null. A
                                    // null FALTPER counts as zero.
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
                                    // The settled parameters are written to the payroll, together
                                    // with the start date and the period sequence. A period
                                    // without DTFINAQUI records individual error 31.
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
                                    // When the period ends on or after the payment date outside
                                    // recalculation, a collective run moves the period end to the
                                    // day before the start. Otherwise, an individual run whose
                                    // period end plus one year falls before iniFerias plus diasFer
                                    // sets FeriasDobradas to 'S' and computes the doubled days.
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
                                        // Doubled days run from a limit to iniFerias. The limit is
                                        // fFeriasDobradas applied to the open period's DTINIAQUI
                                        // (or DTADM) moved back by diasFer + diasAbono. One day is
                                        // added when iniFerias is after period end plus one year.
                                        // The count is clamped to 0..diasFer: a difference of 10
                                        // gives 11, and 40 with 30 days gives 30.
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
                                    // Abono above 10 days records individual error 34 with the
                                    // given number and skips the payroll.
                                    if (diasAbono > 10) {
                                        erros.add(folExcepFac.genErroInd(34, " Dias informados: " + diasAbono));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    formulaInterpreter.setVariable("ABONOP", diasAbono);
                                    folha.setDiasAbono(diasAbono);
                                    int diafer = diasFer;
                                    // More than 30 days records individual error 36 with the given
                                    // number.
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
                                    // An individual run needs at least 5 days unless it has 0: 4
                                    // days record individual error 41.
                                    if (!feriasCol && diafer < 5 && diafer != 0) {
                                        erros.add(folExcepFac.genErroInd(41));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // Abono dates: at the start they cover the diasAbono days just
                                    // before iniFerias, so 10 days give iniFerias-10 to
                                    // iniFerias-1. Otherwise they follow the vacation: 20 days
                                    // plus 10 of abono give iniFerias+20 to iniFerias+29.
                                    if (diasAbono <= 10) {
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
                                    if (seq == 3 && diaferBanco > diafer + diasAbono) {
                                        erros.add(folExcepFac.genErroInd(40,
                                                " " + diafer + " dias informados. " + diaferBanco
                                                + " dias dispon\u00ef\u00bf\u00bdveis. " + diasAbono
                                                + " dias abonados. " + (diaferBanco - (diafer + diasAbono))
                                                + " sobrando."));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // ABONOINI and AD13FERIAS are exported and mirrored on the
                                    // payroll as booleans.
                                    formulaInterpreter.setVariable("ABONOINI", abonoIni);
                                    folha.setAbonoIni(abonoIni.equals("S"));
                                    formulaInterpreter.setVariable("AD13FERIAS", ad13Ferias);
                                    folha.setAdiant13(ad13Ferias.equals("S"));
                                    // A period with NUOCOR filled records individual error 38
                                    // outside recalculation.
                                    if (quePerAquisResult.getString("NUOCOR") != null
                                            && !quePerAquisResult.getString("NUOCOR").isEmpty()
                                            && !this.params.isRecalc()) {
                                        erros.add(folExcepFac.genErroInd(38));
                                        computeTime(start_time);
                                        continue;
                                    }
                                    // The days are split between the reference month and what
                                    // follows it. When the end falls after month end, DIAFERREF
                                    // counts up to month end plus one and DIAFERADI the rest. If
                                    // getDifference gives 11 to month end and 20 to the end, the
                                    // split is 12 and 8.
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
                                    // Days not computed in the span move from the reference part
                                    // to the advance part, and days computed in the previous
                                    // reference are added back; both parts are floored at zero.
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
                                    // The payroll receives the period bounds as stored,
                                    // diaLicRemRef and the start date.
                                    folha.setIniPerAquis(quePerAquisResult.getTimestamp("DTINIAQUI"));
                                    folha.setFimPerAquis(quePerAquisResult.getTimestamp("DTFINAQUI"));
                                    folha.setDiasLicRem(diaLicRemRef.getValue());
                                    folha.setIniFerias(iniFerias);
                                    // Collective runs compare the entitlement, rounded HALF_UP,
                                    // with the span counting both ends. A shortfall becomes
                                    // DIALICREM: 20 days against 12.5 (rounded to 13) gives 7.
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
                                        if (diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue() < qtdDiasFer) {
                                            int diasLicencaRemunerada = qtdDiasFer
                                                    - diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue();
                                            formulaInterpreter.setVariable("DIALICREM", diasLicencaRemunerada);
                                        }
                                    }
                                    // DIAFERFRAC keeps the unrounded collective entitlement, or
                                    // the integer day count for an individual run.
                                    formulaInterpreter.setVariable("DIAFERFRAC",
                                            feriasCol ? diasFerDir : (float) diafer);
                                    // The period result is closed here; the outer finally only
                                    // closes one left open by an early exit.
                                    quePerAquisResult.close();
                                    quePerAquisResult = null;
                                } else if (booFolhaRescisao) {
                                    formulaInterpreter.setVariable("CAUAFA", this.params.getCauAfa());
                                    // DIASDESCUMPREAVISO and DIAAVIEMPREGADOR both carry params'
                                    // diasDescumprimento.
                                    formulaInterpreter.setVariable("DIAAVI", this.params.getnDiasAvisoP().intValue());
                                    formulaInterpreter.setVariable("DIASDESCUMPREAVISO",
                                            this.params.getDiasDescumprimento().intValue());
                                    formulaInterpreter.setVariable("DIAAVIEMPREGADOR",
                                            this.params.getDiasDescumprimento().intValue());
                                    formulaInterpreter.setVariable("TIPOAVISO",
                                            this.params.getTipoAvisoPrev().intValue());
                                    formulaInterpreter.setVariable("FGTSSALDO", this.params.getSaldoFgts());
                                    formulaInterpreter.setVariable("FGTSMESANT", this.params.isFgtsMesAnt() ? "S" : "N");
                                    // "EMP" sets DESCUMPAVIEMPREGADOR to 'S' and "E" sets
                                    // DESCUMPAVIEMPREGADO to 'S'. Any other non-empty value leaves
                                    // both at the "N" defaults.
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
                                    // DTDEMISSAO holds the DataDemis date even when dtdem is later
                                    // moved to the DataAvisoPrev date.
                                    Timestamp dtdem = new Timestamp(sdf.parse(this.params.getDataDemis()).getTime());
                                    formulaInterpreter.setVariable("DTDEMISSAO", dtdem);
                                    // DIASNAOTRABAVISO counts the days to be worked in the six
                                    // days before dtdem. It is computed only for TipoAvisoPrev 1,
                                    // eSocial motive "02" and AVOPCPORFALTAR 'F'; otherwise it is
                                    // 0.
                                    int diasNaoTrabAviso = 0;
                                    Timestamp dtDemMenos6 = new Timestamp(sdf.parse(this.params.getDataDemis())
                                            .getTime());
                                    dtDemMenos6 = TimeUtils.dataAddDay(dtDemMenos6, -6);
                                    if (BigDecimal.ONE.compareTo(this.params.getTipoAvisoPrev()) == 0
                                            && "02".equals(this.params.getCodMotDeslEsocial())
                                            && "F".equals(rsetPrefSind.getString("AVOPCPORFALTAR"))) {
                                        diasNaoTrabAviso = BibliotecaFolha.diasASeremTrabalhados(codEmpCalc,
                                                codFuncCalc, dtDemMenos6, dtdem);
                                    }
                                    formulaInterpreter.setVariable("DIASNAOTRABAVISO", diasNaoTrabAviso);
                                    // AVISO is 'S' only for TipoAvisoPrev 2.
                                    if (this.params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(2L)) != 0) {
                                        formulaInterpreter.setVariable("AVISO", "N");
                                    } else {
                                        formulaInterpreter.setVariable("AVISO", "S");
                                    }
                                    // Without a DataAvisoPrev, params receive the DataDemis date.
                                    // For TipoAvisoPrev other than 1, DataAvisoPrev then replaces
                                    // dtdem for the medias calculator and for every count below.
                                    if (this.params.getDataAvisoPrev() == null) {
                                        this.params.setDataAvisoPrev(sdf.format(dtdem));
                                    }
                                    if (this.params.getDataAvisoPrev() != null
                                            && this.params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                                        dtdem = new Timestamp(sdf.parse(this.params.getDataAvisoPrev()).getTime());
                                    }
                                    ctx.getMediasCalculator().setDtDem(dtdem);
                                    int ferPro = 0;
                                    // FERPRO, FERPROGOZ and FERVEN are computed only when
                                    // verificaVinculoFerias() holds; failures record individual
                                    // errors 42 and 20.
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
                                    // MESDIR uses TIPMES from rsetPrefSind up to dtdem, with the
                                    // first boolean flag set; a failure records individual error
                                    // 18.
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
                                    // setVariaveisAvisoPrevio receives DTADM, DIASFERIAS, dtdem,
                                    // TEMPOPARCIAL and the two counts above, which are 0 when not
                                    // computed.
                                    setVariaveisAvisoPrevio(rset.getTimestamp("DTADM"),
                                            rset.getBigDecimal("DIASFERIAS"), dtdem, rset.getString("TEMPOPARCIAL"),
                                            ferPro, ferVen);
                                    // With FERVEN above 1, doubled days run from the
                                    // fFeriasDobradas limit of the open period's DTINIAQUI (or
                                    // DTADM) to the DataDemis date, both ends included. They are
                                    // clamped at 0 and at that period's NUMDIASFER; without an
                                    // open period there is no upper cap.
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
                                    // Days after dtdem are removed from DIASTRANAREF: 22 days in
                                    // the reference with 8 after dtdem give 14.
                                    int diasnaotranaref = BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc,
                                            TimeUtils.dataAddDay(dtdem, 1));
                                    formulaInterpreter.setVariable("DIASNAOTRANAREF", diasnaotranaref);
                                    formulaInterpreter.setVariable("DIASTRANAREF",
                                            BibliotecaFolha.diasASeremTrabalhados(codEmp, codFuncCalc, datRefCalc)
                                            - diasnaotranaref);
                                    // CODCATEGESOCIAL 111 employees also get the intermittent
                                    // rescission variables.
                                    if (BigDecimal.valueOf(111L).compareTo(rset.getBigDecimal("CODCATEGESOCIAL")) == 0) {
                                        calcularVariaveisIntermitenteRescisao(codEmp, codFuncCalc, datRef,
                                                formulaInterpreter);
                                    }
                                } else if (booFolhaSemanal && rset.getInt("TIPSAL") != 3) {
                                    erros.add(folExcepFac.genAvisoInd(6));
                                    computeTime(start_time);
                                    continue;
                                }
                                // For 'F', 'D' and 'N', MESDIR counts months up to 31 December of
                                // the reference year when DECTERCPROJETADEZ is 'S', and up to
                                // month end otherwise; a failure records individual error 18.
                                if (tipFol.equals("F") || tipFol.equals("D") || tipFol.equals("N")) {
                                    Timestamp datFimPeriodoDecTerc;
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
                                    // For 'F' and 'D', intMesesPerdidos becomes MESPERDECTER
                                    // except for 'D'. FERPRO uses fFerPro mode "P" and FERVEN mode
                                    // "RV", both up to month end; failures record individual
                                    // errors 19 and 20.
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
                                // QTDANOTRAB counts years from DTADM to month end, or to
                                // gloDataDemissao for 'X' when one is set.
                                formulaInterpreter.setVariable("QTDANOTRAB",
                                        BibliotecaFolha.calculaQtdAnos(rset.getTimestamp("DTADM"),
                                        booFolhaIncorporacao && gloDataDemissao != null ? gloDataDemissao
                                        : TimeUtils.getMonthEnd(datRef)));
                                // For 'N', 'R' and 'A' with either gate flag on, QueFerias is
                                // built for the employee and reference. Its strings and day counts
                                // feed diasFeriasLicRemNaReferencia, which fills the diaFerRef and
                                // diaLicRemRef holders. Individual errors 15, 16, 17 and 21 skip
                                // the payroll.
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
                                    // DIAFERREF is the smaller of the days in the reference and
                                    // the total. With FERIASNAREF 'S', DIAFERADI is the remainder:
                                    // 20 total with 12 in the reference give 12 and 8. Otherwise
                                    // DIAFERADI is the days in the reference. An empty FERIASNAREF
                                    // keeps the defaults.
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
                                    // LicRem days follow the same split. When diaLicRemRef is 0,
                                    // DIALICREMREF takes the whole count and DIALICREMADI is 0.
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
                                    // A non-null DTFIMCONTRINT exports DIAFERINTERMITENTE as
                                    // fFerPro up to params' DataDemis, multiplied by 2.5.
                                    if (rset.getTimestamp("DTFIMCONTRINT") != null) {
                                        Timestamp dtDemis = new Timestamp(sdf.parse(this.params.getDataDemis())
                                                .getTime());
                                        double diasFeriasIntermitente = BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc,
                                                rset.getTimestamp("DTADM"), dtDemis, 0, 0, "P", false) * 2.5;
                                        formulaInterpreter.setVariable("DIAFERINTERMITENTE", diasFeriasIntermitente);
                                    }
                                    // Abono days falling in the reference. They are 0 if the abono
                                    // ends before month start or starts after month end, and the
                                    // full count if it lies inside the month. Otherwise the part
                                    // inside the month is counted with both ends. Negative results
                                    // become 0; a failure of dataAbonoPecuniario records
                                    // individual error 22.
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
                                // Months in the company from admission to the reference, minus
                                // one, with a minimum of 1.
                                TimeUtils.DataDecoder datAdmDD = TimeUtils.buildDataDecoder(rset.getTimestamp("DTADM"));
                                int intMesesNaEmp = BibliotecaFolha.qtdeMeses(datAdmDD.getMes(), datRefDD.getMes(),
                                        datAdmDD.getAno(), datRefDD.getAno()) - 1;
                                if (intMesesNaEmp <= 0) {
                                    intMesesNaEmp = 1;
                                }
                                formulaInterpreter.setVariable("QTDMESESNAEMPRESA", intMesesNaEmp);
                                // For 'R', the day count below stops at DataAvisoPrev for
                                // TipoAvisoPrev other than 1, and at DataDemis otherwise; other
                                // types pass null.
                                Timestamp datDemissao = null;
                                if ("R".equals(tipFol)) {
                                    if (this.params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) != 0) {
                                        datDemissao = new Timestamp(sdf.parse(this.params.getDataAvisoPrev()).getTime());
                                    } else {
                                        datDemissao = new Timestamp(sdf.parse(this.params.getDataDemis()).getTime());
                                    }
                                }
                                // The same helper runs twice with the same holders, the second
                                // time with the TIPSAL 5 flag. The first results must be read
                                // before the second call overwrites them. A failure records
                                // individual error 23.
                                try {
                                    diasUteisNaoUteisTrab(codEmpCalc, codFuncCalc, rset.getTimestamp("DTADM"), datRef,
                                            datDemissao, tipFol, diasUteisTrab, diasNaoUteisTrab,
                                            rset.getInt("DIAAPURAPONTO"), false);
                                    formulaInterpreter.setVariable("DIASUTEISTRAB", diasUteisTrab.getValue());
                                    formulaInterpreter.setVariable("DIASNAOUTEISTRAB", diasNaoUteisTrab.getValue());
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
                            // prepararMovimento must run before the movement query; a failure
                            // records individual error 24.
                            try {
                                prepararMovimento();
                            } catch (Exception e1) {
                                erros.add(folExcepFac.genErroInd(24, e1));
                                computeTime(start_time);
                                continue;
                            }
                            // A closed previous sheet, or the employee's first sheet, makes the
                            // incorporation run use this payroll's reference.
                            folhaPassadaFechada = folhaAnteriorFechada(datRef) || primeiraFolhaFunc(datRef);
                            queMovimento.setNamedParameter("CODEMP", codEmp);
                            queMovimento.setNamedParameter("CODFUNC", codFuncCalc);
                            queMovimento.setNamedParameter("REFERENCIA", datRef);
                            queMovimento.setNamedParameter("TIPFOLHAREAL", tipFolReal);
                            // An autonomous monthly employee keeps provisions plus 'M' discounts
                            // with IDENTIFICACAO 195, 196 or 197. Otherwise TIPMOV 'S' is
                            // excluded, except on a real 'N' for a CODCATEGESOCIAL 111 employee,
                            // where no filter is added.
                            if (mensalAutonomo) {
                                queMovimento.replaceSQLComment("MENSALAUTONOMO1",
                                        "AND (MOV.TIPEVENTO = 1 OR (MOV.TIPMOV = 'M' AND MOV.TIPEVENTO = -1 AND EVE.IDENTIFICACAO IN (195,196,197)))");
                            } else if (!"N".equals(tipFolReal) || !mensalIntermitente) {
                                queMovimento.replaceSQLComment("MENSALAUTONOMO1", "AND MOV.TIPMOV<>'S'");
                            }
                            // A real 'I' restricts the main part to events not marked INTERMITENTE
                            // 'S' and adds the union returned by getUnionIntermitente().
                            if (tipFolReal.equals("I")) {
                                queMovimento.replaceSQLComment("CALCULOINTERMITENTE",
                                        "AND (:TIPFOLHA = 'I' AND EVE.INTERMITENTE <> 'S')");
                                queMovimento.replaceSQLComment("UNION_INTERMITENTE", getUnionIntermitente());
                            }
                            // A real 'T' excludes events that already have a TFPMOV row in the
                            // reference matching a TIPFOLHA/TIPMOV pair: 'N' with M, F or S; 'T'
                            // with M and the listed IDENTIFICACAO values; 'D' with D; 'A' with A;
                            // 'F' with E; 'R' with M, R, F, D or S; 'C' with C; 'U' with U.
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
                            // With old events, inactive events whose codes appear in the keys are
                            // admitted too: keys "10:0" and "25:1" give IN (10,25). A code with
                            // several sequences is listed once per key.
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
                            // TIPFOLHA is 'T' for a real 'T' run, 'N' for 'X', and tipFol
                            // otherwise.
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
                            // The first execution builds the QueMovimentosTypeProvider used by
                            // formulas, and its result set is closed right after. On failure the
                            // error is only traced and no new provider is registered.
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
                            // The second execution drives the movement loop below; failures record
                            // individual errors 25 and 26.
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
                                // Typed events of the reference fill lisDigitados, except in
                                // complementary runs; an 'F' run queries them with tipFolReal.
                                // Each item is marked typed 'S' with the batch user. A failure
                                // records individual error 33.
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
                                // Running totals for this employee. TOTLIQU, TOTDESC and TOTPROV
                                // are updated after each counted event, so later formulas see the
                                // sums so far.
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
                                // Incorporation step: outside 'X', a one-payroll nested run of
                                // type 'X' ('Y' for 'O') is made with this same params object,
                                // dated as decided by folhaPassadaFechada. Events flagged 1 in the
                                // incorporation array go to the payroll's incorporation list and
                                // are summed into VLRINCORPORA. params' tipFol is restored after
                                // success and again in finally.
                                Payroll auxpayroll = new Payroll();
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
                                // The medias calculator is set up from this payroll's items, the
                                // incorporation items, weekly hours and syndicate settings.
                                // Missing medias rules record individual error 49 and break the
                                // payroll loop, so the remaining payrolls of the batch are not
                                // calculated.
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
                                    erros.add(folExcepFac.genErroInd(49, " " + ex.getMessage(), ex));
                                    break;
                                }
                                boolean intermitente = rset.getBigDecimal("CODCATEGESOCIAL")
                                        .compareTo(BigDecimal.valueOf(111L)) == 0;
                                String eventosCompPercent = null;
                                String eventosSempreRecalculam = null;
                                HashMap<String, EventoFolhaComplementar> evtsCompOld = new HashMap<>(30);
                                // In complementary runs outside 'X', stored events of the
                                // reference are classified. An event is recalculated when it has a
                                // complement, is not listed in FPEVECALCCOMP and the employee's
                                // CALCCOMPPERC flag is not 'S', or when it is listed in
                                // FPEVERECAUTO. Every other event goes into lisDigitados and keeps
                                // its stored value. All stored values are kept in evtsCompOld;
                                // errors are only printed.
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
                                    // CALCCOMPPERCMEN applies to TIPSAL "1" and CALCCOMPPERC to
                                    // the rest.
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
                                // Rows skipped: TIPMOV 'G'. For CODCATEGESOCIAL 111 employees,
                                // rows other than M or S whose event is not INTERMITENTE 'S', and
                                // 'R' rows outside real 'I' and 'R' sheets. 'S' rows of the gross
                                // or net event codes. Any 'S' row of a 111 employee on a real 'I'
                                // sheet.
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
                                    // A typed or kept event replaces evaluation. It is added as
                                    // stored, recorded for the resolver and cached under its code
                                    // and its "I_" code, so formulas read it. It counts in totals
                                    // unless BASELIQUIDO is "N", and event 1 also sets the
                                    // payroll's SalBase. It is accumulated into bases with
                                    // discounts negated; a locked base records warning 13.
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
                                        String avisoLocked = ctx.acumulaNasBasesDoEvento(evtdigi.getCodEve().intValue(),
                                                vlrAcum, false, rsetMov.getString("INCSOBREMEDIAS"));
                                        if (avisoLocked != null) {
                                            erros.add(folExcepFac.genAvisoInd(13, new Exception(avisoLocked)));
                                        }
                                        continue;
                                    }
                                    // In a complementary run, events with TEMCOMPLEMENTO 'N' are
                                    // left out.
                                    if (this.params.isCalculoComplementar()
                                            && "N".equals(rsetMov.getString("TEMCOMPLEMENTO"))) {
                                        continue;
                                    }
                                    String tipmov = rsetMov.getString("TIPMOV");
                                    String unidade = rsetMov.getString("UNIDADE");
                                    // Value movements (unit 'V', not TIPMOV 'R') take VLRMOV with
                                    // two decimals. Mode 6 is HALF_EVEN, so 10.125 becomes 10.12.
                                    // The value is cached as both movement and formula value, so
                                    // other formulas read it. The index comes from INDICE, and
                                    // nothing is logged for the row.
                                    if ("V".equals(unidade) && !"R".equals(tipmov)) {
                                        valor = rsetMov.getBigDecimal("VLRMOV").setScale(2, 6);
                                        formulaInterpreter.addMovimentoCache(Integer.valueOf(codevento), valor,
                                                sequencia);
                                        formulaInterpreter.addFormulaCache(codevento, valor);
                                        valorInd = rsetMov.getBigDecimal("INDICE").setScale(2, 6);
                                    } else {
                                        // Formula evaluation ignores cached values; the second
                                        // argument is true for TIPMOV 'F' or 'M'. An exception
                                        // that is not a CalculationMustDieException records
                                        // individual error 27 and breaks the movement loop,
                                        // leaving the payroll with the events built so far.
                                        // Missing medias rules (49), an accumulated-values failure
                                        // (50) and a locked base (generic 21) also break.
                                        // Otherwise the event counts as zero.
                                        try {
                                            result = formulaInterpreter.evalFormulaIgnoringCache(codevento,
                                                    "FM".contains(tipmov), sequencia);
                                        } catch (Exception e1) {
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
                                        // NaN or infinite results become 0. Otherwise the double
                                        // is converted through its decimal string and rounded
                                        // HALF_EVEN, so 12.345 gives 12.34.
                                        if (!Double.isNaN(result.doubleValue())
                                                && !Double.isInfinite(result.doubleValue())) {
                                            valor = BigDecimal.valueOf(result.doubleValue()).setScale(2, 6);
                                        } else {
                                            valor = BigDecimal.ZERO;
                                        }
                                        // A complementary run never lowers a stored value: a
                                        // stored 500 against a new 480 keeps 500.
                                        if (this.params.isCalculoComplementar()) {
                                            EventoFolhaComplementar eventoFolhaComplementar = evtsCompOld.get(codevento
                                                    + ":" + sequencia);
                                            if (eventoFolhaComplementar != null
                                                    && eventoFolhaComplementar.getVlrEvento().compareTo(valor) > 0) {
                                                valor = eventoFolhaComplementar.getVlrEvento();
                                            }
                                        }
                                        // Logging happens only with geraLog, and then only in the
                                        // main run when logIncorpora is false, or only in the
                                        // incorporation run when it is true.
                                        if ((!booFolhaIncorporacao && !logIncorpora
                                                || booFolhaIncorporacao && logIncorpora) && geraLog) {
                                            PayrollLogItem entry = ctx.getFormulaInterpreterFolha().getCurLogEntry();
                                            entry.setValue(valor);
                                            entry.setTipEvt(rsetMov.getInt("TIPEVENTO"));
                                            entry.setDescEvt(rsetMov.getString("DESCREVENTO"));
                                            folha.addLog(PayrollLogEntry.toPayrollLogEntry(entry, true));
                                        }
                                        // A new log entry for the event is opened before the index
                                        // is computed, and the index log below reads it. The "I_"
                                        // formula is evaluated; a null or zero result falls back
                                        // to INDICE_EVENTO, and NaN or infinity becomes 0.
                                        try {
                                            formulaInterpreter.createNewLogEntry(codevento);
                                            if (!"R".equals(tipmov) && "V".equals(unidade)) {
                                                indice = rsetMov.getBigDecimal("INDICE").setScale(2, 6);
                                            } else {
                                                indice = formulaInterpreter.evalFormulaIgnoringCache("I_" + codevento,
                                                        false, sequencia);
                                                if (indice == null || indice.doubleValue() == 0.0) {
                                                    indice = rsetMov.getBigDecimal("INDICE_EVENTO").setScale(2, 6);
                                                }
                                            }
                                            if (Double.isNaN(indice.doubleValue())
                                                    || Double.isInfinite(indice.doubleValue())) {
                                                indice = 0.0;
                                            }
                                        } catch (Exception e1) {
                                            // Index errors: an exception that is not a
                                            // CalculationMustDieException records error 27 and
                                            // breaks. Medias rules (49) and a locked base (generic
                                            // 21) break. Any other CalculationMustDieException
                                            // except TabelaDeFeriasVaziaException is rethrown as
                                            // PES_E00228 and ends the call. An empty vacation
                                            // table breaks with error 55 only when
                                            // verificaVinculoFerias() holds.
                                            if (!((Object) e1 instanceof CalculationMustDieException)) {
                                                e1.printStackTrace();
                                                erros.add(folExcepFac.genErroInd(27,
                                                        " Evento:" + codevento + " F\u00ef\u00bf\u00bdrmula(INDICE): "
                                                        + codform, e1));
                                                break;
                                            }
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
                                        // The index is kept with three decimals HALF_EVEN; a
                                        // conversion failure is rethrown as PES_E01538 and ends
                                        // the call.
                                        try {
                                            valorInd = BigDecimal.valueOf(indice.doubleValue()).setScale(3, 6);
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
                                    // Only positive values reach the payroll. valor has two
                                    // decimals, so the 0.001 bound admits anything from 0.01, and
                                    // zero or negative results produce no item.
                                    if (valor.compareTo(BigDecimal.ZERO) > 0
                                            && valor.compareTo(BigDecimal.valueOf(0.001)) >= 0) {
                                        int codEvento = rsetMov.getInt("CODEVENTO");
                                        PayrollItem itm = null;
                                        // For 'R', an item of the same code and sequence already
                                        // on the payroll (the last match wins) absorbs the new
                                        // value and index instead of adding a second item. Only a
                                        // newly created item is accumulated into bases here.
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
                                            // New items take the row's metadata, the timestamp
                                            // taken for this payroll, and the value as both
                                            // current and original. They are accumulated into
                                            // bases with discounts negated: a lock records warning
                                            // 13 and any accumulation failure generic error 21,
                                            // and the item is added either way.
                                            itm = new PayrollItem();
                                            itm.setCodEve(BigDecimal.valueOf(codEvento));
                                            itm.setCodForm(rsetMov.getBigDecimal("CODFORM"));
                                            itm.setReflexivos(rsetMov.getString("REFLEXIVOS"));
                                            itm.setIdentificacao(rsetMov.getString("IDENTIFICACAO"));
                                            itm.setDescEve(rsetMov.getString("DESCREVENTO"));
                                            itm.setIndEve(valorInd);
                                            itm.setSeqEve(rsetMov.getInt("SEQUENCIA"));
                                            itm.setTipoEve(rsetMov.getInt("TIPEVENTO"));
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
                                        // Only BASELIQUIDO 'S' counts here. Provisions add to net
                                        // and gross, and discounts subtract from net.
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
                                        // Recorded for the resolver, so later formulas can read
                                        // this event's value.
                                        EventoCalculado eve = new EventoCalculado(codEvento,
                                                rsetMov.getInt("TIPEVENTO"), valor);
                                        List<EventoCalculado> lis = lisCalculados.get(codEvento);
                                        if (lis == null) {
                                            lis = new ArrayList<>();
                                        }
                                        lis.add(eve);
                                        lisCalculados.put(codEvento, lis);
                                    }
                                }
                                // An 'O' payroll takes gross and net from the complementary
                                // differences: provisions 300 and discounts 50 give 300 and 250.
                                // The sums are then reset for the next payroll. Other types use
                                // the loop totals.
                                if (booFolhaComplementar) {
                                    folha.setSalBruto(provComplementar);
                                    folha.setSalLiq(provComplementar.subtract(descComplementar));
                                    provComplementar = BigDecimal.ZERO;
                                    descComplementar = BigDecimal.ZERO;
                                } else {
                                    folha.setSalLiq(salLiq);
                                    folha.setSalBruto(salBruto);
                                }
                                // The employee's medias from the context are attached to the
                                // payroll.
                                folha.setMedias(ctx.getMedias(codFuncCalc));
                                rstpMov.closeResultSet();
                            } finally {
                                // The movement result set is closed and the time recorded,
                                // including when the payroll ended early inside this try.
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
                            // Each base with a non-zero total that the context reports as closed
                            // and applicable to the type ('I' uses the real type) becomes an item.
                            // That item has type 0, sequence 0 and formula 0, the base's name,
                            // liquid flag, accumulator, protected and eSocial flags, and
                            // IntegraCtb 'S'.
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
                            // After all events, the payroll receives the interpreter's payroll
                            // variables, and the employee row's provider is closed.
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
                // The shared result sets, then the JDBC session, then the Jape session are closed
                // whether the batch finished or not.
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
            // The returned lists are this instance's own erros and payrolls, filled in place.
            PayrollResult result = new PayrollResult();
            result.setErros(erros);
            result.setFolhas(payrolls);
            return result;
        } finally {
            // Runs after every outcome: the context is destroyed and the instance's resources are
            // released.
            trace("Destroying context, releasing resources");
            ctx.destroyContext();
            ctx = null;
            releaseResources();
        }
    }

    /**
     * Signed record of one event value for the resolver: type 1 is added, -1 subtracted, and any
     * other type ignored.
     */
    private class EventoCalculado {
        /**
         * Stored alongside the lisCalculados key; the resolver reads only tipo and valor.
         */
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
}
