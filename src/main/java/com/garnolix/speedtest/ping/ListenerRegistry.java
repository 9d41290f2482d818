package com.garnolix.speedtest.ping;

import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Route;

public final class ListenerRegistry {
	/**
	 * Keeps insertion order and ignores duplicate entries.
	 */
	public final Set<Route> listeners = new LinkedHashSet<>();


	/**
	 * Removing a listener that is not registered has no effect.
	 */
	public synchronized void removeListener(Route listener) {
		listeners.remove(listener);
	}
}
