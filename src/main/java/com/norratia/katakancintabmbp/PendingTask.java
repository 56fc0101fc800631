package com.norratia.katakancintabmbp;

/**
 * A track-info fetch that a screen keeps while it runs, so that it can cancel it.
 */
interface PendingTask {

	/** Stops the fetch; its listener then hears nothing. */
	boolean cancel(boolean mayInterruptIfRunning);
}
