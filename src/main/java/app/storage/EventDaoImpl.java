/*
 * Stores Event entities in the `Event` table through Room and SQLite. Inserts and deletes go
 * through adapters built in the constructor, and each call runs in its own transaction.
 * insertEvent adds an outer transaction around BaseEventDao.insertEvent, which calls insertRow and
 * copies the new id onto the event. queryByTrackerId reads rows with a pooled query and maps them
 * back using the column mapping listed above the class.
 */
package app.storage;

import android.database.Cursor;

import com.pelvaro.cas.database.entity.Event;

import app.codec.MapCodec;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import app.session.LazySession;

import db.sqlite.SqliteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Column-to-field mapping of every statement and query: _id↔id, trackerId↔priority,
 * eventServerId↔source, type↔category, eventTimestamp↔message, payload↔attributes,
 * productName↔detail, productVersion↔code, deviceId↔description, userInfo↔tags.
 */
public final class EventDaoImpl extends BaseEventDao {
    /**
     * One handle shared by the adapters, the query and every transaction call.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertAdapter;
    /**
     * Deletes by _id only; no other field of the passed events is bound.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    /**
     * Holds a statement that removes every Event row and takes no arguments.
     */
    private final LazySession deleteAllAdapter;
    /**
     * Holds a statement that removes the rows of one trackerId, which is bound at position 1.
     */
    private final LazySession deleteByTrackerAdapter;

