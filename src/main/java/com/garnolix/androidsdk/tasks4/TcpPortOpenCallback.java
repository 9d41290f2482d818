package com.garnolix.androidsdk.tasks4;

import com.garnolix.androidsdk.GarnoLixCallback;
import com.garnolix.androidsdk.helpers.Logger;
import com.garnolix.androidsdk.helpers.TcpHandshaker;

import java.util.List;
import java.util.Timer;

/**
 * Handles the server's reply to an open request. The list holds an error first and then the
 * external hostname; a null error with at least two items means success.
 */
class TcpPortOpenCallback extends GarnoLixCallback<List<Object>> {

	final TcpPortCheckTask task;
	final int port;
	
	TcpPortOpenCallback(TcpPortCheckTask task, int port) {
		this.task = task;
		this.port = port;
	}
	
	@Override
	public void onResponse(List<Object> result) {
		
		if (result.size() > 1 && result.get(0) == null) {

			String externalHostname = (String)result.get(1);
			
			Logger.info("TCPPortCheckTask", "Successfully opened port: " + port + " testing now");

			new TcpHandshaker(externalHostname, port, new TcpPortProbeListener(this));
		} else {
			
			if (!task.timedOut) {
			
				Logger.info("TCPPortCheckTask", "Failed to open port: " + port + " retrying it");
			
				// we failed to open it, or failed to get back a good result
				// put it back in the queue
				task.pendingPorts.add(port);
			} else {
				Logger.info("TCPPortCheckTask", "Failed to open port: " + port + " NOT GOING TO retry it");
			}
			
			// it didnt work anyways, so wait 5 seconds and then have a shot at queing the next thing in the list
			final Timer t = new Timer();
			// Failure waits 5 seconds before the next port, so a retried port is not asked again
			// at once. The timer is cancelled by its one task, so its thread ends.
			t.schedule(new OpenRetryTask(this) {
				@Override
				public void run() {
					t.cancel();
					super.run();
				}
			}, 5000);
		
		}

	}

}
