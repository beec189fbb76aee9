/*
 * Robolectric tests that drive LibraryActivity end to end through the Host helper. They cover
 * buying and downloading kiosk books, opening each format in its reader, playing an audiobook,
 * accounts, subscriptions and the cleanup of subscription downloads. Host launches activities,
 * runs the main looper and waits for conditions. Host.server talks to a server whose control/log
 * lists what it recorded, one event per line; recorded and account read that log. Every test
 * starts from newDevice, and the helpers read the activity that start sets.
 */
package com.evsanex;

import static com.evsanex.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.audiobook.AudioPlayerImpl;
import com.evsanex.billing.IabHelper;
import com.evsanex.billing.Purchase;
import com.evsanex.download.ModulesProvider;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.DownloadedFile;
import com.evsanex.user.HLRealmMigration;
import com.evsanex.user.SubscriptionBook;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;
import com.facebook.FacebookActivity;
import com.facebook.ShadowGraphRequest;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Set by start; each launch replaces both the host and the activity that the helpers look
     * into.
     */
    private Host host;
    private LibraryActivity activity;

    /**
     * A device of its own (its own temporary user on the server) where no one is signed in and the
     * store owns nothing. The app's process-wide singletons outlive a test under Robolectric, so
     * those the tests rely on are set back as a new process would have them.
     */
    @Before
    @After
    public void newDevice() {
        // A fresh ANDROID_ID each time gives the server a new temporary user, the one owner()
        // names, so server-side counts never carry over between tests.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        if (User.get().isLoggedIn()) {
            User.get().onLogout();
        }
        // Cleared so that a purchase added by one test is not owned in the next.
        IabHelper.clearOwnedPurchasesForTest();
        ModulesProvider.get().clearModules();
        // Nulls the player singleton through reflection, so the next test builds a new player
        // instead of reusing one left in an earlier test's state.
        ReflectionHelpers.setStaticField(AudioPlayerImpl.class, "audioPlayer", null);
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void audiobookIsUnpackedListedAndPlayedThroughTheService() throws Exception {
        // Every media source reports 2000 ms, which the screen shows as 00:02; the second
        // argument, 0, is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        openBook(1023);
        // Buying the book hides the buy block, so waiting for that means the purchase went
        // through.
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));
        download("ash");
        // A second tap on a downloaded format opens it, here in the audio player.
        formatButton("ash").performClick();
        host.waitFor(() -> visible(R.id.mainContent) && shown("Chapter 2"));
        assertEquals("Stars for Beginners (audio)", text(R.id.audioBookName));
        // The first chapter is selected on open, and Prev is disabled on the first chapter.
        assertTrue(find(activity.findViewById(R.id.recyclerView), "Chapter 1").isSelected());
        assertFalse(activity.findViewById(R.id.buttonPrev).isEnabled());

        click(R.id.play);
        assertTrue(visible(R.id.pause));
        assertEquals("Chapter 1", playerNotification());
        // Next moves both the selection and the notification to chapter 2, where Next becomes
        // disabled because it is the last chapter.
        click(R.id.buttonNext);
        host.run(200);
        assertTrue(find(activity.findViewById(R.id.recyclerView), "Chapter 2").isSelected());
        assertEquals("Chapter 2", playerNotification());
        assertFalse(activity.findViewById(R.id.buttonNext).isEnabled());
        click(R.id.buttonPrev);
        host.run(200);
        assertEquals("Chapter 1", playerNotification());
        click(R.id.pause);
        assertTrue(visible(R.id.play));

        // The screen shows the player's position as time passes (it polls every 50 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Dropping the thumb at 0.75 of the bar seeks to 0.75 * 2000 = 1500 ms, which the screen
        // shows as 00:01.
        drag(activity.findViewById(R.id.seekBar), 0.75f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("00:01", text(R.id.timeCurrent));
        assertEquals("00:02", text(R.id.timeTotal));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A full-width drag must set the music stream to its maximum volume.
        drag(activity.findViewById(R.id.volumeSeekBar), 1f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Bought, not downloaded through a subscription: listening is not reported.
        assertEquals(0, recorded("reading-trigger book=1023 " + owner()));

        // Back leaves the player for the book's screen and lets the book go.
        activity.onBackPressed();
        host.run(200);
        assertFalse(visible(R.id.audioBookName));
        assertTrue(visible(R.id.formatsContainer));
        // After Back, the notification shows the idle text instead of a chapter name.
        assertEquals(activity.getString(R.string.audio_notification_idle), playerNotification());
    }

    /** The book's folder has lost its description (Info.xml): the player says it cannot open the book. */
    @Test
    public void anAudiobookWithoutItsDescriptionCannotBeOpened() throws Exception {
        openBook(1023);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));
        download("ash");
        // Every Info.xml under external storage is deleted after the download and before the book
        // is opened.
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files.filter(p -> p.endsWith("Info.xml")).forEach(p -> p.toFile().delete());
        }
        formatButton("ash").performClick();
        host.waitFor(() -> activity.getString(R.string.book_cannot_open_book).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ownedFormatsDownloadWithProgressAndOpenInTheirReaders() throws Exception {
        openBook(1024);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));

        // Each downloadAndOpen takes the next intent that was started, so formats are checked in
        // the order they are opened.
        Intent pdf = downloadAndOpen("pdf");
        assertEquals(PdfBookActivity.class.getName(), pdf.getComponent().getClassName());
        // The downloaded PDF must begin with the %PDF signature; it is read as ISO-8859-1 so bytes
        // map to characters one to one.
        assertTrue(new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        Intent epub = downloadAndOpen("epub");
        assertEquals(ReadingActivity.class.getName(), epub.getComponent().getClassName());
        assertTrue(new File(epub.getStringExtra(ReadingActivity.PATH)).length() > 0);

        Intent txt = downloadAndOpen("txt");
        assertEquals(ReadingActivity.class.getName(), txt.getComponent().getClassName());
        assertTrue(new File(txt.getStringExtra(ReadingActivity.PATH)).length() > 0);

        // FB2 has no reader in the app: it goes to another app as a VIEW intent with the
        // FictionBook MIME type.
        Intent fb2 = downloadAndOpen("fb2");
        assertEquals(Intent.ACTION_VIEW, fb2.getAction());
        assertEquals("application/x-fictionbook", fb2.getType());
        assertTrue(new File(fb2.getData().getPath()).length() > 0);
    }

    @Test
    public void aRestoredAdsRemovalOpensTheReaderWithoutAds() throws Exception {
        // The ads removal is owned before the app starts, as a restored purchase would be.
        IabHelper.addOwnedPurchaseForTest(new Purchase(IabHelper.ITEM_TYPE_INAPP, "remove_ads", "ads-" + System.nanoTime(), "", System.currentTimeMillis(), false));
        openBook(1024);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));
        download("txt");
        formatButton("txt").performClick();
        // host.activities holds references in launch order, so the last one is the activity on
        // top.
        host.waitFor(() -> host.activities.get(host.activities.size() - 1).get() instanceof ReadingActivity);
        host.run(500);
        Activity reader = host.activities.get(host.activities.size() - 1).get();
        assertEquals(View.GONE, reader.findViewById(R.id.removeAdsButton).getVisibility());
    }

    @Test
    public void deletingADownloadedBookRemovesItsFiles() throws Exception {
        openBook(1001);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));
        File pdf = new File(downloadAndOpen("pdf").getData().getPath());
        // Back leaves the book's screen before the My books menu is opened.
        activity.onBackPressed();
        openMenu("My books");
        host.waitFor(() -> visible(R.id.deleteButton));
        click(R.id.deleteButton);
        host.run(300);
        assertEquals(activity.getString(R.string.delete_book_message), dialogText(android.R.id.message));
        // button1 confirms the deletion; afterwards the book shows the cloud view again and its
        // file is gone.
        dialogButton(android.R.id.button1).performClick();
        host.waitFor(() -> visible(R.id.cloud));
        assertFalse(pdf.exists());
        assertFalse(visible(R.id.deleteButton));
    }

    @Test
    public void registerLogOutLogInWithEitherHashAndRestorePassword() throws Exception {
        start(new Intent());
        String email = "user-" + System.nanoTime() + "@example.org";
        openMenu("Account");
        // Registration signs the user in, showing the e-mail and the subscription offer.
        logIn(R.id.registrationButton, email, "secret1");
        assertEquals(email, text(R.id.displayUserName));
        assertTrue(visible(R.id.makeSubscription));
        String account = account(email);

        click(R.id.logoutButton);
        assertTrue(visible(R.id.loggedOutFrame));
        type(R.id.emailEditText, email);
        type(R.id.passwordText, "wrong");
        click(R.id.loginButton);
        host.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        // One wrong password is recorded as refused twice, once for each password hash form the
        // app tries.
        assertEquals(2, recorded("login-refused account=" + account));
        logIn(R.id.loginButton, email, "secret1");
        assertEquals(1, recorded("login account=" + account));

        click(R.id.logoutButton);
        // An unknown e-mail is rejected with a toast, while a known one is recorded once by the
        // server.
        restorePassword("nobody-" + email);
        host.waitFor(() -> "Unknown e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        restorePassword(email);
        host.waitFor(() -> recorded("password-restore email=" + email) == 1);

        // The server's older account 1 keeps the hex form: only the app's retry logs it in.
        logIn(R.id.loginButton, "reader@example.org", "reader1");
        // Account 1 is refused once and then logged in, so the second try is the one that
        // succeeds.
        assertEquals(1, recorded("login-refused account=1"));
        assertEquals(1, recorded("login account=1"));
    }

    @Test
    public void aLoginTheNetworkBreaksOffLeavesTheFormToUse() throws Exception {
        start(new Intent());
        String email = "user-" + System.nanoTime() + "@example.org";
        openMenu("Account");
        // each of the request's tries (4) breaks off
        Host.server("control/break?path=/kiosk/auth/" + activity.getString(R.string.andronum_hash) + "&times=4");
        type(R.id.emailEditText, email);
        type(R.id.passwordText, "secret1");
        click(R.id.loginButton);
        // After the broken login the progress frame must close, and the same form must still
        // register this e-mail.
        host.waitFor(() -> !visible(R.id.progressFrame));
        logIn(R.id.registrationButton, email, "secret1");
    }

    @Test
    public void registerAndLogInSendThePasswordOutsideTheUrl() throws Exception {
        start(new Intent());
        String email = "user-url-" + System.nanoTime() + "@example.org";
        openMenu("Account");
        // Registers first and then logs in with the same e-mail, checking the request URL each
        // time.
        for (int button : new int[]{R.id.registrationButton, R.id.loginButton}) {
            type(R.id.emailEditText, email);
            type(R.id.passwordText, "secret1");
            click(button);
            // the request as the app hands it to RequestService
            String url = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("requestUrl");
            // The URL must carry the e-mail, with @ encoded as %40, and no password.
            assertTrue(url, url.contains(email.replace("@", "%40")) && !url.contains("password"));
            host.waitFor(() -> visible(R.id.loggedInFrame));
            click(R.id.logoutButton);
        }
    }

    @Test
    public void facebookLoginRegistersTheUserAndShowsTheName() throws Exception {
        start(new Intent());
        openMenu("Account");
        click(R.id.viaFacebookButton);
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", signIn.getComponent().getClassName());
        // Facebook's sign-in screen (its stand-in, stubs/com/facebook) answers for its user
        ActivityController<FacebookActivity> screen = Robolectric.buildActivity(FacebookActivity.class, signIn);
        // The sign-in screen needs a calling activity to return a result, which is then fed back
        // to LibraryActivity.
        shadowOf(screen.get()).setCallingActivity(activity.getComponentName());
        screen.setup();
        shadowOf(activity).receiveResult(signIn, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        host.waitFor(() -> visible(R.id.facebookContainer));
        Properties user = ShadowGraphRequest.USER;
        assertEquals(user.getProperty("name"), text(R.id.facebookName));
        // The server must record a line joining the e-mail and the id of the user from
        // ShadowGraphRequest.USER.
        assertTrue(Host.server("control/log").contains("email=" + user.getProperty("email") + " facebook_id=" + user.getProperty("id")));
    }

    @Test
    public void subscriptionsOfferedOnceListedUnpaidAndExplained() throws Exception {
        start(new Intent());
        tap("Kiosk");
        host.waitFor(() -> visible(R.id.aboutSubscriptions));
        assertTrue(shown("Free for 7 days") && shown("then USD 4.99 a month") && shown("USD 39.99 billed every year"));
        // With no owned subscription, choosing a plan opens no dialog, and the server records no
        // subscription for this owner.
        tap("One year");
        host.run(500);
        assertTrue(visible(R.id.aboutSubscriptions));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(Host.server("control/log").contains("subscription " + owner() + " "));

        click(R.id.aboutSubscriptions);
        host.waitFor(() -> visible(R.id.termsLink));
        assertTrue(shown("USD 4.99 a month: read every book of the kiosk.") && shown("USD 39.99 a year: read every book of the kiosk."));
        String terms = activity.getString(R.string.sub_about_terms_link);
        // An app is registered for the terms link's VIEW intent, so tapping the link starts an
        // activity whose data the test reads back.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(terms)), browser());
        click(R.id.termsLink);
        assertEquals(terms, shadowOf(activity).getNextStartedActivity().getDataString());

        // After going back and returning to Kiosk, the subscription offer must no longer be shown.
        activity.onBackPressed();
        activity.onBackPressed();
        host.run(300);
        tap("Library");
        tap("Kiosk");
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("kiosk") != null);
        host.run(500);
        assertFalse(visible(R.id.aboutSubscriptions));
    }

    @Test
    public void paidSubscriptionShowsSuccessAndTheAccountItsTitle() throws Exception {
        start(new Intent());
        openMenu("Account");
        String email = "subscriber-" + System.nanoTime() + "@example.org";
        logIn(R.id.registrationButton, email, "secret1");
        click(R.id.makeSubscription);
        host.waitFor(() -> visible(R.id.aboutSubscriptions));
        String token = "sub-" + System.nanoTime();
        // The server grants the same token that the store reports, so the server's check of this
        // purchase succeeds.
        Host.server("control/grant?sku=subscription_12_months&token=" + token);
        IabHelper.addOwnedPurchaseForTest(new Purchase(IabHelper.ITEM_TYPE_SUBS, "subscription_12_months", token, "", System.currentTimeMillis(), true));
        tap("One year");
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        assertEquals(activity.getString(R.string.subscription_purchased), dialogText(android.R.id.message));
        dialogButton(android.R.id.button1).performClick();
        host.waitFor(() -> visible(R.id.subscriptionValue));
        assertEquals("One year", text(R.id.subscriptionValue));
        // The server ties the 12-month subscription to the registered account, named acct:
        // followed by the account number.
        host.waitFor(() -> recorded("subscription owner=acct:" + account(email) + " sku=subscription_12_months months=12") == 1);

        // A paid book now downloads through the subscription that the server verified.
        openBook(1006);
        download("txt");
    }

    /** The subscription lapsed since the earlier run: the store no longer reports it. */
    @Test
    public void aLapsedSubscriptionsFilesAreRemovedAtStart() throws Exception {
        // The flag, file and Realm rows from the earlier run are written before the app starts.
        // newDevice has cleared the store, so no subscription is owned.
        File book = leftBySubscription(1002);
        start(new Intent());
        host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("removeConfirm") != null);
        assertEquals(activity.getString(R.string.hl_remove_downloaded_files_message), dialogText(android.R.id.message));
        dialogButton(android.R.id.button1).performClick();
        // Confirming removes the file and shows a completion message; closing that message must
        // also remove the progress fragment.
        host.waitFor(() -> activity.getString(R.string.hl_remove_complete).equals(dialogText(android.R.id.message)));
        assertFalse(book.exists());
        dialogButton(android.R.id.button1).performClick();
        host.run(300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("removeProgress"));
    }

    /** A subscriber's free book downloads through the subscription; its 2 chapters put the threshold at 0. */
    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void audioChaptersOfASubscriptionBookCallItsTriggerOnce() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IabHelper.addOwnedPurchaseForTest(new Purchase(IabHelper.ITEM_TYPE_SUBS, "subscription_1_month", "sub-" + System.nanoTime(), "", System.currentTimeMillis(), true));
        openBook(1023);
        // With a subscription owned, no buy block is shown, and the download starts straight away.
        assertFalse(visible(R.id.buyPlusSubscription));
        download("ash");
        formatButton("ash").performClick();
        host.waitFor(() -> visible(R.id.mainContent) && shown("Chapter 2"));
        click(R.id.play);
        click(R.id.buttonNext);
        // Exactly one reading trigger must be recorded for this owner after Play and Next.
        host.run(1000);
        assertEquals(1, recorded("reading-trigger book=1023 " + owner()));
    }

    /** Taps a format of an owned book: its button counts the download up to 100%, a second tap opens it. */
    private Intent downloadAndOpen(String format) {
        download(format);
        formatButton(format).performClick();
        // Tapping the downloaded format starts its reader; Robolectric records that start, and
        // this returns the intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void download(String format) {
        formatButton(format).performClick();
        // The first tap starts the download and shows the progress counter; once the label is
        // back, the counter must read 100%.
        assertTrue(formatButton(format).findViewById(R.id.moduleProgress).isShown());
        host.waitFor(() -> formatButton(format).findViewById(R.id.formatLabel).isShown());
        assertEquals("100%", ((TextView) formatButton(format).findViewById(R.id.moduleProgress)).getText().toString());
    }

    /** The text of the audio player service's notification. */
    private String playerNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification 1001, the player service's notification; its text is the chapter name
        // or the idle text.
        return shadowOf(manager).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A finger put on the bar's start and lifted at this fraction of its width. */
    private void drag(View bar, float fraction) {
        float y = bar.getHeight() / 2f;
        // Events are sent at 0, 10 and 20 ms: down at the bar's start after its padding, then move
        // and up at the fraction. For a 400 px bar at 0.75, that gives x = 300.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y, 0));
    }

    /** How the server names this device's temporary user. */
    private String owner() {
        // Built from the ANDROID_ID that newDevice set, so it names this test's temporary user.
        return "owner=tmp:kiosk_tmp_" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View formatButton(String label) {
        ViewGroup formats = activity.findViewById(R.id.formatsContainer);
        for (int i = 0; i < formats.getChildCount(); i++) {
            // Matches the whole label text; an unknown label fails the test with an AssertionError
            // instead of returning null.
            if (label.contentEquals(((TextView) formats.getChildAt(i).findViewById(R.id.formatLabel)).getText())) {
                return formats.getChildAt(i);
            }
        }
        throw new AssertionError("no format " + label);
    }

    private void logIn(int button, String email, String password) {
        type(R.id.emailEditText, email);
        type(R.id.passwordText, password);
        click(button);
        host.waitFor(() -> visible(R.id.loggedInFrame));
    }

    private void restorePassword(String email) {
        click(R.id.forgotPasswordLink);
        // The forgot-password link opens an AlertDialog whose custom view is the e-mail field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** What an earlier run under a subscription leaves: its flag and a book file downloaded with it. */
    private static File leftBySubscription(int bookId) throws Exception {
        // commit writes synchronously, so the flag is on disk before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_subscription_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean(SubscriptionManager.HAD_SUBSCRIPTION, true).commit();
        // The file is named after the book id with a .Pdf extension, inside shps_downloads.
        File file = new File(Environment.getExternalStorageDirectory(), "shps_downloads/" + bookId + ".Pdf");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1));
        // Opens the Realm file with the name, schema version and migration given here; both rows
        // are written in one transaction.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(7)
                .migration(new HLRealmMigration()).name("subscription_download.db").build());
        realm.beginTransaction();
        realm.createObject(DownloadedFile.class).setPath(file.getAbsolutePath());
        realm.createObject(SubscriptionBook.class).setId(bookId);
        realm.commitTransaction();
        return file;
    }

    private static ResolveInfo browser() {
        // A handler activity for the terms link, so the package manager finds an app for it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        return info;
    }

    /** A view of the dialog on top (button1 is the positive button, button3 the neutral one). */
    private static View dialogButton(int id) {
        // Searches the most recent dialog by the framework's standard dialog ids.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialogButton(id)).getText().toString();
    }

    private boolean shown(String text) {
        // find locates the view with this text in the window, and the view must also be shown, not
        // just present.
        View v = find(activity.getWindow().getDecorView(), text);
        return v != null && v.isShown();
    }

    private void start(Intent intent) {
        host = new Host();
        activity = host.launch(LibraryActivity.class, intent);
        // Running for 500 ms lets the first screen settle before the test acts.
        host.run(500);
    }

    /** Opens a kiosk book as a tapped push notification does. */
    private void openBook(int id) {
        // The NOTIFICATION extra carries an openBook link with the id; the test then waits until
        // the book's formats are listed.
        start(new Intent().putExtra(LibraryActivity.NOTIFICATION, "homlib://openBook?id=" + id));
        host.waitFor(() -> visible(R.id.formatsContainer) && ((ViewGroup) activity.findViewById(R.id.formatsContainer)).getChildCount() > 0);
    }

    /** Taps the view showing this text once the screen shows it. */
    private void tap(String text) {
        // Waits for the text to appear, taps its view and then gives the screen 300 ms.
        host.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        Host.click(find(activity.getWindow().getDecorView(), text));
        host.run(300);
    }

    private void openMenu(String title) {
        // Looks the title up only inside the menu container.
        Host.click(find(activity.findViewById(R.id.menuContainer), title));
        host.run(300);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean visible(int id) {
        View v = activity.findViewById(id);
        // A missing view counts as not visible instead of failing.
        return v != null && v.isShown();
    }

    /** How many times the server recorded this line. */
    private static long recorded(String line) {
        // Counts only lines equal to the given one, so a line with extra words does not count.
        return Arrays.stream(Host.server("control/log").split("\n")).filter(line::equals).count();
    }

    /** The server's number for the account registered with this e-mail. */
    private static String account(String email) {
        // (?s) lets .* span lines, so the whole log is replaced by the digits after signup
        // account= for this e-mail. When no such line exists, the log is returned unchanged.
        return Host.server("control/log").replaceAll("(?s).*signup account=(\\d+) email=" + Pattern.quote(email) + " .*", "$1");
    }
}
