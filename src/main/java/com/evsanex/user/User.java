/*
 * Keeps the signed-in identity of the app user in a single process-wide instance whose fields
 * mirror five keys in a private SharedPreferences file. Callers load it with restoreFromPrefs.
 * onLogin or onLogout replace all five fields, write them back, clear the loaded modules and then
 * notify registered listeners. applyUserIdentity turns the current state into a URL query
 * parameter.
 */
package com.evsanex.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evsanex.HLApplication;
import com.evsanex.download.ModulesProvider;
import com.evsanex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class User {
    private static final String DISPLAY_NAME = "displayName";
    private static final String LOGGED_IN = "loggedIn";
    private static final String IDENTITY_TYPE = "identityType";
    private static final String IDENTITY_VALUE = "identityValue";
    public static final String PICTURE = "picture";
    private final List<UserStateListener> listeners;
    private final SharedPreferences preferences;

    private String displayName;
    private boolean loggedIn;
    private String identityType;
    private String identityValue;
    private String picture;
    /**
     * Created eagerly when the class loads, and the constructor calls HLApplication.get(), so the
     * application object must be set up before User is first touched.
     */
    private static final User user = new User();

    private User() {
        listeners = new ArrayList<>();
        preferences = HLApplication.get().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    public static User get() {
        return user;
    }

    /**
     * Until this runs, the fields hold their defaults of false and nulls; restoring neither clears
     * modules nor notifies listeners.
     */
    public void restoreFromPrefs() {
        loggedIn = preferences.getBoolean(LOGGED_IN, false);
        identityType = preferences.getString(IDENTITY_TYPE, null);
        identityValue = preferences.getString(IDENTITY_VALUE, null);
        displayName = preferences.getString(DISPLAY_NAME, null);
        picture = preferences.getString(PICTURE, null);
    }

    /**
     * Each key gets its own edit and synchronous commit, so five separate disk writes happen in
     * turn.
     */
    public void saveToPrefs() {
        putToPrefs(DISPLAY_NAME, displayName);
        putToPrefs(LOGGED_IN, loggedIn);
        putToPrefs(IDENTITY_TYPE, identityType);
        putToPrefs(IDENTITY_VALUE, identityValue);
        putToPrefs(PICTURE, picture);
    }

    /**
     * State is saved before listeners run, so a listener that reads the preferences already sees
     * the new identity.
     */
    public void onLogin(String type, String value, String name, String picture) {
        identityType = type;
        identityValue = value;
        displayName = name;
        this.picture = picture;
        loggedIn = true;

        saveToPrefs();
        fireUserStateChanged();
    }

    public void onLogout() {
        identityType = null;
        identityValue = null;
        displayName = null;
        picture = null;
        loggedIn = false;

        saveToPrefs();
        fireUserStateChanged();
    }

    public void addListener(UserStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UserStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Logged in, identityType becomes the parameter name; for example, type "token" and value "42"
     * append token=42. Logged out, it appends temp_username=kiosk_tmp_ followed by the Android ID.
     */
    public void applyUserIdentity(Uri.Builder builder) {
        if(loggedIn) {
            builder.appendQueryParameter(identityType, identityValue);
        } else {
            builder.appendQueryParameter("temp_username", getTempUserName());
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getPicture() {
        return picture;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getIdentityValue() {
        return identityValue;
    }

    public String getTempUserName() {
        return "kiosk_tmp_" + AndroidUtils.getAndroidDeviceId(HLApplication.get());
    }

    /**
     * Modules are cleared before any listener runs, and listeners are called in the order they
     * were added. The list must not change from inside a callback, or the for-each loop throws
     * ConcurrentModificationException.
     */
    private void fireUserStateChanged() {
        ModulesProvider.get().clearModules();
        for(UserStateListener listener : listeners) {
            listener.onUserStateChanged(this);
        }
    }

    /**
     * putString with a null value removes the key, so after logout restoreFromPrefs falls back to
     * its null defaults.
     */
    private void putToPrefs(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    private void putToPrefs(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }
}
