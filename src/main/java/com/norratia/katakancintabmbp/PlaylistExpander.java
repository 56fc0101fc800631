/*
 * Collects playlist metadata and four track arrays through chained setters, then build walks the
 * arrays by index, turning each entry into one AudioItem or, for a podcast, into the enclosures of
 * its fetched RSS feed. state moves from PENDING to RUNNING to FINISHED or FAILED, except that
 * cancel sets CANCELLED at any point and that always wins. build checks for a cancel before it
 * starts, after each track and at the end, and fetchFeed checks after connecting and at each
 * parser event. The volatile connection lets cancel break off a feed download from another thread.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist from four parallel arrays of track files, titles, descriptions and type words.
 * An asset, remote or live track becomes one item; a podcast track is a feed URL, fetched while
 * building, and becomes one remote item per enclosure of the feed. The playlist id is its folder,
 * where bundled tracks are opened from. A screen uses it as a builder on its own thread; a playlist
 * manager builds on its worker thread and may cancel from another thread, which also breaks off a
 * feed download. build returns null when it fails or is cancelled.
 */
class PlaylistExpander {
	/**
	 * Connect and read timeouts of 30 seconds for each feed request.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Playlist id and folder; with the Context constructor it stays null until folder is called.
	 */
	private String id;
	private String title;
	private String description;
	private String author;
	private String imageUrl;
	private String category;
	private String version;
	private String language;
	private String created;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;
	/** AUTOMATIC, the only order, keeps the order of the arrays. */
	private PlaylistOrder order = PlaylistOrder.AUTOMATIC;
	private PlaybackOrder playbackOrder;
	private RepeatMode repeatMode;
	/** Class name of the screen the playlist is built for. */
	private String owner;
	/**
	 * Volatile so that other threads see changes; transitions that must not lose a cancel are made
	 * under this object's lock.
	 */
	private volatile TaskState state = TaskState.PENDING;
	/**
	 * Non-null only while fetchFeed has a request open, so cancel has something to disconnect.
	 */
	private volatile HttpURLConnection connection;

	/** A screen's builder: the folder, and the arrays through resources, are set next. */
	PlaylistExpander(Context context) {
	}

	/** A manager's expander of the playlist with this id (its folder) and title. */
	PlaylistExpander(String id, String title) {
		this.id = id;
		this.title = title;
	}

	PlaylistExpander folder(String folder) {
		this.id = folder;
		return this;
	}

