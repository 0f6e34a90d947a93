// Stands in for androidx.compose.ui.graphics.painter.Painter (Compose UI graphics): what an Image draws, here an Android Drawable.
package androidx.compose.ui.graphics.painter;

import android.graphics.drawable.Drawable;

public final class Painter {
    private final Drawable drawable;

    public Painter(Drawable drawable) { this.drawable = drawable; }

    public Drawable getDrawable() { return drawable; }
}
