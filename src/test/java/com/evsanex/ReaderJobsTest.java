/*
 * Exercises the TXT, EPUB and PDF readers under Robolectric: each test writes a book into the
 * app's files directory, opens ReadingActivity or PdfBookActivity with the intent the app would
 * build, drives it with volume keys, taps, drags and clicks, and checks the page label. The TXT
 * label is a percentage, the EPUB's reads "n / total" and the PDF's "n/6", so percent() fits only
 * the first. Each screen-changing step is followed by settle or host.run so animations and posted
 * work finish before anything is read. close and rotate find an activity's controller in the
 * shared host.activities, so they act only on activities this host launched.
 */
package com.evsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.activities.PdfBookActivity;
import com.evsanex.api.evsanex.model.AuthorInfo;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.TableOfContents;
import com.evsanex.api.model.BookInfo;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.reading.ReadingActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The TXT, EPUB and PDF readers, opened as the app opens them, on books the tests write. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * One Host per test; close and rotate look an activity up among its activities to drive its
     * lifecycle, and every settle steps it.
     */
    private final Host host = new Host();
    /**
     * The application context: its files directory holds every book the tests write, and its
     * preferences, settings and clipboard are what the assertions read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A fresh TXT book reads 0.0%; a tap at nine tenths of the width and VOLUME_DOWN turn forward
     * while VOLUME_UP turns back, so the three labels must rise strictly.
     */
    @Test
    public void txtPagesTurnAndThePositionComesBackOnReopening() throws IOException {
        File file = txtZip();
        ReadingActivity reader = openTxt(file);
        assertEquals("0.0%", pageNumber(reader));

        tapPage(reader, 0.9f);
        String first = pageNumber(reader);
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        String third = pageNumber(reader);
        turn(reader, KeyEvent.KEYCODE_VOLUME_UP);
        String second = pageNumber(reader);
        assertTrue(first + " < " + second + " < " + third,
                0 < percent(first) && percent(first) < percent(second) && percent(second) < percent(third));
        // Closing takes the reader through its teardown; the reopened reader must then show the
        // place reached here, not the start.
        close(reader);

        ReadingActivity again = openTxt(file);
        // laid out again from the word boundary before the saved place
        assertEquals(percent(second), percent(pageNumber(again)), 0.5f);
        // A turn back from the restored place must give a lower percentage, so the text before it
        // is paged again rather than lost.
        turn(again, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(pageNumber(again), percent(pageNumber(again)) < percent(second));
    }

    @Test
    public void aWordWiderThanTheLineIsTurnedPast() throws IOException {
        // a link as long as several lines, first under the second chapter's title
        String link = "https://example.org/" + "sea".repeat(150);
        // The line "Chapter Two\n" occurs once in text(), so the link lands right after that title
        // and nowhere else.
        String text = text().replace("Chapter Two\n", "Chapter Two\n" + link + "\n");
        // A plain .txt file, not the zipped form txtZip writes; openTxt is given either.
        File file = new File(app.getFilesDir(), "7001.txt");
        Files.writeString(file.toPath(), text);
        // Start of the link as a percentage of all characters; e.g. a link starting at character
        // 3,000 of 10,000 gives 30.0, so one turn forward from the chapter must pass 30 and one
        // back must return under it.
        float linkAt = 100f * text.indexOf(link) / text.length();
        ReadingActivity reader = openTxt(file);
        tap(reader, R.id.contents);
        tapText(reader, "Chapter Two");
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(pageNumber(reader), percent(pageNumber(reader)) > linkAt);
        turn(reader, KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(pageNumber(reader), percent(pageNumber(reader)) < linkAt);
    }

    /**
     * The three chapters are nearly equal in length, so the third begins near two thirds of the
     * text (about 66.7%), which the check against 60 allows for.
     */
    @Test
    public void contentsJumpToAChapterAndABookmarkIsListedAndJumpsBack() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        tap(reader, R.id.contents);
        assertTrue(screen(reader).toString(), screen(reader).containsAll(List.of(CHAPTERS)));
        tapText(reader, "Chapter Three");
        float chapterThree = percent(pageNumber(reader));
        assertTrue(pageNumber(reader), chapterThree > 60);

        tap(reader, R.id.makeBookmark);
        // The toast confirms the bookmark; the forward turn after it moves away so that jumping
        // back from the list is a real jump.
        assertEquals(reader.getString(R.string.hl_reading_bookmark_added), ShadowToast.getTextOfLatestToast());
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(percent(pageNumber(reader)) > chapterThree);

        tap(reader, R.id.contents);
        // Inside the contents screen the bookmarks tab is chosen; its list is filled only after
        // settling, hence the settle before the count.
        fragmentScreen(reader).findViewById(R.id.bookmarks).performClick();
        RecyclerView bookmarks = fragmentScreen(reader).findViewById(R.id.bookmarksRecyclerView);
        settle(reader);
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        // The only bookmark is labelled with the hl_bookmark string and the number 1.
        assertTrue(screen(reader).toString(), screen(reader).contains(reader.getString(R.string.hl_bookmark) + " 1"));
        bookmarks.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(reader);
        // The jump must land exactly on the bookmarked page (within 0.01), not on the page turned
        // to afterwards.
        assertEquals(chapterThree, percent(pageNumber(reader)), 0.01f);
    }

    @Test
    public void aChapterIsReachedAfterAPageWasDraggedAndLetGo() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        tap(reader, R.id.contents);
        tapText(reader, "Chapter Three");
        // Chapter Three's position before any drag, the reference for the same jump made after it.
        float chapterThree = percent(pageNumber(reader));
        tap(reader, R.id.contents);
        tapText(reader, "Chapter One");
        // dragged a little and let go, the page springs back
        dragPage(reader, 0.6f, 0.45f);
        assertEquals("0.0%", pageNumber(reader));

        // The same jump after the sprung-back drag must give the same percentage, so the abandoned
        // drag leaves nothing that offsets later jumps.
        tap(reader, R.id.contents);
        tapText(reader, "Chapter Three");
        assertEquals(chapterThree, percent(pageNumber(reader)), 0.01f);
    }

    @Test
    public void fromTheLastPageAChapterIsReadOnward() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        String last;
        // Turns forward until a turn leaves the label unchanged, which is taken as the last page;
        // labels are compared as strings.
        do {
            last = pageNumber(reader);
            turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        } while (!last.equals(pageNumber(reader)));
        // From the end, a chapter jump and one forward turn must still advance, so the reader is
        // not held at the last page.
        tap(reader, R.id.contents);
        tapText(reader, "Chapter Two");
        float chapterTwo = percent(pageNumber(reader));
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(pageNumber(reader), percent(pageNumber(reader)) > chapterTwo);
    }

    @Test
    public void searchFindsAWordAndJumpsToIt() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        tap(reader, R.id.search);
        // The query is capitalised while the text holds "lighthouse", so a hit means the search
        // ignores case.
        search(reader, "Lighthouse");
        RecyclerView results = fragmentScreen(reader).findViewById(R.id.searchRecyclerView);
        // Results appear only after the search has run, so the count is polled through
        // host.waitFor before settling and reading it.
        host.waitFor(() -> results.getAdapter().getItemCount() > 0);
        settle(reader);
        assertEquals(1, results.getAdapter().getItemCount());
        // The single result row begins at the found word, in the text's own case.
        assertTrue(screen(reader).toString(), screen(reader).stream().anyMatch(s -> s.startsWith("lighthouse songs")));
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(reader);
        assertTrue(pageNumber(reader), percent(pageNumber(reader)) > 80);
    }

    @Test
    public void aShortQueryWhileSearchingShowsTheListAgain() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        tap(reader, R.id.search);
        search(reader, "Lighthouse");
        // changed at once to a word too short to search
        search(reader, "Li");
        settle(reader);
        // After the short query the spinner must be hidden and the list shown, so the search
        // already started for "Lighthouse" does not leave the screen waiting.
        assertEquals(View.INVISIBLE, fragmentScreen(reader).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, fragmentScreen(reader).findViewById(R.id.searchRecyclerView).getVisibility());
    }

    @Test
    public void biggerTextAnotherBackgroundAndNightMode() throws IOException {
        ReadingActivity reader = openTxt(txtZip());
        // One forward turn at the default size measures how many percent a page holds; the turn
        // back returns to the start.
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        float onePage = percent(pageNumber(reader));
        turn(reader, KeyEvent.KEYCODE_VOLUME_UP);

        tap(reader, R.id.settings);
        View settings = fragmentScreen(reader);
        // Six presses of the plus button; a bigger font fits less text on a page, so one turn
        // afterwards must cover less than onePage.
        for (int i = 0; i < 6; i++) {
            settings.findViewById(R.id.buttonFontSizePlus).performClick();
        }
        settings.findViewById(R.id.buttonBackground3).performClick();
        settings.findViewById(R.id.topBarButton).performClick();
        settle(reader);
        // background() reads the resource the container's drawable was created from, so the check
        // is by drawable resource id.
        assertEquals(R.drawable.hl_reading_background_3, background(reader));
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(pageNumber(reader) + " < " + onePage, percent(pageNumber(reader)) < onePage);

        tap(reader, R.id.nightMode);
        assertEquals(R.drawable.hl_reading_background_night, background(reader));
    }

    @Test
    public void theBrightnessThumbTouchedWithoutMovingKeepsTheBrightness() throws IOException {
        // A definite system brightness, so the check below tells whether the window set its own.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ReadingActivity reader = openTxt(txtZip());
        tap(reader, R.id.settings);
        SeekBar bar = fragmentScreen(reader).findViewById(R.id.brightnessSeekBar);
        // The thumb's centre: left padding plus the track width times progress/max; e.g. padding
        // 16, width 232, max 100, progress 50 gives 16 + 200 × 0.5 = 116.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * bar.getProgress() / (float) bar.getMax();
        // Down and up at the same point 50 ms apart with no move between, a touch that does not
        // drag the thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        fragmentScreen(reader).findViewById(R.id.topBarButton).performClick();
        settle(reader);
        // the screen still follows the system's brightness
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, reader.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void favouriteShareAndTheUnpaidRemoveAdsPurchase() throws IOException {
        // An activity that accepts https VIEW intents is registered so the share intents have one
        // to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.Main"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.browser", "org.browser.Main"), web);
        ReadingActivity reader = openTxt(txtZip());

        tap(reader, R.id.favorite);
        assertEquals(reader.getString(R.string.hl_add_to_fav), ShadowToast.getTextOfLatestToast());
        // A newly built book with the same fields is found as a favourite, so the lookup does not
        // rely on the reader's own instance.
        assertTrue(new BookDbManager().isFavorite(book()));

        tap(reader, R.id.social);
        tap(reader, R.id.link);
        // The link button puts the book's link on the clipboard; it ends with the author id and
        // book id from book().
        String link = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.endsWith("/55/7001"));
        reader.findViewById(R.id.fb).performClick();
        // The next started activity is the Facebook share, whose URL carries the copied link
        // encoded with Uri.encode.
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link), share.getDataString());

        // Tapping remove-ads without a completed purchase must keep the ad view shown and the
        // purchase manager reporting ads not removed.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ad_view).getVisibility());
        tap(reader, R.id.removeAdsButton);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ad_view).getVisibility());
        assertFalse(HLApplication.get().getPurchaseManager().isAdsRemoved());
    }

    @Test
    public void epubShowsPagesAndItsContentsAndKeepsThePage() throws IOException {
        File file = epub();
        // as My files opens an imported book: no catalogue data
        ReadingActivity reader = open(ReadingActivity.createIntent(app, file));
        String first = pageNumber(reader);
        // The EPUB label counts pages as "n / total"; a turn changes only n, so the total stays
        // the same.
        assertTrue(first, first.matches("1 / \\d+"));
        turn(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(first.replace("1 /", "2 /"), pageNumber(reader));

        tap(reader, R.id.contents);
        assertTrue(screen(reader).toString(), screen(reader).containsAll(List.of("The Harbour", "The Storm")));
        tapText(reader, "The Storm");
        String storm = pageNumber(reader);
        // The first number of the label must be past 2, so The Storm starts after the pages of The
        // Harbour.
        assertTrue(storm, Integer.parseInt(storm.split(" ")[0]) > 2);
        close(reader);

        ReadingActivity again = open(ReadingActivity.createIntent(app, file));
        // The reopened EPUB must show the same "n / total" label it had when closed.
        assertEquals(storm, pageNumber(again));
    }

    @Test
    public void pdfShowsItsPagesAndKeepsTheLastPage() throws IOException {
        File file = pdf(null);
        PdfBookActivity reader = openPdf(file);
        // The PDF label has no spaces around the slash, unlike the EPUB's.
        assertEquals("1/6", pdfPageNumber(reader));
        assertTrue(screen(reader).toString(), screen(reader).contains("Sea Stories"));
        // Keys go straight to onKeyDown with no settle between them; three presses move page 1 to
        // page 4.
        for (int i = 0; i < 3; i++) {
            reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertEquals("4/6", pdfPageNumber(reader));
        assertTrue(screen(reader).toString(), screen(reader).stream().anyMatch(s -> s.contains("Page 4 of the sea")));
        // the tracker of subscription reads counts the four pages seen
        assertEquals(4, app.getSharedPreferences("trackingPrefs", Context.MODE_PRIVATE).getInt("current_31", 0));
        close(reader);

        assertEquals("4/6", pdfPageNumber(openPdf(file)));
    }

    @Test
    public void aPasswordPdfOpensAfterTheRightPasswordAndABrokenOneCannotOpen() throws IOException {
        PdfBookActivity reader = openPdf(pdf("tide"));
        // A wrong password must bring the dialog back: the next enterPassword asserts the newest
        // dialog is again titled "Enter password" before the right one is typed.
        enterPassword("wrong");
        enterPassword("tide");
        assertEquals("1/6", pdfPageNumber(reader));

        // Bytes that are no PDF at all, to reach the cannot-open dialog, whose positive button
        // must end the activity.
        File broken = new File(app.getFilesDir(), "broken.pdf");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a book".getBytes(StandardCharsets.UTF_8));
        }
        PdfBookActivity cannot = openPdf(broken);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cannot.getString(R.string.book_cannot_open_book), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertTrue(cannot.isFinishing());
    }

    @Test
    public void aPasswordPdfTurnedOnItsSideKeepsItsPageWithoutAskingAgain() throws IOException {
        PdfBookActivity reader = openPdf(pdf("tide"));
        enterPassword("tide");
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("2/6", pdfPageNumber(reader));

        // rotate hands back the controller's activity after the configuration change, which may be
        // a new instance, so the variable is replaced.
        reader = rotate(reader);
        // the opened document goes on: no password asked again, the page and its text shown
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("2/6", pdfPageNumber(reader));
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("3/6", pdfPageNumber(reader));
        assertTrue(screen(reader).toString(), screen(reader).stream().anyMatch(s -> s.contains("Page 3 of the sea")));
    }

    // --- books ---

    private static final String[] CHAPTERS = {"Chapter One", "Chapter Two", "Chapter Three"};

    /** A home-library book as EvsaNexFragment hands it to the reader, with its chapter titles. */
    private static Book book() {
        Book book = new Book();
        // Id "7001" matches the file names, and author id "55" is the one the shared link must end
        // with.
        book.setId("7001");
        book.setName("Sea Stories");
        AuthorInfo author = new AuthorInfo();
        author.setId("55");
        author.setName("Marlow J.");
        book.setAuthor(author);
        // The chapter list holds the same titles text() writes as heading lines, which the
        // contents tests tap.
        book.setTableOfContents(new TableOfContents());
        book.getTableOfContents().getChapters().addAll(List.of(CHAPTERS));
        return book;
    }

    /** Three chapters of 40 lines each; "lighthouse" only once, late in the third. */
    private static String text() {
        StringBuilder text = new StringBuilder();
        for (int c = 0; c < CHAPTERS.length; c++) {
            text.append(CHAPTERS[c]).append('\n');
            for (int p = 0; p < 40; p++) {
                text.append("The ship sailed on through the grey water and the crew sang ")
                        .append(c == 2 && p == 30 ? "lighthouse " : "")
                        .append("songs of home.\n");
            }
        }
        return text.toString();
    }

    /** The text zipped as a home-library download is kept: "name.txt.zip" holding "name.txt". */
    private File txtZip() throws IOException {
        // Named after the book id, with one entry holding the text as UTF-8.
        File file = new File(app.getFilesDir(), "7001.txt.zip");
        // Closing the stream at the end of the try writes the zip's central directory; the file is
        // readable only after that.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("7001.txt"));
            zip.write(text().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** An EPUB 2 of two chapters with an NCX contents file. */
    private File epub() throws IOException {
        File file = new File(app.getFilesDir(), "imported.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry comes first, as the EPUB container format requires.
            entry(zip, "mimetype", "application/epub+zip");
            // container.xml points to the package file OEBPS/content.opf, from which the rest of
            // the book is found.
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                    + " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine reads c1 then c2, and toc="ncx" names the contents file whose labels the
            // contents screen lists.
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata><dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Sea Stories</dc:title></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"c1\" href=\"harbour.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"storm.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // Each navPoint's label is a chapter title the test taps; its src points to that
            // chapter's file.
            entry(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>The Harbour</text></navLabel><content src=\"harbour.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>The Storm</text></navLabel><content src=\"storm.xhtml\"/></navPoint>"
                    + "</navMap></ncx>");
            entry(zip, "OEBPS/harbour.xhtml", chapter("The Harbour"));
            entry(zip, "OEBPS/storm.xhtml", chapter("The Storm"));
        }
        return file;
    }

    private static String chapter(String title) {
        // An h1 with the title and 30 copies of one paragraph, enough that a chapter spans more
        // than one page.
        StringBuilder xhtml = new StringBuilder("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        for (int p = 0; p < 30; p++) {
            xhtml.append("<p>The ship sailed on through the grey water and the crew sang songs of home.</p>");
        }
        return xhtml.append("</body></html>").toString();
    }

    private static void entry(ZipOutputStream zip, String name, String content) throws IOException {
        // No closeEntry is needed: putNextEntry closes the previous entry and closing the stream
        // closes the last.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
    }

    /** A PDF of six pages, "Page n of the sea", protected by the password when one is given. */
    private File pdf(String password) throws IOException {
        // Locked and unlocked books get different names, so one never overwrites the other; both
        // share the id 31 that openPdf gives them.
        File file = new File(app.getFilesDir(), password == null ? "31.pdf" : "31-locked.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int n = 1; n <= 6; n++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // Helvetica is one of the 14 standard fonts, so nothing is embedded; text
                    // starts 72 points from the left and 700 up from the bottom.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    content.newLineAtOffset(72, 700);
                    content.showText("Page " + n + " of the sea");
                    content.endText();
                }
            }
            if (password != null) {
                // The given password is the user password needed to open the file; "owner" is the
                // owner password, with default permissions.
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }

    // --- opening and using the readers ---

    private ReadingActivity openTxt(File file) {
        // Opens with the home-library book and its file, as for a catalogue download.
        return open(ReadingActivity.createIntent(app, book(), file));
    }

    private ReadingActivity open(Intent intent) {
        ReadingActivity reader = host.launch(ReadingActivity.class, intent);
        // Each check draws only one frame, so the wait sees the progress container go away soon
        // after it does; a full settle follows for the first page.
        host.waitFor(() -> {
            settle(reader, 1);
            return reader.findViewById(R.id.progressContainer).getVisibility() == View.GONE;
        });
        settle(reader);
        return reader;
    }

    /** As BookFragment opens a kiosk PDF: a VIEW of the file with the title and the book's info. */
    private PdfBookActivity openPdf(File file) {
        FullBookInfo info = new FullBookInfo();
        // id and title are set by reflection on BookInfo, where they are declared; id 31 matches
        // the current_31 key the PDF test reads.
        ReflectionHelpers.setField(BookInfo.class, info, "id", 31);
        ReflectionHelpers.setField(BookInfo.class, info, "title", "Sea Stories");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, PdfBookActivity.class);
        intent.putExtra("title", info.getTitle());
        intent.putExtra("bookInfo", info);
        PdfBookActivity reader = host.launch(PdfBookActivity.class, intent);
        host.run(100);
        return reader;
    }

    private void enterPassword(String password) {
        // The dialog must be the newest one and titled "Enter password"; its view is the EditText
        // the password goes in.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Enter password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the host so the answer is handled before the next check.
        host.run(100);
    }

    /** Taps the page at this fraction of its width, half way down, and lets the turn finish. */
    private void tapPage(ReadingActivity reader, float across) {
        View page = reader.findViewById(R.id.bookView);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // e.g. a page at x 0 and 1,080 wide tapped at 0.9 gets x = 972, half way down.
        float x = at[0] + page.getWidth() * across;
        float y = at[1] + page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatched through the decor view so the touch is routed as a finger's would be, with up
        // 50 ms after down.
        reader.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(reader);
    }

    /** Presses a volume key and lets the page-turn animation finish. */
    private void turn(Activity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle(activity);
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Taps the row of the screen over the book that shows this text. */
    private void tapText(ReadingActivity reader, String text) {
        RecyclerView list = fragmentScreen(reader).findViewById(R.id.contentsRecyclerView);
        // Only rows laid out now are searched, so the wanted row must be visible without
        // scrolling; otherwise the test fails listing what the screen shows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(text)) {
                row.performClick();
                settle(reader);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + screen(reader));
    }

    /** Types the words into the book's search screen and sends them. */
    private static void search(ReadingActivity reader, String words) {
        EditText query = fragmentScreen(reader).findViewById(R.id.searchView);
        query.setText(words);
        // Sends the query as the keyboard's search action would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Runs the looper with the clock moving and frames drawn, as a screen does. */
    private void settle(Activity activity) {
        settle(activity, 60);
    }

    private void settle(Activity activity, int frames) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is at least 1×1, since a zero-sized bitmap cannot be created before the
        // window is laid out.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Each frame moves the main looper clock 20 ms, draws the whole window and steps the host;
        // the default 60 frames cover 1.2 s.
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(frame));
            host.step();
        }
    }

    private void close(Activity activity) {
        // After finish, the matching controller is paused, stopped and destroyed, so the reader
        // goes through the teardown it gets on leaving.
        activity.finish();
        for (ActivityController<? extends Activity> controller : host.activities) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        host.run(100);
    }

    private static View fragmentScreen(ReadingActivity reader) {
        return reader.findViewById(R.id.fragmentsContainer);
    }

    private static List<String> screen(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private static int background(ReadingActivity reader) {
        return shadowOf(reader.findViewById(R.id.mainReadingContainer).getBackground()).getCreatedFromResId();
    }

    private static String pageNumber(ReadingActivity reader) {
        // The TXT reader's label, e.g. "12.5%", or "n / total" for an EPUB.
        return ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
    }

    private static String pdfPageNumber(PdfBookActivity reader) {
        return ((TextView) reader.findViewById(R.id.pageNumberTextView)).getText().toString();
    }

    private static float percent(String label) {
        // "12.5%" gives 12.5; an EPUB label such as "2 / 40" would throw NumberFormatException.
        return Float.parseFloat(label.replace("%", ""));
    }

    /** Puts a finger on the page at one fraction of its width, moves it slowly to another and lifts it. */
    private void dragPage(ReadingActivity reader, float from, float to) {
        View page = reader.findViewById(R.id.bookView);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float y = at[1] + page.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events: down at i 0, up at i 10, moves between, 50 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x moves evenly from one fraction to the other; e.g. 0.6 to 0.45 over a 1,080-wide
            // page steps 16.2 px leftward each event, 162 px in all.
            float x = at[0] + page.getWidth() * (from + (to - from) * i / 10);
            reader.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, action, x, y, 0));
        }
        settle(reader);
    }

    /** Turns the device on its side: the activity is made again for the new configuration. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T rotate(T activity) {
        // Adds the landscape qualifier so the configuration change reports a new orientation.
        RuntimeEnvironment.setQualifiers("+land");
        for (ActivityController<? extends Activity> controller : host.activities) {
            if (controller.get() == activity) {
                // configurationChange may recreate the activity, so the controller's current
                // activity is returned.
                controller.configurationChange();
                host.run(100);
                return (T) controller.get();
            }
        }
        throw new AssertionError("not open: " + activity);
    }
}
