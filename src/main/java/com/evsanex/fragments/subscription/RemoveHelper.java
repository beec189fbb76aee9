/*
 * Deletes the downloaded files that the subscription manager lists for removal, and decides
 * whether to ask the user first. showConfirmDialogIfNeeded reads that list synchronously and shows
 * RemoveConfirmDialog with its size only when the list is non-empty. removeFiles returns a cold
 * observable that deletes the files on the IO scheduler and emits one item per path on the main
 * thread.
 */
package com.evsanex.fragments.subscription;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanex.HLApplication;
import com.evsanex.user.DownloadedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemoveHelper {

    private static final RemoveHelper instance = new RemoveHelper();

    public static RemoveHelper get() {
        return instance;
    }

    public void showConfirmDialogIfNeeded(final AppCompatActivity activity) {

        HLApplication application = (HLApplication) activity.getApplication();
        List<DownloadedFile> fileToRemove = application.getPurchaseManager().getSubscriptionManager().fileToRemoveSync();
        if (!fileToRemove.isEmpty()) {
            RemoveConfirmDialog.newInstance(fileToRemove.size()).show(activity.getSupportFragmentManager(), "removeConfirm");
        }
    }

    public static Observable<Void> removeFiles() {
        // The path list is captured now, on the caller's thread; every subscription walks this
        // same snapshot.
        List<DownloadedFile> fileToRemoveSync = HLApplication.get().getPurchaseManager()
                .getSubscriptionManager().fileToRemoveSync();
        List<String> paths = new ArrayList<>();
        for(DownloadedFile df: fileToRemoveSync) {
            paths.add(df.getPath());
        }
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                for(String path: paths) {
                    File fileToDelete = new File(path);
                    if (fileToDelete.exists()) {
                        fileToDelete.delete();
                    }
                    if (subscriber.isUnsubscribed()) {
                        break;
                    }
                    // One item per path, whether or not the file existed; three paths yield three
                    // items and then completion. Unsubscribing stops the loop after the current
                    // file.
                    subscriber.onNext(null);
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
