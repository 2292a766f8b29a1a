package com.calteto.m74ef9271d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops the radio while a call rings or is taken, and plays it again when the phone is idle, only
 * if it was a call that stopped it.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Kept on this instance, so idle replays only what a call seen by this same receiver stopped.
     */
    private boolean stoppedByCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // From ringing to off-hook, the second state finds the radio already stopped and
            // leaves the flag set, so idle after the call still replays.
            if (config.isPlaying) {
                config.stopMedia();
                stoppedByCall = true;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && stoppedByCall) {
            // A state that is null or unknown matches no branch and changes nothing.
            stoppedByCall = false;
            config.startMedia();
        }
    }
}
