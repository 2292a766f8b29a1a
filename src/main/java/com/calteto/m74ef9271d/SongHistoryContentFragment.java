/*
 * Shows recently played tracks in a list that refreshes each time the screen resumes. getHistory
 * fetches "History" on a background thread, turns each track into a Song with artist and title
 * split from the track title, and posts the batch to the UI thread. There the songs list the
 * adapter was built over in onCreateView is cleared and refilled, and then the adapter is told to
 * redraw. onAttach keeps the host activity for that UI-thread post.
 */
package com.calteto.m74ef9271d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment{
    View rootView;
    Activity activity;
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity stays null when the context is not an Activity; getHistory needs it to reach
        // the UI thread.
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");

        // Fetching on each resume refreshes the list whenever the user returns to this screen.
        getHistory();

        super.onResume();
    }

    private void initListView()
    {
        // The adapter gets the same songs list that getHistory later clears and refills, so new
        // entries show after notifyDataSetChanged.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);

        ListView listView = rootView.findViewById(R.id.lvMain);

        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory()
    {
        Thread thread = new Thread() {
            @Override
            public void run() {

                JSONObject obj = APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();

                // A null response leaves the list as it was.
                if (obj != null) {
                    try {
                        JSONArray tracks = obj.getJSONArray("tracks");

                        // The tracks are collected here and replace the adapter's list on the UI
                        // thread, where the list view reads it.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for (int i = 0; i < tracks.length(); ++i) {

                            JSONObject current = tracks.getJSONObject(i);

                            String artist = "";
                            String title;

                            // Track titles come as "artist - title"
                            if (!current.getString("title").contains(" - ")) {
                                title = current.getString("title");
                            } else
                            {
                                // " - " alone splits into no parts, so the title is empty; "Artist
                                // - " loses its trailing empty part and gives title "Artist" with
                                // no artist.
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

                            // Only live mode passes the track's artwork URL; the large image URL
                            // and time are always empty here.
                            if (config.getLive())
                                fetched.add(new Song(title, artist, current.getString("artwork_url"), "", ""));
                            else
                                fetched.add(new Song(title, artist, "", "", ""));
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Clearing first replaces the list rather than appending to it, so
                                // repeated resumes do not duplicate entries.
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (final JSONException e) {
                        // One bad track aborts the whole batch before the UI post, so the list
                        // keeps its previous entries.
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }
}
