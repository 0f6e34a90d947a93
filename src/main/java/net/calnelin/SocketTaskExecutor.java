/*
 * Thread pool that keeps the futures of CancellableCallable tasks while they run, so shutdown can
 * cancel each one; for CancellableTask futures, cancelling first calls the task's own cancel.
 * newTaskFor adds a future and afterExecute removes it, and both log the count that remains.
 */
package net.calnelin;

import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class SocketTaskExecutor extends ThreadPoolExecutor {

    private final List futures;

    private SocketTaskExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit units, BlockingQueue queue) {
        super(corePoolSize, maxPoolSize, keepAliveTime, units, queue);
        // The list is synchronized, and compound steps also lock it so that the add or remove
        // matches the size logged.
        futures = Collections.synchronizedList(new ArrayList(maxPoolSize));
    }

    public static ExecutorService create(int maxConnections) {
        int threadCount = maxConnections;
        // Core size equals maxConnections and keep-alive is zero; excess tasks wait in the
        // unbounded queue.
        return new SocketTaskExecutor(threadCount, maxConnections * 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        synchronized (futures) {
            // The runnable here is the future that newTaskFor returned, so it matches the tracked
            // entry; untracked tasks are ignored.
            if (futures.remove(runnable))
                CtxLog.b("SocketTask", "Connection Count:" + futures.size());
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
    }

    @Override
    protected RunnableFuture newTaskFor(Callable callable) {
        // Only Callable submissions reach this method; Runnables submitted directly use the
        // inherited path and are not tracked.
        if (callable instanceof CancellableCallable) {
            RunnableFuture future = ((CancellableCallable) callable).toFuture();
            synchronized (futures) {
                futures.add(future);
                CtxLog.b("SocketTask", "Connection Count:" + futures.size());
            }
            return future;
        }
        return super.newTaskFor(callable);
    }

    @Override
    public void shutdown() {
        CtxLog.b("SocketTask", "Start shutting down all connections");
        synchronized (futures) {
            // Holding the lock stops afterExecute from removing entries mid-loop; cancel(true) may
            // also interrupt a running task.
            for (int i = 0; i < futures.size(); i++) {
                RunnableFuture f = (RunnableFuture) futures.get(i);
                f.cancel(true);
            }
        }
        shutdownNow();
        try {
            // Waits at most 5 seconds; an interrupt restores the thread's flag instead of losing
            // it.
            awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        CtxLog.b("SocketTask", "Done shutting down all connections");
    }
}
