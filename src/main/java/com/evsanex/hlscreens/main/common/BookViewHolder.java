/*
 * Binds a Book into its BookView row and forwards row clicks to a Callback, passing the bound book
 * together with the module the view resolved.
 */
package com.evsanex.hlscreens.main.common;

import android.view.View;

import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.adapter.BaseViewHolder;

public class BookViewHolder extends BaseViewHolder<Book> implements View.OnClickListener {

    public interface Callback {
        void onBookClicked(Book book, DownloadModule downloadModule);
    }

    private final BookView bookView;

    private final Callback callback;

    public BookViewHolder(View itemView, Callback callback) {
        super(itemView);

        this.callback = callback;
        // The row's root view must be a BookView, or this cast throws.
        this.bookView = (BookView) itemView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Book book) {
        super.bind(book);
        bind(book, false);
    }

    /**
     * update runs first so the view holds the download module a click will pass; updateBookItem
     * then applies the selection style.
     */
    public void bind(Book book, boolean isSelected) {
        super.bind(book);
        bookView.update(book);

        bookView.updateBookItem(book, isSelected);
    }

    @Override
    public void onClick(View v) {
        // item is the book last stored by super.bind.
        callback.onBookClicked(item, bookView.getDownloadModule());
    }

    @Override
    public void onViewRecycled() {

    }
}
