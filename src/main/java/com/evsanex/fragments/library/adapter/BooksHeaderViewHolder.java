/*
 * Draws a two-state sort toggle and flips it on each click. Popularity and novelty alternate, the
 * background drawable and the colours of both labels follow the current order, and the new order
 * is reported to the callback. The holder keeps its own copy of the order, which setChecked
 * overwrites on every bind.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.model.SortOrder;

public class BooksHeaderViewHolder extends BaseViewHolder<Void> implements View.OnClickListener {

    private final View button;
    private final TextView popularityLabel;
    private final TextView noveltyLabel;
    private final OnClickListener callback;
    /**
     * Local copy that onClick uses to pick the opposite order; setChecked keeps it in step with
     * the data source.
     */
    private SortOrder sortOrder = SortOrder.Popularity;

    public BooksHeaderViewHolder(View itemView, final OnClickListener callback) {
        super(itemView);
        this.callback = callback;
        button = itemView.findViewById(R.id.sortOrderRadioButton);
        popularityLabel = (TextView) itemView.findViewById(R.id.popularityLabel);
        noveltyLabel = (TextView) itemView.findViewById(R.id.noveltyLabel);
        button.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled() {
    }

    public interface OnClickListener {
        public void onSortOrderChanged(SortOrder sortOrder);
    }

    public void setChecked(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        // Any order other than Popularity gets the novelty styling, with the novelty label
        // highlighted.
        if (sortOrder == SortOrder.Popularity) {
            button.setBackgroundResource(R.drawable.win_radiobutton_set1);
            popularityLabel.setTextColor(button.getResources().getColor(R.color.sort_order_selected_color));
            noveltyLabel.setTextColor(button.getResources().getColor(R.color.sort_order_unselected_color));
        } else {
            button.setBackgroundResource(R.drawable.win_radiobutton_set2);
            popularityLabel.setTextColor(button.getResources().getColor(R.color.sort_order_unselected_color));
            noveltyLabel.setTextColor(button.getResources().getColor(R.color.sort_order_selected_color));
        }
        button.requestLayout();
    }

    @Override
    public void onClick(View v) {
        // Toggles the order: Popularity becomes Novelty and anything else becomes Popularity. The
        // view updates before the callback runs, so the toggle looks right even if the callback
        // does not rebind.
        if (sortOrder == SortOrder.Popularity) {
            sortOrder = SortOrder.Novelty;
        } else {
            sortOrder = SortOrder.Popularity;
        }
        setChecked(sortOrder);
        callback.onSortOrderChanged(sortOrder);
    }

}
