package app.userinfo;

import app.di3.KoinPropertyHost;
import app.token.ResultValueProvider;
import app.token.TokenValueProvider;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;

import pc.g_2;
import pc.h_2;

import qb.k_2;

import vb.d_2;

public final class UserInfoRepository implements ResultValueProvider, KoinPropertyHost {

    /**
     * Both data sources share the TokenValueProvider type. Only these qualifier names tell the
     * database binding and the IPC binding apart.
     */
    private final g_2 dbDataSource = h_2.a(new UserInfoRepository$DbDataSourceFactory(getKoin().getRootScope(), QualifierKt.named("userInfoDbDataSourceName"), null));
    private final g_2 ipcDataSource = h_2.a(new UserInfoRepository$IpcDataSourceFactory(getKoin().getRootScope(), QualifierKt.named("userInfoIpcDataSourceName"), null));
    private final g_2 gson = h_2.a(new UserInfoRepository$GsonFactory(getKoin().getRootScope(), null, null));
    private final g_2 dsAuthPrimaryTokenRepository = h_2.a(new UserInfoRepository$DsAuthTokenRepositoryFactory(getKoin().getRootScope(), null, null));
    private final g_2 oAuthTokenRepository = h_2.a(new UserInfoRepository$OAuthTokenRepositoryFactory(getKoin().getRootScope(), null, null));
    private final g_2 logger = h_2.a(new UserInfoRepository$RepositoryLoggerFactory(getKoin().getRootScope(), null, null));
    private final String logTag = "UserInfoRepository";

    private final TokenValueProvider getDbDataSource() {
        return (TokenValueProvider) dbDataSource.getValue();
    }

    private final TokenValueProvider getIpcDataSource() {
        return (TokenValueProvider) ipcDataSource.getValue();
    }

    @Override
    public k_2 getValue() {
        return getActiveStoreWithFallback();
    }

    /**
     * The database is tried first. Its errors lead to the IPC lookup, and IPC errors become an
     * empty string, so callers must treat "" as no store.
     */
    public final k_2 getActiveStoreWithFallback() {
        k_2 activeStoreFromDb = getDbDataSource().getValue();
        // Falls back to the IPC data source when the database lookup fails.
        k_2 flatMap = activeStoreFromDb.u(new d_2() {
            public final k_2 recover(Throwable error) {
                return getIpcActiveStore();
            }

            @Override
            public Object apply(Object o) {
                return recover((Throwable) o);
            }
        });

        return flatMap;
    }

    public final k_2 getIpcActiveStore() {
        k_2 activeStoreFromIPCURI = getIpcDataSource().getValue();
        // Any Throwable is mapped the same way, so EmptyException and failed package queries
        // cannot be told apart downstream.
        k_2 onErrorResumeNext = activeStoreFromIPCURI.u(UserInfoRepository$EmptyStringOnError.INSTANCE);

        return onErrorResumeNext;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.DefaultImpls.getKoin(this);
    }
}
