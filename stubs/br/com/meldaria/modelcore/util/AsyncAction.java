/* Stand-in for the host platform's asynchronous actions: each named queue runs its tasks in order on one
 * daemon thread. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncAction {

    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();

    public static void addTask(String queue, final AsyncTask task) {
        ExecutorService executor = QUEUES.computeIfAbsent(queue, q -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncAction-" + q);
            t.setDaemon(true);
            return t;
        }));
        executor.submit(task::execute);
    }

    public static class AsyncTask {

        private final String name;
        private final boolean openSession;
        private final boolean logErrors;
        private Runnable taskBody;

        /** openSession: the body runs inside its own JapeSession; logErrors: failures are printed. */
        public AsyncTask(String name, boolean openSession, boolean logErrors) {
            this.name = name;
            this.openSession = openSession;
            this.logErrors = logErrors;
        }

        public void setTaskBody(Runnable taskBody) {
            this.taskBody = taskBody;
        }

        void execute() {
            if (taskBody == null) {
                return;
            }
            JapeSession.SessionHandle hnd = null;
            try {
                if (openSession) {
                    hnd = JapeSession.open();
                }
                taskBody.run();
            } catch (RuntimeException e) {
                if (logErrors) {
                    System.err.println("[AsyncAction] " + name + ": " + e);
                    e.printStackTrace();
                }
            } finally {
                if (hnd != null) {
                    JapeSession.close(hnd);
                }
            }
        }
    }
}
