/*
 * Sends requests built by RequestBuilder through the app's service and checks the answers that
 * come back to a ResultReceiver attached to each intent. The two send helpers are the shared path
 * for every test. They attach a receiver, start the service, wait until a result bundle has
 * arrived and assert its result code, so each test only builds an intent and inspects the returned
 * bundle. The tests cover the offline cache, a request with no response type, a parcel round trip
 * of a book, and a library screen restored after its request was lost.
 */
package com.evsanex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** Requests through RequestService as the app sends them, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offlineOnlyRequestIsAnsweredFromTheCacheWhenTheServerIsDown() {
        // This first request runs while the server is up, so the category is fetched online and
        // its answer can later be compared with the one sent offline.
        Intent online = RequestBuilder.getCategoryIntent(context, "11", 1, false, null);
        CategoryInfo fresh = (CategoryInfo) send(online).getParcelable("responseObject");
        // The server is stopped through a static call, so the finally block restarts it even when
        // the assertion below fails.
        Host.stopServer();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi and mobile are both reported disconnected, so the second request is sent as
            // the app would send it with no network at all.
            for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            Bundle answer = send(RequestBuilder.getCategoryIntent(context, "11", 1, false, null));
            // Only the ids are compared: the offline answer has to be the same category, not the
            // same object.
            assertEquals(fresh.getId(), ((CategoryInfo) answer.getParcelable("responseObject")).getId());
        } finally {
            Host.startServer();
        }
    }

    /** Sends the request as the app does and returns what its ResultReceiver got on success. */
    private Bundle send(Intent intent) {
        return send(intent, 1);
    }

    /** Sends the request as the app does and returns what its ResultReceiver got with this result code. */
    private Bundle send(Intent intent, int resultCode) {
        // One-element arrays let the anonymous receiver store what it gets where this method can
        // read it, since captured locals must be effectively final.
        Bundle[] result = new Bundle[1];
        int[] code = new int[1];
        // The receiver's handler is on the main looper, so onReceiveResult runs there and not on
        // the thread that sends the result.
        intent.putExtra("resultReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                result[0] = resultData;
            }
        });
        context.startService(intent);
        // result[0] stays null until onReceiveResult has run, so it marks that an answer arrived;
        // an answer whose bundle was null would never end this wait.
        host.waitFor(() -> result[0] != null);
        // The error message is the assertion's message, so if send(intent, 2) gets code 1 the
        // failure shows whatever the service put under errorMessage.
        assertEquals(result[0].getString("errorMessage"), resultCode, code[0]);
        return result[0];
    }

    @Test
    public void aRequestWithoutAResponseTypeIsAnsweredWithAnError() {
        Intent intent = RequestBuilder.getBannersIntent(context);
        // With the responseType extra removed, the test expects the service to answer with result
        // code 2 instead of the success code 1.
        intent.removeExtra("responseType");
        send(intent, 2);
    }

    @Test
    public void aBookKeepsItsSampleFormatsThroughAParcel() {
        FullBookInfo book = (FullBookInfo) send(RequestBuilder.getBookInfoIntent(context, 1002)).getParcelable("responseObject");
        // as between screens and in saved state
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name before the fields, which is why readParcelable
        // needs a class loader that can find FullBookInfo.
        parcel.writeParcelable(book, 0);
        // Reading starts where the position points, so it is rewound to 0; otherwise the read
        // would begin after the written data.
        parcel.setDataPosition(0);
        FullBookInfo copy = parcel.readParcelable(FullBookInfo.class.getClassLoader());
        // Book 1002's fragment formats must survive the round trip as exactly one entry, Epub.
        assertEquals(Arrays.asList(BookFormat.Epub), copy.getFragmentFormats());
    }

    @Test
    public void aBookScreenRestoredAfterTheProcessWasKilledLoadsTheBook() {
        Host.user("en");
        ActivityController<LibraryActivity> killed = Robolectric.buildActivity(LibraryActivity.class,
                new Intent().putExtra(LibraryActivity.NOTIFICATION, "homlib://openBook?id=1002")).setup();
        // Idling the main looper lets the deep link from the notification extra be handled before
        // the state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        // the process dies while the book's request runs: the saved state stays, the request is lost
        Bundle state = new Bundle();
        killed.saveInstanceState(state).pause().stop().destroy();
        // Forgetting the services started so far stands for the lost request: only what the
        // restored activity starts counts from here.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Passing the state through a Parcel forces everything in it to be written and read back
        // instead of handed over as live objects.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        LibraryActivity restored = Robolectric.buildActivity(LibraryActivity.class, new Intent())
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        // The book screen counts as loaded once contentContainer exists and is shown, which needs
        // the book to be asked for again after the restore.
        host.waitFor(() -> {
            View content = restored.findViewById(R.id.contentContainer);
            return content != null && content.isShown();
        });
    }
}
