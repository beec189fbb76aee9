/*
 * Loads the paged category list for one language and shows it as a horizontal bar inside its
 * parent fragment. Requests go out through RequestFragment under REQUEST_ID and come back to
 * categoriesListListener, which hands them to handleResponse. The first page replaces the list and
 * the selection and notifies the parent, while later pages are appended. Clicks flow from
 * CategoriesAdapter to categoryClickListener and then to the parent fragment, which must implement
 * Callback. The list, language and selection are kept in saved state, so a restored fragment with
 * a list makes no new request.
 */
package com.evsanex.hlscreens.main.categories;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.fragments.RequestFragment;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends RequestFragment {

    public static final String PENDING_CATEGORY = "pendingCategory";
    private static final String LANG = "lang";
    private static final String CATEGORY_LIST = "categoryList";
    private static final String LAST_SELECTED = "lastSelected";

    private static final int REQUEST_ID = 1;

    private String lang;
    /**
     * Id of the category to select once the first page arrives; handleResponse uses it once and
     * then clears it.
     */
    private String pendingCategoryId;
    private RecyclerView recyclerView;
    private View progressContainer;
    private CategoriesAdapter adapter;
    private CategoriesList categoriesList;
    private Category lastSelected;
    private Callback callback;
    /**
     * Keeps the fragment's own copy of the selection, which onSaveInstanceState stores, in step
     * with the adapter's before the parent is told.
     */
    private CategoryViewHolder.Callback categoryClickListener = new CategoryViewHolder.Callback() {
        @Override
        public void onCategoryClick(Category category) {
            lastSelected = category;
            callback.onCategorySelected(category);
        }
    };

    public static CategoriesFragment newInstance(String lang, String pendingCategoryId) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putString(LANG, lang);
        args.putString(PENDING_CATEGORY, pendingCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    public void updateLang(String lang, String pendingCategoryId) {
        // The same language with no pending category changes nothing, so the loaded list is kept.
        // A null lang always falls through and clears the list.
        if (lang != null && lang.equalsIgnoreCase(this.lang) && pendingCategoryId == null) return;
        this.lang = lang;
        this.pendingCategoryId = pendingCategoryId;
        // Clearing the list is what lets runRequestIfNeeded start a new first-page request; the
        // selection goes with it, so the category opened from the new list is the one marked.
        categoriesList = null;
        lastSelected = null;
        runRequestIfNeeded();
        updateHeight();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Selection and load events go to the parent fragment, not the activity; a parent that
        // does not implement Callback makes this cast throw.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lang = getArguments().getString(LANG);
            pendingCategoryId = getArguments().getString(PENDING_CATEGORY);
        }

        // Registered here so the listener is in place before runRequestIfNeeded in onViewCreated
        // can start a request.
        registerListener(REQUEST_ID, CategoriesList.class, categoriesListListener);

        // Saved state overrides the argument for lang, because updateLang may have changed it
        // since creation; pendingCategoryId keeps the argument value.
        if (savedInstanceState != null) {
            lang = savedInstanceState.getString(LANG);
            categoriesList = savedInstanceState.getParcelable(CATEGORY_LIST);
            lastSelected = savedInstanceState.getParcelable(LAST_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bar's parent starts hidden, and updateHeight shows it again once more than one
        // category is loaded.
        super.onViewCreated(view, savedInstanceState);
        ((View) getView().getParent()).setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.categoriesRecyclerView);
        progressContainer = findViewById(R.id.initialProgressBar);
        checkProgress();

        adapter = new CategoriesAdapter();
        adapter.setCategoryClickListener(categoryClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A list restored from saved state is shown straight away, and runRequestIfNeeded below
        // then skips the request.
        if (categoriesList != null) {
            adapter.addAll(categoriesList.getCategories());
        }
        updateHeight();
        adapter.setLastSelected(lastSelected);

        runRequestIfNeeded();
    }

    // The category bar is only shown when there is more than one category to choose from.
    private void updateHeight() {
        if (getView() == null) return;
        if (categoriesList != null && categoriesList.getCategories().size() > 1){
            ((View) getView().getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) getView().getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lang != null) {
            outState.putString(LANG, lang);
        }
        if (categoriesList != null) {
            outState.putParcelable(CATEGORY_LIST, categoriesList);
        }
        if (lastSelected != null) {
            outState.putParcelable(LAST_SELECTED, lastSelected);
        }
    }

    protected void runRequestIfNeeded() {
        // A loaded list is never requested again; a request for a new language takes the place
        // of one still in flight for the language before.
        if (categoriesList == null) {
            if (lang != null) {
                runRequest(REQUEST_ID, CategoriesList.class, HLRequestBuilder.getCategoriesIntent(getContext(), lang, 0));
            }
            checkProgress();
        }
    }

    protected void checkProgress() {
        // A null lang keeps the spinner showing, because no request can start until updateLang
        // supplies a language.
        setProgress(isProcessing(REQUEST_ID) || lang == null);
    }

    protected void setProgress(boolean progress) {
        if (progressContainer != null) {
            progressContainer.setVisibility(progress ? View.VISIBLE : View.GONE);
        }
    }

    protected void onScrolledToEnd() {
        // There is nothing to page until the first page has arrived.
        if (categoriesList == null) return;
        // Pages count from 1, as handleResponse and the request builder take them: with
        // totalPages 3, requests stop after page 3 is loaded.
        if (!isProcessing(REQUEST_ID) && categoriesList.getPage() < categoriesList.getTotalPages()) {
            runRequest(REQUEST_ID, CategoriesList.class, HLRequestBuilder.getCategoriesIntent(getContext(), lang, categoriesList.getPage() + 1));
            checkProgress();
        }
    }

    private RetainableResultReceiver.Listener<CategoriesList> categoriesListListener = new RetainableResultReceiver.Listener<CategoriesList>() {

        @Override
        public void onSuccess(Bundle requestExtra, CategoriesList result) {
            handleResponse(result);
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String error) {
            checkProgress();
        }
    };

    private void handleResponse(CategoriesList response) {
        List<Category> categories = new ArrayList<>(response.getCategories());
        // Page 0 or 1 counts as a fresh list; this is the answer to the page-0 request that
        // runRequestIfNeeded sends.
        if (response.getPage() <= 1) {
            if (categories.size() > 0) {
                if (pendingCategoryId != null) {
                    // If the pending id matches no category, the lookup may leave the selection
                    // null, and the next check then falls back to the first category.
                    lastSelected = Utils.getCategory(categories, pendingCategoryId);
                    pendingCategoryId = null;
                }
                // When no pending id was given, this also keeps a selection that survived from
                // before, such as one restored from saved state.
                if (lastSelected == null) {
                    lastSelected = categories.get(0);
                }
                // Set before clear and addAll so that their notifications redraw the rows with the
                // new mark.
                adapter.setLastSelected(lastSelected);
            }
            adapter.clear();
            categoriesList = response;
            // Prices are requested only for the first page's paid categories; later pages are not
            // passed to the purchase manager.
            requestPricesUpdate();
            callback.onCategoriesLoaded(response);
        } else {
            // Later pages extend the stored list and advance its page. A page-2 response sets page
            // to 2, so the next onScrolledToEnd asks for page 3.
            categoriesList.addAll(categories);
            categoriesList.setPage(response.getPage());
        }
        // Both branches append to the adapter, but the first branch cleared it beforehand, so a
        // fresh list replaces the old rows instead of doubling them.
        adapter.addAll(categories);
        updateHeight();
    }

    private void requestPricesUpdate() {
        List<String> inAppIds = new ArrayList<>();
        for (Category category : categoriesList.getCategories()) {
            // Free categories and paid ones with an empty product id are left out, so only
            // non-empty ids of paid categories are sent.
            if (category.isPaid() && !TextUtils.isEmpty(category.getInAppProductId())) {
                inAppIds.add(category.getInAppProductId());
            }
        }
        HLApplication.get().getPurchaseManager().requestNewPrices(inAppIds);
    }

    public interface Callback {

        void onCategorySelected(Category category);

        void onCategoriesLoaded(CategoriesList categoriesList);
    }
}
