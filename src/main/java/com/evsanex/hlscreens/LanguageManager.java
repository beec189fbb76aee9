/*
 * Keeps the last chosen language code and the number of languages offered in private shared
 * preferences for the whole process, and reads the device's language.
 */
package com.evsanex.hlscreens;

import android.content.Context;

import com.evsanex.HLApplication;

public class LanguageManager {

    private static final String lang_prefs = "lang_prefs";
    private static final String LAST_LANG = "last_lang";
    private static final String LANG_COUNT = "lang_count";
    private static final LanguageManager instance = new LanguageManager();

    private LanguageManager() {
    }

    public static LanguageManager get() {
        return instance;
    }

    /**
     * Null until a language is first stored; callers treat null as start-up not yet finished.
     */
    public String getLastStoredLang() {
        return HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE)
                .getString(LAST_LANG, null);
    }

    public void storeLastSelectedLang(String lang) {
        HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE)
                .edit().putString(LAST_LANG, lang).apply();
    }

    public String getDeviceDefaultLang() {
        return HLApplication.get().getResources().getConfiguration().locale.getLanguage();
    }

    public void storeLangCount(int langCount) {
        HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE)
                .edit().putInt(LANG_COUNT, langCount).apply();
    }

    /**
     * Defaults to 1 before any count is stored, which keeps the language button and hint hidden.
     */
    public int getLangCount() {
        return HLApplication.get().getSharedPreferences(lang_prefs, Context.MODE_PRIVATE)
                .getInt(LANG_COUNT, 1);
    }
}
