// Stands in for androidx.compose.ui.text.style.BrushStyle (Compose UI text, file-private there, public here for the
// tree's copy of TextForegroundStyle, app/text/style, which it implements): a text foreground painted by a brush.
package androidx.compose.ui.text.style;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ShaderBrush;

import app.text.style.TextForegroundStyle;

public final class BrushStyle implements TextForegroundStyle {
    private final ShaderBrush value;
    private final float alpha;

    public BrushStyle(ShaderBrush value, float alpha) {
        this.value = value;
        this.alpha = alpha;
    }

    public ShaderBrush getValue() { return value; }

    @Override public long getColor() { return Color.Companion.getUnspecified_0d7_KjU(); }

    @Override public Brush getBrush() { return value; }

    @Override public float getAlpha() { return alpha; }
}
