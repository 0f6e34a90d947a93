// Stands in for androidx.compose.runtime.RecomposeScopeImplKt (Compose runtime).
package androidx.compose.runtime;

public final class RecomposeScopeImplKt {
    private RecomposeScopeImplKt() { }

    /** The changed flags a restarted composable is called with. */
    public static int updateChangedFlags(int flags) { return flags; }
}
