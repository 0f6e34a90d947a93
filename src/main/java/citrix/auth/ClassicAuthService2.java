/*
 * Runs a form-based VPN gateway logon over HTTP and turns the gateway's status codes, redirects,
 * headers and cookies into requirement, result and error objects. fetchRequirements rebuilds the
 * HTTP client, clears the cookie store and probes the start page to learn the password count,
 * device-check and token needs, and localized strings. parseAuthResponse then posts credentials to
 * the login endpoint. authenticate calls set-client and may capture a transfer value, which
 * isAuthenticated posts back to the gateway. Most outcomes are read from cookies in the shared
 * store, which logout and resetAuth empty.
 */
package citrix.auth;

import app.cert.PinningTrustManager;
import app.cookie.HttpClientHolder;
import app.log.Logger2;
import app.util.VpnUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Drives the gateway logon through one OkHttpClient and a CookieManager that is passed in; session
 * state lives in that cookie store and in sessionCookie. apiClient is created by
 * fetchRequirements, so that must run before authenticate, parseAuthResponse, isAuthenticated or
 * logout.
 */
public final class ClassicAuthService2 implements ClassicAuthService {
    /**
     * Template builder; setUpHttpClient derives a new client from it on each set-up instead of
     * changing it.
     */
    private final OkHttpClient.Builder clientBuilder;
    private final CookieManager cookieManager;
    /**
     * Copy of the NSC_AAAC cookie value taken by storeSessionCookie; null means no session, and
     * getSessionCookie reports that as an empty string.
     */
    private String sessionCookie;
    private final Logger2 logger;
    /**
     * Null until setUpHttpClient runs; every request method dereferences it directly.
     */
    private OkHttpClient apiClient;
    public static final int $stable = 8;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * Type erasure makes the cast to T unchecked, so any Throwable, checked or not, is rethrown as
     * is without a throws clause. The RuntimeException return type only lets callers write "throw
     * sneakyThrow(e)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Field names follow the auth type set by parseStartUrlResponse: DUAL_PASSWORD_AUTH sends
     * login, passwd and passwd1, and NO_PASSWORD sends login alone. Device id fields are added
     * only when the start page asked for a device check.
     */
    private final RequestBody buildLoginForm(ClassicAuthContext authContext) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("login", authContext.getUsername());
        if (authContext.getAuthType() != AuthType.NO_PASSWORD) {
            formBuilder.add("passwd", authContext.getPassword());
        }

        if (authContext.getAuthType() == AuthType.DUAL_PASSWORD_AUTH) {
            formBuilder.add("passwd1", authContext.getPassword2());
        }

        if (authContext.isNacCheckRequired()) {
            this.addDeviceIdParams(formBuilder, authContext);
        }

