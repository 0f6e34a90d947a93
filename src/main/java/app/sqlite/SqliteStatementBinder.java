/*
 * Extends the program binder with statement execution. It keeps the SQLiteStatement typed so that
 * executeUpdateDelete, which returns rows affected, and executeInsert, which returns the new row
 * ID or -1, can be forwarded.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.sqlite.SqliteStatement;

class SqliteStatementBinder extends SqliteProgramBinder implements SqliteStatement {

    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement){
        // The superclass field and this one refer to the same object, so binds and executions act
        // on one statement.
        super(statement);
        this.statement = statement;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }
}
