package authmanager.provider;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.common.BuildUtils;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

public final class TokenProviderClient implements KoinPropertyHost {
    /**
     * %s takes the target package name, so com.example.app gives the authority
     * com.example.app.tokenprovider.
     */
    private final String authorityFormat = "%s.tokenprovider";
    private final Lazy buildUtils;
    private final Lazy context;
    private final Lazy gson;
    private final Lazy logger;
    /**
     * Passed as the tag to every logger call in this class.
     */
    private final String logTag = "SSOUtils";
    private final Lazy tokenContentUtils;
    private final Lazy trustedAppsProvider;

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Each dependency gets its own Lazy over a factory bound to the root scope. Nothing is
     * resolved here beyond the scope lookups, so a missing definition surfaces only when its
     * getter is first used.
     */
    public TokenProviderClient() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.context = LazyKt.lazy(new ContextFactory(rootScope, null, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new LoggerFactory(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.buildUtils = LazyKt.lazy(new BuildUtilsFactory(rootScope3, null, null));
        Scope rootScope4 = getKoin().getScopeRegistry().getRootScope();
        this.trustedAppsProvider = LazyKt.lazy(new TrustedAppsProviderFactory(rootScope4, null, null));
        Scope rootScope5 = getKoin().getScopeRegistry().getRootScope();
        this.tokenContentUtils = LazyKt.lazy(new TokenContentUtilsFactory(rootScope5, null, null));
        Scope rootScope6 = getKoin().getScopeRegistry().getRootScope();
        this.gson = LazyKt.lazy(new GsonFactory(rootScope6, null, null));
    }

    // Default-argument bridge: bit 4 of the mask leaves the selection unset.
    public static int deleteRows$default(TokenProviderClient client, String packageName, String tableName, String selection, int mask, Object marker) {
        // With mask 5, 5 & 4 is 4, so the selection becomes null and deleteRows runs with no
        // arguments; with mask 3, 3 & 4 is 0 and the given selection is kept.
        return client.deleteRows(packageName, tableName, (mask & 4) != 0 ? null : selection);
    }

    /**
     * Delegates directly to deleteRows and returns its deleted-row count, which is 0 on failure.
     */
    public final int deleteStore(String packageName, String tableName, String selection) {
        return deleteRows(packageName, tableName, selection);
    }

    /**
     * Returns the first column of the first row marked isActiveStore=1. It returns null when the
     * client can't be acquired, when no row matches, when that column is null or empty, or on
     * RemoteException.
     */
    public final String queryStoreUrl(String packageName, String tableName) {
        Uri buildUri = buildUri(packageName, tableName, this.authorityFormat);
        ContentProviderClient contentProviderClient = null;
        Cursor cursor = null;
        try {
            contentProviderClient = getContext().getContentResolver().acquireContentProviderClient(buildUri);
            // This is the only caller that acts on isClientAcquired's result. The early return
            // still runs the finally block, and releaseClient ignores a null client.
            if (!isClientAcquired(contentProviderClient)) {
                getLogger().onStarted(this.logTag, "!@ Not able to acquire client...");
                return null;
            }
            // A null projection asks for all columns, so index 0 depends on the provider's column
            // order.
            cursor = contentProviderClient.query(buildUri, null, "isActiveStore=?", new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String storeUrl = cursor.getString(0);
                if (storeUrl != null && storeUrl.length() != 0) {
                    getLogger().onStarted(this.logTag, "!@ Found valid store url in db ...");
                    return storeUrl;
                }
                getLogger().onStarted(this.logTag, "!@ Invalid store url found in db ... ");
            } else {
                getLogger().onStarted(this.logTag, "!@ No data in db...");
            }
            return null;
        } catch (RemoteException e) {
            getLogger().onFailed(this.logTag, "!@ query failed for uri for " + packageName + ' ' + e);
            return null;
        } finally {
            // The cursor is closed before the client is released, and both happen on every exit
            // path.
            if (cursor != null) {
                cursor.close();
            }
            releaseClient(contentProviderClient);
        }
    }

    /**
     * Nothing is returned and a failed acquire is silent apart from the log line, so callers can't
     * tell whether the insert happened.
     */
    public final void insertValues(String packageName, String tableName, ContentValues contentValues) {
        Uri buildUri = buildUri(packageName, tableName, this.authorityFormat);
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = getContext().getContentResolver().acquireContentProviderClient(buildUri);
            // The result is used only for logging; the null check below is what guards the call.
            isClientAcquired(contentProviderClient);
            if (contentProviderClient != null) {
                contentProviderClient.insert(buildUri, contentValues);
            }
        } catch (RemoteException e) {
            getLogger().onFailed(this.logTag, "!@ insertion failed for uri for " + packageName + ' ' + e);
        } finally {
            releaseClient(contentProviderClient);
        }
    }

    /**
     * whereClause and whereArgs go to the provider unchanged, for example "isActiveStore=?" with
     * getActiveArgs().
     */
    public final void updateValues(String packageName, String tableName, ContentValues contentValues, String whereClause, String[] whereArgs) {
        Uri buildUri = buildUri(packageName, tableName, this.authorityFormat);
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = getContext().getContentResolver().acquireContentProviderClient(buildUri);
            isClientAcquired(contentProviderClient);
            if (contentProviderClient != null) {
                contentProviderClient.update(buildUri, contentValues, whereClause, whereArgs);
            }
        } catch (RemoteException e) {
            getLogger().onFailed(this.logTag, "!@ insertion failed for uri for " + packageName + ' ' + e);
        } finally {
            releaseClient(contentProviderClient);
        }
    }

