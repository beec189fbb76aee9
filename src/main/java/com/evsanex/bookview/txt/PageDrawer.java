/*
 * Lays plain text out into page bitmaps. createPageFromTopLeft walks forward from a start offset
 * word by word, filling lines up to the usable width until the page's line count is reached. It
 * draws each line over the background and returns the bitmap with its begin and end offsets.
 * createPageFromBottomRight walks backwards from an end offset by the same rules to find where
 * such a page would begin, then renders forward from there. Paint, line height and line drawer
 * come from settings and are rebuilt by onSettingsChanged; page geometry comes from a single- or
 * double-pane PageMode.
 */
package com.evsanex.bookview.txt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.settings.SettingsManager;
import com.evsanex.settings.TextAlign;

public class PageDrawer {

	private final BackgroundDrawer backgroundDrawer;
	private LineDrawer lineDrawer;
	private int horizontalOffset;
	private int verticalOffset;
	private int lineHeight;
	private Paint paint;
	private final PageMode pageMode;


	/**
	 * createPageMode reads the same resource flag, so the background and page geometry always
	 * agree on one or two panes.
	 */
	public static BackgroundDrawer createBackgroundDrawer(SettingsManager settingsManager) {
		return HLApplication.get().getResources().getBoolean(R.bool.two_pane_book) ?
				new BackgroundDrawer.TwoPaneBackgroundDrawer(settingsManager) :
				new BackgroundDrawer.TileBackgroundDrawer(settingsManager);
	}

	private PageMode createPageMode() {
		return HLApplication.get().getResources().getBoolean(R.bool.two_pane_book) ?
				new PageMode.DoublePageMode() :
				new PageMode.SinglePageMode();
	}

	public PageDrawer(SettingsManager settingsManager) {
		this.horizontalOffset = settingsManager.getHorizontalPageMargin();
		this.verticalOffset = settingsManager.getVerticalPageMargin();
		pageMode = createPageMode();
		backgroundDrawer = createBackgroundDrawer(settingsManager);
		updateLineDrawer(settingsManager);
		paint = createPaintFromSettingsManager(settingsManager);
		calculateLineHeight(settingsManager);
	}

	private void updateLineDrawer(SettingsManager settingsManager) {
		lineDrawer = settingsManager.getTextAlign() == TextAlign.Left ?
				new LineDrawer.LeftAlignLineDrawer() :
				new LineDrawer.JustifyLineDrawer();
	}

	private void calculateLineHeight(SettingsManager settingsManager) {
		Rect bounds = new Rect();
		paint.getTextBounds("LO", 0, 2, bounds);
		// The height of "LO" times the spacing coefficient: 30 pixels at 1.5 gives a line height
		// of 45.
		lineHeight = (int) (bounds.height()*settingsManager.getLineSpacingCoefficient());
	}

	private static Paint createPaintFromSettingsManager(SettingsManager settingsManager) {
		Typeface typeface = settingsManager.getFont();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(settingsManager.getSPTextSize());
		paint.setColor(settingsManager.isNightMode() ?
				settingsManager.getNightModeTextColor() :
				settingsManager.getTextColor());
		return paint;
	}

	public PageInfo createPageFromTopLeft(final String text, final int textBegin, final int pageViewWidth, final int pageViewHeight) {
		return createPageFromTopLeft(text, textBegin, pageViewWidth, pageViewHeight, -1);
	}

	public PageInfo createPageFromTopLeft(final String text, final int textBegin, final int pageViewWidth, final int pageViewHeight, int nextPageEnd) {
		Bitmap page = Bitmap.createBitmap(pageViewWidth, pageViewHeight, Bitmap.Config.ARGB_8888);
		long drawingTime = System.currentTimeMillis();
		int maxLineWidth = pageMode.calculateMaxLineWidth(pageViewWidth, horizontalOffset);
		int textSize = text.length();
		int pageLinesCount = pageMode.calculatePageLinesCount(pageViewHeight, lineHeight, verticalOffset);

		int begin = textBegin;
		int end = textBegin;
		Canvas canvas = new Canvas(page);
		backgroundDrawer.drawBackground(canvas);

		for (int line = 0; line < pageLinesCount; line++) {
			boolean newLine = false;
			float lineWidth = 0;
			int lineBegin = end;

			// Each pass consumes one word, ending at the next space or line break, whichever comes
			// first.
			while (!newLine && lineBegin < textSize) {
				int wordBegin = lineBegin;
				// A missing separator is clamped to the last character, so the final word runs to
				// the end of the text.
				int nextSpaceIndex = alignTextRange(text.indexOf(' ', wordBegin), textSize);
				int nextEndlineIndex = alignTextRange(text.indexOf('\n', wordBegin), textSize);
				int nextControllerIndex = Math.min(nextSpaceIndex, nextEndlineIndex);
				// At the end of the text both indices clamp to textSize - 1, so newLine is also
				// true there.
				newLine =  nextEndlineIndex == nextControllerIndex;
				// the word includes its trailing space or line break
				String word = text.substring(wordBegin, nextControllerIndex + 1);
				float wordWidth = paint.measureText(word);
				if (lineWidth + wordWidth <= maxLineWidth) {
					// end moves past the separator, so the next word or line starts after it.
					end = nextControllerIndex + 1;
					lineWidth += wordWidth;
					lineBegin = end;
				} else {
					// A word wider than a whole line is broken where the line ends, so paging
					// moves on past it.
					if (lineWidth == 0) {
						// Math.max(1, ...) takes at least one character even when breakText fits
						// none, so the loop always advances.
						end = wordBegin + Math.max(1, paint.breakText(word, true, maxLineWidth, null));
					}
					newLine = true;
				}
			}
			float x = pageMode.calculateX(line, pageLinesCount, maxLineWidth, horizontalOffset);
			float y = pageMode.calculateY(line, pageLinesCount, lineHeight, verticalOffset);
			String lineText = text.substring(begin, end);
			// Line breaks and carriage returns are stripped, and U+FEFF becomes a space, only for
			// drawing; the offsets are already fixed.
			lineText = lineText.replaceAll("\n", "").replaceAll("\r", "").replace('\ufeff', ' ');
			// Lines are justified against maxLineWidth, not the full page width.
			lineDrawer.drawLine(canvas, paint, lineText, x, y, maxLineWidth);
			begin = end;
		}
		drawingTime = System.currentTimeMillis() - drawingTime;
		Log.d("bookView", "draw time = " + drawingTime);

		// pageEnd is exclusive, so it is the offset where the next page begins.
		return new PageInfo(page, textBegin, end);
	}



