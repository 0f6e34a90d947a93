// Stands in for androidx.compose.ui.semantics.SemanticsProperties (Compose UI): the collection and selection keys.
package androidx.compose.ui.semantics;

import kotlin.Unit;

/**
 * Holds only four keys, with Compose's names; the library's object has many more, such as
 * ContentDescription.
 */
public final class SemanticsProperties {
    public static final SemanticsProperties INSTANCE = new SemanticsProperties();

    private final SemanticsPropertyKey<CollectionInfo> collectionInfo = new SemanticsPropertyKey<>("CollectionInfo");
    private final SemanticsPropertyKey<CollectionItemInfo> collectionItemInfo = new SemanticsPropertyKey<>("CollectionItemInfo");
    private final SemanticsPropertyKey<Unit> selectableGroup = new SemanticsPropertyKey<>("SelectableGroup");
    private final SemanticsPropertyKey<Boolean> selected = new SemanticsPropertyKey<>("Selected");

    private SemanticsProperties() { }

    public SemanticsPropertyKey<CollectionInfo> getCollectionInfo() { return collectionInfo; }

    public SemanticsPropertyKey<CollectionItemInfo> getCollectionItemInfo() { return collectionItemInfo; }

    public SemanticsPropertyKey<Unit> getSelectableGroup() { return selectableGroup; }

    public SemanticsPropertyKey<Boolean> getSelected() { return selected; }
}
