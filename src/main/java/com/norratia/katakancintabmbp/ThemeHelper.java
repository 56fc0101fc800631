/*
 * A static-only helper: applyTheme reads the color from ActionBarHelper and sets it on the
 * activity's window.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;

/**
 * Gives the rest of the window the theme color the action bar has: the status bar.
 */
final class ThemeHelper {

	private ThemeHelper() {
	}

	static void applyTheme(Activity activity) {
		activity.getWindow().setStatusBarColor(ActionBarHelper.getThemeColor(activity));
	}
}
