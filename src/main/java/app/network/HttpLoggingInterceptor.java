/*
 * Logs each HTTP exchange that passes through OkHttp to a Koin-resolved KeyValueListener, always
 * under one fixed tag. intercept logs the request line first. It then times chain.proceed and logs
 * the status line, every response header, and, depending on encoding, status code and content, the
 * response body. Authorization, Cookie and Set-Cookie values are masked. The response is returned
 * unchanged, since the body is read from a buffered copy.
 */
package app.network;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

/**
 * OkHttp interceptor that writes the request line, response status, headers and some bodies to
 * KeyValueListener under one tag.
 */
public final class HttpLoggingInterceptor implements Interceptor, KoinPropertyHost {
    public HttpLoggingInterceptor() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        // The listener is resolved lazily on first use, so Koin must be started before the first
        // request is logged, not necessarily at construction.
        this.loggerLazy = LazyKt.lazy(new LoggerProvider(rootScope, null, null));
        this.logTag = "AMLHttpLogInterceptor";
        this.utf8 = Charset.forName("UTF-8");
        this.authHeaderName = "Authorization";
        this.setCookieName = "Set-Cookie";
        this.cookieName = "Cookie";
    }

    private final KeyValueListener getLogger() {
        Lazy loggerLazy12 = this.loggerLazy;
        KProperty property = delegatedProperties[0];
        return (KeyValueListener) loggerLazy12.getValue();
    }

    private final void logRequest(Request request, Chain chain) {
        Connection connection = chain.connection();
        // The protocol is appended only when OkHttp exposes a connection, which is typically the
        // case for network interceptors and not for application interceptors.
        String requestStartMessage = "--> " + request.method() + " " + request.url() + (connection != null ? " " + connection.protocol() : "");
        getLogger().onStarted(logTag, requestStartMessage);
        // No request headers or body are logged: the END line follows the start line directly.
        getLogger().onStarted(logTag, "--> END " + request.method());
    }

    private final void logHeaders(Response response) {
        Headers headers;
        headers = response.headers();
        int size = headers.size();
        int i = 0;
        while (i < size) {
            String name = headers.name(i);
            // credentials and cookies are logged only by their length
            String value = isSensitiveHeader(name) ? "***" + headers.value(i).length() + "***" : headers.value(i);
            getLogger().onStarted(logTag, name + ": " + value);
            i++;
        }
    }

    private final void logResponse(Response response, long tookMs) throws IOException {
        ResponseBody responseBody = response.body();
        // With a null body nothing about the response is logged, not even the status line.
        if (responseBody != null) {
            long contentLength = responseBody.contentLength();
            // OkHttp reports -1 when the length is unknown, for example with chunked transfer.
            String bodySize = contentLength != -1L ? contentLength + "-byte" : "unknown-length";
            String responseStartMessage = "<-- " + response.code() + (response.message().length() == 0 ? "" : ' ' + response.message()) + ' ' + response.request().url() + " (" + tookMs + "ms " + bodySize + " body)";
            getLogger().onStarted(logTag, responseStartMessage);
            logHeaders(response);
            Headers headers = response.headers();
            // Compressed bodies are never decoded. A 200 response always skips the body, so only
            // non-200 bodies with identity or no encoding reach logResponseBody.
            if (isEncoded(headers)) {
                getLogger().onStarted(logTag, "<-- END HTTP (encoded body omitted)");
            } else if (response.code() == 200) {
                getLogger().onStarted(logTag, "<-- END HTTP (body omitted)");
            } else {
                logResponseBody(responseBody);
            }
        }
    }

    private final void logResponseBody(ResponseBody responseBody) throws IOException {
        long contentLength = responseBody.contentLength();
        BufferedSource source = responseBody.source();
        // Requesting Long.MAX_VALUE buffers the whole body in memory. Reading later from a clone
        // of that buffer leaves it unconsumed, so the caller still receives the full body.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.buffer();
        Charset charset = this.utf8;
        MediaType contentType = responseBody.contentType();
        // Uses the charset from Content-Type when present, and UTF-8 otherwise.
        if (contentType != null)
            charset = contentType.charset(this.utf8);

        if (!isPlaintext(buffer)) {
            getLogger().onStarted(logTag, "");
            getLogger().onStarted(logTag, "<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
        } else {
            // The content is written only when the declared length is not zero. An unknown length
            // of -1 still prints the buffered text.
            if (contentLength != 0L) {
                getLogger().onStarted(logTag, "");
                KeyValueListener logger = getLogger();
                String logTag = this.logTag;
                String message = buffer.clone().readString(charset);
                logger.onStarted(logTag, message);
            }
            getLogger().onStarted(logTag, "<-- END HTTP (" + buffer.size() + "-byte body)");
        }
    }

    private final boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // A missing Content-Encoding or "identity" in any case counts as not encoded.
        return contentEncoding != null && !StringsKt.equals(contentEncoding, "identity", true);
    }

    private final boolean isSensitiveHeader(String headerName) {
        return StringsKt.equals(this.authHeaderName, headerName, true) || StringsKt.equals(this.setCookieName, headerName, true) || StringsKt.equals(this.cookieName, headerName, true);
    }

    // inspects up to 16 code points of the first 64 bytes for control characters
    private final boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size();
            buffer.copyTo(prefix, 0L, byteCount < 64 ? byteCount : 64L);
            for (int i = 0; i <= 15; ++i) {
                // A body shorter than 16 code points runs out here and counts as text, so an empty
                // body is plaintext.
                if (prefix.exhausted()) return true;
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            // A UTF-8 sequence cut off by the end of the copied prefix makes readUtf8CodePoint
            // throw, and the body is then treated as binary.
            return false;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Intrinsics.checkParameterIsNotNull(chain, "chain");
        Request request = chain.request();
        logRequest(request, chain);
        long startTime = System.nanoTime();
        Response response = chain.proceed(request);
        // The elapsed time covers only chain.proceed, measured with System.nanoTime, and is
        // truncated to whole milliseconds.
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - startTime));
        logResponse(response, elapsedMillis);
        return response;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHelper.resolveKoin(this);
    }

    static final KProperty[] delegatedProperties =
            {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpLoggingInterceptor.class), "logger",
                    "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};

    private final Lazy loggerLazy;

    private final String logTag;

    private final Charset utf8;

    private final String authHeaderName;

    private final String setCookieName;

    private final String cookieName;
}
