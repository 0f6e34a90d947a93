/*
 * Resolves a TokenValueProvider from the held Koin scope on invoke. UserInfoRepository gives it
 * the qualifier "userInfoIpcDataSourceName" and reads its Lazy only after the database stream
 * errors, so in that class this lookup runs only on the fallback path.
 */
package app.userinfo;

import app.token.TokenValueProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoRepository$IpcDataSourceFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoRepository$IpcDataSourceFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(TokenValueProvider.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
