// Stands in for androidx.compose.runtime.ProvidableCompositionLocal (Compose runtime).
package androidx.compose.runtime;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public class ProvidableCompositionLocal<T> extends CompositionLocal<T> {
    /**
     * Takes its value from the composition's Context, unlike Compose, whose constructor takes a
     * no-argument default factory.
     */
    public ProvidableCompositionLocal(Function1<Context, T> provider) { super(provider); }
}
