package app.userinfo;

import android.content.Context;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves Context from the given scope. The IPC source passes a null qualifier and null
 * parameters, so the unqualified binding is used.
 */
public final class UserInfoIpcDataSource$ContextFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoIpcDataSource$ContextFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(Context.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
