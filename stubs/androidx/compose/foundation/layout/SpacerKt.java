// Stands in for androidx.compose.foundation.layout.SpacerKt (Compose foundation): an empty view of the modifier's size.
package androidx.compose.foundation.layout;

import android.content.Context;
import android.view.View;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class SpacerKt {
    private SpacerKt() { }

    /**
     * Adds a plain View, not a Compose layout node; changed is ignored.
     */
    public static void Spacer(Modifier modifier, Composer composer, int changed) {
        Context context = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        composer.createNode(() -> new View(context));
        modifier.applyTo((View) composer.getApplier().getCurrent());
        composer.endNode();
    }
}
