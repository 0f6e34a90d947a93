/*
 * Looks up a package's signers through PackageManager and turns each one into an int with
 * Signature.hashCode(). getPackageSignatureValues fetches the PackageInfo with the flag the
 * running API level supports, and getSignatureValues reads whichever signer field that flag
 * filled.
 */
package authmanager.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Hashes a package's signing certificates, the values CertHashUtils compares with the trusted
 * set and with other packages.
 */
public final class AppCertHashGenerator {
    public final List<Integer> getPackageSignatureValues(Context context, String packageName) throws PackageManager.NameNotFoundException {
        boolean signingCertificates = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        // On API 28 and later signingInfo is requested, and earlier releases fill only the older
        // signatures array; an unknown package throws NameNotFoundException to the caller.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, signingCertificates ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        return getSignatureValues(packageName, packageInfo);
    }

    public final List<Integer> getSignatureValues(String packageName, PackageInfo packageInfo) {
        Signature[] signatures = packageInfo.signatures;
        // A present signingInfo takes over from the older array, giving the APK's current content
        // signers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        }
        List<Integer> values = new ArrayList<>();
        // Neither field filled yields an empty list, not null.
        if (signatures != null) {
            for (Signature signature : signatures) {
                values.add(signature.hashCode());
            }
        }
        return values;
    }
}
