// Stands in for androidx.compose.runtime.CompositionLocal (Compose runtime): a value the composition provides, here taken from the Context.
package androidx.compose.runtime;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public abstract class CompositionLocal<T> {
    private final Function1<Context, T> provider;

    CompositionLocal(Function1<Context, T> provider) { this.provider = provider; }

    T valueFor(Context context) { return provider.invoke(context); }
}
