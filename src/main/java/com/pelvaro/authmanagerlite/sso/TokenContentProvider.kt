/*
 * Serves an SQLite store of encrypted tokens, OIDC data, URL challenges and user/domain mappings
 * to other apps through content URIs, and answers only callers that CertHashUtils.isTrustedCaller
 * accepts for the URI. The companion registers one URI per route under "<package>.tokenprovider"
 * once per process. onCreate starts Koin, registers the URIs and pulls dependencies, and the
 * database opens lazily on first use. insert finds or creates a UserDomainData row for the
 * caller's user and domain, may record a UserInfoData row with active flags, and encrypts the
 * "data" column for token and OIDC routes. query decrypts "data" on the way out except on routes
 * listed as plain, and delete and update map each route to fixed tables.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Binder

import app.crypto.CryptoProvider
import app.di3.AmlClientDependency
import app.di3.KoinHolder
import app.di3.KoinPropertyHost
import app.jobs.KeyValueListener

import authmanager.provider.CertHashUtils
import authmanager.provider.DbUtils
import authmanager.provider.ProcessNameUtils

import app.common.TokenProviderUtils

import org.koin.core.qualifier.named

/**
 * Every public entry point first checks the caller for the requested URI; a rejected caller gets
 * null, 0 or -1 and nothing is touched.
 */
class TokenContentProvider : ContentProvider(), KoinPropertyHost {
    private lateinit var cryptoProvider: CryptoProvider
    private lateinit var trustedAppsProvider: CertHashUtils
    private lateinit var tokenProviderUtils: TokenProviderUtils
    /**
     * Assigned inside getDatabase, not in onCreate.
     */
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var dbUtils: DbUtils
    /**
     * Volatile so the double-checked locking in getDatabase sees a fully opened database from
     * other binder threads.
     */
    @Volatile
    private var database: SQLiteDatabase? = null
    private lateinit var logger: KeyValueListener


