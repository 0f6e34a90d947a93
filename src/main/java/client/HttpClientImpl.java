/*
 * Turns a URL and method into an HttpRequest over a fresh HttpURLConnection, which does not
 * contact the server yet.
 */
package client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import http.HttpRequest;

/**
 * HttpClient over HttpURLConnection (HTTPS where the URL says so).
 */
public class HttpClientImpl implements HttpClient {
    @Override
    public HttpRequest open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Throws ProtocolException, an IOException, for a method HttpURLConnection rejects.
        connection.setRequestMethod(method);
        return new HttpRequest(connection);
    }
}
