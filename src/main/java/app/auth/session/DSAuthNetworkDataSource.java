/*
 * Obtains a token for a request by following a chain of authentication challenges, where each
 * challenge must be answered with a token got from the level beneath it. getToken starts the
 * chain. requestAuthChallenge finds a challenge for the current challenge's locations, either from
 * the database or by provoking a 401 with a tokenless POST. handleAuthChallenge then either reuses
 * a cached token or pushes new params and goes one level deeper. Once a cached token turns up,
 * resolveTopChallenge and resolveWithToken unwind the shared stack, posting each token to the
 * locations of the next popped params, until the outermost params yield the token that is emitted.
 * resolveAuthChallenge stands apart: it sends one request and emits the challenge from its 401
 * reply.
 */
package app.auth.session;

import app.di3.KoinPropertyHost;
import app.exception.EmptyException;
import app.exception.HttpException;
import app.exception.SimpleException;
import app.jobs.KeyValueListener;
import app.network.ApiClientFactory;
import app.network.HttpApi;
import auth.challenge.ChallengeParser;
import auth.token.network.TokenRequestFactory;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.HttpMethod;
import com.pelvaro.authmanagerlite.data.model.InternalResponse;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;
import database.DbHelperContract;
import database.SecondaryTokenDataSourceContract;
import android.util.Xml;
import java.io.IOException;
import java.io.StringReader;
import java.time.Instant;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;
import org.xmlpull.v1.XmlPullParser;
import result.TokenResult;
import retrofit2.Response;
import retrofit2.Call;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.Emitter;

public final class DSAuthNetworkDataSource implements KoinPropertyHost, SecondaryTokenDataSourceContract {
    // Metadata of the lazily injected properties
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "dsAuthUtils", "getDsAuthUtils()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthDbOperationHelper;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "networkTokenProvider", "getNetworkTokenProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "amClientDependency", "getAmClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DSAuthNetworkDataSource.class), "dsAuthPrimaryTokenRepository", "getDsAuthPrimaryTokenRepository()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthPrimaryTokenRepository;"))};
    public static final Companion Companion = new Companion(null);
    /**
     * This lock is static and shared by every instance, so getToken subscriptions on any instance
     * take turns resetting the stack and starting their chain. It only spans the synchronous part
     * of subscribe; callbacks delivered after subscribe returns run without it.
     */
    private static final Object lock = new Object();
    private static final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * This header's value is parsed into an AuthChallenge whenever a reply comes back with status
     * 401.
     */
    private final String authenticateHeader;
    /**
     * Holds pending request params, with the innermost challenge on top. getToken seeds it with
     * the caller's params, handleAuthChallenge pushes when it must go one level deeper, and
     * resolveTopChallenge pops once per token obtained.
     */
    private final Stack<RequestParamInternal> authChallengeStack;
    private final String tag;
    private final Lazy amClientDependency;
    private final Lazy dbOperationHelper;
    private final Lazy dsAuthPrimaryTokenRepository;
    private final Lazy dsAuthUtils;
    /**
     * Collects the subscriptions to the database lookups made by requestAuthChallenge and
     * handleAuthChallenge.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Lazy logger;
    private final Lazy networkTokenProvider;

    /**
     * This class serves only getToken and resolveAuthChallenge of the contract; this method and
     * the other two contract methods below throw after their argument check.
     */
    @Override
    public void saveAuthChallenge(UrlChallengeParamInternal urlChallengeParamInternal) {
        Intrinsics.checkParameterIsNotNull(urlChallengeParamInternal, "urlChallengeParamInternal");
        throw new UnsupportedOperationException();
    }

    @Override
    public void discardToken(RequestParamInternal requestParams) {
        Intrinsics.checkParameterIsNotNull(requestParams, "requestParamsInternal");
        throw new UnsupportedOperationException();
    }

    @Override
    public void discardTokensForUrl(String storeUrl) {
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        throw new UnsupportedOperationException();
    }

