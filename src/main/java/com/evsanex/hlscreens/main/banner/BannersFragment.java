/*
 * Loads a banner list with one request, shows it in an auto-advancing BannersView, and on a tap
 * sends an analytics event and opens the current banner through BannerLinkProcessor. The loaded
 * list is saved in instance state, so recreation shows it again without a new request;
 * runRequestIfNeeded sends the request only when none is running and no list is held. A progress
 * view follows the request state. Taps and horizontal flings on the banner view are read by a
 * GestureDetector and turned into clicks or swipes.
 */
package com.evsanex.hlscreens.main.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.view.BannersView;

public class BannersFragment extends RequestFragment {

    private static final int REQUEST_ID = 1;
    private static final String BANNERS_LIST = "banners";

    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps before a non-empty list has loaded are ignored; otherwise the banner at
            // BannersView's current item is used.
            if(bannersList != null && bannersList.getBanners() != null && !bannersList.getBanners().isEmpty()){
                Banner banner = bannersList.getBanners().get(bannersView.getCurrentItem());
                // trackers
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("HL_Banner_Tap")
                        .setLabel("id: " + banner.getId())
                        .build());

                bannerLinkProcessor.onBannerClick(banner);
            }

        }
    };
    private BannersList bannersList;

    private View progressContainer;
    private GestureDetector gestureDetector;

    /**
     * Both outcomes refresh the progress view. An error leaves bannersList null, so the next
     * runRequestIfNeeded, run on view creation, tries again.
     */
    private RetainableResultReceiver.Listener<BannersList> bannersListListener = new RetainableResultReceiver.Listener<BannersList>() {
        @Override
        public void onSuccess(Bundle requestExtras, BannersList response) {
            handleResponse(response);
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String message) {
            checkProgress();
        }
    };
    private BannersView bannersView;

    private BannersView.BannersAdapter bannersAdapter = new BannersView.BannersAdapter() {
        @Override
        public int getCount() {
            // Reports zero banners until a list has loaded.
            return bannersList == null ? 0 : bannersList.getBanners().size();
        }

        @Override
        public View getBanner(int position) {
            // A new ImageView is built per call, with an image URL sized for the full screen width
            // in pixels.
            ImageView banner = new ImageView(getContext());
            Banner item = bannersList.getBanners().get(position);
            int width = getContext().getResources().getDisplayMetrics().widthPixels;
            String url = HLRequestBuilder.constructBannerImageUrl(getContext(), item, width);
            HLApplication.picasso().load(url).into(banner);
            return banner;
        }
    };

    private LibraryFragmentCallback callback;
    private BannerLinkProcessor bannerLinkProcessor;

    public BannersFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement LibraryFragmentCallback, or attaching throws
        // ClassCastException.
        Activity activity = (Activity) context;
        try {
            callback = (LibraryFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BannersFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, before onViewCreated can start the request.
        registerListener(REQUEST_ID, BannersList.class, bannersListListener);

        if(savedInstanceState != null){
            // Restores a list saved by onSaveInstanceState, which lets runRequestIfNeeded skip the
            // network call.
            bannersList = savedInstanceState.getParcelable(BANNERS_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bannerLinkProcessor = new BannerLinkProcessor(callback);

        progressContainer = findViewById(R.id.initialProgressBar);
        bannersView = (BannersView) findViewById(R.id.bannersView);

        // A restored list is shown at once; a fresh one is attached in handleResponse instead.
        if (bannersList != null) {
            bannersView.setAdapter(bannersAdapter);
            bannersView.startAutoUpdate();
        }
        bannersView.setOnClickListener(bannerClickListener);
        checkProgress();
        runRequestIfNeeded();

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        // The touch listener returns the detector's result, so gestures it consumes do not reach
        // the view's own touch handling.
        bannersView.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bannersList != null) {
            outState.putParcelable(BANNERS_LIST, bannersList);
        }
    }

    protected void runRequestIfNeeded() {
        if (!isProcessing(REQUEST_ID) && (bannersList == null)) {
            runRequest(REQUEST_ID, BannersList.class, HLRequestBuilder.getBannersIntent(getContext()));
            // Shows the progress view right after the request starts.
            checkProgress();
        }
    }

    protected void checkProgress() {
        setProgress(isProcessing(REQUEST_ID));
    }

    protected void setProgress(boolean progress) {
        progressContainer.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    private void handleResponse(BannersList bannersList) {
        // Runs from the request listener and uses bannersView, so it relies on the view already
        // being created.
        this.bannersList = bannersList;
        bannersView.setAdapter(bannersAdapter);
        bannersView.startAutoUpdate();
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Distance is in pixels and velocity in pixels per second, the units MotionEvent and
        // GestureDetector report.
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Reuses the click listener with a null view; that listener never reads its argument.
            bannerClickListener.onClick(null);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Example: a drag from x=50 to x=300 with 20 px vertical movement at 800 px/s gives
            // diffX=250, which beats both the vertical movement and the thresholds, so it swipes
            // right. A horizontal drag below the thresholds still returns true without swiping; a
            // mostly vertical one returns false.
            boolean result = false;
            if(e1 == null || e2 == null) return false;
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        bannersView.swipeRight();
                    } else {
                        bannersView.swipeLeft();
                    }
                }
                result = true;
            }
            return result;
        }
    };

    public interface Callback {}
}
