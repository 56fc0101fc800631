/*
 * Immutable value that MetadataTask builds from a parsed status line, or the shared EMPTY instance
 * when none could be read; the fields are set once and only read back.
 */
package com.norratia.katakancintabmbp;

/**
 * The status of a SHOUTcast stream, the seven fields of its server's 7.html line.
 */
final class PlaybackEvent {

	/**
	 * All zeros and an empty title; empty() returns this instance, so a check by reference tells
	 * it apart from a real event with the same values.
	 */
	private static final PlaybackEvent EMPTY = new PlaybackEvent(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * Takes the fields in the order of the status line, so argument i is field i.
	 */
	PlaybackEvent(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one event that stands for "no status"; the screens test for it by reference. */
	static PlaybackEvent empty() {
		return EMPTY;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** Nonzero while the stream is on the air. */
	int getStreamStatus() {
		return streamStatus;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbit/s. */
	int getBitrate() {
		return bitrate;
	}

	/** Never null. */
	String getSongTitle() {
		return songTitle;
	}
}
