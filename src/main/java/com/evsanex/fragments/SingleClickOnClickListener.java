/*
 * Base click listener that drops a click arriving within 100 ms of the last accepted one and
 * forwards accepted clicks to handleClick.
 */
package com.evsanex.fragments;

import android.view.View;

/**
 * special View.OnClickListener to prevent click on controller many times
 */
public abstract class SingleClickOnClickListener implements View.OnClickListener {

    private static final int INTERVAL = 100;
    /**
     * Static, so the window is shared by every instance: a click at 1000 ms on one button blocks
     * clicks on any other until after 1100 ms.
     */
    private static long lastTimeClicked = 0;

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastTimeClicked > INTERVAL) {
            lastTimeClicked = now;

            handleClick(v);
        }
    }

    protected abstract void handleClick(View v);
}
