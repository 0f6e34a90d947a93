// Stands in for androidx.compose.foundation.layout.Arrangement (Compose foundation): arrangements as Android gravity.
package androidx.compose.foundation.layout;

import android.view.Gravity;

public final class Arrangement {
    public static final Arrangement INSTANCE = new Arrangement();

    private Arrangement() { }

    public interface Horizontal {
        int getGravity();
    }

    public interface Vertical {
        int getGravity();
    }

    public interface HorizontalOrVertical extends Horizontal, Vertical {
    }

    public Vertical getTop() { return () -> Gravity.TOP; }

    public HorizontalOrVertical getCenter() { return () -> Gravity.CENTER; }

    /** Android views have no even spacing; the children are centred. */
    public HorizontalOrVertical getSpaceEvenly() { return () -> Gravity.CENTER; }
}
