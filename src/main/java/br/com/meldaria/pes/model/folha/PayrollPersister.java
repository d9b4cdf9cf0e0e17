/*
 * Writes calculated payrolls into the payroll tables, reads them back, deletes them with their
 * side records, and copies them into the official tables. The batch persist hands each payroll to
 * a static pool of five threads. Each task runs the single-payroll persist in its own autonomous
 * transaction, writing the base, events, health-plan values, logs, averages and provision, then
 * termination or vacation-schedule updates. Supplementary and intermittent payrolls use TFPBSU,
 * TFPFSU and TFPMOV instead. The flags teste and parametroTeste pick the official tables, the test
 * tables or both. Attached StatusObserver objects receive the progress updates.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.helpers.model.Ocorrencia;
import br.com.meldaria.pes.model.helpers.model.PeriodoAquisitivo;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaTeste;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.medias.LinhaTFPNEWMED;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.QuitacaoFeriasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang.time.DateUtils;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.EventosFolha;
import br.com.meldaria.pes.model.folha.domain.EventosFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.EventosFolhaTeste;
import br.com.meldaria.pes.model.folha.domain.FuncionarioConvocacao;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.jape.sql.MacroTranslator;
import java.util.Calendar;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import com.meldaria.util.BigDecimalUtil;
import java.math.RoundingMode;
import java.sql.SQLException;
import com.google.gson.JsonArray;
import java.util.LinkedHashSet;
import java.util.Set;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Collection;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import java.text.ParseException;
import br.com.meldaria.pes.model.folha.domain.LogFolha;
import br.com.meldaria.pes.model.helpers.FeriadosNCompFeriasHelper;

/**
 * Acts as the StatusSubject for progress reporting. Observers registered with attach receive
 * stage, quantity, text and timing calls from the notifyObservers methods. The batch persist and
 * copyToOfficialTables drive stage, quantity and text, while each single-payroll persist reports
 * its own elapsed time.
 */
public class PayrollPersister implements StatusSubject {

