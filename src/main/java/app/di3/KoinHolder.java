/*
 * Owns the single Koin container of the AML module. initWithModules builds it once, with Android
 * error-level logging, the given context and the module list, and stores it in a static wrapper.
 * Later calls leave the first container in place, including calls from init with ModuleProvider's
 * modules. getKoin returns null until the container exists, which is why resolveKoin falls back to
 * the global Koin.
 */
package app.di3;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.List;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.logger.Level;
import org.koin.dsl.KoinApplicationKt;

public final class KoinHolder {
    public static final KoinHolder instance = new KoinHolder();
    /**
     * Null until the first initWithModules call completes, and assigned at most once.
     */
    private static KoinWrapper koinWrapper;

    private KoinHolder() {
    }

    public final Koin getKoin() {
        KoinWrapper wrapper = koinWrapper;
        if (wrapper != null) {
            return wrapper.getKoin();
        }
        return null;
    }

    public final synchronized void init(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        initWithModules(context, ModuleProvider.instance.getModules());
    }

    public final synchronized void initWithModules(final Context context, final List modules) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(modules, "modules");
        // A second call with a different context or module list is ignored without error; e.g.
        // passing extra modules after initialization registers none of them.
        if (koinWrapper == null) {
            Koin koin = KoinApplicationKt.koinApplication(new Function1<KoinApplication, Unit>() {
                @Override
                public Unit invoke(KoinApplication koinApplication) {
                    configure(koinApplication);
                    return Unit.INSTANCE;
                }

                public final void configure(KoinApplication receiver$0) {
                    Intrinsics.checkParameterIsNotNull(receiver$0, "receiver$0");
                    KoinExtKt.androidLogger(receiver$0, Level.ERROR);
                    KoinExtKt.androidContext(receiver$0, context);
                    receiver$0.modules(modules);
                }
            }).getKoin();
            koinWrapper = new KoinWrapper(koin);
        }
    }

    public static final class KoinWrapper {
        private final Koin koin;

        public KoinWrapper(Koin koin) {
            Intrinsics.checkParameterIsNotNull(koin, "koin");
            this.koin = koin;
        }

        public final Koin getKoin() {
            return this.koin;
        }

        /**
         * Equality and hash follow the wrapped Koin, so two wrappers around the same container are
         * equal.
         */
        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof KoinWrapper) && Intrinsics.areEqual(this.koin, ((KoinWrapper) obj).koin);
            }
            return true;
        }

        public int hashCode() {
            Koin value = this.koin;
            if (value != null) {
                return value.hashCode();
            }
            return 0;
        }

        public String toString() {
            // Prints the prefix AMLKoinWrapper followed by the container's own string form.
            return "AMLKoinWrapper(koin=" + this.koin + ")";
        }
    }
}
