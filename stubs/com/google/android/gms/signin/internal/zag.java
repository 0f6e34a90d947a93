// Stands in for com.google.android.gms.signin.internal.zag (Play services base): granted scopes and a token.
package com.google.android.gms.signin.internal;

import java.util.List;

public class zag {
    private final List<String> grantedScopes;
    private final String token;

    public zag(List<String> grantedScopes, String token) {
        this.grantedScopes = grantedScopes;
        this.token = token;
    }
}
