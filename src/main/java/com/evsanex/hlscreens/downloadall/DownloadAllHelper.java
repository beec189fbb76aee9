/*
 * Drives a "download all" run for one category, section and language as a chain of asynchronous
 * service callbacks on one shared instance. A run pages through the category's authors, then
 * through the books of each author in turn. It then either records the category as done at once
 * (pre-cache-only mode) or fetches the file list and queues one download module per file,
 * finishing when every module has finished or failed. Concurrent maps keyed by CategoryWrapper
 * track the live run and its active stage listener for cancelDownload. Registered
 * DownloadAllListeners receive progress from each stage and a finish event.
 */
package com.evsanex.hlscreens.downloadall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Author;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.model.AllFilesResponse;
import com.evsanex.api.model.BookFile;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.RetainableResultReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

//TODO: cancel caching and downloading when activity is killed
public class DownloadAllHelper
{
    //@formatter:off
    static private final String LOG_TAG = DownloadAllHelper.class.getSimpleName();
    //@formatter:on

    private static DownloadAllHelper instance = new DownloadAllHelper();
    /**
     * Key and value are the same wrapper object. Because equals compares by value, a repeat
     * download() of the same triple replaces the value with the new wrapper, and downloadFiles
     * compares by identity to tell the current run from an older one.
     */
    private Map<CategoryWrapper, CategoryWrapper> currentDownloads;
    /**
     * Holds a run's file-stage listener only from the moment its modules are queued until the
     * category is marked done or cancelled. cancelDownload uses it to stop pending modules.
     */
    private Map<CategoryWrapper, DownloadListener> currentListeners;
    /**
     * These two maps hold the pre-cache listener of whichever stage a run is in, so that
     * cancelDownload can flag it. Each entry is removed when its stage hands over to the next.
     */
    private Map<CategoryWrapper, AuthorsListener> currentAuthorsListeners;
    private Map<CategoryWrapper, BooksListener> currentBooksListeners;
    /**
     * A single thread, so file lists received for several categories are turned into queued
     * downloads one after another, off the thread that delivered the reply.
     */
    private final Executor executor;
    private final DownloadAllDb downloadAllDb;
    /**
     * Copy-on-write, so each fire method iterates a snapshot and a listener may remove itself
     * inside a callback, as the restore helper does in onFinished.
     */
    private final List<DownloadAllListener> listeners;

    private DownloadAllHelper()
    {
        currentDownloads = new ConcurrentHashMap<>();
        currentListeners = new ConcurrentHashMap<>();
        currentAuthorsListeners = new ConcurrentHashMap<>();
        currentBooksListeners = new ConcurrentHashMap<>();
        executor = Executors.newSingleThreadExecutor();
        downloadAllDb = new DownloadAllDb();
        listeners = new CopyOnWriteArrayList<>();
    }

    public static DownloadAllHelper get()
    {
        return instance;
    }

    public boolean isDownloading(String categoryId, String sectionId, String lang)
    {
        // A fresh wrapper finds the entry because CategoryWrapper compares by value. All three ids
        // must be non-null, or hashCode throws during the lookup.
        CategoryWrapper cw = new CategoryWrapper(categoryId, sectionId, lang);
        return currentDownloads.containsKey(cw);
    }

    public DownloadAllDb getDownloadAllDb()
    {
        return downloadAllDb;
    }

    public boolean isDownloaded(String category, String section, String lang)
    {
        return downloadAllDb.isDownloaded(category, section, lang);
    }

    //This method can be:
    //- only cache if dont need to download files
    //- cache and download if need to download
    public CategoryWrapper download(final Context context, String category, String section, String lang, boolean withoutRealDownload)
    {
        final CategoryWrapper cw = new CategoryWrapper(category, section, lang);
        // Registered before the first request, so isDownloading is true for the whole chain.
        // cancelDownload accepts the returned wrapper or any equal one.
        currentDownloads.put(cw, cw);

        // withoutRealDownload is carried through every stage and only decides, after the last book
        // page, whether files are fetched or the category is marked done straight away.
        preCacheAuthors(context, cw, withoutRealDownload);
        return cw;
    }

