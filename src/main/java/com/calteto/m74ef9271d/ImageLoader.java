/*
 * Sets the placeholder at once, then shows a cached bitmap or submits a download to a pool of
 * three threads. The download's result is cached and posted back to the main thread for the view.
 */
package com.calteto.m74ef9271d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in image views: loads them off the UI thread and keeps them in its own
 * MemoryCache.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        imageView.setImageResource(placeholderId);
        // A recycled list row stands for the URL of its newest call only.
        imageView.setTag(url);

        if (url == null || url.isEmpty()) {
            return;
        }

        // A failed load is cached as null, which get cannot tell from a miss, so that URL is
        // downloaded again on its next call.
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = loadBitmap(url);
                // Stored on the worker thread before the post, so a second request for the same
                // URL can find it even before the view updates.
                memoryCache.put(url, loaded);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tag is read on the main thread, where setTag also runs, so a late
                        // download never overwrites the image of a newer URL.
                        if (loaded != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }

    /**
     * Returns null on IOException, and also when decodeStream cannot decode the data.
     */
    private Bitmap loadBitmap(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
