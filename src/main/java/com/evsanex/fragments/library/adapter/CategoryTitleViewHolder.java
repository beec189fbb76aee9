/*
 * Holds the title row's two levels and routes clicks on their close buttons to parentCategoryClose
 * or categoryClose.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;

public class CategoryTitleViewHolder extends BaseViewHolder<Void> implements View.OnClickListener {

    final View parentCategoryContainer;
    /**
     * The data source shows or hides this container depending on whether a parent title exists.
     */
    final View categoryContainer;
    final TextView parentCategoryTitle;
    final TextView categoryTitle;

    private final View parentCategoryClose;
    private final View categoryClose;
    private final OnCloseButtonClickListener callback;

    public interface OnCloseButtonClickListener {

        public void parentCategoryClose();

        public void categoryClose();

    }

    public CategoryTitleViewHolder(View itemView, OnCloseButtonClickListener onCloseButtonClickListener) {
        super(itemView);
        this.callback = onCloseButtonClickListener;
        this.parentCategoryContainer = itemView.findViewById(R.id.parentCategoryTitleContainer);
        this.categoryContainer = itemView.findViewById(R.id.categoryTitleContainer);
        this.parentCategoryTitle = (TextView) itemView.findViewById(R.id.parentCategoryTitle);
        this.categoryTitle = (TextView) itemView.findViewById(R.id.categoryTitle);
        this.parentCategoryClose = itemView.findViewById(R.id.parentCloseButton);
        this.categoryClose = itemView.findViewById(R.id.categoryCloseButton);
        // The holder itself is the listener for both buttons, so onClick has to tell them apart.
        parentCategoryClose.setOnClickListener(this);
        categoryClose.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void onClick(View v) {
        // The check compares views by identity: the parent close button calls parentCategoryClose,
        // and any other view reaching this listener counts as the category close.
        if (v == parentCategoryClose)
            callback.parentCategoryClose();
        else
            callback.categoryClose();
    }

}
