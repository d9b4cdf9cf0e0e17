/*
 * Computes férias (type "F") and décimo terceiro (type "D") provision items for a batch of
 * payrolls and attaches the result to each payroll. The constructor opens a JapeSession and a JDBC
 * session and prepares named-parameter NativeSql statements kept in fields; every later provision
 * call reuses them, overwriting their parameters per payroll. provision(ArrayList) walks the
 * payrolls and calls provision(Payroll), which builds a current ContextoFolha, gathers
 * incorporation events, salary base and averages, then runs one accounting formula per credit
 * account. When incorporation events are missing, provision(Payroll) runs an auxiliary calculation
 * on a static pool shared by every instance. Callers must call releaseResources when finished, and
 * shutdownThreadPool stops that pool for every instance.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.contabil.ContabilCalculator;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.exceptions.PeriodoAquisitivoAbertoException;
import br.com.meldaria.pes.model.folha.medias.MediasCalculator;
import br.com.meldaria.pes.model.folha.reviewed.CallableCalculatorReviewed;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * An instance owns one JapeSession handle, one JdbcWrapper and the prepared statements built in
 * initialize. provision(Payroll) sets parameters on those shared fields and reads them back in the
 * same call, so calls on one instance must not run at the same time.
 */
public class PayrollProvisioner {

    /**
     * Formats the progress percentage printed by provision(ArrayList). For example, 3 of 8
     * payrolls gives 37.5, printed as "37.50", and 0 of 8 prints "00.00".
     */
    private static final DecimalFormat df = new DecimalFormat("00.00");

    /**
     * Both flags are compile-time constants that gate console output in trace and benchmark. With
     * both set to true, every progress and timing message is printed.
     */
    private static final boolean trace = true;
    private static final boolean benchmarks = true;

    // Variáveis jdbc
    JapeSession.SessionHandle hnd = null;

    /**
     * Comes from the DWF EntityFacade in initialize. The prepared statements and the helper
     * queries in folhaAnteriorFechada, primeiraFolhaFunc and mesesDeDireito all run on it, while
     * some queries inside provision(Payroll) use the context's own jdbc instead.
     */
    JdbcWrapper jdbc = null;

    /**
     * Instance-level switches for the two provision kinds. provision(Payroll) also needs the
     * employee's PROVISAOFERIAS/PROVISAO13 flags and the payroll provision's gera flags before it
     * computes a branch.
     */
    private boolean feriasProvision;
    private boolean decProvision;
    /**
     * Reads the TFPSAL row of the earlier reference for one credit account. provision(Payroll)
     * takes SALDO from the first row only, as saldoAnterior.
     */
    private NativeSql queNovaProvisao;
    private NativeSql queProvisaoPassada;
    /**
     * Lists CONTACREDITO and FORMULAID for the employee's fiscal regime and accounting group,
     * filtered by TIPCONTABIL ("F" or "D"). Each row becomes one provision item.
     */
    private NativeSql queContasCredContabil;
    /**
     * Finds the formula configured on the TIPCONTABIL 'N' side whose debit account equals a
     * provision credit account. That formula turns the write-off base into the baixa amount.
     */
    private NativeSql queFormContaDebContabil;
    /**
     * Returns the employee's open acquisition periods. The férias branch only needs at least one
     * row and fails without one.
     */
    private NativeSql queIniAqui;
    private NativeSql queFolhaReferencia;
    private NativeSql queFolhasNaRef;
    /**
     * Lists events tied to a debit account, together with the TFPCTF debit account, payroll type
     * and department that BaixaProvisao uses to decide write-offs.
     */
    private NativeSql queVlrBaseBaixa;

    /**
     * Emits warning 3 when a configured credit account is zero, instead of producing an item for
     * that account.
     */
    private FolhaExceptionFactory folhaExceptionFactory;

