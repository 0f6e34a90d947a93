/*
 * Rebuilds a zag from a safe-parcel encoded Parcel. The object header gives the end position, and
 * then the id in each field header picks the reader until that end is reached. Fields that are not
 * present stay null, and ensureAtEnd checks that the read finished exactly at the end.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class SafeParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList list = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int v = SafeParcelReader.getFieldId(header);
            if (v != 1) {
                if (v != 2) {
                    // Ids other than 1 and 2 are skipped by their header, so unknown fields do not
                    // break parsing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    str = SafeParcelReader.createString(parcel, header);
                }
            } else {
                list = SafeParcelReader.createStringList(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
