/*
 * Resolves a RefreshTokenRepository from the held Koin scope when invoked, forwarding the held
 * qualifier and parameter supplier. UserInfoRepository passes null for both and defers the call
 * through a Lazy, so the lookup happens, and is cached, only when that Lazy's value is first
 * requested.
 */
package app.userinfo;

import app.auth.inject.RefreshTokenRepository;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoRepository$OAuthTokenRepositoryFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoRepository$OAuthTokenRepositoryFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
