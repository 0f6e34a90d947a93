/*
 * Fetches a TokenProviderClient from the held Koin scope when invoked. UserInfoIpcDataSource
 * passes a null qualifier and parameter supplier and keeps it behind a Lazy, so the client is
 * first resolved inside a subscription, at the first package query, and never if the package list
 * is empty.
 */
package app.userinfo;

import authmanager.provider.TokenProviderClient;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoIpcDataSource$SsoUtilsFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoIpcDataSource$SsoUtilsFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(TokenProviderClient.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
