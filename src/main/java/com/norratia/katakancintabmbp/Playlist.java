/*
 * Keeps the tracks in list order and, under shuffle, a separate list of item indices that next and
 * previous walk. currentIndex always names a list index, never a position in that order; itemAt
 * and positionOf translate between the two, so every move works the same in either order. The
 * repeat mode decides what happens at the ends, and playerState is a copy of the player's state
 * kept for display. No method synchronizes, so use from several threads needs outside locking.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled), a repeat
 * mode and a copy of the player's state. The id is also the asset folder of bundled tracks.
 */
public final class Playlist {
	/**
	 * Shared by all playlists for shuffling.
	 */
	private static final Random RANDOM = new Random();

	private final String id;
	private final String title;
	private String description;
	private String author;
	private String imageUrl;
	private String category;
	private String version;
	private String language;
	private String created;
	/** Epoch milliseconds at which the tracks were expanded: when it was made, or as saved. */
	private long expanded = System.currentTimeMillis();

	/**
	 * The list order is insertion order; getItems returns this list itself, not a copy.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indices in play order; null plays them in list order. */
	private List<Integer> order;
	/**
	 * setCurrentIndex stores any value unchecked; next and previous treat an invalid one as no
	 * current track.
	 */
	private int currentIndex = -1;
	private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** True when any track type in the resource array is "podcast", a feed that must be expanded. */
	static boolean needsExpansion(Context context, int typesArrayRes, int filesArrayRes) {
		// Stops at the first podcast type; an empty types array gives false.
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (AudioPlayerType.of(type) == AudioPlayerType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}

	/** Bundled tracks are opened from assets/<folder>/; the folder is the id. */
	public String getFolder() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCreated() {
		return created;
	}

	long getExpanded() {
		return expanded;
	}

	void setExpanded(long expanded) {
		this.expanded = expanded;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void add(AudioItem item) {
		items.add(item);
		// Under shuffle the new index goes to the end of the play order, so the new item plays
		// after all earlier ones rather than at a random place.
		if (order != null) {
			order.add(items.size() - 1);
		}
	}

	public List<AudioItem> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null for a bad index. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	/** -1 when no track is current. */
	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item, -1 if absent. */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, -1 if absent. */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	private int itemAt(int position) {
		// Maps a play position to a list index; with no order the two are equal.
		return order == null ? position : order.get(position);
	}

	private int positionOf(int index) {
		// Maps a list index to its play position by a linear search of the order, giving -1 when
		// the order lacks it.
		return order == null ? index : order.indexOf(index);
	}

	/**
	 * Moves to the next track in play order. An AUTOMATIC move (end of a track) under ONE_TRACK
	 * stays on the track; at the end of the list only ALL_TRACKS wraps to the start. Returns false
	 * when there is no next track (the index is then unchanged), true when there is one to play.
	 */
	boolean next(NextTrigger trigger) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		// With no valid current track, the first track in play order becomes current, whatever the
		// trigger or repeat mode.
		if (!isValidIndex(currentIndex)) {
			currentIndex = itemAt(0);
			return true;
		}
		// A MANUAL move under ONE_TRACK still advances as below.
		if (trigger == NextTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Example: sequential, 3 items, current 2: position 3 is past the end, so without
		// ALL_TRACKS false is returned and 2 stays current; under ALL_TRACKS position 0 makes item
		// 0 current.
		int position = positionOf(currentIndex) + 1;
		if (position >= count) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = itemAt(position);
		return true;
	}

	/** Moves to the previous track in play order; only ALL_TRACKS wraps from the first to the last. */
	void previous() {
		int count = items.size();
		if (count == 0) {
			return;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = itemAt(0);
			return;
		}
		// Example: order [2, 0, 1] with current 0: position 1 - 1 = 0 makes item 2 current; from
		// item 2, position -1 wraps to item 1 only under ALL_TRACKS.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return;
			}
			position = count - 1;
		}
		currentIndex = itemAt(position);
	}

	PlaybackOrder getPlaybackOrder() {
		return playbackOrder;
	}

	/** SEQUENTIAL plays the list order; switching to SHUFFLE makes a shuffled order. */
	void setPlaybackOrder(PlaybackOrder playbackOrder) {
		if (playbackOrder == PlaybackOrder.SHUFFLE) {
			// Choosing SHUFFLE again while a shuffled order exists keeps that order, so the rest
			// of the play order is not reshuffled; a shuffle with no order yet builds one.
			if (this.playbackOrder != PlaybackOrder.SHUFFLE || order == null) {
				this.playbackOrder = playbackOrder;
				shuffle();
			}
		}
		else {
			this.playbackOrder = PlaybackOrder.SEQUENTIAL;
			// Without the order, positions equal list indices again, so next continues from the
			// current item in list order.
			order = null;
		}
	}

	/**
	 * Makes a new shuffled play order over all items, with the current track first so that the
	 * tracks after it are each played once. Does nothing while the play order is sequential.
	 */
	void shuffle() {
		if (playbackOrder != PlaybackOrder.SHUFFLE) {
			return;
		}
		List<Integer> shuffled = new ArrayList<Integer>();
		// Example: 4 items, current 2: indices 0, 1 and 3 are shuffled, say to 3, 0, 1, and 2 is
		// put in front, giving [2, 3, 0, 1]. With no current track, all indices are shuffled.
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled, RANDOM);
		// A current index outside the list, such as -1, is not added, so the order holds each
		// valid index exactly once.
		if (isValidIndex(currentIndex)) {
			shuffled.add(0, currentIndex);
		}
		order = shuffled;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	/** The player's state as last copied from the service; never null. */
	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		// Null becomes Stopped, which keeps the getter's promise.
		this.playerState = playerState == null ? PlayerState.Stopped : playerState;
	}

	/** The same playlist (same id), even as another object; false for null. */
	boolean isSameAs(Playlist other) {
		// Compares ids only; two null ids count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** This very playlist object. */
	boolean matches(Object other) {
		return other == this;
	}

	/** The same items in the same list order. */
	boolean hasSameItems(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Items are compared with AudioItem.isSameTrack, pair by pair in list order; the play
			// order, current index and metadata are not compared.
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}
}
