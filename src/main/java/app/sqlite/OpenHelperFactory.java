/*
 * Creates an OpenHelper for each Configuration, passing on only its context, name and callback.
 * Any other configuration fields are ignored.
 */
package app.sqlite;

import db.sqlite.SqliteOpenHelper;

public final class OpenHelperFactory implements SqliteOpenHelper.Factory {
    @Override
    public SqliteOpenHelper create(SqliteOpenHelper.Configuration configuration) {
        return new OpenHelper(
                configuration.context,
                configuration.name,
                configuration.callback
        );
    }
}
