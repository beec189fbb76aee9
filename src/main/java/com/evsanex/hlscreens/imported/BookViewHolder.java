/*
 * Holds one list row that shows an imported book's file name. A click anywhere on the row reports
 * the most recently bound book to the callback given at construction.
 */
package com.evsanex.hlscreens.imported;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;

import java.io.File;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final Callback callback;
    private final TextView title;

    /**
     * Replaced on each bind because RecyclerView reuses holders for different positions. It is
     * null until the first bind.
     */
    private ImportedBook book;

    public BookViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        title = (TextView) itemView.findViewById(R.id.bookTitle);
        itemView.setOnClickListener(this);
    }

    public void bind(ImportedBook book) {
        this.book = book;
        // Shows only the last path segment: a stored path of /sdcard/books/a.epub is displayed as
        // a.epub.
        title.setText(new File(book.getFile()).getName());
    }

    @Override
    public void onClick(View v) {
        callback.onBookClicked(book);
    }

    public interface Callback {
        void onBookClicked(ImportedBook book);
    }
}
