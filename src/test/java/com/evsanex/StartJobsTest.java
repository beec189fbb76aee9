/*
 * Launches LibraryActivity and steps through the first start, the privacy policy dialog, every
 * side menu row and Back. Each check reads the screen through the fragment held in
 * fragmentsContainer. The helpers run in a fixed order: start waits until the home library has
 * loaded, acceptPolicy presses a dialog button, and tapMenuRow opens the menu from the current
 * screen and taps a row. After each step the Host runs for a set time so the click's fragment work
 * is done before the next check.
 */
package com.evsanex;

import static com.evsanex.Host.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.fragments.library.UserBooksFragment;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.imported.ImportedBooksFragment;
import com.evsanex.hlscreens.main.about.AboutFragment;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start, the side menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Host host = new Host();

    @Test
    public void freshStartShowsTheHomeLibraryAndAsksForThePolicyOnce() {
        LibraryActivity activity = start();
        List<String> texts = texts(activity.findViewById(R.id.fragmentsContainer));
        // categories and the first section's authors, as the server lists them
        assertTrue(texts.toString(), texts.containsAll(List.of("Classics", "Premium", "Prose", "Austen J.")));
        // The policy is accepted before the second launch, since that launch tests that an
        // accepted policy is not asked for again.
        acceptPolicy(activity, true);
        assertFalse(activity.isFinishing());

        // The 200 run gives the dialog time to appear if the new activity were going to show it.
        LibraryActivity again = host.launch(LibraryActivity.class, new Intent());
        host.run(200);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment"));
    }

    @Test
    public void decliningThePolicyClosesTheApp() {
        LibraryActivity activity = start();
        acceptPolicy(activity, false);
        // Declining finishes the activity instead of leaving it on the library.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachSideMenuRowOpensItsScreen() {
        LibraryActivity activity = start();
        acceptPolicy(activity, true);
        // Each row is tapped from whatever screen the previous tap opened, so the order also
        // checks that the menu opens from each of those screens.
        assertEquals(FavoritesFragment.class, tapMenuRow(activity, "Favourites"));
        assertEquals(ImportedBooksFragment.class, tapMenuRow(activity, "My files"));
        assertEquals(EvsaNexFragment.class, tapMenuRow(activity, "Home library"));
        assertEquals(MenuCategoryFragment.class, tapMenuRow(activity, "Books"));
        assertEquals(UserBooksFragment.class, tapMenuRow(activity, "My books"));
        assertEquals(AccountFragment.class, tapMenuRow(activity, "Account"));
        assertEquals(AboutFragment.class, tapMenuRow(activity, "Info"));
    }

    @Test
    public void backLeavesAChildScreenFirst() {
        LibraryActivity activity = start();
        acceptPolicy(activity, true);
        assertEquals(AboutFragment.class, tapMenuRow(activity, "Info"));
        // The first Back from Info returns to the home library without closing the activity; only
        // the second Back finishes it.
        activity.onBackPressed();
        host.run(100);
        assertEquals(EvsaNexFragment.class, current(activity).getClass());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        host.run(100);
        assertTrue(activity.isFinishing());
    }

    private LibraryActivity start() {
        LibraryActivity activity = host.launch(LibraryActivity.class, new Intent());
        // A launch alone does not mean content has loaded; an author from the first section shows
        // the category data arrived.
        host.waitFor(() -> texts(activity.findViewById(R.id.fragmentsContainer)).contains("Austen J."));
        return activity;
    }

    private void acceptPolicy(AppCompatActivity activity, boolean accept) {
        // The dialog is found by its tag, and assertNotNull fails the test when the policy was not
        // asked for.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PrivacyPolicyFragment");
        assertNotNull(dialog);
        ((android.app.AlertDialog) dialog.getDialog())
                .getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's effects are handled on the main loop, so a short run lets them happen before
        // the caller checks the activity.
        host.run(100);
    }

    private Class<?> tapMenuRow(LibraryActivity activity, String title) {
        View screen = current(activity).getView();
        // Some screens have a menuButton and others only a topBarButton; whichever is present
        // opens the side menu.
        View menuButton = screen.findViewById(R.id.menuButton);
        (menuButton != null ? menuButton : screen.findViewById(R.id.topBarButton)).performClick();
        host.run(100);
        ViewGroup menu = activity.findViewById(R.id.menuContainer);
        // Rows are matched by the text of their menuSectionTitle, and rows without that view are
        // skipped.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView label = row.findViewById(R.id.menuSectionTitle);
            if (label != null && title.contentEquals(label.getText())) {
                row.performClick();
                // The longer 300 run gives the screen change time to finish before the current
                // fragment is read.
                host.run(300);
                return current(activity).getClass();
            }
        }
        // Reached when no row carries the title, so the failure names the missing row.
        throw new AssertionError("no menu row " + title);
    }

    /**
     * Static and package-private, it takes the fragment in fragmentsContainer as the screen on
     * show.
     */
    static Fragment current(LibraryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }
}
