/*
 * Asks the user whether to repack the text files, in a dialog that only closes through its yes or
 * no button. Yes dismisses it, starts the background job in ZipHelper and then shows
 * ZipProgressDialog; no only dismisses it.
 */
package com.evsanex.hlscreens.zip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;

public class ZipConfirmDialog extends DialogFragment {

    /**
     * The argument bundle is empty, since the dialog takes no parameters.
     */
    public static ZipConfirmDialog newInstance() {
        ZipConfirmDialog fragment = new ZipConfirmDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ZipConfirmDialog() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Neither back nor a touch outside closes this dialog, so the user must pick yes or no. The
        // fragment's own setting is the one the shown dialog gets.
        setCancelable(false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_zip_message)
                .setPositiveButton(R.string.hl_yes, (dialogInterface, whichButton) -> {
                    dismiss();
                    // The job is started before the progress dialog is shown, so isZipping is
                    // already true when that dialog builds itself and it opens in its running
                    // state.
                    zipFiles();
                })
                .setNegativeButton(R.string.hl_no, (dialogInterface, whichButton) -> dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void zipFiles() {
        ZipHelper.get().zipFiles();
        ZipProgressDialog.newInstance().show(getFragmentManager(), "zipProgressDialog");
    }

}
