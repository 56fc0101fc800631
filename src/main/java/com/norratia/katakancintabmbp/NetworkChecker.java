/*
 * Static helpers that query the active network through ConnectivityManager, using the context
 * stored by setContext. Every query needs setContext to have run first, or context is still null.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network can be used, from the ConnectivityManager. Its callers have no
 * Context, so the application context is set once by AudioCacheService.onCreate; the cache index
 * also takes its cache folder from it.
 */
final class NetworkChecker
{
	static Context context;

	static void setContext(Context c)
	{
		// Keeps the application context instead of the caller's, so this static field holds no
		// activity or service.
		context = c.getApplicationContext();
	}

	private static ConnectivityManager manager()
	{
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * A network is connected or connecting.
	 */
	static boolean isAvailable()
	{
		NetworkInfo info = manager().getActiveNetworkInfo();
		return (info != null) && info.isConnectedOrConnecting();
	}

	static boolean isConnected()
	{
		NetworkInfo info = manager().getActiveNetworkInfo();
		// Unlike isAvailable, a network that is still connecting does not count.
		return (info != null) && info.isConnected();
	}

	static boolean isMetered()
	{
		return manager().isActiveNetworkMetered();
	}

	/**
	 * Queued files are downloaded only over a connected network that is not metered.
	 */
	static boolean isDownloadAllowed()
	{
		return isConnected() && !isMetered();
	}
}
