package br.com.meldaria.pes.model.folha.requestmanagement;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;

/**
 * Keeps the formula-customization request queue: one manager per server. Where this server is the
 * Meldaria side (setting pes.requestmanager.meldaria=true) it polls the Meldaria queue with a
 * MeldariaRequestThread; elsewhere it only exists. The queue's address is a setting
 * (pes.requestmanager.url, this machine by default); requests carry the RequestManagerAuth header
 * and the moment of the last package handled.
 */
public class PayrollRequestManager {

    /**
     * Used when pes.requestmanager.url is not set.
     */
    private static final String URL_PADRAO = "http://localhost:8080/requestmanager";

    private static PayrollRequestManager instance;
    /**
     * Shared by every caller; every read and write happens under the class lock.
     */
    private static Timestamp lastUpdateMeldaria;

    private PayrollRequestManager() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("pes.requestmanager.meldaria")) {
            ScheduledExecutorService scheduledThreadPool = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PayrollRequestManager");
                // A daemon thread, so the poller does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
            // Scheduled once with no delay; the task receives the executor, the queue name and the
            // trace flag.
            scheduledThreadPool.schedule(new MeldariaRequestThread(scheduledThreadPool, "FILA_MELDARIA", 1,
                    Boolean.getBoolean("pes.requestmanager.trace")), 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Synchronized so only one manager, and so only one poller, is ever created.
     */
    public static synchronized PayrollRequestManager getInstance() {
        if (instance == null) {
            instance = new PayrollRequestManager();
        }
        return instance;
    }

    /** The last moment a Meldaria package was stored: the latest request date in TFPREQSANPKG. */
    public static synchronized void loadLastUpdateMeldaria() {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(DTSOLICIT) AS DTSOLICIT FROM TFPREQSANPKG");
            rs = sql.executeQuery();
            // MAX over an empty table returns one NULL row; the previous value then stays.
            if (rs.next() && rs.getTimestamp("DTSOLICIT") != null) {
                lastUpdateMeldaria = rs.getTimestamp("DTSOLICIT");
            }
        } catch (Exception e) {
            // Failures are only logged, and the previous value is kept.
            System.out.println("[PayrollRequestManager] Falha ao carregar a última atualização: " + e.getMessage());
        } finally {
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
    }

    public static synchronized void setLastUpdateMeldaria(Timestamp lastUpdate) {
        lastUpdateMeldaria = lastUpdate;
    }

    /** A size in bytes as text: 512 B, 1.5 KB, 2.0 MB. */
    public static String getSizedBytes(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] unidades = {"KB", "MB", "GB"};
        double valor = bytes;
        // bytes is at least 1024 here, so the loop runs at least once and i ends at 0 or more.
        int i = -1;
        while (valor >= 1024 && i < unidades.length - 1) {
            valor /= 1024;
            i++;
        }
        return String.format(Locale.ROOT, "%.1f %s", valor, unidades[i]);
    }

    /**
     * The request that reads the queue: the Meldaria side's queue or the client's, with the
     * authorization header and the last update (milliseconds) as parameter.
     */
    public static synchronized HttpGet getConnection(boolean meldaria) {
        String url = System.getProperty("pes.requestmanager.url", URL_PADRAO) + (meldaria ? "/meldaria" : "/cliente");
        if (lastUpdateMeldaria != null) {
            // Epoch milliseconds; the parameter is omitted until a last update is known.
            url += "?lastUpdate=" + lastUpdateMeldaria.getTime();
        }
        HttpGet get = new HttpGet(url);
        get.addHeader(RequestManagerAuth.AUTHORIZATION_HEADER.value, RequestManagerAuth.AUTHORIZATION_KEY.value);
        return get;
    }
}
