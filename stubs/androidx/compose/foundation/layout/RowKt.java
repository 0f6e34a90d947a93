// Stands in for androidx.compose.foundation.layout.RowKt (Compose foundation): a row as a horizontal LinearLayout.
package androidx.compose.foundation.layout;

import android.widget.LinearLayout;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class RowKt {
    private RowKt() { }

    /**
     * Sets only LinearLayout gravity, while Compose's policy measures and spaces each child
     * itself.
     */
    public static MeasurePolicy rowMeasurePolicy(Arrangement.Horizontal arrangement, Alignment.Vertical alignment, Composer composer, int changed) {
        return layout -> {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(arrangement.getGravity() & ~android.view.Gravity.VERTICAL_GRAVITY_MASK | alignment.getGravity());
        };
    }
}
