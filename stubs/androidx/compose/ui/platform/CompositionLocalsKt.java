// Stands in for androidx.compose.ui.platform.CompositionLocalsKt (Compose UI): density, direction and touch settings from the Context.
package androidx.compose.ui.platform;

import android.view.View;

import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

public final class CompositionLocalsKt {
    /**
     * All three take their value from the Context, unlike Compose, where these locals have no
     * usable default and must be provided.
     */
    private static final ProvidableCompositionLocal<Density> LOCAL_DENSITY =
            new ProvidableCompositionLocal<>(context -> () -> context.getResources().getDisplayMetrics().density);
    private static final ProvidableCompositionLocal<LayoutDirection> LOCAL_LAYOUT_DIRECTION =
            new ProvidableCompositionLocal<>(context -> context.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL ? LayoutDirection.Rtl : LayoutDirection.Ltr);
    private static final ProvidableCompositionLocal<ViewConfiguration> LOCAL_VIEW_CONFIGURATION =
            new ProvidableCompositionLocal<>(context -> () -> (long) android.view.ViewConfiguration.getLongPressTimeout());

    private CompositionLocalsKt() { }

    public static ProvidableCompositionLocal<Density> getLocalDensity() { return LOCAL_DENSITY; }

    public static ProvidableCompositionLocal<LayoutDirection> getLocalLayoutDirection() { return LOCAL_LAYOUT_DIRECTION; }

    public static ProvidableCompositionLocal<ViewConfiguration> getLocalViewConfiguration() { return LOCAL_VIEW_CONFIGURATION; }
}
