/*
 * Shows a paid category as a screen that covers whatever lies beneath it, with its images,
 * description, book count and a buy button labelled with the store price. The category arrives
 * through the newInstance arguments or through updateCategory, and updateUi draws it once the view
 * exists. Prices come from the PurchaseManager: when no price is known, a price request is made,
 * and the status listener registered between onAttach and onDetach fills in the button when
 * inventory arrives. Tapping buy logs an analytics event and then either starts the purchase or
 * asks the host activity to show the market screen.
 */
package com.evsanex.hlscreens.main.categories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.ImageInfo;
import com.evsanex.fragments.BaseFragment;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.user.PurchaseManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class PaidCategoryFragment extends BaseFragment {

    public static final String CATEGORY = "category";

    /**
     * Fetched from the application when the fragment is constructed, so it is ready before
     * onAttach registers the listener on it.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    private ImageView bottomImage;
    private ImageView titleIcon;
    private TextView booksCount;
    private ImageView coverIcon;
    private TextView description;
    private TextView buy;
    private Category category;
    private LibraryFragmentCallback callback;

    /**
     * Runs the same price check as updateUi. An empty price triggers another request for this
     * category's product id, and a known price becomes the button label, made of the buy string, a
     * space and the price.
     */
    private PurchaseManager.StatusListener purchaseStatusListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void inventoryObtained() {
            String price = purchaseManager.getPrice(category);
            if (TextUtils.isEmpty(price)) {
                purchaseManager.requestNewPrices(category.getInAppProductId());
            } else {
                buy.setText(getString(R.string.buy) + " " + price);
            }
        }
    };

    public static PaidCategoryFragment newInstance(Category category) {
        PaidCategoryFragment fragment = new PaidCategoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LibraryFragmentCallback; otherwise attaching fails with
        // a ClassCastException that names the activity.
        Activity activity = (Activity) context;
        try {
            purchaseManager.addListener(purchaseStatusListener);
            callback = (LibraryFragmentCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PaidCategoryFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removing the listener here stops the purchase manager from calling back into a detached
        // fragment.
        purchaseManager.removeListener(purchaseStatusListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, because it holds any category set later
        // through updateCategory.
        category = getArguments().getParcelable(CATEGORY);
        if (savedInstanceState != null) {
            category = savedInstanceState.getParcelable(CATEGORY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (category != null) {
            outState.putParcelable(CATEGORY, category);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paid_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consume all touches so they don't reach the views underneath.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        booksCount = (TextView) findViewById(R.id.booksCount);

        titleIcon = (ImageView) findViewById(R.id.titleIcon);
        coverIcon = (ImageView) findViewById(R.id.coverIcon);
        bottomImage = (ImageView) findViewById(R.id.bottomImage);
        description = (TextView) findViewById(R.id.description);
        buy = (TextView) findViewById(R.id.buy);
        buy.setOnClickListener(new BuyClickListener());

        updateUi();
    }

    public void updateCategory(Category category) {
        this.category = category;
        updateUi();
    }

    private void updateUi() {
        // Does nothing until both a category and a view exist. onViewCreated calls this again, so
        // a category given earlier still gets drawn.
        if (category != null && getView() != null) {
            loadImageIntoView(titleIcon, category.getTitleImage(), null);
            loadImageIntoView(coverIcon, category.getCoverImage(), null);
            loadImageIntoView(bottomImage, category.getBottomImage(), null);

            description.setText(category.getDescription());
            // The count is set only when the layout provided a booksCount view.
            if (booksCount != null) {
                booksCount.setText("" + category.getBooksCount());
            }
            String price = purchaseManager.getPrice(category);
            if (TextUtils.isEmpty(price)) {
                purchaseManager.requestNewPrices(category.getInAppProductId());
            } else {
                buy.setText(getString(R.string.buy) + " " + price);
            }
        }
    }

    private void loadImageIntoView(final ImageView view, ImageInfo imageInfo, Transformation transformation) {
        // An image with no prefix or no sizes is skipped, and the view keeps whatever it showed
        // before.
        if (imageInfo == null
                || TextUtils.isEmpty(imageInfo.getPrefix())
                || imageInfo.getSizes() == null
                || imageInfo.getSizes().isEmpty()) {
            return;
        }
        // The layout width picks the image size. A fixed 300-pixel width asks for 300, while
        // MATCH_PARENT is replaced by the screen width, such as 1080 on a screen 1080 pixels wide.
        int width = view.getLayoutParams().width;
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        String constructedIconUrl = HLRequestBuilder.constructIconUrl(imageInfo, width);
        RequestCreator requestCreator = Picasso.get().load(constructedIconUrl);
        // updateUi always passes null, so its images are loaded without a transformation.
        if (transformation != null) {
            requestCreator.transform(transformation);
        }
        requestCreator.into(view);
    }

    public Category getCategory() {
        return category;
    }

    private class BuyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Logs the tap, with the category's name as the label, before acting on it.
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("HL_Category_Byu_Button_Tapped")
                            .setLabel("Category name: " + category.getName())
                            .build()
            );
            // The market_is_available resource decides between the in-app purchase flow and the
            // activity's market screen.
            if (getResources().getBoolean(R.bool.market_is_available)) {
                purchaseManager.purchaseHLCategory(getActivity(), category);
            } else {
                callback.showMarketFragment();
            }
        }
    }

}
