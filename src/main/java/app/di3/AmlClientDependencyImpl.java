/*
 * Forwards every AmlClientDependency call to another AmlClientDependency looked up in Koin under
 * the name "amlClientDependency". The lookup is deferred. The constructor only captures the root
 * scope of whichever Koin resolveKoin returns at that moment. The first interface call triggers
 * the resolution, and the Lazy then caches the result for all later calls. Results pass through
 * unchanged, apart from the null checks on store URLs and the null-to-false mapping in isEnabled.
 */
package app.di3;

import app.provider.TypedSupplier;
import okhttp3.OkHttpClient;
import kotlin.jvm.functions.Function0;
import com.pelvaro.authmanagerlite.data.model.TokenRequestBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class AmlClientDependencyImpl implements KoinPropertyHost, AmlClientDependency {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AmlClientDependencyImpl.class), "amClientDependency", "getAmClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;"))};
    private final Lazy amClientDependencyLazy;

    public AmlClientDependencyImpl() {
        final StringQualifier qualifier = QualifierKt.named("amlClientDependency");
        // The scope is fixed here: if KoinHolder has not been initialized yet, this is the global
        // Koin's root scope, and the later lookup happens there.
        final Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        final Function0 function0 = null;
        amClientDependencyLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), qualifier, function0);
            }
        });
    }

    private final AmlClientDependency getAmClientDependency() {
        Lazy lazy = amClientDependencyLazy;
        KProperty kProperty = $$delegatedProperties[0];
        return (AmlClientDependency) lazy.getValue();
    }

    // AmlClientDependency interface implementation
    @Override
    public String getToken() {
        return getAmClientDependency().getToken();
    }

    // AmlClientDependency interface setter
    @Override
    public void setToken(String str) {
        getAmClientDependency().setToken(str);
    }

    // AmlClientDependency interface implementation
    @Override
    public TypedSupplier getSession() {
        return getAmClientDependency().getSession();
    }

    // AmlClientDependency interface implementation
    @Override
    public TokenRequestBase getStoreInfo(String storeUrl) {
        // A null URL throws before getAmClientDependency is called, so it never triggers the Koin
        // lookup.
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        return getAmClientDependency().getStoreInfo(storeUrl);
    }

    // AmlClientDependency interface implementation
    @Override
    public void removeStore(String storeUrl) {
        Intrinsics.checkParameterIsNotNull(storeUrl, "s");
        getAmClientDependency().removeStore(storeUrl);
    }

    // AmlClientDependency interface implementation
    @Override
    public Boolean isEnabled() {
        Boolean bool = getAmClientDependency().isEnabled();
        // A null from the delegate becomes false, so callers never get null; e.g. null gives false
        // and TRUE gives true.
        return bool != null && bool == true;
    }

    // AmlClientDependency interface implementation
    @Override
    public OkHttpClient.Builder getAuthState() {
        return getAmClientDependency().getAuthState();
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHelper.resolveKoin(this);
    }
}
