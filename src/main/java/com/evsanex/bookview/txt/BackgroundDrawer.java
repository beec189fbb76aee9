/*
 * Paints a page background onto a canvas in one of three ways. It can tile a decoded resource
 * bitmap over the whole canvas, tile and then draw a strip down the center for two-pane pages, or
 * fill the canvas with a paint. Decoded bitmaps live in static fields shared by all instances and
 * are decoded on first use only. PageDrawer.createBackgroundDrawer chooses between the tile and
 * two-pane variants.
 */
package com.evsanex.bookview.txt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

public abstract class BackgroundDrawer {
	public abstract void drawBackground(Canvas canvas);
	/**
	 * Read on every getBitmap call, so a day/night switch takes effect on the next draw without
	 * creating a new drawer.
	 */
	protected final SettingsManager settingsManager;

	public BackgroundDrawer(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public static class TileBackgroundDrawer extends BackgroundDrawer {
		private static Bitmap nightTile;
		/**
		 * Day tiles are cached by background index, so switching back to an earlier background
		 * reuses its decoded bitmap.
		 */
		private static final Map<Integer, Bitmap> backgrounds = new HashMap<>();

		public TileBackgroundDrawer(SettingsManager settingsManager) {
			super(settingsManager);
		}

		@Override
		public void drawBackground(Canvas canvas) {
			Bitmap bitmap = getBitmap();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// The extra tile covers the partial remainder at the edge: a 1080-pixel canvas with a
			// 256-pixel tile gives 4 + 1 = 5 tiles, spanning 1280 pixels.
			int horizontalPartCount = canvas.getWidth() / bitmapWidth + 1;
			int verticalPartCount = canvas.getHeight() / bitmapHeight + 1;

			for (int i = 0; i < horizontalPartCount; i++) {
				for (int j = 0;  j < verticalPartCount; j++) {
					canvas.drawBitmap(bitmap, i * bitmapWidth, j * bitmapHeight, null);
				}
			}
		}

		public Bitmap getBitmap() {
			if (settingsManager.isNightMode()) {
				// The night tile is decoded on first use and reused from then on, whatever
				// resource the settings name later.
				if (nightTile == null) {
					nightTile = BitmapFactory.decodeResource(HLApplication.get().getResources(), settingsManager.getNightModeBackgroundResource());
				}
				return nightTile;
			}

			int index = settingsManager.getBackgroundResourceIndex();
			Bitmap bitmap = backgrounds.get(index);

			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(HLApplication.get().getResources(), settingsManager.getBackgroundResource());
				backgrounds.put(index, bitmap);
			}

			return bitmap;
		}
	}


	public static class TwoPaneBackgroundDrawer extends BackgroundDrawer {
		private final TileBackgroundDrawer tileBackgroundDrawer;
		private static Bitmap tile;
		private static Bitmap nightTile;

		public TwoPaneBackgroundDrawer(SettingsManager settingsManager) {
			super(settingsManager);
			tileBackgroundDrawer = new TileBackgroundDrawer(settingsManager);
		}

		@Override
		public void drawBackground(Canvas canvas) {
			// The full tiled background goes down first; the strip is drawn over it.
			tileBackgroundDrawer.drawBackground(canvas);
			Bitmap bitmap = getBitmap();
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();
			// Centers the strip horizontally: a 1600-pixel canvas with a 40-pixel strip gives x =
			// 780.
			int x = canvas.getWidth() / 2 - bitmapWidth / 2;
			int verticalPartCount = canvas.getHeight() / bitmapHeight + 1;

			for (int i = 0; i < verticalPartCount; i++) {
				canvas.drawBitmap(bitmap, x, i * bitmapHeight, null);
			}
		}

		public Bitmap getBitmap() {
			if (settingsManager.isNightMode()) {
				if (nightTile == null) {
					nightTile = BitmapFactory.decodeResource(HLApplication.get().getResources(), R.drawable.win_pagedark_n);
				}
				return nightTile;
			}

			if (tile == null) {
				tile = BitmapFactory.decodeResource(HLApplication.get().getResources(), R.drawable.win_pagedark);
			}
			return tile;
		}
	}

	public static class SolidColorBackgroundDrawer extends BackgroundDrawer {
		private final Paint paint = new Paint();

		public SolidColorBackgroundDrawer(SettingsManager settingsManager) {
			super(settingsManager);
		}

		@Override
		public void drawBackground(Canvas canvas) {
			// Covers the whole canvas with the field paint in fill style.
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}
	}
}
