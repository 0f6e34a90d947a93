/*
 * Resolves an OAuthTokenRepository from the held Koin scope when invoked, passing the held
 * qualifier and parameter supplier. UserInfoRepository passes null for both and wraps it in a
 * Lazy, so no lookup happens and no resolution failure can surface until that Lazy's value is
 * first requested.
 */
package app.userinfo;

import app.oauth.OAuthTokenRepository;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoRepository$DsAuthTokenRepositoryFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoRepository$DsAuthTokenRepositoryFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(OAuthTokenRepository.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
