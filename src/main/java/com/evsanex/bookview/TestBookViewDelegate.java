/*
 * Stub delegate whose queries all answer false or 0, whose page views are null and whose settings
 * listener completes at once. With hasCurrent false, an adapter built on it reports zero pages.
 * With initialized false, BookView's page listener ignores every selection.
 */
package com.evsanex.bookview;

import android.content.Context;
import android.widget.TextView;

import com.evsanex.settings.SettingsManager;

import rx.Observable;

/**
 * Stub delegate with no-op implementations.
 */
public class TestBookViewDelegate extends BookViewDelegate<TextView> {

    public TestBookViewDelegate(BookView bookView) {
        super(bookView);
    }

    @Override
    protected TextView createPageView(Context context) {
        // Because the view stays null, each getCurrentPage call runs repopulateViews again.
        return null;
    }

    @Override
    protected void setupViews(TextView prev, TextView curr, TextView next) {

    }

    @Override
    public int getDataLength() {
        return 0;
    }

    @Override
    public int getCurrentLocation() {
        return 0;
    }

    @Override
    public boolean initialized() {
        return false;
    }

    @Override
    public boolean hasPrev() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean hasCurrent() {
        return false;
    }

    @Override
    protected void setCurrentPageLocation(int normalizedLocation) {

    }

    @Override
    public int getPrevPageLocation() {
        return 0;
    }

    @Override
    public int getNextPageLocation() {
        return 0;
    }

    @Override
    public void onSettingsChanged(SettingsManager settingsManager) {

    }

    @Override
    protected int getNormalizedDataLocation(int location) {
        return 0;
    }

    @Override
    public Observable<Void> initListener() {
        // Completes at once without emitting any item.
        return Observable.empty();
    }
}
