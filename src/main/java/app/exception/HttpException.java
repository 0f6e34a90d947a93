package app.exception;

import bg.e0_2;
import bg.f0_2;

public final class HttpException extends Throwable {
    private final e0_2 response;
    private final f0_2 request;
    private final f0_2 body;

    public HttpException(e0_2 response, f0_2 request, f0_2 body) {
        super("");
        this.response = response;
        this.request = request;
        this.body = body;
    }

    public final f0_2 getBody() {
        return body;
    }

    public final e0_2 getResponse() {
        return response;
    }

    public final f0_2 getRequest() {
        return request;
    }
}
