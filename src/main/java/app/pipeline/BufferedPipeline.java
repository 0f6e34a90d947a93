/*
 * Adds a second 500-slot input, buffer2, fed by enqueue, to a ThreadedDispatcher. start runs the
 * inherited worker plus one draining buffer2 through the inherited consumeLoop, which tags those
 * packets as type 2 because buffer2 is not the primary buffer.
 */
package app.pipeline;

import net.ixvevel.Command;

public abstract class BufferedPipeline extends ThreadedDispatcher implements Receiver
{
    private final int capacity;
    protected BlockingBuffer buffer2;

    public BufferedPipeline()
    {
        this.capacity = 500;
        this.buffer2 = new ArrayBlockingBuffer(this.capacity);
    }

    private void drainBuffer()
    {
        consumeLoop(this.buffer2);
    }

    // ############################### ##########################
    //
    // Public methods
    //

    public void enqueue(Command packet)
    {
        try
        {
            this.buffer2.put(packet);
        } catch (InterruptedException i)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void start()
    {
        super.start();
        workers.execute(() -> drainBuffer());
    }

    public void stop()
    {
        super.stop();
    }
}
