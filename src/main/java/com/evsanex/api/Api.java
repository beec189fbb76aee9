/*
 * Holds the string keys and codes the request layer shares: the names of the Intent extras that
 * RequestBuilder puts on requests to RequestService, the result codes a response carries, and the
 * path segments and query names used to build server urls. RequestBuilder joins the Network
 * constants onto a base url. CredentialsManager and the purchase builders add the User,
 * PurchaseStat and Purchase names as query parameters. None of these classes holds mutable state.
 */
package com.evsanex.api;

import com.evsanex.api.model.DefaultBannerSizes;

public final class Api {

    /**
     * RequestBuilder fills this from its static counter, so every intent it builds gets the next
     * number, starting at 1.
     */
    public static final String UNIQUE_ID = "uniqueId"; //int
    public static final String RESPONSE_TYPE = "responseType";

    public static final String RESULT_RECEIVER = "resultReceiver";

    /**
     * createBaseIntent sets this to true unless the caller passes false. The category, book info,
     * login, registration, password restore, user books and purchase check intents pass false.
     */
    public static final String USE_CACHE = "useCache"; //boolean

    /**
     * Only the category and user books intents set this to true, and both of them also set
     * USE_CACHE to false.
     */
    public static final String USE_CACHE_ONLY_FOR_OFFLINE = "useCacheOnlyForOffline"; //boolean

    public static final class Response {

        public static final int RESULT_OK = 1;
        public static final int RESULT_ERROR = 2;
        public static final int RESULT_CANCEL = 4;

        public static final String ERROR_MESSAGE = "errorMessage";

        public static final String RESPONSE_RESULT = "responseResult";

        public static final String RESPONSE_OBJECT = "responseObject";

        public static final String REQUEST_EXTRAS = "requestExtras";
    }

    public static final String ACTION_SEND_REQUEST = "sendRequest";
    public static final String ACTION_CANCEL_REQUEST = "cancelRequest";
    public static final String METHOD = "method";
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final String REQUEST_URL = "requestUrl"; //String
    /**
     * For login and registration, RequestBuilder stores the form body from
     * CredentialsManager.getBody under this key. That body is null for Facebook sign-in.
     */
    public static final String REQUEST_BODY = "requestBody";


    public static final class Network {

        public static final class Lang {

            /**
             * RequestBuilder.getUriBuilder adds this query parameter only when a language is
             * stored and the caller asks for it.
             */
            public static final String LANG = "lang";
        }

        public static final class Categories {

            public static final String PATH = "categories";

            public static final String THUMBNAILS = "thumbnails";

            /**
             * This name is also an Intent extra key: getCategoryIntent stores the requested page
             * under it. getUserBooksIntent uses it as its page query name.
             */
            public static final String PAGE = "page";

            /**
             * This value contains a slash, so RequestBuilder appends it with appendEncodedPath.
             * appendPath would escape the slash as %2F and produce a single segment.
             */
            public static final String PRIMARY_CATEGORIES = "shps_books/menu";
        }

        public static final class Books {

            public static final String PATH = "shps_books";

            public static final String SUBSCRIPTION_PATH = "shps_subscription_books";

            public static final String FRAGMENT = "fragment";

            public static final String FRAGMENT_WITH_FORMAT = "download-fragment";

            public static final String DOWNLOAD = "download";

            public static final String THUMBNAILS = "thumbnails";

            public static final String SORT_ORDER = "order";
            public static final String SORT_POPULARITY = "popularity";
            public static final String SORT_NOVELTY = "novelty";
        }

        public static final class Banners {

            public static final String PATH = "banners/data";

            public static final String PATH_SINGLE_BANNER = "banner";

            /**
             * These strings must stay equal to the DefaultBannerSizes enum names. RequestBuilder
             * turns the chosen one back into the enum with valueOf, which throws for any other
             * string.
             */
            public static final String WIDE = DefaultBannerSizes.wide.name();
            public static final String MEDIUM = DefaultBannerSizes.medium.name();
            public static final String NARROW = DefaultBannerSizes.narrow.name();
        }

        public static final class Search {

            public static final String PATH = "shps_books/search";

            public static final String KEY_WORD = "s";

            public static final String PAGE = "page";
        }

        public static final class User {

            public static final String LOGIN_PATH = "auth";
            public static final String EMAIL = "email";
            public static final String PASSWORD = "password";
            public static final String FACEBOOK_ID = "facebook_id";
            public static final String TEMP_USER = "temp_username";

            public static final String USER_NAME = "username";

            public static final String REGISTRATION_PATH = "signup";

            public static final String PASSWORD_RESTORE_PATH = "request-password";

            public static final String USER_BOOKS_PATH = "user_books";

            public static final String PURCHASE_PATH = "shps_books/purchase";
            public static final String SUBSCRIPTION_PURCHASE_PATH = "purchased-subscribe";
            public static final String BUNDLE_PURCHASE_PATH = "purchased-bundle";
        }

        public static final class PurchaseStat {
            public static final String IN_APP_PURCHASE_ID = "in_app_purchase_id";
            public static final String COUNTRY = "country";
            public static final String SOLD_AT = "sold_at";
            public static final String PRICE = "price";
            public static final String CURRENCY_ID = "currency_id";
            public static final String PLATFORM = "platform";
            public static final String RECEIPT_DATA = "receipt_data";
            public static final String VERSION = "version";
            public static final String LANGUAGE_ID = "language_id";
            public static final String TIME_INTERVAL = "time_interval";
            public static final String INFO = "info";
        }

        public static final class Purchase {
            public static final String CHECK_PURCHASE_PATH = "check-purchase";
            public static final String PACKAGE_NAME = "package_name";
            public static final String PRODUCT_ID = "product_id";
            public static final String TOKEN = "token";
        }
    }
}
