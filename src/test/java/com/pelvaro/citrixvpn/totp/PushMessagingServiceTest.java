package com.pelvaro.citrixvpn.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;


import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Properties;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushMessagingServiceTest {
	// A sign-in request pushed to this device becomes notification 401 whose Allow and Deny carry the request.
	@Test
	public void signInRequestPostsAllowDenyNotification() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("secret.c1", "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
		try (PushServer server = new PushServer(settings)) {
			server.handles.put("c1", FirebaseMessaging.getInstance().getToken().getResult());
			String context = server.requestSignIn("c1", "totp", null);

			Application app = RuntimeEnvironment.getApplication();
			Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(401);
			assertNotNull(context);
			assertEquals(2, notification.actions.length);
			Intent allow = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
			assertEquals("com.pelvaro.citrixvpn.ALLOW_NOTIFY", allow.getAction());
			assertEquals(context, allow.getStringExtra("context"));
			assertEquals(server.url() + "/nf/auth/answer", allow.getStringExtra("target"));
			assertEquals("com.pelvaro.citrixvpn.DENY_NOTIFY",
					shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
		}
	}
}
