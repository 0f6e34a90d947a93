package app.di;

import app.di.contracts.IWHGetClientDependency;
import app.di.contracts.WHClientDependencyContract;

import cd.a_2;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

import kd.k_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

/**
 * Resolves through WHKoinComponentUtil.getKoin, so the isolated Koin is used whenever WHKoinHolder
 * has started, else the global one.
 */
public final class WHClientDependencyProvider implements WHKoinComponent, WHClientDependencyContract {
    /**
     * Single entry, read at index 0 by getWhGetClientDependency.
     */
    static final k_2[] delegatedProperties = {c0_2.g(new w_2(c0_2.b(WHClientDependencyProvider.class), "whGetClientDependency", "getWhGetClientDependency()Lcom/pelvaro/workspace/helper/model/IWHGetClientDependency;"))};
    private final g_2 whGetClientDependency;
    private final WHClientDependencyContract clientDependency;

    public WHClientDependencyProvider() {
        // The lookup uses this named qualifier, so IWHGetClientDependency must be registered under
        // the same name.
        StringQualifier stringQualifier = QualifierKt.named("whGetClientDependencyName");
        Scope rootScope = getKoin().getRootScope();
        this.whGetClientDependency = h_2.a(new ClientDependencyLookup(rootScope, stringQualifier, null));
        // Resolved in the constructor, so a lookup failure surfaces when the provider is created
        // rather than on later calls.
        this.clientDependency = getWhGetClientDependency().getClientDependency();
    }

    private final IWHGetClientDependency getWhGetClientDependency() {
        g_2 lazy = this.whGetClientDependency;
        k_2 property = delegatedProperties[0];
        return (IWHGetClientDependency) lazy.getValue();
    }

    @Override
    public Koin getKoin() {
        return WHKoinComponentUtil.getKoin(this);
    }

    /**
     * When invoked, fetches IWHGetClientDependency from the captured scope with the stored
     * qualifier and parameters.
     */
    public static final class ClientDependencyLookup extends o_2 implements a_2 {
        final Scope scope;
        final Qualifier qualifier;
        final a_2 parameters;

        public ClientDependencyLookup(Scope scope, Qualifier qualifier, a_2 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            return scope.get(c0_2.b(IWHGetClientDependency.class), qualifier, parameters);
        }
    }
}
