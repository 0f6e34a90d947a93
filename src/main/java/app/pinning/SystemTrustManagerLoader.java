/*
 * Loads the platform default X509 trust manager once, when the class is initialized, and hands
 * that same instance to every caller. Any failure while loading ends in an IllegalStateException.
 */
package app.pinning;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SystemTrustManagerLoader {

    /**
     * Assigned during class initialization, so an exception thrown while loading surfaces when the
     * class is first used.
     */
    private static final X509TrustManager systemTrustManager = loadSystemTrustManager();

    public static X509TrustManager getSystemTrustManager() {
        return systemTrustManager;
    }

    /**
     * Loads the X509 trust manager of the default system trust store.
     */
    private static X509TrustManager loadSystemTrustManager() {
        TrustManagerFactory systemTrustManagerFactory;
        try {
            systemTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Should never happen");
        }

        try {
            // Passing a null KeyStore makes the factory use the default system trust store.
            systemTrustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Should never happen");
        }


        X509TrustManager result = null;
        // If the factory returns several X509 trust managers, the last one in the array is kept.
        for (TrustManager trustManager: systemTrustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                result = (X509TrustManager) trustManager;
            }
        }

        if (result == null) {
            throw new IllegalStateException("Should never happen");
        }
        return result;
    }
}
