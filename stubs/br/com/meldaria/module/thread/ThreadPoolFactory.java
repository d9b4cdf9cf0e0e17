/* Stand-in for the host platform's thread pool factory: the pool is the one the creator makes. */
package br.com.meldaria.module.thread;

import java.util.concurrent.ExecutorService;

public class ThreadPoolFactory {

    /** Makes a pool. */
    public interface Creator<T extends ExecutorService> {
        T create();
    }

    public static <T extends ExecutorService> T createExecutor(Creator<T> creator) {
        return creator.create();
    }
}
