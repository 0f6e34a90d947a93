/*
 * Static entry point for token requests and the current user name, backed by an AuthTokenService
 * resolved lazily from Koin. Loading this class captures the Koin root scope and calls
 * CustomTabBinder.bind. The first static call should therefore come after
 * AmlInitializer.initialize if the AML container is meant to be used. Both methods block until the
 * service returns.
 */
package app.di3;

import app.customtab.CustomTabBinder;
import kotlin.jvm.functions.Function0;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import result.TokenResult;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class TokenProviderFacade implements KoinPropertyHost {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenProviderFacade.class), "tokenProviderController", "getTokenProviderController()Lcom/pelvaro/authmanagerlite/TokenProviderController;"))};
    public static final TokenProviderFacade instance = new TokenProviderFacade();
    private static final Lazy serviceLazy;

    private TokenProviderFacade() {
    }

    static {
        // The scope is fixed here, so a later KoinHolder init does not redirect this Lazy.
        final Scope rootScope = instance.getKoin().getScopeRegistry().getRootScope();
        final Qualifier qualifier = null;
        final Function0 function0 = null;
        serviceLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(AuthTokenService.class), qualifier, function0);
            }
        });
        // Runs once, when the class is first loaded, after instance and serviceLazy are set.
        CustomTabBinder.INSTANCE.bind();
    }

    /**
     * Returns the user name from AuthTokenService, not a token string.
     */
    public static final String getCurrentToken() {
        return instance.getService().getUserName();
    }

    public static final TokenResult requestToken(TokenRequestParams tokenRequest) {
        Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
        return instance.getService().requestToken(tokenRequest);
    }

    private final AuthTokenService getService() {
        Lazy lazy = serviceLazy;
        KProperty kProperty = $$delegatedProperties[0];
        return (AuthTokenService) lazy.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
