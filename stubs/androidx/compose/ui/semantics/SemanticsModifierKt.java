// Stands in for androidx.compose.ui.semantics.SemanticsModifierKt (Compose UI): semantics set on the node's view.
package androidx.compose.ui.semantics;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;

public final class SemanticsModifierKt {
    private SemanticsModifierKt() { }

    public static Modifier semantics$default(Modifier modifier, boolean mergeDescendants, Function1 properties, int defaults, Object unused) {
        return modifier.then(view -> properties.invoke(new SemanticsPropertyReceiver(view)));
    }
}
