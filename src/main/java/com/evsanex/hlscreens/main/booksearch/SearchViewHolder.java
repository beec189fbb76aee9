/*
 * One result row: it shows the result's snippet, keeps the result it was last bound to, and
 * reports that result to its callback when the row is tapped.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.hlscreens.main.booksearch.BookSearchFragment.SearchResult;

public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final Callback callback;
    private final TextView snippet;
    private SearchResult searchResult;

    public SearchViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        this.snippet = (TextView) itemView.findViewById(R.id.snippet);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        callback.onSearchResultClicked(searchResult);
    }

    /**
     * Rebinding on reuse replaces the remembered result, so a tap always reports the item the row
     * currently shows.
     */
    public void bind(SearchResult searchResult) {
        this.searchResult = searchResult;
        this.snippet.setText(searchResult.getSnippet());
    }

    public interface Callback {
        void onSearchResultClicked(SearchResult item);
    }
}
