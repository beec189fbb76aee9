/*
 * Supplies book rows to a LibraryAdapter: each holder wraps an inflated row and is bound to the
 * book at its position. Clicks pass through an internal callback to the one given to setCallback,
 * after which the whole source is refreshed so rows redraw their selection and download state.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * Book items data source
 */

public class BooksDataSource extends DataSource<Book, BookViewHolder> {

    private BookViewHolder.Callback callback;

    public BooksDataSource(Context context) {
        super(context);
    }

    private BookViewHolder.Callback internalCallback = new BookViewHolder.Callback() {

        @Override
        public void onBookClicked(final Book book, final DownloadModule downloadModule) {
            // With no callback set a click is ignored and no refresh happens.
            if (callback != null) {
                callback.onBookClicked(book, downloadModule);
                // reload data
                notifyDataSetChanged();
            }
        }
    };

    public void setCallback(BookViewHolder.Callback callback) {
        this.callback = callback;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflateBookView(parent);

        return new BookViewHolder(view, internalCallback);
    }

    /**
     * Hook for subclasses to choose another row layout; its root must be a BookView for
     * BookViewHolder's cast.
     */
    protected View inflateBookView(ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_evsanex_book, parent, false);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        // The one-argument bind passes isSelected false, so every row is bound unselected.
        holder.bind(getItem(position));
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
