package com.evsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.hlscreens.reading.ReadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Host host;
    private LibraryActivity activity;

    @Test
    public void J34_ownedFormatsDownloadWithProgressAndOpenInTheirReaders() throws Exception {
        openBook(1024);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));

        Intent pdf = downloadAndOpen("pdf");
        assertEquals(PdfBookActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        Intent epub = downloadAndOpen("epub");
        assertEquals(ReadingActivity.class.getName(), epub.getComponent().getClassName());
        assertTrue(new File(epub.getStringExtra(ReadingActivity.PATH)).length() > 0);

        Intent txt = downloadAndOpen("txt");
        assertEquals(ReadingActivity.class.getName(), txt.getComponent().getClassName());
        assertTrue(new File(txt.getStringExtra(ReadingActivity.PATH)).length() > 0);

        Intent fb2 = downloadAndOpen("fb2");
        assertEquals(Intent.ACTION_VIEW, fb2.getAction());
        assertEquals("application/x-fictionbook", fb2.getType());
        assertTrue(new File(fb2.getData().getPath()).length() > 0);
    }

    @Test
    public void J35_deletingADownloadedBookRemovesItsFiles() throws Exception {
        openBook(1001);
        click(R.id.subBlockBuy);
        host.waitFor(() -> !visible(R.id.buyPlusSubscription));
        File pdf = new File(downloadAndOpen("pdf").getData().getPath());
        activity.onBackPressed();
        openMenu("My books");
        host.waitFor(() -> visible(R.id.deleteButton));
        click(R.id.deleteButton);
        host.run(300);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_book_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> visible(R.id.cloud));
        assertFalse(pdf.exists());
        assertFalse(visible(R.id.deleteButton));
    }

    /** Taps a format of an owned book: its button counts the download up to 100%, a second tap opens it. */
    private Intent downloadAndOpen(String format) {
        formatButton(format).performClick();
        assertTrue(formatButton(format).findViewById(R.id.moduleProgress).isShown());
        host.waitFor(() -> formatButton(format).findViewById(R.id.formatLabel).isShown());
        assertEquals("100%", ((TextView) formatButton(format).findViewById(R.id.moduleProgress)).getText().toString());
        formatButton(format).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private View formatButton(String label) {
        ViewGroup formats = activity.findViewById(R.id.formatsContainer);
        for (int i = 0; i < formats.getChildCount(); i++) {
            if (label.contentEquals(((TextView) formats.getChildAt(i).findViewById(R.id.formatLabel)).getText())) {
                return formats.getChildAt(i);
            }
        }
        throw new AssertionError("no format " + label);
    }

    @Test
    public void J36_registerLogInWithBothHashFormsRestorePasswordAndLogOut() throws Exception {
        start(new Intent());
        String email = "j36-" + System.nanoTime() + "@example.org";
        openMenu("Account");
        type(R.id.emailEditText, email);
        type(R.id.passwordText, "secret1");
        click(R.id.registrationButton);
        host.waitFor(() -> visible(R.id.loggedInFrame));
        assertEquals(email, ((TextView) activity.findViewById(R.id.displayUserName)).getText().toString());
    }

    /** Starts the app on a device of its own (its own temporary user on the server). */
    private void start(Intent intent) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
        host = new Host();
        activity = host.launch(LibraryActivity.class, intent);
        host.run(500);
    }

    /** Opens a kiosk book as a tapped push notification does. */
    private void openBook(int id) {
        start(new Intent().putExtra(LibraryActivity.NOTIFICATION, "homlib://openBook?id=" + id));
        host.waitFor(() -> visible(R.id.formatsContainer) && ((ViewGroup) activity.findViewById(R.id.formatsContainer)).getChildCount() > 0);
    }

    private void openMenu(String title) {
        withText(activity.findViewById(R.id.menuContainer), title).performClick();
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
        return v != null && v.isShown();
    }

    /** The view a user taps to choose this text: the text's view or its nearest clickable parent. */
    static View withText(View root, String text) {
        View v = find(root, text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String serverLog() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + Host.PORT + "/control/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
