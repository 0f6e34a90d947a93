// Stands in for androidx.compose.material.MaterialTheme (Compose material): the default theme.
package androidx.compose.material;

import androidx.compose.runtime.Composer;

public final class MaterialTheme {
    public static final MaterialTheme INSTANCE = new MaterialTheme();
    public static final int $stable = 0;

    private static final Typography TYPOGRAPHY = new Typography();

    private MaterialTheme() { }

    /**
     * A fixed typography, while Compose reads the theme currently provided.
     */
    public Typography getTypography(Composer composer, int changed) { return TYPOGRAPHY; }
}
