/*
 * Caches a category row's views and reports a tap on the row with the category that was bound
 * last.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.fragments.SingleClickOnClickListener;

public class CategoryViewHolder extends BaseViewHolder<CategoryInfo> {

    final TextView name;
    final TextView booksCount;
    final TextView subCategories;
    final ImageView iconView;
    /**
     * iconView and dotView are null when the inflated layout lacks those ids; the data source and
     * onViewRecycled check for null before touching them.
     */
    final View dotView;
    private final OnClickListener callback;

    private SingleClickOnClickListener clickListener = new SingleClickOnClickListener() {
        @Override
        protected void handleClick(View v) {
            // Reads item at click time, so a recycled row reports its current category.
            callback.onItemClick(item);
        }
    };

    public interface OnClickListener {

        public void onItemClick(CategoryInfo categoryInfo);

    }

    public CategoryViewHolder(View itemView, OnClickListener callback) {
        super(itemView);
        itemView.setOnClickListener(clickListener);
        this.callback = callback;
        this.name = (TextView) itemView.findViewById(R.id.categoryName);
        this.booksCount = (TextView) itemView.findViewById(R.id.booksCount);
        this.subCategories = (TextView) itemView.findViewById(R.id.subCategoriesCount);
        this.iconView = (ImageView) itemView.findViewById(R.id.categoryIcon);
        this.dotView = itemView.findViewById(R.id.dotTextView);

    }

    @Override
    public void onViewRecycled() {
        // Drops the old icon so it does not show when the row is reused.
        if (iconView != null) {
            this.iconView.setImageBitmap(null);
        }
    }
}
