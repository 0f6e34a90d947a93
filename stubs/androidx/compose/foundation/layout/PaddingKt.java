// Stands in for androidx.compose.foundation.layout.PaddingKt (Compose foundation; '-' of its JVM names written '_'): padding of the view.
package androidx.compose.foundation.layout;

import androidx.compose.ui.Modifier;

public final class PaddingKt {
    private PaddingKt() { }

    public static Modifier padding_3ABfNKs(Modifier modifier, float all) {
        return padding_qDBjuR0$default(modifier, all, all, all, all, 0, null);
    }

    /**
     * Ignores the defaults mask, while Compose's version sets each masked side to 0.dp.
     */
    public static Modifier padding_qDBjuR0$default(Modifier modifier, float start, float top, float end, float bottom, int defaults, Object unused) {
        return modifier.then(view -> view.setPaddingRelative(view.getPaddingStart() + SizeKt.px(view, start),
                view.getPaddingTop() + SizeKt.px(view, top), view.getPaddingEnd() + SizeKt.px(view, end),
                view.getPaddingBottom() + SizeKt.px(view, bottom)));
    }
}
