/*
 * Sets up dependency injection only once, for an Application context. Depending on
 * isGlobalKoinContext, it starts either the global Koin or the isolated WHKoinHolder, in both
 * cases with the WHModuleList modules. It then stores the given IWHGetClientDependency as the Koin
 * property "whGetClientDependencyProperty" on the holder's Koin. initialize is static and
 * synchronized, and the initialized flag turns every later call into a no-op, whatever its
 * arguments.
 */
package app.di;

import android.app.Application;
import android.content.Context;

import app.di.contracts.IWHGetClientDependency;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;
import org.koin.core.context.GlobalContextExtKt;

import kotlin.Unit;

public final class WHModule {
    public static final WHModule INSTANCE = new WHModule();
    private static boolean initialized;

    private WHModule() {
    }

    private final void checkApplicationContext(Context context) {
        // Any other Context, such as an Activity, is rejected with IllegalArgumentException before
        // Koin is touched.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("WHModule should be initialized with application context");
        }
    }

    public static final synchronized void initialize(final Context context, boolean isGlobalKoinContext, IWHGetClientDependency whGetClientDependency) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(whGetClientDependency, "getClientDependency");
        if (!initialized) {
            INSTANCE.checkApplicationContext(context);
            if (isGlobalKoinContext) {
                // Local class that captures context. It sets the Android context and loads the
                // modules, but unlike KoinAppConfiguration it sets no logger.
                final class GlobalKoinConfiguration extends Lambda implements Function1 {
                    GlobalKoinConfiguration() {
                        super(1);
                    }

                    public final void configure(KoinApplication receiver) {
                        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
                        KoinExtKt.androidContext(receiver, context);
                        receiver.modules(WHModuleList.INSTANCE.getModules());
                    }

                    @Override
                    public Object invoke(Object obj) {
                        configure((KoinApplication) obj);
                        return Unit.INSTANCE;
                    }
                }
                GlobalContextExtKt.startKoin(GlobalContext.INSTANCE, new GlobalKoinConfiguration());
            } else {
                WHKoinHolder.INSTANCE.start(context, WHModuleList.INSTANCE.getModules());
            }
            Koin koin = WHKoinHolder.INSTANCE.getKoin();
            if (koin == null) {
                Intrinsics.throwNpe();
            }
            koin.setProperty("whGetClientDependencyProperty", whGetClientDependency);
            // The flag is set only after every step has succeeded, so a call that threw can be
            // retried.
            initialized = true;
        }
    }
}
