// Stands in for androidx.compose.ui.layout.ContentScale (Compose UI): an image's scaling as an ImageView scale type.
package androidx.compose.ui.layout;

import android.widget.ImageView;

public interface ContentScale {
    Companion Companion = new Companion();

    ImageView.ScaleType getScaleType();

    final class Companion {
        public ContentScale getFit() { return () -> ImageView.ScaleType.FIT_CENTER; }
    }
}
