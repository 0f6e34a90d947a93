// Stands in for com.google.android.gms.clearcut.zzc (Play services clearcut): a log event's flags and ids.
package com.google.android.gms.clearcut;

public class zzc {
    private final boolean verifyAttributionAndFetchFlags;
    private final long unused;
    private final long logEventPasser;

    public zzc(boolean verifyAttributionAndFetchFlags, long unused, long logEventPasser) {
        this.verifyAttributionAndFetchFlags = verifyAttributionAndFetchFlags;
        this.unused = unused;
        this.logEventPasser = logEventPasser;
    }
}
