/*
 * AppStateHelperImpl implementation whose only code is resolveKoin-based container lookup.
 */
package app.di3;

import org.koin.core.Koin;

public final class KoinAwareImpl implements KoinPropertyHost, AppStateHelperImpl {
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
