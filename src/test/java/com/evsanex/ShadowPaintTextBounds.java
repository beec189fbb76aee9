/*
 * Replaces Paint.getTextBounds for tests that install this shadow, so measured text gives a box
 * with real width and height.
 */
package com.evsanex;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Stands in for the text bounds that Android's native graphics measure, which Robolectric's plain
 * (legacy) graphics leave empty: the box of a run of text is as wide as Paint measures it and as
 * tall as a Latin capital, 0.7 of the text size, above the baseline.
 */
@Implements(Paint.class)
public class ShadowPaintTextBounds extends ShadowPaint {

    /**
     * Fraction of the text size taken as the height above the baseline; at size 20 the top is -14.
     */
    private static final float CAP_HEIGHT = 0.7f;

    @RealObject
    private Paint paint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        // The box is relative to the baseline, so the top is negative and the bottom is 0; text
        // measuring 33.6 wide at size 20 gives (0, -14, 34, 0).
        bounds.set(0, -Math.round(paint.getTextSize() * CAP_HEIGHT), Math.round(paint.measureText(text, start, end)), 0);
    }
}
