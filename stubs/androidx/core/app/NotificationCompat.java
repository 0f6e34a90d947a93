// Stands in for androidx.core.app.NotificationCompat (AndroidX core): its Builder builds a real framework Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static final int FOREGROUND_SERVICE_IMMEDIATE = 1;

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * Always the API 26 channel constructor, so this fails on older releases, where the
         * library builds without a channel.
         */
        public Builder(Context context, String channelId) { builder = new Notification.Builder(context, channelId); }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setSubText(CharSequence text) { builder.setSubText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        public Builder setCategory(String category) { builder.setCategory(category); return this; }
        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setForegroundServiceBehavior(int behavior) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(behavior);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws here; the library accepts null.
            builder.setStyle(style.frameworkStyle());
            return this;
        }

        public Notification build() { return builder.build(); }
    }

    public abstract static class Style {
        abstract Notification.Style frameworkStyle();
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) { bigText = text; return this; }

        @Override
        Notification.Style frameworkStyle() { return new Notification.BigTextStyle().bigText(bigText); }
    }
}
