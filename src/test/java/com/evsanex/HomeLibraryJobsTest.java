/*
 * Drives LibraryActivity and the screens it starts through Robolectric the way a user would, then
 * checks what is shown, which intents leave the app and what lands on disk. Every test first calls
 * start, directly or through startAndRepack or tapDorianGrayWithoutStorage, because the helpers
 * all read the host and activity fields it sets. Views are found by visible text or by id on the
 * window of the activity in front, as top() picks it. Waits go through host.waitFor and host.run.
 * Server failures are armed with Host.server break requests before the tap that sets them off.
 */
package com.evsanex;

import static com.evsanex.Host.click;
import static com.evsanex.Host.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.hlscreens.downloadall.CategoryWrapper;
import com.evsanex.hlscreens.downloadall.DownloadAllDb;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper;
import com.evsanex.hlscreens.imported.BookImportActivity;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.hlscreens.zip.ZipHelper;
import com.evsanex.view.BannersView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * The home-library jobs, each run from LibraryActivity by the taps a user makes,
 * against the replacement catalogue server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLibraryJobsTest {

    /**
     * Replaced by every start call, so all waits and the activities list come from the latest
     * launch.
     */
    private Host host;
    /**
     * The home screen from the latest start. It is still used for strings, permission results and
     * back presses while other screens are in front.
     */
    private LibraryActivity activity;

    @Test
    public void pushNotificationOpensItsLink() throws Exception {
        start("en");
        shown("Classics");
        // What OneSignal's notification hands to Android when the user taps it.
        Intent tapped = new Intent().setClassName(app(), "com.onesignal.NotificationOpenedReceiver")
                .putExtra("androidNotificationId", 1)
                .putExtra("onesignalData", new JSONObject().put("alert", "A new book")
                        .put("custom", new JSONObject().put("i", "6f2b0c1e-0000-4000-8000-000000000001")
                                .put("a", new JSONObject().put("customURL", "homlib://openBook?id=1001")).toString())
                        .toString());
        // Launching the receiver with the tapped intent hands it the payload, whose custom URL
        // asks for book id 1001.
        host.launch(Class.forName("com.onesignal.NotificationOpenedReceiver").asSubclass(Activity.class), tapped);
        // OneSignal also starts the launcher activity, which on a device only brings the app to the front.
        host.waitFor(() -> host.activities.stream().anyMatch(a -> a.get().getIntent().hasExtra(LibraryActivity.NOTIFICATION)));
        // Searching this activity's own window keeps the check independent of which activity top()
        // happens to pick.
        Activity opened = host.activities.stream().filter(a -> a.get().getIntent().hasExtra(LibraryActivity.NOTIFICATION))
                .findFirst().get().get();
        host.waitFor(() -> Host.find(opened.getWindow().getDecorView(), "The Lantern Case") != null);
    }

    @Test
    public void bannerLinksOpenABookAndTheBrowser() {
        // Registers a browser so that the banner's web link has an activity to resolve to.
        installApps();
        start("en");
        shown("Classics");
        // One move of the carousel reaches the banner that opens Ninth Key. The two later moves
        // reach the banner with the web link.
        nextBanner();
        click(byId(R.id.bannersView));
        host.run(100);
        shown("Ninth Key");
        activity.onBackPressed();
        nextBanner();
        nextBanner();
        click(byId(R.id.bannersView));
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/library", browser.getDataString());
    }

    @Test
    public void startReopensTheKioskPdfLeftOpen() throws Exception {
        start("en");
        // A blank two-page PDF is saved with PDFBox into ModulesProvider's root dir.
        File pdf = new File(ModulesProvider.get().getRootDir(), "night-notes.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        // The kiosk opens a downloaded PDF like this; then the app ends with the book still open.
        host.launch(PdfBookActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), app(), PdfBookActivity.class)
                .putExtra(PdfBookActivity.TITLE, "Night Notes"));
        Activity left = top();
        // Launching LibraryActivity again plays the next app start. It must start a fresh
        // PdfBookActivity for the same file.
        host.launch(LibraryActivity.class, new Intent());
        // The check top() != left rules out the first PdfBookActivity, which is still listed and
        // not finishing.
        host.waitFor(() -> top() instanceof PdfBookActivity && top() != left);
        assertEquals(pdf.getPath(), top().getIntent().getData().getPath());
        shown("Night Notes");
        top().finish();
    }

    @Test
    public void offlineBannerShowsOnConnectivityLossAndCloses() {
        start("en");
        shown("Classics");
        // The banner is first shown to be absent, so its later appearance proves that the
        // broadcast caused it.
        assertNull(find(activity.getString(R.string.hl_no_inet_error)));
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        // With no info for either Wi-Fi or mobile, the shadow has no connected network. The
        // broadcast then makes the app look again.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(100);
        shown(activity.getString(R.string.hl_no_inet_error));
        click(byId(R.id.noInetClose));
        host.run(100);
        assertNull(find(activity.getString(R.string.hl_no_inet_error)));
    }

    @Test
    public void browseCategorySectionAuthorAndBooksPageByPage() {
        start("uk");
        shown("Грінченко Б.");
        // Authors arrive page by page, so scrolling to Франко І. forces the later pages to load
        // before the tap.
        scrollTo("Франко І.");
        tap("Франко І.");
        shown("Захар Беркут");
        // Reaching Лель і Полель needs a later page of Франко's books.
        scrollTo("Лель і Полель");
        activity.onBackPressed();
        tap("Поезія");
        shown("Шевченко Т.");
        tap("Дитяча");
        shown("Глібов Л.");
    }

    @Test
    public void sectionLeftBehindLeavesTheNextOneItsAuthors() {
        start("uk");
        shown("Грінченко Б.");
        // Lets Проза's first page settle before the break is armed.
        host.run(500);
        // Проза's next first page is dropped and asked again, so Поезія's background answer comes after the switch.
        Host.server("control/break?path=/hl/authors_list/h5c8e2b4/1/1&times=1");
        click(shown("Поезія"));
        shown("Шевченко Т.");
        click(find("Проза"));
        shown("Грінченко Б.");
        host.run(500);
        // By now Поезія's late answer has arrived. Шевченко Т. being absent shows that it was not
        // put into Проза's list.
        assertNull(find("Шевченко Т."));
    }

    @Test
    public void authorCardShowsNameAndYearsAndOpensTheWiki() {
        start("uk");
        tap("Грінченко Б.");
        shown("Серед темної ночі");
        // The first press opens the author card. The same button, pressed again on the card, opens
        // the wiki.
        click(byId(R.id.toolbarRightButton));
        host.run(100);
        shown("Борис Грінченко");
        shown("1863-1910");
        click(byId(R.id.toolbarRightButton));
        Intent wiki = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // Only the end of the path is checked, so the server's address does not matter. The
        // message argument prints the URL on failure.
        assertTrue(wiki.getDataString(), wiki.getDataString().endsWith("/hl/wiki/author/20"));
    }

    @Test
    public void chosenLanguageReloadsTheCatalogue() {
        start("uk");
        shown("Класика");
        // The language button shows the current code. Tapping it opens the list of languages.
        tap("uk");
        tap("English");
        shown("Classics");
        shown("Austen J.");
        assertNull(find("Класика"));
        // The choice is persisted under last_lang in the lang_prefs preferences.
        assertEquals("en", app().getSharedPreferences("lang_prefs", 0).getString("last_lang", null));
    }

    @Test
    public void languageScreenBackButtonClosesIt() {
        start("en");
        shown("Classics");
        // the kiosk shows its language button from the language count of the home screen's languages answer
        shown("en");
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

    @Test
    public void bannerOpensItsCategory() {
        start("en");
        shown("Classics");
        // Waits for the carousel to fill, so the click lands on its first banner.
        host.waitFor(() -> ((ViewGroup) byId(R.id.bannersView)).getChildCount() > 0);
        click(byId(R.id.bannersView));
        host.run(100);
        shown("Платна добірка.");
        // Opening this category switches the saved language to uk, even though the app started in
        // en.
        assertEquals("uk", app().getSharedPreferences("lang_prefs", 0).getString("last_lang", null));
    }

    @Test
    public void searchByAuthorPageByPageAndByTitle() {
        start("uk");
        shown("Класика");
        click(byId(R.id.searchButton));
        host.run(100);
        search("Франко");
        shown("Захар Беркут");
        // Scrolling down pulls further pages of the author results.
        scrollTo("Фарбований лис");
        // The books tab reruns the same words as a title search, and no title matches Франко.
        tap(activity.getString(R.string.hl_search_books));
        shown(activity.getString(R.string.hl_search_nothing_found));
        assertNull(find("Захар Беркут"));
        // A lowercase query is expected to find the capitalised title.
        search("кобзар");
        shown("Кобзар");
        assertNull(find(activity.getString(R.string.hl_search_nothing_found)));
    }

    @Test
    public void downloadedBookOpensInTheReader() throws Exception {
        start("uk");
        shown("Класика");
        tap("Поезія");
        tap("Шевченко Т.");
        tap("Катерина");
        // The reader opening means the download finished and the file was handed over.
        host.waitFor(() -> top() instanceof ReadingActivity);
        // showedToast looks at every toast so far, while the latest toast must be the finish
        // message.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.hl_books_download_progress)));
        assertEquals(activity.getString(R.string.hl_books_download_finish), ShadowToast.getTextOfLatestToast());
        File book = new File(top().getIntent().getStringExtra(ReadingActivity.PATH));
        // Books are stored zipped. text reads back their single entry.
        assertTrue(book.getName(), book.getName().endsWith(".txt.zip"));
        assertTrue(text(book).startsWith("Катерина"));
    }

    @Test
    public void droppedDownloadIsTriedAgain() throws Exception {
        // Armed before start, the break fails only the first request for 202.txt. The book still
        // opening proves that the download was tried again.
        Host.server("control/break?path=/hl/files/202.txt&times=1");
        start("en");
        tap("Dickens C.");
        tap("Oliver Twist");
        host.waitFor(() -> top() instanceof ReadingActivity);
        assertTrue(text(new File(top().getIntent().getStringExtra(ReadingActivity.PATH))).startsWith("Oliver Twist"));
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // Five breaks on 201.txt are enough that the download gives up. The reader therefore never
        // opens, and an error toast carrying an error ID is shown instead.
        Host.server("control/break?path=/hl/files/201.txt&times=5");
        start("en");
        tap("Austen J.");
        tap("Emma");
        host.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.hl_books_download_progress)));
        host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("2131755147. Error ID:"));
        assertFalse(top() instanceof ReadingActivity);
    }

    @Test
    public void refusedStoragePermissionClosesTheApp() {
        ShadowActivity.PermissionsRequest asked = tapDorianGrayWithoutStorage();
        // The tap itself asked for write access to storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Feeds the denial back directly, as the system dialog would.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookOfAPaidCategoryStaysLocked() {
        start("uk");
        shown("Класика");
        click(byId(R.id.searchButton));
        host.run(100);
        tap(activity.getString(R.string.hl_search_books));
        search("Мойсей");
        tap("Мойсей");
        shown("Платна добірка.");
        TextView buy = (TextView) byId(R.id.buy);
        // The price arrives later than the screen, so the wait polls until the label ends with it.
        host.waitFor(() -> buy.getText().toString().endsWith("3.99"));
        assertTrue(buy.getText().toString().startsWith(activity.getString(R.string.buy)));
        click(buy);
        // After buy is pressed, the locked screen stays. Neither the download-all control nor a
        // download toast appears.
        host.run(300);
        shown("Платна добірка.");
        assertNull(find(activity.getString(R.string.hl_download_all)));
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.hl_books_download_progress)));
    }

    @Test
    public void bookTappedBeforeStorageIsGrantedOpensOnTheNextTap() {
        ShadowActivity.PermissionsRequest asked = tapDorianGrayWithoutStorage();
        // The grant is made in the shadow first, so any permission check made during the result
        // sees it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // nothing is left over the list to hold back the next tap
        assertTrue(views(top().getWindow().getDecorView()).stream().noneMatch(v -> v.getId() == R.id.progressFrame));
        // A second tap on the same book now has to open it.
        tap("The Picture of Dorian Gray");
        host.waitFor(() -> top() instanceof ReadingActivity);
    }

    @Test
    public void downloadAllOfASectionWithMoreThan20Books() {
        start("uk");
        shown("Грінченко Б.");
        click(byId(R.id.downloadAllControl));
        host.run(100);
        // The first dialog is the confirmation. Its message tells it apart from the progress
        // dialog that follows.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.hl_download_all_dialog_message), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        String percent = activity.getString(R.string.hl_download_all_dialog_progress_message);
        // Only the text before {0} is compared, because the number changes as files arrive. For a
        // resource "X {0}%", only "X " is checked. This needs the resource to contain {0}.
        assertTrue(shadowOf(progress).getMessage().toString().startsWith(percent.substring(0, percent.indexOf("{0}"))));
        String complete = activity.getString(R.string.hl_download_all_download_complete);
        host.waitFor(() -> complete.contentEquals(shadowOf(progress).getMessage()));
        // Books 100 to 127 make 28 files, over 20. Each module is keyed by its id and URL, so the
        // same call finds where the download put the file.
        for (int book = 100; book <= 127; book++) {
            String file = "http://127.0.0.1:" + Host.PORT + "/hl/files/" + book + ".txt";
            assertTrue(book + " on disk", ModulesProvider.get().forEvsaNexBook(String.valueOf(book), file).getFileForOpen().exists());
        }
        // On the finished dialog the positive button closes it. The download-all control must then
        // be gone.
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(progress.isShowing());
        assertNull(find(activity.getString(R.string.hl_download_all)));
    }

    @Test
    public void resumeRestoresTheCachedPagesOfASectionDownloadedBefore() {
        start("en");
        shown("Classics");
        // A section that an older version downloaded: the migration leaves its row not restored.
        DownloadAllDb db = DownloadAllHelper.get().getDownloadAllDb();
        // Marks the row as downloaded. The filter below takes "6" as its section id and "en" as
        // its language.
        db.setDownloaded("4", "6", "en");
        CategoryWrapper row = db.getDownloadedCategories().stream()
                .filter(c -> c.getSectionId().equals("6") && c.getLang().equals("en")).findFirst().get();
        // Clearing restored on the live row is what the migration leaves behind.
        row.setRestored(false);
        // Pausing and resuming the first activity sets the restore going.
        host.activities.get(0).pause().resume();
        host.waitFor(row::isRestored);
        String file = "http://127.0.0.1:" + Host.PORT + "/hl/files/210.txt";
        // Restoring does not fetch the book's file: 210.txt stays off disk.
        assertFalse(ModulesProvider.get().forEvsaNexBook("210", file).getFileForOpen().exists());
    }

    @Test
    public void downloadAllOfASectionWithoutBooksEnds() {
        start("ru");
        // a section with no books yet
        tap("Поэзия");
        // Even with nothing to fetch, the progress dialog must reach its complete message.
        AlertDialog progress = downloadAll();
        String complete = activity.getString(R.string.hl_download_all_download_complete);
        host.waitFor(() -> complete.contentEquals(shadowOf(progress).getMessage()));
    }

    @Test
    public void downloadAllCancelledWhileItsFilesAreListedFetchesNone() throws Exception {
        start("uk");
        tap("Дитяча");
        shown("Глібов Л.");
        // The modules are built beforehand only to know where each file would land.
        List<DownloadModule> books = new ArrayList<>();
        for (String book : new String[]{"150", "151"}) {
            books.add(ModulesProvider.get().forEvsaNexBook(book, "http://127.0.0.1:" + Host.PORT + "/hl/files/" + book + ".txt"));
        }
        AlertDialog progress = downloadAll();
        // the user cancels as the list of the section's files is asked for
        host.waitForRequest("/books/all/");
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two seconds lets any fetch that slipped past the cancel finish, so its file would show.
        host.run(2000);
        for (DownloadModule book : books) {
            assertFalse(book.getId(), book.getFileForOpen().exists());
        }
    }

    @Test
    public void withoutTheMarketBuyLeadsToTheRedirectScreen() {
        installApps();
        start("uk");
        // This patches the resources of the activity from start, so it has to come after start.
        withoutMarket();
        tap("Преміум");
        shown("Платна добірка.");
        click(byId(R.id.buy));
        host.run(100);
        shown(activity.getString(R.string.market_redirect_title));
        click(byId(R.id.marketLink));
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, market.getDataString());
    }

    @Test
    public void favouriteIsListedOpenedAndRemoved() {
        start("en");
        tap("Twain M.");
        tap("The Adventures of Tom Sawyer");
        host.waitFor(() -> top() instanceof ReadingActivity);
        // The toast confirms the add. Finishing the reader and pressing back returns to the home
        // screen that has the menu.
        top().findViewById(R.id.favorite).performClick();
        assertEquals(activity.getString(R.string.hl_add_to_fav), ShadowToast.getTextOfLatestToast());
        top().finish();
        activity.onBackPressed();
        menu(activity.getString(R.string.hl_favorites_section_title));
        shown(activity.getString(R.string.hl_favorites_title));
        tap("The Adventures of Tom Sawyer");
        host.waitFor(() -> top() instanceof ReadingActivity);
        top().findViewById(R.id.favorite).performClick();
        assertEquals(activity.getString(R.string.hl_remove_from_fav), ShadowToast.getTextOfLatestToast());
        top().finish();
        // Lets the list catch up with the removal before favourites are opened again.
        host.run(100);
        menu(activity.getString(R.string.hl_favorites_section_title));
        shown(activity.getString(R.string.hl_favorites_empty));
        assertNull(find("The Adventures of Tom Sawyer"));
    }

    @Test
    public void bookOpenedFromAnotherAppIsListedInMyFiles() throws Exception {
        start("en");
        menu(activity.getString(R.string.my_files_section));
        shown(activity.getString(R.string.hl_my_files_empty));
        File letters = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "letters.txt");
        letters.getParentFile().mkdirs();
        // Writes a plain text file into the public Downloads folder, outside the app's own root.
        Files.write(letters.toPath(), "Dear friend,\nthe parcel has come.\n".getBytes(StandardCharsets.UTF_8));
        // A file manager hands the file to the app.
        host.launch(BookImportActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(letters)));
        host.waitFor(() -> top() instanceof ReadingActivity);
        // The reader gets the file's own path, not a path in the app's root.
        assertEquals(letters.getPath(), top().getIntent().getStringExtra(ReadingActivity.PATH));
        top().finish();
        menu(activity.getString(R.string.my_files_section));
        tap("letters.txt");
        host.waitFor(() -> top() instanceof ReadingActivity);
        assertEquals(letters.getPath(), top().getIntent().getStringExtra(ReadingActivity.PATH));
    }

    @Test
    public void aboutScreenLinks() {
        installApps();
        start("en");
        menu(activity.getString(R.string.info));
        shown(activity.getString(R.string.hl_about));
        click(byId(R.id.siteLink));
        // Each click is followed at once by reading its intent. getNextStartedActivity hands out
        // started intents in order, so delaying a read would shift every later check.
        assertEquals(activity.getString(R.string.hl_about_site), shadowOf(app()).getNextStartedActivity().getDataString());
        click(byId(R.id.like));
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
        click(byId(R.id.twitterButton));
        assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        click(byId(R.id.mail));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.hl_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void oldTxtDownloadsAreRepackedWithProgressUpToTheEnd() throws Exception {
        // Downloads of an older version, kept as plain text; the last one still arriving from a slow card.
        File root = ModulesProvider.get().getRootDir();
        // Plain .txt files in the root are what make start offer the repack.
        Files.write(new File(root, "old-1.txt").toPath(), "old-1.txt: an old download".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "old-2.txt").toPath(), "old-2.txt: an old download".getBytes(StandardCharsets.UTF_8));
        File slow = slowCard("old-3.txt");
        startAndRepack();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> messages = new ArrayList<>();
        ((TextView) progress.findViewById(android.R.id.message)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        // Opening the FIFO for writing blocks until the repacker opens it for reading. Writing
        // then lets the last file finish, after the watcher is attached.
        try (OutputStream out = new FileOutputStream(slow)) {
            out.write("old-3.txt: an old download".getBytes(StandardCharsets.UTF_8));
        }
        String complete = activity.getString(R.string.hl_zip_complete);
        host.waitFor(() -> complete.contentEquals(shadowOf(progress).getMessage()));
        // For a resource "Z {0}%", this expects "Z 100%" among the messages.
        String all = activity.getString(R.string.hl_zipping_dialog_progress_message).replace("{0}", "100");
        assertTrue(messages.toString(), messages.contains(all));
        for (String name : new String[]{"old-1.txt", "old-2.txt", "old-3.txt"}) {
            // Each original is gone, and its .zip holds the same text.
            assertFalse(new File(root, name).exists());
            assertEquals(name + ": an old download", text(new File(root, name + ".zip")));
        }
    }

    @Test
    public void repackEndingAsTheScreenTurnsShowsItsEnd() throws Exception {
        File slow = slowCard("old-4.txt");
        startAndRepack();
        // the slow card's file comes as the user turns the phone: the run ends before the screen is made again
        try (OutputStream out = new FileOutputStream(slow)) {
            out.write("old-4.txt: an old download".getBytes(StandardCharsets.UTF_8));
        }
        // Polls for up to 2000 × 10 ms, about 20 s of real time, until the zipping run ends.
        for (int wait = 0; wait < 2000 && ZipHelper.get().isZipping(); wait++) {
            Thread.sleep(10);
        }
        // Recreating after the run ended mimics a rotation. The new screen's dialog must still
        // show completion.
        host.activities.get(0).recreate();
        host.run(100);
        assertEquals(activity.getString(R.string.hl_zip_complete), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Download all of the section shown, confirmed: its progress dialog. */
    private AlertDialog downloadAll() {
        click(byId(R.id.downloadAllControl));
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An old download still arriving from a slow card: reading it waits until it is written. */
    private static File slowCard(String name) throws IOException, InterruptedException {
        File slow = new File(ModulesProvider.get().getRootDir(), name);
        // mkfifo makes a named pipe, and its exit code must be 0. Any read of the pipe then waits
        // for a writer.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        return slow;
    }

    /** Starts the app, which offers to repack the old downloads, and accepts. */
    private void startAndRepack() {
        start("en");
        String ask = activity.getString(R.string.hl_zip_message);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ask.contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** A book tapped while storage is not granted: the permission request it makes. */
    private ShadowActivity.PermissionsRequest tapDorianGrayWithoutStorage() {
        start("en");
        // Denied only after start, so the launch goes through and the tap is what asks.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("Wilde O.");
        tap("The Picture of Dorian Gray");
        // The request is taken from the home activity, which asked on the tap.
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Opens the side menu with the menu button of the screen in front and picks the row. */
    private void menu(String row) {
        // Prefers a menuButton on the screen in front. Screens without one fall back to
        // topBarButton.
        View button = views(top().getWindow().getDecorView()).stream().filter(v -> v.getId() == R.id.menuButton)
                .findFirst().orElseGet(() -> byId(R.id.topBarButton));
        click(button);
        // The first slide opens the drawer so its rows can be clicked. The second slide lets it
        // close.
        slideDrawer();
        View drawer = top().findViewById(R.id.navigationDrawerFragment);
        click(Host.find(drawer, row));
        slideDrawer();
        host.run(100);
    }

    /** Lets the side menu slide, frame after frame. */
    private void slideDrawer() {
        View drawerLayout = top().findViewById(R.id.drawerLayout);
        // 60 frames of 16 ms come to about 960 ms of looper time. computeScroll moves the drawer
        // one step per frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    /** Gives the screen the resources of a build without the market: its market_is_available is false. */
    private void withoutMarket() {
        Resources real = activity.getResources();
        Resources without = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Returns false for market_is_available without asking the real resources. Every
                // other id gets the real value.
                return id != R.bool.market_is_available && super.getBoolean(id);
            }
        };
        // AppCompatActivity hands this field out from getResources, so only this activity instance
        // sees the change.
        ReflectionHelpers.setField(AppCompatActivity.class, activity, "mResources", without);
    }

    /** The text of a downloaded book: the one entry of its zip. */
    private static String text(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only the first entry is read, because a downloaded book zip holds one.
            in.getNextEntry();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Types the words into the search field and presses the keyboard's search key. */
    private void search(String words) {
        EditText field = (EditText) byId(R.id.searchView);
        field.setText(words);
        // Fires the field's editor-action listener as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(100);
    }

    /** Waits, as a user looking at the carousel does, until it has moved to the next banner. */
    private void nextBanner() {
        host.waitFor(() -> ((ViewGroup) byId(R.id.bannersView)).getChildCount() > 0);
        int banner = ((BannersView) byId(R.id.bannersView)).getCurrentItem();
        host.waitFor(() -> {
            // Each poll idles 500 ms of looper time, so the carousel's timed advance can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ((BannersView) byId(R.id.bannersView)).getCurrentItem() != banner;
        });
    }

    /** A browser and an e-mail app on the device, for the links the app hands to other apps. */
    private static void installApps() {
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        // Covers the http, https and market links that the app sends out with VIEW.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        view.addDataScheme("market");
        packages.addIntentFilterForActivity(browser, view);
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SENDTO);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, send);
    }

    /** Starts the app as a user who accepted the privacy policy, granted storage and (if given) chose the language. */
    private void start(String lang) {
        // The user has to be seeded before the Host is made and LibraryActivity launched, or the
        // launch would see a first-run state.
        Host.user(lang);
        host = new Host();
        activity = host.launch(LibraryActivity.class, new Intent());
    }

    /** The activity in front: the last one started that is not finishing. */
    private Activity top() {
        // The loop stops above index 0, so the first activity is the fallback even when it is
        // finishing. For example, with [home, reader finishing], index 1 is skipped and home is
        // returned.
        for (int i = host.activities.size() - 1; i > 0; i--) {
            if (!host.activities.get(i).get().isFinishing()) {
                return host.activities.get(i).get();
            }
        }
        return host.activities.get(0).get();
    }

    /** Waits until a view showing the text is on the top screen and returns it. */
    private View shown(String text) {
        try {
            host.waitFor(() -> find(text) != null);
        } catch (AssertionError e) {
            // Lists every text on the screen, so a failure shows what was there instead.
            throw new AssertionError("\"" + text + "\" not shown in " + Host.texts(top().getWindow().getDecorView()), e);
        }
        return find(text);
    }

    private void tap(String text) {
        click(shown(text));
        host.run(100);
    }

    private View byId(int id) {
        // Searches only the screen in front and returns the first match in traversal order.
        for (View v : views(top().getWindow().getDecorView())) {
            if (v.getId() == id) {
                return v;
            }
        }
        // The error names the id's resource entry, not its number.
        throw new AssertionError("no view " + top().getResources().getResourceEntryName(id) + " shown");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private View find(String text) {
        // Returns null when the text is absent, which the tests use to assert that something is
        // gone.
        return Host.find(top().getWindow().getDecorView(), text);
    }

    /** Scrolls the lists in front down, as a user's swipes do, until the text is shown. */
    private View scrollTo(String text) {
        host.waitFor(() -> {
            for (View v : views(top().getWindow().getDecorView())) {
                if (v instanceof RecyclerView) {
                    // Each poll scrolls every list by 10,000 px until the text is shown or waitFor
                    // gives up.
                    v.scrollBy(0, 10_000);
                }
            }
            return find(text) != null;
        });
        return find(text);
    }
}
