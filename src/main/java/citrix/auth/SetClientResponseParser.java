/*
 * Turns a set-client reply body into a validated SetClientResponse, choosing the XML layout from
 * the content type. Gateway-session bodies are read with the inherited pull parser for the logoff,
 * full-VPN and credential-update values. Authenticate-response bodies get a fresh parser and yield
 * transfer-login and credential data from requirement elements. Both paths validate the result,
 * log on success and let any failure escape unchanged through rethrow.
 */
package citrix.auth;

import app.log.Logger2;

import java.io.IOException;
import java.io.StringReader;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SetClientResponseParser extends XmlResponseParser {
    public static final Companion Companion = new Companion(null);
    public static final int LIMIT = 8;
    private final Logger2 logger;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public SetClientResponseParser(Logger2 logger2) throws XmlPullParserException {
        super();
        this.logger = logger2;
    }

    /**
     * Records the pair only for an exact, case-sensitive "cmt" id with a non-empty value. The refs
     * act as out-parameters and are always set together, so a later match replaces an earlier one.
     */
    private static final void readCmtCredential(Ref.ObjectRef<String> idRef, Ref.ObjectRef<String> valueRef, String id, String value) {
        if (id.equals("cmt") && value.length() > 0) {
            idRef.element = id;
            valueRef.element = value;
        }
    }

    /**
     * Same rule for the "adr" id: a later match in the document overwrites an earlier one.
     */
    private static final void readAdrCredential(Ref.ObjectRef<String> idRef, Ref.ObjectRef<String> valueRef, String id, String value) {
        if (id.equals("adr") && value.length() > 0) {
            idRef.element = id;
            valueRef.element = value;
        }
    }

    /**
     * Marks transfer login only when the type is "plain" and the text contains "Transfer", both
     * ignoring case. For example, type PLAIN with text "Transfer session" sets both refs, while
     * type "html" sets neither.
     */
    private static final void readTransferLabel(Ref.ObjectRef<String> messageRef, Ref.BooleanRef requiredRef, String type, String text) {
        if (StringsKt.equals(type, "plain", true) && StringsKt.contains(text, "Transfer", true)) {
            messageRef.element = text;
            requiredRef.element = true;
        }
    }

    /**
     * Every collected value starts as "", so a missing element gives an empty string rather than
     * null. The result always has an empty logoff URL and fullVpn true, so validate passes only
     * when a transfer label was found and stateContext, postBack and cancelPostBack are all
     * non-empty.
     */
    private final SetClientResponse parseAuthenticateResponse(String xml) throws IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            int eventType = parser.getEventType();
            Ref.BooleanRef transferRequired = new Ref.BooleanRef();
            Ref.ObjectRef<String> transferMessage = new Ref.ObjectRef<>();
            String buttonValue = "";
            transferMessage.element = "";
            Ref.ObjectRef<String> credentialId = new Ref.ObjectRef<>();
            credentialId.element = "";
            Ref.ObjectRef<String> credentialValue = new Ref.ObjectRef<>();
            credentialValue.element = "";
            Ref.ObjectRef<String> cmt = new Ref.ObjectRef<>();
            cmt.element = "";
            Ref.ObjectRef<String> cmtValue = new Ref.ObjectRef<>();
            cmtValue.element = "";
            parser.setInput(new StringReader(xml));
            String text = "";
            String type = "";
            String labelText = "";
            String id = "";
            String value = "";
            String stateContext = "";
            String postBack = "";
            String cancelPostBack = "";
            // 1 = end of document, 2 = start tag, 3 = end tag, 4 = text
            for (; eventType != 1; eventType = parser.next()) {
                // Only end tags act. Each one consumes the most recent text event; a start tag
                // clears it, so an element with no text of its own gives "".
                String name = parser.getName();
                if (eventType != 3) {
                    if (eventType == 4) {
                        text = parser.getText();
                    } else if (eventType == 2) {
                        text = "";
                    }
                } else if (name != null) {
                    switch (name) {
                        case "ext:Value":
                            value = text;
                            break;
                        case "ID":
                            id = text;
                            break;
                        case "Text":
                            labelText = text;
                            break;
                        case "Type":
                            type = text;
                            break;
                        case "Label":
                            // Uses the type and text collected since the last requirement reset,
                            // so Type and Text must close before their Label does.
                            readTransferLabel(transferMessage, transferRequired, type, labelText);
                            break;
                        case "PostBack":
                            postBack = text;
                            break;
                        case "StateContext":
                            stateContext = text;
                            break;
                        case "Credential":
                            // Runs when Credential closes, so ID and ext:Value must already have
                            // closed inside it. Their values remain until the enclosing
                            // Requirement resets them.
                            readAdrCredential(credentialId, credentialValue, id, value);
                            break;
                        case "Button":
                            // Kept apart from text because the cmt check runs only when the whole
                            // Requirement closes; the next line writes back the same value.
                            buttonValue = text;
                            text = buttonValue;
                            break;
                        case "Requirement":
                            // Runs before the reset so that the requirement's own ID and button
                            // value are checked. Clearing afterwards keeps one requirement's
                            // fields from leaking into the next.
                            readCmtCredential(cmt, cmtValue, id, buttonValue);
                            buttonValue = "";
                            type = "";
                            labelText = "";
                            id = "";
                            value = "";
                            break;
                        case "CancelPostBack":
                            cancelPostBack = text;
                            break;
                        default:
                            break;
                    }
                }
            }
            SetClientResponse scr = new SetClientResponse("", true, "", transferRequired.element, stateContext, postBack,
                    cancelPostBack, transferMessage.element, credentialId.element, credentialValue.element, cmt.element,
                    cmtValue.element);
            scr.validate();
            logFinished();
            return scr;
        } catch (Throwable e) {
            // Rethrows the caught exception without wrapping, so callers see the original
            // IOException message or XmlPullParserException. The throw only tells the compiler
            // this path ends, since rethrow never returns.
            throw rethrow(e);
        }
    }

    private final void logFinished() {
        Logger2.Companion.verbose(this.logger, "SetClientResponseParser", "parsing finished", null, 4, null);
    }

    public final SetClientResponse parse(String xml, String responseType) throws IOException, XmlPullParserException {
        SetClientResponse setClientResponse;
        // A case-sensitive substring match, with the gateway-session type tested first; any other
        // type throws IOException before any parsing happens.
        if (StringsKt.contains(responseType, "application/vnd.citrix.gatewaysession-1+xml", false)) {
            setClientResponse = parseGatewaySession(xml);
        } else if (StringsKt.contains(responseType, "application/vnd.citrix.authenticateresponse-1+xml", false)) {
            setClientResponse = parseAuthenticateResponse(xml);
        } else {
            throw new IOException("Unknown set-client response data");
        }
        return setClientResponse;
    }

    /**
     * Unlike parseAuthenticateResponse, start tags do not clear text here, so an element with no
     * text of its own takes the last text seen before it. Later LogOff, CredentialUpdateService
     * and FullVpn values overwrite earlier ones.
     */
    public SetClientResponse parseGatewaySession(String xml) throws IOException {
        SetClientResponse scr;

        try {
            String text = "";
            getPullParser().setInput(new StringReader(xml));
            int eventType = getPullParser().getEventType();
            String credentialUpdateService = "";
            boolean fullVpn = false;
            String logOffUrl = "";

            // 1 = end of document, 3 = end tag, 4 = text
            loop:
            while (eventType != 1) {
                String name = getPullParser().getName();

                if (eventType != 3) {
                    if (eventType == 4) {
                        text = getPullParser().getText();
                    }
                } else if (name != null) {
                    switch (name) {
                        case "LogOff":
                            logOffUrl = text;
                            break;
                        case "GatewaySession":
                            // Stops at the first closing GatewaySession once fullVpn is true.
                            // While fullVpn is still false, scanning continues into any later
                            // sessions and keeps the values already read.
                            if (fullVpn) {
                                Logger2.Companion.verbose(this.logger, "SetClientResponseParser", "Found gateway session tag", null, 4, null);
                                break loop;
                            }
                            break;
                        case "CredentialUpdateService":
                            credentialUpdateService = text;
                            break;
                        case "FullVpn":
                            // parseBoolean gives true only for "true" in any case, so "TRUE" is
                            // true but " true" with a leading space is false.
                            fullVpn = Boolean.parseBoolean(text);
                            break;
                    }
                }
                eventType = getPullParser().next();
            }

            // Mask 4088 replaces the passed nulls with false and "", so validate then demands a
            // non-blank logoff URL and fullVpn true.
            scr = new SetClientResponse(logOffUrl, fullVpn, credentialUpdateService, false, null, null, null, null, null, null, null, null, 4088, null);
            scr.validate();
            logFinished();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return scr;
    }

    // Rethrows parser exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
