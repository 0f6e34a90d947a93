// Stands in for androidx.compose.ui.geometry.OffsetKt (Compose UI geometry): an Offset packed from its two floats.
package androidx.compose.ui.geometry;

public final class OffsetKt {
    private OffsetKt() { }

    public static long Offset(float x, float y) {
        return ((long) Float.floatToIntBits(x) << 32) | (Float.floatToIntBits(y) & 0xFFFFFFFFL);
    }
}
