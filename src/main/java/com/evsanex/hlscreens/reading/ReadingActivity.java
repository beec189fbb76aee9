/*
 * Shows one book file, plain text or EPUB, as paged reading with overlay action bars, popups for
 * settings, search and contents, and an optional ad banner that refreshes itself. The intent
 * supplies a file path and may supply a catalogue Book. onCreate builds the settings, position and
 * action bar helpers. onStart binds a loader from BookLoaderFragment and, after the first layout
 * pass, calls processTextLoading. When the loader reports Loaded, textStateListener builds a
 * format-specific BookViewDelegate, moves it to the saved position and hooks up page and tap
 * events; from then on, navigation from the bars, bookInterface and the fragment callbacks runs
 * through that delegate. Fragment screens are pushed on the back stack and closed through
 * onBackPressed.
 */
package com.evsanex.hlscreens.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.selvimex.ContentsList;
import com.selvimex.SelvimexSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.AuthorInfo;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.api.evsanex.model.TableOfContents;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.epub.EpubBookViewDelegate;
import com.evsanex.bookview.txt.TxtBookViewDelegate;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.main.booksearch.BookSearchFragment;
import com.evsanex.hlscreens.main.contents.Bookmark;
import com.evsanex.hlscreens.main.contents.ContentsFragment;
import com.evsanex.hlscreens.reading.settings.SettingsFragment;
import com.evsanex.settings.SettingsManager;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Main reading screen.
 */
