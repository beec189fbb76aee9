/*
 * Lists the authors of one category and section, loaded page by page, and lets the user switch
 * between the category's first two sections. The first request loads page 0 under REQUEST_ID; when
 * that answer arrives, handleResponse shows it and starts a second chain under COMPOSED_REQUEST
 * that fetches every page into composedAuthorsList. When the chain reaches the last page, it
 * replaces the displayed rows with the complete list. Until then, scrolling to the end fetches
 * further pages under REQUEST_ID. The parent fragment must implement Callback and is told about
 * loads, selections and section changes, and the lists, category, section and selection are kept
 * across instance-state saves.
 */
package com.evsanex.hlscreens.main.authors;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.view.VerticalFastScroller;

import java.util.ArrayList;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class AuthorsFragment extends BaseLibraryFragment {

    /**
     * Bundle keys for the fragment arguments and saved state.
     */
    private static final String CATEGORY = "category";
    private static final String AUTHORS = "authors";
    private static final String LAST_SELECTED = "lastSelected";
    public static final String SECTION = "section";

    /**
     * Request ids; each is registered with its own listener in onCreate, so an answer reaches the
     * handler of the chain that asked for it.
     */
    private static final int REQUEST_ID = 1;
    private static final int COMPOSED_REQUEST = 2;
    public static final String COMPBOUND_LIST = "compboundList";

    /**
     * The category travels in the arguments and is read back in onCreate.
     */
    public static AuthorsFragment newInstance(Category category) {
        AuthorsFragment fragment = new AuthorsFragment();
        Bundle args = new Bundle();
        args.putParcelable(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    private Category category;
    private Section selectedSection;
    private AuthorsList authorsList;
    private AuthorsList composedAuthorsList;

    private AuthorsDataSource authorsDataSource;

    private Author lastSelected;
    private Callback callback;
    private View sectionsContainer;
    private TextView firstSectionView;
    private TextView secondSectionView;
    private VerticalFastScroller fastScroller;
    private final Handler handler = new Handler();
    private View shadow;

    /**
     * Resets to the category's first section, so the category needs at least one section. It must
     * run after configureDataSources has created authorsDataSource. Nulling authorsList stops
     * runRequestIfNeeded from skipping the new first-page request.
     */
    public void updateCategory(Category category) {
        this.category = category;
        this.selectedSection = category.getSections().get(0);
        updateSections();
        authorsList = null;
        authorsDataSource.clear();
        runRequestIfNeeded();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement Callback; otherwise this cast throws
        // ClassCastException.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            category = getArguments().getParcelable(CATEGORY);
            // Defaults to the first section, which again requires a non-empty section list.
            selectedSection = category != null ? category.getSections().get(0) : null;
        }

        registerListener(REQUEST_ID, AuthorsList.class, authorsListListener);
        registerListener(COMPOSED_REQUEST, AuthorsList.class, composedAuthorsListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_authors, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sectionsContainer = findViewById(R.id.sectionsContainer);
        firstSectionView = (TextView) findViewById(R.id.firstSection);
        secondSectionView = (TextView) findViewById(R.id.secondSection);
        fastScroller = (VerticalFastScroller) findViewById(R.id.fast_scroller);
        // The scroller follows the list's scroll events to position its thumb.
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

        SectionTitleIndicator sectionTitleIndicator =
                (SectionTitleIndicator) findViewById(R.id.fast_scroller_section_title_indicator);
        fastScroller.setSectionIndicator(sectionTitleIndicator);

        fastScroller.getChildAt(0).setPadding(0, 0, 0, 0);
        shadow = findViewById(R.id.shadow);
        // With no item view cache, rows that scroll off go straight to the pool, which keeps up to
        // 100 views for each of view types 0 to 3.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(2, 100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(3, 100);
        // Runs only here and later, because it needs the views found above; it also reports the
        // current section to the parent.
        updateSections();
        checkFastScrollerVisibility();

    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the check to a later main-thread message instead of running it in the
        // middle of resume.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkFastScrollerVisibility();
            }
        });
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Fields that were not saved come back as null, matching their unsaved state. The data
        // source must already exist to be refilled here.
        authorsList = savedInstanceState.getParcelable(AUTHORS);
        category = savedInstanceState.getParcelable(CATEGORY);
        selectedSection = savedInstanceState.getParcelable(SECTION);
        lastSelected = savedInstanceState.getParcelable(LAST_SELECTED);
        composedAuthorsList = savedInstanceState.getParcelable(COMPBOUND_LIST);
        if (authorsList != null) {
            authorsDataSource.addItems(authorsList.getAuthors());
        }
        authorsDataSource.setLastSelected(lastSelected);
        checkFastScrollerVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written, so restoreState reads null for anything missing.
        super.onSaveInstanceState(outState);
        if (authorsList != null) {
            outState.putParcelable(AUTHORS, authorsList);
        }
        if (category != null) {
            outState.putParcelable(CATEGORY, category);
        }
        if (selectedSection != null) {
            outState.putParcelable(SECTION, selectedSection);
        }
        if (lastSelected != null) {
            outState.putParcelable(LAST_SELECTED, lastSelected);
        }
        if (composedAuthorsList != null) {
            outState.putParcelable(COMPBOUND_LIST, composedAuthorsList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // One column gives a plain vertical list, which suits the LinearLayoutManager.
        adapter.setColumns(1);
        authorsDataSource = new AuthorsDataSource(getContext());

        adapter.addDataSource(authorsDataSource);
        // The data source records the selection first and then calls authorClickListener.
        authorsDataSource.setAuthorClickListener(authorClickListener);
    }

    @Override
    protected void runRequestIfNeeded() {
        // Skips the request while a list is already loaded; callers must null authorsList to force
        // a reload, which replaces a request still in flight for the list before.
        if (authorsList != null) {
            return;
        }
        // Page 0 starts a fresh load. selectedSection is set together with category, so it is not
        // null here.
        if (category != null) {
            runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(),
                    category.getId(), selectedSection.getId(), 0));
        }
        // With no category, no request is made, and checkProgress keeps showing progress.
        checkProgress();
    }

    @Override
    protected void checkProgress() {
        // The first flag is true only while nothing has loaded yet, for example while page 0 is
        // pending. The second is true during any author request, for example while loading page 3
        // under rows already shown.
        boolean authorsProgress = isProcessing(REQUEST_ID) || category == null;
        boolean progress = authorsProgress && authorsList == null;
        setProgress(progress, authorsProgress);
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();

        if (authorsList == null) {
            return;
        }

        // The isProcessing check stops repeated end-of-list events from asking for the same page
        // twice. For example, with page 2 of 5 loaded, this asks for page 3; at page 5 of 5 it
        // stops.
        if (!isProcessing(REQUEST_ID) && authorsList.getPage() < authorsList.getTotalPages()) {
            runRequest(REQUEST_ID, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(),
                    category.getId(), selectedSection.getId(), authorsList.getPage() + 1));
            checkProgress();
        }
    }

    private void updateSections() {
        if (getView() == null) {
            return;
        }

        // The toggle appears only when there are two or more sections, and only the first two are
        // offered.
        if (category == null || category.getSections().size() < 2) {
            sectionsContainer.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        } else {
            shadow.setVisibility(View.VISIBLE);
            sectionsContainer.setVisibility(View.VISIBLE);

            Section section1 = category.getSections().get(0);
            firstSectionView.setOnClickListener(new SectionButtonListener(section1));
            Section section2 = category.getSections().get(1);
            secondSectionView.setOnClickListener(new SectionButtonListener(section2));

            firstSectionView.setText(section1.getName());
            secondSectionView.setText(section2.getName());

            // Highlighting compares sections by identity, so a section is marked only if it is the
            // same object held in category.
            firstSectionView.setBackgroundResource((selectedSection == section1 ?
                    R.drawable.menu_set_left_press : R.drawable.button_menu_left_unchecked));
            secondSectionView.setBackgroundResource((selectedSection == section2 ?
                    R.drawable.menu_set_right_press : R.drawable.button_menu_right_unchecked));

            firstSectionView.setTextColor(getResources().getColor((selectedSection == section1 ?
                    R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color)));
            secondSectionView.setTextColor(getResources().getColor((selectedSection == section2 ?
                    R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color)));
        }
        // The parent is notified even when the toggle is hidden, as long as a section is set.
        if (selectedSection != null) {
            callback.onSectionSelected(category, selectedSection);
        }
    }

    private void checkFastScrollerVisibility() {
        if (fastScroller == null) {
            return;
        }

        // The scroller shows only once the last page is held and the content overflows in either
        // direction.
        boolean isFullList = authorsList != null && authorsList.getPage() == authorsList.getTotalPages();
        // the list counts as scrollable if it can move either up or down
        boolean canScroll = recyclerView != null && (
                recyclerView.canScrollVertically(-1) ||
                        recyclerView.canScrollVertically(1));

        boolean shouldShow = isFullList && canScroll;
        if (shouldShow) {
            fastScroller.setVisibility(View.VISIBLE);
        } else {
            fastScroller.setVisibility(View.GONE);
        }
    }

    private AuthorsViewHolder.Callback authorClickListener = new AuthorsViewHolder.Callback() {
        @Override
        public void onAuthorClicked(Author author) {
            // Logs an analytics event labelled with the author's full name, then remembers the
            // author for saving state before notifying the parent.
            HLApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("UI")
                    .setAction("HL_Author_Select")
                    .setLabel(author.getFullName())
                    .build());
            lastSelected = author;
            callback.onAuthorSelected(author, category, selectedSection);
        }
    };

    private RetainableResultReceiver.Listener<AuthorsList> authorsListListener
            = new RetainableResultReceiver.Listener<AuthorsList>() {
        @Override
        public void onSuccess(Bundle requestExtras, AuthorsList response) {
            handleResponse(response);
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String errorMessage) {
            // The list is left as it was; a later scroll to the end can ask again.
            checkProgress();
        }
    };

    /**
     * Builds the complete list separately from what is shown, one page at a time.
     */
    private RetainableResultReceiver.Listener<AuthorsList> composedAuthorsListener =
            new RetainableResultReceiver.Listener<AuthorsList>() {

                @Override
                public void onSuccess(Bundle requestExtras, AuthorsList response) {

                    // A switch of section or category drops authorsList, so an answer that comes
                    // while the new first page is awaited is for the one left behind.
                    if (authorsList == null) {
                        return;
                    }

                    // Copies the received authors before they are added to the accumulated list.
                    ArrayList<Author> addlist = new ArrayList<>(response.getAuthors());

                    // A page of 0 or 1 starts a new accumulation; later pages are added only if
                    // one has already started.
                    if (response.getPage() <= 1) {
                        composedAuthorsList = response;
                    } else if (composedAuthorsList != null) {
                        composedAuthorsList.addAll(addlist);
                        composedAuthorsList.setPage(response.getPage());
                    }

                    // At most one composed request runs at a time. For example, with 3 total
                    // pages, the answer for page 1 asks for page 2, the answer for page 2 asks for
                    // page 3, and the answer for page 3 triggers the swap below.
                    if (!isProcessing(COMPOSED_REQUEST) && category!=null) {
                        if (composedAuthorsList.getPage() < composedAuthorsList.getTotalPages()) {
                            runRequest(COMPOSED_REQUEST, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(),
                                    category.getId(), selectedSection.getId(), composedAuthorsList.getPage() + 1));

                        } else {
                            // After the swap, authorsList sits at its last page, so handleResponse
                            // drops late page answers and onScrolledToEnd stops requesting more.
                            authorsDataSource.clear();
                            authorsList = composedAuthorsList;
                            authorsDataSource.addItems(composedAuthorsList.getAuthors());
                            checkFastScrollerVisibility();
                        }

                    }
                }

                // Errors end the chain, and the list stays in its paged form.
                @Override
                public void onError(Bundle requestExtras, String errorMessage) {

                }
            };

    private class SectionButtonListener implements View.OnClickListener {

        private final Section section;


        private SectionButtonListener(Section section) {
            this.section = section;
        }

        /**
         * Clicking resets the list the same way updateCategory does, even when the section is
         * already selected.
         */
        @Override
        public void onClick(View v) {
            selectedSection = section;
            authorsList = null;
            authorsDataSource.clear();
            updateSections();
            runRequestIfNeeded();
        }
    }

    private void handleResponse(AuthorsList response) {

        // The authors are copied once so that the same items go both to the model and to the rows.
        ArrayList<Author> addlist = new ArrayList<>(response.getAuthors());

        if (authorsList != null) {
            // Once the full list is held, for example after the composed swap, late page answers
            // are ignored so their rows are not added twice.
            if (authorsList.getPage() == authorsList.getTotalPages()) {
                return;
            }
        }

        // A first page replaces everything shown and starts the composed chain from page 0.
        if (response.getPage() <= 1) {
            authorsDataSource.clear();
            authorsList = response;
            callback.onAuthorsLoaded(authorsList, category, selectedSection);
            if (category != null) {
                runRequest(COMPOSED_REQUEST, AuthorsList.class, HLRequestBuilder.getAuthorsIntent(getContext(),
                        category.getId(), selectedSection.getId(), 0));
            }
        } else {
            // Later pages are added to the model and advance its page number, which
            // onScrolledToEnd uses for the next request.
            authorsList.addAll(addlist);
            authorsList.setPage(response.getPage());
        }

        authorsDataSource.addItems(addlist);

        checkFastScrollerVisibility();
    }

    /**
     * Has no effect if called before the data source is created.
     */
    public void useListAdditionalHeight(boolean use) {
        if (authorsDataSource != null) {
            authorsDataSource.setApplyAdditionalHeight(use);
        }
    }

    /**
     * Implemented by the parent fragment, which receives it through onAttach.
     */
    public interface Callback {

        void onAuthorSelected(Author author, Category category, Section section);

        void onAuthorsLoaded(AuthorsList list, Category category, Section section);

        void onSectionSelected(Category category, Section section);
    }
}
