/*
 * Loads a single book file off the main thread and keeps the result for the reader screen.
 * loadText moves the state from Empty to Loading and starts a LoadTask. The task either opens the
 * EPUB engine on the file or reads the text while posting progress; its onPostExecute stores the
 * result and moves the state to Loaded. close drops the listener, cancels a running task and
 * releases an opened model, and must be the last call made on the loader.
 */
package com.evsanex.hlscreens.reading;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selvimex.SelvimexConfig;
import com.selvimex.SelvimexSdk;
import com.evsanex.R;
import com.evsanex.utils.IoUtils;

import java.io.File;

/**
 * Loads one book file in the background: a plain-text file (".txt", or ".txt.zip" holding it) into
 * a String, an EPUB file into an opened SelvimexSdk model. The listener hears every state change and
 * the text progress on the main thread. A failed load also ends in Loaded, with no text or no
 * model, so the reader can tell the user and close.
 */
public class BookLoader {

    private static final String LOG_TAG = BookLoader.class.getSimpleName();
    /**
     * Name of the cache subfolder that the EPUB engine gets as its data folder.
     */
    private static final String EPUB_DATA_FOLDER = "epub";

    public enum TextState {
        Empty, Loading, Loaded
    }

    public interface TextStateListener {
        void onTextLoading(int read, int total);

        void onTextStateChanged(TextState textState);
    }

    private final Context context;
    private final File bookFile;
    /**
     * Decided once from the path, so every load of this loader takes the same branch.
     */
    private final boolean epub;
    private TextState textState = TextState.Empty;
    private TextStateListener textStateListener;
    /**
     * The task in flight; null before loadText, after the task finishes and after close.
     */
    private LoadTask loadTask;
    private String text;
    private SelvimexSdk epubModel;

    public BookLoader(Context context, File bookFile) {
        // Only the application context is kept, so a loader that outlives an activity does not
        // hold on to that activity.
        this.context = context.getApplicationContext();
        this.bookFile = bookFile;
        // The same test ReadingActivity uses to ask for the EPUB model instead of the text.
        //noinspection HardCodedStringLiteral
        epub = bookFile.getAbsolutePath().toLowerCase().endsWith("epub");
    }

    public void setTextStateListener(TextStateListener textStateListener) {
        this.textStateListener = textStateListener;
    }

    public TextState getTextState() {
        return textState;
    }

    /**
     * The whole text of a TXT book once Loaded; null while loading and when it could not be read.
     */
    public String getText() {
        return text;
    }

    /**
     * The opened EPUB model once Loaded; null while loading and when the file could not be opened.
     */
    public SelvimexSdk getEpubModel() {
        return epubModel;
    }

    /**
     * Starts loading the file; the result is reported as Loaded.
     */
    public void loadText() {
        loadTask = new LoadTask();
        // Loading is reported before execute, so the listener never sees progress ahead of the
        // Loading state.
        setTextState(TextState.Loading);
        loadTask.execute();
    }

    /**
     * Stops a load still running and closes the EPUB model. Called once the reader is closed for good.
     */
    public void close() {
        // The listener is dropped first, so progress still posted by a running task cannot call
        // into a closed reader.
        textStateListener = null;
        if (loadTask != null) {
            // cancel(false) lets doInBackground run to its end. AsyncTask then calls onCancelled
            // instead of onPostExecute, so text and epubModel are never set after close.
            loadTask.cancel(false);
            loadTask = null;
        }
        if (epubModel != null) {
            epubModel.closeFile();
            epubModel = null;
        }
    }

    private void setTextState(TextState textState) {
        this.textState = textState;
        if (textStateListener != null) {
            textStateListener.onTextStateChanged(textState);
        }
    }

    private SelvimexSdk openEpub() {
        // The engine unpacks each book into its own folder under this one.
        File dataFolder = new File(context.getCacheDir(), EPUB_DATA_FOLDER);
        dataFolder.mkdirs();
        // The config pairs three engine string resources with the data folder made above.
        SelvimexConfig config = new SelvimexConfig(
                context.getString(R.string.epub_engine_user_name),
                context.getString(R.string.epub_engine_user_app),
                context.getString(R.string.epub_engine_user_key),
                dataFolder.getAbsolutePath());
        try {
            SelvimexSdk model = new SelvimexSdk(context, config);
            model.openFile(bookFile.getAbsolutePath());
            return model;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot open " + bookFile, e);
            return null;
        }
    }

    /**
     * Reads or opens the file off the main thread; progress and the result come back on it.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Results stay on the task until onPostExecute copies them on the main thread, so the
         * loader's own fields do not change while the load runs.
         */
        private String loadedText;
        private SelvimexSdk loadedModel;

        @Override
        protected Void doInBackground(Void... params) {
            if (epub) {
                // EPUB books skip the text read entirely, so getText stays null for them.
                loadedModel = openEpub();
                return null;
            }
            IoUtils.DownloadListener listener = new IoUtils.DownloadListener() {
                @Override
                public void onProgress(int copied, int total) {
                    // Progress travels as two Integers, copied and then total, and
                    // onProgressUpdate unpacks them in that order.
                    publishProgress(copied, total);
                }

                // Left empty: the text returned by the read is the result.
                @Override
                public void onResult(boolean result, String errorMessage) {
                }
            };
            // A ".zip" file holds the text under its own name less ".zip", as the download
            // repacking writes it.
            if (bookFile.getName().endsWith(".zip")) {
                loadedText = IoUtils.readTextFromZip(bookFile, listener);
            } else {
                loadedText = IoUtils.readText(bookFile, listener);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (textStateListener != null) {
                textStateListener.onTextLoading(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing loadTask first means a later close has no task to cancel and goes straight
            // to closing the model this task handed over.
            loadTask = null;
            text = loadedText;
            epubModel = loadedModel;
            // Success and failure both end here; only the null or non-null text and model tell
            // them apart.
            setTextState(TextState.Loaded);
        }

        @Override
        protected void onCancelled(Void aVoid) {
            // The loader was closed while this ran, so a model opened meanwhile is closed here.
            if (loadedModel != null) {
                loadedModel.closeFile();
            }
        }
    }
}
