package db.sqlite;

import java.io.Closeable;

/**
 * Target for positional binding. SimpleSqliteQuery.bindAll starts at index 1. Closeable, so it is
 * closed after use.
 */
public interface SqliteProgram extends Closeable {

    /**
     * Bind a String value to an index position.
     */
    public void bindString(int index, String value);

    /**
     * Bind a NULL value to an index position.
     */
    public void bindNull(int index);

    /**
     * Bind a double value to an index position.
     */
    public void bindDouble(int index, double value);

    /**
     * Bind a long value to an index position.
     */
    public void bindLong(int index, long value);

    /**
     * Bind a BLOB value to an index position.
     */
    public void bindBlob(int index, byte[] blob);
}
