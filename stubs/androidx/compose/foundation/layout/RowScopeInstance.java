// Stands in for androidx.compose.foundation.layout.RowScopeInstance (Compose foundation).
package androidx.compose.foundation.layout;

public final class RowScopeInstance implements RowScope {
    public static final RowScopeInstance INSTANCE = new RowScopeInstance();

    private RowScopeInstance() { }
}