public class ReadingActivity extends AppCompatActivity
        implements SettingsManager.OnNightModeChangeListener, ActionBarController.Callback, ContentsFragment.Callback, ToolbarActivityInterface, BookSearchFragment.Callback, SettingsFragment.Callback {

    private static final String LOG_TAG = ReadingActivity.class.getSimpleName();
    private static final int MAX_PROGRESS = 1000;
    /**
     * Upper bound, in characters, on the text a bookmark snippet takes from the current page
     * start.
     */
    private static final int SNIPPET_LENGTH = 80;

    private static final String STORY_MANAGER_TAG = "storyManagerTag";
    private static final String DISABLE_FAVORITES = "disableFavorites";

    /**
     * Day-mode backgrounds, indexed by the settings manager's background index; night mode uses
     * its own drawable instead (see updateBackground).
     */
    private static final int[] BACKGROUNDS = new int[] {
            R.drawable.hl_reading_background_1,
            R.drawable.hl_reading_background_2,
            R.drawable.hl_reading_background_3,
            R.drawable.hl_reading_background_4,
    };

    // Keys for intent extras and saved state.
    public static final String BOOK = "book";
    /**
     * Holds the file's absolute path as a string; unlike BOOK it is always put by every
     * createIntent variant.
     */
    public static final String PATH = "path";
    /**
     * Saved-state keys that restore the action bar and dim panel visibility after the activity is
     * recreated.
     */
    public static final String BARS_IS_VISIBLE = "barsIsVisible";
    public static final String POPUP_DIM_PANEL = "popupDimPanel";

    private BookView bookView;
    private ActionBarController actionBarController;
    private View progressContainer;
    /**
     * Given the file path in onCreate, then told of each position change so the reading position
     * can be restored on the next open.
     */
    private TextPositionManager textPositionManager = new TextPositionManager();
    private BookDbManager bookDbManager = new BookDbManager();
    /**
     * True only when the ads resource flag is set and ad removal has not been bought; it turns
     * false for good once a purchase arrives.
     */
    private boolean adEnabled;
    private Handler adsHandler = new Handler();
    /**
     * Loads a fresh ad and reposts itself every 60 * 1000 ms, that is once a minute; onPause
     * removes the pending post to stop the cycle.
     */
    private Runnable adsRunnable = new Runnable() {
        @Override
        public void run() {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            adsHandler.postDelayed(this, 60 * 1000L);
        }
    };

    /**
     * Registered in onStart and removed in onStop. A purchase hides both ad views, then reruns
     * processTextLoading, which replays the loaded state and rebuilds the delegate.
     */
    private final PurchaseManager.SimpleStatusListener statusListener = new PurchaseManager.SimpleStatusListener() {

        @Override
        public void adsPurchased() {
            adEnabled = false;
            adView.pause();
            adView.setVisibility(View.GONE);
            removeAdsView.setVisibility(View.GONE);
            processTextLoading();
        }
    };

    /**
     * Book manager fragment.
     */
    private BookLoaderFragment bookManagerFragment;

    /**
     * Book manager being used.
     */
    private BookLoader bookManager;

    /**
     * Listener for the current textState.
     */
    private BookLoader.TextStateListener textStateListener = new BookLoader.TextStateListener() {

        // Loading progress is ignored; the progress overlay stays up until the delegate reports
        // its init.
        @Override
        public void onTextLoading(int read, int total) {
        }

        @Override
        public void onTextStateChanged(BookLoader.TextState textState) {
            // Only the Loaded state is acted on; Empty and Loading are handled by
            // processTextLoading starting or awaiting the load.
            if (textState == BookLoader.TextState.Loaded) {
                // A return to the screen replays Loaded: the delegate made before goes first.
                if (delegate != null) {
                    delegate.dispose();
                }
                if (epub) {
                    SelvimexSdk epubModel = bookManager.getEpubModel();
                    // A missing EPUB model closes the screen with a failure toast before any
                    // delegate is made.
                    if (epubModel == null) {
                        finish();
                        Toast.makeText(ReadingActivity.this, R.string.hL_reading_book_open_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    delegate = new EpubBookViewDelegate(bookView, epubModel, epubListener, settingsManager);
                } else {
                    String text = bookManager.getText();
                    // A null or empty text is treated as a failed open, in the same way as a
                    // missing EPUB model.
                    if (TextUtils.isEmpty(text)) {
                        finish();
                        Toast.makeText(ReadingActivity.this, R.string.hL_reading_book_open_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    delegate = new TxtBookViewDelegate(bookView, text, settingsManager);
                }
                delegate.goToLocation(textPositionManager.getTextPosition());
                bookView.setBookViewDelegate(delegate);
                delegate.goToLocation(textPositionManager.getTextPosition());
                // Gives the bars their first location and length as soon as the delegate is
                // attached.
                updateActionBar();

                bookView.setBookViewListener(new BookView.BookViewListener() {
                    @Override
                    public void onPageChanged(BookViewDelegate bookViewDelegate) {
                        // EPUB bars are refreshed by epubListener.pageCountChanged instead. The
                        // position is saved on every page turn for both formats.
                        if (!epub) {
                            updateActionBar();
                        }
                        textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(), delegate.getCurrentLocation());
                    }

                    @Override
                    public void onTapNonPagingArea() {
                        // A tap outside the paging areas shows or hides the bars.
                        toggleActionBars();
                    }
                });

                // The progress overlay is hidden only when the delegate signals its init,
                // delivered on the main thread because it touches a view.
                delegate.initListener().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        progressContainer.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Page counts change as EPUB pages are laid out, so the saved position and the bar progress
     * are refreshed each time.
     */
    private EpubBookViewDelegate.EpubListener epubListener = new EpubBookViewDelegate.EpubListener() {
        @Override
        public void pageCountChanged() {
            textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(), delegate.getCurrentLocation());
            updateActionBar();
        }
    };

    /**
     * Book interface to any object with BookView needed to provide some data
     * for ActionBarController.
     */
    private final ActionBarController.BookInterface bookInterface =
            new ActionBarController.BookInterface() {

                @SuppressWarnings("HardCodedStringLiteral")
                @Override
                public String getTitle() {
                    // Without a catalogue Book, the title, author and URL all fall back to empty
                    // strings.
                    if (book != null) {
                        return book.getName();
                    }
                    return "";
                }

                @SuppressWarnings("HardCodedStringLiteral")
                @Override
                public String getAuthorName() {
                    if (book != null) {
                        return book.getAuthor().getName();
                    }
                    return "";
                }

                @Override
                public String getBookUrl() {
                    if (book != null) {
                        return HLRequestBuilder.createBookUrl(book);
                    }
                    return "";
                }

                @Override
                public int getStartPosition() {
                    // Reads the delegate, so this and getEndPosition are usable only after the
                    // Loaded state has built one.
                    return delegate.getCurrentLocation();
                }

                @Override
                public int getEndPosition() {
                    return delegate.getNextPageLocation();
                }

                @Override
                public String getBookmarkSnippet() {
                    int locationStart = getStartPosition();
                    // The snippet is clipped at the end of the text; for example, a start of 100
                    // in a 150-character text gives min(150, 180) = 150, so substring(100, 150)
                    // returns 50 characters.
                    int snippetLength = Math.min(bookManager.getText().length(), locationStart + SNIPPET_LENGTH);
                    return bookManager.getText().substring(locationStart, snippetLength);
                }

                @Override
                public String getFileName() {
                    return bookFile.getAbsolutePath();
                }

                @Override
                public void goToPosition(int textPosition) {
                    // Jumps and then saves the resulting location rather than textPosition, since
                    // the delegate may settle on a page start.
                    delegate.goToLocation(textPosition);
                    textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(), delegate.getCurrentLocation());
                }
            };

    /**
     * Visual view of the book - either TXT or EPUB single page.
     */
    private BookViewDelegate delegate;

    /**
     * Settings manager.
     */
    private SettingsManager settingsManager;

    /**
     * Background target for updateBackground, switched between the day backgrounds and the night
     * drawable.
     */
    private View mainContainer;

    /**
     * The book being loaded.
     */
    private Book book;
    private File bookFile;
    private long readingTime;
    /**
     * Chosen once in onCreate from the file name; it selects the delegate type, the bar features
     * and how contents and search are built.
     */
    private boolean epub;

    private AdView adView;
    private View removeAdsView;
    private View popupDimPanel;
    private IntentFilter connectivityIntentFilter;
    /**
     * False until the settings screen reports a brightness change; updateBrightness uses it to
     * choose between syncing from the system and applying the stored value.
     */
    private boolean brightnessChanged;

    private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows or hides the ad views to match the current connectivity.
            updateAdsView();
        }
    };

    /**
     * The Book-bearing variants mark the screen as opened from the catalogue; favorites stay
     * enabled unless disableFavorites is passed.
     */
    public static Intent createIntent(final Context context, final Book book, final File path) {
        return createIntent(context, book, path, false);
    }

    public static Intent createIntent(final Context context, final Book book, final File path, boolean disableFavorites) {
        Intent intent = new Intent(context, ReadingActivity.class);
        intent.putExtra(BOOK, book);
        intent.putExtra(PATH, path.getAbsolutePath());
        intent.putExtra(DISABLE_FAVORITES, disableFavorites);
        return intent;
    }

    /**
     * Carries no Book, so the screen runs with book null: no title, no favorite toggle and no
     * analytics timing.
     */
    public static Intent createIntent(final Context context, final File path) {
        Intent intent = new Intent(context, ReadingActivity.class);
        intent.putExtra(PATH, path.getAbsolutePath());
        return intent;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The purchase state is read once here; later changes arrive through statusListener.
        adEnabled = getResources().getBoolean(R.bool.ads_enabled) && !HLApplication.get().getPurchaseManager().isAdsRemoved();

        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AndroidUtils.changeConfiguration("ru", true);

        HLApplication.getTracker().setScreenName("Reading Screen");
        HLApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_reading);

        connectivityIntentFilter = new IntentFilter();
        connectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        adView = (AdView) findViewById(R.id.ad_view);
        removeAdsView = findViewById(R.id.removeAdsButton);
        if (!adEnabled) {
            adView.pause();
            adView.setVisibility(View.GONE);
            removeAdsView.setVisibility(View.GONE);
        } else {
            // Runs the first ad load at once, which also starts the one-minute refresh cycle.
            adsRunnable.run();
            removeAdsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HLApplication.get().getPurchaseManager().purchaseAdsRemoving(ReadingActivity.this);
                }
            });
        }

        mainContainer = findViewById(R.id.mainReadingContainer);

        // Extras must exist, since every createIntent variant puts PATH; BOOK may be absent,
        // leaving book null.
        book = getIntent().getExtras().getParcelable(BOOK);

        bookFile = new File(getIntent().getExtras().getString(PATH));
        //noinspection HardCodedStringLiteral
        epub = bookFile.getAbsolutePath().toLowerCase().endsWith("epub");
        // The restore manager is told of the open with or without catalogue data; finish() reports
        // the close.
        if (book != null) {
            AppRestoreManager.get().onEvsaNexBookOpen(book, bookFile);
        } else {
            AppRestoreManager.get().onEvsaNexBookOpen(bookFile);
        }
        // EPUB settings are keyed by the file path, while plain text passes null.
        settingsManager = new SettingsManager(getApplicationContext(), epub ? bookFile.getPath() : null);
        updateBackground();
        settingsManager.setOnNightModeChangeListener(this);

        textPositionManager.onCreate(getApplicationContext(), bookFile.getAbsolutePath());

        bookManagerFragment = BookLoaderFragment.get(getSupportFragmentManager(), bookFile, book != null);
        bookView = (BookView) findViewById(R.id.bookView);
        actionBarController = new ActionBarController(findViewById(R.id.actionBars), this, bookInterface, settingsManager);
        // Plain-text progress is shown as percents; EPUB progress is not.
        actionBarController.setAsPercents(!epub);

        if (epub) {
            // The EPUB bars offer neither bookmarks nor search.
            actionBarController.disableBookmarks();
            actionBarController.disableSearch();
        }
        if (getIntent().getBooleanExtra(DISABLE_FAVORITES, false)) {
            actionBarController.disableFavorites();
        }

        progressContainer = findViewById(R.id.progressContainer);
        // Returning true swallows every touch, so the page underneath can't be turned while the
        // overlay is shown.
        progressContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressWarnings("HardCodedStringLiteral")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The dim panel exists only in some layouts. Its presence decides whether settings and
        // search open as popups or as full-screen fragments.
        popupDimPanel = findViewById(R.id.popupDimPanel);
        if (popupDimPanel != null) {
            popupDimPanel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_DOWN dismisses the popup, but all touches are consumed so none
                    // reach the book.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        onBackPressed();
                        popupDimPanel.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
            if (savedInstanceState != null) {
                // The dim panel is put back as it was when state was saved, so a restored popup
                // keeps its backdrop.
                popupDimPanel.setVisibility(savedInstanceState.getBoolean(POPUP_DIM_PANEL, false) ? View.VISIBLE : View.GONE);
            }
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(BARS_IS_VISIBLE, false)) {
                actionBarController.show();
            }
        }
        // Both run again after each settings save, so that a saved change takes effect at once.
        checkOrientation();
        updateBrightness();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the purchase flow started from the remove-ads button can finish.
        HLApplication.get().getPurchaseManager().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtils.changeConfiguration("ru", true);
        // The refresh cycle stopped in onPause starts again, and the ad views are matched to
        // connectivity.
        if (adEnabled && adView != null) {
            adView.resume();
            adsRunnable.run();
            updateAdsView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adEnabled && adView != null) {
            adView.pause();
            adsHandler.removeCallbacks(adsRunnable);
        }
    }

    @Override
    public void finish() {
        // Runs on every close path, including failed loads and goHome, so the restore manager
        // always hears of the close.
        super.finish();
        AppRestoreManager.get().onEvsaNexBookClosed();
    }

    private void updateBackground() {
        // Night mode takes priority over the chosen background index.
        if (settingsManager.isNightMode()) {
            mainContainer.setBackgroundResource(R.drawable.hl_reading_background_night);
        } else {
            mainContainer.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (popupDimPanel != null) {
            outState.putBoolean(POPUP_DIM_PANEL, popupDimPanel.getVisibility() == View.VISIBLE);
        }
        // Saves whether the bars are visible so onCreate can show them again after recreation.
        outState.putBoolean(BARS_IS_VISIBLE, actionBarController.isVisible());
    }

    @Override
    public void onBackPressed() {
        // Also reached from goToChapter, goToBookmark, goToSearchResult, closeCurrentScreen,
        // onSettingsSaved and the dim panel, so each of these re-subscribes the EPUB delegate and
        // hides the dim panel.
        super.onBackPressed();
        if (delegate instanceof EpubBookViewDelegate) {
            ((EpubBookViewDelegate) delegate).subscribeToModel();
        }
        if (popupDimPanel != null) {
            popupDimPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        HLApplication.get().getPurchaseManager().addListener(statusListener);
        // Holds the start timestamp here; onStop replaces it with the elapsed time.
        readingTime = System.currentTimeMillis();
        // The loader is fetched again and its listener rebound on every start.
        bookManager = bookManagerFragment.getBookManager();
        bookManager.setTextStateListener(textStateListener);
        bookView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself, so processTextLoading runs once per start, after bookView has
                // been laid out.
                bookView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                processTextLoading();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        HLApplication.get().getPurchaseManager().removeListener(statusListener);
        // Elapsed milliseconds for this visit; for example, a start at 1,000,000 and a stop at
        // 1,300,000 send 300,000. Only catalogue books are timed.
        readingTime = System.currentTimeMillis() - readingTime;
        if (book != null) {
            HLApplication.getTracker().send(new HitBuilders.TimingBuilder()
                    .setCategory("HL_Book_Reading")
                    .setValue(readingTime)
                    .setLabel(book.getName())
                    .build());
        }
    }

    @Override
    public void onSettingsSaved(boolean settingsChanged, boolean brightnessChanged) {
        // Closes the settings screen first, then applies background, delegate, bar, orientation
        // and brightness changes.
        this.brightnessChanged = brightnessChanged;
        onBackPressed();
        updateBackground();
        delegate.onSettingsChanged(settingsManager);
        actionBarController.onSettingsChanged();
        checkOrientation();
        updateBrightness();
    }

    @Override
    public void onNightModeChange() {
        // Applies the same visual refresh as a settings save, without closing any screen or
        // touching orientation or brightness.
        updateBackground();
        delegate.onSettingsChanged(settingsManager);
        actionBarController.onSettingsChanged();
    }

    @Override
    public void goToChapter(String startPosition) {
        onBackPressed();
        // Finds the chapter by the first match of its start text; a result of -1 leaves the
        // location unchanged, but the bars and saved position are still refreshed.
        int start = bookManager.getText().indexOf(startPosition);
        if (start >= 0) {
            delegate.goToLocation(start);
        }
        updateActionBar();
        textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(), delegate.getCurrentLocation());
    }

    @Override
    public void goToChapter(EpubTocChapter chapter) {
        // The cast requires the EPUB delegate.
        onBackPressed();
        ((EpubBookViewDelegate) delegate).goToChapter(chapter);
    }

    @Override
    public void goToBookmark(Bookmark bookmark) {
        onBackPressed();
        moveToPosition(bookmark.getTextPosition());
    }

    @Override
    public void goToSearchResult(int position) {
        onBackPressed();
        moveToPosition(position);
    }

    /**
     * The shared jump for bookmarks and search results: it moves, refreshes the bars and saves the
     * location the delegate lands on.
     */
    private void moveToPosition(int textPosition) {
        delegate.goToLocation(textPosition);
        updateActionBar();
        textPositionManager.onTextPositionChange(getApplicationContext(), bookFile.getAbsolutePath(), delegate.getCurrentLocation());
    }

    @Override
    public void showSettings() {
        // Without a dim panel, settings replace the main fragment container; with one, they open
        // as a popup over the dimmed page.
        if (popupDimPanel == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, SettingsFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        } else {
            showPopup(R.id.settingsPopupContainer, SettingsFragment.newInstance());
        }
    }

    @Override
    public void showSearch() {
        // EPUB search works on the SDK model, while plain-text search gets the whole text string.
        if (delegate instanceof EpubBookViewDelegate) {
            if (popupDimPanel == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentsContainer, BookSearchFragment.newInstance(bookManager.getEpubModel()))
                        .addToBackStack(null)
                        .commit();
            } else {
                showPopup(R.id.bookSearchPopuContainer, BookSearchFragment.newInstance(bookManager.getEpubModel()));
            }
        } else {
            if (popupDimPanel == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentsContainer, BookSearchFragment.newInstance(bookManager.getText()))
                        .addToBackStack(null)
                        .commit();
            } else {
                showPopup(R.id.bookSearchPopuContainer, BookSearchFragment.newInstance(bookManager.getText()));
            }
        }
    }

    @Override
    public void goHome() {
        finish();
    }

    /**
     * No kiosk screen is opened from here.
     */
    @Override
    public void goToKiosk() {
        // pass
    }

    @Override
    public void showContents() {
        // A local EPUB without catalogue data gets an empty Book, with an empty author for the
        // contents header, to carry the table of contents. A plain-text file with no Book shows no
        // contents at all.
        Book bookContents = epub && book == null ? new Book() : book;
        // The empty author is set only on the Book made here, so a catalogue Book keeps its own
        // author.
        if (epub && book == null) {
            bookContents.setAuthor(new AuthorInfo());
        }
        if (epub) {
            TableOfContents tableOfContents = new TableOfContents();

            // Flattens the SDK contents tree into EpubTocChapter entries, pairing each node's key
            // with its data.
            SelvimexSdk model = ((EpubBookViewDelegate) delegate).getModel();
            List<EpubTocChapter> chapters = new ArrayList<EpubTocChapter>();
            for (ContentsList.Node<String, String> node : model.treeOfContents().getList()) {
                chapters.add(new EpubTocChapter(node.getKey(), node.getData()));
            }
            tableOfContents.setEpubChapters(chapters);
            bookContents.setTableOfContents(tableOfContents);
        }
        // Skipped only for plain text opened without a Book.
        if (bookContents != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentsContainer, ContentsFragment.newInstance(bookContents, bookFile.getAbsolutePath(), epub))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Switching mode and the menu do nothing on this screen.
     */
    @Override
    public void switchMode() {
        // pass
    }

    @Override
    public void showMenu() {
        // pass
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down turns forward and volume up turns back; returning true stops the system
        // volume from changing.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            bookView.turnRight();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            bookView.turnLeft();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public void favoriteToggle() {
        if (book == null) {
            return;
        }
        // The state is read before toggling, so the event and toast describe the action taken: a
        // favorite before the toggle is reported as removed.
        boolean isFavorite = bookDbManager.isFavorite(book);
        bookDbManager.toggleFavorite(book);
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction(isFavorite ? "HL_Remove_To_Fav" : "HL_Add_To_Fav")
                .setLabel(book.getName())
                .build());
        Toast.makeText(this, isFavorite ? R.string.hl_remove_from_fav : R.string.hl_add_to_fav, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dims the page and then adds the popup to the back stack, so back removes the popup and also
     * hides the dim panel.
     */
    private void showPopup(int resId, Fragment popup) {
        showPopupDimPanel();
        getSupportFragmentManager().beginTransaction()
                .replace(resId, popup)
                .addToBackStack(null)
                .commit();

    }

    private void showPopupDimPanel() {
        popupDimPanel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The delegate exists only after a successful load, hence the null check.
        if (delegate != null) {
            delegate.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void closeCurrentScreen() {
        onBackPressed();
    }

    @Override
    public SettingsManager getCurrentSettingsManager() {
        return settingsManager;
    }

    /**
     * Process text finish loading.
     */
    protected void processTextLoading() {
        // Empty starts the load and Loading waits for the listener; in both cases the overlay
        // stays up. Any other state hides the overlay and replays the state to textStateListener,
        // which rebuilds the delegate when it is Loaded.
        progressContainer.setVisibility(View.VISIBLE);
        BookLoader.TextState textState = bookManager.getTextState();
        if (textState == BookLoader.TextState.Empty || textState == BookLoader.TextState.Loading) {
            if (textState == BookLoader.TextState.Empty) {
                bookManager.loadText();
            }
        } else {
            progressContainer.setVisibility(View.GONE);
            textStateListener.onTextStateChanged(bookManager.getTextState());
        }
    }

    /**
     * Update action bar UI after textPosition change or epub page count change.
     */
    private void updateActionBar() {
        // Passes the current location and the total data length; ActionBarController derives the
        // progress from these.
        int length = delegate.getDataLength();
        actionBarController.onPageChanged(delegate.getCurrentLocation(), length);
    }

    /**
     * Shows the action bars if hidden, hides them otherwise.
     */
    protected void toggleActionBars() {
        if (actionBarController.isVisible()) {
            actionBarController.hide();
        } else {
            actionBarController.show();
        }
    }

    private void checkOrientation() {
        // Auto-rotate follows the sensor freely. Otherwise the screen is locked to its current
        // orientation while the sensor may still flip it 180 degrees.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (settingsManager.isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void updateBrightness() {
        if (!brightnessChanged) {
            try {
                // The system brightness runs from 0 to 255 and is stored as a fraction; for
                // example, 128 becomes about 0.502. If the setting is missing, the stored value
                // stays as it was.
                int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                settingsManager.setBrightness(brightness / 255f);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Applies the user's chosen brightness to this window only.
            lp.screenBrightness = settingsManager.getBrightness();
            getWindow().setAttributes(lp);
        }
    }

    private void updateAdsView() {
        // Hides both the banner and the remove-ads button when there is no connection.
        int visibility = AndroidUtils.hasConnection(this) ? View.VISIBLE : View.GONE;
        adView.setVisibility(visibility);
        removeAdsView.setVisibility(visibility);
    }
}
