/*
 * Drives a gateway's form-based logon over HTTP: it fetches a start URL, loads and parses the
 * authentication requirements, posts credentials and follow-up state back to the gateway, and can
 * cancel or log off the session. Only readValue builds the OkHttp client, with optional IP pinning
 * and a TLS context using PinningTrustManager, and every other request method uses that client, so
 * readValue must run first. The request methods share state through AuthV3Context: parseResponse
 * reads the requirements, getResponse reads the WebViewDoneResponse, and hasState and clearState
 * read the SetClientResponse, which hasState also replaces. The session cookie is read from the
 * CookieManager's store after parseResponse, and the store is emptied at the start of readValue
 * and after a cancel or logoff attempt.
 */
package citrix.auth;

import app.cert.PinningTrustManager;
import app.cookie.HttpClientHolder;
import app.log.Logger2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.xmlpull.v1.XmlPullParserException;

public final class AuthV3Service implements WebViewSessionStore {
    public static final int CONFIG_LIMIT = 8;

    private final Logger2 logger;
    private final AuthenticateResponseParser authenticateParser;
    private final WebViewDoneResponseParser webViewDoneParser;
    private final SetClientResponseParser setClientParser;
    private final CookieManager cookieManager;
    /**
     * Template for every client built in setupClient; it is only read there, through build and
     * newBuilder, so the interceptor and resolver added in setupClient never pile up on it.
     */
    private final OkHttpClient.Builder clientBuilder;

    /**
     * Value of the NSC_AAAC cookie from the last successful parseResponse; null before that, when
     * the cookie was absent or expired, and after any clearCookies call.
     */
    private String sessionCookie;
    /**
     * Client used by every request method; it is assigned only in setupClient, which only
     * readValue calls, so it stays null until readValue has run.
     */
    private OkHttpClient apiClient;
    private String pendingState = "";

    public AuthV3Service(Logger2 logger, AuthenticateResponseParser authenticateResponseParser,
                         WebViewDoneResponseParser webViewDoneResponseParser,
                         SetClientResponseParser setClientResponseParser, OkHttpClient.Builder clientBuilder,
                         CookieManager cookieManager) {
        this.logger = logger;
        this.authenticateParser = authenticateResponseParser;
        this.webViewDoneParser = webViewDoneResponseParser;
        this.setClientParser = setClientResponseParser;
        this.clientBuilder = clientBuilder;
        this.cookieManager = cookieManager;
        // Accepts cookies only when their domain matches the server that set them; this changes
        // the CookieManager passed in, which the caller still holds.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Empties the whole cookie store, not only the gateway's cookies, and forgets the session
     * cookie, so getSessionCookie returns null until the next parseResponse finds one.
     */
    private void clearCookies() {
        cookieManager.getCookieStore().removeAll();
        sessionCookie = null;
    }

    /**
     * Form for the set-client post: an empty StateContext plus the credential pair carried by the
     * WebViewDoneResponse. With credential id "id" and value "v" the body encodes as
     * StateContext=&id=v; without a WebViewDoneResponse only the empty StateContext is sent.
     */
    private RequestBody buildStateBody(AuthV3Context context) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("StateContext", "");

        WebViewDoneResponse webViewDoneResponse = context.getWebViewDoneResponse();
        if (webViewDoneResponse != null)
            builder.add(webViewDoneResponse.getCredentialId(),
                    webViewDoneResponse.getCredentialValue());

        return builder.build();
    }

