/*
 * Logs out a primary token: logout first triggers a web logoff if the response carries a logoff
 * URL, then asks DestroyTokensUtils to destroy the token and logs the returned code. Nine
 * dependencies are held as lazy delegates, each backed by a factory that queries the Koin root
 * scope only when the delegate is first read; the shown methods read three of them, for token
 * destruction, logging and web logoff. The private getters index $$delegatedProperties, so the
 * static array must list properties in field order.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.AuthChoiceBase;
import com.pelvaro.authmanagerlite.data.model.AuthenticateBase;
import app.jobs.KeyValueListener;

import auth.token.network.TokenNetworkDataSourceBase;

import com.pelvaro.authmanagerlite.data.model.PrimaryTokenContext;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import datasource.DSAuthPrimaryTokenDataSource;
import database.DestroyTokensUtils;
import app.logout.WebLogout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;

/**
 * getKoin is not declared here, so the constructor relies on the inherited one being usable before
 * any field is set.
 */
public final class PrimaryLogoutDataSource extends TokenNetworkDataSourceBase implements DSAuthPrimaryTokenDataSource {
    // Property metadata of the lazily injected fields below, in declaration order.
    static final KProperty[] $$delegatedProperties;
    private final Lazy dbOperationHelper$delegate;
    private final Lazy networkTokenProvider$delegate;
    private final Lazy citrixAuthWebViewSchemeProvider$delegate;
    private final Lazy destroyTokensUtils$delegate;
    private final Lazy saveTokenToTrustedAppsHelper$delegate;
    private final Lazy dsAuthUtil$delegate;
    private final Lazy logger$delegate;
    private final Lazy cookieJarProviderWrapper$delegate;
    private final Lazy webUrlLogoff$delegate;
    private final PrimaryTokenContext emptyResponse;
    private final String logTag = "PrimaryAthenaNetworkDataSource";

    /**
     * The constructor only builds delegates; creating an instance makes no dependency lookups
     * beyond getKoin and getRootScope, and each dependency is resolved when its getter first runs.
     */
    public PrimaryLogoutDataSource() {
        Lazy lazy;
        Lazy lazy2;
        Lazy lazy3;
        Lazy lazy4;
        Lazy lazy5;
        Lazy lazy6;
        Lazy lazy7;
        Lazy lazy8;
        Lazy lazy9;

        // The primaryDBHelper name selects that named DbHelperContract definition; the other eight
        // delegates pass a null qualifier and no parameters.
        lazy = LazyKt.lazy(
                (new DbOperationHelperProvider(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("primaryDBHelper"), (Function0) null)));

        this.dbOperationHelper$delegate = lazy;
        lazy2 = LazyKt.lazy(
                (new NetworkTokenProviderFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.networkTokenProvider$delegate = lazy2;
        lazy3 = LazyKt.lazy(
                (new AuthWebViewSchemeProviderFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.citrixAuthWebViewSchemeProvider$delegate = lazy3;
        lazy4 = LazyKt.lazy(
                (new DestroyTokensUtilsFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.destroyTokensUtils$delegate = lazy4;
        lazy5 = LazyKt.lazy(
                (new SaveTokenToTrustedAppsHelperFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.saveTokenToTrustedAppsHelper$delegate = lazy5;
        lazy6 = LazyKt.lazy(
                (new DsAuthUtilFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.dsAuthUtil$delegate = lazy6;
        lazy7 = LazyKt.lazy(
                (new LoggerFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.logger$delegate = lazy7;
        // Seven null arguments plus 127, whose seven low bits are all set, tell the constructor to
        // use the default for each of the seven fields.
        this.emptyResponse = new PrimaryTokenContext((AuthChallenge) null, (AuthChallenge) null, (AuthChoiceBase) null, (AuthenticateBase) null, (String) null, (String) null, (String) null, 127, null);
        lazy8 = LazyKt.lazy(
                (new CookieJarProviderWrapperFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.cookieJarProviderWrapper$delegate = lazy8;
        lazy9 = LazyKt.lazy(
                (new WebUrlLogoffFactory(getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.webUrlLogoff$delegate = lazy9;
    }

    @Override
    public boolean logout(RequestTokenResponse requestTokenResponse, String storeUrl) {
        // getWebLogoffUrl may yield null or an empty string; logOffWebUrl handles both cases.
        String webLogoffUrl = requestTokenResponse.getWebLogoffUrl();
        this.logOffWebUrl(webLogoffUrl);
        // Token destruction runs after the web logoff attempt whether or not a URL was present,
        // and its integer result is only logged.
        int logOffResponse = this.getDestroyTokensUtils().destroyToken(requestTokenResponse);
        this.getLogger().onStarted(this.logTag, "logout from server response " + logOffResponse);
        // Returns true regardless of the web logoff outcome or the destroyToken result.
        return true;
    }

    private void logOffWebUrl(String weLogoffUrl) {
        // Both null and the empty string skip the web logoff: for example "" has length 0 and
        // takes the else branch, logging a failure, while any non-empty URL is passed to
        // WebLogout.logout.
        if (weLogoffUrl != null && weLogoffUrl.length() != 0) {
            this.getWebUrlLogoff().logout(weLogoffUrl);
        } else {
            this.getLogger().onFailed(this.logTag, "!@ web log off not happening as weblogOff url is empty...");
        }

    }

    /**
     * Reads the destroyTokensUtils delegate; index 3 is its position in $$delegatedProperties, and
     * the first call resolves it through its factory from the root scope.
     */
    private DestroyTokensUtils getDestroyTokensUtils() {
        Lazy lazy = this.destroyTokensUtils$delegate;
        KProperty property = PrimaryLogoutDataSource.$$delegatedProperties[3];
        return (DestroyTokensUtils) lazy.getValue();
    }

    /**
     * Index 6 matches the logger entry; the delegate value is cast to KeyValueListener.
     */
    private KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty property = PrimaryLogoutDataSource.$$delegatedProperties[6];
        return (KeyValueListener) lazy.getValue();
    }

    /**
     * Index 8 is webUrlLogoff, the last entry; the first read triggers the Koin lookup in
     * WebUrlLogoffFactory.
     */
    private WebLogout getWebUrlLogoff() {
        Lazy lazy = this.webUrlLogoff$delegate;
        KProperty property = PrimaryLogoutDataSource.$$delegatedProperties[8];
        return (WebLogout) lazy.getValue();
    }

    static {
        // Nine entries in field order, of which index 3 destroyTokensUtils, 6 logger and 8
        // webUrlLogoff are used by the getters; reordering either the fields or this array breaks
        // that mapping.
        KProperty[] properties = new KProperty[]{Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthDbOperationHelper;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "networkTokenProvider", "getNetworkTokenProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "citrixAuthWebViewSchemeProvider", "getCitrixAuthWebViewSchemeProvider()Lcom/pelvaro/authmanagerlite/customtab/CitrixAuthWebViewSchemeProvider;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "destroyTokensUtils", "getDestroyTokensUtils()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDestroyTokensUtils;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "saveTokenToTrustedAppsHelper", "getSaveTokenToTrustedAppsHelper()Lcom/pelvaro/authmanagerlite/sso/SaveTokenToTrustedAppsHelper;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "dsAuthUtil", "getDsAuthUtil()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "cookieJarProviderWrapper", "getCookieJarProviderWrapper()Lcom/pelvaro/authmanagerlite/network/contracts/ICookieJarProviderWrapper;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryLogoutDataSource.class), "webUrlLogoff", "getWebUrlLogoff()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IWebLogout;")))};
        $$delegatedProperties = properties;
    }
}
