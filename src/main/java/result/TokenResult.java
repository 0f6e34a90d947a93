/*
 * Models a token request's outcome as a closed set of nested subclasses. Callers tell the cases
 * apart by type: Success carries the token object and HttpFailure the okhttp Response.
 */
package result;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The outcome of a token request: a token (cached or new), the server's failing answer, an error, or a cancel.
 */
public abstract class TokenResult {
    /**
     * The private constructor means only the nested classes can extend TokenResult, so the five
     * cases here are the only ones.
     */
    private TokenResult() {
    }

    public static final class Success extends TokenResult {
        private final Object data;

        public Success(Object data) {
            this.data = data;
        }

        public final Object getData() {
            return this.data;
        }
    }

    public static final class HttpFailure extends TokenResult {
        private final Response response;
        private final ResponseBody request;
        private final ResponseBody body;

        public HttpFailure(Response response, ResponseBody request, ResponseBody body) {
            this.response = response;
            this.request = request;
            this.body = body;
        }

        public final Response getResponse() {
            return this.response;
        }
    }

    /**
     * Error, Cancelled and CancelledInBackground carry no data; their type is the whole result.
     */
    public static final class Error extends TokenResult {
    }

    public static final class Cancelled extends TokenResult {
    }

    public static final class CancelledInBackground extends TokenResult {
    }
}
