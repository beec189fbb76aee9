package com.evsanex.bookview;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evsanex.settings.SettingsManager;

import rx.Observable;

/**
 * View Delegate to separate bookview behavior from view code.
 * <p/>
 * Subclasses create and set up the previous, current and next page views.
 */
public abstract class BookViewDelegate<TView extends View> {

    private final BookView bookView;
    private final Context context;


    private BookPagerAdapter adapter;



    private TView currentView;
    private TView nextView;
    private TView prevView;


    public BookViewDelegate(BookView bookView) {
        this.bookView = bookView;
        context = bookView.getContext();
    }

    public void attachToAdapter(BookPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void goToLocation(int location) {

        int normalizedLocation = getNormalizedDataLocation(location);
        Log.d("BookPagerDelegate", "goto textLocation: " + normalizedLocation);

        setCurrentPageLocation(normalizedLocation);
        // At the first page there is no previous slot, so the current page moves to position 0;
        // otherwise the pager, left on position 0 or on the last slot, is recentered to 1.
        if (!hasPrev()) {
            disposeViews();
            bookView.moveToFirst();
        } else {
            disposeViews();
            bookView.moveToCentral();
        }

        // At the end of the data the current page is shown in the last slot.
        if (!hasNext()) {
            bookView.moveToLast();
        }

        repopulateViews();

        // The adapter may not be attached yet when a location is set before the view is wired up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Initialize the listener that will update this delegate while adopting settings changes.
     */
    public abstract Observable<Void> initListener();

    /**
     * Converts the given location to a normalized data location.
     *
     * @param normalizedLocation location to normalize
     * @return int data location (check {@link #getDataLength()})
     */
    protected abstract int getNormalizedDataLocation(int normalizedLocation);


    public abstract boolean initialized();

    public abstract boolean hasPrev();

    public abstract boolean hasNext();

    public abstract boolean hasCurrent();



    protected abstract void setCurrentPageLocation(int normalizedLocation);

    public abstract int getCurrentLocation();


    public abstract int getPrevPageLocation();

    public abstract int getNextPageLocation();


    public abstract int getDataLength();

    /**
     * Any missing view rebuilds all three views, replacing the other two as well.
     */
    public TView getCurrentPage() {
        if (currentView == null) {
            repopulateViews();
        }
        return currentView;
    }

    public TView getNextPage() {
        if (nextView == null) {
            repopulateViews();
        }
        return nextView;
    }

    public TView getPrevPage() {
        if (prevView == null) {
            repopulateViews();
        }
        return prevView;
    }

    /**
     * Switches current location to previous and repopulates
     */
    public void goPrev() {
        // The location must change before repopulating, since setupViews fills views for the new
        // current location.
        setCurrentPageLocation(getPrevPageLocation());
        repopulateViews();
    }

    /**
     * Switches current location to next and repopulates
     */
    public void goNext() {
        setCurrentPageLocation(getNextPageLocation());
        repopulateViews();
    }


    public abstract void onSettingsChanged(SettingsManager settingsManager);


    public void dispose() {
        disposeViews();
    }

    protected int getContainerWidth() {
        return bookView.getWidth();
    }

    protected int getContainerHeight() {
        return bookView.getHeight();
    }

    /**
     * Views are rebuilt before the count is recalculated and the pager refreshed; requires an
     * attached adapter.
     */
    public void notifyDataSetChanged() {
        repopulateViews();
        adapter.recalculatePageCount();
        adapter.notifyDataSetChanged();
    }

    protected void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    private void disposeViews() {
        if (prevView instanceof DisposableView) {
            ((DisposableView) prevView).dispose();
            prevView.invalidate();
        }

        if (currentView instanceof DisposableView) {
            ((DisposableView) currentView).dispose();
            currentView.invalidate();
        }

        if (nextView instanceof DisposableView) {
            ((DisposableView) nextView).dispose();
            nextView.invalidate();
        }
    }

    protected void repopulateViews() {
        // Creates fresh views on every call; old views are not disposed here.
        currentView = createPageView(context);
        nextView = createPageView(context);
        prevView = createPageView(context);

        setupViews(prevView, currentView, nextView);
    }

    protected abstract void setupViews(TView prev, TView curr, TView next);

    protected abstract TView createPageView(Context context);

}