	public PageInfo createPageFromBottomRight(final String text, int textEnd, final int pageViewWidth, final int pageViewHeight) {
		// Needs textEnd >= 1. A trailing line break is dropped so the backward walk does not begin
		// on an empty line.
		if (text.charAt(textEnd - 1) == '\n') {
			textEnd -= 1;
		}
		long drawingTime = System.currentTimeMillis();
		int maxLineWidth = pageMode.calculateMaxLineWidth(pageViewWidth, horizontalOffset);
		int pageLinesCount = pageMode.calculatePageLinesCount(pageViewHeight, lineHeight, verticalOffset);

		int end = textEnd;
		for (int line = 0; line < pageLinesCount; line++) {
			boolean newLine = false;
			float lineWidth = 0;

			while (!newLine && end > 0) {
				// Searching from end - 1 finds the separator before the current word; a missing
				// one becomes 0, so the first word reaches the text start.
				int wordBegin = backAlignTextRange(TextUtils.lastIndexOf(text, ' ', end - 1));
				int prevEndlineIndex = backAlignTextRange(TextUtils.lastIndexOf(text, '\n', end - 1));
				int prevControllerIndex = Math.max(wordBegin, prevEndlineIndex);
				newLine =  prevEndlineIndex == prevControllerIndex;
				// The measured word includes its leading separator at prevControllerIndex.
				String word = text.substring(prevControllerIndex, end);
				float wordWidth = paint.measureText(word);
				if (lineWidth + wordWidth <= maxLineWidth) {
					end = prevControllerIndex;
					lineWidth += wordWidth;
				} else {
					// The same word walked backwards is broken where the line starts.
					if (lineWidth == 0) {
						// Removes the characters that fit from the end of the oversized word,
						// taking at least one so the walk always moves back.
						end -= Math.max(1, paint.breakText(word, false, maxLineWidth, null));
					}
					newLine = true;
				}
			}
		}
		drawingTime = System.currentTimeMillis() - drawingTime;
		Log.d("bookView", "draw time = " + drawingTime);

		int begin = end;
		// Skips the separator the walk stopped on, except at text start. For example, stopping on
		// a space at 120 gives begin 121.
		if (begin != 0 && (text.charAt(end) == '\n' || text.charAt(end) == ' ')) {
			begin++;
		}

		// The forward pass lays the page out again, so the returned range is whatever fits from
		// begin, not necessarily ending at textEnd.
		return createPageFromTopLeft(text, begin, pageViewWidth, pageViewHeight, textEnd - 1);
	}

	public void onSettingsChanged(SettingsManager settingsManager) {
		// Margins and page mode are fixed at construction; only paint, line height and line drawer
		// follow settings changes.
		paint = createPaintFromSettingsManager(settingsManager);
		calculateLineHeight(settingsManager);
		updateLineDrawer(settingsManager);
	}

	private static int alignTextRange(int range, int textLength) {
		// With a text length of 10, both -1 and 12 become 9.
		return range == -1 || range > textLength - 1 ? textLength - 1 : range;
	}

	private static int backAlignTextRange(int range) {
		return range == -1 ? 0 : range;
	}

	/**
	 * Owns the page bitmap; dispose recycles it and clears the reference, so a second call does
	 * nothing.
	 */
	public static class PageInfo {
		public Bitmap pageBitmap;
		public int pageBegin;
		public int pageEnd;

		public PageInfo(Bitmap pageBitmap, int pageBegin, int pageEnd) {
			this.pageBitmap = pageBitmap;
			this.pageBegin = pageBegin;
			this.pageEnd = pageEnd;
		}

		public void dispose() {
			if (pageBitmap != null) {
				pageBitmap.recycle();
				pageBitmap = null;
			}
		}
	}
}
