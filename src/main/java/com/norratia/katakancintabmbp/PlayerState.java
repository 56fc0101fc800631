/*
 * Playlist keeps a copy of it, and PlaylistAdapter marks the current row only for Playing and
 * Paused.
 */
package com.norratia.katakancintabmbp;

/** State of the player; the constant names travel in the service's STATE_CHANGED broadcast. */
public enum PlayerState {
	Preparing, Stopped, Playing, Paused
}
