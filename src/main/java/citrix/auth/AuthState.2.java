package citrix.auth;

import kotlin.NoWhenBranchMatchedException;

/** state of authentication */
public abstract class AuthState {
    /** authentication in progress */
    public static final class InProgress extends AuthState {
        /**
         * Together with the private constructor, this field makes InProgress one shared object.
         * The same holds for the other states that have an instance field.
         */
        public static final InProgress instance;

        static {
            instance = new InProgress();
        }

        private InProgress() {
            super();
        }
    }

    /** read phone state permission is required to continue authentication */
    public static final class ReadPhoneStatePermissionRequired extends AuthState {
        public static final ReadPhoneStatePermissionRequired instance;

        static {
            instance = new ReadPhoneStatePermissionRequired();
        }

        private ReadPhoneStatePermissionRequired() {
            super();
        }
    }

    /** user credentials are required to continue authentication */
    public static final class UserCredentialsRequired extends AuthState {
        private final ClassicAuthRequirements authRequirements;

        public UserCredentialsRequired(ClassicAuthRequirements authRequirements) {
            super();
            this.authRequirements = authRequirements;
        }

        public final ClassicAuthRequirements getAuthRequirements() {
            return this.authRequirements;
        }
    }

    /** a login transfer is required, described by the session transfer message */
    public static final class TransferLoginRequired extends AuthState {
        private final String sessionTransferMessage;

        public TransferLoginRequired(String sessionTransferMessage) {
            super();
            this.sessionTransferMessage = sessionTransferMessage;
        }

        public final String getSessionTransferMessage() {
            return this.sessionTransferMessage;
        }
    }

    /** authentication completed successfully */
    public static final class Authenticated extends AuthState {
        private final String sessionCookie;

        public Authenticated(String sessionCookie) {
            super();
            this.sessionCookie = sessionCookie;
        }

        public final String getSessionCookie() {
            return this.sessionCookie;
        }
    }

    /** authentication failed */
    public static final class Error extends AuthState {
        private final String message;

        public Error(String message) {
            super();
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }
    }

    /** authentication failed for a specific reason */
    public static final class AuthFailed extends AuthState {
        private final AuthError reason;

        public AuthFailed(AuthError reason) {
            super();
            this.reason = reason;
        }

        public final AuthError getReason() {
            return this.reason;
        }
    }

    /** the user cancelled the authentication process */
    public static final class UserCancelled extends AuthState {
        public static final UserCancelled instance;

        static {
            instance = new UserCancelled();
        }

        private UserCancelled() {
            super();
        }
    }

    /** the user is logged off */
    public static final class LoggedOff extends AuthState {
        public static final LoggedOff instance;

        static {
            instance = new LoggedOff();
        }

        private LoggedOff() {
            super();
        }
    }

    /**
     * The private constructor means only the classes nested here can extend AuthState. The
     * toString chain below therefore covers every possible state.
     */
    private AuthState() {
    }

    /**
    * Returns a string representation of the state.
    */
    @Override
    public String toString() {
        String str;
        // The singleton states define no equals, so these checks compare against each class's only
        // instance by reference.
        if (InProgress.instance.equals(this)) {
            str = "InProgress";
        } else if (ReadPhoneStatePermissionRequired.instance.equals(this)) {
            str = "ReadPhoneStatePermissionRequired";
        } else if (this instanceof UserCredentialsRequired) {
            str = "UserCredentialsRequired";
        } else if (this instanceof TransferLoginRequired) {
            str = "TransferLoginRequired";
        } else if (this instanceof Authenticated) {
            // The session cookie is not included, so printing an Authenticated state never shows
            // it.
            str = "Authenticated";
        } else if (this instanceof Error) {
            // String concatenation turns a null message into "Error(null)" rather than throwing.
            str = "Error(" + ((Error) this).getMessage() + ')';
        } else if (this instanceof AuthFailed) {
            // Nested values print through their own toString. For example,
            // AuthFailed(NacError(NotManaged, url)) gives "AuthFailed(NacError(device not
            // managed))".
            str = "AuthFailed(" + ((AuthFailed) this).getReason() + ')';
        } else if (UserCancelled.instance.equals(this)) {
            str = "UserCancelled";
        } else if (LoggedOff.instance.equals(this)) {
            str = "LoggedOff";
        } else {
            // Reached only if a nested subclass is added without a matching branch here.
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
