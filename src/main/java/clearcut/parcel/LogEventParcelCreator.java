/*
 * Rebuilds a zzc from a Parcel in the SafeParcel layout. Tagged fields are read until the object's
 * end position, then passed to the zzc constructor. newArray fills out the Parcelable.Creator
 * contract.
 */
package clearcut.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.clearcut.zzc;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LogEventParcelCreator implements Parcelable.Creator<zzc>
{
    @Override
    public final zzc createFromParcel(Parcel parcel)
    {
        // Despite its name, this holds the object's end position, which bounds the loop and is
        // checked again by ensureAtEnd.
        int fieldId = SafeParcelReader.validateObjectHeader(parcel);
        long unused = 0L;
        long logEventPasser = 0L;
        boolean verifyAttributionAndFetchFlags = false;
        while (parcel.dataPosition() < fieldId) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    verifyAttributionAndFetchFlags = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    logEventPasser = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    unused = SafeParcelReader.readLong(parcel, header);
                    break;
                // Unknown ids are skipped, so any field absent from the parcel keeps its default
                // of false or 0.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, fieldId);
        // The value read as field 3 is passed second, and field 2 third.
        return new zzc(verifyAttributionAndFetchFlags, unused, logEventPasser);
    }
    @Override
    public final zzc[] newArray(int size)
    {
        return new zzc[size];
    }
}
