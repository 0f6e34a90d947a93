/*
 * Koin-aware class that AuthTokenService resolves from Koin as its ctxStoreSdkHelper.
 */
package app.di3;

import org.koin.core.Koin;

public final class KoinAwareBase implements KoinPropertyHost {
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
