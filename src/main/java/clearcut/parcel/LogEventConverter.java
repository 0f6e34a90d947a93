package clearcut.parcel;

import app.pendingresult.PendingResult;

import com.google.android.gms.clearcut.zze;

/**
 * Single-method converter from a zze to a PendingResult.
 */
public interface LogEventConverter
    {
    PendingResult convert(zze zze);
    }
