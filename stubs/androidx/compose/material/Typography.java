// Stands in for androidx.compose.material.Typography (Compose material): the material type scale (sizes only).
package androidx.compose.material;

import androidx.compose.ui.text.TextStyle;

public final class Typography {
    private final TextStyle h6 = new TextStyle(20f);

    public TextStyle getH6() { return h6; }
}
