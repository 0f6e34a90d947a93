package citrix.auth;

import app.net.UserAgent;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Injects the user agent for requests that need to work on it
 */
public final class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Adds only User-Agent, unlike AuthHeaderInterceptor's full gateway header set.
        return chain.proceed(chain.request().newBuilder()
            .header("User-Agent", UserAgent.getUserAgent())
            .build());
    }
}
