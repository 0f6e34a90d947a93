/*
 * Serializable holder for a token parsed from JSON. fromJson reads the token value, primary flag,
 * service realm, store id and service URL from fixed keys and feeds them to Builder; build then
 * copies every builder field onto a new instance through the static setters. Builder.setServiceUrl
 * also derives queryPath from the URL's path. fromJson never sets issue date, expiry date or
 * lifetime, so they stay null, and getTokenValue is the only accessor.
 */
package com.pelvaro.citrixvpn.athena;

import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class AthenaTokenInfo implements Serializable {
    /**
     * Log lines from this class appear under the AthenaTokenService tag.
     */
    private final static String TAG = "AthenaTokenService";
    private static final long serialVersionUID = 1L;

    private String serviceRealm;
    private boolean isPrimary;
    private String issueDate;
    private String expiryDate;
    private String queryPath;
    private String lifetime;
    private String tokenValue;
    private String storeId;
    private String serviceUrl;

    /**
     * The static setters take the target instance explicitly; within this class Builder.build is
     * their only caller.
     */
    static void setExpiryDate(AthenaTokenInfo instance, String expiry) {
        instance.expiryDate = expiry;
    }

    static void setPrimary(AthenaTokenInfo instance, boolean isPrimary) {
        instance.isPrimary = isPrimary;
    }

    static void setIssueDate(AthenaTokenInfo instance, String issueDate) {
        instance.issueDate = issueDate;
    }

    static void setLifetime(AthenaTokenInfo instance, String lifetime) {
        instance.lifetime = lifetime;
    }

    static void setQueryPath(AthenaTokenInfo instance, String queryPath) {
        instance.queryPath = queryPath;
    }

    static void setServiceRealm(AthenaTokenInfo instance, String serviceRealm) {
        instance.serviceRealm = serviceRealm;
    }

    static void setServiceUrl(AthenaTokenInfo instance, String serviceUrl) {
        instance.serviceUrl = serviceUrl;
    }

    static void setStoreId(AthenaTokenInfo instance, String storeId) {
        instance.storeId = storeId;
    }

    static void setTokenValue(AthenaTokenInfo instance, String tokenValue) {
        instance.tokenValue = tokenValue;
    }

    public static AthenaTokenInfo fromJson(String jsonData) {
        // Null and empty input both return null without attempting to parse.
        if (TextUtils.isEmpty(jsonData)) {
            CtxLog.Error(TAG, "Null or empty JSON data");
            return null;
        }

        try {
            JSONObject dataObject = new JSONObject(jsonData);
            // The token value is the string m_value inside an object also keyed m_value;
            // getJSONObject throws JSONException if m_value, m_protScope or m_tokenServiceUrl is
            // missing or not an object, and the catch below then makes fromJson return null.
            Builder tokenBuilder = new Builder(AthenaTokenInfo.getStringOrDefault(dataObject.getJSONObject("m_value"), "m_value", ""));
            // A missing m_primary counts as true here, unlike the builder's default of false;
            // missing string keys become empty strings.
            tokenBuilder.setPrimary(AthenaTokenInfo.getBooleanOrDefault(dataObject, "m_primary", true))
                    .setServiceRealm(AthenaTokenInfo.getStringOrDefault(dataObject.getJSONObject("m_protScope"), "m_serviceRealm", ""))
                    .setStoreId(AthenaTokenInfo.getStringOrDefault(dataObject, "m_storeId", "")).setServiceUrl(AthenaTokenInfo.getStringOrDefault(dataObject.getJSONObject("m_tokenServiceUrl"), "m_url", ""))
            ;
            return tokenBuilder.build();
        } catch (JSONException e) {
            CtxLog.k(TAG, "Failed to convert JSON object to Athena token", e);
        }
        return null;
    }

    /**
     * Only absence falls back to the default; a present value that is neither a boolean nor the
     * text true or false makes getBoolean throw JSONException.
     */
    private static boolean getBooleanOrDefault(JSONObject jsonObj, String key, boolean defaultValue) throws JSONException {
        if (jsonObj.has(key)) {
            return jsonObj.getBoolean(key);
        } else {
            return defaultValue;
        }
    }

    private static String getStringOrDefault(JSONObject jsonObj, String key, String defaultValue) throws JSONException {
        if (jsonObj.has(key)) {
            // Android's getString coerces non-string values, so a number stored under the key
            // comes back as its text.
            return jsonObj.getString(key);
        } else {
            return defaultValue;
        }
    }

    public String getTokenValue() {
        return tokenValue;
    }

    // Builder class
    static class Builder {
        private String serviceRealm;
        /**
         * Stays false unless setPrimary is called.
         */
        private boolean isPrimary = false;
        private String storeId;
        private String issueDate;
        private String expiryDate;
        private String queryPath;
        private String lifetime;
        private String tokenValue;
        private String serviceUrl;

        /**
         * The token value is the only required field; null is rejected, but an empty string is
         * accepted.
         */
        Builder(String tokenValue) {
            if (tokenValue == null) {
                throw new IllegalArgumentException("Athena token value can't be null");
            }
            this.tokenValue = tokenValue;
        }

        AthenaTokenInfo build() {
            AthenaTokenInfo tokenInfo = new AthenaTokenInfo();
            AthenaTokenInfo.setServiceRealm(tokenInfo, serviceRealm);
            AthenaTokenInfo.setPrimary(tokenInfo, isPrimary);
            AthenaTokenInfo.setStoreId(tokenInfo, storeId);
            AthenaTokenInfo.setServiceUrl(tokenInfo, serviceUrl);
            AthenaTokenInfo.setQueryPath(tokenInfo, queryPath);
            AthenaTokenInfo.setTokenValue(tokenInfo, tokenValue);
            AthenaTokenInfo.setIssueDate(tokenInfo, issueDate);
            AthenaTokenInfo.setExpiryDate(tokenInfo, expiryDate);
            AthenaTokenInfo.setLifetime(tokenInfo, lifetime);
            return tokenInfo;
        }

        Builder setExpiryDate(String expiry) {
            this.expiryDate = expiry;
            return this;
        }

        Builder setIssueDate(String issueDate) {
            this.issueDate = issueDate;
            return this;
        }

        Builder setLifetime(String lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        Builder setPrimary(boolean isPrimary) {
            this.isPrimary = isPrimary;
            return this;
        }

        Builder setServiceRealm(String serviceRealm) {
            this.serviceRealm = serviceRealm;
            return this;
        }

        /**
         * Parses first, so serviceUrl and queryPath are set together or not at all; a malformed or
         * empty URL becomes IllegalArgumentException wrapping the MalformedURLException. A URL
         * with path /a/b and query x=1 gives queryPath /a/b.
         */
        Builder setServiceUrl(String serviceUrl) {
            try {
                URL url = new URL(serviceUrl);
                this.serviceUrl = serviceUrl;
                this.queryPath = url.getPath();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        Builder setStoreId(String storeId) {
            this.storeId = storeId;
            return this;
        }

        /**
         * Overwrites the constructor's value without its null check.
         */
        Builder setTokenValue(String tokenValue) {
            this.tokenValue = tokenValue;
            return this;
        }
    }
}
