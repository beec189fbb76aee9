/*
 * Swaps the books list's row layout for one carrying the author by overriding the inflation hook,
 * leaving binding and clicks to BooksDataSource.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanex.R;

/**
 * Book item which has author name
 */
public class BookDataSourceWithAuthor extends BooksDataSource {

    public BookDataSourceWithAuthor(final Context context) {
        super(context);
    }

    @Override
    protected View inflateBookView(ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_evsanex_book_with_author, parent, false);
    }
}
