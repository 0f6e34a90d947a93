/*
 * Implements an X509 trust manager that adds hostname checking and public-key pinning on top of an
 * existing trust manager. A server chain is checked in order: strict hostname verification of the
 * leaf, then platform chain validation with the hostname, then pin matching against the validated
 * chain. Any hostname or chain failure always throws. A pin mismatch throws only when the
 * configuration is enforced and has not expired. Client certificate checks are always refused.
 */
package app.pinning;

import android.net.http.X509TrustManagerExtensions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import app.pinconfig.PinConfig;
import app.pinconfig.PublicKeyPin;

class PinningTrustManager implements X509TrustManager {

    private final String hostname;
    private final PinConfig pinConfig;
    /**
     * Wraps the given trust manager so that chain validation can take the hostname and return the
     * validated chain as a list.
     */
    private final X509TrustManagerExtensions extensions;

    public PinningTrustManager(String hostname, PinConfig pinConfig, X509TrustManager trustManager) {
        this.hostname = hostname;
        this.pinConfig = pinConfig;
        extensions = new X509TrustManagerExtensions(trustManager);
    }

    /**
     * Returns true as soon as any certificate in the chain, at any position, yields a PublicKeyPin
     * contained in the set. Equality is as PublicKeyPin defines it. An empty chain or an empty set
     * gives false.
     */
    private static boolean containsPin(List<X509Certificate> chain, Set<PublicKeyPin> pins) {
        for (X509Certificate cert : chain) {
            PublicKeyPin pin = new PublicKeyPin(cert);
            if (pins.contains(pin)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Refusing every client chain limits this manager to server authentication.
        throw new CertificateException("Client certificates not supported!");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Two separate flags keep host and chain failures, which are always fatal, apart from pin
        // failures, which depend on enforcement.
        boolean isHostInvalid = false;
        boolean isPinInvalid = false;

        // Starts as the raw peer chain and is replaced by the chain returned from platform
        // validation when that succeeds. Pins are matched against whichever list is held here.
        List<X509Certificate> cleanedChain = Arrays.asList(chain);
        CertificateException exception = null;

        // verify hostname
        StrictHostnameVerifier verifier = StrictHostnameVerifier.instance;
        // Reads chain[0] as the leaf certificate, so the chain must contain at least one element.
        if (!verifier.verifyCertificate(hostname, chain[0])) {
            isHostInvalid = true;
            exception = new CertificateException(String.format("hostname verification for [%s] failed against [%s]", hostname, chain[0].getSubjectDN()));
        }

        try {
            // Runs even when the hostname check has already failed. A failure here overwrites the
            // earlier exception, so the reported cause is the platform's.
            cleanedChain = extensions.checkServerTrusted(chain, authType, hostname);
        } catch (CertificateException e) {
            isHostInvalid = true;
            exception = e;
        }

        // Pins are only evaluated when both host checks passed, so a pin failure is never reported
        // on top of a host failure.
        if (!isHostInvalid) {
            // pins are only checked while the pin configuration has not expired
            if (pinConfig.getExpirationDate() == null ||
                    pinConfig.getExpirationDate().compareTo(new Date()) >= 0) {
                // A null expiration date means the pins never expire. An expiration date equal to
                // the current time still counts as valid, because compareTo returns 0 and the
                // condition is >= 0.
                isPinInvalid = !containsPin(cleanedChain, pinConfig.getPins());
            }
        }

        // If the pins are not enforced, a mismatch falls through and the method returns normally,
        // so the chain is accepted.
        if (isHostInvalid) {
            throw new CertificateException("Certificate validation failed for " + hostname, exception);
        } else if (isPinInvalid && pinConfig.isEnforced()) {
            // The message first lists the configured pins, then one line per validated certificate
            // giving its pin and subject, to help compare them.
            StringBuilder msg = new StringBuilder().append("Pin verification failed");
            msg.append("\n  Configured pins: ");
            for (PublicKeyPin pin : pinConfig.getPins()) {
                msg.append(pin).append(" ");
            }
            msg.append("\n  Peer certificate chain: ");
            for (X509Certificate cert : cleanedChain) {
                msg.append("\n    ").append(new PublicKeyPin(cert)).append(" - ").append(cert.getSubjectDN());
            }
            throw new CertificateException(msg.toString());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than exposing the wrapped manager's issuers.
        return new X509Certificate[0];
    }
}
