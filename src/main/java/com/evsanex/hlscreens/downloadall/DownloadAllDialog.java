/*
 * Non-cancelable progress dialog for one category download, driven by callbacks from the shared
 * DownloadAllHelper. Each callback stores its stage and counters, and the message is rebuilt
 * through HLApplication.postOnUi as one overall percentage, where authors count for 1 point, books
 * for 49 and file download for 50. The listener is registered only between onResume and onPause;
 * on resume, if the helper no longer reports this download as running, the dialog switches to its
 * completion message instead. Counters and stage are saved in the instance state, so a recreated
 * dialog shows the last known percentage.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;

/**
 * Dialog which shows state of downloading all content of single category. Dialog is not cancelable.
 * Message Dialog shows the percentage of downloading.
 */
public class DownloadAllDialog extends DialogFragment {

  public static final String CATEGORY = "category";
  public static final String DOWNLOADED = "downloaded";
  public static final String TOTAL = "total";
  public static final String AUTHORS_CACHED = "authorsCached";
  public static final String AUTHORS_TOTAL = "authorsTotal";
  public static final String BOOKS_CACHED = "booksCached";
  public static final String BOOKS_TOTAL = "booksTotal";
  public static final String STATE = "state";
  /**
   * The three weights add up to 100, and each later stage adds the full weights of the stages
   * before it as an offset.
   */
  private static int AUTHORS_PERCENT = 1;
  private static int BOOKS_PERCENT = 49;
  private static int DOWNLOAD_PERCENT = 50;

  private final DownloadAllHelper downloadAllHelper = DownloadAllHelper.get();

  private DownloadAllHelper.CategoryWrapper categoryWrapper;

  private int downloaded;
  /**
   * total and authorsTotal start at 1, so the first Authors message computes 0 of 1 and reads 0
   * percent.
   */
  private int total = 1;
  private int authorsCached;
  private int authorsTotal = 1;
  private int booksCached;
  private int booksTotal;
  private State state = State.Authors;
  private DownloadAllConfirmDialog.DownloadDialogListener callback;
  private AlertDialog alertDialog;

  private DownloadAllHelper.DownloadAllListener listener = new DownloadAllHelper.DownloadAllListener() {
    @Override
    public void onAuthorsPreCacheProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int cachedAuthors, int totalAuthors) {
      state = State.Authors;
      authorsCached = cachedAuthors;
      authorsTotal = totalAuthors;
      updateUi();
    }

