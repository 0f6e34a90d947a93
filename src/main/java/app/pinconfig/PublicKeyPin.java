/*
 * Holds a pin as text, either computed from a certificate or parsed from configuration. Equality
 * is plain string equality, so pins from both sources can be matched in sets.
 */
package app.pinconfig;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/**
 * A pin: the Base64 SHA-256 digest of a certificate's SubjectPublicKeyInfo.
 */
public final class PublicKeyPin {

    private final String pin;

    public PublicKeyPin(X509Certificate certificate) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen");
        }
        // getEncoded gives the SubjectPublicKeyInfo DER. Its 32-byte digest encodes to 44 Base64
        // characters, and NO_WRAP keeps out line breaks.
        pin = Base64.encodeToString(digest.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
    }

    /**
     * A pin that is not the Base64 of 32 bytes is refused with IllegalArgumentException.
     */
    public PublicKeyPin(String spkiPin) {
        // Malformed Base64 also makes decode throw IllegalArgumentException.
        if (spkiPin == null || Base64.decode(spkiPin.trim(), Base64.DEFAULT).length != 32) {
            throw new IllegalArgumentException("Invalid pin: " + spkiPin);
        }
        // Trimmed text is stored so it can equal the computed form.
        pin = spkiPin.trim();
    }

    @Override
    public boolean equals(Object other) {
        // Pins compare as exact text, not as decoded bytes.
        return other instanceof PublicKeyPin && pin.equals(((PublicKeyPin) other).pin);
    }

    @Override
    public int hashCode() {
        return pin.hashCode();
    }

    @Override
    public String toString() {
        return pin;
    }
}
