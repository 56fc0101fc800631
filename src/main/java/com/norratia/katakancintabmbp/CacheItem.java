/*
 * Mutable record whose package-private fields AudioCacheMap writes directly; outside the package
 * it is read through isCached and getStatus. A new item is NONE, not cached, with an empty path
 * and position 0.
 */
package com.norratia.katakancintabmbp;

/**
 * One entry of the audio cache index: its status, whether its file is complete in the cache
 * folder, the path of that file and the playback position saved for it.
 */
public class CacheItem
{
	CacheStatus status = CacheStatus.NONE;
	boolean cached;
	String filePath = "";
	int position;

	/**
	 * An entry for a URI the index does not know.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	public boolean isCached()
	{
		return cached;
	}

	public CacheStatus getStatus()
	{
		return status;
	}
}
