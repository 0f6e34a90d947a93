/*
 * Stores VPN profiles in one SQLite table, Profiles, inside a database file at schema version 5,
 * and maps rows to and from VpnProfile objects. A single instance is created on first request, and
 * all reads and writes go through its readable or writable database. Fresh installs get the full
 * schema from onCreate. Older files are brought forward by onUpgrade, which chains per-version
 * steps: column additions and full table rebuilds, each in its own transaction. readProfile is the
 * one place where a row becomes a VpnProfile, and getAllProfiles and getProfile both depend on it.
 */
package app.vpn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.List;

public class VpnProfileDatabase extends SQLiteOpenHelper {
    private static final String CITRIXVPN = "CitrixVPN";
    private static final String PROFILES_TABLE = "Profiles";
    /**
     * The single shared helper, created lazily by getInstance and built from the application
     * context.
     */
    private static VpnProfileDatabase instance;

    /**
     * Rebuilds Profiles so it gains serverCertPins, filled with null for every copied row. Only
     * the listed columns are copied: id is left out, so rows get fresh AUTOINCREMENT ids, and any
     * other column on the old table is not carried over.
     */
    private void rebuildProfilesTableWithCertPins(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // The CHECK requires uemDeviceId and deviceIdType to be both null or both set; a save
            // with only one of them fails the insert.
            db.execSQL("CREATE TABLE Profiles_temp (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE,serveraddress TEXT,username TEXT,password TEXT,certalias TEXT,perappvpnflag INTEGER,appNames TEXT,disablel3vpn TEXT,userAgent TEXT,profileOwner TEXT,uemDeviceId TEXT,deviceIdType TEXT,serverCertPins TEXT,CHECK ((uemDeviceId IS NULL AND deviceIdType IS NULL) OR (uemDeviceId IS NOT NULL AND deviceIdType IS NOT NULL)));");
            db.execSQL("INSERT INTO Profiles_temp (name, serveraddress, username, password, certalias, perappvpnflag, appNames, disablel3vpn, userAgent, profileOwner, uemDeviceId, deviceIdType, serverCertPins) SELECT name, serveraddress, username, password, certalias, perappvpnflag, appNames, disablel3vpn, userAgent, profileOwner, uemDeviceId, deviceIdType, null from Profiles;");
            db.execSQL("DROP TABLE Profiles;");
            db.execSQL("ALTER TABLE Profiles_temp RENAME TO Profiles;");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Throwable th) {
            db.endTransaction();
            throw th;
        }
    }

    /**
     * Adds a TEXT column to the existing table; rows already present get NULL in it.
     */
    private void addAthenaAuthDomainColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
                db.execSQL("ALTER TABLE Profiles ADD COLUMN athenaAuthDomain TEXT;");
                db.setTransactionSuccessful();
                db.endTransaction();
        } catch (Throwable th) {
                db.endTransaction();
                throw th;
        }
    }

    private VpnProfileDatabase(Context context) {
        // The version number 5 is what makes SQLiteOpenHelper call onUpgrade with the file's
        // stored version when it is lower.
        super(context, "VPNProfile.db", null, 5);
    }

    public static synchronized VpnProfileDatabase getInstance(Context context) {
        VpnProfileDatabase myInstance;
        synchronized (VpnProfileDatabase.class) {
            if (instance == null) {
                // Keeping the application context, not the caller's context, means the long-lived
                // instance never holds on to a short-lived one.
                instance = new VpnProfileDatabase(context.getApplicationContext());
            }
            myInstance = instance;
        }
        return myInstance;
    }

    /**
     * Fills a VpnProfile from the cursor's current row without moving the cursor.
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column; that is caught
     * and logged. The profile is then returned with only the fields read before the missing column
     * set.
     */
    private VpnProfile readProfile(Cursor query) {
        VpnProfile vpnProfile = new VpnProfile();
        try {
            vpnProfile.setProfileOwner(query.getString(query.getColumnIndexOrThrow("profileOwner")));
            vpnProfile.setProfileName(query.getString(query.getColumnIndexOrThrow("name")));
            vpnProfile.setServerAddress(query.getString(query.getColumnIndexOrThrow("serveraddress")));
            vpnProfile.setUsername(query.getString(query.getColumnIndexOrThrow("username")));
            vpnProfile.setPassword(query.getString(query.getColumnIndexOrThrow("password")));
            vpnProfile.setCertAlias(query.getString(query.getColumnIndexOrThrow("certalias")));
            long perAppFlag = query.getLong(query.getColumnIndexOrThrow("perappvpnflag"));
            boolean alwaysOn = true;
            // Only a stored 1 counts as the allow type; 0, NULL or any other number gives false.
            vpnProfile.setPerAppAllowType(perAppFlag == 1);
            vpnProfile.setPerAppAppNames(query.getString(query.getColumnIndexOrThrow("appNames")));
            // Per-app mode follows from the app list alone: a null or empty appNames gives false.
            vpnProfile.setPerApp(!TextUtils.isEmpty(vpnProfile.getPerAppAppNames()));
            vpnProfile.setDisableUserProfiles(query.getString(query.getColumnIndexOrThrow("disablel3vpn")));
            vpnProfile.setUserAgent(query.getString(query.getColumnIndexOrThrow("userAgent")));
            vpnProfile.setProfileOwnerDeviceId(query.getString(query.getColumnIndexOrThrow("uemDeviceId")));
            vpnProfile.setDeviceIdType(query.getString(query.getColumnIndexOrThrow("deviceIdType")));
            vpnProfile.setPinningConfig(query.getString(query.getColumnIndexOrThrow("serverCertPins")));
            if (query.getInt(query.getColumnIndexOrThrow("isAlwaysOn")) != 1) {
                alwaysOn = false;
            }
            vpnProfile.setAlwaysOn(alwaysOn);
            // Any one non-null custom field, or always-on, marks the profile as customised; for
            // example, a row with only userAgent set yields true.
            vpnProfile.setHasCustomParameters(vpnProfile.getDisableUserProfiles() != null || vpnProfile.getUserAgent() != null || vpnProfile.getProfileOwnerDeviceId() != null || vpnProfile.getPinningConfig() != null || vpnProfile.isAlwaysOn());
        } catch (IllegalArgumentException e) {
            CtxLog.Error(CITRIXVPN, "Error querying profile info: " + e.getMessage());
        }
        return vpnProfile;
    }

    /**
     * Migration step for version 1: rebuilds Profiles with uemDeviceId and deviceIdType added.
     * Both are copied as null, so every carried-over row passes the new CHECK.
     */
    private void rebuildProfilesTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE Profiles_temp (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE,serveraddress TEXT,username TEXT,password TEXT,certalias TEXT,perappvpnflag INTEGER,appNames TEXT,disablel3vpn TEXT,userAgent TEXT,profileOwner TEXT,uemDeviceId TEXT,deviceIdType TEXT,CHECK ((uemDeviceId IS NULL AND deviceIdType IS NULL) OR (uemDeviceId IS NOT NULL AND deviceIdType IS NOT NULL)));");
            db.execSQL("INSERT INTO Profiles_temp (name, serveraddress, username, password, certalias, perappvpnflag, appNames, disablel3vpn, userAgent, profileOwner, uemDeviceId, deviceIdType) SELECT name, serveraddress, username, password, certalias, perappvpnflag, appNames, disablel3vpn, userAgent, profileOwner, null, null from Profiles;");
            db.execSQL("DROP TABLE Profiles;");
            db.execSQL("ALTER TABLE Profiles_temp RENAME TO Profiles;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds isAlwaysOn as the last migration step; existing rows get NULL, which readProfile treats
     * as not always-on.
     */
    private void addIsAlwaysOnColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE Profiles ADD COLUMN isAlwaysOn INTEGER;");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the profileOwner of one row, or null when the table is empty. If the column is
     * missing, it returns the placeholder text instead of failing.
     */
    public String getOwner() {
        String name;
        if (countProfiles() <= 0) {
            return null;
        }
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // LIMIT 1 with no ORDER BY lets SQLite pick the row, so this assumes all rows share the
        // same owner.
        try (Cursor rawQuery = readableDatabase.rawQuery("select * from Profiles LIMIT 1", null)) {
            rawQuery.moveToFirst();
            if (rawQuery.isAfterLast()) {
                CtxLog.Error(CITRIXVPN, "Get Owner return error. This should not happen. Something wrong with db.");
                return null;
            }
            name = rawQuery.getString(rawQuery.getColumnIndexOrThrow("profileOwner"));
        } catch (IllegalArgumentException e) {
            // The profileOwner column is missing
            name = "<does_not_exist>";
        }
        CtxLog.g(CITRIXVPN, "Owner" + name);
        return name;
    }

    /**
     * Walks every row through readProfile; an empty table gives an empty list.
     */
    public List<VpnProfile> getAllProfiles() {
        ArrayList arrayList = new ArrayList();
        SQLiteDatabase readableDatabase = getReadableDatabase();
        try (Cursor rawQuery = readableDatabase.rawQuery("select * from Profiles", null)) {
            rawQuery.moveToFirst();
            while (!rawQuery.isAfterLast()) {
                VpnProfile readProfile = readProfile(rawQuery);
                arrayList.add(readProfile);
                rawQuery.moveToNext();
            }
        }
        return arrayList;
    }

    public VpnProfile getProfile(String name) {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // name is UNIQUE, so at most one row can match; the method returns null when none does.
        try (Cursor rawQuery = readableDatabase.rawQuery("select * from Profiles where name= ? ", new String[]{name})) {
            rawQuery.moveToFirst();
            if (rawQuery.isAfterLast()) {
                return null;
            }
            return readProfile(rawQuery);
        }
    }

    /**
     * Writes every VpnProfile field as a row and returns the new row id, or -1 if the insert
     * fails. With replace, a row that clashes on the UNIQUE name is deleted and a new one
     * inserted, so its id changes. Without replace, a duplicate name is not inserted.
     */
    public long saveProfile(VpnProfile vpnProfile, boolean replace) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", vpnProfile.getProfileName());
        contentValues.put("serveraddress", vpnProfile.getServerAddress());
        contentValues.put("username", vpnProfile.getUsername());
        contentValues.put("password", vpnProfile.getPassword());
        contentValues.put("certalias", vpnProfile.getCertAlias());
        contentValues.put("perappvpnflag", Boolean.valueOf(vpnProfile.isPerAppAllowType()));
        contentValues.put("appNames", vpnProfile.getPerAppAppNames());
        contentValues.put("disablel3vpn", vpnProfile.getDisableUserProfiles());
        contentValues.put("userAgent", vpnProfile.getUserAgent());
        contentValues.put("profileOwner", vpnProfile.getProfileOwner());
        contentValues.put("uemDeviceId", vpnProfile.getProfileOwnerDeviceId());
        contentValues.put("deviceIdType", vpnProfile.getDeviceIdType());
        contentValues.put("serverCertPins", vpnProfile.getPinningConfig());
        // Stored as 1 or 0 to match readProfile, where only 1 means always-on.
        contentValues.put("isAlwaysOn", Integer.valueOf(vpnProfile.isAlwaysOn() ? 1 : 0));
        if (replace) {
            // 5 is SQLiteDatabase.CONFLICT_REPLACE
            return writableDatabase.insertWithOnConflict(PROFILES_TABLE, null, contentValues, 5);
        }
        return writableDatabase.insert(PROFILES_TABLE, null, contentValues);
    }

    public int countProfiles() {
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // queryNumEntries returns a long; the cast assumes the count fits in an int.
        return (int) DatabaseUtils.queryNumEntries(readableDatabase, PROFILES_TABLE);
    }

    public Integer deleteProfiles(String name) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // A null name removes every profile
        if (name == null) {
            writableDatabase.execSQL("delete from Profiles");
            // Unlike the named delete, this branch reports 0 however many rows it removed.
            return 0;
        }
        return Integer.valueOf(writableDatabase.delete(PROFILES_TABLE, "name= ? ", new String[]{name}));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the full version 5 schema in one statement, so a fresh database never passes
        // through onUpgrade.
        CtxLog.g(CITRIXVPN, "Creating DataBase");
        db.execSQL("CREATE TABLE Profiles (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE,serveraddress TEXT,username TEXT,password TEXT,certalias TEXT,perappvpnflag INTEGER,appNames TEXT,disablel3vpn TEXT,userAgent TEXT,profileOwner TEXT,uemDeviceId TEXT,deviceIdType TEXT,serverCertPins TEXT,isAlwaysOn INTEGER,CHECK ((uemDeviceId IS NULL AND deviceIdType IS NULL) OR (uemDeviceId IS NOT NULL AND deviceIdType IS NOT NULL)) );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Traced: from version 1 it runs rebuildProfilesTable, addAthenaAuthDomainColumn,
        // rebuildProfilesTableWithCertPins and addIsAlwaysOnColumn. From 2 it runs the last three,
        // from 3 the last two, and from 4 only addIsAlwaysOnColumn. Any other version throws.
        CtxLog.Info(CITRIXVPN, "Upgrading profiles DB from version " + oldVersion + " to " + newVersion);
        try {
            // Each older version runs the remaining migration steps in order
            if (oldVersion != 1) {
                if (oldVersion != 2) {
                    if (oldVersion != 3) {
                        if (oldVersion != 4) {
                            CtxLog.Error(CITRIXVPN, "Old version that we do not know yet?");
                            throw new IllegalArgumentException("Unknown old db version: " + oldVersion);
                        }
                    } else {
                        rebuildProfilesTableWithCertPins(db);
                    }
                } else {
                    addAthenaAuthDomainColumn(db);
                    rebuildProfilesTableWithCertPins(db);
                }
            } else {
                rebuildProfilesTable(db);
                addAthenaAuthDomainColumn(db);
                rebuildProfilesTableWithCertPins(db);
            }
            addIsAlwaysOnColumn(db);
        } catch (Exception e) {
            CtxLog.k(CITRIXVPN, "Failed to upgrade DB", e);
            // Wrapping and rethrowing lets the failure escape onUpgrade, so the call that opened
            // the database fails instead of returning a half-migrated file.
            throw new RuntimeException(e);
        }
    }
}
