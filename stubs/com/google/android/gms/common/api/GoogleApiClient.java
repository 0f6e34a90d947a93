// Stands in for com.google.android.gms.common.api.GoogleApiClient (Play services base): the client a result belongs to.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
