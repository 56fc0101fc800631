/*
 * Drives AudioCacheService under Robolectric by sending it intents and recording the broadcasts it
 * sends back, with a StandInServer built on a temporary folder and set up as HTTP proxy. Each test
 * starts with song.mp3 holding 50000 bytes of value 1. One receiver records all seven broadcast
 * names in arrival order, and await and received search that list by action suffix. The tests
 * cover a download, a repeated one, a forced one, an HTML answer, a cancel, a delete, and an index
 * saved by one service instance and loaded by another. Each is checked through broadcasts, extras,
 * files on disk and the service's own queries.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.norratia.katakancintabmbp.stubs.StandInServer;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ServiceController;

/** The audio-cache service driven by its intents: download, cancel, delete, save and load its index. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Package prefix for every name used here: actions are X plus "AudioCache.action." plus a
	 * name, broadcasts X plus "AudioCache.broadcast." plus a name.
	 */
	private static final String X = "com.norratia.katakancintabmbp.";
	/**
	 * Fetched through the proxy; the byte comparisons in the tests show it yields the folder's
	 * song.mp3.
	 */
	private static final String SONG = "http://files.example.com/files/song.mp3";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private StandInServer server;
	private File folder;
	/**
	 * Filled by the receiver in arrival order; tests clear it to look only at later broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
		folder = tmp.newFolder("files");
		Files.write(new File(folder, "song.mp3").toPath(), bytes(1));
		server = new StandInServer(folder);
		server.start();
		server.useAsProxy();
		IntentFilter filter = new IntentFilter();
		// A single receiver for all seven names keeps one ordered list, which names() compares
		// against expected sequences.
		for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
			filter.addAction(X + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
		// Clearing these properties undoes the proxy setup, so later tests are not routed to a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void downloadPutsTheFileInTheCacheFolder() throws Exception {
		String path = download(SONG, false);

		// names() keeps only the text after the last dot, so the list compares against short
		// names.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), names());
		assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
		assertArrayEquals(bytes(1), Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache().isCached(SONG));
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception {
		String path = download(SONG, false);
		// Cleared so the lookups below see only broadcasts of the second request.
		broadcasts.clear();
		start("DOWNLOAD", SONG, false);

		assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		// A count of one shows the second DOWNLOAD was answered from the cache without a new
		// request.
		assertEquals(1, server.requestCount("/files/song.mp3"));
	}

	@Test
	public void forcedDownloadFetchesTheFileAgain() throws Exception {
		String path = download(SONG, false);
		// The server's file now holds bytes of 2, so only a real refetch can change the cached
		// copy.
		Files.write(new File(folder, "song.mp3").toPath(), bytes(2));
		broadcasts.clear();
		download(SONG, true);

		assertEquals(2, server.requestCount("/files/song.mp3"));
		// The cached path stays the same and now holds the new content.
		assertArrayEquals(bytes(2), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void htmlAnswerEndsInError() throws Exception {
		String page = "http://files.example.com/index.html";
		start("DOWNLOAD", page, false);
		Intent error = await("ERROR");

		assertEquals(page, error.getStringExtra(X + "extra.FILE"));
		assertEquals("Unacceptable MIME type text/html", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertEquals(CacheStatus.ERROR, cache().getStatus(page));
		// After the rejection no file is left at the path the cache would have used.
		assertFalse(new File(cache().getFilePath(page)).exists());
	}

	@Test
	public void cancelStopsADownloadInProgress() throws Exception {
		try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.mp3"), "rw")) {
			// 32 << 20 is 33554432 bytes, so the transfer is still running when cancelDownload is
			// called.
			big.setLength(32 << 20);
		}
		String uri = "http://files.example.com/files/big.mp3";
		start("DOWNLOAD", uri, false);
		Host.runStartedServices();
		AudioCacheService service = cache();
		long end = System.currentTimeMillis() + 10000;
		// Runs the main looper for at most ten seconds until the status is DOWNLOADING, so the
		// cancel hits a transfer in progress rather than one not yet begun.
		while (service.getStatus(uri) != CacheStatus.DOWNLOADING && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.cancelDownload(uri);

		assertTrue(Host.runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED, 10000));
		assertNull(received("DOWNLOADED"));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Neither the final file nor its .part file may remain after a cancel.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String path = download(SONG, false);
		start("DELETE", SONG, false);

		// The path in DELETED must be the same one DOWNLOADED reported.
		assertEquals(path, await("DELETED").getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(SONG));
	}

	@Test
	public void savedIndexIsLoadedByANewService() throws Exception {
		// Built by Robolectric directly, not through Host, so the two instances share nothing and
		// the index can only pass through the saved file.
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().setFilePath(SONG, "/somewhere/song.mp3");
		first.get().setCached(SONG, true);
		first.get().setPosition(SONG, 4321);
		// SAVED must arrive before destroy so the file is complete when the second instance loads
		// it.
		first.withIntent(cacheIntent("SAVE_CACHE")).startCommand(0, 1);
		await("SAVED");
		first.destroy();

		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.onStartCommand(new Intent(app, AudioCacheService.class), 0, 1); // no action: nothing to do
		// LOAD_CACHE reads the same test_cache.dat, after which the three values set on the first
		// instance must come back.
		second.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 2);
		await("LOADED");

		assertTrue(second.isCached(SONG));
		assertEquals("/somewhere/song.mp3", second.getFilePath(SONG));
		assertEquals(4321, second.getCacheItem(SONG).position);
	}

	/**
	 * Both index actions name the same file, test_cache.dat, through the FILENAME extra.
	 */
	private Intent cacheIntent(String action) {
		return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FILENAME", "test_cache.dat");
	}

	private String download(String uri, boolean overwrite) {
		start("DOWNLOAD", uri, overwrite);
		return await("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
	}

	private void start(String action, String uri, boolean overwrite) {
		// An explicit intent, action plus component class, so it reaches AudioCacheService; every
		// action carries the FROM_URI and OVERWRITE extras.
		app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.OVERWRITE", overwrite));
	}

	private Intent await(String name) {
		// The name doubles as the assertion message, so a timeout reports which broadcast never
		// came.
		assertTrue(name, Host.runUntil(() -> received(name) != null, 10000));
		return received(name);
	}

	private Intent received(String name) {
		for (Intent intent : broadcasts) {
			// Requires a dot before the name and returns the earliest match, so a test clears the
			// list when the same broadcast can come again.
			if (intent.getAction().endsWith("." + name)) {
				return intent;
			}
		}
		return null;
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// X plus "AudioCache.broadcast.DOWNLOADED" gives DOWNLOADED.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	private static byte[] bytes(int fill) {
		// 50000 bytes all equal to fill, so contents 1 and 2 are easy to tell apart.
		byte[] bytes = new byte[50000];
		Arrays.fill(bytes, (byte) fill);
		return bytes;
	}
}
