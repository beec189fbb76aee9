/*
 * Shows a modal message that a subscription was bought and reports the OK press to the fragment
 * that asked for it. newInstance stores that fragment as the target, and the type bound guarantees
 * it implements Listener, so the cast on OK holds. The fragment manager keeps the target link when
 * fragments are recreated.
 */
package com.evsanex.fragments.subscription;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evsanex.R;

public class PurchaseSucceedDialog extends DialogFragment {

    /**
     * Returns new instance of the dialog.
     */
    public static <F extends Fragment & PurchaseSucceedDialog.Listener>  PurchaseSucceedDialog newInstance(F listener) {
        PurchaseSucceedDialog dialog = new PurchaseSucceedDialog();
        dialog.setTargetFragment(listener, 0);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                    // Returning true for the back key consumes it; together with the
                    // non-cancelable flags, this leaves OK as the only way to close the dialog.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                })
                .setMessage(R.string.subscription_purchased)
                .setPositiveButton(R.string.hl_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                        ((Listener)getTargetFragment()).okClicked();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Implement this interface if you need to get notify.
     */
    public interface Listener {

        /**
         * Called when dialog closed.
         */
        void okClicked();
    }
}
