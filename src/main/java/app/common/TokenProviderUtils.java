package app.common;

/**
 * Helpers for the token provider's SQL.
 */
public final class TokenProviderUtils {
    /**
     * "?,?,...,?" with count placeholders, for an IN clause whose values are bound as arguments.
     */
    public final String createPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }
}
