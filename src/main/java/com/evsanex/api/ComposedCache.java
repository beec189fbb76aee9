/*
 * Sends every Volley cache call to one of several on-disk caches, one per endpoint. The endpoint
 * is the part of the key before its last marker, with the query removed. getCache creates each
 * cache lazily under a lock. If a directory for that endpoint is left in the old cache location,
 * getCache first moves it into the private "api" directory.
 */
package com.evsanex.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.evsanex.HLApplication;
import com.evsanex.download.MigrationHack;
import com.evsanex.utils.IoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ComposedCache implements Cache {

    private Map<String, DiskBasedCache> cacheMap = new HashMap<String, DiskBasedCache>();

    @Override
    public void initialize() {

    }

    @Override
    public Cache.Entry get(final String key) {
        return getCache(getBaseUrl(key)).get(key);
    }

    @Override
    public void put(final String key, final Cache.Entry entry) {
        getCache(getBaseUrl(key)).put(key, entry);
    }

    @Override
    public void invalidate(final String key, final boolean fullExpire) {
        getCache(getBaseUrl(key)).invalidate(key, fullExpire);
    }

    @Override
    public void remove(final String key) {
        getCache(getBaseUrl(key)).remove(key);
    }

    @Override
    public void clear() {

    }

    /**
     * Takes a base url in the form getBaseUrl produces, not a full cache key.
     */
    public void clearCacheForUrl(String baseUrl) {
        getCache(baseUrl).clear();
    }

    private synchronized DiskBasedCache getCache(final String baseUrl) {
        DiskBasedCache cache = cacheMap.get(MigrationHack.processUrl(baseUrl));
        if (cache == null) {
            final File rootDirectory = new File(HLApplication.get().getCacheDir(), createKeyForUrl(baseUrl));
            final File newRootDirectory = new File(HLApplication.get().getDir("api", Context.MODE_PRIVATE), createKeyForUrl(baseUrl));
            if (rootDirectory.exists()) {
                //should make migration of cache to the new "api" directory
                rootDirectory.renameTo(newRootDirectory);
                //should delete old dir
                IoUtils.removeDirectory(rootDirectory);
            }
            cache = new HLDiskBasedCache(newRootDirectory);
            cache.initialize();
            cacheMap.put(MigrationHack.processUrl(baseUrl), cache);
        }
        return cache;
    }

    private String createKeyForUrl(String baseUrl) {
        return "cacheDir_" + getHashForUrl(MigrationHack.processUrl(baseUrl));
    }

    /**
     * Hashes each half of the url separately and joins the two decimal results. For "abcd": "ab"
     * gives 3105 and "cd" gives 3169, so the result is "31053169". A negative hash keeps its minus
     * sign in the directory name.
     */
    private static String getHashForUrl(String url) {
        int middle = url.length() / 2;
        return String.valueOf(url.substring(0, middle).hashCode()) + String.valueOf(url.substring(middle).hashCode());
    }

    private static String getBaseUrl(String key) {
        key = key.substring(0, key.lastIndexOf("{*+-_-+*}"));
        Uri uri = Uri.parse(key);
        uri = uri.buildUpon().clearQuery().build();
        return uri.toString();
    }
}
