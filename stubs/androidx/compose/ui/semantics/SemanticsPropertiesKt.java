// Stands in for androidx.compose.ui.semantics.SemanticsPropertiesKt (Compose UI).
package androidx.compose.ui.semantics;

import android.view.View;

public final class SemanticsPropertiesKt {
    private SemanticsPropertiesKt() { }

    /** A container groups its children for accessibility. */
    public static void setContainer(SemanticsPropertyReceiver receiver, boolean container) {
        receiver.view.setImportantForAccessibility(container ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
}
