/*
 * Supplies the active store value as an Observable. The database-backed TokenValueProvider is
 * tried first; if its stream errors, the IPC-backed one takes over, and any IPC error is replaced
 * by an empty string. Both providers have the same interface and are told apart only by Koin named
 * qualifiers, and every dependency is resolved lazily from the root scope.
 */
package app.userinfo;

import app.di3.KoinPropertyHost;
import app.token.ResultValueProvider;
import app.token.TokenValueProvider;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Observable;

import io.reactivex.functions.Function;

public final class UserInfoRepository implements ResultValueProvider, KoinPropertyHost {

    /**
     * Swapping these two qualifier names would swap which source is the primary and which is the
     * fallback.
     */
    private final Lazy dbDataSource = LazyKt.lazy(new UserInfoRepository$DbDataSourceFactory(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("userInfoDbDataSourceName"), null));
    private final Lazy ipcDataSource = LazyKt.lazy(new UserInfoRepository$IpcDataSourceFactory(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("userInfoIpcDataSourceName"), null));
    private final Lazy gson = LazyKt.lazy(new UserInfoRepository$GsonFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy dsAuthPrimaryTokenRepository = LazyKt.lazy(new UserInfoRepository$DsAuthTokenRepositoryFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy oAuthTokenRepository = LazyKt.lazy(new UserInfoRepository$OAuthTokenRepositoryFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy logger = LazyKt.lazy(new UserInfoRepository$RepositoryLoggerFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final String logTag = "UserInfoRepository";

    private final TokenValueProvider getDbDataSource() {
        return (TokenValueProvider) dbDataSource.getValue();
    }

    private final TokenValueProvider getIpcDataSource() {
        return (TokenValueProvider) ipcDataSource.getValue();
    }

    @Override
    public Observable getValue() {
        return getActiveStoreWithFallback();
    }

    public final Observable getActiveStoreWithFallback() {
        // The database source is resolved and its getValue called at once; the IPC source is
        // resolved only if this stream emits an error.
        Observable activeStoreFromDb = getDbDataSource().getValue();
        // Falls back to the IPC data source when the database lookup fails.
        Observable flatMap = activeStoreFromDb.onErrorResumeNext(new Function() {
            public final Observable recover(Throwable error) {
                // Example: the database stream errors, then the IPC stream also errors, so the
                // subscriber receives one "" and then completion instead of an error.
                return getIpcActiveStore();
            }

            @Override
            public Object apply(Object o) {
                return recover((Throwable) o);
            }
        });

        return flatMap;
    }

    public final Observable getIpcActiveStore() {
        Observable activeStoreFromIPCURI = getIpcDataSource().getValue();
        // Values emitted before an error still pass through; only the error itself is replaced.
        Observable onErrorResumeNext = activeStoreFromIPCURI.onErrorResumeNext(UserInfoRepository$EmptyStringOnError.INSTANCE);

        return onErrorResumeNext;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
