/*
 * Opens one tunnel connection of a chosen type and turns it into a chain: the raw channel goes
 * into a ConnectionReader that serves as transport, and compression links chosen by the tunnel
 * type the channel reports are attached to the read and write chains. open retries network errors
 * and returns null on any failure. A single static executor runs every stack, so init must come
 * before start and shutdown after the last use; because shutdown clears the executor, init may run
 * again afterwards.
 */
package net.calnelin;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.compression.GzipBlockChannel;
import net.http.TunnelSocketFactory;
import net.zentanor.RouteHelper;
import vpn.session.HttpEndpoint;

public class ConnectionStack {
    /**
     * One factory shared by every gateway session this class opens.
     */
    private static final TunnelSocketFactory factory = new TunnelSocketFactory();

    /**
     * Links added by addWriter, in order; each becomes the listener of the one before it, and the
     * first becomes the transport's listener.
     */
    private final List writeChain;
    /**
     * Links added by addReader, newest first; each new link's downstream is the list's last
     * element, or transport when the list is empty.
     */
    private final List readChain;
    private final ConnectionStackBase transport;

    /**
     * Shared by all stacks; null before init and after shutdown.
     */
    private static ExecutorService executor = null;

    private ConnectionStack(List writeChain, List readChain, ConnectionStackBase transport) {
        this.writeChain = writeChain;
        this.readChain = readChain;
        this.transport = transport;
    }

    private static TunnelChannel openDirectTcp(int addr, String port) throws IOException {
        TcpChannel connection = new TcpChannel(addr, port);
        connection.connect();
        return connection;
    }

    private static TunnelChannel openDirectUdp(String endpoint, int addr, String port)
            throws SocketException, UnknownHostException {
        UdpChannel connection = new UdpChannel(endpoint, addr, port);
        connection.open();
        return connection;
    }

    private static TunnelChannel openMux(HttpEndpoint endpoint) {
        GatewayConnection connection = new MuxConnection(factory, endpoint);
        connection.connect();
        return connection;
    }

    /**
     * connect on gateway channels can throw IOException without declaring it, and connectWithRetry
     * catches it.
     */
    private static TunnelChannel openTcp(HttpEndpoint endpoint, int addr, String fqdn, String port) {
        GatewayConnection connection = new TcpConnectionStack(factory, endpoint, addr, fqdn, port);
        connection.connect();
        return connection;
    }

    private static String describe(ConnectionType connType, int m_remoteAddr, String remotePort) {
        // MUX is named alone; other types add the remote address, converted by RouteHelper, and
        // the port in brackets.
        return connType + (connType == ConnectionType.MUX ? ""
                : ("[" + RouteHelper.longToIp(m_remoteAddr) + ":" + remotePort + "]"));
    }

    /**
     * Returns null when the VPN service is gone, the connection cannot be made, or the reported
     * compression is unsupported.
     */
    public static ConnectionStack open(ConnectionType connType, HttpEndpoint endpoint,
                                       int addr, String fqdn, String port) {
        CitrixVpnService service = CitrixVpnService.getInstance();
        if (service == null) {
            CtxLog.Info("ConnectionStack", "VPN service has stopped, ignoring connection attempts.");
            return null;
        }
        // MUX gets one attempt, as does every type while the connectivity-lost setting is off;
        // otherwise three.
        int attempts = (connType == ConnectionType.MUX || !service.isGwConnectivityLostMessageEnabled()) ? 1 : 3;
        TunnelChannel connection = connectWithRetry(connType, endpoint, addr, fqdn, port, service, attempts);
        if (connection == null) {
            return null;
        }

        ConnectionReader reader = new ConnectionReader(connection);
        ConnectionStack channel = new ConnectionStack(new LinkedList(), new LinkedList(), reader);
        String tunnelType = connection.getTunnelType();
        CtxLog.b("ConnectionStack", "tunnel type : " + tunnelType);

        // On unsupported compression the raw connection is already closed; closing the stack also
        // closes the reader.
        if (!setupCompression(connection, channel, tunnelType)) {
            channel.close();
            return null;
        }

        service.updateLastSuccessfulConnectTime();
        return channel;
    }

