/*
 * Looks up a KeyValueListener in the held Koin scope on invoke. It asks for the same type with the
 * same null qualifier as UserInfoIpcDataSource's logger factory, so both resolve one root-scope
 * definition; whether that yields the same instance depends on how that definition is registered.
 */
package app.userinfo;

import app.jobs.KeyValueListener;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoRepository$RepositoryLoggerFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoRepository$RepositoryLoggerFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
