// Stands in for androidx.compose.ui.semantics.SemanticsPropertyKey (Compose UI): the name of one semantics property.
package androidx.compose.ui.semantics;

public final class SemanticsPropertyKey<T> {
    private final String name;

    public SemanticsPropertyKey(String name) { this.name = name; }

    @Override public String toString() { return "SemanticsPropertyKey: " + name; }
}
