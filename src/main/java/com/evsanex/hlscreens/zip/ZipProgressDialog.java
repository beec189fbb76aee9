/*
 * Shows the repack progress as a percentage with a cancel button, and turns into a completion
 * message with an OK button once the job ends. Its listener is registered with ZipHelper only
 * between onResume and onPause. On resume, a job that has already finished leads straight to the
 * completion state, which covers a job that ended while the dialog was paused. The last progress
 * counts are kept in fields and saved with the instance state, so a recreated dialog shows the
 * last known percent until the next report.
 */
package com.evsanex.hlscreens.zip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class ZipProgressDialog extends DialogFragment {

    public static final String ZIPPED = "zipped";
    public static final String TOTAL = "total";

    private final ZipHelper zipHelper = ZipHelper.get();
    private AlertDialog alertDialog;
    private int zipped;
    /**
     * Starts at 1 so that formatMessage never divides by zero before the first report, which gives
     * 0 of 1, or 0 percent.
     */
    private int total = 1;

    /**
     * Called on the executor thread, so every dialog change is posted to the UI thread; a post
     * that runs after the fragment has left its activity (dismissed or recreated) does nothing.
     */
    private ZipHelper.ZipListener listener = new ZipHelper.ZipListener() {
        @Override
        public void onProgress(int zipped, int total) {
            // Written on the executor thread and read by formatMessage on the UI thread.
            ZipProgressDialog.this.zipped = zipped;
            ZipProgressDialog.this.total = total;
            updateUi();
        }

        @Override
        public void onFinish() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) showSuccessDialog();
                }
            });
        }

        protected void updateUi() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) alertDialog.setMessage(formatMessage());
                }
            });
        }
    };

    public static ZipProgressDialog newInstance() {
        return new ZipProgressDialog();
    }

    public ZipProgressDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            zipped = savedInstanceState.getInt(ZIPPED);
            // Both keys are always written by onSaveInstanceState, so restoring brings back the
            // last reported pair.
            total = savedInstanceState.getInt(TOTAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        zipHelper.removeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!zipHelper.isZipping()) {
            // By onResume the dialog has been created and shown, so its positive button exists for
            // showSuccessDialog to change.
            showSuccessDialog();
        } else {
            // Added on every resume and removed on every pause, so the listener is registered at
            // most once.
            zipHelper.addListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ZIPPED, zipped);
        outState.putInt(TOTAL, total);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean zipping = zipHelper.isZipping();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for back consumes that key, so back does nothing, while
                        // other keys pass through.
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
        // The state is chosen when the dialog is built: running shows the percent with cancel,
        // finished shows completion with OK.
        if (zipping) {
            builder.setMessage(formatMessage())
                    .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only sets the flag, and the job stops before its next file.
                            zipHelper.cancel();
                        }
                    });
        } else {
            builder.setMessage(getString(R.string.hl_zip_complete))
                    .setPositiveButton(getString(R.string.book_dialog_ok), null);
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private void showSuccessDialog() {
        // Changes the existing dialog in place. Replacing the button's own click listener stops
        // the cancel handler set in onCreateDialog from running, so the button now just dismisses
        // the fragment.
        alertDialog.setMessage(getString(R.string.hl_zip_complete));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private String formatMessage() {
        // Integer percent, for example 3 of 8 gives 37, and the last file gives 100.
        int percent = zipped * 100 / total;
        // The number is put in place of the "{0}" placeholder in the string resource.
        return getString(R.string.hl_zipping_dialog_progress_message).replace("{0}", String.valueOf(percent));
    }

}
