/*
 * Volley ImageLoader cache backed by an Android LruCache, where both the size limit and each
 * entry's size are counted in bytes. getCacheSize derives a limit from the screen size.
 */
package com.evsanex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for Volley's ImageLoader, sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /**
     * Bytes per pixel of an ARGB_8888 bitmap.
     */
    private static final int BYTES_PER_PIXEL = 4;
    /**
     * Number of full-screen bitmaps the size returned by getCacheSize holds.
     */
    private static final int SCREENS = 3;

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * The bytes of three full-screen ARGB_8888 bitmaps.
     */
    public static int getCacheSize(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 1920 screen takes 1080 * 1920 * 4 = 8,294,400 bytes, so the limit is
        // 24,883,200 bytes.
        final int screenBytes = displayMetrics.widthPixels * displayMetrics.heightPixels * BYTES_PER_PIXEL;
        return screenBytes * SCREENS;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counting each entry in bytes matches the byte-sized limit, so one large bitmap can evict
        // several older entries.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
