/*
 * Lists audiobook chapters in a RecyclerView. setChapters replaces the rows, setCurrentChapter
 * marks one row as selected, and a tapped row hands its chapter to the OnClickListener. The
 * current chapter is matched with Chapter.equals, which compares ids, so a chapter object from a
 * fresh parse still selects its row. Both setters redraw the whole list with notifyDataSetChanged.
 */
package com.evsanex.audiobook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.audiobook.model.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapter list of an audiobook; the chapter being played is shown selected, and a tap on a row
 * reports its chapter.
 */
public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ChapterViewHolder> {

    /**
     * The adapter's own list, refilled by setChapters, so later changes to the caller's list do
     * not reach the rows.
     */
    private final List<Chapter> chapters = new ArrayList<>();
    private Chapter currentChapter;
    private OnClickListener onClickListener;

    public ChaptersAdapter() {
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters.clear();
        // A null list leaves the adapter empty instead of failing.
        if (chapters != null) {
            this.chapters.addAll(chapters);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows only when the chapter changes, as the presenter reports it on every player
     * update.
     */
    public void setCurrentChapter(Chapter currentChapter) {
        // Null-aware comparison: two nulls count as unchanged, and a non-null chapter is compared
        // by id through Chapter.equals.
        if (currentChapter == null ? this.currentChapter == null : currentChapter.equals(this.currentChapter)) {
            return;
        }
        this.currentChapter = currentChapter;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_audio_book_chapter, parent, false);
        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position) {
        Chapter chapter = chapters.get(position);
        // A row is selected when its chapter equals the current one. With no current chapter,
        // equals(null) is false, so no row is selected.
        holder.bind(chapter, chapter.equals(currentChapter));
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView title;
        /**
         * Null until the first bind; onClick ignores taps until then.
         */
        private Chapter chapter;

        ChapterViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.chapter);
            itemView.setOnClickListener(this);
        }

        void bind(Chapter chapter, boolean isCurrent) {
            this.chapter = chapter;
            title.setText(chapter.getName());
            itemView.setSelected(isCurrent);
        }

        @Override
        public void onClick(View v) {
            // The listener is read from the adapter at tap time, so a listener set after the rows
            // exist still receives taps.
            if (onClickListener != null && chapter != null) {
                onClickListener.onChapterClick(chapter);
            }
        }
    }

    public interface OnClickListener {
        void onChapterClick(Chapter chapter);
    }
}
