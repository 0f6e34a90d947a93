// Stands in for com.google.android.gms.common.ConnectionResult (Play services base): the status codes the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
