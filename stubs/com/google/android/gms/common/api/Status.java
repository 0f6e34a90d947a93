// Stands in for com.google.android.gms.common.api.Status (Play services base): how a call finished.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
