/*
 * Each test opens a screen, waits until its list has rows, and triggers context-menu entries by
 * group and row position with RoboMenuItem. Setting a default sound is checked by waiting for the
 * service's RINGTONE_SET broadcast, then reading the default URI, its MediaStore flag column and
 * its bytes. A refusal is checked by its toast text and by no service having been started. Share,
 * About and Go to current track are reached through options items.
 */
package com.norratia.katakancintabmbp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockListActivity;
import com.norratia.katakancintabmbp.stubs.StandInServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone / notification / alarm, Share, About and Go to current track, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareAboutTest {
	/**
	 * Prefix of the service's broadcast actions, e.g. SERVICE + "RINGTONE_SET".
	 */
	private static final String SERVICE = "com.norratia.katakancintabmbp.SetRingtoneService.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The device's part: external storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.install(app);
	}

	private <T extends SherlockListActivity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// Rows can arrive after setup, so this waits up to 10 s until the adapter has at least
		// one.
		Host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0, 10000);
		return activity;
	}

	/** The context-menu entry of group `group` on the row at `position`. */
	private static RoboMenuItem row(int group, int position) {
		// The item ID is the row position, and the group picks the action: these tests use 1 for
		// ringtone, 2 for notification, 3 for alarm and 4 for share.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private boolean sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private byte[] asset(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/** Chooses the entry on a row and checks the default sound of that type is a copy of `track`. */
	private void setsDefault(SherlockListActivity screen, int group, int position, int type, String flag,
			byte[] track) throws IOException {
		// Clearing first stops a RINGTONE_SET from an earlier call satisfying the wait below.
		shadowOf(app).clearBroadcastIntents();
		screen.onContextItemSelected(row(group, position));
		assertTrue(Host.runUntil(() -> sent(SERVICE + "RINGTONE_SET"), 10000));

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default must point to an entry under the external MediaStore audio URI.
		assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		try (Cursor entry = app.getContentResolver().query(uri, new String[] {flag}, null, null, null);
				InputStream copy = app.getContentResolver().openInputStream(uri)) {
			// The entry's flag column must be 1, and its content must be byte-for-byte the
			// expected track.
			assertTrue(entry.moveToFirst());
			assertEquals(1, entry.getInt(0));
			assertArrayEquals(track, copy.readAllBytes());
		}
	}

	private void ringtoneFromRow0(SherlockListActivity screen, Playlist playlist) throws IOException {
		// A bundled track's asset path is the playlist folder, a slash and the item's URI.
		setsDefault(screen, 1, 0, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
				asset(playlist.getFolder() + "/" + playlist.getItem(0).getUri()));
	}

	@Test
	public void ringtoneOnABundledTrackOfEachScreenAndOnARemoteFile() throws IOException {
		// Audio134477's podcast feed, and its episode, come from the stand-in server.
		File feed = tmp.newFolder();
		// The remote episode gets the bytes of a bundled WAV, so the copy that is set as default
		// can be compared with them.
		byte[] episode = asset("Audio134473/playlist_595433_495624_134473/track_2.wav");
		Files.write(new File(feed, "episode.wav").toPath(), episode);
		StandInServer server = new StandInServer(feed);
		server.start();
		server.useAsProxy();
		try {
			Audio134473 a3 = open(Audio134473.class);
			ringtoneFromRow0(a3, a3.playlist);
			Audio134474 a4 = open(Audio134474.class);
			ringtoneFromRow0(a4, a4.playlist);
			Audio134477 a7 = open(Audio134477.class);
			ringtoneFromRow0(a7, a7.playlist);
			// Row 1 of Audio134477 is the feed's episode, a remote file.
			setsDefault(a7, 1, 1, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, episode);
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void notificationAndAlarmSetTheirDefaults() throws IOException {
		Audio134473 screen = open(Audio134473.class);
		byte[] track = asset(screen.playlist.getFolder() + "/" + screen.playlist.getItem(1).getUri());
		setsDefault(screen, 2, 1, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, track);
		setsDefault(screen, 3, 1, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, track);
	}

	@Test
	public void ringtoneOnALiveStreamIsRefused() {
		Audio134474 screen = open(Audio134474.class);
		// Row 2 of Audio134474 is the live stream, as the share test's text shows.
		screen.onContextItemSelected(row(1, 2));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// No default ringtone was written, so none exists.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void ringtoneWithoutTelephonyIsRefused() {
		Audio134473 screen = open(Audio134473.class);
		// A phone type of NONE makes the screen refuse a ringtone before it starts the service.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.onContextItemSelected(row(1, 0));
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void withoutExternalStorageTheStorageMessageShows() {
		Audio134473 screen = open(Audio134473.class);
		// Unmounted after the screen opened, so only the notification request meets the missing
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.onContextItemSelected(row(2, 0));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private static void assertShares(String text, Intent intent) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFromTheOptionsItemAndFromARow() {
		Audio134474 screen = open(Audio134474.class);
		// Nothing plays yet: the options item shares the app's name.
		shadowOf(screen).clickMenuItem(R.id.share);
		// Nothing has played, so the share text holds only the app's name.
		assertShares("Listening to Katakan Cinta", shadowOf(screen).getNextStartedActivity());
		// A stream's row shares its title and URL.
		screen.onContextItemSelected(row(4, 2));
		assertShares("Listening to Live Radio http://stream.example.com:8000/", shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheAppNameAndVersion() throws Exception {
		Audio134473 screen = open(Audio134473.class);
		shadowOf(screen).clickMenuItem(R.id.about);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("About Katakan Cinta", shadowOf(dialog).getTitle().toString());
		// versionName of the manifest
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		Audio134474 screen = open(Audio134474.class);
		// Nothing has played, so Go to current track only shows the no_current_track toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
