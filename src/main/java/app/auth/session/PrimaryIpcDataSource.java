/*
 * Implements DSAuthPrimaryTokenDataSource and sets up five dependencies as lazy delegates, each
 * backed by a factory that queries the Koin root scope on first read. The constructor only builds
 * the delegates, so nothing is resolved from Koin until a delegate's value is taken. getKoin must
 * already work during construction, because each delegate needs the root scope. The static array
 * records property metadata in the same order as the delegate fields.
 */
package app.auth.session;

import app.di3.KoinPropertyHost;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import datasource.DSAuthPrimaryTokenDataSource;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;

public final class PrimaryIpcDataSource implements KoinPropertyHost, DSAuthPrimaryTokenDataSource {
    // Property metadata of the lazily injected fields below, in declaration order.
    static final KProperty[] $$delegatedProperties;
    private final Lazy trustedAppsProvider$delegate;
    private final Lazy logger$delegate;
    private final Lazy ssoUtils$delegate;
    private final Lazy context$delegate;
    private final Lazy dbOperationHelper$delegate;
    private final String logTag = "DSAuthPrimaryIPCDataSource";

    public PrimaryIpcDataSource() {
        Lazy lazy;
        Lazy lazy2;
        Lazy lazy3;
        Lazy lazy4;
        Lazy lazy5;

        // Each delegate takes the root scope from getKoin() at construction time; LazyKt.lazy in
        // its default mode runs the factory at most once, under synchronization, and caches the
        // result.
        lazy = LazyKt.lazy(
                (new TrustedAppsProviderFactory(this.getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.trustedAppsProvider$delegate = lazy;
        lazy2 = LazyKt.lazy(
                (new KeyValueListenerFactory(this.getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.logger$delegate = lazy2;
        lazy3 = LazyKt.lazy(
                (new SsoUtilsFactory(this.getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.ssoUtils$delegate = lazy3;
        lazy4 = LazyKt.lazy(
                (new ContextFactory(this.getKoin().getScopeRegistry().getRootScope(), (Qualifier) null, (Function0) null)));

        this.context$delegate = lazy4;
        // The named qualifier primaryDBHelper makes Koin pick that specific DbHelperContract
        // definition instead of the unqualified one; the other four delegates pass null.
        lazy5 = LazyKt.lazy(
                (new DbOperationHelperFactory(this.getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("primaryDBHelper"), (Function0) null)));

        this.dbOperationHelper$delegate = lazy5;
    }

    @Override
    public boolean logout(RequestTokenResponse requestTokenResponse, String storeUrl) {
        throw new UnsupportedOperationException();
    }

    static {
        // Metadata order is trustedAppsProvider, logger, ssoUtils, context, dbOperationHelper,
        // matching the delegate fields, so any getter that indexes this array must follow that
        // order.
        KProperty[] properties = new KProperty[]{Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryIpcDataSource.class), "trustedAppsProvider", "getTrustedAppsProvider()Lcom/pelvaro/authmanagerlite/sso/TrustedAppsProvider;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryIpcDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryIpcDataSource.class), "ssoUtils", "getSsoUtils()Lcom/pelvaro/authmanagerlite/sso/SSOUtils;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryIpcDataSource.class), "context", "getContext()Landroid/content/Context;"))), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryIpcDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthDbOperationHelper;")))};
        $$delegatedProperties = properties;
    }

    @Override
    public Koin getKoin() {
        // Delegates to KoinPropertyHost.KoinPropertyHelper.resolveKoin; the constructor calls this
        // five times before any delegate is read.
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
