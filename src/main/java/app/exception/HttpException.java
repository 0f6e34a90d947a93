/*
 * Throwable with an empty message that keeps an OkHttp Response and two ResponseBody values for
 * callers to read. It extends Throwable directly, so handlers catching Exception do not catch it.
 */
package app.exception;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpException extends Throwable {
    private final Response response;
    private final ResponseBody request;
    private final ResponseBody body;

    public HttpException(Response response, ResponseBody request, ResponseBody body) {
        super("");
        this.response = response;
        this.request = request;
        this.body = body;
    }

    public final ResponseBody getBody() {
        return body;
    }

    public final Response getResponse() {
        return response;
    }

    public final ResponseBody getRequest() {
        return request;
    }
}
