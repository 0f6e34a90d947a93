/*
 * Lazily builds one Room AppDatabase per process and hands it out. Double-checked locking on the
 * volatile field ensures that concurrent first callers build it only once.
 */
package datastore;

import android.content.Context;

import androidx.room.Room;

import com.pelvaro.cas.database.AppDatabase;

import app.sqlite.OpenHelperFactory;

/**
 * Holds the one AppDatabase of the process, built on first use with the application context.
 */
public final class DataStoreProvider {
    private static volatile AppDatabase instance;

    private DataStoreProvider() {
    }

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DataStoreProvider.class) {
                if (instance == null) {
                    // The application context is used so the cached database never holds on to a
                    // caller's activity. After the first build, every later call ignores its
                    // context argument.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "cas.db")
                            .openHelperFactory(new OpenHelperFactory())
                            .build();
                }
            }
        }
        return instance;
    }
}
