/*
 * Runs StartScreen as a JUnit class and passes it the screen names through a system property, then
 * prints any failure traces and exits with 0 or 1. With no argument the property is empty, which
 * StartScreen takes as every screen.
 */
package com.norratia.katakancintabmbp;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app on Robolectric, this project's host: opens each launcher screen named on the
 * command line (all of them when none is named) and prints its title and rows.
 */
public final class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty(StartScreen.SCREENS, String.join(",", args));
		Result result = JUnitCore.runClasses(StartScreen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
