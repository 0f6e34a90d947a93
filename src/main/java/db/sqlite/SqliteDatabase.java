/*
 * Declares a closeable database handle with raw SQL execution, statement compilation, cursor
 * queries from raw text or a SqliteQuery, transaction begin, success marking and end, and lookups
 * of the path, the open state and the attached databases.
 */
package db.sqlite;

import android.database.Cursor;

import java.io.Closeable;
import java.util.List;

public interface SqliteDatabase extends Closeable {

    public void execSql(String sql);

    public SqliteStatement compileStatement(String sql);

    public boolean inTransaction();

    public void beginTransaction();

    public String getPath();

    public boolean isOpen();

    public Cursor rawQuery(String sql);

    public Cursor query(SqliteQuery query);

    public void setTransactionSuccessful();

    public void endTransaction();

    public List getAttachedDbs();
}
