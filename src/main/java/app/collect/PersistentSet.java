package app.collect;

import base.BaseSet;

import immutable.PersistentCollectionSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

import marker.EndMarker;

import trie.HashTrieMap;

/**
 * Insertion-ordered set. Each element maps to the Links naming its neighbours, so first, last and
 * the map together form a doubly linked list and iteration follows insertion order.
 */
public final class PersistentSet extends BaseSet implements PersistentCollectionSet {
    public static final PersistentSet.Companion EMPTY = new PersistentSet.Companion(null);
    private static final PersistentSet EMPTY_SET;
    private final Object first;
    private final Object last;
    private final HashTrieMap map;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final PersistentCollectionSet empty() {
            return PersistentSet.empty();
        }
    }

    static {
        EndMarker endMarker = EndMarker.INSTANCE;
        // Both ends start as EndMarker, so the shared empty set has no real first or last element.
        EMPTY_SET = new PersistentSet(endMarker, endMarker, HashTrieMap.Companion.empty());
    }

    public PersistentSet(Object first, Object last, HashTrieMap hashMap) {
        super();
        Intrinsics.checkNotNullParameter(hashMap, "hashMap");
        this.first = first;
        this.last = last;
        this.map = hashMap;
    }

    public static final PersistentSet empty() {
        return PersistentSet.EMPTY_SET;
    }

    @Override
    public PersistentCollectionSet addElement(Object element) {
        // Re-adding an element keeps its original position and returns this same instance.
        if (this.map.containsKey(element)) {
            return this;
        }
        if (isEmpty()) {
            HashTrieMap newMapping = this.map.putting(element, new Links());
            return new PersistentSet(element, element, newMapping);
        }
        // Append after the current last element and link both ways
        Object lastElement = this.last;
        // When the set is non-empty, last is always a key in the map, so this entry exists.
        Object lastEntry = this.map.get(lastElement);
        Intrinsics.checkNotNull(lastEntry);
        Links lastLinks = (Links) lastEntry;
        // The old last element gets a next link to the new element, and the new element's previous
        // link points back to the old last.
        HashTrieMap newMap = this.map.putting(lastElement, lastLinks.withNext(element)).putting(element, new Links(lastElement));
        return new PersistentSet(this.first, element, newMap);
    }

    @Override
    public boolean contains(Object element) {
        return this.map.containsKey(element);
    }

    @Override
    public int getElementsSize() {
        return this.map.size();
    }

    @Override
    public Iterator iterator() {
        return new PersistentSetIterator(this.first, this.map);
    }

    @Override
    public PersistentCollectionSet removeElement(Object element) {
        Links links = (Links) this.map.get(element);
        if (links == null) {
            return this;
        }
        // Unlink the element and join its neighbours
        HashTrieMap mapping = this.map.removing(element);
        if (links.hasPrevious()) {
            Object previousEntry = mapping.get(links.getPrevious());
            Intrinsics.checkNotNull(previousEntry);
            Links previousLinks = (Links) previousEntry;
            mapping = mapping.putting(links.getPrevious(), previousLinks.withNext(links.getNext()));
        }
        if (links.hasNext()) {
            Object nextEntry = mapping.get(links.getNext());
            Intrinsics.checkNotNull(nextEntry);
            Links nextLinks = (Links) nextEntry;
            mapping = mapping.putting(links.getNext(), nextLinks.withPrevious(links.getPrevious()));
        }
        // An element with no previous link was first, so its next becomes first. Likewise, an
        // element with no next link was last, so its previous becomes last.
        Object first = !links.hasPrevious() ? links.getNext() : this.first;
        Object last = !links.hasNext() ? links.getPrevious() : this.last;
        return new PersistentSet(first, last, mapping);
    }
}
