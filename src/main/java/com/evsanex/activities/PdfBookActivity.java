/*
 * Shows a PDF with the MuPDF reader between a top toolbar and a bottom page bar, and remembers the
 * last page for each file name. onCreate opens the document, either from bytes read through a
 * content provider or from a file path. It asks for a password when one is needed, and createUI
 * then builds the page view. The opened core is kept in a retained HolderFragment, so a
 * configuration change reuses it instead of reopening it. Bar buttons, volume keys and taps all
 * move docView, and each page move updates the bar and the reading tracker.
 */
package com.evsanex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.ReaderView;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.evsanex.AppRestoreManager;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.ReadingTracker;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.IoUtils;
import com.evsanex.view.BottomBar;
import com.evsanex.view.Toolbar;

import java.io.File;

public class PdfBookActivity extends AppCompatActivity implements FilePicker.FilePickerSupport {
	public static final String BOOK_INFO = "bookInfo";
	public static final String TITLE = "title";
	private static final String FILE_NAME = "FileName";
	/**
	 * Fraction of the page count passed to ReadingTracker: with 250 pages, (int) (250 * 0.1) gives
	 * 25.
	 */
	private static final float PERCENT_THRESHOLD = 10.0F / 100.0F;
	private MuPDFCore core;
	private String fileName;
	private MuPDFReaderView docView;
	private Toolbar topBar;
	private BottomBar bottomBar;
	private String title;
	private HolderFragment holderFragment;
	private ReadingTracker readingTracker;
	private FullBookInfo fullBookInfo;
	/**
	 * Prev and next check bounds so the index stays within 0..countPages()-1; goToPage passes the
	 * bar's page on without a check.
	 */
	private BottomBar.Callback bottomBarCallback = new BottomBar.Callback() {
		@Override
		public void goToPage(int page) {
			docView.setDisplayedViewIndex(page);
		}

		@Override
		public void goPrev() {
			if (docView.getDisplayedViewIndex() > 0)
				docView.setDisplayedViewIndex(docView.getDisplayedViewIndex() - 1);
		}

		@Override
		public void goNext() {
			if (docView.getDisplayedViewIndex() < core.countPages() - 1)
				docView.setDisplayedViewIndex(docView.getDisplayedViewIndex() + 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before setContentView so the layout inflates with the "ru" configuration;
		// onResume applies it again.
		AndroidUtils.changeConfiguration("ru", false);
		setContentView(R.layout.activity_book);
		// Finds or adds the retained fragment; after a rotation it still holds the core opened
		// before.
		holderFragment = HolderFragment.get(this);
		topBar = new Toolbar(findViewById(R.id.topBar));
		topBar.setButtonAction(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, R.drawable.button_home_drawable);
		bottomBar = new BottomBar(findViewById(R.id.bottom_bar), bottomBarCallback);

		Intent intent = getIntent();

		Bundle extras = getIntent().getExtras();
		title = extras.getString(TITLE);
		core = holderFragment.muPDFCore;
		// A reused core skips openFile, which is the only place fileName is set, so it is restored
		// here for the page key in preferences.
		if (savedInstanceState != null && savedInstanceState.containsKey(FILE_NAME)) {
			fileName = savedInstanceState.getString(FILE_NAME);
		}
		if (core == null) {
			Uri uri = intent.getData();
			byte buffer[] = null;

			// Content URIs are read into memory; a returned external file URI replaces the
			// original, while an error without such a URI aborts with the dialog.
			if (uri.toString().startsWith("content://")) {
				IoUtils.FileReadResult readResult = IoUtils.readFromContentProvider(this, uri);
				buffer = readResult.getContent();
				if (readResult.getExternalFileUri() != null) {
					uri = readResult.getExternalFileUri();
				} else if (readResult.getError() != null) {
					showCannotOpenDialog();
					return;
				}
			}

			// Bytes are opened with the intent's MIME type; otherwise the decoded path is opened
			// and sets fileName.
			if (buffer != null) {
				core = openBuffer(buffer, intent.getType());
			} else {
				// Registers the file and title with AppRestoreManager; finish reports the close.
				AppRestoreManager.get().onKioskBookOpen(new File(uri.getEncodedPath()), title);
				core = openFile(Uri.decode(uri.getEncodedPath()));
			}
			SearchTaskResult.set(null);
			// Returns before the core is kept in the retained fragment and before the UI exists;
			// both follow a correct password.
			if (core != null && core.needsPassword()) {
				requestPassword(savedInstanceState);
				return;
			}
			// A document with zero pages is treated as unopenable.
			if (core != null && core.countPages() == 0) {
				core = null;
			}
		}
		// Stored even when null, so a failed open is not reused later.
		holderFragment.muPDFCore = core;


		if (core == null) {
			showCannotOpenDialog();
			return;
		}

		createUI(savedInstanceState);
	}

	@Override
	public void finish() {
		super.finish();
		AppRestoreManager.get().onKioskBookClosed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidUtils.changeConfiguration("ru", false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed, so they turn pages instead of changing the volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			docView.smartMoveForwards();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			docView.smartMoveBackwards();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from onCreate and from the password dialog after a correct password.
	 */
	public void createUI(Bundle savedInstanceState) {
		if (core == null)
			return;

		// Made here so a document opened after its password is tracked too. Without book info the
		// tracker is a dummy, so page moves need no null check.
		fullBookInfo = getIntent().getParcelableExtra(BOOK_INFO);
		if (fullBookInfo != null) {
			SubscriptionManager subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();
			int pageCount = core.countPages();
			readingTracker = new ReadingTracker(this, subscriptionManager, fullBookInfo.getSubscriptionTrigger(),
					fullBookInfo.getId(), pageCount, (int) (pageCount * PERCENT_THRESHOLD));
		} else {
			readingTracker = ReadingTracker.dummy();
		}

		// Now create the UI.
		// First create the document view making use of the ReaderView's internal gesture recognition
		docView = new MuPDFReaderView(this) {
			@Override
			protected void onMoveToChild(int i) {
				if (core == null)
					return;

				bottomBar.setPage(i, core.countPages());
				// The tracker gets 1 on every move, whatever the index i and whichever way the
				// move goes.
				readingTracker.proceedToPage(1);
				super.onMoveToChild(i);
			}

			@Override
			protected void onTapMainDocArea() {
				// A tap toggles both bars; any document motion hides them.
				if (!bottomBar.isVisible()) {
					showBars();
				} else {
					hideBars();
				}
			}

			@Override
			protected void onDocMotion() {
				hideBars();
			}

			@Override
			protected void onHit(MuPDFView.Hit item) {
			}
		};
		docView.setAdapter(new MuPDFPageAdapter(this, this, core));
		topBar.setTitle(title);
		bottomBar.setPageCount(core.countPages());

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Activity-private preferences keyed "page" + fileName; with no saved entry, the document
		// opens at page 0.
		int displayedPageIndex = prefs.getInt("page" + fileName, 0);
		docView.setDisplayedViewIndex(displayedPageIndex);

		// Bars are shown on a fresh start, or if they were visible when the state was saved.
		if (savedInstanceState == null
				|| !savedInstanceState.getBoolean("ButtonsHidden", false)) {
			showBars();
		}
		// Stick the document view into its parent view
		FrameLayout layout = (FrameLayout) findViewById(R.id.book_container);
		layout.addView(docView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The page is stored only once a file name and a view both exist.
		if (fileName != null && docView != null) {
			outState.putString(FILE_NAME, fileName);
			storeCurrentPageToPrefs();
		}

		outState.putBoolean("ButtonsHidden", !bottomBar.isVisible());
	}

	private void storeCurrentPageToPrefs() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("page" + fileName, docView.getDisplayedViewIndex());
		// commit writes synchronously, so the page is on disk before onPause returns.
		edit.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (fileName != null && docView != null) {
			storeCurrentPageToPrefs();
		}
	}

	@Override
	protected void onStart() {
		// Alerts start before super.onStart and stop before super.onStop, so they are only active
		// while the activity is started.
		if (core != null) {
			core.startAlerts();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (core != null) {
			core.stopAlerts();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (docView != null) {
			// Frees each page view's bitmaps before the core may be closed.
			docView.applyToChildren(new ReaderView.ViewMapper() {
				@Override
				protected void applyToView(View view) {
					((MuPDFView) view).releaseBitmaps();
				}
			});
		}
		// The core kept in the retained fragment outlives a configuration change and is closed
		// only when the activity goes for good; any other core is closed now.
		if (core != null && (!isChangingConfigurations() || holderFragment.muPDFCore != core))
			core.onDestroy();
		core = null;
		super.onDestroy();
	}

	private void showBars() {
		bottomBar.show();
		topBar.show();
	}

	private void hideBars() {
		bottomBar.hide();
		topBar.hide();
	}

	/**
	 * OK and cancel both finish, so the activity does not stay open without a document.
	 */
	private void showCannotOpenDialog() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.book_cannot_open_book);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.book_dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}

		});
		alert.show();
	}

	public void requestPassword(final Bundle savedInstanceState) {
		final EditText passwordView = new EditText(this);
		// The transformation method masks the typed characters.
		passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordView.setTransformationMethod(new PasswordTransformationMethod());

		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Enter password");
		alert.setView(passwordView);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.book_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A wrong password opens a fresh dialog, and this repeats until the
						// password is correct or cancel finishes the activity.
						if (core.authenticatePassword(passwordView.getText().toString())) {
							// Only now is the core kept for reuse, because onCreate returned
							// before storing it.
							holderFragment.muPDFCore = core;
							createUI(savedInstanceState);
						} else {
							requestPassword(savedInstanceState);
						}
					}
				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.book_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alert.show();
	}

