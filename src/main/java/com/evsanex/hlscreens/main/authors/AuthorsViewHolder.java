/*
 * Binds one Author to a list row, showing the short name, a photo loaded with Picasso and a
 * selection marker, and reports row clicks to Callback with the bound item. The bottom margin of
 * the row content can be set to a dimension resource or to zero, for rows that need extra list
 * height.
 */
package com.evsanex.hlscreens.main.authors;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.fragments.library.adapter.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class AuthorsViewHolder extends BaseViewHolder<Author> implements View.OnClickListener {

    private final TextView title;
    private final ImageView authorIcon;
    private final View selectedLabel;
    private final View content;
    private final Callback callback;
    private final int additionalHeight;

    public AuthorsViewHolder(View itemView, Callback callback) {
        super(itemView);

        this.callback = callback;

        title = (TextView) itemView.findViewById(R.id.authorName);
        authorIcon = (ImageView) itemView.findViewById(R.id.authorIcon);
        selectedLabel = itemView.findViewById(R.id.selectedLabel);
        content = itemView.findViewById(R.id.listItemContent);
        additionalHeight = itemView.getResources().getDimensionPixelOffset(R.dimen.hl_authors_list_item_additional_height);

        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(Author data) {
        super.bind(data);
        // The one-argument bind reaches the base bind twice, once here and once inside the
        // two-argument bind.
        bind(data, false);
    }

    public void bind(Author author, boolean selected) {
        super.bind(author);

        title.setText(author.getShortName());
        // The name is bold when the row is selected or the author is featured.
        title.setTypeface(null, selected || author.isFeatured() ? Typeface.BOLD : Typeface.NORMAL);
        Picasso.get().load(author.getPhoto()).into(authorIcon);
        // INVISIBLE rather than GONE keeps the label's space, so row layout does not shift with
        // selection.
        selectedLabel.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    void applyAdditionalHeight() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        params.bottomMargin = additionalHeight;
    }

    void applyNormalHeight() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        params.bottomMargin = 0;
    }

    @Override
    public void onViewRecycled() {
        // Resets to the placeholder so a recycled row does not show the previous author's photo
        // while the new one loads.
        authorIcon.setImageResource(R.drawable.win_element_photset);
    }

    @Override
    public void onClick(View v) {
        callback.onAuthorClicked(item);
    }

    public interface Callback {
        void onAuthorClicked(Author author);
    }
}
