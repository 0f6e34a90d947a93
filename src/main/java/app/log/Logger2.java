/*
 * Defines a five-level logging contract in which implementers supply only the three-argument
 * methods. The two-argument defaults and the static Companion helpers both lead into those
 * methods, passing a null cause when none is given. The Companion helpers take the logger as their
 * first argument, then a mask saying which arguments were omitted, then a marker object that must
 * be null.
 */
package app.log;

/**
 * Each two-argument default forwards to its three-argument counterpart with a null cause, so an
 * implementation must accept a null Throwable.
 */
public interface Logger2 extends Logger {
    // Kotlin callers leave the cause out.
    default void verbose(String tag, String message) { verbose(tag, message, null); }

    default void debug(String tag, String message) { debug(tag, message, null); }

    default void info(String tag, String message) { info(tag, message, null); }

    default void warn(String tag, String message) { warn(tag, message, null); }

    default void error(String tag, String message) { error(tag, message, null); }

    /**
     * These five abstract methods are the only ones an implementation must provide, and every
     * other entry point in this interface ends in one of them.
     */
    void verbose(String tag, String message, Throwable cause);

    void debug(String tag, String message, Throwable cause);

    void info(String tag, String message, Throwable cause);

    void warn(String tag, String message, Throwable cause);

    void error(String tag, String message, Throwable cause);

    // Calls with the default cause; bit 4 of mask means the cause was left out.
    abstract static class Companion {
        /**
         * The same steps repeat for all five levels: reject a non-null marker, clear the cause
         * when the mask says so, then delegate to the matching three-argument method on the given
         * logger.
         */
        public static void verbose(Logger2 logger, String tag, String message, Throwable cause, int mask, Object marker) {
            // A non-null marker throws UnsupportedOperationException before anything is logged.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: verbose");
            } else {
                // Only the value 4 is tested. With mask 4 a supplied cause is discarded and null
                // is passed, with mask 0 the supplied cause is kept, and other bits have no
                // effect.
                if ((mask & 4) != 0) {
                    cause = null;
                }

                logger.verbose(tag, message, cause);
            }
        }

        public static void debug(Logger2 logger, String tag, String message, Throwable cause, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: debug");
            } else {
                if ((mask & 4) != 0) {
                    cause = null;
                }

                logger.debug(tag, message, cause);
            }
        }

        public static void info(Logger2 logger, String tag, String message, Throwable cause, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: info");
            } else {
                if ((mask & 4) != 0) {
                    cause = null;
                }

                logger.info(tag, message, cause);
            }
        }

        public static void warn(Logger2 logger, String tag, String message, Throwable cause, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: warn");
            } else {
                if ((mask & 4) != 0) {
                    cause = null;
                }

                logger.warn(tag, message, cause);
            }
        }

        public static void error(Logger2 logger, String tag, String message, Throwable cause, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: error");
            } else {
                if ((mask & 4) != 0) {
                    cause = null;
                }

                logger.error(tag, message, cause);
            }
        }
    }
}