	/**
	 * Required by FilePicker.FilePickerSupport; picking does nothing here.
	 */
	@Override
	public void performPickFor(FilePicker picker) {
	}

	/**
	 * Takes the text after the last slash as fileName, so "/books/a.pdf" gives "a.pdf" and a path
	 * without a slash is used whole. Both open helpers also set the core field, and return null
	 * when MuPDFCore throws.
	 */
	private MuPDFCore openFile(String path) {
		int lastSlashPos = path.lastIndexOf('/');
		fileName = new String(lastSlashPos == -1
				? path
				: path.substring(lastSlashPos + 1));
		try {
			core = new MuPDFCore(this, path);
			OutlineActivityData.set(null);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		return core;
	}

	/**
	 * magic is the intent's MIME type, which MuPDFCore uses along with the bytes.
	 */
	private MuPDFCore openBuffer(byte buffer[], String magic) {
		try {
			core = new MuPDFCore(this, buffer, magic);
			OutlineActivityData.set(null);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
		return core;
	}

	/**
	 * A UI-less fragment found by its simple class name as tag; setRetainInstance keeps the same
	 * instance, and its core, across activity recreation.
	 */
	public static class HolderFragment extends Fragment {
		private MuPDFCore muPDFCore;

		public static HolderFragment get(AppCompatActivity context) {
			HolderFragment holderFragment = (HolderFragment) context.getSupportFragmentManager().findFragmentByTag(HolderFragment.class.getSimpleName());
			if (holderFragment == null) {
				holderFragment = new HolderFragment();
				context.getSupportFragmentManager().beginTransaction().add(holderFragment, HolderFragment.class.getSimpleName()).commit();
			}
			return holderFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
