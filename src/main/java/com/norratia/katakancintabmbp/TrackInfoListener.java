/*
 * The single callback through which a tag lookup returns its result.
 */
package com.norratia.katakancintabmbp;

/**
 * Hears the tags that AssetLoadTask or UrlLoadTask read, on the UI thread.
 */
interface TrackInfoListener {

	/**
	 * metadata may be null; TrackMetadataCallback handles that case.
	 */
	void onResult(TrackMetadata metadata);
}
