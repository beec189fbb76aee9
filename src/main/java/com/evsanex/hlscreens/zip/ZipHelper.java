/*
 * Repacks every ".txt" file in the modules root directory through IoUtils, one after another on a
 * single background thread, and reports each finished file and the end of the run to the
 * registered listeners. showConfirmDialogIfNeeded shows the confirm dialog only when such files
 * exist. zipFiles starts a run, and cancel asks it to stop between files. The zipping and canceled
 * flags are shared between the UI thread and the executor thread, and listeners are called on the
 * executor thread.
 */
package com.evsanex.hlscreens.zip;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanex.download.ModulesProvider;
import com.evsanex.utils.IoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ZipHelper {

    private static final String LOG_TAG = "ZipHelper";

    private static final ZipHelper instance = new ZipHelper();
    /**
     * The match is on the name suffix and is case-sensitive, so "a.txt" is taken and "a.TXT" is
     * not.
     */
    private static final FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File folder, String name) {
            return name.endsWith(".txt");
        }
    };

    /**
     * Checked before each file, so a file already being repacked is always finished first.
     */
    private volatile boolean canceled;
    /**
     * Volatile too: cleared on the executor thread, read on the UI thread.
     */
    private volatile boolean zipping;

    /**
     * One thread, so runs never overlap and queued runs execute in order.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets the UI thread add or remove listeners while the executor thread is
     * iterating, without a ConcurrentModificationException.
     */
    private List<ZipListener> listeners = new CopyOnWriteArrayList<>();

    public static ZipHelper get() {
        return instance;
    }

    public void showConfirmDialogIfNeeded(AppCompatActivity activity) {
        long time = System.currentTimeMillis();
        // list returns null when the directory is missing or unreadable, which the null check
        // below treats as no files.
        String[] files = ModulesProvider.get().getRootDir().list(filter);
        time = System.currentTimeMillis() - time;
        Log.d(LOG_TAG, "files checking time = " + time);
        if (files != null && files.length > 0) {
            ZipConfirmDialog.newInstance().show(activity.getSupportFragmentManager(), "zipConfirm");
        }
    }

    public boolean isZipping() {
        return zipping;
    }

    public void addListener(ZipListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ZipListener listener) {
        listeners.remove(listener);
    }

    public void zipFiles() {
        if (zipping) return;
        // Clears a cancel left over from an earlier run, so a new run is not stopped before its
        // first file.
        canceled = false;
        zipping = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                zipInternal();
                // Cleared before onFinish, so a listener that calls isZipping from onFinish gets
                // false. onFinish also runs after a cancel or when no files were listed.
                zipping = false;
                for (ZipListener listener : listeners) {
                    listener.onFinish();
                }
            }
        });
    }

    private void zipInternal() {
        File[] files = ModulesProvider.get().getRootDir().listFiles(filter);
        if (files == null) return;
        for (int i = 0; i < files.length && !canceled; i++) {
            IoUtils.repackFile(files[i]);
            for (ZipListener listener : listeners) {
                // Reports how many files are repacked, so the last report for five files is 5 of 5.
                listener.onProgress(i + 1, files.length);
            }
        }
    }

    public void cancel() {
        canceled = true;
    }

    interface ZipListener {
        void onProgress(int zipped, int total);

        void onFinish();
    }

}
