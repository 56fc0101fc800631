/*
 * Handles one intent per request and reads its AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras,
 * all named under PREFIX. It opens the track, inserts a MediaStore entry flagged for the chosen
 * type, copies the bytes through the entry's output stream, and makes the entry the system default
 * of that type. Exactly one broadcast goes out per request, PREFIX plus RINGTONE_SET or PREFIX
 * plus ERROR, because the result is only set once the last step has returned.
 */
package com.norratia.katakancintabmbp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: adds an entry marked as that
 * kind to the MediaStore, in the shared folder for that kind of sound, copies the track into it (a
 * bundled one from assets/<folder>/<file>, a remote one from its URL) and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when it cannot. Requests are handled one at a time off the main
 * thread.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extra names read and of the broadcast actions sent, so both stay in this
	 * class's namespace.
	 */
	static final String PREFIX = "com.norratia.katakancintabmbp.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE; any value other than alarm or notification gets the
		// ringtones folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless setActualDefaultRingtoneUri returns, so a throw at any earlier step
		// ends in the ERROR broadcast.
		String result = "ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// Opened before the MediaStore entry is made, so a track that cannot be read fails
			// before any entry is inserted.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
					: ((HttpURLConnection) new URL(item.getUri()).openConnection()).getInputStream();

			// The MediaStore writes the copy into the shared folder given as RELATIVE_PATH.
			ContentValues values = new ContentValues();
			// The display name is the last segment of the item's URI, so tones/bell.mp3 gives
			// bell.mp3.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.getUri()).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// For the three known types exactly one flag is true, matching the folder chosen
			// above.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, getContentResolver().openOutputStream(entry));
			RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
			result = "RINGTONE_SET";
		}
		catch (IOException | RuntimeException e) {
			// ERROR: the track could not be read or stored, or the app may not change the settings.
		}
		Intent broadcast = new Intent(PREFIX + result);
		// CATEGORY_DEFAULT is added so receivers whose filters list that category match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			// Both streams are closed in finally, out first, so a failed read or write still
			// closes them.
			out.close();
			in.close();
		}
	}
}
