/*
 * Drives MainActivity and the notification together through AppStart's helpers. The launch must
 * start the service, and the button's text must follow a click through buffering to Pause and back
 * to Play. The notification's Alarm and Song History actions must open their fragments.
 */
package com.calteto.m74ef9271d;

import static com.calteto.m74ef9271d.AppStart.*;
import static com.calteto.m74ef9271d.PlayerServiceTest.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String screen() {
        return activity.get().getFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
    }

    @Test
    public void startsThePlayerFollowsItAndOpensTheNotificationsScreens() throws Exception {
        launch(new MediaInfo(DAY, 1000));
        assertNotNull(service);
        assertShows(PLAY);
        assertEquals("Play", button());

        // With a preparation delay of 1000 ms, one second shows the buffering broadcast and the
        // next shows the prepared player.
        activity.get().playBtn.performClick();
        run(1);
        assertEquals("Buffering...", button());
        run(1);
        assertEquals("Pause", button());
        assertShows(PAUSE);

        tap("Alarm");
        assertEquals("SleepFragment", screen());
        assertEquals("Pause", button());
        tap("Song History");
        assertEquals("SongHistoryContentFragment", screen());
        // The activity opened from the notification must carry FLAG_ACTIVITY_NEW_TASK among its
        // flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, activity.get().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.get().playBtn.performClick();
        run(1);
        assertEquals("Play", button());
        assertShows(PLAY);
    }
}