    /**
     * Returns the provider's deleted-row count, or 0 when no client is acquired or a
     * RemoteException is caught.
     */
    public final int deleteRows(String packageName, String tableName, String selection) {
        Uri buildUri = buildUri(packageName, tableName, this.authorityFormat);
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = getContext().getContentResolver().acquireContentProviderClient(buildUri);
            isClientAcquired(contentProviderClient);
            if (contentProviderClient != null) {
                // A non-null selection is sent as the single element of selectionArgs, with a null
                // where clause.
                if (selection != null) {
                    return contentProviderClient.delete(buildUri, null, new String[]{selection});
                }
                return contentProviderClient.delete(buildUri, null, null);
            }
        } catch (RemoteException e) {
            getLogger().onFailed(this.logTag, "!@ deletion failed for uri for " + packageName + ' ' + e);
        } finally {
            releaseClient(contentProviderClient);
        }
        // Reached only when the client is null or the call threw; the finally block has already
        // released the client.
        return 0;
    }

    /**
     * Logs through onFailed whether or not the client was acquired, so the message appears on
     * every operation.
     */
    private final boolean isClientAcquired(ContentProviderClient contentProviderClient) {
        boolean acquired = contentProviderClient != null;
        getLogger().onFailed(this.logTag, "!@ ContentProviderClient acquired ? " + acquired);
        return acquired;
    }

    private final Uri buildUri(String packageName, String tableName, String authorityPattern) {
        String format = String.format(authorityPattern, Arrays.copyOf(new Object[]{packageName}, 1));
        return buildContentUri(format, tableName);
    }

    // Newer platforms close the client, older ones release it.
    private final void releaseClient(ContentProviderClient contentProviderClient) {
        // A null client is a no-op in both branches, so callers may pass a client that was never
        // acquired.
        if (getBuildUtils().isAtLeastNougat()) {
            if (contentProviderClient != null) {
                contentProviderClient.close();
            }
        } else if (contentProviderClient != null) {
            contentProviderClient.release();
        }
    }

    private final Context getContext() {
        return (Context) this.context.getValue();
    }

    private final KeyValueListener getLogger() {
        return (KeyValueListener) this.logger.getValue();
    }

    private final BuildUtils getBuildUtils() {
        return (BuildUtils) this.buildUtils.getValue();
    }

    /**
     * Builder.path replaces the whole path with tableName, so a table name containing slashes
     * yields a multi-segment path.
     */
    private final Uri buildContentUri(String authority, String path) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority);
        builder.path(path);
        Uri build = builder.build();
        return build;
    }
}
