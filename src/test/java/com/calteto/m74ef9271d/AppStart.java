package com.calteto.m74ef9271d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, with Robolectric as its Android host; not a test, the test command does not run
 * it. It does Android's part: launches MainActivity, hands the app's service and activity intents
 * on, taps the notification actions named in -Dtaps (comma-separated, in turn), registers the
 * stream with the media player stand-in, and runs the main looper for -Dseconds after the launch
 * and after each tap, printing the notification whenever it changes and each screen it opens.
 * The tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Shared with the tests by static import; launch clears them.
     */
    static ServiceController<PlayerService> service;
    static ActivityController<MainActivity> activity;
    static String lastNotification;
    /**
     * Never reset, so each startCommand in the JVM gets a new id.
     */
    static int startId;

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("seconds", 15);
        // A day-long stream that takes 1000 ms to prepare.
        launch(new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 1000));
        run(seconds);
        // "".split(",") gives one empty string, hence the empty check.
        for (String title : System.getProperty("taps", "").split(",")) {
            if (!title.trim().isEmpty()) {
                System.out.println("tap: " + title.trim());
                tap(title.trim());
                run(seconds);
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process: the stream as the device's player finds it, and MainActivity from the launcher. */
    static void launch(ShadowMediaPlayer.MediaInfo stream) {
        // Clears the singleton and the handles, as a new process would.
        ConfigSingleton.resetInstance();
        service = null;
        activity = null;
        lastNotification = null;
        setStream(stream);
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static void setStream(ShadowMediaPlayer.MediaInfo stream) {
        // Keyed by the same stream_url that prepareMedia sets, so a later setStream changes what
        // the next prepare finds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app().getString(R.string.stream_url)), stream);
    }

    /**
     * Hands each service intent the app started to PlayerService, and each activity intent to
     * MainActivity, then prints the notification if it changed.
     */
    static void deliver() {
        // Intents started while a command runs are queued and handled in the same loop.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // The service is created once for the first intent, as Android does.
            if (service == null) {
                service = Robolectric.buildService(PlayerService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Once the service stopped itself, the next intent builds a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            open(intent);
        }

        String shown = describe(notification());
        // Printed only on change, so the output lists transitions.
        if (!shown.equals(lastNotification)) {
            System.out.println("notification: " + shown);
            lastNotification = shown;
        }
    }

    static void open(Intent intent) {
        if (activity != null) {
            // The old activity is torn down first, so its receiver is unregistered and only one
            // MainActivity lives at a time.
            activity.pause().stop().destroy();
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Fragment screen = activity.get().getFragmentManager().findFragmentById(R.id.container);
        System.out.println("screen: " + (screen == null ? "main" : screen.getClass().getSimpleName()));
        // Picks up the service intent that onCreate sends. Opening and delivering can nest when a
        // service starts an activity.
        deliver();
    }

    /** Taps the notification's action with this title, as a user would. */
    static void tap(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                deliver();
                return;
            }
        }
        // A missing action fails the caller at once.
        throw new IllegalArgumentException("The notification has no action " + title);
    }

    /** Runs the main looper a second at a time, with short real pauses for the app's own threads. */
    static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // idleFor moves the clock a second and runs what is due; the real sleep lets the
            // executors and other threads work; idle then runs what they posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
        }
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first notification is looked at.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Title | text | content info | [action titles] */
    static String describe(Notification notification) {
        if (notification == null) {
            return "none";
        }
        StringBuilder shown = new StringBuilder()
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(" | ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)).append(" |");
        for (Notification.Action action : notification.actions) {
            shown.append(" [").append(action.title).append(']');
        }
        return shown.toString();
    }
}
