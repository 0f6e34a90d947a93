/*
 * Provides one shared SocketFactory. Every socket it makes comes from the unconnected createSocket
 * and is protected by the running VPN service before it is bound or connected, so its traffic uses
 * the underlying network rather than the tunnel.
 */
package net.socket;

import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Socket factory for connections that bypass the tunnel: each socket is protected before it
 * connects.
 */
public final class SocketFactoryHolder {
    private static final SocketFactory factory = new SocketFactory() {
        // Without a running service instance the socket is returned unprotected.
        private Socket protect(Socket socket) {
            CitrixVpnService service = CitrixVpnService.getInstance();
            if (service != null) {
                service.protect(socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket() {
            return protect(new Socket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // The name is resolved with InetAddress.getByName before any socket exists; a lookup
            // failure throws UnknownHostException.
            return createSocket(InetAddress.getByName(host), port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(InetAddress.getByName(host), port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // Goes through createSocket() so protection happens before connect. The connect call
            // sets no timeout of its own.
            Socket socket = createSocket();
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket socket = createSocket();
            // Binds before connecting because a socket cannot be bound once connected; a local
            // port of 0 lets the system pick one.
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(address, port));
            return socket;
        }
    };

    private SocketFactoryHolder() {
    }

    public static SocketFactory getFactory() {
        return factory;
    }
}