    private static TunnelChannel openByType(ConnectionStack.ConnectionType connType, HttpEndpoint endpoint, int addr, String fqdn, String port) throws IOException {
        // TCP, MUX and DIRECTTCP map to their openers; any other value, that is DIRECTUDP, opens
        // UDP with fqdn as the endpoint.
        return connType == ConnectionStack.ConnectionType.TCP ? openTcp(endpoint, addr, fqdn, port) : (connType == ConnectionStack.ConnectionType.MUX ? openMux(endpoint) : (connType == ConnectionStack.ConnectionType.DIRECTTCP ? openDirectTcp(addr, port) : openDirectUdp(fqdn, addr, port)));
    }

    private static TunnelChannel connectWithRetry(ConnectionType connType, HttpEndpoint endpoint, int addr, String fqdn, String port, CitrixVpnService service, int retriesLeft) {
        // Start time of the whole attempt sequence, reported if loss of connectivity is signalled.
        long nanoTime = System.nanoTime();

        while (retriesLeft > 0) {
            try {
                // gateway rejections are not retried
                return openByType(connType, endpoint, addr, fqdn, port);

            } catch (GatewayConnection.GatewayRejectedException e) {
                // This catch must come before the IOException one, because
                // GatewayRejectedException is itself an IOException.
                CtxLog.Info("ConnectionStack", "Gateway [" + endpoint.host + "] rejected connection for " + describe(connType, addr, port) + ", with message: " + e.getMessage());
                return null;
            } catch (IOException e) {
                // Example: with three attempts and three IOExceptions, retriesLeft goes 2, 1, 0,
                // then the loop ends and loss of connectivity is reported.
                retriesLeft--;

                CtxLog.Warning("ConnectionStack", "Error connecting " + describe(connType, addr, port) + " via gw: " + endpoint.host + ", message: " + describeError(e));

                // A stopped service means this attempt belongs to an earlier session, so its
                // result is discarded.
                if (service.isStopped()) {
                    CtxLog.Info("ConnectionStack", "Not retrying as connection attempt is from previous session.");
                    return null;
                }

                // Secure DNS over TCP (port 853) is not retried
                if (connType == ConnectionType.TCP && "853".equals(port)) {
                    CtxLog.Info("ConnectionStack", "Ignoring automatic retry for Secure TCP DNS");
                    return null;
                }

                if (connType != ConnectionType.MUX) {
                    CtxLog.g("ConnectionStack", "Tries remaining: " + retriesLeft);
                }
            }
        }

        // Connection retries exhausted, notify that tunnel is broken
        if (!service.isStopped()) {
            CtxLog.Info("ConnectionStack", "Retries for " + describe(connType, addr, port) + " connection have been exhausted after network errors");
            notifyConnectivityLost(service, connType, nanoTime);
        }
        return null;
    }

    private static String describeError(IOException e) {
        Throwable cause = e.getCause();
        // Example: message "refused" with cause message "timeout" gives "refused, cause: timeout".
        return e.getMessage() + ((cause == null) ? "" : ", cause: " + cause.getMessage());
    }

    private static void notifyConnectivityLost(CitrixVpnService service, ConnectionType connType, long connRequestTime) {
        // With the setting off, a failed single attempt ends here without notifying the service.
        if (!service.isGwConnectivityLostMessageEnabled()) {
            CtxLog.Info("ConnectionStack", "Ignoring gw connection failure event as FF is disabled");
            return;
        }
        // Don't notify if MUX channel broke
        if (connType != ConnectionType.MUX) {
            CtxLog.Info("ConnectionStack", "We might need to reconnect the VPN");
            CtxLog.Info("ConnectionStack", "Sending lost connectivity to gateway message to app");
            service.onGwConnectivityLostMessage(connRequestTime);
        }
    }

    public static void init() {
        if (executor != null)
            throw new IllegalStateException("ConnectionStack already initialized");
        // The pool's core size is 300 and its maximum is 600.
        executor = SocketTaskExecutor.create(300);
    }

    private static void addClientGzip(ConnectionStack channel) {
        // Flag 1 only compresses outgoing packets, so the handler sits on the read chain, whose
        // links forward packets downstream.
        channel.addReader(new CompressionHandler(true, (byte) 1));
    }

