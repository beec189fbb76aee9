/*
 * A settings screen for reading appearance that edits a draft and commits it only when the user
 * presses OK. onAttach takes the hosting activity as a Callback and gets its SettingsManager.
 * onCreate copies the current settings into a SettingsState draft. onViewCreated wires every
 * control so it changes only the draft and its own selection. The toolbar OK button writes each
 * draft value that differs from the manager, sends an analytics event when the background changes,
 * and reports to the callback whether anything changed and whether brightness did.
 */
package com.evsanex.hlscreens.reading.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.settings.SettingsManager;
import com.evsanex.settings.TextAlign;

import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends ToolbarFragment {
	public static final String SETTINGS_CHANGED_KEY = "SETTINGS_CHANGED_KEY";
    /**
     * Holds the background button clicked last. It is null until the first click, so the first
     * click always applies, even on the button that was preselected.
     */
    private View checkedBackgroundButton;
    private Button background0Button;
    private Button background1Button;
    private Button background2Button;
    private Button background3Button;
    private View[] backgroundButtons;
    /**
     * Indexed by background index 0..3 to label the analytics event. For example, index 2 gives
     * "sepiaflat".
     */
    private static final String[] backgroundNames = new String[]{"sepia", "white", "sepiaflat", "whiteflat"};
    private View checkedColorButton;
    private View[] textColorButtons;
    private View checkedFontButton;
    private View[] fontsButtons;
    private Button color0Button;
    private Button color1Button;
    private Button color2Button;
    private Button color3Button;
    private Button minusButton;
    private Button plusButton;
    private TextView sampleTextView;
    private Button autoRotateButton;
    private Button textAlignLeft;
    private Button textAlignJustify;
    private View[] textAlignButtons;
    private TextView georgiaButton;
    private TextView dejaVuButton;
    private TextView pfDinButton;
    private TextView ptSerif;
    private TextView segoeButton;
    /**
     * The order must match fontsButtons and the FontsButtonClickListener indices, because indexOf
     * and get translate between font names and button positions.
     */
    private List<String> fonts;
    private SettingsManager settingsManager;
    /**
     * A draft of every setting. SettingsManager sees these values only when OK is pressed.
     */
    private SettingsState settingsState;
    private SeekBar brightnessSeekBar;
    private Callback callback;
	
	public static SettingsFragment newInstance() {
		return new SettingsFragment.Builder().withBack().build();
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only the cast to Callback is inside the try. If the host does not implement Callback,
		// the exception is rethrown with the activity's name in its message.
		Activity activity = (Activity) context;
        try {
        	this.callback = (Callback) activity;
            // This is fetched here because onCreate reads settingsManager, and onAttach runs
            // before onCreate.
            this.settingsManager = callback.getCurrentSettingsManager();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragmentListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance is not recreated on a rotation, so onCreate does not run again and
		// the draft survives with any unsaved edits.
		setRetainInstance(true);
        fonts = Arrays.asList(SettingsManager.GEORGIA, SettingsManager.DEJAVU, SettingsManager.PF_DIN, SettingsManager.PT_SERIF, SettingsManager.SEGOEUI);

		// Snapshots the stored settings. OK later compares this draft against the same getters to
		// decide what changed.
		settingsState = new SettingsState();
		settingsState.backgroundResIndex = settingsManager.getBackgroundResourceIndex();
		settingsState.textColorIndex = settingsManager.getTextColorIndex();
		settingsState.textSize = settingsManager.getTextSize();
		settingsState.textFont = settingsManager.getFontName();
		settingsState.autoRotate = settingsManager.isAutoRotate();
		settingsState.brightness = settingsManager.getBrightness();
		settingsState.textAlign = settingsManager.getTextAlign();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_evsanex_settings, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;//eat touch off event to prevent close settings fragment
			}
		});
		textAlignLeft = (Button) findViewById(R.id.textAlignLeft);
		textAlignJustify = (Button) findViewById(R.id.textAlignJustify);
		textAlignJustify.setOnClickListener(new AlignButtonsClickListener(TextAlign.Justify));
		textAlignLeft .setOnClickListener (new AlignButtonsClickListener(TextAlign.Left));
		// The order Left, Justify must follow the TextAlign ordinals, because checkView selects by
		// textAlign.ordinal().
		textAlignButtons = new View[]{textAlignLeft, textAlignJustify};
		// When alignment is unsupported, the row and its divider are hidden, but the draft still
		// carries the stored alignment through to OK.
		int visibility = settingsManager.isTextAlignSupported() ? View.VISIBLE : View.GONE;
		findViewById(R.id.textAlignContainer).setVisibility(visibility);
		findViewById(R.id.textAlignLineDivider).setVisibility(visibility);

		background0Button = (Button) findViewById(R.id.buttonBackground1);
		background1Button = (Button) findViewById(R.id.buttonBackground2);
		background2Button = (Button) findViewById(R.id.buttonBackground3);
		background3Button = (Button) findViewById(R.id.buttonBackground4);

		// Each listener's index equals the button's position in backgroundButtons, which checkView
		// and backgroundNames rely on.
		background0Button.setOnClickListener(new BackgroundButtonsClickListener(0));
		background1Button.setOnClickListener(new BackgroundButtonsClickListener(1));
		background2Button.setOnClickListener(new BackgroundButtonsClickListener(2));
		background3Button.setOnClickListener(new BackgroundButtonsClickListener(3));
		backgroundButtons = new View[] { background0Button, background1Button, background2Button, background3Button };

		color0Button = (Button) findViewById(R.id.buttonFontColor1);
		color1Button = (Button) findViewById(R.id.buttonFontColor2);
		color2Button = (Button) findViewById(R.id.buttonFontColor3);
		color3Button = (Button) findViewById(R.id.buttonFontColor4);

		color0Button.setOnClickListener(new TextColorButtonsClickListener(0));
		color1Button.setOnClickListener(new TextColorButtonsClickListener(1));
		color2Button.setOnClickListener(new TextColorButtonsClickListener(2));
		color3Button.setOnClickListener(new TextColorButtonsClickListener(3));
		textColorButtons = new View[] { color0Button, color1Button, color2Button, color3Button };

		plusButton = (Button) findViewById(R.id.buttonFontSizePlus);

		sampleTextView = (TextView) findViewById(R.id.textSample);
		sampleTextView.setTextSize(settingsState.textSize);

		minusButton = (Button) findViewById(R.id.buttonFontSizeMinus);

		// Both buttons share one listener class and differ only by the delta that is added to the
		// draft size.
		minusButton.setOnClickListener(new TextSizeButtonClickListener(-1));
		plusButton.setOnClickListener(new TextSizeButtonClickListener(+1));

		georgiaButton = (TextView) findViewById(R.id.georgia);
		// Each font label is drawn in its own typeface as a preview.
		georgiaButton.setTypeface(settingsManager.getFont(SettingsManager.GEORGIA));
		dejaVuButton = (TextView) findViewById(R.id.dejavu);
		dejaVuButton.setTypeface(settingsManager.getFont(SettingsManager.DEJAVU));
		pfDinButton = (TextView) findViewById(R.id.pfDin);
		pfDinButton.setTypeface(settingsManager.getFont(SettingsManager.PF_DIN));
		ptSerif = (TextView) findViewById(R.id.ptSerif);
		ptSerif.setTypeface(settingsManager.getFont(SettingsManager.PT_SERIF));
		segoeButton = (TextView) findViewById(R.id.segoe);
		segoeButton.setTypeface(settingsManager.getFont(SettingsManager.SEGOEUI));

		// These positions 0..4 line up with the fonts list.
		fontsButtons = new View[] { georgiaButton, dejaVuButton, pfDinButton, ptSerif, segoeButton };
		georgiaButton.setOnClickListener(new FontsButtonClickListener(0));
		dejaVuButton.setOnClickListener(new FontsButtonClickListener(1));
		pfDinButton.setOnClickListener(new FontsButtonClickListener(2));
		ptSerif.setOnClickListener(new FontsButtonClickListener(3));
		segoeButton.setOnClickListener(new FontsButtonClickListener(4));

		autoRotateButton = (Button) findViewById(R.id.autoRotate);
		autoRotateButton.setBackgroundResource(settingsState.autoRotate
                ? R.drawable.btel_chek_active
                : R.drawable.btel_chek_passive);
		autoRotateButton.setOnClickListener(new AutoRotateClickListener());

		brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		// Without this bar in the layout, brightness keeps its stored value and OK sees no
		// brightness change.
		if (brightnessSeekBar != null) {
			// Progress 0..255 maps to brightness (progress + 1) / 255; for example, progress 127
			// gives 128 / 255, about 0.502. Setting the progress subtracts 1 to reverse this. The
			// bar shows the edited value, which a retained instance keeps across a rotation.
			brightnessSeekBar.setMax(255);
			brightnessSeekBar.setProgress((int) (settingsState.brightness * 255) - 1);
			brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// the bar's own progress until it changes, so a thumb touched without moving
				// keeps the brightness
				private int progress = brightnessSeekBar.getProgress();

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					this.progress = progress;
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The draft changes only when the touch is released, not on every step of the
					// drag.
					settingsState.brightness = (progress + 1) / 255f;
				}
			});
		}

		// Marks the draft's current choices. The saved font must be one of the five names in
		// fonts, because indexOf returns -1 otherwise and checkView would index out of range.
		checkView(backgroundButtons, settingsState.backgroundResIndex);
		checkView(textColorButtons, settingsState.textColorIndex);
		checkView(fontsButtons, fonts.indexOf(settingsState.textFont));
		checkView(textAlignButtons, settingsState.textAlign.ordinal());

		setTitle(getString(R.string.hl_settings));
		// The toolbar's action button is the only path that commits the draft.
		getToolbar().setButtonAction(new OkButtonClickListener(), R.drawable.button_hl_ok);
	}

	/**
	 * Clears every view and then selects the one at position, which must lie in 0..views.length-1.
	 */
	private void checkView(View[] views, int position) {
		for (View view : views) {
			view.setSelected(false);
		}
		views[position].setSelected(true);
	}

	private class TextSizeButtonClickListener implements Button.OnClickListener {
		private final int delta;

		private TextSizeButtonClickListener(int delta) {
			this.delta = delta;
		}

		@Override
		public void onClick(View v) {
			// After each step, plus stays enabled only below MAX_FONT_SIZE and minus only above
			// MIN_FONT_SIZE, so the size is clamped by disabling buttons rather than by checks in
			// this method.
			settingsState.textSize += delta;
			plusButton.setEnabled(settingsState.textSize < SettingsManager.MAX_FONT_SIZE);
			sampleTextView.setTextSize(settingsState.textSize);
			minusButton.setEnabled(settingsState.textSize > SettingsManager.MIN_FONT_SIZE);
		}
	}

	/**
	 * Each field is written only when it differs from the manager, and settingsChanged becomes
	 * true if any write happens.
	 */
	private class OkButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean settingsChanged = false;
			boolean brightnessChanged = false;
			int backgroundIndex = settingsState.backgroundResIndex;
			int backgroundOldIndex = settingsManager.getBackgroundResourceIndex();
			if (backgroundIndex != backgroundOldIndex) {
				settingsManager.setBackgroundResourceIndex(settingsState.backgroundResIndex);
				// The analytics hit is sent only for a real background change, labelled through
				// backgroundNames.
				HLApplication.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory("UI")
						.setAction("HL_Settings_Background_Change")
						.setLabel(backgroundNames[settingsState.backgroundResIndex])
						.build());
				settingsChanged = true;
			}
			if (settingsState.textColorIndex != settingsManager.getTextColorIndex()) {
				settingsManager.setTextColorIndex(settingsState.textColorIndex);
				settingsChanged = true;
			}
			if (settingsState.textSize != settingsManager.getTextSize()) {
				settingsManager.setTextSize(settingsState.textSize);
				settingsChanged = true;
			}
			if (!settingsState.textFont.equals(settingsManager.getFontName())) {
				settingsManager.setFontName(settingsState.textFont);
				settingsChanged = true;
			}
			if (settingsState.autoRotate != settingsManager.isAutoRotate()) {
				settingsManager.setAutoRotate(settingsState.autoRotate);
				settingsChanged = true;
			}
			// This is an exact float comparison. A bar released at progress 127 gives 128/255,
			// which triggers a write unless the stored value is the same float.
			if (settingsState.brightness != settingsManager.getBrightness()) {
				settingsManager.setBrightness(settingsState.brightness);
				settingsChanged = true;
				// Brightness gets its own flag so the host can tell it apart from the other
				// changes.
				brightnessChanged = true;
			}
			if (settingsState.textAlign != settingsManager.getTextAlign()) {
				settingsManager.setTextAlign(settingsState.textAlign);
				settingsChanged = true;
			}
			// The callback is called on every OK press, with false, false when nothing changed.
			callback.onSettingsSaved(settingsChanged, brightnessChanged);
		}
	}

	/**
	 * This listener has no already-checked guard, so pressing the selected alignment just sets the
	 * same value again.
	 */
	private class AlignButtonsClickListener implements View.OnClickListener {
		private final TextAlign textAlign;

		private AlignButtonsClickListener(TextAlign textAlign) {
			this.textAlign = textAlign;
		}
		@Override
		public void onClick(View v) {
			settingsState.textAlign = textAlign;
			checkView(textAlignButtons, settingsState.textAlign.ordinal());
		}
	}

	private class TextColorButtonsClickListener implements View.OnClickListener {
		private final int colorIndex;

		private TextColorButtonsClickListener(int colorIndex) {
			this.colorIndex = colorIndex;
		}

		@Override
		public void onClick(View v) {
			// Clicking the already-checked button does nothing.
			if (v != checkedColorButton) {
				checkedColorButton = v;
				checkView(textColorButtons, colorIndex);
				settingsState.textColorIndex = colorIndex;
			}
		}
	}

	private class BackgroundButtonsClickListener implements View.OnClickListener {
		private final int backgroundIndex;

		private BackgroundButtonsClickListener(int backgroundIndex) {
			this.backgroundIndex = backgroundIndex;
		}

		@Override
		public void onClick(View v) {
			if (v != checkedBackgroundButton) {
				checkedBackgroundButton = v;
				checkView(backgroundButtons, backgroundIndex);
				settingsState.backgroundResIndex = backgroundIndex;
			}
		}
	}
	private class FontsButtonClickListener implements View.OnClickListener {
		private final int fontIndex;

		private FontsButtonClickListener(int fontIndex) {
			this.fontIndex = fontIndex;
		}

		@Override
		public void onClick(View v) {
			if (v != checkedFontButton) {
				checkedFontButton = v;
				checkView(fontsButtons, fontIndex);
				settingsState.textFont = fonts.get(fontIndex);
			}
		}
	}
	/**
	 * Flips the draft flag and swaps the drawable between the active and passive check images to
	 * match.
	 */
	private class AutoRotateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			settingsState.autoRotate = !settingsState.autoRotate;
			autoRotateButton.setBackgroundResource(settingsState.autoRotate ? R.drawable.btel_chek_active : R.drawable.btel_chek_passive);
		}
	}
	/**
	 * The contract the host activity must implement. It supplies the SettingsManager to edit and
	 * receives the result of OK.
	 */
	public interface Callback {
		SettingsManager getCurrentSettingsManager();
		void onSettingsSaved(boolean settingsChanged, boolean brightnessChanged);
	}
	/**
	 * Plugs SettingsFragment into the generic ToolbarFragment builder that newInstance uses.
	 */
	public static class Builder extends ToolbarFragment.Builder<SettingsFragment> {
		@Override
		protected SettingsFragment createFragment() {
			return new SettingsFragment();
		}
	}
	/**
	 * A plain holder for the in-progress edits. Only this fragment reads or writes it.
	 */
	private static class SettingsState {
		int backgroundResIndex;
		int textColorIndex;
		int textSize;
		String textFont;
		boolean autoRotate;
		float brightness;
		TextAlign textAlign;
	}
}
