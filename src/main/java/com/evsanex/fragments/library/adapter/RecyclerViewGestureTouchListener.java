/*
 * Recognises single taps and horizontal flings on RecyclerView rows and forwards them to the
 * adapter's GestureDelegate. Each touch is first checked against the row under the finger, and
 * only rows whose data source supports gestures have their events passed to a shared gesture
 * detector. The detector's listener then finds the touched view and its position through the
 * RecyclerView. A fling counts as a swipe only when it starts and ends on the same row, moves more
 * horizontally than vertically, and passes both thresholds.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewGestureTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    public static final String LOG_TAG = "GestureTouchListener";

    private final GestureDetectorCompat gestureDetectorCompat;
    private final LibraryAdapter adapter;
    private final RecyclerView recyclerView;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Distance is in pixels and velocity in pixels per second, as GestureDetector reports
        // them.
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            int childPosition = recyclerView.getChildAdapterPosition(child);
            if (child != null) {
                // The tap is consumed even when no row lies under it.
                adapter.getGestureDelegate().onSingleTap(child, childPosition);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d(LOG_TAG, "onFling Vx = " + velocityX + " Vy = " + velocityY);
            Log.d(LOG_TAG, "e1 = " + e1 + "e2 = " + e2);

            if (e1 == null || e2 == null) {
                return false;
            }

            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            View child1 = recyclerView.findChildViewUnder(e1.getX(), e1.getY());
            int childPosition1 = recyclerView.getChildAdapterPosition(child1);

            View child2 = recyclerView.findChildViewUnder(e2.getX(), e2.getY());
            int childPosition2 = recyclerView.getChildAdapterPosition(child2);

            // Flings that leave their row or start outside any row are not treated as swipes.
            if (childPosition1 != childPosition2 || childPosition1 == RecyclerView.NO_POSITION) {
                return false;
            }

            if (Math.abs(diffX) > Math.abs(diffY)) {
                // Example: diffX -150, diffY 40 and velocityX -500 pass both thresholds with a
                // negative diffX, so a left swipe (true) is reported; with diffX 80 the fling is
                // consumed but no swipe is reported.
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        //swipe right
                        adapter.getGestureDelegate().onSwipe(child1, childPosition1, false);
                    } else {
                        //swipe left
                        adapter.getGestureDelegate().onSwipe(child1, childPosition1, true);
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Constructor.
     *
     * @param context a context
     */
    public RecyclerViewGestureTouchListener(Context context, RecyclerView recyclerView, LibraryAdapter adapter) {
        this.adapter = adapter;
        this.recyclerView = recyclerView;
        // gestureListener is a field initializer, so it already exists when the detector is built
        // here.
        gestureDetectorCompat = new GestureDetectorCompat(context, gestureListener);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        int childPosition = recyclerView.getChildAdapterPosition(child);
        // Once the detector claims an event, returning true makes RecyclerView send the rest of
        // that gesture to onTouchEvent instead of scrolling.
        if (adapter.supportGestures(childPosition)) {
            return gestureDetectorCompat.onTouchEvent(e);
        } else {
            return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetectorCompat.onTouchEvent(e);
    }
}