    private void preCacheAuthors(Context context, CategoryWrapper categoryWrapper, boolean withoutRealDownload)
    {
        AuthorsListener authorsListener = new AuthorsListener(context, categoryWrapper, withoutRealDownload);
        currentAuthorsListeners.put(categoryWrapper, authorsListener);
        // Pages are requested from 0, and the listener asks for each following page itself.
        preCacheAuthorsPage(context, categoryWrapper, authorsListener, 0);
    }

    private void preCacheAuthorsPage(final Context context, final CategoryWrapper categoryWrapper, AuthorsListener authorsListener, int page)
    {
        Intent i = HLRequestBuilder.getAuthorsIntent(context, categoryWrapper.category, categoryWrapper.section, page);
        // Each request gets a new receiver but the same listener, so page results accumulate in
        // the one AuthorsListener of this run.
        RetainableResultReceiver<AuthorsList> receiver = new RetainableResultReceiver<>();
        receiver.attach(authorsListener);
        i.putExtra("resultReceiver", receiver);
        context.startService(i);
    }

    /**
     * With no authors there are no book pages, so the chain goes on to its final stage at once.
     */
    private void preCacheBooks(Context context, CategoryWrapper categoryWrapper, AuthorsList composedAuthorsList, boolean withoutRealDownload)
    {
        List<Author> authors = composedAuthorsList.getAuthors();
        // Books are walked author by author, starting with the first author at page 0.
        if (!authors.isEmpty())
        {
            Author author = authors.get(0);
            BooksListener booksListener = new BooksListener(context, categoryWrapper, authors, withoutRealDownload);
            currentBooksListeners.put(categoryWrapper, booksListener);
            preCacheBooksPage(context, categoryWrapper, author, booksListener, 0);
        }
        else if (withoutRealDownload)
        {
            markCategoryAsDownloaded(categoryWrapper);
        }
        else
        {
            startDownloadingFiles(context, categoryWrapper);
        }
    }

    private void preCacheBooksPage(Context context, CategoryWrapper categoryWrapper, Author author, BooksListener booksListener, int page)
    {
        Intent i = HLRequestBuilder.getBooksIntent(context, author.getId(), categoryWrapper.category, categoryWrapper.section, page);
        RetainableResultReceiver<BooksList> receiver = new RetainableResultReceiver<>();
        receiver.attach(booksListener);
        i.putExtra("resultReceiver", receiver);
        context.startService(i);
    }

    private void startDownloadingFiles(Context context, final CategoryWrapper categoryWrapper)
    {
        Intent i = HLRequestBuilder.getDownloadAllIntent(context, categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang);
        RetainableResultReceiver<AllFilesResponse> receiver = new RetainableResultReceiver<>();
        receiver.attach(new RetainableResultReceiver.Listener<AllFilesResponse>()
        {
            @Override
            public void onSuccess(Bundle resultData, final AllFilesResponse response)
            {
                // A reply without any Book element leaves the list null: no files.
                final List<BookFile> files = response.getBooks() != null ? response.getBooks() : new ArrayList<BookFile>();
                Log.d(LOG_TAG, "files count " + files.size());
                // Hands the list to the single-thread executor instead of queuing downloads on the
                // callback thread.
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        downloadFiles(categoryWrapper, files);
                    }
                });
            }

