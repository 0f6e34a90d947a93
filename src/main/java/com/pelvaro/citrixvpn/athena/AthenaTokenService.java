/*
 * Obtains a secondary token for a gateway by one of two routes. fetchSecondaryToken reads the
 * stored primary token and calls discover, which sends a GET to the server root and reads the
 * realm, locations and serviceroot-hint values from the 401 WWW-Authenticate challenge. It then
 * POSTs an XML token request to the discovered location with the primary token as CitrixAuth
 * authorization and parses the XML reply. fetchSecondaryTokenFromStore instead passes the active
 * store URL and an auth-domain header to TokenProviderFacade.requestToken and maps each
 * TokenResult kind to a status. Both routes read shared state from the AthenaHelper singleton and
 * report outcomes through ConnectionSettings.setStatus.
 */
package com.pelvaro.citrixvpn.athena;

import android.text.TextUtils;
import android.util.Xml;


import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.HttpMethod;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.worx.sdk.CtxLog;

import result.TokenResult;

import app.cookie.ConnectionSettings;
import app.cookie.DeviceIdentifier;
import app.cookie.HttpClientHolder;
import app.di3.TokenProviderFacade;
import app.net.HttpRequests;
import app.net.RequestOptions;
import app.net.UserAgent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Outcomes are recorded through setStatus. -10 means discovery found no service, -11 a missing or
 * rejected primary token, and -12 another failure. -14 and -15 mark user or background
 * cancellation, -3 and -1 discovery exceptions, and 6 a discovered service.
 */
public class AthenaTokenService {

    /**
     * Sent as the for-service element of the token request.
     */
    private final String realm;

    /**
     * URL that openTokenConnection POSTs the token request to, taken from the challenge's
     * locations value.
     */
    private final String location;

    /**
     * Sent as the for-service-url element of the token request.
     */
    private final String hint;

    /**
     * Used only by toString.
     */
    private final String authDomain;

    /**
     * Stays null when the stored auth domain doesn't match, and then openTokenConnection throws
     * IOException before any request is sent.
     */
    private AthenaTokenInfo primaryToken;

    /**
     * The stored primary token is loaded only when parAuthDomain equals AthenaHelper's current
     * auth domain. createFromChallenge passes that same helper value, so on the discovery path the
     * token is loaded unless the helper's domain is null.
     */
    public AthenaTokenService(String parAuthDomain, String parRealm, String parLocation, String parHint) {
        realm = parRealm;
        location = parLocation;
        hint = parHint;
        authDomain = parAuthDomain;
        final String athenaPrimaryAuthDomain = AthenaHelper.getInstance().getAuthDomain();
        if (athenaPrimaryAuthDomain != null && athenaPrimaryAuthDomain.equals(parAuthDomain)) {
            CtxLog.g("AthenaTokenService", "Matching primary token found in workspace store");
            primaryToken = AthenaTokenInfo.fromJson(AthenaHelper.getInstance().getStoredSetting());
        } else {
            CtxLog.g("AthenaTokenService", "Non-matching primary token in workspace store");
            primaryToken = null;
        }
    }

    /**
     * Returns an empty map when the helper's auth domain is null or empty, so the store request
     * then carries no auth-domain header.
     */
    private static Map authHeaders() {
        Map<String, String> athenaTokenServiceHeader = new HashMap<>();
        final String authDomain = AthenaHelper.getInstance().getAuthDomain();
        if (!TextUtils.isEmpty(authDomain)) athenaTokenServiceHeader.put("X-Citrix-Athena-Auth-Domain", authDomain);
        return athenaTokenServiceHeader;
    }

