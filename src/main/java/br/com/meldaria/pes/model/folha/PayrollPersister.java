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

public class PayrollPersister implements StatusSubject {

    private static class PayrollCalculatorThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNum = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "PayrollPersisterThread-" + threadNum.getAndIncrement());
        }
    }


    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance must not be used from
     * the pool threads without synchronization.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private static final ThreadFactory tFactory = new PayrollCalculatorThreadFactory();
    private static final DecimalFormat df = new DecimalFormat("00.00");
    private static final boolean trace = true;
    private static final boolean benchmarks = true;
    /**
     * One fixed pool of 5 threads is shared by every instance, so at most 5 payrolls persist at
     * once across all callers; the threads are named PayrollPersisterThread-0, -1 and so on by the
     * factory counter.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        @Override
        public ExecutorService create() {
            return Executors.newFixedThreadPool(5, tFactory);
        }

    });
    private boolean teste;
    private boolean parametroTeste;
    private ArrayList<StatusObserver> observers;
    private boolean deletaAvisoPrevio;

    /**
     * This map is static but filled again by every constructor; the puts rewrite the same twelve
     * month-to-number pairs, so repeated construction leaves it unchanged, and the concurrent map
     * tolerates constructors running in parallel.
     */
    private static final ConcurrentHashMap<String, Integer> invertedMeses = new ConcurrentHashMap<>(12);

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
        // The test flag is set before setParametroTeste runs, so that call sees the value passed
        // in.
        this.teste = teste;
        setParametroTeste();
    }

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
     * Stage 3 and the total count are announced before any work starts, so observers can size
     * their progress display.
     */
    public void persist(ArrayList<Payroll> folhas, final boolean overwrite, final boolean recalc) throws Exception {
        notifyObserversStage(3);
        notifyObserversQtd(folhas.size());
        trace("Iniciando persistencia de " + folhas.size() + " folhas");
        Iterator<Payroll> ite = folhas.iterator();
        long init_time = System.currentTimeMillis();
        int count = 0;

        ArrayList<Future<Object>> list = new ArrayList<Future<Object>>(folhas.size());

        BigDecimal numRPAFinal = null;
        while (ite.hasNext()) {
            try {
                try {
                    final Payroll p = ite.next();
                    // Only supplementary payrolls outside a recalculation get an RPA number; the
                    // first one fetches the starting number once and each later one takes the next
                    // value, so numbers are consecutive in list order. This runs on the calling
                    // thread before submission, so no two tasks share a number.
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
                    e.printStackTrace();
                }
            } finally {

            }
        }
        // Futures are awaited in submission order, so the progress count reflects how many earlier
        // folhas finished, not completion order; fut.get() rethrows the first task failure as
        // ExecutionException and stops the loop, leaving later tasks running in the pool.
        for (Future<Object> fut : list) {
            fut.get();
            // The percentage is taken before count is incremented, so the first line reads 00.00%
            // (0/n) and the last reads (n-1)/n; the final 100% comes from the trace after the
            // loop. With 4 folhas the lines read 00.00, 25.00, 50.00 and 75.00.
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
     * True when the acquisition period starting the day after this payroll's period ends is
     * already paid: no exit date, zero vacation days, and ATUALFERGOZ set to S.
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
            // The next period is matched by exact start date, fimPerAquis plus one day; a period
            // ending on 31/12 matches only a row starting on 01/01.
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
            // Resources are released in the reverse order they were opened: statement, then JDBC
            // session, then Jape session.
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the start and end dates of occurrence nuOco for this employee, or null when no such
     * row exists.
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
     * Finds the earliest later paid period together with the occurrence that paid it. Because of
     * the GROUP BY, each NUOCORORIGQUITACAO gives its own row, and only the first row returned is
     * read; with no ORDER BY, which group comes first is not fixed.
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
            // Strictly greater, so the period starting on the current end date itself is excluded.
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
     * Returns the end of the latest paid period for the employee, or null when none exists;
     * several rows sharing that maximum end date would all match, and only the first is read.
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
            // Unlike the other lookups, this calls closeSession on the instance, so it relies on
            // jdbc having been assigned before any failure.
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

}
