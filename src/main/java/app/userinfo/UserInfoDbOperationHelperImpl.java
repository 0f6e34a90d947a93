/*
 * Reads and writes user, store and token rows through a ContentResolver. Each operation is
 * addressed by a URI from TokenContentProvider.Companion plus a selection string with ?
 * placeholders. Its dependencies (Context, logger, Gson, placeholder helper and a scheduler) are
 * resolved lazily from the root Koin scope on first use. Several lookups start in
 * queryUserIdsForStore, which collects the userAuthId values of active-user rows for a store;
 * updateToken and getTokenResponse then feed those ids into a second query. Each cursor is closed
 * through CloseableKt.closeFinally, which closes it even when a read throws and keeps that
 * exception as the one propagated.
 */
package app.userinfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import kotlin.io.CloseableKt;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.token.TokenStore;
import authmanager.provider.SaveTokenToTrustedAppsScheduler;

import app.common.TokenProviderUtils;

import kotlin.jvm.functions.Function0;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenType;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;

import com.google.gson.Gson;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import java.util.ArrayList;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

public final class UserInfoDbOperationHelperImpl implements KoinPropertyHost, TokenStore {
    static final KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UserInfoDbOperationHelperImpl.class), "context", "getContext()Landroid/content/Context;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UserInfoDbOperationHelperImpl.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UserInfoDbOperationHelperImpl.class), "gson", "getGson()Lcom/google/gson/Gson;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UserInfoDbOperationHelperImpl.class), "tokenContentUtils", "getTokenContentUtils()Lcom/pelvaro/authmanagerlite/common/TokenContentUtils;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(UserInfoDbOperationHelperImpl.class), "saveTokenToTrustedAppsHelper", "getSaveTokenToTrustedAppsHelper()Lcom/pelvaro/authmanagerlite/sso/SaveTokenToTrustedAppsHelper;"))
    };
    public static final Companion Companion = new Companion(null);

    /**
     * Construction only fetches the root scope; each dependency below is looked up on its first
     * read and then memoized by its lazy.
     */
    private final Lazy context$delegate = LazyKt.lazy(new ContextProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
    /**
     * Log tag for each logger call in this class.
     */
    private final String helperName = "UserInfoDbOperationHelperImpl";
    private final Lazy logger$delegate = LazyKt.lazy(new LoggerProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy gson$delegate = LazyKt.lazy(new GsonProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy tokenContentUtils$delegate = LazyKt.lazy(new TokenContentUtilsProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
    private final Lazy saveTokenToTrustedAppsHelper$delegate = LazyKt.lazy(new SaveTokenHelperProvider(getKoin().getScopeRegistry().getRootScope(), null, null));

    private final Context getContext() {
        Lazy lazy = this.context$delegate;
        KProperty kProperty = $$delegatedProperties[0];
        return (Context) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty kProperty = $$delegatedProperties[1];
        return (KeyValueListener) lazy.getValue();
    }

    private final Gson getGson() {
        Lazy lazy = this.gson$delegate;
        KProperty kProperty = $$delegatedProperties[2];
        return (Gson) lazy.getValue();
    }

    private final TokenProviderUtils getTokenContentUtils() {
        Lazy lazy = this.tokenContentUtils$delegate;
        KProperty kProperty = $$delegatedProperties[3];
        return (TokenProviderUtils) lazy.getValue();
    }

    private final SaveTokenToTrustedAppsScheduler getSaveTokenToTrustedAppsHelper() {
        Lazy lazy = this.saveTokenToTrustedAppsHelper$delegate;
        KProperty kProperty = $$delegatedProperties[4];
        return (SaveTokenToTrustedAppsScheduler) lazy.getValue();
    }

    @Override
    public String getToken() {
        Cursor cursor;
        String token = null;
        String[] whereArgs = new String[]{"1", "1"};
        String sqlStr = "isActiveUser =? AND isActiveStore =?";
        cursor = getContext().getContentResolver().query(TokenContentProvider.Companion.getUserInfoActiveStoreUri(), null, sqlStr, whereArgs, null);
        Throwable cause = null;
        try {
            Cursor cursor2 = cursor;
            while (cursor2 != null && cursor2.moveToNext()) {
                token = cursor2.getString(0);
            }
        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, cause);
        }
        return token;
    }

    @Override
    public void setToken(String storeUrl) {
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        updateActiveStore(storeUrl, true);
        getSaveTokenToTrustedAppsHelper().scheduleTokenUpdate(storeUrl);
    }

    @Override
    public int getAttemptCount() {
        return getContext().getContentResolver().delete(TokenContentProvider.Companion.getCleanDatabaseUri(), null, null);
    }

    @Override
    public int getRetryCount(String storeUrl) {
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        String[] whereArgs = new String[]{storeUrl};
        int deleted = 0;
        // An empty storeUrl skips the delete and returns 0. Otherwise the URL is the only
        // selection argument, with a null selection string, so the logout URI handler decides how
        // it is applied.
        if (storeUrl.length() > 0) {
            deleted = getContext().getContentResolver().delete(TokenContentProvider.Companion.getLogoutUri(), null, whereArgs);
        }
        return deleted;
    }

    @Override
    public int updateToken(String userId, String authDomain, String storeUrl) {
        Cursor cursor;
        Intrinsics.checkParameterIsNotNull(authDomain, "authDomain");
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        String[] whereArgs;
        StringBuilder stringBuilder;
        Uri appropriateUri;
        if (userId != null && !StringsKt.isBlank(userId)) {
            whereArgs = new String[]{userId, authDomain};
            appropriateUri = TokenContentProvider.Companion.getUserAuthDomainUri();
            stringBuilder = new StringBuilder("userId=? AND authDomain =?");
        } else {
            // This fallback builds "authDomain =? AND _id IN (...)" with one placeholder per
            // collected id.
            ArrayList entries = queryUserIdsForStore(storeUrl, true);
            stringBuilder = new StringBuilder("authDomain =?");
            stringBuilder.append(" AND _id IN (");
            stringBuilder.append(getTokenContentUtils().createPlaceholders(entries.size()));
            stringBuilder.append(")");

            // ArraysKt.plus appends the list's elements after authDomain, keeping argument order
            // aligned with the ? order in the selection. For example, ids ["5","9"] give whereArgs
            // [authDomain, "5", "9"].
            whereArgs = (String[]) ArraysKt.plus(new String[]{authDomain}, entries);
            appropriateUri = TokenContentProvider.Companion.getUserAuthDomainNoUserUri();
        }
        String sqlStr = stringBuilder.toString();
        // -1 is the not-found result, returned when the cursor is null or has no rows.
        int userAuthId = -1;
        cursor = getContext().getContentResolver().query(appropriateUri, null, sqlStr, whereArgs, null);
        Throwable cause = null;
        try {
            Cursor cursor2 =  cursor;
            if (cursor2 != null) {
                // Only the first row counts; any further matches are ignored.
                if (cursor2.moveToFirst()) {
                    getLogger().onStarted(this.helperName, "!@ Found valid user in db ...");
                    userAuthId = cursor2.getInt(0);
                    return userAuthId;
                }
            }

            getLogger().onStarted(this.helperName, "!@ No user in db.");
            return userAuthId;

        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, cause);
        }
    }

    @Override
    public ArrayList getEntries(String storeUrl) {
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        return queryUserIdsForStore(storeUrl, true);
    }

    @Override
    public int getIndex(String oldAuthDomain) {
        Intrinsics.checkParameterIsNotNull(oldAuthDomain, "oldAuthDomain");
        String[] whereArgs = new String[]{oldAuthDomain};
        int deleted = 0;
        // Deletes via the auth-domain-changed URI with the old domain as the only argument. An
        // empty domain skips the call and returns 0.
        if (oldAuthDomain.length() > 0) {
            deleted = getContext().getContentResolver().delete(TokenContentProvider.Companion.getAuthDomainChangedUri(), null, whereArgs);
        }
        return deleted;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    @Override
    public RequestTokenResponse getTokenResponse(String storeUrl) {
        Cursor cursor2;
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        RequestTokenResponse requestTokenResponse = null;
        ArrayList entries = queryUserIdsForStore(storeUrl, true);
        // With no active user the token query is never issued and the method returns null
        // directly.
        if (entries.size() > 0) {

            // Only entries.get(0) is used, so if several active users exist for the store the rest
            // are ignored. Which one comes first depends on the provider's row order.
            String[] whereArgs = new String[]{(String) entries.get(0), TokenType.PRIMARY.getValue()};
            String[] projection = new String[]{"data", "service"};
            cursor2 = getContext().getContentResolver().query(TokenContentProvider.Companion.getTokensUri(), projection, "userAuthId =? AND tokenType=?", whereArgs, null);
            Cursor cursor = cursor2;

            Throwable cause = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 (data) holds JSON that Gson parses into the response; column 1
                    // (service) is read as a raw string.
                    RequestTokenResponse response = (RequestTokenResponse) getGson().fromJson(cursor.getString(0), RequestTokenResponse.class);
                    String serviceUrl = cursor.getString(1);
                    getLogger().onStarted(this.helperName, "!@ is parsedTokenResponse serviceUrl null " + (response.getServiceHintUrl() == null) + ", serviceUrl from db null ? " + (serviceUrl == null));
                    // The database service value is used only when the parsed response has no
                    // service hint URL and the stored value is non-empty. For example, a null hint
                    // with service "s" gives a response built from both; a present hint keeps the
                    // parsed response unchanged.
                    if (response.getServiceHintUrl() == null && serviceUrl != null && serviceUrl.length() != 0) {
                        Intrinsics.checkExpressionValueIsNotNull(response, "parsedTokenResponse");
                        requestTokenResponse = new RequestTokenResponse(response, serviceUrl);
                    } else {
                        requestTokenResponse = response;
                    }
                    // An invalid token is logged and replaced by null instead of being returned,
                    // so callers get no expired token from this method.
                    if (requestTokenResponse.isTokenValid()) {
                        getLogger().onStarted(this.helperName, "!@ Found valid token in db ...");
                    } else {
                        getLogger().onStarted(this.helperName, "!@ db token expired, invalidating cache for key ");
                        requestTokenResponse = null;
                    }
                } else {
                    getLogger().onStarted(this.helperName, "!@ No token in db...");
                    requestTokenResponse = null;
                }

                return requestTokenResponse;
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(cursor2, cause);
            }
        }
        return null;
    }

    /**
     * Collects userAuthId from rows matching storeUrl whose isActiveUser is "1" when the flag is
     * true and "0" when it is false. Each int is converted to a String so the list can serve
     * directly as selection arguments. Every caller in this class passes true, and the result is
     * an empty list when the cursor is null or has no rows.
     */
    private final ArrayList queryUserIdsForStore(String storeUrl, boolean doStoreActiveUserSelection) {
        Cursor cursor;
        String sqlStr;
        ArrayList list = new ArrayList();
        int userAuthId = 0;
        sqlStr = "storeUrl =? AND isActiveUser =?";
        String[] whereArgs = new String[]{storeUrl, doStoreActiveUserSelection ? "1" : "0"};
        cursor = getContext().getContentResolver().query(TokenContentProvider.Companion.getUserInfoUri(), new String[]{"userAuthId"}, sqlStr, whereArgs, null);
        Throwable cause = null;
        try {
            Cursor cursor2 = cursor;
            while (cursor2 != null && cursor2.moveToNext()) {
                list.add(String.valueOf(userAuthId = cursor2.getInt(0)));
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(cursor, cause);
        }
        return list;
    }

    /**
     * Writes isActiveStore as "1" or "0" on each row whose storeUrl matches. The update's returned
     * count is discarded, so a store with no rows is left unchanged without any signal.
     */
    private final void updateActiveStore(String storeurl, boolean isActiveStore) {
        String[] whereArgs = new String[]{storeurl};
        ContentValues values = new ContentValues();
        values.put("isActiveStore", isActiveStore ? "1" : "0");
        Uri uri = TokenContentProvider.Companion.getUserInfoUpdateActiveStoreUri();
        String selection = "storeUrl =? ";
        getContext().getContentResolver().update(uri, values, selection, whereArgs);
    }

    public static final class Companion {

        private Companion() {
        }

        public  Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Function0 given to LazyKt.lazy. Its invoke runs once for the lazy and fetches the Context
     * binding from the stored scope with the given qualifier and parameters.
     */
    public static final class ContextProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ContextProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(Context.class), this.qualifier, this.parameters);
        }
    }

    /**
     * Same lazy-lookup pattern, returning the unqualified KeyValueListener used for logging.
     */
    public static final class LoggerProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.qualifier, this.parameters);
        }
    }

    /**
     * Same lazy-lookup pattern, returning the Gson instance that parses stored token JSON.
     */
    public static final class GsonProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public GsonProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(Gson.class), this.qualifier, this.parameters);
        }
    }

    /**
     * Same lazy-lookup pattern, returning the TokenProviderUtils that builds the IN-clause
     * placeholders.
     */
    public static final class TokenContentUtilsProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public TokenContentUtilsProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(TokenProviderUtils.class), this.qualifier, this.parameters);
        }
    }

    /**
     * Same lazy-lookup pattern, returning the scheduler that setToken calls after the database
     * write.
     */
    public static final class SaveTokenHelperProvider extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public SaveTokenHelperProvider(Scope scope, Qualifier qualifier, Function0 function0) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = function0;
        }

        @Override
        public final Object invoke() {
            return this.scope.get(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), this.qualifier, this.parameters);
        }
    }
}
