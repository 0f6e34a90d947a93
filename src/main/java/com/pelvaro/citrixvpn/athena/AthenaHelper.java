/*
 * Singleton that resolves the store URL and auth domain and remembers them in the VPN_METADATA
 * shared preferences. getActiveStoreUrl and getAuthDomain each prefer a live value, fall back to
 * the cached one when it is empty, and keep the result in a field. resolveAndCacheStore fetches a
 * secondary token through AthenaTokenService and, only when the returned id is non-empty, writes
 * both fields to the cache before clearing them. Both getters therefore need to run before
 * resolveAndCacheStore, or the missing field is written as null.
 */
package com.pelvaro.citrixvpn.athena;

import android.text.TextUtils;

import app.di3.TokenProviderFacade;

import com.pelvaro.citrixvpn.AppHolder;
import com.pelvaro.worx.sdk.CtxLog;

import config.StoreConfig;

import app.cookie.ConnectionSettings;

import features.FeatureFlags;

public class AthenaHelper {
    private static final String TAG_AML_AUTH_DOMAIN = "AmlAuthDomain";
    private static final String TAG_AML_STORE_URL = "AmlStoreUrl";
    private String authDomain;
    private String storeUrl;

    /**
     * SharedPreferences.Editor.putString with a null value removes the key, so saving an unset
     * field erases that cached entry.
     */
    private void saveAuthDomain(String authDomain) {
        putVpnMetadata(TAG_AML_AUTH_DOMAIN, authDomain);
    }

    private void saveStoreUrl(String storeUrl) {
        putVpnMetadata(TAG_AML_STORE_URL, storeUrl);
    }

    private String getCachedAuthDomain() {
        return getVpnMetadata(TAG_AML_AUTH_DOMAIN, null);
    }

    /**
     * Defaults to an empty string, while the cached auth domain defaults to null.
     */
    private String getCachedStoreUrl() {
        return getVpnMetadata(TAG_AML_STORE_URL, "");
    }

    public static AthenaHelper getInstance() {
        return AthenaHelperHolder.instance;
    }

    public String getActiveStoreUrl() {
        String activeStoreUrlAmlOn = null;
        if (this.isAmlEnabled()) {
            try {
                // Any exception from the token facade is logged and treated like an empty result,
                // so the cached URL is used, or an empty string if nothing is cached.
                activeStoreUrlAmlOn = TokenProviderFacade.getCurrentToken();
            } catch (Exception e) {
                CtxLog.h("AthenaHelper", "Failed to get active store URL", e);
            }
            if (TextUtils.isEmpty(activeStoreUrlAmlOn)) {
                activeStoreUrlAmlOn = this.getCachedStoreUrl();
                CtxLog.g("AthenaHelper", "Using cached store URL: " + activeStoreUrlAmlOn);
            }
        } else {
            activeStoreUrlAmlOn = StoreConfig.getInstance().getStoreUrl(AppHolder.Companion.getAppContext());
        }

        this.storeUrl = activeStoreUrlAmlOn;
        CtxLog.Info("AthenaHelper", "Got active store URL: " + activeStoreUrlAmlOn);
        return activeStoreUrlAmlOn;
    }

    public String getAuthDomain() {
        String activeAuthDomain = StoreConfig.getInstance().getAuthDomain(AppHolder.Companion.getAppContext());
        if (TextUtils.isEmpty(activeAuthDomain)) {
            activeAuthDomain = this.getCachedAuthDomain();
            CtxLog.g("AthenaHelper", "Using cached auth domain: " + activeAuthDomain);
        }

        this.authDomain = activeAuthDomain;
        CtxLog.Info("AthenaHelper", "Got auth domain: " + activeAuthDomain);
        return activeAuthDomain;
    }

    public String getStoredSetting() {
        return StoreConfig.getInstance().getStoredSetting(AppHolder.Companion.getAppContext());
    }

    public String getVpnMetadata(String key, String defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE; this reads the same file that putVpnMetadata writes.
        return AppHolder.Companion.getAppContext().getSharedPreferences("VPN_METADATA", 0).getString(key, defaultValue);
    }

    public String resolveAndCacheStore(ConnectionSettings connectionSettings) {
        String storeId;
        if (getInstance().isAmlEnabled()) {
            storeId = AthenaTokenService.fetchSecondaryTokenFromStore(connectionSettings);
        } else {
            storeId = AthenaTokenService.fetchSecondaryToken(connectionSettings);
        }

        if (!TextUtils.isEmpty(storeId)) {
            CtxLog.g("AthenaHelper", "Caching store URL: " + this.storeUrl + ", and auth domain: " + this.authDomain);
            this.saveStoreUrl(this.storeUrl);
            this.saveAuthDomain(this.authDomain);
        }

        // Cleared on every path, success or not, so each resolve needs fresh getter calls.
        this.storeUrl = null;
        this.authDomain = null;
        return storeId;
    }

    public void putVpnMetadata(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getVpnMetadata already sees the value.
        AppHolder.Companion.getAppContext().getSharedPreferences("VPN_METADATA", 0).edit().putString(key, value).apply();
    }

    public boolean isAmlEnabled() {
        boolean isAmlEnabled = FeatureFlags.Companion.getInstance().isAmlEnabled();
        CtxLog.Info("AthenaHelper", "Using AML: " + isAmlEnabled);
        return isAmlEnabled;
    }

    private AthenaHelper() {
    }

    private static abstract class AthenaHelperHolder {
        static final AthenaHelper instance = new AthenaHelper();
    }
}
