/*
 * Supplies the optional title row above a category list. With no parent title, the single title is
 * shown in the parent slot and the child container is hidden; with a parent title, both levels
 * show, parent first. Setting titles does not notify, so they appear only on a later bind, e.g.
 * one caused by setVisible.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

public class CategoryTitleDataSource extends DataSource<Void, CategoryTitleViewHolder> {

    private String categoryTitle;
    private String parentCategoryTitle;

    private boolean visible = true;

    private final CategoryTitleViewHolder.OnCloseButtonClickListener onClickListener;

    public CategoryTitleDataSource(Context context, CategoryTitleViewHolder.OnCloseButtonClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public CategoryTitleViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.category_title, parent, false);
        return new CategoryTitleViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(CategoryTitleViewHolder holder, int position) {
        // TextUtils.isEmpty treats null and an empty string alike, so an unset parent title takes
        // this branch.
        if (TextUtils.isEmpty(parentCategoryTitle)) {
            holder.categoryContainer.setVisibility(View.GONE);
            // In this case the current category's title goes into the parent text view.
            holder.parentCategoryTitle.setText(categoryTitle);
        } else {
            holder.categoryContainer.setVisibility(View.VISIBLE);
            holder.parentCategoryTitle.setText(parentCategoryTitle);
            holder.categoryTitle.setText(categoryTitle);
        }
    }

    @Override
    public int getItemCount() {
        // Hiding the row drops the count to zero; setVisible notifies so the list updates.
        return visible ? 1 : 0;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public void setParentCategoryTitle(String parentCategoryTitle) {
        this.parentCategoryTitle = parentCategoryTitle;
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
