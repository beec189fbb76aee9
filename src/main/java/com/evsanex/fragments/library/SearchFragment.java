/*
 * Implements a book search screen that holds one search type and key word and pages results
 * through the base class, issuing no request while the key word is empty. The type and key come
 * from the arguments the Builder writes. The key word can be overridden by saved state. The user
 * starts a search either with the keyboard's search action or by tapping the field's right-hand
 * drawable. Both paths go through performSearch, which stores the text, hides the keyboard, drops
 * loaded books and requests again. The keyboard is shown on resume and hidden on pause, which
 * relies on searchView being set in onViewCreated.
 */
package com.evsanex.fragments.library;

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
import android.widget.EditText;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.fragments.ToolbarFragment;

/**
 * Фрагмент поиска книг
 */
public class SearchFragment extends BaseBooksFragment {
    /**
     * Argument key holding the enum name of the search type, which onCreate turns back into a
     * value with SearchType.valueOf.
     */
    private static final String SEARCH_TYPE = "searchType";
    /**
     * Shared by the fragment arguments and the saved instance state, so a saved key word replaces
     * the initial one.
     */
    private static final String KEY_WORD = "keyWord";
    private SearchType searchType;
    private String keyWord;
    /**
     * Other editor actions return false, so the field keeps its default handling for them.
     */
    private TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        }
    };
    private EditText searchView;
    /**
     * A finger lift inside the rightmost band, as wide as the right drawable, counts as a search
     * tap. The field must have a right-hand drawable, because that array element is used without a
     * null check. Other touches return false and reach the field.
     */
    private View.OnTouchListener searchDrawableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // index 2 is the right compound drawable (the search icon)
                if (event.getRawX() >= searchView.getRight() - searchView.getCompoundDrawables()[2].getBounds().width()) {
                    performSearch();
                    return true;
                }
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    /**
     * The key may be null or empty; the screen then opens without a request until the user
     * searches.
     */
    public static SearchFragment newInstance(SearchType searchType, String key) {
        return new Builder(searchType, key).withBack().build();
    }

    @Override
    protected void runRequestIfNeeded() {
        // Blocks both the base class's own request and the one from performSearch while the key
        // word is null or empty.
        if (!TextUtils.isEmpty(keyWord)) {
            super.runRequestIfNeeded();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = (EditText) findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(searchListener);
        if (!TextUtils.isEmpty(keyWord)) {
            searchView.setText(keyWord);
        }
        searchView.setOnTouchListener(searchDrawableTouchListener);
        setTitle(getString(R.string.search));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must be non-null, which holds when the fragment comes from the Builder. A
        // missing type falls back to Title, and a name that matches no constant makes valueOf
        // throw.
        searchType = SearchType.valueOf(args.getString(SEARCH_TYPE, SearchType.Title.name()));
        keyWord = args.getString(KEY_WORD);
        // After a restore, a bundle without KEY_WORD sets keyWord to null even if the arguments
        // held one. Example: arguments "cat", the user searched "dog", then the screen rotates,
        // and keyWord becomes "dog".
        if (savedInstanceState != null) {
            keyWord = savedInstanceState.getString(KEY_WORD);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (keyWord != null) {
            outState.putString(KEY_WORD, keyWord);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it on.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected Intent getBooksIntent(int page) {
        // page is the page number passed through from the base class for each page request.
        return RequestBuilder.getSearchIntent(getActivity(), searchType, keyWord, page);
    }

    private void performSearch() {
        String key = searchView.getText().toString();
        // Blank input is ignored and leaves any earlier results on screen.
        if (!TextUtils.isEmpty(key)) {
            // Stored before the request because runRequestIfNeeded checks keyWord and
            // getBooksIntent sends it.
            keyWord = key;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            searchView.clearFocus();
            // Cleared first so the new results replace the old list instead of being appended to
            // it.
            clearBooks();
            runRequestIfNeeded();
        }
    }

    /**
     * Writes the type's enum name and the key word into the fragment arguments that onCreate
     * reads.
     */
    public static class Builder extends ToolbarFragment.Builder<SearchFragment> {
        private final SearchType searchType;
        private final String keyWord;

        public Builder(SearchType searchType, String keyWord) {
            this.searchType = searchType;
            this.keyWord = keyWord;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putString(SEARCH_TYPE, searchType.name());
            args.putString(KEY_WORD, keyWord);
        }

        @Override
        protected SearchFragment createFragment() {
            return new SearchFragment();
        }
    }
}
