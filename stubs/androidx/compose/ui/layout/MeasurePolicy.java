// Stands in for androidx.compose.ui.layout.MeasurePolicy (Compose UI): how a layout node places its children, here as a LinearLayout.
package androidx.compose.ui.layout;

import android.widget.LinearLayout;

public interface MeasurePolicy {
    void applyTo(LinearLayout layout);
}
