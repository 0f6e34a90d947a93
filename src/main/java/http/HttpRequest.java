package http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * One request on an HttpURLConnection: headers and timeout are set first, send writes the body.
 */
public class HttpRequest {
    private final HttpURLConnection connection;
    private StringBody body;

    public HttpRequest(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setContentType(String contentType) {
        connection.setRequestProperty("Content-Type", contentType);
    }

    /**
     * The token goes in the Authorization header as it is (a shared access signature carries its
     * own scheme).
     */
    public void setToken(String token) {
        connection.setRequestProperty("Authorization", token);
    }

    /**
     * Applies to both connecting and reading, in milliseconds.
     */
    public void setTimeout(int millis) {
        connection.setConnectTimeout(millis);
        connection.setReadTimeout(millis);
    }

    public void setBody(StringBody body) {
        this.body = body;
    }

    public HttpResponse send() throws IOException {
        if (body != null) {
            byte[] bytes = body.getBytes();
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return new HttpResponse(connection, connection.getResponseCode());
    }
}
