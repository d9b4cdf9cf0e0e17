/*
 * Computes averages of variable payroll events for vacation, 13th salary, termination, monthly and
 * advance payments, from yearly TFPACU accumulators plus the payroll being calculated. The
 * constructor builds reusable NativeSql queries. initialize must then load the employee's rule row
 * and bind CODEMP/CODFUNC, or calcMedias throws IllegalStateException. calcMedias adds
 * incorporated pay to the base, optionally adds special-group averages, and dispatches by tipMedia
 * to a method that chooses look-back windows, calls mediaNoPeriodo for each and keeps one result.
 * mediaNoPeriodo walks each event's months backwards, sums them and divides by a rule-driven
 * divisor. When generation is on, it also records one LinhaTFPNEWMED per event in
 * generatedTFPNEWMEDs.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.f1.exceptions.RegrasCalculoMediasNaoEncontradasException;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisFactory;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisProvider;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import java.util.GregorianCalendar;
import java.util.Map;
import br.com.meldaria.f1.exceptions.TabelaDeFeriasVaziaException;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoMediaEvento;
import br.com.meldaria.f1.exceptions.FalhaRecuperarAcumuladosException;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.RegraAbateFer;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import com.meldaria.util.StringUtils;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigInteger;
import br.com.meldaria.jape.sql.MacroTranslator;

// Monthly-average calculator: holds the configuration fields, loads the rules for an
// employee during initialization, and dispatches calcMedias to the specific average
// calculation for each average type.
public class MediasCalculator {

    /**
     * Maps month numbers 1 to 12 to upper-case month names. The map is static but every
     * constructor call fills it, so each new instance rewrites the same twelve entries.
     */
    private static final HashMap<Integer, String> meses = new HashMap<>(12);

    /**
     * Sorts in descending order. Collections.sort uses it on subTotais when the dividend type is
     * 'M', so the loop that takes the first qtdmaiores entries takes the largest months. For
     * example, [100, 300, 200] becomes [300, 200, 100].
     */
    private static final Comparator<BigDecimal> comparator = new Comparator<BigDecimal>() {
        @Override
        public int compare(BigDecimal left, BigDecimal right) {
            return right.compareTo(left); // Favor a ordem decrescente
        }
    };

    /**
     * Reports whether codigo appears as a whole token in lista, splitting on every run of
     * non-digit characters. For "5, 12;30" the tokens are 5, 12 and 30, so "12" matches while "1"
     * and "3" do not. It checks both the incorporated-event parameter text and the list of months
     * with a suspended contract.
     */
    private static boolean contemCodigo(String lista, String codigo) {
        for (String item : lista.split("[^0-9]+")) {
            if (item.equals(codigo)) {
                return true;
            }
        }
        return false;
    }

    private static boolean trace = false;
    /**
     * Gates the console output of trace(). The field is static, so one setting covers every
     * instance and thread.
     */
    private static boolean benchmarks = false;

    private char tipMes;
    private boolean calcResiduo;
    private boolean calcResiduoAdm;
    private boolean calcResiduoFer;
    private boolean fevereiro30;
    private boolean ehProvisao;

    /**
     * Vacation rule fields. suspAvosFer and calcFerPerAqui are set only through their setters;
     * initialize loads the others from the rule row.
     */
    private char suspAvosFer;
    private char calcFerPerAqui;
    /**
     * 'P' makes the vacation average follow the open acquisition period, and any other value uses
     * fixed counts of recent months. isConsideraMesMedia also reads this field: 'U' there keeps
     * current payroll items out of the starting month.
     */
    private char perFer; // PERFER
    /**
     * Number of months looked back for vacation averages when perFer is not 'P'. The second and
     * third alternative windows use qtdUltMesPerFer2 and qtdUltMesPerFer3.
     */
    private int qtdUltMesPerFer; // QTDULTMESPERFER
    /**
     * With doisPerFer or tresPerFer set, vacation averages are also computed over extra earlier
     * windows or acquisition periods, and the highest result is kept.
     */
    private boolean doisPerFer; // DOISPERFER
    private boolean tresPerFer;
    /**
     * Dividend type passed to mediaNoPeriodo. 'M' sorts the monthly values in descending order and
     * sums only the largest ones. 'V' leaves zero-value months out of the divisor. The 13th-salary
     * and termination variants use the same codes.
     */
    private char tipoDivdFer; // TIPODIVDFER
    /**
     * How many of the largest months are summed when the dividend type is 'M'. Zero means all of
     * them.
     */
    private int maiorValQtdFer; // MAIORVALQTDFER
    /**
     * Divisor type for mediaNoPeriodo. 'P' uses the months searched, 'D' the counted months, both
     * minus the months without right. 'I' uses 12, except for 13th averages under the current-year
     * admission exception. 'I' also turns off the admission-month exclusions during the month
     * walk.
     */
    private char tipoDivsFer;

    /**
     * 'N' counts the first month of an acquisition period only when at least 15 of its days fall
     * inside the period. A start on day 17 of a 31-day month leaves 31 - 17 + 1 = 15 days and
     * counts; a start on day 18 leaves 14 and does not. Any other value always counts the first
     * month.
     */
    private char usaPrimeiroMes; // USAPRIMEIROMES
    private int qtdUltMesPerFer2; // QTDULTMESPERFER2
    private int qtdUltMesPerFer3; // QTDULTMESPERFER3
    /**
     * Loaded by initialize, but mediaNoPeriodo reads the same two flags again from TFPREGCALC
     * through getRegraAbatefer on every call.
     */
    private boolean abateFerDivd; // ABATEFERDIVD
    private boolean abateFerDivs; // ABATEFERDIVS

    /**
     * The employee's calculation-rule code. It selects the special-average groups and the
     * TFPREGCALC row holding the vacation-month abatement flags.
     */
    private BigDecimal codRegCalc;

    /**
     * When 'S', months of suspended contract are subtracted from the divisor of 13th-salary
     * averages. It is set only through setSuspAvos13.
     */
    private char suspAvos13;
    /**
     * 'U' looks back qtdUltMesPer13s months and allows second and third windows. Other values
     * count from January up to the reference month. In isConsideraMesMedia, 'U' also keeps current
     * payroll items out of the starting month.
     */
    private char per13s; // PER13S
    private int qtdUltMesPer13s; // QTDULTMESPER13S
    private boolean doisPer13s; // DOISPER13S
    private boolean tresPer13s; // TRESPER13S
    private char tipoDivd13s; // TIPODIVD13S
    private int maiorValQtd13s; // MAIORVALQTD13S
    private char tipoDivs13s;
    /**
     * Loaded from EXCECAODUODECIMAL. When true and the employee was admitted in the reference
     * year, 13th-salary windows and the 'I' divisor start at the admission month instead of
     * January.
     */
    private boolean admitidoAnoCorrente;

    private int qtdUltMesPer13s2; // QTDULTMESPER13S2
    private int qtdUltMesPer13s3; // QTDULTMESPER13S3

    /**
     * 'D' fixes the termination window at 12 months and forces the single comparison path in
     * calcMediaRescisao. Other values use qtdUltMesPerResc, with optional second and third
     * windows.
     */
    private char perResc; // PERRESC
    private int qtdUltMesPerResc; // QTDULTMESPERRESC
    private int qtdUltMesPerResc2; // QTDULTMESPERRESC2
    private int qtdUltMesPerResc3; // QTDULTMESPERRESC3
    private boolean doisPerResc; // DOISPERRESC
    private boolean tresPerResc; // TRESPERRESC
    private int maiorValQtdResc; // MAIORVALQTDRESC
    private int maiorValQtd13sResc; // MAIORVALQTD13SRESC
    private int maiorValQtdFerResc; // MAIORVALQTDFERRESC
    private char tipoDivdResc; // TIPODIVDRESC
    private char tipoDivsResc;
    /**
     * Kept as a String and compared with "U". "U" uses the fixed month counts qtdUltMesResF to
     * qtdUltMesResF3. Any other value averages the acquisition periods read from the database.
     */
    private String perFerResc; // PERFERRESC
    private char tipoDivdFerResc; // TIPODIVDFERRESC
    private char tipoDivsFerResc; // TIPODIVSFERRESC
    private int qtdUltMesResF;
    private int qtdUltMesResF2;
    private int qtdUltMesResF3;
    /**
     * Kept as a String. "U" uses the qtdUltMesResD counts; otherwise the window runs from January
     * to the dismissal month. "D" also skips the previous-month window when that month falls in
     * another year.
     */
    private String per13SResc; // PER13SRESC
    private char tipoDivd13SResc; // TIPODIVD13SRESC
    private char tipoDivs13SResc; // TIPODIVS13SRESC
    private int qtdUltMesResD;
    private int qtdUltMesResD2;
    private int qtdUltMesResD3;

    /**
     * validaMesRescisao uses this to choose between a window ending at the dismissal month and one
     * ending a month earlier: 'S' takes the first, 'G' the larger, 'M' decides by the dismissal
     * day, and 'N' takes the second. In termination payrolls, "N" also moves the current-payroll
     * reference back a month in mediaNoPeriodo. In calcMediaFerias, "N" uses only the earlier
     * window.
     */
    private String tipMovMedias;
    private char movMedias;

    /**
     * Identifies the employee. initialize sets these, and they are used by every query and by the
     * BibliotecaFolha helper lookups.
     */
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * Supplied only by setters. recalcularEvento uses horasSem times semanasNoMes as the monthly
     * hours for hour-unit events and hourly salaries. If either is null that recalculation throws,
     * and recalcularEvento prints the error and returns zero.
     */
    private BigDecimal horasSem;
    private BigDecimal semanasNoMes;

    /**
     * Reference date. The constructor sets it and calcMedias replaces it on each call.
     * mediaNoPeriodo, folhaMensalNaReferencia and the 'D'-payroll merge read this field rather
     * than a parameter.
     */
    private Timestamp dtRef; // REFERENCIA
    /**
     * Dismissal date. A value given through setDtDem before initialize is kept; otherwise
     * initialize copies DTDEM from the rule row. When it is still null, the termination paths
     * default it to dtRef, and that default stays in the field for later calls.
     */
    private Timestamp dtDem; // DTDEM
    private Timestamp dtAdm; // DTADM
    private Timestamp dtPgto;

    private int diasFerias;
    /**
     * When non-zero, fixes the monthly average window. At zero, calcMediaMensal uses 12 months,
     * and only for employees with more than 12 months since admission.
     */
    private int nroMeses;

    /**
     * Payroll type used by the calculation. The constructor maps "1" and "2" to "F". tipFolReal
     * keeps the given value, and it is written as the origin of every TFPNEWMED line.
     */
    private String tipFol;
    private String tipFolReal;

    /**
     * Reusable statements built by the constructor. initialize binds the employee to most of them,
     * and the calculation methods bind only dates and types per call.
     */
    private NativeSql queRegraFunc;
    private NativeSql queEvtsAcuMedias;
    private NativeSql queMovimentoMedia;
    private NativeSql queFuncionarioMedia;
    private NativeSql queSalBasRef;
    private NativeSql queDiasAfastadoNoMes;
    private NativeSql quePerAquisMedias;
    private NativeSql queCalcNaRef;
    private NativeSql queTfpferVazia;
    private NativeSql queAuxMediaInfo;
    private NativeSql queFolhaMensalRef;

    private ResultSet rsEvtsAcuMedias;
    private NativeSql queVlrIncorporaRemunMedia;

    /**
     * Set by initialize after the rule row has been read. calcMedias refuses to run until then.
     */
    private boolean isInitialized;

    /**
     * When true, averages also produce LinhaTFPNEWMED lines. currentLinhaTFPNEWMED is the line
     * being filled for the next event. generatedTFPNEWMEDs holds the lines of the window being
     * computed; the period comparisons replace and restore it.
     */
    private boolean generateTFPNEWMED;
    private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
    private LinhaTFPNEWMED currentLinhaTFPNEWMED;

    /**
     * Current payroll items from setPayrollItems. They are merged into the starting month when
     * isConsideraMesMedia allows, so they must be set before that point or the merge loop fails.
     * eventosIncorporacao, from setIncorporaPayrollItems, is read for events with INCSOBREMEDIAS
     * 'C' and must be set when such events occur.
     */
    private ArrayList<PayrollItem> eventosCalculados;
    private ArrayList<PayrollItem> eventosIncorporacao;

    /**
     * Event codes of every special-average group, added on each calculaMediasEspeciais pass;
     * nothing in this class clears it. The per-group list holds only the group being computed and
     * is cleared after each group. This lets mediaNoPeriodo restrict a special pass to that group.
     */
    private List<Integer> eventosDeMediasEspeciais;
    private List<Integer> eventosDeMediasEspeciasPorGrupo;

    /**
     * TFPNEWMED lines produced by the special-average passes. They are appended to
     * generatedTFPNEWMEDs at the end of calcMedias.
     */
    private List<LinhaTFPNEWMED> generatedTFPNEWMEDsEspeciais;

    /**
     * Prepara o que for possível para realizar a inicializacao.
     */
    public MediasCalculator(String tipFol, Timestamp ref) throws Exception {

        meses.put(1, "JANEIRO");
        meses.put(2, "FEVEREIRO");
        meses.put(3, "MARCO");
        meses.put(4, "ABRIL");
        meses.put(5, "MAIO");
        meses.put(6, "JUNHO");
        meses.put(7, "JULHO");
        meses.put(8, "AGOSTO");
        meses.put(9, "SETEMBRO");
        meses.put(10, "OUTUBRO");
        meses.put(11, "NOVEMBRO");
        meses.put(12, "DEZEMBRO");

        ehProvisao = false;
        generateTFPNEWMED = true;

        eventosDeMediasEspeciais = new ArrayList<>();
        eventosDeMediasEspeciasPorGrupo = new ArrayList<>();

        generatedTFPNEWMEDsEspeciais = new ArrayList<>();

        // Payroll type "X" turns LinhaTFPNEWMED generation off. Every other type turns it on,
        // overriding the default set just above.
        if ("X".equals(tipFol)) {
            generateTFPNEWMED = false;
        } else {
            generateTFPNEWMED = true;
        }

        this.tipFolReal = tipFol;
        if ("1".equals(tipFolReal) || "2".equals(tipFolReal)) {
            this.tipFol = "F";
        } else {
            this.tipFol = tipFolReal;
        }
        this.dtRef = ref;
        isInitialized = false;

        // The query text is loaded from a bundled SQL resource. The dialect tag passed to
        // removeSQLComment is ORACLE when the JDBC wrapper reports Oracle, and SQLSERVER
        // otherwise. The statement is marked for reuse because it runs once per employee.
        queRegraFunc = BibliotecaFolha.buildSQL("sql/queRegraFunc.sql");
        if (ContextoFolha.get().getJdbc().isOracle()) {
            queRegraFunc.removeSQLComment("ORACLE");
        } else {
            queRegraFunc.removeSQLComment("SQLSERVER");
        }
        queRegraFunc.setReuseStatements(true);

        // SALARIOS DE LEMBRANCA
        queSalBasRef = new NativeSql(ContextoFolha.get().getJdbc());
        // Salary history for a range of years. The year extraction is written with EXTRACT for
        // Oracle and with DATEPART otherwise, since the two dialects differ. initialize binds the
        // employee to it.
        queSalBasRef.appendSql("SELECT NULLVALUE(SALBASE,0) AS SALBASE,REFERENCIA, TIPSAL, VINCULO FROM TFPHFU "
                + "WHERE CODEMP = :CODEMP ");
        if (ContextoFolha.get().getJdbc().isOracle()) {
            queSalBasRef.appendSql(
                    "AND CODFUNC = :CODFUNC AND EXTRACT(YEAR FROM REFERENCIA) >= :ANOINICIO AND EXTRACT(YEAR FROM REFERENCIA) <= :ANOFIM");
        } else {
            queSalBasRef.appendSql(
                    "AND CODFUNC = :CODFUNC AND DATEPART(YEAR, REFERENCIA) >= :ANOINICIO AND DATEPART(YEAR, REFERENCIA) <= :ANOFIM");
        }
        queSalBasRef.setReuseStatements(true);

        // DIAS DE AFASTAMENTO
        queDiasAfastadoNoMes = BibliotecaFolha.buildSQL("sql/queDiasAfastadoNoMes.sql");
        // Days away from work within a month, read by ehMesDireito. The dialect tag is chosen the
        // same way as for queRegraFunc.
        if (ContextoFolha.get().getJdbc().isOracle()) {
            queDiasAfastadoNoMes.removeSQLComment("ORACLE");
        } else {
            queDiasAfastadoNoMes.removeSQLComment("SQLSERVER");
        }
        queDiasAfastadoNoMes.setReuseStatements(true);

        queSalBasRef.setReuseStatements(true);

        // TFPACU yearly accumulators, read by mediaNoPeriodo for the year range ANOINI to ANOFIM.
        queEvtsAcuMedias = BibliotecaFolha.buildSQL("sql/queTFPACU.sql");
        queEvtsAcuMedias.setReuseStatements(true);

        // Acquisition periods. initialize replaces its FILTRO_ADICIONAL placeholder according to
        // the payroll type, and calcMediaFerias binds REFERENCIA and TIPFOLHA per call.
        quePerAquisMedias = BibliotecaFolha.buildSQL("sql/quePerAquisMedias.sql");
        quePerAquisMedias.setReuseStatements(true);

        // Checks whether a calculated payroll of the given types exists at a reference; used by
        // existeCalculo.
        queCalcNaRef = new NativeSql(ContextoFolha.get().getJdbc());
        queCalcNaRef.appendSql("SELECT 1 "
                + "FROM TFPBAS " + "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN ( :TIPFOLHAS )");
        queCalcNaRef.setReuseStatements(true);

        // Finds any TFPFER row for the employee. calcMediaFerias uses it to tell an empty vacation
        // table, which raises an error, from the case of no open acquisition period.
        queTfpferVazia = new NativeSql(ContextoFolha.get().getJdbc());
        queTfpferVazia.appendSql("SELECT 1 "
                + "FROM TFPFER " + "WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

        queAuxMediaInfo = new NativeSql(ContextoFolha.get().getJdbc());
        queAuxMediaInfo.appendSql("SELECT TIPSAL, HORASSEM FROM TFPFUN WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

        // Incorporated remuneration for one year and month. calcMedias adds it to the base value
        // before averaging.
        queVlrIncorporaRemunMedia = BibliotecaFolha.buildSQL("sql/queVlrIncorporaRemunMedia.sql");
        queVlrIncorporaRemunMedia.setReuseStatements(true);

        // Monthly payroll events at a reference. mediaNoPeriodo merges them for 13th ('D')
        // payrolls at their own reference.
        queFolhaMensalRef = BibliotecaFolha.buildSQL("sql/queFolhaMensalRef.sql");
        queFolhaMensalRef.setReuseStatements(true);
    }

    /**
     * Carrega as regras de cálculo de médias do funcionário e prepara as consultas.
     */
    public final void initialize(BigDecimal codEmp, BigDecimal codFunc) throws Exception {

        this.codEmp = codEmp;
        this.codFunc = codFunc;

        final long start = System.currentTimeMillis();

        // Parameters are cleared first because the same statements are reused when the calculator
        // is initialized for another employee.
        queRegraFunc.cleanParameters();
        queRegraFunc.setNamedParameter("CODEMP", this.codEmp);
        queRegraFunc.setNamedParameter("CODFUNC", this.codFunc);
        queRegraFunc.setNamedParameter("REFERENCIA", dtRef);
        queRegraFunc.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(dtRef));

        ResultSet rs = null;
        try {
            // On a SQL failure the SQLState is printed to standard output, and the exception is
            // rethrown unchanged.
            rs = queRegraFunc.executeQuery();
        } catch (SQLException e) {
            System.out.println(e.getSQLState());
            throw e;
        }

        // If no rule row exists for the employee at this reference, initialization stops with
        // RegrasCalculoMediasNaoEncontradasException, registered as PES_E00206. isInitialized
        // stays false.
        if (!rs.next()) {
            throw (RegrasCalculoMediasNaoEncontradasException) SKError.registry(TSLevel.ERROR, "PES_E00206",
                    new RegrasCalculoMediasNaoEncontradasException(this.codEmp, this.codFunc));
        }

        // getChar turns null into character 0, and getBoolean turns null into false. A flag is
        // true only when its text starts with 'S'.
        this.tipMes = getChar(rs.getString("TIPMES"));
        this.calcResiduo = getBoolean(rs.getString("CALCRESIDUO"));
        this.calcResiduoAdm = getBoolean(rs.getString("CALCRESIDUOADM"));
        this.calcResiduoFer = getBoolean(rs.getString("CALCRESIDUOFER"));
        this.fevereiro30 = getBoolean(rs.getString("FEVEREIRO30"));
        this.abateFerDivd = getBoolean(rs.getString("ABATEFERDIVD"));
        this.abateFerDivs = getBoolean(rs.getString("ABATEFERDIVS"));
        this.codRegCalc = rs.getBigDecimal("CODREGCALC");
        this.perFer = getChar(rs.getString("PERFER"));
        this.qtdUltMesPerFer = rs.getInt("QTDULTMESPERFER");
        this.qtdUltMesPerFer2 = rs.getInt("QTDULTMESPERFER2");
        this.qtdUltMesPerFer3 = rs.getInt("QTDULTMESPERFER3");
        this.doisPerFer = getBoolean(rs.getString("DOISPERFER"));
        this.tresPerFer = getBoolean(rs.getString("TRESPERFER"));
        this.tipoDivdFer = getChar(rs.getString("TIPODIVDFER"));
        this.maiorValQtdFer = rs.getInt("MAIORVALQTDFER");
        this.tipoDivsFer = getChar(rs.getString("TIPODIVSFER"));
        this.usaPrimeiroMes = getChar(rs.getString("USAPRIMEIROMES"));
        this.per13s = getChar(rs.getString("PER13S"));
        this.qtdUltMesPer13s = rs.getInt("QTDULTMESPER13S");
        this.qtdUltMesPer13s2 = rs.getInt("QTDULTMESPER13S2");
        this.qtdUltMesPer13s3 = rs.getInt("QTDULTMESPER13S3");
        this.doisPer13s = getBoolean(rs.getString("DOISPER13S"));
        this.tresPer13s = getBoolean(rs.getString("TRESPER13S"));
        this.tipoDivd13s = getChar(rs.getString("TIPODIVD13s"));
        this.maiorValQtdFer = rs.getInt("MAIORVALQTDFER");
        this.tipoDivs13s = getChar(rs.getString("TIPODIVS13S"));
        this.admitidoAnoCorrente = getBoolean(rs.getString("EXCECAODUODECIMAL"));
        this.maiorValQtd13s = rs.getInt("MAIORVALQTD13S");
        this.perResc = getChar(rs.getString("PERRESC"));
        this.qtdUltMesPerResc = rs.getInt("QTDULTMESPERRESC");
        this.qtdUltMesPerResc2 = rs.getInt("QTDULTMESPERRESC2");
        this.qtdUltMesPerResc3 = rs.getInt("QTDULTMESPERRESC3");
        this.doisPerResc = getBoolean(rs.getString("DOISPERRESC"));
        this.tresPerResc = getBoolean(rs.getString("TRESPERRESC"));
        this.tipoDivdResc = getChar(rs.getString("TIPODIVDRESC"));
        this.maiorValQtdResc = rs.getInt("MAIORVALQTDRESC");
        this.maiorValQtd13sResc = rs.getInt("MAIORVALQTD13SRESC");
        this.maiorValQtdFerResc = rs.getInt("MAIORVALQTDFERRESC");
        this.tipoDivsResc = getChar(rs.getString("TIPODIVSRESC"));
        this.tipoDivsFerResc = getChar(rs.getString("TIPODIVSFERRESC"));
        this.tipoDivdFerResc = getChar(rs.getString("TIPODIVDFERRESC"));
        this.tipoDivs13SResc = getChar(rs.getString("TIPODIVS13SRESC"));
        this.tipoDivd13SResc = getChar(rs.getString("TIPODIVD13SRESC"));
        this.per13SResc = rs.getString("PER13SRESC");
        this.perFerResc = rs.getString("PERFERRESC");
        this.qtdUltMesResF = rs.getInt("QTDULTMESRESF");
        this.qtdUltMesResF2 = rs.getInt("QTDULTMESRESF2");
        this.qtdUltMesResF3 = rs.getInt("QTDULTMESRESF3");
        this.qtdUltMesResD = rs.getInt("QTDULTMESRESD");
        this.qtdUltMesResD2 = rs.getInt("QTDULTMESRESD2");
        this.qtdUltMesResD3 = rs.getInt("QTDULTMESRESD3");
        this.tipMovMedias = rs.getString("TIPMOVMEDIAS");
        this.movMedias = getChar(rs.getString("MOVMEDIAS"));
        this.dtAdm = rs.getTimestamp("DTADM");

        // Mantém a data de demissão já informada; caso contrário, usa a do cadastro do funcionário.
        if (this.dtDem == null) {
            this.dtDem = rs.getTimestamp("DTDEM");
        }

        this.diasFerias = rs.getInt("DIASFERIAS");

        // The employee is bound here once; the calculation methods later bind only dates and
        // types.
        queSalBasRef.cleanParameters();
        queSalBasRef.setNamedParameter("CODEMP", this.codEmp);
        queSalBasRef.setNamedParameter("CODFUNC", this.codFunc);

        queDiasAfastadoNoMes.cleanParameters();
        queDiasAfastadoNoMes.setNamedParameter("CODEMP", this.codEmp);
        queDiasAfastadoNoMes.setNamedParameter("CODFUNC", this.codFunc);

        queEvtsAcuMedias.cleanParameters();
        queEvtsAcuMedias.setNamedParameter("CODEMP", this.codEmp);
        queEvtsAcuMedias.setNamedParameter("CODFUNC", this.codFunc);

        quePerAquisMedias.cleanParameters();
        quePerAquisMedias.setNamedParameter("CODEMP", this.codEmp);
        quePerAquisMedias.setNamedParameter("CODFUNC", this.codFunc);

        queCalcNaRef.cleanParameters();
        queCalcNaRef.setNamedParameter("CODEMP", codEmp);
        queCalcNaRef.setNamedParameter("CODFUNC", codFunc);

        queTfpferVazia.setNamedParameter("CODFUNC", this.codFunc);
        queTfpferVazia.setNamedParameter("CODEMP", this.codEmp);

        queVlrIncorporaRemunMedia.setNamedParameter("CODEMP", this.codEmp);
        queVlrIncorporaRemunMedia.setNamedParameter("CODFUNC", this.codFunc);

        queFolhaMensalRef.setNamedParameter("CODEMP", this.codEmp);
        queFolhaMensalRef.setNamedParameter("CODFUNC", this.codFunc);

        // Default filter: the open acquisition period, not yet enjoyed and with no departure date,
        // that has the earliest end date.
        final String filtroPadraoPerAquis = "AND DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL) AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL";
        // Provision is checked first, so a provision uses the default filter even while a vacation
        // recalculation is running.
        if (ehProvisao) {
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", filtroPadraoPerAquis);
        } else if (ContextoFolha.get().getRecalc() && "F".equals(tipFol)) {
            // Recalculo de Ferias, considerando apenas o periodo recalculado
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", "AND DTSAIDA = :DTSAIDA AND REFERENCIA = :DTREF");
            quePerAquisMedias.setNamedParameter("DTSAIDA", ContextoFolha.get().getDtSaidaFerias());
            // DTREF is bound to the reference known at initialization. calcMedias later changes
            // this.dtRef without rebinding DTREF.
            quePerAquisMedias.setNamedParameter("DTREF", dtRef);
        } else if ("N".equals(tipFol)) {
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", "AND REFERENCIA = :DTREF AND nullValue(PERQUITADO, 'N') <> 'S' ");
            quePerAquisMedias.setNamedParameter("DTREF", dtRef);
        } else {
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", filtroPadraoPerAquis);
        }

        // The whole rule row is read before its ResultSet is closed, and only then is the
        // calculator marked as initialized.
        DBUtils.closeConnections(rs);
        isInitialized = true;

        trace("Initialization took: " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Método para realizar o cálculo de médias.
     */
    public BigDecimal calcMedias(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {

        // Valida se o tipmedia foi indicado.
        if (tipMedia == null || tipMedia.isEmpty()) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00207", new IllegalArgumentException(
                    "Tipo de Média não informado para cálculo de médias da folha de pagamento."));
        }

        // Se não tiver sido corretamente inicializado, dispara exception.
        if (!isInitialized) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00208",
                    new IllegalStateException("Calculadora de Médias ainda não foi inicializada!"));
        }

        BigDecimal result = BigDecimal.ZERO;
        // The field takes this call's reference. mediaNoPeriodo and the helper queries read the
        // field, not the parameter.
        this.dtRef = dtRef;

        // Recupera os valores de incorporação da base de remuneração, para compor a base de calculo das medias do funcionario
        ResultSet rsIncorpora = null;
        try {

            // Incorporation is looked up for the month before the reference. A March reference
            // queries month 2 of the same year; a January reference queries month 12 of the
            // previous year.
            Timestamp newRef = TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH);
            queVlrIncorporaRemunMedia.setNamedParameter("ANOFIM", TimeUtils.getYear(newRef));
            queVlrIncorporaRemunMedia.setNamedParameter("MES", TimeUtils.getMonth(newRef));

            rsIncorpora = queVlrIncorporaRemunMedia.executeQuery();

            // Only the first column of the first row is used. A null sum leaves vlr unchanged.
            if (rsIncorpora.next()) {
                BigDecimal augend = rsIncorpora.getBigDecimal(1);
                if (augend != null) {
                    vlr = vlr.add(augend);
                }
            }
        } catch (Exception ex) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01061", new IllegalStateException(
                    "Não foi possível recuperar os valores de incorporação da base de remuneração para as médias.\nMotivo: " + ex.getMessage()));
        } finally {

            if (rsIncorpora != null) {
                rsIncorpora.close();
                rsIncorpora = null;
            }

        }

        BigDecimal mediaNoPeriodoEsp = BigDecimal.ZERO;

        // Runs only with line generation on. It starts fresh line lists and a template line, then
        // runs a special-group pass over the month before the reference, starting from zero.
        // Without generation, mediaNoPeriodoEsp stays zero.
        if (generateTFPNEWMED) {
            generatedTFPNEWMEDs = new ArrayList<>(30);
            generatedTFPNEWMEDsEspeciais = new ArrayList<>();
            // The template carries employee, origin, type, reference and base value.
            // mediaNoPeriodo copies these header fields into each line it writes.
            currentLinhaTFPNEWMED = new LinhaTFPNEWMED();

            // Configuracao padrao do lancamento da TFPNEWMED
            currentLinhaTFPNEWMED.setCodEmp(codEmp);
            currentLinhaTFPNEWMED.setCodFunc(codFunc);
            currentLinhaTFPNEWMED.setOrigem(tipFolReal);
            currentLinhaTFPNEWMED.setTipoMedia(tipMedia);
            currentLinhaTFPNEWMED.setReferencia(this.dtRef);
            currentLinhaTFPNEWMED.setSalBaseMedia(vlr);

            // calcula medias dos eventos especiais para todos os tipos de medias
            mediaNoPeriodoEsp = calculaMediasEspeciais(vlr, TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH), tipMedia, mediaNoPeriodoEsp);
        }

        // Na provisão, as médias especiais são somadas à média de férias ou de 13º
        if (isProvisao()) {
            // Provision types containing "FP" run a second special pass at the reference itself,
            // seeded with the first-pass total, and add the vacation average to it. Types
            // containing "D" do the same with the 13th average. Both return here, before the
            // special lines are appended and before the separate addition at the end.
            if (tipMedia.contains("FP")) {

                result = calculaMediasEspeciais(vlr, dtRef, tipMedia, mediaNoPeriodoEsp);
                result = result.add(calcMediaFerias(vlr, dtRef, tipMedia));

                return result;
            } else if (tipMedia.contains("D")) {
                result = calculaMediasEspeciais(vlr, dtRef, tipMedia, mediaNoPeriodoEsp);
                result = result.add(calcMediaDecimoTerceiro(vlr, dtRef, tipMedia));

                return result;
            }
        }

        // Finalmente, dispara o metodo de calculo correto de acordo com o tipo de media.
        if (tipMedia.contains("F")) {
            // Order matters. Any type containing F becomes a vacation average even if it also
            // contains D, while R, N and A must match exactly. Anything else raises PES_E00209.
            result = calcMediaFerias(vlr, dtRef, tipMedia);
        } else if (tipMedia.contains("D")) {
            result = calcMediaDecimoTerceiro(vlr, dtRef, tipMedia);
        } else if (tipMedia.equals("R")) {
            result = calcMediaRescisao(vlr, dtRef, tipMedia);
        } else if (tipMedia.equals("N")) {
            result = calcMediaMensal(vlr, dtRef, tipMedia);
        } else if (tipMedia.equals("A")) {
            result = calcMediaAdiantamento(vlr, dtRef, tipMedia);
        } else {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00209", new IllegalArgumentException(
                    "Tipo de média informada não reconhecido."));
        }

        // Special-group lines are placed after the regular lines of this call.
        if (generateTFPNEWMED) {
            generatedTFPNEWMEDs.addAll(generatedTFPNEWMEDsEspeciais);
        }

        // The first-pass special-group total is added on top of the type's own average.
        return result.add(mediaNoPeriodoEsp);
    }
	
 
	/**
	 * When the parameter br.com.meldaria.folha.usa.medias.especiais is on, adds the special-group
	 * averages for this type to mediaNoPeriodoEsp; with it off, the input comes back unchanged.
	 * Each group's events go into both event lists. Regular passes then skip them, and this
	 * group's special pass keeps only them.
	 */
	private BigDecimal calculaMediasEspeciais(BigDecimal vlr, Timestamp dtRef, String tipMedia,
            BigDecimal mediaNoPeriodoEsp) throws Exception {
                
        boolean calculaMediaEspecial = MGECoreParameter
                .getParameterAsBoolean("br.com.meldaria.folha.usa.medias.especiais");
        if (calculaMediaEspecial) {
            MediasEspeciaisProvider mediasEspeciais = MediasEspeciaisFactory
                    .getMediasEspeciaisInstance(ContextoFolha.get().getJdbc(), null);
            for (Map.Entry<MediasEspeciais, List<Integer>> mediaEspecial : mediasEspeciais
                    .obterEventosPorGrupo(codRegCalc).entrySet()) {
                MediasEspeciais grupoDeMedia = mediaEspecial.getKey();
                List<Integer> codEvt = mediaEspecial.getValue();
                eventosDeMediasEspeciais.addAll(codEvt);
                eventosDeMediasEspeciasPorGrupo.addAll(codEvt);
                // An applicable group is averaged with its own month count, number of largest
                // months, and dividend and divisor types. Setting ehMediaEspecial restricts
                // mediaNoPeriodo to this group's events.
                if (validarCalculoMediaEspecial(tipMedia, grupoDeMedia)) {
                    BigDecimal mediaNoPeriodo = mediaNoPeriodo(TimeUtils.getYear(dtRef), TimeUtils.getMonth(dtRef),
                            grupoDeMedia.getQtdMesesPeriodo(), vlr, grupoDeMedia.getMaiorValQtdDividendo(),
                            grupoDeMedia.getTipoDividendo().charAt(0), grupoDeMedia.getTipoDivisor().charAt(0),
                            tipMedia, true);
                   mediaNoPeriodoEsp = mediaNoPeriodoEsp.add(mediaNoPeriodo);

                }                    
                
                // The lines written for this group move to the special list, and a new list is
                // started for the next group or for the regular average.
                if (generateTFPNEWMED) {
                    generatedTFPNEWMEDsEspeciais.addAll(generatedTFPNEWMEDs);
                    generatedTFPNEWMEDs = new ArrayList<>(30);
                }
                // Cleared after every group, applicable or not, so the next group's special pass
                // sees only its own events.
                eventosDeMediasEspeciasPorGrupo.clear();
            }
        }
        return mediaNoPeriodoEsp;
    }

	/**
	 * Decides whether a group applies to this average type. In a termination payroll it checks the
	 * termination flags for vacation (F), 13th (D), or type exactly "R". In other payrolls only
	 * the vacation and 13th flags count, so "R", "N" and "A" never match. A flag applies only when
	 * it equals "S".
	 */
	private Boolean validarCalculoMediaEspecial(String tipMedia, MediasEspeciais grupoDeMedia) {
		if ("R".equals(tipFol)) {
			return ((tipMedia.indexOf("F") > -1) && "S".equals(grupoDeMedia.getMediaTipoFeriasRecisao()))
                    || ((tipMedia.indexOf("D") > -1) && "S".equals(grupoDeMedia.getMediaTipoDecimoTerceiroRescisao()))
                    || (("R".equals(tipMedia)) && "S".equals(grupoDeMedia.getMediaTipoRescisao()));
        } else {
            return ((tipMedia.indexOf("F") > -1) && "S".equals(grupoDeMedia.getMediaTipoFerias()))
                    || ((tipMedia.indexOf("D") > -1) && "S".equals(grupoDeMedia.getMediaTipoDecimoTerceiro()));
        }
	}
	
	/**
	 * Computes the 13th-salary average. In a termination payroll it compares windows ending at the
	 * dismissal month and at the month before, for one to three configured lengths. Otherwise it
	 * looks back from the reference, with up to three windows when per13s is 'U', and keeps the
	 * largest result.
	 */
	private BigDecimal calcMediaDecimoTerceiro(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
        trace("calcMediaDecimoTerceiro started");

        long start = System.currentTimeMillis();

        BigDecimal result = BigDecimal.ZERO;
        if (tipFol.equals("R")) {
            // A missing dismissal date is replaced by the reference and stays in the field.
            if (null == dtDem) {
                dtDem = dtRef;
            }
            int numMesesPraTras = 0;
            // "U" uses the fixed month count. Otherwise the window runs from January through the
            // dismissal month, where the +1 adds the dismissal month to the month difference from
            // the year start.
            if ("U".equals(per13SResc)) {
                numMesesPraTras = qtdUltMesResD;
            } else {
                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtDem),
                        TimeUtils.getMonthStart(dtDem)) + 1;
            }
            // A zero-month window returns a zero average without touching the line lists.
            if (numMesesPraTras == 0) {
                return result;
            }

            // Under the current-year exception, with admission in the dismissal year, the window
            // starts at the admission month instead of January.
            if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {

                numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthStart(dtDem)) + 1);

            }

            ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
            ArrayList<LinhaTFPNEWMED> periodo3 = null, periodo4 = null;
 
            ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);

            // Only the single-period case marks the template line as best; the others record which
            // of the two or three period modes is in use.
            if (!doisPerResc && !tresPerResc) {

                if (generateTFPNEWMED) {
                    currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    currentLinhaTFPNEWMED.setTresPeriodos("N");

                    currentLinhaTFPNEWMED.setMelhor();
                }
            } else {
                if (!tresPerResc) {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("S");
                        currentLinhaTFPNEWMED.setTresPeriodos("N");

                    }

                } else {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("N");
                        currentLinhaTFPNEWMED.setTresPeriodos("S");

                    }
                }
            }

            // Single-period rules, and any rule other than "U", compare two windows: one ending at
            // the dismissal month and one ending the month before. validaMesRescisao makes the
            // choice.
            if ((!doisPerResc && !tresPerResc) || !"U".equals(per13SResc)) {
                int anoInicio = TimeUtils.getYear(dtDem);
                int mesInicio = TimeUtils.getMonth(dtDem);
                if (generateTFPNEWMED) {
                    periodo1 = generatedTFPNEWMEDs;
                }
                result = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtd13sResc, tipoDivd13SResc,
                        tipoDivs13SResc, tipMedia);

                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

                // The 2 passed to dataAdd is Calendar.MONTH, so this is the month before
                // dismissal.
                anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
                mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
                // For rules other than "U", the earlier window is one month shorter so that both
                // still start in January. A May dismissal gives May back to January, then April
                // back to January.
                if (!"U".equals(per13SResc)) {
                    numMesesPraTras--;
                }
                BigDecimal result2 = BigDecimal.ZERO;
                // With "D", the earlier window is skipped when the month before dismissal lies in
                // another year, as after a January dismissal. result2 then stays zero for the
                // comparison.
                if (TimeUtils.getYear(dtDem) == anoInicio || !"D".equals(per13SResc)) {
                    result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtd13sResc,
                            tipoDivd13SResc, tipoDivs13SResc, tipMedia);
                }
                if (generateTFPNEWMED) {
                    periodo2 = generatedTFPNEWMEDs;
                }
                result = validaMesRescisao(periodo1, result, periodo2, result2);
            } else {
                	int curYear = TimeUtils.getYear(dtDem);
                	int curMonth = TimeUtils.getMonth(dtDem);
                	if ((TimeUtils.getYear(dtDem) != curYear)&& !"U".equals(per13SResc)) {
                		return BigDecimal.ZERO;
                	}
                	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc, tipoDivd13SResc,
                            tipoDivs13SResc, "D");
                    if (generateTFPNEWMED) {
                        periodo1 = generatedTFPNEWMEDs;
                    }

                    generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

                    curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
                    curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
                    BigDecimal result2 = BigDecimal.ZERO;
                    result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,tipoDivd13SResc, tipoDivs13SResc, tipMedia);
                    if (generateTFPNEWMED) {
                        periodo2 = generatedTFPNEWMEDs;
                    }
               	    result = validaMesRescisao(periodo1, result, periodo2, result2);
                                    	    
                    // backup holds the lines chosen for the first period, restored when a later
                    // period does not win.
                    backup = generatedTFPNEWMEDs;


					if (doisPerResc || tresPerResc) {
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(dtDem);
						curMonth = TimeUtils.getMonth(dtDem);
						// Length of the second period. Under the current-year exception it is
						// again replaced by the months since admission.
						numMesesPraTras = qtdUltMesResD2;
						if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {
							numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtDem) + 1);
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, "D");
						if (generateTFPNEWMED) {
							periodo2 = generatedTFPNEWMEDs;
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

						curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
						curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
						BigDecimal result3 = BigDecimal.ZERO;
						result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, tipMedia);
						if (generateTFPNEWMED) {
							periodo3 = generatedTFPNEWMEDs;
						}
						
						result2= validaMesRescisao(periodo2, result2, periodo3, result3);
						
						// A strictly larger result wins, so a tie keeps the earlier period and its
						// lines.
						if (result2.compareTo(result) > 0) {
							result = result2;
							backup = generatedTFPNEWMEDs;
						} else {
							generatedTFPNEWMEDs = backup;
						}
					}
					
					
					// Third period, with the same steps using qtdUltMesResD3.
					if (tresPerResc) {
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(dtDem);
						curMonth = TimeUtils.getMonth(dtDem);
						numMesesPraTras = qtdUltMesResD3;
						if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {
							numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtDem) + 1);
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, "D");
						if (generateTFPNEWMED) {
							periodo3 = generatedTFPNEWMEDs;
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
						curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
						BigDecimal result4 = BigDecimal.ZERO;
						result4 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, tipMedia);
						if (generateTFPNEWMED) {
							periodo4 = generatedTFPNEWMEDs;
						}
						result3=validaMesRescisao(periodo3, result3, periodo4, result4);

						if (result3.compareTo(result) > 0) {
							result = result3;
						} else {
							generatedTFPNEWMEDs = backup;
						}
					}
            }

        } else {
            // 'U' uses the configured count. Otherwise the window runs from January up to the
            // reference month, both included.
            int numMesesPraTras = 0;
            if (per13s == 'U') {
                numMesesPraTras = qtdUltMesPer13s;
            } else {
                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef) + 1;
            }
            if (numMesesPraTras == 0) {
                return result;
            }
            int curYear = TimeUtils.getYear(dtRef);
            int curMonth = TimeUtils.getMonth(dtRef);
            // Applies with the current-year exception, an 'I' divisor, and admission in the
            // reference year: the window then starts at the admission month.
            if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                // the admission month only counts when fewer than 15 days of it were left out
                Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                        .getDay(dtAdm));
                int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Example: admission on day 20 of a 30-day month gives 30 - 20 = 10 < 15, so the
                // admission month is left out of the count. Admission on day 10 gives 20, so the
                // month is included.
                if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {


                    numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                } else {
                    numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                }

            }

            // Outside provisions, the window ends a month earlier when a 'D' payroll has no
            // monthly payroll at its reference, or when per13s is 'U'. With per13s 'D', the count
            // also drops by one so the window still starts in January.
            if (!ehProvisao) {
                if ((!folhaMensalNaReferencia() && "D".equals(tipFol)) || per13s == 'U') {
                    curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -1, 2));
                    curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtRef, -1, 2));
                    if (per13s == 'D') {
                        numMesesPraTras--;
                    }
                }
            }

            ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
            ArrayList<LinhaTFPNEWMED> periodo3 = null;
            if (!doisPer13s && !tresPer13s) {
                if (generateTFPNEWMED) {
                    currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    currentLinhaTFPNEWMED.setTresPeriodos("N");

                    currentLinhaTFPNEWMED.setMelhor();
                }
            } else {
                if (!tresPer13s) {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("S");
                        currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }
                } else {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("N");
                        currentLinhaTFPNEWMED.setTresPeriodos("S");
                    }
                }
            }

            // The first window is always computed as type "D", whatever tipMedia was passed in.
            result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s, tipoDivs13s,
                    "D");
            if (generateTFPNEWMED) {
                periodo1 = generatedTFPNEWMEDs;
            }

            // The second window applies only with per13s 'U'. If going that many months back would
            // leave the reference year, the count is cut to the month difference from January to
            // the reference, without the +1. The admission exception then applies as for the first
            // window.
            if ((doisPer13s || tresPer13s) && (per13s == 'U')) {
                numMesesPraTras = qtdUltMesPer13s2;
                if (TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -numMesesPraTras, 2)) != TimeUtils.getYear(dtRef)) {
                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef);
                }

                if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                    Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                            .getDay(dtAdm));
                    int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {

                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                    } else {
                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                    }

                }

                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                BigDecimal result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s,
                        tipoDivs13s, "D");
                if (generateTFPNEWMED) {
                    periodo2 = generatedTFPNEWMEDs;
                }

                // A strictly larger result wins. Afterwards the line lists are combined by
                // LinhaTFPNEWMED.compareLists, independently of which result won here.
                if (result2.compareTo(result) > 0) {
                    result = result2;
                }
            }

            if (tresPer13s && (per13s == 'U')) {
                numMesesPraTras = qtdUltMesPer13s3;
                if (TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -numMesesPraTras, 2)) != TimeUtils.getYear(dtRef)) {
                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef);
                }

                if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                    Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                            .getDay(dtAdm));
                    int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {

                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                    } else {
                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                    }

                }

                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s,
                        tipoDivs13s, "D");
                if (generateTFPNEWMED) {
                    periodo3 = generatedTFPNEWMEDs;
                }
                if (result3.compareTo(result) > 0) {

                    result = result3;
                }
            }

            if (generateTFPNEWMED) {
                generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
            }

        }

        trace("calcMediaDecimoTerceiro took: " + (System.currentTimeMillis() - start) + "ms");

        return result;

    }

    /**
    * calcula a media de ferias na referencia indicada
    * @param vlr valor acumulado no periodo
    * @param dtRef data de referencia do parametro
    * @param tipMedia nome da media que sera calculada
    * @return BigDecimal da media calculada
    */
    private BigDecimal calcMediaFerias(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
        trace("calcMediaFerias started");
        long start = System.currentTimeMillis();
        BigDecimal result = BigDecimal.ZERO;
        int numMesesPraTras = 0;
        // The shared period query gets this call's reference and payroll type. The branches below
        // may rebind REFERENCIA.
        quePerAquisMedias.setNamedParameter("REFERENCIA", dtRef);
        quePerAquisMedias.setNamedParameter("TIPFOLHA", tipFol);
        ResultSet rsQuePerAquisMedias = null;
        ResultSet res = null;
        Timestamp dtIniAqui = null;
        Timestamp dtFinAqui = null;
        boolean consideraPrimeiroMes = false;

        // Types containing "P" work from the acquisition period covering the reference, rolled
        // forward past periods that are already complete.
        if(tipMedia.contains("P")) {
            /*
            * recuperar periodo aquisitivo de referencia
            */
            rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
            boolean temFerias = true;
            // No open period: if the employee has no TFPFER row at all,
            // TabelaDeFeriasVaziaException (PES_E00211) is raised. Otherwise a one-year period
            // starting at admission and ending the day before its anniversary is assumed.
            if(!rsQuePerAquisMedias.next()) {
            	try {
            		res = queTfpferVazia.executeQuery();
            		if(!res.next()) {
            			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
            		}
            		
                    /*
                    * caso nao houver nenhum periodo de ferias aberto,
                    * considerar data de admissao para gerar o periodo aquisitivo
                    */
                    dtIniAqui = dtAdm;
                    dtFinAqui = TimeUtils.dataAddYear(dtIniAqui,1);
                    dtFinAqui = TimeUtils.dataAddDay(dtFinAqui,-1);
                    temFerias = false;
            	} finally {
            		if(res != null) {
            			res.close();
            			res = null;
            		}
            	}
            }

            try {

                // valor da variavel FERPRO
                int feriasProp = 0;
                try {
                	// FERPRO comes from the formula interpreter. Any failure reading it, including
                	// a missing value whose unboxing fails, makes BibliotecaFolha.fFerPro
                	// recompute it in "RP" mode up to the end of the reference month.
                	feriasProp = (Integer) ContextoFolha.get().getFormulaInterpreterFolha().getVariable("FERPRO");
                } catch(Exception e) {
                	trace("N\u00e3o foi poss\u00edvel recuperar o valor da vari\u00e1vel FERPRO. Realizando novo c\u00e1lculo para a vari\u00e1vel");
            		feriasProp = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, TimeUtils.getMonthEnd(dtRef), 0, 0, "RP", false);
                }
                
                // A count of zero returns zero, and the finally block still closes the period
                // result. A negative count skips the collection below, so result stays zero.
                if(feriasProp == 0) {
                    result = BigDecimal.ZERO;
                    return result;
                }

                /*
                * data 11/12 avos
                */
                if(temFerias) {
                    dtIniAqui = rsQuePerAquisMedias.getTimestamp("DTINIAQUI");
                    dtFinAqui = rsQuePerAquisMedias.getTimestamp("DTFINAQUI");
                }
                // dt11Avos is one month before the next period starts.
                Timestamp dtIniProxPer = TimeUtils.dataAddDay(dtFinAqui,1);
                Timestamp dt11Avos = TimeUtils.dataAdd(dtIniProxPer, -1, Calendar.MONTH);
                // The date compared with dt11Avos is the end of the reference month for
                // provisions, the dismissal date in termination payrolls, and the reference
                // otherwise.
                Timestamp dtVen = ehProvisao ?  TimeUtils.getMonthEnd(dtRef) : (( "R".equals(tipFol) ) ? dtDem : dtRef);

                // While that date is after dt11Avos by a getDifference of 14 or more, the period
                // moves forward one year. For a period ending on the last day of June, dt11Avos is
                // June 1, so a date of June 20 moves on to the period ending a year later.
                while(dtVen.compareTo(dt11Avos) == 1 && TimeUtils.getDifference(dtVen, dt11Avos) >= 14) {
                    dtIniAqui = TimeUtils.dataAddDay(dtFinAqui,1);
                    dtFinAqui = TimeUtils.dataAddYear(dtIniAqui,1);
                    dtFinAqui = TimeUtils.dataAddDay(dtFinAqui,-1);
                    dtIniProxPer = TimeUtils.dataAddDay(dtFinAqui,1);
                    dt11Avos = TimeUtils.dataAdd(dtIniProxPer, -1, Calendar.MONTH);
                }

                // verificar se usa primeiro mes
                if("N".equals(Character.toString(usaPrimeiroMes))) {
                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtIniAqui)) - TimeUtils.getDay(dtIniAqui)) + 1) >= 15;
                } else {
                	consideraPrimeiroMes = true;
                }

                /*
                 * verificar se o periodo aquisitivo atual termina
                 * apos a data de demissao (para caso de contrato rescindido)
                 */
                if(tipFol.equals("R") && dtFinAqui.after(dtDem)) {
                	dtFinAqui = dtDem;
                }

                /*
                * coletar valores conforme regra de parametros
                */
                if(feriasProp > 0) {

                	// definir meses para considerar
                	Timestamp mesInicio = dtRef;
            		int curYear = TimeUtils.getYear(mesInicio);
            		int curMonth = TimeUtils.getMonth(mesInicio);

                    int ano1 = TimeUtils.getYear((tipFol.equals("R") ? dtDem : dtRef));
                    int mes1 = TimeUtils.getMonth((tipFol.equals("R") ? dtDem : dtRef));
                    int ano2 = TimeUtils.getYear(dtIniAqui);
                    int mes2 = TimeUtils.getMonth(dtIniAqui);
                    // Months from the period start to the reference or dismissal, both included. A
                    // start in March and a November reference in the same year give (Y*12+11) -
                    // (Y*12+3) + 1 = 9, reduced to 8 when the first month does not count.
                    int mesesParaTras = ( (ano1 * 12) + mes1) - ( (ano2 * 12) + mes2) + 1;
                    if(!consideraPrimeiroMes) {
                    	mesesParaTras--;
                    }
                    
                    // Records the period dates on the template line and marks it best, with
                    // neither a second nor a third period.
                    if(generateTFPNEWMED) {
                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(dtIniAqui);
                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(dtFinAqui);
                    	currentLinhaTFPNEWMED.setMelhor();
                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }

                    // definir valores existentes nos meses
                    if(tipFol.equals("R")) {
                    	// In termination payrolls, any tipMovMedias other than "N" compares two
                    	// windows: one ending at the reference month, and one a month shorter
                    	// ending the month before dismissal. Here qtdUltMesResF is passed as the
                    	// number of largest months.
                    	if(!"N".equals(tipMovMedias)) {
                    		
                    		ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
                    		
                            if(generateTFPNEWMED) {
                            	periodo1 = generatedTFPNEWMEDs;
                            }
                    		result = mediaNoPeriodo(curYear, curMonth, mesesParaTras, vlr, qtdUltMesResF, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

                            // mes anterior a data de demissao
                    		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                    		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		BigDecimal result2 = mediaNoPeriodo(curYear, curMonth, mesesParaTras-1, vlr, qtdUltMesResF, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
                    		if(generateTFPNEWMED) {
                    			periodo2 = generatedTFPNEWMEDs;
                    		}
                            result = validaMesRescisao(periodo1, result, periodo2, result2);
                    	} else {
                            // mes anterior a data de demissao
                    		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		// With "N", only the earlier window is used, with the regular vacation
                    		// dividend and divisor and type "F".
                    		result = mediaNoPeriodo(curYear, curMonth, mesesParaTras-1, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
                    	}
                    } else if(tipFol.equals("F")) {
                    	// Outside 'P', the fixed count replaces the month count derived from the
                    	// period.
                    	if(perFer != 'P') {
                    		mesesParaTras = qtdUltMesPerFer;
                    	}
                    	
                        // Vacation payrolls take one window ending at the reference. Other payroll
                        // types leave result at zero in this branch.
                        result = mediaNoPeriodo(curYear, curMonth, mesesParaTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
                    }
                }
            } finally {
            	if(rsQuePerAquisMedias != null) {
            		try {
            			rsQuePerAquisMedias.close();
            			rsQuePerAquisMedias = null;
            		} catch (Exception t) {
            			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
            			rsQuePerAquisMedias = null;
            		}
            	}
            }
        } else if(tipMedia.contains("V")) {

        	/*
        	 * recuperar periodo aquisitivo de referencia
        	 */
            quePerAquisMedias.setNamedParameter("REFERENCIA", TimeUtils.dataAdd(dtRef, 1, Calendar.MONTH));
        	// Types containing "V" look up the period open one month after the reference. Without
        	// one the average is zero, once the vacation table is confirmed not empty. REFERENCIA
        	// stays bound to that later month afterwards.
        	rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
        	boolean temFerias = true;
            if(!rsQuePerAquisMedias.next()) {
            	try {
            		res = queTfpferVazia.executeQuery();
            		if(!res.next()) {
            			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
            		}
            		
            		// caso nao houver nenhum periodo de ferias aberto, sem media para calculo
                	result = BigDecimal.ZERO;
                	return result;
            	} finally {
            		if(res != null) {
            			res.close();
            			res = null;
            		}
            	}
            }
            try {
            	
                // valor da variavel FERVEN
                int feriasVen = 0;
            	try {
            		feriasVen = (Integer) ContextoFolha.get().getFormulaInterpreterFolha().getVariable("FERVEN");
            	} catch(Exception e) {
            		trace("N\u00e3o foi poss\u00edvel recuperar o valor da vari\u00e1vel FERVEN. Realizando novo c\u00e1lculo para a vari\u00e1vel");
            		// If FERVEN cannot be read, it is recomputed by fFerPro in "RV" mode, the same
            		// way as FERPRO.
            		feriasVen = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, TimeUtils.getMonthEnd(dtRef), 0, 0, "RV", false);
            	}
                
                if( feriasVen == 0 ) {
                    result = BigDecimal.ZERO;
                    return result;
                }

                /*
                * setar periodos
                */
                if(temFerias) {
                    dtIniAqui = rsQuePerAquisMedias.getTimestamp("DTINIAQUI");
                    dtFinAqui = rsQuePerAquisMedias.getTimestamp("DTFINAQUI");
                }

                // verificar se usa primeiro mes
                if("N".equals(Character.toString(usaPrimeiroMes))) {
                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtIniAqui)) - TimeUtils.getDay(dtIniAqui)) + 1) >= 15;
                } else {
                	consideraPrimeiroMes = true;
                }
                
                /*
                 * verificar se o periodo aquisitivo atual termina
                 * apos a data de demissao (para caso de contrato rescindido)
                 */
                if(tipFol.equals("R") && dtFinAqui.after(dtDem)) {
                	dtFinAqui = dtDem;
                }

                /*
                * coletar valores conforme regra de parametros
                * vencidas leva em consideracao apenas o periodo aquisitivo aberto,
                * nao levando em consideracao o mes da saida de ferias
                */
                if(feriasVen > 0) {
                	// The 12-month window ends at the period's end month, or one month earlier
                	// when start and end share a month number. If the first month does not count,
                	// the end moves one month later so the 12 months begin after it. Example: a
                	// start on day 20 of March and an end on day 19 of March give February, which
                	// returns to March when the first month is excluded.
                	Timestamp mesInicio = dtFinAqui;
                	if(TimeUtils.getMonth(dtIniAqui) == TimeUtils.getMonth(dtFinAqui)) {
                		mesInicio = TimeUtils.dataAdd(dtFinAqui, -1, Calendar.MONTH);
                	}

                	int curYear = TimeUtils.getYear(mesInicio);
                	int curMonth = TimeUtils.getMonth(mesInicio);
                	if(!consideraPrimeiroMes) {
                		curYear = TimeUtils.getYear(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
                		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
                	}
                    
                    if(generateTFPNEWMED) {
                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(dtIniAqui);
                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(dtFinAqui);
                    	currentLinhaTFPNEWMED.setMelhor();
                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }

                    // Always 12 months, using the regular vacation dividend and divisor, with
                    // qtdUltMesPerFer as the number of largest months.
                    result = mediaNoPeriodo(curYear, curMonth, 12, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
                }
            } finally {
            	if(rsQuePerAquisMedias != null) {
            		try {
            			rsQuePerAquisMedias.close();
            			rsQuePerAquisMedias = null;
            		} catch (Exception t) {
            			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
            			rsQuePerAquisMedias = null;
            		}
            	}
            }
        } else {
            // Other types outside termination payrolls. 'P' follows the open acquisition periods;
            // any other perFer uses fixed month counts ending the month before the reference.
            if(!tipFol.equals("R") ) {
                if(perFer == 'P') {
                    /*
                    * considerar saida de ferias, caso esteja setada
                    */
                    Timestamp dtSaidaFerias = ContextoFolha.get().getDtSaidaFerias();
                    // The reference bound earlier is saved. The departure date replaces it for
                    // this one query when set, and the saved value is restored right after the
                    // query runs.
                    Timestamp datRef = (Timestamp)quePerAquisMedias.getValueParameter("REFERENCIA");
                    if(dtSaidaFerias != null) {
                        quePerAquisMedias.setNamedParameter("REFERENCIA", dtSaidaFerias);
                    }
                    rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
                    quePerAquisMedias.setNamedParameter("REFERENCIA", datRef);
                    if(!rsQuePerAquisMedias.next()) {
                    	
                    	try {
                    		res = queTfpferVazia.executeQuery();
                    		if(!res.next()) {
                    			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
                    		}
                    		
	                        // caso nao houver nenhum periodo de ferias aberto, sem media para calculo
	                        result = BigDecimal.ZERO;
                    	} finally {
	                		if(res != null) {
	                			res.close();
	                			res = null;
	                		}
	                	}
	                } else {
	                	try {
	                        // The window ends at the period end, or at the month before the
	                        // reference when the period ends after the reference.
	                        Timestamp mesInicio = rsQuePerAquisMedias.getTimestamp( "DTFINAQUI" );
	                
	                        // verificar se deve excluir mes atual (caso seja mes de saida de ferias)
	                        Timestamp refMenos1 = TimeUtils.dataAdd(datRef, -1, Calendar.MONTH);
	                        if(mesInicio.after(datRef)) {
	                        	mesInicio = refMenos1;
	                        }
	                        
	                        // verificar quantidade de meses do periodo aquisitivo aberto
	                        numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"),
	                        		TimeUtils.dataAddDay( mesInicio, 1 ) );
	                        // The month difference from the period start to the day after the
	                        // window end is increased by one when the window ends at the month
	                        // before the reference.
	                        numMesesPraTras += mesInicio.compareTo(refMenos1) == 0 ? 1 : 0;
	                        
	                        // verificar se usa primeiro mes
	                        if("N".equals(Character.toString(usaPrimeiroMes))) {
	                        	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                        } else {
	                        	consideraPrimeiroMes = true;
	                        }
	                        
	                        // se o mes inicio e final do periodo aquisitivo sao iguais, verificar regra de considerar o primeiro mes
	                        if(TimeUtils.getMonth(mesInicio) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) {
	                        	mesInicio = TimeUtils.dataAdd(mesInicio, -1, Calendar.MONTH);
	                        }
	                        
	                        int curYear = TimeUtils.getYear(mesInicio);
	                        int curMonth = TimeUtils.getMonth(mesInicio);
	                        if(!consideraPrimeiroMes) {
	                        	curYear = TimeUtils.getYear(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
	                        	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
	                        }
	                        if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                        		&& curMonth == 0) {
	                        	curMonth = 12;
	                        	curYear--;
	                        }

	                        // obter valor do periodo aquisitivo em aberto parametrizado
	                        ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null;
	                        if(doisPer13s || tresPer13s) {
	                        	if(!tresPer13s) {
	                        		
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDoisPeriodos("S");
	                                	currentLinhaTFPNEWMED.setTresPeriodos("N");
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                        	} else {
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                                	currentLinhaTFPNEWMED.setTresPeriodos("S");
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                        	}
	                        } else {
	                            if(generateTFPNEWMED) {
	                            	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                            	currentLinhaTFPNEWMED.setTresPeriodos("N");
	                            	currentLinhaTFPNEWMED.setMelhor();
	                            	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                            	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                            }
	                        }
	                        result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
	                        
	                        if(generateTFPNEWMED) {
	                        	periodo1 = generatedTFPNEWMEDs;
	                        }

	                        /*
	                        * obter valor do primeiro periodo antigo anterior ao parametrizado
	                        */
	                        if(doisPerFer || tresPerFer) {
	                        	
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // An earlier acquisition period, read as the next row of the same
	                            // result, is averaged over its full length and kept only if
	                            // larger. Its end moves a month later when its first month does
	                            // not count. --curMonth runs only when start and end share a month
	                            // number, because && short-circuits, and a resulting 0 becomes
	                            // December of the year before. The window year passed is curYear -
	                            // 1.
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), TimeUtils.dataAddDay(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }

	                                // verificar se usa primeiro mes
	                                if("N".equals(Character.toString(usaPrimeiroMes))) {
	                                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                                } else {
	                                	consideraPrimeiroMes = true;
	                                }
	                                
	                                curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(!consideraPrimeiroMes) {
	                                	curYear = TimeUtils.getYear(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                }
	                                if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                                		&& --curMonth == 0) {
	                                	curMonth = 12;
	                                	curYear--;
	                                }

	                                BigDecimal result2 = null;
	                                result2 = mediaNoPeriodo(curYear - 1, curMonth, numMesesPraTras, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
	                                if(generateTFPNEWMED) {
	                                	periodo2 = generatedTFPNEWMEDs;
	                                }
	                                if(result2.compareTo(result) > 0) {
	                                    result = result2;
	                                }
	                            }
	                        }
	                        
	                        /*
	                        * obter valor do segundo periodo antigo anterior ao parametrizado
	                        */
	                        if(tresPerFer) {
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // The next older row is handled the same way, with curYear - 2 as
	                            // the window year.
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), TimeUtils.dataAddDay(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }

	                                // verificar se usa primeiro mes
	                                if("N".equals(Character.toString(usaPrimeiroMes))) {
	                                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                                } else {
	                                	consideraPrimeiroMes = true;
	                                }
	                                
	                                curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(!consideraPrimeiroMes) {
	                                	curYear = TimeUtils.getYear(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                }
	                                if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                                		&& --curMonth == 0) {
	                                	curMonth = 12;
	                                	curYear--;
	                                }

	                                BigDecimal result3 = null;
	                                result3 = mediaNoPeriodo(curYear - 2, curMonth, numMesesPraTras, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
	                                if(generateTFPNEWMED) {
	                                	periodo3 = generatedTFPNEWMEDs;
	                                }
	                                if(result3.compareTo(result) > 0) {
	                                    result = result3;
	                                }
	                            }
	                        }
	                        
	                        // gravar iteracoes de periodos de calculo
	    	         		if(generateTFPNEWMED) {
	    	         			generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
	    	         		}
	                	} catch (Exception e) {
	                		throw e;
	                	} finally {
	                    	if(rsQuePerAquisMedias != null) {
	                    		try {
	                    			rsQuePerAquisMedias.close();
	                    			rsQuePerAquisMedias = null;
	                    		} catch (Exception t) {
	                    			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
	                    			rsQuePerAquisMedias = null;
	                    		}
	                    	}
	                	}
	                }
	            } else {
	                /*
	                * recuperar primeiro mes anterior ao mes de referencia
	                * para caso de ultimo salario nao for referencia
	                */
	                numMesesPraTras = qtdUltMesPerFer;
	                int curYear = TimeUtils.getYear(dtRef);
	                int curMonth = TimeUtils.getMonth(dtRef);
	
	                // obter valor do period aberto parametrizado
	                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null, backup = null;
	                if(doisPer13s || tresPerFer) {
	                	if(!tresPerFer) {
	                		
	                        if(generateTFPNEWMED) {
	        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("S");
	                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
	                        }
	                	} else {
	                        if(generateTFPNEWMED) {
	        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
	                        }
	                	}
	                } else {
	                    if(generateTFPNEWMED) {
	        	         	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	        	         	currentLinhaTFPNEWMED.setTresPeriodos("N");
	        	         	currentLinhaTFPNEWMED.setMelhor();
	                    }
	                }
	                // Every fixed window ends in the month before the reference, with January
	                // wrapping to December of the previous year. The windows differ only in
	                // length: qtdUltMesPerFer, then qtdUltMesPerFer2 and qtdUltMesPerFer3.
	                result = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
	                if(generateTFPNEWMED) {
	                	periodo1 = generatedTFPNEWMEDs;
	                	backup = generatedTFPNEWMEDs;
	                }
	                
	                /*
	                * obter valor do primeiro period anterior ao parametrizado
	                */
	                if(doisPerFer || tresPerFer) {
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		                numMesesPraTras = qtdUltMesPerFer2;
		                BigDecimal result2 = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
		                if(generateTFPNEWMED) {
		                	periodo2 = generatedTFPNEWMEDs;
		                }
		                // A larger later window replaces the result, and its lines become the
		                // backup; otherwise the best lines so far are restored.
		                if(result2.compareTo(result) > 0) {
		                    result = result2;
		                    backup = generatedTFPNEWMEDs;
		                } else {
		                	generatedTFPNEWMEDs = backup;
		                }
	                }
	
	                /*
	                * obter valor do segundo period anterior ao parametrizado
	                */
	                if(tresPerFer) {
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		                numMesesPraTras = qtdUltMesPerFer3;
		                BigDecimal result3 = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
		                if(generateTFPNEWMED) {
	                		periodo3 = generatedTFPNEWMEDs;
	                	}
		                if(result3.compareTo(result) > 0) {
		                    result = result3;
		                    backup = generatedTFPNEWMEDs;
		                } else {
		                	generatedTFPNEWMEDs = backup;
		                }
	                }
	            }
	        } else {
	            // Termination payrolls. With "U", the fixed ResF counts are compared for the
	            // dismissal month and the month before. Otherwise the acquisition periods from the
	            // database are averaged.
	            if( "U".equals(perFerResc)) {

	            	// With several periods, each configured length is computed for both end
	            	// months, reduced by validaMesRescisao, and the largest is kept. The
	            	// dismissal-month window is typed "F", while the month-before window uses
	            	// tipMedia.
	            	if(doisPerResc || tresPerResc) {
	            		
	            		/*
	            		 * obter primeiro periodo parametrizado (ferias)
	            		 */
	                	numMesesPraTras = qtdUltMesResF;
	                	int curYear = TimeUtils.getYear(dtDem);
		                int curMonth = TimeUtils.getMonth(dtDem);
		                
		                // obter value do period aberto parametrizado
		                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null, periodo4 = null;
	                	ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);
		                if(doisPerResc || tresPerResc) {
		                	if(!tresPerResc) {
		                		
		                        if(generateTFPNEWMED) {
		        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("S");
		                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
		                        }
		                	} else {
		                        if(generateTFPNEWMED) {
		        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("N");
		                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
		                        }
		                	}
		                } else {
		                    if(generateTFPNEWMED) {
		        	         	currentLinhaTFPNEWMED.setDoisPeriodos("N");
		        	         	currentLinhaTFPNEWMED.setTresPeriodos("N");
		        	         	currentLinhaTFPNEWMED.setMelhor();
		                    }
		                }
		                result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
		                if(generateTFPNEWMED) {
		                	periodo1 = generatedTFPNEWMEDs;
		                }

		                /*
		                 * obter valores conforme mes anterior a data de rescisao (13o.)
		                 */
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	            		int anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		int mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		BigDecimal result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

	            		if(generateTFPNEWMED) {
	            			periodo2 = generatedTFPNEWMEDs;
	            		}

		                // realizar comparacao dos dois periodos
		            	result = validaMesRescisao(periodo1, result, periodo2, result2);
		            	backup = generatedTFPNEWMEDs;

	            		/*
	            		 * obter segundo periodo parametrizado (ferias)
	            		 */
		                if(doisPerResc || tresPerResc) {
	                    	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			                curYear = TimeUtils.getYear(dtDem);
			                curMonth = TimeUtils.getMonth(dtDem);
		                	numMesesPraTras = qtdUltMesResF2;
			                result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo2 = generatedTFPNEWMEDs;
			                }

			                /*
	        				 * obter valores conforme mes anterior a data de rescisao
	        				 */
		                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		            		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

		            		if(generateTFPNEWMED) {
		            			periodo3 = generatedTFPNEWMEDs;
		            		}
		            		
		            		// validar periodo
			            	result2 = validaMesRescisao(periodo2, result2, periodo3, result3);
			                if(result2.compareTo(result) > 0) {
			                    result = result2;
			                    backup = generatedTFPNEWMEDs;
			                } else {
			                	generatedTFPNEWMEDs = backup;
			                }
		                }

	            		/*
	            		 * obter terceiro periodo parametrizado (ferias)
	            		 */
		                if(tresPerResc) {
	                    	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			                curYear = TimeUtils.getYear(dtDem);
			                curMonth = TimeUtils.getMonth(dtDem);
		                	numMesesPraTras = qtdUltMesResF3;
			                BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo3 = generatedTFPNEWMEDs;
			                }

			                /*
	        				 * obter valores conforme mes anterior a data de rescisao
	        				 */
		                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		            		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));		                
		            		BigDecimal result4 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

		            		if(generateTFPNEWMED) {
		            			periodo4 = generatedTFPNEWMEDs;
		            		}
		            		
		            		// validar periodo
			            	result3 = validaMesRescisao(periodo3, result3, periodo4, result4);
			            	if(result3.compareTo(result) > 0) {
			                    result = result3;
			                } else {
			                	generatedTFPNEWMEDs = backup;
			                }
		                }
	            	} else {
	            		
	            		/*
	            		 * obter mes anterior a data de rescisao para ferias
	            		 */
	                	numMesesPraTras = qtdUltMesResF;
	                	// Single period: qtdUltMesResF months ending at the dismissal month are
	                	// set against the same count ending the month before.
	                	int anoInicio = TimeUtils.getYear(dtDem);
		                int mesInicio = TimeUtils.getMonth(dtDem);
		                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
		            	if(generateTFPNEWMED) {
		            		periodo1 = generatedTFPNEWMEDs;
		            	}
	            		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	
	            		/*
	            		 * obter valores conforme mes anterior a data de rescisao
	            		 */
	            		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		BigDecimal result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
	            		if(generateTFPNEWMED) {
	            			periodo2 = generatedTFPNEWMEDs;
	            		}
	
		                result = validaMesRescisao(periodo1, result, periodo2, result2);
	            	}
	            } else {
	                /*
	                * recuperar dados dos periodos aquisitivos anteriores a data da rescisao
	                * para caso de ultimo salario for referencia
	                */
	                rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
	                // If no period row exists, the average is zero once the vacation table is
	                // confirmed not empty; an empty table raises PES_E00211.
	                if(!rsQuePerAquisMedias.next()) {
	                	try {
	                		res = queTfpferVazia.executeQuery();
	                		
	                		if(!res.next()) {
	                			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
	                		}
	                		
		                    // caso nao houver, nenhum periodo de ferias aberto,
		                    // media igual a 0
		                    result = BigDecimal.ZERO;
	                	} finally {
	                		if(res != null) {
	                			res.close();
	                			res = null;
	                		}
	                	}
	                } else {
		                try {
		                    // The open period is averaged over the month difference between its
		                    // start and end, and the window ends the month before its end month.
		                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    int curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    int curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    // January wraps to December of the previous year.
		                    if(curMonth == 1) {
		                    	curMonth = 12;
		                    	curYear--;
		                    } else {
			                    curMonth--;
		                    }
	
		                    // obter valor do periodo aquisitivo em aberto parametrizado
			                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null;
			                if(doisPer13s || tresPer13s) {
			                	if(!tresPer13s) {
			                		
			                        if(generateTFPNEWMED) {
			        	         		currentLinhaTFPNEWMED.setDoisPeriodos("S");
			                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
			                			currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                			currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                        }
			                	} else {
			                        if(generateTFPNEWMED) {
			        	         		currentLinhaTFPNEWMED.setDoisPeriodos("N");
			                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
			                			currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                			currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                        }
			                	}
			                } else {
			                    if(generateTFPNEWMED) {
			                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
			                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
			                		currentLinhaTFPNEWMED.setMelhor();
			                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                    }
			                }
		            		result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo1 = generatedTFPNEWMEDs;
			                }
	
	             			/*
	                        * obter valor do primeiro period anterior ao parametrizado
	                        */
	                        if(doisPerFer || tresPerFer) {
	                        	// Older periods come from the following rows of the same result
	                        	// and use curYear - 1 and then curYear - 2. A larger result
	                        	// replaces the current one.
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                {
	                                	if(generateTFPNEWMED) {
		                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                		currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                	}
	                                	
	            	            		curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            		curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            		if(curMonth == 1) {
	            	            			curMonth = 12;
	            	            			curYear--;
	            	            		} else {
		            	            		curMonth--;
	            	            		}
	            	            		BigDecimal result2 = mediaNoPeriodo(curYear - 1, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
	            		                if(generateTFPNEWMED) {
	            		                	periodo2 = generatedTFPNEWMEDs;
	            		                }
	        	                		if(result2.compareTo(result) > 0) {
	        	                			result = result2;
	        	                		}
	                                }
	                            }
	                        }
	                        
	                        /*
	                        * obter valor do segundo periodo antigo anterior ao parametrizado
	                        */
	                        if(tresPerFer) {
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                                
	            	            	curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            	curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            	if(curMonth == 1) {
	            	            		curMonth = 12;
	            	            		curYear--;
	            	            	} else {
		            	                curMonth--;
	            	            	}
	            	                BigDecimal result3 = mediaNoPeriodo(curYear - 2, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
	            	                if(generateTFPNEWMED) {
	            	                	periodo3 = generatedTFPNEWMEDs;
	            	                }
		                			if(result3.compareTo(result) > 0) {
	        	                		result = result3;
	        	                	}
	                            }
	                        }
	                        
		                    if(generateTFPNEWMED) {
		         				generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
		                    }
		                } finally {
		                	if(rsQuePerAquisMedias != null) {
		                		try {
		                			rsQuePerAquisMedias.close();
		                			rsQuePerAquisMedias = null;
		                		} catch (Exception t) {
		                			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
		                			rsQuePerAquisMedias = null;
		                		}
		                	}
		                }
	                }
	            }
	        }
        }

        trace("calcMediaFerias took: " + (System.currentTimeMillis() - start) + "ms");
        return result;
    }

