// Stands in for androidx.localbroadcastmanager.content.LocalBroadcastManager (AndroidX localbroadcastmanager): delivers intents to receivers in this process, on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Object[]> receivers = new ArrayList<>();

    private LocalBroadcastManager(Context context) { appContext = context; }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(new Object[] {receiver, filter});
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.removeIf(entry -> entry[0] == receiver);
    }

    /** Returns whether any receiver matched; they get the intent later on the main thread. */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = match(intent);
        if (matched.isEmpty()) return false;
        mainHandler.post(() -> { for (BroadcastReceiver r : matched) r.onReceive(appContext, intent); });
        return true;
    }

    /**
     * Runs only this intent's receivers, at once on the calling thread; the library's version also
     * delivers any broadcasts still pending from sendBroadcast.
     */
    public void sendBroadcastSync(Intent intent) {
        for (BroadcastReceiver r : match(intent)) r.onReceive(appContext, intent);
    }

    private synchronized List<BroadcastReceiver> match(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        for (Object[] entry : receivers) {
            if (((IntentFilter) entry[1]).match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched.add((BroadcastReceiver) entry[0]);
            }
        }
        return matched;
    }
}
