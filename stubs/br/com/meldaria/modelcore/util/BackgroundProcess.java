/* Stand-in for the host platform's background processes: each runs on its own thread, its live state is kept
 * by id while it runs, and each run is recorded in TGFPRC (NROUNICO, IDPROC, TIPO, TELA, CODUSU, STATUS,
 * MSGRESULT, DHINICIO, DHFIM). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundProcess {

    private static final BackgroundProcess INSTANCE = new BackgroundProcess();

    private final Map<String, ProcessStatus> running = new ConcurrentHashMap<>();
    private final ThreadLocal<ProcessStatus> current = new ThreadLocal<>();

    public static BackgroundProcess getInstance() {
        return INSTANCE;
    }

    /** Starts the process on a new thread, unless one with the same id is still running. */
    public void addProcess(final Runnable process, final ProcessInfo info, final String type, final String id, final String tela)
            throws Exception {
        final ProcessStatus ps = new ProcessStatus(id, info);
        if (running.putIfAbsent(id, ps) != null) {
            throw new IllegalStateException("Processo " + id + " já está em execução.");
        }
        final BigDecimal nroUnico = registra(ps, type, tela);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                current.set(ps);
                try {
                    process.run();
                    ps.status.compareAndSet(ProcessStatus.RUNNING, ProcessStatus.FINISHED);
                } catch (Throwable e) {
                    if (ps.status.get() == ProcessStatus.RUNNING) {
                        ps.status.set(ProcessStatus.ERROR);
                        if (info.getMsgResult() == null) {
                            info.setMsgResult(String.valueOf(e.getMessage()));
                        }
                    }
                } finally {
                    current.remove();
                    try {
                        finaliza(nroUnico, ps);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    running.remove(id, ps);
                }
            }
        }, "BackgroundProcess-" + id);
        t.setDaemon(true);
        t.start();
    }

    /** Waits until no process runs: the start calls it before the program ends, as the host's processes run to their end. */
    public void awaitAll() throws InterruptedException {
        while (!running.isEmpty()) {
            Thread.sleep(50);
        }
    }

    /** The live state of a running process, or null. */
    public ProcessStatus getStatus(String id) {
        return id == null ? null : running.get(id);
    }

    /** The process that runs on the calling thread. */
    public ProcessStatus getCurrent() {
        return current.get();
    }

    /** Marks the process of the calling thread as failed with the error's message. */
    public void setError(Exception e) {
        ProcessStatus ps = current.get();
        if (ps == null) {
            throw new IllegalStateException("Nenhum processo em segundo plano nesta thread.");
        }
        ps.status.set(ProcessStatus.ERROR);
        ps.info.setMsgResult(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /** Asks the process to stop; the process checks its state and ends itself. */
    public void cancelProcess(String id) {
        ProcessStatus ps = running.get(id);
        if (ps != null) {
            ps.status.compareAndSet(ProcessStatus.RUNNING, ProcessStatus.CANCELED);
        }
    }

    private BigDecimal registra(ProcessStatus ps, String type, String tela) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            BigDecimal nroUnico;
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COALESCE(MAX(NROUNICO), 0) + 1 FROM TGFPRC");
            try (ResultSet rs = sql.executeQuery()) {
                rs.next();
                nroUnico = rs.getBigDecimal(1);
            }
            NativeSql.releaseResources(sql);
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TGFPRC (NROUNICO, IDPROC, TIPO, TELA, CODUSU, STATUS, DHINICIO) "
                    + "VALUES (:NROUNICO, :IDPROC, :TIPO, :TELA, :CODUSU, :STATUS, :DHINICIO)");
            sql.setNamedParameter("NROUNICO", nroUnico);
            sql.setNamedParameter("IDPROC", ps.id);
            sql.setNamedParameter("TIPO", type);
            sql.setNamedParameter("TELA", tela);
            sql.setNamedParameter("CODUSU", ps.info.getUserId());
            sql.setNamedParameter("STATUS", StatusProcess.EXECUCAO.getId());
            sql.setNamedParameter("DHINICIO", new Timestamp(System.currentTimeMillis()));
            sql.executeUpdate();
            return nroUnico;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private void finaliza(BigDecimal nroUnico, ProcessStatus ps) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TGFPRC SET STATUS = :STATUS, MSGRESULT = :MSGRESULT, DHFIM = :DHFIM WHERE NROUNICO = :NROUNICO");
            sql.setNamedParameter("STATUS", StatusProcess.values()[ps.status.get()].getId());
            sql.setNamedParameter("MSGRESULT", ps.info.getMsgResult());
            sql.setNamedParameter("DHFIM", new Timestamp(System.currentTimeMillis()));
            sql.setNamedParameter("NROUNICO", nroUnico);
            sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /** Live state of one process; the numbers are the ordinals of StatusProcess. */
    public static class ProcessStatus {

        public static final int RUNNING = 0;
        public static final int FINISHED = 1;
        public static final int ERROR = 2;
        public static final int CANCELED = 3;
        public static final int WARNING = 4;

        public final String id;
        public final ProcessInfo info;
        public final AtomicInteger status = new AtomicInteger(RUNNING);

        ProcessStatus(String id, ProcessInfo info) {
            this.id = id;
            this.info = info;
        }
    }
}
