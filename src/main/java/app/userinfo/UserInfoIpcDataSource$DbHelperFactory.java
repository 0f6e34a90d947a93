package app.userinfo;

import app.token.TokenStore;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves the TokenStore under the qualifier the caller passes, here userInfoDBHelperName. The
 * Scope is held in $its_qualifier.
 */
public final class UserInfoIpcDataSource$DbHelperFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoIpcDataSource$DbHelperFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(TokenStore.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
