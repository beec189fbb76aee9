package com.evsanex.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.api.model.Banner;
import com.evsanex.api.model.BannersList;
import com.evsanex.api.model.BookInfo;
import com.evsanex.api.model.BooksList;
import com.evsanex.api.model.CategoriesList;
import com.evsanex.api.model.CategoryInfo;
import com.evsanex.api.model.DefaultBannerSizes;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.api.model.SortOrder;
import com.evsanex.fragments.library.SearchType;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.user.User;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the Intents that start RequestService, and the plain urls used for images and downloads.
 * Each method starts from getUriBuilder, which parses the base url resource and may add the stored
 * language. It then appends path segments, the hash segment from addHash, query parameters and
 * often the user identity. Uri.Builder keeps path and query separate, so parameters added before
 * addHash still follow the whole path. Request methods finish in createBaseIntent, which records
 * the url, the response class name, a new unique id and the cache flag.
 */
public class RequestBuilder {

    /**
     * A counter shared by both intent factories: each new intent takes the current value and then
     * increments it, so the first intent gets 1.
     */
    public static int uniqueId = 1;

    /**
     * The sizes offered for category icons; book icons use the sizes each book lists instead.
     */
    private static final List<Integer> IMAGE_SIZES = Arrays.asList(200, 400, 600, 800);

