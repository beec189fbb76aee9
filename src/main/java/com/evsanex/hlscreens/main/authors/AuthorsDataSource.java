/*
 * Turns Author items into list rows and tracks one selected author, whose row is drawn
 * highlighted. Each holder reports clicks to internalCallback, which records the selection,
 * forwards the click to the listener set from outside, and rebinds all rows so the highlight
 * moves. An optional flag gives the last row a different height, and each row also gets a
 * one-letter section title.
 */
package com.evsanex.hlscreens.main.authors;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.library.adapter.DataSource;

public class AuthorsDataSource extends DataSource<Author, AuthorsViewHolder> {

    /**
     * Outside listener; may stay null, in which case clicks only change the selection.
     */
    private AuthorsViewHolder.Callback callback;
    private Author selectedAuthor;
    private boolean applyAdditionalHeight;

    public AuthorsDataSource(Context context) {
        super(context);
    }

    public void setAuthorClickListener(AuthorsViewHolder.Callback callback) {
        this.callback = callback;
    }

    @Override
    public AuthorsViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_evsanex_author, parent, false);
        return new AuthorsViewHolder(view, internalCallback);
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public void onBindViewHolder(AuthorsViewHolder holder, int position) {

        Author author = getItem(position);
        // Selection is matched by identity, so only the very instance that was clicked or passed
        // to setLastSelected is highlighted, not an equal copy.
        holder.bind(author, author == selectedAuthor);

        // Holders are reused, so the else branch is needed to reset a holder that was last bound
        // as the taller final row.
        if (applyAdditionalHeight && position == getItemCount() - 1) {
            holder.applyAdditionalHeight();
        } else {
            holder.applyNormalHeight();
        }
    }

    private AuthorsViewHolder.Callback internalCallback = new AuthorsViewHolder.Callback() {
        @Override
        public void onAuthorClicked(Author author) {
            selectedAuthor = author;
            if (callback != null) {
                callback.onAuthorClicked(author);
            }
            // Rebinding every row clears the highlight on the previously selected author and sets
            // it on the new one.
            notifyDataSetChanged();
        }
    };

    public void setApplyAdditionalHeight(boolean applyAdditionalHeight) {
        this.applyAdditionalHeight = applyAdditionalHeight;
        notifyDataSetChanged();
    }

    @Override
    public String getSectionTitle(int itemPosition) {
        // Takes the first character of the short name, e.g. "Tolstoy" gives "T"; a null or empty
        // name gives a single space.
        Author author = getItem(itemPosition);
        String title = author.getShortName();
        if (TextUtils.isEmpty(title)) {
            return " ";
        } else {
            return title.substring(0, 1);
        }
    }

    /**
     * Does not notify the adapter; only rows bound after this call show the new selection.
     */
    public void setLastSelected(Author lastSelected) {
        this.selectedAuthor = lastSelected;
    }
}
