// Stands in for MuPDF's outline holder (com.artifex.mupdfdemo.OutlineActivityData): the outline kept
// for the open document, which the reader clears when it opens one.
package com.artifex.mupdfdemo;

public class OutlineActivityData {

    private static OutlineActivityData singleton;

    /**
     * Only stores the holder; MuPDF's class also has get and the outline's items and position.
     */
    public static void set(OutlineActivityData data) {
        singleton = data;
    }
}
