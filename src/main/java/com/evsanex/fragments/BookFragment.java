/*
 * Shows one book's details screen, starting from a FullBookInfo passed in the arguments or,
 * failing that, from a book id that is fetched through the BOOK_REQUEST request. The loaded book
 * is handed to a BookFragmentDelegate that renders the view. User actions from the delegate come
 * back through bookViewCallback, which opens a reader by file format, starts a purchase, shares a
 * Branch short link, or forwards navigation to the hosting activity's BookFragmentCallback. The
 * order matters: onAttach sets the callback, onCreate resolves the book or id, and onViewCreated
 * builds the delegate and starts the fetch; purchase updates re-render the screen only between
 * onStart and onStop.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.PdfBookActivity;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.library.SearchInterface;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.hlscreens.reading.ReadingActivity;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.MimeTypeHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;

public class BookFragment extends ToolbarFragment {

    /**
     * The same key holds the int book id in the fragment arguments when no book was given, and
     * holds the parcelable book in the PDF reader's intent extras.
     */
    private static final String BOOK_ID_KEY = "bookInfo";
    private static final String BOOK_KEY = "book";

    public static final String LOG_TAG = "BookFragment";
    /**
     * Read once when the fragment is constructed, so the listener added in onStart and removed in
     * onStop always goes to the same manager.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    private BookFragmentCallback callback;
    /**
     * Request code that ties together runRequest, registerListener and isProcessing for the single
     * book-info fetch.
     */
    private static final int BOOK_REQUEST = 1;
    private View progressContainer;
    private View contentContainer;

    /**
     * Overlay that stays visible while a share link is being generated.
     */
    private View secondaryProgress;

    //Requests
    private RetainableResultReceiver.Listener<FullBookInfo> bookRequestListener = new RetainableResultReceiver.Listener<FullBookInfo>() {
        @Override
        public void onSuccess(Bundle extras, FullBookInfo result) {
            // Storing the result gives buy, read and share a book to work with; checkProgress then
            // swaps the spinner for the content because the request has finished.
            fullBookInfo = result;
            bookFragmentDelegate.setup(fullBookInfo);
            checkProgress();
        }

        @Override
        public void onError(Bundle extras, String error) {
            // checkProgress still runs on failure, so the spinner is hidden rather than left
            // spinning.
            baseErrorHandler(error);
            checkProgress();
        }
    };
    private BookFragmentDelegate.Callback bookViewCallback = new BookFragmentDelegate.Callback() {
        @Override
        public void readFragment(DownloadModule module) {
            trackReadFragment();
            // The preview uses getFileForOpen, while the overload below passes getFile to
            // readBook.
            callback.showBookPreview(module.getFileForOpen().getAbsolutePath());
        }

        @Override
        public void readFragment(DownloadModule module, String extension) {
            trackReadFragment();
            readBook(module.getFile(), extension);
        }

        @Override
        public void buy() {
            // Free books go to the purchase manager even without a market; for example, with the
            // market flag false and isFree true purchaseBook runs, and only when both are false is
            // the market fragment shown.
            if (getResources().getBoolean(R.bool.market_is_available) || fullBookInfo.isFree()) {
                HLApplication.get().getPurchaseManager().purchaseBook(getActivity(), fullBookInfo);
            } else {
                callback.showMarketFragment();
            }
        }

        @Override
        public void doSearch(SearchType searchType, String value) {
            callback.doSearch(searchType, value, false);

        }

        @Override
        public void readBook(File file, String format) {
            Log.d(LOG_TAG, "readBook file: " + file.getAbsolutePath() + " format: " + format);
            // Formats are compared ignoring case: "PDF" opens PdfBookActivity, "txt" or "EPUB"
            // opens ReadingActivity, and anything else goes to any app that handles the type from
            // MimeTypeHelper.
            if ("pdf".equalsIgnoreCase(format)) {
                // An explicit component plus a file Uri; the extras carry the title and the whole
                // book.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), getActivity(), PdfBookActivity.class);
                Bundle args = new Bundle();
                args.putString("title", fullBookInfo.getTitle());
                args.putParcelable(BOOK_ID_KEY, fullBookInfo);
                intent.putExtras(args);
                getActivity().startActivity(intent);
            } else if ("txt".equalsIgnoreCase(format) || "epub".equalsIgnoreCase(format)) {
                startActivity(ReadingActivity.createIntent(getContext(), fullBookInfo.toHlBook(), file, true));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), MimeTypeHelper.getMimeType(format));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no installed app for the MIME type, the user sees a toast instead of the
                // app crashing.
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.hl_no_file_handler, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void openAshBook(File archive) {
            callback.openAshBook(fullBookInfo, archive);
        }

        @Override
        public void openCategory(String categoryId) {
            callback.openCategory(categoryId);
        }

        protected void trackReadFragment() {
            // Sends an analytics event labelled with the book title each time a fragment is read.
            HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("KIOSK_Trial_Fragment_button")
                    .setLabel("name: " + fullBookInfo.getTitle()).build());
        }

        @Override
        public void shareLink() {
            // Shown before the asynchronous link request; the listener hides it again on both
            // success and error.
            secondaryProgress.setVisibility(View.VISIBLE);
            BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                    .setTitle(fullBookInfo.getTitle())
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                    .addContentMetadata("url", BannerLinkProcessor.createBookUrl(fullBookInfo));
            LinkProperties linkProperties = new LinkProperties();
            branchUniversalObject.generateShortUrl(getContext(), linkProperties, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // On error no share sheet opens; the overlay is still hidden below.
                    if (error == null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                        shareIntent.setType("text/plain");
                        getActivity().startActivity(Intent.createChooser(shareIntent, "Share URL via..."));
                    }
                    secondaryProgress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void openSubscriptionsScreen() {
            callback.openSubscriptionsScreen();
        }
    };
    private int bookId;
    private FullBookInfo fullBookInfo;
    private BookFragmentDelegate bookFragmentDelegate;
    private PurchaseManager.StatusListener booksPurchaseListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void bookPurchased(FullBookInfo book) {
            // Marks the local copy as purchased before re-rendering; bookFailed and
            // inventoryObtained re-render without changing the book.
            fullBookInfo.setPurchased();
            bookFragmentDelegate.setup(fullBookInfo);
        }

        @Override
        public void bookFailed(FullBookInfo book) {
            bookFragmentDelegate.setup(fullBookInfo);
        }

        @Override
        public void inventoryObtained() {
            bookFragmentDelegate.setup(fullBookInfo);
        }
    };

    public static final BookFragment newInstance(FullBookInfo fullBookInfo) {
        // Builds with back navigation and the book itself, so no fetch is needed.
        return new BookFragment.Builder(fullBookInfo).withBack().build();
    }

    public static final BookFragment newInstance(int bookId) {
        // Starts with no book, so onCreate reads the id and onViewCreated fetches the book.
        return new BookFragment.Builder(null)
                .withBookId(bookId)
                .withBack()
                .build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A Context that is not an Activity fails here with a ClassCastException from the cast
        // itself.
        Activity activity = (Activity) context;
        if (!(activity instanceof BookFragmentCallback)) {
            throw new ClassCastException("Activity " + activity.getClass().getName() + " must implement " + BookFragmentCallback.class.getName());
        }
        callback = (BookFragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fullBookInfo and the listeners across activity recreation,
        // while views are rebuilt in onViewCreated.
        setRetainInstance(true);
        HLApplication.get().getPurchaseManager().requestConsumablePurchasesPrices();
        // A book argument wins; the id argument is only read when the book is null.
        fullBookInfo = getArguments().getParcelable(BOOK_KEY);
        if (fullBookInfo != null) {
            bookId = fullBookInfo.getId();
        } else {
            bookId = getArguments().getInt(BOOK_ID_KEY);
            if (savedInstanceState != null) {
                fullBookInfo = savedInstanceState.getParcelable(BOOK_KEY);
            }
        }
        // Registered here, before onViewCreated can run the request.
        registerListener(BOOK_REQUEST, FullBookInfo.class, bookRequestListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressContainer = findViewById(R.id.progressContainer);
        contentContainer = findViewById(R.id.contentContainer);
        secondaryProgress = findViewById(R.id.secondaryProgress);
        // Swallow touches while the share link is being generated
        secondaryProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // A new delegate is made for each view; when the book is not yet known, setup is called
        // later by bookRequestListener.
        bookFragmentDelegate = new BookFragmentDelegate(getView(), bookViewCallback);
        if (fullBookInfo != null) {
            bookFragmentDelegate.setup(fullBookInfo);
        }
        setTitle(getString(R.string.book));
        // Runs before checkProgress so that a just-started request shows the spinner straight
        // away.
        runRequestIfNeeded();
        checkProgress();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with addListener in onStart, so purchase events are not delivered while the
        // fragment is stopped.
        purchaseManager.removeListener(booksPurchaseListener);
        bookFragmentDelegate.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        purchaseManager.addListener(booksPurchaseListener);
        bookFragmentDelegate.onResume();

    }


    private void checkProgress() {
        // While the fetch runs, progress is VISIBLE and content GONE; once it ends, the two swap.
        boolean processing = isProcessing(BOOK_REQUEST);
        progressContainer.setVisibility(processing ? View.VISIBLE : View.GONE);
        contentContainer.setVisibility(processing ? View.GONE : View.VISIBLE);
    }


    private void runRequestIfNeeded() {
        // Skips the fetch when one is already running, for example when the view is rebuilt
        // mid-request, or when the book is already known.
        if (!isProcessing(BOOK_REQUEST) && fullBookInfo == null) {
            runRequest(BOOK_REQUEST, FullBookInfo.class, RequestBuilder.getBookInfoIntent(getActivity(), bookId));
        }
    }

    public interface BookFragmentCallback extends SearchInterface {
        void openAshBook(FullBookInfo book, File archive);

        void openCategory(String categoryName);

        void showMarketFragment();

        void showBookPreview(String absolutePath);

        void openSubscriptionsScreen();
    }

    public static class Builder extends ToolbarFragment.Builder<BookFragment> {
        private FullBookInfo fullBookInfo;
        private int bookId;

        public Builder(FullBookInfo fullBookInfo) {
            this.fullBookInfo = fullBookInfo;
        }

        public BookFragment.Builder withBookId(int bookId) {
            // Clears any book from the constructor so setupArgs writes the id and onCreate takes
            // the fetch path.
            this.fullBookInfo = null;
            this.bookId = bookId;
            return this;
        }

        @Override
        protected void setupArgs(Bundle args) {
            super.setupArgs(args);
            // Written even when null; a null book makes onCreate fall back to the int id stored
            // next.
            args.putParcelable(BOOK_KEY, fullBookInfo);
            if (fullBookInfo == null) {
                args.putInt(BOOK_ID_KEY, bookId);
            }
        }

        @Override
        protected BookFragment createFragment() {
            return new BookFragment();
        }
    }
}
