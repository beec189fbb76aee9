/*
 * Runs LibraryActivity at 1280 by 800 dp in landscape, where the category, author, book and author
 * card panes show at once. The tests check what each pane shows as the user taps through
 * categories, changes language, rotates the tablet and scrolls while a page of books loads. The
 * activity field holds the current activity and is replaced by rotate, so shown, tap, marked and
 * left look their views up again each time. shown is the common wait: it polls until a view with
 * the given text appears in a pane and returns it, and tap clicks that view and then runs the Host
 * briefly.
 */
package com.evsanex;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.api.RequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app on a tablet (the sw600dp resources), here a 10-inch one held in landscape. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletJobsTest {

    private final Host host = new Host();
    /**
     * Reassigned by rotate, since a configuration change builds a new activity and views from the
     * old one no longer count.
     */
    private LibraryActivity activity;

    @Test
    public void homeLibraryPanesSideBySideFollowCategorySectionAndAuthor() {
        Host.user("uk");
        activity = host.launch(LibraryActivity.class, new Intent());
        // the first category's first section, and its first author's books and card beside it
        shown(R.id.categoriesFragmentContainer, "Дитяча");
        shown(R.id.authorsFragmentContainer, "Грінченко Б.");
        shown(R.id.booksFragmentContainer, "Серед темної ночі");
        shown(R.id.authorInfoFragmentContainer, "Борис Грінченко");
        // The order from left to right, authors then books then author card, is read from each
        // pane's x position in the window.
        assertTrue(left(R.id.authorsFragmentContainer) < left(R.id.booksFragmentContainer));
        assertTrue(left(R.id.booksFragmentContainer) < left(R.id.authorInfoFragmentContainer));

        tap(R.id.categoriesFragmentContainer, "Дитяча");
        shown(R.id.booksFragmentContainer, "Вовк і ягня");
        shown(R.id.authorInfoFragmentContainer, "Леонід Глібов");
        openShevchenkosPoetry();
        shown(R.id.authorInfoFragmentContainer, "1814-1861");

        // another language: its first category opens and is the one marked
        tap(R.id.languageChooserButton, "uk");
        tap(R.id.languageChooserContainer, "English");
        shown(R.id.authorsFragmentContainer, "Austen J.");
        assertTrue(marked("Classics"));
    }

    @Test
    public void rotatedTabletKeepsItsPanesWithoutAskingAgain() {
        Host.user("uk");
        activity = host.launch(LibraryActivity.class, new Intent());
        openShevchenkosPoetry();
        // At 800 dp wide in portrait the smallest width stays 800 dp, so the tablet panes stay and
        // must come back from the saved state.
        rotate("w800dp-h1280dp-port");
        assertTrue(marked("Класика"));
        shown(R.id.authorsFragmentContainer, "Поезія");
        shown(R.id.authorsFragmentContainer, "Шевченко Т.");
        shown(R.id.booksFragmentContainer, "Кобзар");
        // The banners must have children again after the rotation, even though rotate allows no
        // new request for them.
        assertTrue(((ViewGroup) activity.findViewById(R.id.bannersView)).getChildCount() > 0);

        // a kiosk category over the kiosk's main page
        tap(R.id.fragmentsContainer, "Kiosk");
        tap(R.id.fragmentsContainer, "Fiction");
        shown(R.id.fragmentsContainer, "Detective");
        // Rotating back to landscape must keep the opened kiosk category and its book list.
        rotate("w1280dp-h800dp-land");
        shown(R.id.fragmentsContainer, "Detective");
        shown(R.id.fragmentsContainer, "Fog over Harbour Street");
    }

    @Test
    public void anotherCategoryWhileTheBooksNextPageLoadsShowsItsOwnBooks() {
        Host.user("uk");
        activity = host.launch(LibraryActivity.class, new Intent());
        View authors = activity.findViewById(R.id.authorsFragmentContainer);
        shown(R.id.authorsFragmentContainer, "Грінченко Б.");
        host.waitFor(() -> {
            // Scrolls the author list 200 pixels at a time until the wanted author is bound, since
            // a RecyclerView creates rows only for positions near the visible ones.
            authors.findViewById(R.id.libraryRecyclerView).scrollBy(0, 200);
            return Host.find(authors, "Франко І.") != null;
        });
        // Франко's second page of books is asked for once the first shows; Дитяча's authors are dropped
        // once and asked again, so that page comes after the switch and before them
        Host.server("control/break?path=/hl/authors_list/h5c8e2b4/3/4&times=1");
        Host.click(shown(R.id.authorsFragmentContainer, "Франко І."));
        shown(R.id.booksFragmentContainer, "Захар Беркут");
        Host.click(shown(R.id.categoriesFragmentContainer, "Дитяча"));
        shown(R.id.booksFragmentContainer, "Вовк і ягня");
        // After the new category's books show, a further 300 run gives the late page time to
        // arrive; the assertion checks it was not added to the new list.
        host.run(300);
        assertNull(Host.find(activity.findViewById(R.id.booksFragmentContainer), "Олівець"));
    }

    /** The Classics category, its Poetry section and Shevchenko, whose books open beside them. */
    private void openShevchenkosPoetry() {
        tap(R.id.categoriesFragmentContainer, "Класика");
        tap(R.id.authorsFragmentContainer, "Поезія");
        tap(R.id.authorsFragmentContainer, "Шевченко Т.");
        shown(R.id.booksFragmentContainer, "Кобзар");
    }

    /** Turns the tablet; what the screen showed comes back from the saved state, with no request for it. */
    private void rotate(String qualifiers) {
        // Pending work ends before the services list is cleared, so requests from before the
        // rotation are not counted against it.
        host.run(300);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.setQualifiers(qualifiers);
        // configurationChange recreates the first launched activity with the new qualifiers, and
        // visible attaches it to a window so views can be found and measured.
        activity = (LibraryActivity) host.activities.get(0).configurationChange().visible().get();
        // Every service started during the change is drained, and any of them being RequestService
        // fails the test.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals(RequestService.class.getName(), started.getComponent().getClassName());
        }
    }

    private boolean marked(String category) {
        // The parent of the text view is taken as the category row, and the row counts as marked
        // when its categorySelector is visible.
        View row = (View) shown(R.id.categoriesFragmentContainer, category).getParent();
        return row.findViewById(R.id.categorySelector).getVisibility() == View.VISIBLE;
    }

    private View shown(int pane, String text) {
        View root = activity.findViewById(pane);
        try {
            host.waitFor(() -> Host.find(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown in " + Host.texts(root), e);
        }
        // The search is run again after the wait, because the lambda cannot hand back the view it
        // found.
        return Host.find(root, text);
    }

    private void tap(int pane, String text) {
        Host.click(shown(pane, text));
        // A short run after the click lets the pane react before the next check.
        host.run(100);
    }

    private int left(int pane) {
        int[] at = new int[2];
        // getLocationInWindow fills x then y; only x is needed to compare panes side by side.
        activity.findViewById(pane).getLocationInWindow(at);
        return at[0];
    }
}
