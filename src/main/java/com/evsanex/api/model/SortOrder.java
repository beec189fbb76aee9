/*
 * Maps each sort order to the value the server expects and adds that value to a request URI as a
 * single query parameter.
 */
package com.evsanex.api.model;

import android.net.Uri;

import com.evsanex.api.Api;

/**
 * Sort order of a category's books; the Java name is what screens save, the parameter value is
 * what the server gets.
 */
public enum SortOrder {
    Popularity(Api.Network.Books.SORT_POPULARITY), Novelty(Api.Network.Books.SORT_NOVELTY);

    private final String paramValue;

    SortOrder(String paramValue) {
        this.paramValue = paramValue;
    }

    public void appendSortOrder(Uri.Builder builder) {
        // Appends rather than replaces, so calling this twice on one builder adds the parameter
        // twice.
        builder.appendQueryParameter(Api.Network.Books.SORT_ORDER, paramValue);
    }
}
