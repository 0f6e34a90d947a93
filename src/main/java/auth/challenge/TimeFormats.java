/*
 * Holds time-handling helpers: a UTC ISO-8601 formatter with millisecond precision and a literal
 * 'Z', a regex for clock times, and a -1 sentinel for an unset timestamp. In the regex, each '.'
 * is unescaped and matches any character, so "1.23:59:59.123" matches with day "1", hours 23,
 * minutes 59, seconds 59 and fraction "123". Hours are limited to 00–23.
 */
package auth.challenge;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class TimeFormats {
    public static final Companion Companion = new Companion(null);
    private static final long UNSET_TIMESTAMP = -1L;
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private final TimeZone utc;
    private final Pattern timePattern;

    public TimeFormats() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Intrinsics.checkNotNullExpressionValue(timeZone, "TimeZone.getTimeZone(\"UTC\")");
        this.utc = timeZone;
        // The formatter is created in its field initializer, so its zone can only be set here,
        // after utc has been resolved.
        this.isoFormat.setTimeZone(this.utc);
        this.timePattern = Pattern.compile("((\\d*).)?(2[0-3]|[01][0-9]):([0-5][0-9]):([0-5][0-9])(.([0-9][0-9][0-9]))?");
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
