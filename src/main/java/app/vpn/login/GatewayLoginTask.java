/*
 * Runs one gateway login step per execution on a background thread, chosen by the integer command
 * given to execute. The steps are gateway-type discovery, the password-count page, the credential
 * post for a session cookie, transfer login, logout, and secondary-token fetch. Each step writes
 * its outcome into the shared ConnectionSettings through setStatus and related setters. runTask
 * hands the command code back to the UI thread, where finishWithResult routes it to one
 * LoginCallback method and then drops the callback. Within this class only discoverGatewayType
 * calls tryPinnedIp, which sets the gateway URL, port and pinned IP URL that addHostHeader and
 * every later request read. The username and password label fields are refilled from the gateway's
 * language XML during the password-count step.
 */
package app.vpn.login;

import app.util.VpnUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.athena.AthenaHelper;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import app.cookie.AliasSet;
import app.cookie.Alias;
import app.cookie.ConnectionSettings;
import app.cookie.DeviceIdentifier;
import app.cookie.HttpClientHolder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.net.CookieHeaders;
import app.net.CookieUtils;
import app.net.HttpRequests;
import app.net.RequestOptions;

/**
 * Uses the raw AsyncTask type: doInBackground casts its parameters to Integer[], and onPostExecute
 * casts the result to Integer.
 */
public class GatewayLoginTask extends AsyncTask {
    /**
     * Command codes go in params[0]. runTask dispatches on that value and returns it as the
     * result, except when the permission check fails.
     */
    private static final int CMD_GET_PWCOUNT = 1;
    private static final int CMD_GET_SESSION_COOKIE = 2;
    private static final int CMD_TRANSFER_LOGIN = 5;
    private static final int CMD_LOGOUT = 3;
    private static final int CMD_DISCOVER_GATEWAY_TYPE = 8;
    private static final int CMD_FETCH_SECONDARY_TOKEN = 9;

    private static final String LOG_TAG = "a";
    /**
     * Milliseconds. Used as the socket connect timeout in isReachable, and doubled to a 2000 ms
     * pause before the logout retry.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 1000;

    /**
     * Set to null at the end of finishWithResult, so each task reports to its callback once.
     */
    private LoginCallback callback;
    private ConnectionSettings gateway;
    /**
     * Only used as the progress title shown in onPreExecute.
     */
    private String address;
    /**
     * clientId and clientToken are passed to HttpClientHolder.connect during discovery only.
     */
    private String clientId;
    private String clientToken;

    /**
     * Set by setClient when the setclient page carries a transfer-login string. dispatchResult
     * checks and clears it, and transferLogin clears it when it starts.
     */
    private boolean transferPending = false;

    /**
     * runTask returns the command it ran, so each result code equals a command code.
     * finishWithResult branches on which command ran. The outcome itself is left in the gateway
     * through setStatus.
     */
    private static final int RESULT_CREDENTIALS_NEEDED = CMD_GET_PWCOUNT;
    private static final int RESULT_LOGGED_IN = CMD_GET_SESSION_COOKIE;
    /**
     * Evaluates to 5, the same number as CMD_TRANSFER_LOGIN. A transfer-login run therefore ends
     * in the onRegistrationRequired branch of finishWithResult.
     */
    private static final int RESULT_REGISTER_REQUIRED = CMD_GET_SESSION_COOKIE + 3;
    private static final int RESULT_LOGOUT = CMD_LOGOUT;
    private static final int RESULT_GW_TYPE_DISCOVERED = CMD_DISCOVER_GATEWAY_TYPE;
    private static final int RESULT_FETCH_SECONDARY_TOKEN = CMD_FETCH_SECONDARY_TOKEN;
    /**
     * Evaluates to 7, which is not a command code. runTask returns it in place of 2 when
     * requestSessionCookie reports the missing phone-state permission.
     */
    private static final int RESULT_PERMISSION_NOT_AVAILABLE = CMD_GET_SESSION_COOKIE + 5;

    /**
     * Filled from the RegistrationURL header only when a 302 login reply carries NSC_VPNERR.
     * Otherwise it stays null and is passed as null to onRegistrationRequired.
     */
    private String registrationUrl = null;

    /**
     * These three are reset to "" by loadLanguageResources. parseLoginField then fills them from
     * the String elements with ids User_name, Password and Password2.
     */
    private String username = "";
    private String password = "";
    private String password2 = "";

    /**
     * onCleanup is always called first in finishWithResult. getContext is also called on the
     * background thread, for the permission check and the default message strings.
     */
    public interface LoginCallback {
        void onCleanup();
        void onPhoneStatePermissionDenied();
        void showProgress(String title);
        void setProgressVisible(boolean visible);
        Context getContext();
        void onLoginRequired();
        void onGatewayTypeDiscovered(ConnectionSettings.GatewayType type);
        void onAthenaTokenFetched(boolean success);
        void onRegistrationRequired(String registration);
        void onCredentialsNeeded();
    }

