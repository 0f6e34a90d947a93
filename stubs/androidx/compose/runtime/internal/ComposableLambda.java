// Stands in for androidx.compose.runtime.internal.ComposableLambda (Compose runtime): a composable lambda (here of three arguments).
package androidx.compose.runtime.internal;

import kotlin.jvm.functions.Function3;

public interface ComposableLambda extends Function3<Object, Object, Object, Object> {
}
