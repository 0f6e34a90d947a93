/*
 * Declares a base class whose constructor sets up six dependencies resolved lazily from the Koin
 * root scope, along with a one-count latch and a token store for subclasses. Nothing is fetched
 * from the container during construction. Each Lazy runs its lookup on first access and caches the
 * result. Two of the lookups pass a named qualifier, which picks one binding among several of the
 * same type. The constructor calls getKoin, so getKoin must work before any subclass fields are
 * assigned.
 */
package auth.token.network;

import app.di3.AmlClientDependency;
import app.di3.AppStateHelperImpl;
import app.di3.KoinPropertyHost;

import app.common.BuildUtils;

import app.jobs.KeyValueListener;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import java.util.concurrent.CountDownLatch;

import kotlin.reflect.KProperty;

import datasource.AuthLoginAccess;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Scheduler;

import storage.TokenStore;

public abstract class TokenNetworkDataSourceBase implements KoinPropertyHost {

    /**
     * Resolves the type bound as KeyValueListener, and reuses that instance after the first
     * access.
     */
    private final Lazy logger$delegate;

    private final Lazy buildUtils$delegate;

    private final Lazy appStateHelper$delegate;

    private final Lazy authLogin$delegate;

    private final Lazy amlClientDependency$delegate;

    private final Lazy scheduler$delegate;

    /**
     * Holds one Kotlin property reference per delegate, in declaration order, each built from the
     * name and getter signature given in the static block.
     */
    static final KProperty[] propertyDelegates;

    /**
     * Starts closed with a count of one, so a single countDown call releases every thread waiting
     * on it.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Each instance gets its own store, created during field initialization before the constructor
     * body runs.
     */
    private TokenStore tokenStore = new TokenStore();

    private final String tag = "TokenNetworkDataSourceBase";

    static {
        propertyDelegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "buildUtils", "getBuildUtils()Lcom/pelvaro/authmanagerlite/common/BuildUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "appStateHelper", "getAppStateHelper()Lcom/pelvaro/authmanagerlite/IAppStateHelper;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "authLogin", "getAuthLogin()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IAuthLogin;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "amlClientDependency", "getAmlClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TokenNetworkDataSourceBase.class), "scheduler", "getScheduler()Lio/reactivex/Scheduler;"))};
    }

    /**
     * Each lambda uses the root scope captured here, not one looked up again when the value is
     * first read.
     */
    public TokenNetworkDataSourceBase() {
        // each dependency is resolved lazily from the Koin root scope
        Scope loggerScope = getKoin().getScopeRegistry().getRootScope();
        logger$delegate = LazyKt.lazy(() -> loggerScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), null, null));
        Scope buildUtilsScope = getKoin().getScopeRegistry().getRootScope();
        buildUtils$delegate = LazyKt.lazy(() -> buildUtilsScope.get(Reflection.getOrCreateKotlinClass(BuildUtils.class), null, null));
        Scope appStateHelperScope = getKoin().getScopeRegistry().getRootScope();
        appStateHelper$delegate = LazyKt.lazy(() -> appStateHelperScope.get(Reflection.getOrCreateKotlinClass(AppStateHelperImpl.class), null, null));
        Scope authLoginScope = getKoin().getScopeRegistry().getRootScope();
        authLogin$delegate = LazyKt.lazy(() -> authLoginScope.get(Reflection.getOrCreateKotlinClass(AuthLoginAccess.class), null, null));
        // The named qualifier picks the binding registered under that name, whereas an unqualified
        // lookup of the same type would go to the unnamed definition.
        StringQualifier amlClientDependencyQualifier = QualifierKt.named("amlClientDependencyWrapper");
        Scope amlClientDependencyScope = getKoin().getScopeRegistry().getRootScope();
        amlClientDependency$delegate = LazyKt.lazy(() -> amlClientDependencyScope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), amlClientDependencyQualifier, null));
        // The "schedulerIO" name chooses which Scheduler binding is returned when more than one is
        // registered.
        StringQualifier schedulerQualifier = QualifierKt.named("schedulerIO");
        Scope schedulerScope = getKoin().getScopeRegistry().getRootScope();
        scheduler$delegate = LazyKt.lazy(() -> schedulerScope.get(Reflection.getOrCreateKotlinClass(Scheduler.class), schedulerQualifier, null));
    }

    /**
     * Returns whatever Koin instance the KoinPropertyHelper resolves for this host, and the
     * constructor depends on it for every lookup.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
