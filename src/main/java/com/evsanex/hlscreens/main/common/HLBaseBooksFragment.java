/*
 * Base screen for a paged list of books. Subclasses supply the request intent for each page and
 * react to the first page, while this class loads pages through request REQUEST_ID, appends them
 * as rows and shows a download-all row only when the last page is loaded and some book is not
 * downloaded. A book click opens a downloaded book, sends a paid unpurchased category to the
 * parent, or queues a priority download; the progress frame then blocks touches until a download
 * result arrives. Download events reach it only between onResume and onPause, and the parent
 * fragment must implement Callback.
 */
package com.evsanex.hlscreens.main.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with base books behavior: books loading/downloading/opening
 */

public abstract class HLBaseBooksFragment extends BaseLibraryFragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;
    /**
     * Identifies the books request for registerListener, runRequest and isProcessing.
     */
    protected static final int REQUEST_ID = 1;

    public interface Callback {
        void openBook(Book book, DownloadModule downloadModule);
        void openEvsaNexCategory(String categoryId, String lang);
    }

    private View progressFrame;
    private TextView searchNothingFound;

    private BooksDataSource booksDataSource;
    private BooksList booksList;
    private DownloadAllDataSource downloadAllDataSource;

    private Callback callback;

    /**
     * Set by the first progress event; downloadResult acts only while it is true, so the frame is
     * hidden and a result toast shown at most once per run of progress events.
     */
    private boolean isShowProgress = false;
    /**
     * Book whose download a row click started; it is opened when that download finishes, and a
     * later download click replaces it.
     */
    private Book lastClickedBook;

    private DownloadServiceHelper downloadServiceHelper = HLApplication.get().getDownloadServiceHelper();
    private PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    /**
     * A no-argument Handler uses the looper of the thread that builds the fragment; the
     * download-all runnables run there.
     */
    private Handler uiHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment must implement Callback, otherwise this cast throws.
        callback = (Callback) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Ties results of REQUEST_ID to booksListListener before any request is run.
        registerListener(REQUEST_ID, BooksList.class, booksListListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressFrame = findViewById(R.id.progressFrame);
        searchNothingFound = (TextView) findViewById(R.id.searchNothingFound);

        // block progressFrame touch event
        progressFrame.setOnTouchListener((v, event) -> true);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // booksDataSource must already exist here, created by configureDataSources; the saved list
        // holds every page merged so far, so all rows return at once.
        booksList = savedInstanceState.getParcelable("books");
        if (booksList != null) {
            booksDataSource.addItems(booksList.getBooks());
            checkDownloadAll();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (booksList != null) {
            outState.putParcelable("books", booksList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // One column, with book rows added before the download-all source.
        adapter.setColumns(1);
        booksDataSource = createBooksDataSource();
        downloadAllDataSource = new DownloadAllDataSource(getContext());
        // Hidden until checkDownloadAll finds the last page loaded with a book not yet downloaded.
        downloadAllDataSource.hide();

        adapter.addDataSource(booksDataSource);
        adapter.addDataSource(downloadAllDataSource);
        booksDataSource.setCallback(bookClickListener);
        downloadAllDataSource.setOnClickListener(onDownloadAllClickListener);

    }

    /**
     * Hook for another row source, such as BookDataSourceWithAuthor.
     */
    protected BooksDataSource createBooksDataSource() {
        return new BooksDataSource(getContext());
    }

    @Override
    protected void runRequestIfNeeded() {
        // Requests page 0 only when nothing is loaded, in place of a request still in flight for
        // the list before; a null intent means the subclass is not ready yet.
        if (booksList == null) {
            Intent intent = getBooksIntent(0);
            if (intent != null) {
                runRequest(REQUEST_ID, BooksList.class, intent);
            }
            checkProgress();
        }
    }

    protected abstract Intent getBooksIntent(int page);

    @Override
    protected void checkProgress() {
        // Loading also counts while the subclass gives no intent yet.
        boolean isLoading = isProcessing(REQUEST_ID) || getBooksIntent(0) == null;
        // The first flag is true only while loading with no list shown, the second whenever
        // loading.
        setProgress(isLoading && booksList == null, isLoading);
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();

        // Later pages are only requested after a first one has arrived.
        if (booksList == null) {
            return;
        }

        if (!isProcessing(REQUEST_ID)) {
            // Example: page 2 of 5 requests page 3; at page 5 of 5 nothing is requested, nor while
            // a request is still in flight.
            if (booksList.getPage() < booksList.getTotalPages()) {
                Intent intent = getBooksIntent(booksList.getPage() + 1);
                runRequest(REQUEST_ID, BooksList.class, intent);
                checkProgress();
            }
        }
    }

    /**
     * Remove all books from list, if needed, data will be reloaded
     */
    protected void clearBooks() {
        // With booksList null, runRequestIfNeeded requests page 0 again and handleResponse ignores
        // later pages.
        booksList = null;
        booksDataSource.clear();
        downloadAllDataSource.hide();
    }

    private Runnable hideDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            // Also reports completion through downloadResult, which does nothing unless progress
            // is being shown.
            if (downloadAllDataSource.isVisible()) {
                downloadAllDataSource.hide();
            }
            downloadResult(getString(R.string.hl_books_download_finish));
        }
    };

    private Runnable showDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            if (!downloadAllDataSource.isVisible()) {
                downloadAllDataSource.show();
            }
        }
    };

    private BookViewHolder.Callback bookClickListener = new BookViewHolder.Callback() {
        @Override
        public void onBookClicked(Book book, DownloadModule downloadModule) {
            String bookName = book.getName();
            // A downloaded book opens at once and any progress frame is hidden.
            if (downloadModule.isDownloaded()) {

                HLApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("HL_Book_Open").setLabel(bookName).build());

                callback.openBook(book, downloadModule);
                progressFrame.setVisibility(View.GONE);
            } else if (downloadModule.getTotalSize() > 0) {
                CategoryInfo categoryInfo = book.getCategoryInfo();
                // When permission is missing the request is started and this click is dropped; the
                // user must tap again once it is granted.
                if (isStoragePermissionGranted()) {
                    if (categoryInfo.isPaid() && !purchaseManager.isCategoryPurchased(categoryInfo)) {
                        // open category details
                        callback.openEvsaNexCategory(categoryInfo.getId(), categoryInfo.getLang());
                    } else {
                        // download; the frame stays over the list until its result comes
                        progressFrame.setVisibility(View.VISIBLE);
                        downloadServiceHelper.addPriorityDownload(downloadModule);
                        // Remembered so onDownloadFinishedUI opens this book when its download
                        // ends.
                        lastClickedBook = book;

                        HLApplication.getTracker().send(new HitBuilders.EventBuilder().setCategory("UI").setAction("HL_Book_Download").setLabel(bookName).build());
                    }
                }
            }
        }
    };


    private DownloadAllDataSource.Callback onDownloadAllClickListener = new DownloadAllDataSource.Callback() {
        @Override
        public void onDownloadAllClicked() {
            if (isStoragePermissionGranted()) {
                // Queues every book not yet downloaded with a known size; assumes a list is
                // loaded. The frame shows only when some download is queued, as only then a
                // result comes to hide it.
                for (Book book : booksList.getBooks()) {
                    DownloadModule downloadModule = ModulesProvider.get().forEvsaNexBook(book);

                    // Example: of three books, one downloaded and one of size 0, only the third is
                    // queued.
                    if (!downloadModule.isDownloaded() && downloadModule.getTotalSize() > 0) {
                        progressFrame.setVisibility(View.VISIBLE);
                        downloadServiceHelper.addPriorityDownload(downloadModule);
                    }
                }
            }
        }
    };

    private RetainableResultReceiver.Listener<BooksList> booksListListener = new RetainableResultReceiver.Listener<BooksList>() {
        @Override
        public void onSuccess(Bundle resultData, BooksList response) {
            handleResponse(response);
            checkProgress();

        }

        @Override
        public void onError(Bundle resultData, String error) {
            // On error only the progress display is refreshed; the list stays as it was.
            checkProgress();
        }
    };

    private void handleResponse(BooksList response) {
        // Copy of this page's books; these are the rows appended at the end, whether the page
        // starts the list or is merged into it.
        List<Book> booksResponse = new ArrayList<>(response.getBooks());

        // A later page of a list dropped by clearBooks with no new request in its place (the
        // tablet's pane left without an author) has no list to join.
        if (response.getPage() > 1 && booksList == null) {
            return;
        }

        // Page 0 or 1 starts a fresh list: old rows are cleared and the subclass is told. Later
        // pages are merged into booksList and move its page counter.
        if (response.getPage() <= 1) {
            booksDataSource.clear();
            booksList = response;
            onBooksLoaded(booksList);
        } else {
            booksList.addAll(booksResponse);
            booksList.setPage(response.getPage());

        }

        if (booksList != null && searchNothingFound != null) {

            // The overall total, not this page's size, decides whether the nothing-found message
            // shows.
            if (booksList.getTotal() > 0) {
                searchNothingFound.setVisibility(View.GONE);

            } else {

                searchNothingFound.setVisibility(View.VISIBLE);
            }
        }

        // check need to show or hide downloadAll
        checkDownloadAll();

        // Rows are appended after the download-all check, which only posts its change to run
        // later.
        booksDataSource.addItems(booksResponse);
    }

    private void checkDownloadAll() {
        if (booksList == null) {
            return;
        }
        // Download-all is only considered on the last page: page 3 of 3 with one undownloaded book
        // posts show, page 1 of 3 always posts hide.
        if (booksList.getPage() == booksList.getTotalPages()) {
            boolean hideDownloadAll = true;
            for (Book book : booksList.getBooks()) {
                if (!ModulesProvider.get().forEvsaNexBook(book).isDownloaded()) {
                    hideDownloadAll = false;
                    break;
                }
            }

            // hide or show downloadAll
            if (hideDownloadAll) {
                // Changes are posted, not applied here, so they run on the handler's looper;
                // onDownloadFinished also comes through this method.
                uiHandler.post(hideDownloadAllRunnable);
            } else {
                uiHandler.post(showDownloadAllRunnable);
            }
        } else {
            uiHandler.post(hideDownloadAllRunnable);

        }

    }

    protected abstract void onBooksLoaded(BooksList booksList);

    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {
        @Override
        public void onProgress(String id, long downloaded, long total) {
            // The first progress event of a run shows a long toast; later ones are silent until
            // downloadResult resets the flag.
            if (!isShowProgress) {
                Toast.makeText(getActivity(), R.string.hl_books_download_progress, Toast.LENGTH_LONG).show();
                isShowProgress = true;
            }
        }

        @Override
        public void onDownloadFinished(final String id) {
            // Once every listed book is downloaded this hides download-all, which also ends the
            // progress display.
            checkDownloadAll();
        }

        @Override
        public void onDownloadFinishedUI(final String downloadId) {
            // Only the download started by a row click opens a book; its id is compared
            // case-insensitively with the module rebuilt from lastClickedBook.
            if (lastClickedBook != null && downloadId.equalsIgnoreCase(ModulesProvider.get().forEvsaNexBook(lastClickedBook).getId())) {
                downloadResult(getString(R.string.hl_books_download_finish));
                callback.openBook(lastClickedBook, ModulesProvider.get().forEvsaNexBook(lastClickedBook));
            }
        }

        @Override
        public void onDownloadFailed(String downloadId) {
            downloadResult("2131755147" + ". Error ID:" + downloadId);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause removes it, so downloads ending while paused do
        // not hide the frame or open the book.
        HLApplication.get().getDownloadServiceHelper().addListener(downloadListener);

        // refresh books once the list has been laid out
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: removed on its first call, so the refresh runs once per resume.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Rebinds every row so its download state catches up after the pause.
                booksDataSource.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        HLApplication.get().getDownloadServiceHelper().removeListener(downloadListener);
    }


    public boolean isStoragePermissionGranted() {
        Log.d("BaseLibraryFragment", "isStoragePermissionGranted WRITE_EXTERNAL_STORAGE");
        // Runtime checks apply from API 23; there a missing grant starts the request dialog and
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE_REQUEST);

                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Denying the single requested permission finishes the activity; an empty result array
        // leaves it running.
        if (requestCode == PERMISSION_STORAGE_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                getActivity().finish();
        }
    }

    private void downloadResult(String message) {
        // Without an earlier progress event this does nothing: no toast, and the frame keeps its
        // visibility.
        if (isShowProgress) {
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            isShowProgress = false;
        }
    }



}
