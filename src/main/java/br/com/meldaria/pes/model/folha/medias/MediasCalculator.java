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

// Monthly-average calculator: holds the configuration fields, loads the rules for an
// employee during initialization, and dispatches calcMedias to the specific average
// calculation for each average type.
public class MediasCalculator {

    /**
     * This map is static and shared by all instances. Each constructor call writes the same twelve
     * entries again.
     */
    private static final HashMap<Integer, String> meses = new HashMap<>(12);

    /**
     * This comparator orders values from largest to smallest.
     */
    private static final Comparator<BigDecimal> comparator = new Comparator<BigDecimal>() {
        @Override
        public int compare(BigDecimal left, BigDecimal right) {
            return right.compareTo(left); // Favor a ordem decrescente
        }
    };

    private static boolean trace = false;
    private static boolean benchmarks = false;

    private char tipMes;
    private boolean calcResiduo;
    private boolean calcResiduoAdm;
    private boolean calcResiduoFer;
    private boolean fevereiro30;
    private boolean ehProvisao;

    private char suspAvosFer;
    private char calcFerPerAqui;
    private char perFer; // PERFER
    private int qtdUltMesPerFer; // QTDULTMESPERFER
    private boolean doisPerFer; // DOISPERFER
    private boolean tresPerFer;
    private char tipoDivdFer; // TIPODIVDFER
    private int maiorValQtdFer; // MAIORVALQTDFER
    private char tipoDivsFer;

    private char usaPrimeiroMes; // USAPRIMEIROMES
    private int qtdUltMesPerFer2; // QTDULTMESPERFER2
    private int qtdUltMesPerFer3; // QTDULTMESPERFER3
    private boolean abateFerDivd; // ABATEFERDIVD
    private boolean abateFerDivs; // ABATEFERDIVS

    private BigDecimal codRegCalc;

    private char suspAvos13;
    private char per13s; // PER13S
    private int qtdUltMesPer13s; // QTDULTMESPER13S
    private boolean doisPer13s; // DOISPER13S
    private boolean tresPer13s; // TRESPER13S
    private char tipoDivd13s; // TIPODIVD13S
    private int maiorValQtd13s; // MAIORVALQTD13S
    private char tipoDivs13s;
    private boolean admitidoAnoCorrente;

    private int qtdUltMesPer13s2; // QTDULTMESPER13S2
    private int qtdUltMesPer13s3; // QTDULTMESPER13S3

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
    private String perFerResc; // PERFERRESC
    private char tipoDivdFerResc; // TIPODIVDFERRESC
    private char tipoDivsFerResc; // TIPODIVSFERRESC
    private int qtdUltMesResF;
    private int qtdUltMesResF2;
    private int qtdUltMesResF3;
    private String per13SResc; // PER13SRESC
    private char tipoDivd13SResc; // TIPODIVD13SRESC
    private char tipoDivs13SResc; // TIPODIVS13SRESC
    private int qtdUltMesResD;
    private int qtdUltMesResD2;
    private int qtdUltMesResD3;

    private String tipMovMedias;
    private char movMedias;

    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private BigDecimal horasSem;
    private BigDecimal semanasNoMes;

    private Timestamp dtRef; // REFERENCIA
    private Timestamp dtDem; // DTDEM
    private Timestamp dtAdm; // DTADM
    private Timestamp dtPgto;

    private int diasFerias;
    private int nroMeses;

    private String tipFol;
    private String tipFolReal;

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

    private boolean isInitialized;

    private boolean generateTFPNEWMED;
    private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
    private LinhaTFPNEWMED currentLinhaTFPNEWMED;

    private ArrayList<PayrollItem> eventosCalculados;
    private ArrayList<PayrollItem> eventosIncorporacao;

    private List<Integer> eventosDeMediasEspeciais;
    private List<Integer> eventosDeMediasEspeciasPorGrupo;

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

        // Payroll type "X" turns off generation of TFPNEWMED lines and, with it, the
        // special-average calculation in calcMedias.
        if ("X".equals(tipFol)) {
            generateTFPNEWMED = false;
        } else {
            generateTFPNEWMED = true;
        }

