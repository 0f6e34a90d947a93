// Stands in for androidx.compose.ui.geometry.Rect (Compose UI geometry, AAR): a rectangle by its four edges.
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

    public static final class Companion {
        private Companion() {
        }

        public Rect getZero() {
            return Zero;
        }
    }
}
