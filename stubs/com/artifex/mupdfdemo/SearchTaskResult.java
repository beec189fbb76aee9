// Stands in for MuPDF's search result holder (com.artifex.mupdfdemo.SearchTaskResult): the last search
// hit, which the reader clears when it opens a document.
package com.artifex.mupdfdemo;

public class SearchTaskResult {

    private static SearchTaskResult singleton;

    /**
     * Only stores the hit; MuPDF's class also has get and the hit's text, page number and boxes.
     */
    public static void set(SearchTaskResult result) {
        singleton = result;
    }
}
