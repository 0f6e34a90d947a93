// Stand-in for androidx.room.InvalidationTracker (Room runtime, an AAR): knows the database's tables; nothing here observes them.
package androidx.room;

public class InvalidationTracker {
    final RoomDatabase mDatabase;
    final String[] mTableNames;

    public InvalidationTracker(RoomDatabase database, String... tableNames) {
        mDatabase = database;
        mTableNames = tableNames;
    }
}
