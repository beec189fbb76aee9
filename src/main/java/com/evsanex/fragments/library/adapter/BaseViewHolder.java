/*
 * Base for list rows: it carries the bound item and has do-nothing tap and swipe hooks that
 * subclasses may override.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<D> extends RecyclerView.ViewHolder {

    protected D item;

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Tagging the view with its holder lets code that holds only a view get back to its
        // holder.
        itemView.setTag(this);
    }

    public void bind(D item) {
        this.item = item;
    }

    public void onSingleTap() {
    }

    public void onSwipe(boolean isSwipeLeft) {
    }

    public abstract void onViewRecycled();

}
