/*
 * Holds the service instance given at construction; getService returns that same reference.
 */
package com.calrimex.djanjingbanget;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound to.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
