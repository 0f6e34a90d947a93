/*
 * OkHttp interceptor that rebuilds every outgoing request with a User-Agent and the gateway's
 * Accept, credential-type and label-type headers, then passes it on down the chain. Because
 * header() replaces any value already set under that name, these values take the place of any the
 * caller set.
 */
package citrix.auth;

import app.net.UserAgent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Ensures that all requests contain the required gateway headers
 */
public final class AuthHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        // X-Citrix-Gateway is filled from the request URL's own host name, without scheme, port or
        // path.
        String gateway = original.url().host();

        return chain.proceed(original.newBuilder()
            .header("User-Agent", UserAgent.getUserAgent())
            .header("X-Citrix-Gateway", gateway)
            .header("Accept", "application/vnd.citrix.authenticateresponse-1+xml,application/vnd.citrix.gatewaysession-1+xml")
            .header("X-Citrix-AM-CredentialTypes", "domain,newpassword,passcode,none,password,pin,realm,savecredentials,textcredentials,username,webview")
            .header("X-Citrix-AM-LabelTypes", "confirmation,heading,heading2,error,plain,hyperlink,information,none,warning")
            .build());
    }
}
