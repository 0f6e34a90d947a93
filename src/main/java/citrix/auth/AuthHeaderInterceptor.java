package citrix.auth;

import app.net.UserAgent;
import bg.c0_2;
import bg.e0_2;
import bg.w_2;

/**
 * Ensures that all requests contain the required gateway headers
 */
public final class AuthHeaderInterceptor implements w_2 {
    /**
     * Every request through this interceptor gets the client User-Agent, a gateway header built
     * from the original request, and the auth response, credential and label types this client
     * accepts.
     */
    @Override
    public e0_2 a(w_2.a_2 chain) {
        c0_2 original = chain.c();
        String gateway = original.j().i();

        return chain.b(original.i()
            .g("User-Agent", UserAgent.getUserAgentString())
            .g("X-Citrix-Gateway", gateway)
            .g("Accept", "application/vnd.citrix.authenticateresponse-1+xml,application/vnd.citrix.gatewaysession-1+xml")
            .g("X-Citrix-AM-CredentialTypes", "domain,newpassword,passcode,none,password,pin,realm,savecredentials,textcredentials,username,webview")
            .g("X-Citrix-AM-LabelTypes", "confirmation,heading,heading2,error,plain,hyperlink,information,none,warning")
            .b());
    }
}