    /**
     * Shared by every provider instance in the process; uriMatcher is filled once, guarded by
     * initialized.
     */
    companion object {
        val logTag = "TokenContentProvider"

        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * Match codes returned by uriMatcher; the updatedomain route is registered and matched
         * with the literal 7 rather than a named constant.
         */
        private const val V1_TOKEN = 1
        /**
         * Default projection for the token route when the caller passes none.
         */
        private val amlProjection = arrayOf("data")

        private const val V1_OIDC = 2

        private const val V1_LOGOUT = 3

        private const val V1_USERINFO = 4
        private const val V1_USER_RAW_DATA = 5
        private const val V1_USER_RAW_DATA_NOINFO = 6

        private const val V1_USER_ID_UPDATE = 8

        private const val V1_USER_ACTIVEUSER = 9
        private const val V1_USER_ACTIVESTORE = 10
        private const val V1_USER_ACTIVESTORE_UPDATE = 11
        private const val V1_URLCHALLENGE = 12
        private const val V1_AUTHDOMAIN_CHANGE = 13
        private const val V1_CLEAN_DATABASE= 14
        private const val V1_SSO_TOKENS = 15

        private val oidcProjection = arrayOf("data")
        private val urlChallengeProjection = arrayOf("challenge")
        private val userInfoProjection = arrayOf("userAuthId", "storeUrl", "displayName", "isActiveStore", "isActiveUser", "_id")
        private val activeStoreProjection = arrayOf("storeUrl")
        private val userDomainProjection = arrayOf("_id", "userId", "authDomain")
        /**
         * Column names of the SSO join in select order; "data" appears twice, AmlData.data then
         * OidcData.data, and decryptRow decrypts both because it matches columns by name.
         */
        private val joinedProjection = arrayOf("authDomain", "userId", "storeUrl", "displayName", "realm", "service", "challenge", "data", "clientId", "scope", "data")

        /**
         * Reading any of these before registerUris has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var AUTHORITY: String
        lateinit var tokensUri: Uri
        lateinit var oidcUri: Uri
        lateinit var urlChallengeUri: Uri
        lateinit var logoutUri: Uri
        lateinit var authDomainChangedUri: Uri
        lateinit var cleanDatabaseUri: Uri

        lateinit var ssoTokensUri: Uri
        lateinit var userInfoUri: Uri
        lateinit var userAuthDomainUri: Uri
        lateinit var updateAuthDomainUri: Uri
        lateinit var updateUserIdUri: Uri
        lateinit var userAuthDomainNoUserUri: Uri
        lateinit var userInfoActiveStoreUri: Uri
        lateinit var userInfoUpdateActiveStoreUri: Uri
        lateinit var userInfoActiveUserUri: Uri

        /**
         * Set only after every URI is added; read inside the synchronized registerUris so the
         * matcher is never filled twice.
         */
        @Volatile
        var initialized = false



        /**
         * Entry point for code outside the provider; it logs the process name and registers the
         * URIs from the context package name.
         */
        @Synchronized
        fun initUris(context: Context) {
            // Requires Koin to be started already, since getKoin is force-unwrapped.
            val instance = KoinHolder.instance.getKoin()!!
            val logger = instance.get<KeyValueListener>()
            logger.onStarted(logTag, "!@ initUris for process : " + ProcessNameUtils.getProcessName(context.applicationContext))
            val packageName: String = context.packageName
            registerUris(packageName)
        }

        @Synchronized
        fun registerUris(packageName: String) {
            // Whichever caller runs first fixes AUTHORITY; later calls with another package name
            // are ignored.
            if (initialized) return
            AUTHORITY = "$packageName.tokenprovider"

            tokensUri = Uri.parse(String.format("content://%s/v1/token", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/token", V1_TOKEN)

            oidcUri = Uri.parse(String.format("content://%s/v1/oidc", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/oidc", V1_OIDC)

            urlChallengeUri = Uri.parse(String.format("content://%s/v1/urlChallenge", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/urlChallenge", V1_URLCHALLENGE)

            logoutUri = Uri.parse(String.format("content://%s/v1/logout", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/logout", V1_LOGOUT)

            authDomainChangedUri = Uri.parse(String.format("content://%s/v1/authDomainChanged", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/authDomainChanged", V1_AUTHDOMAIN_CHANGE)

            cleanDatabaseUri = Uri.parse(String.format("content://%s/v1/cleanDatabase", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/cleanDatabase", V1_CLEAN_DATABASE)

            ssoTokensUri = Uri.parse(String.format("content://%s/v1/ssoTokens", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/ssoTokens", V1_SSO_TOKENS)

            userInfoUri = Uri.parse(String.format("content://%s/v1/userdetail", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userdetail", V1_USERINFO)

            userAuthDomainUri = Uri.parse(String.format("content://%s/v1/userauthdomain", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userauthdomain", V1_USER_RAW_DATA)

// on authDomain change
            updateAuthDomainUri = Uri.parse(String.format("content://%s/v1/userauthdomain/updatedomain", AUTHORITY))
            // Code 7 is what update matches for a domain rename.
            uriMatcher.addURI(AUTHORITY, "v1/userauthdomain/updatedomain", 7)

// on user id change
            updateUserIdUri = Uri.parse(String.format("content://%s/v1/userauthdomain/updateuserid", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userauthdomain/updateuserid", V1_USER_ID_UPDATE)

            userAuthDomainNoUserUri = Uri.parse(String.format("content://%s/v1/userauthdomain/nouserinfo", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userauthdomain/nouserinfo", V1_USER_RAW_DATA_NOINFO)

            userInfoActiveUserUri = Uri.parse(String.format("content://%s/v1/userdetail/activeUser", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userdetail/activeUser", V1_USER_ACTIVEUSER)

            userInfoActiveStoreUri = Uri.parse(String.format("content://%s/v1/userdetail/activeStore", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userdetail/activeStore", V1_USER_ACTIVESTORE)

            userInfoUpdateActiveStoreUri = Uri.parse(String.format("content://%s/v1/userdetail/updateActiveStore", AUTHORITY))
            uriMatcher.addURI(AUTHORITY, "v1/userdetail/updateActiveStore", V1_USER_ACTIVESTORE_UPDATE)
            initialized = true

        }

    }

    /**
     * The value must be a String; an absent or non-string value makes the cast throw before
     * anything is stored.
     */
    private fun encryptValue(columnName: String, values: ContentValues?) {
        val inputValue = values?.get(columnName) as String
        values!!.put(columnName, cryptoProvider.encrypt(inputValue))
    }

    /**
     * Returns the UserDomainData _id of every domain row for userId as strings, ready to bind into
     * an IN clause; empty when the user has none.
     */
    private fun findAuthIdsByUser(userId: String): ArrayList<String> {

        val authIdsList = ArrayList<String>()
        val args = arrayOf(userId)
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = "UserDomainData"
        queryBuilder.query(getDatabase(), arrayOf("_id"), "userId =?", args, null, null, null).use { c ->
            if (c == null) return authIdsList
            while (c.moveToNext()) {
                authIdsList.add(c.getInt(0).toString())
            }
        }
        return authIdsList
    }

    /**
     * Returns the _id of the single row for this pair (UNIQUE(authDomain, userId) allows at most
     * one), or -1 when no row exists.
     */
    private fun findUserDomainId(userId: String, authDomain: String): Int {
        val args = arrayOf(authDomain, userId)
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = "UserDomainData"
        queryBuilder.query(getDatabase(), arrayOf("_id"), "authDomain =? AND userId =?", args, null, null, null).use { c ->
            return if (c == null) -1
            else if (c.moveToFirst()) c.getInt(0) else -1
        }
    }

    /**
     * callingPackage can throw SecurityException, so it falls back to the package name the package
     * manager reports for the binder calling UID.
     */
    private fun getCallingPackageName(): String? {
        return try {
            callingPackage
        } catch (e: SecurityException) {
            context!!.packageManager.getNameForUid(Binder.getCallingUid())
        }
    }

    /**
     * Needs dbUtils, so initAuthority must have run; the first call creates or upgrades the schema
     * through DatabaseHelper.
     */
    private fun getDatabase(): SQLiteDatabase {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    // Schema version 2, which DatabaseHelper.onUpgrade uses to add
                    // UrlChallengeData to older files.
                    dbHelper = DatabaseHelper(context, dbUtils.getDatabaseName("aml.db"), 2)
                    database = dbHelper.writableDatabase
                }
            }
        }
        return database!!
    }

    /**
     * Copies the first row only into a MatrixCursor and closes the source; an empty cursor is
     * returned unchanged and stays open.
     */
    private fun decryptRow(cursor: Cursor, projection: Array<String>?): Cursor {
        if (cursor.moveToFirst()) {
            val newCursor = MatrixCursor(projection)
            var row = arrayOf<String>()
            if (projection != null) {
                for (i in projection.indices) {
                    val column = projection[i]
                    // Columns are read by index, so the projection order must match the cursor's
                    // column order.
                    var element = cursor.getString(i)
                    if (isEncryptedColumn(column) && element != null) {
                        element = cryptoProvider.decrypt(element)
                    }
                    // Nulls become empty strings, so a caller cannot tell a missing value from an
                    // empty one.
                    row += if (element != null) element else ""
                }
            } else {
                // Without a projection the result is a single decrypted value taken from column 0.
                val cipherToken = cursor.getString(0)
                row += cryptoProvider.decrypt(cipherToken)
            }
            newCursor.addRow(row)
            cursor.close()
            return newCursor
        }
        return cursor
    }

    /**
     * Resolves dbUtils and registers the URIs from the package name it reports; must run before
     * getDatabase or any route match.
     */
    private fun initAuthority() {
        dbUtils = koin.get()
        val packageName = dbUtils.getPackageName(context)
        registerUris(packageName!!)
    }

    private fun injectDependencies() {
        logger = koin.get<KeyValueListener>()
        cryptoProvider = koin.get<CryptoProvider>()
        trustedAppsProvider = koin.get<CertHashUtils>()
        tokenProviderUtils = koin.get<TokenProviderUtils>()
    }

    /**
     * Falls back to the UID lookup when reading callingPackage throws SecurityException.
     */
    private fun isCallerTrusted(uri: Uri): Boolean {
        return  try {
            val callingPackage = callingPackage
            logger.onStarted(logTag,"!@ callingPackage isCallerTrusted $callingPackage")
            trustedAppsProvider.isTrustedCaller(context, uri, callingPackage)
        } catch (e: SecurityException) {
            logger.onFailed(logTag,"!@@ SecurityException in callingPackage... $e")
            isCallerTrustedByUid(uri)
        }
    }

    /**
     * Any SecurityException here rejects the caller.
     */
    private fun isCallerTrustedByUid(uri: Uri): Boolean {
        return try {
            val packageName = context!!.packageManager.getNameForUid(Binder.getCallingUid())
            logger.onStarted(logTag,"!@ callingPackage isCallerTrustedUsingUid $packageName")
            trustedAppsProvider.isTrustedCaller(context, uri, packageName)
        } catch (e: SecurityException) {
            logger.onFailed(logTag,"!@ SecurityException in callingPackage... $e")
            return false
        }
    }

    /**
     * Routes whose rows are returned as stored; the token, OIDC and SSO routes always go through
     * decryptRow.
     */
    private fun usesPlainColumns(uri: Int): Boolean {
        return uri == V1_USERINFO ||
                uri == V1_USER_RAW_DATA ||
                uri == V1_USER_RAW_DATA_NOINFO ||
                uri == V1_USER_ACTIVESTORE ||
                uri == V1_URLCHALLENGE
    }

    /**
     * Only "data" is treated as ciphertext, the same column insert encrypts.
     */
    private fun isEncryptedColumn(column: String): Boolean {
        return when (column) {
            "data" -> true
            else -> false
        }
    }

    /**
     * Runs after a logout delete; it skips calls made by this app itself, otherwise waits 500 ms
     * on the binder thread and passes the store URL to the dependency named
     * amlClientDependencyWrapper.
     */
    private fun onAppLoggedOut(storeUrl: String?) {
        try {
            // ignore if app delete self
            if (!trustedAppsProvider.isOwnPackage(context, getCallingPackageName())) {
                Thread.sleep(500)
                val amlDep: AmlClientDependency = koin.get(qualifier = named("amlClientDependencyWrapper"))
                amlDep.setToken(storeUrl)
            }
        } catch (e: Exception) {
            logger.onFailed(logTag,"!@ exception while calling onAppLoggedOut... $e")
        }
    }

    /**
     * Marks every UserInfoData row for this store active, whatever user owns it.
     */
    private fun setActiveStore(storeUrl: String?) {
        val updateValue = ContentValues()
        updateValue.put("isActiveStore", "1")
        val selectionArgs = arrayOf(storeUrl)
        getDatabase().update("UserInfoData", updateValue, "storeUrl =?", selectionArgs)
    }

    /**
     * Sets isActiveUser to "1" on the UserInfoData rows of all the user's domain mappings; rows of
     * other users are left as they are.
     */
    private fun setActiveUser(userId: String) {
        val authIdsByUser = findAuthIdsByUser(userId)
        if (authIdsByUser.size > 0) {
            val updateValue = ContentValues()
            updateValue.put("isActiveUser", "1")
            // The IN list gets one placeholder per id via createPlaceholders, and the ids are
            // bound as arguments.
            val whereClause = ("userAuthId IN ( "
                    + tokenProviderUtils.createPlaceholders(authIdsByUser.size) + " )")
            getDatabase().update("UserInfoData", updateValue, whereClause, authIdsByUser.toTypedArray())
        }
    }

    /**
     * Clears isActiveStore on rows with a different store; rows whose storeUrl is NULL compare as
     * NULL and are not touched.
     */
    private fun deactivateOtherStores(storeUrl: String?) {
        val updateValue = ContentValues()
        updateValue.put("isActiveStore", "0")
        val selectionArgs = arrayOf(storeUrl)
        getDatabase().update("UserInfoData", updateValue, "storeUrl !=?", selectionArgs)
    }

    /**
     * Token, OIDC, challenge, user detail and user domain routes pass the caller's selection
     * straight to one table.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (isCallerTrusted(uri)) {
            logger.onStarted(logTag,"!@ caller trusted to delete..")
            val db = getDatabase()
            when (uriMatcher.match(uri)) {
                V1_TOKEN ->{
                    return db.delete("AmlData", selection, selectionArgs)
                }

                V1_OIDC ->
                    return db.delete("OidcData", selection, selectionArgs)

                V1_URLCHALLENGE -> return db.delete("UrlChallengeData", selection, selectionArgs)
                // selectionArgs[0] is the store URL; the user domain ids of that store are
                // collected before anything is deleted.
                V1_LOGOUT -> {
                    val authIdsList = ArrayList<String>()
                    val args = arrayOf(selectionArgs?.get(0))
                    val queryBuilder = SQLiteQueryBuilder()
                    queryBuilder.tables = "UserInfoData"
                    queryBuilder.query(db, arrayOf("userAuthId"), "storeUrl =? ", args, null, null, null).use { c -> while (c != null && c.moveToNext()) {
                        authIdsList.add(c.getInt(0).toString())
                    }

                    }
                    // All URL challenges are cleared on logout, not only those of this store.
                    var rows = db.delete("UrlChallengeData", null, null)
                    if (authIdsList.size > 0) {
                        val whereClause = ("_id IN ("
                                + tokenProviderUtils.createPlaceholders(authIdsList.size) + ")")
                        // Deleting UserDomainData rows cascades to AmlData, OidcData and
                        // UserInfoData through ON DELETE CASCADE, and those cascaded rows are not
                        // counted. Example: 3 challenges and 2 user ids gives 3 + 2 = 5.
                        rows += db.delete("UserDomainData", whereClause, authIdsList.toTypedArray())
                        // Only reached when the store had at least one user.
                        onAppLoggedOut(selectionArgs?.get(0))
                    }
                    return rows
                }
                // selectionArgs[0] is the old auth domain; its mappings and their cascaded token,
                // OIDC and user rows go, along with every challenge.
                V1_AUTHDOMAIN_CHANGE -> {
                    val userDomainRows = db.delete("UserDomainData", "authDomain =? ", arrayOf(selectionArgs?.get(0)))
                    val urlChallengeRows = db.delete("UrlChallengeData", null, null)
                    return urlChallengeRows + userDomainRows
                }
                // Empties UserDomainData, which by cascade empties every table that references it,
                // and UrlChallengeData.
                V1_CLEAN_DATABASE -> {
                    val userDomainRows = db.delete("UserDomainData", null, null)
                    val urlChallengeRows = db.delete("UrlChallengeData", null, null)
                    return userDomainRows + urlChallengeRows
                }

                V1_USERINFO -> return db.delete("UserInfoData", selection, selectionArgs)
                V1_USER_RAW_DATA -> return db.delete("UserDomainData", selection, selectionArgs)

                else -> {
                    // Also reached by registered routes that have no delete, such as ssoTokens,
                    // and those return 0.
                    logger.onFailed(logTag,"!@ unexpected uri " + uriMatcher.match(uri) + "  \n " + uri + "...")
                    return 0
                }
            }
        } else {
            logger.onFailed(logTag,"!@ caller not trusted to delete...")
            return 0
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (isCallerTrusted(uri)) {
            logger.onStarted(logTag,"!@ caller  trusted to insert...")
            val db = getDatabase()

            if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
                logger.onFailed(logTag,"!@ unexpected uri " + uriMatcher.match(uri) + "...")
                return null
            }

            // column is the value to encrypt, continueWithUserInsert resolves userAuthId from
            // authDomain, and continueWithUserInfoUpdate records a store row.
            var column: String?
            var continueWithUserInsert: Boolean
            var continueWithUserInfoUpdate: Boolean
            var table: String

            if (uriMatcher.match(uri) == V1_TOKEN) {
                column = "data"
                continueWithUserInfoUpdate = true
                continueWithUserInsert = true
                table = "AmlData"
            } else if (uriMatcher.match(uri) == V1_OIDC) {
                column = "data"
                continueWithUserInfoUpdate = true
                continueWithUserInsert = true
                table = "OidcData"
            } else if (uriMatcher.match(uri) == V1_URLCHALLENGE) {
                continueWithUserInsert = false
                continueWithUserInfoUpdate = false
                table = "UrlChallengeData"
                column = null
            } else if (uriMatcher.match(uri) == V1_USERINFO) {
                table = "UserInfoData"
                column = null
                continueWithUserInsert = true
                continueWithUserInfoUpdate = false
            } else if (uriMatcher.match(uri) == V1_USER_RAW_DATA) {
                table = "UserDomainData"
                continueWithUserInfoUpdate = false
                continueWithUserInsert = false
                column = null
            } else {
                // Routes that are registered but cannot be inserted into, such as logout or
                // ssoTokens, return null without writing.
                return null
            }


            // The fallback id is used both for the mapping lookup and for setActiveUser.
            var userId = values?.getAsString("userId")
            if (userId == null || userId.isEmpty()) {
                userId = "dummyuserid"
            }


                // Runs only when the caller gave no userAuthId but did give an authDomain.
                if (continueWithUserInsert) {
                    val userAuthId = values?.getAsString("userAuthId")
                    if (userAuthId == null || userAuthId.isEmpty()) {
                        val authDomain = values?.getAsString("authDomain")
                        if (authDomain != null && authDomain.isNotEmpty()) {
                            var authId: Int
                            val userRaw = ContentValues()
                            val oldDomain = values?.getAsString("oldAuthDomain")
                            val updatedDomain = values?.getAsString("authDomain")
                            userRaw.put("authDomain", updatedDomain)
                            //check if authIdentifier exists from the oldAuthDomain passed.
                            if (oldDomain != null && oldDomain.isNotEmpty()) {
                                // Example: userId "u1", oldAuthDomain "a", authDomain "b". If
                                // mapping (a, u1) has _id 4, it is renamed to b and 4 is used;
                                // otherwise (b, u1) is looked up, and if it is missing a new row
                                // is inserted.
                                authId = findUserDomainId(userId, oldDomain)
                                if (authId != -1) {
                                    //User Domain Mapping exists.
                                    db.update("UserDomainData", userRaw, "_id =?", arrayOf(authId.toString()))
                                } else {
                                    authId = findUserDomainId(userId, updatedDomain!!)
                                }
                            } else {
                                authId = findUserDomainId(userId, updatedDomain!!)
                            }
                            // None of the target tables has these columns, so they are removed
                            // before the final insert.
                            values.remove("authDomain")
                            values.remove("userId")
                            values.remove("oldAuthDomain")
                            // no mapping found: create a new user domain row
                            if (authId == -1) {
                                userRaw.put("userId", userId)
                                // db.insert returns -1 on failure, and that -1 is then stored as
                                // userAuthId.
                                authId = db.insert("UserDomainData", null, userRaw).toInt()
                            }
                            values.put("userAuthId", authId)
                        }
                    }
                }
                // The store row gets the resolved userAuthId; UNIQUE(userAuthId, storeUrl) ON
                // CONFLICT REPLACE makes a repeat insert replace the earlier row.
                if (continueWithUserInfoUpdate) {
                    val storeUrl = values?.getAsString("storeUrl")
                    if (storeUrl != null && storeUrl.isNotEmpty()) {
                        val userInfo = ContentValues()
                        val updateStoreUrl = values?.getAsString("storeUrl")
                        val activeUser = values?.getAsString("isActiveUser")
                        val activeStore = values?.getAsString("isActiveStore")
                        val userAuthId = values?.getAsString("userAuthId")
                        userInfo.put("storeUrl", updateStoreUrl)
                        userInfo.put("isActiveStore", activeStore)
                        userInfo.put("isActiveUser", activeUser)
                        userInfo.put("userAuthId", userAuthId)
                        db.insert("UserInfoData", null, userInfo)
                        values?.remove("storeUrl")
                        values?.remove("isActiveUser")
                        values?.remove("isActiveStore")
                        // These three steps leave this store as the only active one and flag every
                        // mapping of the user as active; the order between the last two does not
                        // matter because their row sets are disjoint.
                        setActiveUser(userId)
                        setActiveStore(updateStoreUrl)
                        deactivateOtherStores(updateStoreUrl)
                    } else {
                        // Without a store URL the flag keys are still removed, since AmlData and
                        // OidcData lack those columns.
                        values?.remove("storeUrl")
                        values?.remove("isActiveUser")
                        values?.remove("isActiveStore")
                    }
                } else if (table != "UserInfoData") {
                    // The target tables of these routes get no store or flag columns from the
                    // caller; a user detail keeps its own.
                    values?.remove("storeUrl")
                    values?.remove("isActiveUser")
                    values?.remove("isActiveStore")
                }

            // Only the token and OIDC routes set column, so only their "data" is encrypted.
            if (column != null && column.isNotEmpty()) {
                encryptValue(column, values)
            }
            // A failed insert yields -1, giving a URI that ends in /-1.
            val dbId = db.insert(table, null, values)
            return ContentUris.withAppendedId(uri, dbId)
        } else {
            logger.onFailed(logTag,"!@ caller not trusted to insert...")
            return null
        }
    }

    /**
     * Koin must be started before initAuthority and injectDependencies read from it, and the URIs
     * must be registered before logging or matching.
     */
    override fun onCreate(): Boolean {
        KoinHolder.instance.init(context!!.applicationContext)
        initAuthority()
        injectDependencies()
        logger.onStarted(logTag, "!@ provider oncreate for process : " + ProcessNameUtils.getProcessName(context!!.applicationContext))
        return false
    }


    /**
     * The caller's projection is used only on the token and user detail routes; every other route
     * uses a fixed projection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        if (isCallerTrusted(uri)) {
            logger.onStarted(logTag,"!@ caller trusted to query..")
            val db = getDatabase()
            val queryBuilder = SQLiteQueryBuilder()
            val matchedUri = uriMatcher.match(uri)
            if (matchedUri == UriMatcher.NO_MATCH) {
                logger.onFailed(logTag,"!@ unexpected uri " + uriMatcher.match(uri) + "...")
                return null
            } else {
                val effectiveProjection: Array<String>?
                val foreignQuery: Boolean
                when (uriMatcher.match(uri)) {
                    V1_TOKEN -> {
                        effectiveProjection = projection ?: amlProjection
                        foreignQuery = false
                        queryBuilder.tables = "AmlData"
                    }
                    V1_OIDC -> {
                        effectiveProjection = oidcProjection
                        foreignQuery = false
                        queryBuilder.tables = "OidcData"
                    }
                    V1_USERINFO -> {
                        foreignQuery = false
                        queryBuilder.tables = "UserInfoData"
                        effectiveProjection = projection ?: userInfoProjection
                    }
                    // Both routes read the same table with the same columns; they differ only in
                    // path.
                    V1_USER_RAW_DATA, V1_USER_RAW_DATA_NOINFO -> {
                        effectiveProjection = userDomainProjection
                        foreignQuery = false
                        queryBuilder.tables = "UserDomainData"
                    }
                    V1_USER_ACTIVESTORE -> {
                        effectiveProjection = activeStoreProjection
                        foreignQuery = false
                        queryBuilder.tables = "UserInfoData"
                    }
                    V1_URLCHALLENGE -> {
                        effectiveProjection = urlChallengeProjection
                        foreignQuery = false
                        queryBuilder.tables = "UrlChallengeData"
                    }
                    // The SSO join uses a fixed statement, so the caller's selection and sort are
                    // ignored and selectionArgs[0] must be the store URL.
                    V1_SSO_TOKENS -> {
                        effectiveProjection = joinedProjection
                        foreignQuery = true
                    }
                    else -> {
                        return null
                    }
                }
                // handle query based on result
                val cursor = if (!foreignQuery) {
                    queryBuilder.query(db, effectiveProjection, selection, selectionArgs, null, null, sortOrder)
                } else {
                    // Inner joins need a token with tokenType 0 and a store row for the mapping;
                    // the left join leaves the OIDC columns null when no OIDC row exists.
                    db.rawQuery(
                            " Select UserDomainData.authDomain, UserDomainData.userId, UserInfoData.storeUrl, UserInfoData.displayName, AmlData.realm, AmlData.service, AmlData.challenge, AmlData.data, OidcData.clientId, OidcData.scope, OidcData.data FROM UserDomainData INNER JOIN AmlData ON UserDomainData._id = AmlData.userAuthId INNER JOIN UserInfoData ON UserDomainData._id = UserInfoData.userAuthId LEFT JOIN OidcData ON UserDomainData._id = OidcData.userAuthId WHERE AmlData.tokenType = 0 AND UserInfoData.storeUrl = ?",
                            selectionArgs
                    )
                }
                return if (!usesPlainColumns(matchedUri)) {
                    decryptRow(cursor, effectiveProjection)
                } else cursor
            }
        } else {
            logger.onFailed(logTag,"!@ caller not trusted to query...")
            return null
        }
    }

    /**
     * A rejected caller gets -1, and a route without update throws UnsupportedOperationException.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (isCallerTrusted(uri)) {
            logger.onStarted(logTag,"!@ caller trusted to update..")
            val db = getDatabase()
            when (uriMatcher.match(uri)) {
                // v1/userauthdomain/updatedomain
                7 -> {
                    values?.remove("userId")
                    return db.update("UserDomainData", values, selection, selectionArgs)
                }
                V1_USER_ID_UPDATE -> {
                    return db.update("UserDomainData", values, selection, selectionArgs)
                }
                // selectionArgs[0] is taken as the store URL. Example: selection "storeUrl = ?",
                // args ["s2"] and values isActiveStore "1" clear every other store and then make
                // s2 active.
                V1_USER_ACTIVESTORE_UPDATE -> {
                    val activeStoreUrl = selectionArgs?.get(0)
                    if (activeStoreUrl != null && activeStoreUrl.isNotEmpty()) {
                        deactivateOtherStores(activeStoreUrl)
                    }
                    return db.update("UserInfoData", values, selection, selectionArgs)
                }
            }
            throw UnsupportedOperationException()
        } else {
            logger.onFailed(logTag,"!@ caller not trusted to update...")
            return -1
        }
    }

    /**
     * Owns the schema; every table that keys on a user references UserDomainData._id.
     */
    class DatabaseHelper(context: Context?, name: String?, version: Int) : SQLiteOpenHelper(context, name, null, version) {
        private fun execSql(db: SQLiteDatabase, sql: String) {
            db.execSQL(sql)
        }

        override fun onConfigure(db: SQLiteDatabase?) {
            super.onConfigure(db)
            // Foreign keys are enabled for each connection so the ON DELETE CASCADE rules in the
            // schema take effect.
            db?.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            // Its UNIQUE key with ON CONFLICT REPLACE means reinserting the same realm, userAuthId
            // and service replaces the old row, and the new row gets a new _id.
            execSql(db, (" CREATE TABLE AmlData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, realm TEXT, userAuthId TEXT, service TEXT, challenge TEXT, data TEXT, tokenType TEXT, extra1 TEXT, extra2 TEXT, extra3 TEXT, UNIQUE(realm,userAuthId,service) ON CONFLICT REPLACE, FOREIGN KEY (userAuthId)  REFERENCES UserDomainData(_id) ON DELETE CASCADE );"))
            execSql(db, (" CREATE TABLE OidcData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, clientId TEXT, scope TEXT, userAuthId TEXT, data TEXT, extra1 TEXT, extra2 TEXT, UNIQUE(clientId, scope,userAuthId) ON CONFLICT REPLACE, FOREIGN KEY(userAuthId)  REFERENCES UserDomainData(_id) ON DELETE CASCADE );"))
            execSql(db, (" CREATE TABLE UrlChallengeData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, serviceUrl TEXT, challenge TEXT, UNIQUE(serviceUrl) ON CONFLICT REPLACE);"))
            execSql(db, (" CREATE TABLE UserInfoData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, storeUrl TEXT, displayName TEXT, userAuthId TEXT, isActiveUser TEXT, isActiveStore TEXT, extra1 TEXT, extra2 TEXT, extra3 TEXT, UNIQUE(userAuthId, storeUrl) ON CONFLICT REPLACE, FOREIGN KEY (userAuthId)  REFERENCES UserDomainData(_id) ON DELETE CASCADE ); "))
            // Its UNIQUE constraint has no conflict clause, so a duplicate insert fails and
            // db.insert returns -1.
            execSql(db, (" CREATE TABLE UserDomainData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, authDomain TEXT, userId TEXT, UNIQUE(authDomain, userId));"))
        }


        /**
         * The only migration creates UrlChallengeData when the file predates version 2.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // version 2 added the UrlChallengeData table
            if (oldVersion < newVersion) {
                if (oldVersion < 2) {
                    execSql(db, (" CREATE TABLE UrlChallengeData (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, serviceUrl TEXT, challenge TEXT, UNIQUE(serviceUrl) ON CONFLICT REPLACE);"))
                }
            }
        }
    }
}
