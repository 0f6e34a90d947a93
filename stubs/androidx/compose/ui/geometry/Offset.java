// Stands in for androidx.compose.ui.geometry.Offset (Compose UI geometry, a value class; '-' of its JVM names written '_'): x's float bits in the high 32 bits of a long, y's in the low 32.
package androidx.compose.ui.geometry;

public final class Offset {
    private static final long Unspecified = OffsetKt.Offset(Float.NaN, Float.NaN);

    private final long packedValue;

    private Offset(long packedValue) { this.packedValue = packedValue; }

    public static Offset box_impl(long packedValue) { return new Offset(packedValue); }

    public long unbox_impl() { return packedValue; }

    public static float getX_impl(long packedValue) {
        if (packedValue == Unspecified) {
            throw new IllegalStateException("Offset is unspecified");
        }
        return Float.intBitsToFloat((int) (packedValue >> 32));
    }

    public static float getY_impl(long packedValue) {
        if (packedValue == Unspecified) {
            throw new IllegalStateException("Offset is unspecified");
        }
        return Float.intBitsToFloat((int) (packedValue & 0xFFFFFFFFL));
    }

    public static float component1_impl(long packedValue) { return getX_impl(packedValue); }

    public static float component2_impl(long packedValue) { return getY_impl(packedValue); }

    public static long plus_MK_Hz9U(long packedValue, long other) {
        return OffsetKt.Offset(getX_impl(packedValue) + getX_impl(other), getY_impl(packedValue) + getY_impl(other));
    }
}
