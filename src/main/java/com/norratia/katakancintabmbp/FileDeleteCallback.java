/*
 * Applies the outcome of one FileDeleteTask to the AudioCacheService, for the entry named by
 * fromUri.
 */
package com.norratia.katakancintabmbp;

/**
 * The service's bookkeeping once a cached file was deleted: the entry is no longer cached and is
 * ready again, and DELETED is broadcast; if the file could not be deleted, ERROR is broadcast.
 */
final class FileDeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	FileDeleteCallback(AudioCacheService service, String fromUri, String filePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	void onFileDeleted(boolean deleted)
	{
		if(deleted)
		{
			service.setCached(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, filePath);
		}
		else
		{
			// On failure the cached flag and status are left as they were, so the entry still
			// counts as cached.
			service.broadcastErrorMessage(fromUri, "Could not delete " + filePath);
		}
	}
}
