package app.di;

import android.app.Application;
import android.content.Context;

import app.di.contracts.IWHGetClientDependency;

import cd.l_2;

import dd.m_2;
import dd.o_2;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.Koin;
import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContextKt;

import pc.y_2;

/**
 * Singleton entry point; only the first successful initialize has any effect, and later calls
 * return without checking their arguments.
 */
public final class WHModule {
    public static final WHModule INSTANCE = new WHModule();
    private static boolean initialized;

    private WHModule() {
    }

    /**
     * Only an Application instance is accepted; an Activity or other context throws
     * IllegalArgumentException.
     */
    private final void checkApplicationContext(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("WHModule should be initialized with application context");
        }
    }

    /**
     * Synchronized so concurrent callers cannot start Koin twice. The flag picks the global Koin
     * context or the isolated one kept by WHKoinHolder.
     */
    public static final synchronized void initialize(final Context context, boolean isGlobalKoinContext, IWHGetClientDependency whGetClientDependency) {
        m_2.g(context, "context");
        m_2.g(whGetClientDependency, "getClientDependency");
        if (!initialized) {
            INSTANCE.checkApplicationContext(context);
            if (isGlobalKoinContext) {
                final class GlobalKoinConfiguration extends o_2 implements l_2 {
                    GlobalKoinConfiguration() {
                        super(1);
                    }

                    public final void configure(KoinApplication receiver) {
                        m_2.g(receiver, "receiver$0");
                        KoinExtKt.androidContext(receiver, context);
                        receiver.modules(WHModuleList.INSTANCE.getModules());
                    }

                    @Override
                    public Object invoke(Object obj) {
                        configure((KoinApplication) obj);
                        return y_2.a;
                    }
                }
                // Global mode registers the same module list with the global Koin.
                GlobalContextKt.startKoin(new GlobalKoinConfiguration());
            } else {
                WHKoinHolder.INSTANCE.start(context, WHModuleList.INSTANCE.getModules());
            }
            Koin koin = WHKoinHolder.INSTANCE.getKoin();
            if (koin == null) {
                m_2.r();
            }
            koin.setProperty("whGetClientDependencyProperty", whGetClientDependency);
            // Set last, so if any earlier step throws, the flag stays false and the next call
            // tries again.
            initialized = true;
        }
    }
}
