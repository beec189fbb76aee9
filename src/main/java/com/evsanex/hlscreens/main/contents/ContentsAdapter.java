/*
 * Lists a book's table of contents in a RecyclerView from one of two sources: the structured EPUB
 * chapters when the table has them, otherwise the plain chapter strings. Row taps pass through a
 * fixed relay to the listener set last, and each tap carries the chapter in the form the row was
 * bound with.
 */
package com.evsanex.hlscreens.main.contents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.api.evsanex.model.TableOfContents;

public class ContentsAdapter extends RecyclerView.Adapter<ContentsViewHolder> {
    private final TableOfContents tableOfContents;
    private final LayoutInflater inflater;
    private ContentsViewHolder.Callback callback;
    /**
     * This relay is handed to each holder and reads the outer callback only when a tap happens, so
     * holders created before setCallback still reach the listener, and a null callback drops the
     * tap.
     */
    private ContentsViewHolder.Callback internalCallback = new ContentsViewHolder.Callback() {
        @Override
        public void onChapterClicked(String chapter) {
            if (callback != null)
                callback.onChapterClicked(chapter);
        }

        @Override
        public void onChapterClicked(EpubTocChapter chapter) {
            if (callback != null)
                callback.onChapterClicked(chapter);
        }
    };

    public ContentsAdapter(Context context, TableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
        inflater = LayoutInflater.from(context);
    }

    public void setCallback(ContentsViewHolder.Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public ContentsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_evsanex_contents, parent, false);
        return new ContentsViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(@NonNull ContentsViewHolder holder, int position) {
        // This uses the same null check as getItemCount, so binding and counting always read the
        // same list. For example, with three EPUB chapters both see three rows and the string list
        // is ignored; with no EPUB list and five strings, both see five.
        if (tableOfContents.getEpubChapters() != null)
            holder.bind(tableOfContents.getEpubChapters().get(position));
        else
            holder.bind(tableOfContents.getChapters().get(position));
    }

    @Override
    public int getItemCount() {
        return (tableOfContents.getEpubChapters() != null ? tableOfContents.getEpubChapters() : tableOfContents.getChapters()).size();
    }
}
