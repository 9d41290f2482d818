/*
 * Handles the realtime client's reply to a request to open a UDP port. A reply with at least two
 * elements and a null first element counts as success, and the external hostname in its second
 * element is probed with a UdpHandshaker. Any other reply puts the port back unless time is up,
 * then moves straight on to the next port.
 */
package com.garnolix.androidsdk.tasks4;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.UdpHandshaker;

import java.util.List;

class UdpPortOpenCallback extends GarnoLixCallback<List<Object>> {

	final UdpPortCheckTask task;
	final int port;
	
	UdpPortOpenCallback(UdpPortCheckTask task, int port) {
		this.task = task;
		this.port = port;
	}
	
	@Override
	public void onResponse(List<Object> result) {
		
		if (result.size() > 1 && result.get(0) == null) {

			String externalHostname = (String)result.get(1);
			
			Logger.info("UDPPortCheckTask", "Successfully opened port: " + port + " testing now");

			new UdpHandshaker(externalHostname, port, 0, new UdpPortProbeListener(this));
		} else {
			
			if (!task.timedOut) {
			
				Logger.info("UDPPortCheckTask", "Failed to open port: " + port + " retrying it");
			
				// we failed to open it, or failed to get back a good result
				// put it back in the queue
				task.pendingPorts.add(port);
			} else {
				Logger.info("UDPPortCheckTask", "Failed to open port: " + port + " NOT GOING TO retry it");
			}
			
			task.probeNextPort();
		
		}

	}

}
