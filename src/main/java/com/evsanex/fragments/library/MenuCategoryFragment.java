/*
 * Builds a main-page category screen made of a banner strip, an optional list of all categories,
 * and the super category's books, which the base books fragment pages through getBooksIntent.
 * Banners and categories load through two separate requests; each runs only while its list is
 * missing, and both lists are saved and restored with the instance state. A language button opens
 * a chooser, either as a child fragment over a dim panel or through the host. Picking a different
 * language drops the loaded lists so they are fetched again. The connection state switches between
 * the list and a no-internet view after loads and errors.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.SortOrder;
import com.evsanex.api.model.SuperCategory;
import com.evsanex.fragments.BannerLinkProcessor;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BannerDataSource;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.view.ModeControl;

/**
 * Category screen opened from "Main page" menu item
 */
public class MenuCategoryFragment extends BaseBooksFragment implements LanguagesListFragment.Callback {

    /**
     * Request slots for banners and categories, each with its own listener registered in onCreate.
     */
    private static final int BANNERS_REQUEST = 2;
    private static final int CATEGORIES_REQUEST = 3;

    private static final String SUPER_CATEGORY = "superCategory";
    private static final String CATEGORIES_LIST = "categoriesList";
    private static final String BANNERS = "banners";
    /**
     * Argument key read in onCreate that decides whether the category list is added to the
     * adapter.
     */
    public static final String WITH_CATEGORIES = "withCategories";
    private static final String DIM_VISIBLE = "DimVisible";

    private CategoriesDataSource categoriesDataSource;
    private BannerDataSource bannerDataSource;
    private BannerLinkProcessor bannerLinkProcessor;

    private SuperCategory currentSuperCategory;
    private BannersList bannersList;
    private View popupDimPanel;
    private Button langButton;
    /**
     * The language in effect when the view was created or last changed here; onLanguageSelected
     * compares against it to decide whether to reload.
     */
    private String lastLang;

    private boolean withCategories;
    /**
     * Null until the categories load or after a language change; runRequestIfNeeded fetches them
     * while it is null.
     */
    private CategoriesList categoriesList;

    private RetainableResultReceiver.Listener<BannersList> bannersFetchListener =
            new RetainableResultReceiver.Listener<BannersList>() {
                @Override
                public void onSuccess(Bundle requestExtras, BannersList response) {
                    // Banners are stored at once but shown only after some books have arrived;
                    // otherwise onBooksReceived hands them to the data source later.
                    bannersList = response;
                    checkInternet();
                    if (isAnyBooksDelivered()) {
                        bannerDataSource.setBannersList(bannersList);
                    }
                }

                // A failed banner load is ignored and bannersList stays null, so the next
                // runRequestIfNeeded asks again.
                @Override
                public void onError(Bundle requestExtras, String errorMessage) {

                }
            };

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {
        @Override
        public void onItemClick(CategoryInfo category) {
            libraryCallback.openCategory(category);
        }
    };

    private RetainableResultReceiver.Listener<CategoriesList> categoriesFetchListener = new
            RetainableResultReceiver.Listener<CategoriesList>() {
                @Override
                public void onSuccess(Bundle requestExtras, CategoriesList response) {
                    checkInternet();
                    // Rows are added to any already present, which is why a language change clears
                    // this data source before refetching.
                    categoriesDataSource.addItems(response.getCategories());
                    categoriesList = response;
                    checkProgress();
                }

                @Override
                public void onError(Bundle requestExtras, String errorMessage) {
                    checkProgress();
                    baseErrorHandler(errorMessage);
                }
            };

