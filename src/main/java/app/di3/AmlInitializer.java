/*
 * Performs the one-time start-up of the AML module. initialize checks that it was given the
 * Application context and creates the module's Koin container through KoinHolder. It then stores
 * the caller's dependency as a Koin property and starts WHModule, the token content provider URIs
 * and the RxJava error handler. The static initialized flag is read and written only under the
 * class lock, so repeated calls do nothing.
 */
package app.di3;

import android.app.Application;
import android.content.Context;

import app.di.WHModule;
import com.pelvaro.authmanagerlite.common.exceptions.AMLException;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import kotlin.jvm.internal.Intrinsics;

import org.koin.core.Koin;

public final class AmlInitializer {
    public static final AmlInitializer instance = new AmlInitializer();
    private static boolean initialized;

    private AmlInitializer() {
    }

    private final void requireApplicationContext(Context context) {
        try {
            if (!(context instanceof Application)) {
                throw new AMLException("AML module must be initialized with application context");
            }
        } catch (Throwable throwable) {
            throw AmlInitializer.<RuntimeException>rethrowUnchecked(throwable);
        }
    }

    public static final synchronized void initialize(Context context, AmlClientDependency amlClientDependency) {
        synchronized (AmlInitializer.class) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(amlClientDependency, "amlClientDependency");
            instance.requireApplicationContext(context);
            if (!initialized) {
                KoinHolder.instance.init(context);
                Koin koin = KoinHolder.instance.getKoin();
                if (koin == null) {
                    Intrinsics.throwNpe();
                }
                koin.setProperty("amlClientDependencyProperty", amlClientDependency);
                WHModule.initialize(context, false, CookieJarHolder.instance);
                TokenContentProvider.Companion.initUris(context);
                AmlLogging.instance.initRxErrorHandler();
                // Set last: if any step above throws, the flag stays false and a later call
                // retries, while KoinHolder keeps the container it already built.
                initialized = true;
            }
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
