/*
 * A Picasso transformation that scales a bitmap to cover a target size and crops what overflows.
 * It keeps the horizontal center and, vertically, the top, center or bottom part as chosen.
 * transform picks one scale so that both sides reach at least the target, draws the source into
 * that rectangle on a new bitmap, and recycles the source. key names the settings for Picasso's
 * cache.
 */
package com.evsanex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class CropTransformation implements Transformation {

    public enum CropType { TOP, CENTER, BOTTOM }

    private int mWidth, mHeight;
    private CropType mCropType = CropType.TOP;

    /**
     * Crop type stays TOP here, while the two-argument constructor uses CENTER.
     */
    public CropTransformation() {
    }

    public CropTransformation(int width, int height, CropType cropType) {
        this.mWidth = width;
        this.mHeight = height;
        this.mCropType = cropType;
    }

    public CropTransformation(int width, int height) {
        this(width, height, CropType.CENTER);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The source size stands in for a 0 only for this bitmap, so key() and later bitmaps keep
        // the size that was given.
        int width = mWidth == 0 ? source.getWidth() : mWidth;
        int height = mHeight == 0 ? source.getHeight() : mHeight;

        // A 200x100 source cropped to 100x100 gives scale = max(0.5, 1) = 1. The image is drawn
        // 200 wide with left = -50, so 50 pixels are cut from each side.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());

        float scaleWidth = scale * source.getWidth();
        float scaleHeight = scale * source.getHeight();

        float left = (width - scaleWidth) / 2;
        float top = getTop(height, scaleHeight);
        RectF targetRect = new RectF(left, top, left + scaleWidth, top + scaleHeight);

        Bitmap dest = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        // Picasso expects a transformation that returns a new bitmap to recycle the source, so the
        // source must not be used after this line.
        source.recycle();
        return dest;
    }

    @Override
    public String key() {
        return "CropTransformation(width=" + mWidth + ", height=" + mHeight + ", cropType=" + mCropType + ")";
    }

    /**
     * With TOP, the overflow falls off the bottom. BOTTOM gives a negative top; for example, a
     * target height of 100 and a scaled height of 160 give -60.
     */
    private float getTop(int height, float scaleHeight) {
        switch (mCropType) {
            case TOP:
                return 0;
            case CENTER:
                return (height - scaleHeight) / 2;
            case BOTTOM:
                return height - scaleHeight;

            default: // Should not be possible
                return 0;
        }
    }

}
