/*
 * Serves the station API from TestStation, where answer and answers set the body served for a path
 * under TestStation.base. Each test checks what reaches the screen. NowPlaying fills the
 * notification's title, artist and large icon. APIManager must return null on failures. History
 * fills the song list and its artwork. The station starts before each test and stops after it.
 */
package com.calteto.m74ef9271d;

import static com.calteto.m74ef9271d.AppStart.*;
import static com.calteto.m74ef9271d.PlayerServiceTest.DAY;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class StationApiTest {

    @Before
    public void startStation() throws Exception {
        TestStation.start();
        // a 64-pixel square
        TestStation.answers.put("/harbour.png", Files.readAllBytes(Paths.get("stubs/station/harbour.png")));
    }

    @After
    public void stopStation() {
        TestStation.stop();
    }

    static int width(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void notificationShowsTheTrackOnAir() throws Exception {
        // An "Artist - Title" string is split: the notification shows the title first and the
        // artist second.
        TestStation.answer("/NowPlaying", "{\"current_track\":{\"title\":\"Lumen Drift - Harbour Lights\","
                + "\"artwork_url_large\":\"" + TestStation.base + "harbour.png\"}}");
        launch(new MediaInfo(DAY, 0));
        tap("Play");
        // Six seconds give the app time to fetch NowPlaying and the artwork before the
        // notification is read.
        run(6);
        assertEquals("Harbour Lights | Lumen Drift | Now Playing | [Alarm] [Pause] [Song History]",
                describe(notification()));
        // The large icon is the 64-pixel image served at harbour.png.
        assertEquals(64, width(notification().getLargeIcon().loadDrawable(app())));

        // Only the first two parts of the title are shown, so " - Live" is dropped. An empty
        // artwork URL leaves no large icon.
        TestStation.answer("/NowPlaying", "{\"current_track\":{\"title\":\"Kite - Paper Moon - Live\","
                + "\"artwork_url_large\":\"\"}}");
        run(5);
        assertTrue(describe(notification()).startsWith("Paper Moon | Kite | Now Playing"));
        assertNull(notification().getLargeIcon());
    }

    @Test
    public void getDataFromServerGivesNullOnFailures() throws Exception {
        // getApiUrl reads through the parent context, so it must be set before APIManager is
        // called.
        ConfigSingleton.resetInstance();
        ConfigSingleton.getInstance().setParentContext(app());
        TestStation.answer("/NowPlaying", "{\"current_track\":{}}");
        assertNotNull(APIManager.getDataFromServer("NowPlaying"));

        // HttpURLConnection throws an IOException for a 404 when the body is read, which turns
        // into null.
        assertNull(APIManager.getDataFromServer("History")); // 404
        TestStation.answer("/History", "<html>not JSON</html>");
        // An HTML body fails in the JSONObject constructor, and the JSONException also turns into
        // null.
        assertNull(APIManager.getDataFromServer("History"));
        TestStation.stop();
        assertNull(APIManager.getDataFromServer("NowPlaying")); // refused
        TestStation.start();
    }

    @Test
    public void songHistoryListsAiredTracksWithTheirArtwork() throws Exception {
        TestStation.answer("/History", "{\"tracks\":[{\"title\":\"Lumen Drift - Harbour Lights\",\"artwork_url\":\""
                + TestStation.base + "harbour.png\"},{\"title\":\"Station Jingle\",\"artwork_url\":\"\"}]}");
        launch(new MediaInfo(DAY, 0));
        tap("Song History");
        run(2);

        ListView list = activity.get().findViewById(R.id.lvMain);
        // Two tracks give two rows.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Harbour Lights", ((TextView) first.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Lumen Drift", ((TextView) first.findViewById(R.id.songArtist)).getText().toString());
        assertEquals(64, width(((ImageView) first.findViewById(R.id.songImage)).getDrawable()));

        View second = list.getChildAt(1);
        assertEquals("Station Jingle", ((TextView) second.findViewById(R.id.songTitle)).getText().toString());
        // A title without " - " has no artist part, so the artist field is empty.
        assertEquals("", ((TextView) second.findViewById(R.id.songArtist)).getText().toString());
        // An empty artwork_url leaves ImageLoader's placeholder, since DisplayImage returns right
        // after setting it.
        assertEquals(48, width(((ImageView) second.findViewById(R.id.songImage)).getDrawable())); // the avatar

        // Back on the screen, the new history replaces the list on the UI thread only.
        TestStation.answer("/History", "{\"tracks\":[{\"title\":\"Kite - Paper Moon\",\"artwork_url\":\"\"}]}");
        // Resuming fetches the history again. The real second lets the fetch finish off the main
        // thread, but songs still holds two entries because the replacement waits in the unidled
        // main looper.
        activity.pause().resume();
        Thread.sleep(1000);
        assertEquals(2, ((SongHistoryContentFragment) activity.get().getFragmentManager()
                .findFragmentById(R.id.container)).songs.size());
        run(1);
        // Idling the looper applies the new history, so the list now shows its single track.
        assertEquals(1, list.getChildCount());
        assertEquals("Paper Moon", ((TextView) list.getChildAt(0).findViewById(R.id.songTitle)).getText().toString());
    }
}