    /**
     * The Observable is cold: nothing runs until subscription, and each subscriber restarts the
     * chain from the caller's params.
     */
    @Override
    public Observable getToken(final RequestParamInternal requestParams) {
        Intrinsics.checkParameterIsNotNull(requestParams, "requestParamsInternal");
        Observable create = Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter emitter) {
                Intrinsics.checkParameterIsNotNull(emitter, "emitter");
                synchronized (lock) {
                    // Clearing first drops params left behind by an earlier chain that stopped on
                    // an error, so the caller's params are the last ones popped.
                    getAuthChallengeStack().clear();
                    getAuthChallengeStack().push(requestParams);
                    // Emission happens later, from the database lookup callbacks or from
                    // resolveWithToken, on whichever thread delivers them.
                    requestAuthChallenge(requestParams, emitter);
                }
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(create, "Observable.create { emit\u2026)\n            }\n        }");
        return create;
    }

    @Override
    public Observable getAuthChallengeForUrl(String serviceUrl) {
        Intrinsics.checkParameterIsNotNull(serviceUrl, "serviceUrl");
        throw new UnsupportedOperationException();
    }

    /**
     * Only the root scope is fetched at construction, which needs Koin to be running already. Each
     * dependency is resolved on first use through a kotlin lazy, which synchronizes that first
     * resolution by default. The two named qualifiers must exist in Koin, otherwise the first use
     * of those dependencies throws.
     */
    public DSAuthNetworkDataSource() {
        this.tag = "DSAuthNetworkDataSource";
        this.authenticateHeader = "WWW-Authenticate";
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.dsAuthUtils = LazyKt.lazy(new AuthUtilsProvider(rootScope, null, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.dbOperationHelper = LazyKt.lazy(new DbHelperProvider(rootScope2, QualifierKt.named("secondaryDbHelper"), null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.networkTokenProvider = LazyKt.lazy(new NetworkTokenProviderProvider(rootScope3, null, null));
        Scope rootScope4 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new LoggerProvider(rootScope4, null, null));
        this.authChallengeStack = new Stack<>();
        Scope rootScope5 = getKoin().getScopeRegistry().getRootScope();
        this.amClientDependency = LazyKt.lazy(new ClientDependencyProvider(rootScope5, QualifierKt.named("amlClientDependencyWrapper"), null));
        Scope rootScope6 = getKoin().getScopeRegistry().getRootScope();
        this.dsAuthPrimaryTokenRepository = LazyKt.lazy(new PrimaryTokenRepositoryProvider(rootScope6, null, null));
    }

    /**
     * This call blocks on Call.execute, so on Android it must not run on the main thread.
     * Transport failures propagate as IOException, while every HTTP status, 401 included, comes
     * back as an InternalResponse.
     */
    private final InternalResponse performRequest(TokenRequestParams tokenRequest) throws IOException {
        HttpMethod requestType = tokenRequest.getRequestType();
        Call call;
        // A null request type makes this switch throw NullPointerException, and a method with no
        // case throws NoWhenBranchMatchedException.
        switch (requestType) {
            case HEAD: {
                getNetworkTokenProvider().getService();
                String uRl = tokenRequest.getUrl().toString();
                Intrinsics.checkExpressionValueIsNotNull(uRl, "tokenRequest.url.toString()");
                Map headersH = tokenRequest.getHeadersMap();
                // Absent headers become an empty map; HEAD and GET also always pass an empty map
                // as the last argument.
                call = getNetworkTokenProvider().getService().headRequest(uRl, headersH == null ? new HashMap() : headersH, new HashMap());
                break;
            }
            case GET: {
                getNetworkTokenProvider().getService();
                String uRl2 = tokenRequest.getUrl().toString();
                Intrinsics.checkExpressionValueIsNotNull(uRl2, "tokenRequest.url.toString()");
                Map headersG = tokenRequest.getHeadersMap();
                call = getNetworkTokenProvider().getService().getRequest(uRl2, headersG == null ? new HashMap() : headersG, new HashMap());
                break;
            }
            case POST: {
                String uRl3;
                Map headers3;
                // default-argument mask of the generated call
                int i;
                RequestBody body;
                // The two branches differ only in the body passed (null or the request's own) and
                // in the mask sent with it (12 or 4); PUT and PATCH below split the same way.
                if (tokenRequest.getRequestBody() == null) {
                    getNetworkTokenProvider().getService();
                    uRl3 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl3, "tokenRequest.url.toString()");
                    Map map = tokenRequest.getHeadersMap();
                    headers3 = map == null ? new HashMap() : map;
                    i = 12;
                    body = null;
                } else {
                    getNetworkTokenProvider().getService();
                    uRl3 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl3, "tokenRequest.url.toString()");
                    Map map = tokenRequest.getHeadersMap();
                    headers3 = map == null ? new HashMap() : map;
                    body = tokenRequest.getRequestBody();
                    i = 4;
                }
                call = HttpApi.HttpApiDefaults.postRequest(getNetworkTokenProvider().getService(), uRl3, headers3, null, body, i, null);
                break;
            }
            case PUT: {
                String uRl4;
                Map headers4;
                int i;
                RequestBody body;
                if (tokenRequest.getRequestBody() == null) {
                    getNetworkTokenProvider().getService();
                    uRl4 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl4, "tokenRequest.url.toString()");
                    Map map2 = tokenRequest.getHeadersMap();
                    headers4 = map2 == null ? new HashMap() : map2;
                    i = 12;
                    body = null;
                } else {
                    getNetworkTokenProvider().getService();
                    uRl4 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl4, "tokenRequest.url.toString()");
                    Map map2 = tokenRequest.getHeadersMap();
                    headers4 = map2 == null ? new HashMap() : map2;
                    body = tokenRequest.getRequestBody();
                    i = 4;
                }
                call = HttpApi.HttpApiDefaults.putRequest(getNetworkTokenProvider().getService(), uRl4, headers4, null, body, i, null);
                break;
            }
            case DELETE: {
                getNetworkTokenProvider().getService();
                String uRl7 = tokenRequest.getUrl().toString();
                Intrinsics.checkExpressionValueIsNotNull(uRl7, "tokenRequest.url.toString()");
                Map headers2 = tokenRequest.getHeadersMap();
                // DELETE and OPTIONS never send a body, so any request body in the params is
                // ignored.
                call = HttpApi.HttpApiDefaults.deleteRequest(getNetworkTokenProvider().getService(), uRl7, headers2 == null ? new HashMap() : headers2, null, 4, null);
                break;
            }
            case OPTIONS: {
                getNetworkTokenProvider().getService();
                String uRl8 = tokenRequest.getUrl().toString();
                Intrinsics.checkExpressionValueIsNotNull(uRl8, "tokenRequest.url.toString()");
                Map headers = tokenRequest.getHeadersMap();
                call = HttpApi.HttpApiDefaults.optionsRequest(getNetworkTokenProvider().getService(), uRl8, headers == null ? new HashMap() : headers, null, 4, null);
                break;
            }
            case PATCH: {
                String uRl9;
                Map headers5;
                int i;
                RequestBody body;
                if (tokenRequest.getRequestBody() == null) {
                    getNetworkTokenProvider().getService();
                    uRl9 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl9, "tokenRequest.url.toString()");
                    Map map3 = tokenRequest.getHeadersMap();
                    headers5 = map3 == null ? new HashMap() : map3;
                    i = 12;
                    body = null;
                } else {
                    getNetworkTokenProvider().getService();
                    uRl9 = tokenRequest.getUrl().toString();
                    Intrinsics.checkExpressionValueIsNotNull(uRl9, "tokenRequest.url.toString()");
                    Map map3 = tokenRequest.getHeadersMap();
                    headers5 = map3 == null ? new HashMap() : map3;
                    body = tokenRequest.getRequestBody();
                    i = 4;
                }
                call = HttpApi.HttpApiDefaults.patchRequest(getNetworkTokenProvider().getService(), uRl9, headers5, null, body, i, null);
                break;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Retrofit's execute does not throw on a non-2xx status, so callers must check the code in
        // the returned response.
        Response response = call.execute();
        Intrinsics.checkExpressionValueIsNotNull(response, "response");
        return toTokenResponse(response);
    }

