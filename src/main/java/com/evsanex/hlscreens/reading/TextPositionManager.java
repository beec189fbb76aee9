/*
 * Remembers a reading position for each file in the private "textPrefs" shared preferences, under
 * the key "textPosition " plus the file name with any ".zip" ending removed. onCreate loads the
 * position into a field, getTextPosition returns that cached copy, and onTextPositionChange
 * updates both the field and the stored value.
 */
package com.evsanex.hlscreens.reading;

import android.content.Context;
import android.util.Log;

public class TextPositionManager {
	private int textPosition;
	private static final String TEXT_POSITION	= "textPosition";
	
	public void onCreate(Context context, String fileName) {
		
		// Cutting the four-character suffix lets "book.zip" and "book" share the key "textPosition
		// book".
		if (fileName.endsWith(".zip")) {
			fileName = fileName.substring(0, fileName.length()-4);
		} 
		
		// A file with no saved entry starts at position 0.
		textPosition = context
				.getSharedPreferences("textPrefs",Context.MODE_PRIVATE)
				.getInt("textPosition " + fileName, 0);
		Log.d("TextPositionManager", "restored text position: " + textPosition);
	}
	
	public int getTextPosition() {
		return textPosition;
	}
	
	public void onTextPositionChange(Context context, String fileName, int textPosition) {	
		if (fileName.endsWith(".zip")) {
			fileName = fileName.substring(0, fileName.length()-4);
		} 
		this.textPosition = textPosition;
		Log.d("TextPositionManager", "on text position changed: " + textPosition);
		context
		.getSharedPreferences("textPrefs",Context.MODE_PRIVATE)
		.edit()
		.putInt("textPosition " + fileName, textPosition)
		.apply();
	}
}
