/*
 * Supplies a ViewPager with at most three page views (previous, current and next) taken from a
 * BookViewDelegate, and registers itself with that delegate on construction. instantiateItem picks
 * which view to return by comparing the requested position with the pager's current item.
 * pageCount is rebuilt by recalculatePageCount and grown by incCount, which BookView calls as the
 * pager moves. getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged rebuilds
 * every page from the delegate.
 */
package com.evsanex.bookview;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Adapts BookViewDelegate to BookView's ViewPager.
 * */
class BookPagerAdapter extends PagerAdapter {

    /**
     * Cap that BookView checks before calling incCount, so the count never grows past previous,
     * current and next.
     */
    public static final int MAX_PAGE_COUNT = 3;

    private final ViewPager pager;
    private final BookViewDelegate delegate;
    private int pageCount;

    BookPagerAdapter(ViewPager viewPager, BookViewDelegate delegate) {
        this.delegate = delegate;
        this.pager = viewPager;

        delegate.attachToAdapter(this);
        recalculatePageCount();
    }

    public void incCount() {
        pageCount++;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Every page object must implement DisposableView, or this cast throws.
        container.removeView((View)object);
        ((DisposableView)object).dispose();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (position == pager.getCurrentItem()) {
            view = delegate.getCurrentPage();
        } else if (position > pager.getCurrentItem()) {
            view = delegate.getNextPage();
        } else {
            view = delegate.getPrevPage();
        }

        // A delegate view may still sit in an old container, and a ViewGroup refuses a child that
        // already has a parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView((view));
        }

        container.addView(view);
        return view;
    }

    public void recalculatePageCount() {
        pageCount = 0;
        // Without a current page the count stays 0 even if a next or previous page exists; current
        // plus next alone gives 2.
        if (delegate.hasCurrent()) {
            pageCount++; // add curr

            if (delegate.hasNext()) pageCount++; // add next
            if (delegate.hasPrev()) pageCount++; // add prev
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and re-instantiate every page on each data change instead of
        // keeping old views.
        return POSITION_NONE;
    }
}
