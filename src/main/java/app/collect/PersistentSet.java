/*
 * Keeps an immutable set that remembers insertion order. Each element is a key in a persistent
 * hash map, and its value is a Links entry naming the previous and next element; first and last
 * name the two ends. addElement appends at the end, and removeElement unlinks an element and
 * rejoins its neighbours. Both return a new PersistentSet built from the updated map and leave the
 * receiver as it was. Iteration starts at first and follows the stored links, while size and
 * membership come straight from the map.
 */
package app.collect;

import kotlin.collections.AbstractSet;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

import kotlinx.collections.immutable.ExtensionsKt;
import kotlinx.collections.immutable.ImmutableSet;
import kotlinx.collections.immutable.implementations.immutableMap.PersistentHashMap;
import kotlinx.collections.immutable.implementations.persistentOrderedSet.Links;
import kotlinx.collections.immutable.implementations.persistentOrderedSet.PersistentOrderedSetIterator;
import kotlinx.collections.immutable.internal.EndOfChain;

public final class PersistentSet extends AbstractSet implements ImmutableSet {
    public static final PersistentSet.Companion EMPTY = new PersistentSet.Companion(null);
    private static final PersistentSet EMPTY_SET;
    /**
     * Element that iteration begins from; the shared empty set holds EndOfChain.INSTANCE here and
     * in last.
     */
    private final Object first;
    private final Object last;
    /**
     * Maps every element to its Links, so the key set is exactly the set's contents.
     */
    private final PersistentHashMap map;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final ImmutableSet empty() {
            return PersistentSet.empty();
        }
    }

    static {
        EndOfChain endMarker = EndOfChain.INSTANCE;
        // The shared empty set marks both ends with the same EndOfChain marker and holds an empty
        // map.
        EMPTY_SET = new PersistentSet(endMarker, endMarker, PersistentHashMap.Companion.emptyOf$kotlinx_collections_immutable());
    }

    public PersistentSet(Object first, Object last, PersistentHashMap hashMap) {
        super();
        Intrinsics.checkNotNullParameter(hashMap, "hashMap");
        this.first = first;
        this.last = last;
        this.map = hashMap;
    }

    public static final PersistentSet empty() {
        return PersistentSet.EMPTY_SET;
    }

    public ImmutableSet addElement(Object element) {
        // Adding an element that is already present returns this same instance, so the element
        // keeps the position where it was first added.
        if (this.map.containsKey(element)) {
            return this;
        }
        if (isEmpty()) {
            // The first element gets a Links with no neighbours and becomes both first and last.
            PersistentHashMap newMapping = this.map.put(element, new Links());
            return new PersistentSet(element, element, newMapping);
        }
        // Append after the current last element and link both ways
        Object lastElement = this.last;
        Object lastEntry = this.map.get(lastElement);
        Intrinsics.checkNotNull(lastEntry);
        Links lastLinks = (Links) lastEntry;
        // For a set a, b, adding c rewrites b's Links so its next is c, stores c with previous b,
        // and the result keeps first a and gets last c.
        PersistentHashMap newMap = this.map.put(lastElement, lastLinks.withNext(element)).put(element, new Links(lastElement));
        return new PersistentSet(this.first, element, newMap);
    }

    @Override
    public boolean contains(Object element) {
        return this.map.containsKey(element);
    }

    @Override
    public int getSize() {
        return this.map.size();
    }

    @Override
    public Iterator iterator() {
        return new PersistentOrderedSetIterator(this.first, this.map);
    }

    public ImmutableSet removeElement(Object element) {
        Links links = (Links) this.map.get(element);
        if (links == null) {
            return this;
        }
        // Unlink the element and join its neighbours
        PersistentHashMap mapping = (PersistentHashMap) ExtensionsKt.minus(this.map, element);
        if (links.getHasPrevious()) {
            Object previousEntry = mapping.get(links.getPrevious());
            Intrinsics.checkNotNull(previousEntry);
            Links previousLinks = (Links) previousEntry;
            // For a, b, c, removing b sets a's next to c here, and the step below sets c's
            // previous to a.
            mapping = mapping.put(links.getPrevious(), previousLinks.withNext(links.getNext()));
        }
        if (links.getHasNext()) {
            Object nextEntry = mapping.get(links.getNext());
            Intrinsics.checkNotNull(nextEntry);
            Links nextLinks = (Links) nextEntry;
            mapping = mapping.put(links.getNext(), nextLinks.withPrevious(links.getPrevious()));
        }
        // The ends move only when the removed element was an end: with no predecessor, its
        // successor becomes first; with no successor, its predecessor becomes last.
        Object first = !links.getHasPrevious() ? links.getNext() : this.first;
        Object last = !links.getHasNext() ? links.getPrevious() : this.last;
        return new PersistentSet(first, last, mapping);
    }
}
