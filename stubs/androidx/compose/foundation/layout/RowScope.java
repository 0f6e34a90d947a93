// Stands in for androidx.compose.foundation.layout.RowScope (Compose foundation).
package androidx.compose.foundation.layout;

public interface RowScope {
}
