// Stand-in for androidx.room.RoomOpenHelper (Room runtime, an AAR): creates the schema, checks its identity hash on open.
package androidx.room;

import android.database.Cursor;

import db.sqlite.SqliteDatabase;
import db.sqlite.SqliteOpenHelper;

public class RoomOpenHelper extends SqliteOpenHelper.Callback {
    private final Delegate mDelegate;
    private final String mIdentityHash;
    private final String mLegacyHash;

    public RoomOpenHelper(DatabaseConfiguration configuration, Delegate delegate, String identityHash, String legacyHash) {
        super(delegate.version);
        mDelegate = delegate;
        mIdentityHash = identityHash;
        mLegacyHash = legacyHash;
    }

    @Override
    public void onCreate(SqliteDatabase db) {
        mDelegate.createAllTables(db);
        mDelegate.validateMigration(db);
        mDelegate.onCreate(db);
    }

    /** No migrations are declared, so any version change is refused. */
    @Override
    public void onUpgrade(SqliteDatabase db, int oldVersion, int newVersion) {
        // The library runs migrations added to the builder or, if allowed, drops and recreates the
        // tables; this stub has neither, so every upgrade throws.
        throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
    }

    @Override
    public void onOpen(SqliteDatabase db) {
        String hash = null;
        try (Cursor cursor = db.rawQuery(RoomMasterTable.READ_QUERY)) {
            if (cursor.moveToFirst()) {
                hash = cursor.getString(0);
            }
        }
        if (!mIdentityHash.equals(hash) && !mLegacyHash.equals(hash)) {
            throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed schema but forgot to update the version number.");
        }
        mDelegate.onOpen(db);
    }

    public abstract static class Delegate {
        public final int version;

        public Delegate(int version) {
            this.version = version;
        }

        protected abstract void dropAllTables(SqliteDatabase database);

        protected abstract void createAllTables(SqliteDatabase database);

        protected abstract void onOpen(SqliteDatabase database);

        protected abstract void onCreate(SqliteDatabase database);

        protected abstract void validateMigration(SqliteDatabase db);
    }
}
