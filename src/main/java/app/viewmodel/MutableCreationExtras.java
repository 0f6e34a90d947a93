/*
 * Provides a writable CreationExtras that starts as a copy of another instance's entries, or of
 * the shared empty instance by default.
 */
package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {

    public MutableCreationExtras() {
        this(null, 1, null);
    }

    @Override
    public Object get(CreationExtrasKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return getMap().get(key);
    }

    /**
     * Overwrites any existing value for the key. A null value is stored, and get() then returns
     * null just as it does for an absent key.
     */
    public final void set(CreationExtrasKey key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getMap().put(key, value);
    }

    /* synthetic */
    public MutableCreationExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask selects the empty instance in place of initialExtras; the no-argument
        // constructor passes 1.
        this((mask & 1) != 0 ? CreationExtras.EmptyCreationExtras.INSTANCE : initialExtras);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap().putAll(initialExtras.getMap());
    }
}
