/*
 * Holds the banner strip row and turns gestures into strip actions: a tap reports the banner
 * currently displayed, and a swipe moves the strip left or right.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

import com.evsanex.R;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.view.BannersView;

public class BannerViewHolder extends BaseViewHolder<Banner> {

    public static final String LOG_TAG = "BannerViewHolder";

    /**
     * Set by the data source on each bind; the tap handler indexes into it using the strip's
     * current position.
     */
    BannersList currentBanners;
    private final OnBannerClickListener onBannerClickListener;
    BannersView bannersView;

    public BannerViewHolder(View itemView, OnBannerClickListener onBannerClickListener) {
        super(itemView);
        this.onBannerClickListener = onBannerClickListener;
        this.bannersView = (BannersView) itemView.findViewById(R.id.bannersView);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void onSingleTap() {
        super.onSingleTap();
        // The strip's current item index selects the banner from the list that was bound last,
        // e.g. index 2 gives the third banner.
        onBannerClickListener.onBannerClick(currentBanners.getBanners().get(bannersView.getCurrentItem()));
    }

    @Override
    public void onSwipe(boolean isSwipeLeft) {
        if (isSwipeLeft) {
            bannersView.swipeLeft();
        } else {
            bannersView.swipeRight();
        }
    }

    public interface OnBannerClickListener {
        public void onBannerClick(Banner banner);
    }

}
