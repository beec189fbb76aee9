/*
 * Routes banner links. The banner URL is parsed: "homlib" links become in-app commands and http or
 * https links go to callback.openExternalLink. createBookUrl builds the matching "homlib" link for
 * a book.
 */
package com.evsanex.fragments;

import android.net.Uri;
import android.util.Log;

import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BookInfo;
import com.evsanex.fragments.library.LibraryFragmentCallback;
import com.evsanex.fragments.library.adapter.BannerViewHolder;

public class BannerLinkProcessor implements BannerViewHolder.OnBannerClickListener {
    public static final String LOG_TAG = "BannerLinkProcessor";
    private static final String SCHEME = "homlib";
    private final LibraryFragmentCallback callback;

    public BannerLinkProcessor(LibraryFragmentCallback libraryFragmentCallback) {
        this.callback = libraryFragmentCallback;
    }

    @Override
    public void onBannerClick(Banner banner) {
        handleBannerOpen(banner);
        Log.d(LOG_TAG, "onBannerClick");
    }

    public void handleBannerOpen(Banner banner) {
        handleBannerUrl(banner.getUrl());
    }

    /**
     * The scheme is matched ignoring case; a URL with no scheme or any other scheme is ignored.
     */
    public void handleBannerUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (SCHEME.equalsIgnoreCase(scheme)) {
            handleBannerCommand(uri);
        } else if (scheme != null && scheme.toLowerCase().startsWith("http")) {
            this.callback.openExternalLink(url);
        }
    }

    /**
     * The host names the command. openBook parses the id query parameter as an int, openCategory
     * passes id and lang as strings, and unknown hosts do nothing.
     */
    public void handleBannerCommand(Uri uri) {
        String host = uri.getHost();
        if ("openBook".equalsIgnoreCase(host)) {
            this.callback.openBook(Integer.valueOf(uri.getQueryParameter("id")).intValue());
        } else if ("openCategory".equalsIgnoreCase(host)) {
            this.callback.openEvsaNexCategory(uri.getQueryParameter("id"), uri.getQueryParameter("lang"));
        }
    }

    /**
     * Builds a homlib link for the openBook command, carrying the book id as the id query
     * parameter.
     */
    public static String createBookUrl(BookInfo bookInfo) {
        return new Uri.Builder().scheme(SCHEME).appendEncodedPath("/").appendEncodedPath("openBook").appendQueryParameter("id", String.valueOf(bookInfo.getId())).build().toString();
    }
}
