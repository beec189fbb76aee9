/*
 * Counts reading progress per book in "trackingPrefs". Once the running total reaches a threshold
 * for a book downloaded under a subscription, it sends one tracking request to trackUrl through a
 * service. The total is stored under "current_" + bookId. A successful request sets a flag under
 * the bare bookId, which stops any further requests for that book. The processing flag keeps a
 * second request from starting while one is in flight. dummy() returns an instance whose progress
 * calls do nothing.
 */
package com.evsanex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.ReadingTrackingResponse;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.user.SubscriptionManager;

public class ReadingTracker {


    private final Context context;
    private final SubscriptionManager subscriptionManager;
    private final String trackUrl;
    private final int bookId;
    private final int totalCount;
    private final int threshold;

    private boolean processing;

    private SharedPreferences sharedPreferences;
    private int current;

    public ReadingTracker(Context context, SubscriptionManager subscriptionManager, String trackUrl, int bookId, int totalCount, int threshold) {
        this.context = context;
        this.subscriptionManager = subscriptionManager;
        this.trackUrl = trackUrl;
        this.bookId = bookId;
        this.totalCount = totalCount;
        this.threshold = threshold;
        // A null context occurs only for DummyTracker. The preferences then stay null and current
        // stays 0, which is harmless because DummyTracker never uses them.
        if (context != null) {
            sharedPreferences = context.getSharedPreferences("trackingPrefs", Context.MODE_PRIVATE);
            current = sharedPreferences.getInt("current_" + bookId, 0);
        }
    }

    public void proceedToPage(int size) {
        // The total is saved before the check, so progress survives restarts even when no request
        // is sent. For example, with threshold 10, a current of 8 and size 3, the total becomes 11
        // and a request starts if the other conditions hold.
        current += size;
        sharedPreferences.edit().putInt("current_" + bookId, current).apply();

        if (current >= threshold && subscriptionManager.bookWasDownloadedAsSubscription(bookId) && !isBookTracked() && !processing) {
            trackBook();
        }
    }

    private void trackBook() {
        // Set before the service starts, so further page calls made before a result arrives cannot
        // start a duplicate request.
        processing = true;

        Intent intent = RequestBuilder.getSimpleUrlIntent(context, trackUrl, ReadingTrackingResponse.class.getName());
        RetainableResultReceiver resultReceiver = new RetainableResultReceiver<ReadingTrackingResponse>();
        resultReceiver.attach(new RetainableResultReceiver.Listener<ReadingTrackingResponse>() {
            @Override
            public void onSuccess(Bundle resultData, ReadingTrackingResponse result) {
                sharedPreferences.edit().putBoolean(String.valueOf(bookId), true).apply();
                processing = false;
            }

            @Override
            public void onError(Bundle resultData, String description) {
                // Clearing the flag without marking the book lets the next qualifying
                // proceedToPage call retry the request.
                processing = false;
            }
        });
        intent.putExtra("resultReceiver", resultReceiver);

        context.startService(intent);
    }

    private boolean isBookTracked() {
        return sharedPreferences.getBoolean(String.valueOf(bookId), false);
    }

    public static ReadingTracker dummy() {
        return new DummyTracker();
    }

    /**
     * Only proceedToPage is overridden, and it is the sole path into trackBook and the
     * preferences, so the null fields from the constructor are never dereferenced.
     */
    private static class DummyTracker extends ReadingTracker{

        public DummyTracker() {
            super(null, null, null, 0, 0, 0);
        }

        @Override
        public void proceedToPage(int size) {
            //do nothing
        }
    }
}
