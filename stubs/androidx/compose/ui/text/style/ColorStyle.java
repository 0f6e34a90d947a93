// Stands in for androidx.compose.ui.text.style.ColorStyle (Compose UI text, file-private there, public here for the
// tree's copy of TextForegroundStyle, app/text/style, which it implements): a text foreground of one color.
package androidx.compose.ui.text.style;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;

import app.text.style.TextForegroundStyle;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ColorStyle implements TextForegroundStyle {
    private final long value;

    public ColorStyle(long value, DefaultConstructorMarker marker) { this.value = value; }

    @Override public long getColor() { return value; }

    @Override public Brush getBrush() { return null; }

    @Override public float getAlpha() { return Color.getAlpha_impl(value); }
}
