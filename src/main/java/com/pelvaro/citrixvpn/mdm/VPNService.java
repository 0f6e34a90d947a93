/*
 * Lets a trusted device-management app list, add, replace, update and remove VPN profiles as XML
 * over a bound service. onBind loads per-app labels, opens the profile database and records the
 * owning package, and hands out the binder only when the app is not a device admin. Each binder
 * call first runs isCallerUntrusted, which matches the caller's package and SHA-256
 * signing-certificate digest. Write calls then validate against the bundled XSD, parse into
 * VpnProfile objects, and save them to VpnProfileDatabase. They keep a "DefaultProfileName"
 * preference current and then mirror the result into ConnectionStore. Integer results are 0
 * success, 1 invalid XML, 2 save failure during replace, 3 unknown profile, 4 untrusted or error.
 */
package com.pelvaro.citrixvpn.mdm;

import app.util.VpnUtils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Xml;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.VpnProfileService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;
import app.vpn.VpnProfileDatabase;

/**
 * Service exposing an AIDL interface through which trusted MDM clients read and change the VPN profiles.
 */
public class VPNService extends Service {


    // SHA-256 digests of the signing certificates of the trusted MDM clients
    private static final String[] ALLOWED_SIGNATURES = {
            "e4151e382b51078caa2e3e0c719a95df1772e4caf19496264833ab661d861265",

            "4e6cdc4362b2a6164ad28aa0b4bfe3ae0d3db27c80988e79181c18fc8c55f723",

            "aa7ee8654b617aedc90408a7cd946bae3090bfa2ce3ba2e5d4e8dcc53dfec8a3"
    };
    private static final String TAG = VPNService.class.getSimpleName();

    /**
     * Set in onBind before the device-admin check; every binder method uses it, so none may run
     * before onBind.
     */
    VpnProfileDatabase profileStore;

    /**
     * Package name of the owning management app: read from the database owner in onBind, claimed
     * by the first trusted caller when null, and stamped on each parsed profile.
     */
    private String defaultProfileName;
    /**
     * Application context assigned in onBind; the preference helpers depend on it and would fail
     * with a null reference if called beforehand.
     */
    Context context;

    /**
     * Fallbacks until onBind loads the localized labels, which both serialization and parsing of
     * the per-app Type element use.
     */
    private String allowLabel = "Allow";
    private String disallowLabel = "Disallow";

    @Override
    public IBinder onBind(Intent intent) {
        // Labels used for the "Allow" and "Disallow" per-app types
        Resources resources = this.getApplicationContext().getResources();
        // Loaded on every bind so the Type text written and the text expected when parsing follow
        // the current locale's strings.
        allowLabel = resources.getString(R.string.entry_value_allowed_apps);
        disallowLabel = resources.getString(R.string.entry_value_disallowed_apps);

        profileStore = VpnProfileDatabase.getInstance(this);
        // When the app holds device admin the service returns no binder, so clients cannot bind to
        // it in that mode.
        if (VpnUtils.hasDeviceAdmin(this.getApplicationContext())) {
            // VPN profile additions through AIDL is not supported for android enterprise.
            CtxLog.Error(TAG, "AIDL interface for VPN profile configuration is disabled in Android Enterprise " +
                    "environment");
            return null;
        }
        // May be null when no owner is stored yet; isCallerUntrusted then lets the first trusted
        // caller claim ownership.
        defaultProfileName = profileStore.getOwner();
        context = this.getApplicationContext();
        return binder;
    }


