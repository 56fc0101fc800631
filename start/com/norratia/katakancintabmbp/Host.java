/*
 * Makes the Robolectric application behave like a device for the app's services. install binds
 * AudioService. runStartedServices delivers queued startService intents to service instances.
 * runUntil polls a condition while delivering those intents. Instances live in a static map with
 * one controller per class name, created on first use, so install must run first in each test to
 * set the application and drop instances left from an earlier test.
 */
package com.norratia.katakancintabmbp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves out, as a device would do it: the app's bindService gets
 * the binder of the real AudioService, intents passed to startService reach the real service's
 * onStartCommand, and the media player knows every data source (30 s of audio). Nothing of the
 * app's own work is done here.
 */
public final class Host {

	public static final int TRACK_MILLIS = 30000;

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static Application app;
	/**
	 * Never reset, including by install, so start ids keep rising across tests in one JVM.
	 */
	private static int startId;

	private Host() {
	}

	public static void install(Application application) {
		app = application;
		services.clear();
		// The 0 means no preparation delay, so every player prepares at once whatever its source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		Intent bind = new Intent(app, AudioService.class);
		// onBind runs once here, so every bindService gets this single binder from the instance
		// that service() created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(bind));
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName(), new Intent(app, type)).get();
	}

	/** Delivers each intent the app passed to startService to its service. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each intent goes to the instance for its component's class, which is created if
			// needed, and each intent gets the next start id.
			controller(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, ++startId);
		}
		// Idling after delivery lets work that the commands posted to the main looper run before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs services and the main looper until the condition holds or the time is up. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
		// The bound is wall-clock time, because background threads such as the server's run in
		// real time. A timeout of 0 still checks at least once, and an interrupt ends the wait
		// with false.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			runStartedServices();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> controller(String className, Intent intent) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				// create() runs the service's onCreate once, before any start or bind reaches it.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}
}