    /**
     * Discovery expects the server root to answer 401 with a WWW-Authenticate header; any other
     * status, or a 401 without that header, sets -10 and returns null. Redirects are allowed so
     * the 401 may come from a redirect target.
     */
    private static AthenaTokenService discover(ConnectionSettings pConnectionSettings) {
        CtxLog.g("AthenaTokenService", "Discovering Athena Token Service endpoint");
        try {
            final URL url = new URL(pConnectionSettings.getServerAddress() + "/");
            final RequestOptions headers = new RequestOptions();
            headers.setRedirectsDisabled(false);
            headers.addHeaders(DeviceIdentifier.defaultHeaders());

            final String cookie = pConnectionSettings.getSessionCookie();
            if (!TextUtils.isEmpty(cookie)) {
                // Set only when getSessionCookie is non-empty. The auth-domain header below is always
                // sent, taking its value from the settings' realm.
                headers.addHeader("Cookie", "NSC_AAAC=" + cookie);
            }
            String athenaAuthDomainHeader = "X-Citrix-Athena-Auth-Domain";
            headers.addHeader(athenaAuthDomainHeader, pConnectionSettings.getRealm());
            CtxLog.g("AthenaTokenService", "sending request : " + url.toString());
            final org.apache.http.HttpResponse response = HttpRequests.get(HttpClientHolder.getInstance().getHttpClient(), url, headers);
            final HttpEntity entity = response.getEntity();
            final int statusCode = response.getStatusLine().getStatusCode();
            CtxLog.g("AthenaTokenService", "Response code : " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                final Header header = response.getFirstHeader("WWW-Authenticate");
                if (header != null) {
                    // The body is consumed here because the return skips the consumeContent call
                    // after the if/else.
                    entity.consumeContent();
                    return createFromChallenge(pConnectionSettings, header);
                } else {
                    CtxLog.g("AthenaTokenService", "Athena token service not found");
                    pConnectionSettings.setStatus(-10);
                }
            } else {
                CtxLog.g("AthenaTokenService", "Athena token service discovery failed");
                pConnectionSettings.setStatus(-10);
            }
            entity.consumeContent();
        } catch (final Exception ex) {
            CtxLog.n("AthenaTokenService", "Exception while discovering Athena token service endpoint", ex);
            handleDiscoveryError(pConnectionSettings, ex);
        }
        return null;

    }

    /**
     * Each value is cut from the first occurrence of its marker up to the next double quote. For
     * the header CitrixAuth realm="R", locations="L", serviceroot-hint="H", realmStart is 0 + 18
     * and realmEnd is 19, so realm is "R". An empty value such as realm="" gives realmEnd ==
     * realmStart and leaves the value null, and a missing closing quote gives -1, which also
     * leaves it null.
     */
    private static AthenaTokenService createFromChallenge(ConnectionSettings pConnectionSettings, Header pHeader) {
        final String authHeader = pHeader.getValue();
        String realm = null;
        String uri = null;
        String hint = null;

        // realm
        if (authHeader.contains("CitrixAuth realm=\"")) {
            final int realmStart = "CitrixAuth realm=\"".length() + authHeader.indexOf("CitrixAuth realm=\"");
            final int realmEnd = authHeader.indexOf("\"", realmStart);
            if (realmEnd > realmStart) {
                realm = authHeader.substring(realmStart, realmEnd);
            }
        }

        // location
        if (authHeader.contains("locations=\"")) {
            final int locationStart = "locations=\"".length() + authHeader.indexOf("locations=\"");
            final int locationEnd = authHeader.indexOf("\"", locationStart);
            if (locationEnd > locationStart) {
                uri = authHeader.substring(locationStart, locationEnd);
            }
        }

        // hint
        if (authHeader.contains("serviceroot-hint=\"")) {
            final int hintStart = "serviceroot-hint=\"".length() + authHeader.indexOf("serviceroot-hint=\"");
            final int hintEnd = authHeader.indexOf("\"", hintStart);
            if (hintEnd > hintStart) {
                hint = authHeader.substring(hintStart, hintEnd);
            }
        }

        // All three values are required. If any one is missing or empty, discovery reports -10 as
        // if no service had answered.
        if (TextUtils.isEmpty(realm) || TextUtils.isEmpty(uri) || TextUtils.isEmpty(hint)) {
            CtxLog.g("AthenaTokenService", "Athena token service not found");
            pConnectionSettings.setStatus(-10);
            return null;
        } else {
            CtxLog.d("AthenaTokenService", MessageFormat.format("Athena information: realm[{0}], location[{1}], hint[{2}]", realm, uri, hint));
            // The helper's auth domain is passed so the constructor loads the stored primary token
            // whenever that domain is non-null.
            final AthenaTokenService athena = new AthenaTokenService(AthenaHelper.getInstance().getAuthDomain(), realm, uri, hint);
            pConnectionSettings.setStatus(6);
            return athena;
        }
    }

