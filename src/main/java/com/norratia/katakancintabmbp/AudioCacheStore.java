/*
 * Contract that AudioCacheMap implements. There every setter creates the entry, getters answer
 * unknown URIs with defaults, and only status changes are reported to the one listener given to
 * setListener.
 */
package com.norratia.katakancintabmbp;

/**
 * The audio cache index: for each audio URI, the file it is cached in, whether that file is
 * complete, its status and its saved playback position.
 */
public interface AudioCacheStore
{
	CacheItem getCacheItem(String uri);

	void setFilePath(String uri, String filePath);

	void setStatus(String uri, CacheStatus status);

	String getCacheDirectory();

	void setCached(String uri, boolean cached);

	String getFilePath(String uri);

	String getFileName(String uri);

	String createFilePath(String uri);

	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	boolean containsItem(String uri);

	void setPosition(String uri, int position);

	void setListener(CacheListener listener);

	/**
	 * In AudioCacheMap the position is stored before the status, so a listener told of the status
	 * already sees the new position.
	 */
	void setPositionAndStatus(String uri, int position, CacheStatus status);
}
