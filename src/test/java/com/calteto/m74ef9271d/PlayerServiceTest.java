/*
 * Checks PlayerService through its notification and ConfigSingleton: playing and pausing from the
 * notification, retrying a cut stream and giving it up, quitting, and the sleep timer. Each test
 * begins with launch, which resets ConfigSingleton and registers the stream's MediaInfo. The
 * second argument is the delay in milliseconds before preparation ends: 0 ends at once, and -1
 * never ends. The first argument is the stream's length, after which it completes like a cut.
 */
package com.calteto.m74ef9271d;

import static com.calteto.m74ef9271d.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * 86,400,000 ms, so a stream of this length never completes within a test.
     */
    static final int DAY = 24 * 3600 * 1000;
    /**
     * Ends of describe's text, content info then the action titles, so the title and text before
     * them go unchecked.
     */
    static final String PLAY = "Stopped | [Alarm] [Play] [Song History]";
    static final String PAUSE = "Now Playing | [Alarm] [Pause] [Song History]";

    static void assertShows(String expected) {
        String shown = describe(notification());
        assertTrue(shown, shown.endsWith(expected));
    }

    static String button() {
        return activity.get().playBtn.getText().toString();
    }

    @Test
    public void playAndPauseFromTheNotification() throws Exception {
        launch(new MediaInfo(DAY, 1000));
        assertShows(PLAY);

        tap("Play");
        assertShows("Buffering... | [Alarm] [Play] [Song History]");
        run(2);
        assertShows(PAUSE);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        tap("Pause");
        assertShows(PLAY);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }

    /**
     * Counts live ReconnectThread instances across the whole JVM. Earlier tests may leave some
     * behind, so callers compare against a baseline count.
     */
    static long reconnectThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ReconnectThread).count();
    }

    @Test
    public void cutStreamIsRetriedAndComesBackWithTheStation() throws Exception {
        long othersLeft = reconnectThreads();
        // A 3000 ms stream completes three seconds after it plays, so by run(4) the cut has
        // happened and the button shows buffering.
        launch(new MediaInfo(3000, 0));
        tap("Play");
        run(4);
        assertEquals("Buffering...", button());

        setStream(new MediaInfo(DAY, -1)); // the station is down: preparing never ends
        run(10);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // Once the stream prepares again, a retry within seven seconds must bring back playback,
        // the button and the notification.
        setStream(new MediaInfo(DAY, 0));
        run(7);
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Pause", button());
        assertShows(PAUSE);
        run(5);
        assertEquals(othersLeft, reconnectThreads()); // this cut's thread has ended
    }

    @Test
    public void cutStreamIsGivenUpAfterTheFifthTry() throws Exception {
        launch(new MediaInfo(3000, 0));
        tap("Play");
        setStream(new MediaInfo(DAY, -1));
        // Twenty-eight seconds after the cut, the radio still counts as meant to play. Ten seconds
        // later the retries have given up and isPlaying is false.
        run(28);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
        assertShows(PAUSE);

        run(10);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertShows(PLAY);
    }

    @Test
    public void quitStopsTheService() throws Exception {
        launch(new MediaInfo(DAY, 0));
        tap("Play");
        run(1);
        PlayerService playerService = service.get();

        // The quit intent must stop the service itself, stop the player, unregister both receivers
        // and end the notification.
        playerService.startService(new Intent(playerService, PlayerService.class).setAction(PlayerService.INTENT_QUIT));
        deliver();
        assertTrue(shadowOf(playerService).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).isEmpty());
        run(6);
        assertNull(notification()); // the poller has ended
    }

    /**
     * Plays, opens the sleep screen from the notification, and starts a one-minute timer; the
     * button then reads Stop.
     */
    static SleepFragment setSleepTimerOfOneMinute() throws Exception {
        launch(new MediaInfo(DAY, 0));
        tap("Play");
        tap("Alarm");
        SleepFragment sleep = (SleepFragment) activity.get().getFragmentManager().findFragmentById(R.id.container);
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        assertEquals("Stop", sleep.timerBtn.getText().toString());
        return sleep;
    }

    @Test
    public void sleepTimerStopsThePlayingRadio() throws Exception {
        SleepFragment sleep = setSleepTimerOfOneMinute();
        run(30);
        long remains = ConfigSingleton.getInstance().getCountDownRemains();
        // Thirty seconds into a 60000 ms timer, about 30000 ms remain; the 25000 to 35000 window
        // allows for tick lag.
        assertTrue(remains + " ms", remains > 25000 && remains < 35000);
        assertTrue(sleep.sleepTimer.getText().toString().startsWith("00:00:"));
        assertShows(PAUSE);

        // Opened again, the screen goes on counting; the left one's display timer ends.
        String shown = sleep.sleepTimer.getText().toString();
        tap("Alarm");
        run(2);
        assertEquals(shown, sleep.sleepTimer.getText().toString());
        sleep = (SleepFragment) activity.get().getFragmentManager().findFragmentById(R.id.container);

        // This brings the total to about 61 seconds, past the 60 the timer was set for, so it has
        // fired and paused the radio through PlayerService.
        run(29);
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertShows(PLAY);
        assertEquals("Start", sleep.timerBtn.getText().toString());
    }

    @Test
    public void stopCancelsTheSleepTimer() throws Exception {
        SleepFragment sleep = setSleepTimerOfOneMinute();
        run(5);
        sleep.timerBtn.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());

        // A full minute after the cancel, the radio must still be playing.
        run(60);
        assertShows(PAUSE);
        assertEquals("Start", sleep.timerBtn.getText().toString());
    }
}
