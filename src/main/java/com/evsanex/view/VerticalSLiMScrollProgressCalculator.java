package com.evsanex.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;

/**
 * Scroll progress for a vertical LinearLayoutManager list, estimated from the first child's
 * height.
 */
public class VerticalSLiMScrollProgressCalculator extends VerticalScrollProgressCalculator {

    public VerticalSLiMScrollProgressCalculator(VerticalScrollBoundsProvider scrollBoundsProvider) {
        super(scrollBoundsProvider);
    }

    @Override
    public float calculateScrollProgress(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return 0;
        }
        // Assumes a LinearLayoutManager; another manager fails this cast.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (recyclerView.getChildCount() == 0) {
            return 0;
        }
        int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
        View child = recyclerView.getChildAt(0);
        if (child == null) {
            return 0;
        }
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
        View itemView = holder.itemView;
        int height = itemView.getHeight();
        // Assumes every row has the first child's height; a zero height child makes this integer
        // division throw.
        int visibleItemsCount = recyclerView.getHeight() / height;
        int itemsCount = recyclerView.getAdapter().getItemCount();
        itemsCount -= visibleItemsCount;

        // For example 100 items, 10 visible, last fully visible 59: (59 minus 9) divided by 90
        // gives about 0.56. With no more items than fit on screen the divisor is zero or negative.
        return (float) (lastVisiblePosition - (visibleItemsCount - 1)) / (float)itemsCount;
    }
}
