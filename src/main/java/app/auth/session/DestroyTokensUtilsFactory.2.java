package app.auth.session;

import contracts.DestroyTokensUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Deferred Koin lookup of DestroyTokensUtils. The wrapping Lazy calls it at most once, on the
 * first read of the field.
 */
public final class DestroyTokensUtilsFactory extends Lambda<DestroyTokensUtils> implements Function0<DestroyTokensUtils> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public DestroyTokensUtilsFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final DestroyTokensUtils invoke() {
        // With the null qualifier passed by its caller, this resolves the unnamed definition; a
        // missing definition throws.
        return (DestroyTokensUtils) this.$this_inject.get(Reflection.getOrCreateKotlinClass(DestroyTokensUtils.class), this.$qualifier, this.$parameters);
    }
}
