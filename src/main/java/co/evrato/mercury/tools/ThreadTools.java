/*
 * Lazily builds one cached thread pool shared by every caller, e.g. HttpTools.downloadAndCache.
 */
package co.evrato.mercury.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadTools {

    public static ExecutorService worker;

    /**
     * A shared pool of daemon background threads, created on first use.
     */
    public static synchronized ExecutorService getWorker() {
        // The method is synchronized, so two first callers cannot each create a pool.
        if (worker == null) {
            worker = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "mercury-worker");
                    // Daemon threads do not keep the process alive once other threads have ended.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return worker;
    }
}
