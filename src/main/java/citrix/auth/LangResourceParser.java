/*
 * Extracts the login-form labels and three numbered error messages from an XML language-resource
 * response. parseLangResources feeds the text to the pull parser supplied by XmlResponseParser and
 * scans for the first Partition start tag whose id is logon, ignoring case. parseStrings then
 * reads the String elements inside that partition into instance fields, which are packed into a
 * LangResourceValues. If no logon partition is found, or the XML is malformed, an all-empty
 * LangResourceValues is returned instead; an IOException still propagates.
 */
package citrix.auth;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.log.Logger2;

public final class LangResourceParser extends XmlResponseParser {
    private static final String TAG = "LangResParser";

    private final Logger2 logger;
    /**
     * These fields hold the labels found so far; an id absent from the logon partition leaves its
     * field at its current value, which starts empty.
     */
    private String userName = "";
    private String password = "";
    private String password2 = "";
    private String errorMessage4017 = "";
    private String errorMessage4018 = "";
    private String errorMessage4019 = "";

    public LangResourceParser(Logger2 logger) throws XmlPullParserException {
        super();
        this.logger = logger;
    }

    /** reads the labels of the current partition up to the next "Partition" tag */
    private void parseStrings(XmlPullParser pp) throws IOException, XmlPullParserException {
        // Steps past the opening Partition tag first; otherwise the loop condition would see that
        // tag's name and stop at once.
        int type = pp.next();
        String id = "";
        String value = "";
        // Stops at the next event named exactly Partition, normally the end tag of the logon
        // partition; unlike the outer search, this comparison is case-sensitive.
        while (!"Partition".equals(pp.getName())) {
            String tag = pp.getName();
            if (type == XmlPullParser.START_TAG) {
                id = pp.getAttributeValue(null, "id");
            } else if (type == XmlPullParser.END_TAG) {
                // Assignment happens at a String end tag, using the id of the last start tag and
                // the last text seen. For <String id="Password">Passcode</String>, the start tag
                // sets id, the text sets value, and the end tag sets password to "Passcode"; id
                // matching ignores case.
                if ("String".equalsIgnoreCase(tag)) {
                    if ("User_name".equalsIgnoreCase(id)) {
                        userName = sanitizeLabel(value);
                    } else if ("Password".equalsIgnoreCase(id)) {
                        password = sanitizeLabel(value);
                    } else if ("Password2".equalsIgnoreCase(id)) {
                        password2 = sanitizeLabel(value);
                    } else if ("errorMessageLabel4017".equalsIgnoreCase(id)) {
                        // The three error messages are stored without passing through
                        // sanitizeLabel.
                        errorMessage4017 = value;
                    } else if ("errorMessageLabel4018".equalsIgnoreCase(id)) {
                        errorMessage4018 = value;
                    } else if ("errorMessageLabel4019".equalsIgnoreCase(id)) {
                        errorMessage4019 = value;
                    }
                }
            } else if (type == XmlPullParser.TEXT) {
                value = pp.getText();
            }
            type = pp.next();
        }
    }

    private String sanitizeLabel(String label) {
        // the label is returned as received
        return label;
    }

    public LangResourceValues parseLangResources(String xml) throws IOException, XmlPullParserException {
        int eventType = getPullParser().getEventType();
        try {
            getPullParser().setInput(new StringReader(xml));
            eventType = getPullParser().getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = getPullParser().getName();
                String id = getPullParser().getAttributeValue(null, "id");
                // Only a start tag matches; on other events the name or id attribute may be null,
                // which equalsIgnoreCase called on the string literals tolerates.
                if (eventType == XmlPullParser.START_TAG && "Partition".equalsIgnoreCase(tag)
                        && "logon".equalsIgnoreCase(id)) {
                    parseStrings(getPullParser());

                    //found logon block with Partition tags, return when finished
                    logger.warn(TAG, "Language resources parsed", null);
                    return new LangResourceValues(
                        userName,
                        password,
                        password2,
                        errorMessage4017,
                        errorMessage4018,
                        errorMessage4019
                    );
                }
                eventType = getPullParser().next();
            }
        } catch (XmlPullParserException ex) {
            // Malformed XML is logged and falls through to the empty result, so callers get empty
            // labels rather than an exception.
            logger.error(
                TAG,
                "Exception while parsing lang resources: " + ex.getMessage(),
                null
            );
        }

        //cannot extract labels from response
        return new LangResourceValues();
    }
}
