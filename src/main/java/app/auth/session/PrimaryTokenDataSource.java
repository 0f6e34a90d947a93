/*
 * Token data source that keeps the inherited secondary-store wiring and adds a second store for
 * two operations. Construction first runs SecondaryTokenDataSource's constructor, which creates
 * the lazy for "secondaryDbDataSourceName", then adds lazies for ssoUtils and the primary store.
 * discardToken and requestToken null-check their argument and forward to the primary store,
 * resolving it on first call. One instance can therefore end up holding two resolved stores: the
 * primary after a discard or fetch, and the secondary only after a URL lookup.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;

import database.SecondaryTokenDataSourceContract;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;
import io.reactivex.Observable;

/**
 * Redirects token discard and token fetch to the store named "primaryDbDataSourceName".
 * requestTokenForUrl is not overridden, so URL lookups still go to the inherited secondary store.
 */
public final class PrimaryTokenDataSource extends SecondaryTokenDataSource {
    /**
     * Resolved through PrimaryTokenSsoUtilsProvider as TokenProviderClient, with no qualifier.
     */
    private final Lazy ssoUtils;
    private final Lazy dbDataSourcePrimary;

    /**
     * This getter is private, so it sits beside the base class's own private getter instead of
     * overriding it. The cast assumes the definition under "primaryDbDataSourceName" implements
     * SecondaryTokenDataSourceContract.
     */
    private final SecondaryTokenDataSourceContract getDbDataSourcePrimary() {
        Lazy lazy = this.dbDataSourcePrimary;
        // Index 1 of propertyDelegates3 matches dbDataSourcePrimary, and index 0 is ssoUtils. The
        // returned value comes from the Lazy alone.
        KProperty property = propertyDelegates3[1];
        return (SecondaryTokenDataSourceContract)lazy.getValue();
    }

    @Override
    public void discardToken(RequestParamInternal requestParamInternal) {
        Intrinsics.checkNotNullParameter(requestParamInternal, "requestParamInternal");
        // The call goes to the primary store only, so a token held in the secondary store is not
        // discarded by this override.
        this.getDbDataSourcePrimary().discardToken(requestParamInternal);
    }

    @Override
    public Observable requestToken(RequestParamInternal requestParamInternal) {
        Intrinsics.checkNotNullParameter(requestParamInternal, "requestParamInternal");
        // The primary store's Observable is returned unchanged, with no fallback to the secondary
        // store if it errors or emits nothing.
        return this.getDbDataSourcePrimary().getToken(requestParamInternal);
    }

    public PrimaryTokenDataSource() {
        // The base constructor runs before ssoUtils and dbDataSourcePrimary are assigned. It only
        // calls getKoin, which this class does not override, so it never reads those still-null
        // fields.
        super();
        Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        Lazy lazy = LazyKt.lazy(new PrimaryTokenSsoUtilsProvider(rootScope, null, null));
        this.ssoUtils = lazy;
        // This is the same name PrimaryTokenRepository uses for tokenDbDataSource, so both classes
        // resolve the same Koin definition.
        StringQualifier qualifier = QualifierKt.named("primaryDbDataSourceName");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryDbDataSourceProvider(rootScope, qualifier, null));
        this.dbDataSourcePrimary = lazy;
    }

    // Property references of the lazily injected properties, in declaration order.
    static final KProperty[] propertyDelegates3 = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenDataSource.class), "ssoUtils", "getSsoUtils()Lcom/pelvaro/authmanagerlite/sso/SSOUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenDataSource.class), "dbDataSourcePrimary", "getDbDataSourcePrimary()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthSecondaryTokenDataSource;"))};
}
