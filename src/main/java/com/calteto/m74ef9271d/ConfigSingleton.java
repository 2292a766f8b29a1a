/*
 * Keeps one process-wide instance that owns a lazily built MediaPlayer, the station's resource
 * settings and one sleep timer. It forwards the player's prepared, completion and error callbacks
 * to at most one listener of each kind. setParentContext must come before startMedia,
 * reconnectMedia or any settings getter, because all of them read through that context. isPlaying
 * records that the radio is meant to play, not the player's state. startMedia sets it and then
 * prepares asynchronously, so getIsMusicPlaying can be true while getMediaPlayerPlaying is still
 * false. resetInstance drops the instance without releasing its player or cancelling its timer.
 */
package com.calteto.m74ef9271d;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Shared state of the app: the station's stream player, the station's settings (res/values/settings.xml,
 * read through the parent context) and the sleep timer.
 */
public class ConfigSingleton {

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Created by the first getInstance and cleared by resetInstance; both methods hold the class
     * lock.
     */
    private static ConfigSingleton instance;

    /** Whether the radio is meant to play, set by startMedia and cleared by stopMedia. */
    public boolean isPlaying = false;

    private Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer as of its last tick, so it can lag the true remainder
     * by up to a second; 0 once the timer finishes.
     */
    private long countDownRemains;
    /**
     * Each slot holds a single listener: setting another replaces it, and setting null silences
     * that callback, since every call site checks for null.
     */
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnAudioCutListener onAudioCutListener;
    private OnConnectionErrorListener onConnectionErrorListener;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    /**
     * isPlaying is set before the asynchronous prepare, so while the stream buffers
     * NetworkStateReceiver already sees a radio meant to play but not yet playing.
     */
    public void startMedia() {
        isPlaying = true;
        prepareMedia();
    }

    /** Prepares the stream again without touching isPlaying; ReconnectThread's retries. */
    public void reconnectMedia() {
        prepareMedia();
    }

    /**
     * The player object is kept, so a later prepareMedia reuses it. The stop listener is told even
     * when no player was ever built.
     */
    public void stopMedia() {
        isPlaying = false;

        // reset() is allowed in every state, also while the stream is still preparing.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }

        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /** Releases the player for good; the next startMedia builds a new one. */
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Reports the player's real state: false while preparing, after stopMedia's reset and after
     * forceStop.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void prepareMedia() {
        // Callbacks are attached only when a new player is built; every later call reuses this
        // player with its callbacks.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (onConnectionErrorListener != null) {
                        onConnectionErrorListener.onError();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener as well.
                    return true;
                }
            });
        }

        try {
            // reset returns the player to idle from whatever state it is in, which setDataSource
            // requires. prepareAsync returns at once, and onPrepared starts playback later.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();

            if (onConnectionErrorListener != null) {
                onConnectionErrorListener.onError();
            }
        }
    }

    public String getApiUrl() {
        return parentContext.getString(R.string.api_url);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_image);
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    /**
     * Starts the sleep timer, replacing one that runs. When it finishes it stops the radio through
     * PlayerService.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Cancelling first keeps at most one timer running, so a second call restarts the
        // countdown instead of adding one.
        cancelCountDownTimer();

        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before the intent goes out, so getCountDownTimer returns null from the
                // moment the timer has fired.
                countDownTimer = null;
                countDownRemains = 0;

                // Uses the context passed in, not parentContext.
                Intent intent = new Intent(context, PlayerService.class);
                intent.setAction(PlayerService.INTENT_PAUSE);
                context.startService(intent);
            }
        };
        // Set at once so getCountDownRemains is right before the first tick arrives; a one-minute
        // timer reads 60000 here.
        countDownRemains = millis;
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * countDownRemains keeps its last value after a cancel.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
