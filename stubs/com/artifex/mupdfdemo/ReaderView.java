// Stands in for MuPDF's page pager (com.artifex.mupdfdemo.ReaderView): shows one page view at a time
// from its adapter. A tap in the left or right quarter or a sideways swipe turns the page, a tap
// elsewhere goes to onTapMainDocArea, a drag to onDocMotion and every page shown to onMoveToChild.
// No zoom or scrolling within a page.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding just the page on screen, where MuPDF's ReaderView is an AdapterView that
 * also keeps the neighbouring pages laid out.
 */
public class ReaderView extends FrameLayout {

    private final GestureDetector gestureDetector;
    private Adapter adapter;
    private int current;
    private View currentView;

    public abstract static class ViewMapper {
        protected abstract void applyToView(View view);
    }

    public ReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (e.getX() < getWidth() / 4f) {
                    moveToPrevious();
                } else if (e.getX() > getWidth() * 3 / 4f) {
                    moveToNext();
                } else {
                    onTapMainDocArea();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        moveToNext();
                    } else {
                        moveToPrevious();
                    }
                }
                return true;
            }
        });
    }

    /** Shows the page at the current index (the first page for a new view). */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        currentView = null;
        current = Math.max(0, Math.min(current, adapter.getCount() - 1));
        if (adapter.getCount() > 0) {
            show(current);
        }
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /** An index outside the pages is ignored. */
    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount() && (i != current || currentView == null)) {
            show(i);
        }
    }

    public void moveToNext() {
        setDisplayedViewIndex(current + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(current - 1);
    }

    public void smartMoveForwards() {
        // Turns a whole page at once; MuPDF's first scrolls through the hidden part of a zoomed
        // page.
        moveToNext();
    }

    public void smartMoveBackwards() {
        moveToPrevious();
    }

    public void applyToChildren(ViewMapper mapper) {
        // Only the shown page is a child here, so the mapper sees one view rather than the
        // neighbouring pages too, as in MuPDF.
        for (int i = 0; i < getChildCount(); i++) {
            mapper.applyToView(getChildAt(i));
        }
    }

    private void show(int i) {
        current = i;
        View view = adapter.getView(i, currentView, this);
        if (view != currentView) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            currentView = view;
        }
        onMoveToChild(i);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    protected void onMoveToChild(int i) {
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion() {
    }
}
