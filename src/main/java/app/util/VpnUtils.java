/*
 * Collects the static helpers the VPN app shares. encrypt and decrypt turn bytes into
 * "iv:ciphertext" text and back with an AES-GCM key held in AndroidKeyStore. Other helpers cover
 * notification channels and notifications that open MainActivity, EU-region detection, URL
 * normalizing and host parsing, log masking, TOTP formatting and the untrusted-certificate prompt.
 * init stores the keyguard service and prepares the keystore; encrypt and decrypt run init
 * themselves while keystoreReady is false, but isDeviceSecure and createDeviceCredentialIntent
 * depend on init having run. Static fields hold the shared state: the key store, the ready flag
 * and the debugLogging switch that initLogging sets from preferences and maskData reads.
 */
package app.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.AppHolder;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.solleno.config.ConfigurationException;
import com.pelvaro.citrixvpn.totp.TotpAuthenticator;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.snackbar.Snackbar;

import broadcast.LocalBroadcaster;
import app.cert.PinningTrustManager;
import app.solleno.SolleNo;
import app.vpn.ConnectionStore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.codec.CodecPolicy;
import org.apache.commons.codec.binary.Base32;

/**
 * Abstract, with only static members, so it is used without instances.
 */
public abstract class VpnUtils
{
    private static final String LOG_TAG = "l";
    /**
     * Uppercase two-letter codes that isEuRegion matches exactly against network, SIM and locale
     * country codes, so lowercase input must go through toUpperOrNull first.
     */
    private static final List<String> euCountryCodes = Arrays.asList(
       "AT"       // Austria
       , "BE"       // Belgium
       , "BG"       // Bulgaria
       , "CH"       // Switzerland
       , "CY"       // Cyprus
       , "CZ"       // Czech Republic
       , "DE"       // Germany
       , "DK"       // Denmark
       , "EE"       // Estonia
       , "EL"       // Greece
       , "GR"       // Greece
       , "ES"       // Spain
       , "FI"       // Finland
       , "FR"       // France
       , "HR"       // Croatia
       , "HU"       // Hungary
       , "IE"       // Ireland
       , "IS"       // Iceland
       , "IT"       // Italy
       , "LI"       // Liechtenstein
       , "LT"       // Lithuania
       , "LU"       // Luxembourg
       , "LV"       // Latvia
       , "MT"       // Malta
       , "NL"       // The Netherlands
       , "NO"       // Norway
       , "PL"       // Poland
       , "PT"       // Portugal
       , "RO"       // Romania
       , "SE"       // Sweden
       , "SI"       // Slovenia
       , "SK"       // Slovakia
       , "UK"       // United Kingdom
       , "GB"       // alias for UK

    );
    /**
     * Fills the mode slot of the "AES/GCM/NoPadding" transformation that encryptPayload and
     * decryptPayload build, matching the GCM block mode the key is generated for.
     */
    private static final String PADDING_MODE = "GCM";

    /**
     * Set by initLogging or setDebugLogging; maskData reads it to choose partial masking when true
     * and full masking when false.
     */
    private static boolean debugLogging;

    /**
     * Set only in init; isDeviceSecure and createDeviceCredentialIntent dereference it, so calling
     * them before init throws NullPointerException.
     */
    private static KeyguardManager keyguardManager;

    /**
     * Loaded AndroidKeyStore instance that getKeystoreKey reads the AES key from; null until
     * initKeystore runs.
     */
    private static KeyStore keyStore;
    /**
     * True only after the store has loaded and the alias exists or was generated. encrypt and
     * decrypt call init while it stays false, so a failed setup is retried on every call.
     */
    private static boolean keystoreReady;
    private static final String KEYSTORE_ALIAS = "com.pelvaro.citrixvpn.KeyAlias";
    private static Context appContext;