    /**
     * Form for the transfer-logon post, built entirely from the previous set-client reply: its
     * StateContext, its credential pair and its cmt pair, in that order. The argument must not be
     * null, since every field is read from it.
     */
    private RequestBody buildTransferBody(SetClientResponse setClientResponse) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("StateContext", setClientResponse.getStateContext());
        builder.add(setClientResponse.getCredentialId(), setClientResponse.getCredentialValue());
        builder.add(setClientResponse.getCmt(), setClientResponse.getCmtValue());
        return builder.build();
    }

    /**
     * Form for the web-view-done post: the auth token is sent under the credential id named by the
     * requirements, with a null token replaced by an empty value; without requirements only the
     * empty StateContext goes out.
     */
    private RequestBody buildWebViewDoneBody(AuthV3Context context) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("StateContext", "");

        AuthenticationRequirements requirements = context.getAuthenticationRequirements();
        if (requirements != null) {
            String authToken = context.getAuthToken();
            builder.add(requirements.getCredentialId(), authToken != null ? authToken : "");
        }

        return builder.build();
    }

    /**
     * Create a DNS resolver that returns the pinnedIp for the gateway host.
     */
    private Dns createPinnedResolver(String gatewayHost, String pinnedIp) throws UnknownHostException {
        // A blank pinnedIp such as "" or "  " keeps normal resolution; otherwise PinnedDns
        // resolves the pinned IP when it is constructed, so a value InetAddress cannot resolve
        // throws UnknownHostException here rather than at request time.
        if (!StringsKt.isBlank(pinnedIp)) {
            Logger2.Companion.verbose(logger, TAG,
                    "Pinning gateway IP to " + pinnedIp, null, 4, null);
            return new PinnedDns(gatewayHost, pinnedIp);
        }
        return Dns.SYSTEM; // default system DNS
    }

    /**
     * Supplies the client key material held by HttpClientHolder, if any. Returning null lets
     * SSLContext.init fall back to the provider's default key managers instead.
     */
    private KeyManager[] getKeyManagers() {
        if (HttpClientHolder.getInstance().getConfig() != null) {
            return new KeyManager[]{
                    HttpClientHolder.getInstance().getConfig()
            };
        }
        return null;
    }

    /**
     * A missing Content-Type header becomes "", so setClientParser always receives a non-null
     * content type.
     */
    private String getResponseContentType(Response response) {
        String contentType = response.header("Content-Type");
        Logger2.Companion.verbose(logger, TAG, "response type: " + contentType, null, 4, null);
        return contentType == null ? "" : contentType;
    }

    /**
     * Takes the value of the first unexpired NSC_AAAC cookie in list order and ignores the rest.
     * For example, [expired NSC_AAAC, NSC_AAAC "abc"] stores "abc"; an empty list, or one holding
     * only expired or differently named cookies, sets sessionCookie to null and logs an error.
     */
    private void storeSessionCookie(List cookies) {
        boolean found = false;
        Iterator it = cookies.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            HttpCookie cookie = (HttpCookie) it.next();
            if (!cookie.hasExpired() && "NSC_AAAC".equals(cookie.getName())) {
                found = true;
                Logger2.Companion.verbose(logger, TAG,
                        "Obtained session cookie from gateway", null, 4, null);
                sessionCookie = cookie.getValue();
                break;
            }
        }
        if (!found) {
            Logger2.Companion.error(logger, TAG,
                    "Missing session cookie in the gateway response", null, 4, null);
            sessionCookie = null;
        }
    }

    /**
     * Every call builds from clientBuilder, so earlier setup is not carried over. Any
     * failure, such as an unresolvable pinned IP or a TLS setup error, is rethrown unchanged
     * through sneakyThrow.
     */
    private void setupClient(String baseUrl, String pinnedIp) {
        try {
            // Recorded in the Crashlytics log so crash reports show which gateway and pinned IP
            // the client was built for.
            FirebaseCrashlytics.getInstance()
                    .log("AuthV3: Setting up OkHttpClient with baseUrl: " + baseUrl + " and pinnedIp: " + pinnedIp);
            Logger2.Companion.verbose(logger, TAG,
                    "Setting up new OkHttpClient for baseUrl " + baseUrl + " ...", null, 4, null);
            // Ensure apiClient exists before using it (avoid lateinit access)
            if (apiClient == null) {
                apiClient = clientBuilder.build();
            }
            // A fresh client from the shared builder is turned into its own builder, so the
            // interceptor, resolver and socket factory below change only this copy.
            OkHttpClient.Builder builder = clientBuilder.build().newBuilder();
            builder.addInterceptor(new AuthHeaderInterceptor());
            // baseUrl is passed as the gateway host; PinnedDns derives from it the host name it
            // compares lookups against.
            builder.dns(createPinnedResolver(baseUrl, pinnedIp));

            PinningTrustManager trustManager = PinningTrustManager.getInstance();
            // Trust decisions come only from PinningTrustManager, with optional client keys from
            // getKeyManagers.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(getKeyManagers(),
                    new PinningTrustManager[]{trustManager},
                    new SecureRandom());
            SSLSocketFactory factory = context.getSocketFactory();
            // OkHttp's sslSocketFactory overload takes the same trust manager that initialised the
            // factory, so the two must stay in step if either changes.
            apiClient = builder.sslSocketFactory(factory, trustManager).build();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public AuthenticationRequirements buildRequirements(String baseUrl, String startPath) {
        // An empty start path yields null without any request.
        if (startPath.length() <= 0)
            return null;

        try {
            Request request = new Request.Builder()
                    .url(baseUrl + startPath)
                    .build();

            // try-with-resources closes the response and releases its connection, so the body is
            // read to a string before that close.
            try (Response response = apiClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    String authEnvelope = body != null ? body.string() : null;
                    if (authEnvelope == null)
                        return null;
                    Logger2.Companion.warn(logger, TAG, "Got auth response: " + authEnvelope, null, 4, null);
                    // Parse failures land in the catch below and yield null, just like network
                    // errors and non-2xx codes.
                    return authenticateParser.parse(authEnvelope);
                }
                Logger2.Companion.error(logger, TAG,
                        "Get auth requirements failed. Response code: " + response.code(),
                        null, 4, null);
                return null;
            }
        } catch (IOException | XmlPullParserException e) {
            Logger2.Companion.error(logger, TAG,
                    "Can't get auth requirements. Error: " + e.getMessage(),
                    null, 4, null);
            return null;
        }
    }

    @Override
    public String readValue(String baseUrl, String pinnedIp) {
        // Builds the client before anything else; every other request method depends on the
        // apiClient made here.
        setupClient(baseUrl, pinnedIp);
        // Starts a new logon with an empty cookie store and no session cookie.
        clearCookies();

        try {
            // A HEAD request suffices because only the X-Citrix-Forms-Start response header is
            // read.
            Request request = new Request.Builder()
                    .url(baseUrl + "/cgi/authenticate")
                    .head()
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String startUrl = response.header("X-Citrix-Forms-Start");
                    Logger2.Companion.verbose(logger, TAG,
                            "Got start URL: " + startUrl, null, 4, null);
                    // May be null even on a 2xx reply, when the gateway omits the header.
                    return startUrl;
                }
                Logger2.Companion.error(logger, TAG,
                        "Failed to get start URL. Response code: " + response.code(),
                        null, 4, null);
                return null;
            }
        } catch (IOException e) {
            Logger2.Companion.verbose(logger, TAG,
                    "Can't get start URL. Error: " + e.getMessage(),
                    null, 4, null);
            return null;
        }
    }

    @Override
    public void setState(AuthV3Context authV3Context) {
        String baseUrl = authV3Context.getBaseUrl();
        // An empty base URL returns before the try, so in that case cookies are not cleared.
        if (baseUrl.length() == 0) {
            Logger2.Companion.error(logger, TAG,
                    "cancelAuth: Empty base URL passed", null, 4, null);
            return;
        }

        AuthenticationRequirements requirements = authV3Context.getAuthenticationRequirements();
        String canceledPostBack = requirements != null ? requirements.getCancelPostBack() : null;
        // Cancels by fetching the cancel postback path from the requirements with a plain GET.
        String url = baseUrl + canceledPostBack;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                if (response.isSuccessful())
                    Logger2.Companion.verbose(logger, TAG,
                            "Successfully cancelled authentication", null, 4, null);
                else
                    Logger2.Companion.error(logger, TAG,
                            "Failed to cancel in progress authentication. Response code: "
                                    + response.code(),
                            null, 4, null);
            }
        } catch (IOException e) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to cancel in progress authentication. Error: " + e.getMessage(),
                    null, 4, null);
        } finally {
            // Runs after success, an error code or an IOException alike, so the local session is
            // dropped even when the gateway did not confirm the cancel.
            clearCookies();
            Logger2.Companion.warn(logger, TAG, "Cleared cookies after cancel auth", null, 4, null);
        }
    }

    @Override
    public SetClientResponse getResponse(AuthV3Context authV3Context) {
        String baseUrl = authV3Context.getBaseUrl();
        if (baseUrl.length() == 0) {
            Logger2.Companion.error(logger, TAG,
                    "doSetClient: Empty base URL passed", null, 4, null);
            return null;
        }

        // The credential in the body and the postback path below both come from the same
        // WebViewDoneResponse.
        RequestBody body = buildStateBody(authV3Context);
        WebViewDoneResponse webViewDoneResponse = authV3Context.getWebViewDoneResponse();
        String postBackUrl = webViewDoneResponse != null ? webViewDoneResponse.getPostBack() : null;
        String url = baseUrl + postBackUrl;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String responseContentType = getResponseContentType(response);
                    ResponseBody body2 = response.body();
                    String responseBody = body2 != null ? body2.string() : null;
                    if (responseBody == null)
                        return null;
                    Logger2.Companion.verbose(logger, TAG,
                            "Got success for set-client request", null, 4, null);
                    return setClientParser.parse(responseBody, responseContentType);
                }

                Logger2.Companion.error(logger, TAG,
                        "Failed to post set-client done. Response code: " + response.code(),
                        null, 4, null);
                return null;
            }
        } catch (IOException e) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to post set-client done. Error: " + e.getMessage(),
                    null, 4, null);
            return null;
        } catch (XmlPullParserException e2) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to parse set-client response. Error: " + e2.getMessage(),
                    null, 4, null);
            return null;
        }
    }

    @Override
    public String getSessionCookie() {
        return sessionCookie;
    }

    @Override
    public void clearState(AuthV3Context authV3Context) {
        String baseUrl = authV3Context.getBaseUrl();
        SetClientResponse setClientResponse = authV3Context.getSetClientResponse();
        String logoffUrl =
                setClientResponse != null ? setClientResponse.getLogOffUrl() : null;
        // A transfer reply carries an empty logoff URL, which also falls back to the cancel postback.
        if (logoffUrl == null || logoffUrl.length() == 0) {
            AuthenticationRequirements requirements =
                    authV3Context.getAuthenticationRequirements();
            logoffUrl = requirements != null ? requirements.getCancelPostBack() : null;
        }

        // A missing base URL, or a logoff path missing from both sources, ends the call before the
        // try, leaving cookies in place.
        if (baseUrl.length() == 0 || logoffUrl == null || logoffUrl.length() == 0) {
            Logger2.Companion.error(logger, TAG,
                    "doLogOff: Empty or invalid logoff URL passed", null, 4, null);
            return;
        }

        String url = baseUrl + logoffUrl;
        Logger2.Companion.info(logger, TAG, "Logoff URL: " + url, null, 4, null);
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                // A 302 reply also counts as a successful logoff; any other non-2xx code is logged
                // as a failure.
                if (response.isSuccessful() || response.code() == 302)
                    Logger2.Companion.verbose(logger, TAG, "Successfully logged off user",
                            null, 4, null);
                else
                    Logger2.Companion.error(logger, TAG,
                            "Failed to logoff user. Response code: " + response.code(),
                            null, 4, null);
            }
        } catch (IOException e) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to logoff user. Error: " + e.getMessage(),
                    null, 4, null);
        } finally {
            // Once a request was attempted, cookies and the session cookie are cleared whatever
            // the logoff outcome.
            clearCookies();
            Logger2.Companion.warn(logger, TAG, "Cleared cookies after logoff", null, 4, null);
        }
    }

    @Override
    public boolean hasState(AuthV3Context authV3Context) {
        String baseUrl = authV3Context.getBaseUrl();
        if (baseUrl.length() == 0) {
            Logger2.Companion.error(logger, TAG,
                    "doTransferLogon: Empty base URL passed", null, 4, null);
            return false;
        }

        SetClientResponse setClientResponse = authV3Context.getSetClientResponse();

        // The transfer body is built from the stored set-client reply and posted to that reply's
        // own postback path.
        RequestBody body = buildTransferBody(setClientResponse);
        SetClientResponse setClientResponse2 = authV3Context.getSetClientResponse();
        String postBack = setClientResponse2 != null ? setClientResponse2.getPostBack() : null;
        String url = baseUrl + postBack;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Logger2.Companion.error(logger, TAG,
                            "Failed to post transfer logon done. Response code: " + response.code(),
                            null, 4, null);
                    return false;
                }

                String responseContentType = getResponseContentType(response);
                ResponseBody body2 = response.body();
                String responseBody = body2 != null ? body2.string() : null;
                if (responseBody == null)
                    return false;
                Logger2.Companion.verbose(logger, TAG,
                        "Got success for transfer login request. response: " + responseBody, null,
                        4, null);
                // On success the context's set-client reply is replaced by the newly parsed one,
                // so a later hasState or clearState uses its postback, state and logoff URL.
                authV3Context.setSetClientResponse(
                        setClientParser.parse(responseBody, responseContentType));
                return true;
            }
        } catch (IOException e) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to post transfer logon done. Error: " + e.getMessage(),
                    null, 4, null);
            return false;
        } catch (XmlPullParserException e2) {
            // Parse errors are not turned into false like IO errors; they are rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(e2);
        }
    }

    @Override
    public WebViewDoneResponse parseResponse(AuthV3Context authV3Context) {
        String baseUrl = authV3Context.getBaseUrl();
        if (baseUrl.length() == 0) {
            Logger2.Companion.error(logger, TAG,
                    "Get session id, empty base URL passed", null, 4, null);
            return null;
        }

        // Posts the auth token to the postback path named by the requirements.
        RequestBody body = buildWebViewDoneBody(authV3Context);
        AuthenticationRequirements requirements = authV3Context.getAuthenticationRequirements();
        String url = baseUrl + (requirements != null ? requirements.getPostBack() : null);

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            try (Response response = apiClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    ResponseBody body2 = response.body();
                    String str = body2 != null ? body2.string() : null;
                    if (str == null)
                        return null;
                    Logger2.Companion.verbose(logger, TAG,
                            "Got success for webview done request.", null, 4, null);
                    WebViewDoneResponse parse = webViewDoneParser.parse(str);
                    // After a successful post the cookie store is read for baseUrl to pick up the
                    // session cookie; a baseUrl that URI.create rejects throws
                    // IllegalArgumentException, which neither catch clause handles.
                    List cookies = cookieManager.getCookieStore().get(URI.create(baseUrl));
                    storeSessionCookie(cookies);
                    // The parsed reply is returned even when no session cookie was found; only
                    // sessionCookie and the error log reflect that.
                    return parse;
                }
                Logger2.Companion.error(logger, TAG,
                        "Failed to post webview done. Response code: " + response.code(),
                        null, 4, null);
                return null;
            }
        } catch (IOException | XmlPullParserException e) {
            Logger2.Companion.error(logger, TAG,
                    "Failed to post webview done. Error: " + e.getMessage(),
                    null, 4, null);
            return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) to end a code
        // path.
        throw (T) thrown;
    }

    private static final String TAG = "AuthV3Service";
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
