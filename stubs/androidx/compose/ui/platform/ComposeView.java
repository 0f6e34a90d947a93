// Stands in for androidx.compose.ui.platform.ComposeView (Compose UI): a view that shows composed content as Android views
// and composes it again when state it read changes.
package androidx.compose.ui.platform;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.compose.runtime.ComposerImpl;

public class ComposeView extends FrameLayout {
    private Runnable content;

    public ComposeView(Context context) {
        super(context);
    }

    public void setContent(Runnable content) {
        this.content = content;
        compose();
    }

    private void compose() {
        removeAllViews();
        new ComposerImpl(getContext(), this, this::compose).compose(content);
    }
}
