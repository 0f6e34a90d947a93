// Stands in for androidx.compose.ui.text.style.TextAlign (Compose UI text, a value class; '-' of its JVM names written '_'): as Android gravity.
package androidx.compose.ui.text.style;

import android.view.Gravity;

public final class TextAlign {
    public static final Companion Companion = new Companion();

    private final int gravity;

    private TextAlign(int gravity) { this.gravity = gravity; }

    public static TextAlign box_impl(int gravity) { return new TextAlign(gravity); }

    public int unbox_impl() { return gravity; }

    public static final class Companion {
        public int getCenter_e0LSkKk() { return Gravity.CENTER_HORIZONTAL; }

        public int getStart_e0LSkKk() { return Gravity.START; }
    }
}
