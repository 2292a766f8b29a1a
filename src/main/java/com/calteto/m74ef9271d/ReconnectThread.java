/*
 * Retries a dropped stream from its own Looper thread, checking every five seconds. Once the
 * player reports playing, the thread interrupts itself and its looper quits. Otherwise
 * reconnectMedia runs while timesTried is at most 4, which gives five retries at 5, 10, 15, 20 and
 * 25 s; the tick at 30 s finds five failed tries and stops media for good.
 */
package com.calteto.m74ef9271d;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config){
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();

        // A one-element array, because the anonymous Runnable may capture only effectively final
        // locals yet must count its tries.
        final int [] timesTried = { 0 };

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Interrupting stops further retries, and the looper then quits.
                if (config.getMediaPlayerPlaying())
                {
                    Thread.currentThread().interrupt();
                }

                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4)
                {
                    config.stopMedia();

                    config.forceStop();

                    Thread.currentThread().interrupt();
                }

                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();

                    handler.postDelayed(this, 5000);
                } else {
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }


}
