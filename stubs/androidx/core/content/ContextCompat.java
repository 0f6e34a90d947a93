// Stands in for androidx.core.content.ContextCompat (AndroidX core), over the framework calls of API 26 and up.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

public class ContextCompat {
    public static final int RECEIVER_EXPORTED = 0x2;
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    protected ContextCompat() { }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context.registerReceiver(receiver, filter, flags);
        // Below API 33 flags are ignored; the library still keeps RECEIVER_NOT_EXPORTED receivers
        // private.
        return context.registerReceiver(receiver, filter);
    }
}
