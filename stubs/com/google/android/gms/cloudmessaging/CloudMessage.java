// Stands in for com.google.android.gms.cloudmessaging.CloudMessage (Play services cloud messaging): a message's intent.
package com.google.android.gms.cloudmessaging;

import android.content.Intent;

public final class CloudMessage {
    private final Intent intent;

    public CloudMessage(Intent intent) {
        this.intent = intent;
    }
}
