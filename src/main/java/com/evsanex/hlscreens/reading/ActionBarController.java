/*
 * Drives the reader's top and bottom bars, which overlay a book page. It finds their child views
 * under one root and wires each button either to the host's Callback or to a local action: the
 * night-mode flag, bookmark toggle, link copy, mail and social sharing. The host reports the
 * current location through onPageChanged, which sets the seek bar and the page label. When the
 * user releases the thumb, the new progress goes back through BookInterface.goToPosition. The
 * asPercents flag is shared by onPageChanged, setPageLocationLabel and the seek listener, and it
 * decides whether the label shows a percentage or "page / total". onSettingsChanged reskins every
 * themed view for day or night; it runs once at construction and is public so it can be run again,
 * because the night-mode button only writes the setting.
 */
package com.evsanex.hlscreens.reading;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.settings.SettingsManager;
import com.evsanex.utils.ShareUtils;

public class ActionBarController {

	/**
	 * Host actions the bars delegate to. Home, contents, search, settings and favourite each call
	 * exactly one of these methods.
	 */
	public static interface Callback {
		void goHome();
		void switchMode();
		void showContents();
		void showSearch();
		void showSettings();
		void favoriteToggle();
	}
	
	public static final String LOG_TAG = ActionBarController.class.getSimpleName();

    /**
     * The book being read as the bars see it. goToPosition receives the raw seek bar progress,
     * start and end positions bound a bookmark (a negative start means none can be made), and the
     * URL feeds link copying and sharing.
     */
    public interface BookInterface {
        void goToPosition(int pos);
        int getStartPosition();
        int getEndPosition();
        String getTitle();
        String getAuthorName();
        String getBookmarkSnippet();
        String getFileName();
        String getBookUrl();
    }

    /**
     * Day-mode bar backgrounds, picked by settingsManager.getBackgroundResourceIndex(). That index
     * must lie between 0 and 3 or the lookup throws.
     */
    private static final int[] BACKGROUNDS = new int[]{
            R.drawable.hl_reading_background_1,
            R.drawable.hl_reading_background_2,
            R.drawable.hl_reading_background_3,
            R.drawable.hl_reading_background_4,
    };

	private final View actionBars;
    private final SeekBar seekBar;
    private final View topBar;
    private final View bottomBar;
    private final TextView pageNumber;

    private final View goHome;
    private final View contents;
    private final View modeSwitch;
    private final View bookmark;
    private final View favorite;
    private final View search;
    private final View settings;

    private final TextView authorName;
    private final TextView title;

    private final Context context;
	private final SettingsManager settingsManager;
	private final Callback callback;

    private final BookInterface bookInterface;
    /**
     * Owned by this controller and used only for the bookmark lookup and the bookmark toggle in
     * doMakeBookmark.
     */
    private final BookDbManager dbManager = new BookDbManager();
    private final ImageView dotsLeft;
    private final ImageView dotsRight;
    private final ImageView seekBarBackground;
    private final View social;
    private final ImageView topShadow;
    private final ImageView bottomShadow;
    private final View socialContainer;

    /**
     * Changes only the label format and its divisor. onPageChanged gives the seek bar a max of
     * pagesCount - 1 in both modes.
     */
    private boolean asPercents = true;

