// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory (hilt-android AAR).
package dagger.hilt.android.internal.modules;

import android.content.Context;

import dagger.internal.Preconditions;

/** Reads the application context out of its module. */
public final class ApplicationContextModule_ProvideContextFactory {
    private ApplicationContextModule_ProvideContextFactory() {
    }

    public static Context provideContext(ApplicationContextModule instance) {
        return Preconditions.checkNotNullFromProvides(instance.provideContext());
    }
}
