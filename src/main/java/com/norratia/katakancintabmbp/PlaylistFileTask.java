/*
 * Saves a Playlist to an app-private file as one JSON object (its fields, a timestamp and an items
 * array) and reads it back in two steps. First open reads and parses the file and its timestamp,
 * then readPlaylist builds a Playlist from the parsed JSON and stamps it with that timestamp. The
 * state goes from PENDING to RUNNING in begin, then to FINISHED or FAILED in finish or fail. Those
 * two only act on RUNNING, so a CANCELLED written by another thread is never overwritten. A
 * cancelled open returns quietly with json left null, so readPlaylist then gives null.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes a playlist as JSON in a file of the app's private files, on the caller's
 * thread. The timestamp is the time the playlist was last expanded, so a playlist read from a file
 * keeps the file's timestamp when it is saved again. Setting state to CANCELLED from another thread
 * stops a read.
 */
class PlaylistFileTask {
	/**
	 * Volatile so a CANCELLED written by another thread is seen by the read loops in open and
	 * readPlaylist; the is* methods only compare it.
	 */
	volatile TaskState state = TaskState.PENDING;
	/** Epoch milliseconds at which the playlist read by open, or written by save, was expanded. */
	long timestamp;
	/**
	 * Set only by the one-argument constructor and read only by save.
	 */
	private Playlist playlist;
	/**
	 * Parsed file contents; stays null until open has read the whole file and parsed it, which
	 * readPlaylist checks first.
	 */
	private JSONObject json;

	PlaylistFileTask() {
	}

	PlaylistFileTask(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	/**
	 * Reads the file and its timestamp. Throws FileNotFoundException when there is no such file and
	 * another IOException when it can't be read or isn't a saved playlist.
	 */
	void open(Context context, String filename) throws IOException {
		// begin returns false only when the task was cancelled before starting; the early return
		// leaves the state CANCELLED and throws nothing.
		if (!begin())
			return;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each read so a cancel stops within one 8192-byte buffer;
					// returning here skips parsing, the finally still closes the stream, and json
					// stays null.
					if (isCancelled())
						return;
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// The whole file is decoded as UTF-8, as save encodes it; a missing or non-numeric
			// timestamp makes getLong throw JSONException, reported below as not a saved playlist.
			json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
			finish();
		} catch (JSONException e) {
			// fail only turns RUNNING into FAILED, so after a cancel that came first isFailed
			// stays false while the exception is still thrown.
			fail();
			throw new IOException("Not a saved playlist: " + filename, e);
		} catch (IOException e) {
			fail();
			throw e;
		}
	}

	/** The playlist of the file read by open, or null if none was read or the read was cancelled. */
	Playlist readPlaylist(Context context) throws IOException {
		// Also null when a cancel arrives after open finished; the loop below checks again for
		// each item.
		if (json == null || isCancelled())
			return null;
		try {
			// string maps a missing key or a JSON null to Java null, so fields that save left out
			// read back as null.
			Playlist result = new Playlist(string(json, "id"), string(json, "title"));
			result.setDescription(string(json, "description"));
			result.setAuthor(string(json, "author"));
			result.setImageUrl(string(json, "imageUrl"));
			result.setCategory(string(json, "category"));
			result.setVersion(string(json, "version"));
			result.setLanguage(string(json, "language"));
			result.setCreated(string(json, "created"));
			// items is required: a missing or non-array value throws JSONException, which is
			// rethrown as IOException.
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (isCancelled())
					return null;
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "type"), string(o, "uri"), string(o, "title"),
						string(o, "description"));
				item.setArtist(string(o, "artist"));
				item.setAlbum(string(o, "album"));
				item.setYear(string(o, "year"));
				result.add(item);
			}
			result.setExpanded(timestamp);
			return result;
		} catch (JSONException e) {
			throw new IOException("Not a saved playlist", e);
		}
	}

	/** Writes the playlist given to the constructor to the file, replacing it. */
	void save(Context context, String filename) throws IOException {
		if (!begin())
			return;
		// Assigned before any JSON is built, so timestamp holds the playlist's expanded time even
		// when the write then fails.
		timestamp = playlist.getExpanded();
		try {
			JSONObject o = new JSONObject();
			// A null value given to put removes its key, and string() reads a missing key back as
			// null, so null fields survive a save and a read.
			o.put("timestamp", timestamp);
			o.put("id", playlist.getId());
			o.put("title", playlist.getTitle());
			o.put("description", playlist.getDescription());
			o.put("author", playlist.getAuthor());
			o.put("imageUrl", playlist.getImageUrl());
			o.put("category", playlist.getCategory());
			o.put("version", playlist.getVersion());
			o.put("language", playlist.getLanguage());
			o.put("created", playlist.getCreated());
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getItems()) {
				JSONObject i = new JSONObject();
				i.put("type", item.getType());
				i.put("uri", item.getUri());
				i.put("title", item.getTitle());
				i.put("description", item.getDescription());
				i.put("artist", item.getArtist());
				i.put("album", item.getAlbum());
				i.put("year", item.getYear());
				items.put(i);
			}
			o.put("items", items);
			// MODE_PRIVATE replaces any existing file of that name; the JSON is complete before
			// this line, so a JSONException is thrown before the file is opened.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(o.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			finish();
		} catch (JSONException e) {
			fail();
			throw new IOException("Playlist can't be written: " + filename, e);
		} catch (IOException e) {
			fail();
			throw e;
		}
	}

	// A task cancelled before it starts does nothing.
	private synchronized boolean begin() {
		if (state == TaskState.CANCELLED)
			return false;
		state = TaskState.RUNNING;
		return true;
	}

	// A cancel that came in meanwhile is kept.
	private synchronized void finish() {
		if (state == TaskState.RUNNING)
			state = TaskState.FINISHED;
	}

	private synchronized void fail() {
		if (state == TaskState.RUNNING)
			state = TaskState.FAILED;
	}

	private static String string(JSONObject o, String name) {
		// isNull is true for a missing key or JSON null; otherwise optString gives the value as
		// text, so a number 2001 comes back as "2001".
		return o.isNull(name) ? null : o.optString(name);
	}
}
