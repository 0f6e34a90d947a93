// Stand-in for androidx.browser's CustomTabsClient: binds a browser's Custom Tabs service.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;

public final class CustomTabsClient {
    CustomTabsClient() {
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    /**
     * Always true and sends nothing, while AndroidX asks the bound browser service and can return
     * false.
     */
    public boolean warmup(long flags) {
        return true;
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession(callback);
    }
}
