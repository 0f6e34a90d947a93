package client;

import java.io.IOException;
import java.net.URL;

import http.HttpRequest;

/**
 * Opens requests to a URL with a given method.
 */
public interface HttpClient {
    HttpRequest open(URL url, String method) throws IOException;
}
