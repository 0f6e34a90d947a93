/*
 * The pair of schedulers that callers use for network and data work.
 */
package net.evsarix.api;

import io.reactivex.Scheduler;

public interface ProviderSource {
    Scheduler getNetworkProvider();

    Scheduler getDataProvider();
}
