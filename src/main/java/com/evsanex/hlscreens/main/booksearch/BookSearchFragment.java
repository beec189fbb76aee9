/*
 * The fragment is retained across configuration changes, so the running SearchTask, the last
 * results and the SDK model outlive the views, which onViewCreated rebuilds each time. The
 * plain-text task is attached in onResume and detached in onPause; a task that finishes while
 * detached parks its list until it is attached again. Both search paths end in setSearchResults,
 * which clears the in-progress flag and lets updateUi switch between the progress bar and the
 * list. Tapping a row passes the result's position to the host activity's Callback.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvimex.SelvimexSdk;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Searches either a plain text passed as an argument, via a background task, or an SelvimexSdk
 * document, via the SDK's own search. Results go to the host activity.
 */
public class BookSearchFragment extends ToolbarFragment {

    /**
     * Only the plain text goes into the arguments; the SDK model is handed to the fragment object
     * directly in createFragment.
     */
    public static final String TEXT = "text";

    /**
     * Each constructor sets exactly one search source and leaves the other null.
     */
    public static class Builder extends ToolbarFragment.Builder<BookSearchFragment> {

        private final String text;
        private final SelvimexSdk epubModel;

        public Builder(String text) {
            this.text = text;
            this.epubModel = null;
        }

        public Builder(SelvimexSdk epubModel) {
            this.text = null;
            this.epubModel = epubModel;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putString(TEXT, text);
        }

        @Override
        protected BookSearchFragment createFragment() {
            BookSearchFragment fragment = new BookSearchFragment();
            // The model lives on the instance, not in the bundle; setRetainInstance keeps it
            // across configuration changes.
            fragment.epubModel = epubModel;
            return fragment;
        }
    }

    /**
     * The position is a character offset into the text for a plain search, or the page number less
     * one for an SDK search.
     */
    public interface Callback {
        void goToSearchResult(int position);
    }

    private TextView searchNothingFound;
    private View progressView;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    private EditText searchView;
    /**
     * True from the start of a search until its results arrive.
     */
    private boolean inProgress;
    /**
     * Null until the first search finishes, so the nothing-found label is only shown after a
     * search returns an empty list.
     */
    private List<SearchResult> results;
    private String text;
    /**
     * The running plain-text task, or null when none runs or after its results were delivered.
     */
    private SearchTask searchTask;
    private Callback callback;
    private SelvimexSdk epubModel;

    public static BookSearchFragment newInstance(String text) {
        BookSearchFragment.Builder builder = new Builder(text);
        return builder.withBack().build();
    }

