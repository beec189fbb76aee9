/*
 * Runs the deletion of a book's downloaded files behind a progress dialog that cannot be
 * cancelled. For every format of the book it deletes the downloaded files on an I/O thread. Back
 * on the main thread it tells the subscription manager the book was removed, then dismisses itself
 * and notifies a Listener. The instance is retained and the work is a cached observable. The UI
 * subscription is dropped in onPause and made again in onResume, and the deletion itself runs only
 * once.
 */
package com.evsanex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.model.BookFormat;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.IoUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class DeleteProgressDialog extends DialogFragment {

    /**
     * Argument key: newInstance stores the book under it and onCreate reads it back.
     */
    public static final String BOOK = "book";

    private AlertDialog alertDialog;
    private FullBookInfo bookInfo;
    private Subscription subscription;
    /**
     * Built once per retained instance. cache() makes each later subscription replay the single
     * result instead of deleting again.
     */
    private Observable<Void> deleteObservable;

    public interface Listener {
        void onDismiss();
    }

    public static DeleteProgressDialog newInstance(FullBookInfo bookInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BOOK, bookInfo);

        DeleteProgressDialog dialog = new DeleteProgressDialog();
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Uses the hosting activity if it implements Listener, otherwise casts the parent fragment.
     */
    private Listener getListener() {
        if (getActivity() instanceof Listener) {
            return (Listener) getActivity();
        }
        return (Listener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps deleteObservable across configuration changes, so a
        // rotation does not restart the deletion.
        setRetainInstance(true);

        bookInfo = getArguments().getParcelable(BOOK);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the UI subscription keeps successDelete from calling dismiss() while paused.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null only on the first resume of this instance; later resumes reuse the same cached
        // work.
        if (deleteObservable == null) {
            deleteObservable = Observable.defer(new Func0<Observable<Void>>() {
                @Override
                public Observable<Void> call() {
                    for (BookFormat format : bookInfo.getBookFormats()) {
                        DownloadModule module = ModulesProvider.get().forBook(getContext(), bookInfo.getId(), format.name());
                        // Only formats that are actually downloaded are touched: both the opened
                        // file and the unpack folder are removed, then the module is marked as not
                        // downloaded.
                        if (module.isDownloaded()) {
                            IoUtils.removeDirectory(module.getFileForOpen());
                            IoUtils.removeDirectory(module.getUnpackFolder());
                            module.setDownloaded(false);
                        }
                    }
                    // Emits one null item, so doOnNext and successDelete each run once per
                    // completed deletion.
                    return Observable.just(null);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    // Runs on the main thread because of observeOn. Only a book recorded as
                    // downloaded through a subscription is reported as removed.
                    SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
                    if (subscriptionManager.bookWasDownloadedAsSubscription(bookInfo.getId())) {
                        subscriptionManager.bookWasRemoved(bookInfo);
                    }
                }
            }).cache();
        }
        // If the deletion already finished while paused, the cache replays the result here at once
        // and the dialog closes right after resuming.
        subscription = deleteObservable.subscribe(successDelete);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancellable, not closed by an outside touch, and BACK is swallowed below, so the
        // dialog stays until deletion ends.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true only for BACK consumes that key; all other keys get default
                // handling.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        builder.setMessage(getString(R.string.delete_progress));
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Dismisses first, then tells the listener that the dialog is gone.
     */
    private final Action1<Void> successDelete = new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            dismiss();
            getListener().onDismiss();
        }
    };
}
