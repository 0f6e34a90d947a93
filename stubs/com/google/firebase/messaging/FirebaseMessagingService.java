// Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase messaging), and for the push delivery that
// Play services does: a message for this device's token starts the app's messaging service (manifest action
// com.google.firebase.MESSAGING_EVENT) and hands it the message.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Delivers a data message sent to a registration token; false when the token is not this device's. */
    public static boolean deliver(String token, Map<String, String> data) throws ReflectiveOperationException {
        if (!FirebaseMessaging.getInstance().token.equals(token)) {
            return false;
        }
        Context app = ActivityThread.currentApplication();
        ResolveInfo found = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.serviceInfo.name)
                .getDeclaredConstructor().newInstance();
        service.attachBaseContext(app);
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        service.onCreate();
        service.onMessageReceived(new RemoteMessage(bundle));
        service.onDestroy();
        return true;
    }
}
