/*
 * Accepts a server chain only after the wrapped trust managers accept it, then looks for a pinned
 * key anywhere in the chain. Each certificate's pin is the standard base64 of the SHA-256 digest
 * of its encoded public key. A match on any certificate, whether leaf, intermediate or root, is
 * enough. With no match a warning is logged; the chain is then refused only when enforcing, and
 * otherwise it stands on the delegate's verdict alone.
 */
package tls;

import com.pelvaro.worx.sdk.CtxLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.TrustManager;

/**
 * Trusts a chain the wrapped trust managers trust and, when enforcing, only if one of its
 * certificates has a public key whose SHA-256 (base64, optionally "sha256/"-prefixed) is pinned.
 */
public class CertPinTrustManager extends DelegatingTrustManager {
    private final String host;
    private final boolean enforce;
    private final List pins;

    public CertPinTrustManager(String host, TrustManager[] trustManagers, boolean enforce, List pins) {
        super(trustManagers);
        this.host = host;
        this.enforce = enforce;
        this.pins = pins;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Runs first, so a chain the platform rejects fails here whatever its pins.
        super.checkServerTrusted(chain, authType);
        for (X509Certificate cert : chain) {
            String pin = pinOf(cert);
            // A list entry must equal the pin exactly, either bare or with the prefix; the
            // comparison is case-sensitive.
            if (pins.contains(pin) || pins.contains("sha256/" + pin)) {
                return;
            }
        }
        CtxLog.Warning("CertPinTrustManager", "No pinned key in the chain of " + host);
        // With an empty pin list and enforcement on, every chain ends here.
        if (enforce) {
            throw new CertificateException("Pin verification failed for " + host);
        }
    }

    private static String pinOf(X509Certificate cert) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded());
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }
}
