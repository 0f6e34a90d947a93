package net.calnelin;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class UdpChannel extends TunnelChannel
{
    private DatagramSocket socket = null;
    private DatagramPacket packet = null;
    private String localPort;

    UdpChannel(String srcPort, int ipAddress, String dstPort) throws UnknownHostException
    {
        // Same most-significant-first split as TcpChannel: 0xC0A80001 gives 192.168.0.1.
        byte[] m_ip = { (byte) ((ipAddress & 0xFF000000) >> 24),
                (byte) ((ipAddress & 0x00FF0000) >> 16),
                (byte) ((ipAddress & 0x0000FF00) >> 8 ),
                (byte) (ipAddress & 0x000000FF)};
        localPort = srcPort;
        InetAddress address = InetAddress.getByAddress(m_ip);
        // The destination address and port are set once. write replaces this packet's data on
        // every send.
        byte[] bytes = new byte[8192];
        packet = new DatagramPacket(bytes, bytes.length);
        packet.setAddress(address);
        // Ports here are hex strings; "0035" parses to 53.
        packet.setPort(Integer.parseInt(dstPort, 16));
        CtxLog.Info("ConnectionStack-UDP", "send srcport " + Integer.parseInt(srcPort, 16) + " destip " + address.getHostAddress() + " destport " + Integer.parseInt(dstPort, 16));
    }

    /**
     * Returns false when the service is not running, which makes open fail.
     */
    private static boolean protectSocket(DatagramSocket s) {
        CitrixVpnService service = CitrixVpnService.getInstance();
        if (service != null) {
            return service.protect(s);
        }
        return false;
    }

    @Override
    public void close()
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
        final DatagramPacket recvPacket = new DatagramPacket(buffer, offset, length);
        while (true)
        {
            try
            {
                // Each wait lasts at most 60 s; on a timeout the local port is probed.
                socket.setSoTimeout(60000);
                socket.receive(recvPacket);
                CtxLog.Info("ConnectionStack-UDP", "receive srcport " + recvPacket.getPort() + " srcip " + recvPacket.getAddress().getHostAddress());

                return recvPacket.getLength();
            }
            catch (SocketTimeoutException stex)
            {
                try
                {
                    CitrixVpnService vpnService = CitrixVpnService.getInstance();
                    // This IOException is not caught below and leaves read.
                    if (vpnService == null) throw new IOException("VPN service is not running");
                    // If the local port can be bound on the VPN address, it is free, so the flow
                    // is treated as ended and IOException leaves read. A SocketException means
                    // the port is still bound, and the loop waits again.
                    DatagramSocket testSocket = new DatagramSocket(Integer.parseInt(localPort, 16), vpnService.getIip());
                    testSocket.close();
                    throw new IOException();
                }
                catch (SocketException sex)
                {
                    // local port still bound: keep waiting
                }
            }
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        packet.setData(buffer, offset, length);
        socket.send(packet);
    }

    /**
     * Must run before read, write or close. A socket the service cannot protect fails the open
     * with SocketException.
     */
    public void open() throws SocketException
    {
        socket = new DatagramSocket();
        if (!protectSocket(socket)){
            throw new SocketException();
        }

    }
}
