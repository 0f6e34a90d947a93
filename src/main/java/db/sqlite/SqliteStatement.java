/*
 * Adds update/delete and insert execution, returning an int and a long respectively, to a bindable
 * program.
 */
package db.sqlite;

public interface SqliteStatement extends SqliteProgram {

    public int executeUpdateDelete();

    public long executeInsert();

}
