// Stand-in for androidx.room.EntityInsertionAdapter (Room runtime, an AAR): binds an entity into the shared INSERT statement.
package androidx.room;

import app.session.LazySession;

import db.sqlite.SqliteStatement;

public abstract class EntityInsertionAdapter<T> extends LazySession {
    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SqliteStatement statement, T entity);

    public final long insertAndReturnId(T entity) {
        final SqliteStatement stmt = getSession();
        try {
            bind(stmt, entity);
            return stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
