/*
 * Constant names are written to the cache file and to parcels, so renaming one breaks reading data
 * saved earlier.
 */
package com.norratia.katakancintabmbp;

/**
 * State of one entry of the audio cache, from queued for download to played.
 */
public enum CacheStatus
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
