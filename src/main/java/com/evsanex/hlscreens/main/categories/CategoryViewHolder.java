/*
 * Holds one row of the category bar. bind shows the category's name, sets the text colour and the
 * selector bar from the selection flag, and hides the divider on the last row. A click passes on
 * whichever category was last bound, so a recycled holder reports the category it currently shows.
 */
package com.evsanex.hlscreens.main.categories;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * The adapter gives this same callback to every holder it creates.
     */
    private final Callback callback;
    private final TextView title;
    private final View selector;
    private Category category;
    private final View divider;

    public CategoryViewHolder(View itemView, CategoryViewHolder.Callback callback) {
        super(itemView);
        this.callback = callback;
        this.title = (TextView) itemView.findViewById(R.id.categoryTitle);
        this.divider = itemView.findViewById(R.id.categoryDivider);
        this.selector = itemView.findViewById(R.id.categorySelector);
        itemView.setOnClickListener(this);
    }

    public void bind(Category category, boolean isSelected, boolean isLast) {
        this.category = category;
        title.setText(category.getName());
        title.setTextColor(title.getResources().getColor(isSelected ? R.color.hl_categories_list_item_selected_text_color : R.color.hl_categories_list_item_text_color));
        selector.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the divider's space, so the last row keeps the same
        // width as the others.
        divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // category stays null until the first bind, so a click before binding passes null.
        callback.onCategoryClick(category);
    }

    public interface Callback {

        void onCategoryClick(Category category);

    }
}
