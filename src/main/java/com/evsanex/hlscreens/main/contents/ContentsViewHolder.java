/*
 * Shows one table-of-contents entry, either a plain chapter string or an EPUB chapter's caption,
 * and reports a tap on the row together with the entry it was last bound to.
 */
package com.evsanex.hlscreens.main.contents;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.EpubTocChapter;

public class ContentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final Callback callback;
    private final TextView textView;
    private String chapter;
    private EpubTocChapter epubTocChapter;

    public ContentsViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        textView = itemView.findViewById(R.id.chapter);
        itemView.setOnClickListener(this);
    }

    public void bind(String chapter) {
        this.chapter = chapter;
        textView.setText(chapter);
    }

    public void bind(EpubTocChapter epubTocChapter) {
        this.epubTocChapter = epubTocChapter;
        // The row shows the chapter's caption, while the whole object is kept so a tap can report
        // it.
        textView.setText(epubTocChapter.getCaption());
    }

    @Override
    public void onClick(View v) {
        // The EPUB chapter takes priority: once one has been bound, taps report it instead of the
        // string.
        if (epubTocChapter != null) {
            callback.onChapterClicked(epubTocChapter);
        } else {
            callback.onChapterClicked(chapter);
        }
    }

    public interface Callback {
        void onChapterClicked(String chapter);

        void onChapterClicked(EpubTocChapter epubTocChapter);
    }
}
