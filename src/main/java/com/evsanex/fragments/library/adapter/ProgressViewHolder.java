/*
 * Holds the progress row view; it has no bound data and nothing to release on recycling.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

public class ProgressViewHolder extends BaseViewHolder<Void> {

    public ProgressViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onViewRecycled() {
    }
}
