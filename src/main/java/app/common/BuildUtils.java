package app.common;

import android.os.Build;

/**
 * Build and platform facts the token sharing depends on. This is a release build that signs with
 * its own certificate, so trust goes by certificate hash and the stored data is encrypted.
 */
public final class BuildUtils {
    public final boolean isDebugBuild() {
        return false;
    }

    public final boolean isSharedSigningBuild() {
        return false;
    }

    public final boolean isCryptoEnabled() {
        return true;
    }

    public final boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public final boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public final boolean supportsSigningCertificates() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
