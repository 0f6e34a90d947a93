package citrix.auth;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parsing base class to be extended by the classes that need to parse response data
 */
public abstract class XmlResponseParser {
    private final XmlPullParser basePullParser;
    private final XmlPullParserFactory parserFactory;

    public XmlResponseParser() throws XmlPullParserException {
        parserFactory = XmlPullParserFactory.newInstance();
        // Namespace processing makes getName return local names, so subclasses can match tags such
        // as PostBack without their prefixes.
        parserFactory.setNamespaceAware(true);
        basePullParser = parserFactory.newPullParser();
    }

    protected final XmlPullParser getPullParser() {
        return basePullParser;
    }
}
