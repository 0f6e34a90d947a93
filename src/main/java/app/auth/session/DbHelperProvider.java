/*
 * Resolves a DbHelperContract from the Koin scope given at construction, for use as a lazy
 * initializer. DSAuthNetworkDataSource passes the named qualifier secondaryDbHelper, which picks
 * one definition among several of the same type.
 */
package app.auth.session;

import database.DbHelperContract;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class DbHelperProvider extends Lambda implements Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public DbHelperProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // A fresh lookup is made on each invoke, and Koin decides whether it returns a shared or a
        // new instance.
        return scope.get(Reflection.getOrCreateKotlinClass(DbHelperContract.class), qualifier, parameters);
    }
}
