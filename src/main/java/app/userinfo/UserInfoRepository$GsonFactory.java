package app.userinfo;

import com.google.gson.Gson;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves Gson from the given scope. The repository passes a null qualifier and null parameters,
 * so the unqualified binding is used.
 */
public final class UserInfoRepository$GsonFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoRepository$GsonFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(Gson.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
