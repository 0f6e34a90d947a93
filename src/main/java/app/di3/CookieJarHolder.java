/*
 * Supplies WHModule's client dependency. AmlInitializer passes this singleton to
 * WHModule.initialize, and getClientDependency answers every call with a fresh CookieJarImpl,
 * which declares no members of its own. The singleton is assigned before the static block runs, so
 * the block can use it to capture a Koin root scope for a lazily resolved CookieJarProviderHolder.
 */
package app.di3;

import app.provider.CookieJarProviderHolder;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import app.di.contracts.IWHGetClientDependency;
import app.di.contracts.WHClientDependencyContract;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class CookieJarHolder implements KoinPropertyHost, IWHGetClientDependency {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CookieJarHolder.class), "cookieJarProviderWrapper", "getCookieJarProviderWrapper()Lcom/pelvaro/authmanagerlite/network/contracts/ICookieJarProviderWrapper;"))};
    private static final Lazy cookieJarLazy;
    public static final CookieJarHolder instance = new CookieJarHolder();

    private CookieJarHolder() {
    }

    static {
        final Scope rootScope = instance.getKoin().getScopeRegistry().getRootScope();
        final Qualifier qualifier = null;
        cookieJarLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(CookieJarProviderHolder.class), qualifier, (Function0) null);
            }
        });
    }

    // IWHGetClientDependency interface implementation
    @Override
    public WHClientDependencyContract getClientDependency() {
        // A new instance each time, so two results compared by identity are never the same object.
        return new CookieJarImpl();
    }

    public static final class CookieJarImpl implements WHClientDependencyContract {
        CookieJarImpl() {
        }
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
