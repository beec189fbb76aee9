/*
 * Remembers the last book opened in each of two readers, kiosk and home library, and whether it
 * was later closed, so the app can restore it on a later launch. Everything is kept in the default
 * shared preferences. The open calls clear a reader's closed flag and store its file path plus a
 * title or a Gson‑serialized Book. The close calls and resetReading only set the flags, leaving
 * the stored path and book in place. The getters read these values back with defaults, so a reader
 * that never recorded anything reports itself as closed.
 */
package com.evsanex;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanex.api.evsanex.model.Book;

import java.io.File;

public class AppRestoreManager {

    public static final String HOME_LIB_BOOK = "evsaNexBook";
    public static final String HOME_LIB_FILE = "evsaNexFile";
    private static final String WAS_CLOSED_KIOSK = "wasClosedKiosk";
    private static final String WAS_CLOSED_HOME_LIB = "wasClosedEvsaNex";
    private static final String KIOSK_FILE = "kioskFile";
    private static final String KIOSK_TITLE = "kioskTitle";

    /**
     * Created lazily on the first get() and then shared by every caller.
     */
    private static AppRestoreManager instance;

    private Gson gson = new Gson();
    private SharedPreferences preferences;

    private AppRestoreManager() {
        // HLApplication.get() is only non-null after the application's onCreate has assigned it,
        // so the first get() must come after that.
        preferences = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
    }

    public static AppRestoreManager get(){
        if (instance == null) {
            instance = new AppRestoreManager();
        }
        return instance;
    }

    public void onKioskBookOpen(File file, String title){
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after this already sees the new values.
        preferences.edit()
                .putBoolean(WAS_CLOSED_KIOSK, false)
                .putString(KIOSK_FILE, file.getAbsolutePath())
                .putString(KIOSK_TITLE, title)
                .apply();
    }

    public void onEvsaNexBookOpen(Book book, File bookFile){
        preferences.edit()
                .putBoolean(WAS_CLOSED_HOME_LIB, false)
                .putString(HOME_LIB_BOOK, gson.toJson(book))
                .putString(HOME_LIB_FILE, bookFile.getAbsolutePath())
                .apply();
    }

    /**
     * Writes an empty book entry, so getLastEvsaNexBook returns null instead of an earlier book
     * paired with this file.
     */
    public void onEvsaNexBookOpen(File bookFile) {
        preferences.edit()
                .putBoolean(WAS_CLOSED_HOME_LIB, false)
                .putString(HOME_LIB_BOOK, "")
                .putString(HOME_LIB_FILE, bookFile.getAbsolutePath())
                .apply();
    }

    public void onKioskBookClosed(){
        // Only the flag changes: getLastKioskFile and getLastKioskTitle still return the last
        // opened values after a close.
        preferences.edit()
                .putBoolean(WAS_CLOSED_KIOSK, true)
                .apply();
    }

    public void onEvsaNexBookClosed(){
        preferences.edit()
                .putBoolean(WAS_CLOSED_HOME_LIB, true)
                .apply();
    }

    public boolean isLastKioskBookClosed(){
        // Defaults to true, so with no recorded open the kiosk reader counts as closed.
        return preferences.getBoolean(WAS_CLOSED_KIOSK, true);
    }

    public boolean isLastEvsaNexBookClosed(){
        return preferences.getBoolean(WAS_CLOSED_HOME_LIB, true);
    }

    public File getLastKioskFile(){
        // With no stored path this returns a File with an empty path, never null.
        return new File(preferences.getString(KIOSK_FILE, ""));
    }

    public String getLastKioskTitle(){
        return preferences.getString(KIOSK_TITLE, "");
    }

    public Book getLastEvsaNexBook(){
        String bookJson = preferences.getString(HOME_LIB_BOOK, "");
        // An empty string, stored either by the file-only open overload or by the default when
        // nothing was saved, yields null instead of a parse attempt.
        if (TextUtils.isEmpty(bookJson)){
            return null;
        } else {
            return gson.fromJson(bookJson, Book.class);
        }
    }

    public File getLastEvsaNexFile(){
        return new File(preferences.getString(HOME_LIB_FILE, ""));
    }

    public void resetReading() {
        // Marks both readers closed in one edit and leaves all stored files and book data
        // untouched.
        preferences.edit()
                .putBoolean(WAS_CLOSED_KIOSK, true)
                .putBoolean(WAS_CLOSED_HOME_LIB, true)
                .apply();
    }
}
