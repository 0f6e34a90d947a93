// Stands in for androidx.compose.ui.res.PainterResources_androidKt (Compose UI): a drawable resource as a Painter.
package androidx.compose.ui.res;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

public final class PainterResources_androidKt {
    private PainterResources_androidKt() { }

    public static Painter painterResource(int id, Composer composer, int changed) {
        Context context = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        // Wraps the Drawable as it is, where Compose loads a vector or bitmap painter instead.
        return new Painter(context.getDrawable(id));
    }
}
