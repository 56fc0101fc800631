/*
 * Adapts the CacheListener callback to AudioCacheService: each status change of a URI goes
 * straight to broadcastStatusChange.
 */
package com.norratia.katakancintabmbp;

/**
 * Broadcasts the status changes of the index the service was created with.
 */
final class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status)
	{
		service.broadcastStatusChange(uri, status);
	}
}
