/*
 * Lets a popup screen ask its host to close the popup.
 */
package com.evsanex.hlscreens.main;

public interface PopupFragmentsCallback {
    void closePopup();
}
