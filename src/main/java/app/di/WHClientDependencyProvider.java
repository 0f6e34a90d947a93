/*
 * Resolves the host's client dependency through Koin when constructed and keeps it for the
 * contract it implements. The Koin used is the isolated one from WHKoinHolder if it was started,
 * and otherwise the global one; getKoin reaches both. The constructor wraps a root-scope lookup of
 * IWHGetClientDependency, named "whGetClientDependencyName", in a Kotlin Lazy and forces it at
 * once. Koin must therefore be started with that definition before any instance is created.
 */
package app.di;

import app.di.contracts.IWHGetClientDependency;
import app.di.contracts.WHClientDependencyContract;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WHClientDependencyProvider implements WHKoinComponent, WHClientDependencyContract {
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(WHClientDependencyProvider.class), "whGetClientDependency", "getWhGetClientDependency()Lcom/pelvaro/workspace/helper/model/IWHGetClientDependency;"))};
    private final Lazy whGetClientDependency;
    private final WHClientDependencyContract clientDependency;

    public WHClientDependencyProvider() {
        StringQualifier stringQualifier = QualifierKt.named("whGetClientDependencyName");
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        // Passing null parameters means the lookup takes no injection parameters. The Lazy runs
        // the lookup at most once and caches the instance it returns.
        this.whGetClientDependency = LazyKt.lazy(new ClientDependencyLookup(rootScope, stringQualifier, null));
        // Calling the getter here forces the lazy lookup, so a missing definition fails inside
        // this constructor rather than later.
        this.clientDependency = getWhGetClientDependency().getClientDependency();
    }

    private final IWHGetClientDependency getWhGetClientDependency() {
        Lazy lazy = this.whGetClientDependency;
        KProperty property = delegatedProperties[0];
        return (IWHGetClientDependency) lazy.getValue();
    }

    @Override
    public Koin getKoin() {
        return WHKoinComponentUtil.getKoin(this);
    }

    public static final class ClientDependencyLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ClientDependencyLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            return scope.get(Reflection.getOrCreateKotlinClass(IWHGetClientDependency.class), qualifier, parameters);
        }
    }
}
