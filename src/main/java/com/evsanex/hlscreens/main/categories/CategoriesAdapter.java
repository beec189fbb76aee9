/*
 * Feeds a horizontal category bar by holding the categories in order, binding each to a
 * CategoryViewHolder and marking one of them as selected. Every holder reports clicks to one
 * shared internal callback. That callback records the clicked category as the selection, passes it
 * on to the listener set from outside, and then redraws all rows so the highlight moves.
 */
package com.evsanex.hlscreens.main.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    /**
     * Compared by identity in onBindViewHolder, so it must be the very instance held in the list
     * for a row to show as selected.
     */
    private Category lastSelected;
    private CategoryViewHolder.Callback categoryClickListener;

    private final List<Category> categories = new ArrayList<>();
    private CategoryViewHolder.Callback internalCallback = new CategoryViewHolder.Callback() {
        @Override
        public void onCategoryClick(Category category) {
            lastSelected = category;
            if (categoryClickListener != null) {
                categoryClickListener.onCategoryClick(category);
            }
            notifyDataSetChanged();
        }
    };

    public void setCategoryClickListener(CategoryViewHolder.Callback callback) {
        categoryClickListener = callback;
    }

    /**
     * This does not notify the adapter, so the new mark only appears on the next rebind, such as
     * the one that addAll or clear triggers.
     */
    public void setLastSelected(Category lastSelected) {
        this.lastSelected = lastSelected;
    }

    public void addAll(Collection<Category> categories) {
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void clear() {
        this.categories.clear();
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_evsanex_category, parent, false);
        return new CategoryViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        // With four categories only position 3 gets isLast, which hides its divider.
        holder.bind(category, lastSelected == category, position == getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
