// Stands in for androidx.compose.ui.semantics.CollectionInfo (Compose UI): the type of the CollectionInfo key's value.
package androidx.compose.ui.semantics;

public final class CollectionInfo {
}
