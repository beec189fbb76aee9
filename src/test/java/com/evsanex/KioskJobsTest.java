/*
 * Runs the kiosk screens of LibraryActivity through a Host by finding views by their text and
 * tapping them as a user would. Each test first gives the device a fresh id and reads the expected
 * lists from the catalogue server, using the same hash, language and temporary user that the app
 * sends. Server control calls set up the server's behaviour before the app acts: breaking a path a
 * set number of times, granting a store token, or reading its request log. Every tap helper runs
 * the Host for a while afterwards so the app settles before the next check. The screen readers
 * look only inside the fragment container and its library list.
 */
package com.evsanex;

import static com.evsanex.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.Purchase;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.fragments.BookFragment;
import com.evsanex.fragments.BookPreviewFragment;
import com.evsanex.fragments.library.MenuCategoryFragment;
import com.evsanex.hlscreens.EvsaNexFragment;
import com.evsanex.hlscreens.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The kiosk jobs, each through LibraryActivity by the taps a user makes, against the catalogue
 * server the Host starts; what the lists should hold is read from that server.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskJobsTest {

    /**
     * JUnit builds a new instance for each test, so each test has its own id; it also goes into
     * store tokens and the temporary user name.
     */
    private final String device = UUID.randomUUID().toString();
    private Host host;
    private LibraryActivity activity;

    @Before
    public void device() {
        // a device of its own, so the server's temp user (and its books) is this test's alone
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, device);
        // Starting the Host starts the server, or reuses one that is already running, before any
        // test launches the app.
        host = new Host();
    }

    @After
    public void storeOwnsNothing() {
        // Runs after every test, so the purchases that one test adds are not seen by the next.
        IabHelper.clearOwnedPurchasesForTest();
    }

    @Test
    public void kioskMainPageShowsBannersCategoriesAndEveryPageOfBooks() {
        launch();
        openKiosk("Books");
        assertTrue(screenTexts().containsAll(List.of("Fiction", "Non-fiction", "Audiobooks", "Children")));

        // the banner on show links to a book
        tapRow(0);
        // The book screen counts only once it shows this title; the fragment type alone could
        // still be showing stale content.
        host.waitFor(() -> screenFragment() instanceof BookFragment && screenTexts().contains("The Lantern Case"));
        activity.onBackPressed();
        // Lets the back navigation finish before the list is used again.
        host.run(300);

        // each next page's rows are told to the list where they are, at its end
        List<Boolean> atEnd = new ArrayList<>();
        // Registered after returning, so only rows inserted by the scrolling below are recorded.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // True when the insert ends at the adapter's last item: for example, 10 rows
                // inserted at position 20 of a 30-row adapter gives 20 + 10 == 30.
                atEnd.add(start + count == list().getAdapter().getItemCount());
            }
        });
        // Compares every page the server has with every title seen while scrolling to the end.
        assertEquals(serverTitles("shps_books/menu/1/" + hash()), scrollThrough());
        // Not empty means at least one further page arrived; none false means each arrived at the
        // end.
        assertTrue(!atEnd.isEmpty() && !atEnd.contains(false));
    }

    @Test
    public void aPageThatBreaksOffIsAskedForAgain() {
        launch();
        openKiosk("Books");
        // Counted before the break is set up, so the wait below needs a page that came after it.
        int rows = list().getAdapter().getItemCount();
        // the next page breaks off as often as one request tries it (4 times)
        Host.server("control/break?path=/kiosk/shps_books/menu/1/" + hash() + "&times=4");
        list().scrollBy(0, 100000); // to the first page's end
        // the page comes all the same, with no further scroll (more rows than the spinner's)
        host.waitFor(() -> list().getAdapter().getItemCount() > rows + 1);
    }

    @Test
    public void libraryKioskSwitchAndLanguage() {
        launch();
        openKiosk("Books");
        tap(screen(), "Library");
        // The library screen replaces the kiosk in the fragment container.
        assertTrue(screenFragment() instanceof EvsaNexFragment);

        // back to the kiosk's main page, with the subscription offer on top the first time
        tap(screen(), "Kiosk");
        host.waitFor(() -> screenTexts().contains("Subscriptions"));
        // Dismisses the offer, showing the kiosk main page again.
        activity.onBackPressed();
        waitForList();
        assertTrue(screenFragment() instanceof MenuCategoryFragment);

        // The chooser shows the current language code; tapping it opens the list of languages.
        tap(screen(), "en");
        host.waitFor(() -> screenTexts().contains("Українська"));
        tap(screen(), "Українська");
        waitForList();
        // The choice is stored as the catalogue language.
        assertEquals("uk", LanguageManager.get().getLastStoredLang());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletsKioskTakesAnotherLanguageAndBack() {
        launch();
        tap(screen(), "Kiosk");
        waitForList();
        tap(screen(), "en");
        // Only views inside the chooser's container are searched for the language name.
        tap(screen().findViewById(R.id.languageChooserContainer), "Українська");
        waitForList();
        // Compares only the rows on screen with the head of the server's full list, so the list
        // must still be at its top.
        assertEquals(serverTitles("shps_books/menu/1/" + hash()).subList(0, bookTitles().size()), bookTitles());
        assertEquals(1, Collections.frequency(screenTexts(), "Children")); // the new categories replace the old

        tap(screen(), "uk");
        tap(screen().findViewById(R.id.languageChooserContainer), "English");
        waitForList();
        assertEquals(serverTitles("shps_books/menu/1/" + hash()).subList(0, bookTitles().size()), bookTitles());
    }

    @Test
    public void categoryPageInBothSortOrdersAndItsCloseButtons() {
        launch();
        openKiosk("Books");
        tap(screen(), "Fiction");
        waitForList();
        // Brings the header with the category and subcategory names back into view.
        scrollToTop();
        assertTrue(screenTexts().containsAll(List.of("Fiction", "Detective", "Fantasy", "Romance", "Popular", "New")));
        // The list's head must match the server's first rows in its default order.
        assertEquals(serverTitles("categories/1/" + hash()).subList(0, bookTitles().size()), bookTitles());

        tap(screen(), "Sort");
        // Sorting reloads the list; this waits for its rows to come back.
        host.waitFor(() -> !bookTitles().isEmpty());
        // The second order is the server's `order=novelty` listing, read to its end.
        assertEquals(serverTitles("categories/1/" + hash() + "?order=novelty"), scrollThrough());

        // a subcategory opens under its parent's title: its own close button closes it alone,
        // the parent's closes both
        scrollToTop();
        tap(screen(), "Detective");
        waitForList();
        assertTrue(screenTexts().containsAll(List.of("Fiction", "Detective")));
        // Closes the subcategory alone, so the parent's subcategory row, Fantasy, shows again.
        screen().findViewById(R.id.categoryCloseButton).performClick();
        waitForList();
        assertTrue(screenTexts().contains("Fantasy"));
        tap(screen(), "Detective");
        waitForList();
        // The parent's button closes both, back to the kiosk main page.
        screen().findViewById(R.id.parentCloseButton).performClick();
        waitForList();
        assertTrue(screenFragment() instanceof MenuCategoryFragment);
    }

    @Test
    public void allCategoriesListOpensACategory() {
        launch();
        activity.openCategories(); // its only way in: the side menu leaves its row out
        host.step(); // the screen changes first: until then the home library's list is the one shown
        waitForList();
        assertTrue(screenTexts().containsAll(List.of("Fiction", "Non-fiction", "Audiobooks", "Children")));
        tap(screen(), "Non-fiction");
        waitForList();
        // These subcategories belong to the category tapped.
        assertTrue(screenTexts().containsAll(List.of("History", "Science")));
    }

    @Test
    public void searchAllIsPagedAndSaysWhenNothingIsFound() {
        launch();
        openKiosk("Books");
        tap(screen(), "Search");
        search("detective");
        // Every page of the search result, compared with everything the scroll brings in.
        assertEquals(serverTitles("shps_books/search/" + hash() + "/all?s=detective"), scrollThrough());
        search("zzzz");
        // A search with no hits shows this view and no rows.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.searchNothingFound).getVisibility());
        assertTrue(bookTitles().isEmpty());
    }

    @Test
    public void authorAndTagLinksOfABookSearchTheKiosk() {
        launch();
        openKiosk("Books");
        openBook("Fog over Harbour Street");
        tap(screen(), "Mira Holt");
        waitForList();
        // The author's name is form-encoded, with a `+` for its space, as in the server query.
        assertEquals(serverTitles("shps_books/search/" + hash() + "/author?s=Mira+Holt"), bookTitles());
        activity.onBackPressed();
        host.run(300);
        // The tags text holds URL spans, so the link is clicked through its span, not its view.
        tapLink(R.id.tags, "sea");
        waitForList();
        assertEquals(serverTitles("shps_books/search/" + hash() + "/tag?s=sea"), bookTitles());
    }

    @Test
    public void emptyMyBooksLeadToTheMainPage() {
        launch();
        openMyBooks();
        // With nothing owned, the empty view shows; its button leads to the kiosk.
        host.waitFor(() -> screen().findViewById(R.id.emptyContent).getVisibility() == View.VISIBLE);
        screen().findViewById(R.id.goToMainPage).performClick();
        host.waitFor(() -> screenTexts().contains("Subscriptions"));
        activity.onBackPressed();
        waitForList();
        assertTrue(screenFragment() instanceof MenuCategoryFragment);
    }

    @Test
    public void myBooksShowOwnedBooksAndTheSubscriptionSection() {
        // the store reports a subscription, and a paid book whose registration is still pending
        long now = System.currentTimeMillis();
        // Tokens carry the device id, so grants made by parallel or later tests do not collide.
        Host.server("control/grant?sku=subscription_1_month&token=sub-" + device);
        Host.server("control/grant?sku=book_tier_2&token=book-" + device);
        IabHelper.addOwnedPurchaseForTest(new Purchase("subs", "subscription_1_month", "sub-" + device, "", now, true));
        IabHelper.addOwnedPurchaseForTest(new Purchase("inapp", "book_tier_2", "book-" + device, "1002", now, false));
        launch();
        openKiosk("Books");
        openBook("The Quiet Witness");
        tap(screen(), "txt"); // a subscriber takes a book he does not own
        openMyBooks();
        waitForList();
        // Section headers show `R.id.title` and book rows show `R.id.bookTitle`; each row gives
        // the first of these it shows.
        assertEquals(List.of("Purchased books", "Fog over Harbour Street", "Subscription books", "The Quiet Witness"),
                rowTexts(R.id.title, R.id.bookTitle));
        // the pending book is verified once: consumed, it leaves the store's later inventories
        assertEquals(1, Host.server("control/log").split("check-purchase product=book_tier_2 ", -1).length - 1);

        // a subscription book whose stored details are gone leaves its section out, and the app stands
        assertTrue(new File(activity.getDir("full_book_info", 0), "1003.xml").delete());
        // Collects whatever is reported to this thread's uncaught-exception handler while My books
        // reopens.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        openMyBooks();
        waitForList();
        // The earlier handler is put back before the asserts.
        Thread.currentThread().setUncaughtExceptionHandler(was);
        assertEquals(List.of(), crashes);
        assertEquals(List.of("Purchased books", "Fog over Harbour Street"), rowTexts(R.id.title, R.id.bookTitle));
    }

    @Test
    public void bookDetailsShowTheServersBookWithItsLinks() {
        launch();
        openKiosk("Books");
        openBook("Fog over Harbour Street");
        // The server's details for book 1002, as this device's user sees them.
        String xml = kiosk("shps_books/1002/" + hash());
        for (String field : List.of("Title", "Author", "Annotation", "Volume", "RightholderName", "SalesStartAt", "Subtitle")) {
            // The first value of each field must be one of the screen's texts; the field name is
            // the failure message.
            assertTrue(field, screenTexts().contains(values(xml, field).get(0)));
        }
        assertTrue(screenTexts().contains("Buy USD 1.99")); // its tier at the store's price
        // The tags are joined with the separator plus a trailing space and must equal one view's
        // whole text.
        assertTrue(screenTexts().contains(String.join("  •  ", values(xml, "Tag")) + " "));
        // The cover loads asynchronously; it counts as loaded once the image view has a drawable.
        host.waitFor(() -> ((ImageView) screen().findViewById(R.id.bookIcon)).getDrawable() != null);

        // the link made to share the book (Branch's, stubs/io/branch)
        screen().findViewById(R.id.shareLinkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The share button starts a chooser; the send intent it wraps carries the link as its
        // text.
        Intent send = shadowOf(activity).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The progress view is hidden once the link is made.
        assertEquals(View.GONE, screen().findViewById(R.id.secondaryProgress).getVisibility());

        tapLink(R.id.genre, "Detective");
        waitForList();
        assertEquals(serverTitles("categories/11/" + hash()).subList(0, bookTitles().size()), bookTitles());

        // the link, tapped in another app, brings this one back with it and shows the book
        host.activities.get(0).pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).restart().resume();
        host.waitFor(() -> screenFragment() instanceof BookFragment && screenTexts().contains("Fog over Harbour Street"));
    }

    @Test
    public void aFreeBookIsRegisteredOnTheServerAndShowsInMyBooks() {
        launch();
        openKiosk("Books");
        openBook("The Lantern Case");
        screen().findViewById(R.id.subBlockBuy).performClick();
        // The server logs the registration under this device's temporary owner.
        host.waitFor(() -> Host.server("control/log").contains("purchase book=1001 owner=tmp:kiosk_tmp_" + device));
        // Once the book is owned, the buy-with-subscription block is hidden.
        assertEquals(View.GONE, screen().findViewById(R.id.buyPlusSubscription).getVisibility());
        openMyBooks();
        waitForList();
        assertEquals(List.of("The Lantern Case"), bookTitles());
    }

    @Test
    public void aPaidBookMeetsTheStoreWhichLeavesItUnpaid() {
        launch();
        openKiosk("Books");
        openBook("Fog over Harbour Street");
        screen().findViewById(R.id.subBlockBuy).performClick();
        host.run(1000);
        // The server still marks the book as not purchased for this user.
        assertEquals(List.of("0"), values(kiosk("shps_books/1002/" + hash()), "Purchased"));
        assertTrue(screenTexts().contains("Buy USD 1.99"));
        // its formats stay locked: a tap starts no download
        tap(screen(), "txt");
        // The tapped format is still shown, so no download or reader screen replaced it.
        assertNotNull(find(screen(), "txt"));
    }

    @Test
    public void aSampleIsDownloadedAndPreviewedAtItsRememberedPage() {
        launch();
        openKiosk("Books");
        openBook("The Lantern Case");
        screen().findViewById(R.id.readFragment).performClick();
        // A location of 0 or more means the preview's reader is initialized.
        host.waitFor(() -> previewLocation() >= 0);
        turnPage();
        host.waitFor(() -> previewLocation() > 0);
        // The page reached after turning, kept to check the position when the preview reopens.
        int turned = previewLocation();

        activity.onBackPressed();
        host.run(300);
        screen().findViewById(R.id.readFragment).performClick();
        host.waitFor(() -> previewLocation() >= 0);
        // at the page it was left at, which the reader begins at a word's start
        assertTrue(previewLocation() > 0 && previewLocation() <= turned);
        // The downloaded sample's path comes from the preview fragment's arguments.
        File sample = new File(((BookPreviewFragment) screenFragment()).getArguments().getString("filePath"));
        assertTrue(sample.length() > 0);
    }

    @Test
    public void aSampleThatFailedToDownloadCanBeAskedForAgain() {
        launch();
        openKiosk("Books");
        openBook("Ninth Key");
        // each of the download's tries breaks off; its button comes back for another
        Host.server("control/break?path=/kiosk/shps_books/1004/fragment/" + hash() + "&times=5");
        screen().findViewById(R.id.readFragment).performClick();
        // After the failed tries, the button is enabled again.
        host.waitFor(() -> screen().findViewById(R.id.readFragment).isEnabled());
        screen().findViewById(R.id.readFragment).performClick();
        // The second tap's download gets through and the preview opens.
        host.waitFor(() -> previewLocation() >= 0);
    }

    // ------------------------------------------------------------------ taps

    /** Starts the app and waits for the home library to pick the catalogue language. */
    private void launch() {
        // The intent carries no component; `Host.launch` builds the activity from the class.
        activity = host.launch(LibraryActivity.class, new Intent());
        // The home library has loaded once a catalogue language is stored.
        host.waitFor(() -> LanguageManager.get().getLastStoredLang() != null);
        host.run(300);
    }

    /** Opens the side menu from the home screen and taps a super category's row. */
    private void openKiosk(String superCategory) {
        tap(screen(), "Menu");
        // The search is limited to the side menu, so the same text elsewhere on screen is not
        // tapped.
        tap(activity.findViewById(R.id.menuContainer), superCategory);
        waitForList();
    }

    /** Back to the root screen, then the side menu's "My books" row. */
    private void openMyBooks() {
        // Pops the whole back stack one step at a time, letting each transition run.
        while (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.onBackPressed();
            host.run(200);
        }
        tap(screen(), "Menu");
        tap(activity.findViewById(R.id.menuContainer), "My books");
    }

    /** Scrolls the list to the book's row and taps it, waiting for the book's screen. */
    private void openBook(String title) {
        // Up to 30 half-screen scrolls; if the title never shows, the tap below fails with the "no
        // view shows" message.
        for (int i = 0; i < 30 && !bookTitles().contains(title); i++) {
            list().scrollBy(0, list().getHeight() / 2);
            host.run(200);
        }
        // The title's text view is found and the click climbs to the row that takes it.
        tap(list(), title);
        host.waitFor(() -> screenFragment() instanceof BookFragment && screenTexts().contains(title));
    }

    /** Types the words into the search field and presses the keyboard's search key. */
    private void search(String words) {
        EditText field = screen().findViewById(R.id.searchView);
        field.setText(words);
        // Calls the field's editor-action listener as the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the first load's spinner is gone, then lets the rows settle.
        host.waitFor(() -> screen().findViewById(R.id.initialProgressBar).getVisibility() != View.VISIBLE);
        host.run(200);
    }

    /** Taps the view showing this text (or the row holding it) inside root. */
    private void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        Host.click(v);
        host.run(200);
    }

    /** Taps the link with this name in a text of links. */
    private void tapLink(int textId, String name) {
        TextView text = screen().findViewById(textId);
        // The text must be a `Spanned`, or the cast fails.
        Spanned spanned = (Spanned) text.getText();
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            // The text a span covers must equal the name exactly.
            if (name.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                span.onClick(text);
                host.run(200);
                return;
            }
        }
        throw new AssertionError("no link " + name + " in " + spanned);
    }

    /** A finger's tap on the list's row at this child index (rows the list handles by gestures). */
    private void tapRow(int child) {
        // Aims at the middle of the row: half its width across and its vertical centre in the
        // list's coordinates.
        touch(list(), list().getChildAt(child).getWidth() / 2f,
                list().getChildAt(child).getTop() + list().getChildAt(child).getHeight() / 2f);
    }

    /** A tap near the right edge of the preview's page. */
    private void turnPage() {
        // The BookView's first child takes the page touches; 90% of its width is near the right
        // edge.
        View pager = ((BookView) screen().findViewById(R.id.previewBookView)).getChildAt(0);
        touch(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f);
        host.run(300);
    }

    private void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, so the pair reads as a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(200);
    }

    private void scrollToTop() {
        // A scroll far past the top stops at the first row.
        list().scrollBy(0, -100000);
        host.run(300);
    }

    /** Scrolls the list to its end as a user would, returning every book title seen on the way. */
    private List<String> scrollThrough() {
        // Keeps titles in the order first seen and drops the ones seen again in overlapping
        // screens, so a title listed twice counts once.
        Set<String> seen = new LinkedHashSet<>(bookTitles());
        // Stops after three scrolls in a row add no new title; any new title resets the count to
        // 0.
        for (int still = 0; still < 3; ) {
            int before = seen.size();
            list().scrollBy(0, list().getHeight() / 2);
            host.run(300);
            seen.addAll(bookTitles());
            still = seen.size() == before ? still + 1 : 0;
        }
        return new ArrayList<>(seen);
    }

    // ------------------------------------------------------------------ what the user sees

    private View screen() {
        return activity.findViewById(R.id.fragmentsContainer);
    }

    private Fragment screenFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    private RecyclerView list() {
        // Null when the current screen has no library list.
        return screen().findViewById(R.id.libraryRecyclerView);
    }

    /** Waits until the list on screen has loaded its first page. */
    private void waitForList() {
        // The list must exist and have rows, and the first load's spinner must be gone.
        host.waitFor(() -> list() != null && list().getChildCount() > 0
                && screen().findViewById(R.id.initialProgressBar).getVisibility() != View.VISIBLE);
        host.run(200);
    }

    private List<String> screenTexts() {
        return Host.texts(screen());
    }

    /** Titles of the book rows on screen. */
    private List<String> bookTitles() {
        // Gives an empty list rather than failing when the screen has no list.
        return list() == null ? new ArrayList<>() : rowTexts(R.id.bookTitle);
    }

    /** Texts of the list's rows on screen, each row by the first of these views it shows. */
    private List<String> rowTexts(int... ids) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            for (int id : ids) {
                // Each row contributes the first visible view among the given ids, in order; a row
                // with none contributes nothing.
                TextView text = list().getChildAt(i).findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    out.add(text.getText().toString());
                    break;
                }
            }
        }
        return out;
    }

    /** The text position of the preview's page on show, or -1 while there is none. */
    private int previewLocation() {
        BookView bookView = screenFragment() instanceof BookPreviewFragment ? screen().findViewById(R.id.previewBookView) : null;
        // The delegate is read from a private field of the BookView; it is absent while the
        // preview is not on screen.
        BookViewDelegate<?> delegate = bookView == null ? null : ReflectionHelpers.getField(bookView, "delegate");
        return delegate == null || !delegate.initialized() ? -1 : delegate.getCurrentLocation();
    }

    // ------------------------------------------------------------------ the server

    private String hash() {
        // The same hash that the app puts into its kiosk paths.
        return activity.getString(R.string.andronum_hash);
    }

    /** Book titles of every page of a kiosk listing, in the server's order and the app's language. */
    private List<String> serverTitles(String path) {
        List<String> titles = new ArrayList<>();
        // Appends to an existing query when the path has one, such as `?order=novelty`.
        String sep = path.contains("?") ? "&" : "?";
        int pages = 1;
        for (int page = 1; page <= pages; page++) {
            String xml = kiosk(path + sep + "lang=" + LanguageManager.get().getLastStoredLang() + "&page=" + page);
            // The first answer's `Total` sets how many pages to read. For example, a Total of 3
            // reads pages 1, 2 and 3.
            pages = Integer.parseInt(values(xml, "Total").get(0));
            titles.addAll(values(xml, "Title"));
        }
        return titles;
    }

    /** A kiosk answer for this device's user. */
    private String kiosk(String pathAndQuery) {
        // The temporary user name makes the server answer as it does for this device's app, for
        // example in the `Purchased` field.
        return Host.server("kiosk/" + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "temp_username=kiosk_tmp_" + device);
    }

    private static List<String> values(String xml, String tag) {
        List<String> out = new ArrayList<>();
        // Matches every element with this tag and no nested markup, in document order.
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        while (m.find()) {
            // `&amp;` is replaced last, so an escaped `&amp;lt;` becomes `&lt;` and not `<`.
            out.add(m.group(1).replace("&apos;", "'").replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&"));
        }
        return out;
    }
}
