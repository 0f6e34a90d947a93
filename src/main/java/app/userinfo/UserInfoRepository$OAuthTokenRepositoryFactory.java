package app.userinfo;

import app.auth.inject.RefreshTokenRepository;

import cd.a_2;

import dd.c0_2;
import dd.o_2;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Despite the class name, this resolves RefreshTokenRepository. The repository keeps it in
 * oAuthTokenRepository and passes a null qualifier and null parameters.
 */
public final class UserInfoRepository$OAuthTokenRepositoryFactory extends o_2 implements a_2 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final a_2 receiver$0;

    public UserInfoRepository$OAuthTokenRepositoryFactory(Scope receiver, Qualifier qualifier, a_2 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(c0_2.b(RefreshTokenRepository.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
