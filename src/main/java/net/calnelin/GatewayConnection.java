/*
 * Each subclass supplies headers, and connect runs the gateway handshake: a GET /cs request is
 * opened on the session and then sent, and any non-200 status ends in GatewayRejectedException
 * after the VPN service is told about expired sessions or user limits. The session is owned here
 * and closed by close, including after failed connects. Lombok's SneakyThrows lets connect and
 * sendRequest throw checked IOExceptions without declaring them.
 */
package net.calnelin;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpHost;

import net.http.HttpRequest;
import net.http.ResponseSink;
import net.http.TunnelSession;

/**
 * Tunnel channel carried over an HTTP session to the gateway. read and write go straight to the
 * session.
 */
public abstract class GatewayConnection extends TunnelChannel {
    private final TunnelSession session;
    private final HttpHost gatewayHost;

    protected GatewayConnection(TunnelSession session, HttpHost gatewayHost) {
        this.session = session;
        this.gatewayHost = gatewayHost;
    }

    protected abstract Map buildHeaders();

    @Override
    public void close() {
        session.close();
    }

    @Override
    public String getTunnelType() {
        return session.getInfo().getTunnelType();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return session.read(buffer, offset, length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        session.write(buffer, offset, length);
    }

    @SneakyThrows
    public void connect() {
        // Holds the body of a rejected /cs response so it can become the exception message.
        final StringBuilder responseText = new StringBuilder(1024);
        HttpRequest request = new HttpRequest("GET", gatewayHost, null, "/cs", null, 0,
                new ResponseSink() {
                    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    @Override
                    public void writeChunk(byte[] chunk, int len) {
                        buffer.write(chunk, 0, len);
                    }

                    @Override
                    public void complete() {
                        // The whole body is decoded at once on completion, so multi-byte UTF-8
                        // characters split across chunks stay intact.
                        byte[] data = buffer.toByteArray();
                        try {
                            buffer.close();
                        } catch (IOException ignored) {
                        }
                        if (data.length > 0)
                            responseText.append(new String(data, StandardCharsets.UTF_8));
                    }
                }, buildHeaders());
        openRequest(request);
        try {
            this.sendRequest(request);
        } catch (Exception e) {
            // sendRequest throws its IOExceptions without declaring them
            if (e instanceof GatewayRejectedException) {
                // Example: a 401 answer with body "denied" gives "denied for " plus this
                // connection's toString; an empty body keeps "Gateway rejected connection with
                // 401".
                close();
                String msg = responseText.toString();
                throw new GatewayRejectedException((msg.isEmpty() ? e.getMessage() : msg) + " for " + this, e);
            }
            // Other IOExceptions also close the session; unchecked exceptions propagate without
            // closing it.
            if (e instanceof IOException) {
                close();
            }
            throw e;
        }
    }

    protected void openRequest(HttpRequest request) {
        // A null request is skipped, and a failed open is only logged, not thrown.
        if (request != null && !session.openRequest(request)) {
            CtxLog.Warning("GatewayConnection", "Could not open connection to gateway");
        }
    }

    /** A header of the gateway's last answer, or null. */
    protected String getResponseHeader(String name) {
        return session.getResponseHeader(name);
    }

    public String getSessionName() {
        return session.getInfo().getSessionName();
    }

    public String getSessionToken() {
        return session.getInfo().getSessionToken();
    }

    @SneakyThrows
    protected void sendRequest(HttpRequest request) {
        if (request == null)
            return;
        // A 10-second limit applies while waiting for the status; it is lifted only on 200 and
        // stays set on the rejection path.
        session.setTimeout(10000);
        int status = session.sendRequest(request);
        if (status == 200) {
            CtxLog.o("GatewayConnection", "Connected socket for: %s %s", this.toString(), request);
            // Reset timeout
            session.setTimeout(0);
        } else {
            CitrixVpnService service = CitrixVpnService.getInstance();
            switch (status) {
                // 302 and 401 mean the server session expired; the service receives code 5003
                // unless it is stopped.
                case 302:
                case 401:
                    CtxLog.Info("GatewayConnection", "Session timeout on server");
                    if (service != null && !service.isStopped()) {
                        service.sendMessageToReceiver(5003);
                    }
                    break;

                // 480 means the user limit is reached, and the VPN is disconnected with code 6001.
                case 480:
                    CtxLog.Info("GatewayConnection", "This logon exceeds the maximum number of allowed users.");
                    if (service != null) {
                        service.disconnectVPN(6001);
                    }
                    break;

                default:
                    CtxLog.o("GatewayConnection", "Server returned %d for request %s %s", status, this.toString(), request);
                    break;
            }
            // Every non-200 status throws, and ConnectionStack does not retry this exception type.
            throw new GatewayRejectedException("Gateway rejected connection with " + status);
        }
    }

    /**
     * An IOException subtype, so handlers that catch IOException also see it unless they catch
     * this type first.
     */
    static class GatewayRejectedException extends IOException {
        GatewayRejectedException(String error) {
            super(error);
        }

        GatewayRejectedException(String error, Throwable cause) {
            super(error, cause);
        }
    }
}
