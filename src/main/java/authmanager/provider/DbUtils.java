package authmanager.provider;

import android.content.Context;

/**
 * Names the token provider's authority package and database file.
 */
public final class DbUtils {
    public final String getPackageName(Context context) {
        return context != null ? context.getPackageName() : null;
    }

    public final String getDatabaseName(String name) {
        return name;
    }
}
