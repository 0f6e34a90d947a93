// Stands in for androidx.compose.ui.platform.TestTagKt (Compose UI): the test tag becomes the view's tag.
package androidx.compose.ui.platform;

import androidx.compose.ui.Modifier;

public final class TestTagKt {
    private TestTagKt() { }

    public static Modifier testTag(Modifier modifier, String tag) {
        return modifier.then(view -> view.setTag(tag));
    }
}
