/*
 * Row view holder for one language: it shows the name, switches its colour and shows the two side
 * markers only when the row is selected, and reports taps on the whole row through Callback. The
 * one-argument bind always draws the row unselected; LanguagesDataSource calls the two-argument
 * form to pass the selection.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.view.View;
import android.widget.TextView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.fragments.library.adapter.BaseViewHolder;

public class LanguageViewHolder extends BaseViewHolder<Language> implements View.OnClickListener {

    private final View selectedLeft;
    private final View selectedRight;
    private final TextView langName;
    private final Callback callback;

    public LanguageViewHolder(final View itemView, final Callback callback) {
        super(itemView);
        this.callback = callback;
        langName = (TextView) itemView.findViewById(R.id.languageName);
        selectedLeft = itemView.findViewById(R.id.selectedLabelLeft);
        selectedRight = itemView.findViewById(R.id.selectedLabelRight);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onViewRecycled() {
    }

    @Override
    public void bind(final Language item) {
        bind(item, false);
    }

    public void bind(final Language item, final boolean isSelected) {
        super.bind(item);
        langName.setText(item.getName());
        langName.setTextColor(itemView.getResources().getColor(isSelected
                ? R.color.hl_lang_list_item_selected_text_color
                : R.color.hl_lang_list_item_text_color));

        // INVISIBLE rather than GONE keeps the markers' space, so a row keeps the same layout
        // whether it is selected or not.
        selectedLeft.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        selectedRight.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(final View v) {
        callback.onLangClick(item);
    }

    //============================================================================================
    // Callback
    //============================================================================================
    public interface Callback {
        void onLangClick(Language lang);
    }
}
