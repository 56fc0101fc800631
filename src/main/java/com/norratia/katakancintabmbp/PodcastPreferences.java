/*
 * Answers the player type for any context with the fixed value STREAM, reading no stored setting.
 */
package com.norratia.katakancintabmbp;

import android.content.Context;

/**
 * The user's player choices. Tracks are always streamed by the app's own player (AudioService).
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
