/*
 * Runs token requests and user-name lookups synchronously on top of reactive repositories held in
 * Koin. The constructor creates six Lazy lookups against the root scope of the Koin that
 * resolveKoin returns at that moment, and nothing is resolved until a getter first reads it.
 * requestToken first makes sure a shared Koin property holds the Retrofit base URL derived from
 * the request's URL. It then blocks on the secondary token repository's first emission, and
 * getUserName blocks the same way on the user info repository. Both calls hold the calling thread
 * until a value arrives.
 */
package app.di3;

import app.auth.inject.RefreshTokenRepository;
import app.token.ResultValueProvider;
import auth.token.network.TokenRequestFactory;
import kotlin.jvm.functions.Function0;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import result.TokenResult;
import kotlin.reflect.KProperty;
import io.reactivex.Scheduler;
import app.oauth.Preferences;

import java.net.URL;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class AuthTokenService implements KoinPropertyHost {
    /**
     * Kotlin property metadata, one entry per Lazy, in the order scheduler, dsAuthUtils,
     * secondaryTokenRepository, userInfoRepository, ctxStoreSdkHelper, oAuthTokenRepository; each
     * getter below reads the entry at its own index.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "scheduler", "getScheduler()Lio/reactivex/Scheduler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "dsAuthUtils", "getDsAuthUtils()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "secondaryTokenRepository", "getSecondaryTokenRepository()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthSecondaryTokenRepository;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "userInfoRepository", "getUserInfoRepository()Lcom/pelvaro/authmanagerlite/userinfo/contracts/IUserInfoRepository;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "ctxStoreSdkHelper", "getCtxStoreSdkHelper()Lcom/pelvaro/authmanagerlite/CtxStoreSdkHelper;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AuthTokenService.class), "oAuthTokenRepository", "getOAuthTokenRepository()Lcom/pelvaro/authmanagerlite/oidc/impl/OAuthTokenRepository;"))};
    private final Lazy ctxStoreHelperLazy;
    private final Lazy dsAuthUtilsLazy;
    private final Lazy oAuthRepoLazy;
    private final Lazy schedulerLazy;
    private final Lazy secondaryTokenRepoLazy;
    private final Lazy userInfoRepoLazy;

    private final TokenRequestFactory getDsAuthUtils() {
        Lazy lazy = dsAuthUtilsLazy;
        KProperty kProperty = $$delegatedProperties[1];
        return (TokenRequestFactory) lazy.getValue();
    }

    private final Preferences getSecondaryTokenRepository() {
        Lazy lazy = secondaryTokenRepoLazy;
        KProperty kProperty = $$delegatedProperties[2];
        return (Preferences) lazy.getValue();
    }

    private final ResultValueProvider getUserInfoRepository() {
        Lazy lazy = userInfoRepoLazy;
        KProperty kProperty = $$delegatedProperties[3];
        return (ResultValueProvider) lazy.getValue();
    }

    /**
     * Each Lazy captures its scope when it is built but resolves on the first getValue, which
     * Kotlin's lazy runs at most once under a lock; a missing Koin definition therefore surfaces
     * at first use, not here.
     */
    public AuthTokenService() {
        // The scheduler and the user info repository are looked up by name as well as by type, so
        // a definition registered without that name will not match.
        final StringQualifier schedulerQualifier = QualifierKt.named("schedulerIO");
        final Scope schedulerScope = getKoin().getScopeRegistry().getRootScope();
        schedulerLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return schedulerScope.get(Reflection.getOrCreateKotlinClass(Scheduler.class), schedulerQualifier, (Function0) null);
            }
        });
        final Scope dsAuthUtilsScope = getKoin().getScopeRegistry().getRootScope();
        dsAuthUtilsLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return dsAuthUtilsScope.get(Reflection.getOrCreateKotlinClass(TokenRequestFactory.class), (Qualifier) null, (Function0) null);
            }
        });
        final Scope secondaryTokenScope = getKoin().getScopeRegistry().getRootScope();
        secondaryTokenRepoLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return secondaryTokenScope.get(Reflection.getOrCreateKotlinClass(Preferences.class), (Qualifier) null, (Function0) null);
            }
        });
        final StringQualifier userInfoQualifier = QualifierKt.named("userInfoRepositoryName");
        final Scope userInfoScope = getKoin().getScopeRegistry().getRootScope();
        userInfoRepoLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return userInfoScope.get(Reflection.getOrCreateKotlinClass(ResultValueProvider.class), userInfoQualifier, (Function0) null);
            }
        });
        final Scope ctxStoreScope = getKoin().getScopeRegistry().getRootScope();
        ctxStoreHelperLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return ctxStoreScope.get(Reflection.getOrCreateKotlinClass(KoinAwareBase.class), (Qualifier) null, (Function0) null);
            }
        });
        final Scope oAuthScope = getKoin().getScopeRegistry().getRootScope();
        oAuthRepoLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return oAuthScope.get(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), (Qualifier) null, (Function0) null);
            }
        });
    }

    /**
     * The base URL is written once into the Koin properties, which every host on the same Koin
     * shares. Later requests keep the first value even when their URL differs; e.g. a second
     * request to another host still uses the first host's base URL.
     */
    private final void ensureRetrofitBaseUrl(URL url) {
        if (getStoredProperty("retrofitBaseUrl") == null) {
            TokenRequestFactory dsAuthUtils = getDsAuthUtils();
            // A null URL fails only while the property is still unset; once it is set, requests
            // with a null URL pass through.
            if (url == null) {
                Intrinsics.throwNpe();
            }
            setStoredProperty("retrofitBaseUrl", dsAuthUtils.toBaseUrl(url));
        }
    }

    /**
     * Blocks until the repository's observable emits its first result; if it errors or completes
     * without one, blockingFirst throws instead.
     */
    public final TokenResult requestToken(TokenRequestParams tokenRequest) {
        Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
        ensureRetrofitBaseUrl(tokenRequest.getUrl());
        // The boolean argument takes its declared default, true: a token not in the cache is fetched from the network.
        return (TokenResult) getSecondaryTokenRepository().requestToken(tokenRequest, true).blockingFirst();
    }

    /**
     * Blocks for the first value of the user info stream and casts it to String, so a non-String
     * value fails with ClassCastException.
     */
    public final String getUserName() {
        return (String) getUserInfoRepository().getValue().blockingFirst();
    }

    public Object getStoredProperty(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        return KoinPropertyHost.KoinPropertyHelper.getProperty(this, key);
    }

    /**
     * Both key and value must be non-null. The property is set on the Koin from resolveKoin, so
     * every object sharing that container sees it.
     */
    public void setStoredProperty(String key, Object value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");
        KoinPropertyHost.KoinPropertyHelper.setProperty(this, key, value);
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
