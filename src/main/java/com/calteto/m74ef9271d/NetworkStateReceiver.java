package com.calteto.m74ef9271d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the device is connected again while the radio is meant to play but
 * the player is not playing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no active network.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // isPlaying keeps a stopped radio silent, and the player check leaves a working stream
        // alone. A stream still preparing counts as not playing and is prepared anew.
        if (network != null && network.isConnected() && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
