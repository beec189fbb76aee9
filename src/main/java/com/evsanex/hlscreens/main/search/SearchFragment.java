/*
 * Runs a book search screen: the user types a query, picks author or title matching with two
 * toggle buttons, and results are loaded through the paging of the base books fragment. Every
 * search path ends in performSearch. These paths are the keyboard's search action, a tap on the
 * field's right-hand drawable and a tap on either mode button. performSearch stores the field's
 * text as query, hides the keyboard, clears shown results and calls runRequestIfNeeded. That
 * override defers to the base class only when a query exists, and getBooksIntent then builds each
 * page request from the current mode and query. query and searchType are the shared state, written
 * to the saved-state bundle and read back in onCreate so a recreated fragment keeps both.
 */
package com.evsanex.hlscreens.main.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.main.common.BookDataSourceWithAuthor;
import com.evsanex.hlscreens.main.common.BooksDataSource;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;

@SuppressWarnings("ConstantConditions")
public class SearchFragment extends HLBaseBooksFragment {

    /**
     * Bundle keys used by onSaveInstanceState to write the mode and the query, and by onCreate to
     * read them back.
     */
    public static final String SEARCH_TYPE = "searchType";
    public static final String QUERY = "query";
    private EditText searchView;

    /**
     * Last non-empty query that was submitted. It stays null until the first search or a restore
     * that carried one, and while it is null no request runs.
     */
    private String query;

    private Button authors;
    private Button books;

    /**
     * Current matching mode. onCreate sets it to Authors or to the restored value, and after that
     * only the mode buttons change it.
     */
    private SearchType searchType;

    /**
     * Goes through the Builder with withBack() applied, so the instance comes from createFragment
     * inside ToolbarFragment.Builder's build step.
     */
    public static SearchFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field gets two search triggers: the keyboard action listener and a touch listener
        // for its right-hand drawable.
        searchView = (EditText) findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(searchListener);
        searchView.setOnTouchListener(searchDrawableTouchListener);

        authors = (Button) findViewById(R.id.authors);
        books = (Button) findViewById(R.id.books);

        authors.setOnClickListener(new ButtonClickListener(SearchType.Authors));
        books.setOnClickListener(new ButtonClickListener(SearchType.Books));

        setTitle(getString(R.string.search));

        // Paints the buttons for the mode set in onCreate, which is the Authors default or the
        // restored value, before any click can change it.
        applySearchType();

        // Returning true for every event stops touches on the empty parts of this fragment's root
        // from reaching views layered beneath it.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // consume all touches on the fragment's root
            }
        });
    }

    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's Search action starts a search. Any other action returns false,
            // so the field's default handling still applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };

    @SuppressWarnings("deprecation")
    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right drawable. A finger lifted within
                // its width of the right edge counts as a press: with a field 400 px wide and a
                // drawable 48 px wide, any x of 352 or more searches.
                if (event.getX() >= (searchView.getWidth() - searchView.getCompoundDrawables()[2].getBounds().width())) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is set first, so a fresh fragment with no saved state starts in author mode.
        searchType = SearchType.Authors;
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(QUERY);
            // onSaveInstanceState always writes the mode's enum name, so valueOf gets a constant
            // name here.
            searchType = SearchType.valueOf(savedInstanceState.getString(SEARCH_TYPE));
        }
    }

    @Override
    protected BooksDataSource createBooksDataSource() {
        return new BookDataSourceWithAuthor(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the field on every resume and toggles the soft keyboard with SHOW_IMPLICIT so
        // the user can type at once. onPause hides the keyboard again.
        searchView.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onBooksLoaded(BooksList booksList) {

    }

    @Override
    public void onPause() {
        super.onPause();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The query is only written when one exists. If it is missing, getString in onCreate
        // returns null and the fragment stays without a query.
        if (query != null) {
            outState.putString(QUERY, query);
        }
        outState.putString(SEARCH_TYPE, searchType.name());
    }

    @Override
    protected void runRequestIfNeeded() {
        // Skips the base request while the query is null or empty, for example on first display or
        // after a restore that had no query.
        if (!TextUtils.isEmpty(query)) {
            super.runRequestIfNeeded();
        }
    }

    @Override
    protected Intent getBooksIntent(int pageNumber) {
        // The request parameter comes from the mode ("author" or "title"), and pageNumber is
        // supplied by the base class's paging.
        return HLRequestBuilder.getSearchIntent(getContext(), searchType.getParamName(), query, pageNumber);
    }

    public static class Builder extends ToolbarFragment.Builder<SearchFragment> {

        @Override
        protected SearchFragment createFragment() {
            return new SearchFragment();
        }
    }

    /**
     * Maps each mode to the parameter value sent in the search request.
     */
    public enum SearchType {
        Authors("author"),
        Books("title"),
        All("all");

        private final String paramName;

        SearchType(String paramName) {
            this.paramName = paramName;
        }

        public String getParamName() {
            return paramName;
        }
    }

    /**
     * One listener per button, each holding its own mode. A click switches the mode, repaints both
     * buttons and reruns the search with whatever text is now in the field.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private final SearchType type;

        private ButtonClickListener(SearchType type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            searchType = type;
            applySearchType();
            performSearch();
        }
    }

    private void performSearch() {
        // Reads the field itself, not the stored query. Empty text leaves the query, the results
        // and the keyboard as they were, so a mode click with an empty field only repaints.
        final String newQuery = searchView.getText().toString();
        if (!TextUtils.isEmpty(newQuery)) {
            query = newQuery;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            // Shown results are cleared before the new request, so pages from the old query or
            // mode are dropped.
            clearBooks();
            runRequestIfNeeded();
        }
    }

    /**
     * The left button gets its pressed drawable and the selected text colour only in Authors mode,
     * and the right button only in Books mode. Otherwise each gets its unchecked look.
     */
    private void applySearchType() {
        authors.setBackgroundResource(searchType == SearchType.Authors
                ? R.drawable.menu_set_left_press :
                R.drawable.button_menu_left_unchecked);
        books.setBackgroundResource(searchType == SearchType.Books
                ? R.drawable.menu_set_right_press :
                R.drawable.button_menu_right_unchecked);
        authors.setTextColor(getResources().getColor(searchType == SearchType.Authors
                ? R.color.hl_search_button_selected_text_color :
                R.color.hl_search_button_unselected_text_color));
        books.setTextColor(getResources().getColor(searchType == SearchType.Books
                ? R.color.hl_search_button_selected_text_color :
                R.color.hl_search_button_unselected_text_color));
    }
}