    /**
     * Gives pool threads readable names from a counter that starts at zero, so the workers appear
     * as PayrollPersisterThread-0, PayrollPersisterThread-1 and so on. The AtomicInteger keeps the
     * numbers distinct even if the pool asks for new threads from several threads at once.
     */
    private static class PayrollCalculatorThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNum = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "PayrollPersisterThread-" + threadNum.getAndIncrement());
        }
    }


    /**
     * Shared by every instance and every pool thread. It is touched only inside the static
     * synchronized formatDate and parseDate, which take the class lock, because SimpleDateFormat
     * keeps mutable state while formatting and parsing.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private static final ThreadFactory tFactory = new PayrollCalculatorThreadFactory();
    /**
     * Formats progress percentages with at least two integer digits and exactly two decimals. For
     * example, 3 of 8 gives 37.5, printed as 37.50, and 1 of 20 gives 5.0, printed as 05.00.
     */
    private static final DecimalFormat df = new DecimalFormat("00.00");
    private static final boolean trace = true;
    private static final boolean benchmarks = true;
    /**
     * One fixed pool of five threads for the whole class, built through ThreadPoolFactory and
     * named by tFactory. Every instance submits to it, so at most five payrolls are persisted at
     * the same time across all callers, until shutdownThreadPool stops it for good.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        @Override
        public ExecutorService create() {
            return Executors.newFixedThreadPool(5, tFactory);
        }

    });
    /**
     * Together with parametroTeste, makes persist and deletePayroll read and write the test tables
     * (TFPBASTESTE, TFPFOLTESTE) instead of the official ones. recover and getLogfolha choose test
     * entities or test log rows from this flag alone.
     */
    private boolean teste;
    /**
     * Loaded from the FPTABELASTESTE parameter by setParametroTeste. When it is false, persist and
     * deletePayroll write or clear both the official and the test tables instead of a single set.
     */
    private boolean parametroTeste;
    /**
     * Observers in registration order. The list is created with capacity 1 and grows as attach
     * adds more.
     */
    private ArrayList<StatusObserver> observers;
    /**
     * Read only by deletePayroll. For a termination payroll ('R') it makes the deletion also
     * remove the employee's pending notice rows through deletarAvisoPrevio.
     */
    private boolean deletaAvisoPrevio;

    /**
     * Static table of three-letter month abbreviations, JAN to 1 through DEZ to 12. Every
     * constructor puts the same twelve pairs again, and the concurrent map lets constructors on
     * different threads do so without corrupting it.
     */
    private static final ConcurrentHashMap<String, Integer> invertedMeses = new ConcurrentHashMap<>(12);

    /**
     * Builds a persister bound to the official or test tables. The defaults are assigned before
     * setParametroTeste, so the configured value it loads is not overwritten by them.
     */
    public PayrollPersister(boolean teste) {
        invertedMeses.put("JAN", 1);
        invertedMeses.put("FEV", 2);
        invertedMeses.put("MAR", 3);
        invertedMeses.put("ABR", 4);
        invertedMeses.put("MAI", 5);
        invertedMeses.put("JUN", 6);
        invertedMeses.put("JUL", 7);
        invertedMeses.put("AGO", 8);
        invertedMeses.put("SET", 9);
        invertedMeses.put("OUT", 10);
        invertedMeses.put("NOV", 11);
        invertedMeses.put("DEZ", 12);
        this.teste = false;
        parametroTeste = false;
        observers = new ArrayList<StatusObserver>(1);
        deletaAvisoPrevio = false;
        this.teste = teste;
        // Must stay last: the lines above reset parametroTeste to false, and this call replaces
        // that with the configured value.
        setParametroTeste();
    }

    /**
     * Default persister: official tables, notice rows kept when a termination is deleted, and
     * parametroTeste taken from configuration.
     */
    public PayrollPersister() {
        invertedMeses.put("JAN", 1);
        invertedMeses.put("FEV", 2);
        invertedMeses.put("MAR", 3);
        invertedMeses.put("ABR", 4);
        invertedMeses.put("MAI", 5);
        invertedMeses.put("JUN", 6);
        invertedMeses.put("JUL", 7);
        invertedMeses.put("AGO", 8);
        invertedMeses.put("SET", 9);
        invertedMeses.put("OUT", 10);
        invertedMeses.put("NOV", 11);
        invertedMeses.put("DEZ", 12);
        teste = false;
        parametroTeste = false;
        observers = new ArrayList<StatusObserver>(1);
        deletaAvisoPrevio = false;
        setParametroTeste();
    }
    /**
     * Same as the single-flag constructor, but also sets deletaAvisoPrevio, so that deleting a
     * termination payroll removes the employee's open notice rows.
     */
    public PayrollPersister(boolean teste, boolean deletaAvisoPrevio) {
        invertedMeses.put("JAN", 1);
        invertedMeses.put("FEV", 2);
        invertedMeses.put("MAR", 3);
        invertedMeses.put("ABR", 4);
        invertedMeses.put("MAI", 5);
        invertedMeses.put("JUN", 6);
        invertedMeses.put("JUL", 7);
        invertedMeses.put("AGO", 8);
        invertedMeses.put("SET", 9);
        invertedMeses.put("OUT", 10);
        invertedMeses.put("NOV", 11);
        invertedMeses.put("DEZ", 12);
        this.teste = false;
        parametroTeste = false;
        observers = new ArrayList<StatusObserver>(1);
        this.deletaAvisoPrevio = false;
        this.teste = teste;
        this.deletaAvisoPrevio = deletaAvisoPrevio;
        setParametroTeste();
    }

    /**
     * Persists a batch concurrently. Each payroll becomes one task on the shared pool calling the
     * single-payroll persist. The method then waits on the futures in submission order, reporting
     * progress after each one. An exception from a task comes out of fut.get as an
     * ExecutionException and ends the wait loop, while tasks already submitted keep running on the
     * pool.
     */
    public void persist(ArrayList<Payroll> folhas, final boolean overwrite, final boolean recalc) throws Exception {
        notifyObserversStage(3);
        notifyObserversQtd(folhas.size());
        trace("Iniciando persistencia de " + folhas.size() + " folhas");
        Iterator<Payroll> ite = folhas.iterator();
        long init_time = System.currentTimeMillis();
        int count = 0;

        ArrayList<Future<Object>> list = new ArrayList<Future<Object>>(folhas.size());

        // Holds the next RPA number for supplementary payrolls. It is fetched lazily on the first
        // supplementary payroll, so a batch without supplementary payrolls never queries TFPBSU
        // for it.
        BigDecimal numRPAFinal = null;
        while (ite.hasNext()) {
            try {
                try {
                    final Payroll p = ite.next();
                    // RPA numbers are assigned here on the calling thread, before any task runs,
                    // so concurrent tasks never pick the same number. If getNumRPA returns 41,
                    // three supplementary payrolls get 41, 42 and 43. Recalculations get no number
                    // here.
                    if (p.isSuplementar() && !recalc) {
                        if (numRPAFinal == null)
                            numRPAFinal = getNumRPA();
                        p.setNumRPA(numRPAFinal);
                        numRPAFinal = numRPAFinal.add(BigDecimal.ONE);
                    }
                    list.add(executor.submit(new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            return persist(p, overwrite, recalc);
                        }
                    }));
                } catch (Exception e) {
                    // A failure while fetching the RPA number or submitting the task is only
                    // printed, and that payroll is left out of the wait list. This includes a pool
                    // that rejects work after shutdownThreadPool.
                    e.printStackTrace();
                }
            } finally {

            }
        }
        for (Future<Object> fut : list) {
            // Blocks until this payroll's task finishes. Waiting in list order means a slow early
            // payroll holds back the progress text even when later payrolls are already done.
            fut.get();
            // Uses count before it is incremented, so the text lags one payroll behind. With four
            // payrolls the messages read 00.00%, 25.00%, 50.00% and 75.00%, and the final 100%
            // line comes from the trace after the loop.
            String status = df.format(((count * 100.0) / (float) folhas.size())) + "% " +
                    "(" + count + "/" + folhas.size() + ") de folhas persistidas com sucesso";
            notifyObserversTextStatus(status);
            trace(status);
            count++;
        }

        trace("100% de folhas persistidas");
        benchmark(folhas.size() + " folhas persistidas em: " + (System.currentTimeMillis() - init_time) + "ms");
    }

    /**
     * Tells whether the employee already has a paid-off acquisition period starting the day after
     * this payroll's period ends. A paid-off row here has no departure date, zero remaining
     * vacation days and ATUALFERGOZ 'S'. The method opens its own session and connection rather
     * than using the caller's wrapper.
     */
    private boolean existePeriodoPosteriorQuitado(final Payroll folha) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPFER ");
            sql.appendSql("WHERE ");
            sql.appendSql("DTSAIDA IS NULL ");
            sql.appendSql("AND nullValue(ATUALFERGOZ, 'N') = 'S' ");
            sql.appendSql("AND NUMDIASFER = 0 ");
            sql.appendSql("AND CODEMP = :CODEMP ");
            sql.appendSql("AND CODFUNC = :CODFUNC ");

            // Período aquisitivo que começa no dia seguinte ao fim do período atual
            sql.appendSql("AND DTINIAQUI = :DTINIAQUI ");

            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            // The next period must start exactly one day after the current end. A gap or overlap
            // of even one day makes the method return false.
            sql.setNamedParameter("DTINIAQUI", TimeUtils.dataAddDay(folha.getFimPerAquis(), 1));

            ResultSet rSet = sql.executeQuery();
            // se tiver período posterior quitado
            if (rSet.next()) {
                return true;
            }

            return false;
        } catch (Exception e) {

            throw e;
        } finally {
            // Released in reverse order of opening (statement, then JDBC session, then the Jape
            // session handle), on both the return path and the rethrow path.
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Loads the start and end dates of one TFPOCO occurrence of this employee by its number. It
     * returns null when the number does not belong to the employee. persist uses the dates to
     * compute the vacation enjoyment limit of a new period.
     */
    private Ocorrencia ocorrenciaQuitacao(BigDecimal nuOco, final Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Ocorrencia oco = new Ocorrencia();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DTINICOCOR,DTFINALOCOR FROM TFPOCO ");
            sql.appendSql("WHERE ");
            sql.appendSql("CODFUNC = :CODFUNC ");
            sql.appendSql("AND CODEMP = :CODEMP ");
            sql.appendSql("AND NUOCOR = :NUOCOR ");
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());

            sql.setNamedParameter("NUOCOR", nuOco);

            ResultSet rSet = sql.executeQuery();
            if (rSet.next()) {
                oco.setDTINICOCOR(rSet.getTimestamp("DTINICOCOR"));
                oco.setDTFINALOCOR(rSet.getTimestamp("DTFINALOCOR"));
                return oco;
            }

            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Finds the earliest paid-off acquisition period that starts after this payroll's period ends,
     * together with the occurrence that paid it off. Grouping by NUOCORORIGQUITACAO gives one row
     * per origin occurrence. Only the first row returned is read, and the query sets no order
     * among them. The method returns null when no such period exists.
     */
    private PeriodoAquisitivo ocorrenciaPeriodoPosteriorQuitado(final Payroll folha) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            PeriodoAquisitivo periodo = new PeriodoAquisitivo();

            sql = new NativeSql(jdbc);

            // Primeiro período aquisitivo quitado após o atual, com a ocorrência de origem da quitação
            sql.appendSql("SELECT MIN(DTINIAQUI) AS DTINIAQUI , NUOCORORIGQUITACAO ");
            sql.appendSql("FROM TFPFER ");
            sql.appendSql("WHERE ");
            sql.appendSql("CODEMP = :CODEMP ");
            sql.appendSql("AND CODFUNC = :CODFUNC ");
            sql.appendSql("AND DTSAIDA IS NULL ");
            sql.appendSql("AND NUMDIASFER = 0 ");//se o numDiasFer = 0 e o dtsaida IS NULL significa que ele está quitado
            // Strictly after the current end, so a period starting on the end date itself is not
            // counted.
            sql.appendSql("AND DTINIAQUI > :DTFINAQUI ");
            sql.appendSql("AND nullvalue(ATUALFERGOZ, 'N') = 'S' ");

            sql.appendSql("GROUP BY NUOCORORIGQUITACAO ");

            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            sql.setNamedParameter("DTFINAQUI", folha.getFimPerAquis());

            ResultSet rSet = sql.executeQuery();
            // se tiver período posterior quitado
            if (rSet.next()) {
                periodo.setNUOCORORIGQUITACAO(rSet.getBigDecimal("NUOCORORIGQUITACAO"));
                periodo.setDTINIAQUI(rSet.getTimestamp("DTINIAQUI"));
                return periodo;
            }
            return null;
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


    /**
     * Returns the end date of the employee's latest paid-off acquisition period, or null when none
     * exists. persist adds one day to it to place a new period after every paid-off one.
     */
    private Timestamp getDataBaseProximoPeriodoAqui(final Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Timestamp dataBase = null;

            sql = new NativeSql(jdbc);

            // Fim do último período aquisitivo quitado (maior DTFINAQUI)
            sql.appendSql("SELECT FER.DTFINAQUI FROM TFPFER FER ");
            sql.appendSql("WHERE ");
            sql.appendSql("FER.DTSAIDA IS NULL ");
            sql.appendSql("AND nullValue(FER.ATUALFERGOZ, 'N') = 'S' ");
            sql.appendSql("AND FER.NUMDIASFER = 0 ");
            sql.appendSql("AND FER.CODEMP = :CODEMP ");
            sql.appendSql("AND FER.CODFUNC = :CODFUNC ");
            // The correlated subquery picks the highest DTFINAQUI among paid-off rows of the same
            // employee, so the outer query returns only rows on that latest end date.
            sql.appendSql("AND FER.DTFINAQUI = (SELECT MAX(F2.DTFINAQUI) ");
            sql.appendSql("FROM TFPFER F2 ");
            sql.appendSql("WHERE ");
            sql.appendSql("F2.CODEMP = FER.CODEMP ");
            sql.appendSql("AND F2.CODFUNC = FER.CODFUNC ");
            sql.appendSql("AND F2.DTSAIDA IS NULL ");
            sql.appendSql("AND F2.NUMDIASFER = 0 ");
            sql.appendSql("AND nullValue(F2.ATUALFERGOZ, 'N') = 'S') ");

            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());

            ResultSet rSet = sql.executeQuery();
            if (rSet.next()) {
                dataBase = rSet.getTimestamp("DTFINAQUI");
            }
            return dataBase;
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Persists one payroll inside JapeSession.execWithAutonomousTX. It returns true when every
     * step ran. It returns null when it stops early: a test base marked NAORECALCULA, warnings of
     * type 0 or 1 logged, or the vacation row not found. Any failure is rethrown after printing.
     * The steps run in this order: vacation-type adjustment, health-plan values, base and events,
     * logs, averages, provision, then termination or vacation scheduling, and finally payroll
     * variables.
     */
    public Object persist(final Payroll folha, final boolean overwrite, final boolean recalc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        Object result = null;
        try {
            hnd = JapeSession.open();
            result = JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
                public Object run() throws Exception {
                    JdbcWrapper jdbc = null;
                    NativeSql queMedia = null;
                    NativeSql removeMedias = null;
                    NativeSql insertMedia = null;
                    NativeSql updateMedia = null;

                    NativeSql infoFuncSql = null;
                    ResultSet rsInfoFuncSql = null;
                    NativeSql ObsSql = null;
                    ResultSet rsObsSql = null;
                    // Intermittent payrolls are recognized by a non-empty codConvocacao parameter.
                    // They are forced onto the supplementary path even when the payroll itself is
                    // not marked supplementary. Type 'T' marks the autonomous case, which the
                    // supplementary writers store as type 'N'.
                    boolean ehSuplementar = folha.isSuplementar();
                    final boolean ehAutonomo = "T".equals(folha.getTipFolha());
                    JsonObject folhaParams = folha.getParams();
                    final boolean ehIntermitente = (JsonUtils.getString(folhaParams, "codConvocacao") != null && !"".equals(JsonUtils.getString(folhaParams, "codConvocacao")));

                    if (ehSuplementar == false && ehIntermitente == true) {
                        ehSuplementar = true;
                    }

                    // Codes of typed events deleted during the write loops. They are removed from
                    // the payroll only after each loop, so the event list is not changed while it
                    // is being iterated.
                    ArrayList<BigDecimal> removeList = new ArrayList<BigDecimal>();

                    try {

                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        long init_time = System.currentTimeMillis();
                        Timestamp referencia = folha.getDatRefTimestamp();

                        // Successive collective vacation payrolls in one reference month take the
                        // types F, 1 and 2 in turn. If an 'F' exists, this one becomes '1'. If a
                        // '1' exists, it becomes '2'. If a '2' exists, a fourth one is refused
                        // with PES_E01493. Recalculations and altered payrolls keep their type.
                        if (!recalc && !folha.isAlterado()) {
                            if (JsonUtils.getBoolean(folha.getParams(), "feriasCol")) {
                                // The type lists are passed as quoted SQL literals, quotes
                                // included.
                                if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'2'", true)) {
                                    Exception ex = new Exception("Foi atingido o máximo de calculo de férias para o funcionário, verifique as folhas calculadas e registro do funcionário.");
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01493", ex);
                                }
                                if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'1'", true)) {
                                    folha.setTipFolha("2");
                                } else if (FolhaUtils.isFolhaCalculada(folha.getCodEmp(), folha.getCodFunc(), referencia, teste, "'F'", true)) {
                                    folha.setTipFolha("1");
                                }
                            }
                        }

                        // Health-plan values are cleared and rebuilt from the current events
                        // before anything else, so they follow the latest calculation even when
                        // persistence stops early further down.
                        deletaValoresPlanoSaude(folha);
                        salvaValoresPlanoSaude(folha);

                        // Prepared once and reused for every lookup in this call. cleanParameters
                        // before each use keeps the previous row's values from leaking into the
                        // next query.
                        infoFuncSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        infoFuncSql.setReuseStatements(true);
                        infoFuncSql.appendSql(""
                                + "SELECT INDMV, CODSIND "
                                + "FROM TFPFUN "
                                + "WHERE CODFUNC = :CODFUNC "
                                + "AND CODEMP = :CODEMP ");

                        // Reads the observation typed on the matching TFPMOV movement so it can be
                        // copied into the event row. When several movements of the same event
                        // exist, only the first row's OBS is used.
                        ObsSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        ObsSql.setReuseStatements(true);
                        ObsSql.appendSql(""
                                + "SELECT * FROM TFPMOV "
                                + "WHERE CODFUNC = :CODFUNC "
                                + "AND CODEMP = :CODEMP "
                                + "AND CODEVENTO = :CODEVENTO "
                                + "AND REFERENCIA = :REFERENCIA");

                        // Decides, per average line, whether TFPNEWMED already has a row, so the
                        // loop below can choose between insertMedia and updateMedia.
                        queMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        queMedia.setReuseStatements(true);
                        queMedia.appendSql(""
                                + "SELECT * FROM TFPNEWMED "
                                + "WHERE CODEMP = :CODEMP "
                                + "AND CODFUNC = :CODFUNC "
                                + "AND CODEVENTO = :CODEVENTO "
                                + "AND SEQUENCIA = :SEQUENCIA "
                                + "AND ORIGEM = :ORIGEM "
                                + "AND TIPOMEDIA = :TIPOMEDIA "
                                + "AND MELHOR = :MELHOR ");

                        // Only the month of REFERENCIA is compared, so the REFERENCIA parameter
                        // must be the first day of a month. Oracle uses TRUNC; other databases use
                        // the SNK_TRUNC_DATE function in the MELDARIA schema.
                        if (dwfEntityFacade.getJdbcWrapper().isOracle()) {
                            queMedia.appendSql(""
                                    + "AND TRUNC(REFERENCIA, 'MM') = :REFERENCIA");
                        } else {
                            queMedia.appendSql(""
                                    + "AND MELDARIA.SNK_TRUNC_DATE(REFERENCIA, 'MM') = :REFERENCIA");
                        }
                        // Puts the most recent reference first and DOISPERIODOS in ascending
                        // order, although the caller only checks whether any row comes back.
                        queMedia.appendSql(" ORDER BY REFERENCIA DESC, DOISPERIODOS ASC");

                        // Parameters are filled by LinhaTFPNEWMED.setNamedParameters. The column
                        // list here and the names that method binds must stay in step, or the
                        // insert fails on a missing parameter.
                        insertMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        insertMedia.appendSql("INSERT INTO TFPNEWMED (CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA, ORIGEM, TIPOMEDIA, SALBASEMEDIA, ");
                        insertMedia.appendSql(" VLR01, VLR02, VLR03, VLR04, VLR05, VLR06, VLR07, VLR08, VLR09, VLR10, VLR11, VLR12, MESANO01, MESANO02, ");
                        insertMedia.appendSql(" MESANO03, MESANO04, MESANO05, MESANO06, MESANO07, MESANO08, MESANO09, MESANO10, MESANO11, MESANO12, ");
                        insertMedia.appendSql(" IND01, IND02, IND03, IND04, IND05, IND06, IND07, IND08, IND09, IND10, IND11, IND12, TOTAL, MEDIA, CODUSU, ");
                        insertMedia.appendSql(" DTALTER, MELHOR, REFLEXIVOS, DOISPERIODOS, DTINIAQUISITIVO, DTFIMAQUISITIVO, TRESPERIODOS, MESPARTICIPA, INPC, IGPM, EHMEDIAESPECIAL,MESFERIAS");
                        insertMedia.appendSql(" ) VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :CODEVENTO, :SEQUENCIA, :ORIGEM, ");
                        insertMedia.appendSql(":TIPOMEDIA, :SALBASEMEDIA, :VLR01, :VLR02, :VLR03, :VLR04, :VLR05, :VLR06, :VLR07, :VLR08, :VLR09, ");
                        insertMedia.appendSql(":VLR10, :VLR11, :VLR12, :MESANO01, :MESANO02, :MESANO03, :MESANO04, :MESANO05, :MESANO06, :MESANO07 ");
                        insertMedia.appendSql(", :MESANO08, :MESANO09, :MESANO10, :MESANO11, :MESANO12, :IND01, :IND02, :IND03, :IND04, :IND05, :IND06 ");
                        insertMedia.appendSql(", :IND07, :IND08, :IND09, :IND10, :IND11, :IND12, :TOTAL, :MEDIA, :CODUSU, :DTALTER, :MELHOR, :REFLEXIVOS, :DOISPERIODOS, :DTINIAQUISITIVO, :DTFIMAQUISITIVO, :TRESPERIODOS, :MESPARTICIPA, :INPC, :IGPM, :EHMEDIAESPECIAL,:MESFERIAS)");
                        insertMedia.setReuseStatements(true);

                        // Rows are matched by CODEMP, CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA,
                        // ORIGEM, TIPOMEDIA and MELHOR. Every other column of the average is
                        // overwritten from the line.
                        updateMedia = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                        updateMedia.appendSql("UPDATE TFPNEWMED SET SALBASEMEDIA = :SALBASEMEDIA, VLR01 = :VLR01, VLR02 =:VLR02, VLR03 = :VLR03, ");
                        updateMedia.appendSql("VLR04 = :VLR04, VLR05 = :VLR05, VLR06 = :VLR06, VLR07 = :VLR07, VLR08 = :VLR08, VLR09 = :VLR09, ");
                        updateMedia.appendSql("VLR10 = :VLR10, VLR11 = :VLR11, VLR12 = :VLR12, MESANO01 = :MESANO01, MESANO02 = :MESANO02, ");
                        updateMedia.appendSql("MESANO03 = :MESANO03, MESANO04 = :MESANO04, MESANO05 = :MESANO05, MESANO06 = :MESANO06, MESANO07 = :MESANO07, ");
                        updateMedia.appendSql("MESANO08 = :MESANO08, MESANO09 = :MESANO09, MESANO10 = :MESANO10, MESANO11 = :MESANO11, MESANO12 = :MESANO12, ");
                        updateMedia.appendSql("IND01 = :IND01, IND02 = :IND02, IND03 = :IND03, IND04 = :IND04, IND05 = :IND05, IND06 = :IND06, IND07 = :IND07, ");
                        updateMedia.appendSql("IND08 = :IND08, IND09 = :IND09, IND10 = :IND10, IND11 = :IND11, IND12 = :IND12, TOTAL = :TOTAL, ");
                        updateMedia.appendSql("MEDIA = :MEDIA, CODUSU = :CODUSU, DTALTER = :DTALTER, DOISPERIODOS = :DOISPERIODOS, REFLEXIVOS = :REFLEXIVOS, ");
                        updateMedia.appendSql(" DTINIAQUISITIVO = :DTINIAQUISITIVO, DTFIMAQUISITIVO = :DTFIMAQUISITIVO, TRESPERIODOS = :TRESPERIODOS, MESPARTICIPA = :MESPARTICIPA, INPC = :INPC, IGPM = :IGPM, EHMEDIAESPECIAL = :EHMEDIAESPECIAL ,MESFERIAS = :MESFERIAS");
                        updateMedia.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ");
                        updateMedia.appendSql(" REFERENCIA = :REFERENCIA AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND ORIGEM = :ORIGEM AND ");
                        updateMedia.appendSql(" TIPOMEDIA = :TIPOMEDIA AND MELHOR = :MELHOR");

                        // Only one of the two is read below, so the other stays null for the rest
                        // of the method.
                        BaseFolhaTeste basTeste = null;
                        BaseFolhaDomain bas = null;

                        // The test base is read only when both the configuration flag and the
                        // instance flag are on. In every other case the official base is read.
                        if (parametroTeste) {
                            if (teste) {
                                basTeste = BaseFolhaTeste.findByPK(jdbc, folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());
                            } else {
                                bas = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
                            }
                        } else {
                            bas = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
                        }
                        ;
                        // A test base marked NAORECALCULA 'S' freezes the payroll. persist returns
                        // null here, after only the vacation-type adjustment and the health-plan
                        // values have been written.
                        if ((basTeste != null) && ("S".equals(basTeste.getNAORECALCULA()))) {
                            return null;
                        }
                        // Old warnings for this payroll are removed before createLogFolha writes
                        // new ones, so LOGFOLHA reflects only this run.
                        deletarTabelaCalculo(folha, "LOGFOLHA");

                        //Tratamento de persistencia somente de logs
                        if (!folha.isClean()) {

                            // Regular payrolls write TFPBAS and TFPFOL or their test twins.
                            // Supplementary and intermittent payrolls go to the else branch and
                            // write TFPBSU and TFPFSU instead.
                            if (!ehSuplementar) {
                                BigDecimal indMv = null;
                                BigDecimal codSind = null;

                                // && binds tighter than ||, so this reads as follows. In test
                                // mode, the test base has STATUS 1. Otherwise, the official base
                                // has STATUS 1. In either case writing is refused with PES_E00182.
                                if ((parametroTeste == true && teste == true) && (basTeste != null && basTeste.getSTATUS() != null && BigDecimal.ONE.compareTo(basTeste.getSTATUS()) == 0) || ((parametroTeste == false || teste == false) && bas != null && bas.getSTATUS() != null && BigDecimal.ONE.compareTo(bas.getSTATUS()) == 0)) {
                                    trace("Não é possível persistir folha fechada!");
                                    Exception e = new IllegalStateException("Não é possível persistir folha fechada!");
                                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00182", e);
                                }

                                // INDMV and CODSIND stay null when the employee row is missing.
                                // They are copied into the base rows written below.
                                infoFuncSql.cleanParameters();
                                infoFuncSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                infoFuncSql.setNamedParameter("CODFUNC", folha.getCodFunc());

                                rsInfoFuncSql = infoFuncSql.executeQuery();
                                if (rsInfoFuncSql.next()) {
                                    indMv = rsInfoFuncSql.getBigDecimal("INDMV");
                                    codSind = rsInfoFuncSql.getBigDecimal("CODSIND");
                                }

                                // With overwrite off, a payroll without events leaves the stored
                                // base and events untouched. The second operand amounts to testing
                                // only the event list.
                                if (overwrite || (!overwrite && !folha.getEventos().isEmpty())) {

                                    // The base row is saved first and then all of its event rows
                                    // for this key are deleted. The loop below therefore rebuilds
                                    // the events from scratch, and events dropped by the
                                    // calculation disappear from the table.
                                    if (parametroTeste) {
                                        if (teste) {
                                            insertOrUpdateBaseTeste(jdbc, folha, indMv, codSind);
                                            deletarTabelaCalculo(folha, "TFPFOLTESTE");

                                        } else {
                                            insertOrUpdateBase(jdbc, folha, indMv, codSind);
                                            deletarTabelaCalculo(folha, "TFPFOL");
                                        }
                                    } else {
                                        // Without the test parameter, both table sets are kept in
                                        // step: the same base and the same events go to the
                                        // official and the test tables.
                                        insertOrUpdateBase(jdbc, folha, indMv, codSind);
                                        insertOrUpdateBaseTeste(jdbc, folha, indMv, codSind);
                                        deletarTabelaCalculo(folha, "TFPFOL");
                                        deletarTabelaCalculo(folha, "TFPFOLTESTE");

                                    }

                                    // For each event the TFPMOV observation is fetched and the row
                                    // is written to the same table set as the base.
                                    for (PayrollItem evt : folha.getEventos()) {
                                        // An event is written when deletion is skipped, when it
                                        // was not typed by a user (DIGITADO other than 'S'), or
                                        // when its value or index is non-zero. A typed event whose
                                        // value and index are both zero or null is deleted
                                        // instead. Value 0 with index null deletes it, while value
                                        // 0 with index 2 writes it.
                                        if (folha.isSkipDelete() || !"S".equals(evt.getDigitadoEve()) || ((evt.getValEve() != null && evt.getValEve().compareTo(BigDecimal.ZERO) != 0) || (evt.getIndEve() != null && evt.getIndEve().compareTo(BigDecimal.ZERO) != 0))) {

                                            String obs = null;
                                            ObsSql.cleanParameters();
                                            ObsSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                            ObsSql.setNamedParameter("CODFUNC", folha.getCodFunc());
                                            ObsSql.setNamedParameter("CODEVENTO", evt.getCodEve());
                                            ObsSql.setNamedParameter("REFERENCIA", referencia);
                                            rsObsSql = ObsSql.executeQuery();
                                            if (rsObsSql.next()) {
                                                obs = rsObsSql.getString("OBS");
                                            }

                                            if (parametroTeste) {
                                                if (teste) {
                                                    insertOrUpdateEventosFolhaTeste(jdbc, folha, evt, obs);
                                                } else {
                                                    insertOrUpdateEventosFolha(jdbc, folha, evt, obs);
                                                }

                                            } else {
                                                insertOrUpdateEventosFolha(jdbc, folha, evt, obs);
                                                insertOrUpdateEventosFolhaTeste(jdbc, folha, evt, obs);

                                            }

                                        } else {
                                            // deleteEventoFolha opens its own session and prints
                                            // its failures rather than raising them, so a failed
                                            // delete does not stop the loop.
                                            deleteEventoFolha(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evt.getCodEve(), evt.getSeqEve(), folha.getTipFolha(), folha.isSuplementar());
                                            removeList.add(evt.getCodEve());
                                        }
                                    }

                                    // Removing after the loop avoids changing folha.getEventos()
                                    // while the for-each iterator walks it.
                                    folha.removeEventos(removeList);
                                }
                            } else {

                                // The supplementary base must be saved first. It assigns SEQFOLHA,
                                // and the RPA number, on the payroll, and
                                // insertOrUpdateEventosFolhaSuplementar keys every event row by
                                // that SEQFOLHA.
                                insertOrUpdateBaseSuplementar(jdbc, folha, folhaParams, ehIntermitente, ehAutonomo, recalc);

                                // Same keep-or-delete rule as the regular loop. Kept events go to
                                // TFPFSU under the payroll's SEQFOLHA.
                                for (PayrollItem evt : folha.getEventos()) {
                                    if (folha.isSkipDelete() || !"S".equals(evt.getDigitadoEve()) || ((evt.getValEve() != null && evt.getValEve().compareTo(BigDecimal.ZERO) != 0) || (evt.getIndEve() != null && evt.getIndEve().compareTo(BigDecimal.ZERO) != 0))) {

                                        String obs = null;
                                        ObsSql.cleanParameters();
                                        ObsSql.setNamedParameter("CODEMP", folha.getCodEmp());
                                        ObsSql.setNamedParameter("CODFUNC", folha.getCodFunc());
                                        ObsSql.setNamedParameter("CODEVENTO", evt.getCodEve());
                                        ObsSql.setNamedParameter("REFERENCIA", referencia);
                                        rsObsSql = ObsSql.executeQuery();
                                        if (rsObsSql.next()) {
                                            obs = rsObsSql.getString("OBS");
                                        }
                                        insertOrUpdateEventosFolhaSuplementar(jdbc, folha, evt, obs, ehIntermitente, ehAutonomo);
                                    } else {
                                        deleteEventoFolha(folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evt.getCodEve(), evt.getSeqEve(), folha.getTipFolha(), folha.isSuplementar());
                                        removeList.add(evt.getCodEve());
                                    }
                                }

                                // Deleted typed events leave the payroll only after the loop, for
                                // the same reason as in the regular branch.
                                folha.removeEventos(removeList);

                                if (ehSuplementar || ehIntermitente) {
                                    BigDecimal codEmp = folha.getCodEmp();
                                    BigDecimal codFunc = folha.getCodFunc();

                                    // Rebuilds TFPMOV for the supplementary payroll after its
                                    // events are stored, since fechamentoSuplementar copies the
                                    // TFPFSU events into movements.
                                    fechamentoSuplementar(jdbc, folha);

                                    if (ehIntermitente) {
                                        BigDecimal codConv = JsonUtils.getBigDecimal(folhaParams, "codConvocacao");

                                        // Marks the convocation as calculated. deletePayroll sets
                                        // it back to 'N' when the supplementary payroll is
                                        // removed.
                                        updateConvocacao(jdbc, codEmp, codFunc, codConv);
                                    }
                                }
                            }
                        } else {
                            // A clean regular payroll is removed from storage. Its averages,
                            // events and base rows for this reference and type are deleted, using
                            // the same official/test combination as writing. Supplementary clean
                            // payrolls are not cleared here.
                            if (!ehSuplementar) {
                                if (removeMedias == null) {
                                    removeMedias = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                    removeMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
                                }

                                removeMedias.setNamedParameter("CODEMP", folha.getCodEmp());
                                removeMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
                                removeMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
                                removeMedias.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                removeMedias.executeUpdate();


                                if (parametroTeste) {
                                    if (teste) {
                                        deletarTabelaCalculo(folha, "TFPFOLTESTE");
                                    } else {
                                        deletarTabelaCalculo(folha, "TFPFOL");
                                    }
                                } else {
                                    deletarTabelaCalculo(folha, "TFPFOL");
                                    deletarTabelaCalculo(folha, "TFPFOLTESTE");
                                }


                                if (parametroTeste) {
                                    if (teste) {
                                        deletarTabelaCalculo(folha, "TFPBASTESTE");
                                    } else {
                                        deletarTabelaCalculo(folha, "TFPBAS");

                                    }
                                } else {
                                    deletarTabelaCalculo(folha, "TFPBAS");
                                    deletarTabelaCalculo(folha, "TFPBASTESTE");

                                }
                            }
                        }

                        // Every error of the payroll is stored in LOGFOLHA. Types 0 and 1 set
                        // hasAdvertencia, and persist then returns null right after logging. That
                        // skips averages, provision, vacation or termination updates and payroll
                        // variables.
                        try {
                            boolean hasAdvertencia = false;
                            for (FolhaExceptionData fed : folha.getErros()) {
                                createLogFolha(dwfEntityFacade.getJdbcWrapper(), fed, folha);
                                if (fed.getErrorType() == 0 || fed.getErrorType() == 1) {
                                    hasAdvertencia = true;
                                }
                            }
                            if (hasAdvertencia) {
                                return null;
                            }
                        } catch (Exception e) {
                            // A log failure aborts regular payrolls with PES_E00183. Supplementary
                            // payrolls swallow it and carry on to the remaining steps.
                            if (!ehSuplementar) {
                                e.printStackTrace();
                                trace("Falha ao persistir Advertências e Avisos da folha: " + e.getMessage());
                                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00183", new Exception("Falha ao persistir Advertências e Avisos da folha: " + e.getMessage()));
                            }
                        }

                        // Averages are replaced as a block. All TFPNEWMED rows of this reference
                        // and origin are deleted first. Each line is then inserted, or updated
                        // when the lookup still finds a row, for instance for a line that carries
                        // another month or origin.
                        if (!ehSuplementar) {
                            if (!folha.getMedias().isEmpty()) {
                                if (removeMedias == null) {
                                    removeMedias = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                    removeMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
                                }

                                removeMedias.setNamedParameter("CODEMP", folha.getCodEmp());
                                removeMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
                                removeMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
                                removeMedias.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                removeMedias.executeUpdate();

                                LinhaTFPNEWMED linha;
                                ResultSet rs = null;
                                // Only a console notice. The averages are written whether or not
                                // the salary base is null.
                                if (folha.getSalBaseFun() == null) {
                                    System.out.println("SALBASE NULO");
                                }
                                try {
                                    for (int evt = 0; evt < folha.getMedias().size(); evt++) {
                                        linha = folha.getMedias().get(evt);
                                        queMedia.setNamedParameter("CODEMP", folha.getCodEmp());
                                        queMedia.setNamedParameter("CODFUNC", folha.getCodFunc());
                                        queMedia.setNamedParameter("ORIGEM", linha.getOrigem());
                                        queMedia.setNamedParameter("CODEVENTO", linha.getCodEvento());
                                        queMedia.setNamedParameter("SEQUENCIA", linha.getSequencia());
                                        queMedia.setNamedParameter("REFERENCIA", linha.getReferencia());
                                        queMedia.setNamedParameter("MELHOR", linha.getMelhor());

                                        rs = null;
                                        queMedia.setNamedParameter("TIPOMEDIA", linha.getTipoMedia());
                                        rs = queMedia.executeQuery();
                                        // No row for the line's key and month inserts a new
                                        // average. An existing row is overwritten with the line's
                                        // values.
                                        if (!rs.next()) {
                                            linha.setNamedParameters(insertMedia, folha.getCodUsu());
                                            insertMedia.executeUpdate();

                                        } else {
                                            linha.setNamedParameters(updateMedia, folha.getCodUsu());
                                            updateMedia.executeUpdate();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                            }
                        }

                        // Provision rows are written only for regular payrolls of types 'N' and
                        // 'R'. Existing TFPSAL rows are updated because toBeUpdated is true.
                        if (!ehSuplementar && (folha.getTipFolha().equals("N") || folha.getTipFolha().equals("R"))) {
                            persistirProvisao(folha, dwfEntityFacade.getJdbcWrapper(), true);

                        }

                        // Vacation types F, 1 and 2 reach the vacation scheduling branch only when
                        // this is not a recalculation. A recalculated vacation payroll enters this
                        // branch instead, where only a termination ('R') does any work.
                        if (!(folha.getTipFolha().equals("F") || folha.getTipFolha().equals("1") || folha.getTipFolha().equals("2")) || recalc) {
                            if (folha.getTipFolha().equals("R")) {

                                PersistentLocalEntity pleFun;
                                DynamicVO fun;
                                try {
                                    // The employee is changed through the entity facade rather
                                    // than SQL. setValueObject further down writes the changes
                                    // through the Funcionario entity.
                                    pleFun = dwfEntityFacade.findEntityByPrimaryKey("Funcionario", new Object[]{folha.getCodEmp(), folha.getCodFunc()});
                                    fun = (DynamicVO) pleFun.getValueObject();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    trace("Falha ao recuperar linha da TFPFUN para Atualização");
                                    throw ex;
                                }

                                // All termination data comes from the payroll parameters: SITUACAO
                                // '0', dismissal and notice dates, termination type and cause, and
                                // the process number.
                                JsonObject fParams = folha.getParams();
                                fun.setProperty("SITUACAO", "0");
                                fun.setProperty("DTDEM", JsonUtils.getTimestamp(fParams, "dataDemis"));
                                fun.setProperty("NUMPROCTSVE", JsonUtils.getString(fParams, "numProcTSVE"));
                                fun.setProperty("CODTPR", JsonUtils.getBigDecimal(fParams, "tipoResc"));
                                fun.setProperty("DTAVISOPREVIO", JsonUtils.getTimestamp(fParams, "dataAvisoPrev"));
                                fun.setProperty("CAUSAAFAST", JsonUtils.getBigDecimal(fParams, "cauafa"));

                                NativeSql sql27 = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                                // The termination type's RAIS, FGTS and withdrawal codes are
                                // copied onto the employee. When the type is missing from TFPTPR,
                                // those three fields keep their previous values.
                                sql27.appendSql("SELECT CODAFASTRAIS AS RAIS, CODAFASTFGTS AS FGTS, CODSAQUEFGTS AS SAQUE FROM TFPTPR WHERE CODTPR = :CODIGO");
                                sql27.setNamedParameter("CODIGO", JsonUtils.getBigDecimal(fParams, "tipoResc"));
                                ResultSet rSet = sql27.executeQuery();
                                if (rSet.next()) {
                                    fun.setProperty("AFASTFGTS", rSet.getString("FGTS"));
                                    fun.setProperty("AFASTRAIS", rSet.getBigDecimal("RAIS"));
                                    fun.setProperty("CODSAQ", rSet.getBigDecimal("SAQUE"));
                                }

                                // Writes the changed employee fields back through the entity
                                // before TFPTOM is updated.
                                pleFun.setValueObject((EntityVO) fun);

                                NativeSql sqlUpdateDataFim = null;
                                sqlUpdateDataFim = new NativeSql(jdbc);

                                // Closes every TFPTOM row still open or ending after the
                                // dismissal. With dismissal day D, a row with DTFIM null or later
                                // than D gets D, and a row already ending on or before D is left
                                // alone.
                                sqlUpdateDataFim.appendSql("UPDATE TFPTOM SET DTFIM = :DTDEM");
                                sqlUpdateDataFim.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND (DTFIM IS NULL OR DTFIM > :DTDEM)");
                                sqlUpdateDataFim.setNamedParameter("DTDEM", JsonUtils.getTimestamp(fParams, "dataDemis"));
                                sqlUpdateDataFim.setNamedParameter("CODFUNC", folha.getCodFunc());
                                sqlUpdateDataFim.setNamedParameter("CODEMP", folha.getCodEmp());

                                // Runs on the transaction's wrapper jdbc, unlike the helpers that
                                // open their own connections.
                                sqlUpdateDataFim.executeUpdate();

                                if (sql27 != null) {
                                    NativeSql.releaseResources(sql27);
                                    sql27 = null;
                                }
                                if (sqlUpdateDataFim != null) {
                                    NativeSql.releaseResources(sqlUpdateDataFim);
                                    sqlUpdateDataFim = null;
                                }
                                if (rSet != null) {
                                    rSet.close();
                                    rSet = null;
                                }
                            }
                        } else {
                            // Vacation scheduling. It updates the TFPFER row of the current
                            // acquisition period and sequence, creates or reuses the TFPOCO
                            // absence occurrence, and may plan a follow-up TFPFER row (ferVO) for
                            // leftover days or for the next period.
                            PersistentLocalEntity plefer;
                            DynamicVO fer;

                            BigDecimal codHistOcor = null;
                            // Employee settings read here (MANTEMPERAQUIS, QUITAFERMENORQ10,
                            // MINDIASFER, DIASFERIAS, DTADM) drive the collective branch below.
                            JsonObject dadosFunc = FolhaUtils.getDadosFunc(folha.getCodEmp(), folha.getCodFunc());

                            NativeSql sql27 = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                            // The smallest history code flagged as vacation absence is used for
                            // the occurrence. It is null when no history has AFASTAMENTO 'F'.
                            sql27.appendSql("SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE AFASTAMENTO = 'F'");
                            ResultSet rSet = sql27.executeQuery();
                            if (rSet.next()) {
                                codHistOcor = rSet.getBigDecimal("CODHISTOCOR");
                            }

                            // The same statement object is reused for the admission-date query
                            // after its text is cleared.
                            sql27.resetSqlBuf();
                            sql27.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                            sql27.setNamedParameter("CODEMP", folha.getCodEmp());
                            sql27.setNamedParameter("CODFUNC", folha.getCodFunc());
                            ResultSet rSetQuery = sql27.executeQuery();

                            Timestamp dtAdm = null;
                            if (rSetQuery.next()) {
                                dtAdm = rSetQuery.getTimestamp("DTADM");
                            }

                            if (sql27 != null) {
                                NativeSql.releaseResources(sql27);
                                sql27 = null;
                            }
                            if (rSet != null) {
                                rSet.close();
                                rSet = null;
                            }
                            if (rSetQuery != null) {
                                rSetQuery.close();
                                rSetQuery = null;
                            }

                            // Missing period bounds are filled from the latest unpaid period
                            // starting on or before the reference. The MAX query always returns
                            // one row, so periodo is not null, but either of its dates may be.
                            if ((folha.getIniPerAquis() == null) || (folha.getFimPerAquis() == null)) {
                                PeriodoAquisitivo periodo = getIniFimPerAquisFunc(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.buildTimestamp(folha.getDatRef()));

                                if (folha.getIniPerAquis() == null) {
                                    folha.setIniPerAquis(periodo.getDTINIAQUI());
                                }

                                if (folha.getFimPerAquis() == null) {
                                    folha.setFimPerAquis(periodo.getDTFINAQUI());
                                }
                            }


                            // False when the acquisition period starts on the admission date, that
                            // is, in the employee's first period, and true for any later period.
                            // It stays false when the period start is unknown.
                            boolean umAnoServico = false;
                            if (folha.getIniPerAquis() != null) {
                                umAnoServico = (dtAdm.compareTo(folha.getIniPerAquis()) != 0);
                            }

                            // Departure date precedence: the latest stored DTPREVISTA wins for
                            // dtSaida, then the form's iniFerias, then perPrevIni. The payroll
                            // itself takes the form date when given. Stored D1 with form D2 gives
                            // D2. Stored null, form null and perPrevIni D3 gives D3.
                            Timestamp dtSaida = getDtSaidaFeriasFunc(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.buildTimestamp(folha.getDatRef()));
                            Timestamp formDtSaida = JsonUtils.getTimestamp(folhaParams, "iniFerias");
                            if (dtSaida == null) {
                                dtSaida = ((formDtSaida != null) ? formDtSaida : JsonUtils.getTimestamp(folhaParams, "perPrevIni"));
                            }
                            if (formDtSaida == null) {
                                formDtSaida = dtSaida;
                            }
                            // After the two defaults above, formDtSaida is null only if dtSaida is
                            // also null, so both setters receive formDtSaida.
                            folha.setDtSaidaFerias(formDtSaida == null ? dtSaida : formDtSaida);
                            folha.setIniFerias((formDtSaida == null ? dtSaida : formDtSaida));
                            // An occurrence with the same history code and start date is reused,
                            // so recalculating the same vacation does not duplicate TFPOCO rows. A
                            // new one is created only when none matches.
                            BigDecimal nuocor = needsInsertOcorrencia(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), codHistOcor, folha.getDtSaidaFerias());

                            if (nuocor == null) {
                                nuocor = criaOcorrencia(dwfEntityFacade.getJdbcWrapper(), folha, codHistOcor, dtAdm);
                            }

                            try {

                                // The row key is company, employee, acquisition start and
                                // sequence. A sequence of zero or less is read as 1.
                                plefer = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias", new Object[]{folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), BigDecimal.valueOf((folha.getSeqFer() <= 0 ? 1 : folha.getSeqFer()))});
                                fer = (DynamicVO) plefer.getValueObject();

                            } catch (Exception ex) {
                                // Without the row nothing else is scheduled. persist returns null,
                                // after the occurrence has already been created or found.
                                ex.printStackTrace();
                                trace("Falha ao recuperar linha da TFPFER para Atualização");
                                return null;
                            }

                            // Template for a possible new TFPFER row. It is inserted only if a
                            // branch below sets dtiniaquivalidacao and sequenciaValidacao and the
                            // validation further down passes.
                            DynamicVO ferVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProgramacaoFerias");

                            // Both stay null when no branch plans a new row, and then no ferVO is
                            // created.
                            Timestamp dtiniaquivalidacao = null;
                            BigDecimal sequenciaValidacao = null;
                            // -1 means no minimum-days rule. It is replaced only for collective
                            // vacations whose company rule enables one.
                            int minDiasFer = -1;
                            int diasFeriasColetivas = -1;
                            boolean mantemPerAquis = false;

                            // Collective vacations are flagged by the feriasCol parameter. For
                            // individual vacations minDiasFer and diasFeriasColetivas stay at -1.
                            boolean ehFeriasColetivas = JsonUtils.getBoolean(folha.getParams(), "feriasCol");

                            // Collective vacation days come from the diasFerias parameter. When
                            // that is zero, an absent or empty parameter falls back to the
                            // difference between perPrevIni and perPrevFim, and a present one (a
                            // literal zero) falls back to the payroll's own vacation days.
                            if (ehFeriasColetivas) {
                                JsonObject infoRegCalcFer = getMantemPerAquis(dwfEntityFacade.getJdbcWrapper(), folha);
                                diasFeriasColetivas = JsonUtils.getBigDecimalOrZero(folha.getParams(), "diasFerias").intValue();
                                if (diasFeriasColetivas == 0) {
                                    JsonObject fParams = folha.getParams();
                                    String ferCol = JsonUtils.getString(fParams, "diasFerias");
                                    if (ferCol == null || "".equals(ferCol)) {
                                        Timestamp prevIni = JsonUtils.getTimestamp(fParams, "perPrevIni");
                                        Timestamp prevFim = JsonUtils.getTimestamp(fParams, "perPrevFim");

                                        diasFeriasColetivas = TimeUtils.getDifference(prevIni, prevFim);
                                    } else {
                                        diasFeriasColetivas = folha.getDiasFerias();
                                    }
                                }

                                // MINDIASFER arrives as -1 unless the rule's QUITAFERMENORQ10 is
                                // 'S' (see getMantemPerAquis). The residue test below is therefore
                                // active only for such rules.
                                if (infoRegCalcFer != null) {
                                    mantemPerAquis = JsonUtils.getBoolean(infoRegCalcFer, "MANTEMPERAQUIS");
                                    minDiasFer = JsonUtils.getBigDecimal(infoRegCalcFer, "MINDIASFER").intValue();
                                }
                            }

                            // The residue is what the collective days leave of the entitlement.
                            // With the rule on, a residue at or below the minimum closes the
                            // period. Entitled 30, collective 20 and minimum 10 give residue 10,
                            // so quitaFer is true. With collective 15 the residue is 15 and
                            // quitaFer is false. Without the rule quitaFer is always false.
                            boolean consideraResiduo = (minDiasFer > -1);
                            int residuo = folha.getDiasFeriasDireito() - diasFeriasColetivas;
                            boolean quitaFer = (consideraResiduo && residuo <= minDiasFer);

                            // diasAnt feeds the extra row written by inserirTFPFER, and insertFer
                            // asks for that row.
                            int diasAnt = 0;
                            boolean insertFer = false;
                            if (!ehFeriasColetivas) {
                                // Days still open on the row before this vacation. The remainder
                                // after this vacation and any sold days is computed from it.
                                int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();

                                fer.setProperty("DTSAIDA", folha.getDtSaidaFerias());
                                fer.setProperty("ABONOPEC", BigDecimal.valueOf(folha.getDiasAbono()));
                                fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                fer.setProperty("ABONOINICIO", folha.isAbonoIni() ? "S" : "N");
                                fer.setProperty("ADIANTA13SAL", folha.isAdiant13() ? "S" : "N");

                                // Absences reduce the entitlement. atualizaFaltas stores the
                                // period's absences, diasFerComFaltas turns them into entitled
                                // days, and getDiasFerGozadosPer counts days already taken in the
                                // same period.
                                FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade.getJdbcWrapper());
                                int faltas = helper.atualizaFaltas(folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getFimPerAquis(), folha.getSeqFer());
                                int diasFerComFaltas = helper.diasFerComFaltas(faltas).intValue();
                                int getDiasFerGozadosPer = helper.getDiasFerGozadosPer(folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis());

                                // Leftover entitlement decides whether the period is finished.
                                // Entitled 30, taken before 10, now 15 and sold 0 leave 5, so
                                // ATUALFERGOZ stays 'N'. With 5 sold days the leftover is 0, and
                                // the period is marked 'S' unless another open row of the same
                                // period exists.
                                if (diasFerComFaltas - getDiasFerGozadosPer - folha.getDiasFerias() - folha.getDiasAbono() > 0) {
                                    fer.setProperty("ATUALFERGOZ", "N");
                                } else {
                                    if (!existeRegistroAbertoFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getSeqFer())) {
                                        fer.setProperty("ATUALFERGOZ", "S");
                                    }
                                }
                                // Paid-leave days, the occurrence number and the reference are
                                // copied onto the row, and approval is forced to 'S'.
                                fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                fer.setProperty("NUOCOR", nuocor);
                                // The reference string is parsed as dd/MM/yyyy through the
                                // synchronized parseDate.
                                fer.setProperty("REFERENCIA", new Timestamp(parseDate(folha.getDatRef()).getTime()));
                                fer.setProperty("APROVADO", "S");
                                fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(folha.getDiasFerias()));
                                fer.setProperty("DTPREVISTA", folha.getDtSaidaFerias());

                                // When both the row balance and the entitlement leave days over, a
                                // new row in the same period with the next sequence takes the
                                // remainder. Balance 30, vacation 20, sold 0, entitlement 30 and
                                // taken 0 give a sequence-2 row with 10 days.
                                if (((diasant - (folha.getDiasFerias()) - folha.getDiasAbono()) > 0) && diasFerComFaltas - ((folha.getDiasFerias()) + folha.getDiasAbono() + getDiasFerGozadosPer) > 0) {
                                    ferVO.setProperty("CODEMP", folha.getCodEmp());
                                    ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                    ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                    ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                    ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                    ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                    // Remainder is balance minus vacation minus sold days, for
                                    // example 30 - 20 - 0 = 10.
                                    ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - (folha.getDiasFerias()) - folha.getDiasAbono()));
                                    ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));
                                    ferVO.setProperty("ATUALFERGOZ", "N");
                                    // The new row inherits the current row's enjoyment limit date.
                                    ferVO.setProperty("DTLIMGOZFER", fer.getProperty("DTLIMGOZFER"));

                                    dtiniaquivalidacao = folha.getIniPerAquis();
                                    sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                    ;
                                } else {
                                    // No leftover days: the next acquisition period is planned
                                    // only when the current period has no other open row.
                                    if (!existeRegistroAbertoFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), folha.getIniPerAquis(), folha.getSeqFer())) {

                                        Map<String, Object> params = new HashMap<String, Object>();
                                        params.put("CODEMP", folha.getCodEmp());
                                        params.put("CODFUNC", folha.getCodFunc());
                                        params.put("DTINIAQUI", folha.getIniPerAquis());

                                        // Both checks below read TFPFER through their own
                                        // connections.
                                        boolean temFeriasQuitadas = existePeriodoPosteriorQuitado(folha);


                                        Timestamp dataBaseFimOcorrencia = null;
                                        Timestamp dataBaseProxPer = getDataBaseProximoPeriodoAqui(folha);
                                        if (dataBaseProxPer != null) {
                                            dataBaseFimOcorrencia = TimeUtils.dataAddDay(getDataBaseProximoPeriodoAqui(folha), 1);
                                        }
                                        // With a paid-off period starting right after the current
                                        // end, the next period starts one day after the latest
                                        // paid-off end. Otherwise it starts one year after the
                                        // current start.
                                        Timestamp newdtiniaquis = ((temFeriasQuitadas) && (dataBaseFimOcorrencia != null)) ? dataBaseFimOcorrencia : TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);

                                        ferVO.setProperty("CODEMP", folha.getCodEmp());
                                        ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                        ferVO.setProperty("DTINIAQUI", newdtiniaquis);
                                        // A period lasts one year minus one day: starting on day
                                        // S, it ends on the day before S plus one year.
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(newdtiniaquis, 1), -1));
                                        // A new period always starts with 30 days here, whatever
                                        // the employee's DIASFERIAS.
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);
                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                        ferVO.setProperty("ATUALFERGOZ", "N");

                                        dtiniaquivalidacao = newdtiniaquis;
                                        sequenciaValidacao = BigDecimal.ONE;
                                    }
                                }
                            } else {
                                // Collective vacations never sell days, so ABONOPEC is cleared.
                                fer.setProperty("DTSAIDA", folha.getDtSaidaFerias());
                                fer.setProperty("ABONOPEC", BigDecimal.ZERO);
                                fer.setProperty("ABONOINICIO", folha.isAbonoIni() ? "S" : "N");
                                fer.setProperty("ADIANTA13SAL", folha.isAdiant13() ? "S" : "N");
                                // The period counts as taken when vacation plus paid leave exceed
                                // the entitlement. Entitled 20 with 15 vacation days and 10 leave
                                // days gives 20 < 25 and 'S'. With 5 leave days, 20 < 20 fails and
                                // it stays 'N'.
                                fer.setProperty("ATUALFERGOZ", (folha.getDiasFeriasDireito() < (folha.getDiasFerias() + folha.getDiasLicRem()) ? "S" : "N"));
                                fer.setProperty("NUOCOR", nuocor);
                                fer.setProperty("REFERENCIA", TimeUtils.toTimestamp(folha.getDatRef()));
                                fer.setProperty("DTPREVISTA", folha.getDtSaidaFerias());

                                // Defaults for the new row shared by every collective case: same
                                // company and employee, no sold days, and not taken.
                                ferVO.setProperty("CODEMP", folha.getCodEmp());
                                ferVO.setProperty("CODFUNC", folha.getCodFunc());
                                ferVO.setProperty("ABONOPEC", BigDecimal.ZERO);
                                ferVO.setProperty("ATUALFERGOZ", "N");
                                // This branch runs when the vacation starts later than fifteen
                                // days before the period end. It also needs the period row to have
                                // ended before the payment date, or this to be a recalculation.
                                if (folha.getIniFerias().after(DateUtils.addDays(folha.getFimPerAquis(), -15)) && (((Timestamp) fer.getProperty("DTFINAQUI")).compareTo(TimeUtils.buildTimestamp(folha.getDatPagto())) < 0 || recalc)) {
                                    int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();
                                    // Fewer vacation days than the row holds: the row keeps this
                                    // vacation, and a new row with the next sequence takes the
                                    // rest. For example, 30 held and 20 taken leaves 10.
                                    if (folha.getDiasFerias() < diasant) {
                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(folha.getDiasFerias()));

                                        ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                        ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - folha.getDiasFerias()));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));

                                        int diasRestantes = (diasant - folha.getDiasFerias());

                                        // These employee settings decide whether a small remainder
                                        // is kept. With QUITAFERMENORQ10 'S' and MINDIASFER above
                                        // the remainder, the remainder is not carried and a new
                                        // period is created instead.
                                        boolean mantemPerAqui = "S".equals(JsonUtils.getString(dadosFunc, "MANTEMPERAQUIS"));
                                        boolean quiPerMenorQ10 = "S".equals(JsonUtils.getString(dadosFunc, "QUITAFERMENORQ10"));
                                        int qtdDiasQuitar = JsonUtils.getInt(dadosFunc, "MINDIASFER");

                                        // Example: MINDIASFER 15 and remainder 10 drop the
                                        // remainder. A new period row starts one year after the
                                        // current start, or on the departure date when
                                        // MANTEMPERAQUIS is not 'S', with DIASFERIAS days (30 when
                                        // unset). The validation fields stay null, so ferVO is not
                                        // inserted.
                                        if (quiPerMenorQ10 && qtdDiasQuitar > diasRestantes) {
                                            Timestamp dtIniAqui = TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);
                                            BigDecimal numDiasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");
                                            if (numDiasFer == null) {
                                                numDiasFer = BigDecimal.valueOf(30);
                                            }
                                            if (!mantemPerAqui) {
                                                dtIniAqui = folha.getDtSaidaFerias();
                                            }
                                            // Saved directly through the Ferias domain object on
                                            // this transaction's wrapper, not through ferVO.
                                            Ferias ferias = new Ferias(folha.getCodEmp(), folha.getCodFunc(), dtIniAqui, BigDecimal.ONE);
                                            ferias.setDTFINAQUI(TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIniAqui, 1), -1));
                                            ferias.setNUMDIASFER(numDiasFer);
                                            ferias.setDTALTER(TimeUtils.getNow());
                                            ferias.setDIGITADO("N");
                                            ferias.saveOrUpdate(jdbc);
                                        } else {
                                            // Otherwise the remainder row in ferVO is planned with
                                            // the next sequence in the same period.
                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                        }

                                    } else {

                                        // Vacation days reach or exceed the row's balance. The
                                        // next period starts from the current end through
                                        // TimeUtils.add and gets 30 days and sequence 1, and
                                        // insertFer asks for a second future row further down.
                                        Timestamp newdtiniaquis = new Timestamp(TimeUtils.add(folha.getFimPerAquis().getTime(), 1, 5));

                                        // The current row keeps its held days, and NUMDIASFERCOL
                                        // records vacation plus paid leave.
                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(folha.getDiasFerias() + folha.getDiasLicRem()));

                                        ferVO.setProperty("DTINIAQUI", newdtiniaquis);
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(newdtiniaquis, 1), -1));
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);

                                        dtiniaquivalidacao = newdtiniaquis;
                                        sequenciaValidacao = BigDecimal.ONE;

                                        insertFer = true;

                                    }
                                } else {
                                    // Otherwise, with an earlier start or a period not ended by
                                    // the payment date outside a recalculation, the row's balance
                                    // counts only when admission and departure fall in different
                                    // years and the sequence is at least 1. An employee admitted
                                    // and leaving in the same year gets a balance of 0.
                                    int diasant = ((BigDecimal) fer.getProperty("NUMDIASFER")).intValue();
                                    diasant = TimeUtils.getYear(JsonUtils.getTimestamp(dadosFunc, "DTADM")) != (TimeUtils.getYear(folha.getDtSaidaFerias())) && folha.getSeqFer() >= 1 ? diasant : 0;

                                    // Collective days that fit within entitlement plus balance are
                                    // absorbed in the current period. Otherwise the else branch
                                    // ends the period on the day before the vacation starts.
                                    if ((diasFeriasColetivas) <= folha.getDiasFeriasDireito() + diasant) {
                                        // A closed period (quitaFer) counts the next year from the
                                        // acquisition start. Otherwise the year counts from the
                                        // vacation start.
                                        Timestamp dtIni = quitaFer ? folha.getIniPerAquis() : folha.getIniFerias();
                                        Timestamp dtFim = TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIni, 1), -1);
                                        // With a carried balance, the row keeps that balance as
                                        // its days and requested days. Without one, it holds the
                                        // collective days.
                                        if (diasant > 0) {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant));
                                            fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(diasant));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                        } else {
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                        }
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.ZERO);

                                        // Beyond the first period, keeping the period or a residue
                                        // above the minimum plans a new row in the same period,
                                        // with the next sequence and the balance minus the
                                        // collective days.
                                        if (umAnoServico && (mantemPerAquis || (consideraResiduo && residuo > minDiasFer))) {
                                            ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                            ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - diasFeriasColetivas));
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(folha.getSeqFer() + 1));
                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(folha.getSeqFer() + 1);
                                        } else if (quitaFer) {
                                            // Closing the period: the current row records the full
                                            // entitlement as taken. The next period, one year
                                            // later, gets 30 days, sequence 1 and no departure,
                                            // reference or occurrence.
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFeriasDireito()));
                                            fer.setProperty("QTDDIASSOLFERIAS", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("ATUALFERGOZ", "S");

                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.ZERO);

                                            ferVO.setProperty("DTINIAQUI", TimeUtils.dataAddYear(dtIni, 1));
                                            ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddYear(dtFim, 1));
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(1));
                                            ferVO.setProperty("DTPREVISTA", null);
                                            ferVO.setProperty("DTSAIDA", null);
                                            ferVO.setProperty("REFERENCIA", null);
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", null);
                                            ferVO.setProperty("DIGITADO", "N");

                                            dtiniaquivalidacao = TimeUtils.dataAddYear(folha.getIniPerAquis(), 1);
                                            sequenciaValidacao = BigDecimal.valueOf(1);
                                        } else if (diasant > diasFeriasColetivas) {
                                            // Balance larger than the collective days: the row
                                            // keeps the collective days, and a sequence-2 row in
                                            // the same period gets the rest. For example, balance
                                            // 30 and collective 20 leave 10.
                                            fer.setProperty("NUMDIASFER", BigDecimal.valueOf(diasFeriasColetivas));
                                            fer.setProperty("ATUALFERGOZ", "N");

                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(diasant - diasFeriasColetivas));
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.ZERO);

                                            ferVO.setProperty("DTINIAQUI", folha.getIniPerAquis());
                                            ferVO.setProperty("DTFINAQUI", folha.getFimPerAquis());
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(2));
                                            ferVO.setProperty("DTPREVISTA", null);
                                            ferVO.setProperty("DTSAIDA", null);
                                            ferVO.setProperty("REFERENCIA", null);
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", null);
                                            ferVO.setProperty("DIGITADO", "N");

                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.valueOf(2);
                                        } else {
                                            // Otherwise the next period, one year later, gets the
                                            // absolute value of collective minus balance, or the
                                            // residue when there is no balance. Its departure and
                                            // forecast are the vacation start plus the balance in
                                            // days. Balance 0, entitlement 30 and collective 20
                                            // give 10 days and diasAnt 20.
                                            ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf((diasant > 0 ? (diasFeriasColetivas - diasant) : residuo)).abs());
                                            ferVO.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));
                                            ferVO.setProperty("DTINIAQUI", TimeUtils.dataAddYear(folha.getIniPerAquis(), 1));
                                            ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddYear(folha.getFimPerAquis(), 1));
                                            ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                            ferVO.setProperty("SEQUENCIA", BigDecimal.valueOf(1));
                                            ferVO.setProperty("DTPREVISTA", TimeUtils.dataAddDay(dtIni, diasant));
                                            ferVO.setProperty("DTSAIDA", TimeUtils.dataAddDay(dtIni, diasant));
                                            ferVO.setProperty("REFERENCIA", folha.getDatRefTimestamp());
                                            ferVO.setProperty("ATUALFERGOZ", "N");
                                            ferVO.setProperty("NUOCOR", nuocor);
                                            ferVO.setProperty("DIGITADO", "N");

                                            // diasAnt is passed to inserirTFPFER, which gives its
                                            // row 30 minus this value in days.
                                            diasAnt = diasFeriasColetivas - diasant;

                                            dtiniaquivalidacao = folha.getIniPerAquis();
                                            sequenciaValidacao = BigDecimal.ONE;

                                            insertFer = true;
                                        }
                                    } else {
                                        // Collective days exceed entitlement plus balance: the
                                        // current period is cut to end the day before the
                                        // vacation, and a new 30-day period starts on the vacation
                                        // start.
                                        fer.setProperty("NUMDIASFER", BigDecimal.valueOf(folha.getDiasFerias()));
                                        fer.setProperty("NUMDIASLICREM", BigDecimal.valueOf(folha.getDiasLicRem()));
                                        fer.setProperty("NUMDIASFERCOL", BigDecimal.valueOf(diasFeriasColetivas));

                                        ferVO.setProperty("FALTPER", BigDecimal.ZERO);
                                        // Rewrites the current row's end date so the periods do
                                        // not overlap.
                                        fer.setProperty("DTFINAQUI", TimeUtils.dataAddDay(folha.getIniFerias(), -1));
                                        ferVO.setProperty("DTINIAQUI", folha.getIniFerias());
                                        ferVO.setProperty("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(folha.getIniFerias(), 1), -1));
                                        ferVO.setProperty("NUMDIASFER", BigDecimal.valueOf(30));
                                        ferVO.setProperty("SEQUENCIA", BigDecimal.ONE);

                                        dtiniaquivalidacao = folha.getIniFerias();
                                        sequenciaValidacao = BigDecimal.ONE;
                                    }
                                }
                            }

                            // The current row is saved before the new row is considered, so the
                            // validation below works on its updated values.
                            plefer.setValueObject((EntityVO) fer);

                            // A new row is allowed only up to sequence 3, and not when a row with
                            // that key already exists while the period is kept. For individual
                            // vacations mantemPerAquis stays false, so only the sequence limit
                            // applies.
                            if (sequenciaValidacao != null && (dtiniaquivalidacao != null && sequenciaValidacao.compareTo(BigDecimal.valueOf(3)) <= 0 && !(temFerLancada(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), dtiniaquivalidacao, sequenciaValidacao) && mantemPerAquis))) {

                                Timestamp ferIniAqui = (Timestamp) fer.getProperty("DTINIAQUI");
                                Timestamp newFerIniAqui = (Timestamp) ferVO.getProperty("DTINIAQUI");
                                BigDecimal diasLicRem = BigDecimal.valueOf(folha.getDiasLicRem());

                                // Nothing is created when the new row would repeat the current
                                // row's start with sequence 1.
                                if (ferIniAqui.compareTo(newFerIniAqui) != 0 || sequenciaValidacao.intValue() > 1) {

                                    // When a later period was already paid off, the enjoyment
                                    // limit for the new row is computed from the occurrence that
                                    // paid it off and from that period's start. The limit is
                                    // stored on the new row only if no paid-off period begins the
                                    // day right after the current end.
                                    PeriodoAquisitivo primeiroPeriodoPosteriorQuitado = ocorrenciaPeriodoPosteriorQuitado(folha);
                                    Ocorrencia oco = null;
                                    Timestamp inicioPrimeiroPeriodoPosteriorQuitado = null;
                                    Timestamp dtLimitGozoFerias = null;
                                    QuitacaoFeriasHelper quitacaoService = new QuitacaoFeriasHelper(jdbc);

                                    if (primeiroPeriodoPosteriorQuitado != null) {
                                        oco = ocorrenciaQuitacao(primeiroPeriodoPosteriorQuitado.getNUOCORORIGQUITACAO(), folha);
                                        inicioPrimeiroPeriodoPosteriorQuitado = primeiroPeriodoPosteriorQuitado.getDTINIAQUI();
                                        dtLimitGozoFerias = quitacaoService.calcularDataLimiteGozoFerias(oco.getDTINICOCOR(), oco.getDTFINALOCOR(), inicioPrimeiroPeriodoPosteriorQuitado);
                                        boolean temFeriasQuitadas = existePeriodoPosteriorQuitado(folha);

                                        if (!temFeriasQuitadas) {
                                            ferVO.setProperty("DTLIMGOZFER", dtLimitGozoFerias);
                                        }
                                    }

                                    // Inserts the planned row through the entity facade.
                                    dwfEntityFacade.createEntity("ProgramacaoFerias", (EntityVO) ferVO);

                                    // Collective vacations that set insertFer also get a
                                    // sequence-2 row for the period one year ahead. inserirTFPFER
                                    // writes it only while that period holds fewer days than the
                                    // employee's DIASFERIAS.
                                    if (ehFeriasColetivas && insertFer) {
                                        inserirTFPFER(dwfEntityFacade.getJdbcWrapper(), folha.getCodEmp(), folha.getCodFunc(), TimeUtils.dataAddYear(folha.getIniPerAquis(), 1), TimeUtils.dataAddYear(folha.getFimPerAquis(), 1), BigDecimal.valueOf(diasFeriasColetivas), BigDecimal.valueOf(diasAnt), BigDecimal.valueOf(2), diasLicRem, dtLimitGozoFerias);
                                    }
                                }

                            }
                        }

                        // A failure to store payroll variables is printed but does not fail
                        // persistence.
                        try {
                            savePayrollParams(dwfEntityFacade.getJdbcWrapper(), folha);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        long fim = System.currentTimeMillis() - init_time;
                        trace(folha.getCodEmp() + "|" + folha.getCodFunc() + ": persistida em: " + fim + "ms");
                        // Called from the pool thread running this task, so observers receive
                        // updateTime from worker threads, unlike the other notifications.
                        notifyObserversTime(fim);

                        return true;
                    } catch (Exception ex) {
                        // Every failure in the body is traced, printed and rethrown out of the
                        // transaction body.
                        trace("Falha de persistência da folha de " + folha.getCodEmp() + ":" + folha.getCodFunc() + ": " + ex.getMessage());
                        ex.printStackTrace();
                        throw ex;
                    } finally {
                        // Closes result sets and releases every prepared statement whether the
                        // body returned or threw. rsObsSql refers to the last result opened in the
                        // event loops.
                        if (rsInfoFuncSql != null) {
                            rsInfoFuncSql.close();
                            rsInfoFuncSql = null;
                        }
                        if (infoFuncSql != null) {
                            NativeSql.releaseResources(infoFuncSql);
                            infoFuncSql = null;
                        }
                        if (rsObsSql != null) {
                            rsObsSql.close();
                            rsObsSql = null;
                        }
                        if (ObsSql != null) {
                            NativeSql.releaseResources(ObsSql);
                            ObsSql = null;
                        }
                        if (queMedia != null) {
                            NativeSql.releaseResources(queMedia);
                            queMedia = null;
                        }

                        if (removeMedias != null) {
                            NativeSql.releaseResources(removeMedias);
                            removeMedias = null;
                        }

                        if (insertMedia != null) {
                            NativeSql.releaseResources(insertMedia);
                            insertMedia = null;
                        }
                        if (updateMedia != null) {
                            NativeSql.releaseResources(updateMedia);
                            updateMedia = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the handle opened at the start once the autonomous transaction has returned
            // or failed.
            JapeSession.close(hnd);
        }
        return result;
    }
	/**
	 * Finds the official base row by reference, company, employee and type, or builds a new one,
	 * fills it from the payroll and saves it. For vacation types F, 1 and 2, DIASTRAB holds
	 * vacation days, so type '1' with 20 vacation days stores 20. The payment date comes from the
	 * dataPgto parameter, or from the parsed payroll payment date when that parameter is missing.
	 */
	private BaseFolhaDomain insertOrUpdateBase(JdbcWrapper jdbc, Payroll folha, BigDecimal indMv, BigDecimal codSind) throws Exception {
		BaseFolhaDomain result = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		if (result == null) result = new BaseFolhaDomain(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());

		if ("R".equals(folha.getTipFolha())) result.setRESCISAODEFINITIVA("S");

		// BLOQUEIAPORTALRH follows the FPBLOQPORTALRH parameter and defaults to 'N' when that is
		// unset.
		String bloqueia = (String) FolhaUtils.getParameterByKey("FPBLOQPORTALRH", true);
		result.setBLOQUEIAPORTALRH(bloqueia != null ? bloqueia : "N");
		result.setDIASTRAB("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()) ? BigDecimal.valueOf(folha.getDiasFerias()) : folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		// The salary base is looked up again through getSalbase instead of being copied from the
		// payroll.
		result.setSALBASE(getSalbase(jdbc, folha));
		result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folha.getParams().toString());
		// RECALCULA '0' clears any pending recalculation mark on every save.
		result.setRECALCULA("0");
		result.setCODUSU(folha.getCodUsu());
		result.setDIGITADO(folha.getDigitado());
		JsonObject fParams = folha.getParams();
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setINDMV(indMv);
		// An absent option keeps the value already stored on an existing base.
		if (folha.getOpcEsocialRescComp() != null) result.setGERARPARESCISAO(folha.getOpcEsocialRescComp());
		result.setDSC(folha.getObsRescComp());
		result.setCODFUNCPRINC(folha.getCodFunc());
		result.setCODSIND(codSind);
		result.setSEQUENCIACNV(folha.getSequenciaCnv());
		result.setPROCESSO(folha.getProcessoCnv());
		result.setEVENTOSINC(folha.getEventosIncorporacaoJson().toString());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Saves the supplementary base (TFPBSU). Intermittent and autonomous payrolls are stored as
	 * type 'N'. A fresh calculation assigns SEQFOLHA and, for non-intermittent payrolls, an RPA
	 * number. A recalculation keeps the payroll's sequence and sets no RPA number.
	 */
	private BaseFolhaSuplementar insertOrUpdateBaseSuplementar(JdbcWrapper jdbc, Payroll folha, JsonObject folhaParams, boolean ehIntermitente, boolean ehAutonomo, boolean recalculo) throws Exception {
		String tipFol = ehIntermitente || ehAutonomo ? "N" : folha.getTipFolha();
		BigDecimal sequencia = BigDecimal.valueOf(folha.getSeqFolha());

		BigDecimal numRPA = null;
		if (!recalculo) {
			// Intermittent sequences are counted only among rows with a convocation, apart from
			// the other supplementary payrolls of the month.
			String where = (ehIntermitente ? "CODCONV IS NOT NULL AND " : "") + "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA";
			Map<String, Object> wParams = new HashMap<String, Object>();
			wParams.put("CODEMP", folha.getCodEmp());
			wParams.put("CODFUNC", folha.getCodFunc());
			wParams.put("REFERENCIA", folha.getDatRefTimestamp());
			boolean separaRPA = JsonUtils.getBoolean(folhaParams, "separaRPA");
			if (!separaRPA) {
				// The new sequence comes from FolhaUtils.getNewId over the matching rows. A null
				// or zero result becomes 1, and the chosen value is written back to the payroll
				// for the event rows.
				sequencia = FolhaUtils.getNewId(jdbc, "TFPBSU", "SEQFOLHA", where, wParams);
				if (sequencia == null || BigDecimal.ZERO.compareTo(sequencia) == 0) sequencia = BigDecimal.ONE;
				folha.setSeqFolha(sequencia.intValue());
			} else {
				// With separaRPA, the sequence comes from the seqFolha parameter instead of being
				// generated.
				sequencia = JsonUtils.getBigDecimal(folhaParams, "seqFolha");
				folha.setSeqFolha(sequencia.intValue());
			}
			// An RPA number assigned by the batch persist is kept. Otherwise a new one is
			// requested.
			if (!ehIntermitente) {
				if (folha.getNumRPA() != null) numRPA = folha.getNumRPA();
				else numRPA = FolhaUtils.getNewId(jdbc, "TFPBSU", "NUMRPA");
			}
		}
		BaseFolhaSuplementar result = BaseFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, sequencia);
		if (result == null) result = new BaseFolhaSuplementar(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, sequencia);
		result.setDIASTRAB(folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		result.setSALBASE(folha.getSalBase());
		result.setDTALTER(new Timestamp(System.currentTimeMillis()));
		result.setDIGITADO("N");
		JsonObject fParams = folha.getParams();
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setCODUSU(folha.getCodUsu());
		// Intermittent bases record the convocation and leave STATUS untouched. Others copy the
		// payroll status.
		if (ehIntermitente) result.setCODCONV(JsonUtils.getBigDecimal(folhaParams, "codConvocacao"));
		else result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folhaParams.toString());
		// Save with retry: when the save fails and the RPA number is already stored in TFPBSU, the
		// number moves up by one and the save is tried again, so 41 taken becomes 42. A failure
		// while the number is free is rethrown.
		if (numRPA != null) {
			result.setNUMRPA(numRPA);
			boolean inseriu = false;
			// Retries with the next RPA number while the current one is already taken
			while (!inseriu) {
				try {
					result.saveOrUpdate(jdbc);
					return result;
				} catch (Exception e) {
					if (!existeValor(jdbc, "TFPBSU", "NUMRPA", numRPA)) throw e;
					numRPA = numRPA.add(BigDecimal.ONE);
					result.setNUMRPA(numRPA);
				}
			}
		} else {
			result.saveOrUpdate(jdbc);
		}
		return result;
	}

	/**
	 * Same fill as insertOrUpdateBase but on TFPBASTESTE, whose key lists the type first. It does
	 * not set BLOQUEIAPORTALRH, SEQUENCIACNV, PROCESSO or EVENTOSINC.
	 */
	private BaseFolhaTeste insertOrUpdateBaseTeste(JdbcWrapper jdbc, Payroll folha, BigDecimal indMv, BigDecimal codSind) throws Exception {
		BaseFolhaTeste result = BaseFolhaTeste.findByPK(jdbc, folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());
		if (result == null) result = new BaseFolhaTeste(folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());

		if ("R".equals(folha.getTipFolha())) result.setRESCISAODEFINITIVA("S");

		result.setDIASTRAB("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()) ? BigDecimal.valueOf(folha.getDiasFerias()) : folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		result.setSALBASE(getSalbase(jdbc, folha));
		result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folha.getParams().toString());
		result.setRECALCULA("0");
		result.setCODUSU(folha.getCodUsu());
		result.setDIGITADO(folha.getDigitado());
		JsonObject fParams = folha.getParams();
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setINDMV(indMv);
		if (folha.getOpcEsocialRescComp() != null) result.setGERARPARESCISAO(folha.getOpcEsocialRescComp());
		result.setDSC(folha.getObsRescComp());
		result.setCODFUNCPRINC(folha.getCodFunc());
		result.setCODSIND(codSind);

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Finds or builds one official event row and overwrites it from the payroll item. The stored
	 * sequence is the item's sequence as converted by FolhaUtils.getSequenciaFol for the payroll
	 * type.
	 */
	private EventosFolha insertOrUpdateEventosFolha(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs) throws Exception {
		EventosFolha result = EventosFolha.findByPK(jdbc, evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		if (result == null) result = new EventosFolha(evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		result.setVLREVENTO(evento.getValEve());
		if (evento.getUnidEve() != null) result.setUNIDADE(evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		// A missing original value or index is stored as zero rather than null.
		result.setVLRORIGINAL(evento.getVlrOrigEve() == null ? BigDecimal.ZERO : evento.getVlrOrigEve());
		result.setINDORIGINAL(evento.getIndOrigEve() == null ? BigDecimal.ZERO : evento.getIndOrigEve());
		result.setDHALTER(evento.getDhalterEve());
		if (evento.getDigitadoEve() != null) result.setDIGITADO(evento.getDigitadoEve());
		result.setCODUSU(evento.getCodUsuEve());
		result.setPROTEGIDO(evento.getProtegido());
		result.setUSADOESOCIAL(evento.getUsadoESocial());
		if (evento.getTipoEve() != 0) result.setREFERENCIAORIG(TimeUtils.buildTimestamp(folha.getRefRescisao()));
		result.setOBS(obs);
		// SEQROE links the event to the TFPROE row whose CGCCPF matches the movement's OBS. It is
		// zero when none matches.
		result.setSEQROE(getSeqRoe(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evento.getCodEve(), evento.getSeqEve()));
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());
		result.setSEQUENCIAORIG(BigDecimal.valueOf(evento.getSeqOrigEve()));
		result.setCODEVENTOORIG(evento.getCodOrigEve());
		result.setCODPARCPENS(evento.getCodParcPens());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Finds or builds a supplementary event row (TFPFSU) keyed by the payroll's SEQFOLHA, which
	 * insertOrUpdateBaseSuplementar assigned earlier. A missing unit is stored as 'V'. The
	 * observation argument is not written.
	 */
	private EventosFolhaSuplementar insertOrUpdateEventosFolhaSuplementar(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs, boolean ehIntermitente, boolean ehAutonomo) throws Exception {
		String tipFol = ehIntermitente || ehAutonomo ? "N" : folha.getTipFolha();
		EventosFolhaSuplementar result = EventosFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, BigDecimal.valueOf(folha.getSeqFolha()), evento.getCodEve(), BigDecimal.valueOf(evento.getSeqEve()), BigDecimal.valueOf(evento.getTipoEve()));
		if (result == null) result = new EventosFolhaSuplementar(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, BigDecimal.valueOf(folha.getSeqFolha()), evento.getCodEve(), BigDecimal.valueOf(evento.getSeqEve()), BigDecimal.valueOf(evento.getTipoEve()));
		result.setVLREVENTO(evento.getValEve());
		result.setUNIDADE(evento.getUnidEve() == null ? "V" : evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());
		result.setSEQUENCIAORIG(BigDecimal.valueOf(evento.getSeqOrigEve()));
		result.setCODEVENTOORIG(evento.getCodOrigEve());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Test-table twin of insertOrUpdateEventosFolha. It fills DHALTER with the current time when
	 * the item has none, and it does not copy the original sequence, original event code or
	 * pension code.
	 */
	private EventosFolhaTeste insertOrUpdateEventosFolhaTeste(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs) throws Exception {
		EventosFolhaTeste result = EventosFolhaTeste.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()));
		if (result == null) result = new EventosFolhaTeste(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()));
		result.setVLREVENTO(evento.getValEve());
		if (evento.getUnidEve() != null) result.setUNIDADE(evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		result.setVLRORIGINAL(evento.getVlrOrigEve() == null ? BigDecimal.ZERO : evento.getVlrOrigEve());
		result.setINDORIGINAL(evento.getIndOrigEve() == null ? BigDecimal.ZERO : evento.getIndOrigEve());
		result.setDHALTER(evento.getDhalterEve() == null ? TimeUtils.getNow() : evento.getDhalterEve());
		if (evento.getDigitadoEve() != null) result.setDIGITADO(evento.getDigitadoEve());
		result.setCODUSU(evento.getCodUsuEve());
		result.setPROTEGIDO(evento.getProtegido());
		result.setUSADOESOCIAL(evento.getUsadoESocial());
		if (evento.getTipoEve() != 0) result.setREFERENCIAORIG(TimeUtils.buildTimestamp(folha.getRefRescisao()));
		result.setOBS(obs);
		result.setSEQROE(getSeqRoe(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evento.getCodEve(), evento.getSeqEve()));
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Marks the convocation found by its key as calculated and saves it on the given wrapper.
	 */
	private void updateConvocacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codConv) throws Exception {
		FuncionarioConvocacao fc = FuncionarioConvocacao.findByPK(jdbc, codConv, codEmp, codFunc);
		fc.setCALCULADO("S");
		fc.saveOrUpdate(jdbc);
	}

	/**
	 * Rebuilds the movements of a supplementary payroll in a fixed order. It clears links on
	 * manual movements, flips rate sequences, and deletes manual movements. It then carries
	 * rounding and debit-balance events from the next month, copies supplementary events into
	 * TFPMOV, adds gross and net events, and flips the rate sequences back.
	 */
	private void fechamentoSuplementar(JdbcWrapper jdbc, Payroll folha) throws Exception {
		// Each parameter gives an event code, or 0 when unset. A configured event that is missing
		// or inactive aborts the whole closing with PES_E01494.
		int intEveArredondamento = validaParametro(jdbc, "FPCODEVEARRE");
		int intEveSalDevedor = validaParametro(jdbc, "FPCODEVESALD");
		int intEveLiquido = validaParametro(jdbc, "FPCODEVELIQS");
		int intEveBruto = validaParametro(jdbc, "FPCODEVEBRUS");
		BigDecimal codEmp = folha.getCodEmp();
		BigDecimal codFunc = folha.getCodFunc();
		Timestamp referencia = folha.getDatRefTimestamp();
		BigDecimal sequencia = BigDecimal.valueOf(folha.getSeqFolha());
		// Rounding is detected on the type 'N' payroll of the same month. When it is present, the
		// update and delete below spare the rounding and debit-balance events.
		boolean temArredondamento = temArredondamento(jdbc, codEmp, codFunc, referencia, "N", intEveArredondamento);
		if (temArredondamento) updateMovimento(jdbc, folha, intEveArredondamento, intEveSalDevedor);
		else updateMovimento(jdbc, folha);
		// Called twice, before and after the rebuild. SEQUENCIA times -1 twice restores the sign,
		// so a rate row with sequence 3 reads -3 in between and 3 again at the end.
		updateRateioMovimento(jdbc, codEmp, codFunc, referencia);
		if (temArredondamento) deleteMovimento(jdbc, folha, intEveArredondamento, intEveSalDevedor);
		else deleteMovimento(jdbc, folha);
		// Both carries read the next month's payroll (adiantamento true) and insert manual
		// movements in this month.
		if (intEveArredondamento > 0) incluirArredondamento(jdbc, codEmp, codFunc, referencia, intEveArredondamento, true);
		if (intEveSalDevedor > 0) incluirSaldoDevedor(jdbc, codEmp, codFunc, referencia, intEveSalDevedor, true);
		incluiFolhaMovimentoSuplementar(jdbc, codEmp, codFunc, referencia, sequencia, "N");
		// Gross and net are written only when their event parameters are set, using the payroll's
		// gross and net amounts.
		if (intEveBruto != 0) gravaBrutoLiquido(jdbc, codEmp, codFunc, referencia, intEveBruto, null, sequencia.intValue(), folha.getSalBruto());
		if (intEveLiquido != 0) gravaBrutoLiquido(jdbc, codEmp, codFunc, referencia, intEveLiquido, null, sequencia.intValue(), folha.getSalLiq());
		updateRateioMovimento(jdbc, codEmp, codFunc, referencia);
	}

	private int validaParametro(JdbcWrapper jdbc, String parametro) throws Exception {
		int result = 0;
		// The parameter is read as an Integer. A value of zero or less means the event is not
		// configured, and 0 is returned.
		int evento = (Integer) FolhaUtils.getParameterByKey(parametro);
		if (evento > 0) {
			int status = temEvento(jdbc, evento);
			if (status != 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01494", new Exception("O parâmetro #" + parametro + "# possui o evento #" + evento + "# configurado, mas o evento não está " + (status == 1 ? "cadastrado" : "ativo") + " na base."));
			} else result = evento;
		}
		return result;
	}

	// Returns 0 when the event exists and is active, 1 when it does not exist, 2 when it is inactive
	private int temEvento(JdbcWrapper jdbc, int codEve) throws Exception {
		int result = 0;
		NativeSql sql = null;
        ResultSet rs = null;
        try {
            String query = "SELECT CODEVENTO, ATIVO " +
            		"FROM TFPEVE " +
            		"WHERE CODEVENTO=:CODEVE";
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVE", codEve);
            rs = sql.executeQuery();
            if (rs.next()) {
            	// Anything other than 'S', including null, counts as inactive.
            	if (!"S".equals(rs.getString("ATIVO"))) result = 2;
            } else result = 1;
        } catch (Exception e) {
            throw e;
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
	 * Writes one 'S' movement for the gross or net event. The event type is 1 for a zero or
	 * negative amount and -1 for a positive one, so 1500.00 gives -1 and 0 gives 1. The sequence
	 * is the next free one for that event and movement type, or 0 when none exists yet.
	 */
	private void gravaBrutoLiquido(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int codEve, BigDecimal nuFin, int sequencia, BigDecimal vlrMov) throws Exception {
		Movimento m = new Movimento(codEmp, codFunc, referencia, BigDecimal.valueOf(codEve), BigDecimal.valueOf(sequencia), BigDecimal.valueOf(vlrMov.compareTo(BigDecimal.ZERO) <= 0 ? 1 : -1));
		m.setTIPMOV("S");
		m.setSEQUENCIA(BigDecimal.valueOf(getMaxSeq(jdbc, codEmp, codFunc, referencia, codEve, "S")));
		m.setVLRMOV(vlrMov);
		m.setUNIDADE("V");
		m.setSEQFOLHA(BigDecimal.valueOf(sequencia));
		try {
			// Without a current user, CODUSU is left unset instead of failing the movement.
			m.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
		}
		m.setNUFIN(nuFin);
		m.setMANTEMPROXIMAREF("S");
		m.saveOrUpdate(jdbc);
	}

	
	/**
	 * Copies every non-zero-type event of one supplementary payroll into TFPMOV as an 'S'
	 * movement, one insertTFPMOV per event, and only while the employee is active.
	 */
	private void incluiFolhaMovimentoSuplementar(JdbcWrapper jdbc, 							   
									 BigDecimal codEmp, 
									 BigDecimal codFunc,
									 Timestamp referencia,
									 BigDecimal seqFolha,
									 String tipFol)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
			
			query = new NativeSql(jdbc);
			
			query.appendSql("SELECT FOL.CODEMP ,FOL.CODFUNC ,FOL.REFERENCIA ,FOL.CODEVENTO\r\n");
			query.appendSql(" ,FOL.SEQUENCIA ,FOL.TIPEVENTO ,FOL.VLREVENTO ,FOL.INDICE\r\n");
			query.appendSql(" ,FOL.PRAZO ,FOL.TIPFOLHA ,FOL.NUFIN AS NUFINFOL ,BAS.NUFIN\r\n");
			query.appendSql(" ,EVE.FOLHA ,EVE.INTERMITENTE\r\n");
			query.appendSql("FROM TFPBSU BAS \r\n");
			query.appendSql("LEFT JOIN TFPFSU FOL\r\n");
			query.appendSql("ON BAS.CODEMP = FOL.CODEMP\r\n");
			query.appendSql("AND BAS.CODFUNC = FOL.CODFUNC\r\n");
			query.appendSql("AND BAS.REFERENCIA = FOL.REFERENCIA\r\n");
			query.appendSql("AND BAS.SEQFOLHA = FOL.SEQFOLHA\r\n");
			query.appendSql("LEFT JOIN TFPEVE EVE\r\n");
			query.appendSql("ON FOL.CODEVENTO = EVE.CODEVENTO\r\n");
			query.appendSql("WHERE BAS.CODEMP=:CODEMP AND BAS.CODFUNC=:CODFUNC\r\n");
			query.appendSql("AND BAS.REFERENCIA=:REFERENCIA AND BAS.TIPFOLHA=:TIPFOLHA\r\n");
			// Both joins are left joins, but these conditions require a matching event and
			// registry row, so a base without events returns nothing.
			query.appendSql("AND FOL.TIPEVENTO <> 0 AND EVE.CODEVENTO=FOL.CODEVENTO\r\n");
			query.appendSql("AND BAS.SEQFOLHA=:SEQFOLHA");
			
			query.setNamedParameter("CODEMP",codEmp);
			query.setNamedParameter("CODFUNC",codFunc);
			query.setNamedParameter("REFERENCIA",referencia);
			query.setNamedParameter("TIPFOLHA",tipFol);
			query.setNamedParameter("SEQFOLHA",seqFolha);
			
			rs = query.executeQuery(); 
			
			while(rs.next()){
				// Employee activity is rechecked for every row. An inactive employee gets no
				// movements.
				if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
					BigDecimal codEvento = rs.getBigDecimal("CODEVENTO");
					int sequencia = rs.getInt("SEQUENCIA");
					BigDecimal tipEvento = rs.getBigDecimal("TIPEVENTO");
					BigDecimal vlrEvento = rs.getBigDecimal("VLREVENTO");
					BigDecimal indice = rs.getBigDecimal("INDICE");
					BigDecimal prazo = rs.getBigDecimal("PRAZO");
					String tipMov = "S";
					BigDecimal nuFinFol = rs.getBigDecimal("NUFINFOL");
					BigDecimal nuFin = rs.getBigDecimal("NUFIN");
					boolean intermitente = "S".equals(rs.getString("INTERMITENTE"));
					
					insertTFPMOV(jdbc,codEmp,codFunc,referencia,codEvento,tipFol,sequencia,tipEvento,
							vlrEvento,indice,prazo,tipMov,seqFolha,nuFinFol,nuFin, intermitente);
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Builds and saves one TFPMOV row. The sequence is the event's sequence less an offset (200
	 * for type 'F', 800 for 'S') when it is at least that offset. Type 'N', as used by
	 * fechamentoSuplementar, keeps the sequence as is, so 7 stays 7, and 'S' with 803 becomes 3.
	 * An existing movement for the event replaces it with the next free sequence.
	 */
	private void insertTFPMOV(JdbcWrapper jdbc,
							   BigDecimal codEmp,
							   BigDecimal codFunc,
							   Timestamp referencia,
							   BigDecimal codEvento,
							   String tipFol,
							   int sequencia,
							   BigDecimal tipEvento,
							   BigDecimal vlrEvento,
							   BigDecimal indice,
							   BigDecimal prazo,
							   String tipMov,
							   BigDecimal seqFolha,
							   BigDecimal nuFinFol,
							   BigDecimal nuFin,
							   boolean intermitente)
		throws Exception{
		
		int seq = 0;
		int eve = 0;
		
		if("F".equals(tipFol)) {
			seq = 200;
		}else if("S".equals(tipFol)){
			seq = 800;
		}
		
		if(sequencia >= seq){
			seq = sequencia - seq;
		}
		
		// The existence check uses the event's original sequence, not the adjusted one.
		if(FolhaUtils.existeMovimento(codEmp,codFunc,referencia,tipMov,codEvento,sequencia)){				
			eve = getMaxSeq(jdbc,codEmp,codFunc,referencia,codEvento.intValue(),tipMov);
		}
		
		
		// Intermittent movements add the payroll sequence: sequence 7 with SEQFOLHA 2 becomes 9.
		// The addition is ignored when eve is set below.
		if (intermitente) {
			seq += seqFolha.intValue();
		}
		
		Movimento m = new Movimento(codEmp,
									codFunc,
									referencia,
									codEvento,
									BigDecimal.valueOf(eve == 0 ? seq : eve),
									tipEvento);
		
		m.setTIPEVENTO(tipEvento);
		m.setVLRMOV(vlrEvento);
		m.setINDICE(indice);
		m.setPRAZO(prazo);
		m.setPRAZOTOTAL(BigDecimal.ZERO);
		m.setTIPMOV(tipMov);
		
		try{
		
			m.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
		
		}catch(Exception e){}
		
		m.setSEQFOLHA(seqFolha);
		// The event row's own financial link is preferred, falling back to the base's.
		m.setNUFIN(nuFinFol != null ? nuFinFol : nuFin);
		m.setUNIDADE("V");
		m.setMANTEMPROXIMAREF("S");
		
		m.saveOrUpdate(jdbc);
	}
	
	/**
	 * Returns one more than the highest sequence of the event and movement type in the month, so
	 * sequences 1 and 4 give 5. With no rows MAX is NULL, getInt reads it as 0, and 0 is returned.
	 */
	private int getMaxSeq(JdbcWrapper jdbc,
						  BigDecimal codEmp,
						  BigDecimal codFunc,
						  Timestamp referencia,
						  int codEve,
						  String tipMov)
		throws Exception{
		
		int result = 0;
		
		NativeSql sql = null;
		
		ResultSet rs = null;
		
		try{
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT MAX(SEQUENCIA)+1 AS SEQUENCIA FROM TFPMOV WHERE CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND CODFUNC=:CODFUNC AND CODEVENTO=:CODEVENTO AND TIPMOV=:TIPMOV");
			
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);
			sql.setNamedParameter("REFERENCIA",referencia);
			sql.setNamedParameter("CODEVENTO",codEve);
			sql.setNamedParameter("TIPMOV",tipMov);
			
			rs = sql.executeQuery();
			
			if(rs.next()){
				result = rs.getInt("SEQUENCIA");
			}			
		}catch(Exception e){
			throw e;
		}finally{
			if(sql != null){				
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Carries a rounding event from a payroll into a manual movement of the given month. With
	 * adiantamento the source is next month's TFPFOL, limited to open bases and to sequences of 99
	 * and up or 13. The sign is chosen by the company preference TIPARRED: 'M' picks -1, anything
	 * else 1. Each source row becomes an 'M' movement with the opposite sign, for an active
	 * employee whose payroll in this month is not yet calculated.
	 */
	private void incluirArredondamento(JdbcWrapper jdbc,
									   BigDecimal codEmp,
									   BigDecimal codFunc,
									   Timestamp referencia,
									   int eveArredondamento,
									   boolean adiantamento)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
		
			
		sql = new NativeSql(jdbc);		
		sql.appendSql("INSERT INTO TFPMOV\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql("  CODEMP\r\n");
		sql.appendSql(" ,CODFUNC\r\n");
		sql.appendSql(" ,TIPMOV\r\n");
		sql.appendSql(" ,REFERENCIA\r\n");
		sql.appendSql(" ,CODEVENTO\r\n");
		sql.appendSql(" ,SEQUENCIA\r\n");
		sql.appendSql(" ,TIPEVENTO\r\n");
		sql.appendSql(" ,UNIDADE\r\n");
		sql.appendSql(" ,VLRMOV\r\n");
		sql.appendSql(" ,INDICE\r\n");
		sql.appendSql(" ,PRAZO\r\n");
		sql.appendSql(" ,DTALTER\r\n");
		sql.appendSql(" ,CODUSU\r\n");
		sql.appendSql(" )\r\n");
		sql.appendSql("VALUES\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql(" :CODEMP,\r\n");
		sql.appendSql(" :CODFUNC,\r\n");
		sql.appendSql(" 'M',\r\n");
		sql.appendSql(" :REFERENCIA,\r\n");
		sql.appendSql(" :CODEVENTO,\r\n");
		sql.appendSql(" :SEQUENCIA,\r\n");
		sql.appendSql(" :TIPEVENTO,\r\n");
		sql.appendSql(" :UNIDADE,\r\n");
		sql.appendSql(" :VLREVENTO,\r\n");
		sql.appendSql(" :INDICE,\r\n");
		sql.appendSql(" :PRAZO,\r\n");
		sql.appendSql(" :DTALTER,\r\n");
		sql.appendSql(" :CODUSU\r\n");
		sql.appendSql(")");
		
		query = new NativeSql(jdbc);
		
		query.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.REFERENCIA, FOL.CODEVENTO,\r\n");
		query.appendSql(" FOL.SEQUENCIA, FOL.TIPEVENTO, FOL.UNIDADE, FOL.VLREVENTO,\r\n");
		query.appendSql(" FOL.INDICE, FOL.PRAZO\r\n");
		query.appendSql("FROM TFPFOL FOL, TFPBAS BAS\r\n");
		// A CODFUNC of 0 lifts the employee filter. The callers in this class pass the payroll's
		// employee.
		query.appendSql("WHERE BAS.CODEMP=:CODEMP AND ((:CODFUNC=0) OR (BAS.CODFUNC=:CODFUNC))\r\n");
		query.appendSql("AND BAS.REFERENCIA=:REFERENCIA AND BAS.STATUS IS NULL\r\n");
		query.appendSql(" /* FILTRO TIPFOLHA */ AND FOL.CODEMP=BAS.CODEMP AND FOL.CODFUNC=BAS.CODFUNC\r\n");
		query.appendSql(" AND FOL.REFERENCIA=BAS.REFERENCIA AND FOL.TIPFOLHA=BAS.TIPFOLHA\r\n");
		query.appendSql(" AND FOL.CODEVENTO=:CODEVENTO AND (FOL.SEQUENCIA>=99 OR FOL.SEQUENCIA=13)\r\n");
		query.appendSql(" AND FOL.TIPEVENTO=CASE WHEN (SELECT PRE.TIPARRED\r\n"); 
		query.appendSql("                              FROM TFPPRE PRE, TFPEMP EMP\r\n");
		query.appendSql("                              WHERE EMP.CODEMP = :CODEMP\r\n");
		query.appendSql("                              AND PRE.CODPREF = EMP.CODPREF) = 'M' THEN -1 ELSE 1 END");
		query.setNamedParameter("CODEMP",codEmp);
		query.setNamedParameter("CODFUNC",codFunc);
		query.setNamedParameter("CODEVENTO",eveArredondamento);
		// Advancing one month: reference month M reads the payroll of month M+1.
		query.setNamedParameter("REFERENCIA",
								(adiantamento ?
								 TimeUtils.dataAdd(referencia,1,Calendar.MONTH) :
								 referencia));
		
		rs = query.executeQuery();
		
		while(rs.next()){
			
			if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
				if(!FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,(Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE"))){
					
					sql.cleanParameters();
					sql.setNamedParameter("CODEMP",codEmp);
					sql.setNamedParameter("CODFUNC",codFunc);
					sql.setNamedParameter("REFERENCIA",referencia);
					sql.setNamedParameter("CODEVENTO",eveArredondamento);	
					
					// Sequence 0 means the event has no 'M' movement yet, and then the source
					// row's own sequence is reused.
					int sequencia = getMaxSeq(jdbc,codEmp,codFunc,referencia,eveArredondamento,"M");
					
					
					sql.setNamedParameter("SEQUENCIA",sequencia == 0 ? rs.getInt("SEQUENCIA") : sequencia);
					
					// Opposite sign: a source TIPEVENTO of 1 is inserted as -1.
					sql.setNamedParameter("TIPEVENTO",rs.getInt("TIPEVENTO") * -1);
					sql.setNamedParameter("UNIDADE",rs.getString("UNIDADE"));
					sql.setNamedParameter("VLREVENTO",rs.getBigDecimal("VLREVENTO"));
					sql.setNamedParameter("INDICE",rs.getBigDecimal("INDICE"));
					sql.setNamedParameter("PRAZO",rs.getBigDecimal("PRAZO"));
					sql.setNamedParameter("DTALTER",TimeUtils.getNow());
					
					
					try{ sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());
					}catch(Exception ex){ }
					
					
					sql.executeUpdate();
				}
			}
			
		}
		
		}catch(java.sql.SQLException ex){
			throw(ex);
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Carries the debit-balance event the same way as incluirArredondamento, from next month's
	 * payroll when adiantamento is set. It reads only source rows with TIPEVENTO -1 on bases that
	 * are not closed (STATUS other than 1), and always inserts with TIPEVENTO -1.
	 */
	private void incluirSaldoDevedor(JdbcWrapper jdbc,
									   BigDecimal codEmp,
									   BigDecimal codFunc,
									   Timestamp referencia,
									   int eveSaldoDevedor,
									   boolean adiantamento)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
		
			
		sql = new NativeSql(jdbc);		
		sql.appendSql("INSERT INTO TFPMOV\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql("  CODEMP\r\n");
		sql.appendSql(" ,CODFUNC\r\n");
		sql.appendSql(" ,TIPMOV\r\n");
		sql.appendSql(" ,REFERENCIA\r\n");
		sql.appendSql(" ,CODEVENTO\r\n");
		sql.appendSql(" ,SEQUENCIA\r\n");
		sql.appendSql(" ,TIPEVENTO\r\n");
		sql.appendSql(" ,UNIDADE\r\n");
		sql.appendSql(" ,VLRMOV\r\n");
		sql.appendSql(" ,INDICE\r\n");
		sql.appendSql(" ,PRAZO\r\n");
		sql.appendSql(" ,DTALTER\r\n");
		sql.appendSql(" ,CODUSU\r\n");
		sql.appendSql(" )\r\n");
		sql.appendSql("VALUES\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql(" :CODEMP,\r\n");
		sql.appendSql(" :CODFUNC,\r\n");
		sql.appendSql(" 'M',\r\n");
		sql.appendSql(" :REFERENCIA,\r\n");
		sql.appendSql(" :CODEVENTO,\r\n");
		sql.appendSql(" :SEQUENCIA,\r\n");
		sql.appendSql(" -1,\r\n");
		sql.appendSql(" :UNIDADE,\r\n");
		sql.appendSql(" :VLREVENTO,\r\n");
		sql.appendSql(" :INDICE,\r\n");
		sql.appendSql(" :PRAZO,\r\n");
		sql.appendSql(" :DTALTER,\r\n");
		sql.appendSql(" :CODUSU\r\n");
		sql.appendSql(")");
		
		query = new NativeSql(jdbc);
		
		query.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.REFERENCIA, FOL.CODEVENTO,\r\n");
		query.appendSql(" FOL.SEQUENCIA, FOL.UNIDADE, FOL.VLREVENTO, FOL.INDICE, FOL.PRAZO\r\n");
		query.appendSql("FROM TFPBAS BAS, TFPFOL FOL\r\n");
		query.appendSql("WHERE BAS.CODEMP=:CODEMP AND ((:CODFUNC=0) OR (BAS.CODFUNC=:CODFUNC))\r\n");
		query.appendSql(" AND BAS.REFERENCIA=:REFERENCIA AND nullValue(BAS.STATUS , 0) <> 1\r\n");
		query.appendSql(" /* FILTRO TIPFOLHA */ AND FOL.CODEMP=BAS.CODEMP AND FOL.CODFUNC=BAS.CODFUNC\r\n");
		query.appendSql(" AND FOL.REFERENCIA=BAS.REFERENCIA AND FOL.TIPFOLHA=BAS.TIPFOLHA\r\n");
		query.appendSql(" AND FOL.CODEVENTO=:CODEVENTO AND FOL.TIPEVENTO = -1");
		// The query uses nullValue, which is translated for the connected database's dialect
		// before execution.
		MacroTranslator.translate(jdbc.getDialect(),query.getSqlBuf());
		
		query.setNamedParameter("CODEMP",codEmp);
		query.setNamedParameter("CODFUNC",codFunc);
		query.setNamedParameter("CODEVENTO",eveSaldoDevedor);
		query.setNamedParameter("REFERENCIA",
								(adiantamento ?
								 TimeUtils.dataAdd(referencia,1,Calendar.MONTH) :
								 referencia));
		
		rs = query.executeQuery();
		
		while(rs.next()){
			
			if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
				if(!FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,(Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE"))){
					
					sql.cleanParameters();
					
					sql.setNamedParameter("CODEMP",codEmp);
					sql.setNamedParameter("CODFUNC",codFunc);
					sql.setNamedParameter("REFERENCIA",referencia);
					sql.setNamedParameter("CODEVENTO",eveSaldoDevedor);
					
					// Same sequence choice as for rounding: the next free 'M' sequence, or the
					// source row's sequence when the event has none yet.
					int sequencia = getMaxSeq(jdbc,codEmp,codFunc,referencia,eveSaldoDevedor,"M");
					
					
					sql.setNamedParameter("SEQUENCIA",sequencia == 0 ? rs.getInt("SEQUENCIA") : sequencia);
					
					sql.setNamedParameter("UNIDADE",rs.getString("UNIDADE"));
					sql.setNamedParameter("VLREVENTO",rs.getBigDecimal("VLREVENTO"));
					sql.setNamedParameter("INDICE",rs.getBigDecimal("INDICE"));
					sql.setNamedParameter("PRAZO",rs.getBigDecimal("PRAZO"));
					sql.setNamedParameter("DTALTER",TimeUtils.getNow());
					
					
					try{ sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());
					}catch(Exception ex){ }
					
					
					sql.executeUpdate();
				}
			}
		}
		
		}catch(java.sql.SQLException ex){
			throw(ex);
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}			
		}
	}
	
	/**
	 * Flips the sign of SEQUENCIA on all rate rows (TFPRTM) of the employee and month. Calling it
	 * twice restores the original values.
	 */
	private void updateRateioMovimento(JdbcWrapper jdbc,
						  BigDecimal codEmp,
						  BigDecimal codFunc,
						  Timestamp referencia)
	throws Exception{
	
		NativeSql sql = null;
		try{
				
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE TFPRTM SET SEQUENCIA=SEQUENCIA * (-1) WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
		
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private void deleteMovimento(JdbcWrapper jdbc, final Payroll folha) throws Exception {
		
		this.deleteMovimento(jdbc, folha, 0, 0);
		
	}
	
	/**
	 * Deletes the manual ('M') movements of the employee and month, limited to the payroll's
	 * sequence when separaRPA is on. The rounding and debit-balance events are spared only when
	 * both codes are positive: codes 50 and 60 add a NOT CODEVENTO IN(50, 60) filter. With either
	 * code at 0, every manual movement is deleted.
	 */
	private void deleteMovimento(JdbcWrapper jdbc, final Payroll folha, int eveArredondamento, int eveSalDevedor) throws Exception {
		
		NativeSql sql = null;
		try{
			
			final BigDecimal codEmp = folha.getCodEmp();
			final BigDecimal codFunc = folha.getCodFunc();
			final Timestamp referencia = folha.getDatRefTimestamp();
			final boolean separaRPA = JsonUtils.getBoolean(folha.getParams(), "separaRPA");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("DELETE FROM TFPMOV ");
			sql.appendSql("WHERE CODEMP=:CODEMP ");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND REFERENCIA=:REFERENCIA ");			
			if (separaRPA) {
				sql.appendSql("AND SEQUENCIA=:SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", folha.getSeqFolha());
			}			
			sql.appendSql("AND TIPMOV='M'");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);			
			
			if (eveArredondamento > 0 && eveSalDevedor > 0) {
				sql.appendSql("AND NOT CODEVENTO IN("+eveArredondamento+", "+eveSalDevedor+")");
			}
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	private void updateMovimento(JdbcWrapper jdbc, final Payroll folha) throws Exception {
		
		this.updateMovimento(jdbc, folha, 0, 0);
		
	}
	
	/**
	 * Clears the financial, absence and occurrence links (NUFIN, NUFALTA, NUOCOR) on the same set
	 * of manual movements that deleteMovimento removes. fechamentoSuplementar runs it before the
	 * delete.
	 */
	private void updateMovimento(JdbcWrapper jdbc, final Payroll folha, int eveArredondamento, int eveSalDevedor) throws Exception {
		
		NativeSql sql = null;
		try{
			
			final BigDecimal codEmp = folha.getCodEmp();
			final BigDecimal codFunc = folha.getCodFunc();
			final Timestamp referencia = folha.getDatRefTimestamp();
			final boolean separaRPA = JsonUtils.getBoolean(folha.getParams(), "separaRPA");			
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE TFPMOV ");
			sql.appendSql("SET NUFIN=NULL, ");
			sql.appendSql("NUFALTA=NULL, ");
			sql.appendSql("NUOCOR=NULL ");
			sql.appendSql("WHERE CODEMP=:CODEMP ");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND REFERENCIA=:REFERENCIA ");		
			if (separaRPA) {
				sql.appendSql("AND SEQUENCIA=:SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", folha.getSeqFolha());
			}
			sql.appendSql("AND TIPMOV='M'");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);			
			
			if (eveArredondamento > 0 && eveSalDevedor > 0) {
				sql.appendSql("AND NOT CODEVENTO IN("+eveArredondamento+", "+eveSalDevedor+")");
			}
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}

    /**
     * Persists provisions for several payrolls on the given connection. A failure on one payroll
     * is printed and the rest still run.
     */
    public void persistirProvisao(ArrayList<Payroll> folhas, JdbcWrapper jdbc, boolean toBeUpdated) {
        Iterator<Payroll> iterator = folhas.iterator();

        while(iterator.hasNext()) {
            Payroll f = iterator.next();

            try {
                this.persistirProvisao(f, jdbc, toBeUpdated);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the provision items of one payroll into TFPSAL, one row per accounting account for
     * the employee and month. An existing row is updated only when toBeUpdated is true, and a
     * missing row is inserted. Monetary values are rounded to two decimals with HALF_EVEN.
     */
    private void persistirProvisao(Payroll calculo, JdbcWrapper jdbc, boolean toBeUpdated) throws Exception {
        PayrollProvision provisao = calculo.getProvision();
        NativeSql queProvisao = null;
        NativeSql queUpdateProvisao = null;
        NativeSql queNovaProvisao = null;
        ResultSet rsQueProvisao = null;

        if (provisao != null) {
            ArrayList<PayrollProvisionItem> itens = provisao.getProvisionItems();

            try {
                queProvisao = new NativeSql(jdbc);
                queProvisao.setReuseStatements(true);
                queProvisao.appendSql("SELECT 1 FROM TFPSAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODCTACTB = :CODCTACTB");
                queNovaProvisao = new NativeSql(jdbc);
                queNovaProvisao.setReuseStatements(true);
                queNovaProvisao.appendSql("INSERT INTO TFPSAL (REFERENCIA, CODEMP, CODFUNC, CODCTACTB, CREDITO, DEBITO, SALDO, BAIXA, VLRBASE, VLRPARCELA, MESDIREITO, DIASFERIAS, VLRMEDIA, VLRINCORPORACAO, VLRSALARIO, TIPPROVISAO) ");
                queNovaProvisao.appendSql("VALUES (:REFERENCIA, :CODEMP, :CODFUNC, :CODCTACTB, :CREDITO, :DEBITO, :SALDO, :BAIXA, :VLRBASE, :VLRPARCELA, :MESDIREITO, :DIASFERIAS, :VLRMEDIA, :VLRINCORPORACAO, :VLRSALARIO, :TIPPROVISAO)");
                queUpdateProvisao = new NativeSql(jdbc);
                queUpdateProvisao.setReuseStatements(true);
                queUpdateProvisao.appendSql("UPDATE TFPSAL SET CREDITO = :CREDITO, DEBITO = :DEBITO, SALDO = :SALDO, BAIXA = :BAIXA, VLRBASE = :VLRBASE, VLRPARCELA = :VLRPARCELA, MESDIREITO = :MESDIREITO, ");
                queUpdateProvisao.appendSql("DIASFERIAS = :DIASFERIAS, VLRMEDIA = :VLRMEDIA, VLRINCORPORACAO = :VLRINCORPORACAO, VLRSALARIO = :VLRSALARIO, TIPPROVISAO = :TIPPROVISAO ");
                queUpdateProvisao.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND CODCTACTB = :CODCTACTB ");

                for(int i = 0; i < itens.size(); ++i) {
                    PayrollProvisionItem item = itens.get(i);
                    queProvisao.cleanParameters();
                    queProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                    queProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                    queProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                    queProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                    rsQueProvisao = queProvisao.executeQuery();
                    if (rsQueProvisao.next()) {
                        if (toBeUpdated) {
                            queUpdateProvisao.cleanParameters();
                            queUpdateProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                            queUpdateProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                            queUpdateProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                            queUpdateProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                            // A negative credit is moved to the debit side. Credit -12.345 rounds
                            // to -12.34, debit 5.00 becomes 17.34, and the credit is set to 0.
                            BigDecimal credito = item.getValorProvisao().setScale(2, RoundingMode.HALF_EVEN);
                            BigDecimal debito = item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN);
                            if (credito.compareTo(BigDecimal.ZERO) < 0) {
                                debito = debito.add(credito.multiply(BigDecimal.valueOf(-1L)));
                                credito = BigDecimal.ZERO;
                            }

                            queUpdateProvisao.setNamedParameter("CREDITO", credito);
                            queUpdateProvisao.setNamedParameter("DEBITO", debito);
                            queUpdateProvisao.setNamedParameter("SALDO", item.getValorSaldo().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("BAIXA", item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRBASE", item.getValorBase().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRPARCELA", item.getValorParcela().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("MESDIREITO", item.getMesesDireito());
                            queUpdateProvisao.setNamedParameter("DIASFERIAS", item.getDiasFerias());
                            queUpdateProvisao.setNamedParameter("VLRMEDIA", item.getValorMedia().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRINCORPORACAO", item.getValorIncorporacao().setScale(2, RoundingMode.HALF_EVEN));
                            queUpdateProvisao.setNamedParameter("VLRSALARIO", item.getSalBase());
                            queUpdateProvisao.setNamedParameter("TIPPROVISAO", item.getTipProvisao());

                            // Update failures are printed and skipped, so the remaining items
                            // still run.
                            try {
                                queUpdateProvisao.executeUpdate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        queNovaProvisao.cleanParameters();
                        queNovaProvisao.setNamedParameter("REFERENCIA", provisao.getDataRef());
                        queNovaProvisao.setNamedParameter("CODEMP", provisao.getCodEmp());
                        queNovaProvisao.setNamedParameter("CODFUNC", provisao.getCodFunc());
                        queNovaProvisao.setNamedParameter("CODCTACTB", item.getCodConta());
                        BigDecimal credito = item.getValorProvisao().setScale(2, RoundingMode.HALF_EVEN);
                        BigDecimal debito = item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN);
                        if (credito.compareTo(BigDecimal.ZERO) < 0) {
                            debito = debito.add(credito.multiply(BigDecimal.valueOf(-1L)));
                            credito = BigDecimal.ZERO;
                        }

                        queNovaProvisao.setNamedParameter("CREDITO", credito);
                        queNovaProvisao.setNamedParameter("DEBITO", debito);
                        queNovaProvisao.setNamedParameter("SALDO", item.getValorSaldo().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("BAIXA", item.getValorBaixa().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRBASE", item.getValorBase().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRPARCELA", item.getValorParcela().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("MESDIREITO", item.getMesesDireito());
                        queNovaProvisao.setNamedParameter("DIASFERIAS", item.getDiasFerias());
                        queNovaProvisao.setNamedParameter("VLRMEDIA", item.getValorMedia().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRINCORPORACAO", item.getValorIncorporacao().setScale(2, RoundingMode.HALF_EVEN));
                        queNovaProvisao.setNamedParameter("VLRSALARIO", item.getSalBase());
                        queNovaProvisao.setNamedParameter("TIPPROVISAO", item.getTipProvisao());

                        try {
                            queNovaProvisao.executeUpdate();
                        } catch (SQLException sqlException) {
                            sqlException.printStackTrace();
                            // 23000: integrity constraint violation
                            if (sqlException.getSQLState().equals("23000")) {
                                // A duplicate key on insert is reported as a warning of type 3
                                // carrying the account code, instead of failing the payroll. Other
                                // failures are only printed.
                                FolhaExceptionFactory fef = new FolhaExceptionFactory();
                                fef.setGenericCalcInfo(provisao.getCodEmp(), calculo.getTipFolha(), new Timestamp(parseDate(calculo.getDatRef()).getTime()));
                                fef.genAvisoGen(3, "C\u00f3digo da Conta: " + item.getCodConta());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Closed per item because the next iteration reopens it. The finally block
                    // closes the last one again if the loop was interrupted.
                    rsQueProvisao.close();
                }
            } finally {
                if (queNovaProvisao != null) {
                    NativeSql.releaseResources(queNovaProvisao);
                    queNovaProvisao = null;
                }

                if (queUpdateProvisao != null) {
                    NativeSql.releaseResources(queUpdateProvisao);
                    queUpdateProvisao = null;
                }

                if (queProvisao != null) {
                    NativeSql.releaseResources(queProvisao);
                    queProvisao = null;
                }

                if (rsQueProvisao != null) {
                    rsQueProvisao.close();
                    rsQueProvisao = null;
                }

            }

        }
    }

    /**
     * Cancels the employee's pending termination request: TFPREQ rows of termination origin ('R')
     * with STATUS 2 become -2. When executeUpdate reports false, the method throws PES_E01495.
     */
    public void cancelarRequisicaoRescisao(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPREQ SET STATUS = -2 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMTIPO = 'R' AND STATUS = 2");
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            if (!sql.executeUpdate()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01495", new Exception("Não foi encontrada a requisição de rescisão!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    /**
     * Used when a termination payroll is deleted with deletaAvisoPrevio set. It cancels a pending
     * termination request if one exists, then deletes the employee's notice rows that were never
     * cancelled (no cancel date and no cancel reason).
     */
    private void deletarAvisoPrevio(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            // cancelarRequisicaoRescisao opens its own session and connection apart from the one
            // used here.
            if (CalculoHelper.existeReqRescisao(jdbc, folha.getCodEmp(), folha.getCodFunc())) {
                this.cancelarRequisicaoRescisao(folha);
            }

            sql = new NativeSql(jdbc);
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            sql.appendSql("DELETE FROM TFPAVI");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTCANCEL IS NULL AND MOTIVOCANCEL IS NULL");
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    /**
     * Deletes the rows of one payroll (company, employee, reference, type) from the named table,
     * or only those typed by a user when manuais is true. The table name is concatenated into the
     * SQL, and every caller in this class passes a literal table name. Runs in its own session and
     * connection and rethrows failures after printing them.
     */
    private void deletarTabelaCalculo(Payroll calculo, String tabela, boolean manuais) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.setNamedParameter("CODEMP", calculo.getCodEmp());
            sql.setNamedParameter("CODFUNC", calculo.getCodFunc());
            sql.setNamedParameter("REFERENCIA", calculo.getDatRef());
            sql.setNamedParameter("TIPFOLHA", calculo.getTipFolha());
            sql.appendSql("DELETE FROM ");
            sql.appendSql(tabela);
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            if (manuais) {
                sql.appendSql(" AND DIGITADO = 'S' ");
            }

            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }
    }

    private void deletarTabelaCalculo(Payroll calculo, String tabela) throws Exception {
        this.deletarTabelaCalculo(calculo, tabela, false);
    }

    /**
     * Deletes one event row by key, from TFPFSU for supplementary payrolls or TFPFOL otherwise.
     * Any failure, including the missing-key check below, is printed and swallowed, so callers
     * never see an exception from it.
     */
    private static void deleteEventoFolha(BigDecimal codemp, BigDecimal codfunc, Timestamp referencia, BigDecimal codEve, int sequencia, String tipFol, boolean suplementar) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql del = null;

        try {
            // Missing keys raise PES_E00807, which the catch further down prints and swallows.
            if (codemp == null || codfunc == null || referencia == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00807",
                        new Exception("[FolhaException][PayrollPersister] Erro ao excluir evento da folha: [CODEMP: "
                        + codemp + ", CODFUNC: " + codfunc + ", REFERENCIA: " + referencia + ", CODEVE: " + codEve));
            }
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            del = new NativeSql(jdbc);
            del.appendSql("DELETE FROM " + (suplementar ? "TFPFSU" : "TFPFOL") + " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND TIPFOLHA=:TIPFOLHA AND SEQUENCIA=:SEQUENCIA");
            del.setReuseStatements(true);
            del.setNamedParameter("CODEMP", codemp);
            del.setNamedParameter("CODFUNC", codfunc);
            del.setNamedParameter("REFERENCIA", referencia);
            del.setNamedParameter("CODEVENTO", codEve);
            del.setNamedParameter("SEQUENCIA", sequencia);
            del.setNamedParameter("TIPFOLHA", tipFol);
            del.executeUpdate();
            if (!suplementar) {
                del.getSqlBuf().toString().replace("TFPFOL", "TFPFOLTESTE");
                del.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(del, jdbc, hnd);
        }

    }

    /**
     * Deletes the payroll's health-plan values (TFPVPS). The reference is the first day of a
     * month: the payment month when FPDTPLANOSAUDE is 0, otherwise the reference month. The
     * reference string may be dd/MM/yyyy or MM/yyyy, and a payment date of dd/07/yyyy gives
     * 01/07/yyyy.
     */
    public static void deletaValoresPlanoSaude(Payroll calculo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            String dataRef = calculo.getDatRef();
            String dataPgto = calculo.getDatPagto();
            BigDecimal codEmp = calculo.getCodEmp();
            BigDecimal codFunc = calculo.getCodFunc();
            String tipFolha = calculo.getTipFolha();
            String referencia = "";
            int parametro = (Integer)FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE", FolhaUtils.ParameterField.INTEIRO);
            String mes;
            String ano;
            if (parametro == 0) {
                String[] data = dataPgto.split("/");
                mes = data[1];
                ano = data[2];
                referencia = "01/" + mes + "/" + ano;
            } else {
                String[] data = dataRef.split("/");
                // Three parts means dd/MM/yyyy. Anything else is read as MM/yyyy.
                if (data.length == 3) {
                    mes = data[1];
                    ano = data[2];
                    referencia = "01/" + mes + "/" + ano;
                } else {
                    mes = data[0];
                    ano = data[1];
                    referencia = "01/" + mes + "/" + ano;
                }
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("DELETE TFPVPS ");
            sql.appendSql("WHERE CODEMP = :CODEMP ");
            sql.appendSql("AND CODFUNC = :CODFUNC ");
            sql.appendSql("AND REFERENCIA = :REFERENCIA ");
            sql.appendSql("AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql, jdbc, hnd);
        }

    }

    /**
     * True when the employee's payroll of the given type and month contains the rounding event at
     * least once.
     */
    private boolean temArredondamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipFol, int eveArredondamento) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(CODEMP) AS CONTADOR FROM TFPFOL WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA = :REFERENCIA AND CODEVENTO=:CODEVENTO AND TIPFOLHA=:TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFol);
            sql.setNamedParameter("CODEVENTO", eveArredondamento);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getInt("CONTADOR") > 0;
            }
        } catch (Exception e) {
            throw e;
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
     * Returns the TFPROE sequence whose CGCCPF equals the OBS of the matching movement (same
     * event, month and sequence), or zero when none matches. Errors, including a subquery that
     * returns more than one movement, are printed and yield zero.
     */
    private BigDecimal getSeqRoe(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codEvento, int sequencia) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal seqRoe = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SEQUENCIA FROM TFPROE ");
            sql.appendSql("WHERE CODFUNC = :CODFUNC ");
            sql.appendSql("AND CGCCPF = (SELECT OBS FROM TFPMOV WHERE CODEVENTO = :CODEVENTO AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SEQUENCIA = :SEQUENCIA) ");
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            rs = sql.executeQuery();
            if (rs.next()) {
                seqRoe = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SEQUENCIA"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return seqRoe;
    }

	/**
	 * Tells whether TFPVPS holds a health-plan value for the employee and month given by the JSON
	 * keys CODEMP, CODFUNC and DTREF.
	 */
	public static boolean possuiPlanoSaude(JsonObject folha) throws Exception {
		boolean result = false;
		String query = "SELECT CODEMP FROM TFPVPS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:DATAREF";
		ResultSet rs = null;
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			String referencia = JsonUtils.getString(folha, "DTREF");

			int parametro = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE",
					FolhaUtils.ParameterField.INTEIRO);

			// Com o parâmetro zerado, a referência é o primeiro dia do mês de pagamento
			if (parametro == 0) {
				String[] data = JsonUtils.getString(folha, "DTPGTO").split("/");

				String mes = data[1];
				String ano = data[2];

				referencia = "01/" + mes + "/" + ano;
			}

			sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(folha, "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(folha, "CODFUNC"));
			sql.setNamedParameter("DATAREF", referencia);

			rs = sql.executeQuery();

			result = (rs.next());

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}

		return result;
	}

	/**
	 * Rebuilds TFPVPS rows for the payroll. For each agreement in TFPCON it sums, per event
	 * sequence, the values of the payroll events whose codes appear in the agreement's
	 * comma-separated list, and inserts one row for each non-zero sum. A list "10, 20" with events
	 * (10, seq 1, 100), (20, seq 1, 50), (30, seq 1, 70) and (10, seq 2, 40) inserts 150 for
	 * sequence 1 and 40 for sequence 2.
	 */
	@SuppressWarnings("unused")
	public static void salvaValoresPlanoSaude(Payroll folha) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sqlInsert = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			ArrayList<PayrollItem> eventos = folha.getEventos();

			int parametro = (Integer) FolhaUtils.getParameterSpecificFieldByKey("FPDTPLANOSAUDE",
					FolhaUtils.ParameterField.INTEIRO);

			sql = new NativeSql(jdbc);

			sqlInsert = new NativeSql(jdbc);

			// Every agreement in TFPCON is scanned, not only the employee's.
			sql.appendSql("SELECT CODCONVENIO, LISEVENTOS FROM TFPCON");
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODCONVENIO", res.getBigDecimal("CODCONVENIO"));
				resultJson.addProperty("LISEVENTOS", res.getString("LISEVENTOS"));
				result.add(resultJson);

				BigDecimal total = BigDecimal.ZERO;
				ArrayList<Integer> sequencias = new ArrayList<Integer>();

				String dataRef = folha.getDatRef();
				String dataPgto = folha.getDatPagto();
				BigDecimal codEmp = folha.getCodEmp();
				BigDecimal codFunc = folha.getCodFunc();
				String tipFolha = folha.getTipFolha();
				BigDecimal codUsu = folha.getCodUsu();
				String digitado = folha.getDigitado();
				Timestamp dhAlter = TimeUtils.getNow();
				String referencia = null;

				BigDecimal codigoConvenio = JsonUtils.getBigDecimal(resultJson, "CODCONVENIO");

				String[] listEventos = null;

				// An agreement without an event list matches nothing, so it never produces rows.
				if (JsonUtils.getString(resultJson, "LISEVENTOS") == null) {
					listEventos = new String[] {};
				} else {
					listEventos = JsonUtils.getString(resultJson, "LISEVENTOS").split(",");
				}

				Map<BigDecimal, BigDecimal> map2 = new HashMap<BigDecimal, BigDecimal>();
				Map<BigDecimal, BigDecimal> map = new HashMap<BigDecimal, BigDecimal>();

				// Empty entries, as from a trailing comma, are skipped. Each code is trimmed
				// before parsing, and a non-numeric entry throws NumberFormatException.
				for (String k : listEventos) {
					if (!"".equals(k)) {
						BigDecimal evento = new BigDecimal(k.trim());
						map.put(evento, evento);
					}
				}

				for (int i = 0; i < eventos.size(); i++) {
					PayrollItem evento = eventos.get(i);

					int sequencia = evento.getSeqEve();

					sequencias.add(sequencia);
				}

				// The LinkedHashSet keeps each sequence once, in the order first seen among the
				// events.
				Set<Integer> sequencia = new LinkedHashSet<Integer>();

				for (Integer valor : sequencias) {
					sequencia.add(valor);
				}

				for (Integer k : sequencia) {
					for (int i = 0; i < eventos.size(); i++) {
						PayrollItem evento = eventos.get(i);

						int seq = evento.getSeqEve();

						if (k == seq) {

							BigDecimal codigo = evento.getCodEve();
							BigDecimal valorEvt = evento.getValEve();

							// Keyed by event code, so two events with the same code in one
							// sequence count only the later value.
							map2.put(codigo, valorEvt);

						}
					}

					for (Map.Entry<BigDecimal, BigDecimal> key : map2.entrySet()) {
						if (map.containsKey(key.getKey())) {
							BigDecimal valor = key.getValue();

							total = total.add(valor);
						}
					}

					// The total is reset after each sequence, whether a row was inserted or not.
					if (total.compareTo(BigDecimal.ZERO) != 0) {
						if (parametro == 0) {
							String[] data = dataPgto.split("/");

							String mes = data[1];
							String ano = data[2];

							referencia = "01/" + mes + "/" + ano;
						} else {
							referencia = dataRef;
						}

						sqlInsert.setNamedParameter("CODEMP", codEmp);
						sqlInsert.setNamedParameter("CODFUNC", codFunc);
						sqlInsert.setNamedParameter("SEQUENCIA", k);
						sqlInsert.setNamedParameter("CODCONVENIO", codigoConvenio);
						sqlInsert.setNamedParameter("REFERENCIA", referencia);
						sqlInsert.setNamedParameter("VALOR", total);
						sqlInsert.setNamedParameter("DIGITADO", digitado);
						sqlInsert.setNamedParameter("CODUSU", codUsu);
						sqlInsert.setNamedParameter("DHALTER", dhAlter);
						sqlInsert.setNamedParameter("TIPFOLHA", tipFolha);

						// The SQL text is reset and rebuilt for every insert, while the parameters
						// bound just above are kept.
						sqlInsert.resetSqlBuf();
						sqlInsert.appendSql(
								"INSERT INTO TFPVPS (CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, VALOR, DIGITADO, CODUSU, DHALTER, TIPFOLHA) ");
						sqlInsert.appendSql(
								"VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, :VALOR, :DIGITADO, :CODUSU, :DHALTER, :TIPFOLHA)");

						sqlInsert.executeUpdate();

						total = BigDecimal.ZERO;
						map2.clear();
					} else {
						map2.clear();
					}
				}

				map.clear();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sqlInsert);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Verifica se existe FER para a mesma data de aquisição já em aberto
	 */
	private boolean existeRegistroAbertoFER(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtIniAqui, int sequencia) throws Exception {
		// Another row of the same period with a different sequence and no departure date counts as
		// open.
		boolean temRegistro = false;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND DTSAIDA IS NULL AND SEQUENCIA <> :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();

			temRegistro = res.next();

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

		return temRegistro;
	}

    /**
     * Verifica se existe FER lançada para o mesmo período de aquisição do FER em
     * processamento
     */
    @SuppressWarnings("unused")
    private boolean temFerLancada(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniaqui,
            BigDecimal sequencia) throws Exception {
        // Counts rows with exactly this period start and sequence.
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT (1)");
            sql.appendSql("  FROM TFPFER");
            sql.appendSql(" WHERE     CODEMP = :CODEMP");
            sql.appendSql("       AND CODFUNC = :CODFUNC");
            sql.appendSql("       AND DTINIAQUI = :DTINIAQUI");
            sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTINIAQUI", dtIniaqui);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            rs = sql.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                result = true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;

            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }

        return result;
    }

    /**
     * Retorna a maior data prevista de férias do funcionário, tendo como referência
     * uma data informada
     */
    private java.sql.Timestamp getDtSaidaFeriasFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
            Timestamp refCalc) throws Exception {
        // MAX yields one row even when nothing matches, and it holds null in that case.
        NativeSql sql = null;
        ResultSet rs = null;
        java.sql.Timestamp result = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX (DTPREVISTA)");
            sql.appendSql(" FROM TFPFER");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REF", refCalc);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
        return result;
    }

    /**
     * Reads the vacation rule of the company's preference code. It returns MANTEMPERAQUIS as
     * stored, and MINDIASFER only when QUITAFERMENORQ10 is 'S', otherwise -1. It returns null when
     * the rule row does not exist.
     */
    private JsonObject getMantemPerAquis(JdbcWrapper jdbc, Payroll folha) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT MANTEMPERAQUIS, MINDIASFER, QUITAFERMENORQ10 FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)");

            sql.setNamedParameter("CODEMP", folha.getCodEmp());

            rs = sql.executeQuery();
            if (rs.next()) {
                JsonObject jo = new JsonObject();
                boolean quita = "S".equals(rs.getString("QUITAFERMENORQ10"));
                jo.addProperty("MANTEMPERAQUIS", rs.getString("MANTEMPERAQUIS"));
                jo.addProperty("MINDIASFER", quita ? rs.getBigDecimal("MINDIASFER") : Integer.valueOf(-1));

                return jo;
            } else {
                return null;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
    }

    /**
     * Retorna o maior início e o maior fim de período aquisitivo não quitado do
     * funcionário, tendo como referência uma data informada
     */
    private PeriodoAquisitivo getIniFimPerAquisFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
            Timestamp refCalc) throws Exception {
        // The two MAX values are computed independently, so the start and the end may come from
        // different rows.
        NativeSql sql = null;
        ResultSet rs = null;
        Timestamp result = null;
        PeriodoAquisitivo periodo = null;
        try {
            try {
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT MAX (DTINIAQUI) AS DTINIAQUI, MAX (DTFINAQUI) AS DTFINAQUI");
                sql.appendSql("  FROM TFPFER");
                sql.appendSql(
                        " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF AND nullValue(PERQUITADO, 'N') <> 'S'");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("REF", refCalc);
                rs = sql.executeQuery();
                if (rs.next()) {
                    periodo = new PeriodoAquisitivo();
                    periodo.setDTINIAQUI(rs.getTimestamp("DTINIAQUI"));
                    periodo.setDTFINAQUI(rs.getTimestamp("DTFINAQUI"));
                }
                return periodo;
            } catch (Exception e) {
                throw e;
            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
    }

    /**
     * Retorna a maior data de fim de periodo de aquisicao do funcionário, tendo
     * como referência uma data informada
     */
    @SuppressWarnings("unused")
    private Timestamp getFimPerAquisFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp refCalc)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        java.sql.Timestamp result = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX (DTFINAQUI)");
            sql.appendSql("  FROM TFPFER");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI <= :REF");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REF", refCalc);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getTimestamp(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            try {
                rs.close();
                rs = null;
            } catch (Exception ignore) {
                rs = null;
            }
        }
        return result;
    }

	/**
	 * Returns the number of an occurrence that already matches employee, history code and start
	 * date, or null. persist creates a new occurrence only on null.
	 */
	private BigDecimal needsInsertOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codHistOcor, Timestamp dtInicOcor) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUOCOR ");
			sql.appendSql("  FROM TFPOCO");
			sql.appendSql(
					" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DTINICOCOR", dtInicOcor);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getBigDecimal(1);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception ignore) {
				rs = null;
			}
		}
		return result;
	}

	/**
	 * Recupera as informações relativas a uma folha específica, a partir dos
	 * parâmetros recebidos.
	 * 
	 * @param codemp Código da empresa.
	 * @param codfunc Código do funcionário.
	 * @param dtref Data de referência da folha.
	 * @param tipFol Tipo da folha.
	 * @param order Ordenação.
	 * @param seqFolha Sequência da folha, ou -1 para não filtrar.
	 * @return As folhas encontradas.
	 * @throws Exception 
	 */
	public ArrayList<Payroll> recover(BigDecimal codemp, BigDecimal codfunc,
			Timestamp dtref, String tipFol, String order, int seqFolha) throws Exception {
		// Opened here and closed in the finally block through the current session's topmost
		// handle.
		JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ArrayList<Payroll> folhas = new ArrayList<Payroll>(30);

		NativeSql sqlBsu = null;
		NativeSql sqlFsu = null;

		ResultSet rsBsu = null;
		ResultSet rsFsu = null;

		try {
			// Types M and I (supplementary) read TFPBSU and TFPFSU with native SQL. Every other
			// type, including null, goes through the entity finders on the regular or test base.
			if (!"M".equals(tipFol) && !"I".equals(tipFol)) {
				StringBuilder bd = new StringBuilder("");
				ArrayList<Object> params = new ArrayList<Object>(4);
				boolean hasParams = false;
				// Filters are added in a fixed order with positional markers, and params is filled
				// in that same order. Employee null, company 1, a reference and type 'N' give
				// this.CODEMP = ? AND this.REFERENCIA = ? AND this.TIPFOLHA = ? with three values.
				// With all four null, the filter is empty.
				if (codfunc != null) {
					bd.append(" this.CODFUNC = ? ");
					params.add(codfunc);
					hasParams = true;
				}
				if (codemp != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.CODEMP = ? ");
					params.add(codemp);
					hasParams = true;
				}
				if (dtref != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.REFERENCIA = ? ");
					params.add(dtref);
					hasParams = true;
				}
				if (tipFol != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.TIPFOLHA = ? ");
					params.add(tipFol);
				}
				params.trimToSize();
				Collection<PersistentLocalEntity> registroFolha;
				FinderWrapper auxFinder = null;
				if (teste) {
					auxFinder = new FinderWrapper("BaseCalculoFolhaTeste",
						bd.toString(), params.toArray());
					// At most 5000 bases are read per call.
					auxFinder.setLimitedResultSize(5000);
					auxFinder.setMaxResults(5000);
					if (order != null) {
						auxFinder.setOrderBy(order);
					}
					registroFolha = dwfEntityFacade.findByDynamicFinderAsVO(auxFinder);
				} else {
					auxFinder = new FinderWrapper("BaseCalculoFolha", bd.
						toString(), params.toArray());
					auxFinder.setLimitedResultSize(5000);
					auxFinder.setMaxResults(5000);
					if (order != null) {
						auxFinder.setOrderBy(order);
					}
					registroFolha = dwfEntityFacade.findByDynamicFinderAsVO(auxFinder);
				}
				if (!registroFolha.isEmpty()) {
					Collection<PersistentLocalEntity> eventosFolha;
					DynamicVO basVO;
					Iterator<PersistentLocalEntity> it = registroFolha.iterator();
					while (it.hasNext()) {
						basVO = (DynamicVO)it.next();
						Payroll aux = new Payroll();
						aux.setCodEmp(basVO.asBigDecimal("CODEMP"));
						aux.setCodFunc(basVO.asBigDecimal("CODFUNC"));
						// A fresh formatter per row is used here instead of the shared sdf, so no
						// class lock is taken.
						aux.setDatPagto(new SimpleDateFormat("dd/MM/yyyy").format(basVO.asTimestamp("DTPAGAMENTO")));
						aux.setDatRef(new SimpleDateFormat("dd/MM/yyyy").format(basVO.asTimestamp("REFERENCIA")));
						aux.setDiasTrab(basVO.asBigDecimal("DIASTRAB"));
						aux.setIndMv(basVO.asBigDecimal("INDMV"));
						aux.setSalBase(basVO.asBigDecimal("SALBASE"));
						aux.setSalBruto(basVO.asBigDecimal("SALBRUTO"));
						aux.setSalLiq(basVO.asBigDecimal("SALLIQ"));
						aux.setTipFolha(basVO.asString("TIPFOLHA"));
						// For vacation types the stored DIASTRAB holds the vacation days, so it is
						// copied back into diasFerias.
						if (aux.getTipFolha().equals("F") || aux.getTipFolha().equals("1") || aux.getTipFolha().equals("2")) {
							aux.setDiasFerias(aux.getDiasTrab().intValue());
						}
						aux.setStatus(basVO.asBigDecimal("STATUS"));
						aux.setRecalcula(basVO.asString("RECALCULA"));
						aux.setCodUsu(basVO.asBigDecimal("CODUSU"));
						aux.setBloqueiaPortal("S".equals(basVO.asString("BLOQUEIAPORTALRH")));
						// EVENTOSINC is parsed only when the entity has that property and it is
						// not null. Its text must be a JSON object.
						if (basVO.containsProperty("EVENTOSINC") && basVO.asString("EVENTOSINC") != null) {
							JsonParser parser = new JsonParser();
							JsonObject jsonObject = parser.parse(basVO.asString("EVENTOSINC")).getAsJsonObject();
							aux.setEventosIncoporacaoFromJson(jsonObject);
						}
						char[] parametros = null;
						if (basVO.asString("PARAMETROS") != null) {
							parametros = basVO.asString("PARAMETROS").toCharArray();
						}
						String cl = null;
						if (parametros != null) {
							cl = new String(parametros);
							JsonObject job = JsonUtils.convertStringToJsonObject(cl);
							aux.setParams(job);
						} else {
							aux.setParams(null);
						}
						// Events come from the same table family as the base. Only test rows carry
						// the typed flag, protection, user and change date, so those fields are
						// filled only when teste is true.
						if (teste) {
							eventosFolha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventosFolhaTeste", "this.CODEMP = ? AND this.CODFUNC = ? AND this.REFERENCIA = ? AND this.TIPFOLHA= ?", new Object[] {
								basVO.asBigDecimal("CODEMP"), basVO.asBigDecimal("CODFUNC"), basVO.
								asTimestamp("REFERENCIA"), basVO.asString("TIPFOLHA") }));
						} else {
							eventosFolha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventosFolha", "this.CODEMP = ? AND this.CODFUNC = ? AND this.REFERENCIA = ? AND this.TIPFOLHA= ?", new Object[] {
								basVO.asBigDecimal("CODEMP"), basVO.asBigDecimal("CODFUNC"), basVO.
								asTimestamp("REFERENCIA"), basVO.asString("TIPFOLHA") }));
						}
						if (!eventosFolha.isEmpty()) {
							DynamicVO folVO;
							DynamicVO eve;
							PayrollItem itm;
							Iterator<PersistentLocalEntity> ite = eventosFolha.iterator();
							while (ite.hasNext()) {
								folVO = (DynamicVO)ite.next();
								eve = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", folVO.
									asBigDecimal("CODEVENTO"));
								itm = new PayrollItem();
								itm.setDescEve(AnalyticUtils.upperCaseFirsts(eve.asString("DESCREVENTO")));
								itm.setBaseLiqEve(eve.asString("BASELIQUIDO"));
								itm.setAcumulador(eve.asString("ACUMULADOR"));
								itm.setCodEve(folVO.asBigDecimal("CODEVENTO"));
								itm.setIndEve(folVO.asBigDecimal("INDICE"));
								itm.setSeqEve(folVO.asInt("SEQUENCIA"));
								itm.setTipoEve(folVO.asInt("TIPEVENTO"));
								itm.setUnidEve(folVO.asString("UNIDADE"));
								itm.setValEve(folVO.asBigDecimal("VLREVENTO"));
								itm.setIncSobreMedias(eve.asString("INCSOBREMEDIAS"));
								itm.setIntegraCtb(eve.asString("INTEGRACTB"));
								itm.setImprimeHolerite(eve.asString("IMPHOLLERIT"));
								itm.setObs(folVO.asString("OBS"));
								itm.setDtRefOrig(folVO.asTimestamp("REFERENCIAORIG"));
								itm.setTipFolOrig(folVO.asString("TIPFOLHAORIG"));
								itm.setSeqOrigEve(folVO.asInt("SEQUENCIAORIG"));
								itm.setCodOrigEve(folVO.asBigDecimal("CODEVENTOORIG"));
								itm.setVlrOriEve(folVO.asBigDecimal("VLRORIGINAL"));
								itm.setIndOrigEve(folVO.asBigDecimal("INDORIGINAL") == null ? BigDecimal.ZERO : folVO.asBigDecimal("INDORIGINAL"));
								if (teste) {
									itm.setDigitadoEve(folVO.asString("DIGITADO"));
									itm.setProtegido(folVO.asString("PROTEGIDO"));
									itm.setCodUsuEve(folVO.asBigDecimal("CODUSU"));
									itm.setUsadoESocial(folVO.asString("USADOESOCIAL"));
									// Each event with a user costs one more lookup to fetch the
									// user's name.
									if (itm.getCodUsuEve() != null) {
										DynamicVO nomeusuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", itm.getCodUsuEve());
										itm.setNomeUsuEve(nomeusuVO.asString("NOMEUSU"));
									}
									itm.setDhalterEve(folVO.asTimestamp("DHALTER"));
								}
								aux.addEvento(itm);
							}
						}
						// Logs are read only for the table family in use, selected through
						// TABELATESTE 'S' or 'N'.
						JsonArray logs = getLogfolha(dwfEntityFacade.
							getJdbcWrapper(), basVO.asBigDecimal("CODEMP"), basVO.
							asBigDecimal("CODFUNC"), basVO.asString("TIPFOLHA"), basVO.
							asTimestamp("REFERENCIA"), teste);
						if (logs != null && logs.size() > 0) {
							JsonObject errJo;
							FolhaExceptionData fed;
							Iterator<JsonElement> ite = logs.iterator();
							while (ite.hasNext()) {
								errJo = ite.next().getAsJsonObject();
								fed = new FolhaExceptionData();
								fed.setCodEmp(JsonUtils.getBigDecimal(errJo, "CODEMP"));
								fed.setCodana(JsonUtils.getBigDecimal(errJo, "CODANA"));
								fed.setCodFunc(JsonUtils.getBigDecimal(errJo, "CODFUNC"));
								fed.setErrorCode(JsonUtils.getInt(errJo, "CODERRO"));
								fed.setErrorType(JsonUtils.getInt(errJo, "TIPERRO"));
								fed.setProblem(JsonUtils.getString(errJo, "PROBLEMA"));
								fed.setReferencia(TimeUtils.toTimestamp(JsonUtils.getString(errJo, "REFERENCIA")));
								if (JsonUtils.getString(errJo, "STRACE") != null) {
									fed.setSTrace(JsonUtils.getString(errJo, "STRACE"));
								}
								fed.setTipFolha(JsonUtils.getString(errJo, "TIPFOLHA"));
								fed.setDismiss(JsonUtils.getString(errJo, "DISMISS"));
								fed.setTabelaTeste(JsonUtils.getString(errJo, "TABELATESTE"));
								aux.addErro(fed);
							}
						}
						// Provision and averages are optional. A failure reading them is printed,
						// and the payroll is returned without them.
						NativeSql provisaoSql = null;
						ResultSet resProvisao = null;
						try {
							PayrollProvision provision = new PayrollProvision(basVO.asBigDecimal("CODEMP"), basVO.
								asBigDecimal("CODFUNC"), basVO.asTimestamp("REFERENCIA"));
							provisaoSql = new NativeSql(dwfEntityFacade.
								getJdbcWrapper(), BibliotecaFolha.class, "sql/queProvisao.sql");
							provisaoSql.setNamedParameter("CODEMP", basVO.asBigDecimal("CODEMP"));
							provisaoSql.setNamedParameter("CODFUNC", basVO.asBigDecimal("CODFUNC"));
							provisaoSql.setNamedParameter("REFERENCIA", basVO.asTimestamp("REFERENCIA"));
							resProvisao = provisaoSql.executeQuery();
							while (resProvisao.next()) {
								PayrollProvisionItem provisionItem = new PayrollProvisionItem();
								provisionItem.setCodConta(resProvisao.getBigDecimal("CODCTACTB"));
								provisionItem.setDiasFerias(resProvisao.getBigDecimal("DIASFERIAS"));
								provisionItem.setMesesDireito(resProvisao.getBigDecimal("MESDIREITO"));
								provisionItem.setTipProvisao(resProvisao.getString("TIPPROVISAO"));
								provisionItem.setSalBase(resProvisao.getBigDecimal("VLRSALARIO"));
								provisionItem.setValorBaixa(resProvisao.getBigDecimal("BAIXA"));
								provisionItem.setValorBase(resProvisao.getBigDecimal("VLRBASE"));
								provisionItem.setValorIncorporacao(resProvisao.getBigDecimal("VLRINCORPORACAO"));
								provisionItem.setValorMedia(resProvisao.getBigDecimal("VLRMEDIA"));
								provisionItem.setValorParcela(resProvisao.getBigDecimal("VLRPARCELA"));
								provisionItem.setValorProvisao(resProvisao.getBigDecimal("CREDITO"));
								provisionItem.setValorSaldo(resProvisao.getBigDecimal("SALDO"));
								provision.getProvisionItems().add(provisionItem);
							}
							aux.setProvision(provision);
						} catch (Exception e) {
							trace("N\u00e3o foi poss\u00edvel recuperar as informa\u00e7\u00f5es de provis\u00e3o para o funcion\u00e1rio");
							e.printStackTrace();
						} finally {
							if (provisaoSql != null) {
								NativeSql.releaseResources(provisaoSql);
								provisaoSql = null;
							}
							if (resProvisao != null) {
								resProvisao.close();
								resProvisao = null;
							}
						}
						NativeSql mediasSql = null;
						ResultSet resMedias = null;
						try {
							mediasSql = new NativeSql(dwfEntityFacade.
								getJdbcWrapper());
							mediasSql.appendSql("SELECT * FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
							mediasSql.setNamedParameter("CODEMP", basVO.asBigDecimal("CODEMP"));
							mediasSql.setNamedParameter("CODFUNC", basVO.asBigDecimal("CODFUNC"));
							mediasSql.setNamedParameter("REFERENCIA", basVO.asTimestamp("REFERENCIA"));
							mediasSql.setNamedParameter("TIPFOLHA", basVO.asString("TIPFOLHA"));
							resMedias = mediasSql.executeQuery();
							while (resMedias.next()) {
								LinhaTFPNEWMED media = new LinhaTFPNEWMED();
								media.setCodEmp(resMedias.getBigDecimal("CODEMP"));
								media.setCodFunc(resMedias.getBigDecimal("CODFUNC"));
								media.setCodUsu(resMedias.getBigDecimal("CODUSU"));
								media.setReferencia(resMedias.getTimestamp("REFERENCIA"));
								media.setCodEvento(resMedias.getBigDecimal("CODEVENTO"));
								media.setSalBaseMedia(resMedias.getBigDecimal("SALBASEMEDIA"));
								media.setTipoMedia(resMedias.getString("TIPOMEDIA"));
								media.setOrigem(resMedias.getString("ORIGEM"));
								media.setVlr(0, resMedias.getBigDecimal("VLR01"));
								media.setVlr(1, resMedias.getBigDecimal("VLR02"));
								media.setVlr(2, resMedias.getBigDecimal("VLR03"));
								media.setVlr(3, resMedias.getBigDecimal("VLR04"));
								media.setVlr(4, resMedias.getBigDecimal("VLR05"));
								media.setVlr(5, resMedias.getBigDecimal("VLR06"));
								media.setVlr(6, resMedias.getBigDecimal("VLR07"));
								media.setVlr(7, resMedias.getBigDecimal("VLR08"));
								media.setVlr(8, resMedias.getBigDecimal("VLR09"));
								media.setVlr(9, resMedias.getBigDecimal("VLR10"));
								media.setVlr(10, resMedias.getBigDecimal("VLR11"));
								media.setVlr(11, resMedias.getBigDecimal("VLR12"));
								media.setMesAno(0, resMedias.getString("MESANO01"));
								media.setMesAno(1, resMedias.getString("MESANO02"));
								media.setMesAno(2, resMedias.getString("MESANO03"));
								media.setMesAno(3, resMedias.getString("MESANO04"));
								media.setMesAno(4, resMedias.getString("MESANO05"));
								media.setMesAno(5, resMedias.getString("MESANO06"));
								media.setMesAno(6, resMedias.getString("MESANO07"));
								media.setMesAno(7, resMedias.getString("MESANO08"));
								media.setMesAno(8, resMedias.getString("MESANO09"));
								media.setMesAno(9, resMedias.getString("MESANO10"));
								media.setMesAno(10, resMedias.getString("MESANO11"));
								media.setMesAno(11, resMedias.getString("MESANO12"));
								media.setInd(0, resMedias.getBigDecimal("IND01"));
								media.setInd(1, resMedias.getBigDecimal("IND02"));
								media.setInd(2, resMedias.getBigDecimal("IND03"));
								media.setInd(3, resMedias.getBigDecimal("IND04"));
								media.setInd(4, resMedias.getBigDecimal("IND05"));
								media.setInd(5, resMedias.getBigDecimal("IND06"));
								media.setInd(6, resMedias.getBigDecimal("IND07"));
								media.setInd(7, resMedias.getBigDecimal("IND08"));
								media.setInd(8, resMedias.getBigDecimal("IND09"));
								media.setInd(9, resMedias.getBigDecimal("IND10"));
								media.setInd(10, resMedias.getBigDecimal("IND11"));
								media.setInd(11, resMedias.getBigDecimal("IND12"));
								media.setTotal(resMedias.getBigDecimal("TOTAL"));
								media.setMedia(resMedias.getBigDecimal("MEDIA"));
								media.setMesParticipaFromString(resMedias.getString("MESPARTICIPA"));
								media.setINPCFromString(resMedias.getString("INPC"));
								media.setIGPMFromString(resMedias.getString("IGPM"));
								media.setEhMediaEspecial(resMedias.getString("EHMEDIAESPECIAL"));
								media.setMesFerias(resMedias.getBigDecimal("MESFERIAS"));
								aux.addMedia(media);
							}
						} catch (Exception e) {
							trace("N\u00e3o foi poss\u00edvel recupar as informa\u00e7\u00f5es de m\u00e9dias para o funcion\u00e1rio");
							e.printStackTrace();
						} finally {
							if (mediasSql != null) {
								NativeSql.releaseResources(mediasSql);
								mediasSql = null;
							}
							if (resMedias != null) {
								resMedias.close();
								resMedias = null;
							}
						}
						// The decimal places for displayed event indexes come from a global
						// parameter.
						aux.setFpTruncIndEve(MGECoreParameter.getParameterAsInt("br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual"));
						folhas.add(aux);
					}
				}
			} else {
				// Native queries for supplementary payrolls share the same optional filters. The
				// TIPFOLHA filter, when given, always binds 'N'.
				sqlBsu = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlBsu.setReuseStatements(true);
				sqlBsu.appendSql("SELECT CODEMP, CODFUNC, DTPAGAMENTO, REFERENCIA, DIASTRAB, SALBASE, SALBRUTO, SALLIQ, TIPFOLHA, STATUS, CODUSU, SEQFOLHA, PARAMETROS");
				sqlBsu.appendSql(" FROM TFPBSU WHERE ");

				sqlFsu = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlFsu.setReuseStatements(true);
				sqlFsu.appendSql("SELECT EVE.CODEVENTO, EVE.CODFORM, EVE.REFLEXIVOS, EVE.IDENTIFICACAO, EVE.DESCREVENTO, EVE.BASELIQUIDO, EVE.ACUMULADOR, FSU.INDICE, FSU.SEQUENCIA, EVE.TIPEVENTO, EVE.UNIDADE, FSU.VLREVENTO, EVE.INCSOBREMEDIAS, ");
				sqlFsu.appendSql("EVE.INTEGRACTB, EVE.PROTEGIDO, EVE.USADOESOCIAL, REFERENCIAORIG, TIPFOLHAORIG ");
				sqlFsu.appendSql("FROM TFPFSU FSU INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FSU.CODEVENTO WHERE ");

				Payroll aux;
				boolean hasParams = false;
				if (codfunc != null) {
					sqlBsu.appendSql(" CODFUNC = :CODFUNC ");
					sqlFsu.appendSql(" CODFUNC = :CODFUNC ");

					sqlBsu.setNamedParameter("CODFUNC", codfunc);
					sqlFsu.setNamedParameter("CODFUNC", codfunc);
					hasParams = true;
				}
				if (codemp != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" CODEMP = :CODEMP ");
					sqlBsu.setNamedParameter("CODEMP", codemp);

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" CODEMP = :CODEMP ");
					sqlFsu.setNamedParameter("CODEMP", codemp);
					hasParams = true;
				}
				if (dtref != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" REFERENCIA = :REFERENCIA ");
					sqlBsu.setNamedParameter("REFERENCIA", dtref);

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" REFERENCIA = :REFERENCIA ");
					sqlFsu.setNamedParameter("REFERENCIA", dtref);
					hasParams = true;
				}
				if (tipFol != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" TIPFOLHA = :TIPFOLHA ");
					sqlBsu.setNamedParameter("TIPFOLHA", "N");

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" TIPFOLHA = :TIPFOLHA ");
					sqlFsu.setNamedParameter("TIPFOLHA", "N");
					hasParams = true;
				}
				// A seqFolha of -1 means no sequence filter.
				if (seqFolha != -1) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" SEQFOLHA = :SEQFOLHA ");
					sqlBsu.setNamedParameter("SEQFOLHA", seqFolha);
					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" SEQFOLHA = :SEQFOLHA");
					sqlFsu.setNamedParameter("SEQFOLHA", seqFolha);
				}
				// These parameters are rebound for every header in the loop, tying the events to
				// that header.
				sqlFsu.appendSql(" AND FSU.CODEMP = :HCODEMP AND FSU.CODFUNC = :HCODFUNC AND FSU.REFERENCIA = :HREFERENCIA AND FSU.TIPFOLHA = :HTIPFOLHA ");
				sqlFsu.appendSql(" AND (:HSEMSEQ = 'S' OR FSU.SEQFOLHA = :HSEQFOLHA) ");
				rsBsu = sqlBsu.executeQuery();

				while (rsBsu.next()) {
					aux = new Payroll();
					aux.setCodEmp(rsBsu.getBigDecimal("CODEMP"));
					aux.setCodFunc(rsBsu.getBigDecimal("CODFUNC"));
					aux.setDatPagto(new SimpleDateFormat("dd/MM/yyyy")
							.format(rsBsu.getTimestamp("DTPAGAMENTO")));
					aux.setDatRef(new SimpleDateFormat("dd/MM/yyyy")
							.format(rsBsu.getTimestamp("REFERENCIA")));
					aux.setDiasTrab(rsBsu.getBigDecimal("DIASTRAB"));
					aux.setSalBase(rsBsu.getBigDecimal("SALBASE"));
					aux.setSalBruto(rsBsu.getBigDecimal("SALBRUTO"));
					aux.setSalLiq(rsBsu.getBigDecimal("SALLIQ"));
					aux.setTipFolha(rsBsu.getString("TIPFOLHA"));
					if (aux.getTipFolha().equals("F") || aux.getTipFolha().equals("1") || aux.getTipFolha().equals("2")) {
						aux.setDiasFerias(aux.getDiasTrab().intValue());
					}
					aux.setStatus(rsBsu.getBigDecimal("STATUS"));
					// Supplementary bases store no recalculation mark, so it is set to '0'.
					aux.setRecalcula("0");
					aux.setCodUsu(rsBsu.getBigDecimal("CODUSU"));
					aux.setSeqFolha(rsBsu.getInt("SEQFOLHA"));

					aux.setParams(null);
					String params = rsBsu.getString("PARAMETROS");
					if (params != null) {
						aux.setParams(JsonUtils.convertStringToJsonObject(params));
					}

					// The event query is keyed to this header, and also filtered by FSU.SEQFOLHA
					// when the header has a sequence.
					sqlFsu.setNamedParameter("HCODEMP", rsBsu.getBigDecimal("CODEMP"));
					sqlFsu.setNamedParameter("HCODFUNC", rsBsu.getBigDecimal("CODFUNC"));
					sqlFsu.setNamedParameter("HREFERENCIA", rsBsu.getTimestamp("REFERENCIA"));
					sqlFsu.setNamedParameter("HTIPFOLHA", rsBsu.getString("TIPFOLHA"));
					sqlFsu.setNamedParameter("HSEMSEQ", rsBsu.getBigDecimal("SEQFOLHA") == null ? "S" : "N");
					sqlFsu.setNamedParameter("HSEQFOLHA", rsBsu.getInt("SEQFOLHA"));
					rsFsu = sqlFsu.executeQuery();

					while (rsFsu.next()) {
						PayrollItem itm = new PayrollItem();
						itm.setDescEve(AnalyticUtils.upperCaseFirsts(rsFsu.getString("DESCREVENTO")));
						itm.setBaseLiqEve(rsFsu.getString("BASELIQUIDO"));
						itm.setAcumulador(rsFsu.getString("ACUMULADOR"));
						itm.setCodEve(rsFsu.getBigDecimal("CODEVENTO"));
						itm.setCodForm(rsFsu.getBigDecimal("CODFORM"));
						itm.setReflexivos(rsFsu.getString("REFLEXIVOS"));
						itm.setIdentificacao(rsFsu.getString("IDENTIFICACAO"));
						itm.setIndEve(rsFsu.getBigDecimal("INDICE"));
						itm.setSeqEve(rsFsu.getInt("SEQUENCIA"));
						itm.setTipoEve(rsFsu.getInt("TIPEVENTO"));
						itm.setUnidEve(rsFsu.getString("UNIDADE"));
						itm.setValEve(rsFsu.getBigDecimal("VLREVENTO"));
						itm.setIncSobreMedias(rsFsu.getString("INCSOBREMEDIAS"));
						itm.setIntegraCtb(rsFsu.getString("INTEGRACTB"));
						itm.setProtegido(rsFsu.getString("PROTEGIDO"));
						itm.setUsadoESocial(rsFsu.getString("USADOESOCIAL"));
						itm.setDtRefOrig(rsFsu.getTimestamp("REFERENCIAORIG"));
						itm.setTipFolOrig(rsFsu.getString("TIPFOLHAORIG"));
						aux.addEvento(itm);
					}
					// Closed per header because the statement is reused with new parameters for
					// the next one.
					rsFsu.close();
					folhas.add(aux);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the current session through its top handle before releasing the statements
			// and result sets.
			JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
			if (sqlBsu != null) {
				NativeSql.releaseResources(sqlBsu);
				sqlBsu = null;
			}
			if (sqlFsu != null) {
				NativeSql.releaseResources(sqlFsu);
				sqlFsu = null;
			}
			if (rsBsu != null) {
				rsBsu.close();
				rsBsu = null;
			}
			if (rsFsu != null) {
				rsFsu.close();
				rsFsu = null;
			}
		}
		return folhas;
	}

  // ---------------------------------------------------------------------------
  // Overload of the recover method
  // ---------------------------------------------------------------------------

  public ArrayList<Payroll> recover(BigDecimal codEmp, BigDecimal codFunc, Timestamp date, String tipoFolha,
      int seqFolha) throws Exception {
    // Every recover overload delegates to the six-argument form, passing null for an omitted
    // filter, which means no filter, and -1 for no sequence filter.
    return recover(codEmp, codFunc, date, tipoFolha, null, seqFolha);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol, String order, int seqFolha)
      throws Exception {

    return recover(codemp, null, dtref, tipFol, order, seqFolha);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol, String order) throws Exception {

    return recover(codemp, null, dtref, tipFol, order, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, BigDecimal codfunc, Timestamp dtref, String tipFol)
      throws Exception {

    return recover(codemp, codfunc, dtref, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref, String tipFol) throws Exception {

    return recover(codemp, null, dtref, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, String tipFol) throws Exception {

    return recover(codemp, null, null, tipFol, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp, Timestamp dtref) throws Exception {

    return recover(codemp, null, dtref, null, null, -1);
  }

  public ArrayList<Payroll> recover(BigDecimal codemp) throws Exception {

    return recover(codemp, null, null, null, null, -1);
  }

  public ArrayList<Payroll> recover() throws Exception {

    return recover(null, null, null, null, null, -1);
  }

  // --------------------------------------------------------------------------
  // Logging rotine
  // --------------------------------------------------------------------------

  private void trace(String trace) {
    // Prints to standard output with a class prefix.
    System.out.println("[PayrollPersister] " + trace);
  }

  private void benchmark(String trace) {
    System.out.println("[PayrollPersister] " + trace);
  }

  // ------------------------------------------------------
  // deleteAllPayrolls rotine
  // ------------------------------------------------------

  public void deleteAllPayrolls(ArrayList<Payroll> folhas) throws Exception {

    // Deletes the payrolls one after another on the calling thread, and the first failure stops
    // the loop and is thrown. Afterwards, when the first payroll is not closed and no TFPFOL rows
    // remain for its company, reference and type, the LOGFOLHA rows of that company, reference and
    // type are deleted too.
    trace("Iniciando exclusão de " + folhas.size() + " folhas");

    long init_time = System.currentTimeMillis();

    int count = 0;

    NativeSql sql = null;

    Payroll folhaAux = null;

    // The first payroll stands for the whole batch when deciding on the log cleanup.
    if (folhas.size() > 0) {
      folhaAux = folhas.get(0);
    }

    Iterator<Payroll> ite = folhas.iterator();

    while (ite.hasNext()) {
      // The percentage is printed before each deletion, so it reads 00.00% for the first one.
      trace(df.format(count * 100.0 / (float) folhas.size()) + "% (" + count + "/" + folhas.size()
          + ") de folhas excluídas");
      Payroll folha = ite.next();
      deletePayroll(folha);
      count++;
    }

    trace("100% de folhas excluídas");

    benchmark(folhas.size() + " folhas excluídas em: " + (System.currentTimeMillis() - init_time) + "ms");

    if (folhaAux != null && (folhaAux.getStatus() == null || !folhaAux.getStatus().equals(BigDecimal.ONE))) {

      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rs = null;

      try {

        hnd = JapeSession.open();
        jdbc = DBUtils.openConnection();
        sql = new NativeSql(jdbc);

        sql.appendSql(
            "SELECT COUNT(1) AS TOTAL FROM TFPFOL WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA ");

        sql.setNamedParameter("CODEMP", folhaAux.getCodEmp());
        sql.setNamedParameter("REFERENCIA", folhaAux.getDatRef());
        sql.setNamedParameter("TIPFOLHA", folhaAux.getTipFolha());

        rs = sql.executeQuery();

        if (rs.next()) {
          int total = rs.getInt("TOTAL");

          if (total == 0) {
            NativeSql sqlDeleteLogFolha = new NativeSql(jdbc);
            sqlDeleteLogFolha.appendSql(
                "DELETE FROM LOGFOLHA WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA");
            sqlDeleteLogFolha.setNamedParameter("REFERENCIA", folhaAux.getDatRef());
            sqlDeleteLogFolha.setNamedParameter("CODEMP", folhaAux.getCodEmp());
            sqlDeleteLogFolha.setNamedParameter("TIPFOLHA", folhaAux.getTipFolha());
            sqlDeleteLogFolha.executeUpdate();

            trace("Registros da LOGFOLHA também foram apagados. (deleteAllPayrolls:method)");
          }
        }
      } catch (Exception ex) {
        // failures while cleaning LOGFOLHA are ignored
      } finally {
        // Releases the connection even when the cleanup failed and its exception was ignored.
        DBUtils.closeConnections(rs, sql, jdbc, hnd);
      }
    }
  }

	/**
	 * Exclui a folha informada e desfaz os registros gerados pelo seu cálculo.
	 */
	public void deletePayroll(final Payroll folha) throws Exception {
		try {
			// Opened without keeping the handle. The finally block closes the session's topmost
			// handle.
			JapeSession.open();
			JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

				@Override
				public Object run() throws Exception {
					// Closed payrolls (STATUS 1) are refused with PES_E00185 before anything is
					// touched.
					if (folha.getStatus() != null && folha.getStatus().equals(BigDecimal.ONE))
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
								"PES_E00185", new IllegalStateException("Folha de referência fechada não pode ser excluída."));
					
					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					// Supplementary deletion: events and base are removed, 'S' movements of
					// selected events are turned back into manual movements, the remaining 'S'
					// movements of the sequence are deleted, and a linked convocation is marked
					// not calculated.
					if (folha.isSuplementar()) {
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							BaseFolhaSuplementar baseFolhaSuplementar = BaseFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(),
									folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), BigDecimal.valueOf(folha.getSeqFolha()));

							// A missing supplementary base raises PES_E01498, and nothing is
							// deleted.
							if (baseFolhaSuplementar == null)
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
										"PES_E01498", new IllegalStateException("A folha no foi encontrada no banco de dados!"));

							String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("CODEMP", folha.getCodEmp());
							params.put("CODFUNC", folha.getCodFunc());
							params.put("REFERENCIA", folha.getDatRefTimestamp());
							params.put("TIPFOLHA", folha.getTipFolha());
							params.put("SEQFOLHA", folha.getSeqFolha());
							EventosFolhaSuplementar.deleteByCriteria(jdbc, where, params);

							baseFolhaSuplementar.deleteByPK(jdbc);

							// The conversion must come before the delete, which removes only rows
							// still typed 'S'.
							updateMovSuplementar(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), folha.getSeqFolha());
							deletaMovimentoSuplementar(jdbc, folha.getCodEmp(), folha.getCodFunc(), TimeUtils.clearTime(TimeUtils.buildTimestamp(folha.getDatRef())), folha.getSeqFolha());
							
							BigDecimal codConv = null;
							JsonObject folhaParams = folha.getParams();
							// The convocation is taken from the stored parameters. Without
							// parameters it is read from TFPBSU, which convocacaoIntermitente does
							// only for type 'N' with a sequence.
							if (folhaParams != null)
							    codConv = JsonUtils.getBigDecimal(folhaParams, "codConvocacao");
							else
							    codConv = convocacaoIntermitente(jdbc, folha.getCodEmp(), folha.getCodFunc(), TimeUtils.clearTime(TimeUtils.buildTimestamp(folha.getDatRef())), folha.getTipFolha(), folha.getSeqFolha());
							
							if (codConv != null) {
                                FuncionarioConvocacao fc = FuncionarioConvocacao.findByPK(jdbc, codConv, folha.getCodEmp(), folha.getCodFunc());
                                if (fc != null) {
                                    fc.setCALCULADO("N");
                                    fc.saveOrUpdate(jdbc);
                                }
                            }
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(jdbc, hnd);
						}
					} else {

						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							// A termination cannot be deleted while the employee has a
							// complementary termination payroll (type 'C').
							if ("R".equals(folha.getTipFolha()) && hasRescisaoComplementar(jdbc, folha.getCodEmp(), folha.getCodFunc()))
								throw (Exception) SKError.registry(TSLevel.ERROR,
										"PES_E01496", new Exception("Não foi possível deletar folha de rescisão pois funcionário possui folha de rescisão complementar."));

						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(jdbc, hnd);
						}
						
						// Remover medias
						NativeSql sqlDeleteMedias = null;
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							sqlDeleteMedias = new NativeSql(jdbc);
							sqlDeleteMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :ORIGEM");
							sqlDeleteMedias.setNamedParameter("CODEMP", folha.getCodEmp());
							sqlDeleteMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
							sqlDeleteMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
							sqlDeleteMedias.setNamedParameter("ORIGEM", folha.getTipFolha());
							sqlDeleteMedias.executeUpdate();
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						} finally {
							DBUtils.closeConnections(sqlDeleteMedias, jdbc, hnd);
						}
						
						NativeSql sql = null;
						ResultSet res = null;
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							sql = new NativeSql(jdbc);
							// Vacation payrolls must be deleted newest first. The query ranks
							// stored vacation bases F as 1, '1' as 2 and '2' as 3, and returns the
							// highest rank. With F and '1' present the rank is 2, so deleting the
							// F payroll is refused with PES_E01497 while the '1' payroll may be
							// deleted. With no vacation bases, MAX is null and getInt gives 0,
							// which never refuses.
							sql.appendSql("SELECT MAX(CASE WHEN TIPFOLHA = 'F' THEN 1 WHEN TIPFOLHA = '1' THEN 2 WHEN TIPFOLHA = '2' THEN 3 ELSE 0 END) AS SEQUENCIA FROM ");
							// The test base table is checked only when test mode is on and the
							// test parameter is on, which is the same condition as the
							// calculation data below.
							if (parametroTeste && teste) {
								sql.appendSql("TFPBASTESTE");
							} else {
								sql.appendSql("TFPBAS");
							}
							sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN ('F','1','2')");
							sql.setNamedParameter("CODEMP", folha.getCodEmp());
							sql.setNamedParameter("CODFUNC", folha.getCodFunc());
							sql.setNamedParameter("REFERENCIA", folha.getDatRef());
	
							res = sql.executeQuery();
							if (res.next() && ("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()))
									&& (((res.getInt("SEQUENCIA") == 1 && !"F".equals(folha.getTipFolha()))
									|| (res.getInt("SEQUENCIA") == 2 && !"1".equals(folha.getTipFolha()))
									|| (res.getInt("SEQUENCIA") == 3 && !"2".equals(folha.getTipFolha()))))) {

								throw (Exception) SKError.registry(TSLevel.ERROR,
										"PES_E01497", new Exception("#Não foi possível# excluir essa folha de férias pois existem *outras folhas de férias na mesma referência* para o funcionario " + folha.getCodFunc() + " da empresa " + folha.getCodEmp()
												+ " que devem ser excluídas antes!"));
	
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(res, sql, jdbc, hnd);
						}
	
						// tratar em situação de teste
						if (parametroTeste) {
							// Uses the same official/test combination as persist uses when
							// writing.
							if (teste) {
								try {
									deletarTabelaCalculo(folha, "TFPFOLTESTE");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
								try {
									deletarTabelaCalculo(folha, "TFPBASTESTE");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							} else {
								try {
									deletarTabelaCalculo(folha, "TFPFOL");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
								try {
									deletarTabelaCalculo(folha, "TFPBAS");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							}
						} else {
							// tratar em situação de não teste
							try {
								deletarTabelaCalculo(folha, "TFPFOL");
								deletarTabelaCalculo(folha, "TFPFOLTESTE");
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
							try {
								deletarTabelaCalculo(folha, "TFPBAS");
								deletarTabelaCalculo(folha, "TFPBASTESTE");
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
						}
	
						deletarTabelaCalculo(folha, "TFPFOL", true);
						deletarTabelaCalculo(folha, "TFPFOLTESTE", true);
						
						try {
							// Logs and audit rows of the payroll are removed along with it.
							deletarTabelaCalculo(folha, "LOGFOLHA");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
						try {
							deletarTabelaCalculo(folha, "AUDITTFPFOL");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
						try {
							deletarTabelaCalculo(folha, "AUDITTFPBAS");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
	
						// The termination type code is cleared from the employee.
						if ("R".equals(folha.getTipFolha())) {
							try {
								alteraCODTPRFuncionario(folha);
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
						}
						// Health-plan values of the payroll's month are removed the same way
						// persist clears them before rebuilding.
						deletaValoresPlanoSaude(folha);
						
						if ("NR".equals(folha.getTipFolha())) {
							PayrollProvision provision = folha.getProvision();
							if (provision != null) {
								NativeSql sqlProv = null;
								try {
									hnd = JapeSession.open();
									jdbc = DBUtils.openConnection();
									sqlProv = new NativeSql(jdbc);
									
									sqlProv.appendSql("DELETE FROM TFPSAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
									sqlProv.setNamedParameter("CODEMP", folha.getCodEmp());
									sqlProv.setNamedParameter("CODFUNC", folha.getCodFunc());
									sqlProv.setNamedParameter("REFERENCIA", folha.getDatRef());
									sqlProv.executeUpdate();
								} catch (Exception e) {
									e.printStackTrace();
									throw e;
								} finally {
									DBUtils.closeConnections(sqlProv, jdbc, hnd);
								}
							}
						}

						// Vacation rollback. The most recent TFPFER row with a departure date is
						// read and its occurrence is deleted. TFPFER is then restored so the days
						// return to the acquisition period, with separate rules for individual and
						// collective vacations.
						if ("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha())) {
							boolean feriasCol = false;
							NativeSql sqlDeleteFer = null;
							NativeSql sqlDeleteOco = null;
							NativeSql sqlUpdate = null;
							NativeSql sqlQuery = null;
							NativeSql sqlDelete = null;
							NativeSql sqlFer = null;
							ResultSet rs = null;
							ResultSet rsFer = null;
							try {
								hnd = JapeSession.open();
								jdbc = DBUtils.openConnection();
	
								JsonObject dadosFunc = FolhaUtils.getDadosFunc(folha.getCodEmp(), folha.getCodFunc());
								// The employee's DIASFERIAS, 30 when unset, is the monthly
								// entitlement used further down to top up days for collective
								// vacations.
								BigDecimal diasFerMes = BigDecimal.valueOf(30);
								if (dadosFunc != null && JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS") != null)
									diasFerMes = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");

								sqlDeleteOco = new NativeSql(jdbc);
								sqlDeleteOco.appendSql("DELETE FROM TFPOCO WHERE NUOCOR = :NUOCOR");
	
								sqlUpdate = new NativeSql(jdbc);
								sqlQuery = new NativeSql(jdbc);
	
								sqlFer = new NativeSql(jdbc);
								// For collective vacations spread over several acquisition periods
								// for this reference, deleteMultiAquisitivo first removes all but
								// the oldest row.
								if (folha.getParams() != null && !folha.getParams().isJsonNull() && folha.getParams().has("feriasCol")) {
									feriasCol = folha.getParams().getAsJsonPrimitive("feriasCol").getAsBoolean();
									if (feriasCol)
										deleteMultiAquisitivo(jdbc, folha);
								}
	
								// The latest departed period end is chosen. Rows are ordered by
								// descending sequence, so the first row is the latest vacation and
								// the following rows are earlier sequences.
								sqlFer.appendSql(
										"SELECT * FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NOT NULL) AND DTSAIDA IS NOT NULL ORDER BY SEQUENCIA DESC");
								sqlFer.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlFer.setNamedParameter("CODFUNC", folha.getCodFunc());
	
								sqlQuery.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlQuery.setNamedParameter("CODFUNC", folha.getCodFunc());
	
								int nuocor = 0;
								String aprovado = null;
								int qtdDiasSol = 0;
								Timestamp dtfinaqui = null;
								Timestamp dtIniAqui = null;
	
								int seq = 0;
								int numdiasfer = 0;
								int numDiasAbono = 0;
								int numDiasFerCol = 0;
								int numDiasLicRem = 0;
								int diasFerDeletado = 0;
								int faltPer = 0;

								rsFer = sqlFer.executeQuery();
								if (rsFer.next()) {
									// Without the feriasCol parameter, a non-zero NUMDIASFERCOL on
									// the row marks collective vacations.
									if (folha.getParams() != null && !folha.getParams().isJsonNull() && folha.getParams().has("feriasCol")) {
										feriasCol = folha.getParams().getAsJsonPrimitive("feriasCol").getAsBoolean();
									} else {
										BigDecimal ferCol = rsFer.getBigDecimal("NUMDIASFERCOL");
										feriasCol = (ferCol != null && !BigDecimal.ZERO.equals(ferCol));
									}
	
									seq = rsFer.getInt("SEQUENCIA");
									numdiasfer = rsFer.getInt("NUMDIASFER");
									numDiasAbono = rsFer.getInt("ABONOPEC");
									numDiasFerCol = rsFer.getInt("NUMDIASFERCOL");
									numDiasLicRem = rsFer.getInt("NUMDIASLICREM");
									qtdDiasSol = rsFer.getInt("QTDDIASSOLFERIAS");
									aprovado = rsFer.getString("APROVADO");
									nuocor = rsFer.getInt("NUOCOR");
									dtfinaqui = rsFer.getTimestamp("DTFINAQUI");
									dtIniAqui = rsFer.getTimestamp("DTINIAQUI");
									// Days given back default to the row's vacation plus sold
									// days. For collective vacations, the open row at the latest
									// period end supplies its own day count instead.
									diasFerDeletado = numdiasfer + numDiasAbono;
									faltPer = rsFer.getInt("FALTPER");

									if (feriasCol) {
										sqlQuery.resetSqlBuf();
										sqlQuery.appendSql("SELECT NUMDIASFER FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										sqlQuery.setNamedParameter("CODEMP", folha.getCodEmp());
										sqlQuery.setNamedParameter("CODFUNC", folha.getCodFunc());
										rs = sqlQuery.executeQuery();
										if (rs.next())
											diasFerDeletado = rs.getInt("NUMDIASFER");
									}
								}
								DBUtils.closeConnections(rs);
	
								// With no departed row, nuocor stays 0 and the delete runs with
								// that number.
								sqlDeleteOco.setNamedParameter("NUOCOR", nuocor);
								sqlDeleteOco.executeUpdate();
	
								sqlQuery.resetSqlBuf();
								sqlQuery.appendSql(
										"SELECT DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
								rs = sqlQuery.executeQuery();
								// dtfinaqui2 is the end of the employee's latest acquisition
								// period, departed or not. The code expects at least one TFPFER
								// row here.
								rs.next();
								Timestamp dtfinaqui2 = rs.getTimestamp("DTFINAQUI");
								DBUtils.closeConnections(rs);

								// Individual vacations: an approved row with requested days, or
								// with 30 or more absences, has its open follow-up rows deleted
								// and is reset to unplanned with its days restored.
								if (!feriasCol && numDiasFerCol == 0) {
									if ("S".equals(aprovado) && (qtdDiasSol > 0 || faltPer >= 30)) {
										//Calcula dias restantes do período aquisitivo referente as férias deletadas e exclui o periodo aquisitivo criado para as férias, deixando assim somente o aquisitivo original
										sqlDelete = new NativeSql(jdbc);
										sqlDelete.appendSql("DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (DTINIAQUI > :DTFINAQUI OR DTFINAQUI = :DTFINAQUI) AND DTSAIDA IS NULL AND DTPREVISTA IS NULL AND ATUALFERGOZ = 'N'");
										sqlDelete.setNamedParameter("CODEMP", folha.getCodEmp());
										sqlDelete.setNamedParameter("CODFUNC", folha.getCodFunc());
										sqlDelete.setNamedParameter("DTFINAQUI", dtfinaqui);
	
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA=NULL,DTPREVISTA=NULL,ATUALFERGOZ='N',REFERENCIA=NULL,NUOCOR=NULL,ADIANTA13SAL='N',QTDDIASSOLFERIAS=0,ABONOINICIO='N',ABONOPEC=0,");
										// With absences, the days become 30 minus the days of
										// earlier sequences, plus sold days: sequence 2 with an
										// earlier row of 10 days and no sold days gives 20.
										// Without absences, the period's remaining open days plus
										// sold days are added to the row.
										if (faltPer > 0) {
											int numDiasFerGoz = 0;
											while (rsFer.next()) {
												if (rsFer.getInt("SEQUENCIA") < seq) {
													numDiasFerGoz += rsFer.getInt("NUMDIASFER");
												}
											}
											sqlUpdate.appendSql("NUMDIASFER = " + (((seq > 1) ? (30 - numDiasFerGoz) : 30) + numDiasAbono));
										} else {
											int diasRemanescentes = getRemainingDays(jdbc, folha, dtIniAqui);
											int diasRemanescentesAbonos = diasRemanescentes + numDiasAbono;
											sqlUpdate.appendSql("NUMDIASFER = NUMDIASFER + " + diasRemanescentesAbonos);
										}
										sqlUpdate.appendSql(
												" WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC AND DTSAIDA IS NOT NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
										sqlDelete.executeUpdate();
									} else if (seq > 1) {
										// caso tenha mais de 1 registro pega a ultima folha de ferias relativa ao aquisitivo do dia e atualiza
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, NUMDIASFER = NUMDIASFER + :DIAS, ATUALFERGOZ = 'N', ADIANTA13SAL = 'N', REFERENCIA = NULL, NUOCOR = NULL WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										// For a later sequence, the vacation days are added back
										// to the latest row.
										sqlUpdate.setNamedParameter("DIAS", numdiasfer);
									} else {
										if (dtfinaqui != null && dtfinaqui.compareTo(dtfinaqui2) > 0) {
											sqlUpdate.appendSql(
													"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										} else {
											sqlUpdate.appendSql(
													"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, NUMDIASFER = 30, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										}
									}
								} else {
									// Quando for férias coletivas exclui os períodos aquisitivos criados para as férias
									// coletivas e atualiza o período aquisitivo original com os dias não gozados
									sqlDeleteFer = new NativeSql(jdbc);
									// When the departed row's period ends on or after the payment
									// date and the vacation start is known, the rows removed are
									// those ending the day before the vacation start. Otherwise
									// the rows at the latest period end are removed. Only rows not
									// taken, without departure and not approved are deleted.
									Timestamp dtIniFerias = JsonUtils.getTimestamp(folha.getParams(), "iniFerias");
									boolean fechaPosteriorDtPgto = (dtIniFerias != null && dtfinaqui != null && folha.getDatPagto() != null && !dtfinaqui.before(TimeUtils.buildTimestamp(folha.getDatPagto())));
									
									if (fechaPosteriorDtPgto) {
										sqlDeleteFer.appendSql("DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = :DTFINAQUI AND (APROVADO = 'N' OR APROVADO IS NULL)");
										sqlDeleteFer.setNamedParameter("DTFINAQUI", TimeUtils.dataAddDay(dtIniFerias, -1));
									} else {
										sqlDeleteFer.appendSql(
												"DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND (APROVADO = 'N' OR APROVADO IS NULL)");
									}
									sqlDeleteFer.setNamedParameter("CODEMP", folha.getCodEmp());
									sqlDeleteFer.setNamedParameter("CODFUNC", folha.getCodFunc());
									sqlDeleteFer.executeUpdate();
									
									// For a first sequence, the original period gets back a full
									// year (start plus one year minus one day) and 30 days.
									if (seq == 1) {
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, DTFINAQUI = :DTFINAQUI, ABONOPEC = 0, NUMDIASFER = 30, NUMDIASFERCOL = 0, NUMDIASLICREM = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI");
										sqlUpdate.setNamedParameter("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIniAqui, 1), -1));
										sqlUpdate.setNamedParameter("DTINIAQUI", dtIniAqui);
									} else {
										// When the departed row ends before the latest period end,
										// the days are the collective days less paid leave, capped
										// at the last period's days and topped up to the monthly
										// entitlement. Collective 20, leave 0, last period 25,
										// total 25 and entitlement 30 give 20 plus 5, that is 25.
										// Otherwise collective days plus the deleted days are
										// restored.
										if (dtfinaqui != null && dtfinaqui.compareTo(dtfinaqui2) < 0) {
											int diasUltimoAquisitivo = getUltimosDiasAquisitivo(jdbc, folha);
											int totalDiasUltimoAquisitivo = getTotalDiasAquisitivo(jdbc, folha);
											numdiasfer = numDiasFerCol - numDiasLicRem;
											
											if(diasUltimoAquisitivo >  0 && numdiasfer > diasUltimoAquisitivo) {
												numdiasfer = diasUltimoAquisitivo;
											}
											
											if(totalDiasUltimoAquisitivo < diasFerMes.intValue()) {
												numdiasfer += (diasFerMes.intValue() - totalDiasUltimoAquisitivo);
											}
										} else {
											numdiasfer = numDiasFerCol + diasFerDeletado;
										}
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, NUMDIASFER = :DIASFERIAS, ABONOPEC = 0, NUMDIASFERCOL = 0, NUMDIASLICREM = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = :SEQUENCIA");
										sqlUpdate.setNamedParameter("SEQUENCIA", seq);
										sqlUpdate.setNamedParameter("DIASFERIAS", numdiasfer);
									}
								}
								// Company and employee are bound for whichever UPDATE text was
								// built above.
								sqlUpdate.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlUpdate.setNamedParameter("CODFUNC", folha.getCodFunc());
								sqlUpdate.executeUpdate();
	
								if(rsFer != null)
									rsFer.close();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {
								DBUtils.closeConnections(sqlQuery);
								DBUtils.closeConnections(sqlUpdate);
								DBUtils.closeConnections(sqlDeleteOco);
								DBUtils.closeConnections(sqlDeleteFer);
								DBUtils.closeConnections(rs, sqlDelete, jdbc, hnd);
							}
						} else if (folha.getTipFolha().equals("R")) {
							EntityFacade dwfFacade = null;
							PersistentLocalEntity pleFun = null;
							DynamicVO fun = null;
							
							// TFPFUN
							try {
								dwfFacade = EntityFacadeFactory.getDWFFacade();
								pleFun = dwfFacade.findEntityByPrimaryKey("Funcionario", new Object[] { folha.getCodEmp(), folha.getCodFunc() });
								fun = (DynamicVO) pleFun.getValueObject();
							} catch (Exception ex) {
								ex.printStackTrace();
								trace("Falha ao recuperar linha da TFPFUN para Atualização");
								throw ex;
							}
							fun.setProperty("SITUACAO", "1");
							fun.setProperty("DTDEM", null);
							fun.setProperty("NUMPROCTSVE", null);
							fun.setProperty("DTAVISOPREVIO", null);
							fun.setProperty("CAUSAAFAST", null);
							fun.setProperty("AFASTFGTS", null);
							fun.setProperty("AFASTRAIS", null);
							fun.setProperty("CODSAQ", null);
							pleFun.setValueObject((EntityVO) fun);
							
							//Atualiza a TFPTOM passando as datas demissionais para nulo
							NativeSql sqlUpdateDataFim = null;
							try {
								hnd = JapeSession.open();
								jdbc = DBUtils.openConnection();
								sqlUpdateDataFim = new NativeSql(jdbc);
								// Only rows whose DTFIM equals the dismissal date are reopened.
								// Rows closed on other dates stay closed.
								sqlUpdateDataFim.appendSql("UPDATE TFPTOM SET DTFIM = NULL");
								sqlUpdateDataFim.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
								sqlUpdateDataFim.appendSql(" AND DTFIM = :DTDEM");
								
								// The dismissal date comes from the stored parameters as
								// dd/MM/yyyy, or from recomputed calculation variables when the
								// payroll has none.
								if (folha.getParams() == null) {
									JsonObject vars = FolhaUtils.getVariaveisCalculoG(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), folha.getTipFolha());
									sqlUpdateDataFim.setNamedParameter("DTDEM", JsonUtils.getTimestamp(vars, "dataDemis"));
								} else {
									sqlUpdateDataFim.setNamedParameter("DTDEM", new Timestamp(parseDate(folha.getParams().get("dataDemis").getAsString()).getTime()));
								}

								sqlUpdateDataFim.setNamedParameter("CODFUNC", folha.getCodFunc());
								sqlUpdateDataFim.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlUpdateDataFim.executeUpdate();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {
								DBUtils.closeConnections(sqlUpdateDataFim, jdbc, hnd);
							}

							// Notice rows are removed only when the persister was built with
							// deletaAvisoPrevio.
							if (deletaAvisoPrevio) {
								deletarAvisoPrevio(folha);
							}
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the topmost handle of the current session after the autonomous transaction
			// has finished.
			JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
		}
	}

	/**
	 * Turns the 'S' movements of this supplementary sequence back into manual movements ('M') when
	 * their events carry one of the listed IDENTIFICACAO codes. Those rows then survive
	 * deletaMovimentoSuplementar, which deletes only 'S' rows.
	 */
	private void updateMovSuplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int seqFolha) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPMOV\n");
			sql.appendSql("SET TIPMOV = 'M'\n");
			sql.appendSql("WHERE CODEMP = :CODEMP\n");
			sql.appendSql("AND CODFUNC = :CODFUNC\n");
			sql.appendSql("AND REFERENCIA = :REFERENCIA\n");
			sql.appendSql("AND SEQFOLHA = :SEQFOLHA\n");
			sql.appendSql("AND TIPMOV = 'S'\n");
			sql.appendSql("AND EXISTS(SELECT 1 FROM TFPEVE WHERE CODEVENTO = TFPMOV.CODEVENTO AND IDENTIFICACAO IN (178,119,193,194,195,196,197,198))");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}

	/**
	 * For collective vacations tied to this reference, reads the unpaid TFPFER rows newest start
	 * first. When more than one period is involved, it deletes all but the last row read, which
	 * has the oldest start.
	 */
	private void deleteMultiAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		NativeSql sql = null;
		NativeSql del = null;
		ResultSet rs = null;

		try {
			boolean hasMulti = false;

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT * FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND " + "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA " + "ORDER BY DTINIAQUI DESC");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());
			rs = sql.executeQuery();

			del = new NativeSql(jdbc);
			del.appendSql("DELETE FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND " + "SEQUENCIA=:SEQUENCIA AND DTINIAQUI=:DTINIAQUI AND DTFINAQUI=:DTFINAQUI");
			del.setReuseStatements(true);
			del.setNamedParameter("CODEMP", folha.getCodEmp());
			del.setNamedParameter("CODFUNC", folha.getCodFunc());

			JsonArray arrayRS = new JsonArray();
			Timestamp aquiAnterior = null;
			while (rs.next()) {

				if (aquiAnterior != null) {
					// Each row compares its start with the previous row's and overwrites hasMulti,
					// so the result comes from the last two rows: starts A, A, B end true, while
					// A, B, B end false.
					hasMulti = aquiAnterior.compareTo(rs.getTimestamp("DTINIAQUI")) != 0;
				}

				JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);
				arrayRS.add(obj);

				aquiAnterior = rs.getTimestamp("DTINIAQUI");
			}

			if (hasMulti) {
				// size - 1 leaves the last, oldest row in place.
				for (int i = 0; i < (arrayRS.size() - 1); i++) {
					del.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal((JsonObject) arrayRS.get(i), "SEQUENCIA"));
					del.setNamedParameter("DTINIAQUI", JsonUtils.getTimestamp((JsonObject) arrayRS.get(i), "DTINIAQUI"));
					del.setNamedParameter("DTFINAQUI", JsonUtils.getTimestamp((JsonObject) arrayRS.get(i), "DTFINAQUI"));
					del.executeUpdate();
				}
			}

		} catch (Exception e) {
			System.err.println("[CODEMP: " + folha.getCodEmp() + " | CODFUNC: " + folha.getCodFunc() + " | REFERENCIA: " + folha.getDatRef());

			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (del != null) {
				NativeSql.releaseResources(del);
				del = null;
			}

		}
	}

	/**
	 * Returns the days of the highest sequence in the latest period that has a sequence-1 row, or
	 * 0 when nothing is found.
	 */
	private int getUltimosDiasAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		int result = 0;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUMDIASFER\n");
			sql.appendSql("FROM TFPFER\n");
			sql.appendSql("WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE SEQUENCIA=1 AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC)\n");
			sql.appendSql("AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TFPFER WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE SEQUENCIA=1 AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC))\n");
			sql.appendSql("AND CODEMP=:CODEMP\n");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND nullValue(PERQUITADO, 'N') <> 'S' ");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getInt("NUMDIASFER");
			}

		} catch (Exception e) {
			throw e;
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
	 * Sums the vacation and sold days of the period that holds the row with this reference. The
	 * subquery expects a single such row, and an empty sum reads as 0.
	 */
	private int getTotalDiasAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		int result = 0;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(NUMDIASFER) AS NUMDIASFER \r\n");
			sql.appendSql(", SUM(ABONOPEC) AS ABONOPEC \r\n");
			sql.appendSql("FROM TFPFER \r\n");
			sql.appendSql("WHERE DTINIAQUI=(SELECT DTINIAQUI FROM TFPFER WHERE REFERENCIA=:REFERENCIA) \r\n");
			sql.appendSql("AND CODEMP=:CODEMP\r\n");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND nullValue(PERQUITADO, 'N') <> 'S' ");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getInt("NUMDIASFER") + rs.getInt("ABONOPEC");
			}

		} catch (Exception e) {
			throw e;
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
	 * Deletes the remaining 'S' movements of one supplementary sequence of the employee and month.
	 */
	protected void deletaMovimentoSuplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int seqFolha) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND SEQFOLHA=:SEQFOLHA AND TIPMOV = 'S'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Reads the convocation code stored on a supplementary base. Only type 'N' with a real
	 * sequence is looked up; anything else returns null.
	 */
	private BigDecimal convocacaoIntermitente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, int seqFolha) throws Exception {
		BigDecimal result = null;

		if (seqFolha == -1 || !"N".equals(tipFolha)) {
			return result;
		}

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCONV FROM TFPBSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("CODCONV");
			}
		} catch (Exception e) {
			throw e;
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
	 * Deletes all LOGFOLHA rows of a company, month and type, for every employee. Failures
	 * propagate after the connection is released.
	 */
	public void tryDeleteAdvertenciasLogFolha(BigDecimal codemp, Timestamp dtref, String tipFol) throws Exception {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		NativeSql sqlDeleteLogFolha = null;

		try {
			hnd = JapeSession.open();

			jdbc = DBUtils.openConnection();

			sqlDeleteLogFolha = new NativeSql(jdbc);
			sqlDeleteLogFolha.appendSql("DELETE FROM LOGFOLHA WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA");
			sqlDeleteLogFolha.setNamedParameter("REFERENCIA", dtref);
			sqlDeleteLogFolha.setNamedParameter("CODEMP", codemp);
			sqlDeleteLogFolha.setNamedParameter("TIPFOLHA", tipFol);

			sqlDeleteLogFolha.executeUpdate();

			trace("Registros da LOGFOLHA também foram apagados. (deleteAllPayrolls:method)");

		} finally {

			DBUtils.closeConnections(sqlDeleteLogFolha, jdbc, hnd);
		}
	}

	/**
	 * Copies with no closed-payroll check, since no connection is passed, and discards the
	 * rejection list.
	 */
	public void copyToOfficialTables(ArrayList<Payroll> folhas) throws Exception {
		JsonArray aux = copyToOfficialTables(folhas, null);

		aux = null;
	}

	/**
	 * Copies payrolls one at a time on the calling thread. With a connection, a payroll is copied
	 * only when FolhaUtils.getEstadoFolhaFunc returns 0. Any other state adds a JSON entry with
	 * company, employee and name to the returned array, plus a closed-payroll message when the
	 * state is 1. Copy failures are printed and do not stop the batch.
	 */
	public JsonArray copyToOfficialTables(ArrayList<Payroll> folhas, JdbcWrapper jdbc) throws Exception {
		notifyObserversStage(3);
		notifyObserversQtd(folhas.size());

		trace("Iniciando copia nas tabelas oficiais de " + folhas.size() + " folhas");

		Iterator<Payroll> ite = folhas.iterator();
		long init_time = System.currentTimeMillis();
		int count = 0;
		boolean pass = false;
		JsonArray res = new JsonArray();
		JsonObject obj = null;
		while (ite.hasNext()) {
			pass = false;
			Payroll p = ite.next();
			if (jdbc != null) {

				int val = FolhaUtils.getEstadoFolhaFunc(jdbc, p.getCodEmp(), p.getCodFunc(), p.getTipFolha(), p.getDatRef());

				if (val == 0) {
					pass = true;
				} else {
					// Employees whose payroll cannot be copied are reported back
					obj = new JsonObject();

					obj.addProperty("CODEMP", p.getCodEmp());
					obj.addProperty("CODFUNC", p.getCodFunc());
					obj.addProperty("value", (String) FolhaUtils.getSingleInfoFuncionario(jdbc, p.getCodEmp(), p.getCodFunc(), "NOMEFUNC"));
					if (val == 1) {
						obj.addProperty("ERRO", "Funcionário já pôssui folha fechada na referência.");
					}
					res.add(obj);
					pass = false;
				}
			} else {
				pass = true;
			}
			if (pass) {
				String status = df.format((count * 100.0) / ((float) folhas.size())) + "% (" + count + "/" + folhas.size() + ") de folhas copiadas com sucesso";
				notifyObserversTextStatus(status);
				trace(status);
				try {
					copyPayroll(p);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// count advances for every attempted copy, failed or not, so the percentage
					// reflects attempts.
					count++;
				}
			}

		}

		trace("100% de folhas copiadas para tabelas oficiais");
		benchmark(folhas.size() + " folhas copiadas em: " + (System.currentTimeMillis() - init_time) + "ms");

		return res;
	}

    /**
     * Copies one payroll into TFPBAS and TFPFOL in its own autonomous transaction. An existing
     * base is updated along with the event rows that already exist. Otherwise the base and its
     * events are inserted.
     */
    public void copyPayroll(Payroll folha) throws Exception {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

                public Object run() throws Exception {

                    JdbcWrapper jdbc = null;
                    JsonObject response = new JsonObject();

                    try {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        NativeSql sqlBas = new NativeSql(jdbc);
                        NativeSql sqlFol = new NativeSql(jdbc);

                        boolean overwrite = existsPayroll(folha, jdbc);

                        if (overwrite) {
                            try {
                                //region Update TFPBAS

                                sqlBas.appendSql(" UPDATE TFPBAS SET  ");
                                sqlBas.appendSql(" DTPAGAMENTO  = :DTPAGAMENTO, ");
                                sqlBas.appendSql(" DIASTRAB 	= :DIASTRAB, ");
                                sqlBas.appendSql(" SALBASE 		= :SALBASE, ");
                                sqlBas.appendSql(" SALBRUTO 	= :SALBRUTO, ");
                                sqlBas.appendSql(" SALLIQ 		= :SALLIQ, ");
                                sqlBas.appendSql(" STATUS 		= :STATUS, ");
                                sqlBas.appendSql(" RECALCULA 	= :RECALCULA,  ");
                                sqlBas.appendSql(" CODUSU 		= :CODUSU, ");
                                sqlBas.appendSql(" DIGITADO		= :DIGITADO, ");
                                sqlBas.appendSql(" INDMV		= :INDMV, ");
                                sqlBas.appendSql(" PARAMETROS	= :PARAMETROS ");
                                sqlBas.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA ");

                                sqlBas.setNamedParameter("CODEMP", folha.getCodEmp());
                                sqlBas.setNamedParameter("CODFUNC", folha.getCodFunc());
                                sqlBas.setNamedParameter("REFERENCIA", folha.getDatRef());
                                sqlBas.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                sqlBas.setNamedParameter("DTPAGAMENTO", folha.getDatPagto());
                                sqlBas.setNamedParameter("DIASTRAB", folha.getDiasTrab());
                                sqlBas.setNamedParameter("SALBASE", getSalbase(jdbc, folha));
                                sqlBas.setNamedParameter("SALLIQ", folha.getSalLiq());
                                sqlBas.setNamedParameter("SALBRUTO", folha.getSalBruto());
                                sqlBas.setNamedParameter("STATUS", folha.getStatus());
                                sqlBas.setNamedParameter("RECALCULA", folha.getRecalcula());
                                sqlBas.setNamedParameter("CODUSU", folha.getCodUsu());
                                sqlBas.setNamedParameter("DIGITADO", folha.getDigitado());
                                sqlBas.setNamedParameter("INDMV", folha.getIndMv());
                                sqlBas.setNamedParameter("PARAMETROS", folha.getParams() != null ? folha.getParams().toString() : null);
                                sqlBas.executeUpdate();
                                //endregion

                                //region Update TFPFOL

                                sqlFol.appendSql(" UPDATE TFPFOL SET ");
                                sqlFol.appendSql(" CODEVENTO 		= :CODEVENTO, ");
                                sqlFol.appendSql(" INDICE 			= :INDICE, ");
                                sqlFol.appendSql(" SEQUENCIA		= :SEQUENCIA, ");
                                sqlFol.appendSql(" TIPEVENTO 		= :TIPEVENTO, ");
                                sqlFol.appendSql(" UNIDADE 			= :UNIDADE, ");
                                sqlFol.appendSql(" VLREVENTO 		= :VLREVENTO, ");
                                sqlFol.appendSql(" VLRORIGINAL 		= :VLRORIGINAL, ");
                                sqlFol.appendSql(" INDORIGINAL 		= :INDORIGINAL, ");
                                sqlFol.appendSql(" DIGITADO 		= :DIGITADO, ");
                                sqlFol.appendSql(" CODUSU 			= :CODUSU, ");
                                sqlFol.appendSql(" USADOESOCIAL 	= :USADOESOCIAL, ");
                                sqlFol.appendSql(" REFERENCIAORIG 	= :REFERENCIAORIG, ");
                                sqlFol.appendSql(" TIPFOLHAORIG 	= :TIPFOLHAORIG, ");
                                sqlFol.appendSql(" PROTEGIDO 		= :PROTEGIDO, ");
                                sqlFol.appendSql(" OBS			 	= :OBS ");
                                // Events are matched by company, employee, month, type, event
                                // code, sequence and event type, so events with no stored row are
                                // not added on this path.
                                sqlFol.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND TIPEVENTO = :TIPEVENTO ");

                                for (PayrollItem evt : folha.getEventos()) {
                                    sqlFol.setNamedParameter("CODEVENTO", evt.getCodEve());
                                    sqlFol.setNamedParameter("TIPEVENTO", new BigDecimal(evt.getTipoEve()));

                                    sqlFol.setNamedParameter("CODEMP", folha.getCodEmp());
                                    sqlFol.setNamedParameter("CODFUNC", folha.getCodFunc());
                                    sqlFol.setNamedParameter("REFERENCIA", folha.getDatRef());
                                    sqlFol.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                    sqlFol.setNamedParameter("SEQUENCIA", new BigDecimal(evt.getSeqEve()));
                                    sqlFol.setNamedParameter("VLREVENTO", evt.getValEve());
                                    sqlFol.setNamedParameter("UNIDADE", evt.getUnidEve());
                                    sqlFol.setNamedParameter("INDICE", evt.getIndEve());
                                    sqlFol.setNamedParameter("VLRORIGINAL", evt.getVlrOrigEve() == null ? BigDecimal.ZERO : evt.getVlrOrigEve());
                                    sqlFol.setNamedParameter("INDORIGINAL", evt.getIndOrigEve() == null ? BigDecimal.ZERO : evt.getIndOrigEve());
                                    sqlFol.setNamedParameter("DHALTER", evt.getDhalterEve());
                                    sqlFol.setNamedParameter("DIGITADO", evt.getDigitadoEve());
                                    sqlFol.setNamedParameter("CODUSU", evt.getCodUsuEve());
                                    sqlFol.setNamedParameter("PROTEGIDO", evt.getProtegido());
                                    sqlFol.setNamedParameter("USADOESOCIAL", evt.getUsadoESocial());
                                    sqlFol.setNamedParameter("REFERENCIAORIG", evt.getDtRefOrig());
                                    sqlFol.setNamedParameter("TIPFOLHAORIG", evt.getTipFolOrig());
                                    sqlFol.setNamedParameter("OBS", evt.getObs());
                                    sqlFol.executeUpdate();
                                    sqlFol.cleanParameters();
                                }
                                //endregion
                            } catch (Exception e) {
                                // Failures on the update path are kept in the response and
                                // rethrown, so they reach the caller. The insert path has no
                                // catch, so its failures reach the caller too.
                                response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# copiar folha para tabela oficial.", e);
                                throw e;
                            } finally {
                                DBUtils.closeConnections(sqlBas);
                                DBUtils.closeConnections(sqlFol);
                            }
                        } else {
                            try {

                                // INSERT FEITO CASO CONTRARIO
                                sqlBas.appendSql(" INSERT INTO TFPBAS ( ");
                                sqlBas.appendSql(" CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, DTPAGAMENTO, DIASTRAB, SALBASE, SALBRUTO, SALLIQ, STATUS, RECALCULA, CODUSU, DIGITADO, INDMV, PARAMETROS ) ");
                                sqlBas.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :TIPFOLHA, :DTPAGAMENTO, :DIASTRAB, :SALBASE, :SALBRUTO, :SALLIQ, :STATUS, :RECALCULA, :CODUSU, :DIGITADO, :INDMV, :PARAMETROS) ");

                                sqlFol.appendSql(" INSERT INTO TFPFOL ( ");
                                sqlFol.appendSql(" CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, CODEVENTO, INDICE, SEQUENCIA, TIPEVENTO, UNIDADE, VLREVENTO, VLRORIGINAL, INDORIGINAL, DIGITADO, CODUSU, USADOESOCIAL, REFERENCIAORIG, TIPFOLHAORIG, PROTEGIDO, OBS ) ");
                                sqlFol.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :TIPFOLHA, :CODEVENTO, :INDICE, :SEQUENCIA, :TIPEVENTO, :UNIDADE, :VLREVENTO, :VLRORIGINAL, :INDORIGINAL, :DIGITADO, :CODUSU, :USADOESOCIAL, :REFERENCIAORIG, :TIPFOLHAORIG, :PROTEGIDO, :OBS ) ");
                                // The insert statement is prepared once and reused for every
                                // event. cleanParameters after each run clears the bindings.
                                sqlFol.setReuseStatements(true);

                                sqlBas.setNamedParameter("CODEMP", folha.getCodEmp());
                                sqlBas.setNamedParameter("CODFUNC", folha.getCodFunc());
                                sqlBas.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());
                                sqlBas.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                sqlBas.setNamedParameter("DTPAGAMENTO", TimeUtils.toTimestamp(folha.getDatPagto()));
                                sqlBas.setNamedParameter("DIASTRAB", folha.getDiasTrab());
                                sqlBas.setNamedParameter("SALBASE", getSalbase(jdbc, folha));
                                sqlBas.setNamedParameter("SALLIQ", folha.getSalLiq());
                                sqlBas.setNamedParameter("SALBRUTO", folha.getSalBruto());
                                sqlBas.setNamedParameter("STATUS", folha.getStatus());
                                sqlBas.setNamedParameter("RECALCULA", folha.getRecalcula());
                                sqlBas.setNamedParameter("CODUSU", folha.getCodUsu());
                                sqlBas.setNamedParameter("DIGITADO", folha.getDigitado());
                                sqlBas.setNamedParameter("INDMV", folha.getIndMv());
                                sqlBas.setNamedParameter("PARAMETROS", folha.getParams() != null ? folha.getParams().toString() : null);
                                sqlBas.executeUpdate();

                                for (PayrollItem evt : folha.getEventos()) {
                                    sqlFol.setNamedParameter("CODEVENTO", evt.getCodEve());
                                    sqlFol.setNamedParameter("CODEMP", folha.getCodEmp());
                                    sqlFol.setNamedParameter("CODFUNC", folha.getCodFunc());
                                    sqlFol.setNamedParameter("REFERENCIA", folha.getDatRef());
                                    sqlFol.setNamedParameter("TIPFOLHA", folha.getTipFolha());
                                    sqlFol.setNamedParameter("SEQUENCIA", new BigDecimal(evt.getSeqEve()));
                                    sqlFol.setNamedParameter("VLREVENTO", evt.getValEve());
                                    sqlFol.setNamedParameter("UNIDADE", evt.getUnidEve());
                                    sqlFol.setNamedParameter("TIPEVENTO", new BigDecimal(evt.getTipoEve()));
                                    sqlFol.setNamedParameter("INDICE", evt.getIndEve());
                                    sqlFol.setNamedParameter("VLRORIGINAL", evt.getVlrOrigEve() == null ? BigDecimal.ZERO : evt.getVlrOrigEve());
                                    sqlFol.setNamedParameter("INDORIGINAL", evt.getIndOrigEve() == null ? BigDecimal.ZERO : evt.getIndOrigEve());
                                    sqlFol.setNamedParameter("DHALTER", evt.getDhalterEve());
                                    sqlFol.setNamedParameter("DIGITADO", evt.getDigitadoEve());
                                    sqlFol.setNamedParameter("CODUSU", evt.getCodUsuEve());
                                    sqlFol.setNamedParameter("PROTEGIDO", evt.getProtegido());
                                    sqlFol.setNamedParameter("USADOESOCIAL", evt.getUsadoESocial());
                                    sqlFol.setNamedParameter("REFERENCIAORIG", evt.getDtRefOrig());
                                    sqlFol.setNamedParameter("TIPFOLHAORIG", evt.getTipFolOrig());
                                    sqlFol.setNamedParameter("OBS", evt.getObs());
                                    sqlFol.executeUpdate();
                                    sqlFol.cleanParameters();
                                }
                            } finally {
                                DBUtils.closeConnections(sqlBas);
                                DBUtils.closeConnections(sqlFol);
                            }
                        }

                        response.addProperty("SUCCESS", true);
                    } finally {
                        DBUtils.closeConnections(jdbc);
                    }
                    return null;
                }

                // True when a TFPBAS row exists for the payroll key. BigDecimal.equals also
                // compares scale, so a stored 1 and a payroll code of 1.00 do not count as equal.
                private boolean existsPayroll(Payroll folha, JdbcWrapper jdbc) throws Exception {

                    String query = "SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA";

                    NativeSql sql = null;
                    ResultSet rs = null;
                    try {
                        sql = new NativeSql(jdbc);
                        sql.appendSql(query);

                        sql.setNamedParameter("CODEMP", folha.getCodEmp());
                        sql.setNamedParameter("CODFUNC", folha.getCodFunc());
                        sql.setNamedParameter("REFERENCIA", folha.getDatRef());
                        sql.setNamedParameter("TIPFOLHA", folha.getTipFolha());

                        rs = sql.executeQuery();
                        if (!rs.next()) {
                            return false;
                        } else {
                            BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                            return codEmp.equals(folha.getCodEmp());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
                        DBUtils.closeConnections(rs, sql);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(hnd);
        }
    }

    /**
     * static synchronized locks on the class, so every caller shares one lock around the shared
     * formatter.
     */
    private static synchronized final String formatDate(Date date) {
        return sdf.format(date);
    }

    /**
     * Expects the dd/MM/yyyy shape. Text that does not start with a parseable date throws
     * ParseException.
     */
    private static synchronized final Date parseDate(String date) throws ParseException {
        return sdf.parse(date);
    }

    /**
     * Observers are kept in registration order and notified in that order. The same observer
     * attached twice is notified twice, and detach removes one registration at a time.
     */
    public void attach(StatusObserver observer) {
        this.observers.add(observer);
    }

    public void detach(StatusObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Each notify method walks the observer list in order and makes one callback per observer.
     */
    public void notifyObserversTime(long ms) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateTime(ms);
        ite = null;
    }

    public void notifyObserversTextStatus(String newStatus) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateTextStatus(newStatus);
        ite = null;
    }

    public void notifyObserversQtd(int qtd) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateQtd(qtd);
        ite = null;
    }

    public void notifyObserversStage(int stage) {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().updateStage(stage);
        ite = null;
    }

    public void resetObserversCount() {
        Iterator<StatusObserver> ite = this.observers.iterator();
        while (ite.hasNext()) ite.next().resetCounter();
        ite = null;
    }

    /**
     * Salary base for the payroll month. It takes the salary-history row for that reference when
     * present, else the employee's current salary, else 0.0. Employees whose situation (history
     * first) is '8' are excluded, and then the payroll's own salary base is returned.
     */
    private BigDecimal getSalbase(JdbcWrapper jdbc, Payroll folha) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CAST(nullvalue(NULL, nullvalue(HFU.SALBASE, nullvalue(FUN.SALBASE,0.0))) AS FLOAT) * 1.0 AS SALBASE\n");
            sql.appendSql("FROM TFPFUN FUN LEFT JOIN TFPHFU HFU\n");
            sql.appendSql("ON FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA\n");
            sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND nullvalue(HFU.SITUACAO, FUN.SITUACAO) <> '8'");
            // nullvalue is a macro, translated to the connected database's function before
            // execution.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            sql.setNamedParameter("CODFUNC", folha.getCodFunc());
            sql.setNamedParameter("CODEMP", folha.getCodEmp());
            sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());

            res = sql.executeQuery();

            if (res.next()) return res.getBigDecimal("SALBASE");
            else return folha.getSalBase();
        } catch (Exception e) {
            throw e;
        } finally{
            if (res != null) {
                res.close();
                ResultSet res1 = null;
            }

            NativeSql.releaseResources(sql);
        }
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones. The pool is a static final
     * field, so every later submit from any instance is rejected, and the batch persist then
     * prints and skips each payroll.
     */
    public static void shutdownThreadPool() {
        if (executor != null) executor.shutdownNow();
    }

    /**
     * Stores the payroll variables in TFPVCA, one row per payroll key, only when the official base
     * TFPBAS exists for that key. The text is one "&name=value" line per entry, trimmed, so
     * entries A=1 and B=null give "&A=1\n&B=". An existing row is updated, otherwise one is
     * inserted, and nothing is written when there are no variables.
     */
    private void savePayrollParams(JdbcWrapper jdbc, Payroll folha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// The key parameters are bound once and reused by the TFPVCA statements built after
			// each resetSqlBuf.
			sql.appendSql("SELECT * FROM TFPBAS WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("REFERENCIA",folha.getDatRefTimestamp());
			sql.setNamedParameter("CODEMP",folha.getCodEmp());
			sql.setNamedParameter("CODFUNC",folha.getCodFunc());
			sql.setNamedParameter("TIPFOLHA",folha.getTipFolha());
			res = sql.executeQuery();

            if (!res.next()) { return; }

			res.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT * FROM TFPVCA WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			res = sql.executeQuery();
			boolean isUpdate = res.next();
			sql.resetSqlBuf();

			if (folha.getPayrollVariables() != null) {
				StringBuilder variaveis = new StringBuilder();
				for (Map.Entry<String, Object> entry : folha.getPayrollVariables().entrySet()) {
					addParam(variaveis, entry.getKey(), entry.getValue());
				}

				if (isUpdate) {
					sql.appendSql("UPDATE TFPVCA SET VARIAVEIS=:VARIAVEIS WHERE REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
				} else {
					sql.appendSql("INSERT INTO TFPVCA (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, VARIAVEIS) VALUES ");
					sql.appendSql("(:REFERENCIA, :CODEMP, :CODFUNC, :TIPFOLHA, :VARIAVEIS) ");
				}
				sql.setNamedParameter("VARIAVEIS",variaveis.toString().trim());
				sql.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
		}
    }

    /**
     * True when the employee has any complementary payroll base (type 'C'). A query failure is
     * printed and reads as false.
     */
    private boolean hasRescisaoComplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'C'");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
            return res.next();
		} catch (Exception e) {
            e.printStackTrace();
            return false;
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

    /**
     * Appends one line: an ampersand, the name, an equals sign, the value's text (nothing for
     * null) and a newline.
     */
    private void addParam(StringBuilder variaveis, String param, Object value) {
        variaveis.append("&");
        variaveis.append(param);
        variaveis.append("=");
        if (value != null) {
            variaveis.append(value);
        }
        variaveis.append("\n");
    }

    /**
     * Next log sequence for this error: the highest stored plus one. It is 0 when nothing is
     * stored, since a null MAX becomes -1 first, and a stored 4 gives 5.
     */
    private BigDecimal getSequenciaLog(JdbcWrapper jdbc, FolhaExceptionData fed, String tipFolha) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM LOGFOLHA WHERE ");
			sql.appendSql("REFERENCIA = :REFERENCIA AND ");
			sql.appendSql("TIPFOLHA = :TIPFOLHA AND ");
			sql.appendSql("CODEMP = :CODEMP AND ");
			sql.appendSql("CODFUNC = :CODFUNC AND ");
			sql.appendSql("CODERRO = :CODERRO AND ");
			sql.appendSql("TIPERRO = :TIPERRO ");
			sql.setNamedParameter("REFERENCIA", fed.getReferencia());
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODEMP", fed.getCodEmp());
			sql.setNamedParameter("CODFUNC", fed.getCodFunc());
			sql.setNamedParameter("CODERRO", BigDecimal.valueOf(fed.getErrorCode()));
			sql.setNamedParameter("TIPERRO", BigDecimal.valueOf(fed.getErrorType()));
			res = sql.executeQuery();

            if (res.next()) {
                BigDecimal val = res.getBigDecimal(1);
                if (val == null) { val = BigDecimal.valueOf(-1); }
                return val.add(BigDecimal.ONE);
            }
            return BigDecimal.ZERO;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Reads the payroll's log rows into JSON objects, with the reference formatted as dd/MM/yyyy
     * for recover to parse back.
     */
    private JsonArray getLogfolha(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String tipFol, Timestamp dtRef, boolean teste) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ");
			sql.appendSql("REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TABELATESTE = :TABELATESTE");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			sql.setNamedParameter("TIPFOLHA", tipFol);
			sql.setNamedParameter("TABELATESTE", teste ? "S" : "N");

			JsonArray result = new JsonArray();
			JsonObject jo;

			res = sql.executeQuery();
            while (res.next()) {
                jo = new JsonObject();
                jo.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                jo.addProperty("CODANA", res.getBigDecimal("CODANA"));
                jo.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                jo.addProperty("CODERRO", res.getBigDecimal("CODERRO"));
                jo.addProperty("TIPERRO", res.getBigDecimal("TIPERRO"));
                jo.addProperty("PROBLEMA", res.getString("PROBLEMA"));
                jo.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(res.getTimestamp("REFERENCIA")));
                jo.addProperty("STRACE", res.getString("STRACE"));
                jo.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
                jo.addProperty("DISMISS", res.getString("DISMISS"));
                jo.addProperty("TABELATESTE", res.getString("TABELATESTE"));
                result.add(jo);
            }
            return result;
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

    /**
     * Writes one LOGFOLHA row for an error. The type comes from the error unless the payroll type
     * is '1' or '2', where the payroll's type is used, and 'T' is stored as 'M'. The row is found
     * or created by company, employee, type, reference, error code and error type, marked not
     * dismissed, and given the next sequence.
     */
    private void createLogFolha(JdbcWrapper jdbc, FolhaExceptionData fed, Payroll folha) throws Exception {
        String tipFolha = !folha.getTipFolha().equals("1") && !folha.getTipFolha().equals("2") ? fed.getTipFolha() : folha.getTipFolha();
        if ("T".equals(tipFolha)) { tipFolha = "M"; }
        LogFolha log = LogFolha.findByPK(jdbc, fed.getCodEmp(), fed.getCodFunc(), tipFolha, fed.getReferencia(), BigDecimal.valueOf(fed.getErrorCode()), BigDecimal.valueOf(fed.getErrorType()));
        if (log == null) {
            log = new LogFolha(tipFolha, BigDecimal.valueOf(fed.getErrorType()), fed.getReferencia(), BigDecimal.valueOf(fed.getErrorCode()), fed.getCodEmp(), fed.getCodFunc());
        }
        log.setPROBLEMA(fed.getProblem());
        log.setSTRACE(fed.getSTrace());
        log.setDISMISS("N");
        log.setCODANA(fed.getCodana());


        if (folha.getParams() != null) {
            log.setPARAMS(folha.getParams().toString());
        }

        // CODUSUDISMISS gets the current user, or the payroll's user when there is no current
        // authentication.
        try {
            log.setCODUSUDISMISS(AuthenticationInfo.getCurrent().getUserID());
        } catch (Exception e) {
            log.setCODUSUDISMISS(folha.getCodUsu());
        }

        // 'S' only when both test flags are on, matching which base was written.
        log.setTABELATESTE(parametroTeste && teste ? "S" : "N");
        log.setSEQUENCIA(getSequenciaLog(jdbc, fed, tipFolha));
        log.setDTHR(TimeUtils.getNow());
        log.saveOrUpdate(jdbc);
    }

    private void alteraCODTPRFuncionario(Payroll folha) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
        try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.appendSql("UPDATE TFPFUN SET CODTPR = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.executeUpdate();
		} catch (Exception e) {
            e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);		}
    }

    /**
     * Inserts the vacation absence occurrence into TFPOCO and returns its number. The end date
     * counts the vacation days from the departure, plus paid leave for collective vacations, plus
     * holidays that do not count as vacation. Twenty days with one such holiday in the first
     * twenty ends twenty days after departure. The description names the acquisition period, sold
     * days, collective dates and paid leave.
     */
    private BigDecimal criaOcorrencia(JdbcWrapper jdbc, Payroll folha, BigDecimal codHistOcor, Timestamp dtAdm) throws Exception {
		NativeSql sql = null;
		BigDecimal nuocor = null;
        try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPOCO (NUOCOR, CODEMP, CODFUNC, DTINICOCOR, DTFINALOCOR, CODHISTOCOR, DESCROCOR)");
			sql.appendSql("VALUES (:NUOCOR, :CODEMP, :CODFUNC, :DTINICOCOR, :DTFINALOCOR, :CODHISTOCOR, :DESCROCOR)");

            boolean feriasCol = JsonUtils.getBoolean(folha.getParams(), "feriasCol");
            int diasFerias = feriasCol ? folha.getDiasFerias() + folha.getDiasLicRem() - 1 : folha.getDiasFerias() - 1;
            int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(folha.getCodEmp(), folha.getCodFunc(), folha.getDtSaidaFerias(), TimeUtils.dataAddDay(folha.getDtSaidaFerias(), diasFerias));
            Timestamp dtFinal = TimeUtils.dataAddDay(folha.getDtSaidaFerias(), diasFerias + diasNaoComputados);
            // The period end shown in the description defaults to the acquisition end, and becomes
            // empty when that end is missing.
            String descOcor;
            try {
                descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis().getTime());
            } catch (Exception e) {
                descOcor = "";
            }
            // Collective vacations starting before the period ends show the period end when the
            // employee is past the first period, and the day before departure within a first
            // period.
            if (feriasCol) {
                if (folha.getDtSaidaFerias() != null && folha.getFimPerAquis() != null && folha.getDtSaidaFerias().before(folha.getFimPerAquis())) {
                    if (dtAdm.compareTo(folha.getIniPerAquis()) != 0) {
                        descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis());
                    } else {
                        descOcor = TimeUtils.formataDDMMYYYY(TimeUtils.dataAddDay(folha.getDtSaidaFerias(), -1).getTime());
                    }
                } else {
                    try {
                        descOcor = TimeUtils.formataDDMMYYYY(folha.getFimPerAquis().getTime());
                    } catch (Exception e) {
                        descOcor = "";
                    }
                }
            }
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("DTINICOCOR", folha.getDtSaidaFerias());
			sql.setNamedParameter("DTFINALOCOR", dtFinal);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			sql.setNamedParameter("DESCROCOR", ("Aquisitivo " + TimeUtils.formataDDMMYYYY(folha.getIniPerAquis()) + " a " + descOcor + " " + (folha.getDiasAbono() > 0 ? "com abono pecuniário" : "") + " " + (feriasCol ? "(Férias Coletivas " + formatDate(folha.getIniFerias()) + " a " + formatDate(dtFinal) + ")" : "") + (folha.getDiasLicRem() > 0 ? " - Licença remunerada " + folha.getDiasLicRem() + (folha.getDiasLicRem() > 1 ? " dias" : " dia") : "")));

			// Initial number from FolhaUtils.getNewId; the loop below may move it up.
			nuocor = FolhaUtils.getNewId(jdbc, "TFPOCO", "NUOCOR");
			sql.setNamedParameter("NUOCOR", nuocor);
            // On a failed insert with the key already taken, retry with the next NUOCOR
            boolean inseriu = false;
            // Keeps trying while the failure comes from a taken key, moving NUOCOR up by one each
            // time. Any other failure is passed on. The returned NUOCOR is the key actually
            // written, which may be greater than the id first obtained.
            while (!inseriu) {
                try {
					inseriu = sql.executeUpdate();
					if (!inseriu) throw new Exception("Não foi possível incluir a ocorrência de férias.");
                } catch (Exception e) {
                    if (!existeValor(jdbc, "TFPOCO", "NUOCOR", nuocor)) throw e;
                    nuocor = nuocor.add(BigDecimal.ONE);
					sql.setNamedParameter("NUOCOR", nuocor);
                }
            }
            return nuocor;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns the days of the period's highest-sequence row when that row is still open (no
     * departure, no forecast, not taken), or 0 otherwise.
     */
    private int getRemainingDays(JdbcWrapper jdbc, Payroll folha, Timestamp dtIniAqui) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
        try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQUENCIA, NUMDIASFER FROM TFPFER WHERE ");
			sql.appendSql("CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI ");
			sql.appendSql("AND DTSAIDA IS NULL AND DTPREVISTA IS NULL AND ATUALFERGOZ = 'N' ");
			sql.appendSql("AND SEQUENCIA = (");
			sql.appendSql("\t\tSELECT MAX(SEQUENCIA) FROM TFPFER WHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI");
			sql.appendSql(")");
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());

			res = sql.executeQuery();
            if (res.next()) {
                return res.getInt("NUMDIASFER");
            }
            return 0;
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Inserts a follow-up TFPFER row for a later period, only when the rows already stored for
     * that start hold fewer days than the employee's DIASFERIAS (30 when unset). The new row gets
     * 30 minus diasAnt days, so diasAnt 20 gives 10.
     */
    private void inserirTFPFER(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, Timestamp dtFinAqui, BigDecimal diasFeriasColetivas, BigDecimal diasAnt, BigDecimal sequencia, BigDecimal diasLicRem, Timestamp dtLimGozFer) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
        JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
		BigDecimal numDiasFer = BigDecimal.valueOf(30);
		BigDecimal diasFer = BigDecimal.valueOf(30);
		BigDecimal qtdDiasFer = BigDecimal.ZERO;
        try {
            if (dadosFunc != null) {
                diasFer = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");
                if (diasFer == null) { diasFer = numDiasFer; }
            }
            numDiasFer = numDiasFer.subtract(diasAnt);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(NUMDIASFER) AS DIAS FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI");
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);
			sql.setNamedParameter("DTINIAQUI",dtIniAqui);
			rs = sql.executeQuery();
            if (rs.next()) {
                qtdDiasFer = rs.getBigDecimal("DIAS");
                if (qtdDiasFer == null) { qtdDiasFer = BigDecimal.ZERO; }
            }

		} catch (Exception e) {
			throw e;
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

        try {
            if (qtdDiasFer.compareTo(diasFer) < 0) {
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPFER\n");
                sql.appendSql("(CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, ATUALFERGOZ, DIGITADO, NUMDIASLICREM,DTLIMGOZFER)\n");
                sql.appendSql("VALUES(:CODEMP, :CODFUNC, :DTINIAQUI, :DTFINAQUI, :SEQUENCIA, :NUMDIASFER, :ATUALFERGOZ, :DIGITADO, :NUMDIASLICREM,:DTLIMGOZFER)");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("DTINIAQUI", dtIniAqui);
                sql.setNamedParameter("DTFINAQUI", dtFinAqui);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("NUMDIASFER", numDiasFer);
                sql.setNamedParameter("ATUALFERGOZ", "N");
                sql.setNamedParameter("DIGITADO", "N");
                sql.setNamedParameter("NUMDIASLICREM", diasLicRem);
                sql.setNamedParameter("DTLIMGOZFER", dtLimGozFer);
                sql.executeUpdate();
            }
		} catch (Exception e) {
			throw e;
		} finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Requests a fresh RPA number in its own session. The batch persist then counts up from it.
     */
    private BigDecimal getNumRPA() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal numRPA = BigDecimal.ONE;
        try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
            numRPA = FolhaUtils.getNewId(jdbc, "TFPBSU", "NUMRPA");
		} catch (Exception e) {
            e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);	
		}
        return numRPA;
    }

    /**
     * Table and column names are concatenated into the SQL. The callers pass only the literal
     * pairs TFPBSU/NUMRPA and TFPOCO/NUOCOR.
     */
    private boolean existeValor(JdbcWrapper jdbc, String tabela, String campo, BigDecimal valor) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM " + tabela + " WHERE " + campo + " = :VALOR");
            sql.setNamedParameter("VALOR", valor);
            rs = sql.executeQuery();
            return rs.next();
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
    }

    /**
     * == compares references, so the parameter counts as on only when it returns the Boolean.TRUE
     * instance, which is what autoboxing true produces. A failure reading the parameter turns test
     * mode on.
     */
    private void setParametroTeste() {
        try {
            parametroTeste = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
        } catch (Exception e) {
            parametroTeste = true;
        }
    }

    /**
     * Adds a per-type offset to the event sequence: 200 for F, 1 and 2, 300 for U, 400 for D, 500
     * for C, 600 for R and L, 700 for O, 800 for S and 1000 for P. Type 'R' with sequence 3 gives
     * 603, and a type without an entry keeps its sequence.
     */
    private BigDecimal getSequenciaFol(Payroll folha, PayrollItem evento) {
        BigDecimal sequencia = BigDecimal.valueOf(evento.getSeqEve());
        HashMap<String, BigDecimal> sequenciaMap = new HashMap<>();
        sequenciaMap.put("F", BigDecimal.valueOf(200));
        sequenciaMap.put("1", BigDecimal.valueOf(200));
        sequenciaMap.put("2", BigDecimal.valueOf(200));
        sequenciaMap.put("U", BigDecimal.valueOf(300));
        sequenciaMap.put("D", BigDecimal.valueOf(400));
        sequenciaMap.put("C", BigDecimal.valueOf(500));
        sequenciaMap.put("R", BigDecimal.valueOf(600));
        sequenciaMap.put("L", BigDecimal.valueOf(600));
        sequenciaMap.put("O", BigDecimal.valueOf(700));
        sequenciaMap.put("S", BigDecimal.valueOf(800));
        sequenciaMap.put("P", BigDecimal.valueOf(1000));
        sequencia = sequencia.add(BigDecimalUtil.getValueOrZero(sequenciaMap.get(folha.getTipFolha())));
        return sequencia;
    }

}
