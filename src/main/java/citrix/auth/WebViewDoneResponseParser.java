package citrix.auth;

import androidx.annotation.NonNull;
import app.log.Logger2;
import java.io.IOException;
import java.io.StringReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import kotlin.text.StringsKt;

/**
 * Parses the response after a user has completed their web browsing authentication
 */
@SuppressWarnings("FieldCanBeLocal")
public final class WebViewDoneResponseParser extends XmlResponseParser {
    public static final int PARSER_LIMIT = 8;

    private final Logger2 logger;

    /**
     * Each instance owns one pull parser through the base class, so every parse call on an
     * instance reuses that same parser.
     */
    public WebViewDoneResponseParser(Logger2 logger) throws XmlPullParserException {
        super();
        this.logger = logger;
    }

    /**
     * Parses the user complete auth xml response returning to the system the tokens required to make
     * the set client request
     *
     * Example:
     *
     * <pre>
     * {@code
     * <AccessGatewayWebViewChallenge>
     *   <StateContext>WebViewStateContext</StateContext>
     *   <WebView>
     *     <Credential>
     *       <ID>``Calculated``</ID>
     *       <Value>andr</Value>
     *     </Credential>
     *   </WebView>
     *   <PostBack>...</PostBack>
     *   <CancelPostBack>...</CancelPostBack>
     * </AccessGatewayWebViewChallenge>
     * }
     * </pre>
     *
     * @param xml An XML string to parse containing a complete auth response
     * @return returns the parsed data as {@link WebViewDoneResponse} object
     * @throws IOException When parsing errors
     */
    public @NonNull WebViewDoneResponse parse(@NonNull String xml) throws IOException, XmlPullParserException {
        String postBack = "";
        String cancelPostBack = "";
        String credentialId = "";
        String credentialValue = "";
        // webText always holds the text of the latest TEXT event, and an end tag copies it into
        // the matching field. A start tag clears it, so an empty element leaves its field empty.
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
                                break;
                            case "ID":
                                if (!credentialFound) credentialId = webText;
                                break;
                            case "Value":
                                if (!credentialFound) credentialValue = webText;
                                break;
                            case "PostBack":
                                postBack = webText;
                                break;
                            case "CancelPostBack":
                                cancelPostBack = webText;
                                break;
                            case "Credential":
                                // Credential values are kept from the first Credential end tag whose
                                // Value passes the case-blind check against andr. The loop runs on to
                                // the end of the document so that later PostBack elements are read too.
                                if (!credentialFound && StringsKt.equals("andr", credentialValue, true)) {
                                    // the credential is found; keep reading the remaining elements
                                    Logger2.Companion.verbose(logger, "WebViewDoneResponseParser", "Found credential tag", null, 4, null);
                                    credentialFound = true;
                                }
                                break;
                        }
                    }
                    break;
            }
            eventType = getPullParser().next();
        }

        WebViewDoneResponse webViewDoneResponse = new WebViewDoneResponse(postBack, cancelPostBack,
            credentialId, credentialValue
        );

        // validate runs before the finish is logged, so a failing check throws and the finish line
        // is never written.
        webViewDoneResponse.validate("nsg-setclient", "andr");
        logParsingFinished();

        return webViewDoneResponse;
    }

    private void logParsingFinished() {
        Logger2.Companion.verbose(logger, "WebViewDoneResponseParser", "Parsing finished", null, 4, null);
    }
}
