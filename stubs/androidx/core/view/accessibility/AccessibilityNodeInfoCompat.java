// Stands in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (AndroidX core): the platform node info
// it wraps, and its collection and collection-item info.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {
    private final AccessibilityNodeInfo mInfo;

    private AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) { this.mInfo = info; }

    public static AccessibilityNodeInfoCompat wrap(AccessibilityNodeInfo info) { return new AccessibilityNodeInfoCompat(info); }

    /** collectionInfo is a CollectionInfoCompat, or null. */
    public void setCollectionInfo(Object collectionInfo) {
        mInfo.setCollectionInfo(collectionInfo == null ? null : ((CollectionInfoCompat) collectionInfo).mInfo);
    }

    /** collectionItemInfo is a CollectionItemInfoCompat, or null. */
    public void setCollectionItemInfo(Object collectionItemInfo) {
        mInfo.setCollectionItemInfo(collectionItemInfo == null ? null : ((CollectionItemInfoCompat) collectionItemInfo).mInfo);
    }

    public static class CollectionInfoCompat {
        final AccessibilityNodeInfo.CollectionInfo mInfo;

        CollectionInfoCompat(AccessibilityNodeInfo.CollectionInfo info) { this.mInfo = info; }

        public static CollectionInfoCompat obtain(int rowCount, int columnCount, boolean hierarchical, int selectionMode) {
            return new CollectionInfoCompat(AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, hierarchical, selectionMode));
        }
    }

    public static class CollectionItemInfoCompat {
        final AccessibilityNodeInfo.CollectionItemInfo mInfo;

        CollectionItemInfoCompat(AccessibilityNodeInfo.CollectionItemInfo info) { this.mInfo = info; }

        public static CollectionItemInfoCompat obtain(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading, boolean selected) {
            return new CollectionItemInfoCompat(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading, selected));
        }
    }
}