    public static BookSearchFragment newInstance(SelvimexSdk epubModel) {
        BookSearchFragment.Builder builder = new Builder(epubModel);
        return builder.withBack().build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity implementing Callback; any other host fails here with the
        // rethrown ClassCastException.
        Activity activity = (Activity) context;
        try {
            callback = (BookSearchFragment.Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BookSearchFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Null for an SDK search, since the Builder stores a null text then; performSearch refuses
        // to start a task without it.
        text = getArguments().getString(TEXT);
        if (epubModel != null) {
            // Only onSearchEnded is used; the other events are ignored here.
            epubModel.setEventListener(new SelvimexSdk.EventListener() {
                @Override
                public void doInitDisplay() {

                }

                @Override
                public void onChapterReady(int index) {

                }

                @Override
                public void onPageCountReady(int count) {

                }

                @Override
                public void onLinkClick(String link) {

                }

                @Override
                public void onInvalidate() {

                }

                @Override
                public void onSearchEnded(String query, Map<Integer, RectF[]> results, boolean isLastPage) {
                    // Each page with hits (numbered from 1) is one result, shown by its number and
                    // opened at its reader location, the number less one.
                    List<SearchResult> pages = new ArrayList<>();
                    // The TreeSet lists pages in ascending order; for keys 5 and 2 where page 2
                    // has no rectangles, one result is made with position 4 and snippet "5". Each
                    // call replaces the shown list, whatever isLastPage says.
                    for (Integer page : new TreeSet<>(results.keySet())) {
                        if (results.get(page).length > 0) {
                            SearchResult result = new SearchResult();
                            result.position = page - 1;
                            result.snippet = String.valueOf(page);
                            pages.add(result);
                        }
                    }
                    setSearchResults(pages);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_book_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (EditText) findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(searchListener);
        searchView.setOnTouchListener(searchDrawableTouchListener);
        searchNothingFound = (TextView) findViewById(R.id.searchNothingFound);
        progressView = findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.searchRecyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SearchAdapter(getContext());
        adapter.setOnItemClickListener(onItemClickListener);
        recyclerView.setAdapter(adapter);

        setTitle(getString(R.string.search));
        // Returning true consumes every touch on the fragment's root, so taps do not fall through
        // to views beneath it.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaching delivers any results that finished while the fragment was paused.
        if (searchTask != null) {
            searchTask.setFragment(this);
        }
        updateUi();
        // Focuses the query field and brings up the keyboard each time the screen returns.
        searchView.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchTask != null) {
            // Detached, the task stores its finished results as pending instead of updating views
            // of a paused fragment.
            searchTask.setFragment(null);
        }
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action starts a search; other actions keep their default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };

    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // index 2 is the right compound drawable
                if (event.getX() >= (searchView.getWidth() - searchView.getCompoundDrawables()[2].getBounds().width())) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    private void performSearch() {
        String text = searchView.getText().toString();
        // The SDK path takes priority and uses no background task.
        if (epubModel != null) {
            performEpubSearch();
            return;
        }
        // Detaching before cancel(false) keeps an older task from delivering results over the new
        // search.
        if (searchTask != null) {
            searchTask.setFragment(null);
            searchTask.cancel(false);
        }
        // The field is the book text and the local variable the query typed by the user.
        searchTask = new SearchTask(this.text, text);
        searchTask.setFragment(this);

        // Queries shorter than 3 characters run nothing, nor does a screen restored without its
        // book (an EPUB's model is not in the arguments). The new task is dropped, one still
        // running is given up and the previous results stay shown.
        if (TextUtils.isEmpty(text) || text.length() < 3 || this.text == null) {
            searchTask = null;
            this.inProgress = false;
        } else {
            this.inProgress = true;
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            searchTask.execute();
        }
        updateUi();
    }

    private void performEpubSearch() {
        String text = searchView.getText().toString();

        // The same three-character minimum applies; a shorter query leaves the shown results
        // untouched.
        if (TextUtils.isEmpty(text) || text.length() < 3) {
            this.inProgress = false;
        } else {
            this.inProgress = true;
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            // Results come back through the listener's onSearchEnded set up in onCreate.
            epubModel.searchText(text);
        }
        updateUi();
    }

    private void setSearchResults(List<SearchResult> results) {
        // The finished task is released so onResume and onPause no longer touch it.
        this.searchTask = null;
        this.inProgress = false;
        this.results = results;
        updateUi();
    }


    /**
     * INVISIBLE keeps the layout's space during progress. The adapter is refilled from results on
     * every call, so repeated calls such as from onResume never duplicate rows; while results is
     * null, the nothing-found label is left as it was.
     */
    private void updateUi() {
        if (isInProgress()) {
            progressView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            adapter.clear();
            if (results != null) {
                if (results.size() > 0) {
                    searchNothingFound.setVisibility(View.GONE);
                } else {
                    searchNothingFound.setVisibility(View.VISIBLE);
                }
                adapter.addAll(this.results);
            }
        }
    }

    private SearchViewHolder.Callback onItemClickListener = new SearchViewHolder.Callback() {
        @Override
        public void onSearchResultClicked(SearchResult item) {
            // The position goes to the activity unchanged; its meaning depends on which search
            // made it.
            callback.goToSearchResult(item.getPosition());
        }
    };

    private boolean isInProgress() {
        return inProgress;
    }



    /**
     * Its fields are set only by the code in this file, through the outer class's access to
     * private members.
     */
    public static class SearchResult {
        private int position;
        private String snippet;

        public int getPosition() {
            return position;
        }

        public String getSnippet() {
            return snippet;
        }
    }

    public static class SearchTask extends AsyncTask<Void, Void, List<SearchResult>> {

        /**
         * Snippets start at the match and run up to 40 characters past its end.
         */
        private static final int LEFT_OFFSET = 0;
        private static final int RIGHT_OFFSET = 40;

        private final String originalText;
        private final String originalQuery;

        private BookSearchFragment fragment;
        /**
         * Results finished while no fragment was attached, handed over on the next setFragment
         * call.
         */
        private List<SearchResult> pending;

        public SearchTask(String originalText, String originalQuery) {
            this.originalText = originalText;
            this.originalQuery = originalQuery;
        }

        public void setFragment(BookSearchFragment fragment) {
            this.fragment = fragment;
            // A fragment attached after the task finished receives the parked list at once, and it
            // is cleared so it is delivered only once.
            if (pending != null) {
                fragment.setSearchResults(pending);
                pending = null;
            }
        }

        @Override
        protected List<SearchResult> doInBackground(Void... params) {
            List<SearchResult> snippets = new ArrayList<>();

            long startTime = System.currentTimeMillis();
            // Both strings are lower-cased so matching ignores case; the positions found are used
            // to cut snippets from the original text.
            String lowerText = originalText.toLowerCase();
            String lowerQuery = originalQuery.toLowerCase();
            int index = lowerText.indexOf(lowerQuery);
            int length = lowerText.length();
            while (index != -1) {
                SearchResult searchResult = new SearchResult();
                searchResult.position = index;

                int leftIndex = index + LEFT_OFFSET;
                // For a 3-character match at index 10 in a 30-character text, this gives 53,
                // clamped to 30, so the snippet covers characters 10 to 29.
                int rightIndex = index + lowerQuery.length() + RIGHT_OFFSET;
                // Clamping keeps the cut inside the text whatever the offsets are.
                if (leftIndex < 0) {
                    leftIndex = 0;
                }
                if (rightIndex > length) {
                    rightIndex = length;
                }
                searchResult.snippet = originalText.substring(leftIndex, rightIndex);

                snippets.add(searchResult);
                // Searching resumes after the whole match, so matches never overlap; "aa" in
                // "aaaa" is found at 0 and 2 only.
                index = lowerText.indexOf(lowerQuery, index + lowerQuery.length());
            }

            long searchTime = System.currentTimeMillis() - startTime;
            Log.d("SearchLoader", "searhcTime = " + searchTime);
            return snippets;
        }

        @Override
        protected void onPostExecute(List<SearchResult> snippets) {
            super.onPostExecute(snippets);
            // Runs on the main thread; results go to the attached fragment, or are kept until one
            // is attached.
            if (fragment != null) {
                fragment.setSearchResults(snippets);
            } else {
                pending = snippets;
            }
        }
    }
}
