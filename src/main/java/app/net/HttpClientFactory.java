/*
 * Builds a thread-safe HttpClient for plain and TLS connections with fixed protocol settings,
 * timeouts and a User-Agent. createClient sets up the TlsSocketFactory and scheme registry, then
 * installs a request interceptor that asks for gzip and a response interceptor that swaps
 * gzip-encoded entities for a GzipHttpEntity, so callers read decompressed bodies. The client's
 * automatic cookie handling is removed, so any Cookie header must be set on each request by its
 * caller.
 */
package app.net;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public abstract class HttpClientFactory {
  private static void removeCookieInterceptor(DefaultHttpClient defaulthttpclient) {
      defaulthttpclient.removeRequestInterceptorByClass(RequestAddCookies.class);
  }
  
  private static void addInterceptors(DefaultHttpClient defaulthttpclient) {
      defaulthttpclient
        .addRequestInterceptor((httprequest, httpcontext) -> addAcceptEncoding(httprequest, httpcontext));
      defaulthttpclient
        .addResponseInterceptor((httpresponse, httpcontext) -> handleGzipResponse(httpresponse, httpcontext));
  }
  
  /**
   * i is the connect timeout and j the socket read timeout, both in milliseconds as
   * HttpConnectionParams expects; s is the name the TLS factory sends as SNI when flag is true,
   * and s1 replaces the default User-Agent when not null.
   */
  public static HttpClient createClient(X509KeyManager x509keymanager, X509TrustManager x509trustmanager, int i, int j,
                                        String s, String s1, boolean flag) {


    SchemeRegistry schemeregistry;
    TlsSocketFactory tlssocketfactory;
    BasicHttpParams httpparams;
    DefaultHttpClient defaulthttpclient;

    tlssocketfactory = new TlsSocketFactory(x509keymanager, x509trustmanager, s);
    tlssocketfactory.setSniEnabled(flag);
    schemeregistry = new SchemeRegistry();
    schemeregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeregistry.register(new Scheme("https", tlssocketfactory, 443));
    httpparams = new BasicHttpParams();
    HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
    HttpConnectionParams.setConnectionTimeout(httpparams, i);
    HttpConnectionParams.setSoTimeout(httpparams, j);
    if(s1 != null)
        HttpProtocolParams.setUserAgent(httpparams, s1);
    else
        HttpProtocolParams.setUserAgent(httpparams, UserAgent.getUserAgent());

    // The thread-safe connection manager pools connections across threads, so one client can be
    // shared between them.
    defaulthttpclient = new DefaultHttpClient(
                            new ThreadSafeClientConnManager(httpparams, schemeregistry),
                            httpparams);
    addInterceptors(defaulthttpclient);

    // Removing RequestAddCookies stops the client from attaching cookies from its own cookie
    // store.
    removeCookieInterceptor(defaulthttpclient);

    return defaulthttpclient;

  }
  
  private static void addAcceptEncoding(HttpRequest httprequest, HttpContext httpcontext) {
      // A caller-set Accept-Encoding is left as is, so only requests without one ask for gzip.
      if(!httprequest.containsHeader("Accept-Encoding"))
          httprequest.addHeader("Accept-Encoding", "gzip");
  }
  
  private static void handleGzipResponse(HttpResponse httpresponse, HttpContext httpcontext) {
      HttpEntity httpentity = httpresponse.getEntity();
      if(httpentity == null)
          return;
      Header header = httpentity.getContentEncoding();
      if(header != null) {
          HeaderElement headerelements[] = header.getElements();
          // Matching is case-insensitive over each listed coding, and the entity is wrapped at
          // most once.
          for(HeaderElement headerelement : headerelements)
              if("gzip".equalsIgnoreCase(headerelement.getName())) {
                  httpresponse.setEntity(new GzipHttpEntity(httpentity));
                  return;
              }

      }
  }
  

}
