package config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The store app's settings, read from its package: the active store URL, its auth domain and the
 * primary token it signed in with (the JSON that AthenaTokenInfo.fromJson reads).
 */
public class StoreConfig {
    private static final String STORE_PACKAGE = "com.pelvaro.Receiver";
    private static final String STORE_SETTINGS = "StoreSettings";
    private static final StoreConfig instance = new StoreConfig();

    public static StoreConfig getInstance() {
        return instance;
    }

    public String getStoreUrl(Context context) {
        return read(context, "storeUrl", "");
    }

    public String getAuthDomain(Context context) {
        return read(context, "authDomain", null);
    }

    public String getStoredSetting(Context context) {
        return read(context, "primaryToken", null);
    }

    /** Without the store app installed, every setting reads as its default. */
    private String read(Context context, String key, String defaultValue) {
        try {
            return context.createPackageContext(STORE_PACKAGE, 0).getSharedPreferences(STORE_SETTINGS, Context.MODE_PRIVATE).getString(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