    /**
     * Only stores references; no network work happens until the task is executed.
     */
    public GatewayLoginTask(LoginCallback callback, ConnectionSettings connection, String address, String clientId, String clientToken) {
        this.callback = callback;
        this.gateway = connection;
        this.address = address;
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    /**
     * Matches by message prefix. handleFailure passes the exception's cause, and a match becomes
     * status -21.
     */
    private boolean isPinFailure(Throwable e) {
        if (e != null) {
            String msg = e.getMessage();
            if (msg != null) {
                return msg.startsWith("Pin verification failed");
            }
        }
        return false;
    }

    /**
     * Parses the server address as a URL and stores it as the gateway URL. It then keeps the first
     * IPv4 address that accepts a socket connect as the pinned IP URL. Returns false if the URL is
     * malformed, the host does not resolve, or no IPv4 address answers.
     */
    private boolean tryPinnedIp() {
        String fqdn = gateway.getServerAddress();
        FirebaseCrashlytics.getInstance().log("Trying PinIP for fqdn: " + fqdn);
        try {
            URL host = new URL(fqdn);
            int port;

            // getPort is -1 when the address has no explicit port. In that case setPort is skipped
            // and whatever port the gateway already held stays in place.
            if ((port = host.getPort()) != -1) {
                gateway.setPort(Integer.toString(port));
            }

            gateway.setGatewayUrl(host);

            CtxLog.g(LOG_TAG, "Resolving address for gateway: " + fqdn);

            // A host can resolve to both IPv4 and IPv6 addresses. They are tried in the returned
            // order, and IPv6 entries are skipped.
            InetAddress[] addresses = InetAddress.getAllByName(host.getHost());
            for (InetAddress ia : addresses) {
                if (ia instanceof Inet4Address) {
                    CtxLog.g(LOG_TAG,"HostAddress: " + ia.getHostAddress());


                    // isReachable substitutes 443 for -1, but its local change does not alter this
                    // method's port variable.
                    if (isReachable(ia, port)) {
                        URL backupUrl = new URL(host.getProtocol() + "://" + ia.getHostAddress() + (port == -1 ? "" : (":" + port)));
                        gateway.setGatewayIpUrl(backupUrl);
                        CtxLog.g(LOG_TAG, "Pinned GW IP URL: " + backupUrl);
                        return true;

                    } else
                    {
                        CtxLog.Warning(LOG_TAG, "Ignoring unreachable gateway");
                    }
                } else {
                    CtxLog.Warning(LOG_TAG, "Ignoring IPv6 address for gateway: " + ia);
                }
            }

            // Also reached when IPv4 addresses exist but none answered within three attempts each.
            CtxLog.Error(LOG_TAG, "No IPv4 address found for Gateway");


        } catch (MalformedURLException e) {
            CtxLog.k(LOG_TAG, "Malformed URL: " + fqdn, e);

        } catch (UnknownHostException e) {
            CtxLog.k(LOG_TAG, "Failed to resolve HOST: " + fqdn, e);
        }

        return false;
    }

    /**
     * Clears the value that the secondary-token run stored with setAthenaToken, after the headers are
     * built.
     */
    private void prepareCloudRequest(RequestOptions opts) {
        addAthenaHeaders(opts);
        // addAthenaHeaders has already handed the token to opts. In this class only a
        // CMD_FETCH_SECONDARY_TOKEN run sets it again, so a later cloud login post would carry a
        // null token without a new fetch.
        gateway.setAthenaToken(null);
    }

    /**
     * Builds the form body for an on-prem login post. Returns false only when addDeviceId lacks
     * the phone-state permission; runTask maps that to RESULT_PERMISSION_NOT_AVAILABLE.
     */
    private boolean addLoginParams(RequestOptions opts, StringBuilder builder)
            throws UnsupportedEncodingException
    {

        // URLEncoder.encode takes a charset name, hence the string form and the
        // UnsupportedEncodingException in the signature.
        String charset = StandardCharsets.UTF_8.toString();
        // Status 4 is what handlePwCount stores for a pwcount cookie of "-1". In that case no
        // login or passwd fields are sent, and the body starts with the device-id fields.
        if (gateway.getStatus() != 4)
        {


            // Example: user "a b" and password "p&q" give "login=a+b&passwd=p%26q".
            String encodedUser = URLEncoder.encode(gateway.getUserName(), charset);
            String encodedPass = URLEncoder.encode(gateway.getPassword(), charset);

            builder.append("login=");
            builder.append(encodedUser);
            builder.append("&passwd=");
            builder.append(encodedPass);

            // The getProxyHost value is sent as a third field, passwd1, when present.
            if(gateway.getProxyHost() != null) {
                String encodedPass_1 = URLEncoder.encode(gateway.getProxyHost(), charset);

                builder.append("&passwd1=");
                builder.append(encodedPass_1);

            }
        }

        // Auto login is switched on by the NSG_DeviceID header in handlePwCount.
        if (gateway.isAutoLoginEnabled() && !addDeviceId(builder)) {
            return false;
        }

        if (gateway.isSilentLoginEnabled()) {
            // The header value is the literal "Bearer=" followed by the client certificate value
            // from the settings.
            opts.addHeader("Authorization", "Bearer=" + gateway.getClientCertificate());
        }

        return true;
    }

    /**
     * Routes the /cgi/login reply by status code. A 302 is judged by its cookies, and a 200 goes
     * to handleLoginCookies. 403 and 480 are stored as the status, and any other code becomes -1.
     */
    private void handleLoginResponse(URL url, HttpResponse response, int rc, AliasSet cookies)
    {
        if(HttpStatus.SC_MOVED_TEMPORARILY == rc) {
            handleVpnErrorCookies(url, response, cookies);

        } else if(HttpStatus.SC_OK == rc) {
            handleLoginCookies(cookies);

        } else if (HttpStatus.SC_FORBIDDEN == rc) {
            gateway.setStatus(HttpStatus.SC_FORBIDDEN);
            CtxLog.Critical(LOG_TAG, "Received 403 response from gateway with authentication - indicates pre-auth is enabled");

        } else if(480 == rc) {

            gateway.setStatus(480);
            CtxLog.Critical(LOG_TAG, "Number of license in AG has been exceeded");
        } else {
            gateway.setStatus(-1);
            CtxLog.Error(LOG_TAG, "Invalid response: " + rc);
        }
    }

    /**
     * Reads the pwcount cookie and header flags from a 200 reply of /vpn/index.html, then loads
     * the login-label XML.
     */
    private void handlePwCount(HttpResponse response) {
        int result = -1;

        Alias alias = new Alias("pwcount");
        CookieHeaders.extractCookie(response.getHeaders("Set-Cookie"), alias);
        String pwCountStr = alias.getDescription();
        CtxLog.g(LOG_TAG, "Password count: " + pwCountStr);

        // A missing pwcount cookie leaves the status untouched.
        if(pwCountStr != null) {
            // Mapping: "0" gives 1, "2" gives 2 and "-1" gives 4. Surrounding spaces are trimmed
            // first, so " 2 " also gives 2.
            switch (pwCountStr.trim()) {
                case "0":
                    result = 1;
                    break;

                case "2":
                    result = 2;
                    break;

                case "-1":
                    result = 4;
                    break;

                default:
                    break;
            }

            // Any other value, for example "1", falls back to status 1, the same as "0".
            if(result == -1) {
                gateway.setStatus(CMD_GET_PWCOUNT);

            } else {
                gateway.setStatus(result);
            }
        }

        // "true" in any case turns auto login on, and any other value turns it off. A missing
        // header leaves the setting as it was.
        String useProxy = getHeaderValue(response, "NSG_DeviceID");
        if(useProxy != null) {
            gateway.setAutoLoginEnabled(useProxy.equalsIgnoreCase("true"));
        }

        // Same rule for silent login, which makes addLoginParams add the Authorization header.
        String useOauth = getHeaderValue(response, "NSG_OAuthToken");
        if(useOauth != null) {
            gateway.setSilentLoginEnabled(useOauth.equalsIgnoreCase("true"));
        }

        // loadLanguageResources returns false only when the older /vpn/resources path answers with
        // something other than 200 or 304. Only then is the themes path tried. An exception on the
        // first try returns true, so no fallback happens.
        boolean langResourceFound = loadLanguageResources(gateway.getGatewayUrl(), false);
        if(!langResourceFound) {
            loadLanguageResources(gateway.getGatewayUrl(), true);
        }
    }

    /**
     * Called only after a 200 reply to the certificate resend. The NSC_NAME cookie value becomes
     * the username and is marked locked.
     */
    private void handleNscName(HttpResponse response) {

        Alias alias = new Alias("NSC_NAME");
        CookieHeaders.extractCookie(response.getHeaders("Set-Cookie"), alias);
        String nscName = alias.getDescription();
        if(nscName != null) {
            gateway.setUserNameAndLocked(nscName, true);
        }
    }

    private void addAthenaHeaders(RequestOptions opts) {
        // The auth-domain header is sent only when isAmlEnabled is false. The token is handed to
        // opts in both cases, even when it is null.
        if(!AthenaHelper.getInstance().isAmlEnabled()) {
            opts.addHeader("X-Citrix-Athena-Auth-Domain", gateway.getAuthDomain());
        }
        opts.setAuthToken(gateway.getAthenaToken());
    }

    /**
     * Inspects the exception's cause, not the exception itself. The pin-failure check wins over
     * the untrusted-certificate check, and anything else becomes -1.
     */
    private void handleFailure(ConnectionSettings settings, Exception e) {
        if (isPinFailure(e.getCause())) {
            settings.setStatus(-21);
        } else if(isCertNotTrusted(e.getCause())) {
            settings.setStatus(-3);
        }
        else
        {
            settings.setStatus(-1);
        }
    }

    /**
     * Sends GET /cgi/setclient?andr on the scheme, host and port of the given URL, with every
     * collected cookie and the pinned Host header. A body that carries a transfer-login string
     * sets transferPending for dispatchResult.
     */
    private void setClient(URL url, ConnectionSettings gateway, AliasSet cookies) {
        boolean ok = false;

        CtxLog.g(LOG_TAG, "setClient request");

        Alias [] co = cookies.toArray();
        HttpResponse response = null;

        try {
            RequestOptions opts = new RequestOptions();
                opts.setRedirectsDisabled(false);

            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            opts.addHeader("Cookie", CookieUtils.toCookieHeader(co));
            addHostHeader(opts);

            // A port of -1 is passed through, so the URL keeps the scheme's default port.
            URL clientUrl = new URL(url.getProtocol(),
                    url.getHost(),
                    url.getPort(),
                    "/cgi/setclient?andr");
            response = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), clientUrl, opts);

            int rc = response.getStatusLine().getStatusCode();
            // Both 200 and 302 count as success, unless the Location header points back to
            // /vpn/index.html.
            if (rc == HttpURLConnection.HTTP_OK || rc == HttpURLConnection.HTTP_MOVED_TEMP) {
                if(!isSetClientRedirect(response)) {
                    String login = parseTransferLogin(response.getEntity().getContent());
                    // The body is consumed here and the reference cleared, so the finally block
                    // does not consume it a second time.
                    response.getEntity().consumeContent();
                    response = null;

                    if (login != null) {
                        gateway.setTransferLogin(login);
                        transferPending = true;
                    }
                    // On success no status is written; the status set by the caller, such as 3
                    // from fetchPwCount, stays.
                    ok = true;
                } else {
                    gateway.setStatus(-1);
                }
            } else if (480 == rc) {
                gateway.setStatus(480);
                CtxLog.Warning(LOG_TAG, "Number of license in AG has been exceeded");
            } else {
                gateway.setStatus(-1);
                CtxLog.Error("fullvpn", "Unexpected AG response " + rc);
            }

        } catch (Exception e) {
            // Any failure, including a transfer-login line too short for substring in
            // parseTransferLogin, ends here as status -1.
            CtxLog.Warning(LOG_TAG, "Ignoring exception in setclient: " + e);
            gateway.setStatus(-1);

        } finally {
            // Releases the entity on every path that did not already consume it, so the pooled
            // connection is freed.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {}
            }

