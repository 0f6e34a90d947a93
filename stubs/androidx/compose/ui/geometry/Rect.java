// Stands in for androidx.compose.ui.geometry.Rect (Compose UI geometry, AAR; '-' of its JVM names written '_'): a rectangle by its four edges.
package androidx.compose.ui.geometry;

public final class Rect {
    public static final Companion Companion = new Companion();
    private static final Rect Zero = new Rect(0f, 0f, 0f, 0f);

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public Rect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The middle of the rectangle, as a packed Offset. */
    public long getCenter_F1C5BW0() {
        return OffsetKt.Offset(left + (right - left) / 2.0f, top + (bottom - top) / 2.0f);
    }

    public static final class Companion {
        private Companion() {
        }

        public Rect getZero() {
            return Zero;
        }
    }
}
