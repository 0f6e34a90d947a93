/*
 * Adds a second 500-slot input, buffer3, fed by enqueue, to a ThreadedPipeline2; start adds a
 * worker draining it through consumeLoop with source 2.
 */
package app.pipeline;

import net.ixvevel.Command;

public abstract class ThreadedPipeline extends ThreadedPipeline2 implements Receiver
{

    protected BlockingBuffer buffer3;

    public ThreadedPipeline()
    {
        super();

        // The superclass constructor runs first, so capacity is already 500 here.
        this.buffer3 = new ArrayBlockingBuffer(this.capacity);
    }

    public void enqueue(Command packet)
    {
        try
        {
            this.buffer3.put(packet);
        } catch (InterruptedException i)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void start()
    {
        super.start();

        workers.execute(new Runnable()
        {
            @Override
            public void run()
            {
                consumeLoop(buffer3);
            }
        });
    }

    public void stop()
    {
        super.stop();
    }
}
