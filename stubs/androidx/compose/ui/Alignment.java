// Stands in for androidx.compose.ui.Alignment (Compose UI): alignments as Android gravity.
package androidx.compose.ui;

import android.view.Gravity;

public interface Alignment {
    Companion Companion = new Companion();

    /**
     * Yields only an Android gravity, unlike Compose, where a horizontal alignment computes a
     * position with align.
     */
    interface Horizontal {
        int getGravity();
    }

    interface Vertical {
        int getGravity();
    }

    final class Companion {
        public Horizontal getCenterHorizontally() { return () -> Gravity.CENTER_HORIZONTAL; }

        public Vertical getCenterVertically() { return () -> Gravity.CENTER_VERTICAL; }
    }
}
