// Stands in for androidx.compose.runtime.internal.ComposableLambdaKt (Compose runtime).
package androidx.compose.runtime.internal;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function3;

public final class ComposableLambdaKt {
    private ComposableLambdaKt() { }

    @SuppressWarnings("unchecked")
    public static ComposableLambda composableLambda(Composer composer, int key, boolean tracked, Object block) {
        // Ignores composer, key and tracked, unlike Compose, which remembers the lambda.
        Function3<Object, Object, Object, Object> body = (Function3<Object, Object, Object, Object>) block;
        return body::invoke;
    }
}