            @Override
            public void onError(Bundle resultData, String message)
            {
                // A failed file-list request only ends the run: isDownloading turns false, no
                // finish event is fired and nothing is written to DownloadAllDb.
                currentDownloads.remove(categoryWrapper);
            }
        });
        i.putExtra("resultReceiver", receiver);
        context.startService(i);
    }

    /**
     * Stops whichever stage is live for an equal wrapper. Pre-cache listeners are flagged so later
     * page replies are ignored, and a file stage has its listener unregistered and its pending
     * modules cancelled. A file-list reply still in flight is dropped later, because downloadFiles
     * no longer finds the run in currentDownloads.
     */
    public void cancelDownload(CategoryWrapper cw)
    {
        currentDownloads.remove(cw);

        DownloadListener downloadListener = currentListeners.remove(cw);
        AuthorsListener authorsListener = currentAuthorsListeners.remove(cw);
        BooksListener booksListener = currentBooksListeners.remove(cw);

        if (authorsListener != null) authorsListener.cancel();
        if (booksListener != null) booksListener.cancel();

        if (downloadListener != null)
        {
            DownloadServiceHelper downloadServiceHelper = HLApplication.get().getDownloadServiceHelper();
            downloadServiceHelper.removeListener(downloadListener);
            // modulesToWait holds only modules with no finish or failure event yet, so completed
            // files are left alone.
            downloadServiceHelper.cancelDownloads(downloadListener.modulesToWait.values());
        }
    }

    public void addListener(DownloadAllListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(DownloadAllListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Runs on the executor thread. A run cancelled (or started again) since the file list was
     * asked for queues nothing; an empty file list finishes the category at once.
     */
    private void downloadFiles(CategoryWrapper category, List<BookFile> files)
    {
        if (currentDownloads.get(category) != category) return;
        DownloadServiceHelper downloadServiceHelper = HLApplication.get().getDownloadServiceHelper();
        List<DownloadModule> modules = convertToDownloadModules(files);
        if (modules.isEmpty())
        {
            markCategoryAsDownloaded(category);
            return;
        }
        // Stored so cancelDownload can reach it; markCategoryAsDownloaded removes it again.
        DownloadListener downloadListener = new DownloadListener(category, modules);
        currentListeners.put(category, downloadListener);
        // Registered before any module is added, so a finish event from a fast download cannot be
        // missed.
        downloadServiceHelper.addListener(downloadListener);
        for (DownloadModule module : modules)
        {
            downloadServiceHelper.addDownload(module);
        }
    }

    private List<DownloadModule> convertToDownloadModules(List<BookFile> files)
    {
        List<DownloadModule> modules = new ArrayList<>();
        for (BookFile file : files)
        {
            // One module per file, in the reply's order. DownloadListener keys these modules by
            // their getId().
            modules.add(ModulesProvider.get().forEvsaNexBook(file.getId(), file.getFile()));
        }
        return modules;
    }

    private void fireDownloadProgress(CategoryWrapper category, int done, int total)
    {
        // All four fire methods call listeners synchronously on whatever thread reported the
        // event; nothing is posted to the UI thread.
        for (DownloadAllListener listener : listeners)
        {
            listener.onDownloadProgress(category, done, total);
        }
    }

    private void fireAuthorsProgress(CategoryWrapper category, int done, int total)
    {
        for (DownloadAllListener listener : listeners)
        {
            listener.onAuthorsPreCacheProgress(category, done, total);
        }
    }

    private void fireBooksProgress(CategoryWrapper category, int done, int total)
    {
        for (DownloadAllListener listener : listeners)
        {
            listener.onBooksPreCacheProgress(category, done, total);
        }
    }

    private void fireFinished(CategoryWrapper category)
    {
        for (DownloadAllListener listener : listeners)
        {
            listener.onFinished(category);
        }
    }

    /**
     * Ends a successful run from one of three places: the pre-cache chain in pre-cache-only mode,
     * downloadFiles for an empty file list, or DownloadListener when the last module reports.
     */
    private void markCategoryAsDownloaded(final CategoryWrapper categoryWrapper)
    {
        currentDownloads.remove(categoryWrapper);
        currentListeners.remove(categoryWrapper);

        // The database write is posted to the UI thread, while fireFinished below runs at once on
        // the current thread, so onFinished can run before isDownloaded returns true.
        HLApplication.get().postOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                downloadAllDb.setDownloaded(categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang);
            }
        });

        fireFinished(categoryWrapper);
    }

    /**
     * done and total differ by stage: authors report the page reached, books report the author
     * index, and files report the count of modules ended.
     */
    public interface DownloadAllListener
    {
        void onAuthorsPreCacheProgress(CategoryWrapper category, int done, int total);

        void onBooksPreCacheProgress(CategoryWrapper category, int done, int total);

        void onDownloadProgress(CategoryWrapper category, int done, int total);

        void onFinished(CategoryWrapper category);
    }

    /**
     * Value key for a run, equal when all three strings are equal, so it works as a map key and
     * can be written to a Parcel. Its constructor is private, so outside code gets instances only
     * from download() or the CREATOR.
     */
    public static class CategoryWrapper implements Parcelable
    {
        final String category;
        final String section;
        final String lang;

        private CategoryWrapper(String category, String section, String lang)
        {
            this.category = category;
            this.section = section;
            this.lang = lang;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CategoryWrapper that = (CategoryWrapper) o;

            // Fields are used without null checks, so a wrapper with a null field throws here and
            // in hashCode.
            if (!category.equals(that.category)) return false;
            if (!section.equals(that.section)) return false;
            return lang.equals(that.lang);

        }

        @Override
        public int hashCode()
        {
            int result = category.hashCode();
            result = 31 * result + section.hashCode();
            result = 31 * result + lang.hashCode();
            return result;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.category);
            dest.writeString(this.section);
            dest.writeString(this.lang);
        }

        protected CategoryWrapper(Parcel in)
        {
            // Read back in the same order as written; changing one side alone would swap the
            // fields.
            this.category = in.readString();
            this.section = in.readString();
            this.lang = in.readString();
        }

        public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>()
        {
            @Override
            public CategoryWrapper createFromParcel(Parcel source)
            {
                return new CategoryWrapper(source);
            }

            @Override
            public CategoryWrapper[] newArray(int size)
            {
                return new CategoryWrapper[size];
            }
        };
    }

    /**
     * Tracks the file stage of one run and marks the category done when its last module reports.
     */
    private class DownloadListener implements DownloadServiceHelper.Listener
    {
        private final int total;
        private final Map<String, DownloadModule> modulesToWait;
        private int downloaded;
        private final CategoryWrapper categoryWrapper;

        private DownloadListener(CategoryWrapper categoryWrapper, List<DownloadModule> modules)
        {
            modulesToWait = new ConcurrentHashMap<>();
            for (DownloadModule module : modules)
            {
                // Keyed by module id, so files that give the same id collapse. For example, five
                // files with two sharing an id give a total of 4 and need four events.
                modulesToWait.put(module.getId(), module);
            }
            total = modulesToWait.size();
            this.categoryWrapper = categoryWrapper;
        }

        @Override
        public void onDownloadFinished(String id)
        {
            removeModule(id);
        }

        /**
         * A failure counts the same as a finish, so the category is marked done once every module
         * has ended, whatever the outcome.
         */
        @Override
        public void onDownloadFailed(String id)
        {
            removeModule(id);
        }

        @Override
        public void onDownloadFinishedUI(String id)
        {
        }

        @Override
        public void onProgress(String id, long downloaded, long total)
        {
        }

        private void removeModule(String id)
        {
            // Only this category's modules count, each once, so done never passes total.
            if (modulesToWait.remove(id) == null) return;
            downloaded = downloaded + 1;

            fireDownloadProgress(categoryWrapper, downloaded, total);
            if (modulesToWait.isEmpty())
            {
                // Unregistered before marking, so no further download events reach this finished
                // run.
                HLApplication.get().getDownloadServiceHelper().removeListener(this);
                markCategoryAsDownloaded(categoryWrapper);
            }
        }
    }

    /**
     * Collects one run's author pages into composedAuthorsList and requests the next page until
     * the last one, then starts the books stage. Its state lives across the separate receiver made
     * for each page.
     */
    private class AuthorsListener implements RetainableResultReceiver.Listener<AuthorsList>
    {
        private AuthorsList composedAuthorsList;
        private final Context context;
        private final CategoryWrapper categoryWrapper;
        private boolean canceled;
        private final boolean withoutRealDownload;


        private AuthorsListener(Context context, CategoryWrapper categoryWrapper, boolean withoutRealDownload)
        {
            this.context = context;
            this.categoryWrapper = categoryWrapper;
            this.withoutRealDownload = withoutRealDownload;
        }

        @Override
        public void onSuccess(Bundle resultData, AuthorsList response)
        {
            // Set by cancelDownload. Returning here ends the chain, because the next request is
            // only made from this method.
            if (canceled) return;

            List<Author> authors = new ArrayList<>(response.getAuthors());
            // A reply numbered 0 or 1 starts a new list reusing the response object, and later
            // pages are appended. Example with totalPages 3: reply page 1, request 2, append page
            // 2, request 3, append page 3; since 3 is not below 3, the books stage begins.
            if (response.getPage() <= 1)
            {
                composedAuthorsList = response;
            }
            else
            {
                composedAuthorsList.addAll(authors);
                composedAuthorsList.setPage(response.getPage());
            }

            // done is the last page reached and total is the list's getTotal() value.
            fireAuthorsProgress(categoryWrapper, composedAuthorsList.getPage(), composedAuthorsList.getTotal());

            if (composedAuthorsList.getPage() < composedAuthorsList.getTotalPages())
            {
                preCacheAuthorsPage(context, categoryWrapper, this, composedAuthorsList.getPage() + 1);
            }
            else
            {
                // Removed before the handover, so cancelDownload now reaches the books listener
                // instead.
                currentAuthorsListeners.remove(categoryWrapper);
                preCacheBooks(context, categoryWrapper, composedAuthorsList, withoutRealDownload);
            }
        }

        @Override
        public void onError(Bundle resultData, String message)
        {
        }

        public void cancel()
        {
            canceled = true;
        }
    }

    /**
     * Walks the authors in order and pages through each author's books, keeping only page numbers,
     * not the books. currentAuthor is the index of the author being paged.
     */
    private class BooksListener implements RetainableResultReceiver.Listener<BooksList>
    {
        private final List<Author> authors;
        private final CategoryWrapper categoryWrapper;
        private final Context context;
        private int currentAuthor;
        private BooksList booksList;
        private boolean canceled;
        private final boolean withoutRealDownload;


        private BooksListener(Context context, CategoryWrapper categoryWrapper, List<Author> authors, boolean withoutRealDownload)
        {
            this.authors = authors;
            this.context = context;
            this.categoryWrapper = categoryWrapper;
            this.withoutRealDownload = withoutRealDownload;
        }

        @Override
        public void onSuccess(Bundle resultData, BooksList response)
        {
            if (canceled) return;

            // Page 0 or 1 starts an author's paging with this response; later replies only update
            // the page number.
            if (response.getPage() <= 1)
            {
                booksList = response;
            }
            else
            {
                booksList.setPage(response.getPage());
            }

            // Reports the author index against the last index. With three authors this gives 0/2,
            // 1/2 and 2/2, each repeated once per page.
            fireBooksProgress(categoryWrapper, currentAuthor, authors.size() - 1);

            if (booksList.getPage() < booksList.getTotalPages())
            {
                preCacheBooksPage(context, categoryWrapper, authors.get(currentAuthor), this, booksList.getPage() + 1);
            }
            else
            {
                // Cleared so the next author starts fresh with its first page requested as page 0.
                booksList = null;
                currentAuthor++;
                if (currentAuthor < authors.size())
                {
                    preCacheBooksPage(context, categoryWrapper, authors.get(currentAuthor), this, 0);
                }
                else
                {
                    // All authors are done; this is the same final step preCacheBooks takes for an
                    // empty author list.
                    currentBooksListeners.remove(categoryWrapper);
                    if (withoutRealDownload)
                    {
                        markCategoryAsDownloaded(categoryWrapper);
                    }
                    else
                    {
                        startDownloadingFiles(context, categoryWrapper);
                    }
                }
            }
        }

        @Override
        public void onError(Bundle resultData, String message)
        {
        }

        public void cancel()
        {
            canceled = true;
        }
    }
}
