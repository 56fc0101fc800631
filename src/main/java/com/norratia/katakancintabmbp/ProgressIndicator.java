/*
 * Schedules a runnable that posts itself again on a main-looper Handler, started and stopped
 * through one flag.
 */
package com.norratia.katakancintabmbp;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the current-time label while playback is paused: between startBlinking and stopBlinking
 * it runs the given runnable (which flips the label once per run) every half second on the main
 * thread. Callers make the label visible again after stopBlinking.
 */
final class ProgressIndicator {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	/**
	 * Checked by tick before each run, so a tick already queued when stopBlinking clears it does
	 * nothing; it also keeps startBlinking from starting a second chain.
	 */
	private boolean blinking;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (blinking) {
				blink.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	ProgressIndicator(Runnable blink) {
		this.blink = blink;
	}

	void startBlinking() {
		if (!blinking) {
			blinking = true;
			// The first blink runs at once through post, not after 500 ms; each later one runs 500
			// ms after the previous one.
			handler.post(tick);
		}
	}

	void stopBlinking() {
		blinking = false;
		// removeCallbacks drops the queued tick, so the chain ends without one more blink.
		handler.removeCallbacks(tick);
	}
}
