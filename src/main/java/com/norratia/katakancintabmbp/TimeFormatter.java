/*
 * Turns a millisecond count into minutes and two-digit seconds.
 */
package com.norratia.katakancintabmbp;

/**
 * Formats a playback time for the time labels.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, "m:ss"; 75000 gives "1:15". */
	static String format(int millis) {
		// Integer division drops the milliseconds, so 75999 also gives "1:15"; minutes have no
		// cap, so 3600000 gives "60:00".
		int seconds = millis / 1000;
		int rest = seconds % 60;
		return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
	}
}