    /**
     * Builds base/categories/<hash>, plus lang when a language is stored. The request is cached,
     * because createBaseIntent defaults its flag to true.
     */
    public static final Intent getCategories(Context context) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendPath(Api.Network.Categories.PATH);
        addHash(builder, context);
        return createBaseIntent(context, builder.build().toString(), CategoriesList.class.getName());
    }

    /**
     * A null sort order falls back to popularity. For id "7", page 2 and a non-primary category,
     * the url is base/categories/7/<hash> with lang, page=2, the sort parameters and the user
     * identity. A page of 1 or less adds no page parameter.
     */
    public static Intent getCategoryIntent(final Context context, final String categoryId, final int page, final boolean isPrimaryCategory, SortOrder sortOrder) {
        if (sortOrder == null) {
            sortOrder = SortOrder.Popularity;
        }
        Uri.Builder builder = getUriBuilder(context, true);
        // Primary categories use the shps_books/menu route and are parsed as BooksList; all others
        // use categories and are parsed as CategoryInfo.
        if (!isPrimaryCategory) {
            builder.appendPath(Api.Network.Categories.PATH);
        } else {
            builder.appendEncodedPath(Api.Network.Categories.PRIMARY_CATEGORIES);
        }
        builder.appendPath(categoryId);
        addHash(builder, context);
        if (page > 1) {
            builder.appendQueryParameter(Api.Network.Categories.PAGE, String.valueOf(page));
        }
        sortOrder.appendSortOrder(builder);
        User.get().applyUserIdentity(builder);
        Class<?> responseClass = (isPrimaryCategory) ? BooksList.class : CategoryInfo.class;
        Intent intent = createBaseIntent(context, builder.build().toString(), responseClass.getName(), false);
        // The page is also passed as an extra. Caching is off, but the offline-only flag is set.
        intent.putExtra(Api.Network.Categories.PAGE, page);
        intent.putExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, true);
        return intent;
    }

    /**
     * Builds base/shps_books/<bookId>/<hash> with the user identity, uncached. The id is a number,
     * so appending it without encoding needs no escaping.
     */
    public static final Intent getBookInfoIntent(final Context context, final int bookId) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendPath(Api.Network.Books.PATH);
        builder.appendEncodedPath(String.valueOf(bookId));
        addHash(builder, context);
        User.get().applyUserIdentity(builder);
        return createBaseIntent(context, builder.build().toString(), FullBookInfo.class.getName(), false);
    }

    /**
     * The only request with neither a hash segment nor a user identity; it is cached.
     */
    public static final Intent getBannersIntent(final Context context) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Banners.PATH);
        return createBaseIntent(context, builder.build().toString(), BannersList.class.getName());
    }

    /**
     * The hash comes before the search type: base/shps_books/search/<hash>/<type>.
     * appendQueryParameter escapes spaces and symbols in the keyword. A page of 1 or less sends no
     * page parameter.
     */
    public static final Intent getSearchIntent(final Context context, final SearchType searchType, String keyWord, int page) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Search.PATH);
        addHash(builder, context);
        builder.appendEncodedPath(searchType.getParamName());
        builder.appendQueryParameter(Api.Network.Search.KEY_WORD, keyWord);
        if (page > 1) {
            builder.appendQueryParameter(Api.Network.Search.PAGE, String.valueOf(page));
        }
        User.get().applyUserIdentity(builder);
        return createBaseIntent(context, builder.build().toString(), BooksList.class.getName());
    }

    /**
     * applyCreds puts the credentials in the query, and the form body is stored under
     * REQUEST_BODY; Facebook sign-in leaves that body null. The request is not cached.
     */
    public static final Intent getRegistrationIntent(final Context context, final CredentialsManager credentialsManager) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.User.REGISTRATION_PATH);
        addHash(builder, context);
        credentialsManager.applyCreds(builder);
        Intent intent = createBaseIntent(context, builder.build().toString(), AuthResponse.class.getName(), false);
        intent.putExtra(Api.REQUEST_BODY, credentialsManager.getBody());
        return intent;
    }

    /**
     * Follows the same steps as registration on the auth route; only the path differs.
     */
    public static final Intent getLoginIntent(final Context context, final CredentialsManager credentialsManager) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.User.LOGIN_PATH);
        addHash(builder, context);
        credentialsManager.applyCreds(builder);
        Intent intent = createBaseIntent(context, builder.build().toString(), AuthResponse.class.getName(), false);
        intent.putExtra(Api.REQUEST_BODY, credentialsManager.getBody());
        return intent;
    }

    /**
     * Sends the email as username, with no hash segment and no user identity.
     */
    public static final Intent getPasswordRestoreIntent(final Context context, final String email) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.User.PASSWORD_RESTORE_PATH);
        builder.appendQueryParameter(Api.Network.User.USER_NAME, email);
        return createBaseIntent(context, builder.build().toString(), AuthResponse.class.getName(), false);
    }

    /**
     * Uses the User passed in rather than User.get(). Like the category intent, it turns caching
     * off but sets the offline-only flag.
     */
    public static final Intent getUserBooksIntent(final Context context, final User user, final int page) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.User.USER_BOOKS_PATH);
        addHash(builder, context);
        if (page > 1) {
            builder.appendQueryParameter(Api.Network.Categories.PAGE, String.valueOf(page));
        }
        user.applyUserIdentity(builder);
        Intent intent = createBaseIntent(context, builder.build().toString(), BooksList.class.getName(), false);
        intent.putExtra(Api.USE_CACHE_ONLY_FOR_OFFLINE, true);
        return intent;
    }

    /**
     * Builds shps_books/purchase/<bookId>/<hash> with the language and the user identity.
     */
    public static final Intent getBookPurchaseIntent(final Context context, User user, final int bookId) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.User.PURCHASE_PATH).appendEncodedPath(String.valueOf(bookId));
        addHash(builder, context);
        user.applyUserIdentity(builder);
        return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
    }

    private static Intent createBaseIntentPost(Context context, String url, String responseType) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(Api.ACTION_SEND_REQUEST);
        intent.putExtra(Api.REQUEST_URL, url);
        intent.putExtra(Api.RESPONSE_TYPE, responseType);
        intent.putExtra(Api.REQUEST_BODY, Api.METHOD_POST);
        intent.putExtra(Api.UNIQUE_ID, uniqueId++);
        intent.putExtra(Api.USE_CACHE, true);
        return intent;
    }

    /**
     * Adds no lang parameter. providerKey is the name of the query parameter that carries user.
     * String.valueOf prints the price the way Java prints a double, so 4.99 gives "4.99" and 5
     * gives "5.0". addHash runs last, but its segment still lands in the path:
     * shps_books/purchase/<bookId>/<hash>?version=...
     */
    public static final Intent getBookPurchaseIntentNew(final Context context, String user, String providerKey, final int bookId, final double price, final int currencyId) {
        Uri.Builder builder = getUriBuilder(context, false);
        builder.appendEncodedPath(Api.Network.User.PURCHASE_PATH)
                .appendEncodedPath(String.valueOf(bookId))
                .appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context))
                .appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price))
                .appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyId))
                .appendQueryParameter(providerKey, user)
                .appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
        addHash(builder, context);
        return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
    }

    /**
     * Reports a subscription as purchased-subscribe/<hash>. The query carries the receipt,
     * version, price, currency, sale time, current language id, country and user, and the months
     * under time_interval. No lang parameter is added.
     */
    public static final Intent getPurchaseSubscriptionIntentNew(final Context context, String user, String providerKey, final String receiptData,
                                                                final double price, final int currencyId, String soldAt, int months) {
        Uri.Builder builder = getUriBuilder(context, false);
        builder.appendEncodedPath(Api.Network.User.SUBSCRIPTION_PURCHASE_PATH)
                .appendQueryParameter(Api.Network.PurchaseStat.RECEIPT_DATA, receiptData)
                .appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context))
                .appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price))
                .appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyId))
                .appendQueryParameter(Api.Network.PurchaseStat.SOLD_AT, soldAt)
                .appendQueryParameter(Api.Network.PurchaseStat.LANGUAGE_ID, AndroidUtils.getCurrentLanguageId())
                .appendQueryParameter(Api.Network.PurchaseStat.COUNTRY, AndroidUtils.getCurrentCountry())
                .appendQueryParameter(providerKey, user)
                .appendQueryParameter(Api.Network.PurchaseStat.TIME_INTERVAL, String.valueOf(months))
                .appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
        addHash(builder, context);
        return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
    }

    /**
     * Follows the subscription report's pattern for a bundle: purchased-bundle/<hash> with the
     * in-app id, sale time, country, info, language id, version, price and currency.
     */
    public static final Intent getBundlePurchaseIntent(final Context context, String user, String providerKey, final String inAppPurchaseId,String soldAt, final int currencyID, final double price, final String info) {
        Uri.Builder builder = getUriBuilder(context, false);
        builder.appendEncodedPath(Api.Network.User.BUNDLE_PURCHASE_PATH)
                .appendQueryParameter(Api.Network.PurchaseStat.IN_APP_PURCHASE_ID, inAppPurchaseId)
                .appendQueryParameter(Api.Network.PurchaseStat.SOLD_AT, soldAt)
                .appendQueryParameter(Api.Network.PurchaseStat.COUNTRY, AndroidUtils.getCurrentCountry())
                .appendQueryParameter(Api.Network.PurchaseStat.INFO, info)
                .appendQueryParameter(Api.Network.PurchaseStat.LANGUAGE_ID, AndroidUtils.getCurrentLanguageId())
                .appendQueryParameter(Api.Network.PurchaseStat.VERSION, AndroidUtils.getPackageVersion(context))
                .appendQueryParameter(Api.Network.PurchaseStat.PRICE, String.valueOf(price))
                .appendQueryParameter(Api.Network.PurchaseStat.CURRENCY_ID, String.valueOf(currencyID))
                .appendQueryParameter(providerKey, user)
                .appendQueryParameter(Api.Network.PurchaseStat.PLATFORM, String.valueOf(2));
        addHash(builder, context);
        return createBaseIntent(context, builder.build().toString(), PurchaseResponse.class.getName());
    }


    /**
     * Builds check-purchase/<hash> with this app's package name, the product id and the token. It
     * passes false, so this request is never cached.
     */
    public static Intent getPurchaseConfirmIntent(final Context context, final String purchaseId, final String token) {
        Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Purchase.CHECK_PURCHASE_PATH);
        addHash(builder, context);
        builder.appendQueryParameter(Api.Network.Purchase.PACKAGE_NAME, context.getPackageName());
        builder.appendQueryParameter(Api.Network.Purchase.PRODUCT_ID, purchaseId);
        builder.appendQueryParameter(Api.Network.Purchase.TOKEN, token);
        return createBaseIntent(context, builder.build().toString(), PurchaseConfirmResponse.class.getName(), false);
    }

    /**
     * Defaults to caching on; most builders go through this overload.
     */
    public final static Intent createBaseIntent(Context context, String url, String responseType) {
        return createBaseIntent(context, url, responseType, true);
    }

    /**
     * Every request intent targets RequestService with ACTION_SEND_REQUEST. The response type
     * travels as a class name string, and each call takes the next uniqueId.
     */
    public final static Intent createBaseIntent(Context context, String url, String responseType, boolean cache) {
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction(Api.ACTION_SEND_REQUEST);
        intent.putExtra(Api.REQUEST_URL, url);
        intent.putExtra(Api.RESPONSE_TYPE, responseType);
        intent.putExtra(Api.UNIQUE_ID, uniqueId++);
        intent.putExtra(Api.USE_CACHE, cache);
        return intent;
    }

    /**
     * Builds base/categories/<id>/thumbnails/<hash>/<size>, with the size chosen from IMAGE_SIZES
     * for the view height. The id is appended without encoding, so it must already be a valid path
     * segment.
     */
    public static String constructCategoryIconUrl(final Context context, final CategoryInfo category, int imageViewHeight) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Categories.PATH)
                .appendEncodedPath(category.getId())
                .appendEncodedPath(Api.Network.Categories.THUMBNAILS);
        addHash(builder, context);
        builder.appendEncodedPath(String.valueOf(getNearestSize(IMAGE_SIZES, imageViewHeight)));
        return builder.build().toString();
    }


    /**
     * Works like the category icon, but under shps_books, and chooses among the sizes the book
     * itself lists.
     */
    public static String constructBookIconUrl(final Context context, final BookInfo book, int imageViewHeight) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Books.PATH)
                .appendEncodedPath(String.valueOf(book.getId()))
                .appendEncodedPath(Api.Network.Books.THUMBNAILS);
        addHash(builder, context);
        builder.appendEncodedPath(String.valueOf(getNearestSize(book.getAvailableCoverSizes(), imageViewHeight)));
        return builder.build().toString();
    }

    /**
     * Builds base/banner/<type>/<bannerId>/<size> with no hash. valueOf maps the type string back
     * to its enum to get that type's sizes.
     */
    public static String constructBannerImageUrl(final Context context, final Banner banner, int imageViewWidth) {
        final Uri.Builder builder = getUriBuilder(context, true);
        String bannerType = getAppropriateBannerType(context);
        builder.appendEncodedPath(Api.Network.Banners.PATH_SINGLE_BANNER)
                .appendEncodedPath(bannerType)
                .appendEncodedPath(String.valueOf(banner.getId()));
        builder.appendEncodedPath(String.valueOf(getNearestSize(DefaultBannerSizes.valueOf(bannerType).getSizes(), imageViewWidth)));
        return builder.build().toString();
    }


    /**
     * Builds the download link shps_books/<bookId>/download/<hash>/<format> with the user
     * identity. format is appended without encoding, so it must be a plain path segment.
     */
    public static String constructBookUrl(final Context context, User user, final int bookId, final String format) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Books.PATH)
                .appendEncodedPath(String.valueOf(bookId))
                .appendEncodedPath(Api.Network.Books.DOWNLOAD);
        addHash(builder, context);
        builder.appendEncodedPath(format);
        user.applyUserIdentity(builder);
        return builder.build().toString();
    }

    /**
     * Uses the same layout under shps_subscription_books and adds the subscription token as a
     * query parameter before the identity.
     */
    public static String constructBookUrlForSubscription(final Context context, User user, final int bookId, final String format, final String token) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Books.SUBSCRIPTION_PATH)
                .appendEncodedPath(String.valueOf(bookId))
                .appendEncodedPath(Api.Network.Books.DOWNLOAD);
        addHash(builder, context);
        builder.appendEncodedPath(format);
        builder.appendQueryParameter(Api.Network.Purchase.TOKEN, token);
        user.applyUserIdentity(builder);
        return builder.build().toString();
    }

    /**
     * Builds shps_books/<bookId>/fragment/<hash>, with no format segment.
     */
    public static String constructFragmentUrlTxt(final Context context, final int bookId) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Books.PATH)
                .appendEncodedPath(String.valueOf(bookId))
                .appendEncodedPath(Api.Network.Books.FRAGMENT);
        addHash(builder, context);
        return builder.build().toString();
    }

    /**
     * Builds shps_books/<bookId>/download-fragment/<hash>/<format>. Neither fragment url carries a
     * user identity.
     */
    public static String constructFragmentUrl(final Context context, final int bookId, final String format) {
        final Uri.Builder builder = getUriBuilder(context, true);
        builder.appendEncodedPath(Api.Network.Books.PATH)
                .appendEncodedPath(String.valueOf(bookId))
                .appendEncodedPath(Api.Network.Books.FRAGMENT_WITH_FORMAT);
        addHash(builder, context);
        builder.appendEncodedPath(format);
        return builder.build().toString();
    }

    /**
     * Every url starts from the base url resource. lang is added only when a language is stored
     * and addLang is true, and it then comes before any other query parameter.
     */
    private static Uri.Builder getUriBuilder(Context context, boolean addLang) {
        Uri.Builder builder = Uri.parse(context.getString(R.string.andronum_api_url)).buildUpon();
        String lang = LanguageManager.get().getLastStoredLang();
        if (lang != null && addLang) {
            builder.appendQueryParameter(Api.Network.Lang.LANG, lang);
        }
        return builder;
    }

    /**
     * Appends the hash resource as one path segment, so its position in the path depends on when
     * this is called relative to the other segments.
     */
    private static void addHash(Uri.Builder builder, Context context) {
        builder.appendEncodedPath(getHash(context));
    }

    private static String getHash(Context context) {
        return context.getString(R.string.andronum_hash);
    }

    /**
     * Phones always get the narrow banner. Larger screens get medium in portrait and wide in any
     * other orientation.
     */
    public static String getAppropriateBannerType(Context context) {
        Resources res = context.getResources();
        if (res.getBoolean(R.bool.is_phone))
            return Api.Network.Banners.NARROW;

        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return Api.Network.Banners.MEDIUM;
        else
            return Api.Network.Banners.WIDE;
    }

    /**
     * Keeps the path and query already in the url and adds only the user identity, with no
     * language and no hash. The result is cached.
     */
    public static Intent getSimpleUrlIntent(final Context context, final String url, final String responseType) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        User.get().applyUserIdentity(builder);
        return createBaseIntent(context, builder.build().toString(), responseType, true);
    }

    /**
     * Delegates the choice to Utils.getNearestValue with an Integer mapper, then unboxes the
     * returned value.
     */
    public static int getNearestSize(List<Integer> sizes, int neededSize) {
        return Utils.getNearestValue(sizes, neededSize, Utils.IntegerMapper.get()).intValue();
    }
}
