package com.garnolix.speedtest.ping;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ListenerRegistry {
	/**
	 * Keeps insertion order and ignores duplicate entries.
	 */
	public final Set<RegistryEntry> listeners = new LinkedHashSet<>();


	/**
	 * Removing a listener that is not registered has no effect.
	 */
	public synchronized void removeListener(RegistryEntry listener) {
		listeners.remove(listener);
	}
}
