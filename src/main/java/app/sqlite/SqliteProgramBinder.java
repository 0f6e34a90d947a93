/*
 * Adapts Android's SQLiteProgram to the db.sqlite SqliteProgram interface by forwarding each bind
 * and close call unchanged. Bind indexes follow SQLiteProgram and count from 1.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import db.sqlite.SqliteProgram;

class SqliteProgramBinder implements SqliteProgram {

    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program){
        this.program = program;
    }

    /**
     * Android's bindString and bindBlob reject null values, so use bindNull for SQL NULL.
     */
    @Override
    public void bindString(int i, String str) {
        program.bindString(i, str);
    }

    @Override
    public void bindNull(int i) {
        program.bindNull(i);
    }

    @Override
    public void bindDouble(int i, double v) {
        program.bindDouble(i, v);
    }

    @Override
    public void bindLong(int i, long l) {
        program.bindLong(i, l);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void bindBlob(int i, byte[] bytes) {
        program.bindBlob(i, bytes);
    }
}
