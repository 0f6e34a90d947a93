/*
 * MUX channel to the gateway over an HTTP session, asking for UDP and no compression in its
 * headers. When the receive timeout is enabled, reads and writes share two atomic values: each
 * read records its time and clears the pending count, and each write adds one pending receive. If
 * a write has already gone unanswered and more than five minutes have passed since the last read,
 * the write drops its data and asks the VPN service to reconnect the MUX channel. A reset
 * connection also triggers a reconnect, never a retry.
 */
package net.calnelin;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.http.TunnelSocketFactory;
import vpn.session.HttpEndpoint;

public class MuxConnection extends GatewayConnection {
    private final static long MAX_RECEIVE_WAIT_NANOS = TimeUnit.MINUTES.toNanos(5);

    private final boolean timeoutEnabled;
    private final String cookie;
    private final String userAgent;
    private final String host;
    private final AtomicInteger pendingReceives = new AtomicInteger(0);
    /**
     * Set at construction, so the first interval counts from creation rather than from a read.
     */
    private final AtomicLong lastReceiveNanos = new AtomicLong(System.nanoTime());

    public MuxConnection(TunnelSocketFactory factory, HttpEndpoint endpoint) {
        super(factory.createSession(null, endpoint.hostName, endpoint.httpHost, null, false), endpoint.httpHost);
        this.cookie = endpoint.realm;
        this.host = endpoint.authority();
        this.userAgent = endpoint.credentials;
        // Fixed at construction; the VPN service instance must exist here, since it is used
        // without a null check.
        this.timeoutEnabled = !CitrixVpnService.getInstance().isMuxReceiveTimeoutDisabled();
    }

    private void checkReceiveTimeout() throws ReceiveTimeoutException {
        // Only the second and later writes since the last read are checked. Example: after a read
        // at 0, a write at 1 min raises the count to 1 unchecked; a write at 6 min finds elapsed 6
        // min and 5 - 6 = -1 min below zero, so it throws.
        if (pendingReceives.getAndIncrement() > 0) {
            long elapsed = System.nanoTime() - lastReceiveNanos.get();
            long overdueNanos = MAX_RECEIVE_WAIT_NANOS - elapsed;
            if (overdueNanos < 0) {
                throw new ReceiveTimeoutException("MUX data receive max wait exceeded");
            }
        }
    }

    private void reconnectMux() {
        CitrixVpnService service = CitrixVpnService.getInstance();
        // Reconnecting is skipped when the service is gone or has no TCP connectivity to the
        // gateway.
        if (service != null && service.hasTcpConnectivityToGateway()) {
            service.reconnectMuxChannel();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (timeoutEnabled) {
            // Recorded after the read returns, so a read that blocks for a long time does not
            // count as a receive until it ends.
            lastReceiveNanos.set(System.nanoTime());
            pendingReceives.set(0);
        }
        return count;
    }

    @Override
    public boolean shouldRetry(String msg) {
        if (msg != null && msg.contains("Connection reset")) {
            CtxLog.Info("MuxDataConn", "Connection reset for MUX, posting reconnect request...");
            reconnectMux();
        }
        // Always false, so the caller does not retry this channel itself.
        return false;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        try {
            if (timeoutEnabled) {
                checkReceiveTimeout();
            }
            super.write(buffer, offset, length);
        } catch (ReceiveTimeoutException e) {
            CtxLog.Warning("MuxDataConn", "MUX data receive timeout detected: " + e.getMessage());
            reconnectMux();
        }
    }

    @Override
    protected Map buildHeaders() {
        Map headers = new HashMap();
        headers.put("Host", host);
        headers.put("Cookie", cookie);
        headers.put("User-Agent", userAgent);
        headers.put("PRTCL", "UDP");
        headers.put("TunnelType", "nocmp");

        CitrixVpnService service = CitrixVpnService.getInstance();
        if (service != null) {
            String appName = service.getPackageName();
            // The app name header is added only when the package name is non-empty.
            if (!appName.isEmpty())
                headers.put("APPNAME", appName);
        }
        return headers;
    }

    @Override
    public String toString() {
        return MessageFormat.format("MUX[{0}]", host);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Wakes any thread waiting on this connection's monitor when the observed object changes.
        synchronized (this) {
            this.notifyAll();
        }
    }

    private static class ReceiveTimeoutException extends IOException {
        public ReceiveTimeoutException(String message) {
            super(message);
        }
    }
}
