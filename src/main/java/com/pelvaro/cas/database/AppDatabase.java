package com.pelvaro.cas.database;

import app.session.f_2;
import app.storage.BaseAuthorizationDao;
import app.storage.BaseEventDao;

/**
 * Declares the two DAOs this database exposes to callers.
 */
abstract public class AppDatabase extends f_2 {
    public abstract BaseEventDao getEventDao();
    public abstract BaseAuthorizationDao getAuthorizationDao();
}
