// Stands in for androidx.compose.runtime.ScopeUpdateScope (Compose runtime): takes the block that restarts a composable.
package androidx.compose.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface ScopeUpdateScope {
    void updateScope(Function2<? super Composer, ? super Integer, Unit> block);
}
