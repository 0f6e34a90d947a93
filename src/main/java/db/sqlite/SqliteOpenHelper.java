package db.sqlite;

import android.content.Context;

import java.io.Closeable;

/**
 * Opens a SqliteDatabase on first use, calling the Callback to create, upgrade or open it.
 */
public interface SqliteOpenHelper extends Closeable {

    public SqliteDatabase getWritableDatabase();

    @Override
    public void close();

    /**
     * Schema steps run while a database is opened; version is the schema version it expects.
     */
    public abstract class Callback {
        public final int version;

        public Callback(int version) {
            this.version = version;
        }

        public void onConfigure(SqliteDatabase db) {
        }

        public abstract void onCreate(SqliteDatabase db);

        public abstract void onUpgrade(SqliteDatabase db, int oldVersion, int newVersion);

        public void onOpen(SqliteDatabase db) {
        }
    }

    /**
     * What a Factory needs to build a helper: the context, the file name (null: in memory) and the
     * callback.
     */
    public final class Configuration {
        public final Context context;
        public final String name;
        public final Callback callback;

        Configuration(Context context, String name, Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static final class Builder {
            private final Context context;
            private String name;
            private Callback callback;

            Builder(Context context) {
                this.context = context;
            }

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder callback(Callback callback) {
                this.callback = callback;
                return this;
            }

            public Configuration build() {
                return new Configuration(context, name, callback);
            }
        }
    }

    public interface Factory {
        public SqliteOpenHelper create(Configuration configuration);
    }
}
