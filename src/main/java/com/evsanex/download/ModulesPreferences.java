/*
 * Process-wide singleton over one SharedPreferences file. Each call fetches the file through the
 * application object, so the class holds no state of its own.
 */
package com.evsanex.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;

/**
 * Stores the downloaded flag of each download module, keyed by the module id, in the modules_pref
 * preferences file.
 */
public class ModulesPreferences {

    private static final ModulesPreferences instance = new ModulesPreferences();

    public static ModulesPreferences get() {
        return instance;
    }

    private SharedPreferences preferences() {
        return HLApplication.get().getSharedPreferences("modules_pref", Context.MODE_PRIVATE);
    }

    /**
     * Unknown ids give false.
     */
    public boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getBoolean already sees the new value.
        preferences().edit()
                .putBoolean(key, value)
                .apply();
    }
}
