/*
 * Stores and reads auth challenges and per-user tokens through TokenContentProvider URIs, with
 * every collaborator pulled lazily from the Koin root scope. getToken maps the request's user to
 * an auth id through the user-info store, then reads the tokens table by auth id, service and
 * realm. It emits a valid token, or deletes an expired row and fails with EmptyException.
 * resolveAuthChallenge tries an exact serviceUrl match and, on EmptyException when the request
 * allows likely tokens, retries with a prefix match. Every failure path in the readers is turned
 * into EmptyException, and that single error type is what the fallback and callers test for.
 */
package app.auth.session;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;
import com.pelvaro.authmanagerlite.data.EventConstant;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.TokenType;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import database.DestroyTokensUtils;
import database.SecondaryTokenDataSourceContract;
import auth.challenge.ChallengeJsonStep;
import app.common.TokenProviderUtils;
import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.exception.EmptyException;
import app.jobs.KeyValueListener;
import result.TokenResult;
import app.token.TokenStore;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

/**
 * Stores and reads auth challenges and secondary tokens through {@link TokenContentProvider}.
 */
public class DSAuthDbDataSource implements SecondaryTokenDataSourceContract, KoinPropertyHost {
    /**
     * Log tag passed with every logger call; the anonymous subscribers read it through tagOf.
     */
    private final String tag = "DSAuthDBDataSource";
    /**
     * Each Lazy runs its factory on the first getValue call and then reuses the result, so a
     * dependency needs to be registered in Koin only by the time it is first used, not when this
     * object is built.
     */
    private final Lazy context$delegate;
    private final Lazy gson$delegate;
    private final Lazy logger$delegate;
    private final Lazy destroyTokensUtils$delegate;
    private final Lazy userInfoDbOperationHelperImpl$delegate;
    private final Lazy tokenContentUtils$delegate;
    private final Lazy amlClientDependecy$delegate;

