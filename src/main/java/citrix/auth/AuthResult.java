/*
 * A set of authentication outcomes: three stateless singletons for success, forbidden and license
 * exceeded, and three subclasses that carry an error message, an IOException or a transfer-login
 * message. Each of the six nested subclasses reaches the private constructor through the marker
 * constructor. toString renders each case as a short label and adds the carried message or
 * exception in parentheses for the two error cases.
 */
package citrix.auth;

import java.io.IOException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class AuthResult {

    public static final class ForbiddenResult extends AuthResult {

        /**
         * The constructor is private, so this is the only ForbiddenResult and an identity check is
         * enough to recognise it.
         */
        public static final ForbiddenResult INSTANCE = new ForbiddenResult();

        private ForbiddenResult() {
            super(null);
        }
    }

    public static final class LicenseExceededResult extends AuthResult {

        public static final LicenseExceededResult INSTANCE = new LicenseExceededResult();

        private LicenseExceededResult() {
            super(null);
        }
    }

    public static final class SuccessResult extends AuthResult {

        public static final SuccessResult INSTANCE = new SuccessResult();

        private SuccessResult() {
            super(null);
        }
    }

    public static final class ErrorResult extends AuthResult {

        private final String message;
        public ErrorResult(String message) {
            super(null);
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }

    public static final class NetworkErrorResult extends AuthResult {

        private final IOException exception;
        public NetworkErrorResult(IOException exception) {
            super(null);
            this.exception = exception;
        }

        public final IOException getException() {
            return this.exception;
        }
    }

    public static final class TransferLoginResult extends AuthResult {

        private final String message;
        public TransferLoginResult(String message) {
            super(null);
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }
    private AuthResult() {
    }

    /**
     * The nested subclasses call this with super(null). It only delegates to the private
     * constructor, so the marker value is never read.
     */
    public AuthResult(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    /**
     * Checks the six nested types in turn. For example, new ErrorResult("timeout") prints
     * Error(timeout), and a NetworkErrorResult with a null exception prints NetworkError(null).
     * Any other subclass falls through to the final branch and throws
     * NoWhenBranchMatchedException.
     */
    @Override
    public String toString() {
        String string;
        if (this instanceof AuthResult.SuccessResult) {
            string = "Success";
        } else {
            if (this instanceof AuthResult.TransferLoginResult) {
                // The transfer message is left out of this label, unlike ErrorResult's message.
                string = "TransferLogin";
            } else {
                if (this instanceof AuthResult.ErrorResult) {
                    string = "Error(" + ((AuthResult.ErrorResult) this).getMessage() + ")";
                } else {
                    if (this instanceof AuthResult.LicenseExceededResult) {
                        string = "LicenseExceeded";
                    } else {
                        if (this instanceof AuthResult.NetworkErrorResult) {
                            string = "NetworkError(" + ((AuthResult.NetworkErrorResult) this).getException() + ")";
                        } else {
                            if (!(this instanceof AuthResult.ForbiddenResult)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            string = "Forbidden";
                        }
                    }
                }
            }
        }
        return string;
    }
}