    /**
     * Retrofit fills body() for a 2xx reply and leaves errorBody() null, and does the reverse
     * otherwise. Callers therefore read whichever body matches the code they checked, and
     * HttpException receives both.
     */
    private final InternalResponse toTokenResponse(Response response) {
        int code = response.code();
        Headers headers = response.headers();
        Intrinsics.checkExpressionValueIsNotNull(headers, "response.headers()");
        okhttp3.Response rawResponse = response.raw();
        Intrinsics.checkExpressionValueIsNotNull(rawResponse, "response.raw()");
        return new InternalResponse(code, headers, rawResponse, (ResponseBody) response.body(), response.errorBody());
    }

    /**
     * Sends the caller's request as it is and treats only a 401 as success: the WWW-Authenticate
     * value is parsed against the request URL, emitted once, and the stream completes. Any other
     * status errors with HttpException, and any exception, a parse failure included, is passed to
     * onError. The challenge stack is not touched.
     */
    @Override
    public Observable resolveAuthChallenge(final TokenRequestParams tokenRequest) {
        Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
        Observable create = Observable.create(new ObservableOnSubscribe() {
            @Override
            public final void subscribe(ObservableEmitter emitter) {
                Intrinsics.checkParameterIsNotNull(emitter, "emitter");
                try {
                    InternalResponse response = performRequest(tokenRequest);
                    if (response.getResponseCode() == 401) {
                        getLogger().onStarted(tag, "!@ Auth Challenge found from network");
                        ChallengeParser challengeParser = new ChallengeParser();
                        // String.valueOf turns a null header value into the text null rather than
                        // throwing, so a 401 without the header reaches the parser.
                        String challengeHeader = String.valueOf(response.getHeaders().get(authenticateHeader));
                        String uRl = tokenRequest.getUrl().toString();
                        Intrinsics.checkExpressionValueIsNotNull(uRl, "tokenRequest.url.toString()");
                        emitter.onNext(challengeParser.parse(challengeHeader, uRl));
                        emitter.onComplete();
                    } else {
                        getLogger().onStarted(tag, "!@ Error getting Auth Challenge from network, unexpected response");
                        emitter.onError(new HttpException(response.getRawResponse(), response.getResponseBody(), response.getErrorBody()));
                    }
                } catch (Exception exception) {
                    getLogger().onStarted(tag, "!@ Error getting Auth Challenge from network");
                    emitter.onError(exception);
                }
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(create, "Observable.create { emit\u2026\n\n            }\n        }");
        return create;
    }

    /**
     * Follows one challenge. Reason 0 first tries the token cache, reason 1 pushes the new params,
     * discards their cached token and follows the next challenge, and any other reason errors. A service-root
     * hint that is not a valid URL throws MalformedURLException before any branch runs.
     */
    private final void handleAuthChallenge(RequestParamInternal requestParams, final AuthChallenge authChallenge, final Emitter emitter) throws MalformedURLException {
        // The new params target the challenge's service-root hint but keep the caller's store URL,
        // user info and prompt flag.
        final RequestParamInternal requestParamInternal = new RequestParamInternal(new URL(authChallenge.getServicerootHint()), requestParams.getStoreUrl(), authChallenge, requestParams.getUserInfo(), null, null, requestParams.getShowAuthPrompt(), 48, null);
        int reasonCode = authChallenge.getReasonCode();
        if (reasonCode == 0) {
            // Reason 0 does not push the new params before the lookup, so a cached token answers
            // whichever params are already on top. Example: the stack holds only the caller's
            // params R and a token T1 is cached, so resolveTopChallenge pops R and posts T1 to R's
            // challenge locations.
            this.disposables.add(getDbOperationHelper().requestToken(requestParamInternal).subscribe(new Consumer() {
                @Override
                public void accept(Object o) {
                    TokenResult requestTokenResponseResult = (TokenResult) o;
                    Intrinsics.checkParameterIsNotNull(requestTokenResponseResult, "requestTokenResponseResult");
                    if (requestTokenResponseResult instanceof TokenResult.Success) {
                        getLogger().onStarted(tag, "!@ fetched token from cache for realm " + authChallenge.getRealm() + " ");
                        resolveTopChallenge(emitter, (RequestTokenResponse) ((TokenResult.Success) requestTokenResponseResult).getData());
                    }
                }
            }, new Consumer() {
                @Override
                public void accept(Object o) {
                    Throwable error = (Throwable) o;
                    Intrinsics.checkParameterIsNotNull(error, "error");
                    // Nothing cached: ask for the challenge again
                    if (error instanceof EmptyException) {
                        // After the push the new params are on top, so requestAuthChallenge looks
                        // up their challenge's locations and the token found later answers them
                        // first.
                        getAuthChallengeStack().push(requestParamInternal);
                        requestAuthChallenge(requestParamInternal, emitter);
                    } else {
                        emitter.onError(error);
                    }
                }
            }));
        } else if (reasonCode != 1) {
            // Any code other than 0 or 1 ends the chain without pushing, and earlier params stay
            // on the stack until the next getToken clears it.
            emitter.onError(new SimpleException("Unexpected challenge reason " + authChallenge.getReason()));
        } else {
            // The cache is bypassed here: pushing first means the token later obtained for the
            // deeper challenge is posted to these params' locations.
            this.authChallengeStack.push(requestParamInternal);
            // The token this challenge asks to renew is dropped from the cache.
            getDbOperationHelper().discardToken(requestParamInternal);
            requestAuthChallenge(requestParamInternal, emitter);
        }
    }

    /**
     * Goes one level deeper using the challenge carried by requestParams. A challenge the database
     * already knows for its locations goes straight to handleAuthChallenge. Any error from that
     * lookup, not only an empty result, falls back to the network.
     */
    private final void requestAuthChallenge(final RequestParamInternal requestParams, final Emitter emitter) {
        final AuthChallenge authChallenge = requestParams.getAuthChallenge();
        this.disposables.add(getDbOperationHelper().requestTokenForUrl(authChallenge.getLocations()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws MalformedURLException {
                AuthChallenge nextChallenge = (AuthChallenge) o;
                Intrinsics.checkParameterIsNotNull(nextChallenge, "authChallenge");
                handleAuthChallenge(requestParams, nextChallenge, emitter);
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) {
                try {
                    // No challenge known for the locations: the request-token POST without a token
                    // is answered with the token service's own challenge.
                    RequestBody body = getDsAuthUtils().createRequestTokenBody(authChallenge);
                    // This is a synchronous POST with no headers, run on the thread that delivered
                    // the lookup error; the mask 4 matches the one performRequest uses when a body
                    // is passed.
                    InternalResponse response = toTokenResponse(HttpApi.HttpApiDefaults.postRequest(getNetworkTokenProvider().getService(), authChallenge.getLocations(), new HashMap(), null, body, 4, null).execute());
                    // Any status other than 401 ends the chain, a 200 included, since only a
                    // challenge lets the chain continue.
                    if (response.getResponseCode() != 401) {
                        emitter.onError(new HttpException(response.getRawResponse(), response.getResponseBody(), response.getErrorBody()));
                        return;
                    }
                    // The challenge is parsed against the locations URL, and the same
                    // requestParams carry on, so the next params keep their store URL and user
                    // info.
                    handleAuthChallenge(requestParams, new ChallengeParser().parse(String.valueOf(response.getHeaders().get(authenticateHeader)), authChallenge.getLocations()), emitter);
                } catch (Exception exception) {
                    getLogger().onFailed(tag, "!@ exception  in execute " + exception);
                    emitter.onError(exception);
                }
            }
        }));
    }

    /**
     * Precondition: the stack is not empty, otherwise Stack.pop throws EmptyStackException. The
     * reason 0 path relies on getToken having pushed at least the caller's params, and
     * resolveWithToken checks isEmpty before calling.
     */
    private final void resolveTopChallenge(Emitter emitter, RequestTokenResponse response) {
        RequestParamInternal poppedValue = this.authChallengeStack.pop();
        Intrinsics.checkExpressionValueIsNotNull(poppedValue, "authChallengeStack.pop()");
        resolveWithToken(poppedValue, emitter, response);
    }

    /**
     * Answers the challenge in requestParams with token it. The body built from the challenge is
     * posted to its locations with an Authorization header built from the token, and only a 200
     * reply is accepted. The reply's XML becomes the next token, tagged with the challenge's
     * service-root hint. Any exception in these steps goes to emitter.onError.
     */
    private final void resolveWithToken(RequestParamInternal requestParams, Emitter emitter, RequestTokenResponse it) {
        try {
            final AuthChallenge authChallenge = requestParams.getAuthChallenge();
            getLogger().onStarted(this.tag, "!@ onTokenFetchResponse, resolve for realm  " + authChallenge.getRealm() + " ");
            RequestBody body = getDsAuthUtils().createRequestTokenBody(authChallenge);
            // Only the token's length is logged, never the token itself.
            getLogger().onStarted(this.tag, "!@ Sending DSAuth post resolve request with auth header length " + it.getToken().length());
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", getDsAuthUtils().buildAuthHeader(it.getToken()));
            InternalResponse response = toTokenResponse(HttpApi.HttpApiDefaults.postRequest(getNetworkTokenProvider().getService(), authChallenge.getLocations(), headers, null, body, 4, null).execute());
            if (response.getResponseCode() != 200) {
                emitter.onError(new HttpException(response.getRawResponse(), response.getResponseBody(), response.getErrorBody()));
                return;
            }
            // ResponseBody.string reads the whole body and closes it, so the body can be read only
            // once.
            RequestTokenResponse token = readTokenResponse(response.getResponseBody().string(), authChallenge.getServicerootHint());
            // The token resolves the challenge pushed before this one, until the outermost request has its token.
            if (this.authChallengeStack.isEmpty()) {
                emitter.onNext(new TokenResult.Success(token));
                emitter.onComplete();
            } else {
                // Example: with the stack holding R and P1 and a cached token T2, the first pop
                // takes P1 and this method turns T2 into T1. R is still on the stack, so this call
                // pops R and turns T1 into the token that is emitted.
                resolveTopChallenge(emitter, token);
            }
        } catch (Exception exception) {
            emitter.onError(exception);
        }
    }

    /** The requesttokenresponse XML: for-service, issued, expiry, lifetime and the token. */
    private static RequestTokenResponse readTokenResponse(String xml, String serviceUrl) throws Exception {
        // Keeps the trimmed text of each element by name, and a repeated name keeps its last
        // value. Text after a closing tag is skipped, so in <a>x<b>y</b>z</a> the name a gets x
        // and b gets y.
        Map<String, String> fields = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
                tag = event == XmlPullParser.START_TAG ? parser.getName() : null;
            } else if (event == XmlPullParser.TEXT && tag != null) {
                fields.put(tag, parser.getText().trim());
            }
        }
        // A missing expiry makes Instant.parse throw NullPointerException, and a value that is not
        // an ISO-8601 instant throws DateTimeParseException; both reach the catch in
        // resolveWithToken. Other missing fields are passed on as null.
        String expiry = fields.get("expiry");
        return new RequestTokenResponse(fields.get("for-service"), fields.get("issued"), expiry, fields.get("lifetime"),
                fields.get("token"), Instant.parse(expiry).toEpochMilli(), null, serviceUrl);
    }

    /**
     * Each of these getters resolves its dependency from the root scope on the first call and
     * returns the same instance afterwards.
     */
    private final TokenRequestFactory getDsAuthUtils() {
        Lazy lazy = this.dsAuthUtils;
        KProperty kProperty = delegatedProperties[0];
        return (TokenRequestFactory) lazy.getValue();
    }

    private final DbHelperContract getDbOperationHelper() {
        Lazy lazy = this.dbOperationHelper;
        KProperty kProperty = delegatedProperties[1];
        return (DbHelperContract) lazy.getValue();
    }

    private final ApiClientFactory getNetworkTokenProvider() {
        Lazy lazy = this.networkTokenProvider;
        KProperty kProperty = delegatedProperties[2];
        return (ApiClientFactory) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger;
        KProperty kProperty = delegatedProperties[3];
        return (KeyValueListener) lazy.getValue();
    }

    /**
     * The constructor calls this before any field is assigned, so it must not depend on instance
     * state.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Returns the live stack rather than a copy, so changes made through it affect any chain in
     * progress.
     */
    public final Stack<RequestParamInternal> getAuthChallengeStack() {
        return this.authChallengeStack;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
