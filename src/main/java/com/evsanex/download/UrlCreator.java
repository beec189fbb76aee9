/*
 * Supplies what ModulesProvider needs to build a DownloadModule: the url, the file extension, the
 * total size, and two zip flags that go on to the download service. Each implementation covers one
 * kind of download. The Context-based ones build urls through RequestBuilder, and
 * EvsaNexBookCreator reads the url from a Book or from a given string.
 */
package com.evsanex.download;

import android.content.Context;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.user.User;

interface UrlCreator {

    String createUrl();
    String fileExtension();
    long totalSize();
    boolean toZipFile();
    boolean unpack();

    class EvsaNexBookCreator implements UrlCreator {
        private final Book book;
        /**
         * Stays -1 with the string constructor, so modules built that way get a total size of -1;
         * the Book constructor uses book.getFileSize() instead.
         */
        private long fileSize = -1;
        private String bookId;
        private String bookFile;

        public EvsaNexBookCreator(Book book) {
            this.book = book;
        }

        public EvsaNexBookCreator(String bookId, String bookFile) {
            book = null;
            this.bookId = bookId;
            this.bookFile = bookFile;
        }

        @Override
        public String createUrl() {
            // Returns the url as given; MigrationHack changes only the id that ModulesProvider
            // builds from it.
            return book != null ? book.getFile() : bookFile;
        }

        @Override
        public long totalSize() {
            return book != null ? book.getFileSize() : fileSize;
        }

        @Override
        public String fileExtension() {
            return "txt";
        }

        @Override
        public boolean toZipFile() {
            return true;
        }

        @Override
        public boolean unpack() {
            return false;
        }
    }

    /**
     * Defaults are no zip, no unpack and a total size of -1.
     */
    abstract class BaseUrlCreator implements UrlCreator {
        protected final Context context;
        protected final int bookId;

        protected BaseUrlCreator(Context context, int bookId) {
            this.context = context;
            this.bookId = bookId;
        }

        @Override
        public boolean toZipFile() {
            return false;
        }

        @Override
        public long totalSize() {
            return -1;
        }

        @Override
        public boolean unpack() {
            return false;
        }
    }

    class BookModuleCreator extends BaseUrlCreator {

        private final String format;

        public BookModuleCreator(Context context, int bookId, String format) {
            super(context, bookId);
            this.format = format;
        }

        @Override
        public String createUrl() {
            return RequestBuilder.constructBookUrl(context, User.get(), bookId, format);
        }

        @Override
        public String fileExtension() {
            return format;
        }

        /**
         * Only txt is zipped and only ash is unpacked, in any letter case; other formats get
         * neither.
         */
        @Override
        public boolean toZipFile() {
            return "txt".equalsIgnoreCase(format.toLowerCase());
        }

        @Override
        public boolean unpack() { return "ash".equalsIgnoreCase(format.toLowerCase()); }
    }

    /**
     * With no format it fetches the txt fragment: the txt-specific RequestBuilder call, extension
     * "txt" and toZipFile true. Passing "txt" explicitly gives the same extension but uses the
     * general url call and no zip.
     */
    class FragmentCreator extends BaseUrlCreator {
        private String format;

        public FragmentCreator(Context context, int bookId) {
            super(context, bookId);
        }

        public FragmentCreator(Context context, int bookId, String format) {
            super(context, bookId);
            this.format = format;
        }

        @Override
        public String createUrl() {
            return format == null ? RequestBuilder.constructFragmentUrlTxt(context, bookId) : RequestBuilder.constructFragmentUrl(context, bookId, format);
        }

        @Override
        public String fileExtension() {
            return format == null ? "txt" : format;
        }

        @Override
        public boolean toZipFile() {
            return format == null;
        }
    }
}
