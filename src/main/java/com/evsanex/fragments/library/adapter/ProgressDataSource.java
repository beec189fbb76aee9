/*
 * Supplies a single full-width progress row that counts only while show is true, so the row can be
 * put into or taken out of the joined library list. setShow flips the flag and reports a full data
 * change.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

public class ProgressDataSource extends DataSource<Void, ProgressViewHolder> {

    private boolean show;

    public ProgressDataSource(Context context) {
        super(context);
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item_progress, parent, false);
        return new ProgressViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        //nothing to do
    }

    @Override
    public int getItemCount() {
        return show ? 1 : 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    public void setShow(boolean show) {
        this.show = show;
        notifyDataSetChanged();
    }
}
