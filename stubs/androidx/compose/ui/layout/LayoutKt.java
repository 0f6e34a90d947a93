// Stands in for androidx.compose.ui.layout.LayoutKt (Compose UI): sets a layout's modifier on its node.
package androidx.compose.ui.layout;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class LayoutKt {
    private LayoutKt() { }

    public static Function3<SkippableUpdater, Composer, Integer, Unit> materializerOf(Modifier modifier) {
        return (updater, composer, changed) -> {
            // Sets the modifier as given, where Compose first materializes composed modifiers with
            // the composer.
            Updater.set_impl(updater.unbox_impl(), modifier, ComposeUiNode.Companion.getSetModifier());
            return Unit.INSTANCE;
        };
    }
}
