/*
 * Base for a producer/consumer stage: handle puts Commands into a blocking buffer, and start
 * launches a worker that takes them one at a time and passes each to process, whose result is
 * discarded. The default process just recycles the packet. The loop runs until the pool is shut
 * down, which stop does after interrupting the worker.
 */
package app.pipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.ixvevel.Command;

public abstract class AbstractDispatcher implements MessageHandler
{
    protected final int capacity;
    protected BlockingBuffer buffer;
    protected ExecutorService workers, pool;  // two workers drain the buffer;
    // buffer and pool may be supplied by the caller

    public AbstractDispatcher(BlockingBuffer buffer, ExecutorService pool)
    {
        // The default buffer holds 100 Commands, after which handle blocks until the worker takes
        // one.
        this.capacity = 100;

        this.buffer = new ArrayBlockingBuffer(this.capacity);
        this.workers = Executors.newFixedThreadPool(2);

        // With an unbounded work queue this pool never grows past its 20 core threads; extra tasks
        // wait in the queue.
        this.pool = new  ThreadPoolExecutor(20, 40, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

        if(buffer != null)
            this.buffer = buffer;

        if(pool != null)
            this.pool = pool;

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

    // ############################### ##########################
    //
    // Public methods
    //

    @Override
    public void handle(Command packet) throws InterruptedException
    {
        this.buffer.put(packet);
    }


    // ############################### ##########################
    //
    // Public methods
    //

    public void start()
    {
        workers.execute(() -> drainBuffer());
    }

    protected Command process(final Command packet, BlockingBuffer buffer)
    {
        if (packet != null)
            packet.recycle();

        return null;
    }

    protected void consumeLoop(BlockingBuffer buffer)
    {
        while(!pool.isShutdown())
        {
            try
            {
                process(((Command)buffer.take()), buffer);

            } catch (InterruptedException i)
            {
                // Restoring the flag makes the next take throw at once, so the loop exits soon
                // after stop shuts the pool.
                Thread.currentThread().interrupt();
            }
        }
    }


    public void stop()
    {
        this.workers.shutdownNow();
        this.pool.shutdownNow();
    }
}
