/*
 * Resolves the Gson instance registered in the held Koin scope on invoke, using the held qualifier
 * and parameter supplier. UserInfoRepository passes null for both, so the scope's unqualified Gson
 * definition is returned, once, through a Lazy.
 */
package app.userinfo;

import com.google.gson.Gson;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class UserInfoRepository$GsonFactory extends Lambda implements Function0 {
    final Scope $its_qualifier;
    final Qualifier $p_$its_qualifier;
    final Function0 receiver$0;

    public UserInfoRepository$GsonFactory(Scope receiver, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$its_qualifier = receiver;
        this.$p_$its_qualifier = qualifier;
        this.receiver$0 = function0;
    }

    @Override
    public final Object invoke() {
        return this.$its_qualifier.get(Reflection.getOrCreateKotlinClass(Gson.class), this.$p_$its_qualifier, this.receiver$0);
    }
}
