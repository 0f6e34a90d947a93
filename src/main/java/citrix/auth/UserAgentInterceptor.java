package citrix.auth;

import app.net.UserAgent;
import bg.e0_2;
import bg.w_2;

/**
 * Injects the user agent for requests that need to work on it
 */
public final class UserAgentInterceptor implements w_2 {
    @Override
    public e0_2 a(w_2.a_2 chain) {
        // Adds only User-Agent, unlike AuthHeaderInterceptor's full gateway header set.
        return chain.b(chain.c().i()
            .g("User-Agent", UserAgent.getUserAgentString())
            .b());
    }
}
