package app.auth.session;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Deferred Koin lookup of the Android Context, resolved only when the owning Lazy is first read.
 */
public final class ContextFactory extends Lambda<Context> implements Function0<Context> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public ContextFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final Context invoke() {
        // The Context must be registered in the root scope, or this call throws.
        return (Context) this.$this_inject.get(Reflection.getOrCreateKotlinClass(Context.class), this.$qualifier, this.$parameters);
    }
}
