// Stands in for com.google.android.gms.common.api.CommonStatusCodes (Play services base): the status codes the app sets.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