    /**
     * Must run before the keyguard helpers. It also reloads the keystore, always passing true for
     * the biometric-enrollment setting of any key generated there.
     */
    public static void init(Context context)
    {
        appContext = context;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        initKeystore(true);


    }
    /**
     * Loads the AndroidKeyStore and generates the AES key under KEYSTORE_ALIAS only when that
     * alias is missing, so an existing key keeps the settings it was made with whatever
     * useBiometricKey is now. Failures are logged and leave keystoreReady unchanged.
     */
    private static void initKeystore(boolean useBiometricKey)
    {
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A null parameter loads the provider-backed store with no password or input stream.
            keyStore.load(null);
            if (!keyStore.containsAlias(KEYSTORE_ALIAS))
            {
                // Create a new key
                final KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
                );

                // The key can only encrypt and decrypt, in GCM mode with no padding, matching the
                // transformation the cipher methods request.
                final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        KEYSTORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true);


                builder.setInvalidatedByBiometricEnrollment(useBiometricKey);

                keyGenerator.init(
                        builder.build()
                );
                keyGenerator.generateKey();
            }
            keystoreReady = true;
        }
        catch (KeyStoreException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | NoSuchProviderException | CertificateException | IOException e)
        {
            CtxLog.Error(LOG_TAG, "Failed to initialize keystore: " + e.getMessage());
        }
    }

    /**
     * Calls reset before initialize, in that order, feeding SolleNo the current connection
     * profiles. Configuration, argument and state errors are not thrown to the caller; they become
     * an error notification whose tap opens MainActivity with the given action.
     */
    public static void initSolleNo()
    {
        try
        {
            SolleNo.reset();
            SolleNo.initialize(ConnectionStore.getInstance().getProfiles());
        }
        catch (ConfigurationException | IllegalArgumentException | IllegalStateException e)
        {
            // A later notification posted with the same id replaces this one; the action string is
            // set on the MainActivity intent.
            showErrorNotification(203,
                    "com.pelvaro.citrixvpn.BadCertificatePinningConfig", e.getMessage());
        }
    }

    /**
     * Logs the refusal and reports false through userResponse.
     */
    private static void onCertDialogNegative(PinningTrustManager.UserResponse userResponse,DialogInterface dialogInterface, int i)
    {
        CtxLog.Info(LOG_TAG, "Check Server Trusted Entry Certificate User Canceled");
        userResponse.onResponse(false);
    }

    /**
     * Logs the acceptance and reports true through userResponse.
     */
    private static void onCertDialogPositive(PinningTrustManager.UserResponse userResponse, DialogInterface dialogInterface, int i)
    {
        CtxLog.Info(LOG_TAG, "Check Server Trusted Entry Certificate User Accepted ");
        userResponse.onResponse(true);
    }

    /**
     * Shows the untrusted-certificate prompt: the message string followed by the certificate's
     * SslCertificate text form. The dialog is not cancelable, so back presses and outside taps do
     * nothing. The answer reaches userResponse only through a button: true for the positive one,
     * false for the negative one. context must be able to host a dialog.
     */
    public  static void showCertificateDialog(X509Certificate x509Certificate , PinningTrustManager.UserResponse userResponse , Context context)
    {
        String certificateInfo = new SslCertificate(x509Certificate).toString();
        String warningForCertDialog = context.getString(R.string.certNotTrustedDialogMessage) + "\n\n"
                + certificateInfo;
        // ContextThemeWrapper applies the AppToolbarDialog style to the dialog only, leaving the
        // caller's own theme as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.AppToolbarDialog));
        builder.setTitle(context.getString(R.string.certNotTrustedDialogTitle));
        builder.setMessage(warningForCertDialog);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.certNotTrustedNegativeButton,
                (dialogInterface, i) -> VpnUtils.onCertDialogNegative(userResponse, dialogInterface, i));
        builder.setPositiveButton(R.string.certNotTrustedPositiveButton, (dialogInterface, i) -> VpnUtils.onCertDialogPositive(userResponse, dialogInterface, i));
        builder.create().show();
    }

    protected static boolean isEuropeanTimeZone()
    {
        return Arrays.asList(
                "Europe/Amsterdam",
                "Europe/Andorra",
                "Europe/Athens",
                "Europe/Belfast",
                "Europe/Berlin",
                "Europe/Bratislava",
                "Europe/Brussels",
                "Europe/Bucharest",
                "Europe/Budapest",
                "Europe/Busingen",
                "Europe/Copenhagen",
                "Europe/Dublin",
                "Europe/Gibraltar",
                "Europe/Helsinki",
                "Europe/Isle_of_Man",
                "Europe/Istanbul",
                "Europe/Jersey",
                "Europe/Lisbon",
                "Europe/Ljubljana",
                "Europe/London",
                "Europe/Luxembourg",
                "Europe/Madrid",
                "Europe/Malta",
                "Europe/Mariehamn",
                "Europe/Monaco",
                "Europe/Oslo",
                "Europe/Paris",
                "Europe/Prague",
                "Europe/Riga",
                "Europe/Rome",
                "Europe/Sofia",
                "Europe/Stockholm",
                "Europe/Tallinn",
                "Europe/Vaduz",
                "Europe/Vatican",
                "Europe/Vienna",
                "Europe/Vilnius",
                "Europe/Warsaw",
                "Europe/Zagreb",
                "Europe/Zurich")

                .contains(TimeZone.getDefault().getID());
    }

    /**
     * Returns the SIM's country code as the platform gives it, or null when it is empty, so
     * callers can treat null and empty alike.
     */
    protected static String getSimCountryIso(TelephonyManager telephonyManager)
    {
        String simCountryIso = telephonyManager.getSimCountryIso();
        if(!TextUtils.isEmpty(simCountryIso))
        {
            return simCountryIso;
        }
        return null;
    }

    /**
     * Country of the default locale. GB returns null, so a British locale never matches here and
     * isEuRegion falls through to the time-zone check. An empty country is returned as "", which
     * is not in the list.
     */
    protected static String getCountryCode()
    {
        Locale currentLocale = Locale.getDefault();
        if (currentLocale.getCountry().equals("GB"))
        {
           return null;
        }
        return currentLocale.getCountry();
    }

    /**
     * Only GSM phones report a network country here; other phone types, and an empty code, give
     * null.
     */
    protected static String getNetworkCountryIso(TelephonyManager telephonyManager)
    {
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
        {
            String networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(networkCountryIso))
            {
                return networkCountryIso;
            }
        }
        return null;
    }

    /**
     * Uppercases with Locale.US so the result does not depend on locale rules such as the Turkish
     * dotless i; null passes through, and the list lookups then return false for it.
     */
    public static String toUpperOrNull(final String xval)
    {
        if (null == xval) return null;
        return xval.toUpperCase(Locale.US);
    }

    /**
     * Checks sources in order and returns on the first match: network country (GSM only), SIM
     * country, locale country, then the time zone. Example: a SIM reporting "de" becomes "DE", is
     * in euCountryCodes, and returns true before the locale is read. Without a telephony service
     * the first two checks are skipped.
     */
    public static boolean isEuRegion(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (null != telephonyManager)
        {
            if (euCountryCodes.contains(toUpperOrNull(getNetworkCountryIso(telephonyManager))))
            {
                return true;
            }
            if (euCountryCodes.contains(toUpperOrNull(getSimCountryIso(telephonyManager))))
            {
                return true;
            }
        }

        if (euCountryCodes.contains(toUpperOrNull(getCountryCode())))
        {
            return true;
        }

        return isEuropeanTimeZone();
    }
    /**
     * True when any active admin package is the profile owner or device owner app; being an active
     * admin alone does not count. requireNonNull throws if the device policy service is missing.
     * Each admin's owner status is logged at debug level before it is checked.
     */
    public static boolean hasDeviceAdmin(Context context)
    {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        final List<ComponentName> activeAdmins = Objects.requireNonNull(devicePolicyManager).getActiveAdmins();

        if (activeAdmins != null)
        {
            for (ComponentName admin : activeAdmins)
            {
                String packageName = admin.getPackageName();
                CtxLog.Debug(LOG_TAG, "admin: " + packageName);
                CtxLog.Debug(LOG_TAG, "profile: " + devicePolicyManager.isProfileOwnerApp(packageName));
                CtxLog.Debug(LOG_TAG, "device: " + devicePolicyManager.isDeviceOwnerApp(packageName));
                // Stops at the first owner found, so later admins are neither logged nor checked.
                if (devicePolicyManager.isProfileOwnerApp(packageName) || devicePolicyManager.isDeviceOwnerApp(packageName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Common name from the subject DN, or "" when the DN has no CN.
     */
    public static String getSubjectCommonName(X509Certificate cert)
    {
        return extractCommonName(cert.getSubjectDN().getName());
    }

    /**
     * flags is passed to Snackbar.make as the duration. The snackbar needs the activity's content
     * view; without it the message is only logged. Runs on the caller's thread, so callers off the
     * UI thread go through showMessageOnUiThread.
     */
    private static void showSnackbar(Activity activity, String message, int flags)
    {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null)
        {
            Snackbar.make(contentView, message, flags).show();
        }
        else
        {
            CtxLog.Warning(LOG_TAG, "Root view not found, unable to show message: " + message);
        }
    }

    /**
     * Common name from the issuer DN, or "" when it has none.
     */
    public static String getIssuerCommonName(X509Certificate cert)
    {
        return extractCommonName(cert.getIssuerDN().getName());
    }

    // Returns the CN value of a distinguished name, or "" if it has none
    private static String extractCommonName(String distinguishedName)
    {
        if (distinguishedName.contains("CN="))
        {
            // Uses the first "CN=" found. Example: for "CN=vpn.example.com, O=Org", start is 0 and
            // the comma is at 18, so substring(3, 18) gives "vpn.example.com". With no comma after
            // the CN, indexOf returns -1, which is below start, so the value runs to the end.
            int start = distinguishedName.indexOf("CN=");
            int commaIndex = distinguishedName.indexOf(",", start);
            int end = commaIndex < start ? distinguishedName.length() : commaIndex;
            start += 3;
            return distinguishedName.substring(start, end).trim();
        }
        return "";
    }

    /**
     * Host part of the server after normalizeUrl; for example "vpn.example.com/" gives
     * "vpn.example.com". Returns "" and logs when URL parsing fails.
     */
    public static String getHostName(String server)
    {
        String hostName = "";
        try
        {
            URL url = new URL(normalizeUrl(server));
            hostName = url.getHost();
        }
        catch (MalformedURLException e)
        {
            CtxLog.Warning(LOG_TAG, "ghn: Failed to parse URL: " + server);
        }
        return hostName;
    }

    public static String getHostAndPort(String server)
    {
        URL url;
        String hostPort = "";
        try
        {
            url = new URL(normalizeUrl(server));
            hostPort = url.getHost();
            int port = url.getPort();
            // getPort is -1 when the URL names no port.
            if (port != -1 && port != url.getDefaultPort())
            {
                hostPort += ":" + port;
            }
        }
        catch (MalformedURLException e)
        {
            CtxLog.Warning(LOG_TAG, "ghs: " + "Failed to parse URL: " + server);
        }
        return hostPort;
    }

    /**
     * pattern is a regular expression and replacement may use $n group references, as in
     * String.replaceFirst; only the first match changes.
     */
    public static String replaceFirstMatch(String data, String pattern, String replacement)
    {
        return data.replaceFirst(pattern, replacement);
    }

    public static String maskCredentialDefault(String credentials)
    {
        return maskCredential(credentials, "");
    }

    /**
     * prefix is part of the regex, so its special characters act as regex syntax, but it is copied
     * into the replacement as plain text. The groups keep the value's first and last characters
     * with twelve asterisks between them, whatever its length. The value stops at }, comma, & or
     * ;. Example with prefix "password=": "password=hunter2&x=1" becomes
     * "password=h************2&x=1".
     */
    public static String maskCredential(String credentials, String prefix)
    {
        // Group 2 is greedy and gives back one character so group 3 can take the last
        // non-whitespace one. A one-character value ends up in group 3 with group 1 empty, so "a"
        // becomes "************a".
        String s = prefix + "([^\\},&;]?)([^\\},&;]{1,})?([^\\},&;\\s]{1}?)";
        String s2 = prefix + "$1************$3";
        return replaceFirstMatch(credentials,
            s,
            s2);
    }

    public static String maskDataDefault(String message)
    {
        return maskData(message, "");
    }

    /**
     * Chooses the mask by debugLogging: in debug mode maskCredential keeps the first and last
     * characters, otherwise maskValue hides the whole value.
     */
    public static String maskData(String message, String prefix)
    {
        String data;
        data = message;
        if(isDebugLogging())
        {
            data = maskCredential(data, prefix);
        }
        else
        {
            data = maskValue(data, prefix);
        }
        return data;
    }

    /**
     * Replaces the first run of characters other than }, comma, & and ; after prefix with sixteen
     * asterisks. Example: "password=hunter2&x=1" with prefix "password=" becomes
     * "password=****************&x=1".
     */
    public static String maskValue(String data, String prefix)
    {
        String s = prefix + "([^\\},&;]{1,})";
        String s2 = prefix + "****************";
        return replaceFirstMatch(data,s,s2);
    }

    /**
     * Left-pads the decimal form of a with zeros to digits characters; longer values are returned
     * whole, not cut. Example: padZeros(4219, 6) gives "004219".
     */
    private static String padZeros(int a, int digits)
    {
        String v = a + "";

        int total = digits;
        StringBuilder result = new StringBuilder();
        for (int i = total - v.length(); i > 0; i--)
        {
            result.append('0');
        }

        return result.append(v).toString();
    }

    /**
     * With secure true, FLAG_SECURE keeps the window out of screenshots and off non-secure
     * displays; false clears it. A missing window is logged and left alone.
     */
    public static void setSecureWindow(Activity activity, boolean secure)
    {
        Window window = activity.getWindow();
        if (window == null)
        {
            CtxLog.Error(LOG_TAG, "Window null");
            return;
        }
        if (secure)
        {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static void setDebugLogging(boolean bDebugLogging)
    {
        debugLogging = bDebugLogging;
    }

    public static boolean isDebugLogging()
    {
        return debugLogging;
    }

    /**
     * normalizeUrl supplies a scheme so the text has an authority. parseServerAuthority then
     * throws URISyntaxException when that authority is not a valid host and port, such as one with
     * a non-numeric port.
     */
    public static URI parseServerUri(String server) throws URISyntaxException
    {
        String serverStr = server;
        // prepend protocol if not present
        serverStr = normalizeUrl(serverStr);
        URI serverUri = new URI(serverStr);
        serverUri = serverUri.parseServerAuthority();
        return serverUri;
    }

    public static String normalizeUrl(String serverUrl)
    {
        String serverStr;
        serverStr = serverUrl;
        while (serverStr.endsWith("/"))
        {
            serverStr = serverStr.substring(0, serverStr.length() - 1);
        }
        if (!serverStr.startsWith("https://") && !serverStr.startsWith("http://"))
        {
            serverStr = "https://" + serverStr;
        }
        return serverStr;
    }

    /**
     * Removes every slash, not just leading or trailing ones.
     */
    public static String stripSlashes(String inputStr)
    {
        return inputStr.replace("/", "");
    }

    /**
     * Needs init first; see keyguardManager.
     */
    public static boolean isDeviceSecure()
    {
        return keyguardManager.isDeviceSecure();

    }

    public static boolean isSameUrl(String url1, String url2)
    {
        try
        {
            URI uri1 = new URI(normalizeUrl(url2));
            URI uri2 = new URI(normalizeUrl(url1));
            return uri1.equals(uri2);
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    public static boolean isInvalidBase32Secret(String otpSecret)
    {
        // Returns true when the text holds a character outside base32 (spaces and '=' pass) or
        // strict decoding throws. A null secret throws NullPointerException instead.
        try
        {
            // The secret is converted to uppercase before decoding. The default decoder is
            // lenient: it skips foreign characters and never throws, hence the two checks.
            String upperSecret = otpSecret.toUpperCase(Locale.US);
            // Line length 0 with no separator, the standard rather than the hex alphabet, and '='
            // padding; the STRICT policy makes decode throw on impossible trailing bits.
            Base32 base32 = new Base32(0, null, false, (byte) '=', CodecPolicy.STRICT);
            if (!base32.isInAlphabet(upperSecret))
            {
                throw new IllegalArgumentException("Not base32 text");
            }
            base32.decode(upperSecret);
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            CtxLog.Error(LOG_TAG, "Invalid base32 encoded secret value supplied");
            return true;
        }

        return false;
    }

    /**
     * Needs init first. KeyguardManager returns null here when no secure lock screen is set.
     */
    public static Intent createDeviceCredentialIntent(String title, String description)
    {
        return keyguardManager.createConfirmDeviceCredentialIntent(title, description);
    }

    /**
     * Starts CtxLog and picks the log level from the DEBUG_LOGGING flag stored in the VPN_METADATA
     * preferences, false when unset; through setDebugLogging the same flag also drives maskData.
     */
    public static void initLogging(Context ctx)
    {
        CtxLog.initialize(ctx, false);
        CtxLog.setEnabled(true);
        SharedPreferences p = ctx.getSharedPreferences(
                "VPN_METADATA", 0);
        CtxLog.setLogMode(1);
        setDebugLogging(p.getBoolean("DEBUG_LOGGING", false));
        if (!isDebugLogging())
        {
            CtxLog.setLogLevel(5);

        }
        else
        {
            CtxLog.setLogLevel(15);
        }
    }

    /**
     * generateAt returns the code as an int, which drops leading zeros; padZeros restores them to
     * digits characters, so 12345 with 6 digits becomes "012345".
     */
    public static String generateTotpAt(String seed,
                                        int digits,
                                        long period,
                                        String algo)
    {
        final int totpValue = com.pelvaro.citrixvpn.totp.TotpAuthenticator.generateAt(
                seed,
                digits,
                period,
                algo);
        return padZeros(totpValue, digits);
    }

    public static String generateTotp(String seed, int digits, com.pelvaro.citrixvpn.totp.TotpInfo token)
    {
        // The token's period and algorithm, as the token list uses them.
        return generateTotpAt(seed, digits, token.getPeriod(), token.getAlgorithm());
    }

    /**
     * setPackage limits the intent to this app's package before it goes out through
     * LocalBroadcaster.
     */
    public static void broadcastAlwaysOnVpnStart(Context context)
    {
        Intent intent = new Intent("com.pelvaro.citrixvpn.ALWAYS_ON_VPN_START")
                .setPackage(context.getPackageName());
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns what registerReceiver returns: the intent of a matching sticky broadcast, or null.
     * Below Android 13 a not-exported receiver uses the plain call; every other case goes through
     * ContextCompat with an export flag chosen by notExported.
     */
    public static Intent registerReceiverCompat(boolean notExported,
                                                Context context,
                                                BroadcastReceiver receiver,
                                                IntentFilter intentFilter)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && notExported)
        {
            return context.registerReceiver(receiver, intentFilter);
        }
        else
        {
            return ContextCompat.registerReceiver(
                    context, receiver, intentFilter, notExported ? 4 : 2);
        }
    }

    /**
     * Posts the snackbar to the UI thread, since views may only be touched there, so this can be
     * called from any thread.
     */
    public static void showMessageOnUiThread(final Activity activity, final String message,
                                             final int flags)
    {
        activity.runOnUiThread(() -> showSnackbar(
                activity,
                message,
                flags));
    }

    /**
     * Resolves resId to text and shows it with flags as the Snackbar duration.
     */
    public static void showMessageWithFlags(final Activity activity, final int resId, final int flags)
    {
        showMessageOnUiThread(activity, activity.getString(resId), flags);
    }

    public static void showMessage(final Activity activity, final int resId)
    {
        showMessageWithFlags(activity, resId, 0);
    }

    /**
     * Intent for MainActivity with the given action. FLAG_ACTIVITY_NEW_TASK is needed because the
     * intent is started from the application context, outside any activity task.
     */
    public static Intent createMainActivityIntent(String intentAction)
    {
        Intent intent = new Intent(AppHolder.Companion.getAppContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(intentAction);
        return intent;
    }

    /**
     * Builds an auto-cancelling notification on the VPN channel, titled with the app name, whose
     * tap starts intent. Request code 0 with FLAG_UPDATE_CURRENT means a later intent equal under
     * Intent.filterEquals (same action and component) reuses the existing PendingIntent and
     * overwrites its extras. FLAG_IMMUTABLE is required on newer Android versions.
     */
    private static NotificationCompat.Builder buildNotification(final String text, final Intent intent,
                                                      final int smallIcon)
    {
        NotificationCompat.Builder notificationBuilder;
        Context context = AppHolder.Companion.getAppContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8 and later this channel must already exist, created by createVpnChannel.
        final String channel = context.getString(R.string.vpn_notification_channel_id);

        notificationBuilder = new NotificationCompat.Builder(context, channel);
        notificationBuilder
                .setContentText(text)
                .setContentTitle(context.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        return notificationBuilder;
    }

    /**
     * Posting again with the same id replaces the notification shown; nothing happens when the
     * service is unavailable.
     */
    public static void postNotification(int notificationId, Notification notification)
    {
        Context context = AppHolder.Companion.getAppContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Cancels the notification posted under the same id through postNotification.
     */
    public static void cancelNotification(int notificationId)
    {
        NotificationManager notificationManager = (NotificationManager) AppHolder.Companion.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * On Android 8 and later, registers a channel that shows on the lock screen, passes Do Not
     * Disturb and uses the default notification sound; earlier versions have no channels.
     * Registering an existing id again leaves settings other than name and description as first
     * set. Returns id in every case, for use in a builder.
     */
    private static String createNotificationChannel2(Context context, String id, String name, String description,
                                                     int importance)
    {
        if(Build.VERSION.SDK_INT >= 26) {
            final Uri notificationSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationChannel channel = NotificationChannelFactory.createChannel(id,
                    name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.setSound(notificationSound,
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Alert-icon notification that opens MainActivity with intentAction; initSolleNo uses it for
     * pinning configuration errors.
     */
    public static void showErrorNotification(final int notificationId,
                                             final String intentAction,
                                             final String message)
    {
        final Intent intent = createMainActivityIntent(intentAction);
        showNotification(notificationId, message, intent, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Creates the default channel from its string resources, with a higher importance value than
     * the VPN channel's.
     */
    public static String createDefaultChannel(Context context)
    {
        return createNotificationChannel2(context, context.getString(
                R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                context.getString(R.string.default_notification_channel_description), 5);
    }

    public static String createVpnChannel(Context context)
    {
        return createNotificationChannel2(context, context.getString(
                R.string.vpn_notification_channel_id),
                context.getString(R.string.vpn_notification_channel_name),
                context.getString(R.string.vpn_notification_channel_description), 3);
    }

    public static void showNotification(final int notificationId,
                                        final String message,
                                        final Intent intent,
                                        final int icon)
    {
        NotificationCompat.Builder notificationBuilder = buildNotification(
                message,
                intent,
                icon);
        Notification notification = notificationBuilder.build();
        postNotification(notificationId, notification);
    }

    /**
     * Runs init when the keystore is not ready, then returns "iv:ciphertext" text; exceptions from
     * the cipher reach the caller.
     */
    public static String encrypt(Context context, byte[] inputPayload)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        if (!keystoreReady)
        {
            init(context);
        }
        return encryptPayload(inputPayload);
    }

    /**
     * Reverse of encrypt. A tampered ciphertext or a different key fails the GCM tag check and
     * throws.
     */
    public static byte[] decrypt(Context context, String inputPayload) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException
    {
        if (!keystoreReady)
        {
            init(context);
        }
        return decryptPayload(inputPayload);
    }

    /**
     * Splits at the first colon into the Base64 IV and the Base64 ciphertext with its 128-bit GCM
     * tag, both URL-safe as encryptPayload writes them, then decrypts with the stored key.
     */
    private static byte[] decryptPayload(String inputPayload)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] decodedData = null;
        // Text without ':' is not treated as ciphertext and gives null.
        if (inputPayload.contains(":"))
        {
            final Cipher cipher = Cipher.getInstance("AES/"
                    + PADDING_MODE + "/NoPadding");
            String[] payloadArr = inputPayload.split(":", 2);
            final byte[] iv = Base64.decode(payloadArr[0], Base64.URL_SAFE);
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);

            cipher.init(Cipher.DECRYPT_MODE, getKeystoreKey(), spec);

            byte[] data = Base64.decode(payloadArr[1], Base64.URL_SAFE);
            decodedData = cipher.doFinal(data);
        }

        return decodedData;
    }

    /**
     * The key requires randomized encryption, so the key store picks a fresh random IV at init.
     * The IV is read back and stored in front of the ciphertext because decryptPayload needs it.
     */
    private static String encryptPayload(byte[] inputPayload)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {

        final Cipher cipher = Cipher.getInstance("AES/"
                + PADDING_MODE + "/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, getKeystoreKey());

        byte[] iv = cipher.getIV();

        byte[] encPayload = cipher.doFinal(inputPayload);

        // Both parts use the URL-safe alphabet, in which ':' cannot appear, so decryptPayload can
        // split on it.
        return Base64.encodeToString(iv, Base64.URL_SAFE)
                + ":"
                + Base64.encodeToString(encPayload, Base64.URL_SAFE);
    }

    /**
     * Returns null on any failure, after logging it.
     */
    private static Key getKeystoreKey()
    {
        try
        {
            return keyStore.getKey(KEYSTORE_ALIAS, null);
        }
        catch (Exception e)
        {
            CtxLog.Error(LOG_TAG, "Failed to get key from keystore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Version name with the long version code in parentheses, such as "2.5.0 (250)".
     */
    public static String getAppVersion()
    {
        return getVersionString( true);
    }

    /**
     * Reports the installed Android System WebView package as "System WebView Version: name
     * (code)", or "" when that package is not installed. The Android 13 branch uses the
     * PackageInfoFlags overload that those versions provide.
     */
    public static String getWebViewVersion()
    {
        StringBuilder version = new StringBuilder();
        try
        {
            PackageInfo packageInfo;
            Context context = AppHolder.Companion.getAppContext();
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                packageInfo = pm.getPackageInfo("com.google.android.webview", 0);
            }
            else
            {
                packageInfo = pm.getPackageInfo("com.google.android.webview",
                        PackageManager.PackageInfoFlags.of(0));
            }
            version.append("System WebView Version: ");
            version.append(packageInfo.versionName);
            version.append(" (").append(packageInfo.versionCode).append(  ")");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            CtxLog.Warning(LOG_TAG, "Android System WebView is not found");
        }
        
        return version.toString();
    }

    /**
     * Version name of this app, followed by " (code)" when buildNumber is true; "" if the package
     * lookup fails.
     */
    private static String getVersionString(boolean buildNumber)
    {
        String versionString = "";

        try
        {
            Context context = AppHolder.Companion.getAppContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            {
                packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            }
            else
            {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            }
            versionString = packageInfo.versionName;

            if (buildNumber)
            {
                // PackageInfoCompat gives the full long version code on every API level.
                versionString += " (" + PackageInfoCompat.getLongVersionCode(packageInfo) + ")";
            }

        }

        catch (PackageManager.NameNotFoundException e)
        {
            CtxLog.Critical(LOG_TAG, "Package not found, should not happen: " + e.getMessage());
        }


        return versionString;
    }

}
