/*
 * Turns positional String arrays into ContentValues rows keyed by column names, and builds the
 * selection-argument arrays used with those columns. Each to...Values method reads fixed indices,
 * so the caller's array order must match that method's layout. A null array yields null rather
 * than an empty row, and a null element is stored as a null column value.
 */
package authmanager.provider;

import android.content.ContentValues;

import app.di3.KoinPropertyHost;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class AccountValuesMapper implements KoinPropertyHost {
    private final Lazy gson;

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    public AccountValuesMapper() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.gson = LazyKt.lazy(new ContentGsonFactory(rootScope, null, null));
    }

    /**
     * Needs at least 14 elements, because indices 0 through 13 are all read; a shorter array
     * throws ArrayIndexOutOfBoundsException. The index order differs from the put order: fields[0]
     * becomes authDomain and fields[2] becomes service.
     */
    public final ContentValues toAccountValues(String[] fields) {
        if (fields != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("service", fields[2]);
            contentValues.put("storeUrl", fields[8]);
            contentValues.put("isActiveUser", fields[9]);
            contentValues.put("isActiveStore", fields[10]);
            contentValues.put("userId", fields[5]);
            contentValues.put("oldAuthDomain", fields[6]);
            contentValues.put("authDomain", fields[0]);
            contentValues.put("realm", fields[1]);
            contentValues.put("challenge", fields[3]);
            contentValues.put("data", fields[4]);
            contentValues.put("tokenType", fields[7]);
            contentValues.put("extra1", fields[11]);
            contentValues.put("extra2", fields[12]);
            contentValues.put("extra3", fields[13]);
            return contentValues;
        }
        return null;
    }

    /**
     * Builds a new one-element array on each call, fitting a single ? placeholder. "1" is the same
     * value TokenProviderClient.queryStoreUrl passes for isActiveStore=?.
     */
    public final String[] getActiveArgs() {
        return new String[]{"1"};
    }

    /**
     * Reads indices 0 through 8, so the array needs nine elements; userId is at 0, with clientId
     * and scope at 1 and 2.
     */
    public final ContentValues toTokenValues(String[] fields) {
        if (fields != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userId", fields[0]);
            contentValues.put("storeUrl", fields[5]);
            contentValues.put("isActiveUser", fields[6]);
            contentValues.put("isActiveStore", fields[7]);
            contentValues.put("authDomain", fields[3]);
            contentValues.put("clientId", fields[1]);
            contentValues.put("scope", fields[2]);
            contentValues.put("data", fields[4]);
            contentValues.put("extra1", fields[8]);
            return contentValues;
        }
        return null;
    }

    /**
     * Reads indices 0 through 9, so the array needs ten elements; here storeUrl is at 1 and
     * displayName at 2, unlike the account layout.
     */
    public final ContentValues toUserValues(String[] fields) {
        if (fields != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("userId", fields[0]);
            contentValues.put("oldAuthDomain", fields[4]);
            contentValues.put("authDomain", fields[3]);
            contentValues.put("displayName", fields[2]);
            contentValues.put("storeUrl", fields[1]);
            contentValues.put("isActiveStore", fields[6]);
            contentValues.put("isActiveUser", fields[5]);
            contentValues.put("extra1", fields[7]);
            contentValues.put("extra2", fields[8]);
            contentValues.put("extra3", fields[9]);
            return contentValues;
        }
        return null;
    }

    /**
     * Only index 0 is read and any further elements are ignored, so the row carries just
     * isActiveStore.
     */
    public final ContentValues toActiveStoreValues(String[] fields) {
        if (fields != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("isActiveStore", fields[0]);
            return contentValues;
        }
        return null;
    }

    /**
     * Wraps the URL as the one argument for a single-placeholder selection; a null url gives an
     * array holding null.
     */
    public final String[] toUrlArgs(String url) {
        return new String[]{url};
    }
}
