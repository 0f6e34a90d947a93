/*
 * Stores Authorization entities in the `Authorization` table through Room and SQLite. Each public
 * read or write method opens a transaction and calls the BaseAuthorizationDao version, which
 * encrypts or decrypts the token and then calls back into queryByTrackerId, queryValid, insertRow
 * or updateRow here for the SQL work. The insert and update adapters are built once in the
 * constructor and share the database handle with the hand-written queries. The field-to-column
 * mapping is id↔_id, type↔userTrackerId, headers↔tenant, payload↔eventHubTokenEncryptedData,
 * endpoint↔eventHubEndpointUrl, params↔token, retryPending↔isValid, lastAttemptTime↔lastSyncTime
 * and lastSuccessTime↔lastSuccessfulSyncTime.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.cas.database.entity.Authorization;

import app.codec.MapCodec;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import db.sqlite.SqliteStatement;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationDaoImpl extends BaseAuthorizationDao {
    /**
     * The same handle is used by the queries, by every transaction call and by both adapters.
     */
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public AuthorizationDaoImpl(RoomDatabase sessionFactory) {
        super();
        this.database = sessionFactory;
        // sessionFactory is passed to each adapter, so adapter statements and the hand-written
        // queries run against one database.
        this.insertAdapter = new EntityInsertionAdapter(sessionFactory) {
            @Override
            public String getKey() {
                // With OR IGNORE, a row that breaks a key or uniqueness constraint is skipped
                // without an error instead of aborting. nullif(?, 0) sends an id of 0 as NULL so
                // the database chooses the key for a new row. A nonzero id such as 42 is written
                // as 42.
                return "INSERT OR IGNORE INTO `Authorization`(`_id`,`userTrackerId`,`tenant`,`eventHubTokenEncryptedData`,`eventHubEndpointUrl`,`token`,`isValid`,`lastSyncTime`,`lastSuccessfulSyncTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SqliteStatement sqliteStatement, Object value) {
                // Room hands the entity over as Object, so a value of any other type fails here
                // with ClassCastException.
                Authorization authorization = (Authorization) value;
                this.bindValues(sqliteStatement, authorization);
            }

            public void bindValues(SqliteStatement sqliteStatement, Authorization authorization) {
                // Bind positions 1 to 9 follow the column list in getKey(). Reordering either side
                // shifts every value into the wrong column.
                sqliteStatement.bindLong(1, authorization.getId());
                sqliteStatement.bindLong(2, authorization.getType());
                // Maps are stored as encoded text, and a null result from the encoder is written
                // as SQL NULL.
                String encodedHeaders = MapCodec.encodeMapSafe(authorization.getHeaders());
                if (encodedHeaders == null) {
                    sqliteStatement.bindNull(3);
                } else {
                    sqliteStatement.bindString(3, encodedHeaders);
                }
                // Position 4 holds the ciphertext that BaseAuthorizationDao.encryptTokens put into
                // payload, stored as a BLOB.
                if (authorization.getPayload() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindBlob(4, authorization.getPayload());
                }
                if (authorization.getEndpoint() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, authorization.getEndpoint());
                }
                String encodedParams = MapCodec.encodeMapSafe(authorization.getParams());
                if (encodedParams == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, encodedParams);
                }
                // SQLite has no boolean type, so retryPending is written as 1 or 0. queryValid
                // later selects the rows where this column equals 1.
                sqliteStatement.bindLong(7, (long) (authorization.isRetryPending() ? 1 : 0));
                sqliteStatement.bindLong(8, authorization.getLastAttemptTime());
                sqliteStatement.bindLong(9, authorization.getLastSuccessTime());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(sessionFactory) {
            @Override
            public String getKey() {
                // Rewrites all nine columns of the row found by the entity's current id at
                // position 10. With OR ABORT, a constraint conflict fails the statement with an
                // exception, and that exception leaves the surrounding transaction unmarked.
                return "UPDATE OR ABORT `Authorization` SET `_id` = ?,`userTrackerId` = ?,`tenant` = ?,`eventHubTokenEncryptedData` = ?,`eventHubEndpointUrl` = ?,`token` = ?,`isValid` = ?,`lastSyncTime` = ?,`lastSuccessfulSyncTime` = ? WHERE `_id` = ?";
            }

            @Override
            public void bind(SqliteStatement sqliteStatement, Object value) {
                Authorization authorization = (Authorization) value;
                this.bindValues(sqliteStatement, authorization);
            }

            // Positions 1 to 9 mirror insertAdapter.bindValues and the SET list, so all three must
            // change together.
            public void bindValues(SqliteStatement sqliteStatement, Authorization authorization) {
                sqliteStatement.bindLong(1, authorization.getId());
                sqliteStatement.bindLong(2, authorization.getType());
                String encodedHeaders = MapCodec.encodeMapSafe(authorization.getHeaders());
                if (encodedHeaders == null) {
                    sqliteStatement.bindNull(3);
                } else {
                    sqliteStatement.bindString(3, encodedHeaders);
                }
                if (authorization.getPayload() == null) {
                    sqliteStatement.bindNull(4);
                } else {
                    sqliteStatement.bindBlob(4, authorization.getPayload());
                }
                if (authorization.getEndpoint() == null) {
                    sqliteStatement.bindNull(5);
                } else {
                    sqliteStatement.bindString(5, authorization.getEndpoint());
                }
                String encodedParams = MapCodec.encodeMapSafe(authorization.getParams());
                if (encodedParams == null) {
                    sqliteStatement.bindNull(6);
                } else {
                    sqliteStatement.bindString(6, encodedParams);
                }
                sqliteStatement.bindLong(7, (long) (authorization.isRetryPending() ? 1 : 0));
                sqliteStatement.bindLong(8, authorization.getLastAttemptTime());
                sqliteStatement.bindLong(9, authorization.getLastSuccessTime());
                // The WHERE key is the same id bound at position 1, so _id is written back
                // unchanged. An entity whose id matches no row updates nothing.
                sqliteStatement.bindLong(10, authorization.getId());
            }
        };
    }

    /**
     * Returns the first row for the tracker id with its token decrypted, or null when no row
     * matches.
     */
    @Override
    public Authorization getByTrackerId(Context context, int id) {
        Authorization result;
        // The super call runs between beginTransaction() and setTransactionSuccessful().
        // endTransaction() sits in finally, so it also runs when the body throws, and
        // setTransactionSuccessful() is then skipped.
        this.database.beginTransaction();
        try {
            result = super.getByTrackerId(context, id);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Only the first matching row is mapped. With no ORDER BY, SQLite decides which row comes
     * first when several match. Returns null when nothing matches. No decryption happens here, so
     * callers who need the plain token go through getByTrackerId.
     */
    @Override
    public Authorization queryByTrackerId(int trackerId) {
        RoomSQLiteQuery sqlQuery;
        Cursor cursor;
        Authorization tmpAuthorization;
        // acquire hands out a pooled query with one argument slot. release() in finally returns it
        // to the pool, so sqlQuery must not be used after that.
        sqlQuery = RoomSQLiteQuery.acquire("SELECT * FROM Authorization WHERE userTrackerId = ?", 1);
        // The tracker id is compared with userTrackerId, the column that the entity's type is
        // written to.
        sqlQuery.bindLong(1, trackerId);
        cursor = this.database.query(sqlQuery);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
            // finally block still closes the cursor and releases the query in that case.
            int columnIndex1 = cursor.getColumnIndexOrThrow("_id");
            int columnIndex2 = cursor.getColumnIndexOrThrow("userTrackerId");
            int columnIndex3 = cursor.getColumnIndexOrThrow("tenant");
            int columnIndex4 = cursor.getColumnIndexOrThrow("eventHubTokenEncryptedData");
            int columnIndex5 = cursor.getColumnIndexOrThrow("eventHubEndpointUrl");
            int columnIndex6 = cursor.getColumnIndexOrThrow("token");
            int columnIndex7 = cursor.getColumnIndexOrThrow("isValid");
            int columnIndex8 = cursor.getColumnIndexOrThrow("lastSyncTime");
            int columnIndex9 = cursor.getColumnIndexOrThrow("lastSuccessfulSyncTime");
            if (cursor.moveToFirst()) {
                tmpAuthorization = new Authorization();
                tmpAuthorization.setId(cursor.getLong(columnIndex1));
                tmpAuthorization.setType(cursor.getInt(columnIndex2));
                // Decodes tenant back into the headers map. bindValues encodes it with the same
                // codec, so encoder and decoder must stay paired.
                tmpAuthorization.setHeaders(MapCodec.decodeMapSafe(cursor.getString(columnIndex3)));
                tmpAuthorization.setPayload(cursor.getBlob(columnIndex4));
                tmpAuthorization.setEndpoint(cursor.getString(columnIndex5));
                tmpAuthorization.setParams(MapCodec.decodeMapSafe(cursor.getString(columnIndex6)));
                // Any nonzero value reads as true; for example, a stored 2 gives retryPending
                // true.
                tmpAuthorization.setRetryPending(cursor.getInt(columnIndex7) != 0);
                tmpAuthorization.setLastAttemptTime(cursor.getLong(columnIndex8));
                tmpAuthorization.setLastSuccessTime(cursor.getLong(columnIndex9));
            } else {
                tmpAuthorization = null;
            }
        } finally {
            cursor.close();
            sqlQuery.release();
        }
        return tmpAuthorization;
    }

    /**
     * Returns every row with isValid = 1, tokens decrypted, with the query and decryption run
     * under one transaction.
     */
    @Override
    public List getAllAuthorizations(Context context) {
        List list;
        this.database.beginTransaction();
        try {
            list = super.getAllAuthorizations(context);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return list;
    }

    /**
     * Builds one Authorization per matching row, in cursor order. When nothing matches it returns
     * an empty list, never null. Tokens stay encrypted here.
     */
    @Override
    public List queryValid() {
        RoomSQLiteQuery sqlQuery;
        Cursor cursor;
        Authorization tmpAuthorization;
        // The argument count is 0 because the filter value 1 is written into the SQL text.
        sqlQuery = RoomSQLiteQuery.acquire("SELECT * FROM Authorization WHERE isValid = 1", 0);
        cursor = this.database.query(sqlQuery);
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
            // Presizing to getCount() matches the number of loop iterations, so the list never has
            // to grow.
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
            // The list is returned before finally closes the cursor, and it holds only copied
            // values, so it stays usable after the close.
            return tmp;
        } finally {
            cursor.close();
            sqlQuery.release();
        }
    }

    /**
     * Encrypts the token into payload, inserts the row, copies the new id onto the entity and
     * returns that id.
     */
    @Override
    public long insertAuthorization(Context context, Authorization authorization) {
        long id;
        // Encryption and the insert both run inside this begin/endTransaction pair. insertRow
        // opens its own pair inside it, so the calls nest.
        this.database.beginTransaction();
        try {
            id = super.insertAuthorization(context, authorization);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    /**
     * insertAndReturnId binds the entity through bindValues, runs the INSERT OR IGNORE statement
     * and returns the row id it reports. A row skipped by IGNORE inserts nothing.
     */
    @Override
    public long insertRow(Authorization authorization) {
        long id;
        // When reached from insertAuthorization this transaction is nested. On Android, an inner
        // block that ends without setTransactionSuccessful() makes the whole outer transaction
        // roll back.
        this.database.beginTransaction();
        try {
            id = this.insertAdapter.insertAndReturnId(authorization);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    /**
     * Re-encrypts the token before updateRow, so the stored ciphertext follows the current token.
     * Returns the number of rows changed, which is 0 when the id matches no row.
     */
    @Override
    public int updateAuthorization(Context context, Authorization authorization) {
        int result;
        this.database.beginTransaction();
        try {
            result = super.updateAuthorization(context, authorization);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * handle binds the entity, runs the UPDATE and returns the changed-row count, which is passed
     * back unchanged.
     */
    @Override
    public int updateRow(Authorization authorization) {
        int result;
        this.database.beginTransaction();
        try {
            result = this.updateAdapter.handle(authorization);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return result;
    }
}
