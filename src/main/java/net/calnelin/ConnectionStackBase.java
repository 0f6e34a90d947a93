/*
 * Base for a connection that shuttles RawPackets. readLoop calls the subclass's readOnce until
 * closed is set or it throws. forward hands inbound packets to the TunnelListener, and onPacket
 * sends outbound packets through writePacket. Errors go through onError, which sets failed, calls
 * onFailed and cancels. closeWithError marks the loop closed, cancels and reports to the listener.
 */
package net.calnelin;

import net.ixvevel.RawPacket;

import java.io.IOException;

public abstract class ConnectionStackBase extends CancellableTask implements PacketListener
{
    private TunnelListener listener;
    private volatile boolean closed = false;
    private volatile boolean failed = false;

    @Override
    public synchronized void onError(Throwable reason)
    {
        failed = true;
        onFailed(reason);
        try
        {
            // An IOException from cancel is ignored here, whereas closeWithError passes it to the
            // listener's onFailure.
            cancel();
        }
        catch (IOException ex)
        {
        }
    }

    protected final void forward(RawPacket packet) throws IOException
    {
        // listener is null until setListener runs, so forwarding before then throws
        // NullPointerException.
        listener.onData(packet);
    }

    @Override
    public final synchronized void onPacket(RawPacket packet)
    {
        // After the first error, later packets are dropped without any report.
        if (failed)
            return;

        try
        {
            writePacket(packet);
        }
        catch (IOException ex)
        {
            onError(ex);
        }
    }

    protected void onFailed(Throwable reason)
    {
    }

    @Override
    public abstract void cancel() throws IOException;


    protected void closeWithError(int reason, Throwable e)
    {
        markClosed();

        TunnelListener connectionListener;
        synchronized (this)
        {
            // The listener is read under the lock, but its onError is called after the lock is
            // released.
            connectionListener = listener;
            try
            {
                cancel();
            }
            catch (IOException ex)
            {
                if (null != connectionListener)
                    connectionListener.onFailure(ex);
            }
        }
        if (null != connectionListener)
            connectionListener.onError(reason, e);
    }

    public final void readLoop()
    {
        while (!closed)
        {
            try
            {
                readOnce();
            }
            catch (Exception ex)
            {
                // Any exception, EOFException included, ends the loop and is not reported from
                // here.
                break;
            }
        }
    }

    protected abstract void readOnce() throws IOException;

    protected abstract void writePacket(RawPacket packet) throws IOException;

    public final void setListener(TunnelListener observer)
    {
        listener = observer;
    }

    protected void markClosed()
    {
        closed = true;
    }
}
