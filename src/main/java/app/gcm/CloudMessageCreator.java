/*
 * Rebuilds a CloudMessage from a safe-parcel encoded Parcel. The object header gives the end
 * offset, and fields are read up to that offset. Only field 1, an Intent, is kept; every other
 * field is skipped, and the result wraps that Intent.
 */
package app.gcm;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CloudMessageCreator
        implements Parcelable.Creator {
    public CloudMessageCreator() {
    }

    public final Object createFromParcel(Parcel parcel) {
        Intent intent = null;
        // The returned value is the parcel position where this object ends. The loop stops there,
        // and ensureAtEnd then checks that the reads ended exactly on it.
        int i = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < i) {
            int j = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(j)) {
                case 1:
                    intent = (Intent) SafeParcelReader.createParcelable(parcel, j, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, j);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, i);
        // If field 1 was absent, the message wraps a null Intent.
        return new CloudMessage(intent);
    }

    public final Object[] newArray(int size) {
        CloudMessage[] messages = new CloudMessage[size];
        return messages;
    }
}
