/*
 * Holds the string constants that HLRequestBuilder puts together into request URLs and intents.
 * REVISED_REQUEST names the intent extra that createBaseIntent sets to true and RequestService
 * reads to turn on revisedRequest in its builder. Network groups one endpoint path per nested
 * class, and Share holds the segment for public book links.
 */
package com.evsanex.api.evsanex;

/**
 * Contains api server constants.
 * These constants are used for parsing/generating request urls
 *
 */
public final class HLApi {

    /* Name of the request intent extra that marks a request as revised */
    public static final String REVISED_REQUEST = "revisedRequest";

    public static final class Network {
        public static final class Banners {
            /**
             * This path has two segments, so getBannersIntent appends it with appendEncodedPath to
             * keep the slash as a separator.
             */
            public static final String PATH = "banners/data";
        }

        public static final class Search {
            public static final String PATH = "search_books";
            /**
             * Name of the query parameter that carries the search text in getSearchIntent.
             */
            public static final String QUERY = "s";
        }

        public static final class Books {
            public static final String PATH = "author_books";
        }

        public static final class Authors {
            public static final String PATH = "authors_list";
        }

        public static final class Categories {
            public static final String PATH = "categories_list";
        }

        public static final class Languages {
            public static final String PATH = "languages_list";
        }

        public static final class DownloadAll {
            public static final String PATH = "books/all";
        }

        public static final class TrackingPurchased {
            public static final String PATH = "ru/shps_books/purchase";
        }

    }
    /**
     * Used by createBookUrl to build a shareable link, not an API request.
     */
    public final static class Share {
        public static final String PATH = "read";
    }
}
