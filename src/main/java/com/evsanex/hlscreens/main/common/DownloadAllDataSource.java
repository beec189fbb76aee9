/*
 * Header source with at most one row, a download-all button. Its item count is 1 only while show
 * is true, so show and hide add or remove the row without touching the book rows. Clicks on the
 * row go to the Callback given to setOnClickListener.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.fragments.library.adapter.BaseViewHolder;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * DownloadAll UI
 */
public class DownloadAllDataSource extends DataSource<Void, DownloadAllDataSource.DownloadAllViewHolder> implements View.OnClickListener {

    private static final String LOG_TAG = "DownloadAllDataSource";

    /**
     * Starts false, so the row is absent until show is called.
     */
    private boolean show;

    public static class DownloadAllViewHolder extends BaseViewHolder<Void> {

        public DownloadAllViewHolder(View itemView) {
            super(itemView);
        }


        @Override
        public void onViewRecycled() {

        }
    }

    public DownloadAllDataSource(Context context) {
        super(context);
    }

    private Callback onClickListener;

    public interface Callback {
        void onDownloadAllClicked();
    }

    public void setOnClickListener(Callback onClickListener) {
        this.onClickListener = onClickListener;
    }


    @Override
    public DownloadAllViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_evsanex_download_all, parent, false);

        return new DownloadAllViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadAllViewHolder holder, int position) {
        // The listener is attached at bind time, so this source handles every click on the row.
        holder.itemView.setOnClickListener(this);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getItemCount() {
        return show? 1 : 0;
    }

    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "download all in list");
        // Without a registered callback the click is only logged.
        if (onClickListener != null) {
            onClickListener.onDownloadAllClicked();
        }
    }

    public boolean isVisible() {
        return show;
    }

    /**
     * Each call notifies the adapter even when the flag already had that value.
     */
    public void hide() {
        this.show = false;
        notifyDataSetChanged();
    }

    public void show() {
        this.show = true;
        notifyDataSetChanged();
    }
}
