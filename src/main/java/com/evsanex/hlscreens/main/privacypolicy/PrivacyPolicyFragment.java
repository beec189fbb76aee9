/*
 * Modal dialog fragment for the privacy policy. onAttach takes the host activity as its
 * NoticeDialogListener, and onCreate makes the fragment non-cancelable. onCreateDialog builds an
 * AlertDialog whose accept and decline buttons pass this fragment to that listener. The buttons
 * close the dialog as AlertDialog buttons do; acting on the answer is left to the host.
 */
package com.evsanex.hlscreens.main.privacypolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;

/**
 * Asks the user to accept the privacy policy. It can only be closed with its buttons, whose
 * answers go to the host activity.
 */
public class PrivacyPolicyFragment extends DialogFragment {

    /**
     * Implemented by the host activity to receive the user's answer.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity that implements the interface. A host that does not fails
        // here at attach time, with a message naming it, rather than at the first button tap.
        Activity activity = (Activity) context;
        try {
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-cancelable dialog fragment is not dismissed by Back, so the two buttons are the
        // only way out.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_message)
                .setPositiveButton(R.string.privacy_policy_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onDialogPositiveClick(PrivacyPolicyFragment.this);
                    }
                })
                .setNegativeButton(R.string.privacy_policy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onDialogNegativeClick(PrivacyPolicyFragment.this);
                    }
                })
                .create();
        // Touches outside the dialog do not close it either.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
