// Stands in for androidx.compose.ui.graphics.Color (Compose UI graphics, a value class; '-' of its JVM names written '_'): a color packed in a long, its color space id in the low 6 bits.
package androidx.compose.ui.graphics;

public final class Color {
    public static final Companion Companion = new Companion();

    /** Color(0, 0, 0, 0, ColorSpaces.Unspecified): no components, the color space id 16. */
    private static final long Unspecified = 16L;

    private Color() { }

    /** sRGB (id 0) keeps alpha in the high 8 bits; other color spaces keep it in bits 6-15. */
    public static float getAlpha_impl(long value) {
        if ((value & 0x3FL) == 0L) {
            return ((value >>> 56) & 0xFFL) / 255.0f;
        }
        return ((value >>> 6) & 0x3FFL) / 1023.0f;
    }

    public static final class Companion {
        private Companion() { }

        public long getUnspecified_0d7_KjU() { return Unspecified; }
    }
}
