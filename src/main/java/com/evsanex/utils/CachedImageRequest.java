/*
 * Volley image request that rewrites the cache entry of a decoded image. parseNetworkResponse lets
 * ImageRequest decode the bitmap first. It then keeps the server's lifetime when there is one, and
 * otherwise stores the response bytes with a fixed 30-day expiry.
 */
package com.evsanex.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image request whose responses are kept in Volley's cache even when the server sent no cache
 * headers, so images load again from the cache without a network.
 */
public class CachedImageRequest extends ImageRequest {

    /**
     * How long an image the server gave no cache headers for stays fresh: 30 days.
     */
    private static final long CACHE_TIME_MS = 30L * 24 * 60 * 60 * 1000;

    public CachedImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                              ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                              Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    /**
     * A response the server gave no lifetime (no cache headers, so Volley's entry is already
     * expired) or no entry at all (no-cache, no-store) is kept for CACHE_TIME_MS.
     */
    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        final Response<Bitmap> parsed = super.parseNetworkResponse(response);
        // Failed decodes pass through unchanged, and so do entries with a server-given lifetime (a
        // ttl other than 0).
        if (!parsed.isSuccess() || (parsed.cacheEntry != null && parsed.cacheEntry.ttl != 0)) {
            return parsed;
        }

        final long now = System.currentTimeMillis();
        Cache.Entry entry = parsed.cacheEntry;
        // With no entry at all, one is built from the raw response so the bytes can still be
        // cached, with serverDate stamped from the local clock.
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.serverDate = now;
            entry.responseHeaders = response.headers;
            entry.allResponseHeaders = response.allHeaders;
        }
        // ttl is an absolute time: at now = T the entry expires at T + 2,592,000,000 ms. That is
        // 30 days, a product the L in CACHE_TIME_MS keeps from overflowing the int limit of
        // 2,147,483,647.
        entry.ttl = now + CACHE_TIME_MS;
        // With softTtl equal to ttl, Volley serves the cached image with no background refresh
        // until the entry fully expires.
        entry.softTtl = entry.ttl;
        return Response.success(parsed.result, entry);
    }
}
