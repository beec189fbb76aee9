/*
 * Customises a RecyclerView fast scroller so the handle position and the scroll progress share one
 * pair of bounds, from the bar's top down to the bar's bottom minus the handle height. When
 * onCreateScrollProgressCalculator runs, it builds both calculators from those bounds. Until then,
 * getScrollProgressCalculator returns null and moveHandleToPosition does nothing.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.TouchableScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalLinearLayoutManagerScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class VerticalFastScroller extends VerticalRecyclerViewFastScroller {


    /**
     * Converts list scrolling into progress; null until the calculators are created.
     */
    private VerticalScrollProgressCalculator scrollProgressCalculator;
    private VerticalScreenPositionCalculator screenPositionCalculator;

    public VerticalFastScroller(Context context) {
        super(context);
    }

    public VerticalFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TouchableScrollProgressCalculator getScrollProgressCalculator() {
        return scrollProgressCalculator;
    }

    @Override
    public void moveHandleToPosition(float scrollProgress) {
        // Ignores handle moves that arrive before the bounds exist.
        if(screenPositionCalculator != null) {
            mHandle.setY(screenPositionCalculator.getYPositionFromScrollProgress(scrollProgress));
        }
    }


    @Override
    protected void onCreateScrollProgressCalculator() {
        // The range ends at the bar's bottom minus the handle height so the handle stays inside
        // the bar; a bar at y 100 with height 500 and a 50 px handle gives 100 to 550.
        VerticalScrollBoundsProvider scrollBoundsProvider = new VerticalScrollBoundsProvider(mBar.getY(), mBar.getY() + mBar.getHeight() - mHandle.getHeight());
        // Both calculators share this one bounds provider, so progress and handle position agree.
        scrollProgressCalculator = new VerticalLinearLayoutManagerScrollProgressCalculator(scrollBoundsProvider);
        screenPositionCalculator = new VerticalScreenPositionCalculator(scrollBoundsProvider);
    }

}
