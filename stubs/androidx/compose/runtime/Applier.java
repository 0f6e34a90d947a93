// Stands in for androidx.compose.runtime.Applier (Compose runtime): what composed nodes are added to.
package androidx.compose.runtime;

public interface Applier<N> {
    N getCurrent();
}
