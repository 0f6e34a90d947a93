// Stands in for androidx.compose.foundation.layout.ColumnScopeInstance (Compose foundation).
package androidx.compose.foundation.layout;

public final class ColumnScopeInstance {
    public static final ColumnScopeInstance INSTANCE = new ColumnScopeInstance();

    private ColumnScopeInstance() { }
}
