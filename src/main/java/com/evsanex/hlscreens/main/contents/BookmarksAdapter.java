/*
 * Feeds a list of bookmarks into a RecyclerView, inflating one row per entry, and forwards row
 * taps to the listener set last.
 */
package com.evsanex.hlscreens.main.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {

    /**
     * The adapter keeps a reference to this list and does not copy it. getItemCount reads its size
     * on every call, so changes to the list appear after a notify call.
     */
    private final List<Bookmark> bookmarks;
    private final LayoutInflater inflater;
    private BookmarkViewHolder.Callback callback;
    /**
     * Each holder gets this fixed relay instead of the outer callback, so setCallback still works
     * after rows exist. While no callback is set, taps are dropped.
     */
    private BookmarkViewHolder.Callback internalCallback = new BookmarkViewHolder.Callback() {
        @Override
        public void onBookmarkClicked(Bookmark bookmark) {
            if (callback != null)
                callback.onBookmarkClicked(bookmark);
        }

        @Override
        public void onRemoveBookmark(Bookmark bookmark) {
            if (callback != null)
                callback.onRemoveBookmark(bookmark);
        }
    };

    public BookmarksAdapter(Context context, List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        inflater = LayoutInflater.from(context);
    }

    public void setCallback(BookmarkViewHolder.Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_evsanex_bookmark, parent, false);
        return new BookmarkViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
        // The adapter position is passed along so the holder can number the row.
        holder.bind(bookmarks.get(position), position);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }
}
