/*
 * Lists the three repeat choices the player cycles through.
 */
package com.norratia.katakancintabmbp;

/** What happens at the end of a track or of the list; stored by name under "REPEAT_MODE". */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
