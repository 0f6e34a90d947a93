/*
 * Asks the gateway to resolve a name for one server address with a GET /dns request carrying it in
 * the SERVER and ORGSVR headers. The request is built in connect, which replaces the inherited /cs
 * exchange, so connect must come before fetchDns; until then fetchDns sends nothing, since
 * sendRequest ignores a null request. Response chunks are appended as ASCII text and read back
 * trimmed by getResolvedAddress.
 */
package net.calnelin;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;

import net.http.HttpRequest;
import net.http.ResponseSink;
import net.http.TunnelSocketFactory;
import vpn.session.HttpEndpoint;

public class DnsConnection extends GatewayConnection {

    private final String cookie;
    private final String userAgent;
    /**
     * Kept here because the parent's gateway host is private.
     */
    private final HttpHost gatewayHost2;
    private final String serverAddress;
    private final String hostHeader;
    private HttpRequest request;
    private final StringBuilder resolvedAddress = new StringBuilder();

    public DnsConnection(TunnelSocketFactory factory,
                         HttpEndpoint endpoint, String serverAddress) {
        super(factory.createSession(null, endpoint.hostName, endpoint.httpHost, null, false), endpoint.httpHost);
        this.cookie = endpoint.realm;
        this.userAgent = endpoint.credentials;
        this.gatewayHost2 = endpoint.httpHost;
        this.serverAddress = serverAddress;
        this.hostHeader = endpoint.authority();
    }

    @Override
    public void connect() {
        request = new HttpRequest("GET", gatewayHost2, null, "/dns", null, 0, new ResponseSink() {
            @Override
            public void writeChunk(byte[] chunk, int len) {
                // The builder is never cleared, so a second fetch appends to the first answer.
                resolvedAddress.append(new String(chunk, 0, len, StandardCharsets.US_ASCII));
            }

            @Override
            public void complete() {
            }
        }, buildHeaders());
        openRequest(request);
    }

    @Override
    protected Map buildHeaders() {
        Map headers = new HashMap();
        headers.put("Host", hostHeader);
        headers.put("Cookie", cookie);
        headers.put("User-Agent", userAgent);
        headers.put("SERVER", serverAddress);
        headers.put("ORGSVR", serverAddress);
        return headers;
    }

    public void fetchDns() {
        // A non-200 status surfaces as GatewayRejectedException from sendRequest.
        sendRequest(request);
    }

    /** The address the gateway resolved the name to ("0.0.0.0" when it has none). */
    public String getResolvedAddress() {
        return resolvedAddress.toString().trim();
    }

    @Override
    public String toString() {
        return MessageFormat.format("DNS[{0}]", serverAddress);
    }
}
