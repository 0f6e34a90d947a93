/*
 * Holds one process-wide pinning configuration parsed from VPN profiles and hands out per-host
 * trust managers built by TrustManagerBuilder. initialize parses the profiles and replaces the
 * instance, whose constructor also runs TrustManagerBuilder.init, and reset clears both.
 * getInstance throws IllegalStateException before the first initialize or after reset.
 */
package app.solleno;

import app.pinning.TrustManagerBuilder;
import app.pinningconfig.SolleNoConfiguration;

import com.pelvaro.citrixvpn.solleno.config.ConfigurationException;

import java.util.Collection;

import javax.net.ssl.X509TrustManager;

import org.json.JSONException;

public class SolleNo {
    protected static SolleNo instance;

    private final SolleNoConfiguration configuration;

    protected SolleNo(SolleNoConfiguration configuration) {
        this.configuration = configuration;
        TrustManagerBuilder.init();
    }

    public static SolleNo getInstance() {
        SolleNo current = instance;
        if (current == null) {
            throw new IllegalStateException("SolleNo has not been initialized");
        }
        return current;
    }

    public static synchronized void initialize(Collection profiles) {
        SolleNoConfiguration config;
        try {
            config = SolleNoConfiguration.parse(profiles);
        } catch (JSONException e) {
            // A parse failure is rethrown as ConfigurationException and leaves any earlier
            // instance in place.
            throw new ConfigurationException("Could not parse pinning configurations in VPN profiles. You may not be able to connect.", e);
        }
        instance = new SolleNo(config);
    }

    public static synchronized void reset() {
        instance = null;
        TrustManagerBuilder.reset();
    }

    public SolleNoConfiguration getConfiguration() {
        return configuration;
    }

    public X509TrustManager getTrustManager(String host) {
        // Trust managers come from TrustManagerBuilder's static state, not from this instance's
        // configuration field.
        return TrustManagerBuilder.forHost(host);
    }

    public X509TrustManager getTrustManagerWithFallback(String host, X509TrustManager fallback) {
        return TrustManagerBuilder.forHostWithFallback(host, fallback);
    }
}