    public static MenuCategoryFragment newInstance(SuperCategory superCategory, boolean withCategories) {
        return new Builder(superCategory).withAllCategories(withCategories).withMenu().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Read before super.onCreate, so it is already set for anything the base class runs from
        // there.
        withCategories = args.getBoolean(WITH_CATEGORIES);
        super.onCreate(savedInstanceState);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();
        currentSuperCategory = args.getParcelable(SUPER_CATEGORY);
        // Each response type is routed to its own listener by its request slot.
        registerListener(BANNERS_REQUEST, BannersList.class, bannersFetchListener);
        registerListener(CATEGORIES_REQUEST, CategoriesList.class, categoriesFetchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.all_categories));
        ModeControl modeControl = (ModeControl) findViewById(R.id.modeControl);
        // This screen is the kiosk side, so goToKiosk does nothing and goToLibrary switches
        // screens through the host.
        modeControl.setMode(ModeControl.Mode.Kiosk);
        modeControl.setCallback(new ModeControl.Callback() {
            @Override
            public void goToLibrary() {
                libraryCallback.showEvsaNex();
            }

            @Override
            public void goToKiosk() {
                //nothing
            }
        });

        findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderButtonClicked(false);
            }
        });

        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                libraryCallback.showSearch();
            }
        });

        popupDimPanel = findViewById(R.id.popupDimPanel);
        // Captured here as the starting point that onLanguageSelected compares against.
        lastLang = LanguageManager.get().getLastStoredLang();
        // Layouts without a dim panel skip this; with one, its visibility comes back from the
        // saved state and stays hidden by default.
        if (popupDimPanel != null) {
            popupDimPanel.setOnTouchListener(new DimPanelTouchListener());
            if (savedInstanceState != null) {
                boolean dimVisible = savedInstanceState.getBoolean(DIM_VISIBLE, false);
                popupDimPanel.setVisibility(dimVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        langButton = (Button) findViewById(R.id.languageChooserButton);
        langButton.setText(LanguageManager.get().getLastStoredLang());
        // The button is shown only when more than one language exists.
        langButton.setVisibility(LanguageManager.get().getLangCount() <= 1 ? View.GONE : View.VISIBLE);
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A layout with a chooser container shows the list in place over the dim panel, on
                // the back stack so that back closes it; otherwise the host shows its own chooser.
                if (findViewById(R.id.languageChooserContainer) != null) {
                    showPopupDimPanel();
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.languageChooserContainer, LanguagesListFragment.newInstance())
                            .addToBackStack(null)
                            .commit();
                } else {
                    libraryCallback.showLangChooser();
                }

            }
        });
        // This also covers books restored before the view existed, which onBooksReceived could not
        // check.
        checkInternet();
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        bannerLinkProcessor = new BannerLinkProcessor(libraryCallback);
        bannerDataSource = new BannerDataSource(getActivity(), bannerLinkProcessor);
        // Banners are added first, then the category list if enabled, then the base class's
        // sources. The category source is created even when it is not shown, because restoreState
        // and the listeners use it.
        adapter.addDataSource(bannerDataSource);
        categoriesDataSource = new CategoriesDataSource(getActivity(), categoryClickListener);
        if (withCategories) {
            adapter.addDataSource(categoriesDataSource);
        }
        super.configureDataSources(adapter);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Banners are only stored here; they reach the banner data source through onBooksReceived.
        bannersList = savedInstanceState.getParcelable(BANNERS);

        categoriesList = savedInstanceState.getParcelable(CATEGORIES_LIST);

        // Categories are restored before the base state, and once present they stop
        // runRequestIfNeeded from fetching them again.
        if (categoriesList != null) {
            categoriesDataSource.addItems(categoriesList.getCategories());
        }
        super.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bannersList != null) {
            outState.putParcelable(BANNERS, bannersList);
        }
        if (categoriesList != null) {
            outState.putParcelable(CATEGORIES_LIST, categoriesList);
        }
        if (popupDimPanel != null) {
            outState.putBoolean(DIM_VISIBLE, popupDimPanel.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    protected void runRequestIfNeeded() {
        super.runRequestIfNeeded();
        // Banners and categories are each requested only when missing and not already loading, so
        // after a language change nulls them both are fetched again.
        if (!isProcessing(BANNERS_REQUEST) && bannersList == null) {
            runRequest(BANNERS_REQUEST, BannersList.class, RequestBuilder.getBannersIntent(getActivity()));
        }
        if (!isProcessing(CATEGORIES_REQUEST) && categoriesList == null) {
            runRequest(CATEGORIES_REQUEST, CategoriesList.class, RequestBuilder.getCategories(getActivity()));
        }
    }

    @Override
    protected void setProgress(boolean initialProgress, boolean showAppendProgress) {
        // The initial progress also stays on while categories load; the non-short-circuit | gives
        // the same result as || for these booleans.
        super.setProgress(initialProgress | isProcessing(CATEGORIES_REQUEST), showAppendProgress);
    }

    @Override
    protected Intent getBooksIntent(int page) {
        // Books come from the super category and are always sorted by popularity; the base class
        // chooses the page number.
        return RequestBuilder.getCategoryIntent(getActivity(), currentSuperCategory.getId(), page, true, SortOrder
                .Popularity);
    }

    @Override
    protected void onBooksReceived() {
        // Banners that arrived before any books are set on the data source with the first books,
        // and only once.
        if (bannerDataSource.getBannersList() == null && bannersList != null) {
            bannerDataSource.setBannersList(bannersList);
        }
        // Books restored in onCreate arrive before the views exist; onViewCreated checks then.
        if (getView() != null) {
            checkInternet();
        }
    }

    private void checkInternet() {
        boolean hasInternet = AndroidUtils.hasConnection(getActivity());
        // Both views are switched together, so exactly one of the list and the no-internet message
        // is visible.
        findViewById(R.id.noInternet).setVisibility(hasInternet ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(hasInternet ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void baseErrorHandler(String errorResponse) {
        // Request errors show no message; they only switch to the no-internet view when the
        // connection is gone.
        checkInternet();
    }

    @Override
    public void closePopup() {
        // Closing the chooser hides the dim panel and asks the host to close the popup screen.
        hidePopupDimPanel();
        libraryCallback.closeCurrentScreen();
    }

    @Override
    public void onLanguagesLoaded(LanguagesList list) {

    }

    @Override
    public void onLanguageSelected(Language language) {
        langButton.setText(language.getIsoCode());
        // The button shows the new code, and its visibility follows the current number of
        // languages.
        langButton.setVisibility(LanguageManager.get().getLangCount() > 1 ? View.VISIBLE : View.GONE);
        closePopup();
        // Content is reloaded only when the chosen language differs from the one last shown;
        // nulling the lists makes runRequestIfNeeded fetch all of them, and the old category
        // rows go so that the new ones replace them.
        if (lastLang != null && !lastLang.equalsIgnoreCase(language.getIsoCode())) {
            lastLang = language.getIsoCode();
            bannersList = null;
            categoriesList = null;
            categoriesDataSource.clear();
            booksList = null;
            runRequestIfNeeded();
        }
    }

    private class DimPanelTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only a press closes the popup, but every touch is consumed, so nothing under the dim
            // panel receives it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hidePopupDimPanel();
                libraryCallback.closeCurrentScreen();
            }
            return true;
        }
    }

    private void showPopupDimPanel() {
        popupDimPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Public, and does nothing on layouts without a dim panel.
     */
    public void hidePopupDimPanel() {
        if (popupDimPanel != null) {
            popupDimPanel.setVisibility(View.INVISIBLE);
        }

    }

    public static class Builder extends ToolbarFragment.Builder<MenuCategoryFragment> {

        private final SuperCategory superCategory;
        /**
         * False unless withAllCategories is called, so the category list is left out by default.
         */
        private boolean withCategories;

        public Builder(SuperCategory category) {
            this.superCategory = category;
        }

        public Builder withAllCategories(boolean withCategories) {
            this.withCategories = withCategories;
            return this;
        }

        @Override
        protected void setupArgs(Bundle args) {
            // Adds the super category and the category flag that onCreate reads to the base
            // builder's arguments.
            super.setupArgs(args);
            args.putParcelable(SUPER_CATEGORY, superCategory);
            args.putBoolean(WITH_CATEGORIES, withCategories);
        }

        @Override
        protected MenuCategoryFragment createFragment() {
            return new MenuCategoryFragment();
        }
    }
}
