// Stands in for androidx.compose.ui.node.ComposeUiNode (Compose UI): a layout node, here a LinearLayout, and its setters.
package androidx.compose.ui.node;

import android.view.View;
import android.widget.LinearLayout;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.platform.ViewConfiguration;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public interface ComposeUiNode {
    Companion Companion = new Companion();

    final class Companion {
        public Function0<ComposeUiNode> getConstructor() {
            return () -> new LayoutNode(ComposerImpl.current().getContext());
        }

        public Function2<View, Modifier, Unit> getSetModifier() {
            return (node, modifier) -> {
                modifier.applyTo(node);
                return Unit.INSTANCE;
            };
        }

        public Function2<View, MeasurePolicy, Unit> getSetMeasurePolicy() {
            return (node, policy) -> {
                policy.applyTo((LinearLayout) node);
                return Unit.INSTANCE;
            };
        }

        /**
         * Ignores the density, where Compose sets it on the node.
         */
        public Function2<View, Density, Unit> getSetDensity() { return (node, density) -> Unit.INSTANCE; }

        public Function2<View, LayoutDirection, Unit> getSetLayoutDirection() {
            return (node, direction) -> {
                node.setLayoutDirection(direction == LayoutDirection.Rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                return Unit.INSTANCE;
            };
        }

        /**
         * Ignores the configuration, where Compose stores it on the node.
         */
        public Function2<View, ViewConfiguration, Unit> getSetViewConfiguration() { return (node, configuration) -> Unit.INSTANCE; }
    }
}