        this.tipFolReal = tipFol;
        // Types "1" and "2" are handled as vacation ("F") for query filters and dispatch, while
        // tipFolReal keeps the given value for the origin written to TFPNEWMED.
        if ("1".equals(tipFolReal) || "2".equals(tipFolReal)) {
            this.tipFol = "F";
        } else {
            this.tipFol = tipFolReal;
        }
        this.dtRef = ref;
        isInitialized = false;

        queRegraFunc = BibliotecaFolha.buildSQL("sql/queRegraFunc.sql");
        // The SQL files carry dialect-specific sections marked by comments; removing the marker
        // for the active database enables that section.
        if (ContextoFolha.get().getJdbc().isOracle()) {
            queRegraFunc.removeSQLComment("ORACLE");
        } else {
            queRegraFunc.removeSQLComment("SQLSERVER");
        }
        queRegraFunc.setReuseStatements(true);

        // SALARIOS DE LEMBRANCA
        queSalBasRef = new NativeSql(ContextoFolha.get().getJdbc());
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
        if (ContextoFolha.get().getJdbc().isOracle()) {
            queDiasAfastadoNoMes.removeSQLComment("ORACLE");
        } else {
            queDiasAfastadoNoMes.removeSQLComment("SQLSERVER");
        }
        queDiasAfastadoNoMes.setReuseStatements(true);

        // queSalBasRef was already set to reuse statements above, so repeating this has no further
        // effect.
        queSalBasRef.setReuseStatements(true);

        queEvtsAcuMedias = BibliotecaFolha.buildSQL("sql/queTFPACU.sql");
        queEvtsAcuMedias.setReuseStatements(true);

        quePerAquisMedias = BibliotecaFolha.buildSQL("sql/quePerAquisMedias.sql");
        quePerAquisMedias.setReuseStatements(true);

        queCalcNaRef = new NativeSql(ContextoFolha.get().getJdbc());
        queCalcNaRef.appendSql("SELECT 1 "
                + "FROM TFPBAS " + "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN ( :TIPFOLHAS )");
        queCalcNaRef.setReuseStatements(true);

