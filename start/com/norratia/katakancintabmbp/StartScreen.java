/*
 * Serves both as the JUnit class that Start runs and as helpers for ScreensTest. open() installs
 * Host, starts the server on start/feed as the proxy, and prints each wanted launcher screen.
 * launchers asks the package manager for this package's MAIN/LAUNCHER activities. open builds one
 * of them with a launch intent and waits up to 10 s for rows with no playlist manager loading.
 * print writes the action-bar title and the numbered row titles.
 */
package com.norratia.katakancintabmbp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import com.actionbarsherlock.app.SherlockListActivity;
import com.norratia.katakancintabmbp.stubs.StandInServer;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens launcher screens as the launcher does, on Robolectric, and prints what each shows. */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	static final String SCREENS = "start.screens";

	@Test
	public void open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		StandInServer server = new StandInServer(new File("start/feed"));
		server.start();
		server.useAsProxy();
		// An unset or empty property splits to a list holding one empty string, which the check
		// below takes as every screen; "Audio134474" picks only that one.
		List<String> wanted = Arrays.asList(System.getProperty(SCREENS, "").split(","));
		try {
			for (ResolveInfo info : launchers(app)) {
				ActivityInfo screen = info.activityInfo;
				// For example, com.norratia.katakancintabmbp.Audio134473 gives Audio134473.
				String simpleName = screen.name.substring(screen.name.lastIndexOf('.') + 1);
				if (wanted.contains(simpleName) || wanted.equals(Arrays.asList(""))) {
					print(open(app, screen));
				}
			}
		} finally {
			// Stopped even when a screen fails, though the proxy properties set above stay.
			server.stop();
		}
	}

	static List<ResolveInfo> launchers(Application app) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		return app.getPackageManager().queryIntentActivities(main, 0);
	}

	@SuppressWarnings("unchecked")
	static SherlockListActivity open(Application app, ActivityInfo screen) throws ClassNotFoundException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(screen.packageName, screen.name);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.name);
		SherlockListActivity activity = (SherlockListActivity) Robolectric.buildActivity(type, launch).setup().get();
		// The result is ignored, so after 10 s the activity is returned as it is, possibly with no
		// rows.
		Host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0
				&& !busy(app), 10000);
		return activity;
	}

	static boolean busy(Application app) {
		// True while the playlist manager of any of the three screens reports loading.
		return Audio134473_PlaylistManager.isLoading(app) || Audio134474_PlaylistManager.isLoading(app)
				|| Audio134477_PlaylistManager.isLoading(app);
	}

	static void print(SherlockListActivity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
		ListAdapter rows = activity.getListAdapter();
		// The null check lets a screen with no adapter print only its heading line.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + ((AudioItem) rows.getItem(i)).getTitle());
		}
	}
}
