/*
 * Lets any implementing class reach the AML Koin container, or the global one while AML is
 * uninitialized, and read or write Koin properties through it. Each helper call resolves the
 * container again through host.getKoin. A host created before initialization therefore reads and
 * writes properties on the AML container once it exists.
 */
package app.di3;

import kotlin.jvm.internal.Intrinsics;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public interface KoinPropertyHost extends KoinComponent {
    @Override
    default Koin getKoin() {
        return KoinPropertyHelper.resolveKoin(this);
    }

    public static abstract class KoinPropertyHelper {
        public static Object getProperty(KoinPropertyHost host, String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            return host.getKoin().getProperty(key);
        }

        /**
         * Returns defaultValue when no property is set under the key.
         */
        public static Object getPropertyOrDefault(KoinPropertyHost host, String key, Object defaultValue) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            return host.getKoin().getProperty(key, defaultValue);
        }

        // Prefers the AML-owned Koin instance, falling back to the global one.
        public static Koin resolveKoin(KoinPropertyHost host) {
            Koin koin = KoinHolder.instance.getKoin();
            if (koin != null) {
                return koin;
            }
            return KoinComponent.DefaultImpls.getKoin(host);
        }

        public static void setProperty(KoinPropertyHost host, String key, Object value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(value, "value");
            host.getKoin().setProperty(key, value);
        }
    }
}
