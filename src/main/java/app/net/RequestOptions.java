/*
 * Holds per-request settings (Accept, Content-Type, auth token, extra headers, redirect flag) and
 * writes them onto an HttpRequestBase. applyHeaders sets the standard headers first and the custom
 * ones second; because setHeader replaces a header of the same name, a custom header overrides a
 * standard one, and the Authorization header built from the token overrides both.
 */
package app.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public class RequestOptions
{
    private String contentType;
    private String accept;
    private String authToken;
    /**
     * Header names map to values as given; adding a name again replaces its earlier value.
     */
    private Map headers;
    private boolean redirectsDisabled;
    
    public void addHeader(String s, String s1)
    {
        headers.put(s, s1);
    }
    
    public void addHeaders(Map map)
    {
        // A null map is ignored; keys and values are cast to String, so any other type throws
        // ClassCastException.
        if(map == null)
            return;
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            headers.put((String)entry.getKey(), (String)entry.getValue());
        }

    }
    
    private void applyCustomHeaders(HttpRequestBase httprequestbase)
    {
        for(Iterator iterator = headers.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            httprequestbase.setHeader((String)entry.getKey(), (String)entry.getValue());
        }

        String s = getAuthToken();
        // A null or empty token leaves any Authorization set by the custom headers in place.
        if(!TextUtils.isEmpty(s))
            httprequestbase.setHeader("Authorization", (new StringBuilder()).append("NorthwindAuth ").append(s).toString());
    }
    
    private void applyStandardHeaders(HttpRequestBase httprequestbase)
    {
        httprequestbase.setHeader(new BasicHeader("Accept", getAccept()));
        String s = getContentType();
        if(!TextUtils.isEmpty(s))
            httprequestbase.setHeader(new BasicHeader("Content-Type", s));
        httprequestbase.setHeader(new BasicHeader("Accept-Language", CookieHeaders.getAcceptLanguage()));
    }
    
    public void applyHeaders(HttpRequestBase httprequestbase)
    {
        applyStandardHeaders(httprequestbase);
        applyCustomHeaders(httprequestbase);
    }
    
    public String getAccept()
    {
        return !TextUtils.isEmpty(accept) ? accept : "*/*";
    }
    
    public String getAuthToken()
    {
        return authToken;
    }
    
    public String getContentType()
    {
        return contentType;
    }
    
    public boolean isRedirectsDisabled()
    {
        return redirectsDisabled;
    }
    
    public void setAuthToken(String s)
    {
        authToken = s;
    }
    
    public void setRedirectsDisabled(boolean flag)
    {
        redirectsDisabled = flag;
    }
    
    public RequestOptions()
    {
        headers = new HashMap();
        redirectsDisabled = false;
    }
}
