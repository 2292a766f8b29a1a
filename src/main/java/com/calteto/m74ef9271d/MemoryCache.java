package com.calteto.m74ef9271d;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, safe to use from several threads. A null bitmap (a failed decode) is accepted.
 */
public class MemoryCache {
    /**
     * Each call is atomic. Nothing is evicted: entries stay until clear().
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
