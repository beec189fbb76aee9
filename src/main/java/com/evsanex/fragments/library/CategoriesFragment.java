/*
 * Shows the full category list from one unpaged request, with a menu button and the all-categories
 * title, and opens a tapped category through the library callback. The list is fetched once when
 * none is held, kept across recreation in the saved state, and shown in the adapter on success.
 * Failures go straight to the base error handler with no retry. Progress uses only the full-screen
 * bar.
 */
package com.evsanex.fragments.library;

import android.os.Bundle;
import android.view.View;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;

public class CategoriesFragment extends BaseLibraryFragment {

    private static final String CATEGORIES_LIST = "categoriesList";

    private static final int CATEGORIES_REQUEST = 1;

    private CategoriesDataSource categoriesDataSource;

    private CategoriesList categoriesList;

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {
        @Override
        public void onItemClick(CategoryInfo category) {
            libraryCallback.openCategory(category);
        }
    };

    /**
     * Category screens are built with the menu button rather than back.
     */
    public static CategoriesFragment newInstance() {
        return new CategoriesFragment.Builder()
                .withMenu().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only asks for prices here; this class registers no purchase listener.
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        // Results of CATEGORIES_REQUEST go to categoriesFetchListener; super.onCreate has already
        // restored a saved list by now.
        registerListener(CATEGORIES_REQUEST, CategoriesList.class, categoriesFetchListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.all_categories));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Replaces the empty base restoreState; categoriesDataSource already exists here because
        // configureDataSources runs first in the base onCreate.
        categoriesList = savedInstanceState.getParcelable(CATEGORIES_LIST);
        if (categoriesList != null) {
            categoriesDataSource.addItems(categoriesList.getCategories());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (categoriesList != null) {
            outState.putParcelable(CATEGORIES_LIST, categoriesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.addDataSource(this.categoriesDataSource =
                new CategoriesDataSource(getActivity(), categoryClickListener));
    }

    @Override
    protected void runRequestIfNeeded() {
        // Skips the fetch while one is running or a list is already held, so view recreation does
        // not refetch.
        if (!isProcessing(CATEGORIES_REQUEST) && categoriesList == null) {
            runRequest(CATEGORIES_REQUEST, CategoriesList.class,
                    RequestBuilder.getCategories(getActivity()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        boolean showInitialProgressBar = isProcessing(CATEGORIES_REQUEST);
        // No bottom progress row, since there is no next page to load.
        setProgress(showInitialProgressBar, false);
    }

    private RetainableResultReceiver.Listener<CategoriesList> categoriesFetchListener
            = new RetainableResultReceiver.Listener<CategoriesList>() {
        @Override
        public void onSuccess(Bundle requestExtras, CategoriesList parcelableObjectReceived) {
            // Items are added to the adapter before the list is stored, then progress is rechecked
            // so the bar reflects the finished request.
            categoriesDataSource.addItems(parcelableObjectReceived.getCategories());
            categoriesList = parcelableObjectReceived;
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String errorMessage) {
            // Unlike the book lists, a failure is not retried; categoriesList stays null, so the
            // next runRequestIfNeeded tries again.
            checkProgress();
            baseErrorHandler(errorMessage);
        }
    };

    /**
     * Supplies the instance that ToolbarFragment.Builder.build fills with arguments.
     */
    public static class Builder extends ToolbarFragment.Builder<CategoriesFragment> {

        @Override
        protected CategoriesFragment createFragment() {
            return new CategoriesFragment();
        }
    }
}
