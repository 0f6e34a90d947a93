// Stands in for androidx.compose.ui.semantics.CollectionItemInfo (Compose UI): the type of the CollectionItemInfo key's value.
package androidx.compose.ui.semantics;

public final class CollectionItemInfo {
}
