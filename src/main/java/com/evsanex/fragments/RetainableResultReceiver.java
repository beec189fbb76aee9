/*
 * Receives request results on the main thread, through a Handler bound to the main Looper, and
 * hands each one to an attached Listener, splitting success from failure by result code. While no
 * listener is attached, results are queued and replayed in arrival order by attach, so a screen
 * that detaches during recreation still gets results that came in meanwhile. Callers pair attach
 * and detach around the listener's lifetime.
 */
package com.evsanex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.evsanex.api.Api;

import java.util.ArrayList;
import java.util.List;

public class RetainableResultReceiver<T extends Parcelable> extends ResultReceiver {
    public static final String LOG_TAG = "ResultReceiver";

    /**
     * Set by deliverResult and checked right after it in onReceiveResult, so an override of
     * deliverResult that skips the super call fails loudly instead of silently dropping the
     * result.
     */
    private boolean superCalled;

    private Listener mListener;

    /**
     * Results that arrived while detached; filled only by onReceiveResult and emptied by attach.
     */
    private final List<Result> mPendingResults = new ArrayList<Result>();

    public RetainableResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }

    /**
     * Replays queued results to the new listener in arrival order, then clears the queue so none
     * is delivered twice.
     */
    public void attach(Listener<T> listener) {
        mListener = listener;
        for (Result result : mPendingResults) {
            deliverResult(result.resultCode, result.resultData);
        }
        mPendingResults.clear();
    }

    public void detach() {
        mListener = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (isAttached()) {
            // Deliver to the attached listener
            superCalled = false;
            deliverResult(resultCode, resultData);
            if (!superCalled) {
                throw new IllegalStateException("super of deliverResult wasn't called");
            }
        } else {
            // Add to pending results so that result can be delivered later in attach
            mPendingResults.add(new Result(resultCode, resultData));
        }
    }

    protected void deliverResult(int resultCode, Bundle resultData) {
        superCalled = true;

        // The request extras travel inside the result bundle, so both branches hand the listener
        // the extras the request was made with.
        Bundle requestExtras = resultData.getBundle(Api.Response.REQUEST_EXTRAS);

        // Only RESULT_OK counts as success; every other code goes to onError.
        if (resultCode == Api.Response.RESULT_OK) {
            Parcelable response = resultData.getParcelable(Api.Response.RESPONSE_OBJECT);
            // Unchecked cast: the stored object is taken to be of the listener's type T.
            mListener.onSuccess(requestExtras, (T) response);
            Log.d(LOG_TAG, "Success request url: " + requestExtras.getString(Api.REQUEST_URL));
        } else {
            Log.d(LOG_TAG, "Failed request url: " + requestExtras.getString(Api.REQUEST_URL));
            String errorMessage = resultData.getString(Api.Response.ERROR_MESSAGE);
            mListener.onError(requestExtras, errorMessage);
        }
    }

    private boolean isAttached() {
        return mListener != null;
    }

    private static class Result {
        int resultCode;
        Bundle resultData;

        private Result(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    /**
     * Callback pair; one of the two is invoked for each result passed through deliverResult.
     */
    public interface Listener<T extends Parcelable> {
        void onSuccess(Bundle requestExtras, T parcelableObjectReceived);

        void onError(Bundle requestExtras, String errorMessage);
    }
}
