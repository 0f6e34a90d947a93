package clearcut.parcel;

import app.pendingresult.b_2;

import com.google.android.gms.clearcut.zze;

/**
 * Single-method converter from a zze to a b_2.
 */
public interface LogEventConverter
    {
    b_2 convert(zze zze);
    }
