/*
 * Actions an activity offers to its toolbar: closing, menu, kiosk.
 */
package com.evsanex.activities;

public interface ToolbarActivityInterface {
	void closeCurrentScreen();

	void showMenu();

    void goToKiosk();
}
