/*
 * Shows a book's title, author and table of contents, plus a second tab listing the bookmarks
 * saved for the file unless bookmarks are turned off. onCreate reads the arguments that Builder
 * writes, and onViewCreated wires up the views and both adapters. Taps on chapters and bookmarks
 * go to the host activity through Callback, which onAttach requires the activity to implement. The
 * selected tab is held in viewType, survives recreation through the saved state, and applyViewType
 * redraws both frames and both buttons from it.
 */
package com.evsanex.hlscreens.main.contents;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.BookDbManager;

public class ContentsFragment extends ToolbarFragment {
    /**
     * These are the argument and saved-state keys. Builder writes arguments under these names and
     * onCreate reads them back, so the two must use the same keys.
     */
    public static final String FILE_NAME = "fileName";
    public static final String VIEW_TYPE = "viewType";
    public static final String BOOK = "book";
    private static final String DISABLE_BOOKMARKS = "disableBookmarks";
    private Book book;
    private TextView bookTitle;
    private View contentsFrame;
    private View bookmarksFrame;
    private Button contentsButton;
    private Button bookmarksButton;
    private TextView authorName;
    private RecyclerView contentsRecyclerView;
    private RecyclerView bookmarksRecyclerView;
    private String fileName;
    private BookmarksAdapter bookmarksAdapter;
    private Callback callback;
    /**
     * Contents is the tab shown on a fresh start; a restored state replaces it in onCreate.
     */
    private ViewType viewType = ViewType.Contents;
    private boolean disableBookmarks;
    /**
     * Used both to load the bookmark list for fileName and to delete single bookmarks.
     */
    private final BookDbManager dbManager = new BookDbManager();

    private enum ViewType {
        Contents, Bookmarks
    }

    public static ContentsFragment newInstance(Book book, String fileName, boolean disableBookmarks) {
        // Goes through Builder so that the three values reach the fragment as the arguments
        // written by setupArgs.
        return new Builder(book, fileName, disableBookmarks).withBack().build();
    }

