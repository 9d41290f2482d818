/*
 * Handles a UDP probe result. It reports the result once per pair of port and outcome, puts a
 * closed port back unless the check has timed out, and then probes the next port.
 */
package com.garnolix.androidsdk.tasks4;

import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.UdpHandshaker.UdpResultListener;

class UdpPortProbeListener implements UdpResultListener {

	final UdpPortOpenCallback callback;
	
	UdpPortProbeListener(UdpPortOpenCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(boolean open) {
		
		synchronized(callback.task) {
			// A key such as "53 false" means a port that fails repeatedly is reported only once.
			String key = callback.port + " " + open;
			if (!callback.task.reportedKeys.contains(key)) {
				callback.task.getRealtimeClient().reportUdpPortCheck(callback.task.new UdpPortResult(callback.port, open));
				callback.task.reportedKeys.add(key);
			}
		}

		if (!open && !callback.task.timedOut) {

			Logger.info("UDPPortCheckTask", "Failed to communicate to port: " + callback.port + " retrying");

			callback.task.pendingPorts.add(callback.port);

		} else {
			Logger.info("UDPPortCheckTask", "Success on port: " + callback.port);
		}

		callback.task.probeNextPort();
		
	}

}
