// Stands in for com.google.android.gms.measurement.internal.zzkw (Play services measurement-impl): a user property (carried as an empty SafeParcel object).
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzkw extends AbstractSafeParcelable {
    public static final Parcelable.Creator<zzkw> CREATOR = new Parcelable.Creator<zzkw>() {
        @Override
        public zzkw createFromParcel(Parcel parcel) {
            // Fields after the header are skipped unread, so a property's values, which the
            // library's class reads, are dropped.
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new zzkw();
        }

        @Override
        public zzkw[] newArray(int size) {
            return new zzkw[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
