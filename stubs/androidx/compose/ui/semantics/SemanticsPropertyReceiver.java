// Stands in for androidx.compose.ui.semantics.SemanticsPropertyReceiver (Compose UI): the accessibility properties of a node's view.
package androidx.compose.ui.semantics;

import android.view.View;

public final class SemanticsPropertyReceiver {
    final View view;

    SemanticsPropertyReceiver(View view) { this.view = view; }
}
