/*
 * Static helpers that style the app's ActionBarSherlock action bar and route its menu. They
 * resolve the theme's primary color, paint the bar with it, set up-navigation and the subtitle,
 * and handle the About item. The class keeps no state, so the calls can come in any order; only
 * applyColor accepts a null bar.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: its theme color, subtitle and the items of default_options_menu.
 */
final class ActionBarHelper {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ActionBarHelper() {
	}

	/**
	 * The primary color of the activity's theme.
	 */
	static int getThemeColor(Activity activity) {
		TypedValue value = new TypedValue();
		// Passing true resolves references, so value.data holds the final color value and not a
		// reference to another resource.
		activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
		return value.data;
	}

	/**
	 * bar must not be null here, unlike in applyColor, because both calls use it directly.
	 */
	static void setup(ActionBar bar, boolean homeAsUp, CharSequence subtitle) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setSubtitle(subtitle);
	}

	static void applyActionBarTheme(Activity activity, ActionBar bar, int themeColor) {
		applyColor(bar, themeColor);
	}

	/**
	 * bar may be null: a screen without an action bar is left as it is.
	 */
	static void applyColor(ActionBar bar, int themeColor) {
		if (bar != null) {
			bar.setBackgroundDrawable(new ColorDrawable(themeColor));
		}
	}

	/**
	 * The name shared in "listening to" texts: the app's name.
	 */
	static String getThemeName(Context context, int themeColor) {
		return context.getString(R.string.app_name);
	}

	/**
	 * The About item opens the About dialog (dialog 0). Returns false for any other item.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		// Returning true tells the caller the item was consumed; false lets the caller handle the
		// item some other way.
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
