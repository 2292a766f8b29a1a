// Stand-in for the support library's MediaSessionCompat, which Maven Central does not serve: the
// framework's android.media.session.MediaSession does the work.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
    /** The framework has no flag for queue commands: its sessions always take them. */
    public static final int FLAG_HANDLES_QUEUE_COMMANDS = 1 << 2;

    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    /**
     * Gives the framework token, unlike support's MediaSessionCompat.Token.
     */
    public MediaSession.Token getSessionToken() {
        return session.getSessionToken();
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.state);
    }

    public void release() {
        session.release();
    }
}