    /**
     * Thread factory handed to the fixed pool below.
     */
    private static ThreadFactory tFactory = new CallableCalculatorReviewed.CallableCalculatorThreadFactory("PayrollProv");
    /**
     * Static pool of 10 threads created when the class loads and shared by every instance.
     * provision(Payroll) submits the auxiliary "X" calculation to it and blocks until it finishes.
     * After shutdownThreadPool the field still holds the stopped executor, so no instance can run
     * that auxiliary calculation afterwards.
     */
    private static ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {

        @Override
        public ExecutorService create() {
            return Executors.newFixedThreadPool(10, tFactory);
        }

    });

    /**
     * Enables both férias and décimo terceiro provisions.
     */
    public PayrollProvisioner() {
        feriasProvision = true;
        decProvision    = true;
        initialize();
    }

    /**
     * Lets the caller switch each provision kind on or off. When both are off,
     * provision(ArrayList) returns null without calculating anything.
     */
    public PayrollProvisioner(boolean feriasProvision, boolean decProvision) {
        this.feriasProvision = feriasProvision;
        this.decProvision    = decProvision;
        initialize();
    }

    /**
     * Opens the session and JDBC wrapper first, because every NativeSql below is bound to jdbc.
     * Each statement is built only while its field is still null. Any exception is caught and only
     * traced, so the fields built after the failure stay null, and a later provision(Payroll) then
     * fails when it sets their parameters.
     */
    private void initialize() {
        try {
            hnd  = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            folhaExceptionFactory = new FolhaExceptionFactory();



            if (queNovaProvisao == null) {
                queNovaProvisao = new NativeSql(jdbc);
                // Marked for reuse because the same statement runs again for every payroll and
                // credit account, with new named parameters each time.
                queNovaProvisao.setReuseStatements(true);
                // Insert for one TFPSAL provision row with 15 named parameters. provision(Payroll)
                // fills REFERENCIA, CODEMP and CODFUNC.
                queNovaProvisao.appendSql("INSERT INTO TFPSAL (REFERENCIA, CODEMP, CODFUNC, CREDITO, DEBITO, SALDO, BAIXA, VLRBASE, VLRPARCELA, MESDIREITO, DIASFERIAS, VLRMEDIA, VLRINCORPORACAO, VLRSALARIO, TIPPROVISAO) ");
                queNovaProvisao.appendSql("VALUES (:REFERENCIA, :CODEMP, :CODFUNC, :CREDITO, :DEBITO, :SALDO, :BAIXA, :VLRBASE, :VLRPARCELA, :MESDIREITO, :DIASFERIAS, :VLRMEDIA, :VLRINCORPORACAO, :VLRSALARIO, :TIPPROVISAO)");
            }
            // Inicializa queContasCredContabil
            if (queContasCredContabil == null) {
                queContasCredContabil = new NativeSql(jdbc);
                queContasCredContabil.setReuseStatements(true);
                // nullvalue maps a missing FORMULAID to 0, and the provision loops skip accounts
                // with formula 0. The translation step rewrites the buffer for the connection's
                // SQL dialect.
                queContasCredContabil.appendSql("SELECT CONTACREDITO, nullvalue(FORMULAID, 0) AS FORMULAID "
                        + "FROM TFPCTB WHERE CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) "
                        + "AND TIPCONTABIL = :TIPCONTABIL "
                        + "AND CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
                MacroTranslator.translate(jdbc.getDialect(), queContasCredContabil.getSqlBuf());
            }
            if (queFormContaDebContabil == null) {
                queFormContaDebContabil = new NativeSql(jdbc);
                queFormContaDebContabil.setReuseStatements(true);
                // TIPCONTABIL is fixed to 'N' here. Only CONTADEBITO, CODEMP and CODFUNC vary
                // between calls.
                queFormContaDebContabil.appendSql("SELECT FORMULAID FROM TFPCTB WHERE CONTADEBITO = :CONTADEBITO "
                    + "AND CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) "
                    + "AND TIPCONTABIL = 'N' "
                    + "AND CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
                MacroTranslator.translate(jdbc.getDialect(), queFormContaDebContabil.getSqlBuf());
            }
            if (queProvisaoPassada == null) {
                queProvisaoPassada = new NativeSql(jdbc);
                queProvisaoPassada.setReuseStatements(true);
                // The ORDER BY makes the first row deterministic, which matters because the caller
                // reads only that first row.
                queProvisaoPassada.appendSql("SELECT * FROM TFPSAL WHERE REFERENCIA = :REFERENCIAPASSADA AND CODEMP = :CODEMP "+
                   "AND CODFUNC = :CODFUNC AND CODCTACTB = :CODCTACTB ORDER BY TIPPROVISAO, CODCTACTB");
            }
            if (queIniAqui == null) {
                queIniAqui = new NativeSql(jdbc);
                queIniAqui.setReuseStatements(true);
                // Rows count as open when PERQUITADO is not 'S'. They must also have no DTSAIDA,
                // or have REFERENCIA equal to the payroll's reference.
                queIniAqui.appendSql(
                        "SELECT DTINIAQUI FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP = :CODEMP " +
                                "AND CODFUNC = :CODFUNC AND (DTSAIDA IS NULL OR REFERENCIA = :REFERENCIA) ORDER BY DTINIAQUI");
            }
            if (queFolhaReferencia == null) {
                queFolhaReferencia = new NativeSql(jdbc);
                queFolhaReferencia.setReuseStatements(true);
                queFolhaReferencia.setReuseStatements(true);
                // Existence check on TFPBAS for one payroll type, employee and reference.
                queFolhaReferencia.appendSql("SELECT 1 FROM TFPBAS WHERE TIPFOLHA = :TIPFOLHA AND CODEMP = :CODEMP " +
                        "AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
            }
            if (queVlrBaseBaixa == null){
                queVlrBaseBaixa = new NativeSql(jdbc);
                queVlrBaseBaixa.setReuseStatements(true);
                // Selects distinct events whose TFPCTB debit account is :CONTADEBITO and is also a
                // credit account with a formula for the :TIPFOLHA accounting type. Because TFPCTF
                // is left-joined, CONTADEBITO, TIPFOLHA and CODDEP in the result may be null.
                // Events with TIPEVENTO -1 are excluded.
                queVlrBaseBaixa.appendSql("SELECT DISTINCT ");
                queVlrBaseBaixa.appendSql("EVE.CODEVENTO, ");
                queVlrBaseBaixa.appendSql("CTF.CONTADEBITO, ");
                queVlrBaseBaixa.appendSql("CTF.TIPFOLHA, ");
                queVlrBaseBaixa.appendSql("CTF.CODDEP ");
                queVlrBaseBaixa.appendSql("FROM TFPEVE EVE ");
                queVlrBaseBaixa.appendSql("INNER JOIN TFPCTB CTB ON EVE.CODEVENTO = CTB.CODEVENTO AND "
                        + " CTB.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) "
                        + "AND CTB.CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) ");
                queVlrBaseBaixa.appendSql("AND CTB.CONTADEBITO IN(SELECT CONTACREDITO FROM TFPCTB ");
                queVlrBaseBaixa.appendSql("WHERE FORMULAID IS NOT NULL AND CTB.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) AND CTB.CODGRUPOCTBZ = (SELECT CODGRUPOCTBZ FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND TIPCONTABIL IN (:TIPFOLHA)) ");
                queVlrBaseBaixa.appendSql("LEFT JOIN TFPCTF CTF ON CTF.CODREGFIS = CTB.CODREGFIS AND CTF.CODGRUPOCTBZ = CTB.CODGRUPOCTBZ AND CTF.TIPCONTABIL = 'N' AND CTF.SEQUENCIA = CTB.SEQUENCIA ");
                queVlrBaseBaixa.appendSql("WHERE EVE.TIPEVENTO <> -1 AND CTB.CONTADEBITO = :CONTADEBITO ");
                queVlrBaseBaixa.appendSql("ORDER BY CODEVENTO");
            }
            if (queFolhasNaRef == null) {
                queFolhasNaRef = new NativeSql(jdbc);
                // Reads the events of every other payroll type in the same reference, because
                // TIPFOLHA <> :TIPFOLHA excludes the current payroll. Their values feed the
                // write-off base alongside the current payroll's own events.
                queFolhasNaRef.appendSql("SELECT FOL.CODEVENTO, FOL.VLREVENTO, FOL.TIPFOLHA FROM TFPFOL FOL " +
                        "WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND " +
                        "FOL.TIPEVENTO <> -1 AND FOL.TIPFOLHA <> :TIPFOLHA");
           }

        } catch (Exception e) {
            // The failure is only traced and not rethrown, so the constructor still returns
            // normally.
            trace("Não foi possível inicializar sqls.");
        }
    }

    /**
     * Returns null without changing the list when both switches are off. Otherwise it returns the
     * same list, with setProvision applied to each payroll that finished; that value is itself
     * null when the employee has no provision flags. An exception from one payroll is caught and
     * printed, and the loop moves on. count grows for each payroll attempted, including ones that
     * threw, so the percentage tracks payrolls processed.
     */
    public ArrayList<Payroll> provision(ArrayList<Payroll> payrolls) throws Exception {

        StringBuilder stringBuilder = new StringBuilder();

        // Only reports how many payrolls were skipped.
        if (!feriasProvision && !decProvision) {
            stringBuilder.append("Provisão não realizada para ");
            stringBuilder.append(payrolls.size());
            if (payrolls.size() == 1) {
                stringBuilder.append(" folha");
            } else {
                stringBuilder.append(" folhas");
            }

            trace(stringBuilder.toString());
            stringBuilder = null;
            return null;
        }

        // With both switches on and three payrolls, the message is "Iniciando provisão de  férias
        // e décimo terceiro para 3 folhas".
        stringBuilder.append("Iniciando provisão de ");
        if (feriasProvision) {
            stringBuilder.append(" férias ");
        }
        if (decProvision) {
            if (feriasProvision) {
                stringBuilder.append("e ");
            }
            stringBuilder.append("décimo terceiro ");
        }
        stringBuilder.append("para ");
        stringBuilder.append(payrolls.size());
        if (payrolls.size() == 1) {
            stringBuilder.append(" folha");
        } else {
            stringBuilder.append(" folhas");
        }

        trace(stringBuilder.toString());
        stringBuilder = null;

        long init_time = System.currentTimeMillis();
        int count = 0;

        try {
            for (int i = 0; i < payrolls.size(); i++) {

                // Printed before payroll i is processed, so it shows the payrolls already handled.
                // With 4 payrolls, at i = 1 it prints "25.00% (1/4)...".
                String status = df.format(count * 100.00 / (float) payrolls.size()) + "% (" + count + "/"
                        + payrolls.size() + ") de folhas provisionadas com sucesso";
                trace(status);

                try {

                    // provision(Payroll) reads folha.getProvision() before returning, so each
                    // payroll must already carry a provision object, which the result then
                    // replaces. When a payroll throws, its provision keeps its earlier value.
                    payrolls.get(i).setProvision(provision(payrolls.get(i)));
                    count++;
                } catch (PeriodoAquisitivoAbertoException e) {
                    System.err.println("[PayrollProvisioner] " + e.getMessage());
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                    count++;
                }

            }
        } finally {
            // Runs in finally so that cached ContextoFolha values from this batch are cleared even
            // when an error escapes the loop.
            ContextoFolha.clearCachedValues();
        }

        trace("100% de folhas provisionadas.");

        benchmark(payrolls.size() + " folhas provisionadas em: " + (System.currentTimeMillis() - init_time) + "ms");


        return payrolls;
    }

    /**
     * Builds one PayrollProvision with a PayrollProvisionItem for each usable credit account: type
     * "F" when the férias branch runs and type "D" when the décimo terceiro branch runs. It
     * returns null when the employee has neither provision flag, or when no TFPFUN row exists.
     * folha.getDatRef() must be in dd/MM/yyyy.
     */
    @SuppressWarnings("deprecation")
    public PayrollProvision provision(Payroll folha) throws Exception {
        // A value not in dd/MM/yyyy makes parse throw ParseException before any context is
        // created.
        final Timestamp dataRef = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(folha.getDatRef()).getTime());

        PayrollProvision provision = new PayrollProvision(folha.getCodEmp(), folha.getCodFunc(), dataRef);

        // The context becomes current for the whole calculation, with payroll type "N", so the
        // formula interpreter and MediasCalculator read this employee and reference. The finally
        // block at the end destroys it.
        ContextoFolha ctx = new ContextoFolha();
        ctx.makeCurrent();
        ctx.setTipFol("N");
        ctx.setTipFolReal("N");
        ctx.setCodEmpFolha(folha.getCodEmp().intValue());
        ctx.setGloDataRef(dataRef);
        ctx.setCodFunc(folha.getCodFunc());

        trace("Provisão de " + folha.getCodEmp() + " - " + folha.getCodFunc());
        // One calculator per payroll. Its provision properties must be loaded before calculate,
        // and its inputs are reset before each calculate call below.
        final ContabilCalculator ctbCalculator = new ContabilCalculator(folha.getCodEmp(),
                folha.getCodFunc(), dataRef);
        ctbCalculator.loadProvisionProperties();

        BigDecimal salBase;

        BigDecimal incorporacao;
        BigDecimal valVariavel;

        BigDecimal licGest;
        BigDecimal licGest13;
        BigDecimal afastPartEmp;

        BigDecimal saldoAnterior;
        BigDecimal parcela;
        BigDecimal valBase;
        BigDecimal valProvisao;
        BigDecimal mesesDireito;

        BigDecimal baixa;
        BigDecimal baixaBaseFerias;
        BigDecimal baixaBaseDec;

        // Defaults used when TFPREGCALC has no row for the employee's company.
        boolean consideraMediaProv = false;
        String fevereiro30 = "N";

        Timestamp dtAdm;
        BigDecimal codDep;
        BigDecimal horasSemanais;
        BigDecimal semanasMes;
        Timestamp dtDem;

        NativeSql consideraMediaProvSql = new NativeSql(ctx.getJdbc());

        ResultSet resAux;

        {
            // The accumulators start at zero because the incorporation and write-off sums below
            // add onto them.
            salBase = BigDecimal.ZERO;
            incorporacao  = BigDecimal.ZERO;
            valVariavel   = BigDecimal.ZERO;
            licGest       = BigDecimal.ZERO;
            licGest13     = BigDecimal.ZERO;
            afastPartEmp  = BigDecimal.ZERO;
            saldoAnterior = BigDecimal.ZERO;
            parcela       = BigDecimal.ZERO;
            valBase       = BigDecimal.ZERO;
            valProvisao   = BigDecimal.ZERO;
            mesesDireito  = BigDecimal.ZERO;

            baixa            = BigDecimal.ZERO;
            baixaBaseFerias  = BigDecimal.ZERO;
            baixaBaseDec     = BigDecimal.ZERO;

            resAux = null;

            dtAdm          = null;
            codDep         = null;
            horasSemanais  = BigDecimal.ZERO;
            semanasMes     = BigDecimal.ZERO;
            dtDem          = null;
        }

        ResultSet infoFuncRes = null;
        int opcaoExcecao = 0;
        boolean utilizaRescisaoNo13 = false;

        // Reads the employee's PROVISAOFERIAS and PROVISAO13 flags. Only the exact value "S"
        // enables a kind.
        JsonObject provisao = FolhaUtils.getDadosFunc(        folha.getCodEmp(), folha.getCodFunc() );
        Boolean provisaoFerias = ("S".equals( JsonUtils.getString(provisao, "PROVISAOFERIAS")));
        Boolean provisao13     = ("S".equals( JsonUtils.getString(provisao, "PROVISAO13") ));

        // Returns before the try block, so none of the shared statements are touched for this
        // payroll.
        if (!(provisaoFerias || provisao13)) {
            return null;
        }

        try {
            // opcaoExcecao selects the BaixaProvisao rule. If reading or unboxing the parameter
            // throws, for example on null, it stays 0.
            opcaoExcecao = 	(Integer) FolhaUtils.getParameterByKey("FPEXCECAOCTB");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Selects "R" instead of "D" as the MediasCalculator type in the décimo terceiro
            // branch. It stays false if the parameter cannot be read.
            utilizaRescisaoNo13 = 	(Boolean) FolhaUtils.getParameterByKey("FPUSAMEDIA13RES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        {
            // Reads SEMANASPORMES from the first row of quePrefSind.sql for the month of the
            // reference, with CODSIND -2. The value stays zero when there is no row. Errors are
            // rethrown after printing, and the statement and result set are released in either
            // case.
            NativeSql quePrefSind = null;
            ResultSet prefSindRes = null;

            try {
                quePrefSind = BibliotecaFolha.buildSQL("sql/quePrefSind.sql");
                quePrefSind.setReuseStatements(true);
                quePrefSind.setNamedParameter("CODEMP", folha.getCodEmp());
                quePrefSind.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());
                quePrefSind.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(folha.getDatRefTimestamp()));
                quePrefSind.setNamedParameter("CODSIND", -2);

                prefSindRes = quePrefSind.executeQuery();

                if (prefSindRes.next()) {
                    semanasMes = prefSindRes.getBigDecimal("SEMANASPORMES");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (quePrefSind != null) {
                    NativeSql.releaseResources(quePrefSind);
                    quePrefSind = null;
                }

                if (prefSindRes != null) {
                    prefSindRes.close();
                    prefSindRes = null;
                }
            }
        }

        // CONSIDERAMEDIAPROV = "S" turns on averages in both branches. FEVEREIRO30 is passed to
        // mesesDeDireito, where only the exact value "S" has an effect, so a null value acts like
        // "N".
        consideraMediaProvSql.appendSql("SELECT CONSIDERAMEDIAPROV, TIPMES, FEVEREIRO30 FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)");
        consideraMediaProvSql.setNamedParameter("CODEMP", folha.getCodEmp());

        resAux = consideraMediaProvSql.executeQuery();

        if (resAux.next()) {
            if (resAux.getString("CONSIDERAMEDIAPROV") != null && resAux.getString("CONSIDERAMEDIAPROV").equals("S")) {
                consideraMediaProv = true;
            }

            fevereiro30 = resAux.getString("FEVEREIRO30");
        }

        resAux.close();

        ResultSet queContasCredContabilSet = null;
        ResultSet queFormContaDebContabilSet = null;
        ResultSet queProvisaoPassadaSet = null;

        ResultSet queIniAquiRes = null;
        ResultSet queFeriasReferenciaRes = null;
        ResultSet queEventoFeriasRes = null;
        ResultSet queDecReferenciaRes = null;
        ResultSet queEventoDecRes = null;
        ResultSet queFolhasNaRefRes = null;
        // Only these three statements are cleaned. The others get their needed parameters
        // reassigned below before each execution.
        queContasCredContabil.cleanParameters();
        queProvisaoPassada.cleanParameters();
        queNovaProvisao.cleanParameters();

        try {
        	if (!folha.getEventos().isEmpty() ) {
        	}

           

            queContasCredContabil.setNamedParameter("CODEMP", folha.getCodEmp());
            queContasCredContabil.setNamedParameter("CODFUNC", folha.getCodFunc());

            queFormContaDebContabil.setNamedParameter("CODEMP", folha.getCodEmp());
            queFormContaDebContabil.setNamedParameter("CODFUNC", folha.getCodFunc());

            queProvisaoPassada.setNamedParameter("CODEMP", folha.getCodEmp());
            queProvisaoPassada.setNamedParameter("CODFUNC", folha.getCodFunc());
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
            // dataRefMenosUm feeds REFERENCIAPASSADA, so saldoAnterior always comes from the
            // TFPSAL row of that earlier reference.
            Timestamp dataRefMenosUm = TimeUtils.dataAdd(new Timestamp(sdf1.parse(folha.getDatRef()).getTime()),-1,2);
            queProvisaoPassada.setNamedParameter("REFERENCIAPASSADA", dataRefMenosUm);

            queNovaProvisao.setNamedParameter("REFERENCIA", folha.getDatRef());
            queNovaProvisao.setNamedParameter("CODEMP", folha.getCodEmp());
            queNovaProvisao.setNamedParameter("CODFUNC", folha.getCodFunc());

            queIniAqui.setNamedParameter("CODEMP", folha.getCodEmp());
            queIniAqui.setNamedParameter("CODFUNC", folha.getCodFunc());
            queIniAqui.setNamedParameter("REFERENCIA", folha.getDatRef());

            queFolhaReferencia.setNamedParameter("CODEMP", folha.getCodEmp());
            queFolhaReferencia.setNamedParameter("CODFUNC", folha.getCodFunc());
            queFolhaReferencia.setNamedParameter("REFERENCIA", folha.getDatRef());

            queVlrBaseBaixa.setNamedParameter("CODEMP", folha.getCodEmp());
            queVlrBaseBaixa.setNamedParameter("CODFUNC", folha.getCodFunc());
            queVlrBaseBaixa.setNamedParameter("REFERENCIA", folha.getDatRef());

            queFolhasNaRef.setNamedParameter("CODEMP", folha.getCodEmp());
            queFolhasNaRef.setNamedParameter("CODFUNC", folha.getCodFunc());
            queFolhasNaRef.setNamedParameter("REFERENCIA", folha.getDatRef());
            queFolhasNaRef.setNamedParameter("TIPFOLHA", folha.getTipFolha());



            
            // Incorporation events normally come with the payroll. When none are present, an
            // auxiliary payroll of type "X" is built from this one and calculated to produce them.
            ArrayList<PayrollItem> eventosInc = folha.getEventosInc();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            boolean folhaPassadaFechada;
            
            if ((eventosInc == null)||(eventosInc.isEmpty())){
            	Payroll auxpayroll =  new Payroll();
            	auxpayroll.setCodEmp(folha.getCodEmp());
            	auxpayroll.setCodFunc(folha.getCodFunc());
            	auxpayroll.setCodUsu(BigDecimal.ZERO);
            	auxpayroll.setDatPagto(folha.getDatPagto());
            	auxpayroll.setDatRef(folha.getDatRef());
            	// The auxiliary payroll keeps this reference when the earlier payroll is closed or
            	// when the employee has no earlier TFPBAS rows. Otherwise it uses the month start
            	// of the reference shifted back.
            	folhaPassadaFechada = folhaAnteriorFechada(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp())
                        || primeiraFolhaFunc(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp());
            	if (folhaPassadaFechada){
            		auxpayroll.setDatRef(folha.getDatRef());
            	}else{
                    auxpayroll.setDatRef(sdf.format(TimeUtils.getMonthStart(TimeUtils.dataAdd(folha.getDatRefTimestamp(), -1, 2))));
            	}
            	
            	auxpayroll.setDiasTrab(folha.getDiasTrab());
            	auxpayroll.setDigitado(folha.getDigitado());
            	auxpayroll.setParams(folha.getParams());
            	auxpayroll.setRecalcula(folha.getRecalcula());
            	auxpayroll.setStatus(folha.getStatus());
            	auxpayroll.setDtAlter(ctx.getDtCalcForHist());
            	auxpayroll.setTipFolha("X");
            	ArrayList<Payroll> auxarray = new ArrayList<Payroll>(1);
            	auxarray.add(auxpayroll);
            	
            	PayrollCalcParams folhaParams = new PayrollCalcParams("X",folha.getDatRefTimestamp(), TimeUtils.buildTimestamp(folha.getDatPagto()),BigDecimal.ZERO, "nome",
                         false, false, false, false, "ind", false, false, false, "0");
            	folhaParams.setTipFol(auxpayroll.getTipFolha());
            	
            	CallableCalculatorReviewed ccincorp = new CallableCalculatorReviewed(auxarray,folhaParams,0);
            	// fut.get blocks until the pooled calculation finishes. A failure there surfaces
            	// as an ExecutionException, which ends provision(Payroll) and is caught by the
            	// batch loop.
            	Future<PayrollResult> fut = executor.submit(ccincorp);
            	
            	fut.get();
            	
            	// The events the auxiliary calculation produced are used as the incorporation
            	// events.
            	eventosInc = auxpayroll.getEventos();
            	
            } 

            // An event adds to incorporacao when the context's incorpora table holds 1 at the
            // index of its event code; for example, flagged events of 100 and 50 give 150. The
            // event code must lie within that table. Events with identificacao 117, 118 and 188
            // are summed into licGest, licGest13 and afastPartEmp.
            for (PayrollItem evt : eventosInc) {
                if (ctx.getLisEvtsIncorpora()[evt.getCodEve().intValue()] == 1) {
                    incorporacao = incorporacao.add(evt.getValEve());
                }

                if ("117".equals(evt.getIdentificacao().trim())) {
                    licGest = licGest.add(evt.getValEve());
                }

                if ("118".equals(evt.getIdentificacao().trim())) {
                    licGest13 = licGest13.add(evt.getValEve());
                }

                if ("188".equals(evt.getIdentificacao().trim())) {
                    afastPartEmp = afastPartEmp.add(evt.getValEve());
                }
            }

            {
                // SALBASE comes from the TFPHFU history at the reference when that row exists.
                // Otherwise it comes from TFPFUN.SALBASE, and otherwise it is 0.
                NativeSql sql = new NativeSql(ctx.getJdbc());
                sql.appendSql("SELECT ");
                sql.appendSql("DTADM,");
                sql.appendSql("CODDEP,");
                sql.appendSql("HORASSEM,");
                sql.appendSql("DTDEM,");
                sql.appendSql("TIPSAL,");
                sql.appendSql("(CASE WHEN (SELECT HFU.SALBASE FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA) IS NOT NULL THEN (SELECT HFU.SALBASE FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA) WHEN FUN.SALBASE IS NOT NULL THEN FUN.SALBASE ELSE 0 END) AS SALBASE ");
                sql.appendSql("FROM TFPFUN FUN ");
                sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
                sql.setNamedParameter("CODEMP", folha.getCodEmp());
                sql.setNamedParameter("CODFUNC", folha.getCodFunc());
                sql.setNamedParameter("REFERENCIA", folha.getDatRef());

                infoFuncRes = sql.executeQuery();

                // No TFPFUN row means there is nothing to provision. The finally block still runs
                // because this return is inside the try.
                if (!infoFuncRes.next())
                    return null;

                salBase = BigDecimalUtil.getValueOrZero(infoFuncRes.getBigDecimal("SALBASE"));
                // For TIPSAL 5 the base is multiplied by weekly hours and by 5. For example, 20 ×
                // 44 × 5 = 4400.
                if (infoFuncRes.getInt("TIPSAL") == 5) {
                    BigDecimal horassem = BigDecimalUtil.getValueOrZero(infoFuncRes.getBigDecimal("HORASSEM"));
                    salBase = salBase.multiply(horassem).multiply(BigDecimal.valueOf(5L));
                }

                dtAdm = infoFuncRes.getTimestamp("DTADM");
                codDep = infoFuncRes.getBigDecimal("CODDEP");
                horasSemanais = infoFuncRes.getBigDecimal("HORASSEM");
                dtDem = infoFuncRes.getTimestamp("DTDEM");

                if(infoFuncRes != null) {
                    infoFuncRes.close();
                }

                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                // A rescission payroll ("R") without a stored DTDEM takes the dismissal date from
                // the payroll's "dataDemis" parameter, when that parameter is present and not
                // empty.
                if (dtDem == null
                        && "R".equals(folha.getTipFolha())
                        && folha.getParams().getAsJsonPrimitive("dataDemis") != null) {
                    String dataDemis = folha.getParams().getAsJsonPrimitive("dataDemis").getAsString();
                    if (dataDemis != null && !dataDemis.isEmpty()) {
                        dtDem = TimeUtils.buildTimestamp(dataDemis);
                    }
                }
            }

            // These variables must be set before any ContabilCalculator formula runs, because
            // formulas can reference them.
            ctx.getFormulaInterpreterFolha().setVariable("VLRINCORPORA", incorporacao);
            ctx.getFormulaInterpreterFolha().setVariable("SALBASE", salBase);

            // Configured in provision mode, without writing TFPNEWMED, before initialize. Each
            // branch sets its own type later, before the averages are fetched.
            MediasCalculator mc = ctx.getMediasCalculator();
            mc.setDtPgto(TimeUtils.buildTimestamp(folha.getDatPagto()));
            mc.setPayrollItems(folha.getEventos());
            mc.setDtDem(dtDem);
            mc.setIncorporaPayrollItems(eventosInc);
            mc.setHorasSem(horasSemanais);
            mc.setSemanasNoMes(semanasMes);
            mc.setGenerateTFPNEWMED(false);
            mc.setEhProvisao(true);

            mc.initialize(folha.getCodEmp(), folha.getCodFunc());

            // Because & binds tighter than &&, folha.getProvision() is evaluated whenever
            // feriasProvision is true, even when provisaoFerias is false. The payroll's provision
            // must therefore be non-null.
            if (feriasProvision && provisaoFerias & folha.getProvision().getGeraProvisaoFerias()) {
                queContasCredContabil.setNamedParameter("TIPCONTABIL", "F");
                queContasCredContabilSet = queContasCredContabil.executeQuery();

                queIniAquiRes = queIniAqui.executeQuery();

                // With no open acquisition period the error is registered as PES_E00090 and
                // thrown. The batch loop reports only its message.
                if (!queIniAquiRes.next()) {
                    trace("Não foi possível encontrar período aquisitivo em aberto para o funcionário!");
                    throw (PeriodoAquisitivoAbertoException) SKError.registry(TSLevel.ERROR, "PES_E00090",
                            new PeriodoAquisitivoAbertoException(folha.getCodEmp(), folha.getCodFunc()));
                }

                // Rescission payrolls get zero months. Otherwise the months are fFerVen/2.5,
                // truncated to an int, plus fFerPro. For example, 16 gives 6.4, so 6, and with
                // fFerPro 4 the total is 10. Both values are also exposed to formulas as FERVEN
                // and FERPRO.
                if ("R".equals(folha.getTipFolha())) {
                    mesesDireito = BigDecimal.ZERO;
                } else {
                    int ferven = BibliotecaFolha.fFerVen(folha.getCodEmp(), folha.getCodFunc(), TimeUtils.getMonthEnd(dataRef), true).divide(BigDecimal.valueOf(2.5)).intValue();
                    int ferpro = BibliotecaFolha.fFerPro(folha.getCodEmp(), folha.getCodFunc(), dtAdm, TimeUtils.getMonthEnd(dataRef),0, 0, "RP", false);
                    ctx.getFormulaInterpreterFolha().setVariable("FERVEN", ferven);
                    ctx.getFormulaInterpreterFolha().setVariable("FERPRO", ferpro);
                    mesesDireito = BigDecimal.valueOf(ferven + ferpro);
                }

                // The férias average adds the "FP" and "FV" averages.
                if (consideraMediaProv) {
                    mc.setTipFolha("F");
                    valVariavel = BibliotecaFolha.fMedEve(folha.getCodEmp(), folha.getCodFunc(), salBase, folha.getDatRefTimestamp(), "FP");
                    valVariavel = valVariavel.add(BibliotecaFolha.fMedEve(folha.getCodEmp(), folha.getCodFunc(), salBase, folha.getDatRefTimestamp(), "FV"));
                } else {
                    valVariavel = BigDecimal.ZERO;
                }

                BigDecimal contaCredito;
                BigDecimal formulaId;

                // Each row yields at most one item. Rows with a null account, a null formula or
                // formula 0 are skipped.
                while (queContasCredContabilSet.next()) {
                    contaCredito = queContasCredContabilSet.getBigDecimal("CONTACREDITO");
                    formulaId = queContasCredContabilSet.getBigDecimal("FORMULAID");

                    if (contaCredito == null || formulaId == null || formulaId.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // An account of zero produces warning 3 and no item.
                    if (contaCredito.equals(BigDecimal.ZERO)) {
                        folhaExceptionFactory.setGenericCalcInfo(folha.getCodEmp(), folha.getTipFolha(), new Timestamp(sdf.parse(folha.getDatRef()).getTime()));
                        folhaExceptionFactory.genAvisoGen(3);
                    } else {
                        // Faz cálculo de provisão
                        queProvisaoPassada.setNamedParameter("CODCTACTB", contaCredito);

                        // These values are reset per account so that one account's balance or
                        // write-off does not carry into the next.
                        saldoAnterior  = BigDecimal.ZERO;
                        parcela = BigDecimal.ZERO;
                        baixa   = BigDecimal.ZERO;

                        queProvisaoPassadaSet = queProvisaoPassada.executeQuery();

                        if (queProvisaoPassadaSet.next()) {
                            saldoAnterior = queProvisaoPassadaSet.getBigDecimal("SALDO");
                        }

                        BaixaProvisao aux;
                        // Maps event code to its write-off rule. A repeated event code keeps the
                        // last row read.
                        HashMap<BigDecimal, BaixaProvisao> baixaFer = new HashMap<BigDecimal, BaixaProvisao>();

                        queVlrBaseBaixa.setNamedParameter("TIPFOLHA", "F");
                        queVlrBaseBaixa.setNamedParameter("CONTADEBITO", contaCredito);
                        queEventoFeriasRes = queVlrBaseBaixa.executeQuery();
                        while (queEventoFeriasRes.next()) {
                            aux = new BaixaProvisao(queEventoFeriasRes.getBigDecimal("CONTADEBITO"), queEventoFeriasRes.getString("TIPFOLHA"),
                                    queEventoFeriasRes.getBigDecimal("CODDEP"), opcaoExcecao);
                            baixaFer.put(queEventoFeriasRes.getBigDecimal("CODEVENTO"), aux);
                        }
                        queEventoFeriasRes.close();

                        baixaBaseFerias = BigDecimal.ZERO;
                        // baixaBaseDec is zero at this point, so each matching event from the
                        // other payrolls adds just its VLREVENTO.
                        queFolhasNaRefRes = queFolhasNaRef.executeQuery();

                        baixaBaseDec = BigDecimal.ZERO;
                        while(queFolhasNaRefRes.next()){
                            BaixaProvisao baixaAux = baixaFer.get(queFolhasNaRefRes.getBigDecimal("CODEVENTO"));
                            if(baixaAux != null && baixaAux.calculaBaixa(queFolhasNaRefRes.getString("TIPFOLHA"), codDep, contaCredito)){
                                baixaBaseFerias = baixaBaseFerias.add((baixaBaseDec)
                                        .add(queFolhasNaRefRes.getBigDecimal("VLREVENTO")));
                            }
                        }
                        queFolhasNaRefRes.close();

                        // Adds the current payroll's own events whose rule allows the write-off
                        // for this account.
                        Iterator<PayrollItem> iteratorFerias = folha.getEventos().iterator();
                        while (iteratorFerias.hasNext()) {
                            PayrollItem evento = iteratorFerias.next();
                            BaixaProvisao baixaAux = baixaFer.get(evento.getCodEve());

                            if(evento != null && baixaAux != null && baixaAux.calculaBaixa(folha.getTipFolha(), codDep, contaCredito)){
                                baixaBaseFerias = baixaBaseFerias.add(evento.getValEve());
                            }
                        }
                        // The write-off uses the calculator with only the base set and incorpora
                        // and medias at zero. When a non-zero 'N' formula exists for the account,
                        // baixa is that formula's result; otherwise baixa is the raw base.
                        if (baixaBaseFerias != null) {
                            ctbCalculator.setTotBas(baixaBaseFerias);
                            ctbCalculator.setIncorpora(BigDecimal.ZERO);
                            ctbCalculator.setMedias(BigDecimal.ZERO);

                            try {
                                queFormContaDebContabil.setNamedParameter("CONTADEBITO", contaCredito );
                                queFormContaDebContabilSet = queFormContaDebContabil.executeQuery();

                                if (queFormContaDebContabilSet.next()) {
                                    BigDecimal formulaId_aux = queFormContaDebContabilSet.getBigDecimal("FORMULAID");
                                    if (formulaId_aux != null && formulaId_aux.compareTo(BigDecimal.ZERO) != 0) {
                                        baixa = ctbCalculator.calculate(formulaId_aux);
                                    } else {
                                        baixa = baixaBaseFerias;
                                    }
                                } else {
                                    baixa = baixaBaseFerias;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }


                        }

                        // The calculator inputs are restored to the employee's values before the
                        // account's own formula runs, because the write-off step overwrote them.
                        ctbCalculator.setTotBas(salBase);
                        ctbCalculator.setIncorpora(incorporacao);
                        ctbCalculator.setMedias(valVariavel);
                        ctbCalculator.setLicGest(licGest);
                        ctbCalculator.setLicGest13(licGest13);
                        ctbCalculator.setAfastPartEmp(afastPartEmp);
                        valBase = ctbCalculator.calculate(formulaId);
                        // This is the monthly installment, rounded to 2 decimals HALF_EVEN. For
                        // example, 3000/12 = 250.00 and 1000/12 = 83.33.
                        parcela = valBase.divide(BigDecimal.valueOf(12L), 2, RoundingMode.HALF_EVEN);

                        // mesesDireito × 2.5 gives the days earned. Dividing by the monthly rate
                        // for the employee's DIASFER and rounding gives whole months, which are
                        // then turned back into days. With 10 months and a monthly rate of 2.5,
                        // this gives 25 days, 10 months and 25.0 days.
                        BigDecimal diasDirFerias = mesesDireito.multiply(BigDecimal.valueOf(2.5));
                        JsonObject dadosFunc = FolhaUtils.getDadosFunc(                            		folha.getCodEmp(), folha.getCodFunc() );

                        BigDecimal numDiasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFER");
                        BigDecimal mesDirFerias = diasDirFerias.divide(BibliotecaFolha.diasFeriasMensal(numDiasFer));
                        mesDirFerias = mesDirFerias.setScale(0, RoundingMode.HALF_EVEN);
                        diasDirFerias = FolhaUtils.trunc2(mesDirFerias.multiply(BibliotecaFolha.diasFeriasMensal(numDiasFer)), 1);

                        // The provision is the accumulated target minus the balance already
                        // provisioned, plus what was written off. For example, 250 × 10 − 2250 + 0
                        // = 250.
                        if (!((parcela.multiply(mesDirFerias)).equals(BigDecimal.ZERO))) {
                            valProvisao = (parcela.multiply(mesDirFerias)).subtract(saldoAnterior).add(baixa);
                        } else {
                            valProvisao = saldoAnterior.add(baixa);
                        }

                        PayrollProvisionItem provisionItem = new PayrollProvisionItem(contaCredito);
                        provisionItem.setValorProvisao(valProvisao);
                        provisionItem.setValorBaixa(baixa);
                        // Stores the new accumulated balance, installment × months, which a later
                        // reference reads back as saldoAnterior.
                        provisionItem.setValorSaldo(parcela.multiply(mesDirFerias));
                        provisionItem.setValorBase(valBase);
                        provisionItem.setValorParcela(parcela);
                        provisionItem.setMesesDireito(mesDirFerias);
                        provisionItem.setDiasFerias(diasDirFerias);
                        provisionItem.setValorMedia(valVariavel);
                        provisionItem.setValorIncorporacao(incorporacao);
                        provisionItem.setSalBase(salBase);
                        provisionItem.setTipProvisao("F");

                        provision.getProvisionItems().add(provisionItem);
                    }

                }

                if (queContasCredContabilSet != null) {
                    queContasCredContabilSet.close();
                }

                queIniAquiRes.close();
            }

            // The same & precedence applies: folha.getProvision() must be non-null whenever
            // decProvision is true.
            if (decProvision && provisao13 & folha.getProvision().getGeraProvisaoDecimoTerceiro()) {
                queContasCredContabil.setNamedParameter("TIPCONTABIL", "D");
                queContasCredContabilSet = queContasCredContabil.executeQuery();

                if ("R".equals(folha.getTipFolha())) {
                    mesesDireito = BigDecimal.ZERO;
                } else {
                	
                    // Counting starts at whichever is later: dtAdm, or the year start of
                    // TimeUtils.dataAdd(dataRef, 1, 2).
                    Timestamp dtIni = dtAdm.before(TimeUtils.getYearStart(TimeUtils.dataAdd(dataRef, 1, 2))) ? TimeUtils
                            .getYearStart(TimeUtils.dataAdd(dataRef, 1, 2)) : dtAdm;

                     // The months of right are computed with ferias false, so taken vacation days
                     // are not subtracted.
                     mesesDireito = mesesDeDireito(folha.getCodEmp(), folha.getCodFunc(),
                             TimeUtils.dataAdd(dataRef, 1, 2), dtIni , TimeUtils.dataAdd(dataRef, 1, 2), fevereiro30,
                             false);
                  
                }

                if (utilizaRescisaoNo13) {
                    mc.setTipFolha("R");
                } else {
                    mc.setTipFolha("D");
                }

                if (consideraMediaProv) {
                    valVariavel = BibliotecaFolha.fMedEve(folha.getCodEmp(), folha.getCodFunc(), salBase, folha.getDatRefTimestamp(), "D");
                } else {
                    valVariavel = BigDecimal.ZERO;
                }

                BigDecimal contaCredito;
                BigDecimal formulaId;

                // Follows the same per-account flow as the férias branch. The difference is that
                // months of right are used directly, with no conversion to vacation days.
                while (queContasCredContabilSet.next()) {
                    contaCredito = queContasCredContabilSet.getBigDecimal("CONTACREDITO");
                    formulaId = queContasCredContabilSet.getBigDecimal("FORMULAID");

                    if (contaCredito == null || formulaId == null || formulaId.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    if (contaCredito.equals(BigDecimal.ZERO)) {
                        folhaExceptionFactory.setGenericCalcInfo(folha.getCodEmp(), folha.getTipFolha(),
                                TimeUtils.buildData(1, folha.getReferenceMonth(), folha.getReferenceYear()));
                        folhaExceptionFactory.genAvisoGen(3);
                    } else {
                        // Faz cálculo de provisão

                        queProvisaoPassada.setNamedParameter("CODCTACTB", contaCredito);

                        saldoAnterior = BigDecimal.ZERO;
                        parcela = BigDecimal.ZERO;
                        baixa = BigDecimal.ZERO;

                        queProvisaoPassadaSet = queProvisaoPassada.executeQuery();

                        if (queProvisaoPassadaSet.next()) {
                            saldoAnterior = queProvisaoPassadaSet.getBigDecimal("SALDO");
                        }

                        BaixaProvisao aux;
                        HashMap<BigDecimal, BaixaProvisao> baixaDec = new HashMap<BigDecimal, BaixaProvisao>();

                        queVlrBaseBaixa.setNamedParameter("TIPFOLHA", "D");
                        queVlrBaseBaixa.setNamedParameter("CONTADEBITO", contaCredito);
                        queEventoDecRes = queVlrBaseBaixa.executeQuery();
                        while (queEventoDecRes.next()) {
                            aux = new BaixaProvisao(queEventoDecRes.getBigDecimal("CONTADEBITO"), queEventoDecRes.getString("TIPFOLHA"),
                                    queEventoDecRes.getBigDecimal("CODDEP"), opcaoExcecao);
                            baixaDec.put(queEventoDecRes.getBigDecimal("CODEVENTO"), aux);
                        }

                        baixaBaseDec = BigDecimal.ZERO;
                        queFolhasNaRefRes = queFolhasNaRef.executeQuery();

                        baixaBaseDec = BigDecimal.ZERO;
                        while(queFolhasNaRefRes.next()){
                            BaixaProvisao baixaAux = baixaDec.get(queFolhasNaRefRes.getBigDecimal("CODEVENTO"));
                            if(baixaAux != null && baixaAux.calculaBaixa(queFolhasNaRefRes.getString("TIPFOLHA"), codDep, contaCredito)){
                                baixaBaseDec = baixaBaseDec.add(queFolhasNaRefRes.getBigDecimal("VLREVENTO"));
                            }
                        }
                        queFolhasNaRefRes.close();

                        Iterator<PayrollItem> iteratorDec = folha.getEventos().iterator();
                        while (iteratorDec.hasNext()) {
                            PayrollItem evento = iteratorDec.next();
                            BaixaProvisao baixaAux = baixaDec.get(evento.getCodEve());
                            if(evento != null && baixaAux != null && baixaAux.calculaBaixa(folha.getTipFolha(), codDep, contaCredito)){
                                    baixaBaseDec = baixaBaseDec.add(evento.getValEve());
                            }
                        }

                        if (baixaBaseDec != null) {
                            ctbCalculator.setTotBas(baixaBaseDec);
                            ctbCalculator.setIncorpora(BigDecimal.ZERO);
                            ctbCalculator.setMedias(BigDecimal.ZERO);

                            try {
                                queFormContaDebContabil.setNamedParameter("CONTADEBITO", contaCredito );
                                queFormContaDebContabilSet = queFormContaDebContabil.executeQuery();

                                if (queFormContaDebContabilSet.next()) {
                                    BigDecimal formulaId_aux = queFormContaDebContabilSet.getBigDecimal("FORMULAID");
                                    if (formulaId_aux != null && formulaId_aux.compareTo(BigDecimal.ZERO) != 0) {
                                        baixa = ctbCalculator.calculate(formulaId_aux);
                                    } else {
                                        baixa = baixaBaseDec;
                                    }
                                } else {
                                    baixa = baixaBaseDec;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }

                        ctbCalculator.setTotBas(salBase);
                        ctbCalculator.setIncorpora(incorporacao);
                        ctbCalculator.setMedias(valVariavel);
                        ctbCalculator.setLicGest(licGest);
                        ctbCalculator.setLicGest13(licGest13);
                        ctbCalculator.setAfastPartEmp(afastPartEmp);
                        valBase = ctbCalculator.calculate(formulaId);

                        parcela = valBase.divide(BigDecimal.valueOf(12L), 2, RoundingMode.HALF_EVEN);

                        // For example, parcela 250 × 7 months − 1500 + 0 gives 250.
                        if (!((parcela.multiply(mesesDireito)).equals(BigDecimal.ZERO))) {
                            valProvisao =  (parcela.multiply(mesesDireito)).subtract(saldoAnterior).add(baixa);
                        } else {
                            valProvisao =  saldoAnterior.add(baixa);
                        }


						PayrollProvisionItem provisionItem = new PayrollProvisionItem( contaCredito );
						provisionItem.setCodConta( contaCredito );
						provisionItem.setValorProvisao( valProvisao );
						provisionItem.setValorBaixa( baixa );
						provisionItem.setValorSaldo( parcela.multiply( mesesDireito ) );
						provisionItem.setValorBase( valBase );
						provisionItem.setValorParcela( parcela );
						provisionItem.setMesesDireito( mesesDireito );
						// A décimo terceiro item carries no vacation days.
						provisionItem.setDiasFerias( BigDecimal.ZERO );
						provisionItem.setValorMedia( valVariavel );
						provisionItem.setValorIncorporacao( incorporacao );
						provisionItem.setSalBase( salBase );
						provisionItem.setTipProvisao( "D" );

						provision.getProvisionItems().add(provisionItem);

                        // This result set is closed per account here, so the next execution starts
                        // from a closed set.
                        queProvisaoPassadaSet.close();

                    }

                }

                queContasCredContabilSet.close();
            }
        } finally {
            // Runs on every exit from the try, including the early return when TFPFUN has no row.
            // It closes every result set still open, releases consideraMediaProvSql, and destroys
            // the context made current at the start.
            salBase       = null;
            valVariavel   = null;

                 saldoAnterior = null;
                 parcela       = null;

            if (resAux != null) {
                resAux.close();
                resAux = null;
            }

            if (infoFuncRes != null) {
                infoFuncRes.close();
                infoFuncRes = null;
            }

            if (queContasCredContabilSet != null) {
                queContasCredContabilSet.close();
                queContasCredContabilSet = null;
            }

            if (queFormContaDebContabilSet != null) {
                queFormContaDebContabilSet.close();
                queFormContaDebContabilSet = null;
            }

            if (queProvisaoPassadaSet != null) {
                queProvisaoPassadaSet.close();
                queProvisaoPassadaSet = null;
            }

            if (queIniAquiRes != null) {
                queIniAquiRes.close();
                queIniAquiRes = null;
            }

            if (queFeriasReferenciaRes != null) {
                queFeriasReferenciaRes.close();
                queFeriasReferenciaRes = null;
            }

            if (queEventoFeriasRes != null) {
                queEventoFeriasRes.close();
                queEventoFeriasRes = null;
            }

            if (queDecReferenciaRes != null) {
                queDecReferenciaRes.close();
                queDecReferenciaRes = null;
            }

            if (queEventoDecRes != null) {
                queEventoDecRes.close();
                queEventoDecRes = null;
            }

            if (queFolhasNaRefRes != null) {
                queFolhasNaRefRes.close();
                queFolhasNaRefRes = null;
            }

            if (consideraMediaProvSql != null) {
                NativeSql.releaseResources(consideraMediaProvSql);
                consideraMediaProvSql = null;
            }

            ctx.destroyContext();
        }

        return provision;
    }

    /**
     * Prints only while the trace constant is on.
     */
    private void trace(String trace) {
        if (PayrollProvisioner.trace) {
            System.out.println("[PayrollProvisioner] " + trace);
        }
    }

    /**
     * Same as trace but gated by the benchmarks constant.
     */
    private void benchmark(String trace) {
        if (benchmarks) {
            System.out.println("[PayrollProvisioner] " + trace);
        }
    }

    /**
     * Counts the months of right between dtIni and dtFim. A partial month counts when its day
     * difference is at least 14, and the whole months between are counted separately. For example,
     * with 20 days in the first month, 10 in the last and 5 whole months between, the result is 1
     * + 0 + 5 = 6. Months of leave and, when ferias is set, vacation days taken are then
     * subtracted, never going below 0.
     */
    private BigDecimal mesesDeDireito(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, Timestamp dtIni,
                                      Timestamp dtFim, String fevereiro30, boolean ferias) throws Exception {
        VarInt afastadoPeriodo = new VarInt();

        int result = 0;
        Timestamp fimMesIni = TimeUtils.getMonthEnd(dtIni);
        Timestamp iniMesFim = TimeUtils.getMonthStart(dtFim);
        int difIniFim = TimeUtils.getDifference(dtIni, dtFim);
        int difIniFimIni = TimeUtils.getDifference(dtIni, fimMesIni);
        int difIniFimFim = TimeUtils.getDifference(iniMesFim, dtFim);
        int mes = TimeUtils.getMonth(dtIni);

        // When FEVEREIRO30 is "S" and the start month is 2, each difference is padded so that
        // month counts as 30 days. A month ending on day 28 adds 2.
        if ("S".equals(fevereiro30) && mes == 2) {
            int diasAMais = 30 - TimeUtils.getDay(fimMesIni);
            difIniFim += diasAMais;
            difIniFimIni += diasAMais;
            difIniFimFim += diasAMais;
        }

        // When start and end fall in the same month, only the total difference decides, giving one
        // month or none.
        if (dtFim.before(fimMesIni)) {
            if (difIniFim >= 14) {
                result = 1;
            }
        } else {
            if (difIniFimIni >= 14) {
                result++;
            }

            if (difIniFimFim >= 14) {
                result++;
            }

            result += TimeUtils.getDifferenceInMonths(TimeUtils.dataAddDay(fimMesIni, 1), iniMesFim);
        }

        boolean afastamento = false;

        // verificaAfastamento13o writes the months of leave into afastadoPeriodo. When that value
        // is equal to or greater than result, result becomes 0.
        afastamento = BibliotecaFolha.verificaAfastamento13o(codEmp, codFunc, datRef, dtIni, dtFim, afastadoPeriodo,
                "MESDIR", true);
        if (afastamento) {
            if (afastadoPeriodo.getValue() < result) {
                result -= afastadoPeriodo.getValue();
            } else {
                result = 0;
            }
        }

        if (ferias) {
            NativeSql sql = null;
            ResultSet res = null;

            try {
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT ");
                sql.appendSql("OCO.DTINICOCOR, ");
                sql.appendSql("OCO.DTFINALOCOR ");
                sql.appendSql("FROM TFPOCO OCO, TFPHIS HIS ");
                sql.appendSql("WHERE OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
                sql.appendSql("AND OCO.CODEMP = :CODEMP ");
                sql.appendSql("AND OCO.CODFUNC = :CODFUNC ");
                sql.appendSql("AND OCO.DTINICOCOR <= :DATFIM ");
                sql.appendSql("AND (OCO.DTFINALOCOR IS NULL OR OCO.DTFINALOCOR >= :DATINI) ");
                sql.appendSql("AND HIS.AFASTAMENTO = 'F'");

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DATFIM", dtFim);
                sql.setNamedParameter("DATINI", dtIni);

                res = sql.executeQuery();

                int diff = 0;
                BigDecimal diasFeriasTirados = BigDecimal.ZERO;

                while (res.next()) {

                    // The + 1 makes the leave range inclusive of both ends.
                    diff = TimeUtils.getDifference(res.getTimestamp("DTINICOCOR"), res.getTimestamp("DTFINALOCOR")) + 1;
                    diasFeriasTirados = diasFeriasTirados.add(BigDecimal.valueOf(diff));

                }

                // The division keeps scale 0 with HALF_EVEN rounding. For example, 30 days gives
                // 12 months, 20 days gives 8 and 7 days gives 3.
                if (diasFeriasTirados.compareTo(BigDecimal.ZERO) == 1) {
                    result -= diasFeriasTirados.divide(BigDecimal.valueOf(2.5), RoundingMode.HALF_EVEN).intValue();
                }

                if (result < 0)
                    result = 0;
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

        return BigDecimal.valueOf(result);
    }

    /**
     * shutdownNow stops the shared pool for every instance and interrupts any running auxiliary
     * calculation.
     */
    public static void shutdownThreadPool() {
        if(executor != null) {
            executor.shutdownNow();
        }
    }
    
    /**
     * Holds one event's write-off rule: the debit account, payroll type and department from the
     * TFPCTF join, together with the FPEXCECAOCTB option read in provision(Payroll).
     */
    private class BaixaProvisao {

        BigDecimal contaDebito;
        String tipFolha;
        BigDecimal codDep;
        int opcaoExcecao;

        public BaixaProvisao(BigDecimal contaDebito, String tipFolha, BigDecimal codDep, int opcaoExcecao) {
            this.contaDebito = contaDebito;
            this.tipFolha = tipFolha;
            this.codDep = codDep;
            this.opcaoExcecao = opcaoExcecao;
        }

        /**
         * @return Verdadeiro para dar baixa e false caso contrário.
         */
        public boolean calculaBaixa(String tipFolha, BigDecimal codDepFunc, BigDecimal conta) {

            // With option 0 and a matching payroll type, or option 1 and a matching non-null
            // department, the write-off happens only when conta equals contaDebito. In every other
            // case it returns true, so with option 0, a rule of type "N" and an event from an "F"
            // payroll, the event counts whatever its account.
            if((opcaoExcecao == 0 && tipFolha.equals(this.tipFolha)) || (opcaoExcecao == 1 && this.codDep != null && codDepFunc.compareTo(this.codDep) == 0)){
                return conta.compareTo(this.contaDebito) == 0;
            }

            return true;
        }
    }

    /**
     * Returns true when TFPBAS has a row with STATUS = 1 for this employee at the month start of
     * TimeUtils.dataAdd(dtRef, -1, 2). Errors are printed and rethrown, and the statement and
     * result set are released in either case.
     */
    boolean folhaAnteriorFechada(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef) throws Exception{
        NativeSql sql = null;
        ResultSet res = null;
        boolean folhaFechadaRef = false;
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP AND " +
                    "CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND STATUS = 1");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(TimeUtils.dataAdd(dtRef, -1, 2)));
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
     * Returns true unless TFPBAS has a row for this employee dated before the month start of
     * dtRef.
     */
    boolean primeiraFolhaFunc(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef) throws Exception{
        NativeSql sql = null;
        ResultSet res = null;
        boolean primeiraFolha = true;
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND " +
                    "CODFUNC = :CODFUNC AND REFERENCIA < :REFERENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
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
     * Closes the JDBC session and the JapeSession, then releases and nulls each prepared
     * statement, so a second call skips the statements. provision(Payroll) needs those statements,
     * so the instance cannot provision after this call.
     */
    public void releaseResources () {
        JdbcWrapper.closeSession(jdbc);
        JapeSession.close(hnd);

        if (queContasCredContabil != null) {
            NativeSql.releaseResources(queContasCredContabil);
            queContasCredContabil = null;
        }
        if (queFormContaDebContabil != null) {
            NativeSql.releaseResources(queFormContaDebContabil);
            queFormContaDebContabil = null;
        }

        if (queProvisaoPassada != null) {
            NativeSql.releaseResources(queProvisaoPassada);
            queProvisaoPassada = null;
        }

        if (queNovaProvisao != null) {
            NativeSql.releaseResources(queNovaProvisao);
            queNovaProvisao = null;
        }

        if (queIniAqui != null) {
            NativeSql.releaseResources(queIniAqui);
            queIniAqui = null;
        }

        if (queFolhaReferencia != null) {
            NativeSql.releaseResources(queFolhaReferencia);
            queFolhaReferencia = null;
        }

        if (queFolhasNaRef != null) {
            NativeSql.releaseResources(queFolhasNaRef);
            queFolhasNaRef = null;
        }

        if (queVlrBaseBaixa != null) {
            NativeSql.releaseResources(queVlrBaseBaixa);
            queVlrBaseBaixa = null;
        }
    }

}