        return formBuilder.build();
    }

    /**
     * adr carries the value authenticate stored in the context, so authenticate must have returned
     * a transfer result before this form is sent.
     */
    private final RequestBody buildTransferForm(ClassicAuthContext authContext) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("adr", authContext.getSessionToTransfer());
        formBuilder.add("cm", "Transfer");
        return formBuilder.build();
    }

    /**
     * Returns null, not an exception, for any non-2xx answer, a 304, an I/O failure or an XML
     * parse error, so the caller can try the other path. With default language "en" and dualAuth
     * false, the URL is baseUrl + "/vpn/resources/en.xml".
     */
    private final LangResourceValues fetchLangResources(ClassicAuthContext authContext, boolean dualAuth) {
        try {
            Logger2.Companion.warn(this.logger, "ClassicAuthSvc", "Fetching lang resources, new: " + dualAuth, null, 4, null);
            String resourcePath = dualAuth ? "/logon/themes/Default/resources" : "/vpn/resources";
            Request langRequest = (new Request.Builder()).url(authContext.getBaseUrl() + resourcePath + '/' + Locale.getDefault().getLanguage() + ".xml").get().build();
            Response response = this.apiClient.newCall(langRequest).execute();
            // Kotlin's use pattern: the response is always closed, and if closing fails while
            // another throwable is pending, the close error is attached to it rather than
            // replacing it.
            Throwable failure = null;

            try {
                if (response.isSuccessful()) {
                    return this.parseLangResources(response);
                }

                if (response.code() == 304) {
                    Logger2.Companion.debug(this.logger, "ClassicAuthSvc", "Got 304 for resources, not handling at this time...", null, 4, null);
                } else {
                    Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Failed to get lang resources. Response code: " + response.code(), null, 4, null);
                }

                return null;
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }
        } catch (IOException | XmlPullParserException e) {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Can't get lang resources. Error: " + e, null, 4, null);
            return null;
        }
    }

    /**
     * A missing body is parsed as an empty string rather than failing here.
     */
    private final LangResourceValues parseLangResources(Response response) throws IOException, XmlPullParserException {
        ResponseBody body = response.body();
        String content;
        if (body == null || (content = body.string()) == null) {
            content = "";
        }

        return (new LangResourceParser(this.logger)).parseLangResources(content);
    }

    /**
     * Reached after a redirect from the login post. The NSC_AAAC cookie is copied into the field
     * first; if it is blank, the cookies are checked again for an error explanation instead of
     * reporting success.
     */
    private final SessionCookieResponse handleLoginSuccess(ClassicAuthContext authContext, Headers headers) {
        Logger2.Companion.warn(this.logger, "ClassicAuthSvc", "Got possible success for login", null, 4, null);
        this.storeSessionCookie(authContext);
        String sessionValue = this.getSessionCookie(authContext);
        return !StringsKt.isBlank(sessionValue) ? new SessionCookieResponse(new AuthError.Success(sessionValue)) : this.handleLoginError(authContext, headers);
    }

    /**
     * Only redirects are passed in; a missing Location header gives "" and so false. The suffix
     * test ignores case, so ".../VPN/INDEX.HTML" also counts as a bounce back to the start page.
     */
    private final boolean isRedirectToVpnIndex(Response response) {
        String redirectLocation = response.header("Location", "");
        if (redirectLocation != null && StringsKt.endsWith(redirectLocation, "/vpn/index.html", true)) {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Incorrect redirect for set-client: " + redirectLocation, null, 4, null);
            return true;
        }

        return false;
    }

    /**
     * Missing header defaults to "false". Whitespace is trimmed and parseBoolean ignores case, so
     * " TRUE " gives true and anything else but "true" gives false.
     */
    private final boolean hasDeviceId(Response response) {
        String headerValue = response.header("NSG_DeviceID", "false");
        if (headerValue == null) {
            headerValue = "false";
        }

        return Boolean.parseBoolean(StringsKt.trim((CharSequence) headerValue).toString());
    }

    private final boolean hasOAuthToken(Response response) {
        String headerValue = response.header("NSG_OAuthToken", "false");
        if (headerValue == null) {
            headerValue = "false";
        }

        return Boolean.parseBoolean(StringsKt.trim((CharSequence) headerValue).toString());
    }

    /**
     * Cookies are checked in a fixed priority: NSC_VPNERR first, then NSC_EPAC, then NSC_CERT,
     * falling back to a generic failure when none is present.
     */
    private final SessionCookieResponse handleLoginError(ClassicAuthContext authContext, Headers headers) {
        String vpnError = this.getCookieValue(authContext, "NSC_VPNERR");
        if (!StringsKt.isBlank(vpnError)) {
            return this.handleVpnError(vpnError, headers);
        } else if (!StringsKt.isBlank(this.getCookieValue(authContext, "NSC_EPAC"))) {
            return new SessionCookieResponse(new AuthError.EpaNotSupported("pre-auth EPA not supported"));
        } else {
            return !StringsKt.isBlank(this.getCookieValue(authContext, "NSC_CERT")) ? new SessionCookieResponse(new AuthError.OtherError("User certificate + domain auth configured on gateway? Unexpected at this time.")) : new SessionCookieResponse(new AuthError.OtherError("Failed to get session cookie"));
        }
    }

    /**
     * parseErrorCode gives -1 for non-numeric text, which lands in the default branch along with
     * unlisted codes. For example "4018" maps to a NacError with NotCompliant, while "abc" yields
     * OtherError "Unknown error code: abc". Both 4019 and 4025 map to NotManaged.
     */
    private final SessionCookieResponse handleVpnError(String error, Headers headers) {
        Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Got NSC_VPNERR: " + error, null, 4, null);
        int errorCode = this.parseErrorCode(error);
        SessionCookieResponse result;
        switch (errorCode) {
            case 4001:
                result = new SessionCookieResponse(AuthError.InvalidCredentials.instance);
                break;
            case 4017:
                result = this.handleEnrollment(DeviceCheckReason.CheckFailed.instance, headers);
                break;
            case 4018:
                result = this.handleEnrollment(DeviceCheckReason.NotCompliant.instance, headers);
                break;
            case 4019:
                result = this.handleEnrollment(DeviceCheckReason.NotManaged.instance, headers);
                break;
            case 4020:
                result = this.handleEnrollment(DeviceCheckReason.NotEnrolled.instance, headers);
                break;
            case 4025:
                result = this.handleEnrollment(DeviceCheckReason.NotManaged.instance, headers);
                break;
            default:
                result = new SessionCookieResponse(new AuthError.OtherError("Unknown error code: " + error));
        }

        return result;
    }

    /**
     * A missing RegistrationURL header is still reported as a NacError, carrying an empty URL; the
     * blank case is only logged.
     */
    private final SessionCookieResponse handleEnrollment(DeviceCheckReason reason, Headers responseHeaders) {
        String enrollmentUrl = responseHeaders.get("RegistrationURL");
        if (enrollmentUrl == null) {
            enrollmentUrl = "";
        }

        if (StringsKt.isBlank(enrollmentUrl)) {
            Logger2.Companion.warn(this.logger, "ClassicAuthSvc", "enrollment URL is not available", null, 4, null);
        }

        return new SessionCookieResponse(new AuthError.NacError(reason, enrollmentUrl));
    }

    /**
     * Returns null for any status that is neither 2xx nor 3xx; 480 and 403 differ only in what is
     * logged. A 2xx sets the context's auth type and gathers every requirement. A 3xx either
     * signals certificate-only logon, when a session cookie is already present, or asks the caller
     * to resend, when NSC_CERT is set.
     */
    private final ClassicAuthRequirements parseStartUrlResponse(Response response, ClassicAuthContext authContext) {
        if (response.isSuccessful()) {
            int pwCount = this.parsePwcount(authContext, response);
            AuthType authType;
            // The integer from parsePwcount picks the auth type stored in the context;
            // buildLoginForm later reads it to choose which password fields to send.
            switch (pwCount) {
                case 0:
                    authType = AuthType.SINGLE_PASSWORD_AUTH;
                    break;
                case 2:
                    authType = AuthType.DUAL_PASSWORD_AUTH;
                    break;
                default:
                    authType = AuthType.NO_PASSWORD;
            }

            authContext.setAuthType(authType);
            String nscName = this.getNscName(authContext);
            boolean nacCheckRequired = this.hasDeviceId(response);
            boolean isOauthTokenRequired = this.hasOAuthToken(response);
            // The theme resource path is tried first and /vpn/resources only when that gives null;
            // if both fail, an empty LangResourceValues is used so the requirements never hold
            // null strings.
            LangResourceValues langResource = this.fetchLangResources(authContext, true);
            if (langResource == null) {
                langResource = this.fetchLangResources(authContext, false);
            }

            return new ClassicAuthRequirements(authContext.getBaseUrl(), false, pwCount, nscName, nacCheckRequired, isOauthTokenRequired, false, langResource == null ? new LangResourceValues() : langResource);
        } else if (response.isRedirect()) {
            // The cookie is stored here so that parseAuthResponse can later return it without
            // posting credentials.
            this.storeSessionCookie(authContext);
            boolean resendRequest = false;
            boolean certOnlyAuth = false;
            if (!StringsKt.isBlank(this.getSessionCookie(authContext))) {
                authContext.setAuthType(AuthType.CERT_ONLY_AUTH);
                certOnlyAuth = true;
            } else {
                resendRequest = !StringsKt.isBlank(this.getCookieValue(authContext, "NSC_CERT"));
            }

            // Redirect results carry pwcount -1 and an empty name, and report no device or token
            // check, because the start page was not read.
            return new ClassicAuthRequirements(authContext.getBaseUrl(), resendRequest, -1, "", false, false, certOnlyAuth, new LangResourceValues());
        } else {
            if (response.code() == 480) {
                Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Number of license in NetScaler Gateway has been exceeded", (Throwable) null, 4, (Object) null);
            } else if (response.code() == 403) {
                Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Possible that Android is using same SSL session to authenticate to NetScaler Gateway which was used for another authentication earlier", (Throwable) null, 4, (Object) null);
            } else {
                Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Failed to get start URL. Response code: " + response.code(), (Throwable) null, 4, (Object) null);
            }

            return null;
        }
    }

    /**
     * Overwrites the field with null when the cookie is absent, so a value stored earlier is
     * dropped rather than kept.
     */
    private final void storeSessionCookie(ClassicAuthContext authContext) {
        String sessionCookie = this.getCookieValue(authContext, "NSC_AAAC");
        if (!StringsKt.isBlank(sessionCookie)) {
            this.sessionCookie = sessionCookie;
            Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Obtained session cookie from gateway", null, 4, null);
        } else {
            this.sessionCookie = null;
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Missing session cookie in the gateway response", null, 4, null);
        }

    }

    /**
     * The store is read first. Because getCookieValue skips expired cookies, the raw Set-Cookie
     * headers are the fallback. Whitespace is trimmed before parsing, so "2 " gives 2. A blank or
     * non-numeric value falls back to 0.
     */
    private final int parsePwcount(ClassicAuthContext authContext, Response response) {
        String pwcountValue = this.getCookieValue(authContext, "pwcount");
        if (StringsKt.isBlank(pwcountValue)) {
            pwcountValue = this.findPwcountInHeaders(response);
        }

        int pwCount;
        try {
            pwCount = Integer.parseInt(StringsKt.trim((CharSequence) pwcountValue).toString());
        } catch (NumberFormatException e) {
            Logger2.Companion.debug(this.logger, "ClassicAuthSvc", "pwcount should be a number: " + pwcountValue, null, 4, null);
            pwCount = 0;
        }

        Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Using pwcount=" + pwCount, null, 4, null);
        return pwCount;
    }

    /**
     * Scans every Set-Cookie header in order and returns the first non-blank pwcount, expired or
     * not, since HttpCookie.parse keeps expired cookies.
     */
    private final String findPwcountInHeaders(Response response) {
        Logger2.Companion.debug(this.logger, "ClassicAuthSvc", "Valid pwcount cookie not found, checking if we got an expired one from gateway", null, 4, null);
        for (String header : response.headers("Set-Cookie")) {
            List<HttpCookie> cookies = HttpCookie.parse(header);
            String pwcount = this.findPwcountCookie(cookies);
            if (!StringsKt.isBlank(pwcount)) {
                return pwcount;
            }
        }

        Logger2.Companion.debug(this.logger, "ClassicAuthSvc", "pwcount cookie not found", null, 4, null);
        return "";
    }

    /**
     * The name match here ignores case, unlike getCookieValue, which needs an exact match.
     */
    private final String findPwcountCookie(List<HttpCookie> cookies) {
        for (HttpCookie cookie : cookies) {
            if (StringsKt.equals(cookie.getName(), "pwcount", true)) {
                Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Found pwcount cookie. Expired: " + cookie.hasExpired(), null, 4, null);
                return cookie.getValue();
            }
        }

        return "";
    }

    /**
     * Looks only at cookies the store returns for the base URL's URI and skips expired ones; the
     * first exact-name match wins. "" stands for absent, and every caller tests the result with
     * isBlank.
     */
    private final String getCookieValue(ClassicAuthContext authContext, String cookieName) {
        URI hostUri = URI.create(authContext.getBaseUrl());
        for (HttpCookie cookie : this.cookieManager.getCookieStore().get(hostUri)) {
            if (!cookie.hasExpired() && cookie.getName().equals(cookieName)) {
                String value = cookie.getValue();
                Logger2.Companion.warn(this.logger, "ClassicAuthSvc", "Obtained " + cookieName + ": " + !StringsKt.isBlank(value), null, 4, null);
                return cookie.getValue();
            }
        }

        Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", cookieName + " cookie not found in store", null, 4, null);
        return "";
    }

    private final String getNscName(ClassicAuthContext authContext) {
        return this.getCookieValue(authContext, "NSC_NAME");
    }

    /**
     * -1 is the sentinel for text that is not a decimal integer, which handleVpnError routes to
     * its default branch.
     */
    private final int parseErrorCode(String error) {
        int errorCode = -1;
        try {
            errorCode = Integer.parseInt(error);
        } catch (NumberFormatException e) {
            // not a numeric error code, keep -1
        }

        return errorCode;
    }

    /**
     * A 200 on the login post means the gateway did not redirect. A present NSC_AAAC then marks an
     * unsupported mode rather than success, a present NSC_DLGE marks an unsupported dialog step,
     * and anything else is taken as rejected credentials.
     */
    private final SessionCookieResponse handleLoginOk(ClassicAuthContext authContext) {
        SessionCookieResponse result;
        if (!StringsKt.isBlank(this.getCookieValue(authContext, "NSC_AAAC"))) {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "200 OK for login is not supported in full vpn mode", null, 4, null);
            result = new SessionCookieResponse(AuthError.CvpnNotSupported.instance);
        } else if (!StringsKt.isBlank(this.getCookieValue(authContext, "NSC_DLGE"))) {
            Logger2.Companion.debug(this.logger, "ClassicAuthSvc", "Received nsc_dlge cookie - need to present user input dialog. Not supported.", null, 4, null);
            result = new SessionCookieResponse(AuthError.DialogModeNotSupported.instance);
        } else {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Did not receive session cookie from gateway - invalid credentials", null, 4, null);
            result = new SessionCookieResponse(AuthError.InvalidCredentials.instance);
        }

        return result;
    }

    /**
     * A blank id type adds nothing. "signeddevice" sends the id under signeddevicevalue; any other
     * type sends it under deviceidvalue.
     */
    private final void addDeviceIdParams(FormBody.Builder formBuilder, ClassicAuthContext authContext) {
        if (!StringsKt.isBlank(authContext.getDeviceIdType())) {
            formBuilder.add("deviceidtype", authContext.getDeviceIdType());
            if ("signeddevice".equals(authContext.getDeviceIdType())) {
                formBuilder.add("signeddevicevalue", authContext.getDeviceId());
            } else {
                formBuilder.add("deviceidvalue", authContext.getDeviceId());
            }
        }

    }

    /**
     * Every call builds from the injected builder, so earlier setup is not carried over. Checked exceptions from SSLContext and the UnknownHostException from
     * pinned DNS set-up leave through sneakyThrow unwrapped.
     */
    private final void setUpHttpClient(String baseUrl, String pinnedIp) {
        // Everything in this block, including the Crashlytics log call, goes through the catch
        // below, so any failure leaves apiClient either as it was or as the plain build from the
        // template.
        try {
            FirebaseCrashlytics.getInstance().log("Classic: Setting up OkHttpClient with baseUrl: " + baseUrl + " and pinnedIp: " + pinnedIp);
            Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Setting up new OkHttpClient for baseUrl " + baseUrl + " ...", null, 4, null);

            if (this.apiClient == null) {
                this.apiClient = this.clientBuilder.build();
            }

            // The interceptor, DNS override and socket factory go onto a copy derived from the
            // template, so they apply only to this client.
            OkHttpClient.Builder clientBuilder = this.clientBuilder.build().newBuilder();
            clientBuilder.addInterceptor(new UserAgentInterceptor());
            clientBuilder.dns(this.createDnsResolver(baseUrl, pinnedIp));
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManager[] keyManagers = this.createKeyManagers();
            PinningTrustManager trustManager = PinningTrustManager.getInstance();
            // A null KeyManager array lets SSLContext pick the installed default key managers; the
            // pinning trust manager is the only trust manager.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            this.apiClient = clientBuilder.sslSocketFactory(socketFactory, trustManager).build();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when the holder has no config, so no client-side key manager is added beyond
     * the platform default.
     */
    private final KeyManager[] createKeyManagers() {
        if (HttpClientHolder.getInstance().getConfig() != null) {
            KeyManager keyManager = HttpClientHolder.getInstance().getConfig();
            return new KeyManager[]{keyManager};
        }

        return null;
    }

    /**
     * removeAll empties the whole store, for every host, not just the gateway's cookies.
     */
    private final void clearSession() {
        this.cookieManager.getCookieStore().removeAll();
        this.sessionCookie = null;
    }

    /**
     * A blank pinnedIp keeps system DNS; otherwise the gateway hostname is fixed to that address.
     */
    private final Dns createDnsResolver(String baseUrl, String pinnedIp) throws UnknownHostException {
        if (StringsKt.isBlank(pinnedIp)) {
            return Dns.SYSTEM;
        } else {
            Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Pinning gateway IP to " + pinnedIp, null, 4, null);
            return new ClassicAuthService2.PinnedDnsResolver(baseUrl, pinnedIp);
        }
    }

    /**
     * The cookie policy is set on the passed-in manager itself, so it changes for any other user
     * sharing that instance.
     */
    public ClassicAuthService2(Logger2 logger, OkHttpClient.Builder clientBuilder, CookieManager cookieManager) {
        this.logger = logger;
        this.clientBuilder = clientBuilder;
        this.cookieManager = cookieManager;
        // ACCEPT_ORIGINAL_SERVER rejects cookies whose domain does not match the host that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Builds a new client and clears cookies before probing, so no earlier session's cookies
     * affect the result. Client set-up runs outside the try, so its exceptions reach the caller
     * rather than becoming null. At most one resend is made, and the second parse is returned even
     * if it asks to resend again.
     */
    @Override
    public ClassicAuthRequirements fetchRequirements(ClassicAuthContext authContext, String pinnedIp) {
        this.setUpHttpClient(authContext.getBaseUrl(), pinnedIp);
        this.clearSession();

        try {
            Request startRequest = (new Request.Builder()).url(authContext.getBaseUrl() + "/vpn/index.html").get().build();
            Response response = this.apiClient.newCall(startRequest).execute();
            ClassicAuthRequirements authRequirements;
            Throwable failure = null;

            try {
                authRequirements = this.parseStartUrlResponse(response, authContext);
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }

            // Null, or a result that does not ask for a resend, is final. Only a redirect with
            // NSC_CERT and no session cookie leads to a second GET, which then carries the
            // certificate cookie.
            if (authRequirements == null || !authRequirements.isResendRequest()) {
                return authRequirements;
            }

            Logger2.Companion.warn(this.logger, "ClassicAuthSvc", "Got NSC_CERT cookie, resending request with cookie...", null, 4, null);
            Request resendRequest = (new Request.Builder()).url(authContext.getBaseUrl() + "/vpn/index.html").get().build();
            Response resendResponse = this.apiClient.newCall(resendRequest).execute();
            Throwable resendFailure = null;

            try {
                return this.parseStartUrlResponse(resendResponse, authContext);
            } catch (Throwable t) {
                resendFailure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(resendResponse, resendFailure);
            }
        } catch (IOException e) {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Can't get start URL. Error: " + e, null, 4, null);
            return null;
        }
    }

    /**
     * The outer finally clears cookies and the session field whatever happens: a failed status, an
     * I/O error or another throwable. 3xx counts as a completed logout as well as 2xx.
     */
    @Override
    public void logout(ClassicAuthContext authContext) {
        try {
            try {
                Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Logging out user...", null, 4, null);

                Request logoutReq = (new Request.Builder())
                        .url(authContext.getBaseUrl() + "/cgi/logout")
                        .get()
                        .build();

                Response response = this.apiClient.newCall(logoutReq).execute();
                Throwable failure = null;

                try {
                    if (!response.isSuccessful() && !response.isRedirect()) {
                        Logger2.Companion.error(
                                this.logger,
                                "ClassicAuthSvc",
                                "Failed to logout session. Response code: " + response.code(),
                                null, 4, null);
                    } else {
                        Logger2.Companion.verbose(
                                this.logger,
                                "ClassicAuthSvc",
                                "Logout done",
                                null, 4, null);
                    }
                } catch (Throwable t) {
                    failure = t;
                    throw t;
                } finally {
                    CloseableKt.closeFinally(response, failure);
                }
            } catch (IOException e) {
                Logger2.Companion.error(
                        this.logger,
                        "ClassicAuthSvc",
                        "Network error while logging out user. Error: " + e,
                        null, 4, null);
            }
        } finally {
            this.clearSession();
        }
    }

    /**
     * Any 2xx or 3xx counts as set-client success unless the redirect points back to
     * /vpn/index.html. On success the body is scanned for an adr value. If one is found it is
     * stored in the context for buildTransferForm, and a transfer result is returned instead of
     * plain success. I/O errors become a network-error result.
     */
    @Override
    public ResultHolder authenticate(ClassicAuthContext authContext) {
        try {
            Request request =
                    (new Request.Builder())
                            .url(authContext.getBaseUrl() + "/cgi/setclient?andr")
                            .get()
                            .build();

            Response response = this.apiClient.newCall(request).execute();
            Throwable failure = null;

            try {
                if (!response.isSuccessful() && !response.isRedirect()) {
                    if (response.code() == 480) {
                        return new ResultHolder(AuthResult.LicenseExceededResult.INSTANCE);
                    } else if (response.code() == 403) {
                        return new ResultHolder(AuthResult.ForbiddenResult.INSTANCE);
                    } else {

                        Logger2.Companion.error(
                                this.logger,
                                "ClassicAuthSvc",
                                "Failed to do set-client. Response code: " + response.code(),
                                (Throwable) null, 4, (Object) null);

                        return new ResultHolder(
                                new AuthResult.ErrorResult(
                                        "Failed to get session cookie. Response code: "
                                                + response.code()
                                )
                        );
                    }

                } else if (response.isRedirect() && this.isRedirectToVpnIndex(response)) {

                    return new ResultHolder(
                            new AuthResult.ErrorResult("set-client failed, bad redirect")
                    );

                } else {

                    Logger2.Companion.warn(
                            this.logger,
                            "ClassicAuthSvc",
                            "Got success for set-client",
                            null, 4, null);

                    ResponseBody responseBody = response.body();
                    // A missing body gives a null reader, which extractAdr treats as no adr.
                    Reader reader = responseBody != null ? responseBody.charStream() : null;

                    String adrValue = this.extractAdr(reader);
                    if (!StringsKt.isBlank(adrValue)) {
                        authContext.setSessionToTransfer(adrValue);

                        return new ResultHolder(
                                new AuthResult.TransferLoginResult(adrValue)
                        );
                    }

                    return new ResultHolder(AuthResult.SuccessResult.INSTANCE);
                }

            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }
        } catch (IOException e) {

            Logger2.Companion.error(
                    this.logger,
                    "ClassicAuthSvc",
                    "Network error in set-client. Error: " + e,
                    null, 4, null);

            return new ResultHolder(
                    new AuthResult.NetworkErrorResult(e));
        }
    }

    /**
     * Reads the whole body line by line and stops at the first line holding the marker; an absent
     * marker or a null reader gives "". The marker match is case-sensitive.
     */
    private final String extractAdr(Reader charStream) {
        if (charStream == null) {
            return "";
        } else {
            BufferedReader reader = new BufferedReader(charStream);
            Throwable failure = null;

            try {
                for (String line : TextStreamsKt.readLines(reader)) {
                    int index = StringsKt.indexOf(line, "name=\"adr\"value=\"", 0, false);
                    if (index != -1) {
                        // the value is the (at most) 8 characters following the 17-character marker
                        return line.subSequence(index + 17, Math.min(index + 25, line.length())).toString();
                    }
                }

                return "";
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(reader, failure);
            }
        }
    }

    /**
     * Returns at once when a session cookie is already held, such as one stored by a
     * certificate-only redirect in fetchRequirements, so no credentials are posted. Otherwise a
     * 3xx is the success path, 2xx goes to handleLoginOk for diagnosis, and 403 and 480 get their
     * own errors. I/O failures become NetworkError without being logged.
     */
    @Override
    public SessionCookieResponse parseAuthResponse(ClassicAuthContext authContext) {
        String existingCookie = this.getSessionCookie(authContext);
        if (!StringsKt.isBlank(existingCookie)) {
            Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Already have session cookie, returning it", null, 4, null);
            return new SessionCookieResponse(new AuthError.Success(existingCookie));
        }

        RequestBody loginForm = this.buildLoginForm(authContext);

        try {
            Request.Builder requestBuilder = (new Request.Builder())
                    .url(authContext.getBaseUrl() + "/cgi/login")
                    .post(loginForm);

            // The token header is added only when the start page's NSG_OAuthToken header was true.
            if (authContext.isOauthTokenRequired()) {
                requestBuilder.addHeader("Authorization", "Bearer=" + authContext.getOauthToken());
            }

            Request loginRequest = requestBuilder.build();

            Response response = this.apiClient.newCall(loginRequest).execute();
            SessionCookieResponse result;
            Throwable failure = null;

            try {
                if (response.isSuccessful()) {
                    result = this.handleLoginOk(authContext);

                } else if (response.isRedirect()) {
                    result = this.handleLoginSuccess(authContext, response.headers());

                } else if (response.code() == 403) {
                    Logger2.Companion.error(
                            this.logger,
                            "ClassicAuthSvc",
                            "Received 403 response from gateway for authentication - may indicate that pre-auth EPA is enabled which is not supported by mobile clients",
                            null, 4, null
                    );

                    result = new SessionCookieResponse(AuthError.Forbidden.instance);

                } else if (response.code() == 480) {
                    result = new SessionCookieResponse(AuthError.LicenseExceeded.instance);

                } else {
                    result = new SessionCookieResponse(
                            new AuthError.OtherError(
                                    "Failed to get session cookie, response code: " + response.code()
                            )
                    );
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }

            return result;
        } catch (IOException e) {
            return new SessionCookieResponse(new AuthError.NetworkError(e));
        }
    }

    /**
     * Posts the adr value that authenticate stored, so it needs a prior transfer result from
     * authenticate. Returns true for 2xx, or for 3xx not aimed at /vpn/index.html. Any failing
     * status, including 480, a redirect to the start page, or an I/O error gives false.
     */
    @Override
    public boolean isAuthenticated(ClassicAuthContext authContext) {
        try {
            Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Transferring session", null, 4, null);
            RequestBody transferForm = this.buildTransferForm(authContext);
            Request transferRequest = (new Request.Builder()).url(authContext.getBaseUrl() + "/cgi/tlogin").post(transferForm).build();
            Response response = this.apiClient.newCall(transferRequest).execute();
            boolean result;
            Throwable failure = null;

            try {
                if (!response.isSuccessful() && !response.isRedirect()) {
                    if (response.code() == 480) {
                        Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Number of licenses on gateway has exceeded", (Throwable) null, 4, (Object) null);
                    } else {
                        Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Failed to transfer session. Response code: " + response.code(), (Throwable) null, 4, (Object) null);
                    }

                    result = false;
                } else if (response.isRedirect() && this.isRedirectToVpnIndex(response)) {
                    Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Session transfer failed, redirected back to login page", null, 4, null);
                    result = false;
                } else {
                    Logger2.Companion.verbose(this.logger, "ClassicAuthSvc", "Session successfully transferred", null, 4, null);
                    result = true;
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }

            return result;
        } catch (IOException e) {
            Logger2.Companion.error(this.logger, "ClassicAuthSvc", "Network error while transferring session. Error: " + e, null, 4, null);
            return false;
        }
    }

    /**
     * Ignores its argument and reads only the field, so an empty string means no session whichever
     * context is passed.
     */
    @Override
    public String getSessionCookie(ClassicAuthContext authContext) {
        String cookie = this.sessionCookie;
        return cookie != null ? cookie : "";
    }

    /**
     * Resetting is a full logout, so the cookie store and session field are cleared even if the
     * logout request fails.
     */
    @Override
    public void resetAuth(ClassicAuthContext authContext) {
        this.logout(authContext);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /** Resolves the gateway host to a fixed address and everything else through the system resolver. */
    private static final class PinnedDnsResolver implements Dns {
        /**
         * The gateway hostname taken from the base URL; only this name is overridden, compared
         * without case.
         */
        private final String hostname;
        private final InetAddress address;

        PinnedDnsResolver(String baseUrl, String pinnedIp) throws UnknownHostException {
            this.hostname = VpnUtils.getHostName(baseUrl);
            // For a literal address, getByName parses it without a lookup; an unparseable value
            // throws UnknownHostException from this constructor and so out of setUpHttpClient.
            this.address = InetAddress.getByName(pinnedIp);
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Returns a one-element list with the pinned address for the gateway host; any other
            // host goes to the system resolver.
            if (StringsKt.equals(hostname, this.hostname, true)) {
                return CollectionsKt.listOf(this.address);
            }

            return Dns.SYSTEM.lookup(hostname);
        }
    }
}
