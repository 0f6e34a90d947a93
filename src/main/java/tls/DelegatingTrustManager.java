/*
 * Passes every trust decision through to one platform trust manager, chosen once at construction;
 * subclasses add their own checks after calling these methods.
 */
package tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the first X509 trust manager of the given ones trusts.
 */
public class DelegatingTrustManager implements X509TrustManager {
    final X509TrustManager delegate;

    public DelegatingTrustManager(TrustManager[] trustManagers) {
        X509TrustManager found = null;
        // Only the first X509 trust manager is used; the found == null test keeps later ones from
        // replacing it, and delegate stays null when there is none.
        for (TrustManager tm : trustManagers) {
            if (found == null && tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
            }
        }
        delegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
