/*
 * Defines a key-value container read by view-model initializers. EmptyCreationExtras is a
 * singleton whose get() returns null for any non-null key.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {

    private final Map map = new LinkedHashMap<CreationExtrasKey, Object>();

    public interface CreationExtrasKey {}

    public abstract Object get(CreationExtrasKey key);

    /**
     * Returns the live map itself, so callers and subclasses write straight into it.
     */
    public final Map getMap() {
        return this.map;
    }

    public static final class EmptyCreationExtras extends CreationExtras {
        public static final EmptyCreationExtras INSTANCE = new EmptyCreationExtras();

        private EmptyCreationExtras() {
        }

        @Override
        public Object get(CreationExtrasKey key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return null;
        }
    }
}
