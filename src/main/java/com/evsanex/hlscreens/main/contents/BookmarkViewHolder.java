/*
 * Shows one bookmark row with a numbered title, the snippet and a formatted date, and turns taps
 * into callbacks. A tap on the remove button asks for removal, and a tap anywhere else on the row
 * asks to open the bookmark. The holder keeps the last bound bookmark, so each tap reports the
 * data the row currently shows.
 */
package com.evsanex.hlscreens.main.contents;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;

import java.text.SimpleDateFormat;

public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @SuppressLint("ConstantLocale")
    private static final String DEFAULT_FORMAT = "dd.MM.yyyy  HH:mm";
    @SuppressLint("ConstantLocale")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_FORMAT);

    private final View removeButton;
    private final Callback callback;
    private final TextView title;
    private final TextView snippet;
    private final TextView date;
    private Bookmark bookmark;

    public BookmarkViewHolder(View itemView, Callback callback) {
        super(itemView);
        this.callback = callback;
        snippet = itemView.findViewById(R.id.snippet);
        title = itemView.findViewById(R.id.title);
        date = itemView.findViewById(R.id.date);
        removeButton = itemView.findViewById(R.id.removeButton);

        itemView.setOnClickListener(this);
        removeButton.setOnClickListener(this);
    }

    public void bind(Bookmark bookmark, int position) {
        this.bookmark = bookmark;
        // Rows are numbered from one: position 0 shows the bookmark label followed by " 1", and
        // position 4 shows it followed by " 5".
        title.setText(title.getResources().getString(R.string.hl_bookmark) + " " + (position + 1));
        snippet.setText(bookmark.getSnippet());
        date.setText(dateFormat.format(bookmark.getDate()));
    }

    @Override
    public void onClick(View v) {
        // The remove button has its own listener, so a tap on it arrives here with that view and
        // is not treated as a tap on the row.
        if (v == removeButton)
            callback.onRemoveBookmark(bookmark);
        else
            callback.onBookmarkClicked(bookmark);
    }

    public interface Callback {
        void onBookmarkClicked(Bookmark bookmark);

        void onRemoveBookmark(Bookmark bookmark);
    }
}
