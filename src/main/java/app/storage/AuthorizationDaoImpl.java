package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.cas.database.entity.Authorization;

import app.codec.MapCodec;
import app.session.b_2;
import app.session.c_2;
import app.session.f_2;
import app.session.i_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Column-to-field mapping shared by both statements and both queries: userTrackerId↔type,
 * tenant↔headers, eventHubTokenEncryptedData↔payload, eventHubEndpointUrl↔endpoint, token↔params,
 * isValid↔retryPending, lastSyncTime↔lastAttemptTime, lastSuccessfulSyncTime↔lastSuccessTime.
 */
public final class AuthorizationDaoImpl extends BaseAuthorizationDao {
    private final f_2 database;
    private final c_2 insertAdapter;
    private final b_2 updateAdapter;

    public AuthorizationDaoImpl(f_2 sessionFactory) {
        super();
        this.database = sessionFactory;
        this.insertAdapter = new c_2(sessionFactory) {
            @Override
            public String d() {
                // nullif(?, 0) turns an id of 0 into NULL, so a new entity is inserted without an
                // explicit key. OR IGNORE skips a conflicting row instead of failing the
                // statement.
                return "INSERT OR IGNORE INTO `Authorization`(`_id`,`userTrackerId`,`tenant`,`eventHubTokenEncryptedData`,`eventHubEndpointUrl`,`token`,`isValid`,`lastSyncTime`,`lastSuccessfulSyncTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void g(i3.f_2 sqliteStatement, Object value) {
                Authorization authorization = (Authorization) value;
                this.bindValues(sqliteStatement, authorization);
            }

            public void bindValues(i3.f_2 sqliteStatement, Authorization authorization) {
                // Bind positions 1 to 9 follow the column list in d(). Reordering either side
                // shifts every value into the wrong column.
                sqliteStatement.c0(1, authorization.getId());
                sqliteStatement.c0(2, authorization.getType());
                String encodedHeaders = MapCodec.encodeMapSafe(authorization.getHeaders());
                // A null encoding is bound as SQL NULL, not as a string.
                if (encodedHeaders == null) {
                    sqliteStatement.D0(3);
                } else {
                    sqliteStatement.B(3, encodedHeaders);
                }
                if (authorization.getPayload() == null) {
                    sqliteStatement.D0(4);
                } else {
                    sqliteStatement.g0(4, authorization.getPayload());
                }
                if (authorization.getEndpoint() == null) {
                    sqliteStatement.D0(5);
                } else {
                    sqliteStatement.B(5, authorization.getEndpoint());
                }
                String encodedParams = MapCodec.encodeMapSafe(authorization.getParams());
                if (encodedParams == null) {
                    sqliteStatement.D0(6);
                } else {
                    sqliteStatement.B(6, encodedParams);
                }
                // Stored as 1 or 0. Reads treat any non-zero value as true, and queryValid selects
                // only rows holding 1.
                sqliteStatement.c0(7, (long) (authorization.isRetryPending() ? 1 : 0));
                sqliteStatement.c0(8, authorization.getLastAttemptTime());
                sqliteStatement.c0(9, authorization.getLastSuccessTime());
            }
        };
        this.updateAdapter = new b_2(sessionFactory) {
            @Override
            public String d() {
                // The id is set to itself (positions 1 and 10), so an update never moves a row to
                // another key.
                return "UPDATE OR ABORT `Authorization` SET `_id` = ?,`userTrackerId` = ?,`tenant` = ?,`eventHubTokenEncryptedData` = ?,`eventHubEndpointUrl` = ?,`token` = ?,`isValid` = ?,`lastSyncTime` = ?,`lastSuccessfulSyncTime` = ? WHERE `_id` = ?";
            }

            @Override
            public void g(i3.f_2 sqliteStatement, Object value) {
                Authorization authorization = (Authorization) value;
                this.bindValues(sqliteStatement, authorization);
            }

            public void bindValues(i3.f_2 sqliteStatement, Authorization authorization) {
                sqliteStatement.c0(1, authorization.getId());
                sqliteStatement.c0(2, authorization.getType());
                String encodedHeaders = MapCodec.encodeMapSafe(authorization.getHeaders());
                if (encodedHeaders == null) {
                    sqliteStatement.D0(3);
                } else {
                    sqliteStatement.B(3, encodedHeaders);
                }
                if (authorization.getPayload() == null) {
                    sqliteStatement.D0(4);
                } else {
                    sqliteStatement.g0(4, authorization.getPayload());
                }
                if (authorization.getEndpoint() == null) {
                    sqliteStatement.D0(5);
                } else {
                    sqliteStatement.B(5, authorization.getEndpoint());
                }
                String encodedParams = MapCodec.encodeMapSafe(authorization.getParams());
                if (encodedParams == null) {
                    sqliteStatement.D0(6);
                } else {
                    sqliteStatement.B(6, encodedParams);
                }
                sqliteStatement.c0(7, (long) (authorization.isRetryPending() ? 1 : 0));
                sqliteStatement.c0(8, authorization.getLastAttemptTime());
                sqliteStatement.c0(9, authorization.getLastSuccessTime());
                // Matches the row by the entity's current id. An id that matches no row changes
                // nothing.
                sqliteStatement.c0(10, authorization.getId());
            }
        };
    }

