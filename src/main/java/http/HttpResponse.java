package http;

import java.net.HttpURLConnection;

/**
 * The status of an answered request; disconnect releases its connection.
 */
public class HttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;

    HttpResponse(HttpURLConnection connection, int statusCode) {
        this.connection = connection;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void disconnect() {
        connection.disconnect();
    }
}
