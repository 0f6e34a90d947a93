package ui.accessibility;

import androidx.core.view.accessibility.a0_2;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

import n1.k_2;
import n1.n_2;

import v0.f_2;
import v0.g_2;

public abstract class AccessibilityHelper {
    // Sums the absolute position differences between consecutive items and compares the two components of the sum.
    private static final boolean isAligned(List<k_2> list) {
        // Zero or one item counts as aligned. This also guarantees at least one offset below, so
        // the empty-collection throw is never reached from here.
        if (list.size() < 2) {
            return true;
        }
        List<f_2> offsets;
        if (list.size() != 0 && list.size() != 1) {
            offsets = new ArrayList<>();
            k_2 previous = list.get(0);
            // The loop runs size minus one times, pairing each item with the next one; for 4 items
            // it adds 3 offsets.
            int lastIndex = CollectionsKt.getLastIndex(list);
            int i = 0;
            while (i < lastIndex) {
                i++;
                k_2 current = list.get(i);
                offsets.add(f_2.d(g_2.a(Math.abs(f_2.l(previous.f().d()) - f_2.l(current.f().d())),
                        Math.abs(f_2.m(previous.f().d()) - f_2.m(current.f().d())))));
                previous = current;
            }
        } else {
            offsets = CollectionsKt.emptyList();
        }
        long sum;
        if (offsets.size() == 1) {
            sum = ((f_2) CollectionsKt.first(offsets)).s();
        } else {
            if (offsets.isEmpty()) {
                throw new UnsupportedOperationException("Empty collection can't be reduced.");
            }
            f_2 accumulator = (f_2) CollectionsKt.first(offsets);
            int lastIndex = CollectionsKt.getLastIndex(offsets);
            if (1 <= lastIndex) {
                int i = 1;
                while (true) {
                    long next = offsets.get(i).s();
                    // Offsets are added pairwise in list order, starting from the first.
                    accumulator = f_2.d(f_2.q(accumulator.s(), next));
                    if (i == lastIndex) {
                        break;
                    }
                    i++;
                }
            }
            sum = accumulator.s();
        }
        // The comparison is strict, so equal components count as not aligned.
        return f_2.f(sum) < f_2.e(sum);
    }

    /**
     * Aligned items give one row and size columns, otherwise the reverse. For 3 aligned items the
     * first two arguments are 1 and 3; unaligned, they are 3 and 1. Only children passing the s()
     * check count, and only when the node has r(). With none, nothing is set.
     */
    public static final void populateCollectionInfo(k_2 node, a0_2 info) {
        n1.f_2 config = node.j();
        n_2 properties = n_2.a_5;
        androidx.appcompat.app.k_2.a(n1.g_2.a(config, properties.a()));
        ArrayList<k_2> items = new ArrayList<>();
        if (n1.g_2.a(node.j(), properties.r()) != null) {
            List<k_2> children = node.q();
            int size = children.size();
            for (int i = 0; i < size; i++) {
                k_2 child = children.get(i);
                if (child.j().l(n_2.a_5.s())) {
                    items.add(child);
                }
            }
        }
        if (!items.isEmpty()) {
            boolean isAligned = isAligned(items);
            info.h0(a0_2.c_2.b(isAligned ? 1 : items.size(), isAligned ? items.size() : 1, false, 0));
        }
    }

    /**
     * Returns without change when there is no parent, when the parent lacks r(), or when this node
     * fails the s() check.
     */
    public static final void populateCollectionItemInfo(k_2 node, a0_2 info) {
        n1.f_2 config = node.j();
        n_2 properties = n_2.a_5;
        androidx.appcompat.app.k_2.a(n1.g_2.a(config, properties.b()));
        k_2 parent = node.o();
        if (parent == null) {
            return;
        }
        if (n1.g_2.a(parent.j(), properties.r()) != null) {
            androidx.appcompat.app.k_2.a(n1.g_2.a(parent.j(), properties.a()));
            if (!node.j().l(properties.s())) {
                return;
            }
            ArrayList<k_2> items = new ArrayList<>();
            List<k_2> siblings = parent.q();
            int size = siblings.size();
            int precedingCount = 0;
            for (int i = 0; i < size; i++) {
                k_2 sibling = siblings.get(i);
                if (sibling.j().l(n_2.a_5.s())) {
                    items.add(sibling);
                    // Strict less-than keeps the node itself out of the count, so the
                    // lowest-ordered qualifying sibling gets 0.
                    if (sibling.m().f0() < node.m().f0()) {
                        precedingCount++;
                    }
                }
            }
            if (!items.isEmpty()) {
                boolean isAligned = isAligned(items);
                // The position goes in the first argument when not aligned and in the third when
                // aligned. An aligned item with two qualifying siblings ordered before it yields
                // 0, 1, 2, 1.
                a0_2.d_2 itemInfo = a0_2.d_2.a(isAligned ? 0 : precedingCount, 1, isAligned ? precedingCount : 0, 1, false,
                        (Boolean) node.j().s(n_2.a_5.s(), AccessibilityHelper$populateCollectionItemInfo$1$2.INSTANCE));
                if (itemInfo != null) {
                    info.i0(itemInfo);
                }
            }
        }
    }

    // Default value used when the node has no such property.
    static final class AccessibilityHelper$populateCollectionItemInfo$1$2 extends Lambda implements Function0 {
        public static final AccessibilityHelper$populateCollectionItemInfo$1$2 INSTANCE = new AccessibilityHelper$populateCollectionItemInfo$1$2();

        AccessibilityHelper$populateCollectionItemInfo$1$2() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.FALSE;
        }
    }
}
