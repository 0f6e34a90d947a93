package net.http;

import org.apache.http.HttpHost;

/**
 * Creates the sessions that carry tunnel requests to the gateway.
 */
public class TunnelSocketFactory {
    /**
     * hostName is the gateway's name, which its certificate must carry; host is where the session
     * connects (the gateway's IP address).
     */
    public TunnelSession createSession(Object proxy, String hostName, HttpHost host, Object params,
                                       boolean keepAlive) {
        return new TunnelSession(hostName, host);
    }
}
