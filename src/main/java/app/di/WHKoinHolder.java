/*
 * Owns a separate Koin application, apart from the global Koin context, that is built once and
 * then shared through the INSTANCE singleton. start builds it from the given context and modules
 * only if none exists yet, so later calls change nothing, even with other modules. getKoin returns
 * null until start has run, which lets WHKoinComponentUtil fall back to the global Koin. The Koin
 * sits in a static WHKoinWrapper, whose equality and hash follow the wrapped Koin.
 */
package app.di;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.logger.Level;
import org.koin.dsl.KoinApplicationKt;

import kotlin.Unit;

public final class WHKoinHolder {
    public static final WHKoinHolder INSTANCE = new WHKoinHolder();
    private static WHKoinWrapper koinWrapper;

    private WHKoinHolder() {
    }

    public final Koin getKoin() {
        WHKoinWrapper wHKoinWrapper = koinWrapper;
        return wHKoinWrapper != null ? wHKoinWrapper.getKoin() : null;
    }

    public final synchronized void start(Context context, List modules) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(modules, "modules");
        if (koinWrapper == null) {
            // koinApplication builds and configures the application without registering it as the
            // global context, so the global Koin stays free for other code.
            koinWrapper = new WHKoinWrapper(KoinApplicationKt.koinApplication(new KoinAppConfiguration(context, modules)).getKoin());
        }
    }

    /**
     * Koin application setup passed as a Function1. invoke casts its argument to KoinApplication,
     * runs configure and returns Unit.
     */
    static final class KoinAppConfiguration extends Lambda implements Function1 {
        final Context context;
        final List modules;

        KoinAppConfiguration(Context context, List modules) {
            super(1);
            this.context = context;
            this.modules = modules;
        }

        public final void configure(KoinApplication receiver) {
            Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
            // Koin 2.2's logger times module loading at INFO and DEBUG with a kotlin.time API that
            // newer Kotlin runtimes no longer have, so it logs errors only, as KoinHolder does.
            KoinExtKt.androidLogger(receiver, Level.ERROR);
            // Registers the context so module definitions can resolve it. Modules are loaded last,
            // after the logger and the context are set.
            KoinExtKt.androidContext(receiver, context);
            receiver.modules(modules);
        }

        @Override
        public Object invoke(Object obj) {
            configure((KoinApplication) obj);
            return Unit.INSTANCE;
        }
    }

    public static final class WHKoinWrapper {
        private final Koin koin;

        public WHKoinWrapper(Koin koin) {
            Intrinsics.checkParameterIsNotNull(koin, "koin");
            this.koin = koin;
        }

        public final Koin getKoin() {
            return this.koin;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if ((other instanceof WHKoinWrapper) && Intrinsics.areEqual(this.koin, ((WHKoinWrapper) other).koin)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            Koin koin = this.koin;
            return koin != null ? koin.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "WHKoinWrapper(koin=" + this.koin + ")";
        }
    }
}
