package com.evsanex.bookview;

/**
 * Defines method to free views from resources used in them before recreating
 */
public interface DisposableView {
    /**
     * Called when the pager drops a page and when the delegate replaces its views; must release
     * what the view holds.
     */
    void dispose();
}
