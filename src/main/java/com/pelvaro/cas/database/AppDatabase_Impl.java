package com.pelvaro.cas.database;

import app.session.d_2;
import app.session.h_2;
import app.storage.AuthorizationDaoImpl;
import app.storage.BaseAuthorizationDao;
import app.storage.BaseEventDao;
import app.storage.EventDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile BaseEventDao _eventDao;

  private volatile BaseAuthorizationDao _authorizationDao;

  @Override
  protected i3.c_2 e(f3.a_2 configuration) {
    final h_2 _openCallback = new h_2(configuration, new h_2.a_2(1) {
      @Override
      public void a(i3.b_2 _db) {
        // Columns, types and NOT NULL flags here must match the expectations checked in e();
        // changing one side alone makes that check throw.
        _db.A("CREATE TABLE IF NOT EXISTS `Event` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackerId` INTEGER NOT NULL, `eventServerId` TEXT, `type` TEXT, `eventTimestamp` TEXT, `payload` TEXT, `productName` TEXT, `productVersion` TEXT, `deviceId` TEXT, `userInfo` TEXT)");
        _db.A("CREATE  INDEX `trackerIdIndex` ON `Event` (`trackerId`)");
        _db.A("CREATE TABLE IF NOT EXISTS `Authorization` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userTrackerId` INTEGER NOT NULL, `tenant` TEXT, `eventHubTokenEncryptedData` BLOB, `eventHubEndpointUrl` TEXT, `token` TEXT, `isValid` INTEGER NOT NULL, `lastSyncTime` INTEGER NOT NULL, `lastSuccessfulSyncTime` INTEGER NOT NULL)");
        // Unique, so at most one Authorization row exists per userTrackerId.
        _db.A("CREATE UNIQUE INDEX `index_Authorization_userTrackerId` ON `Authorization` (`userTrackerId`)");
        _db.A("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single row. This hash is the same literal
        // as the first string passed to h_2 below, and the two must change together.
        _db.A("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"90048367be936234e8373ac3a97edc75\")");
      }

      @Override
      public void b(i3.b_2 _db) {
        // Drops only the two entity tables, discarding all stored events and authorizations;
        // room_master_table is left in place.
        _db.A("DROP TABLE IF EXISTS `Event`");
        _db.A("DROP TABLE IF EXISTS `Authorization`");
      }

      @Override
      protected void c(i3.b_2 _db) {
        if (AppDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
            androidx.appcompat.app.k_2.a(AppDatabase_Impl.this.g.get(_i));
            throw null;
          }
        }
      }

      @Override
      public void d(i3.b_2 _db) {
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.l(_db);
        if (AppDatabase_Impl.this.g != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.g.size(); _i < _size; _i++) {
            androidx.appcompat.app.k_2.a(AppDatabase_Impl.this.g.get(_i));
            throw null;
          }
        }
      }

      @Override
      protected void e(i3.b_2 _db) {
        // Capacity 10 matches the Event column count. Each entry's boolean is true exactly for the
        // columns declared NOT NULL in a().
        final HashMap<String, g3.a_2.a_3> _columnsEvent = new HashMap<String, g3.a_2.a_3>(10);
        _columnsEvent.put("_id", new g3.a_2.a_3("_id", "INTEGER", true, 1));
        _columnsEvent.put("trackerId", new g3.a_2.a_3("trackerId", "INTEGER", true, 0));
        _columnsEvent.put("eventServerId", new g3.a_2.a_3("eventServerId", "TEXT", false, 0));
        _columnsEvent.put("type", new g3.a_2.a_3("type", "TEXT", false, 0));
        _columnsEvent.put("eventTimestamp", new g3.a_2.a_3("eventTimestamp", "TEXT", false, 0));
        _columnsEvent.put("payload", new g3.a_2.a_3("payload", "TEXT", false, 0));
        _columnsEvent.put("productName", new g3.a_2.a_3("productName", "TEXT", false, 0));
        _columnsEvent.put("productVersion", new g3.a_2.a_3("productVersion", "TEXT", false, 0));
        _columnsEvent.put("deviceId", new g3.a_2.a_3("deviceId", "TEXT", false, 0));
        _columnsEvent.put("userInfo", new g3.a_2.a_3("userInfo", "TEXT", false, 0));
        final HashSet _foreignKeysEvent = new HashSet(0);
        final HashSet<g3.a_2.d_2> _indicesEvent = new HashSet<g3.a_2.d_2>(1);
        // false matches the plain CREATE INDEX in a(); the Authorization index below uses true for
        // its CREATE UNIQUE INDEX.
        _indicesEvent.add(new g3.a_2.d_2("trackerIdIndex", false, Arrays.asList("trackerId")));
        final g3.a_2 _infoEvent = new g3.a_2("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final g3.a_2 _existingEvent = g3.a_2.a(_db, "Event");
        // Compares the expected Event schema with what the opened database actually holds. Any
        // difference in columns, indices or foreign keys throws, and the message shows both.
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.pelvaro.cas.database.entity.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        // Capacity 9 matches the Authorization column count; the NOT NULL flags again mirror a().
        final HashMap<String, g3.a_2.a_3> _columnsAuthorization = new HashMap<String, g3.a_2.a_3>(9);
        _columnsAuthorization.put("_id", new g3.a_2.a_3("_id", "INTEGER", true, 1));
        _columnsAuthorization.put("userTrackerId", new g3.a_2.a_3("userTrackerId", "INTEGER", true, 0));
        _columnsAuthorization.put("tenant", new g3.a_2.a_3("tenant", "TEXT", false, 0));
        _columnsAuthorization.put("eventHubTokenEncryptedData", new g3.a_2.a_3("eventHubTokenEncryptedData", "BLOB", false, 0));
        _columnsAuthorization.put("eventHubEndpointUrl", new g3.a_2.a_3("eventHubEndpointUrl", "TEXT", false, 0));
        _columnsAuthorization.put("token", new g3.a_2.a_3("token", "TEXT", false, 0));
        _columnsAuthorization.put("isValid", new g3.a_2.a_3("isValid", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSyncTime", new g3.a_2.a_3("lastSyncTime", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSuccessfulSyncTime", new g3.a_2.a_3("lastSuccessfulSyncTime", "INTEGER", true, 0));
        final HashSet _foreignKeysAuthorization = new HashSet(0);
        final HashSet<g3.a_2.d_2> _indicesAuthorization = new HashSet<g3.a_2.d_2>(1);
        _indicesAuthorization.add(new g3.a_2.d_2("index_Authorization_userTrackerId", true, Arrays.asList("userTrackerId")));
        final g3.a_2 _infoAuthorization = new g3.a_2("Authorization", _columnsAuthorization, _foreignKeysAuthorization, _indicesAuthorization);
        final g3.a_2 _existingAuthorization = g3.a_2.a(_db, "Authorization");
        if (! _infoAuthorization.equals(_existingAuthorization)) {
          throw new IllegalStateException("Migration didn't properly handle Authorization(com.pelvaro.cas.database.entity.Authorization).\n"
                  + " Expected:\n" + _infoAuthorization + "\n"
                  + " Found:\n" + _existingAuthorization);
        }
      }
    }, "90048367be936234e8373ac3a97edc75", "0fff03bee6f1f6c1dd8b5afcd814daeb");
    final i3.c_2.b_2 _sqliteConfig = i3.c_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    return configuration.a.a( _sqliteConfig);
  }

  @Override
  protected d_2 d() {
    // The listed table names must cover both tables created in a().
    return new d_2(this, "Event","Authorization");
  }

  /**
   * Double-checked lazy init: volatile lets the unlocked fast path see only a fully built DAO, and
   * the lock ensures a single EventDaoImpl per database.
   */
  @Override
  public BaseEventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDaoImpl(this);
        }
        return _eventDao;
      }
    }
  }

  /**
   * Same lazy, single-instance pattern as getEventDao.
   */
  @Override
  public BaseAuthorizationDao getAuthorizationDao() {
    if (_authorizationDao != null) {
      return _authorizationDao;
    } else {
      synchronized(this) {
        if(_authorizationDao == null) {
          _authorizationDao = new AuthorizationDaoImpl(this);
        }
        return _authorizationDao;
      }
    }
  }
}
