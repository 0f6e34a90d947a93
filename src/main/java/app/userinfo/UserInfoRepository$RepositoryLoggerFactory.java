package app.userinfo;

import app.jobs.KeyValueListener;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves KeyValueListener just like the IPC source's logger factory. Both pass a null qualifier,
 * so both get the unqualified binding.
 */
public final class UserInfoRepository$RepositoryLoggerFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoRepository$RepositoryLoggerFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(KeyValueListener.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
