package app.userinfo;

import app.token.TokenValueProvider;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Resolves TokenValueProvider under the caller's qualifier. userInfoIpcDataSourceName alone
 * separates it from the database factory, which resolves the same type.
 */
public final class UserInfoRepository$IpcDataSourceFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoRepository$IpcDataSourceFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(TokenValueProvider.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
