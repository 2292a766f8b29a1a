/*
 * Sends connectivity and phone-state broadcasts to the app's registered receivers and checks,
 * through the notification and the player, what they do to the radio. broadcast idles the main
 * looper so the receivers run, then hands on any service intent they started.
 */
package com.calteto.m74ef9271d;

import static com.calteto.m74ef9271d.AppStart.*;
import static com.calteto.m74ef9271d.PlayerServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    static void phone(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void callStopsTheRadioAndIdlePlaysItOnlyAfterACall() throws Exception {
        launch(new MediaInfo(DAY, 0));
        tap("Play");
        run(1);

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertShows(PLAY);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertShows(PAUSE);

        tap("Pause");
        // After a pause by the user, an idle phone must not restart the radio, since no call
        // stopped it.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertShows(PLAY);
    }

    @Test
    public void connectivityReconnectsOnlyARadioMeantToPlay() throws Exception {
        // A 2000 ms stream completes within run(3), leaving a radio meant to play whose player is
        // not playing.
        launch(new MediaInfo(2000, 0));
        tap("Play");
        run(3);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // The receiver finds a connected network, prepares again, and with a delay of 0 the player
        // plays at once.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // After Pause, isPlaying is false, so the same broadcast must not reconnect.
        tap("Pause");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
    }
}
