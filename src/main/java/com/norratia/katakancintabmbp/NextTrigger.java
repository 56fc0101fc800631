/*
 * Passed to Playlist.next, where AUTOMATIC under ONE_TRACK repeats the current track.
 */
package com.norratia.katakancintabmbp;

/** Why a playlist moves to its next track: the user asked (MANUAL) or a track ended (AUTOMATIC). */
public enum NextTrigger {
	MANUAL, AUTOMATIC
}
