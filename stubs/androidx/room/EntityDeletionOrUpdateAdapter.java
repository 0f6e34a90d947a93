// Stand-in for androidx.room.EntityDeletionOrUpdateAdapter (Room runtime, an AAR): binds entities into the shared DELETE or UPDATE statement.
package androidx.room;

import app.session.LazySession;

import db.sqlite.SqliteStatement;

public abstract class EntityDeletionOrUpdateAdapter<T> extends LazySession {
    public EntityDeletionOrUpdateAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SqliteStatement statement, T entity);

    public final int handle(T entity) {
        final SqliteStatement stmt = getSession();
        try {
            bind(stmt, entity);
            return stmt.executeUpdateDelete();
        } finally {
            release(stmt);
        }
    }

    public final int handleMultiple(Iterable<? extends T> entities) {
        final SqliteStatement stmt = getSession();
        try {
            int total = 0;
            for (T entity : entities) {
                bind(stmt, entity);
                total += stmt.executeUpdateDelete();
            }
            return total;
        } finally {
            release(stmt);
        }
    }
}
