/*
 * Asks whether to delete downloaded files, keep them, or open the subscriptions screen. The file
 * count travels in the arguments bundle, so it survives fragment recreation. Choosing remove
 * closes this dialog and opens RemoveProgressDialog with that count as its total, which drives its
 * percentage. The dialog cannot be cancelled by back or by an outside touch, so one of the three
 * buttons must be chosen.
 */
package com.evsanex.fragments.subscription;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.fragments.BookFragment;

public class RemoveConfirmDialog extends DialogFragment {
    public static final String TOTAL_FILES_COUNT = "totalFilesCount";

    public static RemoveConfirmDialog newInstance(int totalFilesCount) {
        RemoveConfirmDialog instance = new RemoveConfirmDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(TOTAL_FILES_COUNT, totalFilesCount);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_remove_downloaded_files_message)
                .setPositiveButton(R.string.hl_remove, (dialogInterface, whichButton) -> {
                    dismiss();
                    removeFiles();
                })
                .setNeutralButton(R.string.hl_leave_books, (dialogInterface, which) -> {
                    dismiss();
                })
                .setNegativeButton(R.string.hl_renew_subscription, (dialogInterface, whichButton) -> {
                    ((BookFragment.BookFragmentCallback)getActivity()).openSubscriptionsScreen();
                    dismiss();
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void removeFiles() {
        // Uses the count saved by newInstance; the progress dialog is shown through this
        // fragment's fragment manager.
        int totalCount = getArguments().getInt(TOTAL_FILES_COUNT);
        RemoveProgressDialog.newInstance(totalCount).show(getFragmentManager(), "removeProgress");
    }
}