    public ActionBarController(View actionBars, final Callback callback, final BookInterface bookInterface, SettingsManager settingsManager) {
		this.callback = callback;
        this.context = actionBars.getContext();
        this.bookInterface = bookInterface;
		this.actionBars = actionBars;
		this.settingsManager = settingsManager;
		seekBar = findViewById(R.id.seekBar);
        topBar = findViewById(R.id.bookTopBar);
        bottomBar = findViewById(R.id.bookBottomBar);
        pageNumber = findViewById(R.id.pageNumber);
        // The bars start hidden, and show() is the only method here that makes them visible.
        actionBars.setVisibility(View.GONE);

        goHome = findViewById(R.id.home);
        contents = findViewById(R.id.contents);
        modeSwitch = findViewById(R.id.nightMode);
        bookmark = findViewById(R.id.makeBookmark);
        favorite = findViewById(R.id.favorite);
        search = findViewById(R.id.search);
        settings = findViewById(R.id.settings);
        authorName = findViewById(R.id.authorName);
        title = findViewById(R.id.title);
        dotsLeft = findViewById(R.id.pageNumerDotsLeft);
        dotsRight = findViewById(R.id.pageNumerDotsRight);
        seekBarBackground = findViewById(R.id.sliderBackground);
        social = findViewById(R.id.social);
        topShadow = findViewById(R.id.topShadow);
        bottomShadow = findViewById(R.id.bottomShadow);
        socialContainer = findViewById(R.id.socialContainer);

        // Layouts without a separate author view put both values into title as "author - title".
        if (authorName != null) {
            authorName.setText(bookInterface.getAuthorName());
            title.setText(bookInterface.getTitle());
        } else {
            title.setText(bookInterface.getAuthorName() + " - " + bookInterface.getTitle());
        }

        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.goHome();
            }
        });
        contents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showContents();
            }
        });
        modeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsManager.setNightMode(!settingsManager.isNightMode());
            }
        });
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMakeBookmark();
            }
        });
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.favoriteToggle();
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showSearch();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showSettings();
            }
        });

		// The label follows the thumb while it is dragged, but the reader only moves when the drag
		// ends. That way the book is repositioned once per drag, not on every step.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                bookInterface.goToPosition(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
                    // Passes the same total that onPageChanged uses. With 10 pages the max is 9,
                    // so percent mode divides by 9 and page mode shows "n / 10".
                    setPageLocationLabel(progress, asPercents ? seekBar.getMax() : seekBar.getMax() + 1);
				}
			}
		});

        social.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens or closes the row of share buttons. show() closes it again each time the
                // bars appear.
                socialContainer.setVisibility(socialContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        // The three social buttons share one listener, which tells them apart by view id.
        findViewById(R.id.fb).setOnClickListener(shareButtonsClickListener);
        findViewById(R.id.vk).setOnClickListener(shareButtonsClickListener);
        findViewById(R.id.twitter).setOnClickListener(shareButtonsClickListener);

        findViewById(R.id.link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String bookUrl = ActionBarController.this.bookInterface.getBookUrl();
                // With no book URL, nothing is copied and no toast or analytics event is sent.
                if (TextUtils.isEmpty(bookUrl)) {
                    return;
                }
                Toast.makeText(context, R.string.hl_link_copied, Toast.LENGTH_SHORT).show();
                ClipboardManager clipboard = (ClipboardManager) ActionBarController.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The URL serves as both the clip's label and its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(bookUrl, bookUrl));
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("shareLink")
                        .setLabel(ActionBarController.this.bookInterface.getTitle())
                        .build());
            }
        });

        findViewById(R.id.mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mail sharing is skipped when there is no link to share; the subject is "author -
                // title" plus the share text.
                if (TextUtils.isEmpty(bookInterface.getBookUrl())) return;
                final String subject = bookInterface.getAuthorName() + " - " + bookInterface.getTitle() + " " +
                        context.getString(R.string.hl_share_text);
                ShareUtils.openEmail(context, subject, bookInterface.getBookUrl());
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("shareMail")
                        .setLabel(ActionBarController.this.bookInterface.getTitle())
                        .build());
            }
        });

        onSettingsChanged();
	}

    /**
     * Opens the matching share target and records an analytics event named for it. An unrecognised
     * id leaves event null, so nothing is opened or tracked.
     */
    private View.OnClickListener shareButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String event;
            final int id = v.getId();
            if (id == R.id.fb) {
                ShareUtils.openFacebook(context, bookInterface.getBookUrl());
                event = "HL_Book_Share_FB";
            } else if (id == R.id.vk) {
                ShareUtils.openVk(context, bookInterface.getBookUrl());
                event = "HL_Book_Share_VK";
            } else if (id == R.id.twitter) {
                ShareUtils.openTwitter(context, bookInterface.getBookUrl());
                event = "HL_Book_Share_TWITTER";
            } else {
                event = null;
            }

            if (event != null) {
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction(event)
                        .setLabel(bookInterface.getTitle())
                        .build());
            }
        }
    };

    public void disableBookmarks() {
        bookmark.setVisibility(View.GONE);
    }

    public void disableSearch() {
        search.setVisibility(View.GONE);
    }

    public void disableFavorites() {
        favorite.setVisibility(View.GONE);
    }

    /**
     * Adds a bookmark or removes it for the visible range. The toast text is chosen before the
     * toggle: if a bookmark already exists for this file, start and end, the toggle removes it and
     * the "removed" message shows. A negative start returns before any lookup, toggle or toast.
     */
    protected void doMakeBookmark() {
        final int start = bookInterface.getStartPosition();
        final int end = bookInterface.getEndPosition();
        if (start < 0) {
            return;
        }
        final boolean removed = dbManager.getBookmark(bookInterface.getFileName(), start, end) != null;
        final String message = context.getString(removed ? R.string.hL_reading_bookmark_removed : R.string.hl_reading_bookmark_added);

        dbManager.toggleBookmark(bookInterface.getFileName(), start, end, bookInterface.getBookmarkSnippet());

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
	private <T extends View> T findViewById(int resourceId) {
		return (T) actionBars.findViewById(resourceId);
	}

	/**
	 * Each time the bars are shown, the share row starts closed.
	 */
	public void show() {
		actionBars.setVisibility(View.VISIBLE);
        socialContainer.setVisibility(View.GONE);
	}

	public void hide() {
		actionBars.setVisibility(View.GONE);
	}

	public boolean isVisible() {
		return actionBars.getVisibility() == View.VISIBLE;
	}


	/**
	 * position is zero-based. With 5 pages in percent mode the total becomes 4 and the max 4, so
	 * position 2 shows 50.0%. In page mode the same call shows "3 / 5" with max 4.
	 */
	public void onPageChanged(int position, int pagesCount) {
        if (asPercents) {
            pagesCount--;
        }
        setPageLocationLabel(position, pagesCount);
        if (asPercents) {
            seekBar.setMax(pagesCount);
        } else {
            seekBar.setMax(pagesCount - 1);
        }
        // Progress is set after the max, so it isn't clamped to a smaller max left over from an
        // earlier book or mode.
        seekBar.setProgress(position);
    }

    /**
     * Only stores the flag. The label and seek bar reflect it on the next onPageChanged or drag.
     */
    public void setAsPercents(boolean asPercents) {
        this.asPercents = asPercents;
    }

    private void setPageLocationLabel(int position, int total) {
        if (asPercents) {
            // Truncates to two decimals: position 1 of total 3 gives 3333.33, cut to 3333, then
            // 33.33%. A total of 0 (one page in percent mode) divides 0 by 0 to NaN, which the int
            // cast turns into 0, so the label shows 0.0%.
            float percents = (int) ((float)position / total * 10000) / 100f;
            percents = Math.min(Math.max(0, percents), 100);
            pageNumber.setText(percents + "%");
        } else {
            // Shows a one-based page number, so position 0 of 12 reads "1 / 12".
            pageNumber.setText((position + 1) + " / " + total);
        }
    }

    /**
     * Night mode applies fixed night drawables and colours to every themed view. Day mode takes
     * the bar background from the indexed BACKGROUNDS entry and uses the day counterparts,
     * checking authorName for null as the constructor does.
     */
    public void onSettingsChanged() {
		if (settingsManager.isNightMode()) {
            topBar.setBackgroundResource(R.drawable.hl_reading_background_night);
            bottomBar.setBackgroundResource(R.drawable.hl_reading_background_night);

            goHome.setBackgroundResource(R.drawable.button_hl_home_night_drawable);
            contents.setBackgroundResource(R.drawable.button_hl_contents_night_drawable);
            modeSwitch.setBackgroundResource(R.drawable.button_hl_go_to_day_drawable);
            bookmark.setBackgroundResource(R.drawable.button_hl_bookmark_night_drawable);
            favorite.setBackgroundResource(R.drawable.button_hl_favorite_night_drawable);
            search.setBackgroundResource(R.drawable.button_hl_book_search_night_drawable);
            settings.setBackgroundResource(R.drawable.button_hl_settings_night_drawable);

            title.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));
            if (authorName != null) {
                authorName.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));
            }
            pageNumber.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color_night));

            dotsLeft.setImageResource(R.drawable.btel_sliderpoints_n);
            dotsRight.setImageResource(R.drawable.btel_sliderpoints_n);

            // Each call loads a new thumb drawable from resources, in night mode and likewise in
            // day mode below.
            seekBar.setThumb(context.getResources().getDrawable(R.drawable.button_hl_slider_thumb_night));
            seekBarBackground.setImageResource(R.drawable.seek_bar_background_night);

            social.setBackgroundResource(R.drawable.button_hl_book_social_night);

            topShadow.setImageResource(R.drawable.win_volshadow_n);
            bottomShadow.setImageResource(R.drawable.win_volshadow_flip_n);
		} else {
			// The setting is read twice, once for each bar, and each value must be a valid
			// BACKGROUNDS index.
			topBar.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);
            bottomBar.setBackgroundResource(BACKGROUNDS[settingsManager.getBackgroundResourceIndex()]);

            goHome.setBackgroundResource(R.drawable.button_hl_home_drawable);
            contents.setBackgroundResource(R.drawable.button_hl_contents_drawable);
            modeSwitch.setBackgroundResource(R.drawable.button_hl_go_to_night_drawable);
            bookmark.setBackgroundResource(R.drawable.button_hl_bookmark_drawable);
            favorite.setBackgroundResource(R.drawable.button_hl_favorite_drawable);
            search.setBackgroundResource(R.drawable.button_hl_book_search_drawable);
            settings.setBackgroundResource(R.drawable.button_hl_settings_drawable);

            title.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));
            if (authorName != null) {
                authorName.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));
            }
            pageNumber.setTextColor(context.getResources().getColor(R.color.hl_reading_labels_text_color));

            dotsLeft.setImageResource(R.drawable.btel_sliderpoints);
            dotsRight.setImageResource(R.drawable.btel_sliderpoints);

            seekBar.setThumb(context.getResources().getDrawable(R.drawable.button_hl_slider_thumb));
            seekBarBackground.setImageResource(R.drawable.seek_bar_background);

            social.setBackgroundResource(R.drawable.button_hl_book_social);

            topShadow.setImageResource(R.drawable.win_volshadow);
            bottomShadow.setImageResource(R.drawable.win_volshadow_flip);

        }
	}
	
}
