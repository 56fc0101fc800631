/*
 * Called by AudioCacheMap with its lock held, and only when the status actually differs.
 */
package com.norratia.katakancintabmbp;

/**
 * Told by the cache index when the status of an entry changes.
 */
public interface CacheListener
{
	void onStatusChanged(String uri, CacheStatus status);
}
