/*
 * Builds and keeps the one SSLContext shared by the tunnel sessions. configure replaces it with a
 * context made from the given client certificate and trust manager, and getContext builds a
 * default context on first use when configure has not run. Both are synchronized on the class, so
 * a reader never sees a context that is half set up.
 */
package tls;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the TLS context of the tunnel sessions: the client certificate, when one was loaded, and
 * the trust manager, or the platform's when null.
 */
public final class TlsContextConfigurer {
    /**
     * Null until the first configure; after that each successful configure replaces it.
     */
    private static SSLContext context;

    private TlsContextConfigurer() {
    }

    public static synchronized void configure(ClientCertificate certificate, X509TrustManager trustManager) {
        KeyManager[] keys = null;
        // A certificate without a private key counts as no certificate, so no client certificate
        // is offered.
        if (certificate != null && certificate.privateKey != null) {
            keys = new KeyManager[] {new CertificateKeyManager(certificate)};
        }
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null key managers or trust managers make SSLContext.init fall back to the platform
            // defaults, and a null random source does the same.
            tls.init(keys, trustManager == null ? null : new TrustManager[] {trustManager}, null);
            // Assigned only after init succeeds, so a failed configure leaves the previous context
            // in place.
            context = tls;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized SSLContext getContext() {
        if (context == null) {
            // With no certificate and no trust manager this gives the platform's default trust and
            // no client certificate.
            configure(null, null);
        }
        return context;
    }

    /**
     * Always offers the one loaded certificate, whatever key types, issuers or alias the handshake
     * asks for.
     */
    private static final class CertificateKeyManager implements X509KeyManager {
        private final ClientCertificate certificate;

        CertificateKeyManager(ClientCertificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {certificate.alias};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return certificate.alias;
        }

        /**
         * Server aliases are null because the context only ever acts as a TLS client.
         */
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return certificate.chain;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return certificate.privateKey;
        }
    }
}