    private static void addGzip(ConnectionStack channel) {
        // Flag 3 both compresses and decompresses with buffered framing, so one instance serves
        // both chains.
        CompressionHandler comp = new CompressionHandler(true, (byte) 3);
        channel.addWriter(comp);
        channel.addReader(comp);
    }

    private static void addMix(ConnectionStack channel) {
        GzipBlockChannel gzip = new GzipBlockChannel(true);
        // Flag 6 sends outgoing packets unchanged and decompresses each incoming packet alone; it
        // is added after GzipBlockChannel on the write chain, so it receives that link's output.
        CompressionHandler comp = new CompressionHandler(true, (byte) 6);
        channel.addWriter(gzip);
        channel.addWriter(comp);
        channel.addReader(gzip);
    }

    private static void addNsGzip(ConnectionStack channel) {
        // Flag 2 only decompresses incoming data, buffered, so it goes on the write chain alone.
        CompressionHandler comp = new CompressionHandler(true, (byte) 2);
        channel.addWriter(comp);
    }

    private static boolean setupCompression(TunnelChannel connection, ConnectionStack channel, String type) {
        // No tunnel type, or "nocmp", leaves both chains empty.
        if (type == null || type.equals("nocmp"))
            return true;

        switch (type) {
            case "gzip":
                addGzip(channel);
                break;
            case "ns_gzip":
                addNsGzip(channel);
                break;
            case "clt_gzip":
                addClientGzip(channel);
                break;
            case "mix":
                addMix(channel);
                break;
            default:
                // An unknown type closes the raw connection, ignoring close errors, and reports
                // failure so open discards the stack.
                CtxLog.Error("ConnectionStack", "Unsupported tunnel compression: " + type);
                try {
                    connection.close();
                } catch (IOException e) {
                }
                return false;
        }

        return true;
    }

    public synchronized static void shutdown() {
        if (executor == null)
            throw new IllegalStateException("ConnectionStack already uninitialized");
        // SocketTaskExecutor's own shutdown cancels tracked tasks and waits up to 5 seconds; the
        // waits here then allow up to 2 more seconds each, forcing shutdownNow once more if
        // needed.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    CtxLog.Warning("ConnectionStack", "Connection stack did not terminate fully");
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt forces an immediate stop and restores the thread's interrupt flag for
            // callers.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Clearing the field lets init run again and makes start skip.
        executor = null;
    }

    public void addReader(ChainLink reader) {
        // Because new readers are inserted at index 0, the last element is the first reader ever
        // added.
        if (readChain != null && !readChain.isEmpty())
            reader.setDownstream((PacketListener) readChain.get(readChain.size() - 1));
        else
            reader.setDownstream(transport);
        if (readChain != null)
            readChain.add(0, reader);
    }

    public void addWriter(ChainLink writer) {
        // The previous tail now hands its output to the new writer.
        if (writeChain != null && !writeChain.isEmpty())
            ((ChainLink) writeChain.get(writeChain.size() - 1)).setListener(writer);
        else
            transport.setListener(writer);
        if (writeChain != null)
            writeChain.add(writer);
    }

    public void close() {
        if (transport != null) {
            // Errors are signalled to the transport before it is closed and cancelled; failures
            // from cancel are ignored.
            transport.onError(null);
            transport.closeWithError(0, null);
            try {
                transport.cancel();
            } catch (Exception e) {
            }
        }
    }

    public void start() {
        if (executor == null)
            CtxLog.g("ConnectionStack", "Connection stack is not initialized/shutdown, skipping...");
        else {
            // The transport runs as its own task; the newest reader runs as a second task only if
            // it is a TunnelTask.
            executor.submit(transport);
            if (readChain.get(0) instanceof TunnelTask)
                executor.submit((TunnelTask) readChain.get(0));
        }
    }

    public static enum ConnectionType {
        /**
         * Each value selects an opener in openByType: TCP and MUX build GatewayConnection
         * subclasses from the HttpEndpoint, while the direct types use only the address and port.
         */
        MUX,
        TCP,
        DIRECTTCP,
        DIRECTUDP,
    }
}
