/*
 * Performs the same lookup as DbOperationHelperFactory: invoke asks the stored Koin scope for a
 * DbHelperContract using the stored qualifier and parameter supplier. PrimaryLogoutDataSource
 * creates it with the name primaryDBHelper and defers the call through LazyKt.lazy.
 */
package app.auth.session;

import database.DbHelperContract;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class DbOperationHelperProvider extends Lambda<DbHelperContract> implements Function0<DbHelperContract> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public DbOperationHelperProvider(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final DbHelperContract invoke() {
        return (DbHelperContract) this.$this_inject.get(Reflection.getOrCreateKotlinClass(DbHelperContract.class), this.$qualifier, this.$parameters);
    }
}
