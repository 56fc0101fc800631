/*
 * Checks under Robolectric that the app declares three launcher activities and that each of the
 * three screens lists the expected row titles in order. Each screen is opened through
 * StartScreen.open while a local server serving start/feed acts as the http proxy. setUp installs
 * Host's service binding and starts the server before each test. tearDown stops the server and
 * clears the proxy properties after each test.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ResolveInfo;
import com.actionbarsherlock.app.SherlockListActivity;
import com.norratia.katakancintabmbp.stubs.StandInServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens from its launcher entry and lists its playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder path is relative, so the feed files are found only when the tests run from the
	 * project root.
	 */
	private final StandInServer server = new StandInServer(new File("start/feed"));

	@Before
	public void setUp() throws Exception {
		Host.install(app);
		server.start();
		server.useAsProxy();
	}

	@After
	public void tearDown() {
		server.stop();
		// The proxy properties are JVM-wide, so leaving them set would send the next test's http
		// traffic to a port that no longer listens.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private List<String> rows(String screen) throws Exception {
		for (ResolveInfo info : StartScreen.launchers(app)) {
			// The leading dot makes the match a whole simple class name, so "Audio134473" cannot
			// match a longer name that merely ends with it.
			if (info.activityInfo.name.endsWith("." + screen)) {
				SherlockListActivity activity = StartScreen.open(app, info.activityInfo);
				List<String> titles = new ArrayList<>();
				for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
					titles.add(((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
				}
				return titles;
			}
		}
		// Reached when no launcher activity has this simple name, which fails the calling test.
		throw new AssertionError("no launcher entry for " + screen);
	}

	@Test
	public void threeLauncherEntries() {
		assertEquals(3, StartScreen.launchers(app).size());
	}

	@Test
	public void bundledTracksScreen() throws Exception {
		assertEquals(Arrays.asList("First Tone", "Second Tone", "Third Tone"), rows("Audio134473"));
	}

	@Test
	public void liveStreamScreen() throws Exception {
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Live Radio"), rows("Audio134474"));
	}

	@Test
	public void podcastScreen() throws Exception {
		assertEquals(Arrays.asList("Welcome Tone", "episode_1", "episode_2"), rows("Audio134477"));
	}
}
