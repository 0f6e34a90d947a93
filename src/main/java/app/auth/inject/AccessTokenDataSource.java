/*
 * Builds an OAuthTokenSource whose collaborators all come from the Koin root scope. The
 * constructor wraps one lookup object per dependency in a Kotlin Lazy, so nothing is resolved
 * until a field's value is first read. Each nested lookup class captures a scope, an optional
 * qualifier and optional parameters, and when invoked it asks that scope for one fixed type. The
 * Koin instance is found through the KoinPropertyHost helper, and the constructor needs it before
 * any field is set. Only the TokenStore lookup uses a named qualifier; the rest take the scope's
 * unqualified definitions.
 */
package app.auth.inject;

import token.OAuthTokenSource;
import android.content.Context;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.token.TokenStore;

import authmanager.provider.TokenProviderClient;

import org.koin.core.component.KoinComponent;

import kotlin.jvm.functions.Function0;

import com.google.gson.Gson;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KClass;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class AccessTokenDataSource implements KoinPropertyHost, KoinComponent, OAuthTokenSource {

    private final String tag;
    /**
     * Each Lazy below holds its lookup until the first read and then caches the resolved object.
     * LazyKt.lazy defaults to synchronized mode, so concurrent first reads still run the lookup
     * once.
     */
    private final Lazy context;
    private final Lazy gson;
    private final Lazy logger;
    private final Lazy userInfoDbOperationHelper;
    private final Lazy tokenContentUtils;

    /**
     * Holds one property reference per Lazy field, in the same order as the fields. They carry
     * only names and getter signatures, and the constructor does not read them.
     */
    static final KProperty[] propertyDelegates = {
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AccessTokenDataSource.class), "context", "getContext()Landroid/content/Context;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AccessTokenDataSource.class), "gson", "getGson()Lcom/google/gson/Gson;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AccessTokenDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AccessTokenDataSource.class), "userInfoDbOperationHelperImpl", "getUserInfoDbOperationHelperImpl()Lcom/pelvaro/authmanagerlite/userinfo/contracts/IUserInfoDbOperationHelperImpl;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AccessTokenDataSource.class), "tokenContentUtils", "getTokenContentUtils()Lcom/pelvaro/authmanagerlite/common/TokenContentUtils;"))
    };

    /**
     * No dependency is resolved here. A missing Koin definition shows up only when the matching
     * field is first read, not when this object is constructed.
     */
    public AccessTokenDataSource() {
        this.tag = "AccessTokenDbDataSource";
        // getKoin() is called during construction, so the Koin instance must already be reachable
        // when this object is created, even though every dependency is resolved later.
        Scope scope = getKoin().getScopeRegistry().getRootScope();
        this.context = LazyKt.lazy(new ContextLookup(scope, null, null));
        Scope scope2 = getKoin().getScopeRegistry().getRootScope();
        this.gson = LazyKt.lazy(new GsonLookup(scope2, null, null));
        final Scope scope3 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new ServiceLookup(scope3, null, null));
        // The TokenStore lookup is keyed by this name, so it picks the definition registered under
        // named("userInfoDBHelperName") rather than the unqualified one. A mismatch in the name
        // surfaces only on the first read.
        StringQualifier qualifier = QualifierKt.named("userInfoDBHelperName");
        Scope scope4 = getKoin().getScopeRegistry().getRootScope();
        this.userInfoDbOperationHelper = LazyKt.lazy(new DbHelperLookup(scope4, qualifier, null));
        Scope scope5 = getKoin().getScopeRegistry().getRootScope();
        this.tokenContentUtils = LazyKt.lazy(new UtilsLookup(scope5, null, null));
    }

    /**
     * Overrides the KoinComponent lookup and delegates to the KoinPropertyHost helper, so every
     * root-scope lookup in this class goes through that helper's Koin instance.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Deferred lookup of the Android Context. The owning Lazy runs invoke(), which returns what
     * the captured scope holds for Context, using the captured qualifier and parameters (both null
     * here).
     */
    static final class ContextLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ContextLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        /**
         * Called by the Lazy on its first read. Scope.get looks up the KClass with the given
         * qualifier and parameters; if no definition exists, this call throws, and so does that
         * first read.
         */
        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(Context.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Deferred lookup of Gson from the captured scope. Like the other lookups it does no caching
     * of its own and relies on the Lazy for that.
     */
    static final class GsonLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public GsonLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(Gson.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves KeyValueListener, which is the object stored in the logger field.
     */
    static final class ServiceLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ServiceLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(KeyValueListener.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves TokenStore under the qualifier passed in. This is the only lookup in the class that
     * receives a non-null qualifier.
     */
    static final class DbHelperLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public DbHelperLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(TokenStore.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves TokenProviderClient for the tokenContentUtils field. The requested type is fixed in
     * invoke() and does not come from the field.
     */
    static final class UtilsLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public UtilsLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(TokenProviderClient.class);
            return scope.get(reference, qualifier, parameters);
        }
    }
}
