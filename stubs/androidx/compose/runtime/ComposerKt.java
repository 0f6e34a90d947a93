// Stands in for androidx.compose.runtime.ComposerKt (Compose runtime): composition tracing, which is never on here.
package androidx.compose.runtime;

public final class ComposerKt {
    private ComposerKt() { }

    public static boolean isTraceInProgress() { return false; }

    public static void traceEventStart(int key, int dirty1, int dirty2, String info) { }

    public static void traceEventEnd() { }
}
