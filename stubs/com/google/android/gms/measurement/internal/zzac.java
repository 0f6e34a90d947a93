// Stands in for com.google.android.gms.measurement.internal.zzac (Play services measurement-impl): a conditional user property (carried as an empty SafeParcel object).
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzac extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzac> CREATOR = new Parcelable.Creator<zzac>() {
        @Override
        public zzac createFromParcel(Parcel parcel) {
            // Fields after the header are skipped unread, so any values the library's class would
            // carry are dropped.
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new zzac();
        }

        @Override
        public zzac[] newArray(int size) {
            return new zzac[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
