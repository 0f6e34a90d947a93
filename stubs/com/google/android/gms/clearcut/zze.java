// Stands in for com.google.android.gms.clearcut.zze (Play services clearcut): a log event on its way to the logger.
package com.google.android.gms.clearcut;

public final class zze {
    private zze() {
    }
}
