/*
 * Runs a bound Android service that downloads queued items on a fixed pool of worker threads and
 * reports progress, completion and failure to registered listeners. Callers add items through the
 * binder to downloadItems, at the tail or, for priority, at the head, and notifyDownloader wakes
 * workers blocked in getItem on queueLock. Each DownloadWorker takes one item, checks for a
 * running cancel pass, moves the item into currentDownloads, pulls parts until it is done or out
 * of retries, fires events, then resubmits itself. Cancellation runs on its own single thread and
 * holds queueLock while it removes items, so no worker can take an item during a removal.
 */
package com.evsanex.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {
    private static final String LOG_TAG = "DownloadService";

    /**
     * Pending items in take order: getItem removes index 0, so addPriorityDownload inserting at 0
     * puts an item next in line. Copy-on-write lets isDownloading iterate without a lock and lets
     * cancelDownloads remove items inside its own loop without a ConcurrentModificationException.
     */
    private final List<DownloadItem> downloadItems = new CopyOnWriteArrayList<DownloadItem>();
    /**
     * Items a worker has taken and not yet finished. isDownloading and cancelDownloads read it,
     * and the worker's catch block uses the result of removing from it to decide whether to report
     * a failure and requeue.
     */
    private final List<DownloadItem> currentDownloads = new CopyOnWriteArrayList<DownloadItem>();
    /**
     * Guards taking from and cancelling in downloadItems, and is the monitor that workers wait on
     * while the queue is empty.
     */
    private final Object queueLock = new Object();
    /**
     * Monitor that workers wait on in checkCancellation until notifyCancellation wakes them after
     * a cancel pass.
     */
    private final Object cancelLock = new Object();

    /**
     * The pool has exactly PARALLEL_DOWNLOADS threads and onCreate submits exactly that many
     * workers, so each worker holds one thread; a worker queued again takes the thread it left.
     */
    private Executor executor = Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
    /**
     * A single thread, so cancel requests run one at a time, in the order they were made, and off
     * the caller's thread.
     */
    private Executor cancelExecutor = Executors.newSingleThreadExecutor();

    /**
     * Returned from onBind; DownloadServiceHelper casts it to DownloadServiceBinder.
     */
    private final IBinder binder = new DownloadServiceBinder();

    /**
     * Being static, it is set before the instance field initializer above reads it.
     */
    private static final int PARALLEL_DOWNLOADS = 20;
    /**
     * Size of the buffer each worker allocates per run and passes to downloadPart.
     */
    private static final int BUFFER_SIZE = 32768;

    /**
     * True while a cancel pass runs; a worker that has just taken an item waits in
     * checkCancellation until it is cleared.
     */
    private AtomicBoolean waitForRemoving = new AtomicBoolean();

    @Override
    public void onCreate() {
        // Each worker handles one item and then queues itself again, so up to 20 items download
        // at once for the life of the service.
        for (int i = 0; i < PARALLEL_DOWNLOADS; i++) {
            executor.execute(new DownloadWorker("worker " + i));
        }
    }

    public DownloadService() {
    }


    private final List<IDownloadServiceListener> listeners = new CopyOnWriteArrayList<IDownloadServiceListener>();

    /**
     * A malformed url is printed and dropped with no listener call, so that id is never queued.
     */
    public void addDownload(String id, String url, String file, long totalSize, boolean toZipFile, boolean unpack) {
        try {
            DownloadItem item = new DownloadItem(id, new URL(url), new File(file), totalSize);
            item.setZipSupport(toZipFile);
            item.setUnpackZip(unpack);
            downloadItems.add(item);
            notifyDownloader();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like addDownload but inserts at index 0, so the next free worker takes this item
     * before earlier ones. Two priority adds run newest first: adding A and then B gives [B, A,
     * ...].
     */
    public void addPriorityDownload(String id, String url, String file, long totalSize, boolean toZipFile, boolean unpack) {
        try {
            final DownloadItem item = new DownloadItem(id, new URL(url), new File(file), totalSize);
            item.setZipSupport(toZipFile);
            item.setUnpackZip(unpack);
            downloadItems.add(0, item);
            notifyDownloader();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once because the work runs on cancelExecutor. Ids match case-insensitively. A
     * queued match is cancelled, closed and removed; a running match is only cancelled and closed,
     * and it stays in currentDownloads for its worker to clear.
     */
    public void cancelDownloads(final List<String> ids) {
        cancelExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Set before the cancel pass takes queueLock, so a worker that takes an item
                // meanwhile waits in checkCancellation until this pass ends.
                waitForRemoving.set(true);

                synchronized (queueLock) {
                    for (String id : ids) {
                        for (DownloadItem item : downloadItems) {
                            if (item.getId().equalsIgnoreCase(id)) {
                                cancelDownloadItem(item);
                                downloadItems.remove(item);
                            }
                        }

                        for (DownloadItem item : currentDownloads) {
                            if (item.getId().equalsIgnoreCase(id)) {
                                cancelDownloadItem(item);
                            }
                        }
                    }

                    // Cleared while queueLock is still held, before the waiters are woken below.
                    waitForRemoving.set(false);
                }

                // Wakes the workers held in checkCancellation, which then add their item to
                // currentDownloads and start it.
                notifyCancellation();
            }
        });
    }

    /**
     * Used for queued and running items alike.
     */
    protected void cancelDownloadItem(DownloadItem downloadItem) {
        downloadItem.cancel();
        downloadItem.close();
    }

    public boolean isDownloading(String id) {
        boolean contains = false;
        for (DownloadItem item : downloadItems) {
            if (item.getId().equalsIgnoreCase(id)) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            for (DownloadItem item : currentDownloads) {
                if (item.getId().equalsIgnoreCase(id)) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    public void addListener(IDownloadServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IDownloadServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Forwards each call to the enclosing service. None of the calls waits for a download, and
     * cancelDownloads returns before its cancel pass runs.
     */
    public class DownloadServiceBinder extends Binder {
        public void addDownload(String id, String url, String file, long totalSize, boolean toZipFile, boolean unpack) {
            DownloadService.this.addDownload(id, url, file, totalSize, toZipFile, unpack);
        }

        public boolean isDownloading(String id) {
            return DownloadService.this.isDownloading(id);
        }

        public void addListener(IDownloadServiceListener listener) {
            DownloadService.this.addListener(listener);
        }

        public void removeListener(IDownloadServiceListener listener) {
            DownloadService.this.removeListener(listener);
        }

        public void addPriorityDownload(String id, String url, String file, long totalSize, boolean toZipFile, boolean unpack) {
            DownloadService.this.addPriorityDownload(id, url, file, totalSize, toZipFile, unpack);
        }

        public void cancelDownloads(List<String> listOfIds) {
            DownloadService.this.cancelDownloads(listOfIds);
        }
    }

    /**
     * Submitted to executor as a Runnable rather than started as a thread of its own.
     */
    private class DownloadWorker extends Thread {
        private final String name;

        public DownloadWorker(String name) {
            this.name = name;
        }

        /**
         * Handles one item, then queues itself for the next. Any Throwable, such as an exception
         * from a listener, ends the item as failed: it leaves currentDownloads, the listeners are
         * told, and the worker is queued again.
         */
        public void run() {
            // A new buffer on each run, so a requeued worker gets a fresh one.
            byte[] buff = new byte[BUFFER_SIZE];
            DownloadItem item = null;

            try {
                Log.d(LOG_TAG, name + " getItem");
                // Blocks until an item is queued, and the pooled thread stays occupied while it
                // waits.
                item = getItem();

                Log.d(LOG_TAG, "downloads size: " + downloadItems.size());

                Log.d(LOG_TAG, name + ": checkCancellation");
                checkCancellation();

                // Marked as running only after any cancel pass has ended.
                currentDownloads.add(item);

                // The outer loop drives retries. Each pass starts the item if needed and pulls
                // parts until it is downloaded or failed. On failure it closes the item and uses
                // one retry, and fireFailed is sent only once the last retry is gone.
                while (item.hasRetries() && !item.isDownloaded()) {
                    if (!item.isStarted()) {
                        item.startDownload();
                    }

                    while (!item.isDownloaded() && !item.isFailed()) {
                        item.downloadPart(buff);
                        // Progress fires after every part, on this worker thread.
                        fireProgress(item);
                    }

                    if (item.isDownloaded()) {
                        item.close();
                        fireDownloaded(item);
                    } else if (item.isFailed()) {
                        item.close();
                        item.onRetry();

                        if (!item.hasRetries()) {
                            fireFailed(item, item.getException());
                        }
                    }
                }

                item.resetRetry();

                currentDownloads.remove(item);
                // Queued again to take the next item.
                executor.execute(this);
            } catch (Throwable e) {
                Log.d(LOG_TAG, name + " crashed");
                // Failure is reported and the worker requeued only when an item was taken and is
                // still in currentDownloads. A throw before currentDownloads.add reports nothing
                // and does not resubmit this worker.
                if (item != null && currentDownloads.remove(item)) {
                    item.close();
                    fireFailed(item, new Exception(e));
                    executor.execute(this);
                }
            }
        }
    }

    /**
     * Called on worker threads, possibly on several at once for different items.
     */
    public interface IDownloadServiceListener {
        public void onProgress(String id, long downloaded, long total);
        public void onFinished(String id);
        public void onFailed(String id);
    }

    /**
     * Logs and prints the stack trace once per listener, so with no listeners nothing is logged.
     */
    private void fireFailed(DownloadItem downloadItem, Exception e) {
        for (IDownloadServiceListener l : listeners) {
            System.out.println("fireFailed Exception: " + e.getMessage());
            e.printStackTrace();
            l.onFailed(downloadItem.getId());
        }
    }

    private void fireDownloaded(DownloadItem downloadItem) {
        for (IDownloadServiceListener l : listeners) {
            l.onFinished(downloadItem.getId());
        }
    }

    /**
     * Sends the item's current downloaded and total sizes to every listener.
     */
    private void fireProgress(DownloadItem downloadItem) {
        for (IDownloadServiceListener l : listeners) {
            l.onProgress(downloadItem.getId(), downloadItem.getDownloadedSize(), downloadItem.getTotalSize());
        }
    }

    /**
     * Waits in a loop because notifyAll wakes every worker even when only one item is queued;
     * workers that find the list empty go back to waiting. An interrupt is printed and the wait
     * resumes.
     */
    private DownloadItem getItem() {
        synchronized (queueLock) {
            while (downloadItems.isEmpty()) {
                try {
                    queueLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return downloadItems.remove(0);
        }
    }

    /**
     * Uses the same wait-in-a-loop pattern on cancelLock, and returns at once when no cancel pass
     * is running.
     */
    private void checkCancellation() {
        synchronized (cancelLock) {
            while (waitForRemoving.get()) {
                try {
                    cancelLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifyCancellation() {
        synchronized (cancelLock) {
            cancelLock.notifyAll();
        }
    }

    /**
     * Uses notifyAll rather than notify; the loop in getItem sends any extra woken workers back to
     * waiting.
     */
    private synchronized void notifyDownloader() {
        synchronized (queueLock) {
            queueLock.notifyAll();
        }
    }
}
