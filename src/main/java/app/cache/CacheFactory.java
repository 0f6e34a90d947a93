package app.cache;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import g0.a1_2;
import g0.s_2;

import java.util.Map;

public abstract class CacheFactory {

    /**
     * Built once when the class loads and shared by every getCache caller.
     */
    private static final a1_2 defaultCache = s_2.d(DefaultCacheSupplier.INSTANCE);

    /**
     * Each call wraps the given map in a new CacheStoreImpl; canBeSaved is passed through
     * unchanged.
     */
    public static final CacheStore create(Map map, Function1 canBeSaved) {
        return new CacheStoreImpl(map, canBeSaved);
    }

    public static final a1_2 getCache() {
        return defaultCache;
    }

    private static final class DefaultCacheSupplier extends Lambda implements Function0 {

        public static final DefaultCacheSupplier INSTANCE = new DefaultCacheSupplier();

        DefaultCacheSupplier() {
            super(0);
        }

        @Override
        public final CacheStore invoke() {
            return null;
        }
    }
}
