package app.layout;

import kotlin.jvm.functions.Function0;

import androidx.compose.ui.geometry.Rect;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Outline {
    private final Function0 background;
    private Rect bounds;
    private Function0 bottomEdge;
    private Function0 leftEdge;
    private Function0 rightEdge;
    private Function0 topEdge;

    /**
     * Only rect is checked for null. The background and the four edges may be null.
     */
    public Outline(Function0 background, Rect rect, Function0 leftEdge, Function0 topEdge, Function0 rightEdge, Function0 bottomEdge) {
        Intrinsics.checkNotNullParameter(rect, "rect");
        this.background = background;
        this.bounds = rect;
        this.leftEdge = leftEdge;
        this.topEdge = topEdge;
        this.rightEdge = rightEdge;
        this.bottomEdge = bottomEdge;
    }

    // Each set bit in mask selects the default value for that parameter
    public Outline(Function0 background, Rect rect, Function0 leftEdge, Function0 topEdge, Function0 rightEdge, Function0 bottomEdge, int mask, DefaultConstructorMarker marker) {
        // For example, mask 3 (bits 1 and 2) makes background null and rect
        // Rect.Companion.getZero(), while the other arguments pass through unchanged.
        this((mask & 1) != 0 ? null : background, (mask & 2) != 0 ? Rect.Companion.getZero() : rect, (mask & 4) != 0 ? null : leftEdge, (mask & 8) != 0 ? null : topEdge, (mask & 16) != 0 ? null : rightEdge, (mask & 32) != 0 ? null : bottomEdge);
    }
}
