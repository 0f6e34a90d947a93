/*
 * Runs Commands through process on worker threads and hands results with flag 1 to a single
 * handler, recycling every other result. handle fills a 500-slot primary buffer; a worker takes
 * each packet, resets it and calls process with source 1, and subclasses may add buffers drained
 * as source 2. Longer work goes to submit, whose results a poller on the pool dispatches as they
 * finish, or to execute, whose Runnables yield nothing to dispatch. Call start before consuming
 * and stop to interrupt everything.
 */
package app.pipeline;

import com.pelvaro.worx.sdk.CtxLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.ixvevel.Command;

public abstract class ThreadedPipeline2 extends HandlerHolder implements MessageHandler
{
    protected final int capacity;
    protected BlockingBuffer buffer;
    /**
     * workers has two fixed threads: one for the primary buffer and one left for a subclass's
     * extra buffer.
     */
    protected ExecutorService workers, pool;  // two workers drain the buffers,
                                              // the pool backs the completion service

    private final CompletionService completionService;

    public ThreadedPipeline2()
    {
        this.capacity = 500;

        this.buffer = new ArrayBlockingBuffer(this.capacity);
        this.workers = Executors.newFixedThreadPool(2);
        // With an unbounded queue this pool stays at 40 threads, and since pollCompletions holds
        // one of them, up to 39 jobs run at once while the rest wait.
        this.pool = new  ThreadPoolExecutor(40, 80, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

        this.completionService = new ExecutorCompletionService(this.pool);
    }

    // ############################### ##########################
    //
    // Private methods
    //

    /*
     * This is invoked by the workers ExecutorService to drive
     * the nonstop consumption of commands.
     */
    private void drainBuffer()
    {
        consumeLoop(this.buffer);
    }

    /*
     * This runs on the pool and hands every completed
     * command result to dispatch.
     */
    private void pollCompletions()
    {
        // A job that throws is logged and skipped; later results are still dispatched.
        while (!pool.isShutdown())
        {
            try
            {
                dispatch((Command)this.completionService.take().get());
            } catch (InterruptedException i)
            {
                Thread.currentThread().interrupt();

            } catch(ExecutionException  ex){
                CtxLog.Warning("CP", String.valueOf(ex.getCause()));

            }
        }
    }

    @Override
    public void handle(Command packet) throws InterruptedException
    {
        // Unlike ThreadedDispatcher.handle, an interrupted put propagates to the caller.
        this.buffer.put(packet);
    }


    // ############################### ##########################
    //
    // Public methods
    //

    public void start()
    {
        workers.execute(() -> drainBuffer());

        if(this.pool != null)
            this.pool.execute(() -> pollCompletions());
    }

    protected void dispatch(Command packet)
    {

        try {
            // Example: a result with flag 1 but no handler set is recycled, as is one without flag
            // 1; a null result is skipped.
            if(packet != null && (getHandler() != null) && (packet.isFlagSet(1)))
                getHandler().handle(packet);
            else if (packet != null)
                packet.recycle();
        }
        catch (InterruptedException i)
        {
            // The interrupt is recorded on the thread instead of thrown, so callers such as
            // consumeLoop need not handle it.
            Thread.currentThread().interrupt();
        }
    }

    protected void consumeLoop(BlockingBuffer b)
    {
        while(!pool.isShutdown())
        {
            try
            {
                Command packet = (Command)b.take();
                packet.reset();

                // 1 for the primary buffer, 2 for any other
                int type = 1;
                if (b == this.buffer)
                    type = 1;
                else
                    type = 2;

                dispatch(process(packet, type));

            } catch (InterruptedException i)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void execute(Runnable r)
    {
        try
        {
            this.pool.execute(r);

        } catch (RejectedExecutionException e) {
            // A rejected Runnable, as after stop, is logged and dropped.
            CtxLog.g("CP", "ExecutorService shutdown: " + this.pool.isShutdown() + e);
        } catch (NullPointerException n) {
            CtxLog.Warning("CP", n.getMessage());
        }
    }
    
    protected void submit(Callable job)
    {
        try
        {
            this.completionService.submit(job);
        } catch (RejectedExecutionException | NullPointerException e) {
            // A null job throws NullPointerException and a shut-down pool rejects; both are logged
            // and the job never runs.
            CtxLog.Warning("CP", e.getMessage());
        }
    }
    
    public void stop()
    {
        this.workers.shutdownNow();

        if(this.pool != null)
            this.pool.shutdownNow();
    }

    /**
     * source is 1 for packets from the primary buffer and 2 for any other buffer; a null return
     * forwards nothing.
     */
    protected abstract Command process(Command packet, int source);
}
