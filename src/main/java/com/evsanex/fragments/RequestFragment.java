/*
 * Base fragment that starts background requests in RequestService by intents that carry a result
 * receiver, keyed by request id. The receivers live in a retained headless ReceiversFragment found
 * by a tag saved in instance state. The same receivers are therefore reached again after this
 * fragment is recreated. Subclasses call registerListener for an id before runRequest. Listeners
 * are attached to receivers in onResume and detached in onPause. pendingIntents holds requests
 * whose result has not been delivered; it is saved and restored, and it drives isProcessing.
 */
package com.evsanex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evsanex.R;
import com.evsanex.api.RequestService;
import com.evsanex.utils.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic Receiver-providing class. Contains method for receiver detaching/attaching,
 * registering listeners (useful for restoring)
 * and processing and forwarding errors to basic handler.
 */
@SuppressWarnings("unchecked")
public class RequestFragment extends BaseFragment {

    /**
     * Held only by this instance, not retained, so listeners must be registered again after
     * recreation.
     */
    private Map<Integer, RetainableResultReceiver.Listener<?>> listenersMap = new HashMap<>();
    /**
     * The very map of the retained ReceiversFragment, so its receivers outlive this fragment.
     */
    private Map<Integer, ObservableReceiver<?>> receiversMap;
    /**
     * Requests started but not yet delivered, by request id; emptied entry by entry as results
     * arrive.
     */
    private Map<Integer, Intent> pendingIntents = new HashMap<>();

    private Map<Integer, Class<?>> mResponsesTypes = new HashMap<>();

    /**
     * Static, so each new instance in the process gets a distinct tag, e.g. receiversFragment0,
     * then receiversFragment1.
     */
    private static int tagCounter;
    private static final String FRAGMENT_TAG = "fragmentTag";
    /**
     * Bundle key for the saved pending intents.
     */
    private static final String PENDING_INTENTS = "otherVeryDifficultKeyForPendingIntents1234SaltSalt";

