/*
 * Shows the book list for one author, narrowed by a category and a section, inside a parent
 * fragment that implements Callback. The three values go from the Builder into the arguments, are
 * read back in onCreate, are saved and restored across recreation, and can be swapped later
 * through updateAuthor, which clears the list and asks for a new load. getBooksIntent builds the
 * request for each page, or returns null while no author is set. Each loaded list arrives in
 * onBooksLoaded and goes up to the parent, and the toolbar's right button asks the parent to show
 * the current author.
 */
package com.evsanex.hlscreens.main.books;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;

public class BooksFragment extends HLBaseBooksFragment {

    /**
     * Bundle keys shared by the creation arguments and the saved instance state, so onCreate and
     * restoreState read the same entries.
     */
    private static final String AUTHOR = "author";
    public static final String CATEGORY = "category";
    public static final String SECTION = "section";
    private Author author;
    private Callback callback;
    private Category category;
    private Section section;

    /**
     * Any of the three may be null; with a null author no title is set and getBooksIntent returns
     * null, so nothing is requested.
     */
    public static BooksFragment newInstance(Author author, Category category, Section section) {
        Builder builder = new Builder(author, category, section);
        // withBack() gives the toolbar a back button.
        return builder.withBack().build();
    }

    /**
     * Implemented by the parent fragment, which receives every loaded page list and the
     * author-info requests.
     */
    public interface Callback {
        void onBooksLoaded(BooksList booksList);
        void showAuthorInfo(Author author);
    }

    /**
     * Holds the three values until setupArgs writes them into the argument bundle after the base
     * builder's own entries.
     */
    public static class Builder extends ToolbarFragment.Builder<BooksFragment> {
        private final Author author;
        private final Category category;
        private final Section section;

        public Builder(Author author, Category category, Section section) {
            this.author = author;
            this.category = category;
            this.section = section;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putParcelable(AUTHOR, author);
            args.putParcelable(CATEGORY, category);
            args.putParcelable(SECTION, section);

        }

        @Override
        protected BooksFragment createFragment() {
            return new BooksFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement Callback; a parent of another type makes this cast
        // throw ClassCastException.
        callback = (BooksFragment.Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        // Arguments are absent only when the fragment was not made through the Builder; the fields
        // then stay null.
        if (getArguments() != null) {
            author = getArguments().getParcelable(AUTHOR);
            category = getArguments().getParcelable(CATEGORY);
            section = getArguments().getParcelable(SECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a toolbar there is no author-info button; the listener reads the author field at
        // click time, so it follows later updateAuthor calls.
        if (getToolbar() != null) {
            getToolbar().setRightButtonAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.showAuthorInfo(author);
                }
            }, R.drawable.button_hl_author_info_drawable);
        }

        if (author != null) {
            // The first title uses the short name, while updateAuthor later sets the full name.
            setTitle(author.getShortName());
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Values from the saved state replace those from the arguments; since onSaveInstanceState
        // stores nothing without an author, all three come back null in that case.
        author = savedInstanceState.getParcelable(AUTHOR);
        category = savedInstanceState.getParcelable(CATEGORY);
        section = savedInstanceState.getParcelable(SECTION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (author != null) {
            outState.putParcelable(AUTHOR, author);
            outState.putParcelable(CATEGORY, category);
            outState.putParcelable(SECTION, section);
        }
    }

    public void updateAuthor(Author author, Category category, Section section) {
        this.author = author;
        this.category = category;
        this.section = section;
        if (author != null) {
            setTitle(author.getFullName());
        }
        // Clearing first keeps the previous author's pages from mixing with the new request's
        // results.
        clearBooks();
        runRequestIfNeeded();
    }

    @Override
    protected void onBooksLoaded(BooksList booksList) {
        callback.onBooksLoaded(booksList);
    }

    @Override
    protected Intent getBooksIntent(int page) {
        // For example, updateAuthor(null, c, s) leaves author null, so this returns null, and with
        // a set author the request carries the three ids and the page number.
        if (author == null) {
            return null;
        } else {
            return HLRequestBuilder.getBooksIntent(getContext(), author.getId(), category.getId(), section.getId(), page);
        }
    }
}
