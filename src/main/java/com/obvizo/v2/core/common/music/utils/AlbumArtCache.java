/*
 * Holds up to twelve decoded bitmaps keyed by URL in one process-wide cache. getBigImage only
 * reads it, while fetch downloads on a new thread per call and reports success on the main thread.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Keeps the big images of the tracks' album art, by URL.
 */
public final class AlbumArtCache {
    /**
     * LruCache counts each entry as 1 by default, so this limits images, not bytes; a thirteenth
     * evicts the least recently used.
     */
    private static final int MAX_IMAGES = 12;
    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap> mCache = new LruCache<>(MAX_IMAGES);

    private AlbumArtCache() {
    }

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * The image cached for that URL, or null.
     */
    public Bitmap getBigImage(String url) {
        return mCache.get(url);
    }

    /**
     * Loads the image at the URL off the main thread, caches it and then runs onLoaded on the
     * main thread. An image that can't be loaded is skipped.
     */
    public void fetch(final String url, final Runnable onLoaded) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // A malformed URL raises MalformedURLException, an IOException, so it is skipped too;
            // the callback runs only after a successful decode.
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    mCache.put(url, bitmap);
                    mainHandler.post(onLoaded);
                }
            } catch (IOException ignored) {
            }
        }, "AlbumArtCache").start();
    }
}
