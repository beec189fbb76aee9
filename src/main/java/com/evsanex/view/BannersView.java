/*
 * Shows a looping carousel of banners from an adapter. It keeps three children, the previous,
 * current and next banner, laid side by side, so a swipe slides all three by one width. setAdapter
 * fills the three slots. Each swipe animates, and when the animation ends it shifts the slots,
 * drops the banner that scrolled out and asks the adapter for a new neighbour. The swipe and its
 * end callback share currentItem, isAnimated and the three view fields. startAutoUpdate posts a
 * left swipe on a handler after a time-out, and each finished swipe posts the next one.
 */
package com.evsanex.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

public class BannersView extends FrameLayout {

    public static final String LOG_TAG = BannersView.class.getSimpleName();

    /**
     * Length of each swipe animation in milliseconds.
     */
    private static final long DURATION = 500;
    /**
     * Set for the span of a swipe animation; internalSwipe drops any swipe requested while it is
     * set.
     */
    private boolean isAnimated;
    private BannersAdapter adapter;
    /**
     * Index of the banner shown in the middle, brought back into 0..count-1 by alignCurrentItem
     * after each swipe.
     */
    private int currentItem;
    /**
     * The current view fills the bounds, the left view sits one width to its left and the right
     * view one width to its right.
     */
    private View leftView, rightView, currentView;
    /**
     * Once startAutoUpdate sets it, it stays set; stopAutoUpdate only removes the pending
     * callback.
     */
    private boolean autoUpdate;
    /**
     * Delay in milliseconds between automatic swipes, also used to retry a swipe that a not-ready
     * banner blocked.
     */
    private int autoUpdateTimeOut = 7000;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the view, so the
     * posted swipes run on that thread.
     */
    private Handler autoUpdateHandler = new Handler();
    /**
     * Automatic swipes always move forward, bringing in the right-hand neighbour.
     */
    private Runnable autoUpdateRunnable = this::swipeLeft;
    /**
     * Lets an animation that ends after detachment leave the children alone.
     */
    private boolean attachedToWindow;

    public BannersView(Context context) {
        super(context);
    }

    public BannersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every result of getBanner is added as a child, so each call must return a view with no
     * parent; with one banner, all three slots ask for index 0.
     */
    public interface BannersAdapter {
        View getBanner(int index);

        int getCount();
    }

    /**
     * A banner that implements this blocks any swipe toward it until isReady returns true.
     */
    public interface FutureView {
        boolean isReady();
    }

    /**
     * Brings the left neighbour into the middle and moves the index back by one.
     */
    public void swipeRight() {
        internalSwipe(false);
    }

    /**
     * Brings the right neighbour into the middle and moves the index forward by one.
     */
    public void swipeLeft() {
        internalSwipe(true);
    }

    /**
     * Keeps currentItem as it is and rebuilds all three children from the new adapter.
     */
    public void setAdapter(BannersAdapter adapter) {
        this.adapter = adapter;
        populateViews();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (currentView == null) { //Not ready
            return;
        }
        // With a width of 400, the left view spans -400..0 and the right view 400..800, so a
        // translation of plus or minus 400 brings one of them into view.
        int width = right - left;
        int height = bottom - top;
        leftView.layout(-width, 0, 0, height);
        currentView.layout(0, 0, width, height);
        rightView.layout(width, 0, width * 2, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
        if (autoUpdate) {
            Log.d(LOG_TAG, "stopAutoUpdate");
            stopAutoUpdate();
        }
    }

    private void internalSwipe(final boolean left) {
        if (currentView == null || isAnimated) {
            return;
        }
        // A left swipe moves the content leftward, so the right neighbour becomes current.
        View nextView = left ? this.rightView : leftView;
        // A neighbour reporting it is not ready blocks the swipe; nothing is animated, and auto
        // update tries again after its time-out.
        if (nextView instanceof FutureView) {
            if (!((FutureView) nextView).isReady()) {
                if (autoUpdate) {
                    autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
                    autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
                }
                return;
            }
        }
        // Cancels the queued auto swipe so it cannot fire during the animation; the end callback
        // posts a new one.
        if (autoUpdate) {
            autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        }

        isAnimated = true;
        int width = getWidth();
        // All three views slide by the same offset, negative for a left swipe, so they stay one
        // width apart.
        int offset = left ? -width : width;
        this.rightView.animate().translationXBy(offset).setDuration(DURATION);
        leftView.animate().translationXBy(offset).setDuration(DURATION);
        // Only the current view's animation carries the listener, so the slots rotate once per
        // swipe.
        currentView.animate().translationXBy(offset).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {

            // Keeps the end callback from running twice for this animation.
            boolean called;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (called || !attachedToWindow) {
                    return;
                }
                called = true;
                int direction = left ? 1 : -1;

                // With 5 banners, a left swipe from index 4 gives 5, which the wrap turns into 0.
                currentItem += direction;
                alignCurrentItem();

                // The view leaving the screen is removed, the other two move one slot over, and
                // the adapter supplies the new far neighbour at the wrapped index.
                if (left) {
                    removeView(leftView);
                    leftView = currentView;
                    currentView = rightView;
                    rightView = adapter.getBanner(rightIndex());
                    addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                } else {
                    removeView(rightView);
                    rightView = currentView;
                    currentView = leftView;
                    leftView = adapter.getBanner(leftIndex());
                    addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                // The translations are cleared because positions now come from layout, which
                // onLayout computes from the new slot assignment.
                leftView.setTranslationX(0);
                currentView.setTranslationX(0);
                rightView.setTranslationX(0);
                // Triggers a layout pass so onLayout places the rotated slots.
                getParent().requestLayout();
                isAnimated = false;
                // The next automatic swipe is timed from the end of this one.
                if (autoUpdate) {
                    autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
                }
            }
        });
    }

    /**
     * Fills the slots from currentItem and its wrapped neighbours; for example, 5 banners at index
     * 0 give 4, 0 and 1. The old children are removed only after the new banners are fetched.
     */
    private void populateViews() {
        // With no banners there is no index to ask for (leftIndex would give -1).
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        leftView = adapter.getBanner(leftIndex());
        currentView = adapter.getBanner(currentItem);
        rightView = adapter.getBanner(rightIndex());
        removeAllViews();
        addView(leftView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(currentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(rightView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Only the queued swipe is removed, and autoUpdate stays true, so a running swipe or a blocked
     * FutureView swipe will post another.
     */
    public void stopAutoUpdate() {
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
    }

    /**
     * Each call posts another delayed swipe without removing one posted earlier.
     */
    public void startAutoUpdate() {
        autoUpdate = true;
        autoUpdateHandler.postDelayed(autoUpdateRunnable, autoUpdateTimeOut);
    }

    /**
     * Previous index with wrap-around: index 0 of 5 gives 4. Returns -1 when there is no adapter.
     */
    private int leftIndex() {
        if (adapter == null) {
            return -1;
        }
        return currentItem - 1 < 0 ? adapter.getCount() - 1 : currentItem - 1;
    }

    /**
     * Next index with wrap-around: index 4 of 5 gives 0. Returns -1 when there is no adapter.
     */
    private int rightIndex() {
        if (adapter == null) {
            return -1;
        }
        return currentItem + 1 >= adapter.getCount() ? 0 : currentItem + 1;
    }

    /**
     * Adds or subtracts the count until the index lies in 0..count-1; for example, -1 with 5
     * banners becomes 4.
     */
    private void alignCurrentItem() {
        while (currentItem < 0) {
            currentItem += adapter.getCount();
        }

        while (currentItem >= adapter.getCount()) {
            currentItem -= adapter.getCount();
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }
}
