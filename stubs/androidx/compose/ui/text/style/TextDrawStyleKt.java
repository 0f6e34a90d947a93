// Stands in for androidx.compose.ui.text.style.TextDrawStyleKt (Compose UI text): its file-private takeOrElse, under
// the public accessor name Kotlin gives it.
package androidx.compose.ui.text.style;

import kotlin.jvm.functions.Function0;

public final class TextDrawStyleKt {
    private TextDrawStyleKt() { }

    /** The value itself, or the block's when the value is NaN (unspecified). */
    public static float access$takeOrElse(float value, Function0 block) {
        return Float.isNaN(value) ? ((Number) block.invoke()).floatValue() : value;
    }
}
