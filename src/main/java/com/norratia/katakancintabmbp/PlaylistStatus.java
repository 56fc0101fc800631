/*
 * Names the stages of loading, expanding and saving a playlist, each with its in-progress, done,
 * error and, for the first two, cancelled values.
 */
package com.norratia.katakancintabmbp;

/**
 * Status of a playlist manager, stored by name in its preferences and sent in its broadcasts, so
 * the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
