/*
 * Backs the search result list: the fragment empties it and refills it on every interface update,
 * and each row's click travels from its holder through one internal callback to the listener set
 * with setOnItemClickListener. Both clear and addAll redraw every row.
 */
package com.evsanex.hlscreens.main.booksearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {

    /**
     * The adapter's own list; addAll copies the elements in, so later changes to the caller's list
     * do not affect it.
     */
    private final List<BookSearchFragment.SearchResult> searchResults = new ArrayList<>();

    private final LayoutInflater inflater;
    private SearchViewHolder.Callback callback;

    public SearchAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(SearchViewHolder.Callback callback) {
        this.callback = callback;
    }

    public void addAll(List<BookSearchFragment.SearchResult> searchResults) {
        this.searchResults.addAll(searchResults);
        notifyDataSetChanged();
    }

    public void clear() {
        searchResults.clear();
        notifyDataSetChanged();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_evsanex_book_search, parent, false);
        // Every holder shares the internal callback, so a listener set after rows exist still
        // receives their clicks.
        return new SearchViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        holder.bind(searchResults.get(position));
    }

    @Override
    public int getItemCount() {
        return searchResults.size();
    }

    private SearchViewHolder.Callback internalCallback = new SearchViewHolder.Callback() {
        @Override
        public void onSearchResultClicked(BookSearchFragment.SearchResult item) {
            // Clicks are ignored until a listener has been set.
            if (callback != null) {
                callback.onSearchResultClicked(item);
            }
        }
    };
}
