/*
 * Wraps an inflated bottom bar holding a page seek bar, previous and next buttons and a page
 * number, and forwards navigation to a Callback. The seek bar works with zero-based page indices
 * up to pageCount - 1, while the text shows them one-based. Moving the thumb only updates the
 * text; goToPage is called when the user lets go. The bar consumes every touch so taps do not fall
 * through to the views beneath it.
 */
package com.evsanex.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanex.R;

public class BottomBar implements View.OnClickListener {

    private final Callback callback;
    private final View bottomBarView;
    private final SeekBar seekBar;
    private final View prevButton, nextButton;
    private final TextView pageNumber;

    public BottomBar(View bottomBarView, final Callback callback) {
        this.bottomBarView = bottomBarView;
        this.callback = callback;
        bottomBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        seekBar = (SeekBar) bottomBarView.findViewById(R.id.bookSeekBar);
        prevButton = bottomBarView.findViewById(R.id.prevButton);
        nextButton = bottomBarView.findViewById(R.id.nextButton);
        pageNumber = (TextView) bottomBarView.findViewById(R.id.pageNumberTextView);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Jumps only once the drag ends, not at each step along the way.
                callback.goToPage(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic changes. Adding 1 to max turns the highest index
                // back into the page count; for example, max 9 gives 10 pages.
                setPage(progress, seekBar.getMax() + 1);
            }
        });
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == prevButton) {
            callback.goPrev();
        } else if (v == nextButton) {
            callback.goNext();
        }
    }

    public void show() {
        bottomBarView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bottomBarView.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return bottomBarView.getVisibility() == View.VISIBLE;
    }

    /**
     * If the value changes, setting progress also fires onProgressChanged, which writes the same
     * text; index 0 of 10 shows 1/10.
     */
    public void setPage(int pageIndex, int pageCount) {
        seekBar.setProgress(pageIndex);
        pageNumber.setText((pageIndex + 1) + "/" + pageCount);
    }

    public void setPageCount(int pageCount) {
        // Call this before setPage, or SeekBar clamps the progress to the older, smaller max.
        seekBar.setMax(pageCount - 1);
    }

    public interface Callback {
        void goPrev();

        void goNext();

        void goToPage(int pageIndex);
    }
}
