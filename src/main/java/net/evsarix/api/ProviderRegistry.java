/*
 * A lazily created singleton that supplies RxJava schedulers. The network provider is the Android
 * main-thread scheduler, and the data provider is the io scheduler.
 */
package net.evsarix.api;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ProviderRegistry implements ProviderSource {
    private static ProviderRegistry instance = null;

    /**
     * The instance is created on first call, under the class lock.
     */
    public static synchronized ProviderRegistry getInstance() {
        ProviderRegistry result;
        synchronized (ProviderRegistry.class) {
            if (instance == null) {
                instance = new ProviderRegistry();
            }
            result = instance;
        }
        return result;
    }

    private ProviderRegistry() {
    }

    @Override
    public Scheduler getNetworkProvider() {
        return AndroidSchedulers.mainThread();
    }

    @Override
    public Scheduler getDataProvider() {
        return Schedulers.io();
    }
}
