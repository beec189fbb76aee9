/*
 * Keeps the reader's settings (text size, font, colors, background, night mode, rotation,
 * brightness, orientation and alignment). They are read from SharedPreferences once in the
 * constructor, cached in fields, and each setter updates its field and writes the value back. An
 * empty book path uses one shared preference file; any other path gets its own file. Typefaces are
 * loaded from assets on first use and cached by file name. Text colors and backgrounds are stored
 * as indexes into a resource int array and a fixed drawable array, and the night-mode setter
 * notifies one optional listener.
 */
package com.evsanex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.evsanex.HLApplication;
import com.evsanex.R;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {

    public static final int DEFAULT_FONT_SIZE = 20;
    public static final int MIN_FONT_SIZE = 8;
    public static final int MAX_FONT_SIZE = 30;

    /**
     * The font constants are asset file names, loaded from the "fonts/" folder by loadFont.
     */
    public static final String DEJAVU = "DejaVuSerif.ttf";

    public static final String TIMES = "times.ttf";

    public static final String ARIAL = "arial.ttf";

    public static final String MYRIAD = "myriad.otf";

    public static final String GEORGIA = "Georgia.ttf";

    public static final String SEGOEUI = "segoeui.ttf";

    public static final String PF_DIN = "PFDinTextPro-Regular.ttf";

    public static final String PT_SERIF = "PTF55F.ttf";

    private static final String TEXT_SIZE = "textSize";
    private static final String FONT_NAME = "fontName";
    private static final String TEXT_COLOR_INDEX = "textColorIndex";
    private static final String BACKGROUND_COLOR_INDEX = "backgroundColorIndex";
    private static final String NIGHT_MODE = "nightMode";
    private static final String AUTO_ROTATE = "autoRotate";
    private static final String BRIGHTNESS = "brightness";
    private static final String REQUESTED_ORIENTATION = "requestedOrientation";
    private static final String TEXT_ALIGN = "textAlign";

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Each font file is read from assets once per manager, then served from this map.
     */
    private final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * True only for the shared settings, that is when the book path is empty.
     */
    private boolean textAlignSupported;

    private int textSize;
    private String fontName;
    /**
     * Fixed at 2, with no setter and nothing stored in preferences.
     */
    private float lineSpacingCoefficient = 2f;
    private int textColorIndex;
    private int backgroundIndex;
    private boolean nightMode;
    private boolean autoRotate;
    private float brightness;
    private int requestedOrientation;
    private TextAlign textAlign;
    private int[] backgroundIds;
    private OnNightModeChangeListener onNightModeChangeListener;

    public SettingsManager(final Context context, final String bookPath) {
        this.context = context;
        // For example, a path of "a" has hashCode 97 and uses the file "settings97", while a null
        // or empty path uses "settings".
        preferences = context.getSharedPreferences(
                "settings" + (TextUtils.isEmpty(bookPath) ? "" : String.valueOf(bookPath.hashCode())),
                Context.MODE_PRIVATE
        );

        textAlignSupported = TextUtils.isEmpty(bookPath);

        textSize = preferences.getInt(TEXT_SIZE, DEFAULT_FONT_SIZE);
        fontName = preferences.getString(FONT_NAME, GEORGIA);
        // A stored Times, Arial or Myriad choice, in any letter case, is replaced by Georgia and
        // written back, so the switch persists.
        if (TIMES.equalsIgnoreCase(fontName) || ARIAL.equalsIgnoreCase(fontName) || MYRIAD.equalsIgnoreCase(fontName)) {
            setFontName(GEORGIA);
        }
        textColorIndex = preferences.getInt(TEXT_COLOR_INDEX, 0);
        backgroundIndex = preferences.getInt(BACKGROUND_COLOR_INDEX, 0);
        nightMode = preferences.getBoolean(NIGHT_MODE, false);
        autoRotate = preferences.getBoolean(AUTO_ROTATE, true);
        brightness = preferences.getFloat(BRIGHTNESS, 0.5f);
        requestedOrientation = preferences.getInt(REQUESTED_ORIENTATION , 0);
        // The stored string must be exactly "Left" or "Justify"; any other value makes valueOf
        // throw.
        textAlign = TextAlign.valueOf(preferences.getString(TEXT_ALIGN, TextAlign.Justify.name()));
        // Four drawables; backgroundIndex must stay between 0 and 3 for getBackgroundResource.
        backgroundIds = new int[] {
                R.drawable.background_resource_0,
                R.drawable.background_resource_1,
                R.drawable.background_resource_2,
                R.drawable.background_resource_3
        };
    }

    public int getVerticalPageMargin() {
        return context.getResources().getDimensionPixelOffset(R.dimen.hl_reading_vertical_page_margins);
    }

    public int getHorizontalPageMargin() {
        return context.getResources().getDimensionPixelOffset(R.dimen.hl_reading_horizontal_page_margins);
    }

    public Typeface getFont() {
        return getFont(fontName);
    }

    /**
     * A name not yet in the map is loaded and stored under that same name, so later calls reuse
     * the typeface.
     */
    public Typeface getFont(String fontName) {
        Typeface typeface = fonts.get(fontName);
        if (typeface == null) {
            typeface = loadFont(fontName);
            fonts.put(fontName, typeface);
        }
        return typeface;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Converts the size from sp to pixels: 20 with a scaledDensity of 2 gives 40.
     */
    public float getSPTextSize() {
        return textSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public float getLineSpacingCoefficient() {
        return lineSpacingCoefficient;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        // apply saves in the background, but the field is set first, so getters return the new
        // value at once.
        preferences.edit().putString(FONT_NAME, fontName).apply();
    }

    /**
     * Stores the value as given; the MIN and MAX bounds are not applied here.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        preferences.edit().putInt(TEXT_SIZE, textSize).apply();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        preferences.edit().putFloat(BRIGHTNESS, brightness).apply();
    }

    public int getTextColorIndex() {
        return textColorIndex;
    }

    public void setTextColorIndex(int textColorIndex) {
        this.textColorIndex = textColorIndex;
        preferences.edit().putInt(TEXT_COLOR_INDEX, textColorIndex).apply();
    }

    public int getBackgroundResourceIndex() {
        return backgroundIndex;
    }

    public void setBackgroundResourceIndex(int index) {
        this.backgroundIndex = index;
        preferences.edit().putInt(BACKGROUND_COLOR_INDEX, index).apply();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        preferences.edit().putBoolean(NIGHT_MODE, nightMode).apply();
        // Called after the new value is saved, on the caller's thread; only the latest listener
        // set is notified.
        if (onNightModeChangeListener != null) {
            onNightModeChangeListener.onNightModeChange();
        }
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
        preferences.edit().putBoolean(AUTO_ROTATE, autoRotate).apply();
    }

    public int getRequestedOrientation() {
        return requestedOrientation;
    }

    public void setRequestedOrientation(int orientation) {
        this.requestedOrientation = orientation;
        preferences.edit().putInt(REQUESTED_ORIENTATION, orientation).apply();
    }

    public TextAlign getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(TextAlign textAlign) {
        this.textAlign = textAlign;
        preferences.edit().putString(TEXT_ALIGN, textAlign.name()).apply();
    }

    public void setOnNightModeChangeListener(OnNightModeChangeListener listener) {
        this.onNightModeChangeListener = listener;
    }

    private Typeface loadFont(String name) {
        return Typeface.createFromAsset(HLApplication.get().getAssets(), "fonts/" + name);
    }

    public int getTextColor() {
        // The index selects an entry in the text_colors_array resource; an index past its end
        // throws.
        return getArrayItem(R.array.text_colors_array, getTextColorIndex());
    }

    public int getBackgroundResource() {
        return backgroundIds[backgroundIndex];
    }

    public boolean isTextAlignSupported() {
        return textAlignSupported;
    }

    private int getArrayItem(int arrayId, int index) {
        return context.getResources().getIntArray(arrayId)[index];
    }

    /**
     * Night mode uses this fixed drawable and ignores the stored background index.
     */
    public int getNightModeBackgroundResource() {
        return R.drawable.win_groundcolor_n;
    }

    /**
     * Night mode uses white text and ignores the stored text color index.
     */
    public int getNightModeTextColor() {
        return Color.WHITE;
    }

    public interface OnNightModeChangeListener {
        void onNightModeChange();
    }
}
