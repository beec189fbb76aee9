/*
 * Builds download modules for books and fragments. Each module has an id string and gets its url,
 * file extension, size and zip flags from a UrlCreator, and it points at a download directory on
 * external storage. getModule and forEvsaNexBook(String, String) create a module on its first
 * request and return the cached one afterwards. getModuleById lets DownloadServiceHelper find a
 * module from the id that the service reports.
 */
package com.evsanex.download;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evsanex.api.evsanex.model.Book;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of download modules keyed by id, so repeated lookups return the same module
 * and its progress state. The maps are concurrent, as download threads read them while the UI
 * thread fills or clears them.
 */
public class ModulesProvider {

    /**
     * Created when the class loads, so the directory check in the constructor runs on first use of
     * the class.
     */
    private static final ModulesProvider instance = new ModulesProvider();
    private static final String LOG_TAG = ModulesProvider.class.getSimpleName();

    private final Map<String, DownloadModule> modules = new ConcurrentHashMap<String, DownloadModule>();
    /**
     * Holds the modules made by forEvsaNexBook(String, String); getModuleById falls back to it
     * when modules has no entry.
     */
    private final Map<String, DownloadModule> specialCache = new ConcurrentHashMap<String, DownloadModule>();

    private final File rootDir;

    private ModulesProvider() {
        // A fixed subdirectory of external storage. A mkdirs failure is only logged, and modules
        // still point at rootDir.
        rootDir = new File(Environment.getExternalStorageDirectory(), "shps_downloads");
        if (!rootDir.exists()) {
            if (!rootDir.mkdirs()) {
                Log.d(LOG_TAG, "Downloads directory not created!");
            }
        } else {
            Log.d(LOG_TAG, "Downloads directory created!");
        }
    }

    public static ModulesProvider get() {
        return instance;
    }

    /**
     * After this, later calls build new module objects, and the helper updates those, not modules
     * already held elsewhere.
     */
    public void clearModules() {
        modules.clear();
        specialCache.clear();
    }

    public DownloadModule forEvsaNexBook(Book book) {
        String id = createEvsaNexBookId(book);
        return getModule(id, new UrlCreator.EvsaNexBookCreator(book));
    }

    /**
     * Cached in specialCache, apart from modules. The id is built by the same rule as
     * forEvsaNexBook(Book), so a Book with this id and file can map to a module in each map.
     */
    public DownloadModule forEvsaNexBook(String bookId, String bookUrl) {
        String id = createEvsaNexBookId(bookId, bookUrl);
        UrlCreator urlCreator = new UrlCreator.EvsaNexBookCreator(bookId, bookUrl);
        // The url is built only on a cache miss.
        if (specialCache.containsKey(id)) {
            return specialCache.get(id);
        } else {
            String url = urlCreator.createUrl();
            Log.d(LOG_TAG, url);
            DownloadModule module = new DownloadModule(
                    id,
                    url,
                    rootDir,
                    urlCreator.fileExtension(),
                    urlCreator.totalSize(),
                    urlCreator.toZipFile(),
                    urlCreator.unpack()
            );
            specialCache.put(id, module);
            return module;
        }
    }

    public DownloadModule forBook(Context context, int bookId, String format) {
        String id = createBookId(bookId, format);
        return getModule(id, new UrlCreator.BookModuleCreator(context, bookId, format));
    }

    public DownloadModule forFragment(Context context, int bookId, String format) {
        String id = createFragmentId(bookId, format);
        return getModule(id, new UrlCreator.FragmentCreator(context, bookId, format));
    }

    public DownloadModule forFragmentTxt(Context context, int bookId) {
        String id = createFragmentId(bookId, "txt");
        return getModule(id, new UrlCreator.FragmentCreator(context, bookId));
    }

    DownloadModule getModuleById(String id) {
        // Checks modules first, then specialCache; for an id present in both, the modules entry
        // wins.
        return modules.get(id) == null ? specialCache.get(id) : modules.get(id);
    }

    private DownloadModule getModule(String id, UrlCreator urlCreator) {
        // The creator's url is built only on a miss, so a cached module keeps the url from its
        // first request.
        if (modules.get(id) != null) {
            return modules.get(id);
        } else {
            String url = urlCreator.createUrl();
            Log.d(LOG_TAG, url);
            DownloadModule module = new DownloadModule(
                    id,
                    url,
                    rootDir,
                    urlCreator.fileExtension(),
                    urlCreator.totalSize(),
                    urlCreator.toZipFile(),
                    urlCreator.unpack()
            );
            modules.put(id, module);
            return module;
        }   
    }

    private static String createEvsaNexBookId(String id, String url) {
        // Example: id "7" and url u give "7_" followed by MigrationHack.processUrl(u).
        return id + "_" + MigrationHack.processUrl(url);
    }

    private static String createEvsaNexBookId(Book book) {
        return createEvsaNexBookId(book.getId(), book.getFile());
    }

    private static String createBookId(int bookId, String format) {
        // Example: 12 and "pdf" give "12_pdf".
        return bookId + "_" + format;
    }

    private static String createFragmentId(int bookId, String format) {
        // Example: 12 and "txt" give "12_fragment_module_txt". forFragmentTxt and
        // forFragment(context, 12, "txt") share this id, so they return whichever module was
        // cached first.
        return bookId + "_fragment_module_" + format;
    }

    public File getRootDir() {
        return rootDir;
    }
}
