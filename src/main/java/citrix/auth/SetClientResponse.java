/*
 * Immutable value describing a set-client reply: the logoff URL, the full-VPN flag, the
 * credential-update service, the transfer-login flag with its state context, post-back and
 * cancel-post-back URLs and message, and two credential id/value pairs. validate decides whether
 * the required fields are present and throws IOException naming the first rule that fails. The
 * mask constructor fills defaults for the trailing nine fields. equals and hashCode cover all
 * twelve fields.
 */
package citrix.auth;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SetClientResponse {

    /**
     * validate checks this with isBlank, so whitespace alone counts as missing. The transfer
     * fields, by contrast, are only checked for zero length.
     */
    private final String logOffUrl;
    /**
     * Must be true for validate to pass, whatever the other fields hold.
     */
    private final boolean fullVpn;

    private final String credentialUpdateService;
    /**
     * When true, validate skips the logoff URL check and instead requires stateContext, postBack
     * and cancelPostBack to be non-empty.
     */
    private final boolean transferLoginRequired;

    private final String stateContext;

    private final String postBack;

    private final String cancelPostBack;

    private final String transferLoginMessage;

    private final String credentialId;

    private final String credentialValue;

    private final String cmt;

    private final String cmtValue;

    /**
     * Stores each argument as given without checks; validate is a separate step that the caller
     * runs.
     */
    public SetClientResponse(String logOffUrl, boolean fullVpn, String credentialUpdateService, boolean transferLoginRequired, String stateContext, String postBack, String cancelPostBack, String transferLoginMessage, String credentialId, String credentialValue, String cmt, String cmtValue) {
        this.logOffUrl = logOffUrl;
        this.fullVpn = fullVpn;
        this.credentialUpdateService = credentialUpdateService;
        this.transferLoginRequired = transferLoginRequired;
        this.stateContext = stateContext;
        this.postBack = postBack;
        this.cancelPostBack = cancelPostBack;
        this.transferLoginMessage = transferLoginMessage;
        this.credentialId = credentialId;
        this.credentialValue = credentialValue;
        this.cmt = cmt;
        this.cmtValue = cmtValue;
    }

    public final String getCmt() {
        return this.cmt;
    }

    public final String getCmtValue() {
        return this.cmtValue;
    }

    public final String getCredentialId() {
        return this.credentialId;
    }

    public final String getCredentialValue() {
        return this.credentialValue;
    }

    public final String getLogOffUrl() {
        return this.logOffUrl;
    }

    /**
     * Compares all twelve fields in declaration order, using the null-safe areEqual for the
     * strings and == for the two booleans.
     */
    @Override
    public boolean equals(Object other) {
        SetClientResponse setclientResponse;
        if (this == other) {
            return true;
        }
        if (!(other instanceof SetClientResponse)) {
            return false;
        }
        setclientResponse = (SetClientResponse) other;
        if (!Intrinsics.areEqual(this.logOffUrl, setclientResponse.logOffUrl)) {
            return false;
        }
        if (this.fullVpn != setclientResponse.fullVpn) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentialUpdateService, setclientResponse.credentialUpdateService)) {
            return false;
        }
        if (this.transferLoginRequired != setclientResponse.transferLoginRequired) {
            return false;
        }
        if (!Intrinsics.areEqual(this.stateContext, setclientResponse.stateContext)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.postBack, setclientResponse.postBack)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cancelPostBack, setclientResponse.cancelPostBack)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.transferLoginMessage, setclientResponse.transferLoginMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentialId, setclientResponse.credentialId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.credentialValue, setclientResponse.credentialValue)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cmt, setclientResponse.cmt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cmtValue, setclientResponse.cmtValue)) {
            return false;
        }
        return true;
    }

    public final String getPostBack() {
        return this.postBack;
    }

    public final String getStateContext() {
        return this.stateContext;
    }

    public final String getTransferLoginMessage() {
        return this.transferLoginMessage;
    }

    @Override
    public int hashCode() {
        // Calls hashCode on all ten string fields without a null check, so hashing needs every
        // string to be non-null; the mask constructor's "" defaults meet this for the trailing
        // fields. Each boolean adds 1 or 0 in the usual multiply-by-31 chain, which matches equals
        // field for field.
        int result = this.logOffUrl.hashCode() * 31;
        int fullVpnHash = this.fullVpn ? 1 : 0;
        result = (result + fullVpnHash) * 31 + this.credentialUpdateService.hashCode();
        int transferHash = this.transferLoginRequired ? 1 : 0;
        result = (result * 31 + transferHash) * 31 + this.stateContext.hashCode();
        result = result * 31 + this.postBack.hashCode();
        result = result * 31 + this.cancelPostBack.hashCode();
        result = result * 31 + this.transferLoginMessage.hashCode();
        result = result * 31 + this.credentialId.hashCode();
        result = result * 31 + this.credentialValue.hashCode();
        result = result * 31 + this.cmt.hashCode();
        return result * 31 + this.cmtValue.hashCode();
    }

    public final boolean isTransferLoginRequired() {
        return this.transferLoginRequired;
    }

    /**
     * The rules run in a fixed order and only the first failure is reported. First comes a blank
     * logoff URL without transfer login, then a false fullVpn, then an empty stateContext,
     * postBack or cancelPostBack when transfer login is required. For example, logOffUrl "",
     * fullVpn true, transfer true, stateContext "s" and postBack "" fails with the postback
     * message, and cancelPostBack is never examined.
     */
    public final void validate() throws IOException {
        String message = "";
        boolean blank = StringsKt.isBlank(this.logOffUrl);
        // A transfer-login reply may omit the logoff URL, but the fullVpn check below still
        // applies to it.
        if (blank && !this.transferLoginRequired) {
            message = "Logoff URL is empty";
        } else {
            if (!this.fullVpn) {
                message = "Not full vpn";
            } else {
                // The && short-circuits, so the three transfer fields are read only when
                // transferLoginRequired is true, and a non-transfer reply may hold null in them.
                if (this.transferLoginRequired && this.stateContext.length() == 0) {
                    message = "StateContext can't be empty for transfer logon";
                } else {
                    if (this.transferLoginRequired && this.postBack.length() == 0) {
                        message = "Postback URL is empty for transfer logon";
                    } else {
                        if (this.transferLoginRequired && this.cancelPostBack.length() == 0) {
                            message = "Cancel post back URL is empty for transfer logon";
                        }
                    }
                }
            }
        }
        // An empty message means every rule passed, so validate returns normally.
        if (message.length() > 0) {
            throw new IOException(message);
        }
    }

    @Override
    public String toString() {
        return "SetClientResponse(logOffUrl=" + this.logOffUrl + ", fullVpn=" + this.fullVpn
                + ", credentialUpdateService=" + this.credentialUpdateService
                + ", transferLoginRequired=" + this.transferLoginRequired + ", stateContext=" + this.stateContext
                + ", postBack=" + this.postBack + ", cancelPostBack=" + this.cancelPostBack
                + ", transferLoginMessage=" + this.transferLoginMessage + ", credentialId=" + this.credentialId
                + ", credentialValue=" + this.credentialValue + ", cmt=" + this.cmt + ", cmtValue=" + this.cmtValue
                + ")";
    }

    // Arguments whose bit is set in mask are replaced by their defaults.
    public SetClientResponse(String logOffUrl, boolean fullVpn, String credentialUpdateService, boolean transferLoginRequired, String stateContext, String postBack, String cancelPostBack, String transferLoginMessage, String credentialId, String credentialValue, String cmt, String cmtValue, int mask, DefaultConstructorMarker marker) {
        // Bits 8 through 2048 select the fourth through twelfth parameters in order, defaulting
        // the flag to false and each string to "". Bits 1, 2 and 4 are never consulted, so the
        // first three arguments are always used as given. Mask 4088 (8+16+...+2048) defaults all
        // nine.
        this(logOffUrl, fullVpn, credentialUpdateService,
                (mask & 8) != 0 ? false : transferLoginRequired,
                (mask & 16) != 0 ? "" : stateContext,
                (mask & 32) != 0 ? "" : postBack,
                (mask & 64) != 0 ? "" : cancelPostBack,
                (mask & 128) != 0 ? "" : transferLoginMessage,
                (mask & 256) != 0 ? "" : credentialId,
                (mask & 512) != 0 ? "" : credentialValue,
                (mask & 1024) != 0 ? "" : cmt,
                (mask & 2048) != 0 ? "" : cmtValue);
    }
}
