// Stand-in for the support library's media NotificationCompat.MediaStyle, which Maven Central does
// not serve: the framework's Notification.MediaStyle does the work. The cancel button exists only
// before Android 5, so its two setters keep nothing.
package android.support.v4.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;

public class NotificationCompat {

    public static class MediaStyle extends android.support.v4.app.NotificationCompat.Style {
        private final Notification.MediaStyle style = new Notification.MediaStyle();

        public MediaStyle setShowActionsInCompactView(int... actions) {
            style.setShowActionsInCompactView(actions);
            return this;
        }

        /**
         * Takes the framework token, not MediaSessionCompat.Token as in support.
         */
        public MediaStyle setMediaSession(MediaSession.Token token) {
            style.setMediaSession(token);
            return this;
        }

        public MediaStyle setShowCancelButton(boolean show) {
            return this;
        }

        public MediaStyle setCancelButtonIntent(PendingIntent intent) {
            return this;
        }

        @Override
        protected Notification.Style toFrameworkStyle() {
            return style;
        }
    }
}
