package http;

import java.nio.charset.StandardCharsets;

/**
 * A request body of text, sent as UTF-8.
 */
public class StringBody {
    private final String text;

    public StringBody(String text) {
        this.text = text;
    }

    byte[] getBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
