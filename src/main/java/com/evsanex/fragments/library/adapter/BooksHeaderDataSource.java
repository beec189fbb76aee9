/*
 * Supplies the optional sort-order header row and remembers the chosen order, so a rebound or
 * recreated header shows it. Clicks from the holder pass through an internal listener that records
 * the new order before forwarding it to the outer listener.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.model.SortOrder;

public class BooksHeaderDataSource extends DataSource<Void, BooksHeaderViewHolder> {

    private final BooksHeaderViewHolder.OnClickListener onClickListener;

    private SortOrder sortOrder = SortOrder.Popularity;

    private boolean visible = true;

    BooksHeaderViewHolder.OnClickListener internalOnClickListener = new BooksHeaderViewHolder.OnClickListener() {
        @Override
        public void onSortOrderChanged(SortOrder sortOrder) {
            // Stored before forwarding, so any bind triggered by the outer listener already sees
            // the new order.
            BooksHeaderDataSource.this.sortOrder = sortOrder;
            onClickListener.onSortOrderChanged(sortOrder);
        }
    };

    public BooksHeaderDataSource(Context context, BooksHeaderViewHolder.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public BooksHeaderViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.books_header, parent, false);
        return new BooksHeaderViewHolder(view, internalOnClickListener);
    }

    @Override
    public void onBindViewHolder(BooksHeaderViewHolder holder, int position) {
        holder.setChecked(sortOrder);
    }

    @Override
    public int getItemCount() {
        // Hiding the header drops its row count to zero, and setVisible notifies so the list
        // updates.
        return visible ? 1 : 0;
    }

    /**
     * This does not notify, so the new order only appears on the next bind.
     */
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyDataSetChanged();
    }

    @Override
    public boolean isHeader() {
        return true;
    }
}
