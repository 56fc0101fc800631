/*
 * Maps track-type words to kinds. of scans the constants in declaration order and ignores case,
 * e.g. "Live" gives LIVE. A null or unknown word gives null, because equalsIgnoreCase is false for
 * null.
 */
package com.norratia.katakancintabmbp;

/**
 * Kind of a track, from the words of the *_track_types arrays: a bundled asset, a remote audio
 * file, a live stream, or a podcast feed that needs expansion into remote items.
 */
public enum AudioPlayerType {
	ASSET, REMOTE, LIVE, PODCAST;

	/** The kind named by a type word (asset, remote, live, podcast); null for an unknown word. */
	static AudioPlayerType of(String word) {
		for (AudioPlayerType t : values()) {
			if (t.name().equalsIgnoreCase(word)) {
				return t;
			}
		}
		return null;
	}

	/** An endless stream: it cannot be cached or set as a ringtone, and has SHOUTcast metadata. */
	boolean isLive() {
		return this == LIVE;
	}
}
