/*
 * Fills Compose accessibility collection data for selectable groups. populateCollectionInfo runs
 * on a container: if it has SelectableGroup, its replaced children carrying a Selected property
 * are gathered and reported as one row or one column. populateCollectionItemInfo runs on a child:
 * it gathers the same siblings through its parent and gives the child an index equal to how many
 * of them are placed before it. Both pass the gathered items to isAligned to choose orientation,
 * so a container and its items get matching row or column choices.
 */
package ui.accessibility;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.OffsetKt;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessibilityHelper {
    // Sums the absolute position differences between consecutive items and compares the two components of the sum.
    private static final boolean isAligned(List<SemanticsNode> list) {
        // With fewer than two items there is no gap to measure, so the group counts as aligned,
        // giving one row.
        if (list.size() < 2) {
            return true;
        }
        List<Offset> offsets;
        if (list.size() != 0 && list.size() != 1) {
            offsets = new ArrayList<>();
            SemanticsNode previous = list.get(0);
            int lastIndex = CollectionsKt.getLastIndex(list);
            int i = 0;
            // Pairs each item with the next, lastIndex times: centers (0,0), (100,10), (200,0)
            // give gaps (100,10) and (100,10).
            while (i < lastIndex) {
                i++;
                SemanticsNode current = list.get(i);
                // Gaps are between centers of the bounds in root coordinates, taken as absolute
                // values so direction does not matter.
                offsets.add(Offset.box_impl(OffsetKt.Offset(Math.abs(Offset.getX_impl(previous.getBoundsInRoot().getCenter_F1C5BW0()) - Offset.getX_impl(current.getBoundsInRoot().getCenter_F1C5BW0())),
                        Math.abs(Offset.getY_impl(previous.getBoundsInRoot().getCenter_F1C5BW0()) - Offset.getY_impl(current.getBoundsInRoot().getCenter_F1C5BW0())))));
                previous = current;
            }
        } else {
            offsets = CollectionsKt.emptyList();
        }
        long sum;
        // A single gap is the sum itself; with more, gaps are added component-wise starting from
        // the first.
        if (offsets.size() == 1) {
            sum = ((Offset) CollectionsKt.first(offsets)).unbox_impl();
        } else {
            if (offsets.isEmpty()) {
                throw new UnsupportedOperationException("Empty collection can't be reduced.");
            }
            Offset accumulator = (Offset) CollectionsKt.first(offsets);
            int lastIndex = CollectionsKt.getLastIndex(offsets);
            if (1 <= lastIndex) {
                int i = 1;
                while (true) {
                    long next = offsets.get(i).unbox_impl();
                    accumulator = Offset.box_impl(Offset.plus_MK_Hz9U(accumulator.unbox_impl(), next));
                    if (i == lastIndex) {
                        break;
                    }
                    i++;
                }
            }
            sum = accumulator.unbox_impl();
        }
        // component1 is x and component2 is y, so this is true when items spread more horizontally
        // than vertically. In the example the sum is (200,20) and 20 < 200 gives true; equal
        // components give false.
        return Offset.component2_impl(sum) < Offset.component1_impl(sum);
    }

    /**
     * Aligned items give one row and size columns, otherwise the reverse. For 3 aligned items the
     * first two arguments are 1 and 3; unaligned, they are 3 and 1. Only children passing the Selected
     * check count, and only when the node has SelectableGroup. With none, nothing is set.
     */
    public static final void populateCollectionInfo(SemanticsNode node, AccessibilityNodeInfoCompat info) {
        SemanticsConfiguration config = node.getConfig();
        SemanticsProperties properties = SemanticsProperties.INSTANCE;
        SemanticsConfigurationKt.getOrNull(config, properties.getCollectionInfo());
        ArrayList<SemanticsNode> items = new ArrayList<>();
        if (SemanticsConfigurationKt.getOrNull(node.getConfig(), properties.getSelectableGroup()) != null) {
            // Children are scanned in list order, and only the presence of the Selected key is
            // tested, so a child whose Selected is false still counts.
            List<SemanticsNode> children = node.getReplacedChildren$ui();
            int size = children.size();
            for (int i = 0; i < size; i++) {
                SemanticsNode child = children.get(i);
                if (child.getConfig().contains(SemanticsProperties.INSTANCE.getSelected())) {
                    items.add(child);
                }
            }
        }
        if (!items.isEmpty()) {
            boolean isAligned = isAligned(items);
            // Arguments are rowCount, columnCount, hierarchical false and selection mode 0.
            info.setCollectionInfo(AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(isAligned ? 1 : items.size(), isAligned ? items.size() : 1, false, 0));
        }
    }

    /**
     * Returns without change when there is no parent, when the parent lacks SelectableGroup, or when this node
     * fails the Selected check.
     */
    public static final void populateCollectionItemInfo(SemanticsNode node, AccessibilityNodeInfoCompat info) {
        SemanticsConfiguration config = node.getConfig();
        SemanticsProperties properties = SemanticsProperties.INSTANCE;
        SemanticsConfigurationKt.getOrNull(config, properties.getCollectionItemInfo());
        SemanticsNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        if (SemanticsConfigurationKt.getOrNull(parent.getConfig(), properties.getSelectableGroup()) != null) {
            SemanticsConfigurationKt.getOrNull(parent.getConfig(), properties.getCollectionInfo());
            if (!node.getConfig().contains(properties.getSelected())) {
                return;
            }
            ArrayList<SemanticsNode> items = new ArrayList<>();
            // Uses the parent's replaced children, the same list populateCollectionInfo scans, so
            // this item's index agrees with the parent's counts.
            List<SemanticsNode> siblings = parent.getReplacedChildren$ui();
            int size = siblings.size();
            int precedingCount = 0;
            for (int i = 0; i < size; i++) {
                SemanticsNode sibling = siblings.get(i);
                if (sibling.getConfig().contains(SemanticsProperties.INSTANCE.getSelected())) {
                    items.add(sibling);
                    // The index counts counted siblings with a lower place order, not list
                    // position; the node itself is not counted. E.g. place orders 3, 5, 9 with
                    // this node at 9 give index 2.
                    if (sibling.getLayoutNode$ui().getPlaceOrder$ui() < node.getLayoutNode$ui().getPlaceOrder$ui()) {
                        precedingCount++;
                    }
                }
            }
            if (!items.isEmpty()) {
                boolean isAligned = isAligned(items);
                // Arguments are rowIndex, rowSpan 1, columnIndex, columnSpan 1, heading false,
                // then the node's Selected value, defaulting to false. Aligned items share row 0
                // and take the count as column; otherwise the count is the row and column 0.
                AccessibilityNodeInfoCompat.CollectionItemInfoCompat itemInfo = AccessibilityNodeInfoCompat.CollectionItemInfoCompat.obtain(isAligned ? 0 : precedingCount, 1, isAligned ? precedingCount : 0, 1, false,
                        (Boolean) node.getConfig().getOrElse(SemanticsProperties.INSTANCE.getSelected(), NotSelectedByDefault.INSTANCE));
                if (itemInfo != null) {
                    info.setCollectionItemInfo(itemInfo);
                }
            }
        }
    }

    // Default value used when the node has no such property.
    static final class NotSelectedByDefault extends Lambda implements Function0 {
        /**
         * Single shared instance passed to getOrElse, so no new lambda is made per call.
         */
        public static final NotSelectedByDefault INSTANCE = new NotSelectedByDefault();

        NotSelectedByDefault() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.FALSE;
        }
    }
}
