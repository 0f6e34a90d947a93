/*
 * Builds a NotificationChannel from an id, a name and an importance, so VpnUtils can set up its
 * channels in one call.
 */
package app.util;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

	public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
		return  new NotificationChannel(id,name,importance);
	}
}
