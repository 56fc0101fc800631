/*
 * Playlist.setPlaybackOrder builds or drops its shuffled order on this value.
 */
package com.norratia.katakancintabmbp;

/** Order in which a playlist's tracks are played; stored by name under "PLAYLIST_MODE". */
public enum PlaybackOrder {
	SEQUENTIAL, SHUFFLE
}
