/*
 * Keeps, for each URL, a revision number and a date in a private "cache_pref" preferences file.
 * The URL itself is the revision key and "date" + url is the date key.
 */
package com.evsanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class CacheManager {


    /**
     * Initialized when the class is first used, which needs HLApplication.get() to already be set.
     */
    private static SharedPreferences preferences = HLApplication.get().getSharedPreferences("cache_pref", Context.MODE_PRIVATE);

    public static long getRevisionForUrl(String url){
        // Returns 0 for a URL that has never been stored.
        return preferences.getLong(url, 0);
    }

    public static Date getRevisionDate(String url){
        // For an unknown URL this is a Date at 0 milliseconds, the epoch, not null.
        return new Date(preferences.getLong("date" + url, 0));
    }

    public static void storeRevisionInfo(String url, Date date, long revision){
        preferences.edit()
                .putLong(url, revision)
                .putLong("date" + url, date.getTime())
                .apply();
    }
}