    /**
     * Property references in the same order as the delegates; each getter reads the entry at its
     * own index, 0 to 6.
     */
    static final KProperty[] $$delegatedProperties =
            {Reflection.property1(new PropertyReference1Impl
                    (Reflection.getOrCreateKotlinClass(DSAuthDbDataSource.class), "context",
                            "getContext()Landroid/content/Context;")),
                    Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass
                            (DSAuthDbDataSource.class), "gson", "getGson()Lcom/google/gson/Gson;")),
                    Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass
                            (DSAuthDbDataSource.class),
                            "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
                    Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass
                            (DSAuthDbDataSource.class), "destroyTokensUtils",
                            "getDestroyTokensUtils()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDestroyTokensUtils;")),
            Reflection.property1(new PropertyReference1Impl(Reflection
                            .getOrCreateKotlinClass(DSAuthDbDataSource.class),
                    "userInfoDbOperationHelperImpl",
                    "getUserInfoDbOperationHelperImpl()Lcom/pelvaro/authmanagerlite/userinfo/contracts/IUserInfoDbOperationHelperImpl;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass
                    (DSAuthDbDataSource.class),
                    "tokenContentUtils",
                    "getTokenContentUtils()Lcom/pelvaro/authmanagerlite/common/TokenContentUtils;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass
                    (DSAuthDbDataSource.class), "amlClientDependecy","getAmlClientDependecy()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;"))};

    /**
     * Every delegate is bound to the root scope with no parameters; only the user-info store and
     * the client dependency pass named qualifiers, so Koin picks those specific bindings instead
     * of the unnamed ones.
     */
    public DSAuthDbDataSource() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.context$delegate = LazyKt.lazy(new ContextFactory
                (rootScope, null, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.gson$delegate = LazyKt.lazy(new GsonFactory(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.logger$delegate = LazyKt.lazy(new LoggerFactory(rootScope3, null, null));
        Scope rootScope4 = getKoin().getScopeRegistry().getRootScope();
        this.destroyTokensUtils$delegate = LazyKt.lazy(new DestroyTokensUtilsFactory(rootScope4, null, null));
        StringQualifier named = QualifierKt.named("userInfoDBHelperName");
        Scope rootScope5 = getKoin().getScopeRegistry().getRootScope();
        this.userInfoDbOperationHelperImpl$delegate = LazyKt.lazy(new UserInfoDbHelperFactory(rootScope5, named, null));
        Scope rootScope6 = getKoin().getScopeRegistry().getRootScope();
        this.tokenContentUtils$delegate = LazyKt.lazy(new TokenContentUtilsFactory(rootScope6, null, null));
        StringQualifier named2 = QualifierKt.named("amlClientDependencyWrapper");
        Scope rootScope7 = getKoin().getScopeRegistry().getRootScope();
        this.amlClientDependecy$delegate = LazyKt.lazy(new AmlClientDependencyFactory(rootScope7, named2, null));
    }

    /**
     * Static accessors let the anonymous ObservableOnSubscribe and Function classes below reach
     * this instance's private getters and tag.
     */
    public static final TokenStore userInfoDbHelperOf(DSAuthDbDataSource dataSource) {
        return dataSource.getUserInfoDbOperationHelperImpl();
    }

    /**
     * Used by resolveAuthChallenge's error handler to start the prefix-match lookup for the same
     * URL.
     */
    public static final Observable resolveLikelyApproachOf(DSAuthDbDataSource dataSource, String url) {
        return dataSource.resolveAuthChallengeUsingLikelyApproach(url);
    }

    public static final Context contextOf(DSAuthDbDataSource dataSource) {
        return dataSource.getContext();
    }

    public static final Gson gsonOf(DSAuthDbDataSource dataSource) {
        return dataSource.getGson();
    }

    public static final KeyValueListener loggerOf(DSAuthDbDataSource dataSource) {
        return dataSource.getLogger();
    }

    public static final String tagOf(DSAuthDbDataSource dataSource) {
        return dataSource.tag;
    }

    public static final DestroyTokensUtils destroyTokensUtilsOf(DSAuthDbDataSource dataSource) {
        return dataSource.getDestroyTokensUtils();
    }

    /**
     * The first call resolves the Context from Koin; later calls return the cached instance.
     */
    private final Context getContext() {
        Lazy lazy = this.context$delegate;
        KProperty kProperty = $$delegatedProperties[0];
        return (Context) lazy.getValue();
    }

    private final Gson getGson() {
        Lazy lazy = this.gson$delegate;
        KProperty kProperty = $$delegatedProperties[1];
        return (Gson) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty kProperty = $$delegatedProperties[2];
        return (KeyValueListener) lazy.getValue();
    }

    private final DestroyTokensUtils getDestroyTokensUtils() {
        Lazy lazy = this.destroyTokensUtils$delegate;
        KProperty kProperty = $$delegatedProperties[3];
        return (DestroyTokensUtils) lazy.getValue();
    }

    private final TokenStore getUserInfoDbOperationHelperImpl() {
        Lazy lazy = this.userInfoDbOperationHelperImpl$delegate;
        KProperty kProperty = $$delegatedProperties[4];
        return (TokenStore) lazy.getValue();
    }

    private final TokenProviderUtils getTokenContentUtils() {
        Lazy lazy = this.tokenContentUtils$delegate;
        KProperty kProperty = $$delegatedProperties[5];
        return (TokenProviderUtils) lazy.getValue();
    }

    /**
     * updateToken returns the user's auth id for this realm and store URL, or -1 when no user is
     * found; in that case nothing is deleted and the log reports 0 rows.
     */
    @Override
    public void discardToken(RequestParamInternal requestParamsInternal) {
        AuthChallenge authChallenge = requestParamsInternal.getAuthChallenge();
        String realm = authChallenge.extractRealmSegment();
        int updateToken = getUserInfoDbOperationHelperImpl().updateToken(requestParamsInternal.getUserInfo(), realm, requestParamsInternal.getStoreUrl());
        int i = 0;
        if (updateToken != -1) {
            // The auth id, service root hint and realm fill the three placeholders in order; for
            // example, id 7 deletes rows with userAuthId '7' for that service and realm.
            String[] strArr = {String.valueOf(updateToken), authChallenge.getServicerootHint(), authChallenge.getRealm()};
            i = getContext().getContentResolver().delete
                    (TokenContentProvider.Companion.getTokensUri(),
                            "userAuthId=? AND service=? AND realm=?", strArr);
        }
        // i stays 0 when no user matched, so the message always carries a row count.
        getLogger().onStarted(this.tag, "!@ discarded token for " + authChallenge.getRealm() + " deleted rows " + i + " ");
    }

    /**
     * Removes every token row whose userAuthId belongs to one of the entries returned for
     * storeUrl, in a single delete.
     */
    @Override
    public void discardTokensForUrl(String storeUrl) {
        Uri tokensUri = TokenContentProvider.Companion.getTokensUri();
        ArrayList<String> entries = getUserInfoDbOperationHelperImpl().getEntries(storeUrl);
        // One placeholder group is built for the entry count, and the entries array supplies the
        // matching selection arguments in the same order.
        String placeholders = getTokenContentUtils().createPlaceholders(entries.size());
        StringBuilder sb = new StringBuilder();
        sb.append("userAuthId IN (");
        sb.append(placeholders);
        sb.append(")");
        String str = sb.toString();
        Object[] array = entries.toArray(new String[0]);
        String[] strArr = (String[]) array;
        // The size check comes after the selection is built, so an empty entry list never reaches
        // the provider and only a log line is written.
        if (entries.size() > 0) {
            int delete = getContext().getContentResolver().delete(tokensUri, str, strArr);
            getLogger().onStarted(this.tag, "!@ discarded tokens for " + storeUrl + " deleted rows " + delete + " ");
            return;
        }
        getLogger().onStarted(this.tag, "!@ no valid entry found for  " + storeUrl);
    }

    /**
     * Observable.create defers the work until subscription, so each subscriber repeats the
     * lookups; the stream emits one TokenResult.Success and completes, or ends with
     * EmptyException.
     */
    @Override
    public Observable getToken(final RequestParamInternal requestParamInternal) {
        Observable<Object> create = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public final void subscribe(ObservableEmitter<Object> observableEmitter) {
                AuthChallenge authChallenge = requestParamInternal.getAuthChallenge();
                String realm = authChallenge.extractRealmSegment();
                int updateToken = DSAuthDbDataSource.userInfoDbHelperOf(DSAuthDbDataSource.this).updateToken
                        (requestParamInternal.getUserInfo(), realm, requestParamInternal.getStoreUrl());
                // -1 means the store found no user for this realm and URL, which is handled like a
                // missing token.
                if (updateToken != -1) {
                    String[] strArr = {String.valueOf(updateToken), authChallenge.getServicerootHint(), authChallenge.getRealm()};
                    // The projection fixes column 0 as tokenType and column 1 as the JSON data,
                    // which the reads below rely on.
                    Cursor query = DSAuthDbDataSource.contextOf(DSAuthDbDataSource.this).getContentResolver().query(
                            TokenContentProvider.Companion.getTokensUri(),
                            new String[]{"tokenType", "data"}, "userAuthId=? AND service=? AND realm=?", strArr, null);
                    // The cursor is closed like Kotlin's use block, also when it is null
                    try {
                        // Only the first matching row is used; extra rows for the same auth id,
                        // service and realm are ignored.
                        if (query != null && query.moveToFirst()) {
                            String tokenType = query.getString(0);
                            // The data column holds a Gson-serialised RequestTokenResponse;
                            // validity is decided by its own isTokenValid.
                            RequestTokenResponse requestTokenResponse = (RequestTokenResponse) DSAuthDbDataSource.gsonOf(DSAuthDbDataSource.this).fromJson(query.getString(1), RequestTokenResponse.class);
                            if (requestTokenResponse.isTokenValid()) {
                                DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Found valid token in db ...");
                                observableEmitter.onNext(new TokenResult.Success(requestTokenResponse));
                                // The obtained event is published after the value is delivered but
                                // before completion.
                                DSAuthDbDataSource.this.publishSecondaryTokenObtained();
                                observableEmitter.onComplete();
                                Unit unit = Unit.INSTANCE;
                            } else {
                                DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted
                                        (DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ db token expired, invalidating cache for key " + authChallenge.getRealm() + ".");
                                // Only tokens stored as PRIMARY are also passed to
                                // destroyTokensUtils; every expired row, of any type, is then
                                // deleted through discardToken, which repeats the auth-id lookup.
                                if (tokenType.equals(TokenType.PRIMARY.getValue())) {
                                    DestroyTokensUtils destroyTokensUtils = DSAuthDbDataSource.destroyTokensUtilsOf(DSAuthDbDataSource.this);
                                    destroyTokensUtils.destroyToken(requestTokenResponse);
                                }
                                DSAuthDbDataSource.this.discardToken(requestParamInternal);
                                DSAuthDbDataSource.this.publishSecondaryTokenNotObtained();
                                // tryOnError does not route the error to the global RxJava handler
                                // when the downstream is already disposed.
                                observableEmitter.tryOnError(new EmptyException());
                            }
                        } else {
                            DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ No token in db...");
                            DSAuthDbDataSource.this.publishSecondaryTokenNotObtained();
                            observableEmitter.tryOnError(new EmptyException());
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(query, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(query, null);
                } else {
                    DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ No user associated in db...");
                    DSAuthDbDataSource.this.publishSecondaryTokenNotObtained();
                    observableEmitter.tryOnError(new EmptyException());
                }
            }
        });
        return create;
    }

    /**
     * Exact-match lookup of a stored challenge; emits the parsed AuthChallenge and completes, or
     * fails with EmptyException.
     */
    @Override
    public Observable getAuthChallengeForUrl(final String serviceUrl) {
        final String[] strArr = {serviceUrl};
        Observable<AuthChallenge> create = Observable.create(new ObservableOnSubscribe<AuthChallenge>() {
            @Override
            public final void subscribe(ObservableEmitter<AuthChallenge> observableEmitter) {
                // A null projection returns the provider's full row; column 0 of that row is what
                // ChallengeJsonStep parses.
                Cursor query = DSAuthDbDataSource.contextOf(DSAuthDbDataSource.this).getContentResolver().query(
                        TokenContentProvider.Companion.getUrlChallengeUri(), null, "serviceUrl = ? ", strArr, null);
                try {
                    if (query != null && query.moveToFirst()) {
                        try {
                            AuthChallenge authChallenge = (AuthChallenge) new ChallengeJsonStep
                                    (query.getString(0)).execute();
                            DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Auth Challenge found in db");
                            observableEmitter.onNext(authChallenge);
                            observableEmitter.onComplete();
                        } catch (JsonSyntaxException unused) {
                            DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onFailed(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Parsing authchallenge from db failed");
                            observableEmitter.tryOnError(new EmptyException());
                        } catch (AuthChallengeException unused2) {
                            DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onFailed(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Auth challenge not valid");
                            observableEmitter.tryOnError(new EmptyException());
                        }
                    } else {
                        DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Auth Challenge not found in db");
                        observableEmitter.tryOnError(new EmptyException());
                    }
                } catch (Throwable th) {
                    CloseableKt.closeFinally(query, th);
                    throw th;
                }
                CloseableKt.closeFinally(query, null);
            }
        });
        return create;
    }

    /**
     * Stores the challenge as Gson JSON keyed by its service URL, which getAuthChallengeForUrl
     * later matches exactly.
     */
    @Override
    public void saveAuthChallenge(UrlChallengeParamInternal urlChallengeParamInternal) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("serviceUrl", urlChallengeParamInternal.getServiceUrl());
        contentValues.put("challenge", getGson().toJson(urlChallengeParamInternal.getAuthChallenge()));
        ContentResolver contentResolver = getContext().getContentResolver();
        // With no ContentResolver the insert is skipped and the log shows a null path.
        Uri insert = contentResolver != null ? contentResolver.insert(TokenContentProvider.Companion.getUrlChallengeUri(), contentValues) : null;
        getLogger().onStarted(this.tag, "!@ saved authChallenge, path " + (insert != null ? insert.getLastPathSegment() : null) + " ");
    }

    /**
     * Only an EmptyException from the exact lookup, and only when getUseLikelyToken is true,
     * triggers the prefix lookup; every other error, or a disabled fallback, is re-emitted
     * unchanged through Observable.error.
     */
    @Override
    public Observable resolveAuthChallenge(final TokenRequestParams tokenRequest) {
        final String url = tokenRequest.getUrl().toString();
        Observable onErrorResumeNext = getAuthChallengeForUrl(url).onErrorResumeNext(new Function<Throwable, ObservableSource>() {
            public final ObservableSource recover(Throwable th) {
                return ((th instanceof EmptyException) && tokenRequest.getUseLikelyToken()) ? resolveLikelyApproachOf(DSAuthDbDataSource.this, url) : Observable.error(th);
            }

            @Override
            public ObservableSource apply(Throwable th) {
                return recover(th);
            }
        });
        return onErrorResumeNext;
    }

    /**
     * The entry log runs when the Observable is built, not when it is subscribed.
     */
    private final Observable resolveAuthChallengeUsingLikelyApproach(final String str) {
        getLogger().onFinished(this.tag, "Inside resolveAuthChallengeForUrlUsingLikelyApproach, Url : " + str);
        Observable<AuthChallenge> create = Observable.create(new ObservableOnSubscribe<AuthChallenge>() {
            @Override
            public final void subscribe(ObservableEmitter<AuthChallenge> observableEmitter) {
                try {
                    URL url = new URL(str);
                    // URLs without a query string are not matched by prefix and end with
                    // EmptyException right away.
                    if (url.getQuery() == null) {
                        DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onFinished(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this),
                                "!@Returning NoDataError() from resolveAuthChallenge with likely approach as query NULL for  Url : "
                                        + str);
                        observableEmitter.tryOnError(new EmptyException());
                        return;
                    }
                    String protocol = url.getProtocol();
                    String authority = url.getAuthority();
                    String path = url.getPath();
                    // Matches stored challenges whose URL starts with the request's scheme, authority and path
                    String[] strArr = {(path != null ? protocol + "://" + authority + path
                            : protocol + "://" + authority) + "%"};
                    // Sorting by _id DESC makes the first row the most recently inserted match.
                    Cursor query = DSAuthDbDataSource.contextOf(DSAuthDbDataSource.this).getContentResolver().query(
                            TokenContentProvider.Companion.getUrlChallengeUri(), null, "serviceUrl LIKE ? ", strArr, "_id DESC");
                    try {
                        if (query != null && query.moveToFirst()) {
                            try {
                                AuthChallenge authChallenge = (AuthChallenge) new ChallengeJsonStep
                                        (query.getString(0)).execute();
                                DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@Auth Challenge found in db using likely approach");
                                observableEmitter.onNext(authChallenge);
                                observableEmitter.onComplete();
                            } catch (JsonSyntaxException unused) {
                                DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onFailed(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this),
                                        "!@ Parsing authchallenge from db failed using likely approach");
                                observableEmitter.tryOnError(new EmptyException());
                            } catch (AuthChallengeException unused2) {
                                DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onFailed(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Auth challenge not valid using likely approach");
                                observableEmitter.tryOnError(new EmptyException());
                            }
                        } else {
                            DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Auth Challenge not found in db using likely approach");
                            observableEmitter.tryOnError(new EmptyException());
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(query, th);
                        throw th;
                    }
                    CloseableKt.closeFinally(query, null);
                } catch (MalformedURLException e) {
                    DSAuthDbDataSource.loggerOf(DSAuthDbDataSource.this).onStarted(DSAuthDbDataSource.tagOf(DSAuthDbDataSource.this), "!@ Got MalformedURLException while making URL");
                    observableEmitter.tryOnError(new EmptyException());
                }
            }
        });
        return create;
    }

    /**
     * Koin instance behind every lookup; the constructor calls this once for each delegate.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Protected so subclasses can reach the same lazily resolved client dependency.
     */
    protected final AmlClientDependency getAmlClientDependency() {
        Lazy lazy = this.amlClientDependecy$delegate;
        KProperty kProperty = $$delegatedProperties[6];
        return (AmlClientDependency) lazy.getValue();
    }

    /**
     * Passes the not-obtained event constant to the client dependency's removeStore; getToken
     * calls this on each of its failure paths.
     */
    public void publishSecondaryTokenNotObtained() {
        getAmlClientDependency().removeStore(EventConstant.Companion.getSECONDARY_TOKEN_NOT_OBTAINED());
    }

    /**
     * Passes the obtained event constant to removeStore; getToken calls this only after it emits a
     * valid token.
     */
    public void publishSecondaryTokenObtained() {
        getAmlClientDependency().removeStore(EventConstant.Companion.getSECONDARY_TOKEN_OBTAINED());
    }
}
