/*
 * Hands the application context to ConfigSingleton and asks PlayerService to start when opened
 * from the launcher. The play button becomes a toggle that sends pause or play according to
 * isPlaying. A local broadcast receiver keeps the button's text in step with PlayerService's
 * buffering, play and stop broadcasts, from onCreate until onDestroy. The intent's action picks
 * the fragment shown in the container.
 */
package com.calteto.m74ef9271d;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

/**
 * The launcher screen: a play button, and the sleep timer or the song history when the
 * notification's Alarm or Song History action opens it.
 */
public class MainActivity extends Activity {
    Button playBtn;

    /**
     * Any action other than buffering and play, which here is only the stop broadcast, shows Play.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playBtn.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else {
                playBtn.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context is given rather than the activity, so the long-lived singleton
        // does not hold a destroyed activity.
        config.setParentContext(getApplicationContext());

        // The notification's intents come from a service that already runs.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            sendToPlayer(PlayerService.INTENT_START);
        }

        playBtn = findViewById(R.id.playBtn);
        // The first text comes from isPlaying, because broadcasts sent before the receiver is
        // registered never reach it.
        playBtn.setText(config.isPlaying ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying is read at click time, so the button follows changes made from the
                // notification or by receivers.
                sendToPlayer(config.isPlaying ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        Fragment fragment = null;
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            fragment = new SleepFragment();
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            fragment = new SongHistoryContentFragment();
        }

        // On recreation the fragment manager restores the shown fragment itself, so it is placed
        // only on a first creation.
        if (fragment != null && savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /**
     * Every command reaches PlayerService as a startService intent carrying an action.
     */
    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }
}