/**
 * Computes the termination average over windows ending at the dismissal month and at the month
 * before, capped by the months worked. When the rule has several periods, it keeps the largest of
 * up to three configured lengths.
 */
private BigDecimal calcMediaRescisao(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaRescisao started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	BigDecimal result2 = BigDecimal.ZERO;
	BigDecimal result3 = BigDecimal.ZERO;
	BigDecimal result4 = BigDecimal.ZERO;
	int ano1, mes1, ano2, mes2, diff;
	int numMesesParaTras = 0;
	int limiteMeses = 12;
	// 'D' means a 12-month window; any other value uses the configured count.
	if (perResc == 'D')
		numMesesParaTras = 12;
	else
		numMesesParaTras = qtdUltMesPerResc;
	if (dtDem == null)
		dtDem = dtRef;
	ano1 = TimeUtils.getYear(dtDem);
	mes1 = TimeUtils.getMonth(dtDem);
	ano2 = TimeUtils.getYear(dtAdm);
	mes2 = TimeUtils.getMonth(dtAdm);
	// Months worked, both ends included. Admission in August and dismissal in February of the next
	// year give 7, so a 12-month window becomes 7.
	diff = (ano1 * 12 + mes1) - (ano2 * 12 + mes2) + 1;
	// Caps the lookback at the months actually worked. limiteMeses also caps the second and third
	// acquisition periods below, so it is capped too when the first period is shorter.
	if (diff < numMesesParaTras) {
		limiteMeses = diff;
		numMesesParaTras = limiteMeses;
	}
	// limiteMeses is capped even when the configured window was already shorter. With 6 configured
	// and 7 worked, the window stays at 6 and limiteMeses becomes 7.
	if (diff < limiteMeses)
		limiteMeses = diff;

	ArrayList<LinhaTFPNEWMED> periodo1 = null;
	ArrayList<LinhaTFPNEWMED> periodo2 = null;
	ArrayList<LinhaTFPNEWMED> periodo3 = null;
	ArrayList<LinhaTFPNEWMED> periodo4 = null;
	ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);
	// Dois periodos de 13 salario
	if (doisPer13s || tresPer13s) {
		if (tresPer13s) {
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setDoisPeriodos("N");
				currentLinhaTFPNEWMED.setTresPeriodos("S");
			}
		} else {
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setDoisPeriodos("S");
				currentLinhaTFPNEWMED.setTresPeriodos("N");
			}
		}
	} else {
		if (generateTFPNEWMED) {
			currentLinhaTFPNEWMED.setDoisPeriodos("N");
			currentLinhaTFPNEWMED.setTresPeriodos("N");
			currentLinhaTFPNEWMED.setMelhor();
		}
	}
	// Single-period rules, or perResc 'D', run a single comparison of the two end months through
	// validaMesRescisao.
	if ((!doisPerResc && !tresPerResc) || (perResc == 'D')) {
		int anoInicio = TimeUtils.getYear(dtDem);
		int mesInicio = TimeUtils.getMonth(dtDem);
		if (generateTFPNEWMED) {
			periodo1 = generatedTFPNEWMEDs;
		}
		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);

		// Melhor media de varios tipos de divisores
		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo2 = generatedTFPNEWMEDs;
		}
		result = validaMesRescisao(periodo1, result, periodo2, result2);
		backup = generatedTFPNEWMEDs;
	}
	// Dois periodos de Rescisao
	else {
		// Melhor media de varios tipos de divisores
		int anoInicio = TimeUtils.getYear(dtDem);
		int mesInicio = TimeUtils.getMonth(dtDem);
		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo1 = generatedTFPNEWMEDs;
		}

		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo2 = generatedTFPNEWMEDs;
		}
		result = validaMesRescisao(periodo1, result, periodo2, result2);
		backup = generatedTFPNEWMEDs;

		// Inicio da validacao de perido aquisitivo de 13 e six
		if (doisPerResc || tresPerResc) {
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(dtDem);
			mesInicio = TimeUtils.getMonth(dtDem);
			// The second and third lengths are limited by limiteMeses. For example,
			// qtdUltMesPerResc2 of 10 with 7 months worked gives 7.
			numMesesParaTras = qtdUltMesPerResc2 < limiteMeses ? qtdUltMesPerResc2 : limiteMeses;
			result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo2 = generatedTFPNEWMEDs;
			}
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			result3 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo3 = generatedTFPNEWMEDs;
			}
			result2 = validaMesRescisao(periodo2, result2, periodo3, result3);

			if (result2.compareTo(result) > 0) {
				result = result2;
				backup = generatedTFPNEWMEDs;
			} else {
				generatedTFPNEWMEDs = backup;
			}
		}

		if (tresPerResc) {
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(dtDem);
			mesInicio = TimeUtils.getMonth(dtDem);
			numMesesParaTras = qtdUltMesPerResc3 < limiteMeses ? qtdUltMesPerResc3 : limiteMeses;
			result3 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo3 = generatedTFPNEWMEDs;
			}
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			result4 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo4 = generatedTFPNEWMEDs;
			}
			result3 = validaMesRescisao(periodo3, result3, periodo4, result4);
			if (result3.compareTo(result) > 0) {
				result = result3;
			} else {
				generatedTFPNEWMEDs = backup;
			}
		}

	}

	trace("calcMediaRescisao took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Chooses between result, for the window ending at the dismissal month (periodo1), and result2,
 * for the window ending a month earlier (periodo2), according to tipMovMedias. It also points
 * generatedTFPNEWMEDs at the chosen window's lines. Any other tipMovMedias returns result and
 * leaves the lines unchanged.
 */
private BigDecimal validaMesRescisao(ArrayList<LinhaTFPNEWMED> periodo1, BigDecimal result,
		ArrayList<LinhaTFPNEWMED> periodo2, BigDecimal result2) {
	if (generateTFPNEWMED) {
		LinhaTFPNEWMED.compareLists(periodo1, periodo2);
	}
	if ("S".equals(tipMovMedias)) {
		if (generateTFPNEWMED)
			generatedTFPNEWMEDs = periodo1;
	} else if ("G".equals(tipMovMedias)) {
		// A tie keeps the first window.
		if (result2.compareTo(result) > 0) {
			result = result2;
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo2;
		} else {
			generatedTFPNEWMEDs = periodo1;
		}
	} else if ("M".equals(tipMovMedias)) {
		// A dismissal after day 14 keeps the dismissal-month window. On day 14 or earlier, the
		// earlier window wins even if its result is smaller.
		if (TimeUtils.getDay(dtDem) > 14) {
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo1;
		} else {
			result = result2;
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo2;
		}
	} else if ("N".equals(tipMovMedias)) {
		result = result2;
		if (generateTFPNEWMED)
			generatedTFPNEWMEDs = periodo2;
	}
	return result;
}

/**
 * Advance average. Employees with more than 12 months since admission get 12 months ending at the
 * reference; others get zero. qtdmaiores -1 and zero dividend and divisor types select no special
 * rule, so every walked month, zero or not, counts in the divisor. For example, 12 months
 * totalling 1200 average 100.00.
 */
private BigDecimal calcMediaAdiantamento(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaAdiantamento started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	int numMesesPraTras = 0;
	int qtdMesesAux = (int) TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthEnd(dtRef));

	numMesesPraTras = qtdMesesAux > 12 ? 12 : 0;

	if (numMesesPraTras == 0)
		return result;

	int curYear = TimeUtils.getYear(dtRef);
	int curMonth = TimeUtils.getMonth(dtRef);
	if (generateTFPNEWMED) {
		currentLinhaTFPNEWMED.setDoisPeriodos("N");
		currentLinhaTFPNEWMED.setTresPeriodos("N");
		currentLinhaTFPNEWMED.setMelhor();
	}
	// Unlike the monthly average, this window ends at the reference month itself.
	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, -1, (char) 0, (char) 0, "N");

	trace("calcMediaAdiantamento took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Monthly average over nroMeses months ending the month before the reference. When nroMeses is
 * unset, it uses 12 months if more than 12 have passed since admission, and returns zero
 * otherwise.
 */
private BigDecimal calcMediaMensal(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaMensal started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	int numMesesPraTras = 0;
	int qtdMesesAux = (int) TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthEnd(dtRef));

	if (nroMeses == 0)
		numMesesPraTras = qtdMesesAux > 12 ? 12 : 0;
	else
		numMesesPraTras = nroMeses;

	if (numMesesPraTras == 0)
		return result;

	// Only the local copy moves back a month; the dtRef field keeps the reference.
	dtRef = TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH);
	int curYear = TimeUtils.getYear(dtRef);
	int curMonth = TimeUtils.getMonth(dtRef);

	if (generateTFPNEWMED) {
		currentLinhaTFPNEWMED.setDoisPeriodos("N");
		currentLinhaTFPNEWMED.setTresPeriodos("N");
		currentLinhaTFPNEWMED.setMelhor();
	}
	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, -1, (char) 0, (char) 0, "N");

	trace("calcMediaMensal took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Regular, non-special average; delegates to the nine-argument overload with ehMediaEspecial
 * false.
 */
private BigDecimal mediaNoPeriodo(int anoInicio, int mesInicio, int numMesesPraTras, BigDecimal vlr, int qtdmaiores,
		char tipodivd, char tipodivs, String tipMedia) throws Exception {
	return mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, qtdmaiores, tipodivd, tipodivs, tipMedia, false);
}

