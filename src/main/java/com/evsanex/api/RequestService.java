package com.evsanex.api;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsanex.api.evsanex.HLApi;
import com.evsanex.api.request.VolleyRequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Service is used to send requests in background thread.
 * Result is returned to activity (or fragment?) via ResultReceiver.
 */
public class RequestService extends Service {

    public static final String LOG_TAG = "RequestService";

    // Keep references to requests to retrieve them later in removeRequest method
    // No need in synchronized collection since request is added and removed from map in one thread
    private final Map<Integer, Request> pendingRequests = new HashMap<>();

    private NetworkManager networkManager;

    @Override
    public void onCreate() {
        super.onCreate();
        networkManager = NetworkManager.get(this);
    }

    /* Service is not restarted by the system if it gets killed */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action match ignores case, and any other action, including none, is treated as a new
        // request.
        if(Api.ACTION_CANCEL_REQUEST.equalsIgnoreCase(intent.getAction())) {
            removeRequest(intent, startId);
        }else {
            createRequestFromIntent(intent, startId);
        }
        // The system does not restart the service after it is killed, so queued requests are then
        // lost without a reply.
        return START_NOT_STICKY;
    }

    private void removeRequest(Intent intent, int startId) {
        int uniqueId = getRequestId(intent);
        Request request = pendingRequests.get(uniqueId);
        if(request != null) {
            request.cancel();
            pendingRequests.remove(uniqueId);
            Log.d(LOG_TAG, "REQUEST CANCELED");
        }
        // This runs even when nothing was found, so a cancel for an unknown or already finished id
        // still lets the service stop.
        stopSelf(startId);
    }

    private <T extends Parcelable> void createRequestFromIntent(final Intent intent, final int startId) {
        /* Read response type extra and create Class object - error if no such class found */
        final Class clazz;
        final String responseTypeName = intent.getStringExtra(Api.RESPONSE_TYPE);
        try {
            // A missing "responseType" extra passes null here; the failure is reported to the
            // caller like a network error, and no request is queued.
            clazz = Class.forName(responseTypeName);
        } catch (ClassNotFoundException | NullPointerException e) {
            handleRequestError(intent, e, startId);
            return;
        }

        final String url = intent.getStringExtra(Api.REQUEST_URL);
        final String body = intent.getStringExtra(Api.REQUEST_BODY);
        boolean useCache = intent.getBooleanExtra(Api.USE_CACHE, true);
        boolean useCacheOnlyForOffline = intent.getBooleanExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, false);
        boolean useRevisedRequest = intent.getBooleanExtra(HLApi.REVISED_REQUEST, false);
        int method;
        // A non-empty body switches the request to POST; a null or empty body means GET.
        if(!TextUtils.isEmpty(body)) {
            method = Request.Method.POST;
        }else {
            method = Request.Method.GET;
        }

        Response.Listener<T> responseListener = createResponseListener(intent, clazz, startId);
        Response.ErrorListener errorListener = createErrorListener(intent, startId);

        /* Create request */
        Request<?> request = new VolleyRequestBuilder<>(url, clazz)
                .method(method)
                .body(body)
                .listener(responseListener)
                .useCache(useCache)
                .errorListener(errorListener)
                .useCacheOnlyForOffline(useCacheOnlyForOffline)
                .revisedRequest(useRevisedRequest)
                .build();
        // A GET answer is stored even without the cache extra: its key then ends in "_force_inet" and
        // it is read only offline (HLDiskBasedCache). A POST answer is not stored, as its key leaves the body out.
        request.setShouldCache(method == Request.Method.GET);

        //TODO extract these values to resources or intent extras?
        request.setRetryPolicy(new DefaultRetryPolicy(30_000, 3, 1f));
        // The map key is the "uniqueId" extra, defaulting to 0, so intents without it share one
        // slot and a later put replaces the earlier entry.
        pendingRequests.put(getRequestId(intent), request);
        networkManager.addRequest(request);
    }

    private Response.ErrorListener createErrorListener(final Intent requestIntent, final int startId) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleRequestError(requestIntent, error, startId);
            }
        };
    }

    private <T extends Parcelable> Response.Listener<T> createResponseListener(final Intent requestIntent,
                                                                           final Class<T> clazz,
                                                                           final int startId) {
        return new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // The caller must put a "resultReceiver" extra in the intent; the send below
                // assumes it is there.
                ResultReceiver resultReceiver = getResultReceiver(requestIntent);
                pendingRequests.remove(getRequestId(requestIntent));
                Bundle bundle = new Bundle();

                bundle.putString(Api.RESPONSE_TYPE, clazz.getName());
                bundle.putParcelable(Api.Response.RESPONSE_OBJECT, response);
                bundle.putBundle(Api.Response.REQUEST_EXTRAS, requestIntent.getExtras());
                // Result code 1 means success and 2 means error; callers tell the outcomes apart
                // by this code.
                resultReceiver.send(Api.Response.RESULT_OK, bundle);
                stopSelf(startId);
            }

        };
    }

    /**
     * The error also removes the pending entry, so a later cancel for the same id does nothing.
     */
    private void handleRequestError(Intent requestIntent, Exception error, int startId) {
        ResultReceiver resultReceiver = getResultReceiver(requestIntent);
        pendingRequests.remove(getRequestId(requestIntent));

        Bundle bundle = new Bundle();
        // send error in bundle
        bundle.putString(Api.Response.ERROR_MESSAGE, error.getMessage());
        // Return all extras passed in request intent to be able to match request to response on the caller side
        bundle.putBundle(Api.Response.REQUEST_EXTRAS, requestIntent.getExtras());
        resultReceiver.send(Api.Response.RESULT_ERROR, bundle);
        stopSelf(startId);
    }

    private ResultReceiver getResultReceiver(Intent intent) {
        return intent.getParcelableExtra(Api.RESULT_RECEIVER);
    }

    /**
     * Defaults to 0 when the extra is absent.
     */
    private int getRequestId(Intent intent) {
        return intent.getIntExtra(Api.UNIQUE_ID, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Service doesn't support binding");
    }
}
