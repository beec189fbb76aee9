/*
 * Caches the views of one book row and routes its clicks. A tap on the row reports the bound book
 * as opened, and a tap on the delete button reports it for deletion. Both read the item field at
 * click time, so they act on whichever book was bound last.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.SingleClickOnClickListener;

public class BookViewHolder extends BaseViewHolder<FullBookInfo> {

    final TextView title;
    final TextView author;
    final ImageView iconView;
    final TextView priceLabel;
    final ImageView marker;
    final ImageView arrow;
    final ImageView cloud;
    final View deleteButton;
    final OnClickListener callback;

    /**
     * Reads item when the click fires, not when the listener is created, so a recycled row reports
     * its current book.
     */
    private SingleClickOnClickListener clickListener = new SingleClickOnClickListener() {
        @Override
        protected void handleClick(View v) {
            callback.onItemClick(item);
        }
    };

    public interface OnClickListener {

        public void onItemClick(FullBookInfo bookInfo);

        public void onDeleteClicked(FullBookInfo bookInfo);


    }

    public BookViewHolder(View itemView, final OnClickListener callback) {
        super(itemView);
        // The listener is attached before callback is assigned. handleClick only reads callback
        // when a click arrives, which comes after construction has finished.
        itemView.setOnClickListener(clickListener);
        this.callback = callback;
        this.title = (TextView) itemView.findViewById(R.id.bookTitle);
        this.author = (TextView) itemView.findViewById(R.id.bookAuthor);
        this.iconView = (ImageView) itemView.findViewById(R.id.bookIcon);
        this.priceLabel = (TextView) itemView.findViewById(R.id.priceLabel);
        this.marker = (ImageView) itemView.findViewById(R.id.markerImageView);
        this.arrow = (ImageView) itemView.findViewById(R.id.arrow);
        this.cloud = (ImageView) itemView.findViewById(R.id.cloud);
        this.deleteButton = itemView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new SingleClickOnClickListener() {
            @Override
            protected void handleClick(View v) {
                callback.onDeleteClicked(item);
            }
        });
    }

    @Override
    public void onViewRecycled() {
        // Clears the cover so a recycled row does not briefly show the previous book's image while
        // the new one loads.
        this.iconView.setImageBitmap(null);
    }
}
