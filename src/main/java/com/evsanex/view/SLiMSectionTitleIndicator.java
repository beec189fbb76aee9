/*
 * A section title bubble for a fast scroller that follows the scroll position within its parent
 * and shows the current section's title. The first layout builds a position calculator whose range
 * runs from one list-item height to the parent height minus the bubble height. setProgress maps
 * scroll progress into that range and then shifts the bubble up by the item height. setProgress
 * needs that calculator, so it must not be called before the first layout.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evsanex.R;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;
import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class SLiMSectionTitleIndicator extends SectionTitleIndicator<String> {

    /**
     * Pixel height of one list item, used both as the top of the range and as the upward shift of
     * the bubble.
     */
    private int handleOffset;
    private VerticalScreenPositionCalculator screenPositionCalculator;

    public SLiMSectionTitleIndicator(Context context) {
        super(context);
    }

    public SLiMSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLiMSectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Built only once, so a later change in the parent's height does not update the range.
        if(screenPositionCalculator == null) {
            handleOffset = getResources().getDimensionPixelOffset(R.dimen.list_item_height);
            VerticalScrollBoundsProvider provider = new VerticalScrollBoundsProvider(handleOffset, ((ViewGroup) getParent()).getHeight() - getHeight());
            screenPositionCalculator = new VerticalScreenPositionCalculator(provider);
        }
    }

    @Override
    public void setProgress(float scrollProgress) {
        float yPos = screenPositionCalculator.getYPositionFromScrollProgress(scrollProgress);
        // A computed y of 300 with a 48 px offset puts the bubble's top at 252.
        setY(yPos - handleOffset);
    }

    @Override
    public void setSection(String sectionTitle) {
        setTitleText(sectionTitle);
    }

}
