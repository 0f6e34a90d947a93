/*
 * Holds a gateway's address, credentials and settings as immutable fields and builds a
 * host-and-port authority string from them.
 */
package vpn.session;

import android.text.TextUtils;

import org.apache.http.HttpHost;

import vpn.config.VpnSettings;

/** Gateway endpoint; httpHost is built from host, port and scheme. */
public class HttpEndpoint {
  public final HttpHost httpHost;
  public final String host;
  public final String hostName;
  public final String port;
  public final String scheme;
  public final String realm;
  public final String credentials;
  public final VpnSettings settings;

  public HttpEndpoint(
      String host,
      String hostName,
      String port,
      String scheme,
      String realm,
      String credentials,
      VpnSettings settings) {
    this.host = host;
    this.hostName = hostName;
    this.port = port;
    this.scheme = scheme;
    // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric port, so such
    // an endpoint cannot be built.
    this.httpHost = new HttpHost(host, Integer.parseInt(port), scheme);
    this.realm = realm;
    this.credentials = credentials;
    this.settings = settings;
  }

  public String authority() {
    StringBuilder authorityBuilder = new StringBuilder().append(hostName);
    if (!TextUtils.isEmpty(port)) {
       // The scheme's default port is dropped: hostName gw with port 443 and scheme https gives
       // gw, while port 8443 gives gw:8443; the scheme comparison is case-sensitive.
       if(!(port.equals("443") && "https".equals(scheme)) && !(port.equals("80") && "http".equals(scheme))) {
          authorityBuilder.append(":").append(port);
       }
    }
    return authorityBuilder.toString();
  }
}
