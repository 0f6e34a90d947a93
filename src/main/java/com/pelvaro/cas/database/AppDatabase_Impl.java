/*
 * Concrete Room database. createOpenHelper builds a RoomOpenHelper delegate and wraps it in the
 * factory-made helper. The delegate creates the Event and Authorization tables with their indexes
 * and the master hash row, can drop both tables, forwards create and open events to registered
 * callbacks, and after a migration checks that the live schema matches what it expects. The
 * invalidation tracker watches both tables. The two DAO getters each lazily build one shared
 * instance using double-checked locking on volatile fields.
 */
package com.pelvaro.cas.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import app.storage.AuthorizationDaoImpl;
import app.storage.BaseAuthorizationDao;
import app.storage.BaseEventDao;
import app.storage.EventDaoImpl;

import db.sqlite.SqliteDatabase;
import db.sqlite.SqliteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile lets a thread on the unlocked fast path in getEventDao see a fully built DAO
   * published by another thread.
   */
  private volatile BaseEventDao _eventDao;

  private volatile BaseAuthorizationDao _authorizationDao;

  @Override
  protected SqliteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SqliteDatabase _db) {
        // Columns, types and NOT NULL flags here must match the expectations checked in validateMigration();
        // changing one side alone makes that check throw.
        _db.execSql("CREATE TABLE IF NOT EXISTS `Event` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackerId` INTEGER NOT NULL, `eventServerId` TEXT, `type` TEXT, `eventTimestamp` TEXT, `payload` TEXT, `productName` TEXT, `productVersion` TEXT, `deviceId` TEXT, `userInfo` TEXT)");
        // The index name trackerIdIndex is checked verbatim in validateMigration(), so renaming it
        // here alone fails validation.
        _db.execSql("CREATE  INDEX `trackerIdIndex` ON `Event` (`trackerId`)");
        _db.execSql("CREATE TABLE IF NOT EXISTS `Authorization` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userTrackerId` INTEGER NOT NULL, `tenant` TEXT, `eventHubTokenEncryptedData` BLOB, `eventHubEndpointUrl` TEXT, `token` TEXT, `isValid` INTEGER NOT NULL, `lastSyncTime` INTEGER NOT NULL, `lastSuccessfulSyncTime` INTEGER NOT NULL)");
        // UNIQUE means a second Authorization row with the same userTrackerId violates the
        // constraint.
        _db.execSql("CREATE UNIQUE INDEX `index_Authorization_userTrackerId` ON `Authorization` (`userTrackerId`)");
        _db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 with INSERT OR REPLACE keeps a single row. This hash is the same literal
        // as the first string passed to RoomOpenHelper below, and the two must change together.
        _db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"90048367be936234e8373ac3a97edc75\")");
      }

      @Override
      public void dropAllTables(SqliteDatabase _db) {
        _db.execSql("DROP TABLE IF EXISTS `Event`");
        _db.execSql("DROP TABLE IF EXISTS `Authorization`");
      }

      @Override
      protected void onCreate(SqliteDatabase _db) {
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SqliteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialized before any user callback runs,
        // so callbacks see a database that is ready to use.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SqliteDatabase _db) {
        // Capacity 10 matches the Event column count. Each entry's boolean is true exactly for the
        // columns declared NOT NULL in createAllTables().
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(10);
        _columnsEvent.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsEvent.put("trackerId", new TableInfo.Column("trackerId", "INTEGER", true, 0));
        _columnsEvent.put("eventServerId", new TableInfo.Column("eventServerId", "TEXT", false, 0));
        _columnsEvent.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsEvent.put("eventTimestamp", new TableInfo.Column("eventTimestamp", "TEXT", false, 0));
        _columnsEvent.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
        _columnsEvent.put("productName", new TableInfo.Column("productName", "TEXT", false, 0));
        _columnsEvent.put("productVersion", new TableInfo.Column("productVersion", "TEXT", false, 0));
        _columnsEvent.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsEvent.put("userInfo", new TableInfo.Column("userInfo", "TEXT", false, 0));
        // Empty set: no foreign keys are expected, so an existing table that has any fails the
        // comparison.
        final HashSet _foreignKeysEvent = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(1);
        // false matches the plain CREATE INDEX in createAllTables(); the Authorization index below uses true for
        // its CREATE UNIQUE INDEX.
        _indicesEvent.add(new TableInfo.Index("trackerIdIndex", false, Arrays.asList("trackerId")));
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.pelvaro.cas.database.entity.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        // Capacity 9 matches the Authorization column count; the NOT NULL flags again mirror createAllTables().
        final HashMap<String, TableInfo.Column> _columnsAuthorization = new HashMap<String, TableInfo.Column>(9);
        _columnsAuthorization.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsAuthorization.put("userTrackerId", new TableInfo.Column("userTrackerId", "INTEGER", true, 0));
        _columnsAuthorization.put("tenant", new TableInfo.Column("tenant", "TEXT", false, 0));
        _columnsAuthorization.put("eventHubTokenEncryptedData", new TableInfo.Column("eventHubTokenEncryptedData", "BLOB", false, 0));
        _columnsAuthorization.put("eventHubEndpointUrl", new TableInfo.Column("eventHubEndpointUrl", "TEXT", false, 0));
        _columnsAuthorization.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsAuthorization.put("isValid", new TableInfo.Column("isValid", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSyncTime", new TableInfo.Column("lastSyncTime", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSuccessfulSyncTime", new TableInfo.Column("lastSuccessfulSyncTime", "INTEGER", true, 0));
        final HashSet _foreignKeysAuthorization = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesAuthorization = new HashSet<TableInfo.Index>(1);
        _indicesAuthorization.add(new TableInfo.Index("index_Authorization_userTrackerId", true, Arrays.asList("userTrackerId")));
        // Event is checked first, so when both tables differ only the Event mismatch is reported.
        final TableInfo _infoAuthorization = new TableInfo("Authorization", _columnsAuthorization, _foreignKeysAuthorization, _indicesAuthorization);
        final TableInfo _existingAuthorization = TableInfo.read(_db, "Authorization");
        if (! _infoAuthorization.equals(_existingAuthorization)) {
          throw new IllegalStateException("Migration didn't properly handle Authorization(com.pelvaro.cas.database.entity.Authorization).\n"
                  + " Expected:\n" + _infoAuthorization + "\n"
                  + " Found:\n" + _existingAuthorization);
        }
      }
    }, "90048367be936234e8373ac3a97edc75", "0fff03bee6f1f6c1dd8b5afcd814daeb");
    // The file name comes from the configuration, and the RoomOpenHelper is the callback, so
    // create, open and migration events reach the delegate above.
    final SqliteOpenHelper.Configuration _sqliteConfig = SqliteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create( _sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The listed table names must cover both tables created in createAllTables().
    return new InvalidationTracker(this, "Event","Authorization");
  }

  /**
   * Returns the cached DAO without locking when it is set. Otherwise it checks again under the
   * lock, so two racing threads create only one EventDaoImpl. The lock is this database object,
   * which getAuthorizationDao also uses.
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
   * Same double-checked pattern as getEventDao, on the same lock, for the single
   * AuthorizationDaoImpl.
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
