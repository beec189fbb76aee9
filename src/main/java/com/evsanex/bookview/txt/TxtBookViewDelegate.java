/*
 * Splits one plain text string into pages drawn as bitmaps and shows them in three page views:
 * previous, current and next. setupViews starts a RenderTask that, off the UI thread, asks
 * PageDrawer for the current page from currentPageBegin, then the next page from where the current
 * one ends, then the previous page ending where the current one begins. Each bitmap is handed back
 * to the UI thread and set on its PageView. The page infos and currentPageEnd written by that task
 * drive hasNext, getNextPageLocation and getPrevPageLocation, and the first rendered page fires
 * initListener.
 */
package com.evsanex.bookview.txt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;

import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.DisposableView;
import com.evsanex.settings.SettingsManager;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class TxtBookViewDelegate extends BookViewDelegate<TxtBookViewDelegate.PageView> {

    // Data
    private final String text;
    /**
     * Cached text length, the upper bound for locations and for hasNext.
     */
    private int textLength;

    private PageDrawer pageDrawer;

    private int currentPageBegin;
    // Written by the render task's thread and read on the UI thread.
    private volatile int currentPageEnd;

    /**
     * Set only by the render task; null until a page with a begin above 0 has been rendered, and
     * otherwise left as last written.
     */
    private volatile PageDrawer.PageInfo prevInfo;
    private volatile PageDrawer.PageInfo currentInfo;
    private volatile PageDrawer.PageInfo nextInfo;

    private RenderTask renderTask;

    /**
     * Guards initSubject so it gets onNext only for the first page ever rendered; being a
     * BehaviorSubject it replays that to later subscribers.
     */
    private boolean inited;
    private BehaviorSubject<Void> initSubject = BehaviorSubject.create();

    public TxtBookViewDelegate(BookView bookView, String text, SettingsManager settingsManager) {
        super(bookView);
        this.text = text;
        this.textLength = text.length();
        this.pageDrawer = new PageDrawer(settingsManager);
    }

    @Override
    public void onSettingsChanged(SettingsManager settingsManager) {
        pageDrawer.onSettingsChanged(settingsManager);
        // The drawer gets the new settings before notifyDataSetChanged runs, so anything that call
        // leads to sees them.
        notifyDataSetChanged();
    }

    @Override
    protected void setCurrentPageLocation(int location) {
        currentPageBegin = location;
        // The page's end is known once it is rendered; until then the end of the page shown
        // before no longer counts, and the page is taken to have a next one.
        currentPageEnd = location;
    }

    @Override
    protected int getNormalizedDataLocation(int location) {

        // A location equal to or past the end moves back one so charAt stays in range; for
        // textLength 10, location 10 becomes 9. Expects location at most textLength and non-empty
        // text.
        if (location >= textLength) {
            location--;
        }

        // Moves back to the nearest space at or before the location so a page starts between
        // words; in "ab cd", location 4 becomes 2. With no space before it, the page starts at 0.
        if (text.charAt(location) != ' ') {
            location = text.lastIndexOf(' ', location);
            if (location == -1) location = 0;
        }

        return location;
    }

    @Override
    public int getCurrentLocation() {
        return currentPageBegin;
    }

    @Override
    public boolean hasNext() {
        // setCurrentPageLocation sets the end equal to the begin, so right after a move this is
        // true unless the begin is already at the end; it becomes exact once the render task sets
        // currentPageEnd.
        return currentPageEnd < textLength;
    }

    @Override
    public boolean hasCurrent() {
        return textLength > 0;
    }

    @Override
    public boolean hasPrev() {
        // Uses only the begin: true for any page not starting at the first character.
        return currentPageBegin > 0;
    }

    @Override
    protected PageView createPageView(Context context) {
        return new PageView(context);
    }

    @Override
    public int getNextPageLocation() {
        // Needs a finished render; currentInfo is null before the first one, as initialized
        // reports.
        return currentInfo.pageEnd;
    }

    @Override
    public int getPrevPageLocation() {
        // Needs a render that built a previous page; prevInfo is null before that.
        return prevInfo.pageBegin;
    }

    public int getPageEndTextLocation() {
        return currentPageEnd;
    }

    @Override
    public int getDataLength() {
        return textLength;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (prevInfo != null) prevInfo.dispose();
        if (currentInfo != null) currentInfo.dispose();
        if (nextInfo != null) nextInfo.dispose();
    }

    @Override
    protected void setupViews(PageView prevView, PageView currentView, PageView nextView) {

        // Only one render task is kept: an earlier one is cancelled with interruption before a new
        // one starts for these views.
        if (renderTask != null) {
            renderTask.cancel(true);
        }
        renderTask = new RenderTask();
        renderTask.execute(prevView, currentView, nextView);
    }

    @Override
    public boolean initialized() {
        return currentInfo != null;
    }

    @Override
    public Observable<Void> initListener() {
        return initSubject;
    }

    /**
     * Runs on the UI thread from onProgressUpdate; invalidate makes the view redraw with the new
     * bitmap.
     */
    private void setBitmapToView(PageView view, Bitmap bitmap) {
        view.setBitmap(bitmap);
        view.invalidate();
    }

    /**
     * Draws one page bitmap at its top-left corner; after dispose recycles it, onDraw draws
     * nothing until a new bitmap is set.
     */
    public static class PageView extends View implements DisposableView {

        private Bitmap bitmap;

        public PageView(Context context) {
            super(context);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }

        @Override
        public void dispose() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Params are the previous, current and next views, in that order, as setupViews passes them;
     * each progress value pairs a view with its bitmap.
     */
    private class RenderTask extends AsyncTask<PageView, ViewHolder, Void> {

        @Override
        protected Void doInBackground(PageView... params) {

            PageView prevPageView = params[0];
            PageView currentPageView = params[1];
            PageView nextPageView = params[2];

            //build page render info and constructing page text
            int pageWidth = getContainerWidth();
            int pageHeight = getContainerHeight();

            // This runs on a background thread. The page info fields are written here and read on
            // the UI thread; being volatile, each is read as last written.
            currentInfo = pageDrawer.createPageFromTopLeft(text, currentPageBegin, pageWidth, pageHeight);
            //if current page inited, say to user that you can use page now.
            if (!inited) {
                inited = true;
                initSubject.onNext(null);
            }
            // The current page goes to the UI first, so it shows before its neighbours are built.
            publishProgress(new ViewHolder(currentPageView, currentInfo.pageBitmap));

            // Set before the next page is built, since that page starts where this one ends;
            // hasNext is exact from here on.
            currentPageEnd = currentInfo.pageEnd;
            nextInfo = pageDrawer.createPageFromTopLeft(text, currentPageEnd, pageWidth, pageHeight);
            publishProgress(new ViewHolder(nextPageView, nextInfo.pageBitmap));

            // A page starting at 0 has no previous page, so prevInfo and the previous view keep
            // whatever they had.
            if (currentInfo.pageBegin > 0) {
                prevInfo = pageDrawer.createPageFromBottomRight(text, currentInfo.pageBegin, pageWidth, pageHeight);
                publishProgress(new ViewHolder(prevPageView, prevInfo.pageBitmap));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ViewHolder... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; each bitmap is set on its view and the view redrawn.
            for (ViewHolder info : values) {
                setBitmapToView(info.view, info.bitmap);
            }
        }

    }

    /**
     * Carries a view and its bitmap from the background thread to onProgressUpdate.
     */
    private static class ViewHolder {

        PageView view;
        Bitmap bitmap;

        private ViewHolder(PageView view, Bitmap bitmap) {
            this.view = view;
            this.bitmap = bitmap;
        }
    }


}
