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
        // A first child not yet laid out, or of no height, gives no row height to count by.
        if (height == 0) {
            return 0;
        }
        // Assumes every row has the first child's height.
        int visibleItemsCount = recyclerView.getHeight() / height;
        int itemsCount = recyclerView.getAdapter().getItemCount();
        itemsCount -= visibleItemsCount;
        // With no more items than fit on screen the list does not scroll.
        if (itemsCount <= 0) {
            return 0;
        }

        // For example 100 items, 10 visible, last fully visible 59: (59 minus 9) divided by 90
        // gives about 0.56.
        return (float) (lastVisiblePosition - (visibleItemsCount - 1)) / (float)itemsCount;
    }
}
