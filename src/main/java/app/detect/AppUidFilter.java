/*
 * Decides whether a Linux uid may pass by checking it against the uids of a list of Android
 * package names, which it resolves through PackageManager. The constructor either sets a "*"
 * wildcard flag or resolves every name through loadUids. addPackages and removePackages keep the
 * name list and the uid list in step, and isUidAllowed reads both. Every method that touches the
 * lists is synchronized on the instance.
 */
package app.detect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.Iterator;

public class AppUidFilter {
    private ArrayList allowedPackages = new ArrayList();
    private ArrayList allowedUids = new ArrayList();
    private PackageManager packageManager;
    private boolean allowAll;

    /**
     * The given list is stored, not copied, so when loadUids drops an unknown name it also drops
     * it from the caller's list. A null list leaves both lists empty, so only this process's own
     * uid passes.
     */
    public AppUidFilter(ArrayList packageNames, Context context) {
        this.packageManager = context.getPackageManager();
        if (packageNames != null) {
            this.allowedPackages = packageNames;
            // A "*" entry allows every app
            if (packageNames.contains("*")) {
                this.allowAll = true;
                return;
            }
        }
        loadUids();
    }

    /**
     * Names already listed are skipped. A name PackageManager cannot find is logged and left out
     * of both lists.
     */
    public synchronized void addPackages(ArrayList packageNames) {
        Iterator it = packageNames.iterator();
        while (it.hasNext()) {
            String packageName = (String) it.next();
            if (!this.allowedPackages.contains(packageName)) {
                try {
                    ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
                    this.allowedUids.add(Integer.valueOf(applicationInfo.uid));
                    this.allowedPackages.add(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    CtxLog.Info("AppDetector", "App not found - 2 " + packageName);
                }
            }
        }
    }

    /**
     * Returns 1 or 0 rather than a boolean. The uid of this process passes even when no package
     * lists it.
     */
    public synchronized int isUidAllowed(int uid) {
        if (this.allowAll || this.allowedUids.contains(Integer.valueOf(uid)) || Process.myUid() == uid) {
            CtxLog.g("AppDetector", "allowed App uid " + uid);
            return 1;
        }
        CtxLog.g("AppDetector", "uid: " + uid + " not allowed");
        return 0;
    }

    protected synchronized void loadUids() {
        Iterator it = this.allowedPackages.iterator();
        while (it.hasNext()) {
            String packageName = (String) it.next();
            try {
                ApplicationInfo applicationInfo = this.packageManager.getApplicationInfo(packageName, 0);
                this.allowedUids.add(Integer.valueOf(applicationInfo.uid));
            } catch (PackageManager.NameNotFoundException e) {
                CtxLog.Info("AppDetector", "App not found - 1" + packageName);
                it.remove();
            }
        }
    }

    /**
     * Uids are rebuilt from the remaining names rather than removed one by one, so a uid shared
     * with a package still listed stays allowed.
     */
    public synchronized void removePackages(ArrayList packageNames) {
        this.allowedPackages.removeAll(packageNames);
        this.allowedUids.clear();
        loadUids();
    }
}
