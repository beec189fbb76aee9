/*
 * Paged book list screen that fetches pages through one request id, appends each page to the list
 * and the adapter, and keeps the merged list across recreation. A request for page 1 runs when no
 * list is held. Scrolling to the end asks for the next page until the last one, and failures are
 * retried up to three times before the error handler runs. Book taps and delete taps go to the
 * library callback and a confirm dialog, and purchase inventory updates refresh the rows.
 * Subclasses choose the request through getBooksIntent.
 */
package com.evsanex.fragments.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.fragments.DeleteConfirmDialog;
import com.evsanex.fragments.DeleteProgressDialog;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.adapter.BookViewHolder;
import com.evsanex.fragments.library.adapter.BooksDataSource;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;

public abstract class BaseBooksFragment extends BaseLibraryFragment
        implements DeleteProgressDialog.Listener {

    protected static final String BOOKS_LIST = "booksList";

    protected static final int BOOKS_REQUEST = 1;

    private BooksDataSource booksDataSource;

    private TextView searchNothingFound;

    /**
     * A tap opens the book through the host; the delete control asks for confirmation in a child
     * dialog first.
     */
    protected BookViewHolder.OnClickListener bookClickListener = new BookViewHolder.OnClickListener() {
        @Override
        public void onItemClick(FullBookInfo book) {
            libraryCallback.openBook(book);
        }

        @Override
        public void onDeleteClicked(FullBookInfo book) {
            DeleteConfirmDialog.newInstance(book)
                    .show(getChildFragmentManager(), "deleteDialog");
        }
    };

    /**
     * Holds every page merged so far; null means no page has arrived, which drives the first
     * request, the retry target and the full-screen progress bar.
     */
    protected BooksList booksList;

    private RetainableResultReceiver.Listener<BooksList> booksFetchingListener
            = new RetainableResultReceiver.Listener<BooksList>() {
        // Shared across all pages and reset on each success: after a failure the request is
        // repeated up to three more times, so four failures in a row reach baseErrorHandler.
        int retries = 3;

        @Override
        public void onSuccess(Bundle requestExtras, BooksList parcelableObjectReceived) {
            retries = 3;
            checkProgress();
            handleBookListReceive(parcelableObjectReceived);
        }

        @Override
        public void onError(Bundle requestExtras, String errorMessage) {
            if (retries <= 0) {
                checkProgress();
                baseErrorHandler(errorMessage);
            } else {
                retries--;
                // Re-requests page 1 while no list has arrived, else the page after the stored
                // one, which is the later page that failed.
                if (booksList == null) {
                    runRequestIfNeeded();
                } else {
                    onScrolledToEnd();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is added before the prices are requested so an inventory answer can reach
        // it; it is removed again in onDestroy.
        HLApplication.get().getPurchaseManager().addListener(pricesListener);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();

        // Results for BOOKS_REQUEST are routed to booksFetchingListener; by this point
        // super.onCreate has already restored any saved list.
        registerListener(BOOKS_REQUEST, BooksList.class, booksFetchingListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchNothingFound = (TextView) findViewById(R.id.searchNothingFound);
    }

    private PurchaseManager.SimpleStatusListener pricesListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void inventoryObtained() {
            // Rebinds the book rows once purchase inventory is available.
            booksDataSource.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        HLApplication.get().getPurchaseManager().removeListener(pricesListener);
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // Runs inside the base onCreate before restoreState, so booksDataSource exists when saved
        // books are re-added.
        adapter.addDataSource(booksDataSource = new BooksDataSource(getActivity(), bookClickListener));
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A restored list skips the first-page request in runRequestIfNeeded, since that only runs
        // while booksList is null.
        booksList = savedInstanceState.getParcelable(BOOKS_LIST);
        if (booksList != null) {
            booksDataSource.addItems(booksList.getBooks());
            onBooksReceived();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (booksList != null) {
            outState.putParcelable(BOOKS_LIST, booksList);
        }
    }

    @Override
    protected void runRequestIfNeeded() {
        if (!isProcessing(BOOKS_REQUEST) && booksList == null) {
            // Always page 1; checkProgress then shows the full-screen bar because no list is held
            // yet.
            runRequest(BOOKS_REQUEST, BooksList.class, getBooksIntent(1));
            checkProgress();
        }
    }

    /**
     * After this, the next runRequestIfNeeded starts again from page 1.
     */
    protected void clearBooks() {
        booksDataSource.clear();
        booksList = null;
    }


    @Override
    protected void checkProgress() {
        // The full-screen bar shows only while loading with no list yet, the bottom item whenever
        // loading. setProgress lets the full-screen bar win, so a first load shows only it and a
        // later page load only the bottom item.
        boolean showInitialProgressBar = isProcessing(BOOKS_REQUEST);
        showInitialProgressBar &= booksList == null;
        boolean showProgressItem = isProcessing(BOOKS_REQUEST);
        setProgress(showInitialProgressBar, showProgressItem);
    }

    protected boolean isAnyBooksDelivered() {
        return booksList != null;
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();

        // Without a first page there is no page number to continue from.
        if (booksList == null) return;

        // Stops at the last page: with page 3 of 3 nothing more is requested, with page 2 of 3
        // page 3 is fetched.
        if (!isProcessing(BOOKS_REQUEST) &&
                booksList.getPage() < booksList.getPagesCount()) {
            runRequest(BOOKS_REQUEST, BooksList.class, getBooksIntent(booksList.getPage() + 1));
            checkProgress();
        }

    }

    protected void onBooksReceived() {
    }

    protected abstract Intent getBooksIntent(int page);

    private void handleBookListReceive(BooksList parcelableObjectReceived) {
        // Copy of just this page's books, used to append to both the merged list and the adapter.
        ArrayList books = new ArrayList<>(parcelableObjectReceived.getBooks());
        // Page 1 or lower replaces everything, so a refreshed first page does not stack onto old
        // rows; later pages extend the stored list and advance its page number.
        if (parcelableObjectReceived.getPage() <= 1) { // first page
            booksDataSource.clear();
            booksList = parcelableObjectReceived;
        } else {
            booksList.addAll(books);
            booksList.setPage(parcelableObjectReceived.getPage());
        }

        // The empty label follows the merged count: with 0 books after page 1 it shows, and any
        // later book hides it.
        if (booksList != null && searchNothingFound != null) {
            if (booksList.getBooksCount() > 0) {
                searchNothingFound.setVisibility(View.GONE);
            } else {
                searchNothingFound.setVisibility(View.VISIBLE);
            }
        }

        // Only the new page's books go to the adapter, since earlier pages are already there.
        booksDataSource.addItems(books);
        onBooksReceived();
    }

    @Override
    public void onDismiss() {
        // Redraws the rows after the delete progress dialog closes.
        adapter.notifyDataSetChanged();
    }
}
