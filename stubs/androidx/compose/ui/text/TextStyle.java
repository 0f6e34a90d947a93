// Stands in for androidx.compose.ui.text.TextStyle (Compose UI text): a text's size, in sp.
package androidx.compose.ui.text;

public final class TextStyle {
    private final float fontSizeSp;

    public TextStyle(float fontSizeSp) { this.fontSizeSp = fontSizeSp; }

    public float getFontSizeSp() { return fontSizeSp; }
}
