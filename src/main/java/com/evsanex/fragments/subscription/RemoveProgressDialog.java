/*
 * Shows deletion progress for the pending downloaded files, then a completion message. The
 * retained fragment builds the deletion observable once, subscribes in onResume and unsubscribes
 * in onPause. Deletion therefore runs only while the fragment is resumed, and each resume starts a
 * fresh walk over the same paths. Each item raises the removed counter and rewrites the message as
 * a percentage of total. Completion clears the pending list and the subscription books, then turns
 * the Cancel button into OK.
 */
package com.evsanex.fragments.subscription;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.user.SubscriptionManager;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class RemoveProgressDialog extends DialogFragment {

    private int total;

    private int removed;
    private boolean cancel;
    private Observable<Void> removeObservable;
    private Subscription subscription;
    private AlertDialog alertDialog;

    public static RemoveProgressDialog newInstance(int total) {
        RemoveProgressDialog fragment = new RemoveProgressDialog();
        fragment.total = total;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps total, removed, cancel and the observable across configuration changes; only the
        // AlertDialog is rebuilt in onCreateDialog.
        setRetainInstance(true);

        // takeUntil checks cancel after each item: once Cancel sets the flag, the next item still
        // arrives, then the stream completes and unsubscribes upstream, which stops the deletion
        // loop and runs the completion action.
        removeObservable = RemoveHelper.removeFiles().takeUntil(new Func1<Void, Boolean>() {
            @Override
            public Boolean call(Void aVoid) {
                return cancel;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        subscription = removeObservable.subscribe(new Action1<Void>() {
        @Override
        public void call(Void aVoid) {
            removed++;
            alertDialog.setMessage(formatMessage(removed, total));
        }
        }, new Action1<Throwable>() {
            // Errors are ignored, so the dialog keeps its last percentage and no success message
            // appears.
            @Override
            public void call(Throwable throwable) {
            }
        }, new Action0() {
            @Override
            public void call() {
                SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
                subscriptionManager.clearFilesToRemove();
                subscriptionManager.clearSubscriptionBooksDb();
                showSuccessDialog();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                });

        // Starts at 0 percent; dividing by 1 keeps this first message independent of total.
        builder.setMessage(formatMessage(0, 1))
                .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        cancel = true;
                    }
                });

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void showSuccessDialog() {
        alertDialog.setMessage(getString(R.string.hl_remove_complete));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        // Replacing the button's click listener drops the cancel handler, so OK only dismisses the
        // fragment.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private String formatMessage(int part, int total) {
        // Integer percent that rounds down: 3 of 8 gives 300 / 8 = 37; total must not be zero.
        int percent = (part * 100) / total;
        return getString(R.string.hl_removing_dialog_progress_message).replace("{0}", String.valueOf(percent));
    }
}
