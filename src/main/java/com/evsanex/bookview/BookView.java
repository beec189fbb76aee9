/*
 * Hosts a ViewPager that shows up to three pages from a BookViewDelegate through a
 * BookPagerAdapter, keeping the current page at slot 1 when both neighbours exist. A tap in the
 * left or right paging strip turns the page through turnLeft or turnRight, and a tap between the
 * strips goes to the listener. The inner page-change listener turns user-driven selections into
 * delegate.goPrev or goNext. When scrolling stops, it recenters the pager to slot 1 and refreshes
 * the adapter so all pages are rebuilt. setBookViewDelegate must be called before paging, since
 * the page listener reads the delegate and turnRight reads the adapter.
 */
package com.evsanex.bookview;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom view wrapping a ViewPager to handle page turning (paging) with delegate.
 */
public class BookView extends FrameLayout {

    /**
     * onPageChanged follows each selection that passes the initialized check; onTapNonPagingArea
     * gets taps between the two strips.
     */
    public interface BookViewListener {
         void onPageChanged(BookViewDelegate bookViewDelegate);

        void onTapNonPagingArea();
    }

    private ViewPager viewPager;
    private BookPagerAdapter pagerAdapter;
    private BookViewDelegate delegate;
    private BookViewListener listener;
    private OnPageChangeListenerImpl onPageChangeListener;




    /**
     * Fraction of the width at each edge that turns pages on tap; on a 400 px wide view, taps left
     * of 100 turn left and taps right of 300 turn right.
     */
    private static final float DEFAULT_PAGING_AREA = 0.25f;
    private static final float MAX_PAGING_AREA = 0.5f;

    private float pagingArea = DEFAULT_PAGING_AREA;
    private GestureDetector.OnGestureListener viewPagerGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Without a delegate the tap is not consumed.
            if (BookView.this.delegate != null) {

                float x = e.getX();
                float leftShow = BookView.this.getWidth() * pagingArea;
                float rightShow = BookView.this.getWidth() * (1 - pagingArea);
                if (x < leftShow) {
                    BookView.this.turnLeft();
                } else if (x > rightShow) {
                    BookView.this.turnRight();
                }else if(listener!=null){
                    listener.onTapNonPagingArea();
                }
                return true;
            } else {
                return false;
            }
        }
    };


    public BookView(Context context) {
        super(context);
        init();
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        viewPager = new ViewPager(getContext());
        onPageChangeListener = new OnPageChangeListenerImpl();
        viewPager.addOnPageChangeListener(onPageChangeListener);
        addView(viewPager);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), viewPagerGestureListener);
        // When the detector returns true, as for a handled single tap, the pager's own touch
        // handling is skipped for that event.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setBookViewDelegate(final BookViewDelegate bookViewDelegate) {
        delegate = bookViewDelegate;
        initAdapter(bookViewDelegate);
    }

    private void initAdapter(final BookViewDelegate bookViewDelegate) {
        // A new adapter is built on each call; its constructor attaches it to the delegate and
        // counts the pages.
        pagerAdapter = new BookPagerAdapter(viewPager, bookViewDelegate);
        viewPager.setAdapter(pagerAdapter);
        // With a previous page present, slot 0 holds it, so the current page sits at slot 1.
        if (bookViewDelegate.hasPrev()) {
            viewPager.setCurrentItem(1);
        }
    }



    public void setBookViewListener(BookViewListener listener){
        this.listener = listener;
    }

    public void moveToFirst() {
        viewPager.setCurrentItem(0);
    }
    public void moveToLast() {
        // ViewPager clamps an index past its count, so with only two pages this lands on slot 1.
        viewPager.setCurrentItem(2);
    }


    public boolean isFirstPage(){
        return viewPager.getCurrentItem() == 0;
    }

    public void moveToCentral() {
        viewPager.setCurrentItem(1);
    }

    public void setPagingArea(float area) {
        // Clamps to the range 0 to 0.5: 0.7 becomes 0.5, and 0 leaves no paging strip, so every
        // tap goes to the listener.
        area = Math.min(Math.max(0, area), MAX_PAGING_AREA);
        this.pagingArea = area;
    }

    public void turnRight() {
        if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
            // Marks the coming selection as a user turn, so onPageSelected moves the delegate
            // instead of only growing the page count.
            onPageChangeListener.userScrolled = true;
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    public void turnLeft() {
        if (viewPager.getCurrentItem() > 0) {
            onPageChangeListener.userScrolled = true;
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    private class OnPageChangeListenerImpl extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Whether the last handled selection moved to a lower slot.
         */
        private boolean leftFlip;
        private int lastPosition;
        /**
         * Set by a drag or a tap turn; cleared on every idle state.
         */
        private boolean userScrolled;
        /**
         * Set only when the delegate actually moved, which lets the idle handler recenter.
         */
        private boolean pageChanged;

        @Override
        public void onPageSelected(int position) {
            if (!delegate.initialized()) {
                // Ignore page selections until the delegate is ready, but keep the slot for the
                // direction of the next turn
                lastPosition = position;
                return;
            }

            // Going from slot 1 to 0 is a left flip, and from 1 to 2 a right flip.
            leftFlip = position < lastPosition;
            if (userScrolled) {
                pageChanged = true;
                if (leftFlip) {
                    delegate.goPrev();
                } else {
                    delegate.goNext();
                }

            } else {
                // A selection not made by the user, moving right, adds the next page once the
                // delegate reports one, up to three pages.
                if (!leftFlip) {
                    if (delegate.hasNext() && pagerAdapter.getCount() < BookPagerAdapter.MAX_PAGE_COUNT) {
                        pagerAdapter.incCount();
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
            lastPosition = position;
            Log.d("infiniteViewPager", "position = " + position);
            if(listener!=null){
                listener.onPageChanged(delegate);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                this.userScrolled = true;
                Log.d("infiniteViewPager", "Scroll dragging");

            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                Log.d("infiniteViewPager", "Scroll idle");


                // Recenters only after a user turn that moved the delegate.
                if (userScrolled && pageChanged) {
                    // Both flags are cleared before the jump, so the onPageSelected that
                    // setCurrentItem(1) fires is not taken as another turn.
                    this.userScrolled = false;
                    this.pageChanged = false;
                    // Returns to slot 1 only if another page exists in the turned direction. After
                    // a right flip from 1 to 2 with more pages, the pager goes back to 1; with no
                    // next page it stays on the last slot.
                    if (leftFlip && delegate.hasPrev() || !leftFlip && delegate.hasNext()) {
                        viewPager.setCurrentItem(1);
                        if (!leftFlip) {
                            if (delegate.hasNext() && pagerAdapter.getCount() < BookPagerAdapter.MAX_PAGE_COUNT) {
                                pagerAdapter.incCount();
                            }
                        }
                    }
                    // With POSITION_NONE this rebuilds all pages from the delegate's new views.
                    pagerAdapter.notifyDataSetChanged();
                }
                // A drag that springs back to its page selects none; the next selection is not
                // the user's.
                this.userScrolled = false;

            } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                Log.d("infiniteViewPager", "Scroll settling");
            }
        }
    }


}
