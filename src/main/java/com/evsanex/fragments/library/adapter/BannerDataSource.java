/*
 * Supplies a single header row holding a rotating banner strip. The row exists only once a banner
 * list has been set, and binding hands the row's banner view an adapter that builds one image view
 * per banner. The holder also receives the current list, so a tap can be mapped back to the banner
 * on screen. Gestures are turned on so that swipes reach the holder.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.view.BannersView;

public class BannerDataSource extends DataSource<Banner, BannerViewHolder> {

    private BannersList bannersList;
    private BannersView bannersView;

    /**
     * Both methods read bannersList when they are called, so setting a new list and notifying is
     * enough for the strip to pick it up. They expect a list to have been set, which holds
     * whenever the row is bound, since the row only exists then.
     */
    private BannersView.BannersAdapter bannersAdapter = new BannersView.BannersAdapter() {
        @Override
        public int getCount() {
            return bannersList.getBanners().size();
        }

        @Override
        public View getBanner(int index) {
            ImageView imageView = new ImageView(context);
            Banner banner = bannersList.getBanners().get(index);
            // The image is requested at the full screen width in pixels, e.g. 1080 on a
            // 1080-pixel-wide display, so the URL asks for an image wide enough for the strip.
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels;
            HLApplication
                    .picasso()
                    .load(RequestBuilder.constructBannerImageUrl(context, banner, maxWidth))
                    .into(imageView);
            return imageView;
        }
    };

    private final BannerViewHolder.OnBannerClickListener onBannerClickListener;

    public BannerDataSource(Context context, BannerViewHolder.OnBannerClickListener onBannerClickListener) {
        super(context);
        this.onBannerClickListener = onBannerClickListener;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.banners_view, parent, false);
        return new BannerViewHolder(view, onBannerClickListener);
    }

    @Override
    public void onBindViewHolder(final BannerViewHolder holder, int position) {
        // Keeps the last bound strip. The adapter is shared, so every bind points the view at the
        // same list-backed adapter and restarts its auto-advance.
        bannersView = holder.bannersView;
        holder.bannersView.setAdapter(bannersAdapter);
        holder.bannersView.startAutoUpdate();
        holder.currentBanners = bannersList;
    }

    @Override
    public int getItemCount() {
        // One row when a list is set and none before, so nothing is bound until setBannersList
        // runs; an empty list still yields one row.
        return bannersList != null ? 1 : 0;
    }

    public void setBannersList(BannersList bannersList) {
        this.bannersList = bannersList;
        notifyDataSetChanged();
    }

    public BannersList getBannersList() {
        return bannersList;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    boolean supportGestures() {
        return true;
    }

}