    /**
     * Both item listeners call the host callback set in onAttach, so they depend on the fragment
     * being attached when a row is tapped.
     */
    private ContentsViewHolder.Callback contentsItemClickListener = new ContentsViewHolder.Callback() {
        @Override
        public void onChapterClicked(String chapter) {
            callback.goToChapter(chapter);
        }

        @Override
        public void onChapterClicked(EpubTocChapter chapter) {
            callback.goToChapter(chapter);
        }
    };
    private BookmarkViewHolder.Callback bookmarksItemClickListener = new BookmarkViewHolder.Callback() {
        @Override
        public void onBookmarkClicked(Bookmark bookmark) {
            callback.goToBookmark(bookmark);
        }

        @Override
        public void onRemoveBookmark(Bookmark bookmark) {
            // After the delete, the whole bookmark list is rebound from the list the adapter
            // holds; no notice is sent for the single removed row.
            dbManager.removeBookmark(bookmark);
            bookmarksAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity and then to Callback. Only the second cast is inside the
        // try, and its failure is rethrown with a message naming the listener the activity must
        // implement.
        Activity activity = (Activity) context;
        try {
            callback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContentsFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This assumes the fragment was created with arguments, like the ones Builder's setupArgs
        // supplies under these three keys.
        book = getArguments().getParcelable(BOOK);
        fileName = getArguments().getString(FILE_NAME);
        disableBookmarks = getArguments().getBoolean(DISABLE_BOOKMARKS);
        if (savedInstanceState != null)
            viewType = ViewType.valueOf(savedInstanceState.getString(VIEW_TYPE));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(VIEW_TYPE, viewType.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_contents, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // consume all touches so they don't reach the views underneath
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        contentsButton = findViewById(R.id.contents);
        bookmarksButton = findViewById(R.id.bookmarks);
        contentsFrame = findViewById(R.id.contentsFrame);
        bookmarksFrame = findViewById(R.id.bookmarksFrame);
        contentsRecyclerView = findViewById(R.id.contentsRecyclerView);
        bookmarksRecyclerView = findViewById(R.id.bookmarksRecyclerView);
        if (disableBookmarks) {
            // This hides the view that contains the contents button, not just the button, so
            // everything else in that container is hidden too. The frames are still shown or
            // hidden by viewType.
            View parent = (View) contentsButton.getParent();
            parent.setVisibility(View.GONE);
        }

        authorName = findViewById(R.id.authorName);
        bookTitle = findViewById(R.id.bookTitle);

        contentsButton.setOnClickListener(new ViewTypeButtonListener(ViewType.Contents));
        bookmarksButton.setOnClickListener(new ViewTypeButtonListener(ViewType.Bookmarks));

        // authorName may be missing from the inflated layout. When it is missing, neither author
        // nor title is set; when it is present, bookTitle is assumed to be present as well.
        if (authorName != null) {
            authorName.setText(book.getAuthor().getName());
            bookTitle.setText(book.getName());
        }

        ContentsAdapter adapter = new ContentsAdapter(getContext(), book.getTableOfContents());
        adapter.setCallback(contentsItemClickListener);
        contentsRecyclerView.setAdapter(adapter);
        contentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The bookmark list is loaded once, when the view is built, and is looked up by fileName,
        // not by the book object.
        bookmarksAdapter = new BookmarksAdapter(getContext(), dbManager.getAllBookmarks(fileName));
        bookmarksAdapter.setCallback(bookmarksItemClickListener);
        bookmarksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        bookmarksRecyclerView.setAdapter(bookmarksAdapter);

        // This runs last so that a tab restored in onCreate is applied only after every view it
        // changes has been found.
        applyViewType();
    }

    private void applyViewType() {
        // INVISIBLE, unlike GONE, keeps the hidden frame's space in the layout.
        contentsFrame.setVisibility(viewType == ViewType.Contents ? View.VISIBLE : View.INVISIBLE);
        bookmarksFrame.setVisibility(viewType == ViewType.Bookmarks ? View.VISIBLE : View.INVISIBLE);

        // The button for the active tab gets its pressed background and selected text color, and
        // the other button gets the unchecked ones. The left and right buttons use different
        // drawables.
        contentsButton.setBackgroundResource(viewType == ViewType.Contents ? R.drawable.menu_set_left_press : R.drawable.button_menu_left_unchecked);
        bookmarksButton.setBackgroundResource(viewType == ViewType.Bookmarks ? R.drawable.menu_set_right_press : R.drawable.button_menu_right_unchecked);

        contentsButton.setTextColor(getResources().getColor(viewType == ViewType.Contents ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
        bookmarksButton.setTextColor(getResources().getColor(viewType == ViewType.Bookmarks ? R.color.hl_search_button_selected_text_color : R.color.hl_search_button_unselected_text_color));
    }

    private class ViewTypeButtonListener implements View.OnClickListener {
        private final ViewType type;

        private ViewTypeButtonListener(ViewType type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            // Switching tabs only changes state and redraws; the adapters and their data are left
            // alone, so nothing is reloaded.
            viewType = type;
            applyViewType();
        }
    }

    /**
     * The host activity must implement this interface, and onAttach checks for it.
     */
    public interface Callback {
        void goToChapter(String chapter);

        void goToChapter(EpubTocChapter epubTocChapter);

        void goToBookmark(Bookmark bookmark);
    }

    /**
     * Builds the fragment together with its arguments. setupArgs calls the parent version first,
     * so whatever the base builder adds stays alongside these three values.
     */
    public static class Builder extends ToolbarFragment.Builder<ContentsFragment> {
        private final Book book;
        private final String fileName;
        private final boolean disableBookmarks;

        public Builder(Book book, String fileName, boolean disableBookmarks) {
            this.book = book;
            this.fileName = fileName;
            this.disableBookmarks = disableBookmarks;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            args.putParcelable(BOOK, book);
            args.putString(FILE_NAME, fileName);
            args.putBoolean(DISABLE_BOOKMARKS, disableBookmarks);
        }

        @Override
        protected ContentsFragment createFragment() {
            return new ContentsFragment();
        }
    }
}
