// Stands in for androidx.compose.material.TextKt (Compose material; '-' of its JVM names written '_'): a text as an Android TextView.
package androidx.compose.material;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.style.TextAlign;

import kotlin.jvm.functions.Function1;

public final class TextKt {
    private TextKt() { }

    /** Shows text; of the styling parameters only textAlign and style are used (a null or default one is left as it is). */
    public static void Text__4IGK_g(String text, Modifier modifier, long color, long fontSize, Object fontStyle, Object fontWeight,
            Object fontFamily, long letterSpacing, Object textDecoration, TextAlign textAlign, long lineHeight, int overflow,
            boolean softWrap, int maxLines, int minLines, Function1 onTextLayout, TextStyle style, Composer composer,
            int changed, int changed1, int defaults) {
        Context context = composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        composer.createNode(() -> {
            TextView view = new TextView(context);
            view.setText(text);
            if (textAlign != null) {
                view.setGravity(textAlign.unbox_impl());
            }
            if (style != null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getFontSizeSp());
            }
            return view;
        });
        if (modifier != null) {
            modifier.applyTo((View) composer.getApplier().getCurrent());
        }
        composer.endNode();
    }
}
