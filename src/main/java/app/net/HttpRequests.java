/*
 * Sends GET and POST requests through a supplied HttpClient, applying per-request headers and
 * parameters from optional RequestOptions. Both methods funnel into execute, which sets the URI
 * from the URL and runs the request; any exception, checked or not, reaches the caller unchanged
 * through rethrow even where the signature declares none.
 */
package app.net;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public abstract class HttpRequests {

    private static HttpResponse execute(HttpClient httpclient, HttpContext httpcontext,
                                        HttpRequestBase httprequestbase, URL url, RequestOptions requestoptions) {
        try {
            if(requestoptions != null) {
                requestoptions.applyHeaders(httprequestbase);

                if(!requestoptions.isRedirectsDisabled()) {
                    // The client's params are copied so the change applies to this request only
                    // and not to other requests sharing the client.
                    HttpParams httpparams = httpclient.getParams().copy();
                    httpparams.setParameter(
                            "http.protocol.handle-redirects",
                            Boolean.FALSE);
                    httprequestbase.setParams(httpparams);
                }
            }
            // URL.toURI throws URISyntaxException for a URL that is not a valid URI; it is
            // rethrown as is.
            httprequestbase.setURI(url.toURI());
            return httpclient.execute(httprequestbase, httpcontext);
        } catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static HttpResponse get(HttpClient httpclient, URL url, RequestOptions requestoptions) {
        HttpResponse httpresponse = execute(httpclient, null, new HttpGet(), url, requestoptions);
        return httpresponse;
    }

    public static HttpResponse post(HttpClient httpclient, URL url, RequestOptions requestoptions,
                                    String s)
    throws IOException {
        HttpPost httppost = new HttpPost();
        if(s != null) {
            // The body is encoded as UTF-8 and, without a non-empty content type from the options,
            // labelled text/xml; a null body sends a POST with no entity.
            StringEntity stringentity = new StringEntity(s, "UTF-8");
            String s1 = requestoptions != null ? requestoptions.getContentType() : null;
            if(!TextUtils.isEmpty(s1))
                stringentity.setContentType(s1);
            else
                stringentity.setContentType("text/xml");
            httppost.setEntity(stringentity);
        }
        HttpResponse httpresponse = execute(httpclient, null, httppost, url, requestoptions);
        return httpresponse;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Because T is erased, this cast is never checked and the original throwable is thrown;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) throwable;
    }
}
