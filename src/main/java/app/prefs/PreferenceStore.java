/*
 * Wraps one private SharedPreferences file behind a lazily created, process-wide instance. It
 * exposes a single boolean flag that records whether the event-send service is scheduled.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private static PreferenceStore instance;

    private final SharedPreferences prefs;

    // Access via getInstance, this is a singleton class
    private PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    /**
     * synchronized makes concurrent first calls share one instance. Only the first call's context
     * opens the file; later contexts are ignored.
     */
    public synchronized static PreferenceStore getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceStore(context);

        return instance;
    }

    private static String getPrefsName() {
        return "CAS.Preference";
    }

    public boolean isEventSendServiceScheduled() {
        final String scheduled = "IS_EVENT_SEND_SERVICE_SCHEDULED";
        // Returns false when the key has never been written.
        return prefs.getBoolean(scheduled, false);
    }

    public void setEventSendServiceScheduled(boolean isServiceScheduled) {
        final String scheduled = "IS_EVENT_SEND_SERVICE_SCHEDULED";
        // apply updates the value in memory at once and writes it to disk in the background.
        prefs.edit().putBoolean(scheduled, isServiceScheduled).apply();
    }
}
