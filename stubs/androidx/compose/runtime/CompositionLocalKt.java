// Stands in for androidx.compose.runtime.CompositionLocalKt (Compose runtime): staticCompositionLocalOf.
package androidx.compose.runtime;

import kotlin.jvm.functions.Function0;

public final class CompositionLocalKt {
    private CompositionLocalKt() {
    }

    /** A local whose value, until a composition provides one, comes from the default factory. */
    public static <T> ProvidableCompositionLocal<T> staticCompositionLocalOf(Function0<? extends T> defaultFactory) {
        return new ProvidableCompositionLocal<>(context -> defaultFactory.invoke());
    }
}
