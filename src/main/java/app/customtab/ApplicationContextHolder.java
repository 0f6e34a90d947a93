package app.customtab;

import android.content.Context;

import app.auth.AuthLoginAccess;
import app.di3.KoinPropertyHost;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Holds a Context taken from the Koin root scope. Only the lookup is built here;
 * ContextLookup.invoke fetches the Context itself.
 */
public final class ApplicationContextHolder implements KoinPropertyHost, AuthLoginAccess {

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * getKoin is called while fields initialize, so the root scope is captured when the object is
     * constructed.
     */
    private final pc.g_2 applicationContext =
            pc.h_2.a(new ContextLookup(getKoin().getRootScope(), null, null));

    static final kd.k_2[] $$delegatedProperties = new kd.k_2[]{c0_2.g(new w_2(
            c0_2.b(ApplicationContextHolder.class), "applicationContext",
            "getApplicationContext()Landroid/content/Context;"))};

    // Class Lookups
    public static final class ContextLookup extends o_2 implements cd.a_2 {
        final Scope scope;
        final Qualifier qualifier;
        final cd.a_2 parameters;

        public ContextLookup(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        /**
         * Resolves Context with no qualifier and no parameters, as passed in by the field
         * initializer.
         */
        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            cd.a_2 parameters = this.parameters;
            return scope.get(c0_2.b(Context.class), qualifier, parameters);
        }
    }
}
