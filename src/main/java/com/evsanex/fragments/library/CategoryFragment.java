/*
 * Shows one category as a title row, its subcategories and a paged, sortable list of its books,
 * with CategoryViewType choosing which sections appear. Every load runs through the single
 * CATEGORY_REQUEST slot, which asks for one page of the category. The first response becomes
 * currentCategory and fills the title and subcategories, and each later response appends its books
 * to that category's stored list. Scrolling to the end asks for the next page, and a sort change
 * empties the list and asks for page 1 again. The loaded category, its books and the sort order
 * are kept through the saved state, and clicks go to the host activity, which must implement
 * Callback.
 */
package com.evsanex.fragments.library;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.SortOrder;
import com.evsanex.fragments.DeleteConfirmDialog;
import com.evsanex.fragments.DeleteProgressDialog;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.BookViewHolder;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.BooksHeaderDataSource;
import com.evsanex.fragments.library.adapter.BooksHeaderViewHolder;
import com.evsanex.fragments.library.adapter.CategoriesDataSource;
import com.evsanex.fragments.library.adapter.CategoryTitleDataSource;
import com.evsanex.fragments.library.adapter.CategoryTitleViewHolder;
import com.evsanex.fragments.library.adapter.CategoryViewHolder;
import com.evsanex.fragments.library.adapter.LibraryAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends BaseLibraryFragment implements DeleteProgressDialog.Listener {

    /**
     * Slot id under which the category request and its listener are registered; isProcessing
     * checks on it stop the first-load and next-page fetches from starting while a request is
     * running.
     */
    private static final int CATEGORY_REQUEST = 1;
    private static final String CATEGORY_ID = "categoryId";
    private static final String CATEGORY = "category";
    private static final String SORT_ORDER = "sortOrder";
    private static final String VIEW_TYPE = "viewType";
    private static final String PARENT_CATEGORY_NAME = "parentCategoryName";

    private String currentCategoryId;
    /**
     * Starts at Popularity until the sort header changes it, is sent with every page request, and
     * is saved so a restored screen keeps the same order.
     */
    private SortOrder sortOrder = SortOrder.Popularity;
    private Callback callback;
    private CategoryViewType viewType;
    /**
     * Null until the first response arrives; after that it holds the subcategories and the books
     * of all pages loaded so far, and getBooksList needs it to be non-null.
     */
    private CategoryInfo currentCategory;
    private BooksDataSource booksDataSource;
    private CategoriesDataSource categoriesDataSource;
    private BooksHeaderDataSource headerDataSource;
    private CategoryTitleDataSource categoryTitleDataSource;
    /**
     * Null when the two-argument newInstance created the screen; it decides how many screens the
     * title's close button shuts.
     */
    private String parentCategoryName;

    private CategoryViewHolder.OnClickListener categoryClickListener = new CategoryViewHolder.OnClickListener() {
        @Override
        public void onItemClick(CategoryInfo categoryInfo) {
            // Category rows are filled only once currentCategory is set, so its name is available
            // here and is passed as the parent title for the next screen.
            callback.openCategory(categoryInfo, currentCategory.getName());
        }
    };

    private BookViewHolder.OnClickListener bookClickListener = new BookViewHolder.OnClickListener() {
        @Override
        public void onItemClick(FullBookInfo bookInfo) {
            callback.openBook(bookInfo);
        }

        @Override
        public void onDeleteClicked(FullBookInfo bookInfo) {
            // The confirmation dialog is shown as a child fragment; this fragment's onDismiss,
            // from DeleteProgressDialog.Listener, later redraws the rows.
            DeleteConfirmDialog.newInstance(bookInfo).show(getChildFragmentManager(), "deleteDialog");
        }
    };

    private CategoryTitleViewHolder.OnCloseButtonClickListener categoryCloseClickListener =
            new CategoryTitleViewHolder.OnCloseButtonClickListener() {
                @Override
                public void parentCategoryClose() {
                    // When a parent name was given, two screens are closed at once; without one,
                    // only this screen is closed.
                    if (!TextUtils.isEmpty(parentCategoryName)) {
                        callback.closeFragments(2);
                    } else {
                        callback.closeCurrentFragment();
                    }
                }

                @Override
                public void categoryClose() {
                    callback.closeCurrentFragment();
                }
            };

    private BooksHeaderViewHolder.OnClickListener sortOrderClickListener = new BooksHeaderViewHolder.OnClickListener() {
        @Override
        public void onSortOrderChanged(SortOrder newSortOrder) {
            // The sort header stays hidden until a category has loaded, so currentCategory is set
            // here. The stored list and the rows are emptied before page 1 is requested so that
            // handleCategoryReceive refills both in the new order; without the clear, the books in
            // the old order would stay ahead of the new ones.
            sortOrder = newSortOrder;
            getBooksList().getBooks().clear();
            booksDataSource.clear();
            runBooksRequest(1);
            checkProgress();
        }
    };

    private RetainableResultReceiver.Listener<CategoryInfo> categoryFetchListener = new
            RetainableResultReceiver.Listener<CategoryInfo>() {
                @Override
                public void onSuccess(Bundle requestExtras, CategoryInfo response) {
                    checkProgress();
                    handleCategoryReceive(response);
                }

                @Override
                public void onError(Bundle requestExtras, String errorMessage) {
                    checkProgress();
                    // currentCategory is left unchanged, so a failed first load still leaves it
                    // null and runRequestIfNeeded can try again.
                    baseErrorHandler(errorMessage);
                }
            };


    /**
     * The arguments hold only the id and the view type, so parentCategoryName stays null and the
     * close button shuts just this screen.
     */
    public static CategoryFragment newInstance(String currentCategoryId, CategoryViewType viewType) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, currentCategoryId);
        args.putString(VIEW_TYPE, viewType.name());
        fragment.setArguments(args);
        return fragment;
    }

    public static CategoryFragment newInstance(String currentCategoryId, CategoryViewType viewType,
                                               String parentCategoryName) {
        return new Builder(currentCategoryId, viewType, parentCategoryName).withBack().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // These fields are read before super.onCreate, so they are already set for anything the
        // base class runs from there. A missing view type falls back to Both, and an unknown name
        // makes valueOf throw.
        viewType = CategoryViewType.valueOf(args.getString(VIEW_TYPE, CategoryViewType.Both.name()));
        currentCategoryId = args.getString(CATEGORY_ID);
        parentCategoryName = args.getString(PARENT_CATEGORY_NAME, null);
        super.onCreate(savedInstanceState);
        // Responses in the CATEGORY_REQUEST slot are routed to categoryFetchListener.
        registerListener(CATEGORY_REQUEST, CategoryInfo.class, categoryFetchListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity that implements Callback; any other host fails here with
        // ClassCastException, either on the cast or on the explicit check.
        final Activity activity = (Activity) context;
        if (!(activity instanceof Callback)) {
            throw new ClassCastException("Parent activity must implements " + Callback.class.getName());
        }
        callback = (Callback) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (currentCategory == null) {
            // The header and title stay hidden until a category is known; handleCategoryReceive
            // makes them visible.
            headerDataSource.setVisible(false);
            categoryTitleDataSource.setVisible(false);
        }
        setTitle(getString(R.string.all_categories));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // The category, with its accumulated book pages, comes back under CATEGORY; a null here
        // leaves the screen empty until runRequestIfNeeded fetches page 1 again.
        final CategoryInfo category = savedInstanceState.getParcelable(CATEGORY);
        currentCategory = category;
        if (category != null) {
            // The subcategories and the stored books from every loaded page refill the rows
            // without a request, and runRequestIfNeeded then skips because currentCategory is set.
            categoriesDataSource.addItems(category.getSubcategories().getCategories());
            booksDataSource.addItems(getBooksList().getBooks());
            categoryTitleDataSource.setCategoryTitle(currentCategory.getName());
            categoryTitleDataSource.setParentCategoryTitle(parentCategoryName);
        }

        // onSaveInstanceState always writes SORT_ORDER, so the name is present in any bundle it
        // produced.
        sortOrder = SortOrder.valueOf(savedInstanceState.getString(SORT_ORDER));
        headerDataSource.setSortOrder(sortOrder);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SORT_ORDER, sortOrder.name());
        if (currentCategory != null) {
            // The whole category is saved, including every book page loaded so far.
            outState.putParcelable(CATEGORY, currentCategory);
        }
    }

    @Override
    public void onDismiss() {
        // Redraws every row after the delete progress dialog closes.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        booksDataSource = new BooksDataSource(getActivity(), bookClickListener);
        categoriesDataSource = new CategoriesDataSource(getActivity(), categoryClickListener);
        headerDataSource = new BooksHeaderDataSource(getActivity(), sortOrderClickListener);
        categoryTitleDataSource = new CategoryTitleDataSource(getActivity(), categoryCloseClickListener);

        // All four sources are created whatever the view type, because the listeners and the
        // restore code call them; the flags only decide which ones the adapter gets, added in the
        // order title, subcategories, sort header, books. For example, Categories adds only the
        // subcategory list, and Books adds the title, the header and the books.
        if (viewType.viewCategoryTitle()) {
            adapter.addDataSource(categoryTitleDataSource);
        }

        if (viewType.viewSubCategories()) {
            adapter.addDataSource(categoriesDataSource);
        }

        if (viewType.viewBooks()) {
            adapter.addDataSource(headerDataSource);
            adapter.addDataSource(booksDataSource);
        }
    }

    @Override
    protected void runRequestIfNeeded() {
        // Handles only the first load, when nothing is loaded and no request is in flight; page 1
        // of the category request brings the category along with its first books.
        if (!isProcessing(CATEGORY_REQUEST) && currentCategory == null) {
            runBooksRequest(1);
            checkProgress();
        }
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();
        // Without a category there is no stored list to page through.
        if (currentCategory == null) return;

        // Asks for the next page only while more pages remain, so stored page 2 of 5 requests page
        // 3, and not while a request is running, which keeps a page from being fetched twice.
        if (!isProcessing(CATEGORY_REQUEST) && getBooksList().getPage() < getBooksList().getPagesCount()) {
            runBooksRequest(getBooksList().getPage() + 1);
            checkProgress();
        }
    }

    private BooksList getBooksList() {
        // Requires currentCategory; every caller either checks it or runs only after a category
        // has loaded.
        return currentCategory.getBooksList();
    }

    private void runBooksRequest(int page) {
        // Every page is fetched as a full category request with the current id and sort order, and
        // the response reaches categoryFetchListener.
        runRequest(CATEGORY_REQUEST, CategoryInfo.class,
                RequestBuilder.getCategoryIntent(getActivity(), currentCategoryId, page, false, sortOrder));
    }

    @Override
    protected void checkProgress() {
        boolean isProcessing = isProcessing(CATEGORY_REQUEST);
        // The first flag, the full-screen progress, is on only during the first load; the second
        // is on for any request in flight, so it gives (false, true) while a next page loads.
        setProgress(isProcessing && currentCategory == null, isProcessing);
    }

    private void handleCategoryReceive(CategoryInfo category) {
        // The page's books are copied into a separate list, and the rows receive that copy, kept
        // apart from both the response's list and the stored list.
        List<FullBookInfo> booksListPage = new ArrayList<>(category.getBooksList().getBooks());
        // Only the first response sets currentCategory, shows the header and title, and fills the
        // subcategories; later pages reuse the stored category and add only books.
        if (currentCategory == null) {
            headerDataSource.setVisible(true);
            categoryTitleDataSource.setVisible(true);
            categoryTitleDataSource.setCategoryTitle(category.getName());
            categoryTitleDataSource.setParentCategoryTitle(parentCategoryName);
            currentCategory = category;
            categoriesDataSource.addItems(category.getSubcategories().getCategories());
        }

        // Page 1 replaces the adapter contents, for instance after a sort change, when it also
        // refills the stored list that the change emptied. For later pages the books are appended
        // to the stored list, so page 3 adds its items after those of pages 1 and 2.
        if (category.getBooksList().getPage() == 1) {
            booksDataSource.clear();
            // On the first response currentCategory is this same object, so its list already holds
            // the page and adding the books again would double them.
            if (currentCategory != category) {
                getBooksList().addAll(booksListPage);
            }
        } else {
            getBooksList().addAll(booksListPage);
        }

        // Recording the newest page number lets onScrolledToEnd ask for the page after it.
        getBooksList().setPage(category.getBooksList().getPage());
        booksDataSource.addItems(booksListPage);
    }

    /**
     * Writes the same argument keys that onCreate reads, plus the parent name, on top of the base
     * builder's arguments.
     */
    public static class Builder extends ToolbarFragment.Builder<CategoryFragment> {
        private final String categoryId;
        private final CategoryViewType viewType;
        private final String parentCategoryTitle;

        public Builder(String categoryId, CategoryViewType viewType, String parentCategoryTitle) {
            this.categoryId = categoryId;
            this.viewType = viewType;
            this.parentCategoryTitle = parentCategoryTitle;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putString(CATEGORY_ID, categoryId);
            args.putString(VIEW_TYPE, viewType.name());
            args.putString(PARENT_CATEGORY_NAME, parentCategoryTitle);
        }

        @Override
        protected CategoryFragment createFragment() {
            return new CategoryFragment();
        }
    }

    /**
     * Host contract for the title row's close buttons, which close either one screen or a given
     * number of screens.
     */
    public interface Callback extends LibraryFragmentCallback {
        void closeCurrentFragment();

        void closeFragments(int count);
    }

}
