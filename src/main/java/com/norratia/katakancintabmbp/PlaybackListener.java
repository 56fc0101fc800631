/*
 * Both methods run on the main thread, from MetadataTask.onPostExecute, once per completed task.
 */
package com.norratia.katakancintabmbp;

/**
 * Hears the status a MetadataTask read for a live stream.
 */
interface PlaybackListener {

	void onEvent(PlaybackEvent event);

	/**
	 * The status of uri could not be had: code -1 when its status page could not be read, -3 when
	 * the page held no status line. onEvent follows with PlaybackEvent.empty().
	 */
	void onError(String uri, int code);
}
