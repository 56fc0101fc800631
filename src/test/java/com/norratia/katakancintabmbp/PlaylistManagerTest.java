/*
 * Tests drive the playlist managers, each an IntentService, by building action intents from a
 * package prefix, a manager token and an action name, then running onHandleIntent directly on the
 * test thread. Results are read back from each manager's stored status and from the broadcasts it
 * sends. Each manager keeps its current playlist in static state, so setUp clears all four before
 * every test. The screen tests open Audio134477, and runManagers delivers every service start the
 * screen queued. A StandInServer, set as the HTTP proxy, serves a temporary folder as the podcast
 * feed and counts the requests it gets.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers by intent, and Audio134477's saved, expanded and refreshed playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Ends with a dot so a token and suffix can be appended directly, e.g. PKG +
	 * "Audio134473.PlaylistManager.action.LOAD".
	 */
	private static final String PKG = "com.norratia.katakancintabmbp.";
	/**
	 * Prefix of every extra key; request, expandRequest and broadcasts all build keys from it,
	 * e.g. EXTRA + "FILENAME".
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), a max age that no save made during a test can
	 * exceed.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Holds the feed folders; JUnit creates a new one for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * Set only by serve, so it stays null in tests without a feed, and tearDown checks before
	 * stopping it.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
		// The current playlists are static, so without these resets one test's playlist would
		// still be loaded in the next.
		Audio134473_PlaylistManager.setCurrentPlaylist(null);
		Audio134477_PlaylistManager.setCurrentPlaylist(null);
		Audio138943_PlaylistManager.setCurrentPlaylist(null);
		Audio140859_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		// Both serve and the cancel test set these proxy properties, so they are cleared to let
		// later tests connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// --- the managers, started by intent ---

	@Test
	public void loadTellsFreshFromStaleMissingAndBroken() throws Exception {
		// A save followed by a load within a day's max age gives FRESH, and the loaded playlist
		// has the saved folder and item.
		Audio134473_PlaylistManager.setCurrentPlaylist(playlist("A/one", "x.wav"));
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "SAVE", "one.json"));
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "LOAD", "one.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.FRESH, Audio134473_PlaylistManager.readStatus(app));
		assertEquals("PLAYLIST_LOADED", lastBroadcast("Audio134473"));
		assertEquals("A/one", Audio134473_PlaylistManager.getCurrentPlaylist().getFolder());
		assertEquals("x.wav", Audio134473_PlaylistManager.getCurrentPlaylist().getItem(0).getUri());

		Audio138943_PlaylistManager.setCurrentPlaylist(playlist("B/two", "y.wav"));
		handle(Audio138943_PlaylistManager.class, request("Audio138943", "SAVE", "two.json"));
		// Sleeping 30 ms against a 10 ms max age makes the saved file too old, so the load reports
		// STALE, and the broadcast carries that status.
		Thread.sleep(30);
		handle(Audio138943_PlaylistManager.class, request("Audio138943", "LOAD", "two.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PlaylistStatus.STALE, Audio138943_PlaylistManager.getStoredStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", lastBroadcast("Audio138943"));

		// A file that was never written gives NOT_FOUND, while a file holding non-JSON text gives
		// ERROR_LOADING.
		handle(Audio140859_PlaylistManager.class, request("Audio140859", "LOAD", "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", lastBroadcast("Audio140859"));

		// Mode 0 is Context.MODE_PRIVATE, and openFileOutput writes into the same files dir that
		// SAVE writes to and the last test reads.
		FileOutputStream out = app.openFileOutput("broken.json", 0);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		handle(Audio140859_PlaylistManager.class, request("Audio140859", "LOAD", "broken.json"));
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", lastBroadcast("Audio140859"));
	}

	@Test
	public void resavedPlaylistKeepsTheTimeItWasExpanded() throws Exception {
		// The first save is made at time t, and the load and re-save come at least 300 ms later. A
		// 150 ms max age can therefore only yield STALE if the re-save kept time t instead of
		// stamping its own time.
		Audio134473_PlaylistManager.setCurrentPlaylist(playlist("A/one", "x.wav"));
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "SAVE", "one.json"));
		Thread.sleep(300);
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "LOAD", "one.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		// The screen saves what it loaded, as its receiver and onStop do.
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "SAVE", "one.json"));
		handle(Audio134473_PlaylistManager.class, request("Audio134473", "LOAD", "one.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 150L));
		assertEquals(PlaylistStatus.STALE, Audio134473_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandBuildsFromTheArraysThenSaves() throws Exception {
		// This playlist gives only the folder; the items come from the Audio134474 resource arrays
		// that expandRequest names.
		Audio140859_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).folder("Audio134474/pl").build());
		handle(Audio140859_PlaylistManager.class, expandRequest("Audio140859", "Audio134474", "four.json"));
		// EXPAND with SAVE_AFTER_EXPANDING sends both broadcasts in this order, and the file
		// four.json must then exist.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts("Audio140859"));
		assertEquals(PlaylistStatus.SAVED, Audio140859_PlaylistManager.getStatus(app));
		Playlist expanded = Audio140859_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio134474/pl", expanded.getFolder());
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Live Radio"), titles(expanded));
		// The third array entry is a stream, which the expanded item must still report as one.
		assertTrue(expanded.getItem(2).isStream());
		assertTrue(new File(app.getFilesDir(), "four.json").isFile());
	}

	@Test
	public void cancelBreaksOffARunningExpansion() throws Exception {
		// The feed's server takes the request and never answers.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Routing the HTTP proxy to the silent socket sends the feed request there, so the
		// expansion blocks waiting for a reply.
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		// The worker thread and the CANCEL below share this one instance, so the cancel reaches
		// the manager that is doing the expansion.
		final Audio138943_PlaylistManager manager = Robolectric.buildService(Audio138943_PlaylistManager.class).create().get();
		Audio138943_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).folder("Audio134477/pl").build());
		final Intent expand = expandRequest("Audio138943", "Audio134477", "c.json");
		Thread worker = new Thread(new Runnable() {
			public void run() {
				manager.onHandleIntent(expand);
			}
		});
		worker.start();
		// accept returns only after the worker has sent its feed request, so CANCEL is never sent
		// before the expansion is under way.
		Socket feedRequest = silent.accept();
		// Closed first, so that the HTTP client's one retry of the broken-off request is refused at once.
		silent.close();
		// CANCEL goes through onStartCommand on this thread while the worker is still inside
		// onHandleIntent.
		manager.onStartCommand(request("Audio138943", "CANCEL", null), 0, 1);
		// The 10 s bound turns a cancel that does nothing into a failed assertion instead of a
		// hung run.
		worker.join(10000);
		feedRequest.close();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio138943_PlaylistManager.getStoredStatus(app));
		// A LOAD after the cancel also reports cancelled, the expansion's save never happened, and
		// so c.json does not exist.
		manager.onHandleIntent(request("Audio138943", "LOAD", "c.json"));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), broadcasts("Audio138943"));
		assertFalse(new File(app.getFilesDir(), "c.json").exists());
	}

	// --- Audio134477, whose podcast track needs expansion ---

	@Test
	public void screenShowsTheFeedThenTheSavedRowsWithinADay() throws Exception {
		// The feed folder holds two episode files, and each becomes a row titled with its file
		// name minus the extension, after the bundled track.
		serve(feedFolder("one", "ep1.mp3", "ep2.mp3"));
		ActivityController<Audio134477> first = Robolectric.buildActivity(Audio134477.class).setup();
		runManagers();
		assertEquals(Arrays.asList("Welcome Tone", "ep1", "ep2"), rows(first.get()));
		assertEquals(1, server.requestCount("/podcast.xml"));
		// After the screen is destroyed, runManagers delivers what its stop started, so the
		// playlist is saved before the second screen opens.
		first.pause().stop().destroy();
		runManagers();

		ActivityController<Audio134477> second = Robolectric.buildActivity(Audio134477.class).setup();
		runManagers();
		assertEquals(Arrays.asList("Welcome Tone", "ep1", "ep2"), rows(second.get()));
		// The count is still 1 because the second screen loaded the saved rows, which are less
		// than a day old, and did not fetch the feed again.
		assertEquals(1, server.requestCount("/podcast.xml"));
		assertEquals("asset", ((AudioItem) second.get().getListAdapter().getItem(0)).getType());
	}

	@Test
	public void refreshShowsTheFeedsNewRows() throws Exception {
		serve(feedFolder("one", "ep1.mp3"));
		Audio134477 screen = Robolectric.buildActivity(Audio134477.class).setup().get();
		runManagers();
		// The served folder changes before the refresh, so the refreshed rows show that the feed
		// was fetched again.
		server.setFolder(feedFolder("two", "ep3.mp3", "ep4.mp3"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh is pending, the menu item carries an action view; it must be gone
		// again once the managers have run.
		assertNotNull(refreshItem(screen).getActionView());
		runManagers();
		assertEquals(Arrays.asList("Welcome Tone", "ep3", "ep4"), rows(screen));
		assertNull(refreshItem(screen).getActionView());
	}

	@Test
	public void returningReloadsASavedPlaylistAndExpandsAnExpandedOne() throws Exception {
		serve(feedFolder("one", "ep1.mp3"));
		ActivityController<Audio134477> screen = Robolectric.buildActivity(Audio134477.class).setup();
		runManagers();
		// The first opening expands and saves, which leaves the status at SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio134477_PlaylistManager.readStatus(app));
		screen.pause().stop();
		runManagers();
		// Cleared so that the list read below holds only what the return to the screen started.
		shadowOf(app).clearStartedServices();
		screen.restart().start().resume();
		List<String> started = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getAllStartedServices())
			started.add(intent.getAction());
		assertTrue(started.contains(PKG + "Audio134477.PlaylistManager.action.LOAD"));
		runManagers();
		// Returning with SAVED status starts a LOAD, not an expansion, so the feed count stays at
		// 1.
		assertEquals(1, server.requestCount("/podcast.xml"));

		// Writing EXPANDED under the STATUS key of the manager's preferences makes the next return
		// expand again, which fetches the new folder and shows its single episode.
		app.getSharedPreferences(PKG + "Audio134477.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
		server.setFolder(feedFolder("two", "ep2.mp3"));
		screen.pause().stop().restart().start().resume();
		runManagers();
		assertEquals(2, server.requestCount("/podcast.xml"));
		assertEquals(Arrays.asList("Welcome Tone", "ep2"), rows(screen.get()));
	}

	@Test
	public void listKeepsItsPositionWhenTheScreenComesBack() throws Exception {
		String[] episodes = new String[40];
		// With %02d the names run ep00 to ep39, which sort in play order and give a list long
		// enough to scroll.
		for (int i = 0; i < episodes.length; i++)
			episodes[i] = String.format("ep%02d.mp3", i);
		serve(feedFolder("many", episodes));
		ActivityController<Audio134477> first = Robolectric.buildActivity(Audio134477.class).setup();
		runManagers();
		first.get().getListView().setSelection(25);
		// setSelection takes effect only after the main looper runs, and only then does the first
		// visible position move off 0.
		shadowOf(Looper.getMainLooper()).idle();
		int shown = first.get().getListView().getFirstVisiblePosition();
		assertTrue(shown > 0);
		first.pause().stop().destroy();
		runManagers();

		ActivityController<Audio134477> second = Robolectric.buildActivity(Audio134477.class).setup();
		runManagers();
		// The reopened screen restores the first visible position that the first screen had when
		// it was destroyed.
		assertEquals(shown, second.get().getListView().getFirstVisiblePosition());
	}

	@Test
	public void serverDownEndsWithNoRowsAndNoSpinner() throws Exception {
		serve(feedFolder("one", "ep1.mp3"));
		// The server is stopped while still set as the proxy, so the feed fetch fails.
		server.stop();
		Audio134477 screen = Robolectric.buildActivity(Audio134477.class).setup().get();
		runManagers();
		// A failed expansion ends with ERROR_EXPANDING, an empty list and the spinner removed.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio134477_PlaylistManager.readStatus(screen));
		assertEquals(0, rows(screen).size());
		assertNull(refreshItem(screen).getActionView());
	}

	// --- helpers ---

	private static Playlist playlist(String folder, String file) {
		// The folder is passed for both constructor arguments, and the single item is an asset
		// with fixed title and description.
		Playlist p = new Playlist(folder, folder);
		p.add(new AudioItem("asset", file, "T", "D"));
		return p;
	}

	private static Intent request(String token, String action, String filename) {
		// For example, request("Audio134473", "LOAD", "one.json") gives the action PKG +
		// "Audio134473.PlaylistManager.action.LOAD" with a FILENAME extra. A null filename, as
		// CANCEL uses, adds no extra.
		Intent intent = new Intent(PKG + token + ".PlaylistManager.action." + action);
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private static Intent expandRequest(String token, String arrays, String filename) throws Exception {
		Intent intent = request(token, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		String[] names = {"files", "titles", "descriptions", "types"};
		// Each resource ID is read by reflection from R.array; arrays "Audio134474" with kind
		// FILES reads field Audio134474_track_files, and a missing field throws.
		for (int i = 0; i < kinds.length; i++)
			intent.putExtra(EXTRA + kinds[i] + "_RES_ID", R.array.class.getField(arrays + "_track_" + names[i]).getInt(null));
		return intent;
	}

	/** Hands the request to a new manager as its worker thread would. */
	private <T extends IntentService> void handle(Class<T> cls, Intent intent) throws Exception {
		// create() runs onCreate, and onHandleIntent is then called through reflection because it
		// is not public.
		T manager = Robolectric.buildService(cls, intent).create().get();
		Method onHandle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandle.setAccessible(true);
		onHandle.invoke(manager, intent);
	}

	/** Broadcasts of one manager, as ACTION or ACTION:STATUS. */
	private List<String> broadcasts(String token) {
		List<String> result = new ArrayList<String>();
		// For example, action prefix + "PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" yields
		// "PLAYLIST_NOT_LOADED:NOT_FOUND", in the order sent.
		String prefix = PKG + token + ".PlaylistManager.broadcast.";
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getAction() != null && i.getAction().startsWith(prefix)) {
				String status = i.getStringExtra(EXTRA + "STATUS");
				result.add(i.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
			}
		}
		return result;
	}

	private String lastBroadcast(String token) {
		List<String> all = broadcasts(token);
		// With no broadcast this throws IndexOutOfBoundsException, which fails the test.
		return all.get(all.size() - 1);
	}

	private static List<String> titles(Playlist p) {
		List<String> result = new ArrayList<String>();
		for (AudioItem item : p.getItems())
			result.add(item.getTitle());
		return result;
	}

	private static List<String> rows(Audio134477 screen) {
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = screen.getListAdapter();
		// A screen with no adapter yet gives an empty list instead of a NullPointerException.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			result.add(((AudioItem) adapter.getItem(i)).getTitle());
		return result;
	}

	private static com.actionbarsherlock.view.MenuItem refreshItem(Audio134477 screen) throws Exception {
		// The field is read by reflection so the tests can see whether the item currently carries
		// a spinner.
		Field f = Audio134477.class.getDeclaredField("refreshMenuItem");
		f.setAccessible(true);
		return (com.actionbarsherlock.view.MenuItem) f.get(screen);
	}

	/** Delivers the requests the screen started, its playlist manager's at once as its worker thread would, until none is left. */
	private void runManagers() throws Exception {
		// Idling first lets the screen's queued main-thread work start its services before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Idling after each delivery queues any services started in response, so the loop runs
		// until a pass starts nothing new.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Audio134477_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
				handle(Audio134477_PlaylistManager.class, intent);
			} else {
				// Every other service gets onStartCommand on the instance that Host.service
				// returns for its class.
				Host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class))
						.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File feedFolder(String name, String... files) throws IOException {
		// newFolder fails on a name already used in the same test, so each call uses a distinct
		// name.
		File folder = tmp.newFolder(name);
		for (String file : files) {
			FileOutputStream out = new FileOutputStream(new File(folder, file));
			out.write(new byte[] {'I', 'D', '3'});
			out.close();
		}
		return folder;
	}

	private void serve(File folder) throws IOException {
		// After useAsProxy, the app's HTTP requests, including the podcast feed, reach this
		// server, which counts them and serves the folder's files.
		server = new StandInServer(folder);
		server.start();
		server.useAsProxy();
	}
}
