/*
 * Gives a class that implements AuthLoginAccess a lazily resolved Android Context from the app's
 * Koin setup. The Koin instance comes from the shared helper on the host interface. The root scope
 * is read when the object is built, and the Context itself is fetched from that scope only the
 * first time the lazy value is read.
 */
package app.customtab;

import android.content.Context;

import datasource.AuthLoginAccess;
import app.di3.KoinPropertyHost;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class ApplicationContextHolder implements KoinPropertyHost, AuthLoginAccess {

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Built during field initialisation, so Koin must already be started when the holder is
     * constructed; only the Context lookup itself is deferred.
     */
    private final Lazy applicationContext =
            LazyKt.lazy(new ContextLookup(getKoin().getScopeRegistry().getRootScope(), null, null));

    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(ApplicationContextHolder.class), "applicationContext",
            "getApplicationContext()Landroid/content/Context;"))};

    // Class Lookups
    public static final class ContextLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ContextLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            // Qualifier and parameters are both null here, so this resolves the unnamed Context
            // definition with no parameters.
            return scope.get(Reflection.getOrCreateKotlinClass(Context.class), qualifier, parameters);
        }
    }
}
