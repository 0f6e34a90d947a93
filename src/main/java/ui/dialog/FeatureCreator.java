/*
 * Rebuilds a Feature from a SafeParcel-encoded Parcel and allocates Feature arrays.
 */
package ui.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Defaults used when a field is absent: null, 0 and -1.
    String str = null;
    int i = 0;
    long j = -1;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // Field 1 is the string, 2 the int and 3 the long. Other ids are skipped, so a parcel with
      // extra fields still parses.
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          str = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          i = SafeParcelReader.readInt(parcel, header);
          break;
        case 3:
          j = SafeParcelReader.readLong(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Checks that the read position landed exactly on the object's end.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new Feature(str, i, j);
  }

  @Override
  public final Object[] newArray(int i) {
    return new Feature[i];
  }
}