	PlaylistExpander resources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources r = context.getResources();
		return addTracks(r.getStringArray(filesId), r.getStringArray(titlesId), r.getStringArray(descriptionsId),
				r.getStringArray(typesId));
	}

	PlaylistExpander setOrder(PlaylistOrder order) {
		this.order = order;
		return this;
	}

	PlaylistExpander shuffleMode(PlaybackOrder playbackOrder) {
		this.playbackOrder = playbackOrder;
		return this;
	}

	PlaylistExpander repeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistExpander setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistExpander setAuthor(String author) {
		this.author = author;
		return this;
	}

	PlaylistExpander setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		return this;
	}

	PlaylistExpander setCategory(String category) {
		this.category = category;
		return this;
	}

	PlaylistExpander setVersion(String version) {
		this.version = version;
		return this;
	}

	PlaylistExpander setLanguage(String language) {
		this.language = language;
		return this;
	}

	PlaylistExpander setCreated(String created) {
		this.created = created;
		return this;
	}

	/** Item i of each array describes track i. */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		// Stored as given, not copied. build reads trackTypes at each files index, and titles and
		// descriptions at each non-podcast one, so a shorter array throws
		// ArrayIndexOutOfBoundsException.
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/** The playlist, its podcast feeds fetched; null when a feed fails or on a cancel. */
	Playlist build() {
		// Testing and setting under the lock means a cancel lands either before, making build
		// return null at once, or after, where the later checks see it.
		synchronized (this) {
			if (state == TaskState.CANCELLED)
				return null;
			state = TaskState.RUNNING;
		}
		// Without a title the id is used: folder "lessons" and no title give the title "lessons".
		Playlist playlist = new Playlist(id, title != null ? title : id);
		playlist.setDescription(description);
		playlist.setAuthor(author);
		playlist.setImageUrl(imageUrl);
		playlist.setCategory(category);
		playlist.setVersion(version);
		playlist.setLanguage(language);
		playlist.setCreated(created);
		try {
			// A null files array builds an empty playlist.
			for (int i = 0; files != null && i < files.length; i++) {
				if (AudioPlayerType.of(trackTypes[i]) == AudioPlayerType.PODCAST) {
					for (AudioItem item : fetchFeed(files[i]))
						playlist.add(item);
				} else {
					playlist.add(new AudioItem(trackTypes[i], files[i], titles[i], descriptions[i]));
				}
				// Checked after every track, so a cancel stops the build before the next feed is
				// fetched.
				if (isCancelled())
					return null;
			}
		} catch (IOException e) {
			// A failed feed fails the whole build; no partial playlist is returned.
			e.printStackTrace();
			end(TaskState.FAILED);
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			end(TaskState.FAILED);
			return null;
		}
		// Applied after all items are added, so a shuffle covers every track; with no current
		// index yet, all of them are shuffled.
		if (playbackOrder != null)
			playlist.setPlaybackOrder(playbackOrder);
		if (repeatMode != null)
			playlist.setRepeatMode(repeatMode);
		// end leaves CANCELLED in place, and the check after it returns null for a cancel that
		// came at any time up to here.
		end(TaskState.FINISHED);
		return isCancelled() ? null : playlist;
	}

	/** Stops a build at its next step; a feed being downloaded is broken off. */
	void cancel() {
		synchronized (this) {
			// Set before the disconnect, so the thread woken by the broken connection already sees
			// the cancel.
			state = TaskState.CANCELLED;
		}
		// Read once into a local, since fetchFeed may clear the field at any moment.
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	// A cancel that came in meanwhile is kept.
	private synchronized void end(TaskState result) {
		if (state == TaskState.RUNNING)
			state = result;
	}

	/** One remote item per enclosure of the RSS feed at url, titled and described by its item. */
	private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
		List<AudioItem> items = new ArrayList<AudioItem>();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Published before connecting, so that cancel can disconnect it while connect or a read is
		// blocked.
		connection = c;
		try {
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			// An IOException caused by cancel's disconnect also reaches build's catch, where end
			// keeps CANCELLED, so the result is still null.
			c.connect();
			// A cancel while connecting may have come before there was a socket to close.
			if (isCancelled())
				return items;
			// Any status other than 200 fails the build through this IOException.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Feed " + url + " answered HTTP " + c.getResponseCode());
			InputStream in = c.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, getName returns names as written, prefix included, so only
				// unprefixed item, title, description and enclosure tags match.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// A null encoding lets the parser take it from the document.
				parser.setInput(in, null);
				boolean inItem = false;
				String itemTitle = null;
				String itemDescription = null;
				List<String> enclosures = new ArrayList<String>();
				// A cancel ends the loop at the next event and returns the items finished so far;
				// build then sees the cancel and returns null.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							// Starting a new item clears what an earlier one left, so a title or
							// description never carries over.
							inItem = true;
							itemTitle = null;
							itemDescription = null;
							enclosures.clear();
						} else if (inItem && "title".equals(name)) {
							// nextText reads up to the matching end tag and returns the element's
							// text.
							itemTitle = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							itemDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(name)) {
							String enclosure = parser.getAttributeValue(null, "url");
							if (enclosure != null)
								enclosures.add(enclosure);
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						// Items are added only when an item ends, one per enclosure, each with
						// that item's title and description; an item with two enclosures gives two
						// remote items with the same title, and one with none adds nothing.
						inItem = false;
						for (String enclosure : enclosures)
							items.add(new AudioItem("remote", enclosure, itemTitle, itemDescription));
					}
				}
			} finally {
				in.close();
			}
		} catch (RuntimeException e) {
			// A disconnect from cancel() can leave HttpURLConnection halfway through a request.
			if (!isCancelled())
				throw e;
		} finally {
			// Cleared on every path, so a later cancel finds no connection and only sets the
			// state.
			connection = null;
			c.disconnect();
		}
		return items;
	}
}