        queTfpferVazia = new NativeSql(ContextoFolha.get().getJdbc());
        queTfpferVazia.appendSql("SELECT 1 "
                + "FROM TFPFER " + "WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

        queAuxMediaInfo = new NativeSql(ContextoFolha.get().getJdbc());
        queAuxMediaInfo.appendSql("SELECT TIPSAL, HORASSEM FROM TFPFUN WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

        queVlrIncorporaRemunMedia = BibliotecaFolha.buildSQL("sql/queVlrIncorporaRemunMedia.sql");
        queVlrIncorporaRemunMedia.setReuseStatements(true);

        queFolhaMensalRef = BibliotecaFolha.buildSQL("sql/queFolhaMensalRef.sql");
        queFolhaMensalRef.setReuseStatements(true);
    }

    /**
     * Carrega as regras de cálculo de médias do funcionário e prepara as consultas.
     */
    public final void initialize(BigDecimal codEmp, BigDecimal codFunc) throws Exception {

        this.codEmp = codEmp;
        this.codFunc = codFunc;

        // The start time is used only for the trace message at the end of initialize.
        final long start = System.currentTimeMillis();

        queRegraFunc.cleanParameters();
        queRegraFunc.setNamedParameter("CODEMP", this.codEmp);
        queRegraFunc.setNamedParameter("CODFUNC", this.codFunc);
        queRegraFunc.setNamedParameter("REFERENCIA", dtRef);
        queRegraFunc.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(dtRef));

        ResultSet rs = null;
        try {
            rs = queRegraFunc.executeQuery();
        } catch (SQLException e) {
            System.out.println(e.getSQLState());
            throw e;
        }

        // Only the first row of the rule query is used. No row means the employee has no average
        // rules for the reference, and initialization fails before isInitialized is set.
        if (!rs.next()) {
            throw (RegrasCalculoMediasNaoEncontradasException) SKError.registry(TSLevel.ERROR, "PES_E00206",
                    new RegrasCalculoMediasNaoEncontradasException(this.codEmp, this.codFunc));
        }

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
        this.tresPerFer = getBoolean(rs.getString("TRESPER13S"));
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

        // The year range (ANOINICIO/ANOFIM) for this query is not bound here and must be set
        // before it runs.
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

        // These queries are not cleared first; their named parameters are overwritten on each
        // initialize.
        queTfpferVazia.setNamedParameter("CODFUNC", this.codFunc);
        queTfpferVazia.setNamedParameter("CODEMP", this.codEmp);

        queVlrIncorporaRemunMedia.setNamedParameter("CODEMP", this.codEmp);
        queVlrIncorporaRemunMedia.setNamedParameter("CODFUNC", this.codFunc);

        queFolhaMensalRef.setNamedParameter("CODEMP", this.codEmp);
        queFolhaMensalRef.setNamedParameter("CODFUNC", this.codFunc);

        // The default filter picks the open acquisition period with the earliest end date that has
        // not been taken (ATUALFERGOZ = 'N' and no departure date).
        final String filtroPadraoPerAquis = "AND DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL) AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL";
        // ehProvisao starts false in the constructor, so this branch applies only when it is
        // changed before initialize.
        if (ehProvisao) {
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", filtroPadraoPerAquis);
        } else if (ContextoFolha.get().getRecalc() && "F".equals(tipFol)) {
            // Recalculo de Ferias, considerando apenas o periodo recalculado
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", "AND DTSAIDA = :DTSAIDA AND REFERENCIA = :DTREF");
            quePerAquisMedias.setNamedParameter("DTSAIDA", ContextoFolha.get().getDtSaidaFerias());
            quePerAquisMedias.setNamedParameter("DTREF", dtRef);
        } else if ("N".equals(tipFol)) {
            // Type "N" restricts the query to periods of this reference that are not marked as
            // settled (PERQUITADO).
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", "AND REFERENCIA = :DTREF AND nullValue(PERQUITADO, 'N') <> 'S' ");
            quePerAquisMedias.setNamedParameter("DTREF", dtRef);
        } else {
            quePerAquisMedias.replaceSQLComment("FILTRO_ADICIONAL", filtroPadraoPerAquis);
        }

        // isInitialized becomes true only after every parameter and filter is set, so a failure
        // above leaves calcMedias refusing to run.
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
        // This replaces the reference given to the constructor. Later queries in this instance use
        // the most recent reference passed to calcMedias.
        this.dtRef = dtRef;

        // Recupera os valores de incorporação da base de remuneração, para compor a base de calculo das medias do funcionario
        ResultSet rsIncorpora = null;
        try {

            // Incorporations are read for the month before the reference. A March reference
            // queries year and month of February, and a January reference queries December of the
            // previous year.
            Timestamp newRef = TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH);
            queVlrIncorporaRemunMedia.setNamedParameter("ANOFIM", TimeUtils.getYear(newRef));
            queVlrIncorporaRemunMedia.setNamedParameter("MES", TimeUtils.getMonth(newRef));

            rsIncorpora = queVlrIncorporaRemunMedia.executeQuery();

            // Only the first row is read. A null sum leaves vlr unchanged, and no row adds
            // nothing.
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

        // The TFPNEWMED buffer and current line are rebuilt on every call, so lines from a
        // previous call are not kept here. The base salary recorded already includes the
        // incorporation added above.
        if (generateTFPNEWMED) {
            generatedTFPNEWMEDs = new ArrayList<>(30);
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
            // In provision, a type containing "FP" is tested before "D", so a type containing both
            // is treated as vacation. The special averages for the reference month itself are
            // recomputed and added to the vacation or 13th average.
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

        if (generateTFPNEWMED) {
            // Lines from the special averages are appended after the regular lines of this call.
            generatedTFPNEWMEDs.addAll(generatedTFPNEWMEDsEspeciais);
        }

        // The special averages computed up front for the month before the reference are always
        // added on top of the type-specific result here; the provision path returns earlier and
        // never reaches this sum.
        return result.add(mediaNoPeriodoEsp);
    }

}
