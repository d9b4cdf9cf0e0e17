/*
 * Stand-in for the host platform's persistence session: a handle per open/close, session
 * properties, and transactions on the thread's connection of the stand-in database.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.H2Database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class JapeSession {

    public static final int LOW_PRIORITY = 1;

    private static final ThreadLocal<JapeSession> CURRENT = new ThreadLocal<>();

    private final Deque<SessionHandle> handles = new ArrayDeque<>();
    private final Map<String, Object> properties = new HashMap<>();

    public static SessionHandle open() {
        JapeSession session = CURRENT.get();
        if (session == null) {
            session = new JapeSession();
            CURRENT.set(session);
        }
        SessionHandle handle = new SessionHandle(session);
        session.handles.push(handle);
        return handle;
    }

    public static void close(SessionHandle handle) {
        if (handle == null) {
            return;
        }
        JapeSession session = handle.session;
        // closing the first handle (the top-most) ends the session, also when inner handles were left open
        boolean topMost = handle == session.getTopMostHandle();
        session.handles.remove(handle);
        if ((topMost || session.handles.isEmpty()) && CURRENT.get() == session) {
            CURRENT.remove();
        }
    }

    public static boolean hasCurrentSession() {
        return CURRENT.get() != null;
    }

    public static JapeSession getCurrentSession() {
        return CURRENT.get();
    }

    public SessionHandle getTopMostHandle() {
        return handles.peekLast();
    }

    private static Map<String, Object> props() {
        JapeSession session = CURRENT.get();
        return session != null ? session.properties : new HashMap<>();
    }

    public static void putProperty(String name, Object value) {
        props().put(name, value);
    }

    public static Object getProperty(String name) {
        return props().get(name);
    }

    public static Object getProperty(String name, Object defaultValue) {
        Object value = props().get(name);
        return value != null ? value : defaultValue;
    }

    public static void removeProperty(String name) {
        props().remove(name);
    }

    public static String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
        Object value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()) || "S".equals(value);
    }

    public static BigDecimal getPropertyAsBigDecimal(String name) {
        Object value = getProperty(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /** Runs the body in a transaction of its own and gives back what it returns. */
    public static Object execWithAutonomousTX(NewTXBody body) throws Exception {
        Object[] result = new Object[1];
        inTransaction(() -> result[0] = body.run());
        return result[0];
    }

    private interface Work {
        void run() throws Exception;
    }

    /**
     * Runs the work in a transaction of the thread's connection; inside a running transaction it
     * joins it. A CanceledTransactionException rolls the transaction back and ends quietly.
     */
    private static void inTransaction(Work work) throws Exception {
        Connection conn = H2Database.connection();
        if (!conn.getAutoCommit()) {
            work.run();
            return;
        }
        conn.setAutoCommit(false);
        try {
            work.run();
            conn.commit();
        } catch (CanceledTransactionException e) {
            conn.rollback();
        } catch (Exception | Error e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    public static class SessionHandle {

        private final JapeSession session;
        private boolean canTimeout = true;
        private int priorityLevel;

        SessionHandle(JapeSession session) {
            this.session = session;
        }

        public void execWithTX(TXBlock block) throws Exception {
            inTransaction(block::doWithTx);
        }

        public void execEnsuringTX(TXBlock block) throws Exception {
            inTransaction(block::doWithTx);
        }

        public void setCanTimeout(boolean canTimeout) {
            this.canTimeout = canTimeout;
        }

        public void setPriorityLevel(int priorityLevel) {
            this.priorityLevel = priorityLevel;
        }
    }

    public interface TXBlock {
        void doWithTx() throws Exception;
    }

    public abstract static class NewTXBody {
        public abstract Object run() throws Exception;
    }

    public static class CanceledTransactionException extends Exception {

        private static final long serialVersionUID = 1L;

        public CanceledTransactionException() {
            super("Transação cancelada.");
        }

        public CanceledTransactionException(String message) {
            super(message);
        }
    }
}
