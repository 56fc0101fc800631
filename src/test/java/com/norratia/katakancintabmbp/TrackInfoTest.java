/*
 * Drives the track-info flow of the three list screens under Robolectric by calling the
 * context-item handler directly, then waits through Host.runUntil for the dialog that has a
 * title_text view. Tags come from ShadowMediaMetadataRetriever entries keyed by a URL or by an
 * asset's descriptor offset. Remote answers come from a StandInServer built per test on a
 * temporary folder and reached as the http proxy. Two tests swap the AsyncTask executor for a
 * list, so background work runs only when the test drains it, and they can place it after a back
 * press or a recreate.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.norratia.katakancintabmbp.stubs.StandInServer;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Row context menu, Track info: the progress dialog, then the info dialog, on each kind of track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private static final String A3_FOLDER = "Audio134473/playlist_595433_495624_134473/";
	/**
	 * The expected multi-line texts below are joined with the JVM's line separator, so they match
	 * only text joined the same way.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null in tests that never call startServer, which is why tearDown checks it before
	 * stopping.
	 */
	private StandInServer server;

	@Before
	public void setUp() {
		Host.install(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void bundledTrackShowsTheTagsTheRetrieverReads() throws Exception {
		// setup() takes the activity through create, start and resume, so its list exists before
		// the menu item is chosen.
		Dialog info = showSecondToneInfo(Robolectric.buildActivity(Audio134473.class).setup());

		assertEquals("Second Tone", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2021", text(info, R.id.year_text));
		assertEquals("A one-second tone at 494 Hz.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamShowsTheStatusItsServerComputed() throws Exception {
		// The server takes the song title from the file name without its extension, so "Evening
		// News" is what the status line reports.
		startServer("Evening News.wav");
		// The host name does not matter, because the proxy delivers the request to the server, and
		// the path / falls into its stream branch.
		new URL("http://stream.example.com:8000/").openStream().close(); // one listener tunes in

		Audio134474 screen = Robolectric.buildActivity(Audio134474.class).setup().get();
		// Row 2 is the Live Radio item, whose info asks the stream server for its status.
		trackInfo(screen, 2);
		Dialog info = awaitInfo();

		// The item title and the stream's song title are separated by one blank line.
		assertEquals("Live Radio" + NL + NL + "Evening News", text(info, R.id.title_text));
		// The server's line: 1 listener, online, peak 1, max 100, 1 unique, 128 kbit/s.
		assertEquals("Stream: online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void streamWithItsServerDownShowsTheItemAndIsNotAskedAgain() throws Exception {
		startServer("Evening News.wav");
		// The server is stopped before the screen opens, but the proxy properties stay set, so the
		// status request fails as it would against a down server.
		server.stop();
		Audio134474 screen = Robolectric.buildActivity(Audio134474.class).setup().get();
		trackInfo(screen, 2);
		Dialog info = awaitInfo();

		// With no status, the title carries no song line and the description is shown instead.
		assertEquals("Live Radio", text(info, R.id.title_text));
		assertEquals("A live radio stream.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));

		info.dismiss();
		// A fresh server gets a new port and an empty request log, so the count below sees only
		// requests made from this point on.
		startServer("Evening News.wav");
		trackInfo(screen, 2);
		assertEquals("Live Radio", text(awaitInfo(), R.id.title_text));
		// Zero status requests show that the screen did not ask this server again after the first
		// failure.
		assertEquals(0, server.requestCount("/7.html"));
	}

	@Test
	public void remoteItemShowsItsTags() throws Exception {
		// The feed then lists a single episode1 item whose enclosure is under /files/ on the
		// requesting host; the tags below are keyed to that URL.
		startServer("episode1.mp3");
		String url = "http://feed.example.com/files/episode1.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
		Audio134477 screen = Robolectric.buildActivity(Audio134477.class).setup().get();
		// Two rows means the feed has loaded: the screen's first item plus the feed's one episode,
		// which is row 1.
		assertTrue(Host.runUntil(() -> screen.playlist != null && screen.playlist.size() == 2, 10000));

		trackInfo(screen, 1);
		Dialog info = awaitInfo();

		// No title tag was added, so the title comes from the feed item, which is the file name
		// without its extension.
		assertEquals("episode1", text(info, R.id.title_text));
		assertEquals("The Hosts", text(info, R.id.artist_text));
		assertEquals("Season 1", text(info, R.id.album_text));
		assertEquals("2022", text(info, R.id.year_text));
	}

	@Test
	public void backDuringTheFetchCancelsItAndNoInfoFollows() {
		List<Runnable> background = new ArrayList<>();
		// Queued tasks run only when the test drains the list, so the fetch cannot finish before
		// the back press.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Audio134473 screen = Robolectric.buildActivity(Audio134473.class).setup().get();
		trackInfo(screen, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		progress.onBackPressed();
		idle();
		// The back press, once the looper has idled, must have cleared the screen's pending load.
		assertNull(screen.loadTask);
		background.forEach(Runnable::run); // the fetch's turn comes after the cancel
		idle();

		assertFalse(progress.isShowing());
		// No info dialog followed the late fetch: the latest dialog is still the progress dialog,
		// and that dialog is gone.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void rotationBringsTheInfoDialogBackWithTheSameText() throws Exception {
		ActivityController<Audio134473> controller = Robolectric.buildActivity(Audio134473.class).setup();
		showSecondToneInfo(controller);

		// recreate destroys and rebuilds the activity as a rotation does; the idle lets the
		// restored dialog show.
		controller.recreate();
		idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Second Tone", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("A one-second tone at 494 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void rotationDuringTheFetchWhileThePlaylistReloadsFetchesAgain() throws Exception {
		startServer("episode1.mp3");
		ActivityController<Audio134477> controller = Robolectric.buildActivity(Audio134477.class).setup();
		assertTrue(Host.runUntil(() -> controller.get().playlist != null, 10000));
		DataSource asset = assetSource("Audio134477/playlist_595433_495624_134477/track_1.wav");
		// Row 0 of this screen is this bundled asset, tagged here with an artist only.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		List<Runnable> background = new ArrayList<>();
		// From here on background work waits in the list, so the first fetch is still pending when
		// the activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		trackInfo(controller.get(), 0);

		// The new screen loads its playlist again while the platform prepares its restored progress
		// dialog, which fetches anew (Robolectric keeps no managed dialog across a recreate).
		controller.recreate();
		// Id 3 is taken as the progress dialog; showing it by hand does what the restore would do.
		controller.get().showDialog(3);
		// Runs every queued task in the order queued: the old fetch, the new one and any playlist
		// load.
		background.forEach(Runnable::run);

		assertEquals("Tone Maker", text(awaitInfo(), R.id.artist_text));
	}

	/** Tags the second bundled track of Audio134473, as the device's retriever would read them, and opens its info. */
	private Dialog showSecondToneInfo(ActivityController<Audio134473> controller) throws Exception {
		DataSource asset = assetSource(A3_FOLDER + "track_2.wav");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Second Tone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		trackInfo(controller.get(), 1);
		return awaitInfo();
	}

	/** The retriever's name for a bundled file: it knows an asset by its descriptor's start offset. */
	private static DataSource assetSource(String path) throws Exception {
		// The transform is global and names every descriptor by its start offset, so the asset the
		// app opens maps to the same key built here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		return DataSource.toDataSource("asset@" + RuntimeEnvironment.getApplication().getAssets().openFd(path).getStartOffset());
	}

	/** Serves a folder holding one audio file, as the proxy for every http URL. */
	private void startServer(String audioFile) throws Exception {
		File folder = tmp.newFolder();
		// The bytes are all zero; the server uses only the file's name and extension, for the
		// feed, the content type and the song title.
		Files.write(new File(folder, audioFile).toPath(), new byte[256]);
		server = new StandInServer(folder);
		server.start();
		server.useAsProxy();
	}

	/** Long-press on a row, then Track info (group 6; the item id is the row). */
	private static void trackInfo(Activity screen, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		// The handler is called directly, so no context menu is built or shown.
		screen.onContextItemSelected(item);
	}

	/** Waits until the info dialog (dialog 2) is up. */
	private static Dialog awaitInfo() {
		assertTrue(Host.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The latest dialog may still be the progress dialog; only the info layout has
			// title_text, so that view tells the two apart.
			return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
		}, 10000));
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a line of the info dialog, or null when the line is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Throws NullPointerException if the dialog has no view with this id.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void idle() {
		// Runs the main-looper tasks that are due, since posted work does not run on its own under
		// Robolectric's paused looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
