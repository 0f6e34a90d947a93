/*
 * Resolves a CertHashUtils from the held Koin scope on invoke, forwarding the held qualifier and
 * parameter supplier. Behind UserInfoIpcDataSource's Lazy it is first invoked when a subscription
 * starts, because the trusted package list is the first thing that subscription asks for.
 */
package app.userinfo;

import authmanager.provider.CertHashUtils;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoIpcDataSource$TrustedAppsFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoIpcDataSource$TrustedAppsFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(CertHashUtils.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
