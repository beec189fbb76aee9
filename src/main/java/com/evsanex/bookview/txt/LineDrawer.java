/*
 * Draws one line of text at a given position, either as-is or justified across the given width.
 * PageDrawer picks the implementation from the text-align setting and passes the page's usable
 * line width.
 */
package com.evsanex.bookview.txt;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface LineDrawer {
	void drawLine(Canvas canvas, Paint paint, String line, float x, float y, int pageViewWidth);

	class LeftAlignLineDrawer implements LineDrawer {
		@Override
		public void drawLine(Canvas canvas, Paint paint, String line, float x, float y, int pageViewWidth) {
			canvas.drawText(line, x, y, paint);
		}
	}


	/**
	 * Stretches a line to the full page width by widening the gaps between words.
	 * Lines not wider than MAX_LINE_WIDTH_BEFORE_JUSTIFY of the page width are drawn left aligned.
	 */
	class JustifyLineDrawer implements LineDrawer {
		private static final float MAX_LINE_WIDTH_BEFORE_JUSTIFY = 0.85f;
		private float maxLineWidthBeforeJustify;

		@Override
		public void drawLine(Canvas canvas, Paint paint, String line, float x, float y, int pageViewWidth) {
			// Recomputed on each call from the width passed in. With a width of 1000 the threshold
			// is 850, so lines measuring 850 or less are drawn unstretched.
			maxLineWidthBeforeJustify = MAX_LINE_WIDTH_BEFORE_JUSTIFY * pageViewWidth;

			float lineWidth = paint.measureText(line);

			if (lineWidth <= maxLineWidthBeforeJustify) {
				canvas.drawText(line, x, y, paint);
				return;
			}

			// A leading space makes split return an empty first element. That element is skipped
			// when drawing, and one space width is reserved in its place.
			boolean skipFirstWord = line.startsWith(" ");
			String[] words = line.split("\\s");
			int wordsCount = words.length;
			if (wordsCount == 0) {
				return;
			}

			// The gap count is the word count minus one, minus one more when the empty leading
			// element is present.
			int lastWord = wordsCount - 1;
			if (skipFirstWord) {
				--lastWord;
			}

			float lineWidthWithoutSpaces = 0;
			float[] wordWidths = new float[words.length];

			for (int i = 0; i < wordsCount; i++) {
				wordWidths[i] = paint.measureText(words[i]);
				lineWidthWithoutSpaces += wordWidths[i];
			}
			float leftPart;
			if (skipFirstWord) {
				leftPart = paint.measureText(" ");
			} else {
				leftPart = 0;
			}

			float space = 0;

			if (lastWord > 0) {
				// For example, width 1000, word widths totalling 880 and 4 words give 3 gaps of 40
				// pixels each. With a single word, space stays 0.
				space = (pageViewWidth - lineWidthWithoutSpaces - leftPart) / lastWord;
			}

			float xOffset = leftPart;
			for (int i = (skipFirstWord ? 1 : 0); i < wordsCount; i++) {
				canvas.drawText(words[i], xOffset + x, y, paint);
				xOffset += wordWidths[i] + space;
			}
		}
	}
}
