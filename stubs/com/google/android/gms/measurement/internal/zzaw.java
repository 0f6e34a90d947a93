// Stands in for com.google.android.gms.measurement.internal.zzaw (Play services measurement-impl): an event and its parameters (carried as an empty SafeParcel object).
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzaw extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzaw> CREATOR = new Parcelable.Creator<zzaw>() {
        @Override
        public zzaw createFromParcel(Parcel parcel) {
            // Any event fields after the header are jumped over, so the values the library's class
            // reads are lost here.
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new zzaw();
        }

        @Override
        public zzaw[] newArray(int size) {
            return new zzaw[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
