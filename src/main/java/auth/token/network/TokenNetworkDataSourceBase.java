package auth.token.network;

import app.di3.AmlClientDependency;
import app.di3.AppStateHelperImpl;
import app.di3.KoinPropertyHost;

import common.BuildUtils;

import contracts.Logger;

import dd.c0_2;
import dd.w_2;

import java.util.concurrent.CountDownLatch;

import kd.k_2;

import login.AuthLoginAccess;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

import qb.p_2;

import storage.TokenStore;

/**
 * Base for token network sources, holding dependencies resolved from the Koin root scope.
 */
public abstract class TokenNetworkDataSourceBase implements KoinPropertyHost {

    private final g_2 logger$delegate;

    private final g_2 buildUtils$delegate;

    private final g_2 appStateHelper$delegate;

    private final g_2 authLogin$delegate;

    private final g_2 amlClientDependency$delegate;

    private final g_2 scheduler$delegate;

    static final k_2[] propertyDelegates;

    /**
     * With a count of one, the first countDown releases every waiter, and the latch can never be
     * reset.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    private TokenStore tokenStore = new TokenStore();

    private final String tag = "TokenNetworkDataSourceBase";

    static {
        // One entry per delegate field, in the same order. Names and signatures must match those
        // properties.
        propertyDelegates = new k_2[]{c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "buildUtils", "getBuildUtils()Lcom/pelvaro/authmanagerlite/common/BuildUtils;")), c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "appStateHelper", "getAppStateHelper()Lcom/pelvaro/authmanagerlite/IAppStateHelper;")), c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "authLogin", "getAuthLogin()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IAuthLogin;")), c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "amlClientDependency", "getAmlClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), c0_2.g(new w_2(c0_2.b(TokenNetworkDataSourceBase.class), "scheduler", "getScheduler()Lio/reactivex/Scheduler;"))};
    }

    /**
     * getKoin is overridable and is called here in the constructor, so an override runs before the
     * subclass's own fields are set.
     */
    public TokenNetworkDataSourceBase() {
        // each dependency is resolved lazily from the Koin root scope
        Scope loggerScope = getKoin().getRootScope();
        logger$delegate = h_2.a(() -> loggerScope.get(c0_2.b(Logger.class), null, null));
        Scope buildUtilsScope = getKoin().getRootScope();
        buildUtils$delegate = h_2.a(() -> buildUtilsScope.get(c0_2.b(BuildUtils.class), null, null));
        Scope appStateHelperScope = getKoin().getRootScope();
        appStateHelper$delegate = h_2.a(() -> appStateHelperScope.get(c0_2.b(AppStateHelperImpl.class), null, null));
        Scope authLoginScope = getKoin().getRootScope();
        authLogin$delegate = h_2.a(() -> authLoginScope.get(c0_2.b(AuthLoginAccess.class), null, null));
        // Named qualifiers must match the names their bindings were registered under, or
        // resolution fails on first access.
        StringQualifier amlClientDependencyQualifier = QualifierKt.named("amlClientDependencyWrapper");
        Scope amlClientDependencyScope = getKoin().getRootScope();
        amlClientDependency$delegate = h_2.a(() -> amlClientDependencyScope.get(c0_2.b(AmlClientDependency.class), amlClientDependencyQualifier, null));
        StringQualifier schedulerQualifier = QualifierKt.named("schedulerIO");
        Scope schedulerScope = getKoin().getRootScope();
        scheduler$delegate = h_2.a(() -> schedulerScope.get(c0_2.b(p_2.class), schedulerQualifier, null));
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.DefaultImpls.getKoin(this);
    }
}
