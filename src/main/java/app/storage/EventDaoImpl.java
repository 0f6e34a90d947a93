package app.storage;

import android.database.Cursor;

import com.pelvaro.cas.database.entity.Event;

import app.codec.MapCodec;
import app.session.b_2;
import app.session.c_2;
import app.session.f_2;
import app.session.i_2;
import app.session.j_2;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl extends BaseEventDao {
    private final f_2 database;
    private final c_2 insertAdapter;
    private final b_2 deleteAdapter;
    private final b_2 updateAdapter;
    private final j_2 deleteAllAdapter;
    private final j_2 deleteByTrackerAdapter;

    public EventDaoImpl(f_2 sessionFactory) {
        super();
        this.database = sessionFactory;
        this.insertAdapter = new c_2(sessionFactory) {
            @Override
            public String d() {
                // nullif(?, 0) inserts an id of 0 without an explicit key. OR ABORT makes a
                // conflicting row fail the statement instead of being skipped, unlike the
                // Authorization insert.
                return "INSERT OR ABORT INTO `Event`(`_id`,`trackerId`,`eventServerId`,`type`,`eventTimestamp`,`payload`,`productName`,`productVersion`,`deviceId`,`userInfo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void g(i3.f_2 sqliteStatement, Object value) {
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(i3.f_2 sqliteStatement, Event event) {
                // Positions 1 to 10 follow the column list in d(). Keep both in the same order.
                sqliteStatement.c0(1, event.getId());
                sqliteStatement.c0(2, event.getTrackerId());
                if (event.getEventServerId() == null) {
                    sqliteStatement.D0(3);
                } else {
                    sqliteStatement.B(3, event.getEventServerId());
                }
                if (event.getType() == null) {
                    sqliteStatement.D0(4);
                } else {
                    sqliteStatement.B(4, event.getType());
                }
                if (event.getEventTimestamp() == null) {
                    sqliteStatement.D0(5);
                } else {
                    sqliteStatement.B(5, event.getEventTimestamp());
                }
                // payload goes through encodeMap and is read back with decodeMap, while userInfo
                // uses the Safe pair. Keep each column's encoder and decoder matched.
                String encodedPayload = MapCodec.encodeMap(event.getPayload());
                if (encodedPayload == null) {
                    sqliteStatement.D0(6);
                } else {
                    sqliteStatement.B(6, encodedPayload);
                }
                if (event.getProductName() == null) {
                    sqliteStatement.D0(7);
                } else {
                    sqliteStatement.B(7, event.getProductName());
                }
                if (event.getProductVersion() == null) {
                    sqliteStatement.D0(8);
                } else {
                    sqliteStatement.B(8, event.getProductVersion());
                }
                if (event.getDeviceId() == null) {
                    sqliteStatement.D0(9);
                } else {
                    sqliteStatement.B(9, event.getDeviceId());
                }
                String userInfo = MapCodec.encodeMapSafe(event.getUserInfo());
                if (userInfo == null) {
                    sqliteStatement.D0(10);
                } else {
                    sqliteStatement.B(10, userInfo);
                }
            }
        };
        this.deleteAdapter = new b_2(sessionFactory) {
            @Override
            public String d() {
                // Only the id is bound, so events passed to deleteEvents must carry the ids their
                // rows were inserted with.
                return "DELETE FROM `Event` WHERE `_id` = ?";
            }

            @Override
            public void g(i3.f_2 sqliteStatement, Object value) {
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(i3.f_2 sqliteStatement, Event event) {
                sqliteStatement.c0(1, event.getId());
            }
        };
        this.updateAdapter = new b_2(sessionFactory) {
            @Override
            public String d() {
                // Position 11 binds the same id for WHERE, so the row keeps its key.
                return "UPDATE OR ABORT `Event` SET `_id` = ?,`trackerId` = ?,`eventServerId` = ?,`type` = ?,`eventTimestamp` = ?,`payload` = ?,`productName` = ?,`productVersion` = ?,`deviceId` = ?,`userInfo` = ? WHERE `_id` = ?";
            }

            @Override
            public void g(i3.f_2 sqliteStatement, Object value) {
                Event event = (Event) value;
                this.bindValues(sqliteStatement, event);
            }

            public void bindValues(i3.f_2 sqliteStatement, Event event) {
                sqliteStatement.c0(1, event.getId());
                sqliteStatement.c0(2, event.getTrackerId());
                if (event.getEventServerId() == null) {
                    sqliteStatement.D0(3);
                } else {
                    sqliteStatement.B(3, event.getEventServerId());
                }
                if (event.getType() == null) {
                    sqliteStatement.D0(4);
                } else {
                    sqliteStatement.B(4, event.getType());
                }
                if (event.getEventTimestamp() == null) {
                    sqliteStatement.D0(5);
                } else {
                    sqliteStatement.B(5, event.getEventTimestamp());
                }
                String encodedPayload = MapCodec.encodeMap(event.getPayload());
                if (encodedPayload == null) {
                    sqliteStatement.D0(6);
                } else {
                    sqliteStatement.B(6, encodedPayload);
                }
                if (event.getProductName() == null) {
                    sqliteStatement.D0(7);
                } else {
                    sqliteStatement.B(7, event.getProductName());
                }
                if (event.getProductVersion() == null) {
                    sqliteStatement.D0(8);
                } else {
                    sqliteStatement.B(8, event.getProductVersion());
                }
                if (event.getDeviceId() == null) {
                    sqliteStatement.D0(9);
                } else {
                    sqliteStatement.B(9, event.getDeviceId());
                }
                String userInfo = MapCodec.encodeMapSafe(event.getUserInfo());
                if (userInfo == null) {
                    sqliteStatement.D0(10);
                } else {
                    sqliteStatement.B(10, userInfo);
                }
                sqliteStatement.c0(11, event.getId());
            }
        };
        this.deleteAllAdapter = new j_2(sessionFactory) {
            @Override
            public String d() {
                // Removes every row for every tracker.
                return "DELETE FROM Event";
            }
        };
        this.deleteByTrackerAdapter = new j_2(sessionFactory) {
            @Override
            public String d() {
                return "DELETE FROM Event WHERE trackerId = ?";
            }
        };
    }

    @Override
    public int deleteEvents(List list) {
        int deleteCount;
        // The adapter call runs between b() and q(). f() in finally still runs if it throws, with
        // q() skipped.
        this.database.b();
        try {
            deleteCount = deleteAdapter.i(list);
            this.database.q();
        } finally {
            this.database.f();
        }
        return deleteCount;
    }

    @Override
    public List queryByTrackerId(long trackerId) {
        i_2 sqlQuery;
        Cursor cursor;
        Event tmpEvent;
        // One bind argument for the single placeholder.
        sqlQuery = i_2.c("SELECT * FROM Event WHERE trackerId = ?", 1);
        sqlQuery.c0(1, trackerId);
        cursor = database.o(sqlQuery);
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
            // Sized to the row count. No matching rows give an empty list, never null.
            ArrayList<Event> tmp = new ArrayList<Event>(cursor.getCount());
            while (cursor.moveToNext()) {
                tmpEvent = new Event();
                tmpEvent.setId(cursor.getLong(columnIndexId));
                tmpEvent.setTrackerId(cursor.getInt(columnIndexTrackerId));
                tmpEvent.setEventServerId(cursor.getString(columnIndexEventServerId));
                tmpEvent.setType(cursor.getString(columnIndexEventType));
                tmpEvent.setEventTimestamp(cursor.getString(columnIndexEventTimestamp));
                tmpEvent.setPayload(MapCodec.decodeMap(cursor.getString(columnIndexPayload)));
                tmpEvent.setProductName(cursor.getString(columnIndexProductName));
                tmpEvent.setProductVersion(cursor.getString(columnIndexProductVersion));
                tmpEvent.setDeviceId(cursor.getString(columnIndexDeviceId));
                tmpEvent.setUserInfo(MapCodec.decodeMapSafe(cursor.getString(columnIndexUserInfo)));
                tmp.add(tmpEvent);
            }
            return tmp;
        } finally {
            // Closed, and f() called, on every path, including a failed column lookup.
            cursor.close();
            sqlQuery.f();
        }
    }


    @Override
    public long insertEvent(Event event) {
        long id;
        // insertRow opens its own b()/f() pair inside this one, so the calls nest.
        this.database.b();
        try {
            id = super.insertEvent(event);
            this.database.q();
        } finally {
            this.database.f();
        }
        return id;
    }

    @Override
    public long insertRow(Event event) {
        long id;
        this.database.b();
        try {
            id = this.insertAdapter.h(event);
            this.database.q();
        } finally {
            this.database.f();
        }
        return id;
    }


}
