/*
 * Bridges one accepted local socket to a connection stack. run reads bytes from the socket and
 * forwards them downstream, while onData writes bytes from the stack to the socket. A read failure
 * or an error callback closes the socket and reports the error downstream.
 */
package app.tcpproxy;

import net.ixvevel.RawPacket;
import net.calnelin.TunnelTask;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

class SocketConnection extends TunnelTask {

    private final static Logger LOG = Logger.getLogger(SocketConnection.class.getName());

    private final Socket socket;

    public SocketConnection(Socket socket) {
        super(true);
        this.socket = socket;
    }

    /**
     * Calls downstream.onError even when close throws, so the stack is always told.
     */
    private void closeSocket() {
        try {
            if (!socket.isClosed())
                socket.close();
        } catch (IOException ie) {
            // Ignore
        }
        downstream.onError(null);
    }

    @Override
    public void onError(int status, Throwable t) {
        closeSocket();
    }

    // Data read from the socket, passed on to the peer
    @Override
    public void onPacket(RawPacket packet) throws IOException {
       downstream.onPacket(packet);
    }

    // Data for this connection, written to the socket
    @Override
    public void onData(RawPacket packet) throws IOException {
        packet.writeTo(socket.getOutputStream());
    }

    @Override
    public void run() {
        RawPacket p = new RawPacket();
        // A 9000-byte buffer is reused for every read, so each read overwrites the bytes of the
        // previous packet.
        byte[] tmpBuf = new byte[2000 * 9 /2];
        int n;
        try {
            while (true) {
                n = socket.getInputStream().read(tmpBuf, 0, tmpBuf.length);
                // read returns -1 at end of stream. Throwing here sends end of stream through the
                // same close path as a failure.
                if (n < 0)
                    throw new IOException();
                p.setBuffer(tmpBuf, 0, n, 0);
                onPacket(p);
            }
        } catch (Exception e) {
            closeSocket();
        }
    }

}
