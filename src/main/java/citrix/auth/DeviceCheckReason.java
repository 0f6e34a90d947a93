/*
 * Lists the four reasons a NAC check can reject a device; each is a nested singleton class whose
 * shared instance is the only object of its type. AuthError.NacError holds one of them, and
 * toString turns it into the lowercase phrase printed inside that error's text.
 */
package citrix.auth;

import kotlin.NoWhenBranchMatchedException;

/**
 * reason for the NAC rejection error
 */

public abstract class DeviceCheckReason {
    public static final class NotManaged extends DeviceCheckReason {
        public static final NotManaged instance;

        static {
            instance = new NotManaged();
        }

        private NotManaged() {
            super();
        }
    }

    public static final class NotEnrolled extends DeviceCheckReason {
        public static final NotEnrolled instance;

        static {
            instance = new NotEnrolled();
        }

        private NotEnrolled() {
            super();
        }
    }

    public static final class NotCompliant extends DeviceCheckReason {
        public static final NotCompliant instance;

        static {
            instance = new NotCompliant();
        }

        private NotCompliant() {
            super();
        }
    }

    public static final class CheckFailed extends DeviceCheckReason {
        public static final CheckFailed instance;

        static {
            instance = new CheckFailed();
        }

        private CheckFailed() {
            super();
        }
    }

    /**
     * Private, so only the nested reasons can extend this class.
     */
    private DeviceCheckReason() {
    }

    /**
     * Returns a string representation of the reason.
     */
    @Override
    public String toString() {
        String str;
        // equals is not overridden, so each test is an identity check against a singleton; an
        // object of any other subclass falls through to the throw.
        if (NotManaged.instance.equals(this)) {
            str = "device not managed";
        } else if (NotEnrolled.instance.equals(this)) {
            str = "device not enrolled";
        } else if (NotCompliant.instance.equals(this)) {
            str = "device not compliant";
        } else if (CheckFailed.instance.equals(this)) {
            str = "device check failed";
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
