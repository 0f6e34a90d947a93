// Stands in for androidx.compose.foundation.layout.ColumnKt (Compose foundation): a column as a vertical LinearLayout.
package androidx.compose.foundation.layout;

import android.widget.LinearLayout;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class ColumnKt {
    private ColumnKt() { }

    /**
     * Sets only LinearLayout gravity, while Compose's policy measures and spaces each child
     * itself.
     */
    public static MeasurePolicy columnMeasurePolicy(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, Composer composer, int changed) {
        return layout -> {
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(arrangement.getGravity() & ~android.view.Gravity.HORIZONTAL_GRAVITY_MASK | alignment.getGravity());
        };
    }
}
