/*
 * TCP form of TunnelChannel. The constructor turns a packed IPv4 int into an InetAddress and keeps
 * the port string. connect opens the socket through the factory from SocketFactoryHolder. read,
 * write and close then act on that socket and its streams.
 */
package net.calnelin;

import com.pelvaro.worx.sdk.CtxLog;

import net.socket.SocketFactoryHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class TcpChannel extends TunnelChannel
{
    private Socket socket;
    private final InetAddress address;
    private final String port;


    TcpChannel(int ipAddress, String dstPort) throws UnknownHostException
    {
        // The int is split most significant byte first, so 0x0A000001 gives 10.0.0.1.
        byte[] m_ip = { (byte) ((ipAddress & 0xFF000000) >> 24),
                (byte) ((ipAddress & 0x00FF0000) >> 16),
                (byte) ((ipAddress & 0x0000FF00) >> 8 ),
                (byte) (ipAddress & 0x000000FF)};

        address = InetAddress.getByAddress(m_ip);
        port = dstPort;
        // The port is parsed as decimal, so a non-numeric port makes the constructor throw
        // NumberFormatException.
        CtxLog.b("ConnectionStack", address.getHostAddress() + ":" + Integer.parseInt(port));
    }

    @Override
    public void close() throws IOException
    {
        socket.close();
    }

    @Override
    public String getTunnelType()
    {
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        InputStream ins = socket.getInputStream();
        // Returns -1 at end of stream, which ConnectionReader treats as the connection ending.
        return ins.read(buffer, offset, length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        OutputStream outs = socket.getOutputStream();
        outs.write(buffer, offset, length);
    }

    /**
     * Must run before read, write or close, since socket stays null until then.
     */
    public void connect() throws IOException
    {
        SocketFactory factory = SocketFactoryHolder.getFactory();
        // The port string is parsed again here on every connect.
        socket = factory.createSocket(address, Integer.parseInt(port));
    }
}
