/*
 * Produces the active store URL as an RxJava Observable by asking trusted packages, one at a time,
 * through a TokenProviderClient, and stores the first URL found in a TokenStore. Every
 * collaborator is fetched lazily from Koin's root scope through the factory lambdas, so
 * construction itself needs only Koin. Calling getValue logs at once, but the package queries run
 * separately for each subscription: success saves the URL, emits it and completes, while finding
 * no URL ends the stream with an EmptyException error.
 */
package app.userinfo;

import android.content.Context;
import android.content.pm.PackageManager;

import app.di3.KoinPropertyHost;
import app.exception.EmptyException;
import app.jobs.KeyValueListener;
import app.token.TokenStore;
import app.token.TokenValueProvider;
import authmanager.provider.CertHashUtils;
import authmanager.provider.TokenProviderClient;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class UserInfoIpcDataSource implements TokenValueProvider, KoinPropertyHost {

    /**
     * Field initializers call getKoin during construction; each Lazy defers its Scope.get until
     * the first getValue and then caches the result.
     */
    private final Lazy logger = LazyKt.lazy(new UserInfoIpcDataSource$LoggerFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy context = LazyKt.lazy(new UserInfoIpcDataSource$ContextFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy trustedAppsProvider = LazyKt.lazy(new UserInfoIpcDataSource$TrustedAppsFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy ssoUtils = LazyKt.lazy(new UserInfoIpcDataSource$SsoUtilsFactory(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy userInfoDbOperationHelper = LazyKt.lazy(new UserInfoIpcDataSource$DbHelperFactory(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("userInfoDBHelperName"), null));
    private final String logTag = "UserInfoIPCDataSource";

    @Override
    public Observable getValue() {
        ((KeyValueListener) logger.getValue()).onStarted(logTag, "!@ triggering ipc data source...");

        return Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter emitter) throws PackageManager.NameNotFoundException {
                // Stays null if the package list is empty or every query returns null, and that
                // sends control to the error branch below.
                String urlStr = null;
                // Ask each trusted app for the active store URL until one returns it.
                for (final String trustedPacket : ((CertHashUtils) UserInfoIpcDataSource.this.trustedAppsProvider.getValue()).getTrustedPackages((Context) UserInfoIpcDataSource.this.context.getValue())) {
                    ((KeyValueListener) UserInfoIpcDataSource.this.logger.getValue()).onStarted(UserInfoIpcDataSource.this.logTag, "!@ fetching from app " + trustedPacket);
                    urlStr = ((TokenProviderClient) UserInfoIpcDataSource.this.ssoUtils.getValue()).queryStoreUrl(trustedPacket, "v1/userdetail/activeStore");
                    // Stops at the first hit: with packages A, B, C, where A returns null and B
                    // returns a URL, C is never queried.
                    if (urlStr != null) break;
                }

                if (urlStr != null) {
                    // Saving comes before onNext, so subscribers only see a URL that is already
                    // stored; if setToken throws, Observable.create delivers that exception as
                    // onError and nothing is emitted.
                    UserInfoIpcDataSource.this.saveUrl(urlStr);
                    emitter.onNext(urlStr);
                    emitter.onComplete();
                } else {
                    emitter.onError(new EmptyException());
                }
            }

        });
    }

    public void saveUrl(String url) {
        ((TokenStore) userInfoDbOperationHelper.getValue()).setToken(url);
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
