// A stand-in for the analytics service, which is not used here: init() starts nothing.
package com.norratia.katakancintabmbp;

public final class AnalyticsHelper {

	private AnalyticsHelper() {
	}

	public static void init() {
	}
}
