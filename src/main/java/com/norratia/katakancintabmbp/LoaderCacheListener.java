/*
 * Adapts CacheListener to the service: each status change goes to broadcastStatusChange on the
 * service reached through the held receiver.
 */
package com.norratia.katakancintabmbp;

/**
 * Broadcasts the status changes of an index that the loader brought back, through the service
 * the loader receiver belongs to.
 */
final class LoaderCacheListener implements CacheListener
{
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status)
	{
		receiver.service.broadcastStatusChange(uri, status);
	}
}
