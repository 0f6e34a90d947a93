/*
 * Converts cookies between response headers and Alias objects: parseCookies turns every unexpired
 * cookie in all given headers into a name/value Alias, and toCookieHeader joins Alias pairs back
 * into one Cookie header value.
 */
package app.net;

import java.net.HttpCookie;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;

import app.cookie.Alias;

public abstract class CookieUtils {

    private static void addCookies(Set set, List list) {
        for(Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            HttpCookie httpcookie = (HttpCookie)iterator.next();
            // Expired cookies, such as one with Max-Age=0, are dropped rather than added.
            if(httpcookie.hasExpired())
                continue;
            Alias alias = new Alias(httpcookie.getName(), httpcookie.getValue());
            set.add(alias);
        }

    }

    public static Set parseCookies(Header aheader[]) {
        HashSet hashset = new HashSet();
        // Null or empty input yields an empty, mutable set rather than null.
        if(aheader == null || aheader.length == 0)
            return hashset;
        Header aheader1[] = aheader;
        int i = aheader1.length;
        for(int j = 0; j < i; j++) {
            Header header = aheader1[j];
            List list = HttpCookie.parse(header.getValue());
            if(list != null && !list.isEmpty())
                addCookies(hashset, list);
        }

        return hashset;
    }


    public static String toCookieHeader(Alias aalias[]) {
        StringBuilder stringbuilder = new StringBuilder(256);
        for(int i = 0; i < aalias.length; i++) {
            Alias alias = aalias[i];
            stringbuilder.append(alias.getName());
            stringbuilder.append('=');
            stringbuilder.append(alias.getDescription());
            // Every pair, the last included, ends with ';' and no space, so names sid and lang
            // with values x and en give "sid=x;lang=en;"; an empty array gives an empty string.
            stringbuilder.append(';');
        }

        return stringbuilder.toString();
    }
}
