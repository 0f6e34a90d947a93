// Stands in for androidx.compose.material.ButtonKt (Compose material): a button as a clickable Android layout around its content.
package androidx.compose.material;

import android.content.Context;
import android.view.View;

import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.node.LayoutNode;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public final class ButtonKt {
    private ButtonKt() { }

    /**
     * Ignores enabled, so a disabled button still runs onClick; colours, shape, border, elevation
     * and content padding are dropped too.
     */
    public static void Button(Function0 onClick, Modifier modifier, boolean enabled, Object interactionSource, Object elevation,
            Object shape, Object border, Object colors, Object contentPadding, Function3 content, Composer composer, int changed,
            int defaults) {
        Context context = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        composer.createNode(() -> {
            LayoutNode button = new LayoutNode(context);
            button.setClickable(true);
            button.setOnClickListener(view -> onClick.invoke());
            return button;
        });
        modifier.applyTo((View) composer.getApplier().getCurrent());
        content.invoke(RowScopeInstance.INSTANCE, composer, 0);
        composer.endNode();
    }
}
