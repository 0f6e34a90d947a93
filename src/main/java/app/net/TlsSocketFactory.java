/*
 * Opens TLS sockets for HttpClient's https scheme, either directly or layered over an existing
 * socket. The SSLContext is built lazily from the given trust manager and optional key manager and
 * then reused for every socket. Both connect paths optionally set SNI to the fixed server name,
 * and each checks the peer certificate against the requested host with a browser-compatible
 * verifier, closing the socket if that check fails.
 */
package app.net;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {

    private static final String TAG = "e";

  private SSLContext sslContext = null;
  private X509HostnameVerifier hostnameVerifier =
      org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

  private X509TrustManager trustManagers[];
  private KeyManager keyManagers[];
  private String serverName;
  boolean sniEnabled = false;

  /**
   * A null key manager leaves keyManagers null, so SSLContext.init receives null instead of an
   * array holding null.
   */
  public TlsSocketFactory(KeyManager keymanager, X509TrustManager x509trustmanager, String s) {
    trustManagers = new X509TrustManager[1];
    trustManagers[0] = x509trustmanager;
    if(keymanager != null)
      keyManagers = new KeyManager[1];
    else
      keyManagers = null;
    if(keyManagers != null)
      keyManagers[0] = keymanager;
    serverName = s;
  }

  private SSLContext createSslContext()
    throws IOException {
    SSLContext sslcontext;
    try {
      sslcontext = SSLContext.getInstance("TLS");
      sslcontext.init(keyManagers, trustManagers, new SecureRandom());
    } catch(Exception exception) {
      // Any setup failure becomes an IOException carrying only the original message.
      throw new IOException(exception.getMessage());
    }
    return sslcontext;
  }

  private SSLContext getSslContext()
    throws IOException {
    // Created on first use and then kept for the life of the factory.
    if(sslContext == null)
      sslContext = createSslContext();
    return sslContext;
  }

  private void setSni(Socket socket, String s) {
    CtxLog.Info(TAG, "Setting SNI via SSLParameters: " + s);
    SSLSocket sslsocket = (SSLSocket)socket;
    SSLParameters sslparameters = sslsocket.getSSLParameters();
    List<SNIServerName> arraylist = new ArrayList<>(1);
    arraylist.add(new SNIHostName(s));
    // The list replaces any server names already on the parameters; it only takes effect if set
    // before the handshake, since SNI goes out in the first handshake message.
    sslparameters.setServerNames(arraylist);
    sslsocket.setSSLParameters(sslparameters);
  }

    public void setSniEnabled(boolean sniEnabled) {
        this.sniEnabled = sniEnabled;
    }

    /**
     * Closes the socket before rethrowing, so a failed check never hands back an open connection.
     */
    private void verifyHostname(SSLSocket sslsocket, String s) throws IOException {
        try {
            hostnameVerifier.verify(s, sslsocket);
        } catch(IOException ioexception) {
            try {
                sslsocket.close();
            } catch(Exception ignored) {
            }
            throw ioexception;
        }
    }

    public Socket connectSocket(Socket socket, String s, int i, InetAddress inetaddress, int j,
                    HttpParams httpparams)
    throws IOException {
        CtxLog.g(TAG, "Socket factory 1");
        int k = HttpConnectionParams.getConnectionTimeout(httpparams);
        int l = HttpConnectionParams.getSoTimeout(httpparams);
        InetSocketAddress inetsocketaddress = new InetSocketAddress(s, i);
        SSLSocket sslsocket = (SSLSocket)(socket == null ? createSocket() : socket);
        // A local address or a positive local port triggers a bind; a negative port is clamped to
        // 0, letting the system choose one.
        if(inetaddress != null || j > 0) {
            if(j < 0)
                j = 0;
            sslsocket.bind(new InetSocketAddress(inetaddress, j));
        }
        // Connects within the connect timeout, then applies the read timeout to the established
        // socket.
        sslsocket.connect(inetsocketaddress, k);
        sslsocket.setSoTimeout(l);
        if(sniEnabled)
            setSni(sslsocket, serverName);
        // The handshake runs here so that a rejected server certificate surfaces as its exception
        // (getSession would hide it and hand back a closed socket).
        sslsocket.startHandshake();
        verifyHostname(sslsocket, s);
        return sslsocket;
    }

    public Socket createSocket()
            throws IOException {
            CtxLog.g(TAG, "Socket factory 2");
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Every socket this factory makes is TLS, so each is reported secure.
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
            // Layers TLS over an already connected socket, such as a proxy tunnel; flag is
            // autoClose, deciding whether closing the TLS socket also closes the underlying one.
            SSLSocket sslsocket = (SSLSocket)getSslContext().getSocketFactory().createSocket(socket, s, i, flag);
        // When enabled, SNI uses the name given at construction, while the host name is checked
        // against s, so the two may differ.
        if(sniEnabled)
            setSni(sslsocket, serverName);
        verifyHostname(sslsocket, s);
        return sslsocket;
    }
}
