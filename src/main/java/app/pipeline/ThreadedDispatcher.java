/*
 * Runs Commands through process on its own threads and routes results to one of two handlers.
 * handle fills a 500-slot buffer that a worker drains; each packet is reset, passed to process
 * with type 1, and any returned Command goes to dispatch. Jobs given to submit run on a cached
 * pool, and a poller on that pool dispatches each finished result. Nothing is consumed until
 * start; stop interrupts both pools.
 */
package app.pipeline;

import com.pelvaro.worx.sdk.CtxLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import net.ixvevel.Command;

public abstract class ThreadedDispatcher extends SecondaryHandlerHolder implements MessageHandler
{
    protected BlockingBuffer buffer;

    /**
     * Fixed at two threads: one drains buffer, leaving the other for a subclass's second buffer
     * such as BufferedPipeline's.
     */
    ExecutorService workers;        // ExecutorService to host the consumers of the queue
    private ExecutorService pool;
    private final CompletionService completionService;

    public ThreadedDispatcher()
    {
        this.buffer = new ArrayBlockingBuffer(500);
        this.workers = Executors.newFixedThreadPool(2);
        this.pool = Executors.newCachedThreadPool();
        // Results of submitted jobs queue here in completion order for pollCompletions.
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
        while (!pool.isShutdown())
        {
            try
            {
                dispatch((Command)this.completionService.take().get());
            } catch (InterruptedException i)
            {
                Thread.currentThread().interrupt();

            } catch(ExecutionException  ex){
                // A failing job is logged with its cause and skipped, so later results still flow.
                CtxLog.Warning("CP-TCP", "Command job failed, error: " + ex.getCause());
            }
        }
    }

    /*
     * Hands a packet to the handler when flag 1 is set,
     * otherwise to the secondary handler when flag 2 is set.
     */
    private void dispatch(Command packet) throws InterruptedException
    {
        if(packet != null)
        {
            // Example: a packet with flags 1 and 2 goes only to the handler when one is set; with
            // no handler it falls through to the secondary. A packet matching neither is left
            // undispatched.
            if(getHandler() != null && packet.isFlagSet(1))
                getHandler().handle(packet);
            else if(getSecondary() != null && packet.isFlagSet(2))
                getSecondary().handle(packet);
        }
    }

    // ############################### ##########################
    //
    // Public methods
    //

    @Override
    public void handle(Command packet)
    {
        try
        {
            this.buffer.put(packet);
        } catch (InterruptedException i)
        {
            // An interrupted put does not queue the packet; the flag is restored so the caller can
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public void start()
    {
        this.workers.execute(() -> drainBuffer());

        if(this.pool != null)
            this.pool.execute(() -> pollCompletions());
    }

    protected void consumeLoop(BlockingBuffer buffer)
    {
        while(!pool.isShutdown())
        {
            try
            {
                Command packet = (Command)buffer.take();
                packet.reset();

                // 1 for the primary buffer, 2 for any other
                int type = 1;
                if (buffer == this.buffer)
                    type = 1;
                else
                    type = 2;

                // A null return from process forwards nothing.
                dispatch(process(packet, type));

            } catch (InterruptedException i)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /*
     * Submits a command job; its result is dispatched once it completes.
     */
    protected void submit(Callable job)
    {
        CtxLog.g("CP-TCP", "Submitting command, active threads: " + ((ThreadPoolExecutor)pool).getActiveCount());

        try {
            completionService.submit(job);
        } catch( RejectedExecutionException e )
        {
            // After stop the pool rejects new jobs, which are logged and dropped.
            CtxLog.Warning("CP-TCP", "Error submitting command, error: " + e.getMessage());
        }
    }

    public void stop()
    {
        this.workers.shutdownNow();

        if(this.pool != null)
            this.pool.shutdownNow();
    }

    protected abstract Command process(Command packet, int type);
}
