/*
 * Chooses the trust manager for a host. When the SolleNo configuration has a pin configuration for
 * that hostname, the base manager is wrapped in a PinningTrustManager; otherwise the base manager
 * is returned as it is. forHost needs init to have run first, while forHostWithFallback takes its
 * base manager from the caller. reset clears the shared state so that init can run again.
 */
package app.pinning;

import app.solleno.SolleNo;
import app.pinconfig.PinConfig;

import javax.net.ssl.X509TrustManager;

public abstract class TrustManagerBuilder {
    /**
     * Null until init runs and null again after reset. Shared by every caller of forHost.
     */
    protected static X509TrustManager defaultTrustManager;

    public static X509TrustManager forHost(String hostname) {
        if (defaultTrustManager == null) {
            throw new IllegalStateException("TrustManagerBuilder has not been initialized");
        }

        // A null pin configuration means the host is not pinned.
        PinConfig pinConfig = SolleNo.getInstance().getConfiguration().getPinConfig(hostname);
        if (pinConfig == null) {
            return defaultTrustManager;
        }

        // Builds a new pinning wrapper on every call; wrappers are not cached.
        return new PinningTrustManager(hostname, pinConfig, defaultTrustManager);
    }

    /**
     * @param trustManager is used instead of the system X509 Trust manager from Android OS
     */
    public static X509TrustManager forHostWithFallback(String hostname, X509TrustManager trustManager) {
        // Does not depend on init, so it works before initialization or after reset.
        PinConfig pinConfig = SolleNo.getInstance().getConfiguration().getPinConfig(hostname);
        if (pinConfig == null) {
            return trustManager;
        }

        return new PinningTrustManager(hostname, pinConfig, trustManager);
    }

    public static void init() {
        // A second init without a reset in between throws instead of replacing the manager.
        if (defaultTrustManager != null) {
            throw new IllegalStateException("TrustManagerBuilder has already been initialized");
        }
        defaultTrustManager = SystemTrustManagerLoader.getSystemTrustManager();
    }


    public static void reset() {
        // After this, forHost throws until init is called again.
        defaultTrustManager = null;
    }
}
