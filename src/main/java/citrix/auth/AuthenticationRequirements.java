package citrix.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Web View auth requirements, for a specific public workspace provided by the gateway
 */
public final class AuthenticationRequirements {
    /**
     * The state context for communication with the gateway
     */
    private final String stateContext;
    /**
     * The PostBack URL value to send any credentials information
     */
    private final String postBack;
    /**
     * The CancelPostBack URL to indicate any login cancellation
     */
    private final String cancelPostBack;
    /**
     * The ID value of the Credential
     */
    private final String credentialId;
    /**
     * The auth method type
     */
    private final String credentialType;
    /**
     * The location of the web authentication used to contact the gateway before signing in the user
     */
    private final String startUrl;

    /**
     * Constructs the authentication requirements
     *
     * @param stateContext Pulls any context data required for follow up auth calls
     * @param postBack Follow up auth dialog URL
     * @param cancelPostBack Indicates the user cancelled auth
     * @param credentialId The ID value of the credential
     * @param credentialType Indicates what type the credential is
     * @param startUrl Base line URL for Web View authentication
     */
    public AuthenticationRequirements(@NonNull String stateContext, @NonNull String postBack, @NonNull String cancelPostBack,
                                      @NonNull String credentialId, @NonNull String credentialType, @NonNull String startUrl) {
        // Values are stored exactly as given, and nothing is checked until validate is called.
        this.stateContext = stateContext;
        this.postBack = postBack;
        this.cancelPostBack = cancelPostBack;
        this.credentialId = credentialId;
        this.credentialType = credentialType;
        this.startUrl = startUrl;
    }

    /**
     * The location to indicate a user cancelled auth
     */
    @NonNull
    public String getCancelPostBack() {
        return cancelPostBack;
    }

    /**
     * The ID value of the credential
     */
    @NonNull
    public String getCredentialId() {
        return credentialId;
    }

    /**
     * The URL to post back the auth tokens to
     */
    @NonNull
    public String getPostBack() {
        return postBack;
    }

    /**
     * The starting URL location for web authentication
     */
    @NonNull
    public String getStartUrl() {
        return startUrl;
    }

    /**
     * Validates the data integrity from the server provided requirements
     *
     * @param type the type of credential that is required
     * @throws IOException thrown when the type does not match or a required value is empty
     */
    public void validate(@NonNull String type) throws IOException {
        // The checks run in a fixed order and only the first failure is reported: type, then
        // credential ID, start URL, post back and cancel post back. The type message names webview
        // whatever type is passed in, and stateContext is never checked.
        String error = "";
        if (!StringsKt.equals(credentialType, type, true)) {
            error = "webview type credential not found";
        } else if (StringsKt.isBlank(credentialId)) {
            error = "webview credential id is empty";
        } else if (StringsKt.isBlank(startUrl)) {
            error = "webview start URL is empty";
        } else if (StringsKt.isBlank(postBack)) {
            error = "webview post back URL is empty";
        } else if (StringsKt.isBlank(cancelPostBack)) {
            error = "webview cancel post back URL is empty";
        }

        // An empty error string means every check passed.
        if (!error.isEmpty()) {
            throw new IOException(error);
        }
    }

    /**
     * Compares the object to see if they are equal
     *
     * @param o The object to compare as a reference
     */
    @Override
    public boolean equals(@Nullable Object o) {
        // Equality covers all six fields, including stateContext, so two requirements that differ
        // only in context are not equal.
        if (this == o) return true;
        if (!(o instanceof AuthenticationRequirements)) return false;

        AuthenticationRequirements other = (AuthenticationRequirements) o;
        return Intrinsics.areEqual(stateContext, other.stateContext)
            && Intrinsics.areEqual(postBack, other.postBack)
            && Intrinsics.areEqual(cancelPostBack, other.cancelPostBack)
            && Intrinsics.areEqual(credentialId, other.credentialId)
            && Intrinsics.areEqual(credentialType, other.credentialType)
            && Intrinsics.areEqual(startUrl, other.startUrl);
    }

    @Override
    public int hashCode() {
        // hashCode uses the same six fields, in the same order as equals, and calls hashCode on
        // each one. Every field must therefore be non-null, which the constructor's NonNull
        // annotations state.
        int result = stateContext.hashCode();
        result = 31 * result + postBack.hashCode();
        result = 31 * result + cancelPostBack.hashCode();
        result = 31 * result + credentialId.hashCode();
        result = 31 * result + credentialType.hashCode();
        result = 31 * result + startUrl.hashCode();

        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "AuthenticationRequirements(" +
                "stateContext=" + stateContext +
                ", postBack=" + postBack +
                ", cancelPostBack=" + cancelPostBack +
                ", credentialId=" + credentialId +
                ", credentialType=" + credentialType +
                ", startUrl=" + startUrl +
                ")";
    }
}
