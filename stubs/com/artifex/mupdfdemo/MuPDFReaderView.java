// Stands in for MuPDF's document view (com.artifex.mupdfdemo.MuPDFReaderView): the ReaderView the
// reader screen subclasses. Pages here have no links or form fields, so onHit is never called.
package com.artifex.mupdfdemo;

import android.app.Activity;

public class MuPDFReaderView extends ReaderView {

    public MuPDFReaderView(Activity activity) {
        super(activity);
    }

    protected void onHit(MuPDFView.Hit item) {
    }
}
