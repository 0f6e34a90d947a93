/*
 * Hands out statements compiled from the SQL text that getKey returns, keeping one cached
 * statement that a single caller at a time may hold. getSession claims the cached statement if it
 * is free and otherwise compiles a new one. release frees the claim only when given the cached
 * statement, so callers should pass back exactly what getSession returned.
 */
package app.session;

import androidx.room.RoomDatabase;

import db.sqlite.SqliteStatement;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LazySession {
    private volatile SqliteStatement session;
    private final AtomicBoolean inUse = new AtomicBoolean(false);
    private final RoomDatabase factory;

    public LazySession(RoomDatabase factory) {
        this.factory = factory;
    }

    private SqliteStatement create() {
        String key = getKey();
        return factory.compileStatement(key);
    }

    // The cached instance is shared by one caller at a time; others get a fresh one.
    private SqliteStatement resolve(boolean reuse) {
        SqliteStatement result;
        if (reuse) {
            if (session == null) {
                session = create();
            }
            result = session;
        } else {
            result = create();
        }
        return result;
    }

    public SqliteStatement getSession() {
        init();
        return resolve(inUse.compareAndSet(false, true));
    }

    protected void init() {
        factory.assertNotMainThread();
    }

    public void release(SqliteStatement statement) {
        if (statement == session) {
            inUse.set(false);
        }
    }

    protected abstract String getKey();
}
