/*
 * Builds and caches the User-Agent string the HTTP client sends by default, plus a variant built
 * from another agent string. The cached value is rebuilt eagerly by enableManagedVpn and
 * setExtraInfo and lazily by getUserAgent after reset clears it, so the flags set before a build
 * decide its suffixes.
 */
package app.net;

import app.util.VpnUtils;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UserAgent
{
    private static String userAgent = "";
    private static boolean managedVpn = false;
    private static String extraInfo = "";
    
    private static String buildSecureAccessAgent(String s) {
        // Finds the first "(Linux;...)" block, e.g. "(Linux; Android 13; X)" in "Foo/1.0 (Linux;
        // Android 13; X) Bar"; without one, "(Linux)" is used instead.
        Pattern pattern = Pattern.compile( String.format("\\(%s;[^)]*\\)", "Linux"));
        Matcher matcher = pattern.matcher(s);
        CharSequence lastClauseBlock = matcher.find() ?
                                    matcher.group() :
                                    String.format("(%s)", "Linux");

        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("NorthwindPortal/NorthwindVPN")
                                .append(" ").append(VpnUtils.getAppVersion()).append(" ")
                                .append(lastClauseBlock).append(" ").append("VpnCapable")
                                .append(" ").append("AuthV3Capable").append(" ").append("NAC/1.0")
                                .append(managedVpn ? " ManagedVpn" : "")
                                .append(!extraInfo.isEmpty() ? " " + extraInfo : "");
        return stringbuilder.toString();
    }
    
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    
    public static String getSecureAccessUserAgent(String s) {
        return buildSecureAccessAgent(s);
    }
    
    public static String getUserAgent() {
        // Blank means not built yet, so the first call, or the first after reset, builds it.
        if(userAgent.isBlank())
            userAgent = buildUserAgent();
        return userAgent;
    }

    public static void reset() {
        managedVpn = false;
        extraInfo = "";
        // Clearing the cache makes the next getUserAgent call rebuild without the managed flag or
        // extra info.
        userAgent = "";
    }

    private static String buildUserAgent() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("NorthwindClient")
                                .append("/").append("NorthwindVPN").append(" ").append(VpnUtils.getAppVersion())
                                .append(" ").append("Android").append("/").append(getAndroidVersion())
                                .append(" ").append("VpnCapable").append(" ").append("AuthV3Capable")
                                .append(" ").append("NAC/1.0")
                                .append(managedVpn ? " ManagedVpn" : "")
                                .append(!extraInfo.isBlank() ? " " + extraInfo : "");
        return stringbuilder.toString();
    }
    
    public static void enableManagedVpn() {
        managedVpn = true;
        userAgent = buildUserAgent();
    }

    public static void setExtraInfo(String s) {
        extraInfo = s;
        userAgent = buildUserAgent();
    }
}
