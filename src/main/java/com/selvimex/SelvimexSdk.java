/*
 * Wraps a native document-rendering library: the constructor stores settings, then calls native
 * init, font, link and colour setup, and openFile derives a cache path from the file name before
 * the native open and the table-of-contents fetch. Native code calls back into the private methods
 * near the end of the class. Most of them post a Message to mEventHandler, whose main-looper
 * handleMessage updates mPageCountReady, mCurrentPage and mSearchResults, then forwards the event
 * to the EventListener. A file must be opened before using tableOfContents, search or closeFile,
 * because openFile creates mToC and mSearchResults. A font size change clears mPageCountReady
 * until the native page-count callback arrives.
 */
package com.selvimex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SelvimexSdk {

    private static final String TAG = SelvimexSdk.class.getSimpleName();

    /**
     * Bundle keys shared by the native callbacks, which pack each Message, and handleMessage,
     * which unpacks it; both sides must use the same constant.
     */
    private static final String DOC_READY_CHAPTER_PARAM = "doc_ready_chapter";
    private static final String DOC_READY_KOEF_PARAM = "doc_ready_koef";
    private static final String LINK_CLICK_URL_PARAM = "link_click_url";
    private static final String SEARCH_ENDED_TEXT_PARAM = "search_ended_text";
    private static final String SEARCH_ENDED_RESULTS_PARAM = "search_ended_results";
    private static final String SEARCH_ENDED_FAILED_PARAM = "search_ended_failed";

    /**
     * Action of the broadcast that handleMessage sends with extra "msg"="done" each time
     * ON_PAGE_COUNT is handled.
     */
    public static final String PAGE_COUNT_READY_INTENT_ACTION = "android.intent.action.PAGE_COUNT_READY";

    private EventListener mEventListener;
    private long mContextPtr;
    private long mControllerPtr;
    /**
     * Kept from openFile(String, byte[]) until closeFile sets it to null; openDocumentData itself
     * receives only the path.
     */
    private byte[] mFileData;
    private String mDataPath;
    private AssetManager mAssetManager;
    private int mDpi;
    /**
     * Set only by updateBitmapSize and null before its first call; searchResult reads it to decide
     * whether hits are folded into two-page spreads.
     */
    private EPUBDisplayMode mDisplayMode;

    /**
     * Both collections are created anew by each openFile call and stay null before it, so ToC,
     * search and closeFile-with-data calls require an opened file.
     */
    private ContentsList<String, String> mToC;
    private ConcurrentHashMap<Integer, RectF[]> mSearchResults;

    /**
     * Replaced together by setFontConfig, which then calls initFonts; the initial values equal
     * FontConfig's defaults.
     */
    private String CJK_FONT_REGULAR = "fonts/NotoSansCJKsc-Regular.otf";
    private String LATIN_FONT_REGULAR = "fonts/NotoSans-Regular.ttf";
    private String LATIN_FONT_ITALIC = "fonts/NotoSans-Italic.ttf";
    private String LATIN_FONT_BOLD = "fonts/NotoSans-Bold.ttf";
    private String HEBREW_FONT_REGULAR = "fonts/NotoSansHebrew-Regular.ttf";
    private String LIBERATION_SERIF_REGULAR = "fonts/LiberationSerif-Regular.ttf";
    private String LIBERATION_SERIF_ITALIC = "fonts/LiberationSerif-Italic.ttf";
    private String LIBERATION_SERIF_BOLD = "fonts/LiberationSerif-Bold.ttf";
    /**
     * Step in font units passed to the native increaseFont/decreaseFont; the config constructor
     * overwrites it.
     */
    private int mFontSizeStep = 2;
    /**
     * Color.WHITE is the value setFontColor and setBackgroundColor treat as "use the native
     * default".
     */
    private int mTextColor = Color.WHITE;
    private int mBackgroundColor = Color.WHITE;

    private boolean mOpened = false;

    private boolean mPreprocessing;
    /**
     * Starts true; increaseFont/decreaseFont set it false and the ON_PAGE_COUNT handler sets it
     * back, and while it is false updateCurrentPage keeps the old page.
     */
    private boolean mPageCountReady = true;
    private int mCurrentPage;
    private int mVersionCode;
    private boolean mUseCustomFonts;
    private boolean mSinglePageOnly = false;

    /**
     * Smallest viewport seen so far; see updateBitmapSize for when it changes.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * One Intent is reused for every page-count broadcast, so its "msg" extra is simply
     * overwritten each time.
     */
    private final Intent mIntent = new Intent(PAGE_COUNT_READY_INTENT_ACTION);

    /**
     * Message.what codes that the native callbacks post and handleMessage switches on.
     */
    private static final int ON_PAGE_COUNT = 1;
    private static final int ON_INVALIDATE = 2;
    private static final int ON_CHAPTER_READY = 3;
    private static final int ON_LINK_CLICK = 5;
    private static final int ON_SEARCH_ENDED = 6;

    /**
     * Built in initSdk on the main looper, so listener callbacks run on the main thread, except
     * doInitDisplay, which initDisplay calls directly on the caller's thread.
     */
    private Handler mEventHandler;

    /**
     * Receives document events; every method is optional in effect, since each call is skipped
     * while no listener is set.
     */
    public interface EventListener {
        void onPageCountReady(int count);
        void onInvalidate();
        void onChapterReady(int chapter);
        void onLinkClick(String url);
        void onSearchEnded(String text, Map<Integer, RectF[]> searchResults, boolean failed);
        void doInitDisplay();
    }

    static {
        // Load order matters: the skia_android library is loaded before selvimex, so selvimex can
        // link against it.
        System.loadLibrary("skia_android");
        System.loadLibrary("selvimex");
    }

    /**
     * Order matters: initSdk must create the Handler first, mAssetManager must be set before init
     * and setFontConfig use it, and the font, link and colour calls follow native init. A null
     * config, or a null config.fontConfig, throws NullPointerException.
     */
    public SelvimexSdk(Context context, SelvimexConfig config) {
        initSdk(context);

        mAssetManager = context.getAssets();
        mDataPath = config.dataPath;
        mFontSizeStep = config.fontSizeStep;
        mSinglePageOnly = config.alwaysSinglePage;
        mUseCustomFonts = config.useCustomFonts;

        init(mAssetManager, config.userName, config.userApp, config.userKey);

        setFontConfig(config.fontConfig);
        setIgnoreUrls(config.ignoreUrls);
        setFontColor(config.textColor);
        setBackgroundColor(config.backgroundColor);
    }

    /**
     * Leaves fontSizeStep at 2 and allows double-page mode. It never calls setFontConfig, so
     * initFonts is not run, and the colours are not sent to native code.
     */
    @Deprecated
    public SelvimexSdk(Context context, String dataDir, String userName, String userApp, String key) {
        initSdk(context);

        mAssetManager = context.getAssets();
        mDataPath = dataDir;
        mUseCustomFonts = false;
        init(mAssetManager, userName, userApp, key);
        setIgnoreUrls(false);
    }

    /**
     * Copies all eight paths, nulls included, then reloads fonts natively from mAssetManager; it
     * can be called again after construction.
     */
    public void setFontConfig(FontConfig config) {
        CJK_FONT_REGULAR = config.CJK_FONT_REGULAR;
        LATIN_FONT_REGULAR = config.LATIN_FONT_REGULAR;
        LATIN_FONT_ITALIC = config.LATIN_FONT_ITALIC;
        LATIN_FONT_BOLD = config.LATIN_FONT_BOLD;
        HEBREW_FONT_REGULAR = config.HEBREW_FONT_REGULAR;
        LIBERATION_SERIF_REGULAR = config.LIBERATION_SERIF_REGULAR;
        LIBERATION_SERIF_ITALIC = config.LIBERATION_SERIF_ITALIC;
        LIBERATION_SERIF_BOLD = config.LIBERATION_SERIF_BOLD;
        initFonts(mAssetManager);
    }

    /**
     * mVersionCode stays 0 when the package lookup throws NameNotFoundException; the exception is
     * only printed.
     */
    private void initSdk(final Context context) {
        mDpi = context.getResources().getDisplayMetrics().densityDpi;
        mVersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mPreprocessing = false;
        mEventHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                int chapter;
                switch(msg.what) {
                // Readiness is set before updateCurrentPage so that the new page number is
                // accepted. The listener then gets the fresh total, and the broadcast follows.
                case ON_PAGE_COUNT:
                    mPageCountReady = true;
                    updateCurrentPage();
                    if (mEventListener != null)
                        mEventListener.onPageCountReady(getTotalPageCount());
                    mIntent.putExtra("msg", "done");
                    context.sendBroadcast(mIntent);
                    break;
                case ON_INVALIDATE:
                    if (mEventListener != null)
                        mEventListener.onInvalidate();
                    break;
                case ON_CHAPTER_READY:
                    chapter = msg.getData().getInt(DOC_READY_CHAPTER_PARAM);
                    float koef = msg.getData().getFloat(DOC_READY_KOEF_PARAM);
                    // The native display update with the chapter and its page proportion runs
                    // before the listener hears of the chapter.
                    updateDisplays(chapter, koef);
                    if (mEventListener != null)
                        mEventListener.onChapterReady(chapter);
                    break;
                case ON_LINK_CLICK:
                    String url = msg.getData().getString(LINK_CLICK_URL_PARAM);
                    if (mEventListener != null)
                        mEventListener.onLinkClick(url);
                    break;
                // Results are merged into the live mSearchResults rather than replacing it, so
                // chapter searches accumulate until searchText clears it. The listener receives
                // that same live map, not a copy.
                case ON_SEARCH_ENDED:
                    String text = msg.getData().getString(SEARCH_ENDED_TEXT_PARAM);
                    ConcurrentHashMap<Integer, RectF[]> results = (ConcurrentHashMap<Integer, RectF[]>)msg.getData().getSerializable(SEARCH_ENDED_RESULTS_PARAM);
                    if (results != null)
                        mSearchResults.putAll(results);
                    boolean failed = msg.getData().getBoolean(SEARCH_ENDED_FAILED_PARAM);
                    if (mEventListener != null)
                        mEventListener.onSearchEnded(text, mSearchResults, failed);
                }
            }
        };
    }

    /**
     * Derives the destination from the file name. For example, "/books/a.epub" gives basepath
     * "/books/a" and destpath mDataPath + "/a". A path lacking '.' or '/' makes substring throw
     * StringIndexOutOfBoundsException before the try, so it reaches the caller; only exceptions
     * from unpackCover are caught and printed.
     */
    public void loadCover(String filepath) {
        String basepath = filepath.substring(0, filepath.lastIndexOf('.'));
        String destpath = mDataPath + basepath.substring(basepath.lastIndexOf('/'));
        Log.w(TAG, String.format("unpacking cover %s to %s", filepath, destpath));
        try {
            unpackCover(filepath, destpath);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cache path is set before openDocument. getToCTree runs after the open succeeds, and mToC
     * exists before either call so that addToCItem callbacks have somewhere to go. If openDocument
     * throws IOException, mOpened is not set by this call.
     */
    public void openFile(String filepath) throws IOException {
        mToC = new ContentsList<String, String>();
        mSearchResults = new ConcurrentHashMap<Integer, RectF[]>();
        String cachepath = filepath.substring(0, filepath.lastIndexOf('.'));
        cachepath = mDataPath + cachepath.substring(cachepath.lastIndexOf('/'));
        setCachePath(cachepath);
        openDocument(filepath);
        getToCTree();
        mOpened = true;
    }

    public void openFile(String filepath, byte[] filedata) {
        mToC = new ContentsList<String, String>();
        mSearchResults = new ConcurrentHashMap<Integer, RectF[]>();
        // This overload also accepts a bare name with no '/'. For example, "a.epub" gives
        // mDataPath + "/a", as a path does.
        String cachepath = filepath.substring(0, filepath.lastIndexOf('.'));
        if (filepath.contains("/"))
            cachepath = mDataPath + cachepath.substring(cachepath.lastIndexOf('/'));
        else
            cachepath = mDataPath + "/" + cachepath;
        setCachePath(cachepath);
        // The bytes are stored before openDocumentData, which receives only the name.
        mFileData = filedata;
        openDocumentData(filepath);
        getToCTree();
        mOpened = true;
    }

    /**
     * Returns early only if no file has ever been opened. Otherwise it empties the Java-side ToC
     * and results, closes the native document, then drops the byte array.
     */
    public void closeFile() {
        if (!mOpened)
            return;
        mToC.clear();
        mSearchResults.clear();
        closeDocument();
        mFileData = null;
    }

    /**
     * Native resources are released only here, when the garbage collector finalizes the object; no
     * other shown method calls free.
     */
    @Override
    public void finalize() {
        free();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public int getViewportWidth() {
        return mWidth;
    }

    public int getViewportHeight() {
        return mHeight;
    }

    public void usePreprocessing(boolean preprocessing) {
        mPreprocessing = preprocessing;
        setPreprocessingEnabled(preprocessing);
    }

    /**
     * The stored size is replaced on the first call, or when the new width or height is smaller.
     * For example, stored 1200x800 then 1000x900 becomes 1000x900, while 1300x900 leaves it
     * unchanged. Landscape gives double mode unless single-page was forced, and each page then
     * gets half the width: 1600x1000 sends updateViewSize(800, 1000, true).
     */
    public void updateBitmapSize(final int width, final int height) {
        if (mWidth == 0 && mHeight == 0 || mWidth > width || mHeight > height) {
            mWidth = width;
            mHeight = height;
        }
        if (mSinglePageOnly) {
            mDisplayMode = EPUBDisplayMode.EPUBDisplayModeSingle;
        }
        else {
            mDisplayMode = (width > height) ? EPUBDisplayMode.EPUBDisplayModeDouble : EPUBDisplayMode.EPUBDisplayModeSingle;
        }
        if (mDisplayMode == EPUBDisplayMode.EPUBDisplayModeDouble)
            updateViewSize(width / 2, height, true);
        else
            updateViewSize(width, height, false);
    }


    public void registerBitmap(final EPUBBitmapPosition pos, final Bitmap bmp) {
        registerBitmap(pos.toInt(), bmp);
    }

    public void replaceBitmap(final EPUBBitmapPosition pos, final Bitmap bmp) {
        replaceBitmap(pos.toInt(), bmp);
    }

    public void unregisterBitmap(final EPUBBitmapPosition pos) {
        unregisterBitmap(pos.toInt());
    }

    public void openPreviousPage() {
        previousPage();
    }

    public void openNextPage() {
        nextPage();
    }

    public void openPage(int page) {
        setPage(page);
    }

    /**
     * Re-requests mCurrentPage, which may lag the native page while a font reflow is pending.
     */
    public void updateContent() {
        openPage(mCurrentPage);
    }

    /**
     * A page of 0 or below is ignored, as is any page reported while the page count is not ready,
     * so mCurrentPage keeps its last valid value.
     */
    public void updateCurrentPage() {
        final int page = getPage();
        if (page > 0 && mPageCountReady)
            mCurrentPage = page;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Marks the count stale before the native call, so pages reported during the reflow are not
     * taken as current.
     */
    public void increaseFont() {
        mPageCountReady = false;
        increaseFont(mFontSizeStep);
    }

    public void decreaseFont() {
        mPageCountReady = false;
        decreaseFont(mFontSizeStep);
    }

    public void enableCustomFonts(boolean enabled) {
        mUseCustomFonts = enabled;
        enableUserFonts(enabled);
    }

    public int getFontSize() {
        return getCurrentFontSize();
    }

    /**
     * Passes false for the native flag; the two-argument overload lets the caller choose it.
     */
    public void setFontSize(int fontSize) {
        setCurrentFontSize(fontSize, false);
    }

    public void setFontSize(int fontSize, boolean higherLimit) {
        setCurrentFontSize(fontSize, higherLimit);
    }

    /**
     * Opaque white means "use the default", so it can't be sent as an explicit colour. Any other
     * value is split into channels: 0xFF000000 becomes r=0, g=0, b=0, a=255.
     */
    public void setFontColor(int color) {
        mTextColor = color;
        if (color == Color.WHITE) {
            setDefaultFontColor();
        } else {
            setFontColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }
    }

    /**
     * Same rule as setFontColor: Color.WHITE selects the native default background, and other
     * colours go over as separate channels.
     */
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        if (color == Color.WHITE) {
            setDefaultBackgroundColor();
        } else {
            setBackgroundColor(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
        }
    }

    /**
     * Pre-order walk: a node is put before its children. A repeated key overwrites the earlier
     * value but keeps the position where it was first inserted, as LinkedHashMap does.
     */
    private void addNode(ContentsList.Node<String, String> node, Map<String, String> contents) {
        contents.put(node.getKey(), node.getData());
        for (ContentsList.Node<String, String> child : node.getChildren())
            addNode(child, contents);
    }

    /**
     * Builds a new flattened map on each call, in tree order, by walking every top-level node.
     */
    public Map<String, String> tableOfContents() {
        LinkedHashMap<String, String> contents = new LinkedHashMap<String, String>();
        for (ContentsList.Node<String, String> node : mToC.getList())
            addNode(node, contents);
        return contents;
    }

    /**
     * Returns the live tree, which closeFile empties and the next openFile replaces.
     */
    public ContentsList<String, String> treeOfContents() {
        return mToC;
    }

    /**
     * Live map: handleMessage adds to it and removeSearchResult deletes from it, so its contents
     * change after it is returned.
     */
    public Map<Integer, RectF[]> searchResults() {
        return mSearchResults;
    }

    public void openChapter(String name) {
        openToC(name);
    }

    public void setIgnoreUrls(boolean ignore) {
        ignoreUrls(ignore);
    }

    public String documentTitle() throws IOException {
        return getDocumentTitle();
    }

    public String currentChapterName() {
        return getCurrentChapterTitle();
    }

    public int totalPagesCount() {
        return getTotalPageCount();
    }

    public String getPerformanceReportHtml() {
        return getPerformanceReport();
    }

    public void setAppearanceMode(final EPUBAppearanceMode mode) {
        setAppearanceMode(mode.toInt());
    }

    /**
     * Clears earlier hits before the native search; searchTextOnChapter does not clear, so its
     * hits merge with what is already there.
     */
    public void searchText(String text) {
        mSearchResults.clear();
        searchAllChapters(text);
    }

    public void searchTextOnChapter(String text) {
        searchCurrentChapter(text);
    }

    public void cancelSearch(){
        searchCancel();
    }


    // Merges each even page's hits into the preceding odd page, shifted to the right half of the spread.
    private void collapseResultForDoublePage(Map<Integer, RectF[]> pageSearchResults) {
        for (Map.Entry<Integer, RectF[]> entry : pageSearchResults.entrySet()) {
            // Odd keys are only ever targets, so entries the loop puts under them are never
            // shifted twice. Putting during iteration relies on the map being the
            // ConcurrentHashMap built in searchResult.
            if (entry.getKey() % 2 == 0) {
                RectF[] rectFs = entry.getValue();
                if (rectFs == null)
                    continue;
                for (RectF r : entry.getValue())
                    r.offsetTo(r.left + mWidth / 2, r.top);
                RectF[] prevRectFs = pageSearchResults.get(entry.getKey() - 1);
                int prevLen = 0;
                if (prevRectFs != null)
                    prevLen = prevRectFs.length;
                int curLen = rectFs.length;
                RectF[] newValue = new RectF[prevLen + curLen];
                int c = 0;
                for (int i = 0; i < prevLen; i ++)
                    newValue[c ++] = prevRectFs[i];
                for (int i = 0; i < curLen; i ++)
                    newValue[c ++] = rectFs[i];
                pageSearchResults.put(entry.getKey() - 1, newValue);
                // The even page keeps an empty array instead of being removed, so its key still
                // appears in the results.
                entry.setValue(new RectF[0]);
            }
        }
    }

    // The following callbacks are invoked from native code.

    @SuppressWarnings("unused")
    private void onPageCount() {
        // The guard covers callbacks that arrive before initSdk has created the handler.
        if (mEventHandler != null)
            mEventHandler.sendEmptyMessage(ON_PAGE_COUNT);
    }

    @SuppressWarnings("unused")
    private void invalidateRequest() {
        // The page is refreshed on the calling thread before the invalidate is posted, so the
        // listener sees the updated getCurrentPage.
        updateCurrentPage();
        if (mEventHandler != null)
            mEventHandler.sendEmptyMessage(ON_INVALIDATE);
    }

    /**
     * Both values travel in the Message's Bundle; handleMessage passes them to updateDisplays as
     * chapter and page proportion.
     */
    @SuppressWarnings("unused")
    private void chapterReady(int chapter, float koef) {
        if (mEventHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt(DOC_READY_CHAPTER_PARAM, chapter);
            data.putFloat(DOC_READY_KOEF_PARAM, koef);
            msg.setData(data);
            msg.what = ON_CHAPTER_READY;
            mEventHandler.sendMessage(msg);
        }
    }

    @SuppressWarnings("unused")
    private void anchorClicked(final String url) {
        if (mEventHandler != null) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString(LINK_CLICK_URL_PARAM, url);
            msg.setData(data);
            msg.what = ON_LINK_CLICK;
            mEventHandler.sendMessage(msg);
        }
    }

    // pagesResult holds (page, hit count) pairs; raw holds four coordinates per hit.
    @SuppressWarnings("unused")
    private void searchResult(String text, int[] pagesResult, float[] raw, boolean failed) {
        if (mEventHandler == null)
            return;
        // A fresh map for each callback; handleMessage later merges it into mSearchResults.
        Map<Integer, RectF[]> pageSearchResults = new ConcurrentHashMap<Integer, RectF[]>();
        // hitsRead counts hits consumed so far, because raw is flat across all pages. For example,
        // pagesResult {3,2,5,1} reads rectangles 0-1 for page 3 and rectangle 2 for page 5, at raw
        // offsets 0-7 and 8-11.
        int hitsRead = 0;
        // If pagesResult has odd length or raw is too short, an ArrayIndexOutOfBoundsException is
        // caught and printed. Pages parsed before the failure are still sent, and the page being
        // read is dropped.
        try {
            for (int i = 0; i < pagesResult.length; i += 2) {
                int pageIndex = pagesResult[i];
                int hits = pagesResult[i + 1];
                RectF[] rectFs = new RectF[hits];
                for (int j = 0; j < hits; j ++) {
                    rectFs[j] = new RectF();
                    rectFs[j].left = raw[(hitsRead + j) * 4];
                    rectFs[j].top = raw[(hitsRead + j) * 4 + 1];
                    rectFs[j].right = raw[(hitsRead + j) * 4 + 2];
                    rectFs[j].bottom = raw[(hitsRead + j) * 4 + 3];
                }
                hitsRead += hits;
                pageSearchResults.put(pageIndex, rectFs);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Folding uses the display mode and mWidth at the moment the results arrive, not when the
        // search started.
        if (mDisplayMode == EPUBDisplayMode.EPUBDisplayModeDouble)
            collapseResultForDoublePage(pageSearchResults);

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString(SEARCH_ENDED_TEXT_PARAM, text);
        data.putSerializable(SEARCH_ENDED_RESULTS_PARAM, (Serializable)pageSearchResults);
        data.putBoolean(SEARCH_ENDED_FAILED_PARAM, failed);
        msg.setData(data);
        msg.what = ON_SEARCH_ENDED;
        mEventHandler.sendMessage(msg);
    }

    /**
     * Removes pages straight from the live results on the caller's thread, without going through
     * mEventHandler; a null array is ignored.
     */
    @SuppressWarnings("unused")
    private void removeSearchResult(int[] pages) {
        if (pages == null)
            return;
        int len = pages.length;
        for (int i = 0; i < len; i ++) {
            mSearchResults.remove(pages[i]);
            Log.d(TAG, String.format("removed page %d from search results", pages[i]));
        }
    }

    /**
     * Adds to mToC directly rather than posting to the handler; the parent node is looked up by
     * the reference string the native side supplies.
     */
    @SuppressWarnings("unused")
    private void addToCItem(String name, String ref, String parentRef) {
        ContentsList.Node<String, String> parent = mToC.get(parentRef);
        mToC.add(parent, name, ref);
    }

    /**
     * Unlike the other callbacks, this calls the listener synchronously instead of posting a
     * message.
     */
    @SuppressWarnings("unused")
    private void initDisplay() {
        if (mEventListener != null)
            mEventListener.doInitDisplay();
    }

    /**
     * Reports the Java heap in use (total minus free); it returns -1 if the Runtime query throws.
     */
    @SuppressWarnings("unused")
    private long getMemoryUsed() {
        long result = -1;
        try {
            Runtime rt = Runtime.getRuntime();
            result = rt.totalMemory() - rt.freeMemory();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public enum EPUBDisplayMode {
        EPUBDisplayModeNone,
        EPUBDisplayModeSingle,
        EPUBDisplayModeDouble,
    }

    /**
     * toInt returns the ordinal, so the constant order is the number native code receives.
     * Reordering or inserting a constant changes which bitmap slot is used.
     */
    public enum EPUBBitmapPosition {
        EPUBBitmapPositionNone,
        EPUBBitmapPositionLeft,
        EPUBBitmapPositionCenter,
        EPUBBitmapPositionRight;

        public int toInt() {
            return ordinal();
        }
    }

    /**
     * As with the bitmap positions, the ordinal is sent to native code: Normal is 0 and Night is
     * 1.
     */
    public enum EPUBAppearanceMode {
        EPUBAppearanceModeNormal,
        EPUBAppearanceModeNight;

        public int toInt() {
            return ordinal();
        }
    }

    /**
     * Several natives share names with public methods (setFontColor, increaseFont, registerBitmap
     * and others); Java picks the native one by its different parameter types.
     */
    private native void init(AssetManager assetManager, String userName, String userProduct, String key);
    private native void free();
    private native void increaseFont(int step);
    private native void decreaseFont(int step);
    private native void enableUserFonts(boolean enable);
    private native int getCurrentFontSize();
    private native void setCurrentFontSize(int targetSize, boolean set);
    private native void setFontColor(int r, int g, int b, int a);
    private native void setBackgroundColor(int r, int g, int b, int a);
    private native void setDefaultFontColor();
    private native void setDefaultBackgroundColor();

    private native void unpackCover(String srcpath, String destpath);
    private native void openDocument(String filepath);
    private native void openDocumentData(String filepath);
    private native void setCachePath(String cachepath);
    private native void closeDocument();
    private native void previousPage();
    private native void nextPage();
    private native void setPage(int page);
    private native int getPage();
    private native String getDocumentTitle();
    private native String getCurrentChapterTitle();
    private native int getTotalPageCount();
    private native void registerBitmap(int position, final Bitmap bmp);
    private native void replaceBitmap(int position, final Bitmap bmp);
    private native void unregisterBitmap(int position);
    private native void getToCTree();
    private native void openToC(String chapterName);
    private native String getPerformanceReport();
    private native void setAppearanceMode(int mode);
    private native void initFonts(AssetManager assetManager);
    /**
     * The touch, bookmark and selection natives are called without a Java wrapper; the touch
     * methods return the native boolean unchanged.
     */
    public native boolean onTouchDown(float x, float y);
    public native boolean onTouchUp(float x, float y);
    public native boolean onTouchMove(float x, float y);
    private native void updateViewSize(int w, int h, boolean twoPages);
    private native void updateDisplays(int currentChapter, float pageProportion);
    private native void setPreprocessingEnabled(boolean enabled);
    public native String createBookmark();
    public native void openBookmark(String bookmarkId);
    private native void searchAllChapters(String text);
    private native void ignoreUrls(boolean ignore);
    private native void searchCancel();
    private native void searchCurrentChapter(String text);
    private native String getSelectionText();
}
