// Stand-in for the support library's PlaybackStateCompat, which Maven Central does not serve: it
// carries the framework's android.media.session.PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    /**
     * Wraps null; support returns null.
     */
    public static PlaybackStateCompat fromPlaybackState(PlaybackState state) {
        return new PlaybackStateCompat(state);
    }
}
