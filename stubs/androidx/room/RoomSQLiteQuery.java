// Stand-in for androidx.room.RoomSQLiteQuery (Room runtime, an AAR): a query that keeps its bound arguments until it runs.
package androidx.room;

import db.sqlite.SimpleSqliteQuery;
import db.sqlite.SqliteProgram;
import db.sqlite.SqliteQuery;

public class RoomSQLiteQuery implements SqliteQuery, SqliteProgram {
    private final String mQuery;
    private final Object[] mBindings;

    private RoomSQLiteQuery(String query, int argumentCount) {
        mQuery = query;
        mBindings = new Object[argumentCount];
    }

    /**
     * Makes a new query on each call; the library reuses pooled instances, which release()
     * returns, but release does nothing here.
     */
    public static RoomSQLiteQuery acquire(String query, int argumentCount) {
        return new RoomSQLiteQuery(query, argumentCount);
    }

    public void release() {
    }

    @Override
    public String getSql() {
        return mQuery;
    }

    @Override
    public void bindTo(SqliteProgram program) {
        SimpleSqliteQuery.bindAll(program, mBindings);
    }

    @Override
    public void bindNull(int index) {
        mBindings[index - 1] = null;
    }

    @Override
    public void bindLong(int index, long value) {
        mBindings[index - 1] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        mBindings[index - 1] = value;
    }

    @Override
    public void bindString(int index, String value) {
        mBindings[index - 1] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        mBindings[index - 1] = value;
    }

    @Override
    public void close() {
    }
}
