/*
 * Process-wide holder, created on the first getInstance, for one HTTP client and the AuthConfig
 * used to build it. setAuthType must be called before connect to affect which config
 * AuthConfigFactory creates. connect replaces both the config and the client, and the getters then
 * read that state. getAuthType and getAuthName return null whenever no config is held.
 * clearInstance drops the shared holder so that the next getInstance starts empty.
 */
package app.cookie;

import android.content.Context;

import com.pelvaro.worx.sdk.CtxLog;

import org.apache.http.client.HttpClient;

import app.auth.AuthConfig;
import app.auth.AuthConfigFactory;
import app.auth.AuthInfo;
import certs.CertSelection;
import app.cert.PinningTrustManager;
import app.net.HttpClientFactory;
import app.net.UserAgent;

public class HttpClientHolder {
    private static final String TAG = "e";
    private static HttpClientHolder instance = null;
    private HttpClient httpClient;

    private CertSelection.AuthType authType = null;
    private AuthConfig config;

    private HttpClientHolder() {
    }

    /**
     * Creates the holder on the first call, or on the first call after clearInstance; later calls
     * return that same object.
     */
    public static HttpClientHolder getInstance() {
        if (instance == null) {
            CtxLog.b(TAG, "httpclient null. creating new");
            instance = new HttpClientHolder();
        }
        return instance;
    }

    public boolean isEnabled() {
        return config != null ? config.isEnabled() : false;
    }

    /**
     * "Disabled" leaves the config null but still builds a client. "Automatic" lets the config
     * pick an alias starting from aliasName. Any other value selects aliasName directly. Any
     * exception, including the one a null aliasSelectType causes, leaves both the client and the
     * config null.
     */
    public void connect(Context context, String serverAddress, String aliasName, String aliasSelectType, boolean enableCc) {
        try {
            if (aliasSelectType.equals("Disabled")) {
                this.config = null;
            } else if (aliasSelectType.equals("Automatic")) {
                config = AuthConfigFactory.create(context, authType);
                config.selectAliasAutomatically(aliasName);
            } else {
                config = AuthConfigFactory.create(context, authType);
                config.selectAlias(aliasName);
            }

            // The server address becomes the pinned host before the trust manager is handed to the
            // client factory.
            PinningTrustManager pinningTrustManager = PinningTrustManager.getInstance();
            pinningTrustManager.setPinnedHost(serverAddress);
            // These two values, 10000 and 60000, are passed as the connection timeout and the read
            // timeout.
            int CONNECTION_TIMEOUT = 10000;
            int READ_TIMEOUT = 60000;

            CtxLog.Info(TAG, "Selected Alias "+aliasName);
            httpClient = HttpClientFactory.createClient(config,
                    pinningTrustManager,
                    CONNECTION_TIMEOUT,
                    READ_TIMEOUT,
                    serverAddress,
                    UserAgent.getUserAgent(), enableCc);

        } catch (Exception e) {
            CtxLog.Error(TAG, "Exception while creating HttpClient " + e.getMessage());
            httpClient = null;
            config = null;
        }
    }

    /**
     * Null before any connect and after a failed one.
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    public AuthConfig getConfig() {
        return config;
    }

    public AuthInfo getAuthType() {
        return config != null ? config.getAuthInfo() : null;
    }

    public String getAuthName() {
        return config != null ? config.getAuthName() : null;
    }

    public void clearInstance() {
        instance = null;
    }

    public void setAuthType(CertSelection.AuthType authType) {
        this.authType = authType;
    }
}
