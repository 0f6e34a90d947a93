package net.evsarix.api;

import qb.p_2;

public interface ProviderSource {
    p_2 getNetworkProvider();

    p_2 getDataProvider();
}
