/*
 * Installs a global RxJava error handler that logs through a KeyValueListener resolved lazily from
 * Koin. The singleton is created before the static block runs, so the block can ask it for Koin.
 * The root scope captured there belongs to the AML container if KoinHolder was initialized before
 * this class loaded, and to the global one otherwise. The logger itself is looked up only when the
 * handler receives its first error.
 */
package app.di3;

import app.jobs.KeyValueListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import kotlin.reflect.KProperty;
import io.reactivex.functions.Consumer;

import java.io.IOException;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class AmlLogging implements KoinPropertyHost {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AmlLogging.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
    public static final AmlLogging instance = new AmlLogging();
    private static final Lazy loggerLazy;

    private AmlLogging() {
    }

    static {
        final Scope rootScope = instance.getKoin().getScopeRegistry().getRootScope();
        final Qualifier qualifier = null;
        final Function0 function0 = null;
        loggerLazy = LazyKt.lazy(new Function0<Object>() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, function0);
            }
        });
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = loggerLazy;
        KProperty kProperty = $$delegatedProperties[0];
        return (KeyValueListener) lazy.getValue();
    }

    public final void initRxErrorHandler() {
        // Replaces any handler previously set in RxJavaPlugins; AmlInitializer calls this once
        // during initialize.
        RxJavaPlugins.setErrorHandler(RxErrorHandler.instance);
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    static final class RxErrorHandler implements Consumer<Throwable> {
        public static final RxErrorHandler instance = new RxErrorHandler();

        RxErrorHandler() {
        }

        @Override
        public final void accept(Throwable e) {
            Throwable e2 = e;
            Intrinsics.checkParameterIsNotNull(e2, "e");
            if (e2 instanceof UndeliverableException) {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "Undeliverable exception received " + e2.getMessage());
                e2 = e2.getCause();
                // An UndeliverableException without a cause ends in a NullPointerException thrown
                // from this handler.
                if (e2 == null) {
                    Intrinsics.throwNpe();
                }
            }
            if (e2 instanceof IOException) {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "IOException received " + e2.getMessage());
            } else if (e2 instanceof InterruptedException) {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "InterruptedException received " + e2.getMessage());
            } else if ((e2 instanceof NullPointerException) || (e2 instanceof IllegalArgumentException)) {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "NullPointerException or IllegalArgumentException received " + e2.getMessage());
                Thread currentThread = Thread.currentThread();
                Intrinsics.checkExpressionValueIsNotNull(currentThread, "Thread.currentThread()");
                currentThread.getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e2);
            } else if (e2 instanceof IllegalStateException) {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "IllegalStateException received " + e2.getMessage());
                Thread currentThread2 = Thread.currentThread();
                Intrinsics.checkExpressionValueIsNotNull(currentThread2, "Thread.currentThread()");
                currentThread2.getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e2);
            } else {
                AmlLogging.instance.getLogger().onFailed("RxJavaErrorHandler", "Undeliverable exception received, not sure what to do " + e2.getMessage());
            }
        }
    }
}
