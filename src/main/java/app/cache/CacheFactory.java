/*
 * Hands out CacheStore instances and one shared static composition local for providing a store to
 * a Compose tree. create wraps a map and a canBeSaved function in a CacheStoreImpl.
 */
package app.cache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import java.util.Map;

public abstract class CacheFactory {

    private static final ProvidableCompositionLocal defaultCache = CompositionLocalKt.staticCompositionLocalOf(DefaultCacheSupplier.INSTANCE);

    public static final CacheStore create(Map map, Function1 canBeSaved) {
        return new CacheStoreImpl(map, canBeSaved);
    }

    public static final ProvidableCompositionLocal getCache() {
        return defaultCache;
    }

    private static final class DefaultCacheSupplier extends Lambda implements Function0 {

        public static final DefaultCacheSupplier INSTANCE = new DefaultCacheSupplier();

        DefaultCacheSupplier() {
            super(0);
        }

        @Override
        public final CacheStore invoke() {
            // This is the local's default value, so reading getCache with no provider above gives
            // null and readers must handle a missing store.
            return null;
        }
    }
}