    @Override
    public void onBooksPreCacheProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int cachedBooks, int totalBooks) {
      state = State.Books;
      booksCached = cachedBooks;
      booksTotal = totalBooks;
      updateUi();
    }

    @Override
    public void onDownloadProgress(DownloadAllHelper.CategoryWrapper categoryWrapper, int downloaded, int total) {
      state = State.Download;
      DownloadAllDialog.this.downloaded = downloaded;
      DownloadAllDialog.this.total = total;
      updateUi();

    }

    protected void updateUi() {
      // The dialog message is changed only inside the runnable handed to postOnUi, never directly
      // in the callback.
      HLApplication.get().postOnUi(new Runnable() {
        @Override
        public void run() {
          alertDialog.setMessage(formatMessage());
        }
      });
    }

    @Override
    public void onFinished(DownloadAllHelper.CategoryWrapper categoryWrapper) {
      HLApplication.get().postOnUi(new Runnable() {
        @Override
        public void run() {
          showSuccessDialog();
        }
      });
    }
  };

  public static DownloadAllDialog newInstance(DownloadAllHelper.CategoryWrapper categoryWrapper) {
    DownloadAllDialog downloadAllDialog = new DownloadAllDialog();
    Bundle bundle = new Bundle();
    bundle.putParcelable(CATEGORY, categoryWrapper);
    downloadAllDialog.setArguments(bundle);
    return downloadAllDialog;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    callback = (DownloadAllConfirmDialog.DownloadDialogListener) getParentFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    categoryWrapper = getArguments().getParcelable(CATEGORY);
    if (savedInstanceState != null) {
      downloaded = savedInstanceState.getInt(DOWNLOADED);
      total = savedInstanceState.getInt(TOTAL);
      authorsCached = savedInstanceState.getInt(AUTHORS_CACHED);
      authorsTotal = savedInstanceState.getInt(AUTHORS_TOTAL);
      booksCached = savedInstanceState.getInt(BOOKS_CACHED);
      booksTotal = savedInstanceState.getInt(BOOKS_TOTAL);
      state = State.valueOf(savedInstanceState.getString(STATE));
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here and re-registering in onResume means progress reported while paused is
    // dropped; onResume then checks whether the download is still running.
    downloadAllHelper.removeListener(listener);
  }

  @Override
  public void onResume() {
    super.onResume();
    // If the download ended while the dialog was not listening, no onFinished call reached it, so
    // the completion state is set here directly.
    if (!downloadAllHelper.isDownloading(categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang)) {
      showSuccessDialog();
    } else {
      downloadAllHelper.addListener(listener);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(DOWNLOADED, downloaded);
    outState.putInt(TOTAL, total);
    outState.putInt(AUTHORS_CACHED, authorsCached);
    outState.putInt(AUTHORS_TOTAL, authorsTotal);
    outState.putInt(BOOKS_CACHED, booksCached);
    outState.putInt(BOOKS_TOTAL, booksTotal);
    outState.putString(STATE, state.name());
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The initial content is picked once from the helper's current state: a running download gets
    // the progress message and a Cancel button, and a finished one gets the completion message and
    // OK.
    boolean isDownloading = downloadAllHelper.isDownloading(categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setCancelable(false)
        .setOnKeyListener(new DialogInterface.OnKeyListener() {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consuming the back key keeps the dialog open in both states.
            return keyCode == KeyEvent.KEYCODE_BACK;
          }
        });

    if (isDownloading) {
      builder.setMessage(formatMessage())
          .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // AlertDialog closes itself after a button set through the builder is clicked, so no
              // dismiss call is needed here.
              downloadAllHelper.cancelDownload(categoryWrapper);
              callback.onDialogHide();
            }
          });
    } else {
      builder.setMessage(getString(R.string.hl_download_all_download_complete))
          .setPositiveButton(getString(R.string.book_dialog_ok), null);
    }

    alertDialog = builder.create();
    alertDialog.setCanceledOnTouchOutside(false);

    return alertDialog;
  }

  private void showSuccessDialog() {
    // getButton needs the dialog to be shown already, which DialogFragment has done by the time
    // onResume or a later callback runs.
    alertDialog.setMessage(getString(R.string.hl_download_all_download_complete));
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
    // A listener set on the button view replaces the builder's auto-dismiss handling, so dismiss
    // is called explicitly before the parent is notified.
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        callback.onDialogHide();
      }
    });
  }

  private String formatMessage() {
    int progress = 0;
    if (state == State.Authors) {
      progress = calculateProgress(authorsCached, authorsTotal, AUTHORS_PERCENT);
    } else if (state == State.Books) {
      progress = calculateProgress(booksCached, booksTotal, BOOKS_PERCENT, AUTHORS_PERCENT);
    } else if (state == State.Download) {
      progress = calculateProgress(downloaded, total, DOWNLOAD_PERCENT, BOOKS_PERCENT, AUTHORS_PERCENT);
    }
    // The literal {0} placeholder in the resource string is replaced with the percentage.
    return getString(R.string.hl_download_all_dialog_progress_message).replace("{0}", String.valueOf(progress));
  }

  private static int calculateProgress(int cached, int total, int percent, int... offset) {
    // Example: in Download with 3 of 4 files, 0.75 times 50 is 37.5, truncated to 37, and the
    // offsets 49 and 1 raise it to 87; in Books with 10 of 20, 24 plus 1 gives 25.
    int progress = (int) (((float) cached / total) * percent);
    if (offset != null) {
      for (int o : offset) {
        progress += o;
      }
    }
    return progress;
  }

  enum State {
    Authors, Books, Download
  }
}
