// Stand-in for androidx.room.RoomDatabase (Room runtime, an AAR): opens the database through the generated helper, runs transactions and queries.
package androidx.room;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import db.sqlite.SqliteDatabase;
import db.sqlite.SqliteOpenHelper;
import db.sqlite.SqliteQuery;
import db.sqlite.SqliteStatement;

import java.util.List;

public abstract class RoomDatabase {
    protected volatile SqliteDatabase mDatabase;
    protected List<Callback> mCallbacks;
    private SqliteOpenHelper mOpenHelper;
    private InvalidationTracker mInvalidationTracker;

    public void init(DatabaseConfiguration configuration) {
        mOpenHelper = createOpenHelper(configuration);
        mInvalidationTracker = createInvalidationTracker();
    }

    protected abstract SqliteOpenHelper createOpenHelper(DatabaseConfiguration config);

    protected abstract InvalidationTracker createInvalidationTracker();

    /** Nothing observes the tables, so there are no triggers to set up. */
    protected void internalInitInvalidationTracker(SqliteDatabase db) {
    }

    /**
     * Always refuses the main thread; the library skips this check when the builder allowed
     * main-thread queries, which this stub's builder cannot set.
     */
    public void assertNotMainThread() {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
    }

    public SqliteStatement compileStatement(String sql) {
        assertNotMainThread();
        return mOpenHelper.getWritableDatabase().compileStatement(sql);
    }

    public Cursor query(SqliteQuery query) {
        assertNotMainThread();
        return mOpenHelper.getWritableDatabase().query(query);
    }

    public void beginTransaction() {
        assertNotMainThread();
        mOpenHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    public abstract static class Callback {
        public void onCreate(SqliteDatabase db) {
        }

        public void onOpen(SqliteDatabase db) {
        }
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context mContext;
        private final Class<T> mDatabaseClass;
        private final String mName;
        private SqliteOpenHelper.Factory mFactory;

        Builder(Context context, Class<T> klass, String name) {
            mContext = context;
            mDatabaseClass = klass;
            mName = name;
        }

        public Builder<T> openHelperFactory(SqliteOpenHelper.Factory factory) {
            mFactory = factory;
            return this;
        }

        /** Instantiates the generated class named <Database>_Impl beside the database class. */
        public T build() {
            T db;
            try {
                db = mDatabaseClass.cast(Class.forName(mDatabaseClass.getName() + "_Impl").getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + mDatabaseClass.getCanonicalName(), e);
            }
            // A factory left unset stays null here, while the library's build falls back to its
            // framework SQLite factory.
            db.init(new DatabaseConfiguration(mContext, mName, mFactory));
            return db;
        }
    }
}
