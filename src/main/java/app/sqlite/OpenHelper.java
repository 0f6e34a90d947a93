/*
 * Adapts the platform SQLiteOpenHelper to the db.sqlite interfaces. The anonymous subclass
 * forwards the configure, create, upgrade and open steps to the Callback, each with the database
 * wrapped. getWritableDatabase hands out the same cached wrapper. Statements and query arguments
 * go through binder adapters.
 */
package app.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import db.sqlite.SqliteDatabase;
import db.sqlite.SqliteOpenHelper;
import db.sqlite.SqliteQuery;
import db.sqlite.SqliteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * SqliteOpenHelper over Android's SQLiteOpenHelper: each step of the platform helper is passed to
 * the callback with the database wrapped as a SqliteDatabase.
 */
final class OpenHelper implements SqliteOpenHelper {

    private final SQLiteOpenHelper delegate;
    private Database wrapped;

    OpenHelper(Context context, String name, final Callback callback) {
        // The platform helper rejects a version below 1. The null factory gives default cursors to
        // ordinary queries.
        this.delegate = new SQLiteOpenHelper(context, name, null, callback.version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // The platform runs these steps inside getWritableDatabase while opening:
                // configure first, then create or upgrade, then open.
                callback.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                callback.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                callback.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                callback.onOpen(wrap(db));
            }
        };
    }

    /**
     * A wrapper is reused while the SQLiteDatabase is the same object, so the one given to
     * onCreate is the one later returned. A reopened database is a new object and gets a new
     * wrapper. Synchronized because callbacks and callers may be on different threads.
     */
    private synchronized Database wrap(SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) {
            wrapped = new Database(db);
        }
        return wrapped;
    }

    @Override
    public SqliteDatabase getWritableDatabase() {
        // Opening may run the create or upgrade callbacks before this returns.
        return wrap(delegate.getWritableDatabase());
    }

    @Override
    public void close() {
        // The cached wrapper still refers to the closed database until the next open replaces it.
        delegate.close();
    }

    /**
     * Passes every call to the platform database; query binds the SqliteQuery's arguments through
     * a cursor factory, so each keeps its own type.
     */
    private static final class Database implements SqliteDatabase {
        private final SQLiteDatabase db;

        Database(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public void execSql(String sql) {
            db.execSQL(sql);
        }

        @Override
        public SqliteStatement compileStatement(String sql) {
            return new SqliteStatementBinder(db.compileStatement(sql));
        }

        @Override
        public boolean inTransaction() {
            return db.inTransaction();
        }

        @Override
        public void beginTransaction() {
            db.beginTransaction();
        }

        @Override
        public String getPath() {
            return db.getPath();
        }

        @Override
        public boolean isOpen() {
            return db.isOpen();
        }

        @Override
        public Cursor rawQuery(String sql) {
            return db.rawQuery(sql, null);
        }

        @Override
        public Cursor query(final SqliteQuery query) {
            // The factory runs after the SQL is compiled. Binding the query's arguments to the
            // program there keeps each value's own type, where selectionArgs would bind only
            // strings. The empty array binds nothing itself.
            return db.rawQueryWithFactory((database, driver, table, program) -> {
                query.bindTo(new SqliteProgramBinder(program));
                return new SQLiteCursor(driver, table, program);
            }, query.getSql(), new String[0], null);
        }

        @Override
        public void setTransactionSuccessful() {
            db.setTransactionSuccessful();
        }

        @Override
        public void endTransaction() {
            db.endTransaction();
        }

        @Override
        public List getAttachedDbs() {
            List<Pair<String, String>> dbs = db.getAttachedDbs();
            // Callers get an empty list instead of null.
            return dbs == null ? new ArrayList<>() : dbs;
        }

        @Override
        public void close() {
            db.close();
        }
    }
}
