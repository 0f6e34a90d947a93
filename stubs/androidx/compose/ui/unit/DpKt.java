// Stands in for androidx.compose.ui.unit.DpKt (Compose UI unit): a Dp is its float value.
package androidx.compose.ui.unit;

public final class DpKt {
    private DpKt() { }

    public static float getDp(int value) { return value; }
}
