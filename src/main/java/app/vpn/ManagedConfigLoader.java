/*
 * Reads the app's managed restrictions through RestrictionsManager, builds VpnProfile objects from
 * them and hands the list to ConnectionStore when it or the global settings differ from what the
 * store holds. loadManagedConfigurations walks the manifest restriction entries in order. The
 * Version entry sets configVersion and, from 2 on, the global flags. ServerAddress builds a single
 * profile, and bundle_profiles builds the list, appends that single profile and commits. Static
 * fields carry state between these steps and across calls, so entry order decides which version
 * gates apply. ProfileBuilder validates each profile, and applyProfileFlags folds per-profile
 * flags back into the static settings.
 */
package app.vpn;

import app.util.VpnUtils;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class ManagedConfigLoader {
  private static final String logTag = "d";

    /**
     * Compared against each profile's per-app setting in ProfileBuilder.build; every
     * loadManagedConfigurations call replaces it with a string resource, so this literal only
     * holds before the first load.
     */
    private static String allowType = "Allow";
    /**
     * Set from restrictions at version 2 and above; otherwise applyProfileFlags fills it with the
     * name of the first profile processed while it is empty.
     */
    private static String defaultProfileName = "";
    /**
     * Zero until a Version entry is parsed, which keeps the pin (3+) and always-on (4+) gates
     * closed; the value carries over between loads.
     */
    private static int configVersion;

    /**
     * Set by loadGlobalSettings or forced true by any profile carrying the flag; in the code here
     * only loadGlobalSettings can set it back to false.
     */
    private static boolean disableUserProfiles;
    private static boolean blockUntrustedServers = true;

    static String getLogTag() {
        return logTag;
    }

    static String getAllowType() {
        return allowType;
    }

    /**
     * Called only when configVersion is 2 or more; the fallback values match the field initial
     * values, so a missing key restores the default.
     */
    private static void loadGlobalSettings(Bundle restrictions) {
        disableUserProfiles = restrictions.getBoolean("DisableUserProfiles", false);
        blockUntrustedServers = restrictions.getBoolean("BlockUntrustedServers", true);
        defaultProfileName = restrictions.getString("DefaultProfileName", "");
    }

    private static void applyCustomParameters(final VpnProfile profile,
                                              final Parcelable[] customParams,
                                              final String parameterNameKey,
                                              final String parameterValueKey) {

        CtxLog.f(logTag, "Parsing custom parameters for profile: %s", profile.getProfileName());

        // Stays false when no parameter name matches, so unmatched names are ignored and the
        // profile reports no custom parameters.
        boolean hasCustomParameters = false;

        for (Parcelable parameter : customParams) {
          // Each array element must be a Bundle; any other Parcelable throws ClassCastException
          // here.
          final Bundle parameterBundle = (Bundle) parameter;

          final String name = parameterBundle.getString(parameterNameKey);
          CtxLog.f(logTag, "name: %s", name);

          final String value = parameterBundle.getString(parameterValueKey);
          // True for a case-insensitive "yes" or "true", or exactly "1"; e.g. "TRUE" enables,
          // while "01" or null does not.
          final boolean isEnabled = "Yes".equalsIgnoreCase(value) || "True".equalsIgnoreCase(value) || "1".equals(value);

          // Names match ignoring case. An enabled flag only ever writes "Yes", so a false value
          // leaves the profile field untouched yet still counts as a custom parameter.
          if ("DisableUserProfiles".equalsIgnoreCase(name)) {
            if (isEnabled) {
              profile.setDisableUserProfiles("Yes");
            }
            hasCustomParameters = true;
          } else if ("userAgent".equalsIgnoreCase(name) && !"".equals(value)) {
            // Only an exactly empty value is skipped by the condition above; a null value still
            // reaches setUserAgent.
            hasCustomParameters = true;

            profile.setUserAgent(value);
          } else if ("IntuneDeviceID".equalsIgnoreCase(name)) {
            // Both device-id parameters write the same field and differ only in the type tag, so
            // when both appear the later one in the array wins.
            profile.setProfileOwnerDeviceId(value);
            profile.setDeviceIdType("signeddevice");
            hasCustomParameters = true;
          } else if ("XenMobileDeviceId".equalsIgnoreCase(name)) {
            profile.setProfileOwnerDeviceId(value);
            profile.setDeviceIdType("udid");
            hasCustomParameters = true;
          } else if ("EnableDebugLogging".equalsIgnoreCase(name)) {
            if (isEnabled) {
              profile.setEnableDebugLogging("Yes");
            }
            hasCustomParameters = true;
          }
        }

        // Overwrites the flag on every call, so it reflects only this parameter array.
        profile.setHasCustomParameters(hasCustomParameters);
    }

    // Retrieving bundle parcelables still matters for pre-33 devices even though
    // newer Android releases expose a typed overload as the primary path.
    @SuppressWarnings("deprecation")
    private static Parcelable[] getParcelableArrayCompat(final Bundle bundle, final String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelableArray(key, Bundle.class);
        }

        return bundle.getParcelableArray(key);
    }

    private static int parseVersion(final RestrictionEntry entry) {
        // The caller has just overwritten the selected string with the restriction value. Anything
        // Integer.parseInt rejects, null included, falls back to 1: "3" gives 3, "v3" gives 1.
        final String version = entry.getSelectedString();
        int currentVersion;
        try {
            currentVersion = Integer.parseInt(version, 10);
        } catch (final NumberFormatException e) {
            CtxLog.Warning(logTag, "Failed to parse app restrictions version: " + version);
            currentVersion = 1;
        }
        return currentVersion;
    }

    /**
     * Appends the single server profile after the bundle profiles, then asks ConnectionStore
     * whether the global settings or the list differ; the profiles are saved only when one of them
     * does. A false result makes the caller stop walking manifest entries.
     */
    private static boolean commitProfiles(final VpnProfile profile, final List profiles) {
        if (profile != null) {
            profiles.add(profile);
        }

        final ConnectionStore cm = ConnectionStore.getInstance();

        if (!cm.settingsChanged(blockUntrustedServers, disableUserProfiles, defaultProfileName) && !cm.profilesChanged(profiles)) {
            return false; // nothing changed, ignore change
        }

        // An empty list is still saved, which clears every managed profile in the store.
        if (profiles.isEmpty()) {
            CtxLog.b(logTag, "Removing all managed configurations");
        }

        pushProfiles(profiles);

        return true; // restrictions changed, apply
    }

    private static void pushProfiles(final List profiles) {
        ConnectionStore.getInstance().saveProfiles(profiles);
    }

  public static void loadManagedConfigurations(final Context context) {
      // Refreshed on each load because ProfileBuilder.build compares against it.
      allowType = context.getString(R.string.entry_value_allowed_apps);

      final RestrictionsManager restrictionsManager =
        (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
      // Throws NullPointerException when the restrictions service is unavailable.
      Objects.requireNonNull(restrictionsManager);
      final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

      // With no restrictions at all, the stored profiles and static settings stay as they were.
      if (appRestrictions == null) {
        CtxLog.Warning(logTag, "No managed configurations");
        return;
      }

      CtxLog.b(logTag, "pack : " + context.getPackageName());

      CtxLog.Info(logTag, "Parsing managed configurations");

      // Holds the single server profile until the bundle_profiles entry commits it; it stays null
      // when the ServerAddress key is absent or empty, and it is never committed when
      // ServerAddress comes after bundle_profiles in manifest order.
      VpnProfile profile = null;
      // Iterates in manifest declaration order, so Version must precede ServerAddress and
      // bundle_profiles for its gates and global settings to affect them.
      for (final RestrictionEntry entry : restrictionsManager.getManifestRestrictions(context.getPackageName())) {
        final String key = entry.getKey();
        CtxLog.g(logTag, "key: " + key);

        switch (key) {
          case "ServerAddress":
            profile = parseServerProfile(appRestrictions);
            break;
          case "bundle_profiles":
            if (!commitProfiles(profile, (parseBundleProfiles(appRestrictions)))) {
              return; // nothing changed, stop parsing
            }
            break;
          case "Version":
            // Takes the managed value, falling back to the manifest default, before parsing; e.g.
            // a managed "4" enables pins and always-on for profiles parsed afterwards.
            entry.setSelectedString(appRestrictions.getString(key, entry.getSelectedString()));
            configVersion = parseVersion(entry);
            if (configVersion >= 2) {
              loadGlobalSettings(appRestrictions);
            }
            break;
        }
      }
}
  /**
   * Builds one profile per Bundle in the bundle_profiles array from bundle_-prefixed keys;
   * always-on is never set here, so these profiles keep it false. Entries with an empty server
   * address are dropped, and a missing array yields an empty list rather than null.
   */
  private static List parseBundleProfiles(final Bundle appRestrictions) {

    final List profiles = new ArrayList<>();

    final Parcelable[] bundleRestrictions = getParcelableArrayCompat(appRestrictions, "bundle_profiles");
    if (bundleRestrictions == null) {
      CtxLog.b(logTag, "empty parcelables from bundle restrictions");
      return profiles;
    }

    for (final Parcelable bundleRestriction : bundleRestrictions) {
      final Bundle restriction = (Bundle) bundleRestriction;

      final ProfileBuilder builder = new ProfileBuilder();
      builder.setProfileName(restriction.getString("bundle_VPNProfileName"));
      builder.setServerAddress(restriction.getString("bundle_ServerAddress"));
      builder.setUsername(restriction.getString("bundle_Username"));
      builder.setPassword(restriction.getString("bundle_Password"));
      builder.setCertAlias(restriction.getString("bundle_ClientCertAlias"));

      if (configVersion >= 3) {
        builder.setServerCertPins(restriction.getString("bundle_ServerCertificatePins"));
      }

      builder.setPerAppSettings(restriction.getString("bundle_PerAppVPN_Allow_Disallow_Setting"), restriction.getString("bundle_PerAppVPN_Appnames"));

      final VpnProfile profile = builder.build();
      if (profile != null) {
        final Parcelable[] customParams = getParcelableArrayCompat(restriction, "bundle_CustomParameters");
        if (customParams != null) {
          applyCustomParameters(profile, customParams, "bundle_ParameterName", "bundle_ParameterValue");
        }
        profiles.add(profile);
        // Runs after the profile is added, so the first bundle profile becomes defaultProfileName
        // only if neither the global settings nor the server profile set it already.
        applyProfileFlags(profile);
      }
    }

    return profiles;
  }

  /**
   * Returns null when the ServerAddress key is missing or its value is empty; otherwise builds
   * from the unprefixed keys, with pins from version 3 and always-on from version 4.
   */
  private static VpnProfile parseServerProfile(final Bundle appRestrictions) {

    if (!appRestrictions.containsKey("ServerAddress")) {
      return null;
    }

    final ProfileBuilder builder = new ProfileBuilder();

    builder.setProfileName(appRestrictions.getString("VPNProfileName"));
    builder.setServerAddress(appRestrictions.getString("ServerAddress"));
    builder.setUsername(appRestrictions.getString("Username"));
    builder.setPassword(appRestrictions.getString("Password"));
    builder.setCertAlias(appRestrictions.getString("ClientCertAlias"));

    if (configVersion >= 3) {
        builder.setServerCertPins(appRestrictions.getString("ServerCertificatePins"));
    }

    if (configVersion >= 4) {
      builder.setAlwaysOn(appRestrictions.getBoolean("IsAlwaysOnVpn", false));
    }

    builder.setPerAppSettings(appRestrictions.getString("PerAppVPN_Allow_Disallow_Setting"), appRestrictions.getString("PerAppVPN_Appnames"));

    final VpnProfile profile = builder.build();

    if (profile != null) {
      final Parcelable[] customParams = getParcelableArrayCompat(appRestrictions, "CustomParameters");
      if (customParams != null) {
        applyCustomParameters(profile, customParams, "ParameterName", "ParameterValue");
      }
      applyProfileFlags(profile);
    }

    return profile;
  }

  /**
   * Folds a profile's flags into shared state: a "Yes" in DisableUserProfiles disables user
   * profiles globally, the first profile name seen becomes the default while none is set, and a
   * "Yes" in EnableDebugLogging turns on debug logging through VpnUtils.
   */
  private static void applyProfileFlags(final VpnProfile profile) {
    if ("Yes".equalsIgnoreCase(profile.getDisableUserProfiles())) {
      disableUserProfiles = true;
    }

    if (TextUtils.isEmpty(defaultProfileName)) {
      defaultProfileName = profile.getProfileName();
    }

    if ("Yes".equalsIgnoreCase(profile.getEnableDebugLogging())) {
        VpnUtils.setDebugLogging(true);
        CtxLog.D(15);
    }
    }

  /**
   * Collects raw restriction strings, each possibly null; build copies only non-empty values, so
   * absent ones stay null in the profile.
   */
  private static class ProfileBuilder {
    private boolean alwaysOn = false;
    private String profileName;
    private String serverAddress;
    private String username;
    private String password;
    private String certAlias;
    private String perAppAllowType;
    private String perAppAppNames;
    private String serverCertPins;

    void setAlwaysOn(final boolean isAlwaysOnVpn) {
      alwaysOn = isAlwaysOnVpn;
    }

    void setPerAppSettings(final String setting, final String names) {
      perAppAllowType = setting;
      perAppAppNames = names;
    }

    void setCertAlias(final String clientCertAlias) {
      certAlias = clientCertAlias;
    }

    void setPassword(final String value) {
      password = value;
    }

    void setServerCertPins(final String serverCertificatePins) {
      serverCertPins = serverCertificatePins;
    }

    void setProfileName(final String profileName) {
      this.profileName = profileName;
    }

    void setServerAddress(final String server) {
      serverAddress = server;
    }

    void setUsername(final String value) {
      username = value;
    }

    /**
     * @return An instance of {@link VpnProfile} if {@link #serverAddress} is not empty, {@code null} otherwise
     */
    VpnProfile build() {
      // The password is left out of this log line.
      CtxLog.g(
        logTag,
        MessageFormat.format(
          "name: {0}, url: {1}, user: {2}, cert: {3}, pins: {4}, allow: {5}, apps: {6}, alwaysOn: {7}",
          profileName, serverAddress, username, certAlias, serverCertPins, perAppAllowType, perAppAppNames, alwaysOn
        )
      );

      VpnProfile p = new VpnProfile();

      if (!TextUtils.isEmpty(serverAddress)) {
        p.setServerAddress(serverAddress);
      } else {
        CtxLog.Warning(logTag, "Ignoring empty server address in app restrictions");
        return null;
      }

      // With no name given, the server address doubles as the profile name.
      if (!TextUtils.isEmpty(profileName)) {
        p.setProfileName(profileName);
      } else {
        CtxLog.Warning(logTag, "Use server for profile name because app restrictions has an empty value");
        p.setProfileName(serverAddress);
      }

      if (!TextUtils.isEmpty(username)) {
        p.setUsername(username);
      }

      if (!TextUtils.isEmpty(password)) {
        p.setPassword(password);
      }

      if (!TextUtils.isEmpty(certAlias)) {
        p.setCertAlias(certAlias);
      }

      if (!TextUtils.isEmpty(serverCertPins)) {
        p.setPinningConfig(serverCertPins);
      }

      if (!TextUtils.isEmpty(perAppAllowType)) {
        // True when the setting equals the allow value loaded from resources, false for any other
        // non-empty value; an empty setting leaves the profile's default of false.
        p.setPerAppAllowType(perAppAllowType.equals(getAllowType()));
      }

      if (!TextUtils.isEmpty(perAppAppNames)) {
        p.setPerAppAppNames(perAppAppNames);
        // Per-app mode turns on only when app names are given, whatever the allow type.
        p.setPerApp(true);
      }

      p.setAlwaysOn(alwaysOn);

      return p;
    }
  }
}
