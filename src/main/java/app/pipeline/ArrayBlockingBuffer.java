package app.pipeline;

import java.util.concurrent.ArrayBlockingQueue;

class ArrayBlockingBuffer implements BlockingBuffer
{
    ArrayBlockingQueue queue;

    /* Simple wrap around the java.util.concurrent.ArrayBlockingQueue.
     * Provides an implementation of our BlockingBuffer delegating the
     * take()/put() operations to the ArrayBlockingQueue.
     */

    public ArrayBlockingBuffer(int size)
    {
        // Fixed capacity: put blocks once size items are waiting. A size below 1 throws
        // IllegalArgumentException.
        queue = new ArrayBlockingQueue(size);
    }

    public Object take() throws InterruptedException
    {
        return queue.take();
    }

    public void put(Object o) throws InterruptedException
    {
        // A null object throws NullPointerException instead of being queued.
        queue.put(o);
    }
}
