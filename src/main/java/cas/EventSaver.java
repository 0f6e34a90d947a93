/*
 * Persists events on one background HandlerThread named EventsSaver, so a caller hands an Event to
 * enqueueEvent and returns before the insert runs. A process-wide instance is created lazily
 * through Companion.getInstance(Context), which also takes the event DAO from the data store.
 */
package cas;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import datastore.DataStoreProvider;
import app.storage.BaseEventDao;

import com.pelvaro.cas.database.entity.Event;

public class EventSaver {
    public static final Companion Companion = new Companion();
    private static EventSaver instance;
    private final BaseEventDao eventDao;
    private final Handler handler;

    private EventSaver(final Context context) {
        this.eventDao = DataStoreProvider.getInstance(context).getEventDao();
        HandlerThread eventSaverThread = new HandlerThread("EventsSaver");
        eventSaverThread.start();
        // The Handler is bound to the new thread's Looper, so every posted insert runs there, one
        // at a time in post order.
        this.handler = new Handler(eventSaverThread.getLooper());
    }

    public static final EventSaver getInstance() {
        return instance;

    }

    public static final void setInstance(EventSaver saver) {
        instance = saver;
    }

    private static final void saveEvent(EventSaver saver, Event event) {
        Log.d("EventsSaver", "Saving the event to database");
        saver.eventDao.insertEvent(event);
    }

    public final void enqueueEvent(Event event) {
        this.handler.post(() -> {
            saveEvent(this, event);
        });
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized on the Companion object, so concurrent first calls through this method
         * create only one EventSaver; later calls ignore the context argument.
         */
        public final synchronized EventSaver getInstance(Context context) {
            if (EventSaver.getInstance() == null) {
                EventSaver.setInstance(new EventSaver(context));
            }

            return EventSaver.getInstance();
        }
    }
}
