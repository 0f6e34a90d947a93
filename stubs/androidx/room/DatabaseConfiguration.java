// Stand-in for androidx.room.DatabaseConfiguration (Room runtime, an AAR): what a database is opened with.
package androidx.room;

import android.content.Context;

import db.sqlite.SqliteOpenHelper;

public class DatabaseConfiguration {
    public final SqliteOpenHelper.Factory sqliteOpenHelperFactory;
    public final Context context;
    public final String name;

    public DatabaseConfiguration(Context context, String name, SqliteOpenHelper.Factory sqliteOpenHelperFactory) {
        this.context = context;
        this.name = name;
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
    }
}
