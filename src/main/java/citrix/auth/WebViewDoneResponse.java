/*
 * Immutable value for a web-view completion reply: post-back and cancel-post-back URLs plus one
 * credential id/value pair. validate checks the pair against the values the caller expects and
 * requires both URLs, throwing IOException naming the first rule that fails. equals, hashCode and
 * toString cover all four fields.
 */
package citrix.auth;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WebViewDoneResponse {

    private final String postBack;

    private final String cancelPostBack;

    private final String credentialId;

    private final String credentialValue;
    /**
     * Does no checks on construction; validate is the separate step that enforces the content
     * rules.
     */
    public WebViewDoneResponse(String postBack, String cancelPostBack, String credentialId, String credentialValue) {
        this.postBack = postBack;
        this.cancelPostBack = cancelPostBack;
        this.credentialId = credentialId;
        this.credentialValue = credentialValue;
    }

    public final String getCredentialId() {
        return this.credentialId;
    }

    public final String getCredentialValue() {
        return this.credentialValue;
    }

    public final String getPostBack() {
        return this.postBack;
    }

    /**
     * The order matters. A blank id fails first; then the id and the value are each compared with
     * the expected ones ignoring case; then both URLs must be non-blank. For example, credentialId
     * "ADR" matches an expected "adr", and a wrong value is reported before a blank postBack.
     */
    public final void validate(String id, String value) throws IOException {
        String string;
        string = "";
        if (StringsKt.isBlank(this.credentialId)) {
            string = "webview credential id is empty";
        } else {
            // The message includes the received id, and the value mismatch below likewise includes
            // the received value.
            if (!StringsKt.equals(this.credentialId, id, true)) {
                string = "unexpected credential id for webview done response: " + this.credentialId;
            } else {
                if (!StringsKt.equals(this.credentialValue, value, true)) {
                    string = "invalid value for webview done: " + this.credentialValue;
                } else {
                    if (StringsKt.isBlank(this.postBack)) {
                        string = "webview post back URL is empty";
                    } else {
                        if (StringsKt.isBlank(this.cancelPostBack)) {
                            string = "webview cancel post back URL is empty";
                        }
                    }
                }
            }
        }
        // An empty message means every rule passed.
        if (string.length() > 0) {
            throw new IOException(string);
        }
    }

    @Override
    public boolean equals(Object other) {
        WebViewDoneResponse webViewDoneResponse;
        if (this == other) {
            return true;
        }
        if (!(other instanceof WebViewDoneResponse)) {
            return false;
        }
        webViewDoneResponse = (WebViewDoneResponse) other;
        if (!Intrinsics.areEqual(this.postBack, webViewDoneResponse.postBack)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cancelPostBack, webViewDoneResponse.cancelPostBack)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentialId, webViewDoneResponse.credentialId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentialValue, webViewDoneResponse.credentialValue)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Dereferences all four strings, so hashing needs every field to be non-null, whereas
        // equals uses the null-safe comparison.
        return ((this.postBack.hashCode() * 31 + this.cancelPostBack.hashCode()) * 31 + this.credentialId.hashCode()) * 31 + this.credentialValue.hashCode();
    }

    @Override
    public String toString() {
        return "WebViewDoneResponse(postBack=" + this.postBack + ", cancelPostBack=" + this.cancelPostBack + ", credentialId=" + this.credentialId + ", credentialValue=" + this.credentialValue + ")";
    }
}
