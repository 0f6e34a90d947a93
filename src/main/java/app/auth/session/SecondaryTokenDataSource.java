/*
 * Token data source that forwards each call to one store, resolved lazily from Koin's root scope
 * under "secondaryDbDataSourceName". The constructor only builds the Lazy, so the store is looked
 * up on the first discardToken, requestTokenForUrl or requestToken call and reused afterwards.
 * Each of those methods null-checks its argument before touching the store. The constructor calls
 * nothing a subclass overrides, so subclasses can safely assign their own lazies after super()
 * returns.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;

import database.DbHelperContract;
import database.SecondaryTokenDataSourceContract;
import app.di3.KoinPropertyHost;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;
import io.reactivex.Observable;

/**
 * Open base that forwards token discards and lookups to the store registered as
 * "secondaryDbDataSourceName". PrimaryTokenDataSource redirects two of the three calls.
 */
public class SecondaryTokenDataSource implements KoinPropertyHost, DbHelperContract {
    /**
     * Holds the SecondaryTokenDbDataSourceProvider until first read, then the resolved store.
     */
    private final Lazy dbDataSourceSecondary;

    /**
     * This getter is private, so a subclass's overrides cannot reroute it. requestTokenForUrl
     * therefore always reaches this store.
     */
    private final SecondaryTokenDataSourceContract getDbDataSourceSecondary() {
        Lazy lazy = this.dbDataSourceSecondary;
        // Index 0 is the only entry in propertyDelegates and matches dbDataSourceSecondary. The
        // returned value comes from the Lazy alone.
        KProperty property = propertyDelegates[0];
        return (SecondaryTokenDataSourceContract)lazy.getValue();
    }

    @Override
    public void discardToken(RequestParamInternal requestParamInternal) {
        Intrinsics.checkNotNullParameter(requestParamInternal, "requestParamInternal");
        // A null argument is rejected by the Kotlin null check before the store is resolved, so a
        // failing call does not trigger the lookup.
        this.getDbDataSourceSecondary().discardToken(requestParamInternal);
    }

    @Override
    public Observable requestTokenForUrl(String serviceUrl) {
        Intrinsics.checkNotNullParameter(serviceUrl, "serviceUrl");
        // URL lookups go to getAuthChallengeForUrl on the store rather than getToken, and the
        // store's Observable is returned unchanged.
        return this.getDbDataSourceSecondary().getAuthChallengeForUrl(serviceUrl);
    }

    @Override
    public Observable requestToken(RequestParamInternal requestParamInternal) {
        Intrinsics.checkNotNullParameter(requestParamInternal, "requestParamInternal");
        // PrimaryTokenDataSource overrides this method, so for that subclass this body never runs
        // and the secondary store is not used for fetches.
        return this.getDbDataSourceSecondary().getToken(requestParamInternal);
    }

    /**
     * Delegates to KoinPropertyHost.KoinPropertyHelper.resolveKoin. Subclasses inherit this method
     * and use it for their own lookups.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    public SecondaryTokenDataSource() {
        // getKoin is the only call made during construction. When a subclass is being built, its
        // own fields are still unassigned at this point, and none are read here.
        StringQualifier qualifier = QualifierKt.named("secondaryDbDataSourceName");
        Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        Lazy lazy = LazyKt.lazy(new SecondaryTokenDbDataSourceProvider(rootScope, qualifier, null));
        this.dbDataSourceSecondary = lazy;
    }

    // Property references of the lazily injected properties, in declaration order.
    static final KProperty[] propertyDelegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SecondaryTokenDataSource.class), "dbDataSourceSecondary", "getDbDataSourceSecondary()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthSecondaryTokenDataSource;"))};
}
