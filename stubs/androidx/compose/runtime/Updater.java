// Stands in for androidx.compose.runtime.Updater (Compose runtime, a value class; '-' of its JVM names written '_'): sets values on the current node.
package androidx.compose.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class Updater {
    private Updater() { }

    public static Composer constructor_impl(Composer composer) { return composer; }

    public static <T, V> void set_impl(Composer composer, V value, Function2<T, V, Unit> block) {
        composer.apply(value, block);
    }
}
