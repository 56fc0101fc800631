/*
 * Writes one debug line per lifecycle step under the tag LifecycleLogger, made of the activity's
 * simple class name and the step.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Logs the screens' lifecycle steps.
 */
final class LifecycleLogger {

	private static final String TAG = "LifecycleLogger";

	private LifecycleLogger() {
	}

	private static void log(Activity activity, String step) {
		// Example: logPause on an activity of class MainActivity logs "MainActivity pause".
		Log.d(TAG, activity.getClass().getSimpleName() + " " + step);
	}

	static void logCreate(Activity activity, LinearLayout contentLayout) {
		log(activity, "create");
	}

	static void logStart(Activity activity) {
		log(activity, "start");
	}

	/**
	 * Takes no activity, so its line holds only the step name.
	 */
	static void logRestart() {
		Log.d(TAG, "restart");
	}

	static void logResume(Activity activity) {
		log(activity, "resume");
	}

	static void logPause(Activity activity) {
		log(activity, "pause");
	}

	static void logStop(Activity activity) {
		log(activity, "stop");
	}

	static void logDestroy(Activity activity) {
		log(activity, "destroy");
	}

	static void logBackPressed(Activity activity) {
		log(activity, "back pressed");
	}
}
