package net.evsarix.api;

import qb.p_2;

public class ProviderRegistry implements ProviderSource {
    private static ProviderRegistry instance = null;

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
    public p_2 getNetworkProvider() {
        return sb.a_2.a();
    }

    @Override
    public p_2 getDataProvider() {
        return lc.a_2.a();
    }
}
