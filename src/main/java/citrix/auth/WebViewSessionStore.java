/*
 * Contract for keeping WebView authentication state per AuthV3Context and for turning gateway XML
 * into requirements and done responses.
 */
package citrix.auth;

/**
 * Defines the contract for managing the WebView auth states.
 */
public interface WebViewSessionStore {

    void setState(AuthV3Context context);

    void clearState(AuthV3Context context);

    boolean hasState(AuthV3Context context);

    SetClientResponse getResponse(AuthV3Context context);

    String readValue(String xmlResponse,String tag);

    AuthenticationRequirements buildRequirements(String xmlResponse, String username);

    /**
     * Unlike the other methods, this takes no context argument.
     */
    String getSessionCookie();

    WebViewDoneResponse parseResponse(AuthV3Context context);

}
