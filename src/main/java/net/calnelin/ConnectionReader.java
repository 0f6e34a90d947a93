/*
 * Moves bytes between a TunnelChannel and the connection's listener. readLoop in the base class
 * calls readOnce repeatedly. Each read of up to 8192 bytes is wrapped in a RawPacket and
 * forwarded. Packets from the other side arrive through writePacket and are written to the
 * channel. The active flag, cleared by cancel, decides whether an I/O error ends the connection or
 * is retried or dropped.
 */
package net.calnelin;

import net.zentanor.TrafficStats;
import net.ixvevel.RawPacket;

import java.io.EOFException;
import java.io.IOException;

public final class ConnectionReader extends ConnectionStackBase
{

    private volatile boolean active = true;
    private final TunnelChannel stream;
    /**
     * This one buffer backs every RawPacket built in readOnce.
     */
    private final byte[] buffer = new byte[8192];

    public ConnectionReader(TunnelChannel ioStream)
    {
        stream = ioStream;
    }

    @Override
    public Object call()
    {
        readLoop();
        return null;
    }

    @Override
    public synchronized void cancel() throws IOException
    {
        active = false;

        if (null != stream)
        {
            try
            {
                stream.close();
            }
            catch (IOException ex)
            {
                throw ex;
            }
        }
    }

    @Override
    protected void readOnce() throws IOException
    {

        if (null == stream)
        {
            throw new EOFException("Connection ended");
        }
        try
        {
            int bytesRead = stream.read(buffer, 0, buffer.length);
            // A negative count means end of stream. Listeners are told through closeWithError, and
            // the EOFException ends readLoop.
            if (bytesRead < 0)
            {
                closeWithError(0, null);
                throw new EOFException("Connection ended");

            }

            RawPacket packet = new RawPacket();
            packet.setBuffer(buffer, 0, bytesRead, 2);
            forward(packet);

            TrafficStats.addTxBytes(bytesRead);
        }
        catch (IOException ex)
        {
            // While active, an error that the channel's shouldRetry accepts is swallowed, and
            // readLoop just calls readOnce again.
            if (!active || !stream.shouldRetry(ex.getMessage()))
            {
                closeWithError(0, null);
                throw ex;
            }
        }
    }

    @Override
    protected void writePacket(RawPacket packet) throws IOException
    {
        try
        {
            stream.write(packet.getData(), packet.getOffset(), packet.getLength());
            TrafficStats.addRxBytes(packet.getLength());
        }
        catch (IOException ex)
        {
            // While active, write failures are dropped along with the packet. After cancel they
            // propagate to onPacket, which passes them to onError.
            if (!active)
                throw ex;
        }
    }
}
