/*
 * Decides which installed apps and which calling packages are trusted, based on their signing
 * data. The build flags set the policy. In a shared-signing build, trust means sharing at least
 * one signature value with this app. In a debug build, the trusted list comes from a separate
 * provider, and isTrustedCaller accepts every caller. Otherwise, trust means at least one
 * signature value appears in the fixed TrustedSignatureHashes set. Five Lazy delegates resolve
 * their collaborators from the Koin root scope on first use, and every signature comparison goes
 * through the two matching loops at the end, which log a hit.
 */
package authmanager.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.common.BuildUtils;
import app.jobs.KeyValueListener;
import app.di3.KoinPropertyHost;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import kotlin.collections.CollectionsKt;

public final class CertHashUtils implements KoinPropertyHost {
    /**
     * Indexed by the getters below, in the order buildUtils, logger, debug provider, trusted
     * hashes, generator; each getter reads its own slot before returning the Lazy value.
     */
    static final KProperty[] propertyDelegates = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertHashUtils.class), "buildUtils", "getBuildUtils()Lcom/pelvaro/authmanagerlite/common/BuildUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertHashUtils.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertHashUtils.class), "debugTrustedAppsProvider", "getDebugTrustedAppsProvider()Lcom/pelvaro/authmanagerlite/sso/DebugTrustedAppsProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertHashUtils.class), "trustedAppCertHashProvider", "getTrustedAppCertHashProvider()Lcom/pelvaro/authmanagerlite/sso/TrustedAppCertHashProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CertHashUtils.class), "appCertHashGenerator", "getAppCertHashGenerator()Lcom/pelvaro/authmanagerlite/sso/AppCertHashGenerator;"))};
    /**
     * Tag passed to every logger call made by this class.
     */
    private final String certHashLogTag = "CertHashUtils";
    /**
     * None of these five delegates is resolved in the constructor; each calls into Koin the first
     * time its getter runs.
     */
    private final Lazy appCertHashGenerator$delegate;
    private final Lazy buildUtils$delegate;
    private final Lazy debugTrustedAppsProvider$delegate;
    private final Lazy logger$delegate;
    private final Lazy trustedAppCertHashes$delegate;

    @Override // app.di3.KoinPropertyHost
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * getKoin is called here, so Koin must already be resolvable when an instance is created, even
     * though the dependencies themselves are fetched later.
     */
    public CertHashUtils() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.buildUtils$delegate = LazyKt.lazy(new CertHashBuildUtilsLazy(rootScope, null, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger$delegate = LazyKt.lazy(new CertHashLoggerLazy(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.debugTrustedAppsProvider$delegate = LazyKt.lazy(new CertHashDebugProviderLazy(rootScope3, null, null));
        Scope rootScope4 = getKoin().getScopeRegistry().getRootScope();
        this.trustedAppCertHashes$delegate = LazyKt.lazy(new CertHashTrustedHashesLazy(rootScope4, null, null));
        Scope rootScope5 = getKoin().getScopeRegistry().getRootScope();
        this.appCertHashGenerator$delegate = LazyKt.lazy(new CertHashGeneratorLazy(rootScope5, null, null));
    }

    /**
     * Chooses the source by precedence: a shared-signing build wins over a debug build, and the
     * hash list is the fallback. For example, in a shared-signing build where this app and two
     * others share a signature value, the scan finds three packages and this method returns the
     * other two. A NameNotFoundException from reading this app's own package info propagates to
     * the caller.
     */
    public final Set<String> getTrustedPackages(Context context) throws PackageManager.NameNotFoundException {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String packageName = context.getPackageName();
        HashSet<String> collectSharedSignaturePackages = getBuildUtils().isSharedSigningBuild() ? collectSharedSignaturePackages(context) : getBuildUtils().isDebugBuild() ? getDebugTrustedAppsProvider().getPackages() : collectTrustedPackages(context);
        // Both signature scans can include this app itself, so its name is always dropped from the
        // result.
        collectSharedSignaturePackages.remove(packageName);
        return collectSharedSignaturePackages;
    }

    public final boolean isTrustedCaller(Context context, Uri uri, String str) {
        // Evaluated left to right with short-circuiting. A debug build accepts any caller without
        // any signature check. This app's own package is accepted next. Then the shared-signing
        // flag picks exactly one of the two signature checks. Both signature checks return false
        // unless uri, context and the caller name are all non-null, though uri is not otherwise
        // used.
        return getBuildUtils().isDebugBuild() || isOwnPackage(context, str) || (getBuildUtils().isSharedSigningBuild() && matchesCallerSignature(context, uri, str)) || (!getBuildUtils().isSharedSigningBuild() && checkPackageTrusted(context, uri, str));
    }

    public final boolean isOwnPackage(Context context, String str) {
        // A null caller name is never own. With a null context, the name is compared against null,
        // which also fails for any non-null name.
        return str != null && Intrinsics.areEqual(str, context != null ? context.getPackageName() : null);
    }

    private final BuildUtils getBuildUtils() {
        Lazy lazy = this.buildUtils$delegate;
        KProperty kProperty = propertyDelegates[0];
        // The first call performs the Koin lookup; later calls return the cached instance.
        return (BuildUtils) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty kProperty = propertyDelegates[1];
        return (KeyValueListener) lazy.getValue();
    }

    private final TrustedPackages getDebugTrustedAppsProvider() {
        Lazy lazy = this.debugTrustedAppsProvider$delegate;
        KProperty kProperty = propertyDelegates[2];
        return (TrustedPackages) lazy.getValue();
    }

    private final TrustedSignatureHashes getTrustedAppCertHashes() {
        Lazy lazy = this.trustedAppCertHashes$delegate;
        KProperty kProperty = propertyDelegates[3];
        return (TrustedSignatureHashes) lazy.getValue();
    }

    private final AppCertHashGenerator getAppCertHashGenerator() {
        Lazy lazy = this.appCertHashGenerator$delegate;
        KProperty kProperty = propertyDelegates[4];
        return (AppCertHashGenerator) lazy.getValue();
    }

    /**
     * Keeps each installed package with at least one signature value in the trusted hash set; the
     * result can contain this app too.
     */
    private final HashSet<String> collectTrustedPackages(Context context) {
        HashSet<String> hashSet = new HashSet<>();
        Iterator<PackageInfo> it = getInstalledPackageInfos(context).iterator();
        while (it.hasNext()) {
            PackageInfo next = it.next();
            String str = next.packageName;
            Intrinsics.checkExpressionValueIsNotNull(str, "info.packageName");
            if (hasTrustedSignature(str, next)) {
                hashSet.add(next.packageName);
            }
        }
        return hashSet;
    }

    /**
     * Returns false for any null argument without logging. Any exception from the lookup, such as
     * an uninstalled caller, is caught, logged through onFailed, and turned into false, so this
     * never throws.
     */
    private final boolean checkPackageTrusted(Context context, Uri uri, String str) {
        boolean isPackageTrusted;
        if (uri != null && context != null && str != null) {
            try {
                isPackageTrusted = isPackageTrusted(context, str);
                return isPackageTrusted;
            } catch (Exception e) {
                getLogger().onFailed(this.certHashLogTag, e.getMessage() + "  error? " + e);
                return false;
            }
        }
        isPackageTrusted = false;
        return isPackageTrusted;
    }

    /**
     * Asks the generator for the caller's signature values by package name and tests them against
     * the fixed hash set.
     */
    private final boolean isPackageTrusted(Context context, String str) throws PackageManager.NameNotFoundException {
        return containsTrustedSignature(getAppCertHashGenerator().getPackageSignatureValues(context, str), getTrustedAppCertHashes().getSignatureHashes(), str);
    }

    /**
     * Compares every installed package with this app's own signing data, so this app matches
     * itself whenever it has any signature value.
     */
    private final HashSet<String> collectSharedSignaturePackages(Context context) throws PackageManager.NameNotFoundException {
        Set<PackageInfo> installedPackageInfos = getInstalledPackageInfos(context);
        HashSet<String> hashSet = new HashSet<>();
        for (PackageInfo packageInfo : installedPackageInfos) {
            // Re-reads this app's own package info for each installed package; if that read fails,
            // the exception leaves the method.
            if (packagesShareSignature(getOwnPackageInfo(context), packageInfo)) {
                hashSet.add(packageInfo.packageName);
            }
        }
        return hashSet;
    }

    /**
     * Mirrors checkPackageTrusted: z stays false on null input or on any caught exception, which
     * is logged. Otherwise it is true only if the caller shares a signature value with this app.
     */
    private final boolean matchesCallerSignature(Context context, Uri uri, String str) {
        boolean z = false;
        if (uri != null && context != null && str != null) {
            try {
                PackageInfo ownPackageInfo = getOwnPackageInfo(context);
                PackageManager packageManager = context.getPackageManager();
                Intrinsics.checkExpressionValueIsNotNull(packageManager, "context.packageManager");
                z = packagesShareSignature(ownPackageInfo, getPackageInfoWithSignatures(packageManager, str));
            } catch (Exception e) {
                getLogger().onFailed(this.certHashLogTag, e.getMessage() + "  error? " + e);
            }
            return z;
        }
        return z;
    }

    /**
     * The second package's name is the one logged on a match; apart from that, the order of the
     * arguments does not change the result.
     */
    private final boolean packagesShareSignature(PackageInfo packageInfo, PackageInfo packageInfo2) {
        List<Integer> signatureValues = getAppCertHashGenerator().getSignatureValues(packageInfo.packageName, packageInfo);
        List<Integer> signatureValues2 = getAppCertHashGenerator().getSignatureValues(packageInfo2.packageName, packageInfo2);
        String str = packageInfo2.packageName;
        Intrinsics.checkExpressionValueIsNotNull(str, "packageInfo.packageName");
        return signaturesShared(signatureValues, signatureValues2, str);
    }

    private final PackageInfo getOwnPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        Intrinsics.checkExpressionValueIsNotNull(packageManager, "context.packageManager");
        String packageName = context.getPackageName();
        Intrinsics.checkExpressionValueIsNotNull(packageName, "context.packageName");
        return getPackageInfoWithSignatures(packageManager, packageName);
    }

    private final PackageInfo getPackageInfoWithSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo;
        // Uses the same flag choice as getInstalledPackageInfos, so a single-package lookup and
        // the full scan request the same kind of signing data.
        if (getBuildUtils().supportsSigningCertificates()) {
            // PackageManager throws NameNotFoundException when no package with this name is
            // installed.
            packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_SIGNING_CERTIFICATES);
            Intrinsics.checkExpressionValueIsNotNull(packageInfo, "packageManager.getPackag\u2026GET_SIGNING_CERTIFICATES)");
        } else {
            packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_SIGNATURES);
            Intrinsics.checkExpressionValueIsNotNull(packageInfo, "packageManager.getPackag\u2026geManager.GET_SIGNATURES)");
        }
        return packageInfo;
    }

    private final boolean hasTrustedSignature(String str, PackageInfo packageInfo) {
        return containsTrustedSignature(getAppCertHashGenerator().getSignatureValues(str, packageInfo), getTrustedAppCertHashes().getSignatureHashes(), str);
    }

    /**
     * True on the first value of list2 that is also in list; for example, list [5, 9] and list2
     * [7, 9] match at 9. An empty list2 gives false.
     */
    private final boolean signaturesShared(List<Integer> list, List<Integer> list2, String str) {
        Iterator<Integer> it = list2.iterator();
        while (true) {
            if (!it.hasNext()) {
                return false;
            }
            if (list.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                getLogger().onStarted(this.certHashLogTag, "Got matching signature for " + str);
                return true;
            }
        }
    }

    /**
     * Same scan as signaturesShared, but tested against a set; for example, values [3, 8] with set
     * {8} match on the second value, and an empty value list gives false.
     */
    private final boolean containsTrustedSignature(List<Integer> list, Set<Integer> set, String str) {
        Iterator<Integer> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                return false;
            }
            if (set.contains(Integer.valueOf(((Number) it.next()).intValue()))) {
                getLogger().onStarted(this.certHashLogTag, "Got matching signature for " + str);
                return true;
            }
        }
    }

    /**
     * Picks the signing-data flag from the build utils, then returns the installed packages as a
     * set for the scans above.
     */
    private final Set<PackageInfo> getInstalledPackageInfos(Context context) {
        List<PackageInfo> installedPackages;
        PackageManager packageManager = context.getPackageManager();
        if (getBuildUtils().supportsSigningCertificates()) {
            installedPackages = packageManager.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES);
            Intrinsics.checkExpressionValueIsNotNull(installedPackages, "packageManager.getInstal\u2026GET_SIGNING_CERTIFICATES)");
        } else {
            installedPackages = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
            Intrinsics.checkExpressionValueIsNotNull(installedPackages, "packageManager.getInstal\u2026geManager.GET_SIGNATURES)");
        }
        return CollectionsKt.toSet(installedPackages);
    }
}
