/*
 * Fetches the gateway's configuration with one GET /cfg request whose response body goes to the
 * given ConfigByteSink. The request is built once in the constructor; connect only opens it,
 * replacing the inherited /cs exchange, and fetchConfig sends it and then closes the session.
 * After that, getConfigVersion reads the format from the answer's headers.
 */
package net.calnelin;

import com.pelvaro.vpn.config.ConfigByteSink;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import net.http.HttpRequest;
import net.http.TunnelSocketFactory;
import vpn.session.HttpEndpoint;

public class ConfigConnection extends GatewayConnection {

    private final String cookie;
    private final String userAgent;
    private final String host;
    private final HttpRequest request;

    public ConfigConnection(TunnelSocketFactory factory,
                            HttpEndpoint endpoint, ConfigByteSink downstream) {
        super(factory.createSession(null, endpoint.hostName, endpoint.httpHost, null, false), endpoint.httpHost);
        this.cookie = endpoint.realm;
        this.userAgent = endpoint.credentials;
        this.host = endpoint.authority();
        // buildHeaders is called here, after cookie, userAgent and host are set, so the request
        // carries their values.
        request = new HttpRequest("GET", endpoint.httpHost, null, "/cfg", null, 0, downstream, buildHeaders());
    }

    @Override
    public String getTunnelType() {
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // read and write always throw, because this connection has no data stream.
        throw new IOException();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        throw new IOException();
    }

    @Override
    public void connect() {
        openRequest(request);
    }

    @Override
    protected Map buildHeaders() {
        Map headers = new HashMap();
        headers.put("Host", host);
        headers.put("Cookie", cookie);
        headers.put("User-Agent", userAgent);
        headers.put("X-Citrix-NG-Capabilities", "Config-Version=1");
        return headers;
    }

    public void fetchConfig() {
        // A non-200 status throws out of sendRequest, so close is skipped on that path.
        sendRequest(request);
        close();
    }

    /**
     * The config format the gateway answered with, from "Config-Version=<v>" in its capabilities
     * header; empty for the binary format.
     */
    public String getConfigVersion() {
        String capabilities = getResponseHeader("X-Citrix-NG-Capabilities");
        int at = capabilities == null ? -1 : capabilities.indexOf("Config-Version=");
        // Example: the header "Foo, Config-Version=2;x" gives the substring "2;x", which splits on
        // ';', ',' or whitespace to "2".
        return at < 0 ? "" : capabilities.substring(at + "Config-Version=".length()).split("[;,\\s]")[0];
    }

    @Override
    public String toString() {
        return MessageFormat.format("CFG[{0}]", host);
    }
}
