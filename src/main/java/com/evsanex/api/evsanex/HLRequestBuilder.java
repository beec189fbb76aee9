/*
 * Builds the intents that start RequestService and the URLs for icons, banners and shared books.
 * Each intent method starts from the base URL in resources, appends an endpoint path, usually a
 * hash segment, then its own path segments or query parameters, and hands the URL and a response
 * class name to createBaseIntent. createBaseIntent adds the extras RequestService reads: URL,
 * response class name, a unique id, the cache flag and the revised flag. It sets no body extra, so
 * RequestService sends these requests as GET unless a caller adds one.
 */
package com.evsanex.api.evsanex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.Api;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.RequestService;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.ImageInfo;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.model.AllFilesResponse;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.DefaultBannerSizes;
import com.evsanex.api.model.PurchaseResponse;

public final class HLRequestBuilder {

    /**
     * Gives base/languages_list/hash with no further parameters.
     */
    public static Intent getLanguagesIntent(Context context) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.Languages.PATH);
        addHash(builder, context);

        return createBaseIntent(
                context,
                builder.build().toString(),
                LanguagesList.class.getName()
        );
    }

    /**
     * The language goes into the path after the hash segment, and it is inserted without escaping.
     */
    public static Intent getCategoriesIntent(Context context, String lang, int page) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.Categories.PATH);
        addHash(builder, context);

        //TODO check
        builder.appendEncodedPath(lang);

        // The page parameter is added only for page 2 and up, so page 0 or 1 gives the same bare
        // URL as the first page.
        if (page > 1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(
                context,
                builder.build().toString(),
                CategoriesList.class.getName()
        );
    }

    /**
     * Segments follow the hash in the order author, category, section, e.g.
     * base/author_books/hash/a/c/s?page=3 for page 3.
     */
    public static Intent getBooksIntent(Context context, String authorId, String categoryId, String sectionId, int page) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.Books.PATH);
        addHash(builder, context);

        //TODO check
        builder.appendEncodedPath(authorId).appendEncodedPath(categoryId).appendEncodedPath(sectionId);

        // Pagination parameters are passed as query parameters
        if (page > 1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(
                context,
                builder.build().toString(),
                BooksList.class.getName()
        );
    }

    public static Intent getAuthorsIntent(Context context, String categoryId, String sectionId, int page) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.Authors.PATH);
        addHash(builder, context);

        //TODO check
        builder.appendEncodedPath(categoryId).appendEncodedPath(sectionId);

        if (page > 1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(
                context,
                builder.build().toString(),
                AuthorsList.class.getName());
    }

    public static Intent getSearchIntent(Context context, String searchType, String query, int page) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.Search.PATH);
        addHash(builder, context);

        //TODO check
        builder.appendEncodedPath(searchType);
        // appendQueryParameter encodes the search text, unlike the path segments above, which go
        // in as given.
        builder.appendQueryParameter(HLApi.Network.Search.QUERY, query);

        if (page > 1) {
            builder.appendQueryParameter("page", String.valueOf(page));
        }

        return createBaseIntent(
                context,
                builder.build().toString(),
                BooksList.class.getName()
        );
    }

    //TODO do isLocal request
    public static Intent getDownloadAllIntent(Context context, String categoryId, String sectionId, String lang) {
        Uri.Builder builder = getUriBuilder(context);
        // appendEncodedPath keeps the slash in books/all as a path separator. The segments after
        // the hash follow the order lang, category, section, which differs from the parameter
        // order.
        builder.appendEncodedPath(HLApi.Network.DownloadAll.PATH);
        addHash(builder, context);

        //TODO check - are these encoded or not?
        builder.appendEncodedPath(lang).appendEncodedPath(categoryId).appendEncodedPath(sectionId);

        return createBaseIntent(
                context,
                builder.build().toString(),
                AllFilesResponse.class.getName()
        );
    }

    /**
     * Create basic intent for requesting built url.
     * Response type is passed as class name
     * @param url built url
     * @param responseType response type class name
     * @return intent for request
     */
    public static Intent createBaseIntent(Context context, String url, String responseType) {
        // Defaults the cache flag to true.
        return createBaseIntent(context, url, responseType, true);
    }

    /**
     * Create basic intent for requesting built url.
     * Response type is passed as class name
     * @param url built url
     * @param responseType response type class name
     * @param useCache use cache?
     * @return intent for request
     */
    public static Intent createBaseIntent(Context context, String url, String responseType, boolean useCache) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(Api.ACTION_SEND_REQUEST);
        intent.putExtra(Api.REQUEST_URL, url);
        intent.putExtra(Api.RESPONSE_TYPE, responseType);
        // Post-increment hands this intent the current value of the static counter shared through
        // RequestBuilder, then advances it. RequestService uses the id to find the request again
        // on cancel and returns it in the extras for matching.
        intent.putExtra(Api.UNIQUE_ID, RequestBuilder.uniqueId++);
        intent.putExtra(Api.USE_CACHE, useCache);
        // Every intent built here is marked revised, including those that pass useCache false.
        intent.putExtra(HLApi.REVISED_REQUEST, true);
        return intent;
    }

    private static Uri.Builder getUriBuilder(Context context) {
        // buildUpon returns a new builder, so each call starts from the bare base URL and appends
        // no segments to another call's URL.
        return Uri.parse(context.getString(R.string.hl_api_url)).buildUpon();
    }

    private static void addHash(Uri.Builder builder, Context context) {
        // The hash is a string resource appended raw as one path segment.
        builder.appendEncodedPath(getHash(context));
    }

    /**
     * Uses nearest values from API for retrieving appropriate icon url from info retrieved from API
     * @return full url of appropriate icon
     */
    public static String constructIconUrl(ImageInfo iconInfo, int pxWidth) {
        Uri.Builder imageBuilder = Uri.parse(iconInfo.getPrefix()).buildUpon();
        // The nearest size from the icon's size list becomes the last segment, e.g. a nearest size
        // of 200 gives prefix/200.
        imageBuilder.appendEncodedPath(String.valueOf(RequestBuilder.getNearestSize(iconInfo.getSizes(), pxWidth)));
        return imageBuilder.build().toString();
    }

    private static String getHash(Context context) {
        return context.getString(R.string.evsanex_hash);
    }

    public static String createBookUrl(Book book) {
        // Uses the application instance instead of a Context argument, and adds no hash segment:
        // base/read/authorId/bookId.
        Uri.Builder builder = getUriBuilder(HLApplication.get());
        builder.appendPath(HLApi.Share.PATH).appendEncodedPath(book.getAuthor().getId()).appendEncodedPath(book.getId());

        return builder.build().toString();
    }

    public static Intent getBannersIntent(Context context) {
        Uri.Builder builder = getUriBuilder(context);
        // Unlike the other intent methods, this URL gets no hash segment.
        builder.appendEncodedPath(HLApi.Network.Banners.PATH);
        return createBaseIntent(
                context,
                builder.build().toString(),
                BannersList.class.getName()
        );
    }

    //TODO merge real banner url scheme with api metadata server?

    /**
     * Construct url of banner base image
     * @param imagePxWidth - desired banner width
     * @return url of banner image to be displayed
     */
    public static String constructBannerImageUrl(Context context, Banner banner, int imagePxWidth) {
        Uri.Builder builder = getUriBuilder(context);
        // One banner type drives both a path segment and the size list. DefaultBannerSizes.valueOf
        // throws IllegalArgumentException if the type does not match an enum constant.
        String bannerType = RequestBuilder.getAppropriateBannerType(context);
        builder.appendEncodedPath(Api.Network.Banners.PATH_SINGLE_BANNER);
        builder.appendEncodedPath(bannerType);
        builder.appendEncodedPath(String.valueOf(banner.getId()));
        // The final segment is the size nearest to the requested width among that banner type's
        // sizes.
        builder.appendEncodedPath(String.valueOf(RequestBuilder.getNearestSize(
                DefaultBannerSizes.valueOf(bannerType).getSizes(),
                imagePxWidth ))
        );

        return builder.build().toString();
    }

    public static Intent getPurchasedBooksTrackedLoggedOutIntent(
            Context context,
            String version,
            String temp_username,
            String price,
            String currency_id) {

        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.TrackingPurchased.PATH);
        // The query parameters are added before addHash, but Uri.Builder keeps path and query
        // apart, so the hash still ends up in the path after the tracking path.
        builder.appendQueryParameter("version", version)
                .appendQueryParameter("temp_username", temp_username)
                .appendQueryParameter("price", price)
                .appendQueryParameter("currency_id", currency_id)
                // Platform identifier expected by the server
                .appendQueryParameter("platform_id", String.valueOf(2));
        // Appended after the query parameters, yet the hash still lands in the path, ahead of the
        // query.
        addHash(builder, context);
        return createBaseIntent(
                context,
                builder.build().toString(),
                PurchaseResponse.class.getName()
        );
    }

    /**
     * Differs from the logged-out variant only in sending username instead of temp_username.
     */
    public static Intent getPurchasedBooksTrackedLoggedInIntent(
            Context context,
            String version,
            String username,
            String price,
            String currency_id) {

        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath(HLApi.Network.TrackingPurchased.PATH);
        builder.appendQueryParameter("version", version)
                .appendQueryParameter("username", username)
                .appendQueryParameter("price", price)
                .appendQueryParameter("currency_id", currency_id)
                // Platform identifier expected by the server
                .appendQueryParameter("platform_id", String.valueOf(2));
        addHash(builder, context);
        return createBaseIntent(
                context,
                builder.build().toString(),
                PurchaseResponse.class.getName()
        );
    }

}
