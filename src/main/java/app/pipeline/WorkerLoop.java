/*
 * Runs itself on a single-thread executor, repeatedly pulling a Command from the subclass's
 * nextItem and routing it: flag 1 to the handler when one is set, otherwise flag 2 to the
 * secondary. Null items are skipped. stop clears running and interrupts the thread; the executor
 * is then shut down, so the loop cannot be restarted.
 */
package app.pipeline;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ixvevel.Command;

public abstract class WorkerLoop extends SecondaryHandlerHolder implements Runnable
{
    private final ExecutorService executor;
    private boolean running;

    public WorkerLoop()
    {
        executor = Executors.newSingleThreadExecutor();
        running = true;
    }

    public void start()
    {
        executor.execute(this);
    }

    public void stop()
    {
        running = false;
        executor.shutdownNow();
    }

    public void run()
    {
        while (!Thread.currentThread().isInterrupted() && running)
        {
            try
            {
                Command packet = nextItem();
                if(packet != null)
                {
                    if(getHandler() != null && packet.isFlagSet(1))
                        getHandler().handle(packet);
                    else if(getSecondary() != null && packet.isFlagSet(2))
                        getSecondary().handle(packet);
                }
            } catch (InterruptedException i)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public abstract Command nextItem();
}
