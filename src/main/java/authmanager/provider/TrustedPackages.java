/*
 * Holds a fixed set of package names and hands out copies of it, so the stored set cannot be
 * changed through the class.
 */
package authmanager.provider;

import java.util.HashSet;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class TrustedPackages {
    private final HashSet packages = SetsKt.hashSetOf("com.pelvaro.authmanlitetestapp2", "com.pelvaro.mail.droid", "com.pelvaro.Receiver", "com.pelvaro.Receiver.chrome.beta", "com.pelvaro.intelligent_workspace", "com.pelvaro.authmanlitetestapp", "com.pelvaro.CitrixVPN", "com.pelvaro.sharefile", "com.pelvaro.sharefile.stetho", "com.sharefile.xenmobile", "com.pelvaro.worxedit.xenmobile", "com.pelvaro.sharefile.cigna");

    /**
     * toHashSet builds a new HashSet on each call, so callers may modify the result freely.
     */
    public final HashSet getPackages() {
        return CollectionsKt.toHashSet(this.packages);
    }
}
