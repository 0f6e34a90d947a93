/*
 * Pulls one named cookie's value out of response headers into an Alias and builds an
 * Accept-Language value from the default locale. extractCookie parses each header with
 * HttpCookie.parse and passes the cookies to matchCookie, stopping at the first header that yields
 * a match.
 */
package app.net;

import java.net.HttpCookie;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

import app.cookie.Alias;

public abstract class CookieHeaders {
/**
 * Skips expired cookies and compares names case-insensitively; on no match it returns false and
 * leaves the Alias unchanged.
 */
private static boolean matchCookie(Alias alias, List list) {
        Iterator iterator = list.iterator();
        HttpCookie httpcookie;
    do {
        if(!iterator.hasNext())
        return false;
        httpcookie = (HttpCookie)iterator.next();
    } while(httpcookie.hasExpired() || !alias.getName().equalsIgnoreCase(httpcookie.getName()));
        alias.setDescription(httpcookie.getValue());
    return true;
}

public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
    // A default locale of en_US gives "en-US, en".
    return String.format("%s-%s, en", new Object[] {

        locale.getLanguage(), locale.getCountry()

});
}

public static void extractCookie(Header aheader[], Alias alias) {
        if(aheader == null || aheader.length == 0)
        return;
    for(int j = 0; j < aheader.length; j++) {
        Header header = aheader[j];
        List list = HttpCookie.parse(header.getValue());
        if(list != null && !list.isEmpty() && matchCookie(alias, list))
            break;
    }

}
}
