/*
 * Runs the three list screens, Audio134473, Audio134474 and Audio134477, under Robolectric with
 * the AudioService that Host provides. The tests tap rows, buttons and menu items and check both
 * the service's state and the screen's views. Every helper that acts on the UI then calls
 * Host.runStartedServices, so the work a click starts is done before the asserts run. Audio134477
 * needs a feed, so openWithFeed starts a StandInServer over a folder holding ep1.mp3 and waits
 * until the list shows two rows. tearDown stops that server if one was started and clears the
 * proxy properties.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norratia.katakancintabmbp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Playback as a user runs it on the three list screens, with the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AudioService service;
	private StandInServer server;

	@Before
	public void setUp() {
		Host.install(RuntimeEnvironment.getApplication());
		// Looked up once; the same instance serves every screen a test opens, including recreated
		// ones.
		service = Host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		// Only openWithFeed starts a server, so in most tests this is null.
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void tappingRowTwoPlaysTrackTwoOnEachScreen() throws Exception {
		ActivityController<Audio134473> a3 = open(Audio134473.class);
		// Rows are zero-based, so row 1 is the second track, as the index 1 asserted next shows.
		tapRow(a3.get(), 1);
		assertPlaying(1, "Second Tone", a3.get());
		assertEquals(View.VISIBLE, a3.get().findViewById(R.id.pause).getVisibility());
		assertTrue(a3.get().findViewById(R.id.seekbar).isEnabled());
		assertEquals("0:30", text(a3.get(), R.id.time_total));
		// Each screen is paused and stopped before the next opens, so only one screen is in the
		// foreground at a time.
		a3.pause().stop();

		ActivityController<Audio134474> a4 = open(Audio134474.class);
		tapRow(a4.get(), 1);
		assertPlaying(1, "Evening Tone", a4.get());
		a4.pause().stop();

		ActivityController<Audio134477> a7 = openWithFeed();
		tapRow(a7.get(), 1);
		assertPlaying(1, "ep1", a7.get());
	}

	@Test
	public void buttonsAndOptionsStopDriveThePlayer() {
		Audio134474 screen = open(Audio134474.class).get();
		tapRow(screen, 0);
		// From track 0, next and prev each move one step, and play after pause resumes the same
		// track.
		click(screen, R.id.next);
		assertPlaying(1, "Evening Tone", screen);
		click(screen, R.id.prev);
		assertPlaying(0, "Morning Tone", screen);
		click(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertPlaying(0, "Morning Tone", screen);
		shadowOf(screen).clickMenuItem(R.id.stop);
		// The stop menu item also goes through a started service, which has to run before the
		// state is checked.
		Host.runStartedServices();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		Audio134473 screen = open(Audio134473.class).get();
		tapRow(screen, 0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 15000 ms then reads
		// back as 0:15.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
		idle();
		assertEquals(15000, service.getCurrentPosition());
		assertEquals("0:15", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndIsKeptAcrossARestart() throws IOException {
		ActivityController<Audio134477> controller = openWithFeed();
		click(controller.get(), R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertIcon(R.drawable.ic_indicator_shuffle_on, controller.get(), R.id.indicator_shuffle);
		// recreate builds a new activity instance, so the shuffle icon still on afterwards shows
		// the setting outlived the old one.
		controller.recreate();
		idle();
		assertIcon(R.drawable.ic_indicator_shuffle_on, controller.get(), R.id.indicator_shuffle);
		// Shuffle is on as Audio134473 opens: from any tapped row, Next plays each other track once.
		Audio134473 screen = open(Audio134473.class).get();
		for (int row = 0; row < 3; row++) {
			tapRow(screen, row);
			Set<Integer> played = new HashSet<Integer>();
			played.add(service.getPlaylist().getCurrentIndex());
			for (int next = 0; next < 2; next++) {
				click(screen, R.id.next);
				played.add(service.getPlaylist().getCurrentIndex());
			}
			// A set of size 3 means no track repeated within the round.
			assertEquals(3, played.size());
		}
		shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_off);
		assertIcon(R.drawable.ic_indicator_shuffle_off, controller.get(), R.id.indicator_shuffle);
		assertEquals(PlaybackOrder.SEQUENTIAL, controller.get().getPlaylistMode());
	}

	@Test
	public void repeatCyclesAndIsKeptAcrossARestart() {
		ActivityController<Audio134473> controller = open(Audio134473.class);
		// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
		// toast, which the later "Repeat is off" after the recreate confirms.
		click(controller.get(), R.id.indicator_repeat_box);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(controller.get(), R.id.indicator_repeat_box);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertIcon(R.drawable.ic_indicator_repeat_all, controller.get(), R.id.indicator_repeat);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.recreate();
		idle();
		assertIcon(R.drawable.ic_indicator_repeat_all, controller.get(), R.id.indicator_repeat);
		click(controller.get(), R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The menu sets a mode directly, without cycling through the others.
		shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_single);
		assertIcon(R.drawable.ic_indicator_repeat_one, controller.get(), R.id.indicator_repeat);
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void pausedTimeBlinksAndErrorsShowInTheTitle() {
		Audio134474 screen = open(Audio134474.class).get();
		tapRow(screen, 0);
		click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// Read after the pause; once 500 ms of looper time have passed, the visibility must differ
		// from this value.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());

		// Registered before the tap, so the shadow player throws when it loads row 2's stream.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://stream.example.com:8000/"), new IOException("refused"));
		tapRow(screen, 2);
		assertEquals(PlayerState.Stopped, service.getState());
		// The failure stops the player, names the track in the title label and leaves the time
		// visible, so blinking has ended.
		assertEquals("Unable to play Live Radio.", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		Audio134473 screen = open(Audio134473.class).get();
		tapRow(screen, 1);
		// With repeat off, the end of track 1 moves on to track 2, and the end of the last track
		// stops the player.
		endTrack();
		assertPlaying(2, "Third Tone", screen);
		endTrack();
		assertEquals(PlayerState.Stopped, service.getState());

		// One tap sets ONE_TRACK, so ending track 0 restarts it; a position below
		// Host.TRACK_MILLIS shows it started again.
		click(screen, R.id.indicator_repeat_box);
		tapRow(screen, 0);
		endTrack();
		assertPlaying(0, "First Tone", screen);
		assertTrue(service.getCurrentPosition() < Host.TRACK_MILLIS);
	}

	@Test
	public void aScreenThatComesBackShowsAndTakesOverThePlayersPlaylist() {
		ActivityController<Audio134473> controller = open(Audio134473.class);
		tapRow(controller.get(), 2);
		click(controller.get(), R.id.pause);
		Playlist playing = service.getPlaylist();
		controller.recreate();
		idle();
		Audio134473 screen = controller.get();
		// assertSame checks the recreated screen uses the service's own Playlist object.
		assertSame(playing, screen.playlist);
		assertEquals("Third Tone", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the play button shows and the seek bar stays enabled.
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
		click(screen, R.id.play);
		assertPlaying(2, "Third Tone", screen);
	}

	// --- helpers ---

	private static <T extends Activity> ActivityController<T> open(Class<T> type) {
		// setup takes the activity through create, start and resume; idle then runs the
		// main-thread work they posted.
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		idle();
		return controller;
	}

	/** Audio134477, whose podcast row is expanded from a feed with one episode, ep1. */
	private ActivityController<Audio134477> openWithFeed() throws IOException {
		File feed = tmp.newFolder("feed");
		new FileOutputStream(new File(feed, "ep1.mp3")).close();
		server = new StandInServer(feed);
		server.start();
		server.useAsProxy();
		ActivityController<Audio134477> controller = open(Audio134477.class);
		// The second row is the episode expanded from the feed, which tapRow(a7, 1) later plays as
		// ep1.
		assertTrue(Host.runUntil(() -> controller.get().getListAdapter() != null
				&& controller.get().getListAdapter().getCount() == 2, 10000));
		return controller;
	}

	private static void tapRow(android.app.ListActivity screen, int row) {
		// performItemClick fires the list's item click as a tap would; runStartedServices then
		// runs what it started.
		shadowOf(screen.getListView()).performItemClick(row);
		Host.runStartedServices();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.runStartedServices();
	}

	private void endTrack() {
		// Advances the main looper by one whole track so the end-of-track handling fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
		Host.runStartedServices();
	}

	private void assertPlaying(int index, String title, Activity screen) {
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(title, text(screen, R.id.track_title));
	}

	private static void assertIcon(int drawable, Activity screen, int id) {
		ImageView view = (ImageView) screen.findViewById(id);
		// The icon is checked by the resource id Robolectric records for the drawable.
		assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
