// Stands in for androidx.compose.ui.semantics.SemanticsConfiguration (Compose UI): a node's semantics properties by key.
package androidx.compose.ui.semantics;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;

public final class SemanticsConfiguration {
    private final Map<SemanticsPropertyKey<?>, Object> props = new HashMap<>();

    public <T> void set(SemanticsPropertyKey<T> key, T value) { props.put(key, value); }

    public <T> boolean contains(SemanticsPropertyKey<T> key) { return props.containsKey(key); }

    /** The key's value, or defaultValue's when the key is unset (or null). */
    @SuppressWarnings("unchecked")
    public <T> T getOrElse(SemanticsPropertyKey<T> key, Function0<? extends T> defaultValue) {
        T value = (T) props.get(key);
        return value != null ? value : defaultValue.invoke();
    }
}
