/*
 * Serves one zip log archive through a content URI so another app can read the app's logs. query
 * and openFile produce the archive through CtxLog.L() and keep it in logFile. query returns a
 * one-row cursor with its name and size, and openFile hands out a read-only descriptor. delete
 * removes the file and forgets it, so the next query or openFile builds a fresh one. The three
 * methods that touch logFile are synchronized on the provider, so they never interleave.
 * buildFetchLogsUri builds the only URI these methods accept.
 */
package com.pelvaro.citrixvpn.logutils;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class LogProvider extends ContentProvider {

    private static final String                   AUTHORITY       = "com.pelvaro.CitrixVPN.LogProvider";

    private static final int                      TABLE_LOG_ZIP   = 1;

    private static final String                   FETCH_LOGS_TABLE= "FetchLogs";

    private static final String TAG = LogProvider.class.getName();


    /**
     * Unmatched URIs give NO_MATCH (-1), which every switch here treats as "not ours".
     */
    private static final UriMatcher               URI_MATCHER     = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, FETCH_LOGS_TABLE, TABLE_LOG_ZIP);
    }

    /**
     * The archive last produced by CtxLog.L(), or null when none is held or it was deleted; shared
     * by query, openFile and delete.
     */
    private File logFile = null;

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if(URI_MATCHER.match(uri) == TABLE_LOG_ZIP) {
            if(logFile != null) {
                // A failed delete is only logged, and the reference is cleared anyway, so the next
                // request regenerates rather than reusing a stale file.
                if(!logFile.delete()) {
                    CtxLog.Warning(TAG, "Failed to delete log file");
                }
                logFile = null;
            }
            // Returns 1 for the log URI even when no file was held, so callers cannot tell from
            // the count whether anything was removed.
            return 1;
        }
        return 0;
        
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case TABLE_LOG_ZIP:
                return "application/zip";
        }

        // Unmatched URIs have no MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not allowed");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) {
        ParcelFileDescriptor mFd = null;

        switch (URI_MATCHER.match(uri)) {
            case TABLE_LOG_ZIP:
                // Generate a new log file if none is held yet
                if(logFile == null) {
                    // Unlike query, an already-held file is reused here however old it is, so a
                    // query just before openFile decides which archive is read.
                    logFile = CtxLog.L();
                    if(logFile == null) {
                        return null;
                    }
                }
                try {
                    mFd = ParcelFileDescriptor.open(logFile, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (FileNotFoundException e) {
                    // When the file has vanished the error is logged and the method falls through
                    // to return a null descriptor.
                    CtxLog.k(TAG, "Compressed log file not found", e);
                }
                break;
        }

        return mFd;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;

        switch (URI_MATCHER.match(uri)) {
            case TABLE_LOG_ZIP:
                Date date = new Date();
                long time = date.getTime();

                // Regenerates when nothing is held or the file is at least 2000 ms old by
                // lastModified; e.g. modified at 10,000 ms and queried at 11,500 reuses it,
                // queried at 12,000 rebuilds it.
                if(logFile == null || time - logFile.lastModified() >= 2 * 1000 ) {
                    logFile = CtxLog.L();
                }
                c = buildLogCursor(projection);
                break;
            default:
                // Unmatched URIs give a null cursor rather than an exception.
                return null;
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    private Cursor buildLogCursor(String[] requestedColumns) {
        // Covers both a failed CtxLog.L() and a file removed behind the provider's back; the
        // caller then receives null instead of an empty cursor.
        if(logFile == null || !logFile.exists()) {
            return null;
        }
        final String[] columns;
        if(requestedColumns == null) {
            // A null projection means the two standard openable columns, name and size.
            columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        } else {
            columns = requestedColumns;
        }

        final MatrixCursor c = new MatrixCursor(columns);
        int length = columns.length;
        final MatrixCursor.RowBuilder rb = c.newRow();

        // Only DISPLAY_NAME and SIZE receive values; the match ignores case and other requested
        // names get nothing added.
        for(int i = 0; i < length; ++i) {
            final String column = columns[i];
            if(OpenableColumns.DISPLAY_NAME.equalsIgnoreCase(column)) {
                rb.add(logFile.getName());
            } else if(OpenableColumns.SIZE.equalsIgnoreCase(column)) {
                // The length is narrowed to int, so an archive of 2 GiB or more would report a
                // wrapped size.
                rb.add(((int) logFile.length()));
            }
        }
        return c;
    }

    public static Uri buildFetchLogsUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY);
        builder.path(FETCH_LOGS_TABLE);

        return builder.build();
    }
}