    /**
     * Returns the secondary token value, or null on any failure. A null return after a 200 reply
     * means the response could not be parsed, and that case sets no status.
     */
    static String fetchSecondaryToken(ConnectionSettings pConnectionSettings) {
        CtxLog.g("AthenaTokenService", "Trying to get secondary token from token service");
        // The token is checked here, before discovery, so no network request is made without one.
        // The service instance loads its own copy in its constructor.
        AthenaTokenInfo primaryToken = AthenaTokenInfo.fromJson(AthenaHelper.getInstance().getStoredSetting());
        if (primaryToken == null || TextUtils.isEmpty(primaryToken.getTokenValue())) {
            CtxLog.Error("AthenaTokenService", "Null or empty primary token");
            pConnectionSettings.setStatus(-11);
            return null;
        }

        // discover has already set the status when it returns null.
        final AthenaTokenService service = discover(pConnectionSettings);
        if (service == null) {
            CtxLog.Error("AthenaTokenService", "Failed to initialize Athena token service");
            return null;
        }

        HttpsURLConnection connection = null;
        try {
            connection = service.openTokenConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The body must be written before getResponseCode, which sends the request and reads
            // the reply.
            writeRequestBody(connection, service.buildTokenRequestXml());
            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                CtxLog.g("AthenaTokenService", "Successfully obtained secondary token from Athena service");
                return readSecondaryToken(service, connection);
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                CtxLog.Error("AthenaTokenService", "Failed to obtain secondary token. Primary token has expired");
                pConnectionSettings.setStatus(-11);
            } else {
                // Any other code, including a 3xx (redirects are disabled in openTokenConnection),
                // is logged with the server's error-reason header and reported as -12.
                final String failure = connection.getHeaderField("X-Citrix-Error-Reason");
                CtxLog.Error("AthenaTokenService", MessageFormat.format(
                        "Unknown response while obtaining secondary token, responseCode: {0}, possible reason: {1}",
                        responseCode, failure));
                pConnectionSettings.setStatus(-12);
            }
        } catch (final MalformedURLException ex) {
            CtxLog.h("AthenaTokenService", MessageFormat.format("Invalid token service url {0}", service.location), ex);
            pConnectionSettings.setStatus(-12);
        } catch (final IOException ex) {
            CtxLog.k("AthenaTokenService", "Exception while fetching secondary token", ex);
            pConnectionSettings.setStatus(-12);
        } finally {
            // The connection is disconnected on every path, including the successful return.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * An empty active store URL returns null without setting any status. Otherwise the store URL
     * is passed as the token argument of TokenRequestParams, together with a GET to the server
     * root and the auth-domain headers.
     */
    static String fetchSecondaryTokenFromStore(ConnectionSettings pConnectionSettings) {
        final String authToken = AthenaHelper.getInstance().getActiveStoreUrl();
        if (TextUtils.isEmpty(authToken)) {
            CtxLog.Error("AthenaTokenService", "CWA app does not have a valid store configured.");
            return null;
        }
        try {
            final URL url = new URL(pConnectionSettings.getServerAddress() + "/");
            TokenRequestParams params = new TokenRequestParams(
                    url,
                    HttpMethod.GET,
                    authToken,
                    authHeaders(),
                    null
            );
            TokenResult result = getRequestExecutor().send(params);
            if (result instanceof TokenResult.Success) {
                CtxLog.g("AthenaTokenService", "get secondary token: success");
                return ((RequestTokenResponse) ((TokenResult.Success) result).getData()).getToken();
            } else if (result instanceof TokenResult.HttpFailure) {
                CtxLog.Warning("AthenaTokenService", "get secondary token: failure response");
                okhttp3.Response error = ((TokenResult.HttpFailure)result).getResponse();
                if (error != null) {
                    CtxLog.Warning("AthenaTokenService", "get secondary token: failure response code = " + error.code());
                    if (error.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        CtxLog.Error("AthenaTokenService", "get secondary token: 401, primary token expired");
                        pConnectionSettings.setStatus(-11);
                        return null;
                    }
                }
            } else if (result instanceof TokenResult.Error) {
                CtxLog.l("AthenaTokenService", "get secondary token: failure", result);
                pConnectionSettings.setStatus(-12);
                return null;
            } else if (result instanceof TokenResult.Cancelled) {
                CtxLog.Info("AthenaTokenService", "get secondary token: user cancelled");
                pConnectionSettings.setStatus(-14);
                return null;
            } else if (result instanceof TokenResult.CancelledInBackground) {
                CtxLog.Info("AthenaTokenService", "get secondary token: cancelled app in background");
                pConnectionSettings.setStatus(-15);
                return null;
            }
        } catch (final MalformedURLException ex) {
            CtxLog.k("AthenaTokenService", "Malformed gateway URL", ex);
        } catch (final Exception ex) {
            CtxLog.k("AthenaTokenService", "Exception while fetching secondary token", ex);
        }
        pConnectionSettings.setStatus(-12);
        return null;
    }

    /**
     * The cast throws ClassCastException when the URL's connection is not an HttpsURLConnection,
     * for example for an http location.
     */
    public static HttpsURLConnection openConnection2(String location) throws IOException {
        URL url = new URL(location);
        return ((HttpsURLConnection) url.openConnection());
    }

    /**
     * Each call returns a new sender that delegates to TokenProviderFacade.requestToken. Callers
     * reach the token provider only through this method.
     */
    public static RequestSender getRequestExecutor() {
        return TokenProviderFacade::requestToken;
    }

    public interface RequestSender {
        TokenResult send(TokenRequestParams params);
    }

    /**
     * Fields are collected only after a requesttokenresponse start tag creates the builder, so
     * matching tags outside it are ignored. Parsing stops at the first requesttokenresponse end
     * tag. Tag names match case-insensitively at any nesting depth. A parse error returns null,
     * and a document with no requesttokenresponse also returns null.
     */
    private AthenaTokenInfo parseTokenResponse(InputStream pStream) throws IOException {
        CtxLog.g("AthenaTokenService", "Parsing secondary token");
        final XmlPullParser parser = Xml.newPullParser();
        boolean stop = false;
        AthenaTokenInfo.Builder builder = null;
        try {
            parser.setInput(pStream, StandardCharsets.UTF_8.name());
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !stop) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        final String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("requesttokenresponse")) {
                            // A second requesttokenresponse start before the first one closes
                            // would replace the builder and drop the fields read so far.
                            builder = new AthenaTokenInfo.Builder("");
                        } else if (builder != null) {
                            // Field tags call nextText, which moves the parser to the matching end
                            // tag, so the parser.next() at the end of the loop continues after the
                            // element.
                            parseTokenField(builder, parser, tagName);
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        final String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("requesttokenresponse")) {
                            stop = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (final XmlPullParserException ex) {
            CtxLog.k("AthenaTokenService", "Failed to parse secondary token response", ex);
            builder = null;
        }
        return builder != null ? builder.build() : null;
    }

    /**
     * Tags not listed here leave the parser on their start tag, so their child elements are still
     * visited by the loop in parseTokenResponse.
     */
    private void parseTokenField(AthenaTokenInfo.Builder pBuilder, XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        if (tagName.equalsIgnoreCase("for-service")) {
            final String serviceRealm = parser.nextText();
            pBuilder.setServiceRealm(serviceRealm);
        } else if (tagName.equalsIgnoreCase("issued")) {
            final String issueDate = parser.nextText();
            pBuilder.setIssueDate(issueDate);
        } else if (tagName.equalsIgnoreCase("expiry")) {
            final String expiryDate = parser.nextText();
            pBuilder.setExpiryDate(expiryDate);
        } else if (tagName.equalsIgnoreCase("lifetime")) {
            final String lifetime = parser.nextText();
            pBuilder.setLifetime(lifetime);
        } else if (tagName.equalsIgnoreCase("token")) {
            final String tokenValue = parser.nextText();
            pBuilder.setTokenValue(tokenValue);
        }
    }

    /**
     * The token checks run before any connection is opened. The request carries the header
     * Authorization: CitrixAuth <primary token value>. Redirects are turned off, so a redirect
     * reply reaches the caller as an unexpected response code.
     */
    private HttpsURLConnection openTokenConnection() throws IOException {
        if (primaryToken == null) {
            throw new IOException("Primary token has not been initialized");
        }
        if (TextUtils.isEmpty(primaryToken.getTokenValue())) {
            throw new IOException("Empty primary token value");
        }
        final HttpsURLConnection connection = openConnection2(location);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/vnd.citrix.requesttoken+xml");
        connection.setRequestProperty("Accept", "application/vnd.citrix.requesttokenresponse+xml, "
                + "application/vnd.citrix.requesttokenchoices+xml");
        connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
        final String authorization = MessageFormat.format("{0} {1}", "CitrixAuth", primaryToken.getTokenValue());
        connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    /**
     * Builds a UTF-8 requesttoken document holding realm, hint, an empty reqtokentemplate and the
     * fixed requested-lifetime value. The namespace is written as a plain xmlns attribute. Any
     * serializer failure is wrapped in IOException, so fetchSecondaryToken reports it as -12.
     */
    private String buildTokenRequestXml() throws IOException {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", true);
            serializer.startTag("", "requesttoken");
            serializer.attribute("", "xmlns", "http://pelvaro.com/delivery-services/1-0/auth/requesttoken");
            serializer.startTag("", "for-service");
            serializer.text(realm);
            serializer.endTag("", "for-service");
            serializer.startTag("", "for-service-url");
            serializer.text(hint);
            serializer.endTag("", "for-service-url");
            serializer.startTag("", "reqtokentemplate");
            serializer.text("");
            serializer.endTag("", "reqtokentemplate");
            serializer.startTag("", "requested-lifetime");
            serializer.text("1.00:00:00");
            serializer.endTag("", "requested-lifetime");
            serializer.endTag("", "requesttoken");
            serializer.endDocument();
            return writer.toString();
        } catch (final Exception ex) {
            CtxLog.h("AthenaTokenService", "Exception while generating secondary token request", ex);
            throw new IOException(ex);
        }
    }

    @Override
    public String toString() {
        // Lists the four service fields. The primary token is not included.
        return MessageFormat.format("realm: [{0}], location: [{1}], hint: [{2}], auth-domain: [{3}]", realm, location, hint, authDomain);
    }

    /**
     * The stream is closed even when parsing fails. Returns null when the reply cannot be parsed,
     * and also passes through a null token value from a reply with no token element.
     */
    private static String readSecondaryToken(AthenaTokenService service, HttpsURLConnection connection) throws IOException {
        try (InputStream stream = connection.getInputStream()) {
            final AthenaTokenInfo tokenResponse = service.parseTokenResponse(stream);
            if (tokenResponse != null) {
                return tokenResponse.getTokenValue();
            } else {
                CtxLog.g("AthenaTokenService", "Failed to parse token response");
            }
        }
        return null;
    }

    /**
     * Try-with-resources closes the writer before the stream, and closing the stream completes the
     * request body before the response is read.
     */
    private static void writeRequestBody(HttpsURLConnection pConnection, String body) throws IOException {
        try (
                final OutputStream os = pConnection.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            writer.write(body);
            writer.flush();
        }
    }

    /**
     * Only the exception's direct cause is checked. A certificate error wrapped more deeply, or
     * thrown directly without a cause, is reported as -1.
     */
    private static void handleDiscoveryError(ConnectionSettings pConnectionSettings, Exception pException) {
        if (isCertificateNotTrusted(pException.getCause())) {
            pConnectionSettings.setStatus(-3);
        } else {
            pConnectionSettings.setStatus(-1);
        }
    }

    /**
     * The cause message must equal the expected text exactly. A null cause, or a null or different
     * message, returns false.
     */
    private static boolean isCertificateNotTrusted(Throwable pThrowable) {
        final String message;
        if (pThrowable != null) {
            message = pThrowable.getMessage();
            CtxLog.b("AthenaTokenService", "Exception cause : " + message);
            return "Server Certificate Not Trusted".equals(message);
        }
        return false;
    }

}
