// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.modules.ApplicationContextModule (hilt-android AAR).
package dagger.hilt.android.internal.modules;

import android.content.Context;

/** Provides the application's context to the application component. */
public final class ApplicationContextModule {
    private final Context applicationContext;

    public ApplicationContextModule(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    Context provideContext() {
        return applicationContext;
    }
}
