/*
 * Shows a list of Song objects as rows in a list view: it inflates the song_item layout or reuses
 * a recycled row, then fills in the title, artist and time text. The cover image is handed to a
 * single shared ImageLoader, with the avatar drawable as a placeholder.
 */
package com.calteto.m74ef9271d;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
  Context ctx;
  LayoutInflater lInflater;
  ArrayList<Song> songs;
  public ImageLoader imageLoader;
  
  SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
    ctx = context;
    // The caller's list is kept by reference, so later changes to it appear here.
    this.songs = songs;
    lInflater = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    imageLoader = new ImageLoader();
    imageLoader.clearCache();
  }

  // кол-во элементов
  @Override
  public int getCount() {
    return songs.size();
  }

  // элемент по позиции
  @Override
  public Object getItem(int position) {
    return songs.get(position);
  }

  // id по позиции
  @Override
  public long getItemId(int position) {
    // The id is just the position, so it changes when items shift.
    return position;
  }

  // пункт списка
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Reusing the recycled row skips inflating a new one.
    View view = convertView;
    if (view == null) {
      view = lInflater.inflate(R.layout.song_item, parent, false);
    }

    // A position past the end or a null song returns the row without rebinding it.
    if (position < getCount()) {
        final Song song = getSong(position);
        if (song != null) {
            TextView songTitle = view.findViewById(R.id.songTitle);
            songTitle.setText(song.title);
            TextView songArtist = view.findViewById(R.id.songArtist);
            songArtist.setText(song.artist);
            TextView songTime = view.findViewById(R.id.songTime);
            songTime.setText(song.time);
            
            ImageView songImage = view.findViewById(R.id.songImage);
            imageLoader.DisplayImage(song.imageUrl, songImage, R.drawable.avatar);
        }
    }

    return view;
  }

  Song getSong(int position) {
    // Cast is needed because getItem returns Object.
    return ((Song) getItem(position));
  }

}
