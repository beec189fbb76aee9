/*
 * Provides one header row showing a fixed title while visible is true, which is the default.
 * setVisible switches the row count between one and zero and reports a full data change, so the
 * heading can be hidden without removing the source from the adapter.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanex.R;

public class UserBooksSectionDataSource extends DataSource<Void, UserBooksSectionDataSource.UserBooksSectionViewHolder> {

    private final String title;
    private boolean visible = true;

    public UserBooksSectionDataSource(Context context, String title) {
        super(context);
        this.title = title;
    }

    @Override
    public UserBooksSectionViewHolder onCreateViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.user_books_section_header, parent, false);
        return new UserBooksSectionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UserBooksSectionViewHolder holder, int position) {
        holder.title.setText(title);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    public static class UserBooksSectionViewHolder extends BaseViewHolder<Void> {

        /**
         * Looked up once when the holder is created and reused on every bind.
         */
        TextView title;

        public UserBooksSectionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

        @Override
        public void onViewRecycled() {

        }
    }

}