    public EventDaoImpl(RoomDatabase sessionFactory) {
        super();
        this.database = sessionFactory;
        this.insertAdapter = new EntityInsertionAdapter(sessionFactory) {
            @Override
            public String getKey() {
                // With OR ABORT, a constraint conflict such as a reused nonzero _id throws instead
                // of being skipped. nullif(?, 0) sends an id of 0 as NULL, so a new Event with id
                // 0 gets a database-chosen key, while an id of 42 is written as 42.
                return "INSERT OR ABORT INTO `Event`(`_id`,`trackerId`,`eventServerId`,`type`,`eventTimestamp`,`payload`,`productName`,`productVersion`,`deviceId`,`userInfo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SqliteStatement sqliteStatement, Object value) {
                // Room hands the entity over as Object, so a value of any other type fails here
                // with ClassCastException.
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(SqliteStatement sqliteStatement, Event event) {
                // Positions 1 to 10 follow the column list in getKey(). Keep both in the same order.
                sqliteStatement.bindLong(1, event.getId());
                sqliteStatement.bindLong(2, event.getPriority());
                if (event.getSource() == null) {
                    sqliteStatement.bindNull(3);
                } else {
                    sqliteStatement.bindString(3, event.getSource());
                }
                if (event.getCategory() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindString(4, event.getCategory());
                }
                if (event.getMessage() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, event.getMessage());
                }
                // attributes use MapCodec.encodeMap and tags use encodeMapSafe. queryByTrackerId
                // decodes them with the matching decodeMap and decodeMapSafe, so change each pair
                // together.
                String encodedPayload = MapCodec.encodeMap(event.getAttributes());
                if (encodedPayload == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, encodedPayload);
                }
                if (event.getDetail() == null) {
                    sqliteStatement.bindNull(7);
                } else {
                    sqliteStatement.bindString(7, event.getDetail());
                }
                if (event.getCode() == null) {
                    sqliteStatement.bindNull(8);
                } else {
                    sqliteStatement.bindString(8, event.getCode());
                }
                if (event.getDescription() == null) {
                    sqliteStatement.bindNull(9);
                } else {
                    sqliteStatement.bindString(9, event.getDescription());
                }
                String userInfo = MapCodec.encodeMapSafe(event.getTags());
                if (userInfo == null) {
                    sqliteStatement.bindNull(10);
                } else {
                    sqliteStatement.bindString(10, userInfo);
                }
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter(sessionFactory) {
            @Override
            public String getKey() {
                // Only position 1 is bound, and it comes from the event id.
                return "DELETE FROM `Event` WHERE `_id` = ?";
            }

            @Override
            public void bind(SqliteStatement sqliteStatement, Object value) {
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(SqliteStatement sqliteStatement, Event event) {
                sqliteStatement.bindLong(1, event.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(sessionFactory) {
            @Override
            public String getKey() {
                // Positions 1 to 10 mirror insertAdapter.bindValues, and position 11 selects the
                // row by the event's current id. OR ABORT makes a constraint conflict throw.
                return "UPDATE OR ABORT `Event` SET `_id` = ?,`trackerId` = ?,`eventServerId` = ?,`type` = ?,`eventTimestamp` = ?,`payload` = ?,`productName` = ?,`productVersion` = ?,`deviceId` = ?,`userInfo` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SqliteStatement sqliteStatement, Object value) {
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(SqliteStatement sqliteStatement, Event event) {
                sqliteStatement.bindLong(1, event.getId());
                sqliteStatement.bindLong(2, event.getPriority());
                if (event.getSource() == null) {
                    sqliteStatement.bindNull(3);
                } else {
                    sqliteStatement.bindString(3, event.getSource());
                }
                if (event.getCategory() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindString(4, event.getCategory());
                }
                if (event.getMessage() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, event.getMessage());
                }
                String encodedPayload = MapCodec.encodeMap(event.getAttributes());
                if (encodedPayload == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, encodedPayload);
                }
                if (event.getDetail() == null) {
                    sqliteStatement.bindNull(7);
                } else {
                    sqliteStatement.bindString(7, event.getDetail());
                }
                if (event.getCode() == null) {
                    sqliteStatement.bindNull(8);
                } else {
                    sqliteStatement.bindString(8, event.getCode());
                }
                if (event.getDescription() == null) {
                    sqliteStatement.bindNull(9);
                } else {
                    sqliteStatement.bindString(9, event.getDescription());
                }
                String userInfo = MapCodec.encodeMapSafe(event.getTags());
                if (userInfo == null) {
                    sqliteStatement.bindNull(10);
                } else {
                    sqliteStatement.bindString(10, userInfo);
                }
                // This is the same id as position 1, so _id is rewritten with its own value.
                sqliteStatement.bindLong(11, event.getId());
            }
        };
        // The LazySession subclasses supply only the SQL text, through getKey.
        this.deleteAllAdapter = new LazySession(sessionFactory) {
            @Override
            public String getKey() {
                return "DELETE FROM Event";
            }
        };
        this.deleteByTrackerAdapter = new LazySession(sessionFactory) {
            @Override
            public String getKey() {
                return "DELETE FROM Event WHERE trackerId = ?";
            }
        };
    }

    /**
     * Removes each listed event by id and returns the total number of rows removed. An event whose
     * id is absent adds 0, and an empty list returns 0. All the deletes commit together or not at
     * all.
     */
    @Override
    public int deleteEvents(List list) {
        int deleteCount;
        // The adapter call runs between beginTransaction() and setTransactionSuccessful().
        // endTransaction() in finally still runs if it throws, with setTransactionSuccessful() skipped.
        this.database.beginTransaction();
        try {
            // handleMultiple casts each element to Event in bind, so the raw list must hold only
            // events.
            deleteCount = deleteAdapter.handleMultiple(list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return deleteCount;
    }

    /**
     * Returns every event for the tracker, or an empty list when none match. With no ORDER BY, the
     * order is whatever SQLite yields.
     */
    @Override
    public List queryByTrackerId(long trackerId) {
        RoomSQLiteQuery sqlQuery;
        Cursor cursor;
        Event tmpEvent;
        // One argument slot, filled with trackerId. release() in finally returns the query to
        // Room's pool.
        sqlQuery = RoomSQLiteQuery.acquire("SELECT * FROM Event WHERE trackerId = ?", 1);
        sqlQuery.bindLong(1, trackerId);
        cursor = database.query(sqlQuery);
        try {
            int columnIndexId = cursor.getColumnIndexOrThrow("_id");
            int columnIndexTrackerId = cursor.getColumnIndexOrThrow("trackerId");
            int columnIndexEventServerId = cursor.getColumnIndexOrThrow("eventServerId");
            int columnIndexEventType = cursor.getColumnIndexOrThrow("type");
            int columnIndexEventTimestamp = cursor.getColumnIndexOrThrow("eventTimestamp");
            int columnIndexPayload = cursor.getColumnIndexOrThrow("payload");
            int columnIndexProductName = cursor.getColumnIndexOrThrow("productName");
            int columnIndexProductVersion = cursor.getColumnIndexOrThrow("productVersion");
            int columnIndexDeviceId = cursor.getColumnIndexOrThrow("deviceId");
            int columnIndexUserInfo = cursor.getColumnIndexOrThrow("userInfo");
            // Presized to the row count, which equals the number of loop iterations.
            ArrayList<Event> tmp = new ArrayList<Event>(cursor.getCount());
            while (cursor.moveToNext()) {
                tmpEvent = new Event();
                tmpEvent.setId(cursor.getLong(columnIndexId));
                // The trackerId column is read as an int into priority, matching bindLong(2,
                // getPriority()) on write.
                tmpEvent.setPriority(cursor.getInt(columnIndexTrackerId));
                tmpEvent.setSource(cursor.getString(columnIndexEventServerId));
                tmpEvent.setCategory(cursor.getString(columnIndexEventType));
                tmpEvent.setMessage(cursor.getString(columnIndexEventTimestamp));
                // Each decoder must match the encoder used in bindValues for the same column.
                tmpEvent.setAttributes(MapCodec.decodeMap(cursor.getString(columnIndexPayload)));
                tmpEvent.setDetail(cursor.getString(columnIndexProductName));
                tmpEvent.setCode(cursor.getString(columnIndexProductVersion));
                tmpEvent.setDescription(cursor.getString(columnIndexDeviceId));
                tmpEvent.setTags(MapCodec.decodeMapSafe(cursor.getString(columnIndexUserInfo)));
                tmp.add(tmpEvent);
            }
            // The list holds copied values, so closing the cursor in finally does not affect it.
            return tmp;
        } finally {
            // Closed, and release() called, on every path, including a failed column lookup.
            cursor.close();
            sqlQuery.release();
        }
    }


    /**
     * Overrides the base method only to wrap it in a transaction. The id set on the event is the
     * one insertRow returns.
     */
    @Override
    public long insertEvent(Event event) {
        long id;
        // insertRow opens its own begin/endTransaction pair inside this one, so the calls nest.
        this.database.beginTransaction();
        try {
            id = super.insertEvent(event);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    @Override
    public long insertRow(Event event) {
        long id;
        this.database.beginTransaction();
        try {
            // insertAndReturnId binds the event through bindValues and runs INSERT OR ABORT. A
            // conflict throws, which skips setTransactionSuccessful().
            id = this.insertAdapter.insertAndReturnId(event);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }


}
