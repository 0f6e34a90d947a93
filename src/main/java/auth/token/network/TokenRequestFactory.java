/*
 * Builds the XML bodies and the header value for requesting and destroying a token, and reduces a
 * URL to its scheme, host and port. Values are HTML-escaped before String.format puts them into
 * the templates: the realm and the token are escaped in full, the service URL only in its query.
 * Both bodies are sent with the same vendor XML media type. Checked URL parsing exceptions are
 * rethrown through sneakyThrow without being declared. toBaseUrl falls back to a fixed https host
 * when the URL cannot be converted to a URI.
 */
package auth.token.network;

import android.text.TextUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.pelvaro.authmanagerlite.data.model.AuthChallenge;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class TokenRequestFactory {

    public static final Companion Companion = new Companion();

    private final String contentType =
            "application/vnd.vendor.requesttoken+xml; charset=utf-8";

    private final String stateContextFormat = "StateContext=&webviewResponseId=%s";

    /**
     * The two %s slots take the escaped realm first and then the query-escaped service URL.
     */
    private String requestTokenTemplate =
            "<requesttoken xmlns=\"http://vendor.example/delivery-services/1-0/auth/requesttoken\">\n" +
                    "                                             <for-service>%s</for-service>\n" +
                    "                                             <for-service-url>%s</for-service-url>\n" +
                    "                                             <reqtokentemplate />\n" +
                    "                                             <requested-lifetime>1.00:00:00</requested-lifetime>\n" +
                    "                                        </requesttoken>";

    private String destroyTokenTemplate = "<destroytoken xmlns=\"http://vendor.example/delivery-services/1-0/auth/destroytoken\">\n" +
            "                                                <token>%s</token>\n" +
            "                                            </destroytoken>";

    private final String contentTypeHeader = "content-type";

    private final String formContentType = "application/x-www-form-urlencoded";

    private final String httpScheme = "http:";

    private final String httpsScheme = "https:";


    /**
     * The realm passes through String.valueOf first, so a null realm is written as the text
     * "null". Escaping keeps characters such as & and < from breaking the XML.
     */
    public final RequestBody createRequestTokenBody(final AuthChallenge authChallenge) {

        final String body = String.format(requestTokenTemplate, new Object[]{TextUtils.htmlEncode(String.valueOf(authChallenge.getRealm())), encodeUrlQuery(authChallenge.getServicerootHint())});
        final RequestBody requestBody = RequestBody.create(MediaType.get(contentType), body);

        return requestBody;
    }

    /**
     * Throws MalformedURLException unchecked, although not declared, when the string isn't a URL
     * the URL class accepts, and URISyntaxException the same way if the rebuilt parts are
     * rejected.
     */
    public final String encodeUrlQuery(final String urlString) {
        try {
            String urlStringLocal = urlString;
            final URL url = new URL(urlStringLocal);
            if (url.getQuery() != null) {
                // Only the query is escaped. For example, "a=1&b=2" becomes "a=1&amp;b=2", and a
                // URL without a query comes back unchanged.
                urlStringLocal = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), TextUtils.htmlEncode(url.getQuery()), url.getRef()).toString();
            }
            return urlStringLocal;
        } catch (MalformedURLException | URISyntaxException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The token is inserted after the "VendorAuth " prefix without any escaping.
     */
    public final String buildAuthHeader(final String token) {
        return "VendorAuth " + token;
    }

    public final String toBaseUrl(final URL url) {
        try {
            final URI uri = url.toURI();

            return buildBaseUrl(uri);
        } catch (final URISyntaxException ex) {
            try {
                final URI uri = (new URL("https://www.vendor.example")).toURI();

                return buildBaseUrl(uri);
            } catch (MalformedURLException | URISyntaxException fallbackEx) {
                throw sneakyThrow(fallbackEx);
            }
        }
    }

    public final RequestBody createDestroyTokenBody(final String token) {
        // The token is escaped so that markup characters inside it stay text within the token
        // element.
        final String body = String.format(destroyTokenTemplate, new Object[]{TextUtils.htmlEncode(token)});
        final RequestBody requestBody = RequestBody.create(MediaType.get(contentType), body);
        return requestBody;
    }

    private String buildBaseUrl(URI uri) {
        return String.format("%s://%s%s", uri.getScheme(), uri.getHost(), formatPort(uri));
    }

    private String formatPort(URI uri) {
        String scheme = uri.getScheme();
        int port = uri.getPort();
        // An empty string is returned for http on port 80, https on port 443, or no port (-1). Any
        // other combination gives ":port". For example, http on 443 fails the first test, passes
        // the second, and the port is not -1, so the result is ":443".
        return (!"http".equals(scheme) || port != 80) ? ((!"https".equals(scheme) || port != 443) ? port != -1 ? ":" + port : "" : "") : "";
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets the checked exception propagate without a throws clause. The
        // RuntimeException return type lets callers write "throw sneakyThrow(ex)" so flow analysis
        // sees that the branch ends.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
