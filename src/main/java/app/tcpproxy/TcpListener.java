/*
 * Accept loop for the local proxy port 3128. Each accepted socket is matched to the
 * ConnectionStack stored in PortMap under the socket's remote port. The socket is wrapped in one
 * SocketConnection, which is added to the stack as both writer and reader before the stack is
 * started. stop sets the flag and closes the server socket, so a blocked accept throws and the
 * loop ends.
 */
package app.tcpproxy;

import com.pelvaro.worx.sdk.CtxLog;

import net.calnelin.ConnectionStack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpListener implements Runnable {

    private String proxyIP;
    private ServerSocket serverSocket;

    private volatile boolean stopped = false;

    public TcpListener(String bindIP) {
        proxyIP = bindIP;
    }

    public void stop() {
        stopped = true;
        try {
            ServerSocket socket = serverSocket;
            if (null != socket)
                socket.close();
        } catch (IOException e) {
            CtxLog.Warning("TcpListener", "Error shutting down: " + e.getMessage());
        }
    }

    /**
     * Synchronized, so a second call to run waits until the first accept loop has exited.
     */
    @Override
    public synchronized void run() {
        try {
            // Binds only the given address, with a backlog of 100 pending connections.
            serverSocket = new ServerSocket(3128, 100, InetAddress.getByName(proxyIP));
            while (!stopped) {
                Socket s = serverSocket.accept();
                // Cast to short so it matches PortMap's short keys; ports above 32767 map to the
                // same negative values used there.
                short remotePort = (short) s.getPort();
                ConnectionStack conStack = PortMap.getInstance().getConnection(remotePort);
                // A socket whose port has no connection yet is closed and passed over, and accepting
                // continues.
                if (conStack == null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    continue;
                }
                SocketConnection socketConnection = new SocketConnection(s);
                conStack.addWriter(socketConnection);
                conStack.addReader(socketConnection);
                conStack.start();
            }
        } catch (IOException e) {
            CtxLog.g("TcpListener","TCP listener caught exception"+e.getLocalizedMessage());
        } finally {
            ServerSocket socket = serverSocket;
            if (null != socket && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
