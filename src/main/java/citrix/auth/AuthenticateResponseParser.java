package citrix.auth;

import androidx.annotation.NonNull;
import app.log.Logger2;
import java.io.IOException;
import java.io.StringReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import kotlin.text.StringsKt;

/**
 * Parses the response from the GW
 */
public final class AuthenticateResponseParser extends XmlResponseParser {
    public static final int PARSER_LIMIT = 8;

    private final Logger2 logger;

    /**
     * Parser state lives in the base class as one pull parser per instance, and setInput resets it
     * on each parse call.
     */
    public AuthenticateResponseParser(Logger2 logger) throws XmlPullParserException {
        super();
        this.logger = logger;
    }

    /**
     * Parses the AuthenticateResponse XML block returning the Web View authentication and state tokens
     * required for the follow up Set Client call
     *
     * Example:
     *
     * <pre>
     * {@code
     * <AccessGatewayWebViewChallenge>
     *   <StateContext>WebViewStateContext</StateContext>
     *    <WebView>
     *     <Credential>
     *       <ID>``Calculated``</ID>
     *       <Type>WebView</Type>
     *       <StartUrl>`The start url to load inside a web browser for the user to complete`</StartUrl>
     *     <Credential>
     *    </WebView>
     *    <PostBack>`The url to post the credentials back to`</PostBack>
     *  </AccessGatewayWebViewChallenge>
     * }
     * </pre>
     *
     * @param xml The data received from the `Authenticate` method API call
     * @return returns the parsed data as {@link AuthenticationRequirements} object
     * @throws IOException When parsing errors
     */
    public @NonNull AuthenticationRequirements parse(@NonNull String xml) throws IOException, XmlPullParserException {
        String postBack = "";
        String cancelPostBack = "";
        String credentialId = "";
        String startUrl = "";
        String credType = "";
        // webText always holds the text of the latest TEXT event, and an end tag copies it into
        // its field. A start tag clears it, so an empty element leaves its field empty.
        String webText = "";

        boolean credentialFound = false;
        getPullParser().setInput(new StringReader(xml));
        int eventType = getPullParser().getEventType();
        parseLoop:
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = getPullParser().getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    webText = "";
                    break;
                case XmlPullParser.TEXT:
                    webText = getPullParser().getText();
                    break;
                case XmlPullParser.END_TAG:
                    if (name != null) {
                        switch (name) {
                            case "StateContext":
                                // intentionally ignore and waiting for the credentials tag
                                break;
                            case "ID":
                                if (!credentialFound) credentialId = webText;
                                break;
                            case "Type":
                                if (!credentialFound) credType = webText;
                                break;
                            case "StartUrl":
                                if (!credentialFound) startUrl = webText;
                                break;
                            case "PostBack":
                                postBack = webText;
                                break;
                            case "CancelPostBack":
                                cancelPostBack = webText;
                                break;
                            case "Credential":
                                // Credential values are kept from the first Credential end tag whose
                                // Type passes the case-blind check against webview. A Credential of
                                // another type lets its ID be overwritten by a later one.
                                if (!credentialFound && StringsKt.equals("webview", credType, true)) {
                                    // credential data is complete; keep parsing for the post back values
                                    Logger2.Companion.verbose(logger, "AuthenticateResponseParser", "Found credential tag", null, 4, null);
                                    credentialFound = true;
                                }
                                break;
                        }
                    }
                    break;
            }
            eventType = getPullParser().next();
        }

        // stateContext is always passed empty because StateContext text is never stored. validate
        // then throws IOException when the type or any required value fails its check.
        AuthenticationRequirements authenticationRequirements = new AuthenticationRequirements("", postBack, cancelPostBack, credentialId, credType, startUrl);
        authenticationRequirements.validate("webview");
        logParsingFinished();

        return authenticationRequirements;
    }

    private void logParsingFinished() {
        Logger2.Companion.verbose(logger, "AuthenticateResponseParser", "Parsing finished", null, 4, null);
    }
}