/**
 * True when the event belongs to a special group that applies to this average type, so the regular
 * pass leaves the event to the special pass. The loop stops at the first applicable group. Groups
 * that do not apply leave the event in the regular average.
 */
private boolean isEventoComMediaEspecial(List<GrupoMediaEvento> gruposMediasEventos, String tipoMedia, int codEventoCorrente) {
	boolean isEventoComMediaEspecial = false;
	for (GrupoMediaEvento grupoMediaEvento : gruposMediasEventos) {
		if (isEventoComMediaEspecial) {
			break;
		}
		if (codEventoCorrente == grupoMediaEvento.getCodEvento().intValue()) {
			MediasEspeciais mediasEspeciais = new MediasEspeciais();
			mediasEspeciais.setMediaTipoDecimoTerceiro(grupoMediaEvento.getMediaTipoDecimoTerceiro());
			mediasEspeciais.setMediaTipoDecimoTerceiroRescisao(grupoMediaEvento.getMediaTipoDecimoTerceiroRescisao());
			mediasEspeciais.setMediaTipoFerias(grupoMediaEvento.getMediaTipoFerias());
			mediasEspeciais.setMediaTipoFeriasRecisao(grupoMediaEvento.getMediaTipoFeriasRecisao());
			mediasEspeciais.setMediaTipoRescisao(grupoMediaEvento.getMediaTipoRescisao());
			isEventoComMediaEspecial = validarCalculoMediaEspecial(tipoMedia, mediasEspeciais);
		}
	}
	return isEventoComMediaEspecial;
}
	
	/**
	 * Sums each event's monthly values over numMesesPraTras months ending at mesInicio/anoInicio,
	 * and adds up the events' averages. Events come from TFPACU, from the current payroll items,
	 * and, for 'D' payrolls at their reference, from the monthly payroll. Special passes keep only
	 * the current group's events. qtdmaiores, tipodivd and tipodivs decide which months are summed
	 * and what the total is divided by.
	 */
	private BigDecimal mediaNoPeriodo(int anoInicio, int mesInicio, int numMesesPraTras, BigDecimal vlr, int qtdmaiores, char tipodivd, char tipodivs, String tipMedia, boolean ehMediaEspecial) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;
		// The abatement rule is read from TFPREGCALC on every call. If the lookup fails,
		// RegraAbateFer keeps its defaults.
		RegraAbateFer regraCalculoFerias = this.getRegraAbatefer(codRegCalc);

		// Callers may pass month 0 after subtracting; it means December of the previous year.
		if (mesInicio == 0){
			mesInicio = 12;
			anoInicio--;
		}
		
		// A reference in the field before 1900 gives zero.
		if (TimeUtils.buildData(1,1,1900).after(this.dtRef)) {
			return result;
		}
		ArrayList<TFPACURow> acumulados = new ArrayList<TFPACURow>(48);
		HashMap<String, Integer> acumuladosIndex = new HashMap<String, Integer>();
		HashMap<String, BigDecimal> salbases  = new HashMap<String, BigDecimal>(48);
		// anoFinal is the year reached by subtracting numMesesPraTras months from the first day of
		// the starting month; the 2 is Calendar.MONTH. A March start with 12 months and a December
		// start with 12 months both reach the previous year, so the query then covers two years.
		int anoFinal = TimeUtils.getYear(new Timestamp(TimeUtils.add(TimeUtils.buildData(1,mesInicio,anoInicio).getTime(), -numMesesPraTras, 2)));

		queEvtsAcuMedias.setNamedParameter("ANOFIM", Integer.toString(anoInicio));
		queEvtsAcuMedias.setNamedParameter("ANOINI", Integer.toString(anoFinal));
		// Payroll types other than "C" exclude accumulator sequences 700 to 799 through the FILTRO
		// SEQUENCIA placeholder.
		if (!"C".equals(tipFol))
			queEvtsAcuMedias.replaceSQLComment("FILTRO SEQUENCIA", "AND ACU.SEQUENCIA NOT BETWEEN 700 AND 799");
			
		ResultSet rs = null;
		
		Boolean suspendeIncorporacaoDeMedias = Boolean.valueOf(false);
		String eventosIncorporados ="";
		String mesesDeContratoSuspenso = "";
		// Group membership per event, consulted through isEventoComMediaEspecial for every event
		// seen below.
		MediasEspeciaisProvider mediasEspeciaisProvider = MediasEspeciaisFactory.getMediasEspeciaisInstance(ContextoFolha.get().getJdbc(), null);
		List<GrupoMediaEvento> gruposMediasEventos = mediasEspeciaisProvider.obterGrupoMediasPorEvento(codRegCalc);
		
		try{
			rs = queEvtsAcuMedias.executeQuery();
			TFPACURow aux = null;
			String codEvt;
			// Obtidos uma única vez, antes de percorrer os acumulados.
			suspendeIncorporacaoDeMedias = BibliotecaFolha.verificaIncorporacaoDeVariaveisAoSalario(codEmp, codFunc, anoInicio, mesInicio);
			
			if(MGECoreParameter.getParameter("br.com.meldaria.folha.eventos.variaveis.incorporados.ao.salario") != null){
				eventosIncorporados = MGECoreParameter.getParameterAsString("br.com.meldaria.folha.eventos.variaveis.incorporados.ao.salario");
			}
			
			while (rs.next()){
				codEvt = rs.getString("CODEVENTO");
								
	
				// Special passes keep only the current group's events. Regular passes drop events
				// whose special group applies to this type, so each event is averaged in one pass
				// only.
				if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(Integer.parseInt(codEvt)))
					|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(Integer.parseInt(codEvt)) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, Integer.parseInt(codEvt)))) {
					continue;
				}
				
				// When incorporation into salary is suspended, incorporated events are dropped,
				// except in payroll type "O". eventosIncorporados is matched code by code
				// against the parameter text.
				if(suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvt) && !this.tipFol.equals("O")) {
					continue;
				}
					
				// Eventos com INCSOBREMEDIAS = C que já têm valor em eventosIncorporacao são ignorados
				if("C".equals(rs.getString("INCSOBREMEDIAS"))) {	
					// The event is skipped only when some incorporation item with the same code
					// has a value greater than zero.
					boolean hasEventoNoMes = false;
					for (int i=0; i<this.eventosIncorporacao.size();i++) {
						PayrollItem evento = this.eventosIncorporacao.get(i);
						if (evento.getCodEve().compareTo(rs.getBigDecimal("CODEVENTO"))==0 && evento.getValEve().compareTo(BigDecimal.ZERO)==1){
							hasEventoNoMes = true;
							break;
						}
					}
					if(hasEventoNoMes)
						continue;
				}
				// On a change of event code, the previous event gets an all-zero row for anoFinal
				// if it has none. Combined with the padding loop below, an event whose rows arrive
				// together, newest year first, ends up with one row per year from anoInicio down
				// to anoFinal. The month walk relies on that order when it steps into the previous
				// year.
				if ((aux!=null) && (!aux.getCodEvento().equals(rs.getString("CODEVENTO"))) && (acumuladosIndex.get(aux.codEvento + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
								
				// Adds empty rows for any missing years above this row's year. For example, an
				// event whose only row is for anoFinal gets an empty anoInicio row placed before
				// it.
				for (int i=0;i<(anoInicio-anoFinal);i++){
					if ((rs.getInt("ANO")<(anoInicio - i)) && (acumuladosIndex.get(rs.getString("CODEVENTO") + "-" + (anoInicio - i))==null)){
						aux = criaAcuVazia(anoInicio - i, rs.getString("CODEVENTO"), rs.getInt("TIPEVENTO"), rs.getBigDecimal("CODFORM"), rs.getString("INCSOBREMEDIAS").charAt(0), rs.getString("REFLEXIVOS"), rs.getString("UNIDADE"));
						acumulados.add(aux); 
						acumuladosIndex.put(rs.getString("CODEVENTO") + "-" + (anoInicio - i), acumulados.size()-1);	
					}
				}
				aux = new TFPACURow();
				aux.setAno(rs.getInt("ANO"));
				aux.setCodEvento(rs.getString("CODEVENTO"));
				aux.setUnidade(rs.getString("UNIDADE"));	
				aux.setIgpmComissao(rs.getBigDecimal("IGPMCOMISSAO"));
				aux.setInpcComissao(rs.getBigDecimal("INPCCOMISSAO"));
				aux.setTipevento(rs.getInt("TIPEVENTO"));
				aux.setCodForm(rs.getBigDecimal("CODFORM"));
				aux.setIncsobremedias(rs.getString("INCSOBREMEDIAS").charAt(0));
				aux.setVlrJaneiro(rs.getBigDecimal("VLRJANEIRO"));
				// A month uses its stored value only when its value or its index is greater than
				// zero; other months contribute zero.
				if ( (rs.getBigDecimal("VLRJANEIRO")!=null) && ( rs.getBigDecimal("VLRJANEIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[0]=true;
				}
				aux.setVlrFevereiro(rs.getBigDecimal("VLRFEVEREIRO"));
				if ( (rs.getBigDecimal("VLRFEVEREIRO")!=null) && (rs.getBigDecimal("VLRFEVEREIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[1]=true;
				}
				aux.setVlrMarco(rs.getBigDecimal("VLRMARCO"));
				if ( (rs.getBigDecimal("VLRMARCO")!=null) && (rs.getBigDecimal("VLRMARCO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[2]=true;
				}
				aux.setVlrAbril(rs.getBigDecimal("VLRABRIL"));
				if ( (rs.getBigDecimal("VLRABRIL")!=null) && (rs.getBigDecimal("VLRABRIL").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[3]=true;
				}
				aux.setVlrMaio(rs.getBigDecimal("VLRMAIO"));
				if ( (rs.getBigDecimal("VLRMAIO")!=null) && (rs.getBigDecimal("VLRMAIO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[4]=true;
				}
				aux.setVlrJunho(rs.getBigDecimal("VLRJUNHO"));
				if ( (rs.getBigDecimal("VLRJUNHO")!=null) && (rs.getBigDecimal("VLRJUNHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[5]=true;
				}
				aux.setVlrJulho(rs.getBigDecimal("VLRJULHO"));
				if ( (rs.getBigDecimal("VLRJULHO")!=null) && (rs.getBigDecimal("VLRJULHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[6]=true;
				}
				aux.setVlrAgosto(rs.getBigDecimal("VLRAGOSTO"));
				if ( (rs.getBigDecimal("VLRAGOSTO")!=null) && (rs.getBigDecimal("VLRAGOSTO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[7]=true;
				}
				aux.setVlrSetembro(rs.getBigDecimal("VLRSETEMBRO"));
				if ( (rs.getBigDecimal("VLRSETEMBRO")!=null) && (rs.getBigDecimal("VLRSETEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[8]=true;
				}
				aux.setVlrOutubro(rs.getBigDecimal("VLROUTUBRO"));
				if ( (rs.getBigDecimal("VLROUTUBRO")!=null) && (rs.getBigDecimal("VLROUTUBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[9]=true;
				}
				aux.setVlrNovembro(rs.getBigDecimal("VLRNOVEMBRO"));
				if ( (rs.getBigDecimal("VLRNOVEMBRO")!=null) && (rs.getBigDecimal("VLRNOVEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[10]=true;
				}
				aux.setVlrDezembro(rs.getBigDecimal("VLRDEZEMBRO"));
				if ( (rs.getBigDecimal("VLRDEZEMBRO")!=null) && (rs.getBigDecimal("VLRDEZEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[11]=true;
				}
				
				aux.setIndJaneiro(rs.getBigDecimal("INDJANEIRO"));
				aux.setIndFevereiro(rs.getBigDecimal("INDFEVEREIRO"));
				aux.setIndMarco(rs.getBigDecimal("INDMARCO"));
				aux.setIndAbril(rs.getBigDecimal("INDABRIL"));
				aux.setIndMaio(rs.getBigDecimal("INDMAIO"));
				aux.setIndJunho(rs.getBigDecimal("INDJUNHO"));
				aux.setIndJulho(rs.getBigDecimal("INDJULHO"));
				aux.setIndAgosto(rs.getBigDecimal("INDAGOSTO"));
				aux.setIndSetembro(rs.getBigDecimal("INDSETEMBRO"));
				aux.setIndOutubro(rs.getBigDecimal("INDOUTUBRO"));
				aux.setIndNovembro(rs.getBigDecimal("INDNOVEMBRO"));
				aux.setIndDezembro(rs.getBigDecimal("INDDEZEMBRO"));
				
				aux.setReflexivos(rs.getString("REFLEXIVOS"));
								
				if ( (rs.getBigDecimal("INDJANEIRO")!=null) && (rs.getBigDecimal("INDJANEIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[0]=true;
				}
				if ( (rs.getBigDecimal("INDFEVEREIRO")!=null) && (rs.getBigDecimal("INDFEVEREIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[1]=true;
				}
				if ( (rs.getBigDecimal("INDMARCO")!=null) && (rs.getBigDecimal("INDMARCO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[2]=true;
				}
				if ( (rs.getBigDecimal("INDABRIL")!=null) && (rs.getBigDecimal("INDABRIL").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[3]=true;
				}
				if ( (rs.getBigDecimal("INDMAIO")!=null) && (rs.getBigDecimal("INDMAIO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[4]=true;
				}
				if ( (rs.getBigDecimal("INDJUNHO")!=null) && (rs.getBigDecimal("INDJUNHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[5]=true;
				}
				if ( (rs.getBigDecimal("INDJULHO")!=null) && (rs.getBigDecimal("INDJULHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[6]=true;
				}
				if ( (rs.getBigDecimal("INDAGOSTO")!=null) && (rs.getBigDecimal("INDAGOSTO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[7]=true;
				}
				if ( (rs.getBigDecimal("INDSETEMBRO")!=null) && (rs.getBigDecimal("INDSETEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[8]=true;
				}
				if ( (rs.getBigDecimal("INDOUTUBRO")!=null) && (rs.getBigDecimal("INDOUTUBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[9]=true;
				}
				if ( (rs.getBigDecimal("INDNOVEMBRO")!=null) && (rs.getBigDecimal("INDNOVEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[10]=true;
				}
				if ( (rs.getBigDecimal("INDDEZEMBRO")!=null) && (rs.getBigDecimal("INDDEZEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[11]=true;
				}
				acumulados.add(aux);
				// Keys take the form code-year and point at the row's position in the list.
				acumuladosIndex.put(aux.codEvento + "-" + aux.ano, acumulados.size()-1);
			}//while
		

			// The last event read gets its anoFinal row in the same way.
			if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
				aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
				acumulados.add(aux);
				acumuladosIndex.put(aux.getCodEvento() + "-" + anoFinal, acumulados.size()-1);				
			}
			aux = null;
		
		}catch(SQLException sqlex) {
			// SQL failures become PES_E00212. An IllegalArgumentException becomes PES_E01549, with
			// a message listing the employee, causes and parameters. Any other exception becomes
			// PES_E00213. The finally block closes the result set when it was opened.
			sqlex.printStackTrace();
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E00212", new FalhaRecuperarAcumuladosException(codEmp, codFunc, TimeUtils.getYear(dtRef), sqlex));
		} catch (IllegalArgumentException e) {
			StringBuilder message = new StringBuilder();
			
			// Erro geral
			addLine("*Empresa:* " + codEmp, message);
			addLine("*Funcionário:* " + codFunc, message);
			addLine("*Exceção Original:* #" + e.getClass().getSimpleName() + "#", message);
			addLine("*Mensagem:* " +e.getMessage(), message);
			
			for (Throwable except : e.getSuppressed()) {
				addLine("@Causada por:@ " +except.getClass().getSimpleName() , message);
				addLine("@Mensagem:@ " +except.getMessage(), message);
			}
			
			// Informações de parâmetro
			addLine("*Parametros:* ", message);
			addLine("@Ano início:@ " + anoInicio, message);
			addLine("@Mês início:@ " + mesInicio, message);
			addLine("@Num. Meses:@ " + numMesesPraTras, message);
			addLine("@Valor:@ " + vlr, message);
			addLine("@Qtd. maiores:@ " + qtdmaiores, message);
			addLine("@Tipo Dividendo:@ " + tipodivd, message);
			addLine("@Tipo Divisor:@ " + tipodivs, message);
			addLine("@Tipo de Média:@ " + tipMedia, message);
			addLine("@Média especial:@ " + (ehMediaEspecial ? "Sim" : "Não"), message);
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E01549", new FalhaRecuperarAcumuladosException(message.toString() ));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E00213", new FalhaRecuperarAcumuladosException(codEmp, codFunc, TimeUtils.getYear(dtRef), ex));
		} finally {
			if (rs != null){
				rs.close();
			}
			rs = null;
		}
	
		// ref, the first day of the starting month, decides below whether current and monthly
		// payroll values join that month.
		Timestamp ref = TimeUtils.encodeDate(anoInicio, mesInicio, 1);

		// Em rescisão com TIPMOVMEDIAS = N, a referência recua um mês
		boolean ehRescisao = TipoFolha.ehRescisao(this.tipFol);
		boolean subMes = StringUtils.safelyEquals(this.tipMovMedias ,"N") && ehRescisao;
		if (subMes)
			ref = TimeUtils.dataAdd(ref, -1, 2); 
		// Current payroll items are merged into the starting month only when isConsideraMesMedia
		// allows it, which it never does for provisions.
		boolean consideraMesMedia = isConsideraMesMedia(tipMedia, ref, ehRescisao);
		if (consideraMesMedia && !ehProvisao) {
			int ano = TimeUtils.getYear(ref);
			TFPACURow aux = null;
			for (PayrollItem item : this.eventosCalculados) {
				String codEvento = String.valueOf(item.getCodEve().intValue());
				
				if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(item.getCodEve().intValue()))
						|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(item.getCodEve().intValue()) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, item.getCodEve().intValue()))) {
						continue;
				}				

				BigDecimal vlrMov = item.getValEve();
				BigDecimal indMov = item.getIndEve();
				
				boolean incideMedia = "I".equals(item.getIncSobreMedias()) || "S".equals(item.getIncSobreMedias());
				
				// Only events of type 1 with incidence "I" or "S" are merged. Incorporated events
				// are dropped under suspension, as in the accumulator loop.
				if((suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvento) && !this.tipFol.equals("O")) || item.getTipoEve() != 1 || !incideMedia)
					continue;
				
				// Same padding as in the accumulator loop, so the previous code gets its anoFinal
				// row.
				if ((aux!=null) && (!aux.getCodEvento().equals(codEvento)) && (acumuladosIndex.get(aux.codEvento + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
				
				// An existing row for this code and year gets the value added to the starting
				// month, which is flagged for any non-zero value. Otherwise a new zero row is
				// created that flags the month only for a positive value. In both cases the month
				// slot comes from mesInicio.
				if (acumuladosIndex.containsKey(codEvento + "-" + ano)){
					aux = acumulados.get(acumuladosIndex.get(codEvento + "-" + ano));
					// Acumula valor e indice
					switch (mesInicio) {
						case 1: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJaneiro = aux.vlrJaneiro.add(vlrMov);
								aux.calculaMeses[0] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJaneiro = aux.indJaneiro.add(indMov);
							}
							break;
						}
						case 2: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrFevereiro = aux.vlrFevereiro.add(vlrMov);
								aux.calculaMeses[1] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indFevereiro = aux.indFevereiro.add(indMov);
							}
							break;
						}						
						case 3: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrMarco = aux.vlrMarco.add(vlrMov);
								aux.calculaMeses[2] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indMarco = aux.indMarco.add(indMov);
							}
							break;
						}						
						case 4: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrAbril = aux.vlrAbril.add(vlrMov);
								aux.calculaMeses[3] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indAbril = aux.indAbril.add(indMov);
							}
							break;
						}						
						case 5: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrMaio = aux.vlrMaio.add(vlrMov);
								aux.calculaMeses[4] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indMaio = aux.indMaio.add(indMov);
							}
							break;
						}
						case 6: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJunho = aux.vlrJunho.add(vlrMov);
								aux.calculaMeses[5] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJunho = aux.indJunho.add(indMov);
							}
							break;
						}
						case 7: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJulho = aux.vlrJulho.add(vlrMov);
								aux.calculaMeses[6] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJulho = aux.indJulho.add(indMov);
							}
							break;
						}
						case 8: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrAgosto = aux.vlrAgosto.add(vlrMov);
								aux.calculaMeses[7] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indAgosto = aux.indAgosto.add(indMov);
							}
							break;
						}
						case 9: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrSetembro = aux.vlrSetembro.add(vlrMov);
								aux.calculaMeses[8] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indSetembro = aux.indSetembro.add(indMov);
							}
							break;
						}
						case 10: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrOutubro = aux.vlrOutubro.add(vlrMov);
								aux.calculaMeses[9] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indOutubro = aux.indOutubro.add(indMov);
							}
							break;
						}
						case 11: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrNovembro = aux.vlrNovembro.add(vlrMov);
								aux.calculaMeses[10] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indNovembro = aux.indNovembro.add(indMov);
							}
							break;
						}
						case 12: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrDezembro = aux.vlrDezembro.add(vlrMov);
								aux.calculaMeses[11] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indDezembro = aux.indDezembro.add(indMov);
							}
							break;
						}
						default: {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
						}
					}
				}
				else {
						aux = new TFPACURow();
						aux.setCodEvento(codEvento);
						aux.setAno(anoInicio);
						aux.setUnidade(item.getUnidEve());
						aux.setTipevento(item.getTipoEve());
						aux.setCodForm(item.getCodForm());
						aux.setIncsobremedias(item.getIncSobreMedias().charAt(0));
						aux.setVlrJaneiro(BigDecimal.ZERO);
						aux.setIndJaneiro(BigDecimal.ZERO);
						aux.setVlrFevereiro(BigDecimal.ZERO);
						aux.setIndFevereiro(BigDecimal.ZERO);
						aux.setVlrMarco(BigDecimal.ZERO);
						aux.setIndMarco(BigDecimal.ZERO);
						aux.setVlrAbril(BigDecimal.ZERO);
						aux.setIndAbril(BigDecimal.ZERO);
						aux.setVlrMaio(BigDecimal.ZERO);
						aux.setIndMaio(BigDecimal.ZERO);
						aux.setVlrJunho(BigDecimal.ZERO);
						aux.setIndJunho(BigDecimal.ZERO);
						aux.setVlrJulho(BigDecimal.ZERO);
						aux.setIndJulho(BigDecimal.ZERO);
						aux.setVlrAgosto(BigDecimal.ZERO);
						aux.setIndAgosto(BigDecimal.ZERO);
						aux.setVlrSetembro(BigDecimal.ZERO);
						aux.setIndSetembro(BigDecimal.ZERO);
						aux.setVlrOutubro(BigDecimal.ZERO);
						aux.setIndOutubro(BigDecimal.ZERO);
						aux.setVlrNovembro(BigDecimal.ZERO);
						aux.setIndNovembro(BigDecimal.ZERO);
						aux.setVlrDezembro(BigDecimal.ZERO);
						aux.setIndDezembro(BigDecimal.ZERO);
						aux.setReflexivos(item.getReflexivos());

						switch (mesInicio) {
							case 1: {
								aux.setVlrJaneiro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[0] = true;
								}
								aux.setIndJaneiro(indMov);
								break;
							}
							case 2: {
								aux.setVlrFevereiro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[1] = true;
								}
								aux.setIndFevereiro(indMov);
								break;
							}
							case 3: {
								aux.setVlrMarco(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[2] = true;
								}
								aux.setIndMarco(indMov);
								break;
							}
							case 4: {
								aux.setVlrAbril(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[3] = true;
								}
								aux.setIndAbril(indMov);
								break;
							}
							case 5: {
								aux.setVlrMaio(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[4] = true;
								}
								aux.setIndMaio(indMov);
								break;
							}
							case 6: {
								aux.setVlrJunho(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[5] = true;
								}
								aux.setIndJunho(indMov);
								break;
							}
							case 7: {
								aux.setVlrJulho(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[6] = true;
								}
								aux.setIndJulho(indMov);
								break;
							}
							case 8: {
								aux.setVlrAgosto(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[7] = true;
								}
								aux.setIndAgosto(indMov);
								break;
							}
							case 9: {
								aux.setVlrSetembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[8] = true;
								}
								aux.setIndSetembro(indMov);
								break;
							}
							case 10: {
								aux.setVlrOutubro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[9] = true;
								}
								aux.setIndOutubro(indMov);
								break;
							}
							case 11: {
								aux.setVlrNovembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[10] = true;
								}
								aux.setIndNovembro(indMov);
								break;
							}
							case 12: {
								aux.setVlrDezembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[11] = true;
								}
								aux.setIndDezembro(indMov);
								break;
							}
							default: {
								throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
							}
						}
						// The new row is appended after the accumulator rows and indexed under the
						// year of ref.
						acumulados.add(aux);
						acumuladosIndex.put(aux.getCodEvento() + "-" + ano, acumulados.size()-1);
				}
			}

			if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
				aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
				acumulados.add(aux);
				acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
			}
			aux = null;
		}
		
		// Folha do tipo D na própria referência: soma os valores da folha mensal da referência
		if("D".equals(this.tipFol) && this.dtRef.compareTo(ref) == 0 && !ehProvisao) {
			ResultSet resFolhaMensal = null;
			try {
				queFolhaMensalRef.setNamedParameter("REFERENCIA",this.dtRef);
				resFolhaMensal = queFolhaMensalRef.executeQuery();
				int ano = TimeUtils.getYear(ref);
				TFPACURow aux = null;
				
				// Monthly payroll rows pass the same group, incorporation, type and incidence
				// filters. They are merged into the starting month the same way as the current
				// payroll items.
				while(resFolhaMensal.next()) {
					int codEvt = resFolhaMensal.getInt("CODEVENTO");
					String codEvento = String.valueOf(codEvt);
				
					if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(codEvt))
						|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(codEvt) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, codEvt))) {
						continue;
					}
					
					BigDecimal vlrMov = resFolhaMensal.getBigDecimal("VLREVENTO");
					BigDecimal indMov = resFolhaMensal.getBigDecimal("INDICE");
					
					boolean incideMedia = "I".equals(resFolhaMensal.getString("INCSOBREMEDIAS")) || "S".equals(resFolhaMensal.getString("INCSOBREMEDIAS"));
					
					if((suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvento) && !this.tipFol.equals("O")) || resFolhaMensal.getInt("TIPEVENTO") != 1 || !incideMedia)
						continue;

					if (acumuladosIndex.containsKey(codEvento + "-" + ano)){
						aux = acumulados.get(acumuladosIndex.get(codEvento + "-" + ano));
						// Acumula valor e indice
						switch (mesInicio) {
							case 1: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJaneiro = aux.vlrJaneiro.add(vlrMov);
									aux.calculaMeses[0] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJaneiro = aux.indJaneiro.add(indMov);
								}
								break;
							}
							case 2: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrFevereiro = aux.vlrFevereiro.add(vlrMov);
									aux.calculaMeses[1] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indFevereiro = aux.indFevereiro.add(indMov);
								}
								break;
							}						
							case 3: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrMarco = aux.vlrMarco.add(vlrMov);
									aux.calculaMeses[2] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indMarco = aux.indMarco.add(indMov);
								}
								break;
							}						
							case 4: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrAbril = aux.vlrAbril.add(vlrMov);
									aux.calculaMeses[3] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indAbril = aux.indAbril.add(indMov);
								}
								break;
							}						
							case 5: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrMaio = aux.vlrMaio.add(vlrMov);
									aux.calculaMeses[4] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indMaio = aux.indMaio.add(indMov);
								}
								break;
							}
							case 6: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJunho = aux.vlrJunho.add(vlrMov);
									aux.calculaMeses[5] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJunho = aux.indJunho.add(indMov);
								}
								break;
							}
							case 7: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJulho = aux.vlrJulho.add(vlrMov);
									aux.calculaMeses[6] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJulho = aux.indJulho.add(indMov);
								}
								break;
							}
							case 8: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrAgosto = aux.vlrAgosto.add(vlrMov);
									aux.calculaMeses[7] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indAgosto = aux.indAgosto.add(indMov);
								}
								break;
							}
							case 9: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrSetembro = aux.vlrSetembro.add(vlrMov);
									aux.calculaMeses[8] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indSetembro = aux.indSetembro.add(indMov);
								}
								break;
							}
							case 10: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrOutubro = aux.vlrOutubro.add(vlrMov);
									aux.calculaMeses[9] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indOutubro = aux.indOutubro.add(indMov);
								}
								break;
							}
							case 11: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrNovembro = aux.vlrNovembro.add(vlrMov);
									aux.calculaMeses[10] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indNovembro = aux.indNovembro.add(indMov);
								}
								break;
							}
							case 12: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrDezembro = aux.vlrDezembro.add(vlrMov);
									aux.calculaMeses[11] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indDezembro = aux.indDezembro.add(indMov);
								}
								break;
							}
							default: {
								throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
							}
						}
					}
					else {
							aux = new TFPACURow();
							aux.setCodEvento(codEvento);
							aux.setAno(anoInicio);
							aux.setUnidade(resFolhaMensal.getString("UNIDADE"));
							aux.setTipevento(resFolhaMensal.getInt("TIPEVENTO"));
							aux.setCodForm(resFolhaMensal.getBigDecimal("CODFORM"));
							aux.setIncsobremedias(resFolhaMensal.getString("INCSOBREMEDIAS").charAt(0));
							aux.setVlrJaneiro(BigDecimal.ZERO);
							aux.setIndJaneiro(BigDecimal.ZERO);
							aux.setVlrFevereiro(BigDecimal.ZERO);
							aux.setIndFevereiro(BigDecimal.ZERO);
							aux.setVlrMarco(BigDecimal.ZERO);
							aux.setIndMarco(BigDecimal.ZERO);
							aux.setVlrAbril(BigDecimal.ZERO);
							aux.setIndAbril(BigDecimal.ZERO);
							aux.setVlrMaio(BigDecimal.ZERO);
							aux.setIndMaio(BigDecimal.ZERO);
							aux.setVlrJunho(BigDecimal.ZERO);
							aux.setIndJunho(BigDecimal.ZERO);
							aux.setVlrJulho(BigDecimal.ZERO);
							aux.setIndJulho(BigDecimal.ZERO);
							aux.setVlrAgosto(BigDecimal.ZERO);
							aux.setIndAgosto(BigDecimal.ZERO);
							aux.setVlrSetembro(BigDecimal.ZERO);
							aux.setIndSetembro(BigDecimal.ZERO);
							aux.setVlrOutubro(BigDecimal.ZERO);
							aux.setIndOutubro(BigDecimal.ZERO);
							aux.setVlrNovembro(BigDecimal.ZERO);
							aux.setIndNovembro(BigDecimal.ZERO);
							aux.setVlrDezembro(BigDecimal.ZERO);
							aux.setIndDezembro(BigDecimal.ZERO);
							aux.setReflexivos(resFolhaMensal.getString("REFLEXIVOS"));

							switch (mesInicio) {
								case 1: {
									aux.setVlrJaneiro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[0] = true;
									}
									aux.setIndJaneiro(indMov);
									break;
								}
								case 2: {
									aux.setVlrFevereiro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[1] = true;
									}
									aux.setIndFevereiro(indMov);
									break;
								}
								case 3: {
									aux.setVlrMarco(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[2] = true;
									}
									aux.setIndMarco(indMov);
									break;
								}
								case 4: {
									aux.setVlrAbril(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[3] = true;
									}
									aux.setIndAbril(indMov);
									break;
								}
								case 5: {
									aux.setVlrMaio(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[4] = true;
									}
									aux.setIndMaio(indMov);
									break;
								}
								case 6: {
									aux.setVlrJunho(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[5] = true;
									}
									aux.setIndJunho(indMov);
									break;
								}
								case 7: {
									aux.setVlrJulho(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[6] = true;
									}
									aux.setIndJulho(indMov);
									break;
								}
								case 8: {
									aux.setVlrAgosto(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[7] = true;
									}
									aux.setIndAgosto(indMov);
									break;
								}
								case 9: {
									aux.setVlrSetembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[8] = true;
									}
									aux.setIndSetembro(indMov);
									break;
								}
								case 10: {
									aux.setVlrOutubro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[9] = true;
									}
									aux.setIndOutubro(indMov);
									break;
								}
								case 11: {
									aux.setVlrNovembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[10] = true;
									}
									aux.setIndNovembro(indMov);
									break;
								}
								case 12: {
									aux.setVlrDezembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[11] = true;
									}
									aux.setIndDezembro(indMov);
									break;
								}
								default: {
									throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
								}
							}
							acumulados.add(aux);
							acumuladosIndex.put(aux.getCodEvento() + "-" + ano, acumulados.size()-1);
					}
				}
			
				if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
				aux = null;		
			}
			catch(Exception e){
				e.printStackTrace();
				throw e;
			}
			finally{
				if (resFolhaMensal!=null){
					resFolhaMensal.close();
					resFolhaMensal=null;
				}
			}
		}
		
		int mesComeco = mesInicio;
		boolean needNext = true;
		int mesesSemDireito = 0; // admissão proporcional até "dia 15"
		// Backup de mes e ano inicial para retornar caso seja necessário parar a iteração sobre um evento e começar a iteração de um outro.
		int anoInicioAux = anoInicio;
		int mesComecoAux = mesComeco;
		int anoAuxInicio = 0;
		int mesComecoAux1=0;
		
		Iterator<TFPACURow> acuIterator = acumulados.iterator();		
		 // The suspended-contract months come back as month numbers tested with contemCodigo. They
		 // are skipped in the walk and, under the avos rules, taken off the divisor.
		 mesesDeContratoSuspenso = BibliotecaFolha.buscaMesesComContratoSuspenso(codEmp, codFunc, anoInicio, mesInicio, anoFinal, numMesesPraTras);

		 Timestamp fimPeriodoMedias = TimeUtils.buildData(1,mesComeco,anoInicio);
		 // Start of the averaging interval for the vacation-month lookup. When the window reaches
		 // past January, the start moves to the previous year; for example, start month 3 with 12
		 // months gives month 3 of the year before.
		 if(numMesesPraTras > mesComeco)
		 {
			anoAuxInicio=anoInicio-1;
			mesComecoAux1=mesComeco-numMesesPraTras+12;
		}else
		{
			anoAuxInicio=anoInicio;
			mesComecoAux1=mesComeco-numMesesPraTras;
		}
		
		Timestamp inicioPeriodoMedias = TimeUtils.buildData(1,mesComecoAux1,anoAuxInicio);
		int mesNconsidera=0;
		// A non-zero mesNconsidera is the vacation month that the abatement rule removes from the
		// sum and the divisor.
		mesNconsidera = CalculoHelper.getMesReferenciaFerias(codEmp, codFunc, inicioPeriodoMedias, fimPeriodoMedias);

	    TFPACURow row = null;
		while (true) {
			// needNext is false when the month walk has already fetched the first row of the next
			// event. That row is then processed without advancing the iterator or restoring the
			// start month and year.
			if (needNext) {
				if (acuIterator.hasNext()) {
					row = acuIterator.next();
					anoInicio = anoInicioAux;
					mesComeco = mesComecoAux;
				} else {
					break;
				}
				// For 13th-salary types, the outer loop skips rows from any year other than the
				// starting year.
				if (row.getAno() != anoInicio && tipMedia.contains("D"))
					continue;
			}
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setCodEvento(new BigDecimal(row.getCodEvento()));
				currentLinhaTFPNEWMED.setReflexivos(row.getReflexivos());
			}
			int numMesesPraTrasAux = numMesesPraTras;
			// A row from an earlier year starts in December of anoFinal, with the starting year's
			// months already taken off the count: start month 3 with 12 months leaves 9.
			if (row.getAno() != anoInicio) {
				numMesesPraTrasAux -= mesComeco;
				mesComeco = 12;
				anoInicio = anoFinal;
			}

			mesesSemDireito = 0;
			needNext = true; // revert to default
			BigDecimal auxTotalEvt = BigDecimal.ZERO;
			BigDecimal obterItemFaixa = BigDecimal.ZERO;
			BigDecimal igpm = row.getIgpmComissao();
			BigDecimal inpc = row.getInpcComissao();
			HashMap<Integer, BigDecimal> comissoesMes = new HashMap<>();
			ArrayList<BigDecimal> subTotais = null;
			// Keyed by BigDecimal value, so months with the same value and scale share one list of
			// month positions.
			HashMap<BigDecimal, ArrayList<Integer>> totaisPorMes = new HashMap<BigDecimal, ArrayList<Integer>>(numMesesPraTras);
			HashMap<BigDecimal, ArrayList<Integer>> totaisPorMesReferencia = new HashMap<BigDecimal, ArrayList<Integer>>(numMesesPraTras);

			subTotais = new ArrayList<BigDecimal>(numMesesPraTrasAux);
			
			// contagemMeses counts down from 12 as months are walked, and keys both the commission
			// factors and totaisPorMes.
			int contagemMeses = 12;
			// Walks backwards from mesComeco until January is passed or no months remain.
			for (int mes = mesComeco; mes >= 1 && numMesesPraTrasAux > 0; mes--) {
				Timestamp dtRef = TimeUtils.buildData(1, mes - 1, row.getAno());
				BigDecimal valorMes = BigDecimal.ZERO;
				boolean consideraMes = true;

				// média de 13º: meses do ano de admissão
				if ("D".equals(tipMedia) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

					// For type "D" in the admission year, the admission month drops out when fewer
					// than 15 days remain after the admission day, and all earlier months drop
					// out.
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) == 0) {
						if (TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm) < 15) {
							consideraMes = false;
						}
					}

					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) < 0)
						consideraMes = false;
				}

				if (tipodivs != 'I') {
					// data de admissao caiu no mes de calculo da media... regra do "dia 15"
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) == 0 &&
							((tipMedia.contains("F") && usaPrimeiroMes == 'N') || !tipMedia.contains("F")) && !"R".equals(tipMedia)) {
						// Example: admission on day 20 of a 30-day month gives 30 - 20 = 10 < 15.
						// The month is excluded and counted in mesesSemDireito, which the 'P' and
						// 'D' divisors subtract.
						if (TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm) < 15) {
							consideraMes = false;
							mesesSemDireito++;
						}
					}

					// meses anteriores à admissão não são considerados
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) < 0) {
						consideraMes = false;
						mesesSemDireito++;
					}
				}

				// By operator precedence, a payroll of type "O" takes every month, even excluded
				// or suspended ones. Other payrolls need the month to be considered and not
				// suspended.
				if (consideraMes && !contemCodigo(mesesDeContratoSuspenso, String.valueOf(mes)) || tipFol.equals("O")) { 
					if (row.calculaMeses[mes - 1]) {
						boolean recalcEventoPeloIndice = true;
						Timestamp aux = TimeUtils.buildData(1, mes - 1, row.getAno());	
						
						if ("R".equals(tipFol) && dtDem != null) {
							// No mês da demissão não recalcula o evento pelo índice
							recalcEventoPeloIndice = (TimeUtils.getMonthStart(aux).compareTo(TimeUtils.getMonthStart(dtDem)) != 0);
						}
						else if (("D".equals(tipFol) && this.dtRef.compareTo(aux) == 0) && !ehProvisao) {
							// no mês atual seria calculado a partir da folha mensal atual
							recalcEventoPeloIndice = false;
						}			
			
						// Hour- or day-unit events with incidence "I" or "C" are recomputed from
						// the month's index at the current base, unless the flag above turned that
						// off.
						if ( ('I'==row.getIncsobremedias() || 'C'==row.getIncsobremedias()) && ("H".equals(row.getUnidade()) || "D".equals(row.getUnidade())) && recalcEventoPeloIndice ){					
							valorMes = this.recalcularEvento(row.codEvento, row.getIndMes(mes), row.getUnidade(), mes, row.getAno(), false);
						}else {
							// Otherwise the IGPM code is preferred over the INPC code as the table
							// code for the month's factor. With incidence 'S' and a positive
							// factor, the stored value is multiplied by it; for example, 1000
							// times 1.05 gives 1050.
							BigDecimal comissao = (igpm != null)?igpm:inpc;
							obterItemFaixa = obterItemFaixa(comissao,aux);
							
							comissoesMes.put(contagemMeses, obterItemFaixa);
							if(obterItemFaixa.compareTo(BigDecimal.ZERO) == 1 && 'S' == row.getIncsobremedias()) {
								valorMes = row.getVlrMes(mes).multiply(obterItemFaixa);
								
							}else {								
								valorMes = row.getVlrMes(mes);
							}
						}
					}
					// Every month that passes the checks adds an entry, including zero values.
					// Zero months therefore count in the divisor unless the dividend type is 'V'.
					subTotais.add(valorMes);
					
					if (totaisPorMes.get(valorMes) == null) {
						totaisPorMes.put(valorMes, new ArrayList<Integer>());
					}
					totaisPorMes.get(valorMes).add(contagemMeses);
										
					// Meses de referência por valor, usados ao gravar a TFPNEWMED
					if(totaisPorMesReferencia.get(valorMes) == null)
						totaisPorMesReferencia.put(valorMes, new ArrayList<Integer>());
					totaisPorMesReferencia.get(valorMes).add(mes);
					if (generateTFPNEWMED)
						currentLinhaTFPNEWMED.insertDecreasingly(valorMes, LinhaTFPNEWMED.invertedMeses[mes] + "/" + row.getAno(), row.getIndMes(mes));
				}
				
				// Suspended months do not use up the count, so the walk reaches further back.
				// Twelve months with one suspended month cover 13 calendar months.
				if(!contemCodigo(mesesDeContratoSuspenso, String.valueOf(mes))) {
					numMesesPraTrasAux--;
				}
				
				// mes becomes 13 so that the loop's decrement continues at December of the next
				// row, which must be the same event's previous year. A different event ends the
				// walk and is handed to the outer loop; an exhausted iterator also ends it.
				if(mes == 1 && numMesesPraTrasAux > 0){

					// Ao chegar em janeiro ainda faltando meses, segue para o ano anterior do mesmo evento.
					// Se o próximo registro for de outro evento, ele é processado na iteração principal.
					mes = 13;
					String codevento = row.getCodEvento();
					if(acuIterator.hasNext()) {
						row = acuIterator.next();
						if(!codevento.equals(row.getCodEvento())) {
							needNext = false;
							break;
						}
					}
					else {
						break;
					}
				}
				contagemMeses--;
			} // for mes

			BigDecimal mediaEvt = BigDecimal.ZERO;
			if (tipodivd == 'M') {// maiores
				Collections.sort(subTotais, comparator);
			}

			int mesesDivisao = 0;
			int mesesParticipa = 0;
			// qtdmaiores 0 with dividend 'M' takes all the months. Otherwise the first qtdmaiores
			// sorted values are used.
			int maiores = (qtdmaiores == 0 && tipodivd == 'M') ? subTotais.size() : qtdmaiores;
			int auxMaiores = maiores;
			boolean consideraMesNaSoma = true;
			for (BigDecimal aux : subTotais) {
				if (generateTFPNEWMED && currentLinhaTFPNEWMED.getTotal() == null)
					currentLinhaTFPNEWMED.setTotal(BigDecimal.ZERO);
				
				if (tipodivd == 'M' && auxMaiores == 0) {
					break;
				}

				if (generateTFPNEWMED) {
					ArrayList<Integer> meses = totaisPorMesReferencia.get(aux);
					for(int mes:meses) {
						currentLinhaTFPNEWMED.setMesFerias(BigDecimal.valueOf(mesNconsidera));
							// When the dividend abatement applies, a month matching mesNconsidera
							// is marked as not participating, and the flag keeps the next non-zero
							// value out of the sum. With 'M', the month loop stops once enough
							// months participate.
							if(mes == mesNconsidera && regraCalculoFerias.isRegraDivd()) {
									currentLinhaTFPNEWMED.setMesParticipa(mes, false);
									consideraMesNaSoma = false;
							}else {
								currentLinhaTFPNEWMED.setMesParticipa(mes, true);
								mesesParticipa++;
							}
						buildIGPMOrINPC(comissoesMes.get(mes), igpm, inpc, mes);
						if(tipodivd == 'M' && mesesParticipa >= maiores)
							break;					
					}
				}

				// Without line generation, the same exclusion is detected directly from the months
				// that hold this value.
				if (!generateTFPNEWMED && regraCalculoFerias.isRegraDivd() && totaisPorMesReferencia.get(aux).contains(mesNconsidera)) {
					consideraMesNaSoma = false;
				}
				// A non-zero value is summed and counted unless excluded, and an exclusion clears
				// the flag again. Zero values count in the divisor except with dividend 'V'. For
				// example, [300, 0, 200] gives 500/2 = 250.00 with 'V' and 500/3 = 166.67
				// otherwise.
				if (aux.compareTo(BigDecimal.ZERO) != 0) {
					auxTotalEvt = (consideraMesNaSoma)?auxTotalEvt.add(aux):auxTotalEvt;
					if(consideraMesNaSoma) {
						if (generateTFPNEWMED)
							currentLinhaTFPNEWMED.setTotal(currentLinhaTFPNEWMED.getTotal().add(aux));
						mesesDivisao++;
					} else {
						consideraMesNaSoma = true;
					}
					
					
				} else {
					if (tipodivd != 'V')
						mesesDivisao++;
				}
				
				if (tipodivd == 'M') {
					auxMaiores--;
				}
			}
			// The first matching rule wins. 'D' with dividend 'V', and divisor types matching none
			// of these, such as the zero type used by the monthly and advance averages, keep the
			// months counted in the loop above.
			if (tipodivs == 'P') { 	//Divisão é feita considerando-se o número total de meses pesquisados.			
				mesesDivisao = numMesesPraTras - mesesSemDireito;
			} else if ((tipodivs == 'D') && (tipodivd != 'V')) { //Dias Calculados Direito.
				mesesDivisao -= mesesSemDireito;
			} else if (tipMedia.contains("D")) {
				if (tipodivs == 'I' && admitidoAnoCorrente == false) { //Sem fator de avos
					mesesDivisao = 12;
				} else if (tipodivs == 'I' && admitidoAnoCorrente == true) { // Fator de avos é utilizado.
					if (TimeUtils.getYear(dtAdm)!=TimeUtils.getYear(dtRef)) {
						mesesDivisao = 12;
					} else {
						// The divisor is 12 minus the admission month, plus one when at least 15
						// days remain after admission. Admission on day 10 of a 30-day May gives
						// 12 - 4 = 8; admission on day 20 gives 12 - 5 = 7.
						int mesAdmissao = TimeUtils.getMonth(dtAdm);
						if ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm)) >= 15) {
							mesAdmissao -= 1;
						}
						mesesDivisao = 12-mesAdmissao;
					}
				}
			} else if((tipodivs == 'I') && (!tipMedia.contains("D"))) { // médias que não são de 13º
				mesesDivisao = 12;
			}
			// With suspended avos for the 13th, or for vacation when perFer is not 'P', each
			// comma-separated suspended month takes one off the divisor: "5,6" removes 2.
			if ( ( ( (suspAvos13=='S') && (tipMedia.contains("D")) ) ||
				   ( (suspAvosFer=='S') && (tipMedia.contains("F")) && (perFer!='P') ) ) && (!"".equals(mesesDeContratoSuspenso))){
				  mesesDivisao-=mesesDeContratoSuspenso.split(",").length;
			   }		
			
			// Desconta o mês de férias quando a regra de abate o exige
			if(((regraCalculoFerias.isRegraDivs() || regraCalculoFerias.isRegraDivd()) && (mesNconsidera != 0))) {
				// One month is removed whenever either abatement flag is set and a vacation month
				// was found, whether or not that month was in the sum.
				mesesDivisao--;
			}	
			
			// A negative divisor falls back to 12, and a zero divisor yields a zero average. The
			// division keeps 2 decimals with HALF_EVEN.
			if (mesesDivisao < 0) {
				mesesDivisao = 12;
			}
			if (mesesDivisao != 0) {
				mediaEvt = auxTotalEvt.divide(BigDecimal.valueOf(mesesDivisao), 2, RoundingMode.HALF_EVEN);
			} else {
				mediaEvt = BigDecimal.ZERO;
			}

			// A fresh line carrying the same header fields becomes the template for the next
			// event.
			if (generateTFPNEWMED) { // grava a media
				currentLinhaTFPNEWMED.setMedia(mediaEvt);
				currentLinhaTFPNEWMED.setEhMediaEspecial(ehMediaEspecial ? "S" : "N");
				LinhaTFPNEWMED linha = new LinhaTFPNEWMED();
				linha.setCodEmp(currentLinhaTFPNEWMED.getCodEmp());
				linha.setCodFunc(currentLinhaTFPNEWMED.getCodFunc());
				linha.setReferencia(currentLinhaTFPNEWMED.getReferencia());
				linha.setCodUsu(currentLinhaTFPNEWMED.getCodUsu());
				linha.setDtFimAquisitivo(currentLinhaTFPNEWMED.getDtFimAquisitivo());
				linha.setDtIniAquisitivo(currentLinhaTFPNEWMED.getDtIniAquisitivo());
				linha.setOrigem(currentLinhaTFPNEWMED.getOrigem());
				linha.setReflexivos(currentLinhaTFPNEWMED.getReflexivos());
				linha.setSequencia(currentLinhaTFPNEWMED.getSequencia());
				linha.setTipoMedia(currentLinhaTFPNEWMED.getTipoMedia());
				linha.setSalBaseMedia(currentLinhaTFPNEWMED.getSalBaseMedia());
				linha.setDoisPeriodos(currentLinhaTFPNEWMED.getDoisPeriodos());
				linha.setTresPeriodos(currentLinhaTFPNEWMED.getTresPeriodos());
				linha.setMelhor(currentLinhaTFPNEWMED.getMelhor());
				linha.setReflexivos(currentLinhaTFPNEWMED.getReflexivos());
				linha.setEhMediaEspecial(ehMediaEspecial ? "S" : "N");
				linha.setMesFerias(currentLinhaTFPNEWMED.getMesFerias());
				if (!currentLinhaTFPNEWMED.getTotal().equals(BigDecimal.ZERO))  // nao grava medias nulas
					generatedTFPNEWMEDs.add(currentLinhaTFPNEWMED);
				currentLinhaTFPNEWMED = linha;
			}

			// The result is the sum of the averages of all events.
			result = result.add(mediaEvt);
		}

		// limpando
		acumulados.clear();
		acumulados = null;
		salbases.clear();
		salbases = null;
		
		return result;
	}

    /**
     * Records the month's factor as IGPM when the event has an IGPM code, otherwise as INPC when
     * it has an INPC code, and records nothing when it has neither.
     */
    private void buildIGPMOrINPC(BigDecimal item, final BigDecimal igpm, final BigDecimal inpc, final int mesReferencia)
    {
        if (igpm != null)
            currentLinhaTFPNEWMED.setIGPM(mesReferencia, item);
        else if (inpc != null)
            currentLinhaTFPNEWMED.setINPC(mesReferencia, item);
    }

    /**
     * Looks up VALOR1 in TFPFAI for table code codtab at exactly this reference, opening a new
     * statement on each call. With no row the result is zero; errors are printed to standard error
     * and also give zero.
     */
    private BigDecimal obterItemFaixa(final BigDecimal codtab, final Timestamp referencia)
    {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal faixa = BigDecimal.ZERO;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT a.VALOR1, MAX(a.REFERENCIA) AS REFERENCIA FROM TFPFAI a WHERE a.CODTAB = :CODTAB "
                    + "AND a.REFERENCIA = :REFERENCIA GROUP BY a.VALOR1");
            sql.setNamedParameter("CODTAB", codtab);
            sql.setNamedParameter("REFERENCIA", referencia);

            res = sql.executeQuery();

            if (res.next())
                faixa = res.getBigDecimal("VALOR1");
        }
        catch (Exception e)
        {
            System.err.println(String.format("Erro ao obter valor. Erro: %s", e.getMessage()));
        }
        finally
        {
            closeStatements(sql, res);
        }

        return faixa;
    }

    /**
     * Releases the statement and then closes the result set. A SQLException while closing is only
     * printed.
     */
    private void closeStatements(NativeSql sql, ResultSet res)
    {
        try
        {
            if (sql != null)
                NativeSql.releaseResources(sql);
            if (res != null)
                res.close();
        }
        catch (SQLException e)
        {
            System.err.println(String.format("Erro ao fechar objetos. Erro: %s", e.getMessage()));
        }
    }


    /**
     * Recomputes an hour- or day-unit event from its index and the current base: SALBASE plus
     * VLRINCORPORA from the formula interpreter, plus the reflexive events. The base is scaled by
     * the event's INDICE and INDICEADMEDIAS from TFPEVE. A null index or a missing TFPEVE row
     * returns zero, and any failure inside the calculation is printed and also returns zero.
     */
    private BigDecimal recalcularEvento(String codEvento, BigDecimal indice, String unidade, int mes, int ano,boolean ehReflexivo) throws Exception
    {
        BigDecimal valor = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet res = null;

        if (indice == null)
            return valor;

        try
        {
            // --- Fórmula para recálculo do evento
            // Referências: VLR = ((SALBASE + VLRINCORPORA + REFLEXIVOS) * INDICEADMEDIAS * ITEM * INDICE) / 30

            // Buscando obtendo valores para cálculos
            FormulaInterpreterFolha fi = ContextoFolha.get().getFormulaInterpreterFolha();

            BigDecimal reflexivos = BigDecimal.ZERO; //  REFLEXIVOS

            Object salBaseAux = fi.getVariable("SALBASE");
            BigDecimal salBase = null;

            // SALBASE may arrive as several types. Any other type, or null, leaves salBase null,
            // and the calculation below then fails into the zero result.
            if (salBaseAux instanceof BigDecimal)
                salBase = (BigDecimal) salBaseAux;
            else if (salBaseAux instanceof String)
                salBase = new BigDecimal((String) salBaseAux);
            else if (salBaseAux instanceof BigInteger)
                salBase = new BigDecimal((BigInteger) salBaseAux);
            else if (salBaseAux instanceof Number)
                salBase = new BigDecimal(((Number) salBaseAux).doubleValue());

            Object incorpAux = fi.getVariable("VLRINCORPORA");
            BigDecimal incorp = null;

            if (incorpAux instanceof BigDecimal)
                incorp = (BigDecimal) incorpAux;
            else if (incorpAux instanceof String)
                incorp = new BigDecimal((String) incorpAux);
            else if (incorpAux instanceof BigInteger)
                incorp = new BigDecimal((BigInteger) incorpAux);
            else if (incorpAux instanceof Number)
                incorp = new BigDecimal(((Number) incorpAux).doubleValue());

            BigDecimal indiceEvento = BigDecimal.ZERO;
            BigDecimal indiceAdMedias = BigDecimal.ZERO;

            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT INDICE, INDICEADMEDIAS, REFLEXIVOS, SEQCALCULO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");

            sql.setNamedParameter("CODEVENTO", codEvento);

            res = sql.executeQuery();

            if (res.next())
            {
                indiceEvento = res.getBigDecimal("INDICE");
                indiceAdMedias = res.getBigDecimal("INDICEADMEDIAS");

                // A null event index or medias index counts as 1. After this, hourly salaries
                // (TIPSAL 5) outside provisions become a monthly base through horasSem times
                // semanasNoMes; getTipSal runs a query on every call.
                if (indiceEvento == null) indiceEvento = BigDecimal.ONE;
                if (indiceAdMedias == null) indiceAdMedias = BigDecimal.ONE;

                if (!ehReflexivo) //Somente calcula os reflexivos se o evento não for já um reflexivo, para evitar recursão infinita de buscas dos eventos recalculados.
                    reflexivos = buscaValorReflexivos(res.getString("REFLEXIVOS"), mes, ano);

                // Ajustando salBase para horários
                if (getTipSal() == 5 && !ehProvisao)
                    salBase = salBase.multiply(horasSem.multiply(semanasNoMes));

                // Recalculando
                BigDecimal valorBase = reflexivos.add(salBase).add(incorp);

                if ("H".equals(unidade)){

                    if(BigDecimal.ZERO.equals(valor)){
                        // The hour index uses hours.minutes notation, so 8.30 is 510 minutes. With
                        // event index 1.5, base 2200, medias index 1, 44 hours and 5 weeks: 510 ×
                        // 1.5/60 × 2200/220 = 127.50.
                        valor =  indiceEmMinutos(indice).multiply(indiceEvento.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_EVEN))
                                .multiply(valorBase.multiply(indiceAdMedias).divide(horasSem.multiply(semanasNoMes), 10, RoundingMode.HALF_EVEN));
                        valor = valor.setScale(2, RoundingMode.HALF_EVEN);
                    }

                }else {
                    // Day units take a thirtieth of the base per unit: base 3000, medias index 1,
                    // index 2 and event index 1 give 200.00.
                    valor =  valorBase.multiply(indiceAdMedias).multiply(indice).multiply(indiceEvento).divide(BigDecimal.valueOf(30), 10, RoundingMode.HALF_EVEN);
                    valor = valor.setScale(2, RoundingMode.HALF_EVEN);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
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

        return valor;
    }

    /**
     * Sums the reflexive events' values for one month from the employee's TFPACU rows of that
     * year. The text goes verbatim into the IN list, so it must hold comma-separated event codes.
     * Hour and day events are recomputed without further reflexives; others take the stored value
     * or zero. Errors are printed and rethrown.
     */
    private BigDecimal buscaValorReflexivos(String reflexivos, int mes, int ano) throws Exception
    {
        BigDecimal result = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet res = null;

        if (reflexivos == null || reflexivos.isEmpty())
            return result;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT ACU.*, EVE.UNIDADE FROM TFPACU ACU ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON ACU.CODEVENTO = EVE.CODEVENTO ");
            sql.appendSql("WHERE ACU.CODEVENTO IN (");
            sql.appendSql(reflexivos);
            sql.appendSql(") AND ANO = :ANO AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

            sql.setNamedParameter("ANO", ano);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()){

                String unidade = res.getString("UNIDADE");

                if ("H".equals(unidade) || "D".equals(unidade))
                    result = result.add(recalcularEvento(res.getString("CODEVENTO"), getIndiceAcu(res, mes), res.getString("UNIDADE"), mes, ano, true));
                else
                    result = result.add(BigDecimalUtil.getValueOrZero(getValorAcu(res, mes)));

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            throw e;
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

        return result;
    }

    private BigDecimal getIndiceAcu(ResultSet res, int mes)
    {
        return getFieldAcu(res, mes, "I");
    }

    private BigDecimal getValorAcu(ResultSet res, int mes){ return getFieldAcu(res, mes, "V");}

    /**
     * Maps months 1 to 12 to the IND or VLR column: field "I" selects the index, anything else the
     * value. Any other month leaves the column name empty, so the lookup fails, is printed, and
     * zero is returned.
     */
    private BigDecimal getFieldAcu(ResultSet res, int mes, String field)
    {
        BigDecimal result = BigDecimal.ZERO;
        String campo = "";

        switch (mes)
        {
            case 1:
                campo = "I".equals(field)?"INDJANEIRO":"VLRJANEIRO";
                break;
            case 2:
                campo = "I".equals(field)?"INDFEVEREIRO":"VLRFEVEREIRO";
                break;
            case 3:
                campo = "I".equals(field)?"INDMARCO":"VLRMARCO";
                break;
            case 4:
                campo = "I".equals(field)?"INDABRIL":"VLRABRIL";
                break;
            case 5:
                campo = "I".equals(field)?"INDMAIO":"VLRMAIO";
                break;
            case 6:
                campo = "I".equals(field)?"INDJUNHO":"VLRJUNHO";
                break;
            case 7:
                campo = "I".equals(field)?"INDJULHO":"VLRJULHO";
                break;
            case 8:
                campo = "I".equals(field)?"INDAGOSTO":"VLRAGOSTO";
                break;
            case 9:
                campo = "I".equals(field)?"INDSETEMBRO":"VLRSETEMBRO";
                break;
            case 10:
                campo = "I".equals(field)?"INDOUTUBRO":"VLROUTUBRO";
                break;
            case 11:
                campo = "I".equals(field)?"INDNOVEMBRO":"VLRNOVEMBRO";
                break;
            case 12:
                campo = "I".equals(field)?"INDDEZEMBRO":"VLRDEZEMBRO";
                break;
        }

        try
        {
            result = res.getBigDecimal(campo);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Converts hours.minutes notation to minutes: the integer part times 60 plus the fraction
     * times 100. So 8.30 becomes 510 and 0.45 becomes 45. Null gives zero.
     */
    private BigDecimal indiceEmMinutos(BigDecimal indice){

        BigDecimal result = BigDecimal.ZERO;

        if(indice == null)
            return result;

        BigDecimal remainder = indice.remainder(BigDecimal.ONE);

        result  = (new BigDecimal(indice.toBigInteger()).multiply(BigDecimal.valueOf(60))).add( remainder.multiply(BigDecimal.valueOf(100)));

        return result;

    }

    /**
     * An all-zero accumulator row used as padding. Every month is flagged, so its months are
     * walked as zero values and count in the divisor unless the dividend type is 'V'.
     */
    private TFPACURow criaAcuVazia(int ano, String codEvento, int tipEvento, BigDecimal codForm, char incSobreMedias, String reflexivos, String unidade)
    {
        TFPACURow aux = new TFPACURow();

        aux.setAno(ano);
        aux.setCodEvento(codEvento);
        aux.setTipevento(tipEvento);
        aux.setCodForm(codForm);
        aux.setIncsobremedias(incSobreMedias);
        aux.setVlrJaneiro(BigDecimal.ZERO);
        aux.setVlrFevereiro(BigDecimal.ZERO);
        aux.setVlrMarco(BigDecimal.ZERO);
        aux.setVlrAbril(BigDecimal.ZERO);
        aux.setVlrMaio(BigDecimal.ZERO);
        aux.setVlrJunho(BigDecimal.ZERO);
        aux.setVlrJulho(BigDecimal.ZERO);
        aux.setVlrAgosto(BigDecimal.ZERO);
        aux.setVlrSetembro(BigDecimal.ZERO);
        aux.setVlrOutubro(BigDecimal.ZERO);
        aux.setVlrNovembro(BigDecimal.ZERO);
        aux.setVlrDezembro(BigDecimal.ZERO);
        aux.setIndJaneiro(BigDecimal.ZERO);
        aux.setIndFevereiro(BigDecimal.ZERO);
        aux.setIndMarco(BigDecimal.ZERO);
        aux.setIndAbril(BigDecimal.ZERO);
        aux.setIndMaio(BigDecimal.ZERO);
        aux.setIndJunho(BigDecimal.ZERO);
        aux.setIndJulho(BigDecimal.ZERO);
        aux.setIndAgosto(BigDecimal.ZERO);
        aux.setIndSetembro(BigDecimal.ZERO);
        aux.setIndOutubro(BigDecimal.ZERO);
        aux.setIndNovembro(BigDecimal.ZERO);
        aux.setIndDezembro(BigDecimal.ZERO);
        aux.setReflexivos(reflexivos);
        aux.setUnidade(unidade);

        for (int i = 0; i < aux.calculaMeses.length; i++)
            aux.calculaMeses[i] = true;

        return aux;
    }

    /**
     * Returns the row's index for months 1 to 12, and zero for any other month.
     */
    private BigDecimal getIndiceEvento(int mes, TFPACURow row)
    {
        // Ajustes de Indice
        switch (mes)
        {
            case 1:
                return row.getIndJaneiro();
            case 2:
                return row.getIndFevereiro();
            case 3:
                return row.getIndMarco();
            case 4:
                return row.getIndAbril();
            case 5:
                return row.getIndMaio();
            case 6:
                return row.getIndJunho();
            case 7:
                return row.getIndJulho();
            case 8:
                return row.getIndAgosto();
            case 9:
                return row.getIndSetembro();
            case 10:
                return row.getIndOutubro();
            case 11:
                return row.getIndNovembro();
            case 12:
                return row.getIndDezembro();
        }

        return BigDecimal.ZERO;
    }

    public void setNroMeses(int nroMeses)
    {
        this.nroMeses = nroMeses;
    }

    public void setEhProvisao(boolean ehProvisao)
    {
        this.ehProvisao = ehProvisao;
    }

    public boolean isProvisao()
    {
        return ehProvisao;
    }

    /**
     * Sets both types to the same value, so unlike the constructor this does not map "1" and "2"
     * to "F".
     */
    public void setTipFolha(String tipFolha)
    {
        this.tipFol = tipFolha;
        this.tipFolReal = tipFol;
    }

    /**
     * True when TFPBAS holds a payroll of type tipFol at dtRef. The codEmp and codFunc arguments
     * are not bound; the query uses the employee bound by initialize. Errors are printed and
     * rethrown.
     */
    public boolean existeCalculo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, String tipFol) throws Exception
    {
        long start = System.currentTimeMillis();

        boolean existe = false;
        ResultSet rs = null;

        try
        {
            queCalcNaRef.setNamedParameter("TIPFOLHAS", tipFol);
            queCalcNaRef.setNamedParameter("REFERENCIA", dtRef);

            rs = queCalcNaRef.executeQuery();

            if (rs.next())
            {
                existe = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            throw e;
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
        trace("existeCalculo took: " + (System.currentTimeMillis() - start) + "ms");
        return existe;
    }

    /**
     * Whether the employee has a right to the month of datRef. The admission month needs at least
     * half of the month after the admission day. Other months lose the right when the days away
     * reach half of the month's real length.
     */
    public boolean ehMesDireito(Timestamp datRef, boolean calcresiduoadm) throws Exception
    {
        boolean temDireito = true;

        //Saber Se é mês de Admissão . modelo padrão é metade do mês ou mais trabalhado
        int mes = TimeUtils.getMonth(datRef);
        int fimmes = TimeUtils.getLastDayOfMonth(datRef);
        if ((TimeUtils.getYear(datRef) == TimeUtils.getYear(dtAdm)) && (TimeUtils.getMonth(datRef) == TimeUtils.getMonth(dtAdm)))
        {
            mes = TimeUtils.getMonth(dtAdm);
            int diainit = TimeUtils.getDay(dtAdm);
            fimmes = (mes == 2 && fevereiro30 ? TimeUtils.getLastDayOfMonth(dtAdm) : 30);
            // The cast to float keeps the fraction. Less than half of the month after the admission
            // day removes the right, for example admission on day 16 of 30. fimmes is 30 unless
            // February uses its real month length.
            if ((((float) (fimmes - diainit) / (float) fimmes)) < 0.5)
            {
                temDireito = false;
            }
        }
        else
        {
            // Example for other months: 15 days away in a 30-day month gives 0.5 and removes the
            // right, while 14 days keeps it. DTINIMES is bound to datRef exactly as given.
            queDiasAfastadoNoMes.setNamedParameter("DTINIMES", datRef);
            queDiasAfastadoNoMes.setNamedParameter("DTFIMMES", TimeUtils.getMonthEnd(datRef));
            ResultSet rs = queDiasAfastadoNoMes.executeQuery();
            if (rs.next())
            {
                int diasafast = rs.getInt("DIAS");
                if (((float) diasafast / (float) fimmes) >= 0.5)
                {
                    temDireito = false;
                }
            }
            rs.close();
            rs = null;
        }
        return temDireito;
    }

    /**
     * Releases the statements and clears the employee data. Afterwards initialize and calcMedias
     * fail on the null query fields, so a new calculator is needed.
     */
    public void destroy()
    {
        long start = System.currentTimeMillis();

        codEmp = null;
        codFunc = null;
        dtRef = null;
        tipFol = null;
        dtAdm = null;
        dtDem = null;

        if (queRegraFunc != null)
        {
            NativeSql.releaseResources(queRegraFunc);
            queRegraFunc = null;
        }

        if (rsEvtsAcuMedias != null)
        {
            try
            {
                rsEvtsAcuMedias.close();
                rsEvtsAcuMedias = null;
            }
            catch (Exception ex)
            {
                System.out.println("Não foi possível liberar recursos do ResultSet de Eventos que Incorporam médias.");
            }
        }

        if (queEvtsAcuMedias != null)
        {
            NativeSql.releaseResources(queEvtsAcuMedias);
            queEvtsAcuMedias = null;
        }

        if (queFuncionarioMedia != null)
        {
            NativeSql.releaseResources(queFuncionarioMedia);
            queFuncionarioMedia = null;
        }

        if (queMovimentoMedia != null)
        {
            NativeSql.releaseResources(queMovimentoMedia);
            queMovimentoMedia = null;
        }

        if (queDiasAfastadoNoMes != null)
        {
            NativeSql.releaseResources(queDiasAfastadoNoMes);
            queDiasAfastadoNoMes = null;
        }

        if (queSalBasRef != null)
        {
            NativeSql.releaseResources(queSalBasRef);
            queSalBasRef = null;
        }

        if (quePerAquisMedias != null)
        {
            NativeSql.releaseResources(quePerAquisMedias);
            quePerAquisMedias = null;
        }

        if (queCalcNaRef != null)
        {
            NativeSql.releaseResources(queCalcNaRef);
            queCalcNaRef = null;
        }

        if (queTfpferVazia != null)
        {
            NativeSql.releaseResources(queTfpferVazia);
            queTfpferVazia = null;
        }

        if (queVlrIncorporaRemunMedia != null)
        {
            NativeSql.releaseResources(queVlrIncorporaRemunMedia);
        }


        if (queFolhaMensalRef != null)
        {
            NativeSql.releaseResources(queFolhaMensalRef);
            queFolhaMensalRef = null;
        }

        if (rsEvtsAcuMedias != null)
        {
            try
            {
                rsEvtsAcuMedias.close();
            }
            catch (Exception e)
            {
                System.out.println("Falha ao fechar ResultSet rsEvtsAcuMedias: " + e.getMessage());
            }
        }

        if (generatedTFPNEWMEDs != null)
        {
            generatedTFPNEWMEDs = null;
        }

        trace("destroy took: " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Reads the abatement flags for the rule code. A missing row or any failure returns a
     * RegraAbateFer with its default flags.
     */
    private RegraAbateFer getRegraAbatefer(BigDecimal codRegrCalc) throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;

        RegraAbateFer regraCalculoFerias = new RegraAbateFer();

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT ABATEFERDIVD,ABATEFERDIVS FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
            sql.setNamedParameter("CODREGCALC", codRegrCalc);

            res = sql.executeQuery();
            if (res.next())
            {
                regraCalculoFerias.setRegraDivd("S".equalsIgnoreCase(res.getString("ABATEFERDIVD")));
                regraCalculoFerias.setRegraDivs("S".equalsIgnoreCase(res.getString("ABATEFERDIVS")));
            }
        }
        catch (Exception e)
        {
            // em caso de falha, retorna a regra padrão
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

        return regraCalculoFerias;
    }

    /**
     * True when a monthly ('N') payroll exists in TFPBAS for this employee at the dtRef field. Any
     * failure counts as no monthly payroll.
     */
    private boolean folhaMensalNaReferencia() throws Exception
    {
        NativeSql sql = null;
        ResultSet res = null;
        boolean flag = false;

        try
        {
            sql = new NativeSql(ContextoFolha.get().getJdbc());

            sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = 'N'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dtRef);

            res = sql.executeQuery();
            if (res.next())
                flag = true;
        }
        catch (Exception e)
        {
            // em caso de falha, considera que não há folha mensal
            flag = false;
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
        return flag;
    }

	/**
	 * Returns the salary type from the salary history at the context's gloDataRef, or from the
	 * employee record when no history row exists, and -1 when the employee is not found. Errors
	 * propagate to the caller.
	 */
	private int getTipSal() throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {

			sql = new NativeSql(ContextoFolha.get().getJdbc());

			sql.appendSql(
					"SELECT nullvalue(HFU.TIPSAL, FUN.TIPSAL) AS TIPSAL FROM TFPFUN FUN ");
			sql.appendSql(
					"LEFT JOIN TFPHFU HFU ON HFU.CODEMP=FUN.CODEMP AND HFU.CODFUNC=FUN.CODFUNC  AND HFU.REFERENCIA = :REFERENCIA ");
			sql.appendSql(
					"WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA",
					ContextoFolha.get().gloDataRef);

			// MacroTranslator rewrites the SQL buffer for the connection's dialect before the
			// query executes.
			MacroTranslator.translate(
					ContextoFolha.get().getJdbc().getDialect(),
					sql.getSqlBuf());

			res = sql.executeQuery();

			if (res.next())
				return res.getInt("TIPSAL");

			return -1;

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

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setDtDem(Timestamp dtDem) {
		this.dtDem = dtDem;
	}

	public void setHorasSem(BigDecimal horasSem) {
		this.horasSem = horasSem;
	}

	public void setSemanasNoMes(BigDecimal semanasNoMes) {
		this.semanasNoMes = semanasNoMes;
	}

	public int getQtdUltMesPerFer() {
		return qtdUltMesPerFer;
	}

	public int getQtdUltMesPer13s() {
		return qtdUltMesPer13s;
	}

	public int getQtdUltMesPerResc() {
		return qtdUltMesPerResc;
	}

	public char getPerFer() {
		return perFer;
	}

	public char getPer13s() {
		return per13s;
	}

	public char getPerResc() {
		return perResc;
	}

	public String getPerFerResc() {
		return perFerResc;
	}

	public String getPer13SResc() {
		return per13SResc;
	}

	/**
	 * Prints the message, prefixed with the thread name, only when benchmarks is on.
	 */
	private void trace(String trace) {
		if (benchmarks) {
			System.out.println("[MediasCalculator][" + Thread.currentThread().getName() + "] "
					+ trace);
		}
	}

	public char getSuspAvosFer() {
		return suspAvosFer;
	}

	public void setSuspAvosFer(char suspAvosFer) {
		this.suspAvosFer = suspAvosFer;
	}

	public char getSuspAvos13() {
		return suspAvos13;
	}

	public void setSuspAvos13(char suspAvos13) {
		this.suspAvos13 = suspAvos13;
	}

	public char getCalcFerPerAqui() {
		return calcFerPerAqui;
	}

	public void setCalcFerPerAqui(char calcFerPerAqui) {
		this.calcFerPerAqui = calcFerPerAqui;
	}

	/**
	 * One event-year of accumulators: twelve monthly values, twelve indices, and calculaMeses,
	 * which marks the months whose stored value the walk uses. The calculator reads and writes
	 * these fields directly as well as through the accessors.
	 */
	private class TFPACURow {

		private int ano;
		private String codEvento;
		private String unidade;
		private BigDecimal indice;
		private int tipevento;
		private int sequencia;
		private BigDecimal codForm;
		private BigDecimal igpmComissao;
		private BigDecimal inpcComissao;
		private char incsobremedias;
		private BigDecimal indiceadmedias;
		private BigDecimal vlrJaneiro;
		private BigDecimal vlrFevereiro;
		private BigDecimal vlrMarco;
		private BigDecimal vlrAbril;
		private BigDecimal vlrMaio;
		private BigDecimal vlrJunho;
		private BigDecimal vlrJulho;
		private BigDecimal vlrAgosto;
		private BigDecimal vlrSetembro;
		private BigDecimal vlrOutubro;
		private BigDecimal vlrNovembro;
		private BigDecimal vlrDezembro;
		private BigDecimal indJaneiro;
		private BigDecimal indFevereiro;
		private BigDecimal indMarco;
		private BigDecimal indAbril;
		private BigDecimal indMaio;
		private BigDecimal indJunho;
		private BigDecimal indJulho;
		private BigDecimal indAgosto;
		private BigDecimal indSetembro;
		private BigDecimal indOutubro;
		private BigDecimal indNovembro;
		private BigDecimal indDezembro;
		private String reflexivos;

		/**
		 * Index 0 is January. A month left false contributes zero when walked.
		 */
		public boolean[] calculaMeses = new boolean[12];

		public TFPACURow() {
		}

		public int getAno() {
			return ano;
		}

		public String getCodEvento() {
			return codEvento;
		}

		public String getUnidade() {
			return unidade;
		}

		public BigDecimal getIndice() {
			return indice;
		}

		public int getTipevento() {
			return tipevento;
		}

		public int getSequencia() {
			return sequencia;
		}

		public BigDecimal getCodForm() {
			return codForm;
		}

		public BigDecimal getIgpmComissao() {
			return igpmComissao;
		}

		public BigDecimal getInpcComissao() {
			return inpcComissao;
		}

		public char getIncsobremedias() {
			return incsobremedias;
		}

		public BigDecimal getIndiceadmedias() {
			return indiceadmedias;
		}

		public BigDecimal getVlrJaneiro() {
			return vlrJaneiro;
		}

		public BigDecimal getVlrFevereiro() {
			return vlrFevereiro;
		}

		public BigDecimal getVlrMarco() {
			return vlrMarco;
		}

		public BigDecimal getVlrAbril() {
			return vlrAbril;
		}

		public BigDecimal getVlrMaio() {
			return vlrMaio;
		}

		public BigDecimal getVlrJunho() {
			return vlrJunho;
		}

		public BigDecimal getVlrJulho() {
			return vlrJulho;
		}

		public BigDecimal getVlrAgosto() {
			return vlrAgosto;
		}

		public BigDecimal getVlrSetembro() {
			return vlrSetembro;
		}

		public BigDecimal getVlrOutubro() {
			return vlrOutubro;
		}

		public BigDecimal getVlrNovembro() {
			return vlrNovembro;
		}

		public BigDecimal getVlrDezembro() {
			return vlrDezembro;
		}

		public BigDecimal getIndJaneiro() {
			return indJaneiro;
		}

		public BigDecimal getIndFevereiro() {
			return indFevereiro;
		}

		public BigDecimal getIndMarco() {
			return indMarco;
		}

		public BigDecimal getIndAbril() {
			return indAbril;
		}

		public BigDecimal getIndMaio() {
			return indMaio;
		}

		public BigDecimal getIndJunho() {
			return indJunho;
		}

		public BigDecimal getIndJulho() {
			return indJulho;
		}

		public BigDecimal getIndAgosto() {
			return indAgosto;
		}

		public BigDecimal getIndSetembro() {
			return indSetembro;
		}

		public BigDecimal getIndOutubro() {
			return indOutubro;
		}

		public BigDecimal getIndNovembro() {
			return indNovembro;
		}

		public BigDecimal getIndDezembro() {
			return indDezembro;
		}

		public String getReflexivos() {
			return reflexivos;
		}

		public void setAno(int ano) {
			this.ano = ano;
		}

		public void setCodEvento(String codEvento) {
			this.codEvento = codEvento;
		}

		public void setUnidade(String unidade) {
			this.unidade = unidade;
		}

		public void setIndice(BigDecimal indice) {
			this.indice = indice;
		}

		public void setTipevento(int tipevento) {
			this.tipevento = tipevento;
		}

		public void setSequencia(int sequencia) {
			this.sequencia = sequencia;
		}

		public void setCodForm(BigDecimal codForm) {
			this.codForm = codForm;
		}

		public void setIgpmComissao(BigDecimal igpmComissao) {
			this.igpmComissao = igpmComissao;
		}

		public void setInpcComissao(BigDecimal inpcComissao) {
			this.inpcComissao = inpcComissao;
		}

		public void setIncsobremedias(char incsobremedias) {
			this.incsobremedias = incsobremedias;
		}

		public void setIndiceadmedias(BigDecimal indiceadmedias) {
			this.indiceadmedias = indiceadmedias;
		}

		public void setVlrJaneiro(BigDecimal vlrJaneiro) {
			this.vlrJaneiro = vlrJaneiro;
		}

		public void setVlrFevereiro(BigDecimal vlrFevereiro) {
			this.vlrFevereiro = vlrFevereiro;
		}

		public void setVlrMarco(BigDecimal vlrMarco) {
			this.vlrMarco = vlrMarco;
		}

		public void setVlrAbril(BigDecimal vlrAbril) {
			this.vlrAbril = vlrAbril;
		}

		public void setVlrMaio(BigDecimal vlrMaio) {
			this.vlrMaio = vlrMaio;
		}

		public void setVlrJunho(BigDecimal vlrJunho) {
			this.vlrJunho = vlrJunho;
		}

		public void setVlrJulho(BigDecimal vlrJulho) {
			this.vlrJulho = vlrJulho;
		}

		public void setVlrAgosto(BigDecimal vlrAgosto) {
			this.vlrAgosto = vlrAgosto;
		}

		public void setVlrSetembro(BigDecimal vlrSetembro) {
			this.vlrSetembro = vlrSetembro;
		}

		public void setVlrOutubro(BigDecimal vlrOutubro) {
			this.vlrOutubro = vlrOutubro;
		}

		public void setVlrNovembro(BigDecimal vlrNovembro) {
			this.vlrNovembro = vlrNovembro;
		}

		public void setVlrDezembro(BigDecimal vlrDezembro) {
			this.vlrDezembro = vlrDezembro;
		}

		public void setIndJaneiro(BigDecimal indJaneiro) {
			this.indJaneiro = indJaneiro;
		}

		public void setIndFevereiro(BigDecimal indFevereiro) {
			this.indFevereiro = indFevereiro;
		}

		public void setIndMarco(BigDecimal indMarco) {
			this.indMarco = indMarco;
		}

		public void setIndAbril(BigDecimal indAbril) {
			this.indAbril = indAbril;
		}

		public void setIndMaio(BigDecimal indMaio) {
			this.indMaio = indMaio;
		}

		public void setIndJunho(BigDecimal indJunho) {
			this.indJunho = indJunho;
		}

		public void setIndJulho(BigDecimal indJulho) {
			this.indJulho = indJulho;
		}

		public void setIndAgosto(BigDecimal indAgosto) {
			this.indAgosto = indAgosto;
		}

		public void setIndSetembro(BigDecimal indSetembro) {
			this.indSetembro = indSetembro;
		}

		public void setIndOutubro(BigDecimal indOutubro) {
			this.indOutubro = indOutubro;
		}

		public void setIndNovembro(BigDecimal indNovembro) {
			this.indNovembro = indNovembro;
		}

		public void setIndDezembro(BigDecimal indDezembro) {
			this.indDezembro = indDezembro;
		}

		public void setReflexivos(String reflexivos) {
			this.reflexivos = reflexivos;
		}

		/**
		 * Returns the stored value for months 1 to 12, and zero for any other month. A stored null
		 * comes back as null.
		 */
		public BigDecimal getVlrMes(int mes) {

			BigDecimal result = null;

			switch (mes) {

				case 1:
					result = vlrJaneiro;
				break;
				case 2:
					result = vlrFevereiro;
				break;
				case 3:
					result = vlrMarco;
				break;
				case 4:
					result = vlrAbril;
				break;
				case 5:
					result = vlrMaio;
				break;
				case 6:
					result = vlrJunho;
				break;
				case 7:
					result = vlrJulho;
				break;
				case 8:
					result = vlrAgosto;
				break;
				case 9:
					result = vlrSetembro;
				break;
				case 10:
					result = vlrOutubro;
				break;
				case 11:
					result = vlrNovembro;
				break;
				case 12:
					result = vlrDezembro;
				break;
				default:
					result = BigDecimal.ZERO;
				break;

			}

			return result;

		}

		/**
		 * Returns the stored index for months 1 to 12, and zero for any other month.
		 */
		public BigDecimal getIndMes(int mes) {

			BigDecimal result = null;

			switch (mes) {

				case 1:
					result = indJaneiro;
				break;
				case 2:
					result = indFevereiro;
				break;
				case 3:
					result = indMarco;
				break;
				case 4:
					result = indAbril;
				break;
				case 5:
					result = indMaio;
				break;
				case 6:
					result = indJunho;
				break;
				case 7:
					result = indJulho;
				break;
				case 8:
					result = indAgosto;
				break;
				case 9:
					result = indSetembro;
				break;
				case 10:
					result = indOutubro;
				break;
				case 11:
					result = indNovembro;
				break;
				case 12:
					result = indDezembro;
				break;
				default:
					result = BigDecimal.ZERO;
				break;

			}

			return result;

		}

	}

	/**
	 * Appends the text and an HTML line break; used to build the PES_E01549 message.
	 */
	private void addLine(String text, StringBuilder builder) throws Exception {
		if (builder == null) {
			builder = new StringBuilder();
		}
		builder.append(text);
		builder.append("</br>");

	}

	public boolean isDoisPerFer() {
		return doisPerFer;
	}

	public boolean isTresPerFer() {
		return tresPerFer;
	}

	public boolean isDoisPer13s() {
		return doisPer13s;
	}

	public boolean isTresPer13s() {
		return tresPer13s;
	}

	public boolean isDoisPerResc() {
		return doisPerResc;
	}

	public boolean isTresPerResc() {
		return tresPerResc;
	}

	public void setGenerateTFPNEWMED(boolean generatedTFPNEWMED) {
		this.generateTFPNEWMED = generatedTFPNEWMED;
	}

	public boolean isGeneratedTFPNEWMED() {
		return generateTFPNEWMED;
	}

	public ArrayList<LinhaTFPNEWMED> getGeneratedTFPNEWMEDs() {
		return generatedTFPNEWMEDs;
	}

	public Timestamp getDtPgto() {
		return dtPgto;
	}

	public void setDtPgto(Timestamp dtPgto) {
		this.dtPgto = dtPgto;
	}

	public void setPayrollItems(ArrayList<PayrollItem> items) {
		this.eventosCalculados = items;
	}

	public void setIncorporaPayrollItems(ArrayList<PayrollItem> items) {
		this.eventosIncorporacao = items;
	}

	/**
	 * Returns the first character of the text, or character 0 for null. An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public char getChar(String value) {
		if (value == null) {
			return (char) 0;
		} else {
			return value.charAt(0);
		}
	}

	/**
	 * True only when the text starts with 'S'; null gives false.
	 */
	public boolean getBoolean(String value) {
		if (value == null) {
			return false;
		} else {
			return value.charAt(0) == 'S';
		}
	}

	/**
	 * Decides whether current payroll items join the starting month. Provisions never do. In
	 * termination payrolls they join only when ref is the first day of the dismissal month.
	 * Vacation and 13th averages take them unless their period rule is "U". Every other case does
	 * not.
	 */
	private boolean isConsideraMesMedia(String tipMedia, Timestamp ref,
			boolean ehRescisao) {
		boolean consideraMesMedia = false;
		boolean ehMediaFer = tipMedia.contains("F");
		boolean ehMedia13 = tipMedia.contains("D");

		if (ehProvisao) {
			return false;
		}

		if (ehMediaFer || ehMedia13 || ehRescisao) {
			if (ehRescisao) {
				boolean ehMesmaRef = (dtDem != null
						&& ref.compareTo(TimeUtils.getMonthStart(dtDem)) == 0);
				consideraMesMedia = ehMesmaRef;
			} else {
				String per = (ehMediaFer)
						? StringUtils.getNullAsEmpty(perFer)
						: StringUtils.getNullAsEmpty(per13s);
				consideraMesMedia = !StringUtils.safelyEquals("U", per);
			}

			return consideraMesMedia;
		}

		return false;
	}

}
