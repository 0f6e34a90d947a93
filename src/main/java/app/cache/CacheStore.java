/*
 * Contract for a keyed store that can be read as a map, read per key, or subscribed to per key.
 */
package app.cache;

import java.util.Map;

import kotlin.jvm.functions.Function0;

public interface CacheStore {
    boolean contains(Object obj);

    Map asMap();

    Object get(String key);

    CacheHandle subscribe(String key, Function0 onChange);

    interface CacheHandle {
        void release();
    }
}
