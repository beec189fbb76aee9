/*
 * Bridges a SelvimexSdk EPUB renderer to the BookView paging contract. The SDK draws into three
 * registered bitmaps (left, center, right), and each invalidate event copies them into the prev,
 * current and next PageViews. The constructor installs the event listener and pushes font, color
 * and size settings to the model. The first onPageCountReady marks the delegate initialized, emits
 * on initSubject and reopens the model's current page. BookView locations are zero-based while
 * model pages are one-based, and getCurrentLocation and getNormalizedDataLocation convert between
 * them.
 */
package com.evsanex.bookview.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.selvimex.SelvimexSdk;
import com.selvimex.FontConfig;
import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.EpubTocChapter;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.BookViewDelegate;
import com.evsanex.bookview.DisposableView;
import com.evsanex.bookview.txt.BackgroundDrawer;
import com.evsanex.bookview.txt.PageDrawer;
import com.evsanex.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class EpubBookViewDelegate extends BookViewDelegate<EpubBookViewDelegate.PageView> {
	private final static String TAG = "EpubBookViewDelegate";

	private final SelvimexSdk model;
	private final EpubListener epubListener;
	/**
	 * Kept in step by the navigation methods, but every location and has-page query reads
	 * model.getCurrentPage() instead.
	 */
	private int currentPage;
	private PageView prev;
	private PageView current;
	private PageView next;

	private PublishSubject<Void> initSubject = PublishSubject.create();
	/**
	 * Set once by the first onPageCountReady and never reset, so initListener subscribers get at
	 * most one emission.
	 */
	private boolean initialized;

	private final SelvimexSdk.EventListener eventListener = new SelvimexSdk.EventListener() {
		@Override
		public void onChapterReady(int count) {
			Log.d(TAG, "onChapterReady: " + count);
			EpubBookViewDelegate.this.notifyDataSetChanged();
			epubListener.pageCountChanged();
		}

		@Override
		public void onPageCountReady(int count) {
			// Only the first page-count report performs initialization; later reports just tell
			// the listener that the count changed.
			if (!initialized) {
				initialized = true;
				initSubject.onNext(null);
				// Reopens the page the model already reports as current, then refreshes the views.
				model.openPage(model.getCurrentPage());
				EpubBookViewDelegate.this.notifyDataSetChanged();
			}
			epubListener.pageCountChanged();
			Log.d(TAG, "onPageCountReady: " + count);
		}

		@Override
		public void onLinkClick(String linkHref) {

		}

		@Override
		public void onInvalidate() {
			Log.d(TAG, "onInvalidate: ");
			// Requires setupViews to have run and all three positions to be in the map, since
			// PageView.setBitmap reads the source's size. Each view takes its own copy, so the SDK
			// keeps drawing into its registered bitmaps.
			prev.setBitmap(bitmaps.get(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft));
			current.setBitmap(bitmaps.get(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter));
			next.setBitmap(bitmaps.get(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionRight));
			epubListener.pageCountChanged();
		}

		@Override
		public void onSearchEnded(String text, Map<Integer, RectF[]> matches, boolean caseSensitive) {
		}

		@Override
		public void doInitDisplay() {
			Log.d(TAG, "doInitDisplay: ");
			// Each bitmap is container-sized and first filled with the page background, so the SDK
			// starts from the background rather than transparent pixels.
			Bitmap bmpLeft = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
			clearBitmap(bmpLeft);
			replaceBitmap(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionLeft, bmpLeft);

			Bitmap bmpCenter = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
			clearBitmap(bmpCenter);
			replaceBitmap(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionCenter, bmpCenter);

			Bitmap bmpRight = Bitmap.createBitmap(getContainerWidth(), getContainerHeight(), Bitmap.Config.ARGB_8888);
			clearBitmap(bmpRight);
			replaceBitmap(SelvimexSdk.EPUBBitmapPosition.EPUBBitmapPositionRight, bmpRight);
		}
	};

	// bitmaps registered with the model, by page position
	private Map<SelvimexSdk.EPUBBitmapPosition, Bitmap> bitmaps = new HashMap<>();

	/**
	 * The local map keeps the same bitmap the SDK draws into, which is how onInvalidate reaches
	 * the rendered pixels.
	 */
	public void registerBitmap(SelvimexSdk.EPUBBitmapPosition position, Bitmap bitmap) {
		bitmaps.put(position, bitmap);
		model.registerBitmap(position, bitmap);
	}


	public EpubBookViewDelegate(BookView bookView, SelvimexSdk model, EpubListener epubListener, SettingsManager settingsManager) {
		super(bookView);
		this.model = model;
		this.epubListener = epubListener;
		// Assigned before anything else, because clearBitmap uses it whenever doInitDisplay fires.
		backgroundDrawer = PageDrawer.createBackgroundDrawer(settingsManager);
		model.setEventListener(eventListener);
		model.enableCustomFonts(true);
		onSettingsChanged(settingsManager);
		model.updateBitmapSize(getContainerWidth(), getContainerHeight());
	}

	@Override
	public void onSettingsChanged(SettingsManager settingsManager) {
		// Night mode uses white with the blue channel lowered by one, giving rgb(255, 255, 254);
		// day mode uses the configured text color.
		model.setFontColor(settingsManager.isNightMode() ?
				Color.rgb(Color.red(Color.WHITE), Color.green(Color.WHITE), Color.blue(Color.WHITE) - 1) :
				settingsManager.getTextColor());
		FontConfig config = new FontConfig();
		// Bold, italic and regular Latin styles all point to the same asset under fonts/.
		config.LATIN_FONT_BOLD = "fonts/" + settingsManager.getFontName();
		config.LATIN_FONT_ITALIC = "fonts/" + settingsManager.getFontName();
		config.LATIN_FONT_REGULAR = "fonts/" + settingsManager.getFontName();
		model.setFontConfig(config);
		setTextSize(settingsManager);
	}

	public SelvimexSdk getModel () {
		return model;
	}

	private void setTextSize(SettingsManager settingsManager) {
		// The configured size minus 8, scaled by scaledDensity and truncated. For example, size 20
		// at scaledDensity 2.0 gives 24, and size 8 gives 0.
		int fontSize = (int)((settingsManager.getTextSize() - 8) * HLApplication.get().getResources().getDisplayMetrics().scaledDensity);
		model.setFontSize(fontSize, true);
	}

	@Override
	protected void setCurrentPageLocation(int location) {
		currentPage = location;
		Log.d(TAG, "setCurrentPageLocation: " + location + " . model.current = " +model.getCurrentPage());
		model.openPage(location);
	}

	public void goToChapter(EpubTocChapter epubTocChapter) {
		model.openChapter(epubTocChapter.getKey());
	}

	@Override
	public void goNext() {
		// Views are repopulated before the model moves to the next page; its new content arrives
		// later through onInvalidate.
		repopulateViews();
		currentPage++;
		model.openNextPage();
	}

	@Override
	public void goPrev() {
		repopulateViews();
		currentPage--;
		model.openPreviousPage();
	}

	@Override
	public int getCurrentLocation() {
		// Model page 1 maps to location 0. getNormalizedDataLocation adds the 1 back when a
		// location is handed to setCurrentPageLocation.
		return model.getCurrentPage() - 1;
	}

	@Override
	protected int getNormalizedDataLocation(int location) {
		return location + 1;
	}

	@Override
	public int getDataLength() {
		return model.totalPagesCount();
	}

	@Override
	protected PageView createPageView(Context context) {
		return new PageView(context);
	}

	@Override
	protected void setupViews(PageView prev, PageView current, PageView next) {
		this.prev = prev;
		this.current = current;
		this.next = next;
	}

	@Override
	public boolean hasNext() {
		// On page 5 of 5 this is false; hasPrev is false on page 1.
		return model.getCurrentPage() < model.totalPagesCount();
	}

	@Override
	public boolean hasPrev() {
		return model.getCurrentPage() > 1;
	}
	@Override
	public boolean hasCurrent() {
		return model.totalPagesCount() > 0;
	}

	@Override
	public int getNextPageLocation() {
		// Unlike getCurrentLocation, the next and previous locations are returned in the model's
		// one-based numbering.
		return model.getCurrentPage() + 1;
	}

	@Override
	public int getPrevPageLocation() {
		return model.getCurrentPage() - 1;
	}

	@Override
	public boolean initialized() {
		return initialized;
	}

	@Override
	public Observable<Void> initListener() {
		return initSubject;
	}

	private BackgroundDrawer backgroundDrawer;
	private void clearBitmap(Bitmap bmp) {
		Canvas cv = new Canvas(bmp);
		backgroundDrawer.drawBackground(cv);
	}

	public void replaceBitmap(final SelvimexSdk.EPUBBitmapPosition position, Bitmap bitmap) {
		if (!bitmaps.containsKey(position)) {
			// first time so just register it straight away
			registerBitmap(position, bitmap);
		} else {
			// it was there before so this is the replace
			bitmaps.remove(position);
			// Either way the map ends up holding the new bitmap for this position, so onInvalidate
			// reads what the SDK now draws into.
			bitmaps.put(position, bitmap);
			model.replaceBitmap(position, bitmap);
		}
	}

	public void subscribeToModel() {
		// Reinstalls this delegate's listener, the same call the constructor makes, so model
		// events reach it again after another listener was set.
		model.setEventListener(eventListener);
	}


	public interface EpubListener {
		void pageCountChanged ();
	}

	/**
	 * Holds a private copy of one page bitmap, draws it at the origin, and recycles the copy on
	 * replacement or dispose.
	 */
	public static class PageView extends View implements DisposableView {
		private Bitmap bitmap;

		public PageView(Context context) {
			super(context);
		}

		public void setBitmap(Bitmap source) {
			// The previous copy is recycled before a new one is allocated, so each view keeps at
			// most one bitmap.
			if (bitmap != null && !bitmap.isRecycled()) {
				Log.d(TAG, "setBitmap: recycling");
				bitmap.recycle();
				bitmap = null;
			}
			// draw a private copy of the source bitmap
			bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
			Canvas cv = new Canvas(bitmap);
			cv.drawBitmap(source,0,0, null);
			invalidate();
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(bitmap != null && !bitmap.isRecycled()){
				canvas.drawBitmap(bitmap, 0,0,null);
			}
		}

		@Override
		public void dispose() {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		public void copyBitmap() {
			if (bitmap != null) {
				// Swaps in a bitmap created from the current one; the previous reference is
				// dropped here without recycling.
				bitmap = Bitmap.createBitmap(bitmap);
			}
		}
	}


}
