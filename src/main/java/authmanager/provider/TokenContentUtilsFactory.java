/*
 * Resolves the TokenProviderUtils definition from the captured Koin scope only when invoke runs.
 * Construction just records the scope, qualifier and parameter supplier, so a Lazy built over this
 * object decides when the lookup happens.
 */
package authmanager.provider;

import app.common.TokenProviderUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class TokenContentUtilsFactory extends Lambda implements Function0 {
    final /* synthetic */ Qualifier $qualifier;
    final /* synthetic */ Scope $this_inject;
    final /* synthetic */ Function0 $parameters;

    public TokenContentUtilsFactory(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_inject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    /**
     * Looks up by Kotlin class reference, so the definition must be registered under
     * TokenProviderUtils itself.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Scope scope = this.$this_inject;
        return scope.get(Reflection.getOrCreateKotlinClass(TokenProviderUtils.class), this.$qualifier, this.$parameters);
    }
}