    /**
     * Every method here checks the caller first and returns an empty string or 4 on rejection
     * before touching the database.
     */
    private final VpnProfileService.Stub binder = new VpnProfileService.Stub() {

        @Override
        public String getAllProfiles() {
            CtxLog.g(TAG, "getAllProfiles aidl called ");
            String result = "";
            // Rejection and "no profiles" both give an empty string, so callers cannot tell them
            // apart.
            if (isCallerUntrusted()) {
                CtxLog.b(TAG, "Calling app not trusted");
                return result;
            }
            try {
                List<VpnProfile> allProfiles = profileStore.getAllProfiles();
                if (!allProfiles.isEmpty()) {
                    // Serialization errors are caught and logged below, leaving the empty result.
                    result = serializeProfiles(allProfiles);
                }
            } catch (Exception e) {
                CtxLog.h(TAG, "Failed to serialize profile information", e);
            }
            return result;
        }


        @Override
        public String getProfile(String s) {
            CtxLog.g(TAG, "getProfile aidl called ");
            if (isCallerUntrusted()) {
                CtxLog.b(TAG, "Calling app not trusted");
                return "";
            }

            List<VpnProfile> profile = new ArrayList<>();
            VpnProfile castProfile = profileStore.getProfile(s);
            // An unknown name gives an empty string; a found one is wrapped in a one-element list
            // so the same serializer produces a full VPNProfiles document.
            if (castProfile == null) return "";
            profile.add(castProfile);
            return serializeProfiles(profile);
        }

        @Override
        public int addProfiles(String s) {
            CtxLog.g(TAG, "addProfiles aidl called ");

            if (isCallerUntrusted()) {
                return 4;
            }

            if (isInvalidProfileXml(s)) {
                return 1;
            }

            // Validation has passed, so an empty list here can only come from a document with no
            // VPNProfile elements, which ends with 0 and no changes.
            List<VpnProfile> profiles = parseProfiles(s);
            List<VpnProfile> newProfiles = new ArrayList<>();
            List<VpnProfile> updatedProfiles = new ArrayList<>();
            String sDefaultName = "";
            int i = 0;
            try {
                final int size = profiles.size();
                for (i = 0; i < size; i++) {
                    boolean isUpdate = false;
                    VpnProfile newProfile = profiles.get(i);
                    // A profile whose name already exists is saved as an update, so one call can
                    // both add and update.
                    if (profileStore.getProfile(newProfile.getProfileName()) != null)
                        isUpdate = true;

                    // A -1 result is turned into an exception so the catch block can roll back the
                    // profiles added so far.
                    if (profileStore.saveProfile(newProfile, isUpdate) == -1)
                        throw new IllegalStateException("INTERNALERROR");

                    if (isUpdate)
                        updatedProfiles.add(newProfile);
                    else
                        newProfiles.add(newProfile);

                    // Only the first profile can become the default, and only while none is
                    // stored; e.g. adding [A, B] with no default makes A the default, while an
                    // existing default X stays.
                    if (i == 0 && TextUtils.isEmpty(readDefaultProfileName())) {
                        sDefaultName = newProfile.getProfileName();
                    }
                }

                // An empty name is ignored by storeDefaultProfileName, so an existing default is
                // never cleared here.
                storeDefaultProfileName(sDefaultName);
            } catch (Exception e) {
                // Roll back the profiles saved before the failure
                if ("INTERNALERROR".equals(e.getMessage())) {
                    // Deletes the profiles newly added before the failed one; those that were only
                    // updated stay. Other exceptions return 4 with nothing undone.
                    for (VpnProfile added : newProfiles) {
                        profileStore.deleteProfiles(added.getProfileName());
                    }
                }
                return 4;
            }

            // ConnectionStore is only told about changes after every save succeeded; the early
            // returns skip it.
            if(!newProfiles.isEmpty())
                ConnectionStore.getInstance().addProfiles(newProfiles);
            if(!updatedProfiles.isEmpty())
                ConnectionStore.getInstance().updateProfiles(updatedProfiles);

            return 0;

        }

        @Override
        public int replaceAllProfiles(String s) {
            CtxLog.g(TAG, "replaceAllProfiles aidl called ");

            if (isCallerUntrusted()) {
                return 4;
            }

            if (isInvalidProfileXml(s))
                return 1;

            // First remove all of the profiles and then push the new ones
            List<VpnProfile> profiles = parseProfiles(s);
            // Passing null to deleteProfiles clears the stored profiles before any of the new ones
            // are saved.
            profileStore.deleteProfiles(null);
            String sDefaultName = "";

            try {
                final int size = profiles.size();
                for (int i = 0; i < size; i++) {
                    // Every profile is saved as new, because the store was just emptied.
                    if (profileStore.saveProfile(profiles.get(i), false) == -1)
                        throw new IllegalStateException("PROFILEEXISTS");

                    if (i == 0) {
                        // The first profile in the document always becomes the default; with an
                        // empty list nothing is stored and the old preference is kept.
                        sDefaultName = profiles.get(0).getProfileName();
                    }
                }

                storeDefaultProfileName(sDefaultName);
            } catch (Exception e) {
                if ("PROFILEEXISTS".equals(e.getMessage())) {
                    // Remove everything that was saved so far
                    profileStore.deleteProfiles(null);
                    return 2;
                }
                return 4;
            } finally {
                // Runs on success and on every failure path, so ConnectionStore always mirrors
                // what the database holds afterwards, which is nothing after the code-2 cleanup.
                ConnectionStore.getInstance().replaceProfiles(profileStore.getAllProfiles());
            }
            return 0;
        }

        @Override
        public int updateProfiles(String s) {
            CtxLog.g(TAG, "updateProfiles aidl called ");
            if (isCallerUntrusted()) {
                return 4;
            }

            if (isInvalidProfileXml(s)) {
                return 1;
            }

            List<VpnProfile> profiles = parseProfiles(s);
            final int size = profiles.size();
            // Checks that every name exists before anything is saved, so one unknown name returns
            // 3 with no profile changed.
            for (int i = 0; i < size; i++) {
                VpnProfile newProfile = profiles.get(i);
                if (profileStore.getProfile(newProfile.getProfileName()) == null)
                    return 3;
            }

            for (int i = 0; i < size; i++) {
                VpnProfile newProfile = profiles.get(i);
                profileStore.saveProfile(newProfile, true);
            }
            List<VpnProfile> updatedProfiles = new ArrayList<>();
            // Re-reads each profile from the store so ConnectionStore receives the saved form
            // rather than the parsed objects.
            for(int i = 0; i< size; ++i)
                updatedProfiles.add(profileStore.getProfile(profiles.get(i).getProfileName()));

            ConnectionStore.getInstance().updateProfiles(updatedProfiles);
            return 0;
        }

        @Override
        public int removeAllProfiles() {
            CtxLog.g(TAG, "removeAllProfiles aidl called ");
            if (isCallerUntrusted()) {
                return 4;
            }

            // Clears both the in-memory owner and the stored default, so the next trusted caller
            // claims ownership again in isCallerUntrusted.
            profileStore.deleteProfiles(null);
            setDefaultProfileName(null);
            clearDefaultProfileName();

            ConnectionStore.getInstance().replaceProfiles(new ArrayList<VpnProfile>());
            return 0;
        }

        @Override
        public int removeProfile(String s) {
            CtxLog.g(TAG, "removeProfile aidl called ");
            if (isCallerUntrusted()) {
                return 4;
            }

            int rows;
            try {
                // A thrown error and a zero row count are both reported as 3.
                rows = profileStore.deleteProfiles(s);
            } catch (Exception e) {
                return 3;
            }

            if (rows == 0)
                return 3;

            // When the last profile is gone the default is cleared; otherwise a deleted default is
            // replaced by the first profile the store returns. The name match ignores case.
            if (profileStore.countProfiles() <= 0) {
                setDefaultProfileName(null);
                clearDefaultProfileName();
            } else if (readDefaultProfileName().equalsIgnoreCase(s)) {
                CtxLog.g(TAG, "Default profile is deleted, marking next one as default");
                storeDefaultProfileName(profileStore.getAllProfiles().get(0).getProfileName());
            }

            ConnectionStore.getInstance().removeProfile(s);
            return 0;
        }

        boolean isCallerUntrusted() {
            // A UID can map to several packages when they share a user ID, which is why a list
            // comes back; null means the UID could not be resolved.
            String[] packages = getPackageManager().getPackagesForUid(Binder.getCallingUid());
            if (packages == null) {
                CtxLog.Error(TAG, "Could not determine calling app id");
                return true;
            }

            String sFoundPkgName = null;
            // The three names are checked in a fixed order, so if one UID carries more than one of
            // them, only the earliest in this chain is vetted.
            if (Arrays.asList(packages).contains("com.microsoft.windowsintune.companyportal")) {
                sFoundPkgName = "com.microsoft.windowsintune.companyportal";
            } else if (Arrays.asList(packages).contains("com.zenprise")) {
                sFoundPkgName = "com.zenprise";
            } else if (Arrays.asList(packages).contains("com.pelvaro.mdmclient")) {
                sFoundPkgName = "com.pelvaro.mdmclient";
            }

            if (sFoundPkgName == null) {
                return true;
            }

            CtxLog.b(TAG, "calling app package name: " + sFoundPkgName);

            // Once an owner is known, any of the other packages is rejected even when its
            // signature would match.
            if (defaultProfileName != null && !defaultProfileName.equals(sFoundPkgName)) {
                return true;
            }

            try {
                // Only the first signing certificate is hashed; a missing package or an empty
                // signature array lands in the catch and is treated as untrusted.
                final Signature sign = getPackageManager().getPackageInfo(sFoundPkgName, PackageManager.GET_SIGNATURES).signatures[0];
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(sign.toByteArray());
                final byte[] dig = digest.digest();
                StringBuilder sb = new StringBuilder(dig.length * 2);
                // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a" and 0xff gives
                // "ff" because of the mask, so a 32-byte digest makes the 64-character strings in
                // ALLOWED_SIGNATURES.
                for (byte d : dig) sb.append(String.format("%02x", d & 0xff));
                if (Arrays.asList(ALLOWED_SIGNATURES).contains(sb.toString())) {
                    if (defaultProfileName == null) {
                        // The first caller that passes while no owner is set becomes the owner,
                        // and later calls from the other packages are then refused.
                        setDefaultProfileName(sFoundPkgName);
                    }
                    CtxLog.b(TAG, "Permission check passed");
                    return false;
                }
                CtxLog.Error(TAG, "Unauthorized caller");
                return true;
            } catch (Exception e) {
                CtxLog.k(TAG, "Permission check failed", e);
                return true;
            }
        }


        // Returns true for invalid input: any exception while loading the schema or validating,
        // including I/O failures unrelated to the XML itself, counts as invalid.
        boolean isInvalidProfileXml(String s) {
            boolean bResult = true;
            InputStream stream = null;
            try {
                SchemaFactory sf = new XMLSchemaFactory();
                // The schema comes from the app's assets and is reopened and recompiled on every
                // call.
                stream = getAssets().open("vpnprofile.xsd");

                StreamSource xsdSource = new StreamSource(stream);
                StreamSource xmlFile = new StreamSource(new StringReader(s));
                Schema schema = sf.newSchema(xsdSource);
                Validator validator = schema.newValidator();
                validator.validate(xmlFile);

            } catch (IOException ex) {
                // Generic IOException occured
                CtxLog.h(TAG, "IO Exception while validating xml", ex);
                bResult = false;
            } catch (SAXException ex) {
                // SAXException thrown.. ie validation failed
                CtxLog.h(TAG, "SAXException while validating xml", ex);
                bResult = false;
            } catch (Exception e) {
                CtxLog.h(TAG, "Exception while validating xml", e);
                bResult = false;
            } finally {
                // The asset stream is closed whether validation passed or failed; an error on
                // close is ignored.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return !bResult;
        }


        // Mirrors the element layout that parseProfiles reads, writing each optional element only
        // when its value is set. Any serializer error is rethrown unchecked.
        String serializeProfiles(List<VpnProfile> profiles) {

            String result = "";
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {

                serializer.setOutput(writer);
                serializer.startTag("", "VPNProfiles");
                // The namespace is emitted as a plain attribute on the root element rather than
                // through setPrefix.
                serializer.attribute("", "xmlns", "http://www.pelvaro.com/CitrixVPN/VpnProfile");

                for (VpnProfile profile : profiles) {

                    serializer.startTag("", "VPNProfile");
                    if (profile.getProfileName() != null) {
                        serializer.startTag("", "ProfileName");
                        serializer.text(profile.getProfileName());
                        serializer.endTag("", "ProfileName");
                    }

                    if (profile.getServerAddress() != null) {
                        serializer.startTag("", "ServerAddress");
                        serializer.text(profile.getServerAddress());
                        serializer.endTag("", "ServerAddress");
                    }

                    if (profile.getUsername() != null) {
                        serializer.startTag("", "Username");
                        serializer.text(profile.getUsername());
                        serializer.endTag("", "Username");
                    }

                    if (profile.getPassword() != null) {
                        serializer.startTag("", "Password");
                        serializer.text(profile.getPassword());
                        serializer.endTag("", "Password");
                    }

                    if (profile.getCertAlias() != null) {
                        serializer.startTag("", "ClientCert");
                        serializer.attribute("", "type", "alias");
                        serializer.startTag("", "Value");
                        serializer.text(profile.getCertAlias());
                        serializer.endTag("", "Value");
                        serializer.endTag("", "ClientCert");
                    }

                    if (profile.isPerApp()) {
                        serializer.startTag("", "PerAppVPN");
                        serializer.startTag("", "Type");
                        // Writes the localized label that parseProfiles later compares against
                        // allowLabel.
                        serializer.text(profile.isPerAppAllowType() ? allowLabel : disallowLabel);
                        serializer.endTag("", "Type");
                        serializer.startTag("", "AppList");
                        // Names are split on commas or semicolons and trimmed, e.g. "a.b, c.d;e"
                        // gives three App elements: a.b, c.d and e.
                        String[] apps = profile.getPerAppAppNames().split("[,;]");
                        for (String app : apps) {
                            serializer.startTag("", "App");
                            serializer.text(app.trim());
                            serializer.endTag("", "App");
                        }
                        serializer.endTag("", "AppList");
                        serializer.endTag("", "PerAppVPN");
                    }

                    if (profile.hasCustomParameters()) {
                        // Custom Parameters start
                        serializer.startTag("", "CustomParameters");
                        // disableUserProfiles
                        if (profile.getDisableUserProfiles() != null) {
                            serializer.startTag("", "Parameter");
                            serializer.startTag("", "Name");
                            serializer.text("disableUserProfiles");
                            serializer.endTag("", "Name");
                            serializer.startTag("", "Value");
                            serializer.text(profile.getDisableUserProfiles());
                            serializer.endTag("", "Value");
                            serializer.endTag("", "Parameter");
                        }
                        // userAgent
                        if (profile.getUserAgent() != null) {
                            serializer.startTag("", "Parameter");
                            serializer.startTag("", "Name");
                            serializer.text("userAgent");
                            serializer.endTag("", "Name");
                            serializer.startTag("", "Value");
                            serializer.text(profile.getUserAgent());
                            serializer.endTag("", "Value");
                            serializer.endTag("", "Parameter");

                        }
                        // deviceId
                        if (profile.getProfileOwnerDeviceId() != null) {
                            serializer.startTag("", "Parameter");
                            serializer.startTag("", "Name");
                            String deviceIdType = profile.getDeviceIdType();
                            // The Name text depends on the stored id type; for any other type the
                            // Name element is written empty.
                            if ("udid".equalsIgnoreCase(deviceIdType)) {
                                serializer.text("XenMobileDeviceId");
                            } else if ("signeddevice".equalsIgnoreCase(deviceIdType)) {
                                serializer.text("IntuneDeviceID");
                            }
                            serializer.endTag("", "Name");
                            serializer.startTag("", "Value");
                            serializer.text(profile.getProfileOwnerDeviceId());
                            serializer.endTag("", "Value");

                            serializer.endTag("", "Parameter");
                        }

                        // solleno
                        if (!TextUtils.isEmpty(profile.getPinningConfig())) {
                            serializer.startTag("", "Parameter");
                            serializer.startTag("", "Name");
                            serializer.text("ServerCertificatePins");
                            serializer.endTag("", "Name");
                            serializer.startTag("", "Value");
                            serializer.text(profile.getPinningConfig());
                            serializer.endTag("", "Value");

                            serializer.endTag("", "Parameter");
                        }

                        // alwaysOn
                        if (profile.isAlwaysOn()) {
                            serializer.startTag("", "Parameter");
                            serializer.startTag("", "Name");
                            serializer.text("IsAlwaysOnVpn");
                            serializer.endTag("", "Name");
                            serializer.startTag("", "Value");
                            serializer.text("Yes");
                            serializer.endTag("", "Value");

                            serializer.endTag("", "Parameter");
                        }

                        serializer.endTag("", "CustomParameters");
                    }
                    serializer.endTag("", "VPNProfile");
                }

                serializer.endTag("", "VPNProfiles");
                serializer.endDocument();
                // The declaration is prefixed by hand because startDocument is never called on the
                // serializer.
                result = "<?xml version=\"1.0\"?>" + writer;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        // Each value comes from the last TEXT event within its element, applied when it ends. Flags decide
        // whether a Value or Name belongs to ClientCert, a Parameter or a per-app list. Parse
        // errors are logged, and profiles completed before the error are returned.
        List<VpnProfile> parseProfiles(String s) {
            List<VpnProfile> profiles = new ArrayList<>();

            // These flags live across the whole document; isAlwaysOn in particular spans all
            // profiles, so a second profile with IsAlwaysOnVpn set true throws.
            boolean isPerApp = false, isParameters = false, isClientCert = false, isAlwaysOn = false;
            VpnProfile profile = new VpnProfile();
            String text = null, paramName = null, paramValue = null;
            StringReader reader = new StringReader(s);

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace awareness getName returns the local name, so prefixed tags still
                // match these comparisons.
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader);
                int eventType = parser.getEventType();
                String tag;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    tag = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Clearing text at each start tag means an empty element such as
                            // <Username/> stores null rather than the previous element's text.
                            text = null;
                            if (tag.equalsIgnoreCase("VPNProfile")) {
                                profile = new VpnProfile();
                            } else if (tag.equalsIgnoreCase("ClientCert")) {
                                isClientCert = true;
                            } else if (tag.equalsIgnoreCase("PerAppVPN")) {
                                profile.setPerApp(true);
                            } else if (tag.equalsIgnoreCase("CustomParameters")) {
                                profile.setHasCustomParameters(true);
                            } else if (tag.equalsIgnoreCase("Parameter")) {
                                isParameters = true;
                                paramName = null;
                                paramValue = null;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if (tag.equalsIgnoreCase("VPNProfile")) {
                                // Each profile is owned by the current owner package, which may
                                // still be null if no owner is known.
                                profile.setProfileOwner(defaultProfileName);
                                profiles.add(profile);
                            } else if (tag.equalsIgnoreCase("ProfileName")) {
                                profile.setProfileName(text);
                            } else if (tag.equalsIgnoreCase("ServerAddress")) {
                                profile.setServerAddress(text);
                            } else if (tag.equalsIgnoreCase("Username")) {
                                profile.setUsername(text);
                            } else if (tag.equalsIgnoreCase("Password")) {
                                profile.setPassword(text);
                            } else if (tag.equalsIgnoreCase("Value")) {    // ClientCert + CustomParams
                                if (isClientCert) {
                                    profile.setCertAlias(text);
                                    isClientCert = false;
                                }
                                if (isParameters) {
                                    paramValue = text;
                                }
                            } else if (tag.equalsIgnoreCase("Type")) {     // PerApp
                                if (profile.isPerApp()) {
                                    // Any Type text other than the allow label, compared without
                                    // case, sets the disallow type.
                                    profile.setPerAppAllowType(allowLabel.equalsIgnoreCase(text));
                                    isPerApp = true;
                                }
                            } else if (tag.equalsIgnoreCase("App")) {      // PerApp
                                if (isPerApp) {
                                    String sAppNames = profile.getPerAppAppNames();
                                    // App names are joined with commas, e.g. App elements "a" then
                                    // "b" give "a,b", the form serializeProfiles splits again.
                                    sAppNames = (sAppNames == null) ? text : sAppNames + "," + text;
                                    profile.setPerAppAppNames(sAppNames);
                                }
                            } else if (tag.equalsIgnoreCase("AppList")) {
                                isPerApp = false;
                            } else if (tag.equalsIgnoreCase("CustomParameters")) {
                                isParameters = false;
                            } else if (tag.equalsIgnoreCase("Parameter")) {
                                // Boolean parameters accept "Yes", "True" or "1"
                                boolean paramBoolVal = "Yes".equalsIgnoreCase(paramValue) || "True".equalsIgnoreCase(paramValue)
                                        || "1".equals(paramValue);
                                // Name and Value are applied only when the Parameter closes, so
                                // their order inside it does not matter. "userAgent" and
                                // "IntuneDeviceID" must match case exactly; the other names ignore
                                // case.
                                if ("disableL3Mode".equalsIgnoreCase(paramName)
                                        || "disableUserProfiles".equalsIgnoreCase(paramName)) {
                                    if (paramBoolVal)
                                        profile.setDisableUserProfiles("Yes");
                                } else if ("userAgent".equals(paramName)) {
                                    profile.setUserAgent(paramValue);
                                } else if ("XenMobileDeviceId".equalsIgnoreCase(paramName)) {
                                    profile.setProfileOwnerDeviceId(paramValue);
                                    profile.setDeviceIdType("udid");
                                } else if ("IntuneDeviceID".equals(paramName)) {
                                    profile.setProfileOwnerDeviceId(paramValue);
                                    profile.setDeviceIdType("signeddevice");
                                } else if ("ServerCertificatePins".equalsIgnoreCase(paramName)) {
                                    profile.setPinningConfig(paramValue);
                                } else if ("IsAlwaysOnVpn".equalsIgnoreCase(paramName)) {
                                    if (paramBoolVal && isAlwaysOn) {
                                        CtxLog.Error(TAG, "Multiple AlwaysOn Vpn profiles defined, this is not supported...");
                                        throw new IllegalStateException("Multiple AlwaysOn Vpn profiles defined, this is not supported...");
                                    }
                                    profile.setAlwaysOn(paramBoolVal);
                                    isAlwaysOn |= paramBoolVal;
                                }
                            } else if (tag.equalsIgnoreCase("Name")) {
                                if (isParameters) {
                                    paramName = text;
                                }
                            }
                            break;

                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;

                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                CtxLog.k(TAG, "Exception while parsing VPN profiles", e);
            }
            return profiles;
        }

        private String readDefaultProfileName() {
            SharedPreferences prefs = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
            // Gives "" rather than null when no default is stored, so the equalsIgnoreCase call in
            // removeProfile cannot fail on a null.
            return prefs.getString("DefaultProfileName", "");
        }

        private void storeDefaultProfileName(String s) {
            // Null or empty names are ignored, so this helper only ever sets a value;
            // clearDefaultProfileName removes it.
            if (!TextUtils.isEmpty(s)) {
                SharedPreferences prefs = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
                prefs.edit().putString("DefaultProfileName", s).apply();
            }
        }

        private void clearDefaultProfileName() {
            SharedPreferences prefs = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
            // apply() writes asynchronously, but later reads in this process already see the
            // removal.
            prefs.edit().remove("DefaultProfileName").apply();
        }

    };

    /**
     * Lives on the outer service so both onBind and the binder methods change the same owner
     * field.
     */
    private void setDefaultProfileName(String sProfileName) {
        this.defaultProfileName = sProfileName;
    }
}
