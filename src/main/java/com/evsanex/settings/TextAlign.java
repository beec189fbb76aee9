package com.evsanex.settings;

/**
 * Paragraph alignment choices; SettingsManager saves the chosen constant's name and reads it back
 * with valueOf.
 */
public enum  TextAlign {
    Left,
    Justify
}
