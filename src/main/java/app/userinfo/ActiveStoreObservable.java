/*
 * Exposes the stored active-store value as an RxJava Observable that emits it once or fails. Its
 * two collaborators, a TokenStore bound under a named qualifier and a logger, come from the root
 * Koin scope the first time the lazy getters run. Each subscription to the Observable from
 * getValue reads the store afresh, so nothing is cached between subscribers. The static access
 * methods let the anonymous subscribe callback reach the private getters and the log tag.
 */
package app.userinfo;

import app.di3.KoinPropertyHost;
import app.exception.EmptyException;
import app.jobs.KeyValueListener;
import app.token.TokenStore;
import app.token.TokenValueProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class ActiveStoreObservable implements KoinPropertyHost, TokenValueProvider {

    static final KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ActiveStoreObservable.class), "userInfoDbOperationHelperImpl", "getUserInfoDbOperationHelperImpl()Lcom/pelvaro/authmanagerlite/userinfo/contracts/IUserInfoDbOperationHelperImpl;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ActiveStoreObservable.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))
    };
    /**
     * Tag passed as the first argument to each log call made by the subscribe callback.
     */
    private final String sourceName = "UserInfoDbSource";
    /**
     * Resolved once, on first read through getUserInfoDbHelper, with the qualifier selecting the
     * TokenStore binding registered under that name.
     */
    private final Lazy userInfoDbHelper$delegate = LazyKt.lazy(new UserInfoHelperProvider(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("userInfoDBHelperName"), null));
    private final Lazy logger$delegate = LazyKt.lazy(new LoggerProvider(getKoin().getScopeRegistry().getRootScope(), null, null));

    /**
     * Returns the memoized TokenStore; the first call triggers the Koin lookup in
     * UserInfoHelperProvider.
     */
    private final TokenStore getUserInfoDbHelper() {
        Lazy lazy = this.userInfoDbHelper$delegate;
        KProperty kProperty = $$delegatedProperties[0];
        return (TokenStore) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty kProperty = $$delegatedProperties[1];
        return (KeyValueListener) lazy.getValue();
    }

    @Override
    public Observable getValue() {
        // Deferred: nothing is read until subscription, and each subscriber triggers its own read
        // of the stored value.
        Observable create = Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                CharSequence beforeUserSignInToken = getUserInfoDbHelper().getToken();
                // A null or zero-length value counts as no active store, so control falls through
                // to the error path. For example, an empty string passes the null check but fails
                // the length check.
                if (beforeUserSignInToken != null) {
                    if (beforeUserSignInToken.length() != 0) {
                        getLogger().onStarted(accessSourceName(ActiveStoreObservable.this), "!@ Found active store in db ...");
                        it.onNext(beforeUserSignInToken);
                        // The stream emits exactly one value and then completes; the return keeps
                        // control from reaching the error path below.
                        it.onComplete();
                        return;
                    }
                }
                getLogger().onFinished(accessSourceName(ActiveStoreObservable.this), "!@ No active store in db ...");
                // Subscribers must handle onError for the empty case, because nothing is emitted
                // before this error.
                it.onError(new EmptyException());
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(create, "Observable.create {\n    …)\n            }\n        }");
        return create;
    }

    @Override
    public Koin getKoin() {
        // The field initializers above call this during construction to reach the root scope.
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    public static final TokenStore accessUserInfoDbHelper(ActiveStoreObservable activeStoreObservable) {
        return activeStoreObservable.getUserInfoDbHelper();
    }

    public static final KeyValueListener accessLogger(ActiveStoreObservable activeStoreObservable) {
        return activeStoreObservable.getLogger();
    }

    /**
     * Static accessor used by the subscribe callback to read the private log tag.
     */
    public static final String accessSourceName(ActiveStoreObservable activeStoreObservable) {
        return activeStoreObservable.sourceName;
    }

    /**
     * Function0 handed to LazyKt.lazy. Its invoke runs on the lazy's first getValue and asks the
     * stored scope for a TokenStore, using the given qualifier and parameter supplier.
     */
    public static final class UserInfoHelperProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public UserInfoHelperProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(TokenStore.class), this.qualifier, this.parameters);
        }
    }

    /**
     * Same pattern as UserInfoHelperProvider but for KeyValueListener. It is built here with a
     * null qualifier and null parameters, so the unqualified binding is returned.
     */
    public static final class LoggerProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.qualifier, this.parameters);
        }
    }
}
