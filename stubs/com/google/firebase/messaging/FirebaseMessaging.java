// Stands in for com.google.firebase.messaging.FirebaseMessaging (Firebase messaging): this device's registration token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Random per process; real tokens come from FCM and persist.
     */
    final String token = UUID.randomUUID() + ":APA91b" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
