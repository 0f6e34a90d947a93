package citrix.auth;

import androidx.annotation.NonNull;
import kotlin.NoWhenBranchMatchedException;

/**
 * The current state of the authentication flow.
 *
 * @see AuthenticationRequirements auth requirements provided by the gateway
 */
public abstract sealed class AuthState {
    /**
     * The private constructor keeps every subclass nested here, which is what lets the toString
     * branches cover every state.
     */
    private AuthState() {}

    /**
     * Authentication has not yet started or is resetting back to the starting position.
     */
    public static final class LoggedOff extends AuthState {
        /**
         * Stateless states are singletons reached through INSTANCE, since their constructors are
         * private.
         */
        public static final LoggedOff INSTANCE = new LoggedOff();

        private LoggedOff() {}
    }

    /**
     * Authentication is in-progress
     */
    public static final class InProgress extends AuthState {
        public static final InProgress INSTANCE = new InProgress();

        private InProgress() {}
    }

    /** read phone state permission is required to continue authentication */
    public static final class ReadPhoneStatePermissionRequired extends AuthState {
        public static final ReadPhoneStatePermissionRequired INSTANCE = new ReadPhoneStatePermissionRequired();

        private ReadPhoneStatePermissionRequired() {}
    }

    /** user credentials are required to continue authentication */
    public static final class UserCredentialsRequired extends AuthState {
        private final ClassicAuthRequirements authRequirements;

        public UserCredentialsRequired(ClassicAuthRequirements authRequirements) {
            this.authRequirements = authRequirements;
        }

        public final ClassicAuthRequirements getAuthRequirements() {
            return this.authRequirements;
        }
    }

    /** authentication failed for a specific reason */
    public static final class AuthFailed extends AuthState {
        private final AuthError reason;

        public AuthFailed(AuthError reason) {
            this.reason = reason;
        }

        public final AuthError getReason() {
            return this.reason;
        }
    }

    /**
     * This is returned when the gateway asks for a session transfer
     */
    public static final class TransferLoginRequired extends AuthState {
        private final String sessionTransferMessage;

        public TransferLoginRequired(@NonNull String sessionTransferMessage) {
            this.sessionTransferMessage = sessionTransferMessage;
        }

        public String getSessionTransferMessage() {
            return sessionTransferMessage;
        }
    }

    /**
     * Indicates that authentication has been completed and the end-point is ready to be used
     */
    public static final class Authenticated extends AuthState {
        private final String sessionCookie;

        public Authenticated(String sessionCookie) {
            this.sessionCookie = sessionCookie;
        }

        /**
         * Returns the session cookie
         */
        public @NonNull String getSessionCookie() {
            return sessionCookie;
        }
    }

    /**
     * User explicitly declined to start authentication
     */
    public static final class UserCancelled extends AuthState {
        public static final UserCancelled INSTANCE = new UserCancelled();

        private UserCancelled() {}
    }

    /**
     * An error has stopped authentication. Returns the associated error message if available.
     */
    public static final class Error extends AuthState {
        private final String message;

        /**
         * The message is stored as given, and toString embeds it, so a null message prints as
         * Error(null).
         */
        public Error(String message) {
            this.message = message;
        }

        public @NonNull String getMessage() {
            return message;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Only Error adds its message, e.g. Error(timeout), and the session cookie and transfer
        // message never appear in the string. The final throw is reached only if a new subclass is
        // added here without its own branch.
        if (this instanceof InProgress) {
            return "InProgress";
        } else if (this instanceof ReadPhoneStatePermissionRequired) {
            return "ReadPhoneStatePermissionRequired";
        } else if (this instanceof UserCredentialsRequired) {
            return "UserCredentialsRequired";
        } else if (this instanceof Authenticated) {
            return "Authenticated";
        } else if (this instanceof Error) {
            return "Error" + "(" + ((Error) this).getMessage() + ")";
        } else if (this instanceof AuthFailed) {
            // Nested values print through their own toString. For example,
            // AuthFailed(NacError(NotManaged, url)) gives "AuthFailed(NacError(device not
            // managed))".
            return "AuthFailed(" + ((AuthFailed) this).getReason() + ")";
        } else if (this instanceof TransferLoginRequired) {
            return "TransferLoginRequired";
        } else if (this instanceof UserCancelled) {
            return "UserCancelled";
        } else if (this instanceof LoggedOff) {
            return "LoggedOff";
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
