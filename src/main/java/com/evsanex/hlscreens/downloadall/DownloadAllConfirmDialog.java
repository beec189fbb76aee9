/*
 * Confirmation dialog that, on OK, starts a download of one category's content through
 * DownloadAllHelper and then opens a DownloadAllDialog with the wrapper that call returns. The
 * category, section and language travel in the fragment arguments and are read back in onCreate.
 * Both buttons report to a listener taken from the parent fragment when the dialog is attached.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;

/**
 * Dialog which asks to confirm downloading all content of a category.
 */
public class DownloadAllConfirmDialog extends DialogFragment {

  public static final String CATEGORY = "category";
  public static final String SECTION = "section";
  public static final String LANG = "lang";

  private Category category;
  private Section section;
  private String lang;
  private DownloadDialogListener listener;

  public static DownloadAllConfirmDialog newInstance(Category category, Section section, String lang) {
    DownloadAllConfirmDialog downloadAllDialog = new DownloadAllConfirmDialog();
    Bundle bundle = new Bundle();
    bundle.putParcelable(CATEGORY, category);
    bundle.putParcelable(SECTION, section);
    bundle.putString(LANG, lang);
    downloadAllDialog.setArguments(bundle);
    return downloadAllDialog;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The parent fragment must implement DownloadDialogListener, or this cast throws
    // ClassCastException; a dialog hosted without a parent fragment gets a null listener.
    listener = (DownloadDialogListener) getParentFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    category = getArguments().getParcelable(CATEGORY);
    section = getArguments().getParcelable(SECTION);
    lang = getArguments().getString(LANG);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Neither the back key nor a touch outside cancels this dialog, so the two buttons are the
    // only ways out, and each of them calls onDialogHide.
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setCancelable(false)
        .setMessage(R.string.hl_download_all_dialog_message)
        .setPositiveButton(R.string.book_dialog_ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dismiss();
            downloadAll();
            listener.onDialogHide();
          }
        }).setNegativeButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            listener.onDialogHide();
            dismiss();
          }
        }).create();
    alertDialog.setCanceledOnTouchOutside(false);

    return alertDialog;

  }

  private void downloadAll() {
    // The final false argument is passed to DownloadAllHelper.download as is, and the progress
    // dialog is shown through the same fragment manager that holds this one.
    DownloadAllDialog.newInstance(DownloadAllHelper.get().download(getActivity(), category.getId(), section.getId(), lang, false))
        .show(getFragmentManager(), "downloadAllProgress");
  }

  public interface DownloadDialogListener {
    void onDialogHide();
  }
}
