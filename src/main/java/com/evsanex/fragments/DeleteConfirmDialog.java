/*
 * Asks the user to confirm deleting a book and, on yes, hands the same book to a
 * DeleteProgressDialog. The book travels as a Parcelable in the arguments, so newInstance must be
 * used to create it. The dialog cannot be dismissed by back or an outside tap; only the two
 * buttons close it.
 */
package com.evsanex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.api.model.FullBookInfo;

public class DeleteConfirmDialog extends DialogFragment
{

    public static final String BOOK = "book";
    private FullBookInfo bookInfo;

    public static DeleteConfirmDialog newInstance(FullBookInfo bookInfo)
    {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(BOOK, bookInfo);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored from the arguments, so the book survives the dialog being recreated.
        bookInfo = getArguments().getParcelable(BOOK);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // setCancelable(false) blocks the back key and the later setCanceledOnTouchOutside(false)
        // blocks outside taps, so only yes or no closes it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.delete_book_title)
                .setMessage(R.string.delete_book_message)
                .setPositiveButton(R.string.hl_yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // This dialog is dismissed before the progress dialog is shown, so
                                // the two are not on screen together.
                                DeleteConfirmDialog.this.dismiss();

                                deleteBook();
                            }
                        }
                )
                .setNegativeButton(R.string.hl_no,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                DeleteConfirmDialog.this.dismiss();
                            }
                        }
                )
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void deleteBook()
    {
        // The progress dialog receives the same book and does the actual deletion under the tag
        // "deleteProgressDialog".
        DeleteProgressDialog dialog = DeleteProgressDialog.newInstance(bookInfo);
        dialog.show(getFragmentManager(), "deleteProgressDialog");
    }
}
