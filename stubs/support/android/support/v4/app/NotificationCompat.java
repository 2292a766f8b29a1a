// Stand-in for the support library's v4 NotificationCompat, which Maven Central does not serve
// with the members the app calls: the framework's Notification.Builder does the work, with the
// actions kept in the public mActions list until build().
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class NotificationCompat {

    public abstract static class Style {
        protected abstract Notification.Style toFrameworkStyle();
    }

    public static class Builder {
        public ArrayList<Notification.Action> mActions = new ArrayList<>();
        private final Notification.Builder builder;

        /**
         * The framework's Notification.Builder(Context, String) exists only from API 26, so this
         * stub needs Android 8, unlike the support builder, which ignores the channel on older
         * versions.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            builder.setContentInfo(info);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /**
         * A null style throws here, where the support library accepts null.
         */
        public Builder setStyle(Style style) {
            builder.setStyle(style.toFrameworkStyle());
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mActions.add(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        public Notification build() {
            builder.setActions(mActions.toArray(new Notification.Action[0]));
            return builder.build();
        }
    }
}
