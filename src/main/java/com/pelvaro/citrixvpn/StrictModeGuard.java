/*
 * Relaxes the StrictMode VM policy for a while and puts the earlier policy back when closed, for
 * use in try-with-resources. permissiveScope() saves the current VM policy, sets LAX, and returns
 * a guard holding the saved policy.
 */
package com.pelvaro.citrixvpn;

import android.os.StrictMode;

import java.io.Closeable;

public class StrictModeGuard implements Closeable {
    private final StrictMode.ThreadPolicy threadPolicy;
    private final StrictMode.VmPolicy vmPolicy;

    private StrictModeGuard(StrictMode.ThreadPolicy threadPolicy, StrictMode.VmPolicy vmPolicy) {
        this.threadPolicy = threadPolicy;
        this.vmPolicy = vmPolicy;
    }

    public static StrictModeGuard permissiveScope() {
        StrictMode.VmPolicy oldVmPolicy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        return new StrictModeGuard(oldVmPolicy);
    }

    private StrictModeGuard(StrictMode.VmPolicy vmPolicy) {
        this(null, vmPolicy);
    }

    @Override
    public void close() {
        // Guards from permissiveScope() carry no thread policy, so only the VM policy is restored.
        if(threadPolicy != null) {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        if(vmPolicy != null) {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }
}
