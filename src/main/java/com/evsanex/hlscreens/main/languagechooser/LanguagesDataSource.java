/*
 * Adapter data source for the language list that remembers one selected language and highlights
 * its row. Every holder it creates gets internalCallback, which records the tapped language,
 * forwards it to the listener set from outside, and refreshes all rows so the highlight moves.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.fragments.library.adapter.DataSource;

public class LanguagesDataSource extends DataSource<Language, LanguageViewHolder> {

    private LanguageViewHolder.Callback languageClickListener;
    private Language lastSelected;
    private final LanguageViewHolder.Callback internalCallback = new LanguageViewHolder.Callback() {
        @Override
        public void onLangClick(final Language lang) {
            lastSelected = lang;
            if (languageClickListener != null) {
                languageClickListener.onLangClick(lang);
            }
            // Rebinding every row is what clears the old highlight as well as drawing the new one.
            notifyDataSetChanged();
        }
    };

    public LanguagesDataSource(final Context context) {
        super(context);
    }

    public void setLanguageClickListener(final LanguageViewHolder.Callback languageClickListener) {
        this.languageClickListener = languageClickListener;
    }

    public void setLastSelected(final Language lastSelected) {
        this.lastSelected = lastSelected;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.list_item_language, parent, false);
        return new LanguageViewHolder(view, internalCallback);
    }

    @Override
    public void onBindViewHolder(final LanguageViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final Language item = getItem(position);
        // Selection is matched by reference, so lastSelected must be the very instance held in
        // this source; an equal copy or null highlights no row.
        holder.bind(item, item == lastSelected);
    }
}
