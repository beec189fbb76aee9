package com.evsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.activities.LibraryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home-library jobs (J04-J17 of JOBS.md), each run from LibraryActivity by the taps a user makes,
 * against the replacement catalogue server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLibraryJobsTest {

    private Host host;
    private LibraryActivity activity;

    @Test
    public void J06_browseCategorySectionAuthorAndBooksPageByPage() {
        start("uk");
        shown("Грінченко Б.");
        assertNull(find("Франко І."));
        scrollTo("Франко І.");
        tap("Франко І.");
        shown("Захар Беркут");
        assertNull(find("Лель і Полель"));
        scrollTo("Лель і Полель");
        activity.onBackPressed();
        tap("Поезія");
        shown("Шевченко Т.");
        tap("Дитяча");
        shown("Глібов Л.");
    }

    @Test
    public void J07_authorCardShowsNameAndYearsAndOpensTheWiki() {
        start("uk");
        tap("Грінченко Б.");
        shown("Серед темної ночі");
        click(byId(R.id.toolbarRightButton));
        host.run(100);
        shown("Борис Грінченко");
        shown("1863-1910");
        click(byId(R.id.toolbarRightButton));
        Intent wiki = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        assertTrue(wiki.getDataString(), wiki.getDataString().endsWith("/hl/wiki/author/20"));
    }

    @Test
    public void J08_chosenLanguageReloadsTheCatalogue() {
        start("uk");
        shown("Класика");
        tap("uk");
        tap("English");
        shown("Classics");
        shown("Austen J.");
        assertNull(find("Класика"));
        assertEquals("en", app().getSharedPreferences("lang_prefs", 0).getString("last_lang", null));
    }

    @Test
    public void J08_languageScreenBackButtonClosesIt() {
        start("en");
        shown("Classics");
        tap(activity.getString(R.string.hl_mode_kiosk));
        // the kiosk's one-time subscriptions offer comes first
        activity.onBackPressed();
        tap("en");
        shown("English");
        click(byId(R.id.topBarButton));
        host.run(100);
        assertNull(find("English"));
        assertNull(find(activity.getString(R.string.hl_lang)));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app as a user who accepted the privacy policy, granted storage and (if given) chose the language. */
    private void start(String lang) {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getSharedPreferences("subs_ad_view", 0).edit().putBoolean("isAcceptedPP", true).apply();
        if (lang != null) {
            app.getSharedPreferences("lang_prefs", 0).edit().putString("last_lang", lang).apply();
        }
        host = new Host();
        activity = host.launch(LibraryActivity.class, new Intent());
    }

    private Activity top() {
        return host.activities.get(host.activities.size() - 1).get();
    }

    /** Waits until a view showing the text is on the top screen and returns it. */
    private View shown(String text) {
        try {
            host.waitFor(() -> find(text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown in " + texts(), e);
        }
        return find(text);
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View v : views(top().getWindow().getDecorView())) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private void tap(String text) {
        click(shown(text));
        host.run(100);
    }

    /** Clicks the view, or the nearest of its parents that takes clicks, as a finger on it does. */
    private static void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private View byId(int id) {
        for (View v : views(top().getWindow().getDecorView())) {
            if (v.getId() == id) {
                return v;
            }
        }
        throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " shown");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private View find(String text) {
        for (View v : views(top().getWindow().getDecorView())) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    /** Scrolls the lists in front down, as a user's swipes do, until the text is shown. */
    private View scrollTo(String text) {
        host.waitFor(() -> {
            for (View v : views(top().getWindow().getDecorView())) {
                if (v instanceof RecyclerView) {
                    v.scrollBy(0, 10_000);
                }
            }
            return find(text) != null;
        });
        return find(text);
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
