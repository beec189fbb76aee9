/*
 * Feeds a list of imported books into a RecyclerView, inflating one row layout per holder and
 * binding rows by position. Every holder gets the same internal callback, which forwards clicks to
 * whatever listener is current at click time. This lets the outer listener be set or replaced
 * after holders already exist.
 */
package com.evsanex.hlscreens.imported;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

public class BooksAdapter extends RecyclerView.Adapter<BookViewHolder> {

    private List<ImportedBook> books;
    private final LayoutInflater inflater;
    private BookViewHolder.Callback callback;
    /**
     * Checks the outer listener for null, so clicks that happen before setOnBookClickListener is
     * called are ignored instead of failing.
     */
    private BookViewHolder.Callback internalCallback =  new BookViewHolder.Callback() {
        @Override
        public void onBookClicked(ImportedBook book) {
            if(callback!=null)
                callback.onBookClicked(book);
        }
    };

    public BooksAdapter(Context context) {
        this(context, new ArrayList<ImportedBook>());
    }

    public void setOnBookClickListener(BookViewHolder.Callback callback) {
        this.callback = callback;
    }

    public BooksAdapter(Context context, List<ImportedBook> books) {
        this.books = books;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in the new list reference without copying it and redraws every row. Later changes made
     * to that same list show up on the next bind.
     */
    public void setBooks(List<ImportedBook> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes attachToRoot as false because RecyclerView attaches the row to the parent itself.
        View view = inflater.inflate(R.layout.list_item_evsanex_imported_book, parent, false);
        return new BookViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        holder.bind(books.get(position));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
}
