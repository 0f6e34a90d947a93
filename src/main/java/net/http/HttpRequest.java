package net.http;

import org.apache.http.HttpHost;

import java.util.Map;

/**
 * One request to the gateway: method, path and headers. The sink, when given, takes the body of
 * the response.
 */
public class HttpRequest {
    final String method;
    final HttpHost host;
    final String path;
    final String query;
    final ResponseSink sink;
    final Map headers;

    public HttpRequest(String method, HttpHost host, String userInfo, String path, String query,
                       int flags, ResponseSink sink, Map headers) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query;
        this.sink = sink;
        this.headers = headers;
    }

    String header(String name) {
        return headers == null ? null : (String) headers.get(name);
    }

    @Override
    public String toString() {
        return method + " " + host + path;
    }
}
