/*
 * Holds one track's title, artist, image URLs and play time as package-visible strings for the
 * song history list.
 */
package com.calteto.m74ef9271d;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song (String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;

    }
}