    @Override
    public Authorization getByTrackerId(Context context, int id) {
        Authorization result;
        // The super call runs between b() and q(). f() sits in finally, so it also runs when the
        // body throws, and q() is then skipped.
        this.database.b();
        try {
            result = super.getByTrackerId(context, id);
            this.database.q();
        } finally {
            this.database.f();
        }
        return result;
    }

    @Override
    public Authorization queryByTrackerId(int trackerId) {
        i_2 sqlQuery;
        Cursor cursor;
        Authorization tmpAuthorization;
        // The 1 is the number of bind arguments and must match the placeholders in the query.
        sqlQuery = i_2.c("SELECT * FROM Authorization WHERE userTrackerId = ?", 1);
        sqlQuery.c0(1, trackerId);
        cursor = this.database.o(sqlQuery);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the column.
            int columnIndex1 = cursor.getColumnIndexOrThrow("_id");
            int columnIndex2 = cursor.getColumnIndexOrThrow("userTrackerId");
            int columnIndex3 = cursor.getColumnIndexOrThrow("tenant");
            int columnIndex4 = cursor.getColumnIndexOrThrow("eventHubTokenEncryptedData");
            int columnIndex5 = cursor.getColumnIndexOrThrow("eventHubEndpointUrl");
            int columnIndex6 = cursor.getColumnIndexOrThrow("token");
            int columnIndex7 = cursor.getColumnIndexOrThrow("isValid");
            int columnIndex8 = cursor.getColumnIndexOrThrow("lastSyncTime");
            int columnIndex9 = cursor.getColumnIndexOrThrow("lastSuccessfulSyncTime");
            // Only the first matching row is used, and null is returned when none match.
            if (cursor.moveToFirst()) {
                tmpAuthorization = new Authorization();
                tmpAuthorization.setId(cursor.getLong(columnIndex1));
                tmpAuthorization.setType(cursor.getInt(columnIndex2));
                tmpAuthorization.setHeaders(MapCodec.decodeMapSafe(cursor.getString(columnIndex3)));
                tmpAuthorization.setPayload(cursor.getBlob(columnIndex4));
                tmpAuthorization.setEndpoint(cursor.getString(columnIndex5));
                tmpAuthorization.setParams(MapCodec.decodeMapSafe(cursor.getString(columnIndex6)));
                tmpAuthorization.setRetryPending(cursor.getInt(columnIndex7) != 0);
                tmpAuthorization.setLastAttemptTime(cursor.getLong(columnIndex8));
                tmpAuthorization.setLastSuccessTime(cursor.getLong(columnIndex9));
            } else {
                tmpAuthorization = null;
            }
        } finally {
            // Runs on every path, including exceptions from column lookup or decoding.
            cursor.close();
            sqlQuery.f();
        }
        return tmpAuthorization;
    }

    @Override
    public List getAllAuthorizations(Context context) {
        List list;
        this.database.b();
        try {
            list = super.getAllAuthorizations(context);
            this.database.q();
        } finally {
            this.database.f();
        }
        return list;
    }

    @Override
    public List queryValid() {
        i_2 sqlQuery;
        Cursor cursor;
        Authorization tmpAuthorization;
        // No placeholders, so there are 0 bind arguments.
        sqlQuery = i_2.c("SELECT * FROM Authorization WHERE isValid = 1", 0);
        cursor = this.database.o(sqlQuery);
        try {
            int columnIndex1 = cursor.getColumnIndexOrThrow("_id");
            int columnIndex2 = cursor.getColumnIndexOrThrow("userTrackerId");
            int columnIndex3 = cursor.getColumnIndexOrThrow("tenant");
            int columnIndex4 = cursor.getColumnIndexOrThrow("eventHubTokenEncryptedData");
            int columnIndex5 = cursor.getColumnIndexOrThrow("eventHubEndpointUrl");
            int columnIndex6 = cursor.getColumnIndexOrThrow("token");
            int columnIndex7 = cursor.getColumnIndexOrThrow("isValid");
            int columnIndex8 = cursor.getColumnIndexOrThrow("lastSyncTime");
            int columnIndex9 = cursor.getColumnIndexOrThrow("lastSuccessfulSyncTime");
            // Sized to the row count. No matches yield an empty list, never null.
            ArrayList<Authorization> tmp = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tmpAuthorization = new Authorization();
                tmpAuthorization.setId(cursor.getLong(columnIndex1));
                tmpAuthorization.setType(cursor.getInt(columnIndex2));
                tmpAuthorization.setHeaders(MapCodec.decodeMapSafe(cursor.getString(columnIndex3)));
                tmpAuthorization.setPayload(cursor.getBlob(columnIndex4));
                tmpAuthorization.setEndpoint(cursor.getString(columnIndex5));
                tmpAuthorization.setParams(MapCodec.decodeMapSafe(cursor.getString(columnIndex6)));
                tmpAuthorization.setRetryPending((cursor.getInt(columnIndex7) != 0));
                tmpAuthorization.setLastAttemptTime(cursor.getLong(columnIndex8));
                tmpAuthorization.setLastSuccessTime(cursor.getLong(columnIndex9));
                tmp.add(tmpAuthorization);
            }
            return tmp;
        } finally {
            cursor.close();
            sqlQuery.f();
        }
    }

    @Override
    public long insertAuthorization(Context context, Authorization authorization) {
        long id;
        // Encryption and the insert both run inside this b()/f() pair. insertRow opens its own
        // pair inside it, so the calls nest.
        this.database.b();
        try {
            id = super.insertAuthorization(context, authorization);
            this.database.q();
        } finally {
            this.database.f();
        }
        return id;
    }

    @Override
    public long insertRow(Authorization authorization) {
        long id;
        this.database.b();
        try {
            id = this.insertAdapter.h(authorization);
            this.database.q();
        } finally {
            this.database.f();
        }
        return id;
    }

    @Override
    public int updateAuthorization(Context context, Authorization authorization) {
        int result;
        this.database.b();
        try {
            // Encrypts first, then updateRow writes the row, with the same nesting as
            // insertAuthorization.
            result = super.updateAuthorization(context, authorization);
            this.database.q();
        } finally {
            this.database.f();
        }
        return result;
    }

    @Override
    public int updateRow(Authorization authorization) {
        int result;
        this.database.b();
        try {
            result = this.updateAdapter.h(authorization);
            this.database.q();
        } finally {
            this.database.f();
        }
        return result;
    }
}
