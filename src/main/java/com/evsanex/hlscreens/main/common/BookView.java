/*
 * Row view for a book that shows its title, an optional author and a stack-of-books image for
 * download progress. Child views are looked up once inflation finishes. update(Book) resolves the
 * book's DownloadModule and sets the progress image and author, while updateBookItem styles the
 * title and background for the selected state. While attached to a window the view listens to the
 * shared DownloadServiceHelper. It redraws itself only for events whose id matches its current
 * module, so a recycled row follows whichever book it was last given.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;

public class BookView extends LinearLayout {

    public static final String LOG_TAG = "BookView";

    /**
     * Like authorName, null when the inflated layout has no view with this id; the update methods
     * check before using them.
     */
    private RelativeLayout bookItem;
    private TextView title;
    private TextView authorName;

    /**
     * Set by update and reused by the download listener to refresh the same book.
     */
    private Book book;
    /**
     * Null until the first update, which is why every listener callback checks it before comparing
     * ids.
     */
    private DownloadModule downloadModule;
    private ImageView progressImage;

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Runs once the children exist; calling update or updateBookItem before this would hit a
        // null title or progressImage.
        title = findViewById(R.id.bookTitle);
        bookItem = findViewById(R.id.bookItem);
        progressImage = findViewById(R.id.progressImage);
        authorName = findViewById(R.id.authorName);
    }

    public DownloadModule getDownloadModule() {
        return downloadModule;
    }

    /**
     * The book is used only for its name; isSelected picks a bold title with the secondary
     * background color, otherwise normal weight with the primary color.
     */
    public void updateBookItem(Book book, boolean isSelected) {
        title.setText(book.getName());
        title.setTypeface(null, isSelected ? Typeface.BOLD: Typeface.NORMAL);


        if (bookItem != null) {
            int bgColor = HLApplication.get().getResources().getColor(isSelected? R.color.secondary : R.color.primary);
            bookItem.setBackgroundColor(bgColor);
        }
    }

    public void update(Book book) {
        this.book = book;
        this.downloadModule = ModulesProvider.get().forEvsaNexBook(book);
        boolean isDownloading = HLApplication.get().getDownloadServiceHelper().isDownloading(downloadModule);
        long totalSize = downloadModule.getTotalSize();
        // Baseline image: a downloaded module gives 1 of 1 (full), otherwise 0 of 1, which lands
        // in the below-half image rather than the empty one.
        setProgress(downloadModule.isDownloaded() ? 1 : 0, 1);
        // While downloading with a known size, the real fraction replaces the baseline; sizes of
        // -1 and 0 are skipped so there is no division by them.
        if (isDownloading && totalSize != -1 && totalSize != 0) {
            setProgress(downloadModule.getDownloadedSize(), downloadModule.getTotalSize());
        }
        if (authorName != null) {
            if (book.getAuthor() != null) {
                authorName.setText(book.getAuthor().getName());
            } else {
                // Cleared so a recycled row does not keep a previous book's author.
                authorName.setText("");
            }
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Skipped when the view is rendered by layout editing tools; each registration is paired
        // with the removal in onDetachedFromWindow, so detached rows get no events.
        if (!isInEditMode()) {
            HLApplication.get().getDownloadServiceHelper().addListener(downloadListener);

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!isInEditMode()) {
            HLApplication.get().getDownloadServiceHelper().removeListener(downloadListener);

        }
    }

    /**
     * Maps the fraction to one of five images: below 0.5, below 0.75, below 1, exactly 1, and
     * anything else (above 1, or NaN, which fails every comparison). Example: 600 of 1000 gives
     * 0.6, the second image.
     */
    private void setProgress(long progress, long total) {
        float position = (float)progress / (float)total;

        int progressImageId;

        if (position < 0.50) {
            progressImageId = R.drawable.btel_books1;
        } else if (position < 0.75) {
            progressImageId = R.drawable.btel_books2;
        } else if (position < 1) {
            progressImageId = R.drawable.btel_books3;
        } else if (position == 1) {
            // show full
            progressImageId = R.drawable.btel_books4;
        } else {
            // show empty
            progressImageId = R.drawable.btel_books0;
        }

        progressImage.setImageResource(progressImageId);
    }

    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {
        @Override
        public void onProgress(String downloadId, long downloaded, long total) {

            // Only the module bound to this row reacts, with ids compared case-insensitively.
            // Progress is read back from the module; the callback's total only decides whether to
            // redraw.
            if (downloadModule != null && downloadModule.getId().equalsIgnoreCase(downloadId)) {
                // Any progress event for this row styles it as selected (bold title, secondary
                // color).
                updateBookItem(book, true);
                Log.d(LOG_TAG, "onProgress: " + downloadId + " " + downloaded);
                if (total != -1 && total != 0) {
                    setProgress(downloadModule.getDownloadedSize(), downloadModule.getTotalSize());
                }
            }
        }

        @Override
        public void onDownloadFinished(final String downloadId) {
            Log.d(LOG_TAG, "onDownloadFinished");

        }

        @Override
        public void onDownloadFinishedUI(final String downloadId) {
            Log.d(LOG_TAG, "onDownloadFinishedUI");

            if (downloadModule != null && downloadModule.getId().equalsIgnoreCase(downloadId)) {
                // update recomputes the image from the module's finished state, then the row is
                // styled as selected.
                update(book);
                updateBookItem(book, true);
            }
        }

        @Override
        public void onDownloadFailed(String downloadId) {
            Log.d(LOG_TAG, "onDownloadFailed");

            if (downloadModule != null && downloadModule.getId().equalsIgnoreCase(downloadId)) {
                // update recomputes the image from the module's current state after the failure.
                update(book);
                updateBookItem(book, true);
            }
        }

    };
}
