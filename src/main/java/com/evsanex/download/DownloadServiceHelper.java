/*
 * Binds to DownloadService from a Context and gives app code a front end to it that works with
 * DownloadModule objects. Until the binder arrives, add and cancel calls are stored as Runnables
 * in pendingCalls; onServiceConnected registers serviceListener with the service and then replays
 * them in order. Service events arrive on download worker threads. serviceListener updates the
 * matching DownloadModule from ModulesProvider on that thread, then posts the Listener callbacks
 * to uiHandler. onDownloadFinished is also called directly on the worker thread.
 */
package com.evsanex.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadServiceHelper {
    public static final String LOG_TAG = "DownloadServiceHelper";

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Null until onServiceConnected runs; add and cancel calls made before then wait in
     * pendingCalls and run there, and isDownloading reads false.
     */
    private DownloadService.DownloadServiceBinder service;
    private final List<Runnable> pendingCalls = new CopyOnWriteArrayList<Runnable>();
    private final Context context;

    /**
     * The no-argument Handler takes the Looper of the thread that builds the helper, so the helper
     * must be built on a thread that has a Looper. Posted callbacks run on that thread.
     */
    private Handler uiHandler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This cast works because DownloadService.onBind returns its DownloadServiceBinder.
            service = (DownloadService.DownloadServiceBinder) binder;
            service.addListener(serviceListener);
            // Replays the queued calls after service is set, so each one goes straight through
            // instead of queueing again.
            for (Runnable call : pendingCalls) {
                call.run();
            }
            pendingCalls.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "onServiceDisconnected");
        }
    };

    private DownloadService.IDownloadServiceListener serviceListener = new DownloadService.IDownloadServiceListener() {
        @Override
        public void onProgress(final String id, final long downloaded, final long total) {
            // The size is stored before the post, so the module already holds it when UI listeners
            // run.
            final DownloadModule module = ModulesProvider.get().getModuleById(id);
            if (module != null) {
                module.setDownloadedSize(downloaded);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onProgress(id, downloaded, total);
                    }
                }
            });
        }

        @Override
        public void onFinished(final String id) {
            DownloadModule module = ModulesProvider.get().getModuleById(id);
            if (module != null) {
                module.setDownloaded(true);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onDownloadFinishedUI(id);
                    }
                }
            });
            // Called synchronously on the worker thread after the UI post is queued, so these
            // calls may run before onDownloadFinishedUI.
            for (Listener l : listeners) {
                l.onDownloadFinished(id);
            }
        }

        @Override
        public void onFailed(final String id) {
            final DownloadModule module = ModulesProvider.get().getModuleById(id);
            if (module != null) {
                // A failure resets the module's downloaded size to 0.
                module.setDownloadedSize(0L);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onDownloadFailed(id);
                    }
                }
            });
        }
    };

    /**
     * Binding starts here. BIND_AUTO_CREATE creates the service if needed, and onServiceConnected
     * arrives later on the main thread.
     */
    public DownloadServiceHelper(Context context) {
        this.context = context;
        context.bindService(new Intent(context, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void addDownload(final DownloadModule module) {
        if (service == null) {
            // On replay this method runs again with service set and goes straight through.
            pendingCalls.add(() -> addDownload(module));
            return;
        }
        service.addDownload(module.getId(), module.getUrl(), module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    public void addPriorityDownload(final DownloadModule module) {
        if (service == null) {
            pendingCalls.add(() -> addPriorityDownload(module));
            return;
        }
        service.addPriorityDownload(module.getId(), module.getUrl(), module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    public void addPriorityDownload(final DownloadModule module, final String specialUrl) {
        if (service == null) {
            pendingCalls.add(() -> addPriorityDownload(module, specialUrl));
            return;
        }
        // Uses specialUrl in place of the module's url, with the module's id, file and flags.
        service.addPriorityDownload(module.getId(), specialUrl, module.getFile().getAbsolutePath(), module.getTotalSize(), module.isZipAvailable(), module.isUnpack());
    }

    public boolean isDownloading(DownloadModule module) {
        // Reads false before the service connects, even when a download for the module waits in
        // pendingCalls.
        return service != null && service.isDownloading(module.getId());
    }

    public void cancelDownloads(Collection<DownloadModule> modules) {
        final List<String> ids = new ArrayList<String>();
        for (DownloadModule m : modules) {
            ids.add(m.getId());
        }

        if (service == null) {
            // The ids are collected before queueing, so later changes to modules do not affect the
            // replayed call.
            pendingCalls.add(() -> service.cancelDownloads(ids));
            return;
        }
        service.cancelDownloads(ids);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public interface Listener {
        public void onDownloadFinished(String moduleId);
        public void onDownloadFinishedUI(String moduleId);
        public void onDownloadFailed(String moduleId);
        public void onProgress(String id, long downloaded, long total);
    }
}
