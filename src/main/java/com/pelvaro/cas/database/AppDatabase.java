/*
 * Room database type that exposes one DAO for events and one for authorizations.
 */
package com.pelvaro.cas.database;

import androidx.room.RoomDatabase;
import app.storage.BaseAuthorizationDao;
import app.storage.BaseEventDao;

abstract public class AppDatabase extends RoomDatabase {
    public abstract BaseEventDao getEventDao();
    public abstract BaseAuthorizationDao getAuthorizationDao();
}
