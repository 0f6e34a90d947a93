/*
 * Produces a device identifier string and records, in the shared static deviceIdType, which kind
 * of source supplied it. getDeviceId tries its sources in a fixed order. On API levels above Q it
 * returns a fixed dummy value. Otherwise it tries the telephony id, then the Wi-Fi MAC address,
 * then the wlan0 hardware address, and returns null if all of them fail. Each helper sets
 * deviceIdType only when it returns a value, so after a null result the field keeps its earlier
 * value, which is 0 before any success.
 */
package app.cookie;

import app.util.VpnUtils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.pelvaro.worx.sdk.CtxLog;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.net.UserAgent;

public abstract class DeviceIdentifier {
    // 1 = phone id (GSM or 15 digits), 2 = 14-character CDMA id, 3 = MAC address or dummy id
    private static int deviceIdType;

    /**
     * Builds a new map on each call, so a caller may add its own headers without affecting other
     * callers.
     */
    public static Map defaultHeaders() {
        Map headers = new HashMap(2);
        headers.put("User-Agent", UserAgent.getUserAgent());
        return headers;
    }

    public static int getDeviceIdType() {
        return deviceIdType;
    }

    /**
     * Returns null, leaving deviceIdType unchanged, in four cases: the telephony service is
     * absent, READ_PHONE_STATE is not granted, the id is empty, or the platform throws
     * SecurityException. Each of these lets getDeviceId fall back to the MAC address.
     */
    private static String readTelephonyId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        if (telephonyManager == null) {
            CtxLog.Info("CitrixVPN", "Can't get telephony manager");
            return null;
        }

        // Any result other than 0, which is PackageManager.PERMISSION_GRANTED, means the
        // permission is missing.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != 0) {
            CtxLog.Warning("CitrixVPN", "Read phone state permission is not granted");
            return null;
        }

        String deviceId;

        try {
            deviceId = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                CtxLog.Warning("CitrixVPN", "No phone type device id found");
                return null;
            }
        } catch (SecurityException ex) {
            CtxLog.Warning("CitrixVPN", "Got exception while trying to obtain device id from telephony manager on Android API level: " + Build.VERSION.SDK_INT + ". " + ex + " Falling back to other means.");
            return null;
        }

        int phoneType = telephonyManager.getPhoneType();

        // The id reaches the log only in masked form.
        CtxLog.b("CitrixVPN", "PhoneType: " + phoneType + ", id = " + VpnUtils.maskDataDefault(deviceId));

        // Phone type 1, GSM in TelephonyManager's constants, accepts any non-empty id. Type 2,
        // CDMA, maps a 15-digit id to type 1 and any 14-character id to type 2, even one with
        // letters; a 16-character id falls through to null. Any other phone type accepts only a
        // 15-digit id.
        if (phoneType == 1) {
            deviceIdType = 1;
            return deviceId;

        } else if (phoneType == 2) {
            if (deviceId.length() == 15 && TextUtils.isDigitsOnly(deviceId)) {
                deviceIdType = 1;
                return deviceId;

            } else if (deviceId.length() == 14) {
                deviceIdType = 2;
                return deviceId;
            }
        } else {
            if (deviceId.length() == 15 && TextUtils.isDigitsOnly(deviceId)) {
                deviceIdType = 1;
                return deviceId;
            }
        }

        return null;
    }

    /**
     * Above Q the hardware lookups are skipped entirely, so on those devices deviceIdType is
     * always 3 and every device gets the same string.
     */
    public static String getDeviceId(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return dummyDeviceId();
        }

        String deviceId = readTelephonyId(context);
        if (deviceId != null) {
            return deviceId;
        }

        return readMacAddress(context);
    }

    /**
     * Uses the application context to reach WifiManager. The WifiInfo address is returned with its
     * colons removed, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". When that address equals the
     * constant checked below, the method scans the network interfaces instead.
     */
    private static String readMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            CtxLog.Info("CitrixVPN", "Can't get WiFi manager");
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String id = wifiInfo.getMacAddress();

        CtxLog.g("CitrixVPN", "DeviceIDType : MAC id = " + VpnUtils.maskDataDefault(id));
        // Only an address different from this constant is taken from WifiInfo; the constant itself
        // falls through to the interface scan.
        if (!id.equals("02:00:00:00:00:00")) {
            CtxLog.g("CitrixVPN", "id not equals to WI_FI_CONSTANT");
            deviceIdType = 3;

            id = id.replace(":", "");

            CtxLog.g("CitrixVPN", " DeviceIDType : MAC id = " + VpnUtils.maskDataDefault(id));
            return id;
        }

        try {
            // Interfaces without a hardware address are skipped. Only an interface named wlan0,
            // compared ignoring case, is used, and the first such match wins.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {

                byte[] addr = networkInterface.getHardwareAddress();
                if (addr != null) {
                    if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                        StringBuilder mac = new StringBuilder();
                        // Each byte becomes two uppercase hex digits, with negative bytes wrapped
                        // into 0 to 255, so the bytes {0x1A, -1} give "1AFF". A 6-byte address
                        // gives 12 characters, the same length as the colon-stripped form above.
                        for (byte b : addr) {
                            mac.append(String.format("%02X", b));
                        }
                        deviceIdType = 3;
                        CtxLog.g("CitrixVPN", " id " + VpnUtils.maskDataDefault(mac.toString()));
                        return mac.toString();
                    }
                }
            }
        } catch (SocketException e1) {
            CtxLog.Info("CitrixVPN", "Socket Exception while Fetching Mac" + e1.getLocalizedMessage());
        }
        CtxLog.b("CitrixVPN", " Could not find Unique id.. Returning null");
        return null;
    }

    /**
     * Returns the same constant on every call, so it identifies no single device.
     */
    private static String dummyDeviceId() {

        deviceIdType = 3;
        CtxLog.Info("CitrixVPN", "Using dummy device ID on Android 11+ device for NAC check");
        return "DUMMY_MAC_ADDRESS";
    }
}