    private String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores which requests were still running, so isProcessing stays true across
            // recreation while their receivers are kept.
            restoreIntentsMap(savedInstanceState.getBundle(PENDING_INTENTS), pendingIntents);
            tag = savedInstanceState.getString(FRAGMENT_TAG);
        } else {
            // A new instance gets a new tag; a restored one reuses its saved tag to find the same
            // ReceiversFragment.
            tag = "receiversFragment" + tagCounter++;
        }

        receiversMap = ReceiversFragment
                .get(getActivity().getSupportFragmentManager(), tag)
                .receiversMap;
        // After the process was killed no receiver is left and no result will come: such a
        // request is no longer running.
        pendingIntents.keySet().retainAll(receiversMap.keySet());
    }

    /**
     * Retained, so its receiversMap survives activity recreation; it keeps no listeners of its
     * own.
     */
    public static class ReceiversFragment extends Fragment {

        private Map<Integer, ObservableReceiver<?>> receiversMap = new HashMap<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        /**
         * Returns the fragment with this tag, or adds a new one and returns it right away.
         */
        public static ReceiversFragment get(FragmentManager manager, String tag) {
            ReceiversFragment result = (ReceiversFragment) manager.findFragmentByTag(tag);
            if (result == null) {
                result = new ReceiversFragment();
                manager.beginTransaction().add(result, tag).commit();
            }
            return result;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also clears receiverObserver, so a result arriving while paused leaves its
        // pendingIntents entry in place.
        detachListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives every retained receiver a fresh observer and, if one is registered, its listener.
        attachListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so isProcessing still reports running requests after recreation.
        outState.putBundle(PENDING_INTENTS, createIntentsMap(pendingIntents));
        outState.putString(FRAGMENT_TAG, tag);
    }

    /**
     * Must precede runRequest with the same id; a later call for that id replaces both listener
     * and type.
     */
    protected <T extends Parcelable> void registerListener(int requestId,
                                                           Class<T> responseType,
                                                           RetainableResultReceiver.Listener<T> listener) {
        listenersMap.put(requestId, listener);
        mResponsesTypes.put(requestId, responseType);
    }

    protected <T extends Parcelable> void runRequest(int requestId,
                                                     Class<T> responseType,
                                                     final Intent requestIntent) {
        Class<?> responseTypeForRequest = mResponsesTypes.get(requestId);

        // A missing type means registerListener was never called for this id; a different type
        // means the listener expects another response class.
        if (responseTypeForRequest == null) {
            throw new NullPointerException("Listener for request with id " + requestId
                    + " isn't registered. Please, register listener in onCreate method");
        } else if (!responseTypeForRequest.equals(responseType)) {
            throw new IllegalArgumentException("Listener for " + requestId + " requestId is registered for "
                    + responseTypeForRequest.getName() + " but not for " + responseType.getName());
        }

        final ObservableReceiver receiver = receiversMap.get(requestId);

        // The earlier receiver for this id is cut off, so its result reaches no listener and
        // changes no pendingIntents entry.
        if (receiver != null) {
            receiver.detach();
            receiver.receiverObserver = null;
            // cancel request if it has been already sent
            final Intent oldIntent = pendingIntents.get(requestId);
            // Still pending, so the service is asked to cancel using the earlier intent's uniqueId
            // extra (0 if it has none).
            if (oldIntent != null) {
                int uniqueId = oldIntent.getIntExtra("uniqueId", 0);
                cancelOldRequest(uniqueId);
            }
        }

        /**
         * We wrap this to observable class to get done callback to forget about it and remove from pendingIntents.
         */
        final ObservableReceiver<T> observableReceiver = new ObservableReceiver<>();

        // Attached before the service starts, so the receiver has its observer and listener when
        // it is sent.
        attachReceiver(requestId, observableReceiver);

        // Replaces the old receiver in the retained map under the same id.
        receiversMap.put(requestId, observableReceiver);
        requestIntent.putExtra("resultReceiver", observableReceiver);
        getActivity().startService(requestIntent);

        // Stays until DefaultObserver removes it on delivery.
        pendingIntents.put(requestId, requestIntent);
    }

    /**
     * True from runRequest until an attached receiver delivers the result.
     */
    protected boolean isProcessing(int requestId) {
        return pendingIntents.containsKey(requestId);
    }

    protected void baseErrorHandler(String errorMessage) {
        // Shows the no-connection toast only when the device is offline; otherwise nothing is
        // shown.
        if (!AndroidUtils.hasConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.hl_no_inet_error), Toast.LENGTH_LONG).show();
        }
    }

    private void attachListeners() {
        for (int requestId : receiversMap.keySet()) {
            attachReceiver(requestId, receiversMap.get(requestId));
        }
    }

    private void attachReceiver(int requestId, ObservableReceiver<?> receiver) {
        RetainableResultReceiver.Listener listener = listenersMap.get(requestId);
        // A new observer is set even when no listener is registered, so a delivery still clears
        // the pending entry.
        receiver.receiverObserver = new DefaultObserver(requestId);
        if (listener != null) {
            receiver.attach(listener);
        }
    }

    private void detachListeners() {
        for (ObservableReceiver<?> receiver : receiversMap.values()) {
            receiver.detach();
            receiver.receiverObserver = null;
        }
    }


    private Bundle createIntentsMap(final Map<Integer, Intent> map) {
        Bundle bundle = new Bundle();

        // Bundle keys are strings, so id 7 is stored under "7".
        for (int key : map.keySet()) {
            Intent value = map.get(key);
            bundle.putParcelable(Integer.toString(key), value);
        }
        return bundle;
    }

    private void restoreIntentsMap(Bundle intentsMapBundle, Map<Integer, Intent> map) {
        // Reverses createIntentsMap: "7" becomes 7; a key that is not a number throws
        // IllegalStateException.
        for (String key : intentsMapBundle.keySet()) {
            try {
                int keyInt = Integer.valueOf(key);
                Intent intent = intentsMapBundle.getParcelable(key);
                map.put(keyInt, intent);
            } catch (NumberFormatException e) {
                // There was a problem parsing keys for receivers HashMap.
                throw new IllegalStateException("Something gone wrong with receivers keys in map \n"
                        + e.getMessage());
            }
        }
    }

    private void cancelOldRequest(int uniqueId) {
        // Cancelling is a separate "cancelRequest" intent to RequestService carrying the old
        // uniqueId.
        final Intent cancelIntent = new Intent(getActivity(), RequestService.class);
        cancelIntent.setAction("cancelRequest");
        cancelIntent.putExtra("uniqueId", uniqueId);
        getActivity().startService(cancelIntent);
    }

    /**
     * One per request id; on delivery it removes that id from pendingIntents.
     */
    private class DefaultObserver implements ReceiverObserver {

        private final int requestId;

        public DefaultObserver(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onResultDelivered() {
            pendingIntents.remove(requestId);
        }
    }

    private interface ReceiverObserver {
        public void onResultDelivered();
    }

    /**
     * Implementation over base Receiver that is able to report that the result has been delivered
     * to listener.
     */
    private static class ObservableReceiver<T extends Parcelable> extends RetainableResultReceiver<T> {

        private ReceiverObserver receiverObserver;

        @Override
        protected void deliverResult(int resultCode, Bundle resultBundle) {
            // The observer runs before the base delivery, so isProcessing is already false for
            // this id when that delivery happens.
            if (receiverObserver != null) {
                receiverObserver.onResultDelivered();
            }
            super.deliverResult(resultCode, resultBundle);
        }
    }

}
