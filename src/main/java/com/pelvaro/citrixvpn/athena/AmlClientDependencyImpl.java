/*
 * Singleton AmlClientDependency that supplies almost no data: getToken returns the user agent
 * string from UserAgent and isEnabled always returns false. The three object getters return null,
 * and setToken and removeStore only log their argument. getStoreInfo and removeStore reject a null
 * argument through Kotlin's checkNotNullParameter, which throws before anything is logged.
 */
package com.pelvaro.citrixvpn.athena;

import app.di3.AmlClientDependency;

import okhttp3.OkHttpClient;

import com.pelvaro.authmanagerlite.data.model.TokenRequestBase;
import com.pelvaro.worx.sdk.CtxLog;

import kotlin.jvm.internal.Intrinsics;

import app.net.UserAgent;

import app.provider.TypedSupplier;

public final class AmlClientDependencyImpl implements AmlClientDependency {
    /**
     * The private constructor leaves this field as the only instance.
     */
    public static final AmlClientDependencyImpl INSTANCE = new AmlClientDependencyImpl();

    private AmlClientDependencyImpl() {
    }

    @Override
    public String getToken() {
        CtxLog.g("AmlClientDependencyImpl", "getUserAgent called");
        return UserAgent.getUserAgent();
    }

    @Override
    public void setToken(String token) {
        CtxLog.g("AmlClientDependencyImpl", "Logged out from store [" + token + "]");
    }

    @Override
    public TypedSupplier getSession() {
        CtxLog.g("AmlClientDependencyImpl", "getOkHttpCookieJarProvider called");
        return null;
    }

    @Override
    public TokenRequestBase getStoreInfo(String token) {
        // A null argument is reported under the parameter name storeUrl.
        Intrinsics.checkNotNullParameter(token, "storeUrl");
        CtxLog.g("AmlClientDependencyImpl", "getOIDCConfiguration called");
        return null;
    }

    @Override
    public void removeStore(String eventName) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        CtxLog.g("AmlClientDependencyImpl", "onEvent called for event: " + eventName);
    }

    @Override
    public Boolean isEnabled() {
        return Boolean.FALSE;
    }

    @Override
    public OkHttpClient.Builder getAuthState() {
        CtxLog.g("AmlClientDependencyImpl", "getOkHttpClientBuilder called");
        return null;
    }
}
