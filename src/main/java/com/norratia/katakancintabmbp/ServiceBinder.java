/*
 * Generic over the service type, so each service returns its own ServiceBinder and getService
 * yields that type with no cast.
 */
package com.norratia.katakancintabmbp;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: a bound client gets the service object
 * itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
