/*
 * Receives a single tap or a left or right swipe on a list item's view and position.
 */
package com.evsanex.fragments.library.adapter;

import android.view.View;

public interface GestureDelegate {

    void onSingleTap(View view, int position);

    void onSwipe(View v, int position, boolean isSwipeLeft);
}
