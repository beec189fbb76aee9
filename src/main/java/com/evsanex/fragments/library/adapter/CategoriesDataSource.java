/*
 * Binds category rows: the name, a pluralised book count, an optional pluralised sub-category
 * count with its separator dot, and an icon when the layout has one. The dot and icon views are
 * null-checked before use, so the same binder works with row layouts that lack them.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.CategoryInfo;

public class CategoriesDataSource extends DataSource<CategoryInfo, CategoryViewHolder> {

    private final CategoryViewHolder.OnClickListener onClickListener;

    public CategoriesDataSource(Context context, CategoryViewHolder.OnClickListener onClickListener) {
        super(context);
        this.onClickListener = onClickListener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_category, parent, false);
        return new CategoryViewHolder(view, onClickListener);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryInfo categoryInfo = getItem(position);
        holder.item = categoryInfo;
        holder.name.setText(categoryInfo.getName());
        Resources resources = context.getResources();
        int booksCount = categoryInfo.getBooksCount();
        // booksCount is passed twice: once to choose the plural form and once as the format
        // argument, e.g. 1 picks the singular text and fills in 1.
        holder.booksCount.setText(resources.getQuantityString(R.plurals.booksCountAvailable, booksCount, booksCount));
        int subCategoriesCount = categoryInfo.getSubCategoriesCount();
        // With no sub-categories, both the count and its dot are hidden, so a recycled row never
        // shows a stale count.
        if (subCategoriesCount > 0) {
            holder.subCategories.setVisibility(View.VISIBLE);
            if (holder.dotView != null) {
                holder.dotView.setVisibility(View.VISIBLE);
            }
            holder.subCategories.setText(resources.getQuantityString(R.plurals.subcategoriesCountAvailable, subCategoriesCount, subCategoriesCount));
        } else {
            if (holder.dotView != null) {
                holder.dotView.setVisibility(View.GONE);
            }
            holder.subCategories.setVisibility(View.GONE);
        }
        if (holder.iconView != null) {
            // The icon URL is sized to the icon view's layout height, so the fetched image fits
            // its slot.
            String categoryIconUrl = RequestBuilder.constructCategoryIconUrl(context, categoryInfo, holder.iconView.getLayoutParams().height);
            HLApplication.picasso().load(categoryIconUrl).into(holder.iconView);
        }
    }

    @Override
    public boolean isHeader() {
        return false;
    }

}
