/*
 * Models the outcome of a login as a closed set of cases; the private constructor lets only the
 * nested classes extend it. Cases without data (InvalidCredentials, Forbidden, LicenseExceeded,
 * CvpnNotSupported, DialogModeNotSupported) each expose one shared instance. Success,
 * EpaNotSupported, NetworkError, OtherError and NacError instead carry the cookie, a message, the
 * exception, or the NAC reason and registration URL. Outcomes are told apart by type or by
 * comparison with those shared instances, as toString does when it maps each case to its name and,
 * for the data-carrying cases other than Success, its detail.
 */
package citrix.auth;

import java.io.IOException;

import kotlin.NoWhenBranchMatchedException;

/**
 * result of login processing
 */

public abstract class AuthError {
    /**
     * authentication succeeded and a session cookie was obtained
     *
     * @property sessionCookie obtained session cookie
     */
    public static final class Success extends AuthError {
        private final String sessionCookie;

        public Success(String sessionCookie) {
            super();
            this.sessionCookie = sessionCookie;
        }

        public final String getSessionCookie() {
            return this.sessionCookie;
        }
    }

    /** invalid credentials */
    public static final class InvalidCredentials extends AuthError {
        /**
         * Created once in the static initializer, and the private constructor is called only
         * there, so this is the one InvalidCredentials object and comparing against it identifies
         * the case.
         */
        public static final InvalidCredentials instance;

        static {
            instance = new InvalidCredentials();
        }

        private InvalidCredentials() {
            super();
        }
    }

    /**
     * access was forbidden
     */
    public static final class Forbidden extends AuthError {
        public static final Forbidden instance;

        static {
            instance = new Forbidden();
        }

        private Forbidden() {
            super();
        }
    }

    /** EPA is not supported  */
    public static final class EpaNotSupported extends AuthError {
        private final String message;

        public EpaNotSupported(String message) {
            super();
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }

    /**
     * licencing error, license limit exceeded
     */
    public static final class LicenseExceeded extends AuthError {
        public static final LicenseExceeded instance;

        static {
            instance = new LicenseExceeded();
        }

        private LicenseExceeded() {
            super();
        }
    }

    /** authentication failed with an IO exception  */
    public static final class NetworkError extends AuthError {
        private final IOException exception;

        public NetworkError(IOException exception) {
            super();
            this.exception = exception;
        }

        public final IOException getException() {
            return this.exception;
        }
    }

    /**
     * authentication failed with a generic error
     * */
    public static final class OtherError extends AuthError {
        private final String message;

        public OtherError(String message) {
            super();
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }

    /**
     * Network Access Control failed
     */
    public static final class NacError extends AuthError {
        private final String registrationUrl;
        private final DeviceCheckReason reason;

        public NacError(DeviceCheckReason reason, String registrationUrl) {
            super();
            this.reason = reason;
            this.registrationUrl = registrationUrl;
        }

        public final DeviceCheckReason getReason() {
            return this.reason;
        }

        public final String getRegistrationUrl() {
            return this.registrationUrl;
        }
    }

    /** CVPN connection is not supported */
    public static final class CvpnNotSupported extends AuthError {
        public static final CvpnNotSupported instance;

        static {
            instance = new CvpnNotSupported();
        }

        private CvpnNotSupported() {
            super();
        }
    }

    /** authentication in the dialog mode is not supported */
    public static final class DialogModeNotSupported extends AuthError {
        public static final DialogModeNotSupported instance;

        static {
            instance = new DialogModeNotSupported();
        }

        private DialogModeNotSupported() {
            super();
        }
    }

    /**
     * Private, so the only subclasses are the nested cases above, which keeps the branches of
     * toString complete.
     */
    private AuthError() {
    }

    /**
     * Returns a string representation of the result.
     */
    @Override
    public String toString() {
        String str;
        // Cases with data are matched by instanceof; singleton cases are matched by equals against
        // their instance, which is an identity check because equals is not overridden.
        if (this instanceof Success) {
            // Only the name is printed, so the session cookie never appears in this text.
            str = "Success";
        } else if (InvalidCredentials.instance.equals(this)) {
            str = "InvalidCredentials";
        } else if (this instanceof NetworkError) {
            // Embeds the exception's own toString, which is its class name followed by its
            // message, e.g. NetworkError(java.net.SocketTimeoutException: timeout).
            str = "NetworkError(" + ((NetworkError) this).getException() + ')';
        } else if (this instanceof OtherError) {
            str = "OtherError(" + ((OtherError) this).getMessage() + ')';
        } else if (this instanceof EpaNotSupported) {
            str = "EpaNotSupported(" + ((EpaNotSupported) this).getMessage() + ')';
        } else if (Forbidden.instance.equals(this)) {
            str = "Forbidden";
        } else if (LicenseExceeded.instance.equals(this)) {
            str = "LicenseExceeded";
        } else if (this instanceof NacError) {
            // Shows only the reason, through DeviceCheckReason.toString, e.g. NacError(device not
            // enrolled); the registration URL is left out.
            str = "NacError(" + ((NacError) this).getReason() + ')';
        } else if (CvpnNotSupported.instance.equals(this)) {
            str = "CvpnNotSupported";
        } else if (DialogModeNotSupported.instance.equals(this)) {
            str = "DialogModeNotSupported";
        } else {
            // Reached only by a subclass that no branch above covers; a new case needs its own
            // branch here or toString throws.
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
