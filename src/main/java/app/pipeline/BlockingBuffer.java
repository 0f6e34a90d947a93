package app.pipeline;

public interface BlockingBuffer
{
    /* Interface used by the Producer/Consumer buffers.
     * Simple BlockingQueue abstraction.
     */

    abstract Object take() throws InterruptedException;

    /**
     * Callers treat both calls as possibly blocking, so InterruptedException must be handled.
     */
    abstract void put(Object obj) throws InterruptedException;
}
