/*
 * Runs radio playback in the background and keeps a single media notification and a media session
 * in step with it. onStartCommand dispatches on the intent action. Start posts the notification as
 * foreground, begins a polling thread and binds listeners on ConfigSingleton; play, pause and quit
 * are passed on to ConfigSingleton. The listeners swap the notification's middle button between
 * Play and Pause, set the session's playback state and send local broadcasts to the app's screens.
 * Every five seconds the poller fetches the current track and refreshes the notification's title,
 * artist and cached artwork through the one shared builder, so onCreate must have run first.
 */
package com.calteto.m74ef9271d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Action on the intent that opens MainActivity from the notification body; the INTENT_
     * constants below are either handled in onStartCommand or carried to MainActivity by the alarm
     * and history intents.
     */
    public static final String ACTION_MAIN = "com.calteto.m74ef9271d.player.action.main";
    public static final String INTENT_START = "com.calteto.m74ef9271d.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m74ef9271d.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m74ef9271d.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m74ef9271d.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m74ef9271d.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m74ef9271d.player.intent.history";
    /**
     * The BROADCAST_ actions go out through LocalBroadcastManager, so only receivers registered
     * with that manager in this process get them.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m74ef9271d.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m74ef9271d.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m74ef9271d.player.broadcast.audio.stop";
    public static final String BROADCAST_UPDATE = "com.calteto.m74ef9271d.player.broadcast.update";
    /**
     * Every notify and startForeground call uses this ID, so each state change replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    /**
     * The channel is created with this ID and the builder posts to it; on API 26+ a notification
     * for a channel that does not exist fails to post.
     */
    private static final String CHANNEL_ID = "media_playback_channel";

    /**
     * One builder serves every state: the get*Notification methods clear and refill its actions,
     * and the poller changes its title, text and icon, so each build carries the latest of both.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Downloaded artwork keyed by its URL string, so the poller can reuse an image instead of
     * fetching it again on each tick.
     */
    private MemoryCache cache = new MemoryCache();
    /**
     * The polling thread; null until INTENT_START, and interrupted to make the poller stop at its
     * next tick.
     */
    private Thread thread = null;
    private MediaSessionCompat mSession;
    /**
     * Built once in onCreate and added as the first and third action of every notification state.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    public PlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients drive the service only through start intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away tears everything down in place: playback stops while
        // ConfigSingleton still holds the current instance, and only afterwards is the singleton
        // reset.
        configSingleton.stopMedia();

        notificationManager
                .cancel(NOTIFICATION_ID);

        if (thread != null)
        {
            thread.interrupt();
        }

        // unregisterReceiver throws if a receiver is not registered, so the catch lets teardown
        // carry on to stopping the service and ending the process.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        stopForeground(true);

        stopSelf();

        ConfigSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);

        // The process ends at once, taking the poller, any ReconnectThread and the media session
        // with it, whether or not onDestroy gets to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // The receivers are registered here and unregistered in onTaskRemoved or onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a fresh task.
        Intent intent =  new Intent(this, MainActivity.class);
        intent.setAction(ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Every PendingIntent here uses request code 0; they stay distinct because their intents
        // differ in target or action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                0);

        // Quit targets this service, so the media style's cancel button reaches onStartCommand
        // with INTENT_QUIT.
        Intent quitIntent =  new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmAppIntent = new Intent(this, MainActivity.class);
        alarmAppIntent.setAction(INTENT_ALARM);
        alarmAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        alarmIntent = PendingIntent.getActivity(this, 0, alarmAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyAppIntent = new Intent(this, MainActivity.class);
        historyAppIntent.setAction(INTENT_HISTORY);
        historyAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        historyIntent = PendingIntent.getActivity(this, 0, historyAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();


        // Notification channels exist only from API 26; low importance keeps the channel silent,
        // and public lockscreen visibility shows the full notification there.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID,
                            "Playback Notification",
                            NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }

        // The session token is attached to the media style so the system treats the notification
        // as media controls; its playback state is set by onStartCommand and the listeners.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);


        // setShowActionsInCompactView(0, 1, 2) names three action indices, which holds because
        // each state method adds exactly three actions; title and text stay empty until the poller
        // fills them.
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Quit stops the service: the poller ends, and the receivers and the media session go with it.
     */
    @Override
    public void onDestroy() {
        // The poller checks its interrupt flag on each tick, so it stops within about five seconds
        // rather than at once.
        if (thread != null)
        {
            thread.interrupt();
        }

        // The catch covers receivers that are already unregistered, for instance by onTaskRemoved.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mSession.release();

        super.onDestroy();
    }

    /**
     * Stopped state: Alarm, Play, Song History. Clearing mActions first keeps the count at three
     * however often the state changes; without it each call would append three more.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        // Play sends INTENT_PLAY back to this service.
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    /**
     * Buffering shows the same three actions as the stopped state, so Play stays available while
     * connecting; only the bold content info differs.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);

        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playPendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Playing state: the middle action becomes Pause, which sends INTENT_PAUSE to this service.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);

        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        return builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pausePendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Touches only title, text and large icon, leaving the action set chosen by the last state
     * method; it is reached through updateNowPlaying, which holds the service lock.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String content, Bitmap bmp) {
        return builder
                .setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(bmp);
    }

    /**
     * Called from the poller thread; notify with the shared ID replaces the notification on
     * screen.
     */
    private synchronized void updateNowPlaying(String title, String content, Bitmap bmp) {
        notificationManager.notify(
                NOTIFICATION_ID,
                getUpdatedNotification(title, content, bmp).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a restart under START_STICKY the intent can be null; nothing runs then, and
        // polling and listeners stay off until the next INTENT_START.
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }

        // ConfigSingleton is handed this context on every command before any media call.
        configSingleton.setParentContext(getBaseContext());

        // The actions are distinct strings, so at most one of these blocks runs per command.
        if (intent.getAction().equals(INTENT_START)) {
            // Foreground starts with the stopped layout; the listeners bound next switch the
            // notification as playback changes.
            startForeground(NOTIFICATION_ID, getPlayNotification().build());

            startUpdaterThread();
            bindAudioEvents();

        }

        if (intent.getAction().equals(INTENT_PLAY)) {

            // A play tap only reports buffering here; the Pause button, STATE_PLAYING and the play
            // broadcast come from the onPlay listener.
            PlaybackState.Builder state = new PlaybackState.Builder();

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

            // Position and speed are both 0 here, as in every playback state this service sets.
            PlaybackStateCompat compat = PlaybackStateCompat.fromPlaybackState(state.setState(PlaybackState.STATE_BUFFERING, 0, 0).build());

            mSession.setPlaybackState(compat);

            configSingleton.startMedia();

            notificationManager.notify(
                    NOTIFICATION_ID,
                    getBufferingNotification().build());
        }

        if (intent.getAction().equals(INTENT_PAUSE)) {
            configSingleton.stopMedia();
        }

        // stopForeground(true) removes the notification; stopSelf then leads to onDestroy.
        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();

            stopForeground(true);
            stopSelf();
        }

        return Service.START_STICKY;
    }

    private void bindAudioEvents(){
        // One PlaybackState builder shared by the listeners; each call sets state, position and
        // speed anew, so no earlier state carries into the next build.
        PlaybackState.Builder state = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // Stopped: back to the Play layout, and stopForeground(false) drops foreground
                // status while leaving the notification up so playback can be restarted from it.
                notificationManager.notify(
                        NOTIFICATION_ID,
                        getPlayNotification().build());

                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                PlaybackStateCompat compat = PlaybackStateCompat.fromPlaybackState(state.setState(PlaybackState.STATE_STOPPED, 0, 0).build());

                mSession.setPlaybackState(compat);
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(
                        NOTIFICATION_ID,
                        getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));

                PlaybackStateCompat compat = PlaybackStateCompat.fromPlaybackState(state.setState(PlaybackState.STATE_PLAYING, 0, 0).build());

                mSession.setPlaybackState(compat);
            }
        });

        // A connection error restores the Play layout like a stop but sends no broadcast and
        // leaves the session state as it was.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(
                        NOTIFICATION_ID,
                        getPlayNotification().build());

                stopForeground(false);
            }
        });

        // When the stream cuts out, screens are told it is buffering and a ReconnectThread retries
        // in the background.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Starts a thread with its own Looper so the Handler's posts run there, keeping the server
     * call and image downloads off the main thread; the first tick comes 5000 ms after start.
     */
    private void startUpdaterThread()
    {
        thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Once interrupted, the poller posts nothing more and its looper quits.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        if (configSingleton.isPlaying) {

                            // A null response skips this tick's update; the rescheduling below
                            // still happens.
                            JSONObject obj = APIManager.getDataFromServer("NowPlaying");

                            if (obj != null) {
                                try {
                                    JSONObject current = obj.getJSONObject("current_track");

                                    String artist = "";
                                    String title;

                                    // Track titles come as "artist - title"
                                    if (!current.getString("title").contains(" - ")) {
                                        title = current.getString("title");
                                    } else
                                    {
                                        // For "Artist - Song - Live" the split gives three parts:
                                        // artist "Artist", title "Song", and the third part is
                                        // dropped.
                                        String[] s = current.getString("title").split(" - ");

                                        if (s.length == 0)
                                        {
                                            title = "";
                                        } else if (s.length == 1)
                                        {
                                            title = s[0];
                                        } else
                                        {
                                            artist = s[0];
                                            title = s[1];
                                        }
                                    }

                                    // Track artwork is used only for a live stream whose artwork
                                    // setting is present and not "none"; otherwise the station
                                    // logo is shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))
                                        updateNowPlaying(title, artist, getBitmapFromURL(current.getString("artwork_url_large")));
                                    else
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));

                                    LocalBroadcastManager.getInstance(getApplicationContext())
                                            .sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A missing field skips this tick's update; the next tick is
                                    // still scheduled.
                                    e.printStackTrace();
                                }
                            }
                        }
                        else
                        {
                            // While nothing plays, the notification shows the station logo with
                            // empty title and text.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Rescheduling stops once interrupt is called, and the looper quits.
                        if (!thread.isInterrupted()) {
                            // The 5000 ms delay counts from the end of this tick, so a slow server
                            // or download stretches the period.
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);

                Looper.loop();
            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for the URL, or downloads, decodes and caches it; any IOException,
     * including a malformed URL, yields null and the notification then has no large icon.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {

            Bitmap bmp = cache.get(src);

            if (bmp != null) {
                return bmp;
            } else {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                cache.put(src, bmp);

                return bmp;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }
}
