// Stands in for androidx.compose.ui.Modifier (Compose UI): a chain of elements, each applied to the Android view of its node.
package androidx.compose.ui;

import android.view.View;

public interface Modifier {
    Companion Companion = new Companion();

    /** Applies this chain to view, outer elements first. */
    void applyTo(View view);

    default Modifier then(Modifier other) {
        Modifier outer = this;
        return other == Companion ? this : view -> {
            outer.applyTo(view);
            other.applyTo(view);
        };
    }

    final class Companion implements Modifier {
        @Override public void applyTo(View view) { }

        @Override public Modifier then(Modifier other) { return other; }
    }
}