            if (!ok) {
                CtxLog.Error(LOG_TAG, "SetClient Failed!");
            }
        }
    }

    private boolean isCertNotTrusted(Throwable e) {

        if (e != null) {
            String msg = e.getMessage();
            CtxLog.b(LOG_TAG,"Exception cause : " + msg);
            // Requires an exact, case-sensitive message match. A match becomes status -3 in
            // handleFailure.
            return "Server Certificate Not Trusted".equals(msg);
        }
        return  false;
    }

    /**
     * Requires getGatewayIpUrl to be set, which tryPinnedIp does. The port is left off only when it
     * is exactly "443" or "80", whatever the scheme.
     */
    private void addHostHeader(RequestOptions opts) {
        URL host = gateway.getGatewayIpUrl();
        String port = gateway.getPort();

        String addr = host.getHost();
        if(!"443".equals(port) && !"80".equals(port)) {
            addr +=":" + port;
        }
        opts.addHeader("Host", addr);
    }

    /**
     * Appends device-id form fields to the login body.
     */
    private boolean addDeviceId(StringBuilder builder) throws UnsupportedEncodingException {
        // The separator is skipped only when status is 4, because addLoginParams then wrote no
        // fields before this point.
        if(gateway.getStatus() != 4) {
            builder.append("&");
        }
        int deviceIdType;
        // A non-null getProxyUser value is sent as the device id, encoded according to
        // getDeviceIdType.
        String deviceIdValue = gateway.getProxyUser();
        if (deviceIdValue != null) {
            String type = gateway.getDeviceIdType();
            // "udid" values are URL-encoded. Any type other than udid or signeddevice appends
            // nothing after the separator, and the method still returns true.
            if ("udid".equalsIgnoreCase(type)) {
                builder.append("deviceidtype=udid&deviceidvalue=");
                builder.append(URLEncoder.encode(deviceIdValue, StandardCharsets.UTF_8.toString()));

            } else if ("signeddevice".equalsIgnoreCase(type)) {
                // URL-safe Base64 without padding or line breaks. Example: "ab" becomes "YWI"
                // rather than "YWI=".
                String encoded = android.util.Base64.encodeToString(deviceIdValue.getBytes(StandardCharsets.UTF_8), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
                builder.append("deviceidtype=signeddevice&signeddevicevalue=");
                builder.append(encoded);
            }

        } else {
            Context context = callback.getContext();
            // Without READ_PHONE_STATE it returns false before reading the device id. The leading
            // "&" may already be in the builder.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            deviceIdValue = DeviceIdentifier.getDeviceId(callback.getContext());
            deviceIdType = DeviceIdentifier.getDeviceIdType();

            // Type codes 1, 2 and 3 map to imei, meid and macaddress. These values are appended
            // without URL encoding.
            switch (deviceIdType) {
                case 1:
                    builder.append("deviceidtype=imei&deviceidvalue=");
                    builder.append(deviceIdValue);
                    break;

                case 2:
                    builder.append("deviceidtype=meid&deviceidvalue=");
                    builder.append(deviceIdValue);
                    break;

                case 3:
                    builder.append("deviceidtype=macaddress&deviceidvalue=");
                    builder.append(deviceIdValue);
                    break;
                default:
                    CtxLog.Warning(LOG_TAG, "Not adding device id, unknown device id type: " + deviceIdType);
            }
        }

        return true;
    }

    /**
     * Identifies the gateway type from an unauthenticated GET /cgi/login. The type is reset to
     * UNKNOWN first, so any failure leaves it UNKNOWN.
     */
    private void discoverGatewayType() {
        gateway.setGatewayType(ConnectionSettings.GatewayType.UNKNOWN);
        CtxLog.g(LOG_TAG, "Discovering gateway type");
        try {
            // Sets the gateway URL, port and pinned IP URL that addHostHeader and all later
            // requests of this class read.
            if (!tryPinnedIp()) {
               gateway.setStatus(-1);
               return;
            }

            URL url = new URL(gateway.getGatewayUrl(), "/cgi/login");

            RequestOptions opts = new RequestOptions();
            opts.setRedirectsDisabled(false);
            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            addHostHeader(opts);

            // Prepares the shared HTTP client for this host with the client id and token before
            // the first request is sent.
            HttpClientHolder.getInstance().
                    connect(callback.getContext(), gateway.getGatewayUrl().getHost(),clientId, clientToken,false);

            CtxLog.g(LOG_TAG,"sending request : " + url.toString());
            HttpResponse r = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), url, opts);
            HttpEntity entity = r.getEntity();

            int rc = r.getStatusLine().getStatusCode();
            CtxLog.i(LOG_TAG, "Response code: %1$s", new Object[]{rc});

            AliasSet cookies = new AliasSet();
            cookies.addAliases(CookieUtils.parseCookies(r.getHeaders("Set-Cookie")));
            Header[] authHeaders = r.getHeaders("WWW-Authenticate");

            // Only a 401 that carries at least one WWW-Authenticate header counts as CLOUD. Any
            // other reply, including 200, 302 or a bare 401, gives ON_PREM.
            if(HttpStatus.SC_UNAUTHORIZED == rc && null != authHeaders && authHeaders.length > 0) {
                ConnectionSettings.GatewayType type = ConnectionSettings.GatewayType.CLOUD;
                CtxLog.g(LOG_TAG, "Gateway type: " + type);
                gateway.setGatewayType(type);

            } else {
                ConnectionSettings.GatewayType type = ConnectionSettings.GatewayType.ON_PREM;
                CtxLog.g(LOG_TAG, "Gateway type: " + type);
                gateway.setGatewayType(type);
            }

            // A successful discovery writes no status; only the exception path does, through
            // handleFailure.
            entity.consumeContent();

        } catch(Exception e) {
            CtxLog.q(LOG_TAG, "Exception while discovering gateway", e);
            handleFailure(gateway, e);
        }
    }

    private void notifyDone() {
        callback.onCleanup();
    }

    /**
     * Called for every start tag after the logon partition begins. It matches String elements by
     * id, ignoring case, and leaves every other tag alone.
     */
    private void parseLoginField(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getName().equalsIgnoreCase("String")
                && parser
                .getAttributeValue(null, "id")
                .equalsIgnoreCase("User_name")) {
            // The three label fields go through readTextValue, which trims trailing colons. The
            // three message fields further down keep their text as is.
            username = readTextValue(parser);

        } else if (parser.getName().equalsIgnoreCase("String")
                && parser.getAttributeValue(null, "id")
                .equalsIgnoreCase("Password")) {
            password = readTextValue(parser);

        } else if (parser.getName().equalsIgnoreCase("String")
                && parser.getAttributeValue(null, "id")
                .equalsIgnoreCase("Password2")) {
            password2 = readTextValue(parser);

        } else if (parser.getName().equalsIgnoreCase("String")
                && parser.getAttributeValue(null, "id")
                .equalsIgnoreCase("errorMessageLabel4017")) {

            gateway.setNacErrorMessage(readRawText(parser));

        } else if (parser.getName().equalsIgnoreCase("String")
                && parser.getAttributeValue(null, "id")
                .equalsIgnoreCase("errorMessageLabel4018")) {

            gateway.setNacNonCompliantMessage(readRawText(parser));

        } else if (parser.getName().equalsIgnoreCase("String")
                && parser.getAttributeValue(null, "id")
                .equalsIgnoreCase("errorMessageLabel4019")) {

            gateway.setEnrollMessage(readRawText(parser));
        }
    }

    /**
     * Returns "" when the element has no text. In that case the parser stays on the end tag,
     * because nextTag is called only after text.
     */
    private String readTextValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            text = parser.getText();
            // All trailing colons go, so "Password::" becomes "Password".
            while (text.endsWith(":")) {
                text = text.substring(0, text.length() - 1);
            }

            // This runs after the colon trimming, so "Name&nbsp;:" becomes "Name " while
            // "Name:&nbsp;" becomes "Name: ".
            if (text.contains("&nbsp;")) {
                text = text.replace("&nbsp;", " ");
            }
            parser.nextTag();
        }

        return text;
    }

    private String readRawText(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.next();
        String str = "";
        if (eventType == XmlPullParser.TEXT) {
            str = parser.getText();
        }
        // nextTag runs even when there was no text. For an empty element the parser therefore ends
        // one tag further on than readTextValue leaves it.
        parser.nextTag();
        return str;
    }

    /**
     * Skips ahead to the Partition element whose id is logon. The inner loop then runs to the end
     * of the document, so tags after that partition closes are also checked.
     */
    private void parseResourceXml(XmlPullParser parser) throws XmlPullParserException {
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("Partition")
                            && parser.getAttributeValue(null, "id")
                            .equalsIgnoreCase("logon")) {

                        while (parser.next() != XmlPullParser.END_DOCUMENT)
                        {

                            if (parser.getEventType() != XmlPullParser.START_TAG)
                            {
                                continue;
                            }

                            parseLoginField(parser);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only I/O errors are caught here. XmlPullParserException goes to the caller, whose
            // catch still returns true.
            CtxLog.g(LOG_TAG, "Can't parse XML resource from gateway: " + e);
        }
    }

    /**
     * runTask stores the result with setAthenaToken, even when it is null or empty.
     */
    private String fetchAthenaToken() {
        return AthenaHelper.getInstance().resolveAndCacheStore(gateway);
    }

    private String getHeaderValue(HttpResponse response, String header) {
        String value = null;
        if(response.getFirstHeader(header) != null) {
            // Only the first header of that name is used.
            value = response.getFirstHeader(header).getValue();
        }
        return value;
    }

    /**
     * Fetches the gateway's login-label XML for the device language into the label fields and the
     * gateway messages.
     */
    private boolean loadLanguageResources(URL gatewayUrl, boolean isNewResourceFile) {

        String lang = Locale.getDefault().getLanguage();
        CtxLog.Info(LOG_TAG, "lang locale : " + lang);

        // The app's default messages are set first, so they remain whenever the download or the
        // parse fails.
        gateway.setNacErrorMessage(callback.getContext().getResources().getString(R.string.defaultnacerrormsglabel4017));
        gateway.setNacNonCompliantMessage(callback.getContext().getResources().getString(R.string.defaultnacerrormsglabel4018));
        gateway.setEnrollMessage(callback.getContext().getResources().getString(R.string.defaultnacerrormsglabel4019));

        // Clearing the labels first means a failed load leaves them empty rather than holding a
        // previous run's values.
        username = "";
        password = "";
        password2 = "";

        HttpResponse response;
        try {

            URL resourceUrl;

            // use this portion of the code to fetch the gateway received resources.
            String url = "/vpn/resources/" + lang + ".xml";

            if(isNewResourceFile)
                url = "/logon/themes/Default/resources/"+lang + ".xml";

            resourceUrl = new URL(gatewayUrl, url);
            CtxLog.Info(LOG_TAG, "resource url : "+ resourceUrl);
            RequestOptions opts = new RequestOptions();
            opts.setRedirectsDisabled(false);

            addHostHeader(opts);

            CtxLog.b(LOG_TAG, "val : " + resourceUrl + ", httpparams : " + opts);
            response = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), resourceUrl, opts);

            HttpEntity entity = response.getEntity();
            int rc = response.getStatusLine().getStatusCode();
            if(HttpStatus.SC_OK == rc || HttpStatus.SC_NOT_MODIFIED == rc) {
                CtxLog.b(LOG_TAG, "status : "+ rc + ", new file?" + isNewResourceFile);

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser work out the encoding from the stream.
                parser.setInput(entity.getContent(), null);

                parseResourceXml(parser);
            }else{
                CtxLog.b(LOG_TAG, "Error in fetching language resource file, newResourceFile?"+isNewResourceFile);
                // On the fallback path an error code still returns true, as there is nothing
                // further to try.
                if(!isNewResourceFile) {
                    CtxLog.Info(LOG_TAG, "in else, quitting old res file");
                    entity.consumeContent();
                    return false;
                }
            }
            entity.consumeContent();
        } catch(Exception e) {
            CtxLog.g(LOG_TAG, "Exception while obtaining lang resource from gateway, using default UI element names for authentication dialog. Error: " + e);
        }

        return true;
    }

    /**
     * Scans the setclient body line by line and returns the first match as a tlogin form body, or
     * null when no line has the marker.
     */
    private static String parseTransferLogin(InputStream in) {
        String tlogin = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                int begin = line.indexOf("name=\"adr\"value=\"");
                if (begin != -1) {
                    // skip the 17 characters of the marker, then take the 8 character value
                    begin += 17;
                    int end = begin + 8;
                    // Example: a line containing name="adr"value="12345678" gives
                    // "adr=12345678&cm=Transfer". Fewer than eight characters after the marker
                    // makes substring throw an exception that is not caught here.
                    tlogin = "adr=" + line.substring(begin, end) + "&cm=Transfer";
                    break;
                }
            }
        } catch(IOException e) {
            CtxLog.g(LOG_TAG, "Failed to read transfer login string: " + e);
        }

        return tlogin;
    }

    /**
     * Handles a 200 login reply. Only the case without NSC_AAAC or NSC_DLGE writes a status,
     * namely -2; the other two only log.
     */
    private void handleLoginCookies(AliasSet cookies) {

        if(null != cookies.findAlias("NSC_AAAC")){
            CtxLog.Critical(LOG_TAG, "Not supported");

        } else if(null != cookies.findAlias("NSC_DLGE")) {
            CtxLog.Warning(LOG_TAG, "Received nsc_dlge_cookie - need to present user input dialog. Not supported.");

        } else {
            gateway.setStatus(-2);
            CtxLog.Error(LOG_TAG, "Did not receive nsc_aaac cookie from gateway - invalid credentials");
        }
    }

    /**
     * Handles a 302 login reply by cookie, in priority order: NSC_AAAC, then NSC_VPNERR, then
     * NSC_EPAC, then NSC_CERT.
     */
    private void handleVpnErrorCookies(URL url, HttpResponse response, AliasSet cookies) {
        if (null != cookies.findAlias("NSC_AAAC")) {
            gateway.setSessionCookie(cookies.findAlias("NSC_AAAC").getDescription());
            // The session cookie is stored before setClient, which sends all collected cookies to
            // /cgi/setclient.
            setClient(url, gateway, cookies);

        } else if(null != cookies.findAlias("NSC_VPNERR")) {
            CtxLog.Error(LOG_TAG, "Got NSC_VPNERROR_COOKIE : " +
                    cookies.findAlias("NSC_VPNERR").getDescription());
            // A non-numeric value throws NumberFormatException. requestSessionCookie catches it
            // and sets status -1.
            int error = Integer.parseInt(cookies.findAlias("NSC_VPNERR").getDescription());

            // 4025 and 4019 share -6, and 4018 and 4020 share -7. Any unlisted code is treated
            // like 4001, giving -2.
            switch (error) {
                case 4001:
                    gateway.setStatus(-2);
                    break;

                case 4025:
                    gateway.setStatus(-6);
                    break;

                case 4018:
                case 4020:
                    gateway.setStatus(-7);
                    break;

                case 4017:
                    gateway.setStatus(-5);
                    break;
                case 4019:
                    gateway.setStatus(-6);
                    break;
                default:
                    CtxLog.Error(LOG_TAG, "Unknown error received");
                    gateway.setStatus(-2);
            }

            try{
                // A missing header makes getFirstHeader return null. The resulting exception is
                // caught, and the URL is reset to null.
                registrationUrl = response.getFirstHeader("RegistrationURL").getValue();
            }catch(Exception e){
                CtxLog.g(LOG_TAG, "registration url not available");
                registrationUrl = null;
            }

        } else if (null != cookies.findAlias("NSC_EPAC")) {
            CtxLog.Error(LOG_TAG, "pre-auth endpoint analysis enabled on this host - failing");
            gateway.setStatus(-1);

        } else if (null != cookies.findAlias("NSC_CERT")) {
            CtxLog.Detail(LOG_TAG, "User certificate + Domain Auth configured on AG. Not expected at this time?");
        }
    }

    /**
     * Sends GET /vpn/index.html. A 200 reply yields the pwcount status and labels. A 302 means
     * either an existing session or a request for a certificate resend.
     */
    private void fetchPwCount() {
        try {

            URL gatewayUrl = gateway.getGatewayUrl();
            URL url = new URL(gatewayUrl, "/vpn/index.html");

            RequestOptions opts = new RequestOptions();
            opts.setRedirectsDisabled(false);
            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            addHostHeader(opts);

            CtxLog.g(LOG_TAG,"sending Request : " + url.toString());
            HttpResponse r = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), url, opts);

            HttpEntity entity = r.getEntity();

            int rc = r.getStatusLine().getStatusCode();
            CtxLog.i(LOG_TAG, "Response code: %1$s", new Object[]{rc});

            AliasSet cookies = new AliasSet();
            cookies.addAliases(CookieUtils.parseCookies(r.getHeaders("Set-Cookie")));

            if (HttpStatus.SC_OK == rc) {
                handlePwCount(r);

            } else if ( HttpStatus.SC_MOVED_TEMPORARILY == rc) {

                // An NSC_AAAC cookie on the 302 means a session already exists. Status 3 is set
                // before setClient, which changes it only on failure.
                if(null != cookies.findAlias("NSC_AAAC")){

                    gateway.setSessionCookie(cookies.findAlias("NSC_AAAC").getDescription());
                    gateway.setStatus(3);
                    setClient(gatewayUrl, gateway, cookies);

                } else {

                    //finish current http request
                    entity.consumeContent();
                    // resendWithCert sets -1 unless the 302 carried NSC_CERT. It reuses opts,
                    // which already holds the default headers and the Host header.
                    resendWithCert(url, gatewayUrl, cookies, opts);
                }

            }  else if( 480 == rc) {
                gateway.setStatus(rc);
                CtxLog.Critical(LOG_TAG, "Number of license in CitrixGateway has been exceeded");

            } else if( HttpStatus.SC_FORBIDDEN == rc ) {
                gateway.setStatus(rc);
                CtxLog.Error(LOG_TAG, "Possible that Android is using same SSL session to authenticate " +
                        "to CitrixGateway which was used earlier for authentication.");

            } else {
                gateway.setStatus(-1);
            }

            entity.consumeContent();
        } catch (Exception e) {

            CtxLog.q(LOG_TAG, "Exception while fetching pwcount", e);
            handleFailure(gateway, e);
        }
    }

    /**
     * Posts to /cgi/login. Returns false only for the missing phone-state permission; all other
     * failures set status -1 and still return true.
     */
    private boolean requestSessionCookie() {
        try {
            URL gatewayUrl = gateway.getGatewayUrl();
            URL url = new URL(gatewayUrl, "/cgi/login");


            RequestOptions opts = new RequestOptions();
            opts.setRedirectsDisabled(false);
            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            addHostHeader(opts);
            StringBuilder builder = new StringBuilder();

            // ON_PREM gets a credential form body, and CLOUD gets an empty body with token
            // headers. UNKNOWN is posted with an empty body and no extra headers.
            if (gateway.getGatewayType() == ConnectionSettings.GatewayType.ON_PREM) {
                if (!addLoginParams(opts, builder)) {
                    return false;
                }

            } else if(gateway.getGatewayType() == ConnectionSettings.GatewayType.CLOUD) {
                prepareCloudRequest(opts);
            }

            HttpResponse r = HttpRequests.post(HttpClientHolder.getInstance().getHttpClient(), url, opts, builder.toString());
            HttpEntity entity = r.getEntity();

            int rc = r.getStatusLine().getStatusCode();
            CtxLog.i(LOG_TAG, "Response code: %1$s", new Object[]{rc});

            AliasSet cookies = new AliasSet();
            cookies.addAliases(CookieUtils.parseCookies(r.getHeaders("Set-Cookie")));
            handleLoginResponse(gatewayUrl, r, rc, cookies);

            entity.consumeContent();
        } catch (Exception e) {
            CtxLog.Warning(LOG_TAG, "Exception while obtaining session cookie: " + e);
            gateway.setStatus(-1);
        }

        return true;
    }

    /**
     * Sends GET /cgi/logout with the stored session cookie. The status is never changed, and
     * errors are only logged.
     */
    private void logout() {
        RequestOptions opts = new RequestOptions();
        URL logout = null;
        try {
            CtxLog.g(LOG_TAG, "clicked logout");
            logout = new URL(gateway.getGatewayUrl(), "/cgi/logout");
            opts.setRedirectsDisabled(false);
            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            opts.addHeader("Cookie",
                    "NSC_AAAC=" +
                            gateway.getSessionCookie());
            addHostHeader(opts);

            HttpResponse r = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), logout, opts);
            if(r != null) {
                r.getEntity().consumeContent();
            }
        } catch(UnknownHostException e) {

            // Only a name-resolution failure is retried, once, after a 2000 ms pause. logout is
            // already assigned here, since the exception comes from the request.
            try {
                CtxLog.g(LOG_TAG, "Can't resolve gateway??? Retrying logout: " + e.getMessage());
                Thread.sleep(DEFAULT_CONNECTION_TIMEOUT * 2);

                HttpResponse retry = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), logout, opts);
                if(retry != null) {
                    retry.getEntity().consumeContent();
                }

            } catch (InterruptedException interrupt) {
                CtxLog.q(LOG_TAG, "Thread got interrupted before sending logout request...", interrupt);
                // Restores the interrupt flag that sleep cleared, so code further up the thread
                // can still see it.
                Thread.currentThread().interrupt();

            } catch (Exception e2) {
                CtxLog.h(LOG_TAG, "Logout failed exception 2: ", e);
            }

        } catch (Exception e) {
            CtxLog.g(LOG_TAG, "Exception while logging out: " + e);
        }
    }

    /**
     * Repeats the /vpn/index.html request with all cookies gathered so far. The request is only
     * sent when the gateway set NSC_CERT; otherwise status becomes -1.
     */
    private void resendWithCert(URL url, URL gatewayUrl, AliasSet cookies, RequestOptions opts) throws Exception {
        if(null != cookies.findAlias("NSC_CERT")) {
            CtxLog.g(LOG_TAG, "Cert auth detected. resending request : " + url.toString());
            opts.addHeader("Cookie", CookieUtils.toCookieHeader(cookies.toArray()));
            HttpResponse res = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), url, opts);
            HttpEntity ent = res.getEntity();
            int retVal = res.getStatusLine().getStatusCode();
            CtxLog.i(LOG_TAG, "Response code: %1$s", new Object[]{retVal});

            // New Set-Cookie values are merged into the same set, so setClient later sends both
            // the first and second rounds of cookies.
            cookies.addAliases(CookieUtils.parseCookies(res.getHeaders("Set-Cookie")));

            if (retVal == HttpStatus.SC_OK) {
                handlePwCount(res);
                handleNscName(res);

            } else if (retVal ==  HttpStatus.SC_MOVED_TEMPORARILY) {
                // The setclient-redirect check comes before the NSC_AAAC check, so such a redirect
                // gives -1 even if a session cookie arrived.
                if (isSetClientRedirect(res)) {
                    gateway.setStatus(-1);

                } else if (null != cookies.findAlias("NSC_AAAC")){
                    gateway.setSessionCookie(cookies.findAlias("NSC_AAAC").getDescription());
                    gateway.setStatus(3);
                    setClient(gatewayUrl, gateway, cookies);

                } else {
                    gateway.setStatus(-1);
                }
            }

            ent.consumeContent();
        } else {
            gateway.setStatus(-1);
        }
    }

    /**
     * A pending transfer login takes precedence: it hides the progress and clears the flag, and no
     * other callback is made.
     */
    private void dispatchResult(int authMethod) {
        if (transferPending) {
            transferPending = false;
            callback.setProgressVisible(false);
        } else if (authMethod == RESULT_CREDENTIALS_NEEDED) {
            callback.onCredentialsNeeded();
        }
        else if(authMethod == RESULT_LOGGED_IN) {
            // Called for a finished session-cookie run, with registrationUrl, which is null unless
            // an NSC_VPNERR reply carried RegistrationURL.
            callback.onRegistrationRequired(registrationUrl);
        }
    }

    /**
     * Posts the string parsed by setClient, for example "adr=12345678&cm=Transfer", to /cgi/tlogin
     * with the session cookie.
     */
    private void transferLogin() {
        HttpResponse res = null;
        transferPending = false;
        CtxLog.Info(LOG_TAG, "transferring login");
        boolean ok = false;
        try {
            URL url = gateway.getGatewayUrl();

            RequestOptions opts = new RequestOptions();
            opts.setRedirectsDisabled(false);
            opts.addHeaders(DeviceIdentifier.defaultHeaders());
            opts.addHeader("Cookie", "NSC_AAAC=" + gateway.getSessionCookie());
            addHostHeader(opts);
            res = HttpRequests.post(HttpClientHolder.getInstance().getHttpClient(),
                    new URL(url, "/cgi/tlogin"), opts, gateway.getTransferLogin());

            int rc = res.getStatusLine().getStatusCode();
            // Success writes no status. Every other outcome, including 480 and exceptions, sets -8
            // in the finally block.
            if (rc == HttpStatus.SC_OK || rc == HttpStatus.SC_MOVED_TEMPORARILY) {
                ok = true;

            } else if( 480 == rc) {
                CtxLog.Critical(LOG_TAG,"Number of licenses in AG has been exceeded");

            } else {
                CtxLog.Error(LOG_TAG,"Transfer login failed response: " + rc);
            }

        } catch (Exception e) {
            CtxLog.Warning(LOG_TAG, "Exception while performing transfer login: " + e);

        } finally {
            if (res != null) {
                try {
                    res.getEntity().consumeContent();
                } catch (Exception e) {}
            }

            if (!ok) {
                CtxLog.Error(LOG_TAG,"transfer login failed");
                gateway.setStatus(-8);
            }
        }
    }

    /**
     * Tries a socket connect up to three times with a 1000 ms timeout each, so an address that
     * never answers costs about three seconds.
     */
    private boolean isReachable(InetAddress addr, int port) {

        int timeOutCount = 0;
        while (timeOutCount < 3) {

            try (Socket soc = SSLSocketFactory.getDefault().createSocket()) {
                // A URL without an explicit port is probed on 443.
                port = (port == -1) ? 443 : port;
                // Only the TCP connect is attempted; the try-with-resources closes the socket
                // straight after.
                soc.connect(new InetSocketAddress(addr, port), DEFAULT_CONNECTION_TIMEOUT);
                CtxLog.Info(LOG_TAG, addr + ":" + port + " is reachable");
                return true;
            } catch (IOException ex) {
                CtxLog.Warning(LOG_TAG, addr + ":" + port + " is not reachable");
                timeOutCount++;
            }
        }

        return false;
    }

    private boolean isSetClientRedirect(HttpResponse response) {
        Header locationHeader = response.getFirstHeader("Location");
        if (locationHeader != null) {
            String location = locationHeader.getValue();
            if (!TextUtils.isEmpty(location) && location.contains("/vpn/index.html")) {
                CtxLog.Error(LOG_TAG, "Incorrect redirect for setclient: " + location);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the UI thread. It calls onCleanup, then at most one result-specific callback, then
     * drops the callback.
     */
    protected void finishWithResult(Integer res) {
        super.onPostExecute(res);
        notifyDone();

        // Checks run in the order 7, 3, 8, 9, 1, 2, 5. A code matching none of them, such as an
        // unknown command, gets only onCleanup.
        if (res == RESULT_PERMISSION_NOT_AVAILABLE) {
            CtxLog.Error(LOG_TAG,"Phone state check permission is not granted");
            callback.onPhoneStatePermissionDenied();
        } else
            if (res == RESULT_LOGOUT) {
            callback.onLoginRequired();

        } else if (res == RESULT_GW_TYPE_DISCOVERED) {
            CtxLog.g(LOG_TAG, "Discovered gateway type: " + gateway.getGatewayType());
            callback.onGatewayTypeDiscovered(gateway.getGatewayType());
        } else if (res == RESULT_FETCH_SECONDARY_TOKEN) {
            String gwAuth = gateway.getAthenaToken();
            CtxLog.g(LOG_TAG, "Athena secondary token fetch finished. Got token : " +
                    (gwAuth != null ? (VpnUtils.maskDataDefault(gwAuth)) : "<null>"));
            // Reports success when a non-empty token is held, the same condition under which
            // runTask set status 7.
            callback.onAthenaTokenFetched(!TextUtils.isEmpty(gwAuth));
        } else if (res == RESULT_CREDENTIALS_NEEDED) {
            dispatchResult(RESULT_CREDENTIALS_NEEDED);
        }
        else if(res == RESULT_LOGGED_IN) {
            dispatchResult(RESULT_LOGGED_IN);
        }else if (res == RESULT_REGISTER_REQUIRED) {
            callback.onRegistrationRequired(registrationUrl);
        }

        callback = null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runTask((Integer[])params);
    }


    /**
     * Runs the step for params[0] and returns that same code. The one exception is returning 7
     * when the session-cookie step reports the missing phone-state permission.
     */
    protected Integer runTask(Integer... params) {
        if (params[0] == CMD_GET_PWCOUNT) {
            fetchPwCount();

        } else if (params[0] == CMD_DISCOVER_GATEWAY_TYPE) {
            discoverGatewayType();
        } else if (params[0] == CMD_FETCH_SECONDARY_TOKEN) {
            String token = fetchAthenaToken();
            // Stored even when null or empty, which replaces any earlier token.
            gateway.setAthenaToken(token);
            if (!TextUtils.isEmpty(token)) {
                gateway.setStatus(7);
            }

        } else if(params[0] == CMD_GET_SESSION_COOKIE) {
            if (!requestSessionCookie()) {
                return RESULT_PERMISSION_NOT_AVAILABLE;
            }

        } else if(params[0] == CMD_TRANSFER_LOGIN) {
            transferLogin();

        } else if(params[0] == CMD_LOGOUT) {
            logout();
        }

        return params[0];
    }

    /**
     * These getters hold the labels from the last loadLanguageResources call, and are empty
     * strings before one has run.
     */
    public String getPassword2(){
        return password2;
    }

    public String getPassword() {
        return password;
    }

    @Override
    protected void onPostExecute(Object result) {
        finishWithResult((Integer)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows progress on the UI thread, titled with the address, before doInBackground starts.
        callback.showProgress(address);
    }

    public String getUsername() {
        return username;
    }
}
