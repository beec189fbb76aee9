/*
 * LinearLayout that turns any tap on itself into one onDownloadAllClicked call on its Callback.
 * The three constructors cover creation in code and inflation from XML.
 */
package com.evsanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * "Download all" bar over the bottom of the library screen: a tap anywhere on it asks the callback
 * to download the whole section.
 */
public class DownloadAllControl extends LinearLayout implements View.OnClickListener {

    private Callback callback;

    public DownloadAllControl(Context context) {
        super(context);
    }

    public DownloadAllControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadAllControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only after inflation from a layout, so the tap listener is wired
        // for bars declared in XML.
        setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Taps before setCallback, or after the callback is set to null, do nothing.
        if (callback != null) {
            callback.onDownloadAllClicked();
        }
    }

    public interface Callback {
        void onDownloadAllClicked();
    }
}
