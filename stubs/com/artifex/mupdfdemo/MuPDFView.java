// Stands in for MuPDF's page view interface (com.artifex.mupdfdemo.MuPDFView): what the reader screen
// calls on a page view.
package com.artifex.mupdfdemo;

public interface MuPDFView {

    enum Hit {
        /**
         * Only Nothing here; MuPDF's Hit also has Widget and Annotation.
         */
        Nothing
    }

    void releaseBitmaps();
}
