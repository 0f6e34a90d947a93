// Stands in for androidx.compose.foundation.ImageKt (Compose foundation): an image as an Android ImageView.
package androidx.compose.foundation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.layout.ContentScale;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class ImageKt {
    private ImageKt() { }

    /**
     * Ignores alignment, alpha and colorFilter, which Compose's Image applies when it draws.
     */
    public static void Image(Painter painter, String contentDescription, Modifier modifier, Alignment alignment, ContentScale contentScale,
            float alpha, Object colorFilter, Composer composer, int changed, int defaults) {
        Context context = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        composer.createNode(() -> {
            ImageView image = new ImageView(context);
            image.setImageDrawable(painter.getDrawable());
            image.setContentDescription(contentDescription);
            image.setScaleType(contentScale.getScaleType());
            return image;
        });
        modifier.applyTo((View) composer.getApplier().getCurrent());
        composer.endNode();
    }
}
