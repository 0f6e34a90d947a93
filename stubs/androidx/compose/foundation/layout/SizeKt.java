// Stands in for androidx.compose.foundation.layout.SizeKt (Compose foundation; '-' of its JVM names written '_'): sizes as layout params.
package androidx.compose.foundation.layout;

import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.Modifier;

public final class SizeKt {
    private static final int KEEP = Integer.MIN_VALUE;

    private SizeKt() { }

    public static Modifier size_VpY3zN4(Modifier modifier, float width, float height) {
        return modifier.then(view -> setSize(view, px(view, width), px(view, height)));
    }

    public static Modifier height_3ABfNKs(Modifier modifier, float height) {
        return modifier.then(view -> setSize(view, KEEP, px(view, height)));
    }

    /**
     * Ignores fraction and always matches the parent, while Compose fills only that share of the
     * width.
     */
    public static Modifier fillMaxWidth$default(Modifier modifier, float fraction, int defaults, Object unused) {
        return modifier.then(view -> setSize(view, ViewGroup.LayoutParams.MATCH_PARENT, KEEP));
    }

    /**
     * Fraction is ignored here too, so the view always matches its parent.
     */
    public static Modifier fillMaxSize$default(Modifier modifier, float fraction, int defaults, Object unused) {
        return modifier.then(view -> setSize(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    static int px(View view, float dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (width != KEEP) {
            params.width = width;
        }
        if (height != KEEP) {
            params.height = height;
        }
        view.setLayoutParams(params);
    }
}
