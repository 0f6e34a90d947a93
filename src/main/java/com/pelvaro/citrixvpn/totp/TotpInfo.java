/*
 * Turns an otpauth URI from a scanned QR code, or JSON saved earlier by toJson, into an
 * immutable-looking TotpInfo holding one-time-password settings and optional push registration
 * data. parse checks the scheme, splits the path label with UriPath, checks the secret and the
 * issuer, encrypts the secret and then feeds every value through Builder, whose setters do the
 * range checks. The secret is held only in its encrypted string form, so toJson and fromJson
 * round-trip it unchanged and getDecryptedSecret must be called with a Context to get the raw
 * bytes. The push registration id is the one field set after build, by setRegistrationId.
 */
package com.pelvaro.citrixvpn.totp;

import app.util.VpnUtils;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TotpInfo {
    private static final String TAG = "TotpInfo";

    private static final String SCHEME_OTPAUTH = "otpauth";
    private static final String SEPARATOR = ":";
    static final String AT_SEPARATOR = "@";
    private static final String TYPE_TOTP = "totp";
    private static final String TYPE_HOTP = "hotp";
    static final String ALG_SHA1 = "SHA1";
    static final String ALG_SHA256 = "SHA256";
    static final String ALG_SHA512 = "SHA512";

    private static final String FIELD_SCHEME = "scheme";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_ACCOUNT = "account";
    private static final String FIELD_SERVER = "server";

    private static final String QPARAM_SECRET = "secret";
    private static final String QPARAM_ISSUER = "issuer";
    private static final String QPARAM_DIGITS = "digits";
    private static final String QPARAM_PERIOD = "period";
    private static final String QPARAM_ALGORITHM = "algorithm";
    private static final String QPARAM_DEVICE_NAME = "device";
    private static final String QPARAM_CODE = "code";

    private static final String PUSH_ENABLED = "pushEnabled";
    private static final String PUSH_NAMESPACE = "pushNamespace";
    private static final String PUSH_HUB = "pushHub";
    private static final String PUSH_TAG = "pushTag";
    private static final String REGISTRATION_ID = "regId";

    /**
     * Charset name string for APIs that take an encoding by name rather than a Charset.
     */
    static final String ENCODING_UTF8 = StandardCharsets.UTF_8.toString();

    private static final int DEFAULT_DIGITS = 6;
    private static final int DEFAULT_PERIOD = 30;

    /**
     * Instance fields are filled only by the private constructor from a Builder, except the push
     * fields, which setPushParams and setRegistrationId can change later.
     */
    private String scheme = "";
    private String secret = "";
    private String type = "";
    private String issuer = "";
    private String account = "";
    private String server = "";
    private int digits = DEFAULT_DIGITS;
    private int period = DEFAULT_PERIOD;
    private String algorithm = "";
    private String deviceName = "";
    /**
     * Short code taken from the URI "code" query parameter; it is not written by toJson, so it is
     * lost after a JSON round trip.
     */
    private String pushCode = "";
    private boolean pushEnabled;
    private String pushNamespace = "";
    private String pushHub = "";
    private String pushTag = "";
    private String pushRegistrationId = "";

    /**
     * Any validation failure surfaces as IllegalArgumentException, including a non-numeric digits
     * or period value, because Integer.parseInt throws NumberFormatException, a subclass of it.
     */
    public static TotpInfo parse(Context context, String value) throws UnsupportedEncodingException {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (!SCHEME_OTPAUTH.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException(
                    MessageFormat.format("Only {0} URI scheme is supported, got: {1}",
                            SCHEME_OTPAUTH, scheme));
        }

        String type = uri.getHost();
        String path = uri.getPath();
        if (path == null || path.length() < 1) {
            throw new IllegalArgumentException("TOTP URI path can't be empty");
        }
        UriPath uriPath = UriPath.parse(path);
        String tokenIssuer = uriPath.getIssuer();
        String account = uriPath.getAccount();
        String server = uriPath.getServer();
        String secret = uri.getQueryParameter("secret");
        if (TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "No TOTP secret found in scanned QR code [{0}]", value));
        } else if (VpnUtils.isInvalidBase32Secret(secret)){
            throw new IllegalArgumentException(MessageFormat.format(
                    "Invalid base32 value for token secret in scanned QR code[{0}]", value));
        }

        // Passing the label's issuer as the default means an absent issuer query parameter counts
        // as a match below; with no label issuer the default is null, so issuer stays null when
        // neither is given.
        String queryIssuer = getQueryOrDefault(uri, QPARAM_ISSUER, tokenIssuer);
        String issuer;
        if (tokenIssuer == null) {
            issuer = queryIssuer;
        } else {
            // If token issuer (label prefix) and issuer query parameters are
            // both specified, they should match
            if (tokenIssuer.equals(queryIssuer)) {
                issuer = tokenIssuer;
            } else {
                throw new IllegalArgumentException(
                        MessageFormat.format(
                                "Label ({0}) is not same as issuer query parameter ({1})",
                                tokenIssuer,
                                queryIssuer));
            }
        }

        // Defaults are strings because they go through Integer.parseInt below, the same path as
        // values read from the query.
        String digits = getQueryOrDefault(uri, QPARAM_DIGITS, String.valueOf(DEFAULT_DIGITS));
        String period = getQueryOrDefault(uri, QPARAM_PERIOD, String.valueOf(DEFAULT_PERIOD));
        String algorithm = getQueryOrDefault(uri, QPARAM_ALGORITHM, ALG_SHA1);

        // Read directly rather than through getQueryOrDefault, so an absent device parameter gives
        // null here, which setDeviceName stores as is.
        String deviceName = uri.getQueryParameter(QPARAM_DEVICE_NAME);
        String pushCode;
        pushCode = getQueryOrDefault(uri, QPARAM_CODE, null);

        Builder builder;
        try {
            // The base32 text is encrypted as US-ASCII bytes before it reaches the Builder, so the
            // plain secret never becomes a field; any failure here is logged and rethrown
            // unchecked, aborting the parse.
            String encryptedSecret = VpnUtils.encrypt(context, secret.getBytes(StandardCharsets.US_ASCII));
            builder = new TotpInfo.Builder(encryptedSecret);
        } catch (Exception e) {
            CtxLog.k(TAG, "Could not securely save TOTP secret", e);
            throw new RuntimeException(e);
        }
        return builder
                .setType(type)
                .setIssuer(issuer)
                .setAccount(account)
                .setServer(server)
                .setDigits(Integer.parseInt(digits))
                .setPeriod(Integer.parseInt(period))
                .setAlgorithm(algorithm)
                .setDeviceName(deviceName)
                .setPushCode(pushCode)
                .build();
    }

    /**
     * Unwraps to the base context before parsing, so encryption sees the underlying context rather
     * than the wrapper.
     */
    public static TotpInfo parseWrapped(ContextWrapper contextWrapper, String value)
            throws UnsupportedEncodingException {
        return parse(contextWrapper.getBaseContext(), value);
    }

    /**
     * Returns null both for empty input and for any JSON error, so callers must null-check; a
     * missing secret or a missing pushEnabled key is such an error because getString and
     * getBoolean throw on absent keys.
     */
    public static TotpInfo fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            CtxLog.Error(TAG, "Null or empty JSON data");
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // The stored secret is already the encrypted form written by toJson, so it is passed
            // to the Builder without another encryption step.
            String secret = obj.getString(QPARAM_SECRET);
            Builder builder = new Builder(secret)
                    .setType(getStringOrDefault(obj, FIELD_TYPE, TYPE_TOTP))
                    .setIssuer(getStringOrDefault(obj, QPARAM_ISSUER, ""))
                    .setAccount(getStringOrDefault(obj, FIELD_ACCOUNT, ""))
                    .setServer(getStringOrDefault(obj, FIELD_SERVER, ""))
                    .setDigits(getIntOrDefault(obj, QPARAM_DIGITS, DEFAULT_DIGITS))
                    .setPeriod(getIntOrDefault(obj, QPARAM_PERIOD, DEFAULT_PERIOD))
                    .setAlgorithm(getStringOrDefault(obj, QPARAM_ALGORITHM, ALG_SHA1))
                    .setDeviceName(getStringOrDefault(obj, QPARAM_DEVICE_NAME, ""));

            // Builder.setPushParams is called only when push is flagged on, and it throws
            // IllegalArgumentException if the stored tag is empty; that exception is not a
            // JSONException and escapes this method.
            if (obj.getBoolean(PUSH_ENABLED)) {
                builder.setPushParams(getStringOrDefault(obj, PUSH_NAMESPACE, ""),
                        getStringOrDefault(obj,PUSH_HUB, ""),
                        getStringOrDefault(obj, PUSH_TAG, ""));
            }

            TotpInfo totpInfo = builder.build();
            // The registration id is not a Builder field, so it has to be applied to the built
            // object afterwards.
            totpInfo.setRegistrationId(getStringOrDefault(obj, REGISTRATION_ID, ""));
            return totpInfo;
        } catch (JSONException ex) {
            CtxLog.k(TAG, "Failed to convert JSON object to TOTP", ex);
            return null;
        }
    }

    /**
     * Falls back only when the key is absent; a present but non-numeric value still makes getInt
     * throw JSONException.
     */
    static int getIntOrDefault(JSONObject obj, String name, int defValue) throws JSONException {
        return obj.has(name) ? obj.getInt(name) : defValue;
    }

    private static String getQueryOrDefault(Uri uri, String name, String defaultValue) {
        String value = uri.getQueryParameter(name);
        return value != null ? value : defaultValue;
    }

    public static String getStringOrDefault(JSONObject obj, String name, String defValue) throws JSONException {
        return obj.has(name) ? obj.getString(name) : defValue;
    }

    /**
     * Writes every field except pushCode; the key names match the ones fromJson reads, so the
     * result can be passed back to fromJson.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
           json.accumulate(FIELD_SCHEME, getScheme());
           json.accumulate(FIELD_TYPE, getType());
           json.accumulate(FIELD_ACCOUNT, getAccount());
           json.accumulate(FIELD_SERVER, getServer());
           json.accumulate(QPARAM_SECRET, getSecret());
           json.accumulate(QPARAM_ISSUER, getIssuer());
           json.accumulate(QPARAM_DIGITS, getDigits());
           json.accumulate(QPARAM_PERIOD, getPeriod());
           json.accumulate(QPARAM_ALGORITHM, getAlgorithm());
           json.accumulate(QPARAM_DEVICE_NAME, getDeviceName());

           json.accumulate(PUSH_ENABLED, isPushEnabled());
           json.accumulate(PUSH_NAMESPACE, getPushNamespace());
           json.accumulate(PUSH_HUB, getPushHub());
           json.accumulate(PUSH_TAG, getPushTag());
           json.accumulate(REGISTRATION_ID, getPushRegistrationId());
        } catch (JSONException ex) {
            CtxLog.k(TAG, "Failed to convert TOTP to JSON object", ex);
            return null;
        }
        return json.toString();
    }

    public String getAccount() {
        return account;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDigits() {
        return digits;
    }

    /**
     * Rebuilds the account@server form that UriPath split apart, for example account "alice" and
     * server "corp" give "alice@corp"; with an empty or null server only the account is returned.
     */
    public String getLabel() {
        String account = getAccount();
        String server = getServer();
        return !TextUtils.isEmpty(server) ? account + AT_SEPARATOR + server : account;
    }

    public String getIssuer() {
        return issuer;
    }

    public int getPeriod() {
        return period;
    }

    public String getPushCode() {
        return pushCode;
    }

    public String getPushHub() {
        return pushHub;
    }

    public String getPushNamespace() {
        return pushNamespace;
    }

    String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public String getPushTag() {
        return pushTag;
    }

    public String getScheme() {
        return scheme;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Any decryption exception is only logged and leaves decrypted null, so it and an empty result
     * both end in the same IOException; callers cannot tell the two causes apart.
     */
    public byte[] getDecryptedSecret(Context context) throws IOException {
        byte[] decrypted = null;
        try {
            decrypted = VpnUtils.decrypt(context, secret);
        } catch (Exception e) {
            CtxLog.k(TAG, "Failed to decrypt password token secret. Device should be registered again.", e);
        }
        if (decrypted == null || decrypted.length == 0) {
            CtxLog.Error(TAG, "Totp secret decryption failed. Device should be registered again.");
            throw new IOException("Totp secret decryption failed");
        }
        return decrypted;
    }

    public String getServer() {
        return server;
    }

    public String getType() {
        return type;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Unlike Builder.setPushParams, this package-level setter does not require a non-empty tag.
     */
    void setPushParams(String namespace, String hub, String tag) {
        pushEnabled = true;
        pushNamespace = namespace;
        pushHub = hub;
        pushTag = tag;
    }

    void setRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    /**
     * pushRegistrationId is not copied from the Builder, so a newly built object keeps the empty
     * default until setRegistrationId is called.
     */
    private TotpInfo(Builder builder) {
        this.scheme = Builder.getScheme(builder);
        this.secret = Builder.getSecret(builder);
        this.type = Builder.getType(builder);
        this.account = Builder.getAccount(builder);
        this.server = Builder.getServer(builder);
        this.issuer = Builder.getIssuer(builder);
        this.digits = Builder.getDigits(builder);
        this.period = Builder.getPeriod(builder);
        this.algorithm = Builder.getAlgorithm(builder);
        this.deviceName = Builder.getDeviceName(builder);
        this.pushCode = Builder.getPushCode(builder);
        this.pushNamespace = Builder.getPushNamespace(builder);
        this.pushHub = Builder.getPushHub(builder);
        this.pushTag = Builder.getPushTag(builder);
        this.pushEnabled = Builder.isPushEnabled(builder);
    }

    /**
     * Defaults match a plain TOTP token: otpauth scheme, totp type, 6 digits, 30 second period and
     * SHA1; the secret is fixed at construction and scheme has no setter, so every built object
     * gets "otpauth".
     */
    public static class Builder {

        private String scheme = SCHEME_OTPAUTH;
        private String type = TYPE_TOTP;
        private String account = "";
        private String server = "";
        private String issuer = "";
        private int digits = TotpInfo.DEFAULT_DIGITS;
        private int period = TotpInfo.DEFAULT_PERIOD;
        private String algorithm = ALG_SHA1;
        private String deviceName = "";
        private String pushCode = "";
        private boolean pushEnabled = false;
        private String pushNamespace = "";
        private String pushHub = "";
        private String pushTag = "";

        private final String secret;

        public Builder(String secret) {
            this.secret = secret;
        }

        /**
         * These static accessors let the TotpInfo constructor read the Builder's private fields
         * without adding public getters to the Builder.
         */
        static String getAccount(Builder builder) {
            return builder.account;
        }

        static String getAlgorithm(Builder builder) {
            return builder.algorithm;
        }

        static String getDeviceName(Builder builder) {
            return builder.deviceName;
        }

        static int getDigits(Builder builder) {
            return builder.digits;
        }

        static String getServer(Builder builder) {
            return builder.server;
        }

        static String getIssuer(Builder builder) {
            return builder.issuer;
        }

        static int getPeriod(Builder builder) {
            return builder.period;
        }

        static String getPushCode(Builder builder) {
            return builder.pushCode;
        }

        static boolean isPushEnabled(Builder builder) {
            return builder.pushEnabled;
        }

        static String getPushHub(Builder builder) {
            return builder.pushHub;
        }

        static String getPushNamespace(Builder builder) {
            return builder.pushNamespace;
        }

        static String getPushTag(Builder builder) {
            return builder.pushTag;
        }

        static String getScheme(Builder builder) {
            return builder.scheme;
        }

        static String getSecret(Builder builder) {
            return builder.secret;
        }

        static String getType(Builder builder) {
            return builder.type;
        }

        public Builder setAccount(String account) {
            this.account = account;
            return this;
        }

        /**
         * Matching ignores case but the value is stored as given, so "sha256" is kept lowercase,
         * unlike setType, which normalises; a null algorithm fails every comparison and throws.
         */
        public Builder setAlgorithm(String algorithm) {
            if (ALG_SHA1.equalsIgnoreCase(algorithm)
                    || ALG_SHA256.equalsIgnoreCase(algorithm)
                    || ALG_SHA512.equalsIgnoreCase(algorithm)) {
                this.algorithm = algorithm;
            } else {
                throw new IllegalArgumentException(MessageFormat.format(
                        "HMAC algorithm can only be one of 'SHA1', 'SH256', or 'SHA512', got: {0}",
                        algorithm));
            }
            return this;
        }

        public TotpInfo build() {
            return new TotpInfo(this);
        }

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        /**
         * Only 6 or 8 are accepted; for example 7 throws, so a URI with digits=7 fails the whole
         * parse.
         */
        public Builder setDigits(int digits) {
            if (TotpInfo.DEFAULT_DIGITS == digits || 8 == digits) {
                this.digits = digits;
            } else {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Digits can only be either 6 or 8, got: {0}", digits));
            }
            return this;
        }

        public Builder setIssuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        /**
         * No range check is applied, so zero or negative periods are stored as given.
         */
        public Builder setPeriod(int period) {
            this.period = period;
            return this;
        }

        public Builder setPushCode(String pushCode) {
            this.pushCode = pushCode;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        /**
         * Sets all three push values and turns push on in one call; the tag is the only value
         * checked, while namespace and hub may be empty.
         */
        public Builder setPushParams(String namespace, String hub, String tag) {
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Tag is required for push registration, got: {0}", tag));
            }
            pushNamespace = namespace;
            pushHub = hub;
            pushTag = tag;
            pushEnabled = true;
            return this;
        }

        /**
         * Stored in lowercase with Locale.US so that "TOTP" becomes "totp" whatever the device
         * locale is.
         */
        public Builder setType(String type) {
            if (TYPE_TOTP.equalsIgnoreCase(type) || TYPE_HOTP.equalsIgnoreCase(type)) {
                this.type = type.toLowerCase(Locale.US);
            } else {
                throw new IllegalArgumentException(MessageFormat.format(
                        "Type can only be 'totp' or 'hotp', got: {0}", type));
            }
            return this;
        }
    }

    /**
     * Holds the three parts of the URI path label, issuer:account@server, where the issuer and
     * server parts may be null.
     */
    private static class UriPath {
        private String account;
        private String issuer;
        private String server;

        UriPath(String issuer, String account, String server) {
            this.issuer = issuer;
            this.account = account;
            this.server = server;
        }

        static UriPath parse(String path) throws UnsupportedEncodingException {
            // Drops the leading '/' of the already decoded URI path before splitting, so an
            // encoded '@' or ':' in the label acts as a separator here.
            String path0 = path.substring(1);
            // String.split drops trailing empty strings, so "alice@" gives one element and
            // therefore a null server; for "Acme:alice@corp" the result is ["Acme:alice", "corp"].
            String[] elements = path0.split(AT_SEPARATOR);
            String label;
            String server;
            String issuer;
            // With two or more parts the server is the last part and the label starts from the
            // first; with three parts, as in "a@b@c", the label becomes "a@b" and the server "c".
            if (elements.length > 1) {
                server = elements[elements.length - 1];
                label = elements[0];
                if (elements.length > 2) {
                    label = label + AT_SEPARATOR + elements[1];
                }
            } else {
                label = elements[0];
                server = null;
            }
            if (label != null) {
                // Splits the issuer prefix off the label: "Acme:alice" gives issuer "Acme" and
                // account "alice"; with more than one colon only the first two pieces are used, so
                // "A:b:c" gives issuer "A" and account "b".
                String[] elements2 = label.split(SEPARATOR);
                if (elements2.length > 1) {
                    issuer = elements2[0];
                    label = elements2[1];
                } else {
                    issuer = null;
                }
                // Only the account is trimmed, so "Acme: alice" gives account "alice" while a
                // space before the colon stays on the issuer, which can then fail the issuer match
                // in parse.
                label = label.trim();
            } else {
                issuer = null;
            }
            return new UriPath(issuer, label, server);
        }

        String getAccount() {
            return this.account;
        }

        String getIssuer() {
            return this.issuer;
        }

        String getServer() {
            return this.server;
        }
    }
}
